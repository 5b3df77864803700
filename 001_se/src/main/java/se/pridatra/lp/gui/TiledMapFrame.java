/*
 * Shows a scrollable, zoomable slippy map built from square image tiles that a ServerRequest or
 * the hybrid TileLoader supplies, and draws routes, favourites, traffic overlays, the GPS position
 * and a callout popup on top of it. The view is held as a projected pixel center and a zoom
 * (pixels per degree of longitude); key, drag and zoom input write a target center under lock, and
 * each paintContent copies target to center. paintContent works out which tile keys the view
 * needs, draws the cached ones and requests the rest. handleEvent then queues the arriving tiles
 * in newTiles, and the next paint moves them into the cache and trims it. Nothing beyond the
 * checkered grid is drawn until moveTo has set ready.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.hybrid.HybridSettings;
import se.pridatra.lp.hybrid.TileLoader;
import se.pridatra.lp.route.RoadNode;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.ClipCode;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.Itinerary;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.MapLevelInfo;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.PointSegment;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.ScreenRect;
import se.pridatra.lp.util.Track;
import se.pridatra.lp.util.TrafficMessage;

/**
 * Navigation state values used here: 1 for a single item, 2 for a route leg, 3 for the full route,
 * 4 for a POI callout and 5 for a traffic area, each set by its show method. The overlay
 * predicates also exclude 6.
 */
public class TiledMapFrame extends NavigationScreen
{
	/**
	 * The tile request in flight. A result is accepted only if its request is this one, so the
	 * late answer of a cancelled or replaced request is ignored.
	 */
	private ServerRequest pendingRequest = null;
	/**
	 * Tiles received by handleEvent. They wait here until paintContent moves them into cachedTiles
	 * while holding this object's monitor.
	 */
	private Vector newTiles = new Vector();
	/**
	 * Tiles available for drawing, at any zoom. paintContent only draws those whose zoom equals
	 * the current zoom, and trims the list after each frame.
	 */
	private Vector cachedTiles = new Vector();
	/**
	 * Upper bound used by trimCachedTiles. It is recomputed from the tile width each time a tile
	 * arrives.
	 */
	private int maxCachedTiles = 20;

	/**
	 * Whether the center cursor image is drawn. It is turned on only by startPanTimer(true).
	 */
	private boolean showCursor = true;
	private MapItem selectedItem = null; // Highlighted route or nav destination
	private Track selectedPoi = null; // Show destination on map

	/**
	 * Key step size. It grows by one per repeated or long press, up to 15, and drops back to 1 on
	 * a fresh press.
	 */
	private int keyRepeatCount = 1;

	/**
	 * Height of the map area in pixels, excluding the top and bottom offsets. layoutContent sets
	 * it.
	 */
	public int viewHeight2 = 0;
	public int viewWidth = 0;

	/**
	 * Squared pick radius in pixels. It is compared with squared pixel distances in every hit and
	 * jitter test.
	 */
	private int hitRadiusSq = 0;
	private boolean idle = true;
	/**
	 * Set when cancelLoading cancels a tile request, so that the failure callback with result 1003
	 * is swallowed once instead of marking the load as failed.
	 */
	private boolean cancelPending = false;
	/**
	 * While true, paintContent issues no tile requests. Navigation, zoom and pan calls reset it.
	 */
	private boolean loadFailed = false;
	private String copyrightText = null;
	/**
	 * Holds the text of the last server message shown. The same text is not shown again unless its
	 * timeout is -1.
	 */
	private String loadedMapName = null;
	private String helpUrl = null; // URL to open from dialog box
	private MapLevelInfo[] mapLevels = null; // Current list of available map levels
	private GeoPoint focusPoint = null; // Where to focus map

	/**
	 * Offset reported by the hit path under the view center. setZoom passes it to moveTo as extra
	 * vertical offset.
	 */
	private int hoverDistance = 0;

	/**
	 * Duration of the previous paintContent. Key debounce and drag throttling add it to their time
	 * windows.
	 */
	private int lastFrameMs = 10; // Last frame paint in ms
	private int lastSoftKey = 0; // Last pressed soft key
	private int lastArrowKey = 0; // Last pressed arrow key

	// Map view size & position
	private boolean ready = false;
	/**
	 * Pixels per degree of longitude. Settings.zoomRaw stores it multiplied by 100, so a zoomRaw
	 * of 1024 gives 10.24.
	 */
	private float zoom = 0;
	// Center of current view
	private int centerX = 0;
	private int centerY = 0;
	/**
	 * Guards zoom, the center and the target, so that the paint thread never reads a half-updated
	 * position.
	 */
	private Object lock = new Object();
	// Target center of transition (animation)
	private int targetX = 0;
	private int targetY = 0;
	// Animation support
	private boolean panMode = false;
	private boolean scrolling = false;
	/**
	 * Set when the pan timer fires. A later paint that has no zoom preview then ends pan mode.
	 */
	private boolean pendingShift = false;
	/**
	 * Counts handleAction calls since the last paint. The fifth call bails out, which stops
	 * runaway nested key handling.
	 */
	private int keyCallDepth = 0;

	// Pop-up dialog
	private MapCallout popup = null;

	// Dynamic traffic info
	private Departures tileSet = null;
	/**
	 * Time of the last traffic overlay request. 0 lets the next requestOverlay fire immediately.
	 */
	private long lastLoadTime = 0;
	/**
	 * Overlay request in flight. While it is set, paintContent shows a loading text and hides the
	 * attribution.
	 */
	private ServerRequest loadingRequest = null;

	/**
	 * Last time the user pressed a key or resumed. It drives the 5 minute idle check and the key
	 * debounce window.
	 */
	private long lastInteractionMs = 0;
	private Itinerary selectedFeature = null;

	/**
	 * Shared output of projectTo and projectRelative. Each caller must read x and y before the
	 * next projection overwrites them.
	 */
	private ClipCode scratchPoint = new ClipCode();

	private ClipCode cursorScreenPoint = new ClipCode();

	private ClipCode menuPoint = new ClipCode();

	/**
	 * Hit rectangles rebuilt by drawZoomButtons on every paint in which the top bar is shown.
	 */
	public ScreenRect zoomInButton = null;
	public ScreenRect zoomOutButton = null;

	// Touch interaction state
	private boolean tapPending = false;
	/**
	 * Screen position of the pointer press, in map-area coordinates. Once a drag starts it is set
	 * to -1000, so later moves always pass the jitter test.
	 */
	private int downX2 = 0;
	private int downY2 = 0;
	private int lastDragX = 0;
	private int lastDragY = 0;

	// Hybrid mode
	boolean hybridActive; // true if rendering via hybrid tiles at the moment
	/**
	 * True while a hybrid tile request is pending. Callbacks change it under this object's
	 * monitor.
	 */
	boolean hybridBusy; // true if hybrid tiles background thread pending

	/**
	 * Tag of the last selected item. It is sent with the next tile request and cleared when a tile
	 * result arrives.
	 */
	private String requestTag = null;

	/**
	 * True from pointer down until pointer up. Moves and releases are ignored without it.
	 */
	private boolean pressed = false;
	/**
	 * Time the last drag step was applied. 0 forces the next step through the throttle.
	 */
	private long lastRepeatMs = 0;
	/**
	 * Latest drag position postponed by the throttle. Command 164 replays it.
	 */
	private int pendingX = 0;
	private int pendingY = 0;

	/**
	 * Builds the screen with a default zoom when none is saved. With GPS active, zoomRaw becomes
	 * 1024*4096 (zoom 41943.04); otherwise it becomes 1024 (zoom 10.24), which is exactly the
	 * bound at which overlays stay off, because isZoomAllowed needs zoom > 10.24.
	 */
	public TiledMapFrame(GameView parent)
	{
		super(parent, 3);

		paintEnabled = false;

		// Temporary default, replaced by the map level once known
		NavigationScreen.defaultSpeed = 256.0f;

		if (Settings.zoomRaw == 0)
		{
			if (Lightpilot.locator.isActive())
			{
				Settings.zoomRaw = 1024 * 4096;
			}
			else
			{
				Settings.zoomRaw = 1024;
			}
		}

		zoom = Settings.zoomRaw / 100f;

		init();

		// mapLevels is still null here, so only the id comparison runs. Level defaults are applied
		// once a tile response has supplied the level list.
		setMapId(Settings.mapId);
	}

	/**
	 * Recomputes the view size and pick radius after a layout change. It closes the popup because
	 * its screen position is now stale, then re-shows a selected POI so its callout is placed
	 * again.
	 */
	public boolean layoutContent()
	{
		viewHeight2 = screenHeight - topOffset - bottomOffset;
		viewWidth = getViewWidth();
		hitRadiusSq = getMapSize();

		// Close dialog (since positions will have changed)
		closeDialog();

		// Re-show selected POI (in order to adjust dialog position)
		if (selectedPoi != null)
		{
			showPoi(selectedPoi);
		}

		return true;
	}

	/**
	 * Sizes the tile cache to twice the number of tiles covering the view plus a margin of two tiles each way
	 *
	 * @param tileWidth
	 */
	private void computeCacheSize(int tileWidth)
	{
		// Example: with a 240x320 view and 256 pixel tiles, (2 + 320/256) * (2 + 240/256) * 2 = 3
		// * 2 * 2 = 12 tiles.
		maxCachedTiles = (2 + viewHeight2 / tileWidth) * (2 + viewWidth / tileWidth) * 2;
	}

	/**
	 * Resets interaction state and shows a message with a button that depends on the navigation
	 * state. In POI and area views the map id is reset to 0.
	 */
	public void onIdle(int intent)
	{
		lastInteractionMs = System.currentTimeMillis();
		idle = true;
		hasUpdate = false;
		panMode = false;
		scrolling = false;
		loadFailed = false;
		showCursor = false;

		if (popup != null && !popup.isPinned())
		{
			closeDialog();
		}

		Lightpilot.setDisplayMode(2);

		if (navState == 4)
		{
			showMessage(TextTable.texts[167], (short) 0, TextTable.texts[257], (short) 182);
			setMapId(0);
			navMode = 0;
		}
		else if (navState == 5 || navState == 6)
		{
			showMessage(TextTable.texts[157], (short) 0, null, (short) -1);
			setMapId(0);
			navMode = 0;
		}
		else
		{
			showMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
			navMode = 2;
		}

		// Toggling hybrid mode drops every cached tile, so tiles loaded under one mode are not
		// mixed with the other.
		boolean hybridEnabled = HybridSettings.isEnabled();

		if (hybridEnabled != hybridActive)
		{
			clearTiles();
		}

		hybridActive = hybridEnabled;
		hybridBusy = false;

		// Hybrid mode stays on only if the tile loader reports ready; otherwise the setting is
		// switched off and the user is told.
		if (hybridActive && !TileLoader.getInstance().isReady())
		{
			HybridSettings.setEnabled(false);
			hybridActive = false;
			Lightpilot.showMessage(TextTable.texts[668], TextTable.texts[669], null);
		}
	}

	private void init()
	{
	}

	/**
	 * Saves the current zoom and center to Settings. Any error is logged and not passed on.
	 */
	public void onResume()
	{
		try
		{
			GeoPoint center = getCenterPoint();

			Settings.zoomRaw = (int) (zoom * 100f);
			Settings.lastLatitude = center.getEncodedLatitude();
			Settings.lastLongitude = center.getEncodedLongitude();
		}
		catch (Throwable e)
		{
			Lightpilot.logError("TiledMapFrame.shutdown", e);
		}
	}

	/**
	 * Returns the zoom itself; callers compare it with other zoom values through
	 * zoomDifferencePercent.
	 */
	public float getSpeed()
	{
		return zoom;
	}

