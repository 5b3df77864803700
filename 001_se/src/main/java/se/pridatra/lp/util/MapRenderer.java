package se.pridatra.lp.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.Destinations;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadNode;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.route.TurnInstruction;

/**
 * Renderer for a map tile.
 * Draws routes, tracks, route profiles and map items on top of
 * the tile image.
 */
public class MapRenderer implements Orderable {

  /**
   * Pixel width of the tile.
   */
  private int tileWidth = 0;

  /**
   * Pixel height of the tile.
   */
  private int tileHeight = 0;

  /**
   * Order value for sorting.
   */
  public int order = 0;

  /**
   * Latitude for origin in micro degrees.
   */
  private int originLat = 0;

  /**
   * Longitude for origin in micro degrees.
   */
  private int originLon = 0;

  /**
   * X position for tile.
   */
  public int tileX = 0;

  /**
   * Y position for tile.
   */
  public int tileY = 0;

  /**
   * Projected image center X pixel.
   */
  public int pixelX = 0;

  /**
   * Projected image center Y pixel.
   */
  public int pixelY = 0;

  /**
   * Tile bounds.
   */
  private GeoBounds bounds = null;

  /**
   * Hash code of the route being drawn, if any.
   */
  private int routeHash = 0;

  /**
   * Hash code of the track being drawn, if any.
   */
  private int stopHash = 0;

  /**
   * Hash code of the legs being drawn, if any.
   */
  private int legHash = 0;

  /**
   * Hash code of the destinations being drawn, if any.
   */
  private int segmentHash = 0;

  /**
   * Hash code of the points being drawn, if any.
   */
  private int pointHash = 0;

  /**
   * Hash code of the profile and style settings used, if any.
   */
  private int styleHash = 0;

  /**
   * Map image to be drawn onto.
   */
  public Image mapImage = null;

  /**
   * Graphics for the map image, if it is modifiable.
   */
  private Graphics graphics = null;

  /**
   * Map scale for this image.
   */
  public float scale = 0;

  /**
   * Flipped flag given at construction.
   */
  public boolean flipped = false;

  /**
   * Raw bitmap data to re-instantiate image if needed.
   */
  private byte[] mapData = null;

  /**
   * Reusable clipping codes.
   */
  private ClipCode pointsA = new ClipCode();

  /**
   * Reusable clipping codes.
   */
  private ClipCode pointsB = new ClipCode();

  /**
   * Creates a new tile renderer from a map image.
   * @param originLat tile center latitude in micro degrees.
   * @param originLon tile center longitude in micro degrees.
   * @param tileX tile position X.
   * @param tileY tile position Y.
   * @param scale map scale factor.
   * @param flipped flipped flag.
   * @param mapImage base map image.
   */
  public MapRenderer(int originLat, int originLon, int tileX, int tileY, float scale, boolean flipped, Image mapImage) {
    this.originLat = originLat;
    this.originLon = originLon;
    this.tileX = tileX;
    this.tileY = tileY;
    this.scale = scale;
    this.flipped = flipped;
    this.mapImage = mapImage;
    tileWidth = mapImage.getWidth();
    tileHeight = mapImage.getHeight();
    // The tile center's projected pixel; e.g. tileX 3 with a 256-pixel-wide image gives 3 * 256 +
    // 128 = 896. projectPoint and unproject both depend on it, so it must be set before the bounds
    // below.
    pixelX = tileX * tileWidth + tileWidth / 2;
    pixelY = tileY * tileHeight + tileHeight / 2;
    bounds = new GeoBounds();
    // Pixel (0, 0) is the top-left corner and (width, height) the bottom-right, so these two
    // opposite corners span the whole tile.
    bounds.includePoint(unproject(0, 0));
    bounds.includePoint(unproject(tileWidth, tileHeight));
  }


