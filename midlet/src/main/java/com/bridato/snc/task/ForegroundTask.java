/*
 * Wrapper that runWithProgress enqueues after showing the running-task screen. Cancellation and
 * retainability are delegated to the inner task, so TaskQueue may also put this wrapper inside an
 * ErrorAwareTask.
 */
package com.bridato.snc.task;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;

/**
 * ForegroundTask wraps a task and hides the running task screen
 * once the wrapped task has completed or failed.
 */
final class ForegroundTask extends Task{

    private Task task;

    ForegroundTask(TaskQueue queue, Task task){
        this.task = task;
    }

    public final void onStart(){
        task.start();
    }

    public final void onComplete(){
        // A cancelled task gets neither its completion callback nor the hide event.
        if (!task.isCancelled()){
            task.onComplete();
            EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN"));
        }
    }
    public final void onError(Throwable e){
        // As in onComplete, errors of a cancelled task are dropped without calling onError or
        // hiding the screen.
        if(!task.isCancelled()) {
            task.onError(e);
            EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN"));
        }
    }

    public final void onCancel(){
        task.cancel();
    }

    public final boolean isCancelled(){
        return task.isCancelled();
    }

    public final boolean isRetainable(){
        return task.isRetainable();
    }
}
