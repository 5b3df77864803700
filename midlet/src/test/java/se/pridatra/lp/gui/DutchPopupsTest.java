package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.ScreenImageOption;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/** 010_lp's Dutch popups, Bluetooth GPS pick and navigation settings, ported onto the start's DialogScreen and Page. */
public class DutchPopupsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
    }

    private static Listener recorder(final Vector codes) {
        return new Listener() {
            public void onEvent(int eventType, int lastBytesRead, Object customStatus) { }
            public void onData(int port, Object data) { }
            public void onCode(short code) { codes.addElement(Integer.valueOf(code)); }
        };
    }

    @Test
    public void confirmingACallDialsTheNumberAndSendsTheCancelCode() throws Exception {
        Vector codes = new Vector();
        ConfirmPopup popup = new ConfirmPopup("Bellen", "Wilt u 5550 bellen?", "Bellen", "Annuleren", recorder(codes), (short) 24, (short) 7, (short) -1, null);
        popup.phoneNumber = "5550";
        Lightpilot.showDialog(popup);
        popup.handleKey(8, false);
        assertTrue(Emulator.platformRequests.contains("tel:5550"));
        assertEquals(Integer.valueOf(7), codes.lastElement());
        assertTrue(Lightpilot.currentDialog == null);
    }

    @Test
    public void refusingTheLicenceTermsAsksToExit() throws Exception {
        Vector codes = new Vector();
        ConfirmPopup terms = new ConfirmPopup("Licentie", "Voorwaarden", "Accepteren", "Weigeren", recorder(codes), (short) 47, (short) 37, (short) 37, null);
        Lightpilot.showDialog(terms);
        terms.handleKey(268435204, false);
        assertEquals("Avsluta", Lightpilot.currentDialog.title);
        assertTrue(codes.isEmpty());
        Lightpilot.clearDialog();
    }

    @Test
    public void acceptingTheTermsInTheInfoPopupStoresIt() throws Exception {
        Settings.showLabels = false;
        InfoPopup info = new InfoPopup("Licentie", "Voorwaarden", "Accepteren", (short) 47, null);
        Lightpilot.showDialog(info);
        info.handleKey(8, false);
        assertTrue(Settings.showLabels);
        assertTrue(Lightpilot.currentDialog == null);
    }

    @Test
    public void theFirstDeviceFoundIsSelectedThenOnlyAFlaggedOne() throws Exception {
        GpsInfoScreen2 pick = new GpsInfoScreen2(Lightpilot.mainState);
        pick.layout();
        pick.onDeviceFound("GPS A", false);
        pick.onDeviceFound("GPS B", false);
        assertEquals("GPS A", selected(pick));
        pick.onDeviceFound("GPS C", true);
        assertEquals("GPS C", selected(pick));
        assertEquals("Apparaat selecteren", pick.title);
    }

    @Test
    public void theSplashNearestInSizeWinsAndATieKeepsTheFirst() {
        assertEquals("/splash_240x432.png", ScreenImageOption.pickSplash(240, 400));
        assertEquals("/splash_240x320.png", ScreenImageOption.pickSplash(240, 376));
        assertEquals("/splash_240x320.png", ScreenImageOption.pickSplash(176, 208));
    }

    @Test
    public void shortestRouteIsExplainedOnceThenTheRouteTypeAndPoisAreSaved() throws Exception {
        Settings.routeType = 0;
        Settings.shortestRouteWarned = false;
        Settings.routePoiCategory = 5;
        Lightpilot.navigateTo(13, true);
        NavigationSettings screen = new NavigationSettings(Lightpilot.currentView.midlet);
        screen.layout();
        screen.onShow();
        CheckBox pois = (CheckBox) screen.getItem(6);
        assertTrue(pois.isChecked());
        ((SelectBox) screen.getItem(0)).selectItem(2);
        pois.setChecked(false);
        screen.onCode((short) 0);
        // The notice comes first and nothing is stored yet; its OK (8) saves.
        assertTrue(Lightpilot.currentDialog instanceof ConfirmPopup);
        assertEquals(0, Settings.routeType);
        assertTrue(Settings.shortestRouteWarned);
        screen.onCode((short) 8);
        assertEquals(2, Settings.routeType);
        assertEquals(-1, Settings.routePoiCategory);
        assertEquals("Informatie", Lightpilot.currentDialog.title);
        Lightpilot.clearDialog();
    }

    private static Object selected(GpsInfoScreen2 pick) throws Exception {
        return ((ListBox) Emulator.field(pick, "gpsList")).getSelectedItem();
    }
}
