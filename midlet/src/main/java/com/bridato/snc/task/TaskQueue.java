/*
 * Process-wide queue with one background worker thread. enqueue adds to a first-in-first-out list.
 * pushRecent adds to a bounded stack whose newest task runs first, and when it overflows the
 * oldest task is cancelled and dropped. The worker takes from the list before the stack and wraps
 * retainable tasks in ErrorAwareTask. It runs onStart and then onComplete, and sends any throwable
 * to onError. When both are empty it waits until enqueue or pushRecent notifies it.
 */
package com.bridato.snc.task;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import java.util.Stack;
import java.util.Vector;

/**
 * TaskQueue maintains a queue of background tasks to be executed.
 */
public final class TaskQueue {
    private Vector tasks = new Vector();
    /**
     * Used as a stack: pop takes the newest entry, while overflow removes from index 0, the
     * oldest.
     */
    private Stack recentTasks = new Stack();

    private Vector workers = new Vector();
    private boolean started = false;
    private static TaskQueue instance;
    private static final int MAX_WORKERS = 1;
    private static final int MAX_RECENT = 10;

    /**
     * The first call creates the instance and starts MAX_WORKERS threads, each looping on runNext.
     */
    public static TaskQueue getInstance() {
        if(instance == null) {
            instance = new TaskQueue();
            for(int i=0;i < MAX_WORKERS; i++){
                TaskWorker worker = new TaskWorker(instance);
                instance.workers.addElement(worker);
                new Thread(worker).start();
            }
        }
        return instance;
    }
    
    public final void enqueue(Task task) {
        tasks.addElement(task);
        signal();
    }
    
    public final void pushRecent(Task task) {
        recentTasks.addElement(task);
        // The 11th push removes and cancels the first one, so at most 10 recent tasks wait.
        if(recentTasks.size() > MAX_RECENT){
            Task t = (Task)recentTasks.elementAt(0);
            recentTasks.removeElementAt(0);
            t.cancel();
        }
        signal();
    }
    
    final void runNext() {
        if(tasks.size() > 0 || recentTasks.size() > 0) {
            Task task;
            // Queued tasks always run before any recent task.
            if(tasks.size() > 0){
                task = tasks.size() > 0 && 0 < tasks.size() ? (Task)tasks.elementAt(0) : NullTask.getInstance();
                tasks.removeElement(task);
            } else {
                task = (Task)recentTasks.pop();
            }
            Logger.log("Running " + task.getClass().getName());
            // runNext calls onStart directly, so only the wrapped task's start resets a cancelled
            // flag.
            if(task.isRetainable()){
                task = new ErrorAwareTask(task);
            }
            try {
                if (!task.isCancelled()) task.onStart();
                // onComplete runs only after onStart returns without throwing and the task is
                // still not cancelled.
                if (!task.isCancelled()) task.onComplete();
            } catch(Throwable e) {
                // A task cancelled during its work has its error discarded.
                if(!task.isCancelled())task.onError(e);
            }
        } else {
            awaitTask();
        }
    }
    
    private synchronized void awaitTask() {
        try{
            // Checks again under the lock, so a task added after runNext's check but before this
            // point is not slept through.
            if(tasks.size() == 0 && recentTasks.size() == 0) wait();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    private synchronized void signal() {
        notify();
    }
    
    public final void runWithProgress(Task task) {
        // The screen is shown at once on the calling thread, before the task waits in the queue.
        EventBus.dispatch(new Event("SHOW_RUNNING_TASK_SCREEN", task));
        enqueue(new ForegroundTask(this, task));
    }
}
