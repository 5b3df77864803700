package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

/**
 * "Skicka som SMS" (view 7, code 44): the server's transferDestSend2 answer makes the program send the SMS itself; it goes
 * through the SMS folder to the program's own listener on port 12102 (Lightpilot.init), whose code 902 fetches the
 * destination with transferDestGet and opens it.
 */
public class DestinationSmsTest {

    @Test
    public void destinationSentBySmsIsReceivedAndOpened() throws Exception {
        Emulator.startBehindActivation();
        RouteItem sent = new RouteItem((byte) 3, "Sveavägen 10", null, new GeoPoint(5933600, 1806100));
        DestinationScreen.showDestination(sent, true);
        DestinationScreen screen = (DestinationScreen) Lightpilot.currentView;
        screen.onCommand((short) 44, "+46701234567");

        Field items = DestinationScreen.class.getDeclaredField("items3");
        items.setAccessible(true);
        assertTrue(Emulator.waitFor(20000, () -> {
            try {
                return ((Vector) items.get(screen)).elementAt(0) != sent;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        RouteItem received = (RouteItem) ((Vector) items.get(screen)).elementAt(0);
        assertNotSame(sent, received);
        assertEquals("Sveavägen 10", received.getName());
        assertEquals(sent.location.latitude, received.location.latitude);
        assertEquals(7, Lightpilot.getViewType());
    }
}
