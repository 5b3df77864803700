/*
 * Keeps a latitude/longitude rectangle in integer units that starts empty and grows one point at a
 * time through extendTo. Callers can test it against points or other boxes, take its centre, or
 * get a zoom factor that fits it into a view of a given pixel size.
 */
package se.pridatra.lp.util;

public final class BoundingBox
{
  /**
   * A new box has each minimum above its maximum, so contains is false for every point and the
   * first extendTo sets all four bounds.
   */
  public int maxLat = Integer.MIN_VALUE;
  public int minLat = Integer.MAX_VALUE;
  public int maxLon = Integer.MIN_VALUE;
  public int minLon = Integer.MAX_VALUE;


  public BoundingBox()
  {
  }


  public BoundingBox(int minLat, int minLon, int maxLat, int maxLon)
  {
    this.minLat = minLat;
    this.minLon = minLon;
    this.maxLat = maxLat;
    this.maxLon = maxLon;
  }

  public void extend(GeoPoint p)
  {
    extendTo(p.latitude, p.longitude);
  }


  /**
   * True when the two boxes overlap or touch at an edge; neither box has to lie inside the other.
   */
  public boolean containsBox(BoundingBox box)
  {
    return (box.maxLon >= minLon && box.minLon <= maxLon && box.maxLat >= minLat && box.minLat <= maxLat);
  }


  public boolean contains(GeoPoint p)
  {
    return p.latitude <= maxLat && p.latitude >= minLat && p.longitude <= maxLon && p.longitude >= minLon;
  }


  /**
   * True only when the given box lies wholly inside this one, shared edges included.
   */
  public boolean intersects(BoundingBox box)
  {
    return box.maxLat <= maxLat && box.minLat >= minLat && box.maxLon <= maxLon && box.minLon >= minLon;
  }


  public void extendTo(int lat, int lon)
  {
    if(lat > maxLat) maxLat = lat;
    if(lat < minLat) minLat = lat;
    if(lon > maxLon) maxLon = lon;
    if(lon < minLon) minLon = lon;
  }


  public void extendWith(BoundingBox box)
  {
    extendTo(box.minLat, box.minLon);
    extendTo(box.maxLat, box.maxLon);
  }


  public GeoPoint center()
  {
    return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
  }


  // Compute the best zoom factor to fit this bounding box within the given size
  public int computeZoom(int width, int height, int inset, int maxZoom)
  {
    // A span below 100 units is raised to 100, so a single point neither divides by zero nor gives
    // an unbounded zoom.
    int latSpan = Math.max(100, maxLat - minLat);
    int lonSpan = Math.max(100, maxLon - minLon);
    int lat = (maxLat + minLat) / 2;
    long zoomLat = 10000000L * (Format.cosFixed(lat) * height / 127) / latSpan;
    long zoomLon = 10000000L * width / lonSpan;
    // The inset scales the smaller zoom by 100/(100+inset). With zooms 30000 and 20000 and an
    // inset of 10, 100*20000/110 gives 18181, which is then capped at maxZoom.
    int factor = (int)(100L * Math.min((int)zoomLat, (int)zoomLon) / (100L + inset));

    return Math.min(factor, maxZoom);
  }
}
