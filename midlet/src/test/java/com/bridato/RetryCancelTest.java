package com.bridato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import se.pridatra.lp.Emulator;

// Retry and cancel job: an upload the server keeps refusing is cancelled from the list's menu, then retried once the
// server takes it.
public class RetryCancelTest {

    @Test
    public void cancelsAndRetriesAnUpload() throws Exception {
        Phone.start(null, null, 0, "b.jpg");
        assertTrue(Emulator.waitFor(20000, () -> Phone.popupShown()));
        Phone.press(Phone.FIRE);
        assertTrue(Emulator.waitFor(20000, () -> offers("Cancel upload")));
        Phone.choose("Cancel upload");
        assertTrue(offers("Retry"));
        assertFalse(offers("Cancel upload"));
        Phone.server.quota = Long.MAX_VALUE;
        Phone.choose("Retry");
        assertTrue(Emulator.waitFor(30000, () -> new File(Phone.stored, "u1/DL.txt").exists()));
    }

    private static boolean offers(String title) {
        try {
            return Phone.offers(title);
        } catch (Exception e) {
            return false;
        }
    }
}
