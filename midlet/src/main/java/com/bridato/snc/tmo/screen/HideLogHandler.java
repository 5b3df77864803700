/*
 * Listens for EVENT_HIDE_LOG; each event pops the top screen off the factory's navigation stack,
 * the same action as the main back handler.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class HideLogHandler implements EventListener
{

    HideLogHandler(FullscreenScreenFactory fullscreenscreenfactory)
    {
        factory = fullscreenscreenfactory;
    }

    public void onEvent(Event event)
    {
        FullscreenScreenFactory.getContainer(factory).popScreen();
    }

    private final FullscreenScreenFactory factory;
}
