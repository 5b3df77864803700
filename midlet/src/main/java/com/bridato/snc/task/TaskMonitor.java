/*
 * Marker value that takes a Task but keeps nothing from it.
 */
package com.bridato.snc.task;

import com.bridato.snc.threads.Marker;

public final class TaskMonitor implements Marker {

    public TaskMonitor(Task task){
    }
}
