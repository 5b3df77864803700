/*
 * Builds one shared TaskPool the first time a task is submitted, sized from the threads.background
 * property with a default of 2, and queues every LogFileSaver on it.
 */
package com.bridato.snc.threads;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.logview.LogFileSaver;

public final class BackgroundTasks {

    private static int threadCount = 1;

    private static TaskPool pool;

    public static void submit(LogFileSaver task) {
        if (pool == null) {
            int poolSize = AppProperties.getIntOrDefault("threads.background", 2);
            pool = new TaskPool(poolSize, threadCount);
        }
        pool.submit(task);
    }
}
