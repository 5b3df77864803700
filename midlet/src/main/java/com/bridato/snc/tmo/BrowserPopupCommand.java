/*
 * Popup content that offers to open a web address in the platform browser. The primary action
 * opens the address and fires EVENT_EXIT when the platform reports success. The secondary action
 * minimises the app and also fires EVENT_QUEUE_IS_NOW_EMPTY when the runner has no pending
 * uploads.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.a.popup.PopupContent;

final class BrowserPopupCommand implements PopupContent
{
    private final TmoClientController2 controller;
    private String message;
    private String url;
    
    BrowserPopupCommand(final TmoClientController2 controller, final String message, final String url) {
        this.controller = controller;
        // The controller's activity is resumed as soon as the popup is built, before the user
        // picks an action.
        controller.activity.resume();
        this.message = message;
        this.url = url;
    }
    
    @Override
    public final String getBody() {
        // With a null or empty address the primary label is blank and onPrimary returns at once,
        // so only the exit action does anything.
        if (this.url == null || this.url.equals("")) {
            return "";
        }
        return Localisation.translate("command.ok");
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
        if (this.url == null || this.url.equals("")) {
            return;
        }
        try {
            if (PlatformRequester.getInstance().openUrl(this.url)) {
                EventBus.fire("EVENT_EXIT");
            }
        }
        catch (RuntimeException ex) {
            // A browser launch that throws is reported as a SHOW_ERROR event instead of
            // propagating to whoever invoked the action.
            EventBus.dispatch(new Event("SHOW_ERROR", Localisation.translate("error.open.browser")));
        }
    }
    
    @Override
    public final void onSecondary() {
        EventBus.fire("EVENT_MINIMIZE");
        if (!this.controller.activity.getRunner().hasPendingUploads()) {
            EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
        }
    }
}
