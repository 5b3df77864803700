package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;

/** A start without a licence against the stand-in: the connection check passes, the account is refused. */
public class ActivationRefusedTest {

    @Test
    public void refusedAccountShowsTheProgramsMessageOverTheActivationScreen() throws Exception {
        Emulator.startServer();
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(15000, () -> Lightpilot.currentDialog instanceof MessageDialog));
        assertEquals(18, Lightpilot.getViewType());
        assertEquals(NavigationUtils.getMessage(62).replaceAll("\\s+", " ") + " ", Emulator.text(Lightpilot.currentDialog));
    }
}
