package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ActionCommand;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MainCanvas;

public class BluetoothGpsTest {

    private static Process device;

    /** The stand-in Bluetooth GPS (stubs) runs beside the emulator and hosts BlueCove's emulated radio. */
    @BeforeClass
    public static void startDevice() throws Exception {
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stub.gps.TrackGpsDevice").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        for (String line; (line = out.readLine()) != null && line.indexOf("waiting") < 0; ) {
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    /** GPS information, "Anslut GPS", "Fortsätt": the search lists the device; choosing it connects and its NMEA fixes become the position. */
    @Test
    public void searchesConnectsAndReceivesFixes() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        // Without a session the start runs the activation screen's connection check; the job begins at its screen after it.
        assertTrue(Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() {
                return Lightpilot.getViewType() == 18 && Lightpilot.currentView.menuItems[0] != null && Lightpilot.currentDialog == null;
            }
        }));
        Lightpilot.navigateTo(6, false);
        press(Lightpilot.currentView, "Anslut GPS");
        assertEquals(20, Lightpilot.getViewType());
        assertTrue(Lightpilot.currentDialog instanceof ConfirmDialog);
        press(Lightpilot.currentDialog, "Fortsätt");
        // "Inbyggd GPS" and the stand-in are listed; the end of the search closes the progress dialog.
        assertTrue(Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() {
                return Lightpilot.currentDialog == null;
            }
        }));
        MainCanvas canvas = Lightpilot.currentCanvas();
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(300);
        press(Lightpilot.currentView, "Anslut");

        // Fixes with the receiver's satellite count come over btspp; the internal GPS is off and view 6 offers "Byt GPS".
        assertTrue(Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() {
                return Lightpilot.locator.position.state == 0 && Lightpilot.locator.position.steps > 0;
            }
        }));
        assertTrue(Settings.gpsUrl.startsWith("btspp://"));
        assertTrue(((LocationTracker) Lightpilot.locator).isForcedOff());
        assertTrue(Math.abs(Lightpilot.locator.position.latitude - 5933400) < 2000);
        assertTrue(Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() {
                return Lightpilot.getViewType() == 6 && "Byt GPS".equals(Lightpilot.currentView.menuItems[1].getLabel());
            }
        }));
    }

    private static void press(ListScreen screen, String label) {
        for (int i = 0; i < screen.menuItems.length; i++) {
            ActionCommand command = screen.menuItems[i];
            if (command != null && command.getLabel().equals(label)) {
                Lightpilot.currentCanvas().commandAction(command, Lightpilot.currentCanvas());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
