/*
 * A FutureTask stamped with a creation sequence number, so queued tasks can be ordered by age.
 */
package com.fennolor.apps.musicplay.imageloader;

import java.util.concurrent.FutureTask;

public class PriorityTask extends FutureTask<Object> implements Comparable {
    private static long sequenceCounter = 0L;
    private final long sequenceNumber;

    public PriorityTask(Runnable runnable) {
        super(runnable, new Object());
        this.sequenceNumber = sequenceCounter++;
    }

    /**
     * Never returns 0; the newer task sorts first, so a priority queue runs the latest submission
     * first.
     */
    public int compareSequence(PriorityTask anotherTask) {
        return sequenceNumber > anotherTask.getSequenceNumber() ? -1 : 1;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public int compareTo(Object o) {
        return compareSequence((PriorityTask) o);
    }
}
