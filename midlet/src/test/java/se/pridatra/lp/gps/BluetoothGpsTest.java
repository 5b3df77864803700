package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ActivationScreen;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.Page;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListBox;

/** View 20: search for a Bluetooth GPS, pick it, connect, and its NMEA positions arrive (stand-in device stub.gps.TrackGpsDevice on BlueCove's emulated stack); then back to the internal GPS. */
public class BluetoothGpsTest {

    private static Process device;

    @AfterClass
    public static void stopDevice() {
        if (device != null) device.destroy();
    }

    @Test
    public void searchPickConnectPositionsArriveAndBackToTheInternalGps() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), "-Dbluecove.emu.rmiRegistryPort=" + port, "stub.gps.TrackGpsDevice")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("waiting")) {
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
        // With no server, activation ends in the program's message; the job begins behind it.
        ActivationScreen activation = (ActivationScreen) Lightpilot.getView(18);
        assertTrue(Emulator.waitFor(30000, () -> NavigationUtils.getMessage(1001).equals(activation.message)));

        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 18);  // "Anslut GPS"
        assertEquals(20, Lightpilot.getViewType());
        ((DialogScreen) Lightpilot.currentDialog).onCode((short) 6);  // "Fortsätt": the search runs
        assertTrue(Emulator.waitFor(30000, () -> Lightpilot.currentDialog == null));
        int down = Lightpilot.mainState.getKeyCode(Canvas.DOWN);  // from "Inbyggd GPS" to the device found
        Lightpilot.mainState.keyPressed(down);
        Thread.sleep(200);
        Lightpilot.mainState.keyReleased(down);
        Thread.sleep(300);
        Lightpilot.currentView.onCode((short) 1);  // "Anslut"

        // Only a Bluetooth source (GpsSource) fills in the speed in knots; the internal GPS is off now.
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.locator.position.speedKnots > 0));
        CompassBar p = Lightpilot.locator.position;
        assertEquals(0, p.state);
        assertTrue(Math.abs(p.latitude - 5933500) < 1000 && Math.abs(p.longitude - 1806200) < 1000);
        assertTrue(((LocationTracker) Lightpilot.locator).isForcedOff());
        assertTrue(Lightpilot.locator.address.startsWith("EmuDevice"));
        // The device chosen is in the settings record that the next start loads
        Settings.initHistory();
        Settings.load(Lightpilot.loadRecord(4));
        assertTrue(Settings.deviceAddress.startsWith("btspp://") && Settings.deviceName.startsWith("EmuDevice"));

        // Back to the internal GPS: the program leaves view 20 for 6 five seconds after "Anslut" (code 30); then
        // "Byt GPS" searches again while the device is connected, and "Inbyggd GPS" disconnects it.
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.getViewType() == 6 && Lightpilot.currentDialog == null));
        Lightpilot.currentView.onCode((short) 18);  // "Byt GPS"
        ((DialogScreen) Lightpilot.currentDialog).onCode((short) 6);
        assertTrue(Emulator.waitFor(30000, () -> Lightpilot.currentDialog == null));
        ListBox devices = (ListBox) Emulator.field(Lightpilot.currentView, "deviceList");
        assertEquals(2, devices.getCount());
        assertTrue(((GpsEntry) devices.getSelectedItem()).current);  // the connected device, "Nuvarande GPS"
        int up = Lightpilot.mainState.getKeyCode(Canvas.UP);
        Lightpilot.mainState.keyPressed(up);
        Thread.sleep(200);
        Lightpilot.mainState.keyReleased(up);
        Thread.sleep(300);
        assertEquals("Inbyggd GPS", devices.getSelectedItem().toString());
        Lightpilot.currentView.onCode((short) 1);  // "Anslut"
        assertFalse(((LocationTracker) Lightpilot.locator).isForcedOff());
        assertNull(Lightpilot.locator.driver);
        assertNull(Settings.deviceAddress);
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.locator.position.state == 0 && Lightpilot.locator.position.speedKnots == 0));
        // The internal GPS switched off: GPS information says no GPS is connected, not that one is connecting
        Page info = Lightpilot.getView(6);
        info.onCode((short) 98);  // "Slå av GPS"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        StringBuilder texts = new StringBuilder();
        info.paint(new J2SEDisplayGraphics(new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_RGB).createGraphics(),
                (MutableImage) Image.createImage(info.width, info.height)) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append(' ');
            }
        });
        assertTrue(texts.toString(), texts.indexOf("Ingen GPS") >= 0);
    }
}
