package com.bridato.snc.upload2;

import com.bridato.http.request.TransferLimiter;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.localmedia.LocalMedia;

/**
 * This is a wrapper around a LocalMedia to update it's progress when uploading
 * data.
 */

public final class RetryPolicy implements TransferLimiter {

    private LocalMedia task;

    public RetryPolicy(LocalMedia task) {
        this.task = task;
    }

    /**
     * Adds each reported chunk to the task's progress and schedules a repaint with 250.
     */
    public final void setChunkSize(int current) {
        this.task.addProgress(current);
        RepaintManager.getInstance().scheduleRepaint(250);
    }

    /**
     * Fixed chunk size of 10,000.
     */
    public final int getChunkSize() {
        return 10 * 1000;
    }

}
