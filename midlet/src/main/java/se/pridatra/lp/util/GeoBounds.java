/*
 * Holds an axis-aligned box in degrees, with X holding latitude and Y holding longitude. It is
 * built either from corners or by growing an empty box point by point. Integer inputs and GeoPoint
 * fields are scaled by 100000, so 5912345 becomes 59.12345 degrees, and center converts back the
 * same way.
 */
package se.pridatra.lp.util;

public final class GeoBounds {
  /**
   * The starting extremes are inverted so that the first include sets both min and max.
   */
  public float maxX = -2147483636, minX = 2147483636, maxY = -2147483636, minY = 2147483636;
  
  public void includePoint(final GeoPoint p) {
    this.include(p.latitude / 100000f, p.longitude / 100000f);
  }
  
  public GeoBounds() {
  }
  
  public GeoBounds(final float minLat, final float minLon, final float maxLat, final float maxLon) {
    this.minX = minLat;
    this.minY = minLon;
    this.maxX = maxLat;
    this.maxY = maxLon;
  }
  
  public GeoBounds(final int minLat, final int minLon, final int maxLat, final int maxLon) {
    this.minX = minLat / 100000f;
    this.minY = minLon / 100000f;
    this.maxX = maxLat / 100000f;
    this.maxY = maxLon / 100000f;
  }
  
  public boolean intersects(final GeoBounds n) {
    // The comparisons are strict, so boxes that only touch on an edge count as intersecting.
    return !(n.maxY < this.minY || n.minY > this.maxY || n.maxX < this.minX || n.minX > this.maxX);
  }
  
  public boolean contains(final GeoPoint p) {
    return p.latitude / 100000f <= maxX && p.latitude / 100000f >= minX && p.longitude / 100000f <= maxY && p.longitude / 100000f >= minY;
  }
  
  public boolean containsBox(final GeoBounds n) {
    return n.maxX <= maxX && n.minX >= minX && n.maxY <= maxY && n.minY >= minY;
  }
  
  public void include(final float x, final float y) {
    if (x > maxX) maxX = x;
    if (x < minX) minX = x;
    if (y > maxY) maxY = y;
    if (y < minY) minY = y;
  }
  
  public void includeBox(final GeoBounds n) {
    include(n.minX, n.minY);
    include(n.maxX, n.maxY);
  }
  
  public GeoPoint center() {
    return new GeoPoint((int)((maxX+minX)/2.0f * 100000f), (int)((maxY+minY)/2.0f * 100000f));
  }
  
  public void expandMeters(final int meters) {
    final float latitude = (maxX+minX)/2.0f;
    // Dividing by 111120 meters per degree turns meters into a latitude margin, so 1111 m gives
    // about 0.01. The longitude margin is that value divided by DrawUtil.cosAbs of the mid
    // latitude.
    final float dify = meters / 111120f, difx = dify / DrawUtil.cosAbs(latitude);
    minX -= dify;
    maxX += dify;
    minY -= difx;
    maxY += difx;
  }
  
  public GeoPoint centerPoint() {
    return new GeoPoint((int)((maxX+minX)/2.0f * 100000f), (int)((maxY+minY)/2.0f * 100000f));
  }
  
  public float zoomFor(final int width, final int height, final float zf, final float maxZ) {
    final float latitude = (maxX+minX)/2.0f;
    final float cosfac = DrawUtil.cosAbs(latitude);
    // Spans are floored at 0.001 degrees so that a single-point box does not divide by zero.
    final float difx = Math.max(0.001f, maxX-minX), dify = Math.max(0.001f, maxY-minY);
    // Height is fitted to the latitude span and width to the longitude span. The smaller fit wins,
    // is then divided by zf and is capped at maxZ.
    float newZoom = Math.min((height/difx*cosfac), width/dify) / zf;
    newZoom = Math.min(newZoom, maxZ);
    return newZoom;
  }
}
