/*
 * Projects geographic points onto a fixed-size image centred on a reference point, and draws a
 * route polyline, place icons and markers over a copy of a base image. setBaseImage must be called
 * before redraw, because it sets width, height and the base copy that every rebuild starts from.
 * redraw rebuilds the buffer only when one of the four inputs has a hashCode different from the
 * one recorded at the last rebuild. toScreen and toGeo are inverse linear mappings around the
 * image centre with 10,000,000 as the divisor. pickMarkers hit-tests using the same projection the
 * drawing uses.
 */
package se.pridatra.lp.util;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;

public class MapRenderer {
	/**
	 * Holds the unmarked copy that each rebuild starts from; bufferData aliases it until the first
	 * rebuild replaces bufferData with a fresh image.
	 */
	private Image baseImageData = null;
	private int refLat = 0;
	private int refLon = 0;
	/**
	 * Computed lazily by getBounds and reset only by clearCache.
	 */
	private Bounds cachedBounds = null;
	private int lastRouteHash = 0;
	private int lastStreetsHash = 0;
	private int lastPlacesHash = 0;
	private int lastMarkersHash = 0;
	public Image bufferData = null;
	public int zoom = 0;
	public int lonScale = 0;
	public int width = 0;
	public int height = 0;
	public boolean showLabels = false;
	public boolean force = false;
	
	public MapRenderer(GeoPoint p, int newZoom, boolean newShowLabels) {
		this.refLat = p.lat;
		this.refLon = p.lon;
		this.zoom = newZoom;
		// horizontal scale shrinks with the cosine of the reference latitude
		this.lonScale = (newZoom * Utils.cosine(refLat)) / 127;
		this.showLabels = newShowLabels;
	}

	/**
	 * The source is copied into an image from createImage(width, height), which is mutable,
	 * because getGraphics can draw only on mutable images.
	 */
	public void setBaseImage(boolean force, Image image) {
		this.force = force;
		width = image.getWidth();
		height = image.getHeight();
		bufferData = Image.createImage(width, height);
		baseImageData = bufferData;
		bufferData.getGraphics().drawImage(image, 0, 0, 0);
	}
	
	public void redraw(Route route, int routeColor, PoiList streets, PoiList places, TimedCache markers) {
		int routeHash = (route == null ? 0 : route.hashCode());
		int streetsHash = (streets == null ? 0 : streets.hashCode());
		int placesHash = (places == null ? 0 : places.hashCode());
		int markersHash = (markers == null ? 0 : markers.hashCode());
		
		if (routeHash != lastRouteHash || streetsHash != lastStreetsHash || 
			placesHash != lastPlacesHash || markersHash != lastMarkersHash) {
		
			// A fresh image per rebuild keeps the base copy unmarked. Layers are drawn as route,
			// streets, places, markers, so later layers cover earlier ones.
			bufferData = Image.createImage(width, height);
			Graphics graphics = bufferData.getGraphics();
			graphics.drawImage(baseImageData, 0, 0, 0);
			if (route != null) {
				drawRoute(graphics, route, routeColor);		
			}
			lastRouteHash = routeHash;
			if (streets != null) {
				drawPlaceLabels(graphics, streets);		
			}
			lastStreetsHash = streetsHash;
			if (places != null) {
				drawPlaceLabels(graphics, places);		
			}
			lastPlacesHash = placesHash;
			if (markers != null) {
				drawMarkers(graphics, markers);		
			}
			lastMarkersHash = markersHash;
		}
	}
	
	/**
	 * Projects node 0 and then each following node, drawing a segment only when differsFrom holds,
	 * that is when the ends are not both past the same edge and not on the same pixel. The two
	 * ScreenPoint objects swap roles after each step so nothing is allocated per node. Returns
	 * whether any segment was drawn; the route needs at least one node, since node 0 is read
	 * unconditionally.
	 */
	private boolean drawRoute(Graphics graphics, Route route, int color) {
		graphics.setColor(color);
		ScreenPoint current = new ScreenPoint();
		ScreenPoint previous = new ScreenPoint();
		boolean visible = false;
		
		toScreen(route.getNode(0), previous);
		for (int i = 1; i < route.getNodeCount(); i++) {
			toScreen(route.getNode(i), current);
			if (current.differsFrom(previous)) {
				Utils.drawLine(graphics, current.x, current.y, previous.x, previous.y);				
				visible = true;
			}
			ScreenPoint tmp = current;
			current = previous;
			previous = tmp;				
		}
		return visible;
	}

	/**
	 * Draws an icon only for the first visible entry at a given location object. Later entries at
	 * the same key only raise the count stored for it, so three entries at one spot give one icon
	 * and a count of 3.
	 */
	private void drawPlaceLabels(Graphics graphics, PoiList list) {
		ScreenPoint p = new ScreenPoint();
		Hashtable placements = new Hashtable();
		
		for (int i = 0; i < list.itemCount(); i++) {
			Constants entry = list.itemAt(i);
			GeoPoint location = entry.location;
			if (location != null) {
				toScreen(location, p);
				if (p.isVisible()) {
					Integer shift = (Integer) placements.get(location);
					int y = p.y + 8;
					if (shift == null) {
						graphics.drawImage(entry.getIcon(), p.x, p.y, Graphics.HCENTER | Graphics.VCENTER);
						placements.put(location, new Integer(1));
					}
					else {
						int lineCount = shift.intValue();
						int labelY = y + lineCount * (WidgetScreen.smallFont.height - 1);
						placements.remove(location);
						placements.put(location, new Integer(lineCount + 1));
					}
				}
			}
		}
	}

