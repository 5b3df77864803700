/*
 * Listens for EVENT_GOTO_SCREEN, opens the screen named by the event's text payload through the
 * factory, then asks the repaint manager to redraw.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class GotoScreenHandler implements EventListener
{

    GotoScreenHandler(FullscreenScreenFactory fullscreenscreenfactory)
    {
        factory = fullscreenscreenfactory;
    }

    public void onEvent(Event event)
    {
        // An empty payload is rejected with a runtime exception, because no screen can be chosen
        // without an id.
        if(event.getDataText().equals(""))
        {
            throw new RuntimeException("EVENT_GOTO_SCREEN needs the id of the screen as a payload");
        } else
        {
            FullscreenScreenFactory.setActiveContainer(factory, event.getDataText());
            RepaintManager.getInstance().repaint();
            return;
        }
    }

    private final FullscreenScreenFactory factory;
}
