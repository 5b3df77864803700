package se.pridatra.lp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.DialogScreen;
import stub.navserver.NavServer;
import stub.navserver.PlaceData;

/** Test helper: MicroEmulator's default device without a window, as its Headless launcher sets it up. */
public final class Emulator implements EmulatorContext {

    /** URLs the MIDlet handed to MIDlet.platformRequest. */
    public static final Vector platformRequests = new Vector();

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /** Starts the MIDlet class in the emulator, with its classes loaded by the test's own class loader. */
    public static void start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        Common common = new Common(new Emulator());
        List params = new ArrayList();
        params.add("--usesystemclassloader");
        params.add("--rms");
        params.add("memory");
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the stand-in navigation server on a free port and points the program's HTTP at it as a proxy. */
    public static NavServer startServer() throws IOException {
        NavServer server = new NavServer(PlaceData.load());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.start(0)));
        return server;
    }

    /**
     * Starts the stand-in and the program where activation would leave it: a session with plain test values (they
     * fail the client's key checksum, so no key is made) and the EULA accepted. Returns once the start has synced
     * favourites and fetched the server's messages.
     */
    public static NavServer startBehindActivation() throws Exception {
        NavServer server = startServer();
        setField(ServerRequest.class, null, "userId", "00tester");
        setField(ServerRequest.class, null, "userKey", "testkey");
        Settings.showLabels = true;
        start("se.pridatra.lp.Lightpilot");
        if (!waitFor(20000, () -> ((Integer) field(ServerRequest.class, null, "syncId")).intValue() != 0))
            throw new AssertionError("The start fetched no messages");
        return server;
    }

    /** Waits for the server request the test just started: its connecting dialog shows, then goes. */
    public static void replied() throws Exception {
        waitFor(1000, () -> Lightpilot.currentDialog instanceof se.pridatra.lp.gui.ConnectingScreen);
        if (!waitFor(5000, () -> !(Lightpilot.currentDialog instanceof se.pridatra.lp.gui.ConnectingScreen)))
            throw new AssertionError("no reply");
    }

    /** Back to the main menu, with any dialog closed (queued server messages are shown and closed too). */
    public static void home() {
        Lightpilot.openView(0);
        Lightpilot.clearDialog();
    }

    /** The value of a field, private ones included, declared in the object's class or a superclass. */
    public static Object field(Object target, String name) throws Exception {
        return find(target.getClass(), name).get(target);
    }

    public static Object field(Class type, Object target, String name) throws Exception {
        return find(type, name).get(target);
    }

    public static void setField(Class type, Object target, String name, Object value) throws Exception {
        find(type, name).set(target, value);
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    /** The text rows a dialog's message box (or a screen's scrollbar) shows, joined by spaces. */
    public static String text(Object screen) throws Exception {
        Object box = field(screen, screen instanceof DialogScreen ? "messageBox" : "scrollbar");
        Vector rows = (Vector) field(field(box, "content"), "items");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.size(); i++)
            if (rows.elementAt(i) instanceof String) sb.append(rows.elementAt(i)).append(' ');
        return sb.toString().replaceAll("\\s+", " ");
    }

    /** Polls the condition every 50 ms until it holds or the time runs out; state not there yet counts as not holding. */
    public static boolean waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) return true;
            } catch (RuntimeException notYet) {
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequests.addElement(url);
        return false;
    }
}
