package se.pridatra.lp.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

/** The server's answer "invalid key" (status 60) stops navigation and opens the activation screen (view 18); begun behind activation. */
public class InvalidKeyTest {

    @Test
    public void invalidKeyBeforeAnyRouteOpensTheActivationScreen() throws Exception {
        Emulator.startBehindActivation();
        Emulator.home();
        DestinationScreen.showDestination(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933600, 1806100)), true);
        Emulator.setField(ServerRequest.class, null, "userId", "00");  // no user: the stand-in answers status 60
        Emulator.setField(ServerRequest.class, null, "userKey", "");
        Lightpilot.currentView.onCode((short) 29);  // "Hämta adress"
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.getViewType() == 18));
    }
}
