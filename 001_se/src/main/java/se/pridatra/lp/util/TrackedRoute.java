package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServiceRequest;

/**
 * A list with a loadable route shape and descriptive texts.
 */
public class TrackedRoute extends RouteLeg {

  /**
   * Name of the tracked route.
   */
  public String routeName = null;

  /**
   * Description of start point.
   */
  public String startName = null;

  /**
   * Description of end point.
   */
  public String endName = null;

  /**
   * Longer description for the tracked route.
   */
  public String viaName = null;

  /**
   * Short code for the route.
   */
  public String routeCode = null;

  /**
   * Operator name.
   */
  public String operator = null;

  /**
   * User interface text for vehicle.
   */
  public String vehicle = null;

  /**
   * Color code for route.
   */
  public String color = null;

  /**
   * Origin point for the shape.
   */
  public GeoPoint origin = null;

  /**
   * Optional variant, or null if the default variant should be used.
   */
  public String variant = null;

  /**
   * Details text read by load(), or null.
   */
  public String details = null;

  /**
   * Stops and their title read by load(), if any.
   */
  public String remarks = null;
  public ListItem stops[] = null;

  /**
   * Extra text read at the end of load().
   */
  public String code = null;

  /**
   * When set, the items are sorted after loading.
   */
  public boolean loopable = true;

  /**
   * Stamp set when the shape was loaded, used as hash code.
   */
  private int cacheStamp = 0;

  /**
   * Minimum speed value read by load().
   */
  public int minSpeed = 0;

  /**
   * Maximum speed value read by load().
   */
  public int maxSpeed = 0;

  /**
   * Sort key read by load().
   */
  public int sortKey = 0;


  /**
   * Creates a new tracked route.
   */
  public TrackedRoute(String name, String label, String code, int type, int order) {
    this.routeName = name;
    // label is stored as endName and order as group.
    this.endName = label;
    this.routeCode = code;
    this.type = type;
    this.group = order;
  }


  /**
   * Creates a copy of a tracked route with another variant.
   */
  public TrackedRoute(TrackedRoute copy, String variant) {
    // Points, stops, remarks and the load() values are not copied; they come from a later load().
    // cacheStamp stays 0.
    this.routeName = copy.routeName;
    this.startName = copy.startName;
    this.endName = copy.endName;
    this.viaName = copy.viaName;
    this.routeCode = copy.routeCode;
    this.operator = copy.operator;
    this.vehicle = copy.vehicle;
    this.color = copy.color;
    this.origin = copy.origin;
    this.type = copy.type;
    this.group = copy.group;
    this.details = copy.details;
    this.variant = variant;
  }


  /**
   * Load route shape from a service request response.
   * @param in input data stream with response data.
   * @param strio string reader.
   * @throws IOException when reading fails.
   */
  public void load(DataInputStream in, StringIo strio) throws IOException {
    // The low 16 bits of the time serve as hashCode, so each reload changes MapRenderer's leg
    // hash. The stamp wraps every 65536 ms.
    cacheStamp = (int)(System.currentTimeMillis() & 0xFFFF);
    // Points are replaced below, so the cached bounds must not survive.
    boundsCache = null;
    int imageCount = (in.read());
    if (imageCount < 0) {
      throw new IOException("Unexpected end of stream");
    }
    OverlayImage[] overlays = new OverlayImage[imageCount];
    for (int i = 0; i < imageCount; i++) {
      OverlayImage overlay = new OverlayImage(in, overlays);
      overlays[i] = overlay;
    }
    byte overlayIndex = in.readByte();
    overlay = (overlayIndex < 0 || overlayIndex >= overlays.length) ? null : overlays[overlayIndex];
    details = strio.readString(in);
    short remCount = in.readShort();
    // When the count is 0 or less, remarks and stops keep their previous values.
    if (remCount > 0) {
      remarks = strio.readByteString(in);
      stops = new ListItem[remCount];
      for (int i = 0; i < remCount; i++) {
        ListItem remark = new ListItem(in, strio, overlays);
        stops[i] = remark;
      }
    }
    loopable = in.readBoolean();
    // Non-loopable tracks keep priority 3 and their stream order. Loopable ones are re-sorted with
    // priority 0 below.
    priority = 3;
    minSpeed = in.readShort();
    maxSpeed = in.readShort();
    sortKey = in.readShort();
    short count = in.readShort();
    if (count < 0) {
      throw new IOException("Invalid item count: " + count);
    }
    points = new IconItem[count];
    for (int k = 0; k < count; k++) {
      IconItem sec = new IconItem(this, in, strio, overlays);
      points[k] = sec;
    }
    code = strio.readString(in);
    // Sort loopable tracks only
    if (loopable) {
      setPriority(0);
    }
    // 13 counts the image count byte, the overlay index, the boolean and five shorts.
    ServiceRequest.bytesTransferred += 13;
  }


  /**
   * Returns the stamp set when the shape was last loaded.
   */
  public int hashCode() {
    return cacheStamp;
  }


  /**
   * Get the approximate bounding area for this group.
   * @return the group boundary box, or null if more than half
   * of the items are visible without a location.
   */
  public GeoBounds getBounds() {
    if (boundsCache == null) {
      GeoBounds nts = new GeoBounds();
      int len = (points.length);
      int unsetCount = 0;
      int count = 0;
      for (int i = 0; i < len; i++) {
        IconItem sec = (IconItem)points[i];
        GeoPoint p = sec.location;
        if (p != null) {
          nts.includePoint(p);
          count++;
        }
        else if (sec.visible) {
          unsetCount++;
          // Integer division: with 5 items, 3 visible items without a location give null. This
          // returns before caching, so the check repeats on the next call.
          if (unsetCount > len / 2) {
            return null;
          }
        }
      }
      if (count > 0) {
        boundsCache = nts;
      }
    }
    return boundsCache;
  }

}
