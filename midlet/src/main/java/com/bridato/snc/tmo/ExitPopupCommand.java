/*
 * Popup content for errors that still let the user reach the upload screen: the primary action
 * opens UPLOAD_ACTIVITY, and the secondary one minimises the app, also firing
 * EVENT_QUEUE_IS_NOW_EMPTY when nothing is waiting to upload.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.a.popup.PopupContent;

final class ExitPopupCommand implements PopupContent
{
    private final TmoClientController2 controller;
    private String message;
    
    ExitPopupCommand(final TmoClientController2 controller, final String message) {
        this.controller = controller;
        // Building the popup resumes the controller's activity.
        controller.activity.resume();
        this.message = message;
    }
    
    @Override
    public final String getBody() {
        return " ";
    }
    
    @Override
    public final String getFooter() {
        return Localisation.translate("command.exit");
    }
    
    @Override
    public final String getTitle() {
        return this.message;
    }
    
    @Override
    public final void onPrimary() {
        TmoClientController2.showUploadActivity(this.controller);
    }
    
    @Override
    public final void onSecondary() {
        EventBus.fire("EVENT_MINIMIZE");
        if (!this.controller.activity.getRunner().hasPendingUploads()) {
            EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
        }
    }
}
