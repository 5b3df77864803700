package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

/**
 * Represents a node in a route.
 */
public class RouteNode extends GeoPoint {
    // The route offset.
    public int offset;

    // The angle at this node.
    public short angle;

    RouteNode(int lat, int lon, int angle) {
        super(lat, lon);
        // Values outside the short range wrap when narrowed.
        this.angle = (short) angle;
    }

    public void release() {
    }
}
