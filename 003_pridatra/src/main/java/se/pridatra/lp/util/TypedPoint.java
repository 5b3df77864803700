/*
 * A GeoPoint position tagged with a one-byte type.
 */
package se.pridatra.lp.util;

public class TypedPoint extends GeoPoint {

  public byte type = 0;

  public TypedPoint(int lat, int lon, byte type) {
    super(lat, lon);
    this.type = type;
  }
}
