/*
 * A geographic point that carries one byte of type information.
 */
package se.pridatra.lp.util;

public class TypedPoint extends GeoPoint {
	public byte type;
	
	public TypedPoint(int newLat, int newLon, byte newType) {
		super(newLat, newLon);
		this.type = newType;
	}
}
