package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.StringCodec;
import stub.navserver.PlaceData;
import stub.navserver.RoutePlanner;

public class PositionTrackerTest {

    /**
     * A lost fix while guided off a type-1 road is moved on along the route (state 4); when the
     * look-ahead runs past the route's end it stops at the last node.
     */
    @Test
    public void lostFixNearTheRoutesEndStopsAtTheLastNode() throws Exception {
        // About 30 km north: the stand-in makes it a fast road (type 1) up to the destination node
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RoutePlanner.writeRoute(new DataOutputStream(bytes), new RoutePlanner(PlaceData.load()).plan(5933000, 1806000, 5960000, 1806000, "Mål"));
        Route route = new Route(null, 1);
        route.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringCodec());
        int last = route.getNodeCount() - 1;
        Lightpilot.navigation = new RouteNavigator();
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "route", route);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "state", 3);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "nodeIndex", last);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "offset", 10);

        PositionTracker tracker = new PositionTracker();
        CompassBar lost = new CompassBar();
        lost.state = 1;
        tracker.processPosition(lost, null, null, true);
        RouteNode end = route.getNode(last);
        assertEquals(4, tracker.position.state);
        assertEquals(end.latitude, tracker.position.latitude);
        assertEquals(end.longitude, tracker.position.longitude);
    }

    /** A fix lost at the start of a route on a type-1 road, the navigator still at node 0, is moved on along it. */
    @Test
    public void lostFixAtTheRoutesFirstNodeIsMovedOn() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RoutePlanner.writeRoute(new DataOutputStream(bytes), new RoutePlanner(PlaceData.load()).plan(5933000, 1806000, 5960000, 1806000, "Mål"));
        Route route = new Route(null, 1);
        route.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringCodec());
        Lightpilot.navigation = new RouteNavigator();
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "route", route);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "state", 3);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "nodeIndex", 0);
        Emulator.setField(RouteNavigator.class, Lightpilot.navigation, "offset", 50);

        PositionTracker tracker = new PositionTracker();
        CompassBar lost = new CompassBar();
        lost.state = 1;
        tracker.processPosition(lost, null, null, true);
        assertEquals(4, tracker.position.state);
    }
}