	/**
	 * Only forgets the highlighted item when it is the same object that is passed in.
	 */
	public void setSelectedPoi(MapItem item)
	{
		// Hides the selected item if it is the given one
		if (item == selectedItem)
		{
			selectedItem = null;
		}
	}

	/**
	 * Clears every selection and route, and returns to the map. goHome positions the view if it
	 * has never been placed.
	 */
	public void updateView()
	{
		navState = 0;
		selectedPoi = null;
		selectedItem = null;
		routeList = null;
		selectedFeature = null;

		closeDialog();

		Lightpilot.navigateTo(3, false);

		if (!isReady())
		{
			goHome();
		}
	}

	/**
	 * Selects one item and shows a non-dismissable callout for it at the view center. With scroll
	 * set, it first centers on the item, lifted by the item's icon offset.
	 */
	public void setItem(MapItem item, boolean scroll)
	{
		selectedItem = item;
		selectedPoi = null;
		navState = 1;
		focusPoint = item.position;

		selectedFeature = null; // No info box should show
		setNavigating(false, true);

		// The tag is kept so the next tile request can carry it.
		if (item.tag != null)
		{
			requestTag = item.tag;
		}

		if (scroll)
		{
			Lightpilot.navigateTo(3, false);
			// Math.max never zooms out below 10.24 * 1024, but keeps a closer current zoom.
			moveTo(item.position, Math.max(10485.76f, this.zoom), item.getIconOffset());
		}

		Vector singleItem = new Vector();
		singleItem.addElement(item);

		closeDialog();

		MapCallout dialog = new MapCallout(singleItem, true, viewWidth / 2, viewHeight2 / 2);
		dialog.dismissable = false;
		setDialog(dialog);
	}

	/**
	 * Initializes the map so that the route is shown
	 *
	 * @param route
	 */
	public void showRoute(Route route)
	{
		// The route replaces any single selection. Traffic is switched off, so hasExtraRoutes is
		// false while the route is fitted into view.
		selectedItem = null;
		selectedPoi = null;
		routeList = route.routeLeg;
		navState = 3;
		loadFailed = false;
		selectedFeature = null; // No info box should show
		setNavigating(false, true);
		closeDialog();

		followingRoute = false;
		Settings.trafficEnabled = false;
		Lightpilot.navigateTo(3, false);

		GeoBounds bounds = route.getBounds(Lightpilot.navigation.getPosition());

		// clampZoom snaps the fitted zoom to the current zoom times a power of two, so existing
		// tiles scale cleanly.
		float newSpeed = clampZoom(bounds.getFitZoom(viewWidth, viewHeight2, 1.2f, 22700f));
		moveTo(bounds.getCenter(), newSpeed, 0);
	}

	/**
	 * Fits the view to one route leg and turns on route following, so hasTour draws and hit-tests
	 * the leg's items.
	 */
	public void showPath(RouteLeg leg)
	{
		routeList = leg;
		followingRoute = true;
		loadFailed = false;
		selectedPoi = null;
		selectedFeature = null;
		navState = 2;
		Lightpilot.navigateTo(3, false);
		setNavigating(false, true);

		GeoBounds bounds = leg.getBounds();

		float newSpeed = clampZoom(bounds.getFitZoom(viewWidth, viewHeight2, 1.2f, 22700f));
		moveTo(bounds.getCenter(), newSpeed, 0);
	}

	/**
	 * Fits the view to the given bounds and highlights the item. Unlike setItem, no callout is
	 * opened.
	 */
	public void showAt(GeoBounds bounds, MapItem item)
	{
		navState = 1;
		Lightpilot.navigateTo(3, false);
		loadFailed = false;
		setNavigating(false, true);
		this.selectedItem = item;
		selectedPoi = null;
		selectedFeature = null;

		float newSpeed = clampZoom(bounds.getFitZoom(viewWidth, viewHeight2, 1.2f, 22700f));
		moveTo(bounds.getCenter(), newSpeed, 0);
	}

	/**
	 * Fits the POI bounds into the view minus the callout height. The wider factor 1.15 is used in
	 * landscape.
	 */
	public void showPoi(Track poi)
	{
		navState = 4;
		Lightpilot.navigateTo(3, false);
		loadFailed = false;
		setNavigating(false, true);
		selectedItem = null;
		this.selectedPoi = poi;
		selectedFeature = null;

		int offset = MapCallout.getDefaultHeight();

		float offsetFactor = viewWidth > viewHeight2 ? 1.15f : 1.05f;
		GeoBounds boundingBox = poi.bounds;
		float newSpeed = clampZoom(boundingBox.getFitZoom(viewWidth, viewHeight2 - offset, offsetFactor, 22700f));

		// anchorSide 1 puts the callout on the north edge, so the center shifts by half the
		// callout height in that direction; any other value uses the south edge.
		boolean fromTop = poi.anchorSide == 1;
		// Shift view to leave room for the callout
		moveTo(boundingBox.getCenter(), newSpeed, offset * (fromTop ? 1 : -1) / 2);

		float poiY = fromTop ? boundingBox.north : boundingBox.south;

		// Only the y of this projection is used, so the longitude is irrelevant and 0 is passed.
		projectTo(new GeoPoint(poiY, 0.0f), scratchPoint);
		int y2 = scratchPoint.y;
		projectTo(poi.anchor, scratchPoint);

		// The callout gets the anchor's screen x and y plus the y of the bounding edge it sits
		// against.
		setDialog(new MapCallout(poi, scratchPoint.x, scratchPoint.y, y2));
	}

	/**
	 * Fits the view to a traffic message area. navState 5 turns off tour, favourites, extra routes
	 * and overlays.
	 */
	public void showArea(TrafficMessage area)
	{
		navState = 5;
		Lightpilot.navigateTo(3, false);
		loadFailed = false;
		setNavigating(false, true);
		selectedItem = null;
		selectedPoi = null;
		selectedFeature = null;

		GeoBounds bounds = area.getBounds();

		float newSpeed = clampZoom(bounds.getFitZoom(viewWidth, viewHeight2, 1.2f, 22700f));
		moveTo(bounds.getCenter(), newSpeed, 0);
	}

	/**
	 * Returns the current zoom if the desired zoom is close to it, otherwise the current zoom doubled or halved until it no longer
	 * exceeds the desired zoom
	 *
	 * @param desiredZoom
	 * @return
	 */
	private float clampZoom(float desiredZoom)
	{
		// Example: zoom 100 and desired 300 give square roots 10 and 17.3, a 73% gap. Doubling
		// gives 200 and then 400, halving brings it back to 200, and 200 is returned. Desired
		// zooms within 5% keep the current zoom.
		float actualZoom = zoom;

		if (zoomDifferencePercent(desiredZoom, zoom) < 5)
		{
			return zoom;
		}

		while (actualZoom < desiredZoom)
		{
			actualZoom *= 2;
		}

		while (actualZoom > desiredZoom)
		{
			actualZoom /= 2;
		}

		return actualZoom;
	}

	/**
	 * Handles successful replies. Command 32 carries tiles, 2 closes a popup form and 10 delivers
	 * traffic overlay data.
	 */
	public void handleEvent(ServerRequest request, int command, Object data)
	{
		if ((command == 32) && (request == pendingRequest))
		{
			requestTag = null;
			lastLoadTime = 0;

			// A null payload ends the current request, so a refresh can start the next one.
			if (data == null)
			{
				pendingRequest = null;

				if (this.hybridActive)
				{
					synchronized (this)
					{
						hybridBusy = false;
					}
				}

				refresh(false);
			}
			else
			{
				Object[] mapSet = (Object[]) data;

				int mapId = ((Integer) mapSet[0]).intValue();
				boolean navRequest = ((Boolean) mapSet[1]).booleanValue();
				copyrightText = (String) mapSet[2];
				int messageTimeout = ((Integer) mapSet[3]).intValue();
				String messageTitle = (String) mapSet[4];
				String messageText = (String) mapSet[5];
				String messageDetails = (String) mapSet[6];
				String linkLabel = (String) mapSet[7];
				String linkUrl = (String) mapSet[8];
				MapLevelInfo[] serverMapLevels = (MapLevelInfo[]) mapSet[9];
				float requestZoom = ((Float) mapSet[10]).floatValue();
				MapRenderer tile = (MapRenderer) mapSet[11];

				mapLevels = serverMapLevels;
				// The cache is sized from each arriving tile's width.
				computeCacheSize(tile.getWidth());

				if (Settings.trackingEnabled && !navRequest)
				{
					setNavigating(false, true);
				}

				// The server answered at a different zoom. If the request was made at the current
				// zoom, or the view is not yet placed, center and target are scaled by the ratio
				// so the same spot stays centered. For example, 100 to 200 moves centerX from 5000
				// to 10000.
				if ((tile.zoom != zoom) && ((zoom == requestZoom) || !isReady()))
				{
					synchronized (lock)
					{
						float ratio = tile.zoom / zoom;
						centerX = (int) (centerX * ratio);
						centerY = (int) (centerY * ratio);
						targetX = (int) (targetX * ratio);
						targetY = (int) (targetY * ratio);
						zoom = tile.zoom;
					}
					Settings.zoomRaw = (int) (zoom * 100f);
				}

				// Changing the map id clears all tiles, so this runs before the new tile is
				// queued.
				setMapId(mapId);

				// If different message, or message to be shown each time
				if ((messageText != null) && (!messageText.equals(this.loadedMapName) || (messageTimeout == -1)))
				{
					// Remembered so the same message is not shown again on every tile.
					this.loadedMapName = messageText;

					Layer screen;

					if (linkLabel != null)
					{
						screen = new MessageDialog(messageTitle, messageText, messageDetails, linkLabel, this, (short) -1, (short) 45, (short) -1, Lightpilot.infoImage);
						this.helpUrl = linkUrl;
					}
					else
					{
						screen = new MessageScreen(messageTitle, messageText, Lightpilot.infoImage);
					}

					// The timeout arrives in seconds and is converted to milliseconds. Zero or
					// negative values leave the screen without a timeout.
					if (messageTimeout > 0)
					{
						screen.setTimeout((long) (messageTimeout * 1000));
					}

					Lightpilot.setScreen(screen);
				}

				if (hybridActive)
				{
					// Replace existing tile (if exists)
					synchronized (this)
					{
						// In hybrid mode a tile with the same x, y and zoom replaces the cached
						// one in place, keeps its lastUsed stamp and releases the old image.
						for (int i = 0, count = cachedTiles.size(); i < count; i++)
						{
							MapRenderer other = (MapRenderer) cachedTiles.elementAt(i);

							if ((other.tileX == tile.tileX) && (other.tileY == tile.tileY) && (other.zoom == tile.zoom))
							{
								tile.lastUsed = other.lastUsed;
								cachedTiles.setElementAt(tile, i);
								other.release();
								tile = null;

								break;
							}
						}
					}

					// If tile not already cached
					if (tile != null)
					{
						// Tiles with no cached match wait in newTiles until the next paint.
						newTiles.addElement(tile);
					}
				}
				else
				{
					// Non-hybrid tiles are queued and a repaint is asked for at once. The yield
					// gives the paint thread a chance to run.
					newTiles.addElement(tile);
					refresh(false);
					Thread.yield();
				}
			}
		}
		else if (command == 2)
		{
			// Closes the form shown on top of the map.
			Lightpilot.closeCurrentForm(); // Remove popup
		}
		else if (command == 10)
		{
			// New overlay data replaces the old set. Resetting lastLoadTime allows a fresh request
			// as soon as paintContent wants one.
			tileSet = (Departures) data;
			lastLoadTime = 0;
			loadingRequest = null;
			refresh(false);
		}
	}

