/*
 * A GeoPoint plus a kind byte, used as traffic message points.
 */
package se.pridatra.lp.util;

public class TypedCoord extends GeoPoint {
  public TypedCoord(int latitude, int longitude, byte kind) {
    super(latitude, longitude);
    
    this.kind = kind;
  }
  
  public byte kind;
}
