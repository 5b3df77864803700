package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServiceRequest;
import se.pridatra.lp.localsearch.LocalSearchItem;

/**
 * A list of map items, such as local search results or waypoints.
 */
public class RouteLeg {

  /**
   * List type, used to select the default title.
   */
  public int type = 0;

  /**
   * Custom name of this list if any.
   */
  public String name = null;

  /**
   * The list of points that are part of this group.
   */
  protected MapItem[] points = null;

  /**
   * Timestamp when this list will expire, or zero for forever.
   */
  public long expiresAt = 0;

  /**
   * Approximate bounds of the list. Initially null, set
   * by calling getBounds().
   */
  protected GeoBounds boundsCache = null;

  /**
   * Parent item for all items in points array to point back at.
   */
  public MapItem parent = null;

  /**
   * The priority currently used for sorting and drawing.
   */
  public int priority = 0;

  /**
   * True when the list order is fixed.
   */
  public boolean fixed = false;

  /**
   * The service-provided ID for the list, or -1 if none.
   */
  public int id = -1;

  /**
   * Items with camera information, if any.
   */
  private MapItem[] cameras = null;

  /**
   * Reference point for distance calculations.
   */
  public GeoPoint anchor = null;

  /**
   * Remaining limit from the reference point or zero if no limit is set.
   */
  public int remainingLimit = 0;

  /**
   * Flag read together with the anchor point.
   */
  public boolean anchorFlag = false;

  /**
   * Group number for quick list sorting.
   */
  public int group = 0;

  /**
   * Weight read from the service.
   */
  public int weight = 0;

  /**
   * Selected item, or null.
   */
  public MapItem selectedItem = null;

  /**
   * Label for this list, or null by default.
   */
  public String label = null;

  /**
   * Optional overlay image used for the label, or null.
   */
  protected OverlayImage overlay = null;


  /**
   * Create a new, empty list.
   */
  public RouteLeg() {

  }


  /**
   * Create a new list with a set of items.
   * @param items array of items that are part of this group.
   */
  public RouteLeg(int type, MapItem items[]) {
    this.type = type;
    this.points = items;
  }


  /**
   * Create a new list with a set of items.
   * @param items vector of items that are part of this group.
   */
  public RouteLeg(int type, Vector items) {
    this.type = type;
    MapItem result[] = new MapItem[items.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (MapItem)items.elementAt(i);
    }
    this.points = result;
  }


