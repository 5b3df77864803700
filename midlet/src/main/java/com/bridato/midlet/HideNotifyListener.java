/*
 * On the hide-notify event, only logs the app's current minimised state; it changes nothing.
 */
package com.bridato.midlet;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.log.Logger;

final class HideNotifyListener implements EventListener {
    private final DefaultApp app;

    HideNotifyListener(DefaultApp app) {
        this.app = app;
    }

    public final void onEvent(Event event) {
        Logger.log("Hide Notify handled (minimised=" + app.isMinimised() + ")");
    }
}
