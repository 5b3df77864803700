/*
 * Popup content that behaves exactly as ExitMenuCommand does: construction resumes the activity,
 * primary returns to the upload activity, and secondary minimises, then reports an empty queue
 * when nothing is pending so QueueEmptyListener can exit or start the ancillary update.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.a.popup.PopupContent;

final class MinimiseExitCommand implements PopupContent {
    private String label;
    private final TmoClientController2 controller;

    MinimiseExitCommand(TmoClientController2 controller, String label) {
        this.controller = controller;
        this.controller.activity.resume();
        this.label = label;
    }

    public final String getTitle() {
        return this.label;
    }

    public final String getBody() {
        return " ";
    }

    public final String getFooter() {
        return Localisation.translate("command.exit");
    }

    public final void onPrimary() {
        TmoClientController2.showUploadActivity(this.controller);
    }

    public final void onSecondary() {
        EventBus.fire("EVENT_MINIMIZE");
        if (!this.controller.activity.getRunner().hasPendingUploads()) {
            EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
        }
    }
}
