package com.bridato;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import se.pridatra.lp.Emulator;

// About, server settings and log viewer jobs, from the upload list's menu; the log is saved to a file on the phone.
public class TmoScreensTest {

    @Test
    public void opensAboutSettingsAndSavesTheLog() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, null);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.choose("About");
        Phone.waitForScreen("ABOUT_SCREEN");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.choose("Server settings");
        Phone.waitForScreen("SETTINGS_SERVER");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.choose("Log");
        Phone.waitForScreen("LOG");
        Phone.press(Phone.FIRE);
        assertTrue(Emulator.waitFor(10000, () -> Phone.files.list((dir, name) -> name.endsWith(".log")).length == 1));
    }
}
