package com.bridato.snc.core.event;

public final class Event {

    String data = "";
    private Object name = "";

    public Event(String data) {
        this.data = data;
    }

    public Event(String type, Object name) {
        this.data = type;
        this.name = name;
    }

    /**
     * Returns the second constructor argument, or "" for a one-argument event.
     */
    public final Object getData() {
        return name;
    }

    /**
     * Returns the first constructor argument, the key EventBus dispatches on.
     */
    public final String getName() {
        return data;
    }

    public final String getDataText() {
        if (name == null) {
            return "";
        }
        return name.toString();
    }

}
