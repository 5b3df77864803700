/*
 * Worker thread that keeps taking LogFileSaver tasks from its TaskPool and calls save on each one,
 * logging any failure so the loop keeps running. The pool starts each worker and owns the queue.
 * Workers block inside TaskPool.take until a task arrives or the pool stops running. When
 * hideScreen is set, a HIDE_RUNNING_TASK_SCREEN event is dispatched after each task, whether save
 * returned or threw.
 */
package com.bridato.snc.threads;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import com.bridato.snc.logview.LogFileSaver;

final class PoolWorker extends Thread {

    private final TaskPool pool;

    private boolean hideScreen;

    public PoolWorker(TaskPool pool, String type, int prirority, boolean display) {
        this(pool, type, prirority);
        hideScreen = display;
    }

    private PoolWorker(TaskPool taskPool, String threadType, int priority) {
        // TaskPool passes a type of the form priority-index, so the first worker of a priority 1
        // pool is named Thread#1-0.
        super("Thread#".concat(threadType));
        this.pool = taskPool;
        this.setPriority(priority);
    }

    public final void run() {
        while (pool.running) {
            LogFileSaver t = null;
            boolean isFinished;

            try {
                t = pool.take();
            } catch (InterruptedException ie) {
            }

            // A null result means take returned because the pool stopped with an empty queue, or
            // the wait was interrupted; either way this worker thread ends.
            if (t == null) {
                return;
            }
            try {
                if (hideScreen) {
                    isFinished = false;
                    try {
                        t.save();
                        EventBus
                                .dispatch(new Event("HIDE_RUNNING_TASK_SCREEN", t));
                        isFinished = true;
                    } catch (Throwable ex) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Task error: ");
                        sb.append("Store logs task");
                        sb.append(" :: ");
                        sb.append(ex.getClass().getName());
                        sb.append("  --> ");
                        sb.append(ex.getMessage());
                        Logger.logError(sb.toString(), ex);
                    } finally {
                        // isFinished stops a second hide event after a successful save; after a
                        // throw, this is the only place the event is sent.
                        if (!isFinished) {
                            EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN", t));
                        }
                    }
                } else {
                    try {
                        t.save();
                    } catch (Throwable ex) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Task error: ");
                        sb.append("Store logs task");
                        sb.append(" :: ");
                        sb.append(ex.getClass().getName());
                        sb.append("  --> ");
                        sb.append(ex.getMessage());
                        Logger.logError(sb.toString(), ex);
                    }
                }
            } catch (Throwable ex) {
                // Catches anything thrown by the logging or event code above, so this worker's
                // loop goes on to the next task.
                ex.printStackTrace();
            }
        }

    }

}