  /**
   * Creates a new tile renderer from encoded image data.
   * The data is kept so the image can be recreated when needed.
   * @param originLat tile center latitude in micro degrees.
   * @param originLon tile center longitude in micro degrees.
   * @param tileX tile position X.
   * @param tileY tile position Y.
   * @param scale map scale factor.
   * @param flipped flipped flag.
   * @param mapData base map image bytes.
   */
  public MapRenderer(int originLat, int originLon, int tileX, int tileY, float scale, boolean flipped, byte[] mapData) {
    this.originLat = originLat;
    this.originLon = originLon;
    this.tileX = tileX;
    this.tileY = tileY;
    this.scale = scale;
    this.flipped = flipped;
    try {
      // Any decoding failure, including one from a null array, becomes an
      // IllegalArgumentException, so no renderer exists without a decodable image.
      mapImage = Image.createImage(mapData, 0, mapData.length);
      // A non-null mapData marks the image as recreatable; render and getGraphics both branch on
      // it.
      this.mapData = mapData;
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("Illegal map image:" + ex.toString());
    }
    tileWidth = mapImage.getWidth();
    tileHeight = mapImage.getHeight();
    pixelX = tileX * tileWidth + tileWidth / 2;
    pixelY = tileY * tileHeight + tileHeight / 2;
    bounds = new GeoBounds();
    bounds.includePoint(unproject(0, 0));
    bounds.includePoint(unproject(tileWidth, tileHeight));
  }


  /**
   * Get the height of the base map image for this tile.
   * @return image height in pixels.
   */
  public int getHeight() {
    return tileHeight;
  }


  /**
   * Get the width of the base map image for this tile.
   * @return image width in pixels.
   */
  public int getWidth() {
    return tileWidth;
  }


  /**
   * Releases all memory allocated for this tile.
   */
  public void release() {
    // After release, bounds and mapImage are null, so no drawing call may follow.
    mapImage = null;
    graphics = null;
    bounds = null;
    mapData = null;
  }


  /**
   * Gets the origin point for this tile renderer.
   * @return center geo point in micro-degrees.
   */
  public GeoPoint getOrigin() {
    return new GeoPoint(originLat, originLon);
  }


  /**
   * Compares the order of another renderer with this one.
   * @param o the other renderer.
   * @param mode unused.
   * @return the other order value minus this order value.
   */
  public int compareItem(Object o, int mode) {
    // Positive when the other renderer has the higher order. The subtraction only gives the right
    // sign while the two orders differ by less than the int range.
    return ((MapRenderer)o).order - order;
  }


  /**
   * Draw a route, track, legs, destinations, points and profiles onto the map image.
   * Nothing is redrawn if none of the hash codes have changed.
   * @param route optional route to draw.
   * @param routeColor color of the route.
   * @param track optional track to draw.
   * @param trackColor color of the track.
   * @param legs optional legs to draw.
   * @param destinations optional destinations to draw.
   * @param points optional points to draw.
   * @param profile optional profile to draw underneath everything else.
   * @param profileSelection set to true to draw only avoided items of the route profile.
   * @return false if the image has been drawn on and cannot be recreated.
   */
  public boolean render(Route route, int routeColor,
                        Track track, int trackColor,
                        RouteLeg legs, Destinations destinations, RouteLeg points,
                        Departures profile, boolean profileSelection) {
    // The profile's hash is added so that a changed profile on the same route object still forces
    // a redraw. Absent items count as 0.
    int newRouteHash = route == null ? 0 : route.hashCode() + (route.profile == null ? 0 : route.profile.hashCode());
    int newStopHash = track == null ? 0 : track.hashCode();
    int newLegHash = legs == null ? 0 : legs.hashCode();
    int newSegmentHash = destinations == null ? 0 : destinations.hashCode();
    int newPointHash = points == null ? 0 : points.hashCode();
    // Adding the settings stamp forces a redraw whenever style settings change, even if no drawn
    // object changed.
    int newStyleHash = (profile == null ? 0 : profile.hashCode()) + (profileSelection ? 1 : 0) +
    // Add settings stamp to detect style changes
      Settings.settingsStamp;
    // When every hash matches, the image already shows this content and is left untouched.
    if (newRouteHash != routeHash || newStopHash != stopHash || newLegHash != legHash || newSegmentHash != segmentHash || newPointHash != pointHash
        || newStyleHash != styleHash) {
      // A non-null graphics means the image has already been drawn on. Only a tile built from
      // bytes can get back its clean base image, so an image-built tile reports false.
      if (graphics != null) {
        if (mapData == null) {
          return false;
        }
        // Dropping graphics makes the next getGraphics copy the freshly decoded image into a new
        // mutable one.
        graphics = null;
        mapImage = null;
        mapImage = Image.createImage(mapData, 0, mapData.length);
      }
      Departures profileItems = (route != null) ? route.profile : null;
      // Draw profile routes first, under everything else
      if (profile != null) {
        drawRoutes(profile, false);
      }
      // Draw route profile underneath route and tracked route
      if (profileItems != null) {
        drawRoutes(profileItems, profileSelection);
      }
      // Draw actual route and tracked route on top of profile
      if (route != null) {
        drawRoute(route, routeColor, track, trackColor);
      }
      routeHash = newRouteHash;
      stopHash = newStopHash;
      // Draw points on top of route and tracked route
      if (points != null) {
        // Points and legs are drawn twice: first in selection style, then in normal style, so no
        // selection shape covers a normal icon.
        drawSegments(points, true);
      }
      // Draw legs on top of route and tracked route
      if (legs != null) {
        drawSegments(legs, true);
      }
      if (points != null) {
        drawSegments(points, false);
      }
      pointHash = newPointHash;
      // Draw destinations on top of points
      if (destinations != null) {
        drawLabels(destinations);
      }
      segmentHash = newSegmentHash;
      // Draw legs on top of destinations
      if (legs != null) {
        drawSegments(legs, false);
      }
      legHash = newLegHash;
      // Draw profile area icons above legs
      if (profile != null) {
        drawPolygons(profile, false, false);
      }
      if (profileItems != null) {
        drawPolygons(profileItems, profileSelection, true);
      }
      styleHash = newStyleHash;
      // Draw turns on top of routes
      if (route != null) {
        drawStops(route);
      }
    }
    // Also true when nothing needed redrawing.
    return true;
  }