	/**
	 * An area entry is drawn as one icon centred at (16,15) inside a boxed 22x20 rectangle at
	 * (5,5), and only while its location lies inside getBounds. A point entry draws its image at
	 * each of its points that is visible.
	 */
	private void drawMarkers(Graphics graphics, TimedCache cache) {
		ScreenPoint p = new ScreenPoint();
		for (int i = 0; i < cache.size(); i++) {
			CacheEntry entry = cache.entryAt(i);
			if (entry != null) {
				Image markerData = entry.getImageData();
				if (entry.isArea()) {
					if (getBounds().contains(entry.location)) {
						// draw area marker in upper left corner
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(5, 5, 22, 20);
						graphics.setColor(0);
						graphics.drawRect(5, 5, 22, 20);
						graphics.drawImage(markerData, 16, 15, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else {
					TypedPoint[] points = entry.points;
					for (int n = 0; n < points.length; n++) {
						toScreen(points[n], p);
						if (p.isVisible()) {
							graphics.drawImage(markerData, p.x, p.y, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Areas take priority. The first area hit in the corner box clears any point pickings gathered
	 * so far, and point entries after it are skipped. A point hits when its squared distance is
	 * below 50, about 7 pixels. An entry is added once per matching point, so it can appear more
	 * than once. Returns true when an area was hit.
	 */
	public boolean pickMarkers(TimedCache cache, int x, int y, Vector pickings) {
		boolean hasAreas = false;
		ScreenPoint p = new ScreenPoint();
		for (int i = 0; i < cache.size(); i++) {
			CacheEntry entry = cache.entryAt(i);
			if (entry != null) {
				if (entry.isArea()) {
					if (getBounds().contains(entry.location)) {
						// check for area marker in upper left corner
						if (5 < x && x < 27 && 5 < y && y < 25) {
							if (! hasAreas) {
								hasAreas = true;
								pickings.removeAllElements();
							}
							pickings.addElement(entry);
						}
					}
				}
				else if (! hasAreas) {
					for (int n = 0; n < entry.points.length; n++) {
						toScreen(entry.points[n], p);
						if (p.isVisible() && ((p.x - x) * (p.x - x)) + ((p.y - y) * (p.y - y)) < 50) {
							pickings.addElement(entry);
						}
					}
				}
			}
		}
		return hasAreas;
	}

	/**
	 * The corners are taken from pixel (0, height) and pixel (width, 0) through toGeo and cached,
	 * so they stay stale if the reference or size changes without clearCache.
	 */
	public Bounds getBounds() {
		if (cachedBounds == null) {
			GeoPoint nw = toGeo(0, height);
			GeoPoint se = toGeo(width, 0);
			cachedBounds = new Bounds(nw, se);
		}
		return cachedBounds;
	}

	/**
	 * The long arithmetic keeps large products from overflowing int: a difference of 1,000,000
	 * times a zoom of 5,000 is 5e9. With lonScale 2000, a point 1,000,000 units east of the
	 * reference lands 1,000,000 * 2000 / 10,000,000 = 200 pixels right of centre. y grows as
	 * latitude falls.
	 */
	public void toScreen(GeoPoint p, ScreenPoint s) {
		s.reset();
		s.setX((int) (((long) (p.lon - refLon) * lonScale) / 10000000L) + width / 2, width);
		s.setY((int) (((long) (refLat - p.lat) * zoom) / 10000000L) + height / 2, height);
	}

	/**
	 * Divides by zoom and lonScale, so a zero zoom or a zero lonScale throws ArithmeticException.
	 */
	public GeoPoint toGeo(int x, int y) {	
		return new GeoPoint(refLat - (int) ((long) (y - height / 2) * 10000000L / zoom), 
						    refLon + (int) ((long) (x - width / 2) * 10000000L / lonScale));
	}

	public boolean isOnScreen(ScreenPoint s) {
		return isNearCenter(s.x, s.y);
	}

	/**
	 * Each offset from centre is taken as a percent of the full dimension and must be under 40.
	 * With width 200 this accepts x from 21 to 179, since 100 * 80 / 200 is 40.
	 */
	public boolean isNearCenter(int x, int y) {
		int marginX = 100 * Math.abs(x - width / 2) / width;
		int marginY = 100 * Math.abs(y - height / 2) / height;
		return marginX < 40 && marginY < 40;
	}

	/**
	 * Uses the same projection as toScreen but with inclusive edges and no flags. Off-image points
	 * return 100000, far above the pick radius used in pickMarkers.
	 */
	public int squaredDistance(int x, int y, GeoPoint p) {
		int screenX = (int) (((long) (p.lon - refLon) * lonScale) / 10000000L) + width / 2;
		int ScreenY = (int) (((long) (refLat - p.lat) * zoom) / 10000000L) + height / 2;

		if (screenX >= 0 && screenX <= width && ScreenY >= 0 && ScreenY <= height) {
			return (x - screenX) * (x - screenX) + (y - ScreenY) * (y - ScreenY);
		}
		else {
			return 100000;
		}
	}

	/**
	 * The last hash values are kept, so setBaseImage must run again before redraw, and the next
	 * redraw rebuilds only if an input hash changed.
	 */
	public void clearCache() {
		baseImageData = null;
		bufferData = null;
		cachedBounds = null;		
	}
}
