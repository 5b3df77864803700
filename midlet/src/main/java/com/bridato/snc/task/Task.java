package com.bridato.snc.task;

/**
 * Task represents a piece of work to be done in the background.
 */
public abstract class Task {
    private boolean cancelled = false;

    public Task() {

    }

    /**
     * Clears an earlier cancel, so a cancelled task can be started again.
     */
    public final void start() {
        cancelled = false;
        onStart();
    }

    public abstract void onStart();
    public abstract void onComplete();
    public abstract void onError(Throwable error);

    public void onCancel() {
        // can be overriden
    }

    /**
     * The flag is set before onCancel, so onCancel already sees isCancelled as true.
     */
    public final void cancel() {
        cancelled = true;
        onCancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True by default, which makes TaskQueue wrap the task in ErrorAwareTask.
     */
    public boolean isRetainable() {
        return true;

    }
}
