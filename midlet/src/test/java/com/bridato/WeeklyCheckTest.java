package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.snc.settings.SettingsStore;
import org.junit.Test;
import se.pridatra.lp.Emulator;

// Weekly configuration and self-update check, and exit: leaving the list runs the check, which takes the welcome text
// and hands the newer version's download to the platform.
public class WeeklyCheckTest {

    @Test
    public void exitRunsTheWeeklyCheck() throws Exception {
        Phone.start(null, "99.0", Long.MAX_VALUE, null);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(5000, Phone::popupShown));
        assertEquals("Exit Upload?", Phone.popup());
        Phone.press(Phone.FIRE);
        assertTrue(Emulator.waitFor(20000, () -> Emulator.platformRequests.contains("http://sng.upload.example/download/upload-99.0.jad")));
        assertEquals("Welcome to Upload.", SettingsStore.getInstance().getString("welcome.message"));
    }
}
