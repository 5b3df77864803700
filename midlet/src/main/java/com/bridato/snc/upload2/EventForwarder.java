package com.bridato.snc.upload2;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localmedia.LocalMedia;

/**
 * A UploadListener that forwards events to the EventBus.
 */

public final class EventForwarder implements UploadListener {

    private String eventName;
    private int expectedStatus;

    /**
     * Only events equal to expectedStatus are forwarded.
     */
    public EventForwarder(String eventName, int expectedStatus) {
        this.eventName = eventName;
        this.expectedStatus = expectedStatus;
    }

    /**
     * data becomes the event payload unchanged.
     */
    public final void onUploadEvent(LocalMedia upload, int event, Object data) {
        if (event == this.expectedStatus) {
            EventBus.dispatch(new Event(eventName, data));
        }
    }
}