  /**
   * Helper method to create a graphics context directly onto the image.
   * Uses createImage() to create a modifiable image as needed.
   * @return graphics object to draw stuff on top of the existing graphics if any.
   */
  private Graphics getGraphics() {
    if (graphics == null) {
      // An image decoded from bytes is immutable in MIDP, and getGraphics on it would throw. It is
      // therefore copied into a mutable image of the same size. An image passed to the other
      // constructor must already be mutable.
      if (mapData != null) {
        Image mapCopy = mapImage;
        mapImage = Image.createImage(mapCopy.getWidth(), mapCopy.getHeight());
        graphics = mapImage.getGraphics();
        // Anchor 0 is treated as TOP | LEFT, so the copy lines up with the new image.
        graphics.drawImage(mapCopy, 0, 0, 0);
        mapCopy = null;
      }
      else {
        graphics = mapImage.getGraphics();
      }
    }
    return graphics;
  }


  /**
   * Projects a route (and an optional track) onto the map tile image.
   * @param route route shape to draw.
   * @param color color to use to draw the route.
   * @param stops optional track to draw.
   * @param stopColor color of the track.
   */
  private void drawRoute(Route route, int color, Track stops, int stopColor) {
    // A copy, so expanding it leaves the tile bounds unchanged. The 1000-meter margin keeps lines
    // whose end points lie just outside the tile.
    GeoBounds visibleBounds = new GeoBounds();
    visibleBounds.maxX = bounds.maxX;
    visibleBounds.minX = bounds.minX;
    visibleBounds.maxY = bounds.maxY;
    visibleBounds.minY = bounds.minY;
    visibleBounds.expandMeters(1000);
    // Counts consecutive points inside the expanded bounds. A line is drawn only when the previous
    // point was also inside, and leaving the area resets the count so the gap is not bridged.
    int visibleCount = 0;
    for (int i = 0; i < route.getPointCount(); i++) {
      RouteNode p = route.getPoint(i);
      if (visibleBounds.contains(p)) {
        visibleCount++;
        // Project next route point
        projectPoint(p, pointsA);
        // Draw line from last route point to next point
        if (pointsA.differs(pointsB) && visibleCount > 1) {
          // Nothing is drawn until the projected point differs from the previous one and the
          // previous point was inside.
          Graphics g = getGraphics();
          g.setColor(color);
          DrawUtil.drawLine(g, pointsA.x, pointsA.y, pointsB.x, pointsB.y);
        }
        // Swapping makes pointsB hold the previous point without allocating a new ClipCode.
        ClipCode tmp = pointsA;
        pointsA = pointsB;
        pointsB = tmp;
      }
      else {
        // Out of tile, ignore points and consider next segment invisible
        visibleCount = 0;
      }
    }
    // Project segments for tracked part of the route (if any)
    if (stops != null) {
      // Starts at 0 so the first track point is never joined to the last route point still held in
      // pointsB.
      int visibleCount2 = 0;
      for (GeoPoint p : stops.points) {
        if (visibleBounds.contains(p)) {
          visibleCount2++;
          // Project next point
          projectPoint(p, pointsA);
          // Draw line from last point to next point
          if (pointsA.differs(pointsB) && visibleCount2 > 1) {
            Graphics g = getGraphics();
            g.setColor(stopColor);
            DrawUtil.drawLine(g, pointsA.x, pointsA.y, pointsB.x, pointsB.y);
          }
          ClipCode tmp = pointsA;
          pointsA = pointsB;
          pointsB = tmp;
        }
        else {
          // Out of tile, ignore points and consider next segment invisible
          visibleCount2 = 0;
        }
      }
    }
  }


