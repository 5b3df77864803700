package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

/** One node in a waypoint route. */
public class RouteNode extends GeoPoint {
    
    /** Offset in route where node is hit. */
    public int offset;
    
    /** Type code as serialized by server. */
    public short typeCode;

    /**
     * kind is narrowed to short, so values outside -32768..32767 wrap.
     */
    RouteNode(int lastX, int lastY, int kind) {
        super(lastX, lastY);
        typeCode = (short)kind;
    }

    /** Reset runtime fields to their original received values. */
    public void resetState() {
    }
}
