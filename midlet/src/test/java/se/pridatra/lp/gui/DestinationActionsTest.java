package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

/** The destination screen's actions that ask the stand-in server, begun behind activation. */
public class DestinationActionsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
    }

    /** A map position on Drottninggatan in Stockholm, shown as the map's "Välj" shows it. */
    private static DestinationScreen showMapPosition() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933300, 1806500)));
        DestinationScreen.showList(items, false);
        return (DestinationScreen) Lightpilot.currentView;
    }

    private static RouteItem item(DestinationScreen screen) throws Exception {
        return (RouteItem) ((Vector) Emulator.field(screen, "items3")).elementAt(0);
    }

    @Test
    public void getAddressFillsInTheNearestStreet() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCode((short) 29);
        Emulator.replied();
        assertEquals("Drottninggatan", item(screen).detail.lastName);
        assertTrue(Emulator.text(screen).contains("Stockholm, Drottninggatan"));
    }

    @Test
    public void alternativeCoordinatesShowInADialog() throws Exception {
        Emulator.home();
        PositionInfoScreen.showTarget(null);
        Lightpilot.currentView.dispatchKey(Canvas.KEY_NUM5, false);
        Emulator.replied();
        assertEquals("Alt. koordinater", Lightpilot.currentDialog.title);
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("WGS84: 59.33"));
    }

    @Test
    public void weatherAddsTheForecastImage() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCode((short) 110);
        Emulator.replied();
        Image image = (Image) Emulator.field(screen, "image1");
        assertEquals(screen.width - ListScreen.lastKey - 6, image.getWidth());
        assertEquals("Stockholm", item(screen).getName());
    }

    @Test
    public void shareSendsTheDestinationToAPhoneNumber() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCommand((short) 44, "+46701234567");
        Emulator.replied();
        assertEquals("Information", Lightpilot.currentDialog.title);
        assertEquals("Destinationen har skickats till +46701234567. ", Emulator.text(Lightpilot.currentDialog));
    }
}