  /**
   * Reads a list of local search items from a data stream.
   */
  public RouteLeg(MapItem parent, DataInputStream in, StringIo strio, boolean hasLabel) throws IOException {
    this.parent = parent;
    this.fixed = hasLabel;
    // Read overlay images
    int imageCount = in.read();
    if (imageCount < 0) {
      throw new IOException("Unexpected end of stream");
    }
    OverlayImage[] overlays = new OverlayImage[imageCount];
    for (int i = 0; i < imageCount; i++) {
      // Each image gets the array while it is being filled, so entries at index i and above are
      // still null.
      overlays[i] = new OverlayImage(in, overlays);
    }
    byte overlayIndex = in.readByte();
    // An index outside the array, including any negative index, means no overlay.
    this.overlay = (overlayIndex < 0 || overlayIndex >= overlays.length) ? null : overlays[overlayIndex];
    // Read number of places
    short count = in.readShort();
    // The count is a signed short, so at most 32767 items are read.
    if (count < 0) {
      throw new IOException("Invalid item count: " + count);
    }
    id = in.readInt();
    // An id of -1 means none; this tells each item whether it carries an id.
    boolean hasId = (id != -1);
    // Read anchors point
    byte hasAnchor = in.readByte();
    // A value of 0 or less means no anchor. A value above 1 also sets anchorFlag.
    if (hasAnchor > 0) {
      anchorFlag = (hasAnchor > 1);
      int lat = in.readInt();
      int lon = in.readInt();
      anchor = new GeoPoint(lat, lon);
      remainingLimit = in.readInt();
      // Counts the three ints: lat, lon and remainingLimit.
      ServiceRequest.bytesTransferred += 12;
    }
    // Read mode passed to each item
    byte mode = in.readByte();
    expiresAt = in.readShort();
    if (expiresAt != 0) {
      // The stream gives seconds from now, converted here to an absolute time in milliseconds;
      // e.g. 60 becomes now + 60000. Zero keeps the list forever.
      expiresAt = System.currentTimeMillis() + (expiresAt * 1000);
    }
    name = strio.readByteString(in);
    label = strio.readString(in);
    // Read all local search items on this route
    points = new LocalSearchItem[count];
    // Set after reading regardless of the stream; toString treats type 7 specially.
    type = 7;
    boolean isStatic = true;
    int cameraCount = 0;
    for (int k = 0; k < count; k++) {
      LocalSearchItem doc = new LocalSearchItem(this, in, strio, hasId, mode, overlays);
      doc.index = k;
      points[k] = doc;
      // Check if all items have detail mode 1
      boolean isSocial = (doc.detailMode == 1);
      // Stays true only if every item has detail mode 1. An empty list also stays true, so cameras
      // then becomes the empty points array.
      isStatic &= isSocial;
      if (isSocial) {
        cameraCount++;
      }
    }
    // Fixed lists keep the order they were read in
    if (fixed) {
      // Fixed lists get priority 4 without sorting, keeping stream order. All other lists are
      // sorted by the default priority.
      priority = 4;
    }
    else {
      setPriority(Settings.defaultPriority);
    }
    // Collect the items used for camera lookups
    if (isStatic) {
      cameras = points;
    }
    else if (cameraCount > 0) {
      cameras = new MapItem[cameraCount];
      int index = 0;
      for (int k = 0; k < count; k++) {
        MapItem doc = (LocalSearchItem)points[k];
        if (((LocalSearchItem)doc).detailMode == 1) {
          cameras[index] = doc;
          index++;
        }
      }
    }
    ServiceRequest.bytesTransferred += 10;
  }


  /**
   * Parses a list of waypoints from a service response.
   */
  public RouteLeg(DataInputStream in) throws IOException {
    StringIo strio = new StringIo(true, true);
    short count = in.readShort();
    if (count < 0) {
      throw new IOException("Invalid item count: " + count);
    }
    this.type = 3;
    this.weight = in.readShort();
    // Resolved to an item below before sorting, so the selection follows the item rather than its
    // position.
    int selectedIndex = in.readShort();
    this.label = strio.readString(in);
    // Read waypoint points
    this.points = new MapItem[count];
    for (int i = 0; i < count; i++) {
      Address address = new Address(in, strio);
      String text = strio.readByteString(in);
      String title = strio.readByteString(in);
      int lat = in.readInt();
      int lon = in.readInt();
      this.points[i] = new MapItem((byte)3, text, address, new GeoPoint(lat, lon));
      this.points[i].title = title;
    }
    this.selectedItem = (selectedIndex >= 0 && selectedIndex < points.length) ? points[selectedIndex] : null;
    // Sort by distance
    setPriority(priority);
    // 6 counts the three shorts; 8 per item counts lat and lon.
    ServiceRequest.bytesTransferred += 6 + (count * 8);
  }


  /**
   * Get number of items in this list.
   * @return number of items.
   */
  public int pointCount() {
    // points is null for a list made with the no-argument constructor, so it must be set before
    // this is called.
    return points.length;
  }


  /**
   * Get the given item on this route.
   * @param index item index (0 - size()-1).
   * @return item on this route at given index.
   */
  public MapItem getPoint(int index) {
    return points[index];
  }


  /**
   * Get the approximate bounding area for this group.
   * @return the group boundary box.
   */
  public GeoBounds getBounds() {
    // Cached only when at least one item has a location. Otherwise null is returned and the bounds
    // are recomputed on the next call.
    if (boundsCache == null) {
      GeoBounds segment = new GeoBounds();
      int count = 0;
      int len = points.length;
      for (int i = 0; i < len; i++) {
        GeoPoint p = points[i].location;
        if (p != null) {
          segment.includePoint(p);
          count++;
        }
      }
      if (count > 0) {
        boundsCache = segment;
      }
    }
    return boundsCache;
  }


