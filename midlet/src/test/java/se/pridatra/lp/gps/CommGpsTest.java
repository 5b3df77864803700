package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ActivationScreen;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;

/** 013's serial receiver: the device lists port AT5, the monitor hands the GPS over to it and its NMEA fixes arrive over comm:. */
public class CommGpsTest {

    @Test
    public void receiverOnTheCommPortTakesOver() throws Exception {
        System.setProperty("microedition.commports", "AT5");
        Emulator.start("se.pridatra.lp.Lightpilot");
        ActivationScreen activation = (ActivationScreen) Lightpilot.getView(18);
        assertTrue(Emulator.waitFor(30000, () -> NavigationUtils.getMessage(1001).equals(activation.message)));

        // The monitor polls the port every 5 s; only a GpsSource fills in the speed in knots.
        assertTrue(Emulator.waitFor(30000, () -> Lightpilot.locator.driver instanceof CommGpsHandler
                && Lightpilot.locator.position.speedKnots > 0));
        CompassBar p = Lightpilot.locator.position;
        assertEquals(0, p.state);
        assertTrue(Math.abs(p.latitude - 5933500) < 1000 && Math.abs(p.longitude - 1806200) < 1000);
        assertTrue(((LocationTracker) Lightpilot.locator).isForcedOff());
        // The server notification waits for a session key that passes the checksum; none is made.
        assertFalse(Settings.hge100Registered);
    }
}
