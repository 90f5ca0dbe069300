/*
 * Runs PriorityTasks on a fixed-size thread pool whose wait queue is ordered by PriorityTask
 * sequence, so the newest waiting task starts next.
 */
package com.fennolor.apps.musicplay.imageloader;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityTaskExecutor {

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> queue =
            new PriorityBlockingQueue<Runnable>(64, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    int compare = 0;
                    if (lhs instanceof PriorityTask && rhs instanceof PriorityTask) {
                        compare = ((PriorityTask) lhs).compareSequence((PriorityTask) rhs);
                    }
                    return compare;
                }
            });


    public PriorityTaskExecutor(int numThreads) {
        executor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.SECONDS, queue);
    }

    public Future<?> submit(PriorityTask task) {
        // Uses execute rather than the pool's submit, because submit would wrap the task in a
        // plain FutureTask that the queue comparator treats as equal to everything. The task
        // itself serves as the returned Future.
        executor.execute(task);
        return task;
    }
}
