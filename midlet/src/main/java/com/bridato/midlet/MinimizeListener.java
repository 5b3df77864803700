/*
 * On the minimise event, sets the minimised flag through the controller, then asks the controller
 * to minimise.
 */
package com.bridato.midlet;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class MinimizeListener implements EventListener {
    private final DefaultApp app;

    MinimizeListener(DefaultApp app) {
        this.app = app;
    }

    public final void onEvent(Event event) {
        app.setMinimised(true);
        app.controller.minimise();
    }
}
