/*
 * Callback that EventBus calls for events under a registered name.
 */
package com.bridato.snc.core.event;

public interface EventListener {
    
    void onEvent(Event event);

}
