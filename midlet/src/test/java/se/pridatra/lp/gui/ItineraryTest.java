package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.Widget;

/**
 * The itinerary (018's RouteEditScreen, view 39) of a route being guided, with the GPS switched off at the track's
 * start; begun behind activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItineraryTest {

    private static final RouteItem TARGET = new RouteItem((byte) 3, "Mål", null, new GeoPoint(5933600, 1806100));
    private static final RouteItem VIA = new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933500, 1806500));
    private static int direct;

    @BeforeClass
    public static void guide() throws Exception {
        Emulator.startBehindActivation();
        Emulator.home();
        Lightpilot.navigateTo(6, true);
        Lightpilot.currentView.onCode((short) 98);  // "Slå av GPS"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.locator.position.state == 2));
        RouteNavigateScreen.openFor(TARGET);
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.getViewType() == 5));
        direct = Lightpilot.navigation.getRoute().totalDistance;
    }

    /** Fires the row of a menu (the dialog showing) that sends the code. */
    private static void choose(int code) throws Exception {
        ListScreen menu = Lightpilot.currentDialog;
        Widget[] rows = (Widget[]) Emulator.field(menu, "items");
        for (int i = 0; i < rows.length; i++)
            if (rows[i] != null && Short.valueOf((short) code).equals(Emulator.field(rows[i], "actionCode"))) {
                rows[i].keyPressed(Canvas.FIRE, true);
                return;
            }
        throw new AssertionError("no row for " + code);
    }

    /** A place's "Köra via" (code 150) in its destination screen's menu. */
    private static void addStop(RouteItem place) throws Exception {
        DestinationScreen.showDestination(place, true);
        Lightpilot.getView(7).handleKey(8, false);
        choose(150);
    }

    private static ListBox rows() throws Exception {
        return (ListBox) Emulator.field(Lightpilot.getView(39), "list");
    }

    private static String row(int i) throws Exception {
        ListItem item = (ListItem) rows().getItem(i);
        return item + ": " + item.getSubtext();
    }

    @Test
    public void a_stopAddedRecalculatedEditedAndFiguredByTheServer() throws Exception {
        addStop(VIA);
        assertEquals("Vill du lägga till Kartposition i din resplan som ett delmål?", Emulator.text(Lightpilot.currentDialog).trim());
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ok": the route through the stop
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == 2));
        Lightpilot.clearDialog();

        Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
        choose(149);  // the guidance menu's "Visa resplan"
        assertEquals(39, Lightpilot.getViewType());
        int via = Lightpilot.navigation.getDistanceTo(0), end = Lightpilot.navigation.getDistanceTo(1);
        assertTrue(via > 0 && end > via);
        assertTrue(Lightpilot.navigation.getRoute().totalDistance > direct);  // the server's route goes through the stop
        assertTrue(row(0), row(0).startsWith("Kartposition: Avstånd: ") && row(0).contains("Tid: "));

        rows().setSelectedIndex(0);
        Lightpilot.currentView.onCode((short) 1);  // the selected stop's menu
        Lightpilot.currentDialog.onCode((short) 148);  // "Flytta ned": the target first
        assertEquals("Mål: Avstånd: ...", row(0).substring(0, 17));
        Lightpilot.currentView.paint(Image.createImage(240, 320).getGraphics());  // asks the server (routeInfo1)
        assertTrue(Emulator.waitFor(10000, () -> !row(1).contains("...")));
        assertTrue(VIA.getName(), VIA.detail != null && !"Kartposition".equals(VIA.getName()));  // named by its address

        Lightpilot.currentView.onCode((short) 13);  // "Detaljer": the stop's destination screen
        assertEquals(7, Lightpilot.getViewType());
        assertTrue(((Vector) Emulator.field(Lightpilot.getView(7), "items3")).elementAt(0) == VIA);
        Lightpilot.popHistory();
        Lightpilot.currentView.onCode((short) 12);  // "Ta bort" the selected stop (the one moved down)
        assertEquals("Vill du ta bort " + VIA.getName() + " från din resplan?", Emulator.text(Lightpilot.currentDialog).trim());
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals(1, rows().getCount());
        Lightpilot.currentView.onCode((short) 2);  // "Beräkna om rutten"
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == 1
                && Lightpilot.navigation.getRoute().destination == TARGET));
        assertEquals(5, Lightpilot.getViewType());
    }

    @Test
    public void c_stopsTooCloseOrTooManyAreRefused() throws Exception {
        Lightpilot.clearDialog();
        GeoPoint here = Lightpilot.locator.position;
        addStop(new RouteItem((byte) 3, "Här", null, new GeoPoint(here.latitude + 10, here.longitude)));
        assertEquals("Du har redan nått din destination.", Emulator.text(Lightpilot.currentDialog).trim());
        Lightpilot.clearDialog();
        GeoPoint end = Lightpilot.navigation.getRoute().destination.location;
        addStop(new RouteItem((byte) 3, "Nära", null, new GeoPoint(end.latitude + 10, end.longitude)));
        assertEquals("Den valda platsen ligger för nära en annan plats i din resplan och kan inte läggas till.",
                Emulator.text(Lightpilot.currentDialog).trim());
        Vector items = (Vector) Emulator.field(Lightpilot.getView(39), "items");
        for (int i = 1; items.size() < 10; i++) {
            Lightpilot.clearDialog();
            addStop(new RouteItem((byte) 3, "Stopp " + i, null, new GeoPoint(5934000 + 1000 * i, 1806000)));
        }
        Lightpilot.clearDialog();
        addStop(new RouteItem((byte) 3, "Elva", null, new GeoPoint(5944000, 1806000)));
        assertEquals("Din resplan är full.", Emulator.text(Lightpilot.currentDialog).trim());
    }

    @Test
    public void b_theTargetAskedAgainLeavesOutPassedStops() throws Exception {
        Lightpilot.clearDialog();
        addStop(VIA);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ok"
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == 2));
        Lightpilot.navigation.getRoute().nextStop = 1;  // the via stop passed, as within 30 m of it
        RouteNavigateScreen.openFor(TARGET);
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == 1));
        assertTrue(Lightpilot.navigation.getRoute().destination == TARGET);
    }

    /** The itinerary's copy of the stops is dropped when another route arrives: after a cancel, and for a new target. */
    @Test
    public void d_aNewRouteShowsItsOwnStops() throws Exception {
        Lightpilot.clearDialog();
        new ContextMenu(Lightpilot.getView(5)).onCode((short) 32);  // "Avbryt navigation"
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertTrue(Lightpilot.navigation.getRoute() == null);
        RouteItem other = new RouteItem((byte) 3, "Annat mål", null, new GeoPoint(5934800, 1805200));
        RouteItem[] targets = { other, TARGET };
        for (int i = 0; i < targets.length; i++) {  // the second while guided to the first
            RouteItem target = targets[i];
            RouteNavigateScreen.openFor(target);
            Lightpilot.currentView.onCode((short) 2);
            assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null
                    && Lightpilot.navigation.getRoute().destination == target && Lightpilot.getViewType() == 5));
            Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
            choose(149);  // "Visa resplan"
            assertEquals(1, rows().getCount());
            assertTrue(row(0), row(0).startsWith(target.getName() + ": Avstånd: ") && !row(0).contains("..."));
        }
    }

    /** A stop removed, Down passes from the list's last row to "Beräkna om rutten", and Fire routes through the stops left. */
    @Test
    public void e_theButtonRoutesThroughTheStopsLeft() throws Exception {
        RouteItem[] added = { VIA, new RouteItem((byte) 3, "Andra", null, new GeoPoint(5933300, 1806200)) };
        for (int i = 0; i < added.length; i++) {
            int size = i + 2;
            Lightpilot.clearDialog();
            addStop(added[i]);
            Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ok"
            assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == size));
        }
        Lightpilot.clearDialog();
        Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
        choose(149);  // "Visa resplan"
        RouteItem removed = (RouteItem) Lightpilot.navigation.getRoute().getStops().elementAt(0);
        Lightpilot.currentView.dispatchKey(268435206, false);  // the clear key: "Ta bort" the first stop
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        Vector left = (Vector) ((Vector) Emulator.field(Lightpilot.getView(39), "items")).clone();
        Lightpilot.currentView.paint(Image.createImage(240, 320).getGraphics());  // the edited list shows the button
        for (int i = 0; i < left.size(); i++) Lightpilot.currentView.dispatchKey(Canvas.DOWN, false);
        Lightpilot.currentView.dispatchKey(Canvas.FIRE, false);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().equals(left)));
        Route route = Lightpilot.navigation.getRoute();
        for (int i = 0; i <= left.size(); i++) {  // each stop left on the route, the removed one off it
            GeoPoint stop = i < left.size() ? ((RouteItem) left.elementAt(i)).location : removed.location;
            int near = Integer.MAX_VALUE;
            for (int n = 0; n < route.getNodeCount(); n++) near = Math.min(near, route.getNode(n).distanceTo(stop));
            assertTrue(stop + ": " + near, i < left.size() ? near < 5 : near > 30);
        }
    }

    /** The target removed behind a passed stop: a stop added then goes after the passed one. */
    @Test
    public void f_aStopAddedWhenOnlyPassedStopsAreLeft() throws Exception {
        Emulator.home();
        Lightpilot.navigation.getRoute().nextStop = 1;  // the first stop passed
        Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
        choose(149);  // "Visa resplan"
        rows().setSelectedIndex(1);
        Lightpilot.currentView.onCode((short) 12);  // "Ta bort" the target
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        Lightpilot.clearDialog();
        RouteItem added = new RouteItem((byte) 3, "Ny", null, new GeoPoint(5935000, 1807000));
        addStop(added);
        assertEquals("Vill du lägga till Ny i din resplan som ett delmål?", Emulator.text(Lightpilot.currentDialog).trim());
        Vector items = (Vector) Emulator.field(Lightpilot.getView(39), "items");
        assertTrue(items.size() == 2 && items.lastElement() == added);
    }

    /** The target removed behind a passed stop: "Beräkna om rutten" has no stop left to route to and keeps the itinerary. */
    @Test
    public void g_recalculatingWithOnlyPassedStopsLeft() throws Exception {
        Lightpilot.clearDialog();
        new ContextMenu(Lightpilot.getView(5)).onCode((short) 32);  // "Avbryt navigation"
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        RouteNavigateScreen.openFor(TARGET);
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute() != null && Lightpilot.getViewType() == 5));
        addStop(VIA);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ok"
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.navigation.getRoute().getStops().size() == 2));
        Lightpilot.clearDialog();
        Lightpilot.navigation.getRoute().nextStop = 1;  // the via stop passed
        Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
        choose(149);  // "Visa resplan"
        rows().setSelectedIndex(1);
        Lightpilot.currentView.onCode((short) 12);  // "Ta bort" the target
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        Lightpilot.currentView.onCode((short) 2);  // "Beräkna om rutten"
        assertEquals(39, Lightpilot.getViewType());
    }
}
