package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.SoundPlayer;

/**
 * Guidance along a route from the stand-in server, driven by "Simulera" (context menu code 16) with the GPS switched off:
 * the simulated drive, the voice prompts reaching the player, the backlight kept on.
 */
public class GuidanceTest {

    private static final GeoPoint TARGET = new GeoPoint(5933600, 1806100);
    /** The phrase ids of each cue the player took up and played to its end. */
    private static final Vector<byte[]> playedCues = new Vector<byte[]>();

    @BeforeClass
    public static void driveSimulated() throws Exception {
        // Activation ends in the stand-in's refusal; the test then stands where it would leave the program
        Emulator.startServer();
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(30000, () -> Lightpilot.currentDialog instanceof MessageDialog));
        Lightpilot.clearDialog();
        Emulator.setField(ServerRequest.class, null, "userId", "xx1234");
        Emulator.setField(ServerRequest.class, null, "userKey", "abcdefgh00");
        DeviceControl.setLights(0, 0);  // the phone's backlight has gone off
        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 98);  // "Slå av GPS"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Mål", null, TARGET));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null));
        recordCues();
        assertTrue(Lightpilot.currentView instanceof GuidanceScreen);
        new ContextMenu(Lightpilot.currentView).onCode((short) 16);  // the context key's menu: "Simulera"
    }

    private static void recordCues() throws Exception {
        Field soundIds = SoundPlayer.class.getDeclaredField("soundIds");
        soundIds.setAccessible(true);
        Thread recorder = new Thread(() -> {
            try {
                while (true) {
                    while (!Lightpilot.audio.isBusy()) Thread.sleep(5);
                    byte[] cue = (byte[]) soundIds.get(Lightpilot.audio);
                    while (Lightpilot.audio.isBusy()) Thread.sleep(5);
                    playedCues.addElement(cue);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        recorder.setDaemon(true);
        recorder.start();
    }

    @Test
    public void simulationDrivesAlongTheRoute() throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 3));
        int before = Lightpilot.locator.position.distanceTo(TARGET);
        Thread.sleep(3000);
        CompassBar now = Lightpilot.locator.position;
        assertEquals(3, now.state);
        assertTrue(now.distanceTo(TARGET) < before);
        assertEquals(3, Lightpilot.navigation.getState());
        assertEquals(5, Lightpilot.getViewType());
        // the guidance screen's frame (map, manoeuvre, road name, distances, "Simulerar position") paints without an error
        Page view = Lightpilot.currentView;
        view.paint(javax.microedition.lcdui.Image.createImage(view.width, view.height).getGraphics());
    }

    @Test
    public void voicePromptReachesThePlayer() throws Exception {
        // the route's left turn: phrases 24 ("turn") and 27 ("left")
        assertTrue(Emulator.waitFor(20000, () -> playedCues.stream().anyMatch(cue -> Arrays.toString(cue).contains("24, 27"))));
    }

    @Test
    public void backlightKeptOnDuringGuidance() throws Exception {
        Field levels = DeviceControl.class.getDeclaredField("levels");
        levels.setAccessible(true);
        assertTrue(Emulator.waitFor(15000, () -> {
            try {
                return ((int[]) levels.get(null))[0] == 100;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(3, Lightpilot.navigation.getState());
    }
}
