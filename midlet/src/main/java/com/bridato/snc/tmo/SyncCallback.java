/*
 * Startup task that saves SNS details, resets item state and initialises the controller, then on
 * success starts uploading and schedules the runner callback. It shows the upload popup when
 * launched from the camera, otherwise the upload screen; errors go to the controller's startup
 * handler.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.task.Task;

final class SyncCallback extends Task {
    private final TmoClientController2 controller;

    SyncCallback(TmoClientController2 controller) {
        this.controller = controller;
    }

    public final void onStart() {
        controller.saveSnsDetails();
        TmoClientController2.resetItemState(this.controller);
        TmoClientController2.initialise(this.controller);
    }

    public final void onComplete() {
        controller.activity.getRunner().runUpload();
        controller.activity.getRunner().scheduleCallback();
        if (controller.activity.isFromCamera()) {
            controller.showUploadPopup();
        } else {
            controller.activity.showApplicationScreen("UPLOAD_ACTIVITY");
        }
    }

    public final void onError(Throwable t) {
        TmoClientController2.handleStartupError(this.controller, t);
    }
}
