package com.bridato;

import static org.junit.Assert.assertTrue;

import com.bridato.a.menu.MenuScreen;
import com.bridato.menu.NavigationStack;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandList;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import se.pridatra.lp.Emulator;
import stub.upload.UploadServer;

/**
 * Test helper: the upload client (TmoClientApp) in MicroEmulator on a phone whose file system is a temporary folder,
 * reaching the upload stand-in in this JVM through the HTTP proxy setting.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;

    /** The phone's first file root, file:///c/. */
    static File files;
    /** Where the stand-in stores what it receives. */
    static File stored;
    static UploadServer server;
    /** The camera's picture; a test may set another before start. */
    static BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);

    /**
     * Starts the stand-in (one a test set in server, else one with this refusal code and newer version, either may be
     * null; quota in bytes per user) and the MIDlet; a
     * photo name puts a JPEG of that name at file:///c/photos/ and hands it over as the camera's file.
     */
    static void start(String refusal, String newerVersion, long quota, String photo) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        files = new File(home, ".microemulator/filesystem/c");
        new File(files, "photos").mkdirs();
        stored = new File(home, "server");
        server = server != null ? server : new UploadServer(stored, refusal, newerVersion);
        server.quota = quota;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0).getAddress().getPort()));
        System.setProperty("microedition.locale", "en-GB");
        if (photo != null) {
            image.setRGB(10, 10, 0xff0000);
            ImageIO.write(image, "jpg", new File(files, "photos/" + photo));
            System.setProperty("cameraFile", "file:///c/photos/" + photo);
        }
        Emulator.start("com.bridato.snc.tmo.TmoClientApp");
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int keyCode) throws Exception {
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas(), keyCode);
    }

    /** The canvas layer: 0 the application's menu screen, 3 the error popup's, 4 the popup's. */
    static MenuScreen layer(int slot) throws Exception {
        Field layers = canvas().getClass().getDeclaredField("layers");
        layers.setAccessible(true);
        return (MenuScreen) ((Widget[]) layers.get(canvas()))[slot];
    }

    /** The name of the application screen shown. */
    static String screen() throws Exception {
        return ((NavigationStack) layer(0).getChild(0)).currentScreen();
    }

    static void waitForScreen(String name) throws Exception {
        assertTrue(name, Emulator.waitFor(20000, () -> {
            try {
                return canvas() != null && name.equals(screen());
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** Runs the command of the open screen's options menu that has this title, as selecting it does. */
    static void choose(String title) throws Exception {
        CommandList items = layer(0).getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.getCommand(i).getTitle().equals(title)) {
                items.getCommand(i).run();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static boolean offers(String title) throws Exception {
        CommandList items = layer(0).getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.getCommand(i).getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }

    static boolean popupShown() {
        try {
            return layer(4).isVisible();
        } catch (Exception e) {
            return false;
        }
    }

    /** The title of the popup shown. */
    static String popup() throws Exception {
        WidgetGroup stack = (WidgetGroup) layer(4).getChild(0);
        return ((com.bridato.a.popup.PopupScreen) stack.getChild(0)).getContent().getTitle();
    }
}
