package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;

/** 016's forms on the start's core: the display settings save only what changed, a blank coordinate is refused. */
public class SwedishFormsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null && ListScreen.defaultStyle != null));
    }

    @Test
    public void displaySettingsReportASaveOnlyWhenSomethingChanged() throws Exception {
        DisplaySettingsScreen screen = new DisplaySettingsScreen(Lightpilot.mainState);
        Lightpilot.navigateTo(13, false);
        Lightpilot.clearDialog();
        screen.onShow();
        screen.onCode((short) 0);
        assertTrue(Settings.animateTransitions);
        assertEquals(null, Lightpilot.currentDialog);

        Lightpilot.navigateTo(13, false);
        screen.onShow();
        ((se.pridatra.lp.widget.CheckBox) screen.getItem(0)).setChecked(false);
        screen.onCode((short) 0);
        assertFalse(Settings.animateTransitions);
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Dina ändringar har sparats."));
        Lightpilot.clearDialog();
    }

    @Test
    public void blankCoordinatesAreRefusedWithoutARequest() throws Exception {
        Lightpilot.clearDialog();
        CoordinateSearch screen = new CoordinateSearch(Lightpilot.mainState);
        screen.onCode((short) 18);
        assertTrue(Lightpilot.currentDialog instanceof MessageDialog);
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Positionen är inte angiven"));
        Lightpilot.clearDialog();
    }
}
