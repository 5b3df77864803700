/*
 * Listens for EVENT_MAIN_BACK, as registered by FullscreenScreenFactory; each event pops the top
 * screen off the factory's navigation stack and returns to the one below.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class BackEventHandler implements EventListener
{

    BackEventHandler(FullscreenScreenFactory fullscreenscreenfactory)
    {
        factory = fullscreenscreenfactory;
    }

    public void onEvent(Event event)
    {
        FullscreenScreenFactory.getContainer(factory).popScreen();
    }

    private final FullscreenScreenFactory factory;
}
