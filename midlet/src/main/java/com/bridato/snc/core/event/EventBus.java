/*
 * Routes events by name to listeners kept in one static table. fire and fireWithData build an
 * Event, and dispatch calls each listener registered for that name in the order they were added. A
 * name with no listeners is only logged. showError translates its message and fires it as
 * SHOW_ERROR.
 */
package com.bridato.snc.core.event;

import java.util.Hashtable;
import java.util.Vector;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;

public final class EventBus {

	private static Hashtable listeners = new Hashtable();

    public static void fire(String eventName) {
        dispatch(new Event(eventName));
    }

    public static void fireWithData(String eventName, Object data) {
        dispatch(new Event(eventName, data));
    }

    public static void dispatch(Event event) {
        if (listeners.containsKey(event.getName())) {
            Vector list = getListeners(event.getName());
            for (int cntr = 0; cntr < list.size(); cntr++) {
                ((EventListener) list.elementAt(cntr)).onEvent(event);
            }
        } else {
            Logger.log("Event fired but not consumed :" + event.getName());
        }
    }

    private static Vector getListeners(String type) {
        return (Vector) listeners.get(type);
    }

    /**
     * A listener added twice under one name is stored twice and is called twice per event.
     */
    public static void addListener(String event, EventListener listener) {
        if (!listeners.containsKey(event)) {
            listeners.put(event, new Vector());
        }
        getListeners(event).addElement(listener);
    }

    public static void showError(String message) {
        fireWithData("SHOW_ERROR", Localisation.translate(message));
    }

}
