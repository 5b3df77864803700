package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/**
 * A route left unfinished by an earlier run, resumed at the start and driven along the GPS track, and the guidance
 * context menu's jobs on it; begun behind activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuidanceMenuTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // The settings an earlier run saved while guiding: the route to resume, restaurants and traffic along it
        Settings.resumeName = "Sveavägen";
        Settings.resumePosition = new GeoPoint(5934800, 1805200);
        Settings.routePoiCategory = 100;
        Settings.trafficInfo = true;
        Emulator.startBehindActivation();
    }

    private static GuidanceScreen guidance() {
        return (GuidanceScreen) Lightpilot.getView(5);
    }

    /** Chooses an item of the guidance screen's context menu (the left soft key's menu). */
    private static void menu(int code) {
        Lightpilot.recordActivity();
        new ContextMenu(guidance()).onCode((short) code);
    }

    @Test
    public void a_routeOfTheLastRunIsResumed() throws Exception {
        assertEquals("Navigera", Lightpilot.currentDialog.title);
        assertEquals("Vill du återuppta tidigare rutt till 'Sveavägen'? ", Emulator.text(Lightpilot.currentDialog));
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals(4, Lightpilot.getViewType());
        assertNull(Settings.resumePosition);
        Lightpilot.currentView.onCode((short) 2);
        Lightpilot.recordActivity();
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.getViewType() == 5));
        assertEquals("Sveavägen", Lightpilot.navigation.getRoute().destination.getName());
        Lightpilot.clearDialog();
    }

    @Test
    public void b_trafficAlongTheRouteIsListed() throws Exception {
        assertTrue(Emulator.waitFor(20000, () -> "Olycka Sveavägen".equals(
                Lightpilot.navigation.getRoute().traffic.getMessage(Lightpilot.navigation.getRoute().traffic.size() - 1).title)));
        int count = Lightpilot.navigation.getRoute().traffic.size();
        menu(91);  // "Lista trafik": one message opens as a destination, several as the traffic list
        assertEquals(count == 1 ? 7 : 22, Lightpilot.getViewType());
        Lightpilot.openView(5);
    }

    /** The route's traffic (a list as the navigator asks for it) checked on a position after its second message expired. */
    @Test
    public void b_trafficMessageThatExpiresLeavesTheRouteList() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);  // no texts
        out.writeInt(1);  // the list's id and validity
        out.writeShort(300);
        out.writeShort(2);
        for (int validity : new int[] {3600, 1}) {
            out.writeInt(validity);
            out.write(new byte[] {2, 0, 0});  // accident, headline ""
            out.writeInt(validity);
            out.write(new byte[] {0, 0});  // no rules
            out.writeInt(validity == 1 ? 2000 : 500);  // where it starts along the route
            out.writeShort(5);
            out.writeShort(10);  // current within 1000 m of its start, no warning
            out.writeShort(0);
            out.writeByte('P');
            out.writeInt(5934000);
            out.writeInt(1805900);
            out.writeByte(0);
        }
        TrafficMessageList traffic = new TrafficMessageList(1, 0xffff);
        traffic.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        TrafficMessage ahead = traffic.getMessage(0);
        Thread.sleep(1100);
        assertFalse(traffic.checkExpiring(0));
        assertEquals(1, traffic.size());
        assertSame(ahead, traffic.pending);
    }

    @Test
    public void c_poisAlongTheRouteAreListed() throws Exception {
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().cache.size() > 0));
        menu(90);  // "Lista POI"
        assertEquals(10, Lightpilot.getViewType());
        PoiGroup pois = Lightpilot.navigation.getRoute().cache;
        assertEquals(2, pois.size());
        String names = pois.getItem(0).getName() + pois.getItem(1).getName();
        assertTrue(names, names.contains("Operakällaren") && names.contains("Tennstopet"));
        Lightpilot.openView(5);
    }

    @Test
    public void c_searchAlongTheRouteListsItsRestaurants() throws Exception {
        menu(20);  // "Sök i närheten": the search form, along the route
        assertEquals("Längs rutt", ((SelectBox) Emulator.field(Lightpilot.currentView, "originBox")).getText());
        SelectBox category = (SelectBox) Emulator.field(Lightpilot.currentView, "categoryBox");
        category.list.setSelectedIndex(0);
        category.onCode((short) 1);
        Lightpilot.currentView.onCode((short) 18);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 10 && Lightpilot.currentDialog == null));
        ListBox rows = (ListBox) Emulator.field(Lightpilot.currentView, "listWidget");
        assertEquals(3, rows.getCount());
        assertTrue(rows.getItem(1).toString().startsWith("Operakällaren") || rows.getItem(1).toString().startsWith("Tennstopet"));
        Lightpilot.openView(5);
    }

    @Test
    public void d_pauseAndResume() throws Exception {
        menu(601);  // "Pausa"
        assertTrue(Lightpilot.navigation.busy);
        menu(602);  // "Återuppta"
        assertFalse(Lightpilot.navigation.busy);
    }

    @Test
    public void e_nightModeSwitchesThePalette() throws Exception {
        int[] day = Skin.palette;
        menu(92);  // "Nattfärger"
        assertTrue(Skin.palette != day);
        menu(92);  // "Dagfärger"
        assertTrue(Skin.palette == day);
    }

    @Test
    public void f_callDialsTheNumberEntered() throws Exception {
        menu(93);  // "Ring samtal"
        TextInputScreen box = (TextInputScreen) Emulator.field(Lightpilot.class, null, "popup");
        box.setString("08-123 45 67");
        box.commandAction((Command) ((Object[]) Emulator.field(box, "commands"))[1], box);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.platformRequests.contains("tel:081234567")));
    }

    @Test
    public void f_instructionListAtTheDestinationStaysWhereScrolled() throws Exception {
        se.pridatra.lp.route.Route route = Lightpilot.navigation.getRoute();
        int width = guidance().width;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(width, 200).getGraphics();
        int state = Lightpilot.navigation.getState();
        Emulator.setField(se.pridatra.lp.RouteNavigator.class, Lightpilot.navigation, "state", 5);  // arrived
        try {
            route.paint(g, 0, 26, width, 100);  // the instruction list, as the guidance screen paints it
            int last = ((java.util.Vector) Emulator.field(route, "instructions")).size() - 1;
            assertEquals(last, Emulator.field(route, "current"));  // it shows its last row
            route.moveToPrevious();  // key up
            route.paint(g, 0, 26, width, 100);
            assertTrue((Integer) Emulator.field(route, "current") < last);
        } finally {
            Emulator.setField(se.pridatra.lp.RouteNavigator.class, Lightpilot.navigation, "state", state);
        }
    }

    @Test
    public void f_instructionModeListsTheRouteTurnByTurn() throws Exception {
        GuidanceScreen screen = guidance();
        screen.handleKey(2, false);  // key 2: from the map view to the instruction list
        // the program's own paint builds the list
        assertTrue(Emulator.waitFor(5000, () -> ((java.util.Vector) Emulator.field(Lightpilot.navigation.getRoute(), "instructions")).size() > 1));
        java.util.Vector rows = (java.util.Vector) Emulator.field(Lightpilot.navigation.getRoute(), "instructions");
        int turn = (Integer) Emulator.field(Lightpilot.navigation.getRoute(), "current");
        assertTrue(rows.size() > turn + 1);
        screen.handleKey(6, false);  // down: the next turn
        assertEquals(turn + 1, Emulator.field(Lightpilot.navigation.getRoute(), "current"));
        screen.handleKey(5, false);  // key 5: back to the map view
    }

    @Test
    public void f_overviewShowsTheRouteOnTheMapAndItsMenuWorks() throws Exception {
        Lightpilot.openView(5);
        menu(603);  // "Visa översikt"
        assertEquals(3, Lightpilot.getViewType());
        MapScreen map = (MapScreen) Lightpilot.currentView;
        assertTrue(Emulator.waitFor(10000, () -> Emulator.field(map, "mapState") != null && Lightpilot.currentDialog == null));
        assertEquals("Sveavägen", ((RouteItem) Emulator.field(map, "selectedItem")).getName());
        new ContextMenu(map).onCode((short) 21);  // "Zoom"
        assertTrue(Lightpilot.currentDialog instanceof ZoomScreen);
        Lightpilot.clearDialog();
        new ContextMenu(map).onCode((short) 503);  // "Visa nuv. pos.": the map follows the car
        assertTrue(map.followMode);
        new ContextMenu(map).onCode((short) 70);  // "Bilföljning av"
        assertFalse(map.followMode);
        new ContextMenu(map).onCode((short) 48);  // "Sök position"
        assertTrue(Lightpilot.currentDialog instanceof SearchPositionScreen);
        Lightpilot.clearDialog();
        Lightpilot.openView(5);
    }

    @Test
    public void f_tripStatisticsShowOnGpsInfo() throws Exception {
        assertTrue(Emulator.waitFor(20000, () -> PositionTracker.getRouteLength() > 0));
        menu(30);  // "GPS-information"
        assertEquals(6, Lightpilot.getViewType());
        Lightpilot.currentView.paint(javax.microedition.lcdui.Image.createImage(100, 100).getGraphics());
        se.pridatra.lp.util.TextBlock block = new se.pridatra.lp.util.TextBlock(ListScreen.scrollMetrics, 200);
        GpsInfoScreen.drawReportStats(block);  // the rows GPS info paints below the position while a trip is recorded
        StringBuffer rows = new StringBuffer();
        for (Object row : (java.util.Vector) Emulator.field(block, "items"))
            if (row.getClass().getSimpleName().equals("TextSegment")) rows.append(Emulator.field(row, "text")).append('|');
        assertTrue(rows.toString(), rows.toString().startsWith("Nuvarande reserapport:|Körsträcka:|"));
        assertTrue(rows.toString(), !rows.toString().contains("Körsträcka:|0 m|"));
        Lightpilot.openView(5);
    }

    @Test
    public void g_cancellingShowsTheTripSummary() throws Exception {
        assertTrue(Emulator.waitFor(20000, () -> PositionTracker.getAverageSpeed() > 0));
        Lightpilot.openView(5);
        int driven = Lightpilot.navigation.getRoute().distance - Lightpilot.navigation.getRemainingRoute();
        menu(32);  // "Avbryt navigation"
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals(21, Lightpilot.getViewType());
        // "Körsträcka" is the part of the route driven so far (the next turn is farther away than that)
        int shown = ((Integer) Emulator.field(NavigationInfoScreen.class, null, "distance")).intValue();
        assertTrue(driven + " driven, shown " + shown, Math.abs(shown - driven) < 100);
        assertEquals("Sveavägen", ((RouteItem) Emulator.field(NavigationInfoScreen.class, null, "destination")).getName());
        // The summary's report command opens the trip report (25), which sends the route's destination with it
        Lightpilot.currentView.onCode(((ListScreen) Lightpilot.currentView).menuItems[1].actionCode);
        assertEquals(25, Lightpilot.getViewType());
        assertEquals("Sveavägen", Settings.tripDestination.getName());
        Lightpilot.popHistory();
    }

    @Test
    public void h_wrongWayOffersToRecalculate() throws Exception {
        Settings.autoReroute = false;  // no automatic re-routing: the program asks
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Södermalm", null, new GeoPoint(5931500, 1807500)));
        Lightpilot.currentView.onCode((short) 2);
        Lightpilot.recordActivity();
        assertTrue(Emulator.waitFor(30000, () -> "Fel väg".equals(Lightpilot.currentDialog.title)));
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja", as "Rutta om" (600) of the context menu
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().dirty));
    }

    @Test
    public void i_speedCameraAheadIsWarned() throws Exception {
        menu(32);  // "Avbryt navigation"
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        Emulator.home();
        Lightpilot.openView(6);
        Lightpilot.currentView.onCode((short) 98);  // "Slå av GPS": the drive is simulated from the last fix
        assertTrue(Settings.speedCameraWarning);  // "Fartkameravarning" on
        Settings.routePoiCategory = 0;  // all POIs along the route, the cameras with them
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Sveavägen", null, new GeoPoint(5934800, 1805200)));
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.getViewType() == 5));
        Lightpilot.clearDialog();
        menu(16);  // "Simulera": north at 50 km/h, towards the 50 km/h camera on Drottninggatan
        // The GPS being off may still be warned of once the simulation runs (a busy machine): that dialog is closed
        assertTrue(Emulator.waitFor(30000, () -> {
            Lightpilot.recordActivity();
            if (Lightpilot.currentDialog != null && Emulator.text(Lightpilot.currentDialog).contains("Ingen GPS ansluten")) Lightpilot.clearDialog();
            return "Information".equals(Lightpilot.currentDialog.title);
        }));
        String text = Emulator.text(Lightpilot.currentDialog);
        assertTrue(text, text.contains("sänk hastigheten till 50"));  // under the camera's 50 sign and "Fartkamera om …"
    }
}
