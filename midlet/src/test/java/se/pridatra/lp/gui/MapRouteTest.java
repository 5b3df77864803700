package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.LocationTracker;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;

/** The server map, its zoom and traffic, coordinate search and route calculation, begun behind activation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRouteTest {

    private static MapScreen map;

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
        map = (MapScreen) Lightpilot.getView(3);
    }

    /** Waits for a map of the given scale that fills the map area. */
    private static MapRenderer mapOfScale(int scale) throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> map.getMapState() != null && map.getMapState().scaleY == scale
                && !(Lightpilot.currentDialog instanceof ConnectingScreen)));
        MapRenderer state = map.getMapState();
        assertEquals(map.width, state.image.getWidth());
        assertEquals(map.height - 26, state.image.getHeight());
        return state;
    }

    @Test
    public void a_mapShowsTrafficAndZooms() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 3);
        MapRenderer state = mapOfScale(ZoomScreen.zoomLevels[4]);
        // Default filter: accidents, not road works
        assertEquals(1, state.overlay.size());
        assertEquals("Olycka Sveavägen", state.overlay.getMessage(0).headline);

        map.onCode((short) 64);
        Lightpilot.currentDialog.dispatchKey(8, false);
        mapOfScale(ZoomScreen.zoomLevels[4] * 2);

        // "Visa" road works too: the map asks the server for the traffic in its box again
        map.onCode((short) 41);
        VisaForm form = (VisaForm) Lightpilot.currentDialog;
        ((CheckBox) Emulator.field(form, "roadWorksOption")).setChecked(true);
        form.onCode((short) 6);
        map.refreshLocation();
        assertTrue(Emulator.waitFor(5000, () -> map.getMapState().overlay.size() == 2));
    }

    /** The cursor on the accident's marker and Select: the message opens as a place, its text fetched from the server. */
    @Test
    public void a_pickedTrafficMarkerShowsItsDetails() throws Exception {
        MapRenderer state = map.getMapState();
        TrafficMessage accident = state.overlay.getMessage(0);
        for (int i = 0; i < state.overlay.size(); i++)
            if ("Olycka Sveavägen".equals(state.overlay.getMessage(i).headline)) accident = state.overlay.getMessage(i);
        Pointer at = new Pointer();
        state.projectTo(accident.points[0], at);
        Emulator.setField(MapScreen.class, map, "cursorX", at.x);
        Emulator.setField(MapScreen.class, map, "cursorY", at.y);
        Emulator.setField(MapScreen.class, map, "cursorActive", true);
        map.onCode((short) 22);
        Emulator.replied();
        assertEquals(7, Lightpilot.getViewType());
        assertEquals("Olycka Sveavägen", accident.title);
        assertTrue(Emulator.text(Lightpilot.currentView), Emulator.text(Lightpilot.currentView).contains("Olycka med två bilar"));
        Lightpilot.currentView.onCode((short) 0);
        assertEquals(3, Lightpilot.getViewType());
    }

    @Test
    public void a_trafficMessageThatExpiresLeavesTheMap() throws Exception {
        // The map's traffic: a message valid for a second and one valid for an hour
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeShort(2);
        for (int validity : new int[] {1, 3600}) {
            out.writeInt(validity);
            out.write(new byte[] {2, 0, 0});  // accident, headline ""
            out.writeInt(validity);
            out.write(new byte[] {0, 0, 'P'});
            out.writeInt(5934000);
            out.writeInt(1805900);
            out.writeByte(0);
        }
        MapRenderer state = map.getMapState();
        state.overlay = new TrafficMessageList(Settings.trafficFlags);
        state.overlay.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        map.paint(new J2SEDisplayGraphics(canvas(), (MutableImage) Image.createImage(map.width, map.height)));
        Thread.sleep(1100);
        // The map redraws its overlays only when the list's hash changes: the expired one is drawn away
        Image shown = state.image;
        state.image = Image.createImage(state.width, state.height);
        javax.microedition.lcdui.Graphics g = state.image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, state.width, state.height);
        map.paint(new J2SEDisplayGraphics(canvas(), (MutableImage) Image.createImage(map.width, map.height)));
        int[] pixel = new int[1];
        state.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        state.image = shown;
        assertEquals(1, state.overlay.size());
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0x123456);
    }

    private static Graphics2D canvas() {
        Graphics2D g = new BufferedImage(map.width, map.height, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setClip(0, 0, map.width, map.height);
        return g;
    }

    @Test
    public void b0_zoomOutPreviewShrinksEachRowWithinItself() throws Exception {
        int filter = Settings.trafficFlags;
        Settings.trafficFlags = 0;
        MapRenderer state = map.getMapState();
        map.paint(new J2SEDisplayGraphics(canvas(),
                (MutableImage) Image.createImage(map.width, map.height)));  // the overlays are drawn
        int w = state.width, h = state.height;
        // A map whose rows each start with 1 and end with 2
        int[] marked = new int[w * h];
        for (int y = 0; y < h; y++) {
            marked[y * w] = 1;
            marked[y * w + w - 1] = 2;
        }
        Image shown = state.image;
        state.image = Image.createRGBImage(marked, w, h, false);
        map.onCode((short) 63);
        int[][] drawn = new int[1][];
        map.paint(new J2SEDisplayGraphics(canvas(),
                (MutableImage) Image.createImage(map.width, map.height)) {
            public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
                drawn[0] = new int[width * height];
                for (int i = 0; i < drawn[0].length; i++)
                    drawn[0][i] = rgb[i] & 0xFFFFFF;
                drawn[0] = new int[] {width, height, drawn[0][width - 1], drawn[0][width]};
            }
        });
        Lightpilot.currentDialog.onCode((short) 0);
        state.image = shown;
        Settings.trafficFlags = filter;
        assertEquals(w / 2, drawn[0][0]);
        // Half the width: the first row's last pixel is its own last, not the second row's first
        assertEquals(2, drawn[0][2]);
        assertEquals(0, drawn[0][3]);
    }

    /** Following the car without a route, the next map centre lies ahead of it: straight south within 15 degrees of south. */
    @Test
    public void b1_followModeCentresAheadOfTheHeading() throws Exception {
        PositionTracker gps = Lightpilot.locator;
        Lightpilot.locator = new LocationTracker();
        CompassBar car = new CompassBar(5933500, 1806200, 260);  // heading 10 degrees west of south
        car.speed = 500;
        Lightpilot.locator.position = car;
        Emulator.setField(MapScreen.class, map, "followMode", true);
        Emulator.setField(MapScreen.class, map, "cursorActive", false);
        GeoPoint centre = map.getTargetPoint(map.getZoom());
        car.bearing = 250;  // south-west
        GeoPoint southWest = map.getTargetPoint(map.getZoom());
        Emulator.setField(MapScreen.class, map, "followMode", false);
        Emulator.setField(MapScreen.class, map, "cursorActive", true);
        Lightpilot.locator = gps;
        assertTrue(centre.latitude < car.latitude);
        assertEquals(car.longitude, centre.longitude);
        assertTrue(southWest.latitude < car.latitude && southWest.longitude < car.longitude);
    }

    /** The cursor moved right to the map's edge: the map is fetched again around the cursor, east of its last centre. */
    @Test
    public void b2_cursorAtTheEdgePansTheMap() throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> !(Lightpilot.currentDialog instanceof ConnectingScreen)));
        GeoPoint before = map.getMapState().getCenter();
        Emulator.setField(MapScreen.class, map, "cursorY", map.getMapState().height / 2);
        for (int i = 0; i < 100 && map.getMapState().getCenter().longitude == before.longitude
                && !(Lightpilot.currentDialog instanceof ConnectingScreen); i++)
            map.handleKey(5, i > 0);
        assertTrue(Emulator.waitFor(5000, () -> map.getMapState().getCenter().longitude > before.longitude
                && !(Lightpilot.currentDialog instanceof ConnectingScreen)));
        GeoPoint after = map.getMapState().getCenter();
        assertTrue(after + " " + before, Math.abs(after.latitude - before.latitude) < (after.longitude - before.longitude) / 4);
    }

    @Test
    public void b_coordinateSearchMovesTheMapThere() throws Exception {
        map.onCode((short) 48);
        SearchPositionScreen search = (SearchPositionScreen) Lightpilot.currentDialog;
        ((SelectBox) Emulator.field(search, "longitudeField")).setValue("E 11 57.740");
        ((SelectBox) Emulator.field(search, "latitudeField")).setValue("N 57 42.223");
        search.onCode((short) 18);
        assertTrue(Emulator.waitFor(5000, () -> map.getMapState() != null && map.getMapState().getCenter().latitude == 5770372));
        RouteItem selected = (RouteItem) Emulator.field(map, "selectedItem");
        assertEquals(1196233, selected.location.longitude);
    }

    @Test
    public void c_routeIsCalculatedAndItsMapsCompleted() throws Exception {
        RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5770372, 1196233)));
        Settings.trafficInfo = true;  // traffic along the route
        Lightpilot.currentView.onCode((short) 2);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.navigation.getRoute() != null));
        Route route = Lightpilot.navigation.getRoute();
        assertEquals(3, route.getTurnCount());
        // An L-shaped route: south along the meridian, then west along the parallel
        assertTrue("" + route.totalDistance, route.totalDistance > 530000 && route.totalDistance < 560000);
        assertEquals(5, Lightpilot.getViewType());
        // The first maps come with the route, the rest by mapcompl as the car moves
        Object[] maps = (Object[]) Emulator.field(Lightpilot.navigation, "maps");
        assertTrue(maps.length > 5);
        assertTrue(Emulator.waitFor(15000, () -> ((Integer) Emulator.field(Lightpilot.navigation, "mapEnd")).intValue() == maps.length));
        assertTrue(Emulator.waitFor(15000, () -> route.traffic != null && route.traffic.size() > 0));
    }
}