  /**
   * Draw all turns and stops of a route.
   * @param route the route to draw stops for.
   */
  private void drawStops(Route route) {
    // Draw waypoint markers on top of the one-pixel wide route
    for (int i = route.getTurnCount() - 1; i > 0; i--) {
      // The loop stops before index 0, so turn 0 is never drawn. Turns with a linkedNode get no
      // waypoint marker.
      RoadNode p = route.getTurn(i);
      if (p.linkedNode == null) {
        // Draw turn point image
        projectPoint(p, pointsA);
        TurnInstruction.drawWaypoint(getGraphics(), pointsA);
      }
    }
    // Draw start, intermediate stop and end markers on top of the one-pixel wide route
    int count = route.getAllNodes().size();
    // Drawn from last to first so the start flag ends on top. The third argument is true for nodes
    // before the start index.
    for (int i = count - 1; i >= 0; i--) {
      RouteNode p = route.getRoadAt(i);
      projectPoint(p, pointsA);
      TurnInstruction.drawFlag(getGraphics(), pointsA, i != count - 1, i < route.getStartIndex(), i);
    }
  }


  /**
   * Draws the items of a list.
   * @param segments list of items to draw.
   * @param shadow true to draw the selection style, false for the normal style.
   */
  private void drawSegments(RouteLeg segments, boolean shadow) {
    // Counts items per location key. Only the first item at a location is drawn; later items at an
    // equal key only raise the count.
    Hashtable strips = new Hashtable();
    for (int i = 0; i < segments.pointCount(); i++) {
      MapItem segment = segments.getPoint(i);
      GeoPoint p = segment.location;
      if (p != null) {
        // Draw next segment
        projectPoint(p, pointsA);
        // Only points that fall within the tile, as judged by the clip check, are drawn.
        if (pointsA.isInside()) {
          Integer index = (Integer)strips.get(p);
          int pos = pointsA.y + 8;
          if (index == null) {
            if (shadow) {
              segment.drawSelection(getGraphics(), pointsA);
            }
            else {
              segment.drawAt(getGraphics(), pointsA);
            }
            strips.put(p, new Integer(1));
          }
          else {
            // Count items sharing the same location
            int index2 = index.intValue();
            pos += index2 * (WidgetPanel.bodyStyle.lineHeight - 1);
            strips.remove(p);
            strips.put(p, new Integer(index2 + 1));
          }
        }
      }
    }
  }


  /**
   * Draws the icons of the destinations that fall on this tile.
   * @param items destinations to draw.
   */
  private void drawLabels(Destinations items) {
    for (int i = 0; i < items.size(); i++) {
      MapItem item = items.get(i);
      GeoPoint location = item.location;
      if (location != null) {
        projectPoint(location, pointsA);
        if (pointsA.isInside()) {
          item.drawIcon(getGraphics(), pointsA.x, pointsA.y, 3);
        }
      }
    }
  }


