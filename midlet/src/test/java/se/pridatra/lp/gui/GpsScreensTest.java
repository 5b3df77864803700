package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.LocationProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.ListBox;

/** The screens fed by the internal GPS (LocationTracker over the stand-in provider driving the sample track). */
public class GpsScreensTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
        // No server in this class: the activation's request fails and its screen rebuilds the canvas's commands before the tests
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView.menuItems[0].getLabel().equals("Försök igen")));
    }

    /** A moving fix from the track: in Stockholm, over 3 km/h, heading north-west as the track does. */
    private static boolean movingOnTrack() {
        CompassBar p = Lightpilot.locator.position;
        return p.state == 0 && Math.abs(p.latitude - 5933500) < 1000 && Math.abs(p.longitude - 1806200) < 1000
                && p.speed > 30 && p.getNorthDelta() > 270 && p.getNorthDelta() < 360;
    }

    private static void paint(Page view) {
        view.paint(Image.createImage(view.width, view.height).getGraphics());
    }

    @Test
    public void gpsInfoShowsPositionSpeedAndHeadingFromTheTrack() throws Exception {
        Lightpilot.navigateTo(6, true);
        assertTrue(Emulator.waitFor(20000, GpsScreensTest::movingOnTrack));
        assertEquals(6, Lightpilot.getViewType());
        paint(Lightpilot.currentView);
    }

    @Test
    public void compassModeShowsThePositionAgainstTheTarget() throws Exception {
        Settings.routeType = -1;  // route type "Kompassläge", as last chosen
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Sveavägen", null, new GeoPoint(5934800, 1805200)));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Lightpilot.currentView instanceof PositionInfoScreen);
        assertTrue(Emulator.waitFor(20000, GpsScreensTest::movingOnTrack));
        Page compass = Lightpilot.currentView;
        assertTrue(drawn(compass).contains(" km/h|"));
        new ContextMenu(compass).onCode((short) 54);  // "Nautiska enheter"
        assertTrue(drawn(compass).contains(" kn|"));
        new ContextMenu(compass).onCode((short) 53);  // "Landenheter"
        assertTrue(drawn(compass).contains(" km/h|"));
    }

    /** The texts the screen draws, each followed by '|'. */
    private static String drawn(Page view) {
        StringBuilder texts = new StringBuilder();
        view.paint(new J2SEDisplayGraphics(new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_RGB).createGraphics(),
                (MutableImage) Image.createImage(view.width, view.height)) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('|');
            }
        });
        return texts.toString();
    }

    /** Compass mode's columns (a quarter, half and three quarters across) are the centres of its texts: none runs off the screen. */
    @Test
    public void compassModeDrawsItsTextsInsideTheScreen() throws Exception {
        Settings.routeType = -1;  // "Kompassläge"
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Sveavägen", null, new GeoPoint(5934800, 1805200)));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, GpsScreensTest::movingOnTrack));
        Page compass = Lightpilot.currentView;
        StringBuilder outside = new StringBuilder();
        compass.paint(new J2SEDisplayGraphics(new BufferedImage(compass.width, compass.height, BufferedImage.TYPE_INT_RGB).createGraphics(),
                (MutableImage) Image.createImage(compass.width, compass.height)) {
            public void drawString(String text, int x, int y, int anchor) {
                int left = (anchor & Graphics.HCENTER) != 0 ? x - getFont().stringWidth(text) / 2 : x;
                if (left < 0 || left + getFont().stringWidth(text) > compass.width) outside.append(text).append('|');
            }
        });
        assertEquals("", outside.toString());
    }

    /** GPS information's key, as the canvas offers it: after "Slå av GPS" it offers "Slå på GPS", which turns the GPS back on. */
    @Test
    public void gpsIsSwitchedOffAndOnFromGpsInfo() throws Exception {
        Lightpilot.navigateTo(6, true);
        fire("Slå av GPS");
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        fire("Slå på GPS");
        assertTrue(Emulator.waitFor(20000, GpsScreensTest::movingOnTrack));
    }

    /** Fires the canvas's command of this label, once the canvas offers it. */
    private static void fire(String label) throws Exception {
        Command[] offered = new Command[1];
        assertTrue(label, Emulator.waitFor(5000, () -> {
            for (Object c : ((Vector) Emulator.field(Lightpilot.mainState, "commands")).toArray())
                if (((Command) c).getLabel().equals(label)) offered[0] = (Command) c;
            return offered[0] != null;
        }));
        Lightpilot.mainState.commandAction(offered[0], Lightpilot.mainState);
    }

    /** The sample track lasts 2¼ minutes, then starts over: past its end the fixes keep coming. */
    @Test
    public void gpsKeepsItsFixPastTheTracksEnd() throws Exception {
        Lightpilot.navigateTo(6, true);
        Emulator.setField(LocationProvider.class, null, "driveStart", System.currentTimeMillis() - 137000);
        Thread.sleep(2000);
        assertTrue(Emulator.waitFor(20000, GpsScreensTest::movingOnTrack));
    }

    /** With no Bluetooth on the phone, the device search lists the internal GPS, once. */
    @Test
    public void searchWithoutBluetoothListsTheInternalGpsOnce() throws Exception {
        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 18);  // "Anslut GPS"
        Page connect = Lightpilot.currentView;
        ((DialogScreen) Lightpilot.currentDialog).onCode((short) 6);  // "Fortsätt"
        ListBox devices = (ListBox) Emulator.field(connect, "deviceList");
        assertEquals(1, devices.getCount());
        assertEquals("Inbyggd GPS", devices.getSelectedItem().toString());
        Lightpilot.popHistory();
    }

    @Test
    public void hiddenKeySequenceSetsThePositionReportInterval() throws Exception {
        Lightpilot.navigateTo(6, true);
        for (char key : "1379030".toCharArray()) Lightpilot.currentView.handleKey(key, false);
        assertEquals(30000, Settings.reportIntervalMs);
        assertEquals("Information", Lightpilot.currentDialog.title);
        assertEquals("GPS position reported to server every: 30 sec ", Emulator.text(Lightpilot.currentDialog));
        Lightpilot.clearDialog();
    }

    @Test
    public void compassModeMenuShowsTheOverviewAndStops() throws Exception {
        Settings.routeType = -1;  // "Kompassläge"
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Sveavägen", null, new GeoPoint(5934800, 1805200)));
        Lightpilot.currentView.onCode((short) 2);
        Page compass = Lightpilot.currentView;
        new ContextMenu(compass).onCode((short) 603);  // "Visa översikt": position and target on the map
        assertEquals(3, Lightpilot.getViewType());
        assertEquals("Sveavägen", ((RouteItem) Emulator.field(Lightpilot.currentView, "selectedItem")).getName());
        new ContextMenu(compass).onCode((short) 32);  // "Avbryt navigation"
        assertEquals(0, Lightpilot.getViewType());
    }
    @Test
    public void reportsQueuedWhileNoServerAnswersAreReadBackFromTheStore() throws Exception {
        GpsInfoScreen gps = (GpsInfoScreen) Lightpilot.getView(6);
        CompassBar pos = new CompassBar(5933500, 1806200, 90);
        pos.timestamp = 1765432100000L;
        gps.addReport(pos, 42);
        // No server in this class: the report request fails and the queue is saved as record 10
        assertTrue(Emulator.waitFor(10000, () -> ((Integer) Emulator.field(gps, "pendingCount")).intValue() == 0));
        Vector queue = (Vector) Emulator.field(new GpsInfoScreen(Lightpilot.currentCanvas()), "reportQueue");
        assertEquals(((Vector) Emulator.field(gps, "reportQueue")).size(), queue.size());
        Object[] report = (Object[]) queue.lastElement();
        assertEquals(pos.timestamp, ((CompassBar) report[0]).timestamp);
        assertEquals(5933500, ((CompassBar) report[0]).latitude);
        assertEquals(42, ((Integer) report[1]).intValue());
    }

    /** A report added to the full queue while a request carrying all 26 is out stays queued when that request is answered. */
    @Test
    public void reportAddedToAFullQueueWhileARequestIsOutIsKeptAfterTheAnswer() throws Exception {
        GpsInfoScreen gps = new GpsInfoScreen(Lightpilot.currentCanvas());
        Vector queue = (Vector) Emulator.field(gps, "reportQueue");
        queue.removeAllElements();
        Emulator.setField(GpsInfoScreen.class, gps, "pendingCount", 26);
        for (int i = 0; i < 27; i++)
            gps.addReport(new CompassBar(5933500, 1806200, 90), i);
        gps.onData(0, null);
        assertEquals(1, queue.size());
        assertEquals(26, ((Integer) ((Object[]) queue.firstElement())[1]).intValue());
    }
}
