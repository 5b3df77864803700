/*
 * FIFO queue of LogFileSaver tasks guarded by the pool's own monitor, with worker threads started
 * in the constructor that block in take. submit appends a task and wakes one waiting worker with
 * notify. take waits while the queue is empty and returns null once running is false and nothing
 * is left.
 */
package com.bridato.snc.threads;

import com.bridato.snc.logview.LogFileSaver;

import java.util.Vector;

public final class TaskPool {

    private Vector tasks;
    protected boolean running;
    private int threadCount;

    protected TaskPool() {
        tasks = new Vector();
        running = true;
        threadCount = 0;
    }

    public TaskPool(int size, int priority) {
        this(size, priority, false);
    }

    private TaskPool(int size, int priority, boolean display) {
        this();
        for (int i = 0; i < size; i++) {
            // With size 2 and priority 1, this starts threads named Thread#1-0 and Thread#1-1.
            PoolWorker worker = new PoolWorker(this, Integer.toString(priority)
                    .concat("-").concat(Integer.toString(threadCount++)),
                    priority, false);
            worker.start();
        }
    }

    public final synchronized void submit(LogFileSaver task) {
        if (!running) {
            throw new IllegalStateException();
        }
        if (task != null) {
            tasks.addElement(task);
            notify();
        }
    }

    protected final synchronized LogFileSaver take() throws InterruptedException {
        while (tasks.size() == 0) {
            if (!running) {
                return null;
            }
            wait();
        }

        LogFileSaver t = (LogFileSaver) tasks.firstElement();
        tasks.removeElementAt(0);
        return t;
    }

}
