/*
 * Reacts to EVENT_QUEUE_IS_NOW_EMPTY by exiting, staying put or starting the ancillary update.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.log.Logger;

final class QueueEmptyListener implements EventListener {
    private final TmoClientController2 controller;

    QueueEmptyListener(TmoClientController2 controller) {
        this.controller = controller;
    }

    public final void onEvent(Event event) {
        Logger.log("eventFired(EVENT_QUEUE_IS_NOW_EMPTY)");
        Logger.log("Event queue empty");
        // With uploads started or updates disabled, the app exits only if minimised and otherwise
        // stays; with the runner not started and updates enabled, the ancillary update runs
        // whatever the display state.
        if (controller.activity.getRunner().isStarted() || !AppProperties.getBoolean("updates")) {
            if (this.controller.activity.isMinimised()) {
                Logger.log("Exiting");
                EventBus.fire("EVENT_EXIT");
                return;
            }
            Logger.log(new StringBuffer().append("Not exiting : minimised=")
                    .append(this.controller.activity.isMinimised()).append(", showing=")
                    .append(this.controller.activity.isScreenShown()).toString());
            return;
        }
        Logger.log("Starting Ancillary Update");
        this.controller.runAncillaryUpdate();
    }
}