  /**
   * Draws the road segments of a route profile onto the map tile image.
   * @param cameras the profile items to draw.
   * @param message true to draw only avoided items.
   */
  private void drawRoutes(Departures cameras, boolean message) {
    int roadCount = 0;
    for (int i = 0; i < cameras.size(); i++) {
      TrafficMessage camera = cameras.get(i);
      // With message set, only avoided items pass. Area types and non-corner items are skipped, as
      // are items whose bounds miss the tile.
      if ((!message || camera.avoided) &&
          (!camera.isAreaType()) && camera.isCorner() && (bounds.intersects(camera.getBounds()))) {
        roadCount++;
        // Draw all route segments between store corner points for a road
        for (int si = 0; si < camera.corners.length; si++) {
          PointSegment segment = camera.corners[si];
          GeoPoint corners[] = segment.points;
          getGraphics().setColor(segment.offset);
          // Project next route point
          for (int pi = 0; pi < corners.length - 1; pi++) {
            // A segment with fewer than two points draws nothing. The segment's offset value is
            // used as its line color.
            projectPoint(corners[pi], pointsA);
            projectPoint(corners[pi + 1], pointsB);
            DrawUtil.drawLine(getGraphics(), pointsA.x, pointsA.y, pointsB.x, pointsB.y);
          }
        }
      }
    }
  }


  /**
   * Draws the icons of the non-road items of a route profile onto the map tile image.
   * @param cameras the profile items to draw.
   * @param message true to draw only avoided items.
   * @param reported true to draw only the first point of each item.
   */
  private void drawPolygons(Departures cameras, boolean message, boolean reported) {
    for (int i = 0; i < cameras.size(); i++) {
      TrafficMessage camera = cameras.get(i);
      if ((!message || camera.avoided) && !camera.isAreaType() && !camera.isCorner()) {
        GeoPoint[] corners = camera.points;
        // Draw all segments for the area
        int cameraCount = reported ? 1 : corners.length;
        // With reported set only the first point is drawn, so every matching item needs at least
        // one point.
        for (int pi = 0; pi < cameraCount; pi++) {
          // Draw camera icon
          projectPoint(corners[pi], pointsA);
          if (pointsA.isInside()) {
            camera.drawIcon(getGraphics(), pointsA.x, pointsA.y, 3);
          }
        }
      }
    }
  }


  /**
   * Calculates the natural log approximation to the given number.
   * @param val floating point number in (0, 1].
   * @return approximation to ln val, or NaN if val is not positive.
   */
  private static double logSeries(double val) {
    // The negated test also rejects NaN, not just zero and negatives.
    if (!(val > 0.0)) {
      return Double.NaN;
    }
    // Scale val into (1, 2] by powers of two, then halve it and
    // map it onto the argument of the atanh series
    int scale = 0;
    // Doubling brings val into (1, 2] and halving then into (0.5, 1]. ln v = 2 * atanh(y) with y =
    // (v - 1) / (v + 1), so |y| <= 1/3 and the series converges quickly. Each doubling is paid
    // back by subtracting ln 2. Example: 0.3 -> 1.2 (scale 2) -> 0.6 (scale 1); y = -0.25 gives
    // -0.5108, and -0.5108 - 0.6931 = -1.2040 = ln 0.3.
    while (val > 0.0 && val <= 1.0) {
      val *= 2.0;
      scale++;
    }
    val /= 2.0;
    scale--;
    val = (val - 1.0) / (val + 1.0);
    double vsqr = val * val;
    double sum = 0.0;
    double term = val;
    // Sums the odd powers y^1 to y^49.
    for (long k = 1; k < 50; k += 2) {
      sum += term / k;
      term *= vsqr;
    }
    sum *= 2.0;
    final double NATURAL_LOG_2 = 0.6931471805599453;
    for (int i = 0; i < scale; ++i) {
      sum += (-NATURAL_LOG_2);
    }
    return sum;
  }


