/*
 * Displays a server-rendered map image under the top bar, with a cursor, the selected entry's
 * bubble, route points and the GPS arrow, and turns keys and soft-key commands into map actions.
 * Map changes go through fetchMap. It only moves the cursor when the target is already visible at
 * the same zoom; otherwise it starts a map request whose result arrives in onResult and replaces
 * map. Each paint also calls checkRouteRequest, which reuses or throttles traffic data. Pushing
 * the cursor past an edge, stepping the zoom, or car tracking near an edge all end in a new fetch.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.NavigationState;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Bounds;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TimedCache;
import se.pridatra.lp.util.Utils;

public class MapScreen extends BaseScreen implements CommandListener2 {

	/**
	 * Of these modes only MODE_ROUTE is tested, in paint, where it keeps routeList in step with
	 * the navigation route.
	 */
	private static final byte MODE_STANDARD = 0;
	private static final byte MODE_SELECT = 1;
	private static final byte MODE_ROUTE_LIST = 2;
	private static final byte MODE_ROUTE = 3;
	
	/** Current screen mode, see MODE_XXX constants */
	private byte mode = MODE_STANDARD;

	/** The currently displayed map */
	private MapRenderer map = null;
	
	/** Position of cursor on the displayed map */
	private int cursorX = width / 2;
	/**
	 * Field initialisers run after the superclass constructor, so these use whatever size it set;
	 * onResult recentres the cursor on each new map.
	 */
	private int cursorY = height / 2;
	
	/** Current selected point of interest */
	private Constants selectedEntry = null;
	
	/** Cursor step, grows while a key is held down */
	private int stepSize = 1;

	/** Displayed POI list */
	private PoiList routeList = null;
	
	/** Map height without softbar */
	private int mapHeight = 0;
	
	/** True while showing POI on map */
	private boolean showPoi = true;
	
	/** True while tracking car position on map */
	private boolean carTracking = false;

	/** Custom coordinate search screen */
	private CoordinateSearchForm poiScreen = null;
	
	/** Cleared once a key is held down */
	private boolean autoCenter = true;
	
	/** Traffic messages for roads on the map */
	private TimedCache cachedRoute = null;
	
	/** Time when last request for traffic was executed */
	private long lastRequestTime = 0;

	/** Time when user last interacted with the map */
	private long lastInteractionTime = 0;
	
	/** Used temporarily in object recycling */
	private ScreenPoint scratchPoint = new ScreenPoint();
	/**
	 * scratchPoint serves fetchMap and scratchPoint2 serves paint. A fetch started inside paint
	 * while car tracking therefore does not overwrite the point paint is reading.
	 */
	private ScreenPoint scratchPoint2 = new ScreenPoint();
	
	public MapScreen(MainCanvas display) {
		super(display, 3, 4);
		title = "Visa karta";
		// Commands 6 and 7 form a hide/show POI toggle with only one enabled at a time; 7 starts
		// disabled because showPoi starts true. Each id is a code that onCommand switches on.
		commands = new Command2[8];
		commands[0] = Command2.create("Välj", (short) 22, 1, true, 4);
		commands[1] = Command2.create("Zoom", (short) 21, 2);
		commands[2] = Command2.create("Trafikinst.", (short) 41, 3);
		commands[3] = Command2.create("Visa nuv. pos.", (short) 303, 3);
		commands[4] = Command2.create("Bilföljning på", (short) 70, 3);
		commands[5] = Command2.create("Sök position", (short) 48, 3);
		commands[6] = Command2.create("Göm POI", (short) 304, 3);
		commands[7] = Command2.create("Visa POI", (short) 305, 3);
		commands[7].enabled = false;
	}
	
	@Override
	public void layout() {
		// 15 pixels are left for the top bar that MainCanvas paints, and all map drawing below is
		// offset by that amount.
		mapHeight = height - 15;
	}
	
	@Override
	public void onShow() {
		setCarTracking(false);
		updatePoiCommands();
		lastInteractionTime = System.currentTimeMillis();
	}
	
	private void updatePoiCommands() {
		// The POI toggle is offered only when there is a route list or an active navigation route
		// to show.
		if(routeList != null || NavigationState.activeRoute != null) {
			commands[6].enabled = showPoi;
			commands[7].enabled = !showPoi;
		} else {
			commands[6].enabled = false;
			commands[7].enabled = false;
		}
	}
	
	public int getZoom() {
		// Without a map the zoom defaults to ZOOM_LEVELS[4].
		return map != null ? map.zoom : ZoomScreen.ZOOM_LEVELS[4];
	}
	
	/**
	 * Removes a selected POI if it's the currently selected one.
	 */
	public void deselectEntry(Constants entry) {
		if(selectedEntry == entry) {
			selectedEntry = null;
		}
	}
	
	/**
	 * Selects specified point so that it is highlighted on the map.
	 * If center is true, it will be also be positioned in the middle
	 * of the map.
	 */
	public void selectEntry(Constants entry, boolean center) {
		selectedEntry = entry;
		mode = MODE_SELECT;
		if(center) {
			// Screen 4 is this map screen, the one CoordinateSearchForm casts to MapScreen.
			Lightpilot.showScreen(4);
			fetchMap(entry.geoPoint, getZoom());
		}
	}
	
	/**
	 * Draws path for route on map.
	 */
	public void showRoute(Route route) {
		selectedEntry = route.owner;
		routeList = route.data;
		mode = MODE_ROUTE;
		Lightpilot.showScreen(4);
		// A route with its own guide map is shown directly. Otherwise a map fitting the route's
		// bounds is requested, with the route passed along in the request.
		if(route.guide == null) {
			Bounds bounds = route.bounds;
			Lightpilot.startRequest(
				"Hämtar karta",
				ServerRequest.mapRequest(
					bounds.getCenter(),
					bounds.zoomFor(width, mapHeight, 20, ZoomScreen.ZOOM_LEVELS[5]),
					Settings.showSignposts,
					width,
					mapHeight,
					route,
					this
				)
			);
		} else {
			map = route.guide;
			setPaintState(false);
		}
	}
	
	/**
	 * Draws all points in the specified route on the map
	 */
	public void showRouteList(PoiList route) {
		routeList = route;
		Lightpilot.showScreen(4);
		mode = MODE_ROUTE_LIST;
		Bounds bounds = route.getBounds();
		fetchMap(
			bounds.getCenter(), 
			bounds.zoomFor(width, height, 20, ZoomScreen.ZOOM_LEVELS[5])
		);
	}
	
	/**
	 * Shows location on the map.
	 */
	public void showLocation(Bounds bounds, Constants entry) {
		Lightpilot.showScreen(4);
		mode = MODE_SELECT;
		selectedEntry = entry;
		fetchMap(
			bounds.getCenter(), 
			bounds.zoomFor(width, height, 20, ZoomScreen.ZOOM_LEVELS[5])
		);
	}
	
	public void onResult(int requestType, Object result) {
		// Type 0 delivers a new map.
		if(requestType == 0) {
			active = false;
			lastInteractionTime = System.currentTimeMillis();
			if(map != null) {
				Route activeRoute = Lightpilot.navigation.getRoute();
				// The old map's cache is cleared unless it is the active route's guide map, which
				// the route still references.
				if(activeRoute == null || activeRoute.guide != map) {
					map.clearCache();
					map = null;
				}
			}
			map = (MapRenderer) result;
			cursorX = width / 2;
			cursorY = mapHeight / 2;
			Lightpilot.back();
		} else if(requestType == 2) {
			Lightpilot.back();
		} else {
			// Any other type is traffic data. Resetting lastRequestTime lets checkRouteRequest ask
			// again at once if this cache does not fit the map.
			lastRequestTime = 0;
			cachedRoute = (TimedCache) result;
		}
		setPaintState(false);
	}
	
	public void onError(int requestType, int errorCode, Object details) {
		Lightpilot.showError(errorCode, details);
		carTracking = false;
		// With no map at all there is nothing to show, so the screen closes.
		if(map == null) {
			Lightpilot.closeScreen();
		} else {
			// Pulls a cursor that onKey pushed past an edge back 5 pixels inside, because the
			// fetch that should have replaced the map failed; for example, cursorX -3 becomes 5.
			if(cursorX < 0) {
				cursorX = 5;
			} else if(cursorX > width) {
				cursorX = width - 5;
			}
			if(cursorY < 0) {
				cursorY = 5;
			} else if(cursorY > mapHeight) {
				cursorY = mapHeight - 5;
			}
		}
	}
	
	/**
	 * Sets the zoom level of the map.
	 */
	public void setZoom(int zoom) {
		// Needs a map, because the cursor position is converted through it. As the zoom differs,
		// fetchMap always requests a new map here.
		if(getZoom() != zoom) {
			setCarTracking(false);
			fetchMap(map.toGeo(cursorX, cursorY), zoom);
		}
	}
	
	/**
	 * Returns the base map or null, if no map has been downloaded
	 */
	public MapRenderer getMap() {
		return map;
	}
	
	public void resetMode() {
		mode = MODE_STANDARD;
		// Recentres on the GPS position at the current zoom.
		fetchMap(Lightpilot.gps.compass, getZoom());
	}
	
	/**
	 * Downloads a new map of the area around the specified position and zoom level.
	 * If the cursor is visible on this map already, it will only move the cursor.
	 */
	private void fetchMap(GeoPoint point, int zoom) {
		if(map != null) {
			// scratchPoint receives the point's screen position and is read only when a map
			// exists.
			map.toScreen(point, scratchPoint);
		}
		// Same zoom and already visible: only the cursor moves, with no download.
		if(map != null && getZoom() == zoom && map.isOnScreen(scratchPoint)) {
			cursorX = scratchPoint.x;
			cursorY = scratchPoint.y;
		} else {
			Lightpilot.startRequest(
				"Hämtar karta",
				ServerRequest.mapRequest(
					point, 
					zoom, 
					Settings.showSignposts,
					width, 
					mapHeight,
					null,
					this
				)
			);
		}
	}
	
	public TimedCache checkRouteRequest() {
		// Traffic is handled only when the map owns its buffer and a non-zero traffic
		// configuration is set; otherwise the cache is dropped.
		if(map.ownsBuffer && Settings.configCode != 0) {
			Bounds mapBounds = map.getBounds();
			// The cache is reused when its area contains the map bounds, it passes the flag filter
			// and it is still fresh.
			if(cachedRoute != null && cachedRoute.getOwner().contains(mapBounds) && cachedRoute.filterByFlags(Settings.configCode) && cachedRoute.isFresh()) {
				return cachedRoute;
			}
			long now = System.currentTimeMillis();
			boolean longInactivity = now - lastInteractionTime > 300000L;
			// No new request is made within TimedCache.MINUTE_MS of the previous one, or after 5
			// minutes (300000 ms) without interaction. For example, a request made 30 s ago makes
			// this return null.
			if((lastRequestTime != 0 && now - lastRequestTime <= TimedCache.MINUTE_MS) || longInactivity) {
				return null;
			}
			TimedCache request = new TimedCache(mapBounds, Settings.configCode);
			// The result arrives through onResult; until then callers get null.
			lastRequestTime = now;
			ServerRequest.trafficRequest(request, this);
			return null;
		}
		cachedRoute = null;
		return null;
	}
	
	public void paint(Graphics g) {
		if(map != null) {
			Route route = Lightpilot.navigation.getRoute();
			if(mode == MODE_ROUTE && route != null) {
				routeList = route.data;
			}
			
			// Re-syncs the POI toggle when a route list has appeared or vanished since the
			// commands were last set.
			if((NavigationState.activeRoute != null || routeList != null) != 
				(commands[6].enabled || commands[7].enabled)) 
			{
				updatePoiCommands();
				display.updateCommands();
			}
			
			// The return value is not used here; paint draws whatever cachedRoute holds.
			checkRouteRequest();
			
			map.redraw(
				route, 
				Skin.colors[69], 
				showPoi ? routeList : null, 
				showPoi ? NavigationState.activeRoute : null,
				cachedRoute
			);
			// The clip keeps map drawing below the top bar. It is widened again after the cursor
			// is drawn, before super.paint.
			g.setClip(0, 15, width, mapHeight);
			g.drawImage(map.buffer, 0, 15, 0);

			// Draw current point of interest in map
			if(selectedEntry != null) {
				map.toScreen(selectedEntry.geoPoint, scratchPoint2);
				if(scratchPoint2.isVisible()) {
					
					// Draw bubble for selected POI
					g.drawImage(selectedEntry.getIcon(), scratchPoint2.x, 15 + scratchPoint2.y, Graphics.VCENTER | Graphics.HCENTER);
					WidgetScreen.bubbleFont.drawBubble(g, selectedEntry.getTitle(), false, scratchPoint2.x + 9, (15 + scratchPoint2.y) + 8, 75, 76);
				}
			}

			// Draw bearing arrow showing current location and heading
			Compass loc = Lightpilot.gps.compass;
			map.toScreen(loc, scratchPoint2);
			if(scratchPoint2.isVisible()) {
				Utils.drawBearingArrow(
					g, 
					5, 
					loc.bearing, 
					scratchPoint2.x, 
					15 + scratchPoint2.y
				);
			}
			
			// Scroll map if needed when car tracking
			if(carTracking && (!(Lightpilot.activeScreen instanceof ForwardingScreen) && (scratchPoint2.x < 20 || scratchPoint2.x > width - 20 || scratchPoint2.y < 20 || scratchPoint2.y > mapHeight - 20))) {
				// Normalises the bearing to 0–359; for example, -30 becomes 330.
				int b = loc.bearing < 0 ? 360 + loc.bearing : loc.bearing;
				int latitude = loc.latitude;
				int longitude = loc.longitude;
				// Each offset is half the map size minus 30 pixels, converted into coordinate
				// units by the zoom or longitude scale; for example, mapHeight 305 gives (152 −
				// 30) × 10,000,000 / zoom.
				int yOff = (int) ((long) (mapHeight / 2 - 30) * 10000000L / map.zoom);
				int xOff = (int) ((long) (width / 2 - 30) * 10000000L / map.lonScale);
				// Bearings within 15 degrees of 0, 90, 180 and 270 shift one coordinate, and the
				// 60-degree sectors between them shift both. For example, 330 falls in 285–345,
				// which adds xOff to longitude and subtracts yOff from latitude.
				if(b < 15 || b > 345) {
					longitude += xOff;
				} else if(b >= 15 && b <= 75) {
					longitude += xOff;
					latitude += yOff;
				} else if(b > 75 && b < 105) {
					latitude += yOff;
				} else if(b >= 105 && b <= 165) {
					longitude -= xOff;
					latitude += yOff;
				} else if(b > 165 && b < 195) {
					longitude -= xOff;
				} else if(b >= 195 && b <= 255) {
					longitude -= xOff;
					latitude -= yOff;
				} else if(b > 255 && b < 285) {
					latitude -= yOff;
				} else if(b >= 285 && b <= 345) {
					longitude += xOff;
					latitude -= yOff;
				}
				// With the zoom unchanged, fetchMap only moves the cursor if the shifted point is
				// already visible.
				fetchMap(new GeoPoint(latitude, longitude), map.zoom);
			}

			// Draw "car tracking is active" indicator
			if(carTracking) {
				// Indicator box of 22 by 20 pixels, 5 pixels in from the right edge.
				int x = width - 22 - 5;
				int y = 20;
				g.setColor(0xFFFFFF);
				g.fillRect(x, y, 22, 20);
				g.setColor(0x000000);
				g.drawRect(x, y, 22, 20);
				g.drawImage(
					Utils.loadImage("/pic/progressCar.png"), 
					x + 11, 
					y + 10, 
					Graphics.VCENTER | Graphics.HCENTER
				);
			}
			
			// Draw cursor
			g.setColor(0xFFFFFF);
			// The cursor is a white plus 10 pixels across with a thinner coloured plus inside it,
			// offset by the top bar.
			g.fillRect(cursorX - 2, 15 + cursorY - 5, 4, 10);
			g.fillRect(cursorX - 5, 15 + cursorY - 2, 10, 4);
			g.setColor(Skin.colors[80]);
			g.fillRect(cursorX - 1, 15 + cursorY - 4, 2, 8);
			g.fillRect(cursorX - 4, 15 + cursorY - 1, 8, 2);

			g.setClip(0, 0, 1000, 1000);
		}
		super.paint(g);
	}
	
	private void setCarTracking(boolean track) {
		carTracking = track;
		// The command object is recreated rather than relabelled, then the soft keys are rebuilt
		// so the new label appears.
		commands[4] = Command2.create(
			track ? "Bilföljning av" : "Bilföljning på", 
			(short) 70, 
			2
		);
		display.updateCommands();
		setPaintState(false);
	}
	
	public boolean onKey(int action, boolean repeated) {
		if(repeated) {
			autoCenter = false;
		}
		// Held keys accelerate with steps of 1, 2, 3 and so on; a press plus three repeats moves
		// the cursor 10 pixels.
		stepSize = repeated ? stepSize + 1 : 1;
		lastInteractionTime = System.currentTimeMillis();
		switch(action) {
		case Canvas.UP:
			cursorY -= stepSize;
			break;
		case Canvas.DOWN:
			cursorY += stepSize;
			break;
		case Canvas.LEFT:
			cursorX -= stepSize;
			break;
		case Canvas.RIGHT:
			cursorX += stepSize;
			break;
		// Number keys are shortcuts for command ids; they return false at once and skip the edge
		// check.
		case Canvas.KEY_NUM6:
			onCommand((short) 70);
			return false;
		case Canvas.KEY_NUM0:
			onCommand((short) 303);
			return false;
		case Canvas.KEY_NUM2:
			onCommand((short) 21);
			return false;
		case Canvas.KEY_NUM1:
			onCommand((short) 63);
			return false;
		case Canvas.KEY_NUM3:
			onCommand((short) 64);
			return false;
		case Canvas.KEY_NUM5:
			onCommand((short) 403);
			return false;
		case Canvas.KEY_NUM8:
			onCommand((short) 0);
			return false;
		case Canvas.FIRE:
			onCommand((short) 22);
			return true;
		default:
			return true;
		}
		
		// Reaching an edge recentres the map on the cursor through command 301; stepSize 0 makes
		// the next repeat step 1.
		if(cursorY <= 0 || cursorY >= mapHeight || cursorX <= 0 || cursorX >= width) {
			// Outside map so scroll map only
			stepSize = 0;
			onCommand((short) 301);
			return false;
		} else {
			// Inside map, repaint cursor only
			setPaintState(false);
			((Canvas) display).serviceRepaints();
		}
		return true;
	}
	
	public void onCommand(short id) {
		// With no map, only id 0, close, is honoured.
		if(map == null) {
			if(id == 0) {
				Lightpilot.closeScreen();
			}
			return;
		}

		// The cursor's geographic position, used by 301 and by the select fallback.
		GeoPoint cursor = map.toGeo(cursorX, cursorY);
		switch(id) {
		case 0:
			Lightpilot.closeScreen();
			break;
		case 303:
			fetchMap(Lightpilot.gps.compass, getZoom());
			break;
		case 70:
			setCarTracking(!carTracking);
			break;
		case 304:
			commands[6].enabled = false;
			commands[7].enabled = true;
			showPoi = false;
			display.updateCommands();
			setPaintState(false);
			break;
		case 305:
			commands[6].enabled = true;
			commands[7].enabled = false;
			showPoi = true;
			display.updateCommands();
			setPaintState(false);
			break;
		case 22:
			Vector matchingEntries = findNearbyEntries(cursorX, cursorY);
			// If nothing is near the cursor, a map-position entry at the cursor is offered, so the
			// list is never empty.
			if(matchingEntries.size() == 0) {
				matchingEntries.addElement(new Constants("Kartposition", null, cursor));
			}
			EntryListScreen.show(matchingEntries);
			break;
		case 63:
			// Steps one level down: the first level the zoom does not exceed decides, and the
			// level before it is chosen. For example, a zoom above ZOOM_LEVELS[2] and up to
			// ZOOM_LEVELS[3] becomes ZOOM_LEVELS[2]. At or below ZOOM_LEVELS[0] nothing happens.
			int zoom = getZoom();
			if(zoom <= ZoomScreen.ZOOM_LEVELS[0]) {
				break;
			}
			if(zoom <= ZoomScreen.ZOOM_LEVELS[1]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[0]);
			} else if(zoom <= ZoomScreen.ZOOM_LEVELS[2]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[1]);
			} else if(zoom <= ZoomScreen.ZOOM_LEVELS[3]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[2]);
			} else if(zoom <= ZoomScreen.ZOOM_LEVELS[4]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[3]);
			} else if(zoom <= ZoomScreen.ZOOM_LEVELS[5]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[4]);
			} else if(zoom <= ZoomScreen.ZOOM_LEVELS[6]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[5]);
			} else {
				setZoom(ZoomScreen.ZOOM_LEVELS[6]);
			}
			break;
		case 64:
			// Mirror of 63: at or above ZOOM_LEVELS[6] nothing happens; otherwise the zoom moves
			// to the next level up.
			zoom = getZoom();
			if(zoom >= ZoomScreen.ZOOM_LEVELS[6]) {
				break;
			}
			if(zoom >= ZoomScreen.ZOOM_LEVELS[5]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[6]);
			} else if(zoom >= ZoomScreen.ZOOM_LEVELS[4]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[5]);
			} else if(zoom >= ZoomScreen.ZOOM_LEVELS[3]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[4]);
			} else if(zoom >= ZoomScreen.ZOOM_LEVELS[2]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[3]);
			} else if(zoom >= ZoomScreen.ZOOM_LEVELS[1]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[2]);
			} else if(zoom >= ZoomScreen.ZOOM_LEVELS[0]) {
				setZoom(ZoomScreen.ZOOM_LEVELS[1]);
			} else {
				setZoom(ZoomScreen.ZOOM_LEVELS[0]);
			}
			break;
		case 301:
			setCarTracking(false);
			fetchMap(cursor, getZoom());
			break;
		case 48:
			// Created once and reused, so typed coordinates remain between visits.
			if(poiScreen == null) {
				poiScreen = new CoordinateSearchForm(width);
			}
			Lightpilot.setScreen(poiScreen);
			break;
		case 21:
			Lightpilot.setScreen(new ZoomScreen(getZoom()));
			break;
		case 41:
			lastInteractionTime = System.currentTimeMillis();
			Lightpilot.setScreen(new TrafficSettingsForm());
			break;
		case 403:
			NavigationState ns = Lightpilot.navigation;
			if(ns != null) {
				// Only navigation statuses other than 0 and 1 lead to showing the route.
				if(ns.getStatus() != 0 && ns.getStatus() != 1) {
					showRoute(ns.getRoute());
				}
			}
			break;
		}
	}
	
	private Vector findNearbyEntries(int x, int y) {
		Vector matchingEntries = new Vector();
		// When traffic markers are picked at the cursor, only those are returned. Otherwise POIs,
		// the selected entry and the GPS position are checked.
		if(cachedRoute == null || !map.pickMarkers(cachedRoute, x, y, matchingEntries)) {
			if(routeList != null && showPoi) {
				for(int i = 0; i < routeList.itemCount(); i++) {
					Constants entry = routeList.itemAt(i);
					GeoPoint point = entry.geoPoint;
					// 35 is a squared distance: a distance of 5 (25) matches and 6 (36) does not.
					if(point != null && map.squaredDistance(x, y, point) < 35) {
						matchingEntries.addElement(entry);
					}
				}
			}
			PoiList activeRoute = NavigationState.activeRoute;
			if(activeRoute != null && showPoi) {
				for(int i = 0; i < activeRoute.itemCount(); i++) {
					Constants entry = activeRoute.itemAt(i);
					GeoPoint point = entry.geoPoint;
					// Entries already taken from routeList are not added twice.
					if(point != null && map.squaredDistance(x, y, point) < 35 && !matchingEntries.contains(entry)) {
						matchingEntries.addElement(entry);
					}
				}
			}
			// The selected entry is added unless it is a PoiItem already in the list while a route
			// list is shown.
			if(selectedEntry != null && map.squaredDistance(x, y, selectedEntry.geoPoint) < 35 && (!(selectedEntry instanceof PoiItem) || routeList == null || !matchingEntries.contains(selectedEntry))) {
				matchingEntries.addElement(selectedEntry);
			}
			Compass loc = Lightpilot.gps.compass;
			if(map.squaredDistance(x, y, loc) < 35) {
				// The current GPS position is offered as an extra pseudo-entry.
				matchingEntries.addElement(new Constants("Nuvarande position", null, loc));
			}
		}
		return matchingEntries;
	}
}
