/*
 * Holds one process-wide three-thread PriorityTaskExecutor that all submitted image tasks share.
 */
package com.fennolor.apps.musicplay.imageloader;

import java.util.concurrent.Future;

public class TaskRunner {

    private static PriorityTaskExecutor executor;

    static {
        executor = new PriorityTaskExecutor(3);
    }

    public static Future<?> submit(PriorityTask task) {
        return executor.submit(task);
    }
}
