/*
 * Performs its work by dispatching one Event through the EventBus, either built from a name or
 * passed in directly. The same Event object is dispatched on every run.
 */
package com.bridato.ui.command;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;

public final class ManagedAction implements Action {
    private Event action;

    public ManagedAction(String name) {
        this.action = new Event(name);
    }

    public ManagedAction(Event event) {
        this.action = event;
    }

    public final void run() {
        EventBus.dispatch(this.action);
    }
}
