/*
 * Runnable that calls TaskQueue.runNext over and over while running is true; getInstance starts
 * one thread per worker.
 */
package com.bridato.snc.task;

final class TaskWorker implements Runnable {
    private final TaskQueue queue;
    private boolean running;

    TaskWorker(TaskQueue queue){
        this.queue = queue;
        running = true;
    }

    @Override
    public final void run() {
        while(running) {
            queue.runNext();
        }
    }
}