	/**
	 * Handles failed requests. A tile failure sets loadFailed and stops tracking, except for one
	 * expected cancel result after cancelLoading. In every case except that swallowed cancel, the
	 * result is then passed to Lightpilot.dispatchCommand.
	 */
	public void handleEvent(ServerRequest request, int command, int result, Object data)
	{
		if (command == 32)
		{
			if (request == pendingRequest)
			{
				pendingRequest = null;

				if (this.hybridActive)
				{
					synchronized (this)
					{
						this.hybridBusy = false;
					}
				}
			}

			// A 1003 result with cancelPending returns early, so a cancel from cancelLoading
			// neither marks failure nor reaches dispatchCommand.
			if (cancelPending && (result == 1003))
			{
				cancelPending = false;

				return;
			}

			loadFailed = true;
			setNavigating(false, false);
		}
		else if (command == 10)
		{
			loadingRequest = null;
		}

		Lightpilot.dispatchCommand(result, data);
	}

	/**
	 * Zooms about the cursor point only when the new zoom differs by more than 5%. The in-flight
	 * load is cancelled first, because its tiles belong to the old zoom.
	 */
	public void setZoom(float newZoom)
	{
		int deltaZoom = zoomDifferencePercent(getSpeed(), newZoom);

		if (deltaZoom > 5)
		{
			GeoPoint zoomPoint = getCursorPoint(newZoom);

			if (scrolling)
			{
				setNavigating(false, true);
			}

			// Cancelling before moveTo keeps the old request's answer from rescaling the new
			// position.
			cancelLoading();
			hasUpdate = false;
			moveTo(zoomPoint, newZoom, hoverDistance);
			loadFailed = false;
		}

		hasUpdate = false;
	}

	/**
	 * Cancels the tile request and pauses the hybrid loader. cancelPending lets the failure
	 * callback recognise this cancel.
	 */
	private void cancelLoading()
	{
		if (pendingRequest != null)
		{
			cancelPending = true;
			pendingRequest.cancel();
			pendingRequest = null;
		}

		if (this.hybridActive)
		{
			synchronized (this)
			{
				if (hybridBusy)
				{
					TileLoader.getInstance().pause();
					hybridBusy = false;
				}
			}
		}
	}

	/**
	 * Centers the view on the GPS position at the current zoom and restores tracking from the
	 * setting. A stationary fix with tracking off gets a position callout at the view center.
	 */
	public void goHome()
	{
		navState = 0;

		moveTo(Lightpilot.locator.position, getSpeed(), 0);
		setNavigating(Settings.trackingEnabled, false);

		if (Lightpilot.locator.isActive() && !Settings.trackingEnabled)
		{
			if (!Lightpilot.locator.position.isMoving())
			{
				MapCallout tmpPopup = new MapCallout(viewWidth / 2, viewHeight2 / 2);
				tmpPopup.dismissable = false;
				setDialog(tmpPopup);
			}
		}
	}

	/**
	 * Jumps the view with no animation. It stores the new zoom and position in Settings, closes a
	 * dismissable popup when the zoom changes, and sets both center and target, so paintContent
	 * sees no pending pan.
	 */
	private void moveTo(GeoPoint centerPos, float newZoom, int extraOffset)
	{
		Settings.zoomRaw = (int) (newZoom * 100f);
		Settings.lastLatitude = centerPos.getEncodedLatitude();
		Settings.lastLongitude = centerPos.getEncodedLongitude();

		if ((zoom != newZoom) && (popup != null))
		{
			if (popup.dismissable)
			{
				closeDialog();
			}
		}

		synchronized (lock)
		{
			// Must lock to avoid reading inconsistent position
			this.zoom = newZoom;
			centerX = toPixelX(centerPos.lon, this.zoom);
			// The y is clamped to about 80 degrees of latitude, and the extra offset is added
			// after the clamp.
			centerY = clampScroll(toPixelY(centerPos.lat, this.zoom)) + extraOffset;
			targetX = centerX;
			targetY = centerY;
			// From here on, paintContent draws tiles instead of only the grid.
			ready = true;
		}

		refresh(false);
	}

	/**
	 * Loads traffic overlay data for the area around the view, unless the loaded data already covers it
	 */
	private void requestOverlay(GeoBounds hitBox, boolean skipLoad)
	{
		// Overlays are never loaded at zoom 10.24 or below, or in POI and area views.
		if (!isZoomAllowed())
		{
			return;
		}

		if (Settings.overlayMode != 0)
		{
			// A loaded set at the same zoom and mode that encloses the visible bounds is reused
			// without a request.
			if ((tileSet != null) && (tileSet.zoom == zoom) && tileSet.hasMode(Settings.overlayMode))
			{
				if (tileSet.isLoaded() && tileSet.getBounds().encloses(hitBox))
				{
					return;
				}
			}

			if (!skipLoad)
			{
				long now = System.currentTimeMillis();
				// 300000 ms is 5 minutes. An idle user gets no more periodic overlay refreshes.
				boolean userIdle = (now - lastInteractionMs) > 300000L;

				if (((lastLoadTime == 0) || (now - lastLoadTime > Departures.REFRESH_INTERVAL)) && !userIdle)
				{
					lastLoadTime = now;
					GeoBounds cityBox = new GeoBounds();
					// The requested box runs from half a view before to half a view past each
					// edge, twice the view size in each direction. Small pans then stay inside the
					// loaded data.
					cityBox.add(screenToLatLon(-viewWidth / 2, -viewHeight2 / 2));
					cityBox.add(screenToLatLon(viewWidth * 3 / 2, viewHeight2 * 3 / 2));

					// Must use actual (horizontal zoom), otherwise we may not capture the area visible
					float horizontalZoom = zoom / DrawUtil.cosAbs(hitBox.getCenter().lat);
					loadingRequest = ServerRequest.createTrafficRequest(new Departures(cityBox, zoom, Settings.overlayMode), cityBox, horizontalZoom, null, -1, this);
				}
			}
		}
		else if (tileSet != null)
		{
			// With overlays switched off, the loaded set is released.
			tileSet.release();
			tileSet = null;
		}
	}

	/**
	 * Converts x or y coordinate to tiles index
	 *
	 * @param num A pixel coordinate
	 * @return Returns number of tiles before the point at coordinate num
	 */
	private int toTileIndex(int num, int tileSize)
	{
		// Rounds toward negative infinity so negative pixels map to the correct tile. With 256
		// pixel tiles, -1 and -256 give -1, -257 gives -2 and 255 gives 0.
		return num < 0 ? ((num - tileSize + 1) / tileSize) : (num / tileSize);
	}

	/**
	 * Lists an "x,y" key for every tile overlapping the view, in the same format paintContent
	 * builds from tileX and tileY. Despite their names, the outer loop runs over tile columns and
	 * the inner over rows.
	 */
	private Vector buildTileKeys(int tileSize)
	{
		Vector keys = new Vector();

		// Range in pixels
		int lineStart2 = centerX - viewWidth / 2;
		// Example: centerX 1000 with a 240 wide view spans 880 to 1120, which is tiles 3 to 4 for
		// 256 pixel tiles.
		int lineEnd = centerX + viewWidth / 2;
		int scanRow = centerY - viewHeight2 / 2;
		int scanWidth = centerY + viewHeight2 / 2;

		int x1 = toTileIndex(lineStart2, tileSize);
		int x2 = toTileIndex(lineEnd, tileSize);
		int y1 = toTileIndex(scanRow, tileSize);
		int y2 = toTileIndex(scanWidth, tileSize);

		for (int row = x1; row <= x2; row++)
		{
			for (int col = y1; col <= y2; col++)
			{
				keys.addElement("" + row + "," + col);
			}
		}

		return keys;
	}

	private void trimCachedTiles()
	{
		// After DrawUtil.sortByDistance, the loop drops and releases elements from the end until
		// at most maxCachedTiles remain.
		DrawUtil.sortByDistance(cachedTiles, 0);

		// The count is computed once. When the cache is already small enough it is zero or
		// negative and nothing is removed.
		for (int i = 0, count = cachedTiles.size() - maxCachedTiles; i < count; i++)
		{
			MapRenderer tile = (MapRenderer) cachedTiles.elementAt(cachedTiles.size() - 1);
			tile.release();
			cachedTiles.removeElementAt(cachedTiles.size() - 1);
		}
	}

	/**
	 * While tracking, the larger of the speed-based zoom and the current zoom is returned.
	 */
	public float getScale()
	{
		if (Settings.trackingEnabled)
		{
			return Math.max(getGpsZoom(), this.zoom);
		}
		else
		{
			return NavigationScreen.defaultScale;
		}
	}

	/**
	 * Picks a zoom from GPS speed in three steps: 2097152 below 350, 524288 below 700 and 262144
	 * above that. Below 150, or with no speed, the level's default scale is used.
	 */
	private float getGpsZoom()
	{
		float newZoom = NavigationScreen.defaultScale;
		GpsPosition pos = Lightpilot.locator.position;
		int speed = pos.hasSpeed() ? pos.speed : 0;

		// Zoom out with increasing speed
		if (speed < 150)
		{
			newZoom = NavigationScreen.defaultScale;
		}
		else if (speed < 350)
		{
			newZoom = 4096f * 128f * 4f;
		}
		else if (speed < 700)
		{
			newZoom = 4096f * 32f * 4f;
		}
		else
		{
			newZoom = 4096f * 16f * 4f;
		}

		return newZoom;
	}

	private boolean hasExtraRoutes()
	{
		// Extra traffic routes need traffic on, a traffic leg, zoom above 10.24 and a view other
		// than POI or area. The next four predicates share this view exclusion.
		return Settings.trafficEnabled && (NavigationState.trafficLeg != null) && (zoom > 10.24f) && (navState != 4) && (navState != 5) && (navState != 6);
	}

	private boolean hasTileSet()
	{
		return (zoom > 10.24f) && (navState != 4) && (navState != 5) && (navState != 6) && (tileSet != null) && (tileSet.zoom == zoom);
	}

	private boolean isZoomAllowed()
	{
		return (zoom > 10.24f) && (navState != 4) && (navState != 5) && (navState != 6);
	}

	private boolean isTrackingEnabled()
	{
		return Settings.showTrafficInfo && (navState != 4) && (navState != 5) && (navState != 6);
	}

	private boolean hasTour()
	{
		return followingRoute && (navState != 4) && (navState != 5) && (navState != 6);
	}

