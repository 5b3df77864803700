/*
 * A GeoPoint that also carries a one-byte type code.
 */
package se.pridatra.lp.util;

public class TypedPoint extends GeoPoint {
    public byte type;
    
    public TypedPoint(int inLat, int inLon, byte inType) {
        super(inLat, inLon);
        type = inType;
    }
    
}
