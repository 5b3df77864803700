/*
 * On the show-notify event, logs the minimised state and, if the app is minimised, clears that
 * flag so it counts as shown again.
 */
package com.bridato.midlet;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.log.Logger;

final class ShowNotifyListener implements EventListener {
    private final DefaultApp app;

    ShowNotifyListener(DefaultApp app) {
        this.app = app;
    }

    public final void onEvent(Event event) {
        Logger.log("Show Notify handled (minimised=" + app.isMinimised() + ")");
        if(app.isMinimised()) {
            app.setMinimised(false);
        }
    }
}
