/*
 * Coordinates are in ten-millionths of a degree, since pixel offsets are the difference times
 * pixels per degree divided by 10,000,000. Callers set the map with setImage, then call
 * shareBufferWith so that buffer holds the plain map, before render composites layers into image.
 * projectTo, unproject, getBounds and the hit test all share the same centre, scales and image
 * size.
 */
package se.pridatra.lp.util;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.route.Route;

/**
 * Projects geographic coordinates onto a cached map image and draws
 * routes, items and traffic markers on top of it.
 * <p>
 * The overlays are only redrawn when the hash of one of the drawn
 * contents changes.
 */
public class MapRenderer {
  
  public MapRenderer(GeoPoint center, int pixelsPerDegree, boolean useTransparency) {
    centerLatitude = center.latitude;
    centerLongitude = center.longitude;
    scaleY = pixelsPerDegree;
    // The longitude scale is pixelsPerDegree times the cosScaledDegrees value divided by 127; for
    // example, 1000 and 64 give 503 in integer maths.
    scaleX = pixelsPerDegree * NavigationUtils.cosScaledDegrees(centerLatitude) / 127;
    nightMode = useTransparency;
  }
  
  public void setImage(boolean transparent, Image image) {
    this.transparent = transparent;
    this.width = image.getWidth();
    this.height = image.getHeight();
    this.image = image;
  }
  
  /**
   * Needs setImage first, as it reads width, height and image. A master of a different size is
   * ignored. Without a master, a new buffer gets the map and image becomes that same object. With
   * a master, this map is drawn into the master's buffer and image is taken from the master,
   * refreshed from the buffer when the two differ, so both renderers then share both images.
   */
  public void shareBufferWith(MapRenderer master) {
    // reuse the buffer of a renderer with the same size,
    // otherwise allocate a new one
    
    if (master != null && (master.height != height || master.width != width)) {
      master = null;
    }
    
    if (master == null) {
      buffer = Image.createImage(width, height);
      buffer.getGraphics().drawImage(image, 0, 0, 0);
      
      image = null;
      image = buffer;
    } else {
      buffer = master.buffer;
      buffer.getGraphics().drawImage(image, 0, 0, 0);
      
      image = null;
      image = master.image;
      
      if (buffer != image) {
        image.getGraphics().drawImage(buffer, 0, 0, 0);
      }
    }
  }

  /**
   * Each layer is reduced to its hashCode, with null as 0, and the image is rebuilt only when one
   * of the five differs from the last stored value. A rebuild copies the plain map from buffer,
   * then paints route, poi, destinations, overlay group and messages in that order, so later
   * layers lie on top.
   */
  public void render(Route route, int color, PoiGroup poi, DestinationStore destinationList, PoiGroup overlay, TrafficMessageList messageList) {
    int newRouteHash = route == null ? 0 : route.hashCode();
    int newItemGroupHash = poi == null ? 0 : poi.hashCode();
    int newItemListHash = destinationList == null ? 0 : destinationList.hashCode();
    int newOverlayGroupHash = overlay == null ? 0 : overlay.hashCode();
    int newMessageListHash = messageList == null ? 0 : messageList.hashCode();

    if (newRouteHash != cachedRouteHash
        || newItemGroupHash != cachedItemGroupHash
        || newItemListHash != cachedItemListHash
        || newOverlayGroupHash != cachedOverlayGroupHash
        || newMessageListHash != cachedMarkerHash) {
      
      // Right after shareBufferWith without a master, image is buffer, and painting into it would
      // overwrite the plain map, so a separate image is made first.
      if (image == buffer) {
        image = Image.createImage(width, height);
      }
      
      Graphics g = image.getGraphics();
      g.drawImage(buffer, 0, 0, 0);
        
      if (route != null) {
        drawRoute(g, 0, 0, route, color);
      }
      cachedRouteHash = newRouteHash;
      
      if (poi != null) {
        drawItemGroup(g, 0, 0, poi);
      }
      cachedItemGroupHash = newItemGroupHash;

      if (destinationList != null) {
        drawItemList(g, 0, 0, destinationList);
      }
      cachedItemListHash = newItemListHash;

      if (overlay != null) {
        drawItemGroup(g, 0, 0, overlay);
      }
      cachedOverlayGroupHash = newOverlayGroupHash;

      if (messageList != null) {
        drawMarkers(g, 0, 0, messageList);
      }
      cachedMarkerHash = newMessageListHash;
    }
  }
  
