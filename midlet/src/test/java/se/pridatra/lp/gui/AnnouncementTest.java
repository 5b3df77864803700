package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

/**
 * The voice prompts of a turn while guided, with the GPS switched off and fixes on the route handed to the tracker as
 * its receiver would, at 50 km/h.
 */
public class AnnouncementTest {

    /** A fix the given distance along the route, heading along it. */
    private static void fix(int along) throws Exception {
        Route route = Lightpilot.navigation.getRoute();
        int i = 0;
        while (route.getNode(i + 1).cumulativeDistance <= along) i++;
        RouteNode a = route.getNode(i), b = route.getNode(i + 1);
        int f = 1000 * (along - a.cumulativeDistance) / (b.cumulativeDistance - a.cumulativeDistance);
        CompassBar p = new CompassBar(a.latitude + (b.latitude - a.latitude) * f / 1000,
                a.longitude + (b.longitude - a.longitude) * f / 1000, a.bearingRaw(b));
        p.state = 0;
        p.precision = 10;
        p.speed = 504;
        Method process = PositionTracker.class.getDeclaredMethod("processPosition", CompassBar.class);
        process.setAccessible(true);
        process.invoke(Lightpilot.locator, p);
    }

    @Test
    public void turnIsStillAnnouncedAfterTheFixJumpsBackBeforeIt() throws Exception {
        Settings.speedCameraWarning = false;  // no speed-camera or traffic sounds in between
        Settings.trafficInfo = false;
        Emulator.startBehindActivation();
        Emulator.home();
        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 98);  // "Slå av GPS"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Mål", null, new GeoPoint(5933600, 1806100)));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null));
        Thread.sleep(1000);
        int turn = Lightpilot.navigation.getRoute().getTurn(1).cumulativeDistance;  // left onto Sveavägen
        fix(turn - 200);
        fix(turn - 150);
        fix(turn + 30);
        assertEquals(2, Lightpilot.navigation.getCurrentIndex());
        fix(turn - 150);  // the fix jumps back before the turn, out of reach of its last prompt
        assertEquals(1, Lightpilot.navigation.getCurrentIndex());
        assertTrue(Emulator.waitFor(10000, () -> !Lightpilot.audio.isBusy()));
        Object before = Emulator.field(Lightpilot.audio, "soundIds");
        fix(turn - 30);
        byte[] cue = (byte[]) Emulator.field(Lightpilot.audio, "soundIds");
        assertTrue("no prompt at the turn", cue != before);
        assertEquals(24, cue[0]);  // "turn"
        assertEquals(27, cue[1]);  // "left"
    }
}
