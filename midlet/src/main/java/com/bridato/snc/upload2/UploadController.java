/*
 * Drives one upload through a fixed sequence of UploadAction steps, chosen by the upload's stored
 * status. performUpload clears the cancel flags of the create, head, send-data and destinations
 * steps. It registers with the location store when that store is not dirty, then sends event 7 to
 * the listener. If the file exists and the time cap has not passed, status 4 runs only the batch
 * status check. Status 3 refreshes the head and sends destinations. Any other status creates the
 * upload, refreshes the head, sends the data, refreshes the head again and then sends
 * destinations.
 */
package com.bridato.snc.upload2;

import com.bridato.file.FileStoreImpl;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.log.Logger;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.snc.localmedia.EmptyLocalMedia;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.c.c.b.sync.RegistrationClient;

/**
 * Executes a sequence of upload steps. Each step is an UploadAction,
 * represented by a separate class.
 */

public final class UploadController {

    private com.bridato.snc.upload.UploadManager store;
    private FileStoreImpl network;

    private UploadManager2 manager;
    private LocalMedia currentUpload;

    private UploadAction headAction;
    private UploadAction createAction;
    private UploadAction sendDataAction;
    private UploadAction destinationsAction;
    private UploadAction statusAction;

    private HttpConnector httpClient;

    public UploadController(com.bridato.snc.upload.UploadManager locations, FileStoreImpl local,
            UploadManager2 manager, HttpConnector httpClient) {
        this.currentUpload = EmptyLocalMedia.getInstance();
        this.store = locations;
        this.network = local;
        this.manager = manager;
        this.createAction = new UploadInfoHandler(httpClient, manager);
        this.headAction = new HeadUploadAction(httpClient);
        this.sendDataAction = new FullFileUploadAction(httpClient, network);
        this.destinationsAction = new SendDestinationsAction(
                httpClient, manager, store);
        this.statusAction = new BatchStatusChecker(httpClient);
        this.httpClient = httpClient;
    }

    /**
     * Performs all of the steps required to complete an upload.
     * 
     * @param upload The bag of data representing this upload.
     * @param listener The way to communicate with the user and other components
     *                 involved.
     */
    public final void performUpload(LocalMedia upload, UploadListener listener) {

        // Lets getCurrentUpload and cancelUpload see this upload while its steps run. An exception
        // thrown by any step skips the reset at the end, so this upload stays current.
        currentUpload = upload;

        Logger.log("Resetting upload action cancels");
        // Cleared first so that a cancel left over from an earlier upload does not stop this
        // upload's steps.
        this.createAction.clearCancel();
        this.headAction.clearCancel();
        this.sendDataAction.clearCancel();
        this.destinationsAction.clearCancel();

        // Registration runs only when the store reports not dirty, and always before event 7 is
        // sent.
        if (!this.store.isDirty()) {
            RegistrationClient client = new RegistrationClient(httpClient);
            client.register(this.store);
        }

        listener.onUploadEvent(upload, 7, "");
        Logger.log("Perform Upload: " + upload.getText());

        if (network.exists(upload.getText())) {
            long startTime = upload.getStatus().getTimestamp();
            SettingsStore settings = SettingsStore.getInstance();
            int hours = 48;
            if (settings.containsKey("upload.cap.time")) {
                // upload.cap.time is read as a string of whole hours. A non-numeric value throws
                // NumberFormatException out of this method.
                hours = Integer.parseInt((String) settings.get("upload.cap.time"));
            }
            // Example: a start of 1,000,000 ms with the default 48 hours gives 1,000,000 +
            // 172,800,000 = 173,800,000 ms. The long factors keep the product from overflowing
            // int.
            long end = startTime + hours * 1000L * 3600L;
            long now = SystemUtil.getInstance().currentTimeMillis();
            long timeLeft = end - now;
            // Steps run only when some time remains. At or past the cap, the status becomes 6, the
            // same as for a missing file.
            if (timeLeft > 0) {
                switch (upload.getStatus().getStatus()) {
                case 4: {
                    Logger.log("checkBatchStatus: " + upload.getText());
                    this.statusAction.execute(upload, listener, this.store);
                    break;
                }
                case 3: {
                    // Refreshes the etag and offset held in the upload's result before
                    // destinations are sent.
                    fetchHead(upload, listener);
                    Logger.log("Send Destinations: " + upload.getText());
                    this.destinationsAction.execute(upload, listener, this.store);
                    break;
                }
                default: {
                    Logger.log("Create: " + upload.getText());
                    this.createAction.execute(upload, listener, this.store);
                    fetchHead(upload, listener);
                    Logger.log("Send Data: " + upload.getText());
                    this.sendDataAction.execute(upload, listener, this.store);
                    fetchHead(upload, listener);
                    Logger.log("Send Destinations: " + upload.getText());
                    this.destinationsAction.execute(upload, listener, this.store);
                    break;
                }
                }
            } else {
                Logger.log("File does not exist: " + upload.getText());
                upload.getStatus().setStatus(6);
            }
        } else {
            Logger.log("File does not exist: " + upload.getText());
            upload.getStatus().setStatus(6);
        }
        Logger.log("Upload method completed: " + upload.getText());
        currentUpload = EmptyLocalMedia.getInstance();
    }

    private void fetchHead(LocalMedia upload, UploadListener listener) {
        Logger.log("Get head: " + upload.getText());
        this.headAction.execute(upload, listener, this.store);
    }

    /**
     * Cancels the current upload.
     */

    public final void cancelUpload() {

        // Sets the cancel flag on the same four steps that performUpload clears. The flags stay
        // set until the next performUpload.
        Logger.log("Upload cancel called: " + currentUpload.getText());
        this.createAction.cancel();
        this.headAction.cancel();
        this.sendDataAction.cancel();
        this.destinationsAction.cancel();
    }

    public final LocalMedia getCurrentUpload() {
        return currentUpload;
    }

}
