/*
 * Carries a named event and an optional payload; the one-argument constructor leaves the payload
 * as the empty string.
 */
package com.bridato.snc.core.event;

public final class Event {

    String name = "";
    private Object data = "";

    public Event(String name) {
        this.name = name;
    }

    public Event(String type, Object data) {
        this.name = type;
        this.data = data;
    }

    public final Object getData() {
        return data;
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns "" for a null payload so callers can always use the text.
     */
    public final String getDataText() {
        if (data == null) {
            return "";
        }
        return data.toString();
    }

}
