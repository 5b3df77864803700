/*
 * Keeps a map picture centred on a position and converts between geographic and screen coordinates
 * for it. setImage copies the picture into a private base image. drawOverlay repaints route, stop
 * and traffic layers onto a fresh copy of that base, but only when an overlay object's hash code
 * has changed since the last draw. The projection is linear: the coordinate difference from the
 * centre times zoom (vertical) or lonScale (horizontal), divided by 10,000,000, offset from
 * width/2 and height/2.
 */
package se.pridatra.lp.util;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.route.Route;

public class MapView {

  private Image baseImage = null;
  private int centerLat = 0, centerLon = 0;
  private BoundingBox bounds = null;
  private int routeHash = 0, firstStopHash = 0, secondStopHash = 0, markerHash = 0;

  public Image image = null;
  public int zoom = 0;
  public int lonScale = 0;
  public int width = 0, height = 0;
  public boolean northUp = false;
  public boolean ready = false;

  public MapView(GeoPoint center, int zoom, boolean northUp) {
    this.centerLat = center.latitude;
    this.centerLon = center.longitude;
    this.zoom = zoom;
    // lonScale is zoom times NavigationUtils.cosScaledDegrees of the centre latitude, over 127,
    // fixed for this view. A product below 127 yields 0, which makes toGeo throw
    // ArithmeticException.
    this.lonScale = zoom*NavigationUtils.cosScaledDegrees(centerLat)/127;
    this.northUp = northUp;
  }

  public void setImage(boolean ready, Image img) {
    this.ready = ready;
    width = img.getWidth();
    height = img.getHeight();
    // Drawing goes onto this private mutable copy, never onto the caller's image. Resetting the
    // hashes to 0 makes the next drawOverlay repaint any non-null overlay on the new base.
    image = Image.createImage(width, height);
    baseImage = image;
    routeHash = firstStopHash = secondStopHash = markerHash = 0;
    image.getGraphics().drawImage(img, 0, 0, 0);
  }

  public void drawOverlay(Route route, int trackColor, PoiGroup firstStops,
      PoiGroup secondStops, TrafficMessageList tmcMessages) {
    int rHash = route == null ? 0 : route.hashCode();
    int pfHash = firstStops == null ? 0 : firstStops.hashCode();
    int plHash = secondStops == null ? 0 : secondStops.hashCode();
    int mHash = tmcMessages == null ? 0 : tmcMessages.hashCode();
    // Any changed hash rebuilds every layer from the base, in the order route, first stops, second
    // stops, traffic markers, each over the last. An unchanged set keeps the previous image.
    if( rHash != routeHash || pfHash != firstStopHash
        || plHash != secondStopHash || mHash != markerHash ) {
      image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.drawImage(baseImage, 0, 0, 0);
      if( route != null )
        drawRouteLines(g, route, trackColor);
      routeHash = rHash;
      if( firstStops != null )
        drawStops(g, firstStops);
      firstStopHash = pfHash;
      if( secondStops != null )
        drawStops(g, secondStops);
      secondStopHash = plHash;
      if( tmcMessages != null )
        drawMarkers(g, tmcMessages);
      markerHash = mHash;
    }
  }

  /**
   * scr2 holds the previous node's screen point, and the two buffers swap after each step, so each
   * segment joins node i-1 to node i. Segments whose ends do not differ are skipped. The return
   * value tells whether any segment was drawn.
   */
  private boolean drawRouteLines(Graphics g, Route route, int color) {
    g.setColor(color);
    boolean hasLines = false;
    Pointer scr1 = new Pointer(), scr2 = new Pointer();
    int numLinks = route.getNodeCount();
    toScreen(route.getNode(0), scr2);
    for( int i = 1; i < numLinks; i++ ) {
      toScreen(route.getNode(i), scr1);
      if( scr1.differsFrom(scr2) ) {
        NavigationUtils.drawThickLine(g, scr1.x, scr1.y, scr2.x, scr2.y);
        hasLines = true;
      }
      Pointer tmp = scr1;
      scr1 = scr2;
      scr2 = tmp;
    }
    return hasLines;
  }

  private void drawStops(Graphics g, PoiGroup list) {
    Pointer scrpt = new Pointer();
    // Counts items per GeoPoint key. Only the first item at a position is painted; later items
    // with the same key only raise the stored count.
    Hashtable duplicates = new Hashtable();
    for( int i = 0; i < list.size(); i++ ) {
      RouteItem pkt = list.getItem(i);
      GeoPoint pos = pkt.location;
      if( pos != null ) {
        toScreen(pos, scrpt);
        if( scrpt.isInside() ) {
          Integer occurrance = (Integer)duplicates.get(pos);
          int yAdjust = occurrance != null
              ? occurrance.intValue()*(ListScreen.selectedStyle.lineHeight-1) : 0;
          if( occurrance == null ) {
            pkt.paint(g, scrpt.x, scrpt.y, Graphics.VCENTER|Graphics.HCENTER);
            duplicates.put(pos, new Integer(1));
          }
          else {
            duplicates.remove(pos);
            duplicates.put(pos, new Integer(occurrance.intValue()+1));
          }
        }
      }
    }
  }