	/**
	 * Runs once per frame under this object's monitor. handleEvent's hybrid replacement and
	 * clearTiles use the same monitor for the cache.
	 */
	public synchronized void paintContent(Graphics g)
	{
		long startMs = System.currentTimeMillis();
		boolean active = Lightpilot.locator.isActive();
		boolean showInfo = isTopBarShown();
		boolean trafficOn = canZoom();

		// Restarts handleAction's recursion counter for the new frame.
		keyCallDepth = 0;

		if (!ready)
		{
			paintGrid(g);

			return;
		}

		// newTiles is walked backwards so removing by index does not skip elements.
		int trafficLeftLoaded = newTiles.size() - 1;

		for (int i = trafficLeftLoaded; i >= 0; i--)
		{
			cachedTiles.addElement(newTiles.elementAt(i));
			newTiles.removeElementAt(i);
		}

		GpsPosition pos = Lightpilot.locator.position;
		Route nav = Lightpilot.navigation.getRoute();
		// A bearing of -1 draws the position icon without a heading; it is used when there is no
		// route and the fix is not moving.
		int bearing = (nav == null) && !pos.isMoving() ? -1 : pos.bearing;

		boolean movedSinceLast = false;

		// With tracking on and no manual scroll, the target follows the GPS fix. The center then
		// jumps to the target, and movedSinceLast records whether it changed.
		synchronized (lock)
		{
			if (active && Settings.trackingEnabled && !scrolling)
			{
				targetX = toPixelX(pos.lon, this.zoom);
				targetY = toPixelY(pos.lat, this.zoom);
			}

			movedSinceLast = ((centerX != targetX) || (centerY != targetY));
			centerX = targetX;
			centerY = targetY;
		}

		// Visible geographic bounds. They are passed to requestOverlay to test whether the loaded
		// overlay still covers the view.
		GeoBounds toWrite = new GeoBounds();
		toWrite.add(screenToLatLon(0, 0));
		toWrite.add(screenToLatLon(viewWidth, viewHeight2));

		GeoPoint centerPos = screenToLatLon(viewWidth / 2, viewHeight2 / 2);

		// Wrap the center around the date line
		if (Math.abs(centerPos.lon) > 180)
		{
			// Example: a center longitude of 185 becomes -175. moveTo re-centers there and asks
			// for a repaint, and this frame ends early.
			if (centerPos.lon > 180)
			{
				centerPos.lon -= 360;
			}
			else
			{
				centerPos.lon += 360;
			}

			moveTo(centerPos, this.zoom, 0);

			return;
		}

		// An expired popup closes. A moved view also closes it, unless tracking keeps a pinned
		// popup.
		if (popup != null)
		{
			// Close dialog if expired, or moved position
			if (popup.isExpired() || (movedSinceLast && !(Settings.trackingEnabled && popup.isPinned())))
			{
				closeDialog();
			}
		}

		if (hasUpdate)
		{
			showCursor = false;

			if (movedSinceLast)
			{
				currentPosition = getCenterPoint();
			}
		}
		else if (pendingShift)
		{
			// The pan timer has fired and no zoom preview is running, so pan mode ends here.
			panMode = false;
			scrolling = false;
		}

		// In route view the leg list is taken from the live route each frame.
		if (navState == 3 && nav != null)
		{
			routeList = nav.routeLeg;
		}

		g.setClip(0, topOffset, viewWidth, viewHeight2);
		paintGrid(g);

		// While hasUpdate is set, zoomLevel is the zoom being previewed. A preview within 5% of
		// the current zoom is drawn normally.
		boolean smallScale = zoomDifferencePercent(getSpeed(), zoomLevel) < 5;
		// Seconds since the epoch. They serve as the lastUsed stamp of each drawn tile.
		int refreshRate = (int) (System.currentTimeMillis() / 1000);
		// The scale bar sits just below the top offset.
		int barHeight = topOffset + 5;
		// Expected scale based on zoom level
		float scaleFactor = hasUpdate ? zoomLevel : zoom;
		// Despite its name, this is pixels per meter. It is zoom pixels per degree, divided by
		// 111240 meters per degree and by DrawUtil.cosAbs of the latitude; zoom 111240 at the
		// equator gives 1 pixel per meter.
		float metersPerPixel = scaleFactor / DrawUtil.cosAbs(centerPos.lat) / 111240f;
		PathList hitPath = null;

		// If zooming and scale reasonable
		if (hasUpdate && (zoomLevel < zoom) && !smallScale)
		{
			// Scale down tiles, assume all equal width
			if (cachedTiles.size() > 0)
			{
				// During a zoom-out preview each tile shrinks by zoomLevel/zoom, plus one pixel to
				// close gaps. A 256 pixel tile at ratio 0.5 becomes 129.
				int tileWidth = (int) (1.0f + ((MapRenderer) cachedTiles.elementAt(0)).getTileSize() * zoomLevel / zoom);
				int tileHeight = (int) (1.0f + ((MapRenderer) cachedTiles.elementAt(0)).getTileSize() * zoomLevel / zoom);

				for (int i = 0; i < cachedTiles.size(); i++)
				{
					MapRenderer tile = (MapRenderer) cachedTiles.elementAt(i);

					if (tile.zoom == zoom)
					{
						// Tiles are placed around currentPosition at the preview zoom, then
						// shifted by half the scaled size.
						projectRelative(scratchPoint, tile.getOrigin());
						int x = scratchPoint.x;
						int y = scratchPoint.y;
						Image img = tile.image;
						int imageHeight = img.getHeight();
						int imageWidth = img.getWidth();

						x -= tileWidth / 2;
						y += topOffset;
						y -= tileHeight / 2;

						// One shared pixel buffer, large enough for a full tile, is reused for the
						// scaled copy.
						int[] buffer = VectorMapDisplay.ensurePixelBuffer(imageHeight * imageWidth);

						if (buffer != null)
						{
							// Tiles that lie wholly left of or above the view are skipped.
							if ((x > -tileWidth) && (y > topOffset - tileHeight))
							{
								img.getRGB(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);

								// Shrink to fit
								int offset = 0;

								// Nearest-neighbour shrink. Each output row samples source row
								// yy*imageHeight/tileHeight, and i1 steps by imageWidth per output
								// pixel, so the source column is about (xx+1)*imageWidth/tileWidth
								// - 1.
								for (int yy = 0; yy < tileHeight; yy++)
								{
									int scaledRow = (yy * imageHeight / tileHeight) * imageWidth;
									int i1 = -1;

									for (int xx = 0; xx < tileWidth; xx++)
									{
										i1 += imageWidth;
										buffer[offset] = buffer[scaledRow + i1 / tileWidth];
										offset++;
									}
								}

								g.drawRGB(buffer, 0, tileWidth, x, y, tileWidth, tileHeight, false);
							}
						}
						else
						{
							// If no buffer is available, a solid rectangle marks the tile's place
							// instead.
							g.setColor(0x00ff00);
							g.fillRect(x, y, tileWidth, tileHeight);
						}

						// Hybrid tiles keep the stamp they were given in handleEvent.
						if (!hybridActive)
						{
							tile.lastUsed = refreshRate;
						}
					}
				}
			}

			// Draw current position
			if (active)
			{
				projectRelative(scratchPoint, pos);
				drawCompassRose(g, bearing, scratchPoint.x, topOffset + scratchPoint.y);
			}

			// Display zoom buttons
			if (isTopBarShown())
			{
				drawZoomButtons(g);
			}

			drawScaleBar(g, viewHeight2 + topOffset, barHeight, metersPerPixel, Settings.useImperialUnits);
			DrawUtil.drawLoadingIndicator(g, 24, viewWidth - 5, topOffset + 5, pendingRequest);
		}
		else
		{
			// pendingUpdates starts as the keys the view needs, and each drawn tile removes its
			// key. Leftover keys are requested. A null list, when no tile at this zoom is cached,
			// asks for the whole view.
			Vector pendingUpdates = null;
			int imageSize = 0;
			boolean refreshTiles = false;
			boolean online = (pendingRequest != null) || hybridBusy;

			// Draw cached tiles visible in current viewport
			for (int i = 0; i < cachedTiles.size(); i++)
			{
				MapRenderer tile = (MapRenderer) cachedTiles.elementAt(i);

				if (tile.zoom == zoom)
				{
					if (pendingUpdates == null)
					{
						imageSize = tile.getTileSize();
						// Init just before first use to ensure correct tile size
						pendingUpdates = buildTileKeys(imageSize);
					}

					String key = "" + tile.tileX + "," + tile.tileY;

					// removeElement succeeds only for keys the view needs, so cached tiles off
					// screen are not drawn.
					if (pendingUpdates.removeElement(key))
					{
						// Tiles are anchored at their bottom-left corner. Tile y grows northwards,
						// so drawY subtracts tileY from centerY.
						int drawX = (imageSize * tile.tileX) - centerX + viewWidth / 2;
						int drawY = centerY - (imageSize * tile.tileY) + viewHeight2 / 2;

						// Draws overlays into the tile image. A false result means some segments
						// could not be drawn yet.
						boolean renderedClean = tile.render(nav, Colors.palette[153], selectedPoi, Colors.palette[202],
								hasTour() ? routeList : null,
								isTrackingEnabled() ? FavouritesScreen.getFavourites() : null,
								hasExtraRoutes() ? NavigationState.trafficLeg : null,
								hasTileSet() ? tileSet : null,
								navState == 4);

						g.drawImage(tile.image, drawX, topOffset + drawY, Graphics.BOTTOM | Graphics.LEFT);
						tile.lastUsed = refreshRate;
						// Collects whether any drawn tile wants overlay data, which decides below
						// whether overlays are requested or released.
						refreshTiles |= tile.needsOverlay;

						// Putting the key back makes the tile count as missing, so it is requested
						// again.
						if (!renderedClean)
						{
							pendingUpdates.addElement(key); // Segments rendered later
						}
					}
				}
			}

			// New tiles are requested only when no request is pending (hybrid mode may overlap),
			// no load has failed, no zoom preview runs and the session is active.
			if (((!online) || hybridActive) && !loadFailed && !hasUpdate && Lightpilot.isSessionActive())
			{
				// While tracking with tiles missing, the view first zooms out to the speed-based
				// zoom. The rest of this frame is skipped, so no tiles are fetched at the old
				// zoom.
				if ((!online) && ((pendingUpdates == null) || (pendingUpdates.size() != 0)) && Settings.trackingEnabled)
				{
					float gpsZoom = getGpsZoom();

					if (gpsZoom < zoom)
					{
						setZoom(gpsZoom);
						refresh(false);

						return;
					}
				}

				if ((pendingUpdates == null) || (pendingUpdates.size() > 0))
				{
					pendingRequest = ServerRequest.createTilesRequest(getCenterPoint(), this.zoom, getViewWidth(), viewHeight2, pendingUpdates, Settings.trackingEnabled, pos.speed, requestTag, this);
					// In hybrid mode the loader is marked busy until its callback clears it.
					this.hybridBusy = this.hybridActive;
				}
			}

			// Overlays are handled only once tile loading is idle. If no drawn tile needs an
			// overlay, the loaded set is released.
			if ((pendingRequest == null) && !hybridBusy)
			{
				if (refreshTiles)
				{
					requestOverlay(toWrite, scrolling);
				}
				else if (this.tileSet != null)
				{
					this.tileSet.release();
					this.tileSet = null;
				}
			}

			if ((pendingRequest == null) && !hybridBusy && (loadingRequest == null) && (copyrightText != null))
			{
				String attribution = "\u00A9" + copyrightText;
				int attributionWidth = WidgetPanel.bodyStyle.stringWidth(attribution);

				// Draw note on where the map data originates from
				WidgetPanel.bodyStyle.drawString(g, attribution, false, viewWidth - 5 - attributionWidth, topOffset + viewHeight2 - WidgetPanel.bodyStyle.lineHeight, 162, 161);
			}

			// Hit-tests the view center and draws the markers in the same pass. The result drives
			// the cursor image and focusPoint.
			hitPath = hitTest(viewWidth / 2, viewHeight2 / 2, g, false);

			if (hasUpdate && !smallScale)
			{
				// Draw selection box
				int boxWidth = (int) (viewWidth / (zoomLevel / zoom));
				// The box shows the area the previewed zoom will cover. With zoom 200 and
				// zoomLevel 400 it is half the view in each direction.
				int boxHeigh = (int) (viewHeight2 / (zoomLevel / zoom));
				projectTo(currentPosition, scratchPoint);
				g.setColor(Colors.palette[216]);
				g.drawRect(scratchPoint.x - boxWidth / 2, topOffset + scratchPoint.y - boxHeigh / 2, boxWidth, boxHeigh);
				g.drawRect(scratchPoint.x - boxWidth / 2 - 1, topOffset + scratchPoint.y - boxHeigh / 2 - 1, boxWidth + 2, boxHeigh + 2);
			}

			// Display zoom buttons
			if (isTopBarShown())
			{
				drawZoomButtons(g);
			}

			drawScaleBar(g, viewHeight2 + topOffset, barHeight, metersPerPixel, Settings.useImperialUnits);
			DrawUtil.drawLoadingIndicator(g, 24, viewWidth - 5, topOffset + 5, pendingRequest);

			// Draw cursor for poi selection
			if (showCursor && showInfo && trafficOn)
			{
				int cursorX = viewWidth / 2;
				int cursorY = viewHeight2 / 2;
				// A marked cursor image is used when something lies under the view center.
				g.drawImage(DrawUtil.getImage(hitPath.hasMarked() ? "/mapCursorMarked.png" : "/mapCursor.png"), cursorX, cursorY + topOffset, Graphics.VCENTER | Graphics.HCENTER);
			}

			// The bottom line shows the overlay loading text once tiles are settled; otherwise it
			// shows the tile loading message.
			if ((pendingRequest == null) && !hybridBusy)
			{
				if (loadingRequest != null)
				{
					RichText text = new RichText(TextTable.texts[280] + "...", WidgetPanel.bodyStyle, viewWidth - 20);
					int lineY = topOffset + viewHeight2 - text.getHeight();

					for (int i = 0; i < text.getLineCount(); i++)
					{
						WidgetPanel.bodyStyle.drawString(g, text.getLine(i).toString(), true, viewWidth / 2, lineY, 162, 161);
						lineY += WidgetPanel.bodyStyle.lineHeight;
					}
				}
			}
			else
			{
				String sessionMessage = TextTable.texts[271] + "...";
				WidgetPanel.bodyStyle.drawString(g, sessionMessage, true, viewWidth / 2, topOffset + viewHeight2 - WidgetPanel.bodyStyle.lineHeight, 162, 161);
			}
		}

		// Remembered for getCursorPoint and setZoom, so zooming keeps the hovered item in focus.
		focusPoint = hitPath != null ? hitPath.point : null;
		hoverDistance = hitPath != null ? hitPath.offset : 0;

		g.setClip(0, 0, screenWidth, screenHeight);

		// Trimming runs after drawing, so the cache may exceed its limit while tiles are arriving
		// between frames.
		trimCachedTiles();

		super.paintContent(g);

		lastFrameMs = (int) (System.currentTimeMillis() - startMs);
	}

