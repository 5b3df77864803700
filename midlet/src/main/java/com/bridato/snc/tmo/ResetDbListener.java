/*
 * On EVENT_RESET_DB marks the activity destroyed, which clears local data and stops destroy from
 * persisting the queue, history and settings.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.log.Logger;

final class ResetDbListener implements EventListener {
    private final TmoClientController2 controller;

    ResetDbListener(TmoClientController2 controller) {
        this.controller = controller;
    }

    public final void onEvent(Event event) {
        Logger.log("eventFired(EVENT_RESET_DB)");
        controller.activity.markDestroyed();
    }
}
