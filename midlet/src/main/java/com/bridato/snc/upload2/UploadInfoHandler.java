package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.sync.state.RetryState;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.upload3.MediaUploader;
import com.bridato.snc.upload3.UploadStateChecker;
import com.bridato.snc.log.Logger;

public final class UploadInfoHandler implements UploadAction {
    private HttpConnector config;
    private boolean createdNew = false;
    private boolean paused;
    private UploadManager2 uploadManager;

    public UploadInfoHandler(HttpConnector i, UploadManager2 manager) {
        this.config = i;
        this.uploadManager = manager;
    }

    /**
     * Does nothing while paused. Otherwise it marks the item state 2 before calling the server.
     */
    public void execute(LocalMedia file, UploadListener listener, UploadManager session) {
        if(this.paused) {
            return;
        }
        file.getStatus().setStatus(2);
        RetryState fileStatus = file.getStatus();
        ItemList status;
        // An existing upload id is checked on the server; otherwise a new upload is created
        if(!file.getStatus().getResult().isEmpty() && !file.getStatus().getResult().getUploadId().equals("")) {
            Logger.log("getUploadInfo - check upload status");
            status = (new UploadStateChecker(this.config)).check(file.getStatus().getResult().getUploadId());
            status.setAckHref(fileStatus.getResult().getAckHref());
            status.setEtag(fileStatus.getResult().getEtag());
        } else {
            Logger.log("getUploadInfo - create new upload");
            this.createdNew = true;
            status = (new MediaUploader(this.config)).createUpload(session, file.getTotal(), file.getCategory());
        }

        // The result replaces the item's status result, whether it came from the check or from a
        // new upload; the check's keeps the ack address and etag that only the create hands out.
        fileStatus.setResult(status);
        // After a create, the queue is saved so the stored queue holds the new upload result.
        if(this.createdNew) {
            this.uploadManager.persistQueue();
        }

    }

    /**
     * Only sets a flag that is read at the start of execute, so a call already past that check
     * runs to the end. clearCancel lets execute run again.
     */
    public void cancel() {
        this.paused = true;
    }

    public void clearCancel() {
        this.paused = false;
    }
}
