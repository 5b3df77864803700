package com.bridato.snc.upload2;

import com.bridato.snc.localmedia.LocalMedia;

/**
 * Defines how the upload controller work.
 */

public interface UploadAction {

    /**
     * Executes a step in an upload sequence.
     * 
     * @param upload The bag of data representing this upload.
     * @param listener The way to communicate with the user and other components
     * involved.
     */
    void execute(LocalMedia upload, UploadListener listener, com.bridato.snc.upload.UploadManager uploadStore);

    /**
     * Cancels an upload step-by-step.
     */

    void cancel();

    /**
     * Clears unwanted cancels for retry, when required.
     */
    void clearCancel();
}
