/*
 * Plain holder: two ints, zero by default, and a GeoPoint array, initially null.
 */
package se.pridatra.lp.util;

public class PointSegment {
    public int offset  = 0;
    public int length  = 0;
    public GeoPoint[]  points = null;
}