  /**
   * Calculates the natural logarithm of a number.
   * @param val floating point number.
   * @return approximation to ln val, or NaN if val is not positive.
   */
  public static double naturalLog(double val) {
    if (!(val > 0.0)) {
      return Double.NaN;
    }
    if (val == 1) {
      return 0;
    }
    if (val > 1) {
      // ln x = -ln(1/x) keeps the series argument inside (0, 1).
      return -logSeries(1 / val);
    }
    return logSeries(val);
  }


  /**
   * Calculates the natural e^x number.
   * @param val floating point number.
   * @return approximation to e^val.
   */
  public static double exponential(double val) {
    if (val == 0.0) {
      return 1.0;
    }
    // Taylor series summing terms through val^48 / 48!; e.g. val 1 gives about 2.71828.
    double sum = 1.0;
    long k = 1;
    boolean x_is_negative = val < 0;
    // A negative input is computed as 1 / e^|val|, so every term stays positive.
    if (x_is_negative) {
      val = -val;
    }
    double term = val / k;
    for (long i = 2; i < 50; i++) {
      sum += term;
      term *= val;
      term /= i;
    }
    if (x_is_negative) {
      return 1.0 / sum;
    }
    else {
      return sum;
    }
  }


  /**
   * Multiply a coordinate with a scale.
   * @param val coordinate value to be scaled.
   * @param factor scale factor.
   * @return integer pixel value.
   */
  public static int scaleToInt(float val, float factor) {
    // The cast truncates toward zero, so -2.7 becomes -2 rather than -3.
    return (int)(val * factor);
  }


  /**
   * Returns the equivalent cartesian y value of a latitude value.
   */
  public static int latitudeToY(float lat, float scale) {
    // Mercator y = ln(tan(pi/4 + lat/2)), written as ln((1 + sin) / cos). It is converted to
    // degrees so it scales like longitude; latitude 0 maps to 0. The cosine is 0 at +-90, so
    // latitudes must stay strictly inside that range.
    double rad = Math.toRadians(lat);
    // y = ln((1 + sin(lat)) / cos(lat))
    return (int)(Math.toDegrees(naturalLog((1.0 + Math.sin(rad)) / Math.cos(rad))) * scale);
  }


  /**
   * Calculates projection of a geographical point onto this tile.
   * @param point geographical point in micro degrees.
   * @param code clip code receiving the projected pixel position.
   */
  private void projectPoint(GeoPoint point, ClipCode code) {
    code.reset();
    int sx = scaleToInt(point.longitude, scale);
    int sy = latitudeToY(point.latitude, scale);
    // x is measured from the tile's left edge (pixelX - width / 2); e.g. left edge 768 and sx 800
    // give 32. y is flipped because screen y grows downward.
    code.checkXWithMargin(sx - pixelX + tileWidth / 2, tileWidth, 26);
    code.checkYWithMargin(pixelY - sy + tileHeight / 2, tileHeight, 26);
  }


  /**
   * Calculates projection of pixels onto this tiles.
   * @param px pixel X
   * @param py pixel Y
   * @return geographical point for the pixel.
   */
  private GeoPoint unproject(int px, int py) {
    // Inverts projectPoint's offsets.
    px += pixelX - (tileWidth / 2);
    py = pixelY - py + tileHeight / 2;
    // The latitude inverse is 2 * atan(e^y) - pi/2, with y converted back to radians before
    // dividing by scale.
    float lon = divide(px, scale);
    // Reverse the latitude projection with:
    // lat = 2 * arctan(e^y) - PI / 2
    float lat = (float)Math.toDegrees((2 * DrawUtil.atanApprox((float)exponential(Math.toRadians(py) / scale))) - (Math.PI / 2));
    return new GeoPoint(lat, lon);
  }


  /**
   * Divides a value by a scale factor.
   */
  public static float divide(float val, float factor) {
    return val / factor;
  }


  /**
   * Converts a scaled y-coordinate back to a latitude.
   */
  public static float yToLatitude(float y, float scale) {
    float lat = (float)exponential(Math.toRadians(y) / scale);
    return (float)Math.toDegrees((2 * DrawUtil.atanApprox(lat)) - (Math.PI / 2));
  }

}