	/**
	 * Cancels loading and releases both lists. The cache is emptied under this object's monitor,
	 * shared with paintContent and hybrid tile replacement.
	 */
	public void clearTiles()
	{
		cancelLoading();

		synchronized (this)
		{
			for (int i = 0, count = cachedTiles.size(); i < count; i++)
			{
				MapRenderer tile = (MapRenderer) cachedTiles.elementAt(i);
				tile.release();
			}

			cachedTiles.removeAllElements();
		}

		for (int i = 0, count = newTiles.size(); i < count; i++)
		{
			MapRenderer tile = (MapRenderer) newTiles.elementAt(i);
			tile.release();
		}

		newTiles.removeAllElements();
	}

	/**
	 * Draws zoom buttons above the zoom bar
	 *
	 * @param g
	 * @return The top-most y coordinate of the zoom buttons
	 */
	private int drawZoomButtons(Graphics g)
	{
		// Places both buttons above the zoom bar: zoom out at the left margin, zoom in at the
		// right. Their hit rectangles are 5 pixels wider than the images, and the zoom-out
		// rectangle starts at x 0 so it covers the margin.
		Image zoomInSprite = DrawUtil.getImage("/zoomIn.png");
		Image zoomOutSprite = DrawUtil.getImage("/zoomOut.png");

		int buttonWidth = zoomInSprite.getWidth();
		int buttonHeight = zoomInSprite.getHeight();
		int barY = screenHeight - bottomOffset - ZoomBar.getBarHeight() - 10 - 15 - buttonHeight;
		int barMarginX = 5;
		int barX = viewWidth - buttonWidth - 5;

		g.drawImage(zoomInSprite, barX, barY, 0);
		g.drawImage(zoomOutSprite, barMarginX, barY, 0);

		zoomOutButton = new ScreenRect(0, barY, buttonWidth + 5, buttonHeight);
		zoomInButton = new ScreenRect(barX, barY, buttonWidth + 5, buttonHeight);

		return barY;
	}

	/**
	 * Draws an 8 pixel checkerboard anchored to map pixels, so it scrolls with the map while tiles
	 * are missing.
	 */
	private void paintGrid(Graphics g)
	{
		// Default (temporary) background
		g.setColor(0xf3f3f3);
		g.fillRect(0, topOffset, viewWidth, viewHeight2);

		g.setColor(0xe0e0e0);

		int zoomedX = this.centerX;
		int zoomedY = this.centerY;

		// During a preview the center is halved once per doubling from zoomLevel up to zoom. With
		// zoomLevel 100 and zoom 400 that is two halvings.
		if (hasUpdate)
		{
			for (float baseZoom = this.zoomLevel; baseZoom < zoom; baseZoom *= 2f)
			{
				zoomedX /= 2;
				zoomedY /= 2;
			}
		}

		int gridSize = 8;

		int scanX = zoomedX - viewWidth / 2;
		int scanY = zoomedY - viewHeight2 / 2;

		int cellX = scanX / gridSize;
		int cellY = scanY / gridSize;

		// Adjust starting point to nearest grid cell
		int offsetX = cellX * gridSize - scanX - gridSize;
		// The y offset uses the opposite sign from x because map y grows northwards.
		int offsetY = scanY - cellY * gridSize - gridSize;

		int col = cellX;

		for (int x = offsetX; x < viewWidth; x += gridSize)
		{
			int row = cellY;

			for (int y = offsetY; y < viewHeight2; y += gridSize)
			{
				if ((col + row) % 2 == 0)
				{
					g.fillRect(x, topOffset + y, gridSize, gridSize);
				}

				row++;
			}

			col++;
		}
	}

	/**
	 * Compares squared pixel distance with hitRadiusSq. offsetY shifts the point vertically before
	 * comparing.
	 */
	private boolean isNear(ClipCode point, int offsetY, int x2, int y2)
	{
		int dx = (x2 - point.x);
		int dy = (y2 - (point.y + offsetY));

		return ((dx * dx) + (dy * dy)) < hitRadiusSq;
	}

