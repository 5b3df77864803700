/*
 * On the exit event, destroys the controller first and then tells the platform the MIDlet has
 * finished.
 */
package com.bridato.midlet;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class ExitListener implements EventListener {
    private final DefaultApp app;

    ExitListener(DefaultApp app) {
        this.app = app;
    }

    public final void onEvent(Event event) {
        app.controller.destroy();
        app.notifyDestroyed();
    }
}