  /**
   * Sets the priority and re-sorts this list.
   * @param priority the priority to sort by.
   */
  public void setPriority(int priority) {
    this.priority = priority;
    // Sorts the array in place, so indexes from getPoint change.
    DrawUtil.sortByDistance(points, priority);
  }


  /**
   * Calculate the remaining distance on this list
   * from the given point. Calculation is done
   * using the anchor reference point without route
   * deviation calculations.
   * @return remaining distance, or -1 if the limit has been passed.
   */
  public int remainingDistance(GeoPoint p) {
    // Requires anchor to be set. A remaining distance of exactly 0 is returned as 0, not -1.
    int d = remainingLimit - p.roundedDistanceTo(anchor);
    return (d < 0) ? -1 : d;
  }


  /**
   * Finds a camera close ahead of the given position.
   * @return kind, speed and distance of the first matching camera, or null if none was found.
   */
  public int[] findCamera(GpsPosition pos) {
    if (cameras != null) {
      int MAX_W = 2000;
      int MAX_H = 500;
      // The coarse filter bounds only how far the camera lies north and east of the position. The
      // distance check below does the rest.
      cameraLoop:
      for (int i = 0; i < cameras.length; i++) {
        MapItem cam = cameras[i];
        float dh = cam.location.latitude - pos.latitude;
        float dw = cam.location.longitude - pos.longitude;
        if (dh < MAX_H && dw < MAX_W) {
          String id = cam.key;
          if (id != null) {
            try {
              // The key is '#'-separated: kind, speed (default 30), alert distance (default 500),
              // then a comma-separated list of angle/delta pairs. Only kinds 1 and 2 are checked.
              SeparatedTokenizer st = new SeparatedTokenizer(id, '#');
              int kind = st.nextInt();
              if (kind == 1 || kind == 2) {
                int speed = st.nextIntOrDefault(30);
                // Alerts only when satellites / 10 exceeds speed - 3; e.g. speed 50 needs
                // satellites of 480 or more.
                if ((pos.satellites / 10) > speed - 3) {
                  int d = pos.roundedDistanceTo(cam.location);
                  int alert = st.nextIntOrDefault(500);
                  if (d < alert) {
                    // Check the directions the camera applies to
                    String direction = st.nextToken();
                    SeparatedTokenizer dt = new SeparatedTokenizer(direction, ',');
                    while (dt.hasMoreTokens()) {
                      int angle = dt.nextInt();
                      int delta = dt.nextInt();
                      // Get heading off of own direction
                      int d1 = pos.getHeadingDistance(angle);
                      if (d1 < delta) {
                        // Check that we are indeed heading towards the camera, not past it
                        int angle2 = pos.bearingTo(cam.location);
                        // The bearing to the camera must also be within min(delta, 90) of the
                        // heading, so a camera already passed never matches.
                        int d2 = pos.getHeadingDistance(angle2);
                        if (d2 < Math.min(delta, 90)) {
                          return new int[] {
                              kind, speed, d};
                        }
                      }
                    }
                  }
                }
              }
            }
            catch (Exception e) {
              // A malformed key is logged and the next camera is tried.
              Lightpilot.logError("cam", e);
            }
          }
        }
      }
    }
    return null;
  }


  /**
   * Get the name of the type for this list.
   * @return type name.
   */
  public String getTypeName() {
    // A custom name always wins over the type.
    if (name != null) {
      return name;
    }
    switch (type) {
      case 0:
        return DrawUtil.capitalize(TextTable.texts[48]);
      case 1:
        return DrawUtil.capitalize(TextTable.texts[49]);
      default:
        return TextTable.texts[47];
    }
  }


  /**
   * Get this list as text.
   * @return the list name and item count as text.
   */
  public String toString() {
    // For type 7 the name is not returned alone. It is combined with the item count, and a null
    // name falls back to message 46.
    if (name != null && type != 7) {
      return name;
    }
    String c = Integer.toString(points.length);
    String t = null;
    if (this.type == 1) {
      t = TextTable.texts[49];
    }
    else if (this.type == 0) {
      t = TextTable.texts[48];
    }
    else if (this.type == 7) {
      t = name;
    }
    if (t == null) {
      return DrawUtil.formatMessage(46, c);
    }
    else {
      return DrawUtil.formatMessage2(45, c, t);
    }
  }


}