	/**
	 * Walks a set of traffic messages. Summaries draw an icon box at the top left, zones are
	 * hit-tested against their outlines, and point messages are hit-tested at their points. Each
	 * message is added to hits at most once.
	 */
	private void drawRoutesAt(Graphics graphics, GeoBounds mapBounds, Departures data, boolean trackDestination, boolean allowDraw, PathList hits, int x2, int y2)
	{
		GeoPoint hitPoint = screenToLatLon(x2, y2);
		// -1 marks the geographic hit radius as not yet computed; it is worked out lazily for the
		// first zone that intersects the view.
		float tooCloseSq = -1;

		for (int i = 0; i < data.size(); i++)
		{
			TrafficMessage route = data.get(i);

			// When the destination is tracked, inactive messages are skipped.
			if (trackDestination && !route.active)
			{
				continue;
			}

			if (route.isSummary())
			{
				if (mapBounds.intersects(route.area) && (graphics != null))
				{
					graphics.setColor(0xffffff);
					int boxWidth = 36;
					int boxHeight = 32;
					int boxX = 5;
					int boxY = topOffset + boxX;
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

					graphics.setColor(0);
					graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
					route.drawIcon(graphics, boxX + 18, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			else if (route.isZone())
			{
				if (route.getBounds().intersects(mapBounds))
				{
					if (tooCloseSq == -1)
					{
						float metersPerPixel = (hasUpdate ? zoomLevel : zoom) / DrawUtil.cosAbs(hitPoint.lat) / 111240f;

						// The squared pixel radius is divided by the square of pixels per meter,
						// so outline distances are compared in geographic units.
						tooCloseSq = hitRadiusSq / (metersPerPixel * metersPerPixel);
					}

					PointSegment[] zones = route.zones;
					boolean noPerimeterMatches = true;

					// Scanning stops after the first matching edge of a message.
					for (int j = 0; (j < zones.length) && noPerimeterMatches; j++)
					{
						GeoPoint[] vertices = zones[j].vertices;

						for (int k = 1; k < vertices.length; k++)
						{
							GeoPoint b = vertices[k];
							GeoPoint a = vertices[k - 1];
							float dist = hitPoint.segmentDistanceSq(b, a);

							if ((dist <= tooCloseSq) && (!hits.contains(route)))
							{
								hits.addMessage(route, hitPoint.closestOnSegment(b, a), (int) dist);
								noPerimeterMatches = false;

								break;
							}
						}
					}
				}
			}
			else
			{
				GeoPoint[] zoneList = route.points;
				// With allowDraw set, only the first point of each message is considered.
				int maxSteps = allowDraw ? Math.min(1, zoneList.length) : zoneList.length;

				for (int j = 0; j < maxSteps; j++)
				{
					GeoPoint tile = zoneList[j];

					if (mapBounds.contains(tile))
					{
						projectTo(tile, scratchPoint);

						if (isNear(scratchPoint, 0, x2, y2) && !hits.contains(route))
						{
							hits.addMessage(route, tile, distanceSqToRect(x2, y2, scratchPoint));

							if (allowDraw)
							{
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Longitude maps linearly: pixel x is longitude times zoom.
	 */
	private int toPixelX(float longitude, float xzoom)
	{
		return (int) (longitude * xzoom);
	}

	/**
	 * Mercator y is ln((1 + sin phi) / cos phi), converted to degrees so it shares longitude's
	 * scale near the equator. Latitude 0 gives 0.
	 */
	private int toPixelY(float latitude, float yzoom)
	{
		// Mercator value for latitude
		double radLat = Math.toRadians(latitude);
		double logValue = DrawUtil.logApprox((1.0 + Math.sin(radLat)) / Math.cos(radLat));

		return (int) (Math.toDegrees(logValue) * yzoom);
	}

	/**
	 * Converts a geographic point to map-area screen pixels at the current zoom. Screen y is
	 * inverted against map y, and setX and setY also receive the view extent.
	 */
	void projectTo(GeoPoint screenPoint, ClipCode out)
	{
		out.reset();
		int screenX = toPixelX(screenPoint.lon, zoom);
		int screenY = toPixelY(screenPoint.lat, zoom);

		out.setX(screenX - this.centerX + viewWidth / 2, viewWidth);
		out.setY(-screenY + this.centerY + viewHeight2 / 2, viewHeight2);
	}

	/**
	 * Same projection, but at the preview zoom and around currentPosition. It is used while the
	 * zoom preview is drawn.
	 */
	private void projectRelative(ClipCode out, GeoPoint screenPoint)
	{
		out.reset();
		int originX = toPixelX(currentPosition.lon, zoomLevel);
		int originY = toPixelY(currentPosition.lat, zoomLevel);

		int screenX = toPixelX(screenPoint.lon, zoomLevel);
		int screenY = toPixelY(screenPoint.lat, zoomLevel);

		out.setX(screenX - originX + viewWidth / 2, viewWidth);
		out.setY(-screenY + originY + viewHeight2 / 2, viewHeight2);
	}

	/**
	 * Inverse of projectTo. Longitude is x/zoom, and latitude is 2*atan(exp(y)) - pi/2, the
	 * inverse Mercator, using DrawUtil's approximations.
	 */
	private GeoPoint screenToLatLon(int screenX, int screenY)
	{
		int x = screenX + this.centerX - viewWidth / 2;
		int y = -screenY + this.centerY + viewHeight2 / 2;

		float longitude = x / this.zoom;
		double normalizedMercator = Math.toRadians(y) / this.zoom;
		float latitude = (float) Math.toDegrees((2 * DrawUtil.atanApprox((double) (float) DrawUtil.expApprox(normalizedMercator))) - (Math.PI / 2));

		return new GeoPoint(latitude, longitude);
	}

	private GeoPoint getCenterPoint()
	{
		return screenToLatLon(viewWidth / 2, viewHeight2 / 2);
	}

	/**
	 * @param g
	 * @param heading Compass heading/bearing, 0-359, -1 for unknown bearing
	 * @param x       Map screen position x
	 * @param y       Map screen position y
	 */
	private final void drawCompassRose(Graphics g, int heading, int x, int y)
	{
		// The icon size is one fifteenth of the shorter view side.
		int arrowSize = Math.min(viewWidth, viewHeight2) / 15;
		DrawUtil.drawCarIcon(g, heading, x, y, arrowSize, Lightpilot.navigation.getVehicleIcon(), false);
	}

	/**
	 * Chooses the point to zoom around: currentPosition first, then the item under the center from
	 * the last paint, then the view center.
	 */
	public GeoPoint getCursorPoint(float atSpeed)
	{
		if (currentPosition == null)
		{
			if (focusPoint != null)
			{
				// Focus on set mappable item
				return focusPoint;
			}

			// Focus on center of screen
			return getCenterPoint();
		}
		else
		{
			return currentPosition;
		}
	}

	/**
	 * Returns the relative difference of the two zoom values in percent
	 *
	 * @param scale1
	 * @param scale2
	 * @return
	 */
	public int zoomDifferencePercent(float scale1, float scale2)
	{
		// Compares square roots of the zooms. 100 and 121 give 10 and 11, a 10% difference.
		scale1 = DrawUtil.sqrtNewton(scale1, 12);
		scale2 = DrawUtil.sqrtNewton(scale2, 12);

		return (int) (100f * Math.abs(scale1 - scale2) / Math.min(scale1, scale2));
	}

	/**
	 * State 0 or 3 is treated as press, 1 as drag and 2 as release. Touches outside the map area
	 * go to the base class.
	 */
	public void handlePointer(int x2, int y2, int state)
	{
		if ((y2 > topOffset) && (y2 < (viewHeight2 + topOffset)))
		{
			if (!isTopBarShown() && !canZoom())
			{
				return;
			}

			int y = y2 - topOffset;

			if ((state == 0) || (state == 3))
			{
				tapPending = false;

				if ((state == 3) || (state == 0))
				{
					if (handleZoomButtons(x2, y, true))
					{
						return;
					}

					// A press outside the popup arms a tap and hides the cursor.
					if (popup == null || !popup.contains(x2, y, hitRadiusSq))
					{
						tapPending = true;
						this.showCursor = false;
						refresh(false);
					}
				}

				downX2 = x2;
				downY2 = y;
				lastDragX = x2;
				lastDragY = y;
				pressed = true;
			}
			else if ((state == 1) && pressed && !handleZoomButtons(x2, y, false))
			{
				boolean isLongPress = false;
				long now = System.currentTimeMillis();

				// Moves within the pick radius of the press point do not count as a drag.
				if (((downX2 - x2) * (downX2 - x2)) + ((downY2 - y) * (downY2 - y)) <= hitRadiusSq)
				{
					// Ignore pointer jitter during a click
					return;
				}

				// Pushing the press point far away disables the jitter test for the rest of the
				// drag.
				downX2 = -1000;
				downY2 = -1000;

				// The first move after a press bypasses the throttle below.
				if (tapPending)
				{
					isLongPress = true;
				}

				tapPending = false;

				// Moves arriving faster than the map paints are postponed
				if (!isLongPress && ((lastRepeatMs + lastFrameMs + 200) >= now))
				{
					// Moves that come within lastFrameMs plus 200 ms of the last applied step are
					// stored, and command 164 replays the newest one after one frame time.
					pendingX = x2;
					pendingY = y;
					Lightpilot.controller.schedule(lastFrameMs, (short) 164, this);
				}
				else
				{
					lastRepeatMs = now;

					int mapDelta = 1;

					// During a zoom preview a drag pixel covers more map pixels. zoom 400 over
					// zoomLevel 100 moves 4 map pixels per screen pixel.
					if (hasUpdate && (zoomLevel < zoom))
					{
						mapDelta = (int) (zoom / zoomLevel);
					}

					this.targetX += (lastDragX - x2) * mapDelta;
					// Dragging down moves the view north, because map y grows upwards.
					this.targetY = clampScroll(this.targetY - ((lastDragY - y) * mapDelta));
					lastDragX = x2;
					lastDragY = y;
					startPanTimer(false);
					setNavigating(false, false);
					refresh(false);
					// The step has just been applied, so any scheduled replay is dropped.
					Lightpilot.controller.cancel(this, (short) 164);
				}
			}
			else if ((state == 2) && pressed)
			{
				pressed = false;

				// A release after panning applies the last delta without scaling. A release
				// without a drag, or on the popup, is a tap.
				if (panMode)
				{
					this.targetX += (lastDragX - x2);
					this.targetY = clampScroll(this.targetY - (lastDragY - y));
					lastDragX = x2;
					lastDragY = y;
					panMode = false;
					refresh(false);
				}
				else if (tapPending || (popup != null && popup.contains(x2, y, hitRadiusSq)))
				{
					tapPending = false;
					handleTapAt(x2, y, true);
				}
			}
		}
		else
		{
			super.handlePointer(x2, y2, state);
		}
	}

	private void repeatLastPointer()
	{
		// Clearing the timestamp lets the replayed move through the throttle.
		lastRepeatMs = 0;
		handlePointer(pendingX, pendingY, 1);
	}

	/**
	 * Handle zoom button push
	 *
	 * @param screenX
	 * @param screenY
	 * @param pressed Zoom only if true, otherwise just check whether a button is hit
	 * @return true if a zoom button is at the position
	 */
	private boolean handleZoomButtons(int screenX, int screenY, boolean pressed)
	{
		// Passes action 51 (zoom in) or 49 (zoom out) to handleAction only when pressed is true;
		// otherwise it only reports whether a button lies under the point.
		int globalY2 = screenY + topOffset;

		if (zoomInButton.contains(screenX, globalY2))
		{
			if (pressed)
			{
				DrawUtil.directFeedback();
				handleAction(51, false);
				refresh(false);
			}

			return true;
		}
		else if (zoomOutButton.contains(screenX, globalY2))
		{
			if (pressed)
			{
				DrawUtil.directFeedback();
				handleAction(49, false);
				refresh(false);
			}

			return true;
		}

		return false;
	}

	/**
	 * A tap on the popup selects it when selection is allowed. A tap elsewhere closes the popup
	 * when longTap is set. Otherwise the map is hit-tested, and the resulting popup is shown (long
	 * tap) or selected directly.
	 */
	private void handleTapAt(int screenX, int screenY, boolean longTap)
	{
		if (!canZoom())
		{
			return;
		}

		boolean canEdit = canSelect();

		if (popup != null)
		{
			// Popup box visible
			if (popup.contains(screenX, screenY, canEdit ? hitRadiusSq : -1))
			{
				if (canEdit)
				{
					popup.select(navState);
					closeDialog();
					refresh(false);
				}

				return;
			}
			else if (longTap)
			{
				closeDialog();
				refresh(false);

				return;
			}
		}

		// menuPoint receives the position for the popup menu built from the hit list.
		PathList selection = hitTest(screenX, screenY, null, canSelect());
		MapCallout tmpPopup = selection.createPopup(this, menuPoint, navState);

		if (tmpPopup != null)
		{
			if (longTap)
			{
				setDialog(tmpPopup);
				refresh(false);
			}
			else if (canEdit)
			{
				tmpPopup.select(navState);
			}
		}
	}

	/**
	 * Stores the tracking flag. Enabling it with GPS active replaces any popup with a
	 * non-dismissable position callout at the view center.
	 */
	private void setNavigating(boolean enabled, boolean synch)
	{
		if (Settings.trackingEnabled != enabled)
		{
			Settings.trackingEnabled = enabled;
		}

		if (enabled)
		{
			Vector singleItem = new Vector();
			singleItem.addElement(selectedItem);

			closeDialog();

			if (Lightpilot.locator.isActive())
			{
				MapCallout popup2 = new MapCallout(viewWidth / 2, viewHeight2 / 2);
				popup2.dismissable = false;
				setDialog(popup2);
			}
		}
	}

	/**
	 * Sets the map and applies the defaults of its level
	 *
	 * @param id
	 */
	private void setMapId(int id)
	{
		// A new id clears all tiles and notifies the app. Scale and speed defaults then come from
		// the level list, once the server has sent one.
		if (Settings.mapId != id)
		{
			loadFailed = false;
			Settings.mapId = id;
			clearAndRedraw();

			Lightpilot.mapChanged();
		}

		MapLevelInfo level = getLevelById(Settings.mapId);

		if (level != null)
		{
			NavigationScreen.defaultScale = level.scale;
			NavigationScreen.defaultSpeed = level.speed;
		}
	}

	/**
	 * Re-activation ends an unfinished pan, so the cursor is not left in pan mode.
	 */
	public void onActivate(int options)
	{
		if (panMode)
		{
			panMode = false;
			refresh(false);
		}
	}

	public boolean handleAction(int action, boolean longPress)
	{
		// The fifth call before the next paint logs and returns false.
		keyCallDepth++;

		if (keyCallDepth == 5)
		{
			Lightpilot.log("handleKeyPress bailout");

			return false;
		}

		// Key debounce: repeated keys shortly after the last one count as auto-repeat
		if (Lightpilot.keyDebounce && (System.currentTimeMillis() - lastInteractionMs < (1000 + lastFrameMs)))
		{
			// Within one second plus a frame of the last key, a different soft or arrow key is
			// recorded and handled normally. A repeat of the same key, or any other key, is
			// treated as a long press.
			if (((action == 6) || (action == 1)) && (action != lastSoftKey))
			{
				lastSoftKey = action;
			}
			else if (((action == 2) || (action == 5)) && (action != this.lastArrowKey))
			{
				this.lastArrowKey = action;
			}
			else
			{
				longPress = true;
			}
		}

		if (longPress)
		{
			idle = false;
		}

		// Step size grows 1, 2, 3 and so on up to 15 while repeats continue.
		keyRepeatCount = longPress ? Math.min(keyRepeatCount + 1, 15) : 1;
		int stepSize = keyRepeatCount;
		lastInteractionMs = System.currentTimeMillis();
		boolean result = false;

		// Key codes are converted with DrawUtil.toT9Digit before the switch.
		action = DrawUtil.toT9Digit(action);

		switch (action)
		{
			// Direction keys scroll by the step size. Zoom, select and home keys become commands
			// and return false.
			case 1:
			case 268435201:
				result = scrollBy(0, stepSize);
				break;

			case 2:
				result = scrollBy(-stepSize, 0);
				break;

			case 5:
				result = scrollBy(stepSize, 0);
				break;

			case 6:
			case 268435202:
				result = scrollBy(0, -stepSize);
				break;

			case 8:
				handleCommand((short) 22, null);
				return false;

			case 48:
				handleCommand((short) 503, null);
				return false;

			case 49:
				handleCommand((short) 63, null);
				return false;

			case 51:
				handleCommand((short) 64, null);
				return false;

			case 268435203:
				return super.handleAction(action, longPress);

			case 268435204:
			case 268435205:
				handleCommand((short) 0, null);
				return false;

			default:
				return true;
		}

		// scrollBy returned true, meaning the view had no pending movement, so a canvas update is
		// forced.
		if (result)
		{
			Lightpilot.getCanvas().update(false, true);
		}

		return true;
	}

	/**
	 * The map selector lists only levels that support the current zoom and have a title, and it is
	 * added only when at least two qualify. Level ids become commands 1000 + id, and handleCommand
	 * maps 1000 to 1003 back to ids 0 to 3.
	 */
	public Vector collectMenuItems()
	{
		Vector menuItems = new Vector();

		if (navState != 3)
		{
			menuItems.addElement(new MenuCommand(TextTable.texts[125], (short) 20, Colors.menuIcon));
			menuItems.addElement(new MenuCommand(TextTable.texts[145], (short) 50, Colors.menuIcon));
		}

		menuItems.addElement(new MenuCommand(TextTable.texts[210], (short) 503, Colors.menuIcon, "0"));

		if (hasMultipleLevels(false))
		{
			Vector mapItems = new Vector();
			int itemIndex = 0;

			for (int i = 0; i < mapLevels.length; i++)
			{
				MapLevelInfo level = mapLevels[i];

				if (level.supportsZoom(zoom))
				{
					String title = level.getTitle();

					if (title != null)
					{
						MenuCommand menu = new MenuCommand(title, (short) (1000 + level.id));

						menu.setSelected(level.id == Settings.mapId);

						if (level.id == Settings.mapId)
						{
							itemIndex = mapItems.size();
						}

						mapItems.addElement(menu);
					}
				}
			}

			if (mapItems.size() > 1)
			{
				// Only add map selector if something to select from
				menuItems.addElement(new MenuCommand(TextTable.texts[583], (short) -1, null, null, mapItems, itemIndex));
			}
		}

		menuItems.addElement(new MenuCommand(TextTable.texts[236], (short) 110, Colors.menuIcon));

		menuItems.addElement(new MenuCommand(TextTable.texts[554], (short) 128, "settingsMap_100x100"));

		// Map id 1 gets two extra entries, commands 131 and 122.
		if (Settings.mapId == 1)
		{
			menuItems.addElement(new MenuCommand("Om terr\u00e4ngkartan", (short) 131));
			menuItems.addElement(new MenuCommand("Teckenf\u00f6rklaring", (short) 122));
		}

		return menuItems;
	}

	/**
	 * @param horizontal
	 * @param vertical
	 * @return true if the view had no pending movement before this scroll
	 */
	private boolean scrollBy(int horizontal, int vertical)
	{
		// Does nothing without the top bar. It stops tracking and, during a zoom preview, doubles
		// the step once per doubling between zoomLevel and zoom; the cursor is shown only outside
		// a preview.
		if (!isTopBarShown())
		{
			return false;
		}

		setNavigating(false, false);

		// Recorded before the move, so it shows whether the previous scroll had been painted.
		boolean settled = (targetX == centerX) && (targetY == centerY);

		if (hasUpdate)
		{
			for (float baseZoom = this.zoomLevel; baseZoom < zoom; baseZoom *= 2f)
			{
				horizontal = horizontal * 2;
				vertical = vertical * 2;
			}

			startPanTimer(false);
		}
		else
		{
			startPanTimer(true);
		}

		synchronized (lock)
		{
			this.targetX += horizontal;
			this.targetY = clampScroll(this.targetY + vertical);
		}

		return settled;
	}

	/**
	 * Limits map y to the Mercator y of latitude 80, symmetric for north and south.
	 */
	private int clampScroll(int baseTarget)
	{
		int maxDistancePx = toPixelY(80, this.zoom);

		if (Math.abs(baseTarget) < maxDistancePx)
		{
			return baseTarget;
		}
		else if (baseTarget > 0)
		{
			return maxDistancePx;
		}
		else
		{
			return -maxDistancePx;
		}
	}

	public void clearAndRedraw()
	{
		clearTiles();
		refresh(false);
	}

	/**
	 * @param command
	 */
	public void handleCommand(short command, Object data)
	{
		// Until the view is placed, only command 3 is handled; back commands (0 and 189) just
		// leave the screen.
		if ((command != 3) && !isReady())
		{
			if ((command == 0) || (command == 189))
			{
				Lightpilot.popHistory();
			}

			return;
		}

		switch (command)
		{
			case 0:
			case 189:
			{
				// Back first closes a popup, unless a POI is shown, in which case it leaves the
				// view.
				if (popup != null && selectedPoi == null)
				{
					closeDialog();

					return;
				}

				if (navState == 4)
				{
					// Any exception, including a missing route or traffic info, is ignored so
					// leaving the view still works.
					try
					{
						Lightpilot.navigation.getRoute().trafficInfo.clearSelection();
					}
					catch (Exception e)
					{
					}

					Lightpilot.backTo(4);

					break;
				}

				Lightpilot.popHistory();

				break;
			}

			case 20:
			{
				LocalSearchScreen.show(3, 0, new MapItem((byte) 3, TextTable.texts[33], null, getCenterPoint()), TextTable.texts[125]);

				break;
			}

			case 22:
			{
				if (canSelect())
				{
					// The first select press shows the cursor and starts panning; a later press
					// taps the view center.
					if (!showCursor && ((popup == null) || popup.dismissable))
					{
						startPanTimer(true);
						refresh(false);

						break;
					}

					handleTapAt(viewWidth / 2, viewHeight2 / 2, true);
				}

				break;
			}

			case 41:
			{
				lastInteractionMs = System.currentTimeMillis();
				Lightpilot.navigateTo(32, true);

				break;
			}

			case 45:
			{
				WebLauncher.open(helpUrl);

				break;
			}

			case 50:
			{
				FavouritesScreen.show(3);

				break;
			}

			case 63:
			{
				if (isTopBarShown())
				{
					// A new preview starts from the current zoom. Clearing currentPosition makes
					// getCursorPoint fall back to the focused item or the view center.
					if (!hasUpdate)
					{
						this.zoomLevel = this.zoom;
						currentPosition = null;
					}

					ZoomBar bar = new ZoomBar(this, false);
					bar.zoomOut();
					Lightpilot.setScreen(bar);
				}

				break;
			}

			case 64:
			{
				if (isTopBarShown())
				{
					if (!hasUpdate)
					{
						this.zoomLevel = this.zoom;
						currentPosition = null;
					}

					ZoomBar bar = new ZoomBar(this, false);
					bar.zoomIn();
					Lightpilot.setScreen(bar);
				}

				break;
			}

			case 66:
			{
				openMenu();

				break;
			}

			case 70:
			{
				setNavigating(false, true);

				break;
			}

			case 110:
			{
				MapItem defaultStart = new MapItem((byte) 3, TextTable.texts[33], null, getCenterPoint());
				ImageChooserScreen.showFor(defaultStart);

				break;
			}

			case 122:
			{
				DrawUtil.openUrl("http://" + Lightpilot.getServerHost() + "/" + "wse1" + "/mapLegend.jsp");

				break;
			}

			case 131:
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append("Terr\u00e4ngkartan i Stigfinnaren baserar sig p\u00e5 Lantm\u00e4teriets GSD-Terr\u00e4ngkarta i digital form. Kartmaterialet utg\u00f6rs av data i vektorform f\u00f6r administrativ indelning (l\u00e4n och kommun), gator, allm\u00e4nna och enskilda v\u00e4gar, j\u00e4rnv\u00e4gar, kraftledningar, hydrografi, olika typer av bebyggelseomr\u00e5den och byggnader, olika typer av skog, \u00f6ppen mark och sankmark, berg i dagen, blockmark samt restriktioner f\u00f6r markanv\u00e4ndning, karttext och h\u00f6jdkurvor. Detaljeringsgraden \u00e4r h\u00f6g med exv. sm\u00e5v\u00e4gar, stigar och v\u00e4gbommar, badplatser, fornl\u00e4mningar redovisade.\n\n");
				buffer.append("V\u00e4lj menyvalet Teckenf\u00f6rklaring i Stigfinnaren f\u00f6r att se en teckenf\u00f6rklaring f\u00f6r Terr\u00e4ngkartan.\n\n");
				buffer.append("Terr\u00e4ngkartan \u00e4r helt\u00e4ckande \u00f6ver landet f\u00f6rutom i de inre delarna av Norrbottens, V\u00e4sterbottens och norra J\u00e4mtlands l\u00e4n.\n\n");
				buffer.append("Terr\u00e4ngkartan t\u00e4cker f\u00f6ljande omr\u00e5den:\n\n");
				buffer.append("AB Stockholms l\u00e4n, C Uppsala l\u00e4n, D S\u00f6dermanlands l\u00e4n, E \u00d6stergtlands l\u00e4n, F J\u00f6nk\u00f6pings l\u00e4n, G Kronobergs l\u00e4n, H Kalmar l\u00e4n, I Gotlands l\u00e4n, K Blekinge l\u00e4n, M Sk\u00e5ne l\u00e4n, N Hallands l\u00e4n, O V\u00e4stra G\u00f6talands l\u00e4n, S V\u00e4rmlands l\u00e4n, T \u00d6rebro l\u00e4n, U V\u00e4stmanlands l\u00e4n, W Dalarnas l\u00e4n, X G\u00e4vleborgs l\u00e4n, Y V\u00e4sternorrlands l\u00e4n och Z J\u00e4mtlands l\u00e4n (Ej norra delen)");
				Lightpilot.showMessage("Om terr\u00e4ngkartan", buffer.toString(), null);

				break;
			}

			case 157:
			{
				this.setNavigating(true, true);

				break;
			}

			// Replays the drag position postponed by the throttle.
			case 164:
			{
				repeatLastPointer();

				break;
			}

			case 182:
			{
				// Starts a route to the POI's destination if it has one; otherwise startRoute is
				// called with null and true.
				if (selectedPoi.destination != null)
				{
					Lightpilot.navigation.startRoute(selectedPoi.destination, false, false);
				}
				else
				{
					Lightpilot.navigation.startRoute(null, true, false);
				}

				Lightpilot.backTo(4);

				break;
			}

			case 184:
			{
				// The pan timer fired. Without a preview, pan mode ends here; otherwise the paint
				// ends it once the preview is over.
				pendingShift = true;

				if (!this.hasUpdate)
				{
					panMode = false;
					scrolling = false;
				}

				refresh(false);

				break;
			}

			case 503:
			{
				// Without GPS only a message is shown; otherwise the view centers on the fix and
				// tracking starts.
				if (Lightpilot.locator.isActive())
				{
					moveTo(Lightpilot.locator.position, this.zoom, 0);
					this.setNavigating(true, true);

					break;
				}

				Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[445], null);

				break;
			}

			case 603:
			{
				NavigationState nav = Lightpilot.navigation;

				// Shows the route only when navigation is in a state other than 0 or 1.
				if (nav != null && nav.getState() != 0 && nav.getState() != 1)
				{
					showRoute(nav.getRoute());
				}

				break;
			}

			case 1000:
			case 1001:
			case 1002:
			case 1003:
			{
				// Direct map select
				setMapId(command - 1000);

				break;
			}

			default:
			{
				super.handleCommand(command, data);

				break;
			}
		}
	}

	/**
	 * Enters pan mode and restarts the 2 second timer, which delivers command 184.
	 */
	private void startPanTimer(boolean cursorVisible)
	{
		loadFailed = false;
		this.showCursor = cursorVisible;
		this.panMode = true;
		this.scrolling = true;
		this.pendingShift = false;
		Lightpilot.controller.cancel(this, (short) 184);
		Lightpilot.controller.schedule(2000L, (short) 184, this);
	}

	private int distanceSqToPoint(int screenX, int screenY, GeoPoint geoPos)
	{
		projectTo(geoPos, scratchPoint);

		// Off-screen points return 100000, which counts as a miss wherever hitRadiusSq is not
		// larger.
		return scratchPoint.isVisible() ? ((screenX - scratchPoint.x) * (screenX - scratchPoint.x)) + ((screenY - scratchPoint.y) * (screenY - scratchPoint.y)) : 100000;
	}

	private int distanceSqToRect(int screenX, int screenY, ClipCode point)
	{
		return point.isVisible() ? ((screenX - point.x) * (screenX - point.x)) + ((screenY - point.y) * (screenY - point.y)) : 100000;
	}

	/**
	 * Closes the displayed form as well as the popup, and forgets it.
	 */
	private void closeDialog()
	{
		if (popup != null)
		{
			Lightpilot.closeCurrentForm();
			popup.close();
			popup = null;
		}
	}

	private void setDialog(MapCallout newDialog)
	{
		popup = newDialog;

		if (popup != null)
		{
			Lightpilot.showPopup(popup, false);
		}
	}

	/**
	 * Renders map markers to the (optional) graphics object and returns the items near the hit coordinate
	 *
	 * @param x2             Hit coordinate in screen pixel units
	 * @param y              Hit coordinate in screen pixel units
	 * @param graphics       (optional) canvas to draw to, pass null if no rendering needed
	 * @param createIfEmpty  add a plain map position if nothing else was hit
	 * @return hit path (can be empty)
	 */
	private PathList hitTest(int x2, int y, Graphics graphics, boolean createIfEmpty)
	{
		// Collects items within the pick radius of the point, layer by layer: traffic, overlay,
		// tour, favourites, extra routes, selected item, route nodes or turns, and GPS position.
		// With graphics given, it also draws traffic summaries, the selected item and the position
		// icon. The hits are sorted before return.
		PathList hits = new PathList();
		Route destination = Lightpilot.navigation.getRoute();

		GeoBounds overlayBounds = new GeoBounds();
		overlayBounds.add(screenToLatLon(0, 0));
		overlayBounds.add(screenToLatLon(viewWidth, viewHeight2));

		if ((destination != null) && (destination.trafficInfo != null))
		{
			// Route traffic is tracked in the POI view, and only the first point of each message
			// is tested.
			drawRoutesAt(graphics, overlayBounds, destination.trafficInfo, navState == 4, true, hits, x2, y);
		}

		if (hasTileSet())
		{
			drawRoutesAt(graphics, overlayBounds, tileSet, false, false, hits, x2, y);
		}

		if (hasTour() && (routeList != null))
		{
			for (int i = 0; i < routeList.size(); i++)
			{
				MapItem mapItem = routeList.get(i);
				GeoPoint anchor = mapItem.position;

				if (anchor != null)
				{
					// Item distances are measured from the point shifted by the item's icon
					// offset.
					int dist = distanceSqToPoint(x2, y + mapItem.getIconOffset(), anchor);

					if (dist < hitRadiusSq)
					{
						hits.addItem(mapItem, dist);
					}
				}
			}
		}

		if (isTrackingEnabled())
		{
			Destinations favourites = FavouritesScreen.getFavourites();

			for (int i = 0; i < favourites.size(); i++)
			{
				MapItem mapItem = favourites.get(i);
				GeoPoint anchor = mapItem.position;

				if (anchor != null)
				{
					int dist = distanceSqToPoint(x2, y + mapItem.getIconOffset(), anchor);

					if ((dist < hitRadiusSq) && !hits.contains(mapItem))
					{
						hits.addItem(mapItem, dist);
					}
				}
			}
		}

		// Check any added traffic info routes
		if (hasExtraRoutes())
		{
			RouteLeg trafficLeg = NavigationState.trafficLeg;

			for (int i = 0; i < trafficLeg.size(); i++)
			{
				MapItem mapItem = trafficLeg.get(i);
				GeoPoint anchor = mapItem.position;

				if (anchor != null)
				{
					int dist = distanceSqToPoint(x2, y + mapItem.getIconOffset(), anchor);

					if ((dist < hitRadiusSq) && !hits.contains(mapItem))
					{
						hits.addItem(mapItem, dist);
					}
				}
			}
		}

		if (selectedItem != null)
		{
			projectTo(selectedItem.position, scratchPoint);

			if ((graphics != null) && scratchPoint.isVisible())
			{
				// Drawing needs absolute screen y; topOffset is removed again because the distance
				// below uses map-area coordinates.
				scratchPoint.y += topOffset;
				selectedItem.drawShadow(graphics, scratchPoint);
				selectedItem.drawIcon(graphics, scratchPoint);
				scratchPoint.y -= topOffset;
			}

			int dist = distanceSqToRect(x2, y + selectedItem.getIconOffset(), scratchPoint);

			if ((dist < hitRadiusSq) && !hits.contains(selectedItem))
			{
				hits.addItem(selectedItem, dist);
			}
		}

		if (destination != null)
		{
			int destCount = destination.getNodes().size();

			for (int i = 0; i < destCount; i++)
			{
				RoadNode mapNode = destination.getNode(i);

				// Route nodes are projected points and are measured directly.
				int dist = distanceSqToRect(x2, y, mapNode);

				if (dist < hitRadiusSq)
				{
					MapItem mapItem = mapNode.item;

					if (!hits.contains(mapItem))
					{
						hits.addItem(mapItem, dist);
					}
				}
			}

			if (hits.isEmpty())
			{
				// No nodes hit, try turns instead
				int routeSize = destination.getTurnCount();
				// Turns are checked only when nothing else was hit. The bound shrinks to each
				// closer turn, so only turns that improve on earlier ones are added, and the first
				// and last turns are skipped.
				int found = hitRadiusSq;

				for (int i = 1; i < routeSize - 1; i++)
				{
					TurnInstruction guide = destination.getTurn(i);

					int dist = distanceSqToRect(x2, y, guide);

					if (dist < found)
					{
						found = dist;
						hits.addTurn(guide);
					}
				}
			}
		}

		if (Lightpilot.locator.isActive())
		{
			GpsPosition position = Lightpilot.locator.position;
			projectTo(position, cursorScreenPoint);

			int dist = distanceSqToRect(x2, y, cursorScreenPoint);

			if (dist < hitRadiusSq)
			{
				hits.addItem(MapItem.myPosition(), dist);
			}

			if ((graphics != null) && cursorScreenPoint.isVisible())
			{
				// The position shows a heading only with a route or while moving.
				drawCompassRose(graphics, (destination != null) || position.isMoving() ? position.bearing : -1, cursorScreenPoint.x, topOffset + cursorScreenPoint.y);
			}
		}

		// Handle click on map
		if ((hits.size() == 0) && createIfEmpty)
		{
			// With nothing hit and createIfEmpty set, the tapped map position itself becomes the
			// item.
			GeoPoint latitudeLongitude = screenToLatLon(x2, y);
			hits.addItem(new MapItem((byte) 3, TextTable.texts[33], null, latitudeLongitude), 0);
		}

		hits.sort();

		return hits;
	}

	public boolean isReady()
	{
		return this.ready;
	}

	/**
	 * Integer exponents are computed by repeated multiplication: 10^2 is 100 and 10^-2 is 1/100.
	 * Other exponents use DrawUtil's exp and log approximations for positive bases, and a negative
	 * base with a fractional exponent gives NaN.
	 */
	public static float power(float f1, float f2)
	{
		if (f2 == 0)
		{
			return 1;
		}

		if (f2 == 1)
		{
			return f1;
		}

		if (f1 == 0)
		{
			return 0;
		}

		if (f1 == 1)
		{
			return 1;
		}

		long f3 = (long) Math.floor(f2);

		if ((double) f2 == f3)
		{
			int flag = 0;

			if (f2 < 0)
			{
				flag = 1;
			}

			float f4 = f1;

			for (long i = 1L; i < (flag != 0 ? -f3 : f3); i++)
			{
				f4 *= f1;
			}

			if (flag != 0)
			{
				return 1 / f4;
			}
			else
			{
				return f4;
			}
		}

		if (f1 > 0)
		{
			return (float) DrawUtil.expApprox(f2 * DrawUtil.logApprox((double) f1));
		}
		else
		{
			return Float.NaN;
		}
	}

	/**
	 * Returns whether more than one map level is available
	 *
	 * @return
	 */
	private boolean hasMultipleLevels(boolean rendered)
	{
		// During a zoom preview with rendered set, levels are counted at the previewed zoom.
		float relevantZoom = hasUpdate && rendered ? this.zoomLevel : this.zoom;
		int available = 0;

		if (mapLevels != null)
		{
			for (int i = 0; i < mapLevels.length; i++)
			{
				if (mapLevels[i].supportsZoom(relevantZoom))
				{
					available++;
				}
			}
		}

		return available > 1;
	}

	/**
	 * Returns null for unknown ids and while no level list has arrived.
	 */
	private MapLevelInfo getLevelById(int id)
	{
		if (mapLevels != null)
		{
			for (int i = 0; i < mapLevels.length; i++)
			{
				if (mapLevels[i].id == id)
				{
					return mapLevels[i];
				}
			}
		}

		return null;
	}

	/**
	 * Draws a bar of a round length near 50 pixels. scale is in pixels per meter. Example: scale
	 * 0.1 gives 500 m, below the 750 limit, so meters are used; log10 500 truncates to 2, the step
	 * is 100, the magnitude 5 picks 5 steps, and the label is "500 m" on a 50 pixel bar.
	 */
	private static void drawScaleBar(Graphics g, int bottom, int y, float scale, boolean imperial)
	{
		// Length of 50 pixels in meters
		float meters = 50.0f / scale;
		// Meters per unit
		float unitSize = imperial ? 0.9144f : 1.0f;
		// Short distances use yards or meters; from 750 units on, the unit switches to miles or
		// kilometers.
		String unitName;

		if (meters / unitSize < 750.0f)
		{
			unitName = imperial ? " yds" : " m";
		}
		else
		{
			unitName = imperial ? " mi" : " km";
			unitSize = imperial ? 1609.344f : 1000.0f;
		}

		float units = meters / unitSize;
		// Dividing the natural log by ln 10 gives log10, truncated to the power of ten below the
		// length.
		int scaleStep = (int) power(10.0f, (int) ((float) DrawUtil.logApprox((double) units) / 2.302585f));
		float magnitude = units / scaleStep;

		int step;

		// The magnitude is rounded to 1, 2, 5 or 10 steps.
		if (magnitude < 1.5f)
		{
			step = scaleStep * 1;
		}
		else if (magnitude < 3.5f)
		{
			step = scaleStep * 2;
		}
		else if (magnitude < 7.5f)
		{
			step = scaleStep * 5;
		}
		else
		{
			step = scaleStep * 10;
		}

		int sw = (int) (step * unitSize * scale);
		String messageText = Integer.toString(step) + unitName;

		g.setColor(0);
		g.drawRect(5, y + WidgetPanel.bodyStyle.lineHeight / 2 - 4, sw, 4);
		WidgetPanel.bodyStyle.drawString(g, messageText, false, 5 + sw + 4, y, 162, 161);
	}

	/**
	 * Runs the base class's back handling but always reports false.
	 */
	public boolean tryBack()
	{
		super.tryBack();

		return false;
	}
}
