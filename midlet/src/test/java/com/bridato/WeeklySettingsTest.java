package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import java.nio.file.Files;
import org.junit.Test;
import se.pridatra.lp.Emulator;
import stub.upload.SettingsOfferingServer;

// Weekly check, application settings: those the server offers are in the stored settings the next start loads.
public class WeeklySettingsTest {

    @Test
    public void keepsTheServersApplicationSettings() throws Exception {
        Phone.server = new SettingsOfferingServer(Files.createTempDirectory("server").toFile());
        Phone.start(null, null, Long.MAX_VALUE, null);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(5000, Phone::popupShown));
        Phone.press(Phone.FIRE);
        SettingsStore stored = new SettingsStore();
        assertTrue(Emulator.waitFor(20000, () -> {
            new AppSettings(RmsStorage.getInstance(), stored).load();
            return stored.containsKey("lastAncillaryUpdateTime");
        }));
        assertEquals("72", stored.getString("upload.cap.time"));
    }
}