  /**
   * Segments whose endpoints project to the same pixel are skipped; the result is true only if at
   * least one segment was drawn. The route's own traffic markers are drawn after the line.
   */
  private boolean drawRoute(Graphics g, int x, int y, Route route, int color) {
    g.setColor(color);
    
    Pointer last = new Pointer();
    Pointer pointer = new Pointer();
    boolean visible = false;
    
    projectTo(route.getNode(0), last);
    
    for (int i = 1; i < route.getNodeCount(); i++) {
      projectTo(route.getNode(i), pointer);
      if (pointer.differsFrom(last)) {
        NavigationUtils.drawThickLine(g, x + pointer.x, y + pointer.y, x + last.x, y + last.y);
        visible = true;
      }
      
      // Swapping the two Pointers makes the current point the next step's start without
      // allocating.
      Pointer temp = pointer;
      pointer = last;
      last = temp;
    }
    
    if (route.traffic != null) {
      drawMarkers(g, x, y, route.traffic);
    }
    
    return visible;
  }

  /**
   * Only the first item at each location is painted; later items at a location equal as a
   * Hashtable key only raise the count kept in renderedPoints. Items without a location, or whose
   * projection fails isInside, are skipped.
   */
  private void drawItemGroup(Graphics g, int x, int y, PoiGroup poiGroup) {
    Pointer pointer = new Pointer();
    Hashtable renderedPoints = new Hashtable();
    
    for (int i = 0; i < poiGroup.size(); i++) {
      RouteItem item = poiGroup.getItem(i);

      GeoPoint location = item.location;

      if (location == null) {
        // skip items without a location
      } else {
        projectTo(location, pointer);
        
        if (pointer.isInside()) {
          Integer slot = (Integer) renderedPoints.get(location);
          int verticalOffset = pointer.y + 8;
          
          if (slot == null) {
            item.paint(g, x + pointer.x, y + pointer.y, Graphics.HCENTER | Graphics.VCENTER);
            
            renderedPoints.put(location, new Integer(1));
          } else {
            int signCount = slot.intValue();
            int graphicsVerticalOffset = verticalOffset + (signCount * (ListScreen.selectedStyle.lineHeight - 1));
            renderedPoints.remove(location);
            renderedPoints.put(location, new Integer(signCount + 1));
          }
        }
      }
    }
  }