  private void drawMarkers(Graphics g, TrafficMessageList tmcMessages) {
    Pointer scrpt = new Pointer();
    for( int i = 0; i < tmcMessages.size(); i++ ) {
      TrafficMessage msg = tmcMessages.getMessage(i);
      if( msg != null ) {
        // An area message overlapping the map bounds is drawn as an icon in a fixed 22x20 box at
        // (5,5), centred at (16,15). A point message is painted at each of its points that
        // projects inside the screen.
        if( msg.isAreaType() ) {
          if( getBounds().overlaps(msg.area) ) {
            g.setColor(0xFFFFFF);
            g.fillRect(5, 5, 22, 20);
            g.setColor(0);
            g.drawRect(5, 5, 22, 20);
            msg.paint(g, 16, 15, Graphics.VCENTER|Graphics.HCENTER);
          }
        }
        else {
          TypedCoord[] locations = msg.points;
          for( int j = 0; j < locations.length; j++ ) {
            toScreen(locations[j], scrpt);
            if( scrpt.isInside() )
              msg.paint(g, scrpt.x, scrpt.y, Graphics.VCENTER|Graphics.HCENTER);
          }
        }
      }
    }
  }

  /**
   * A tap inside the area box (5<px<27, 5<py<25) hits every area message overlapping the map. The
   * first such hit clears earlier hits, and after it point messages are no longer checked. A point
   * message hits when one of its points is within squared distance 50 (about 7 pixels). Only area
   * hits make the result true.
   */
  public boolean findMarkersAt(TrafficMessageList tmcMessages, int px, int py, Vector hits) {
    boolean hasHits = false;
    Pointer scrpt = new Pointer();
    for( int i = 0; i < tmcMessages.size(); i++ ) {
      TrafficMessage msg = tmcMessages.getMessage(i);
      if( msg != null ) {
        if( msg.isAreaType() ) {
          if( getBounds().overlaps(msg.area) && 5 < px && px < 27 && 5 < py && py < 25 ) {
            if( !hasHits ) {
              hasHits = true;
              hits.removeAllElements();
            }
            hits.addElement(msg);
          }
        }
        else {
          if( !hasHits ) {
            TypedCoord[] locations = msg.points;
            for( int j = 0; j < locations.length; j++ ) {
              toScreen(locations[j], scrpt);
              if( scrpt.isInside() ) {
                int dSq = (scrpt.x-px)*(scrpt.x-px)+(scrpt.y-py)*(scrpt.y-py);
                if( dSq < 50 )
                  hits.addElement(msg);
              }
            }
          }
        }
      }
    }
    return hasHits;
  }

  public GeoPoint getCenter() {
    return new GeoPoint(centerLat, centerLon);
  }

  public BoundingBox getBounds() {
    // Computed on first use from the corners (0,height) and (width,0), then cached until release.
    if( bounds == null ) {
      GeoPoint bl = toGeo(0, height);
      GeoPoint tr = toGeo(width, 0);
      bounds = new BoundingBox(bl, tr);
    }
    return bounds;
  }

  public void toScreen(GeoPoint geo, Pointer screen) {
    screen.reset();
    // Example: with lonScale 2000, a point 50,000 units east of centre lands 50000*2000/10,000,000
    // = 10 pixels right of width/2. Latitude is subtracted the other way round because screen y
    // grows downward.
    screen.setX((int)((geo.longitude-centerLon)*(long)lonScale/10000000L)+(width/2), width);
    screen.setY((int)((centerLat-geo.latitude)*(long)zoom/10000000L)+(height/2), height);
  }

  public GeoPoint toGeo(int x, int y) {
    // Inverse of toScreen, truncated by integer division. A zoom or lonScale of 0 throws
    // ArithmeticException.
    int latitude = centerLat-(int)((y-height/2)*10000000L/zoom);
    int longitude = centerLon+(int)((x-width/2)*10000000L/lonScale);
    return new GeoPoint(latitude, longitude);
  }

  public boolean containsPoint(Pointer pt) {
    return isNearCenter(pt.x, pt.y);
  }

  public boolean isNearCenter(int px, int py) {
    // True when the point is less than 40% of the width and of the height from the centre, e.g.
    // width 240 and px 200 give 100*80/240 = 33.
    int dPct1 = 100*Math.abs(px-width/2)/width;
    int dPct2 = 100*Math.abs(py-height/2)/height;
    return dPct1 < 40 && dPct2 < 40;
  }

  public int distanceSqTo(int px, int py, GeoPoint geo) {
    int x = (int)((geo.longitude-centerLon)*(long)lonScale/10000000L)+(width/2);
    int y = (int)((centerLat-geo.latitude)*(long)zoom/10000000L)+(height/2);
    // Uses the toScreen projection with inclusive edges. Off-screen points return 100000 so they
    // rank as far away.
    if( 0 <= x && x <= width && 0 <= y && y <= height )
      return (x-px)*(x-px)+(y-py)*(y-py);
    return 100000;
  }

  public void release() {
    baseImage = null;
    image = null;
    bounds = null;
  }
}
