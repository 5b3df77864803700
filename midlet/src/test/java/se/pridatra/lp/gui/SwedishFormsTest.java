package se.pridatra.lp.gui;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;

/** 016's forms on the start's core: a blank coordinate is refused. */
public class SwedishFormsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null && ListScreen.defaultStyle != null));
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
