package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

/**
 * A fixed point on a route.
 * @see Route
 */
public class RoutePoint extends GeoPoint {
  /** The distance from the beginning of the route to this point. */
  public int cumulativeDistance;
  /** The segment that this route point belongs to. */
  public short segmentIndex;

  /**
   * Creates a route point.
   * @param latitude The latitude of this route point.
   * @param longitude The longitude of this route point.
   * @param segment The identity of the segment that this route point belongs to.
   */
  RoutePoint(int latitude, int longitude, int segment) {
    super(latitude, longitude);
    this.segmentIndex = (short) segment;
  }
}