  private void drawItemList(Graphics g, int x, int y, DestinationStore destinationList) {    
    Pointer pointer = new Pointer();
    
    for (int i = 0; i < destinationList.count(); i++) {
      RouteItem item = destinationList.getDestination(i);

      GeoPoint location = item.location;

      if (location == null) {
        // skip items without a location
      } else {
        projectTo(location, pointer);
        
        if (pointer.isInside()) {        
          item.paint(g, x + pointer.x, y + pointer.y, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
  }

  /**
   * An area message overlapping the view is drawn as an icon centred at (16,15) in a 22x20 white
   * box with a black border at (5,5), so each such message repaints the same box. A point message
   * is painted at each of its projected points that passes isInside.
   */
  private void drawMarkers(Graphics g, int x, int y, TrafficMessageList messageList) {
    int boxOffset = 5;
    int boxWidth = 22;
    int boxHeight = 20;

    Pointer pointer = new Pointer();
    
    for (int i = 0; i < messageList.size(); i++) {
      TrafficMessage marker = messageList.getMessage(i);
      
      if (marker.isAreaType()) {
        // area messages are drawn in a box in the top left corner
        if (getBounds().overlaps(marker.area)) {
          g.setColor(0xFFFFFF);
          g.fillRect(x + boxOffset, y + boxOffset, boxWidth, boxHeight);
          g.setColor(0);
          g.drawRect(x + boxOffset, y + boxOffset, boxWidth, boxHeight);
          
          marker.paint(g, x + boxOffset + boxWidth / 2, y + boxOffset + boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);          
        }
      } else {
        TypedCoord[] points = marker.points;
        
        for (int j = 0; j < points.length; j++) {
          projectTo(points[j], pointer);
          if (pointer.isInside()) {
            marker.paint(g, x + pointer.x, y + pointer.y, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
      }
    }
  }

  /**
   * The found flag carries from the static list into the dynamic one, so an area hit in the static
   * list also suppresses point hits from the dynamic list.
   */
  public boolean collectHits(TrafficMessageList staticList, TrafficMessageList dynamicList, int x, int y, Vector hits) {
    boolean found = false;
    
    if (staticList != null) {
      found = collectHitsFrom(staticList, x, y, hits, found);
    }
    if (dynamicList != null) {
      found = collectHitsFrom(dynamicList, x, y, hits, found);
    }
    
    return found;
  }
  
  private boolean collectHitsFrom(TrafficMessageList messageList, int x, int y, Vector hits, boolean found) {
    Pointer pointer = new Pointer();
    
    for (int i = 0; i < messageList.size(); i++) {
      TrafficMessage marker = messageList.getMessage(i);
      
      // A tap with 5<x<27 and 5<y<25 falls on the box drawn by drawMarkers. The first area hit
      // clears earlier hits, and after it point markers are no longer tested.
      if (marker.isAreaType()) {
        if (!getBounds().overlaps(marker.area)) {
          // area is outside the current view
        } else if (5 < x && x < 27 && 5 < y && y < 25) {
          // a hit on the area box replaces the point hits
          if (!found) {
            found = true;
            hits.removeAllElements();
          }

          hits.addElement(marker);
        }
      } else  if (!found && !hits.contains(marker)) {
        TypedCoord[] points = marker.points;
        
        for (int j = 0; j < points.length; j++) {
          projectTo(points[j], pointer);
          if (pointer.isInside() && !hits.contains(marker)) {
            int dx = pointer.x - x;
            int dy = pointer.y - y;
            // A point 5 px right and 4 px down gives 41 and counts as a hit, while 5 and 5 gives
            // 50 and does not; a marker is added at most once.
            if (dx * dx + dy * dy < 50) {
              hits.addElement(marker);
            }
          }
        }
      }
    }
    
    return found;
  }

  /**
   * Unprojects pixel corners (0,height) and (width,0) into south-west and north-east points,
   * computed on first call and kept until clear.
   */
  public BoundingBox getBounds() {
    if (bounds == null) {
      GeoPoint southWest = unproject(0, height);      
      GeoPoint northEast = unproject(width, 0);
      bounds = new BoundingBox(southWest, northEast);
    }
    return bounds;
  }
  
  public GeoPoint getCenter() {
    return new GeoPoint(centerLatitude, centerLongitude);
  }

  /**
   * Latitude is subtracted from the centre because screen y grows downward; with scaleY 1000, a
   * point 100000 units south of centre lands 10 px below the middle.
   */
  public void projectTo(GeoPoint geoPosition, Pointer result) {
    result.reset();

    long y = (long) (centerLatitude - geoPosition.latitude) * scaleY;
    long x = (long) (geoPosition.longitude - centerLongitude) * scaleX;
    
    // convert to pixels
    y /= 10000000L;
    x /= 10000000L;
    
    // convert to screen position
    int nx = (int) x + width / 2;
    int ny = (int) y + height / 2;
    
    result.setX(nx, width);
    result.setY(ny, height);
  }
  
  public GeoPoint unproject(int x, int y) {
    // Reverses projectTo with the same scales; integer division truncates, so a round trip may not
    // return the exact coordinate.
    int latitude = centerLatitude - (int) ((y - height / 2) * 10000000L / scaleY);
    int longitude = centerLongitude + (int) ((x - width / 2) * 10000000L / scaleX);
    
    return new GeoPoint(latitude, longitude);
  }
  
  public boolean isVisible(Pointer pointer) {
    return isNearCenter(pointer.x, pointer.y);
  }

  /**
   * True inside the middle 80% on each axis; with width 240, |x-120|*100/240 < 40 holds for x from
   * 25 to 215.
   */
  public boolean isNearCenter(int x, int y) {
    int percentX = 100 * Math.abs(x - width / 2) / width;
    int percentY = 100 * Math.abs(y - height / 2) / height;
    return percentX < 40 && percentY < 40;
  }
  
  public int distanceSquaredTo(int x, int y, GeoPoint point) {
    int nx = (int) ((long) (point.longitude - centerLongitude) * scaleX / 10000000L) + width / 2;
    int ny = (int) ((long) (centerLatitude - point.latitude) * scaleY / 10000000L) + height / 2;
    
    // Points outside 0..width or 0..height, bounds included, return 100000 instead of a distance.
    if (nx < 0 || nx > width || ny < 0 || ny > height) {
      return 100000;
    } else {
      return (x - nx) * (x - nx) + (y - ny) * (y - ny);
    }
  }
  
  /**
   * The layer hashes are kept, so after clear, render redraws only when some layer hash differs
   * from the last drawn one.
   */
  public void clear() {
    buffer = null;
    image = null;
    bounds = null;
    overlay = null;
  }

  // map image data
  
  public Image image = null;
  public int scaleY = 0;
  public int scaleX = 0;
  public int width = 0;
  public int height = 0;
  public boolean nightMode = false;
  public boolean transparent = false;
  public TrafficMessageList overlay = null;
  
  // internal rendering data
  
  private Image buffer = null;
  private int centerLatitude = 0;
  private int centerLongitude = 0;
  private BoundingBox bounds = null;

  // contents change detector hashes
  
  private int cachedRouteHash = 0;
  private int cachedItemGroupHash = 0;
  private int cachedItemListHash = 0;
  private int cachedOverlayGroupHash = 0;
  private int cachedMarkerHash = 0;
  
}
