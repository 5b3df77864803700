package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/**
 * The later settings menu (view 29) and its pages, begun behind activation and reached as a user does: main menu,
 * "Inställningar" (the start's form, view 13), its "Fler inställningar" command, a row of the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterSettingsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
        // The server's language list (nothing in the program fills it yet)
        Settings.languageList = new String[][] {{"en", "English"}, {"xx", "Xish"}};
    }

    /** Opens the later settings menu from the start's settings form and returns it. */
    static SettingsScreen2 menu() throws Exception {
        Emulator.home();
        Lightpilot.mainState.commandAction((Command) Emulator.field(Lightpilot.mainState, "settingsCommand"), Lightpilot.mainState);
        assertEquals(13, Lightpilot.getViewType());
        ActionCommand more = Lightpilot.currentView.menuItems[1];
        assertEquals("Fler inställningar", more.getLabel());
        Lightpilot.mainState.commandAction(more, Lightpilot.mainState);
        assertEquals(29, Lightpilot.getViewType());
        return (SettingsScreen2) Lightpilot.currentView;
    }

    /** Presses the menu's row with the given code and returns the view it opened. */
    static Page open(int code) throws Exception {
        Vector rows = (Vector) Emulator.field(menu(), "settingsItems");
        for (int i = 0; i < rows.size(); i++)
            if (((IconMenuItem) rows.elementAt(i)).actionCode == code) {
                ((IconMenuItem) rows.elementAt(i)).keyPressed(Canvas.FIRE, true);
                return Lightpilot.currentView;
            }
        throw new AssertionError("no row " + code);
    }

    private static String label(CheckBox box) throws Exception {
        Vector rows = (Vector) Emulator.field(Emulator.field(box, "label"), "items");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.size(); i++)
            if (rows.elementAt(i) instanceof String) sb.append(rows.elementAt(i)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void a_menuRowsOpenTheirPagesAndBackReturnsToTheSettingsForm() throws Exception {
        SettingsScreen2 menu = menu();
        assertEquals("Inställningar", menu.title);
        String[] texts = { "Övergripande", "Hastighetsvarningar", "Navigation", "Karta", "GPS", "Språk", "Offlinekartor" };
        int[] views = { 30, 33, 31, 32, 6, 34, 47 };
        Vector rows = (Vector) Emulator.field(menu, "settingsItems");
        assertEquals(texts.length, rows.size());
        for (int i = 0; i < texts.length; i++) {
            IconMenuItem row = (IconMenuItem) rows.elementAt(i);
            assertEquals(texts[i], Emulator.field(row, "text"));
            if (views[i] == 47) continue;  // HybridMapsTest follows this row
            row.keyPressed(Canvas.FIRE, true);
            assertEquals(views[i], Lightpilot.getViewType());
            Emulator.waitFor(5000, () -> Lightpilot.currentDialog == null);
            Lightpilot.popHistory();
            assertEquals(29, Lightpilot.getViewType());
        }
        assertEquals("Tillbaka", menu.menuItems[0].getLabel());
        menu.onCode(menu.menuItems[0].actionCode);
        assertEquals(13, Lightpilot.getViewType());
    }

    @Test
    public void b_generalPageStoresTheBacklightModeAndSaysSoOnlyOnAChange() throws Exception {
        DisplaySettingsScreen page = (DisplaySettingsScreen) open(125);
        assertEquals("Övergripande inställningar", page.title);
        Settings.backlightAlwaysOn = true;
        page.onShow();
        page.onCode((short) 0);
        assertNull(Lightpilot.currentDialog);
        assertEquals(29, Lightpilot.getViewType());

        page = (DisplaySettingsScreen) open(125);
        SelectBox backlight = (SelectBox) page.getItem(1);
        backlight.list.setSelectedIndex(1);  // "Automatisk"
        backlight.onCode((short) 1);
        page.onCode((short) 0);
        // Lightpilot's light timer keeps the backlight on only while backlightAlwaysOn is set
        assertFalse(Settings.backlightAlwaysOn);
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Dina ändringar har sparats."));
        Lightpilot.clearDialog();
    }

    @Test
    public void c_routeOptionsWarnOnceAboutTheShortestTypeThenStoreAndRouteWithIt() throws Exception {
        Settings.shortestRouteWarned = false;
        Settings.routeType = 0;
        Settings.autoReroute = true;
        // Guided to a place with the GPS off (the route starts from the last position), fastest type
        Emulator.home();
        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 98);  // "Slå av GPS"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Mål", null, new GeoPoint(5933600, 1806100)));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.getViewType() == 5));
        RouteOptionsForm page = (RouteOptionsForm) open(126);
        assertEquals("Navigationsinställningar", page.title);
        SelectBox type = (SelectBox) page.getItem(0);
        assertEquals("Ruttyp", type.title);
        type.list.setSelectedIndex(2);
        type.onCode((short) 1);
        CheckBox reroute = (CheckBox) page.getItem(2);
        assertEquals("Automatisk omruttning", label(reroute));
        reroute.setChecked(false);
        page.onCode((short) 0);
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Ruttypen Kortaste ger den kortaste"));
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ok"
        // The route request and guidance read the type and the rerouting flag
        assertEquals(2, Settings.routeType);
        assertEquals("Kortaste", se.pridatra.lp.route.Route.getOptionName(Settings.routeType));
        assertFalse(Settings.autoReroute);
        // The type changed while guided: recalculating asks the server for the new type
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Vill du beräkna om din nuvarande rutt?"));
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.navigation.getRoute().routeId == 2));
        Lightpilot.navigation.stop(true);
    }

    @Test
    public void d_mapPageStoresTheTrafficMask() throws Exception {
        Settings.trafficFlags = 0x2;
        OptionsForm page = (OptionsForm) open(128);
        assertEquals("Kartinställningar", page.title);
        CheckBox traffic = (CheckBox) page.getItem(0), roadWorks = (CheckBox) page.getItem(1);
        assertEquals("Trafikinformation", label(traffic));
        assertEquals("Vägarbeten", label(roadWorks));
        assertFalse(traffic.isChecked());
        assertTrue(roadWorks.isChecked());
        traffic.setChecked(true);
        roadWorks.setChecked(false);
        page.onCode((short) 0);
        // The first box stands for every traffic bit but road works (2) and congestion (0x10); the map's traffic
        // request sends this mask
        assertEquals(0xFFED, Settings.trafficFlags);
        assertEquals(29, Lightpilot.getViewType());
    }

    @Test
    public void e_speedAlertPageStoresTheCameraWarning() throws Exception {
        Settings.speedCameraWarning = true;
        SpeedAlertScreen page = (SpeedAlertScreen) open(127);
        assertEquals("Hastighetsvarningar", page.title);
        CheckBox enable = (CheckBox) page.getItem(0);
        assertEquals("Fartkameravarning", label(enable));
        assertTrue(enable.isChecked());
        enable.setChecked(false);
        page.onCode((short) 0);
        // The guidance's speed camera alert (RouteNavigator) reads it
        assertFalse(Settings.speedCameraWarning);
        assertEquals(29, Lightpilot.getViewType());
    }

    /** Loads the stored settings record into Settings as the next start does. */
    static void nextStart() throws Exception {
        Settings.initHistory();
        Settings.load(Lightpilot.loadRecord(4));
    }

    @Test
    public void y_choicesOfTheLaterPagesAreKeptAtTheNextStart() throws Exception {
        DisplaySettingsScreen general = (DisplaySettingsScreen) open(125);
        ((CheckBox) general.getItem(0)).setChecked(false);  // "Animera skärmövergångar"
        general.onCode((short) 0);
        Lightpilot.clearDialog();
        RouteOptionsForm route = (RouteOptionsForm) open(126);
        SelectBox mode = (SelectBox) route.getItem(1);
        mode.list.setSelectedIndex(1);  // beep-only turn instructions
        mode.onCode((short) 1);
        for (int i : new int[] {4, 7, 8}) ((CheckBox) route.getItem(i)).setChecked(true);  // trip report, speed, 3D map
        route.onCode((short) 0);
        Settings.animateTransitions = true;
        Settings.beepInstructions = Settings.autoTripReport = Settings.showCurrentSpeed = Settings.map3d = false;
        nextStart();
        assertFalse(Settings.animateTransitions);
        assertTrue(Settings.beepInstructions && Settings.autoTripReport && Settings.showCurrentSpeed && Settings.map3d);
    }

    @Test
    public void x_theLanguageInUseChosenAgainAsksNothing() throws Exception {
        // Deutsch is the language in use, as read from the settings record at the start
        Settings.languageCode = "de";
        Lightpilot.saveSettings();
        nextStart();
        LanguageScreen page = (LanguageScreen) open(167);
        ((ListBox) page.getItem(0)).setSelectedIndex(5);  // Deutsch
        page.onCode((short) 1);
        assertNull(Lightpilot.currentDialog);
        Settings.languageCode = "en";
    }

    @Test
    public void z_languageDownloadsListTheOthersAndAChoiceIsStoredBeforeTheExit() throws Exception {
        LanguageScreen page = (LanguageScreen) open(167);
        assertEquals("Språk", page.title);
        ListBox installed = (ListBox) page.getItem(0);
        // The downloads row comes first, then every installed language
        assertEquals(Language.languages.length + 1, installed.getCount());
        assertEquals("Hämta fler språk", installed.getItem(0).toString());
        // The language in use is marked: its row draws the selected icon (a grey block)
        J2SEMutableImage shot = (J2SEMutableImage) Image.createImage(page.width, page.height);
        page.paint(shot.getGraphics());
        int marks = 0;
        for (int y = 0; y < page.height; y++) if ((((BufferedImage) shot.getImage()).getRGB(6, y) & 0xffffff) == 0x787878) marks++;
        assertEquals(22, marks);
        installed.setSelectedIndex(0);
        page.onCode((short) 1);
        ListBox downloads = (ListBox) page.getItem(0);
        assertEquals("Hämta språk", page.title);
        assertEquals(1, downloads.getCount());
        assertEquals("Xish", downloads.getItem(0).toString());
        page.onCode((short) 0);
        assertEquals("Språk", page.title);

        installed = (ListBox) page.getItem(0);
        installed.setSelectedIndex(5);  // Deutsch
        page.onCode((short) 1);
        assertEquals("Byt språk", Lightpilot.currentDialog.title);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "OK"
        assertEquals("de", Settings.languageCode);
        // The exit saved it, and the next start reads it back
        Settings.languageCode = "en";
        nextStart();
        assertEquals("de", Settings.languageCode);
        // The program asked the host to end it, after its own cleanup
        assertTrue(Lightpilot.destroyed);
        assertNull(MIDletBridge.getMIDletContext(Lightpilot.instance));
    }
}
