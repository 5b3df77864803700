/*
 * Shared, lazily created Task whose callbacks all do nothing; runNext uses it as the fallback when
 * the task list is empty at the moment of removal.
 */
package com.bridato.snc.task;

/**
 * NullTask is a task that wraps nothing. 
 */
public final class NullTask extends Task {
    private static NullTask instance;

    public static Task getInstance(){
        if(instance == null) instance = new NullTask();
        return instance;
    }

    public final String toString() {
        return "NullTask";
    }

    public final void onStart() {
    }

    public final void onComplete() {
    }

    public final void onError(Throwable e){
    }

    public final void onCancel() {
    }
}
