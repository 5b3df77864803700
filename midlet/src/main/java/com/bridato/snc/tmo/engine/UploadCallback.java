/*
 * Task run with progress that starts the current selection's pending uploads through
 * UploadManager, resets that selection on completion, and shows the "send.error" message on
 * failure.
 */
package com.bridato.snc.tmo.engine;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.task.Task;

final class UploadCallback extends Task
{
    private final UploadManager manager;

    UploadCallback(UploadManager manager)
    {
        this.manager = manager;
    }

    public void onStart()
    {
        UploadManager.startPendingUploads(manager);
    }

    public void onComplete()
    {
        // Clears the selection now that it is queued.
        manager.engine.getUploadSummary().reset();
    }

    public void onError(Throwable throwable)
    {
        EventBus.showError("send.error");
    }

    public void onCancel()
    {
        
    }

}
