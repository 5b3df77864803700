/*
 * Startup task that authenticates through the controller, then on success runs the post-startup
 * step; any failure goes to the controller's startup error handler.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.task.Task;

final class UpdateCallback extends Task {
    private final TmoClientController2 controller;

    UpdateCallback(TmoClientController2 controller) {
        this.controller = controller;
    }

    public final void onStart() {
        TmoClientController2.authenticate(this.controller);
    }

    public final void onComplete() {
        TmoClientController2.postStartupTask(this.controller);
    }

    public final void onError(Throwable t) {
        TmoClientController2.handleStartupError(this.controller, t);
    }
}
