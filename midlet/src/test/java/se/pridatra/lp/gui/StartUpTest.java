package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;

/** The program's start: splash, main menu, then the activation step with no server to reach. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
    }

    @Test
    public void activationWithoutServerEndsInTheProgramsMessage() throws Exception {
        final ActivationScreen activation = (ActivationScreen) Lightpilot.getView(18);
        assertTrue(Emulator.waitFor(30000, () -> NavigationUtils.getMessage(1001).equals(activation.message)));
        assertEquals(18, Lightpilot.currentView.mode);
    }

    @Test
    public void keysMoveThroughTheMainMenu() throws Exception {
        final Page menu = Lightpilot.getView(0);
        assertTrue(menu instanceof MainMenu);
        Lightpilot.navigateTo(0, false);
        int before = menu.getFocusIndex();
        Lightpilot.mainState.keyPressed(Lightpilot.mainState.getKeyCode(Canvas.DOWN));
        Thread.sleep(200);
        Lightpilot.mainState.keyReleased(Lightpilot.mainState.getKeyCode(Canvas.DOWN));
        assertTrue(Emulator.waitFor(3000, () -> menu.getFocusIndex() != before));
    }
}
