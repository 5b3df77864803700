/*
 * Shows a map built from server-supplied tiles. The view is kept in integer world pixels: x is
 * longitude times zoom, and y is a Mercator latitude times zoom that grows northward. Panning, GPS
 * following and zoom changes move targetX/targetY under lock, and render snaps the centre to that
 * target. render then draws cached tiles whose keys fall in view, asks the server for the keys
 * still missing, and trims the cache. Tile and traffic replies arrive through onResult and
 * showMessage and are queued in pendingTiles until the next render. Hit tests over route, places,
 * favourites, traffic and the GPS fix feed the MapBubble selection.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.ClipPoint;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.MapView;
import se.pridatra.lp.util.Marker;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.SpeedBand;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.WrappedText;

public class TiledMapFrame extends MapScreen {

    /* ===== Request / network state ===== */
    private ServerRequest tileRequest = null;

    /* ===== Tile storage ===== */
    private Vector pendingTiles = new Vector();
    /**
     * Tiles already merged for drawing, at any zoom; render draws only those whose scale equals
     * zoom, and trimTileCache drops the excess.
     */
    private Vector visibleTiles = new Vector();
    /**
     * Upper bound for visibleTiles, recomputed by updateMaxTileCount from the view size and tile
     * size each time a tile reply arrives.
     */
    private int maxTileCount = 20;

    /* ===== Map view state ===== */
    private boolean tracking = true;
    /**
     * Item pinned by selectPoint or addMarker; render draws its marker and label over the other
     * layers, and addPoint clears it when the same object is passed back.
     */
    private PlaceItem selectedItem = null;
    /**
     * Pan step in pixels for the current key press; handleKey grows it while firstPress stays
     * true, capped at 15, and drops it back to 1 otherwise.
     */
    private int scrollStep = 1;

    /* ===== Screen geometry ===== */
    private int viewHeight = 0;
    /**
     * Map area width; shouldRebuild sets it together with viewHeight, and every screen/world
     * conversion uses them, so both stay 0 until that runs.
     */
    private int viewWidth = 0;
    /**
     * Marker size from getMarkerSize, compared against squared pixel distances in every hit test,
     * so it acts as a squared radius.
     */
    private int hitDistance = 0;

    /* ===== Internal flags ===== */
    private boolean needsRedraw = true;
    /**
     * Set by cancelTileRequest so that showMessage can swallow, once, the 1003 error the cancelled
     * tile request reports.
     */
    private boolean cancelledRequest = false;
    /**
     * Blocks new tile requests in render after a tile request failed; cleared by view changes such
     * as applyMapSet, setScale, scheduleRedraw and the route and marker setters.
     */
    private boolean requestFailed = false;

    /* ===== Title / dialog dedupe ===== */
    private String copyright = null;
    /**
     * Title of the last server notice shown, so a repeated notice with the same title is not shown
     * again unless its timeout is -1.
     */
    private String lastTitle = null;
    /**
     * Help link taken from a tile reply when the notice has a URL; handleEvent command 45 passes
     * it to SubscriptionScreen.
     */
    private String helpUrl = null;

    /* ===== Tile set metadata ===== */
    private SpeedBand[] tileSets = null;

    /* ===== Cursor state ===== */
    private GeoPoint cursorGeo = null;
    /**
     * Vertical pixel offset of the item marked in the last render; setScale passes it to applyView
     * as yOffset.
     */
    private int selectionIndex = 0;
    /**
     * Duration of the last render in ms; it widens the key debounce window in handleKey.
     */
    private int lastFrameMs = 0x0A;
    /**
     * lastKeyA and lastKeyB remember the last vertical and horizontal game-action codes seen
     * inside the debounce window on devices flagged isSghDevice.
     */
    private int lastKeyA = 0;
    private int lastKeyB = 0;
    /**
     * False until the first applyView; while false, render shows only the checkerboard.
     * isRouteActive returns this flag, and it gates handleEvent.
     */
    private boolean tilesReady = false;

    /* ===== Viewport state (integer math) ===== */
    private float zoom = 0.0F;
    /**
     * Current view centre in world pixels at zoom; written only under lock, together with
     * targetX/targetY.
     */
    private int centerX = 0;
    private int centerY = 0;
    /**
     * Guards zoom, centerX/centerY and targetX/targetY, which key handlers, reply callbacks and
     * render change from different call paths.
     */
    private Object lock = new Object();
    /**
     * Where the next render moves the centre; panBy and GPS following change only the target, and
     * render copies it into centerX/centerY.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * pendingMenu, refreshing and repaintPending track a pan cycle: scheduleRedraw sets the first
     * two and clears the third, and the timed command 119 reverses that.
     */
    private boolean pendingMenu = false;
    private boolean refreshing = false;
    private boolean repaintPending = false;
    /**
     * Info bubble on screen, or null; clearSelection cancels it before any replacement, so only
     * one is live.
     */
    private MapBubble selection = null;

    /* ===== Overlays / traffic ===== */
    private TrafficInfo overlay2 = null;
    /**
     * Time of the last traffic request in ms, or 0 after a tile or traffic reply, so the next
     * requestTiles call is not throttled.
     */
    private long lastRequestTime = 0L;
    private ServerRequest loadingRequest = null;
    /**
     * Time of the last key, frame or command 41 event; requestTiles stops traffic refreshes once
     * this is more than 300000 ms old.
     */
    private long lastInputTime = 0L;

    /* ===== Cached clip rectangles ===== */
    private ClipPoint tmpPoint = new ClipPoint();
    /**
     * Scratch points reused by render and the hit tests so no point is allocated per marker; each
     * setRectForGeo call overwrites them, so callers read them first.
     */
    private ClipPoint tmpItemPoint = new ClipPoint();
    private ClipPoint tmpTargetPoint = new ClipPoint();
    private ClipPoint tmpRect = new ClipPoint();

    /* ===== Misc UI helpers ===== */
    private boolean showCrosshair = false;
    private int lastIndex = 0;
    private int unusedCounter = 0;
    /**
     * Screen position of the crosshair image drawn once command 129 sets showCrosshair.
     */
    private int cursorX = 0;
    private int cursorY = 0;

    /**
     * Starts at the zoom stored in Settings.centerZoom, which holds zoom times 100; a stored 0
     * falls back to 1024, giving zoom 10.24.
     */
    public TiledMapFrame(GameScreen display) {
        super(display, 3);
        drawBackground = false;
        MapScreen.minZoom = 256F;
        mode = 2;
        if (Settings.centerZoom == 0) {
            Settings.centerZoom = 1024;
        }
        zoom = (float) Settings.centerZoom / 100F;
        setupDefaults();
        // Called with the set number already stored, so applyMapSet skips the tile reset and only
        // copies zoom limits, which does nothing while tileSets is still null.
        applyMapSet(Settings.fontSize);
    }

    public boolean shouldRebuild() {
        // Map height excludes both insets; render offsets every drawn y by leftInset.
        viewHeight = height - leftInset - rightInset;
        viewWidth = getContentWidth();
        hitDistance = getMarkerSize();
        // Any bubble is dropped because bubbles are placed in screen pixels of the old layout.
        clearSelection();
        return true;
    }

    /**
     * Example: a 240x200 view with 64-pixel tiles gives (2+3)*(2+3)*2 = 50 tiles.
     */
    private void updateMaxTileCount(int tilesize) {
        // Cache room: the visible tile grid plus a one-tile margin, doubled.
        maxTileCount = (2 + viewHeight / tilesize) * (2 + viewWidth / tilesize) * 2;
    }

    /**
     * Resets pan, tracking and failure state after input, so render may request tiles again; the
     * input timestamp also keeps traffic refreshes from going idle.
     */
    public void onFrame(int ticks) {
        lastInputTime = System.currentTimeMillis();
        needsRedraw = true;
        active2 = false;
        pendingMenu = false;
        refreshing = false;
        tracking = false;
        requestFailed = false;
        if (selection != null && !selection.isEmpty()) {
            clearSelection();
        }
        Lightpilot.setInputMode(2);
    }

    private void setupDefaults() {
    }

    /**
     * Stores the current centre and zoom in Settings so the constructor can restore them; zoom
     * 10.24, for example, is saved as 1024. Any error is only logged.
     */
    public void onShow() {
        try {
            GeoPoint center = currentGeoCenter();
            Settings.centerZoom = (int) (zoom * 100F);
            Settings.centerX = center.latitudeE5();
            Settings.centerY = center.longitudeE5();
        } catch (Throwable e) {
            Lightpilot.logError("TiledMapFrame.shutdown", e);
        }
    }

    /* ===== Scale / zoom handling ===== */

    public float getScale() {
        return zoom;
    }

    public void addPoint(PlaceItem pi) {
        if (pi == selectedItem) {
            selectedItem = null;
        }
    }

    /* ===== Marker selection / hit-testing ===== */

    public void selectPoint(PlaceItem pi, boolean forceDialog) {
        // Pins the item and centres on it. With forceDialog, the zoom is raised to at least
        // 10485.76 and the item's subtype is passed as the vertical offset. The new bubble sits at
        // the view centre and is created inactive.
        selectedItem = pi;
        state = 1;
        cursorGeo = pi.coordinate;
        setFollowMode(false, true);
        if (forceDialog) {
            Lightpilot.setOption(3, false);
            applyView(pi.coordinate, Math.max(10485.76F, zoom), pi.getSubtype());
        }
        Vector vector = new Vector();
        vector.addElement(pi);
        clearSelection();
        selection = new MapBubble(vector, viewWidth / 2, viewHeight / 2);
        selection.active = false;
    }

    /**
     * Frames the route path from the current position. fitScale sizes the box to the view, and
     * fitZoom snaps the result onto the power-of-two ladder of the current zoom. State 3 makes
     * render reload routeList from the route on every frame.
     */
    public void showRoute(Route route) {
        selectedItem = null;
        routeList = route.pathStyle;
        state = 3;
        requestFailed = false;
        setFollowMode(false, true);
        Lightpilot.setOption(3, false);
        BoundingBox box = route.toPath(Lightpilot.navigation.getPosition());
        applyView(box.getCenter(), fitZoom(box.fitScale(viewWidth, viewHeight, 1.2F, 22700F)), 0);
    }

    /**
     * Same framing as showRoute, for a place list that becomes the visible route layer under state
     * 2.
     */
    public void setRoute(CameraSite list) {
        routeList = list;
        visible = true;
        requestFailed = false;
        Lightpilot.setOption(3, false);
        state = 2;
        setFollowMode(false, true);
        BoundingBox box = list.getBounds();
        float fit = fitZoom(box.fitScale(viewWidth, viewHeight, 1.2F, 22700F));
        applyView(box.getCenter(), fit, 0);
    }

    /**
     * Frames a bounding box and pins the item in state 1, using the same fit and snap as
     * showRoute.
     */
    public void addMarker(BoundingBox bb, PlaceItem pi) {
        Lightpilot.setOption(3, false);
        state = 1;
        requestFailed = false;
        setFollowMode(false, true);
        selectedItem = pi;
        float fit = fitZoom(bb.fitScale(viewWidth, viewHeight, 1.2F, 22700F));
        applyView(bb.getCenter(), fit, 0);
    }

    /**
     * Returns zoom unchanged when desired is within zoomRatio 5 of it. Otherwise it doubles up to
     * desired and halves back, giving the largest zoom*2^k not above desired. Example: zoom 1024
     * and desired 3000 give 2048, then 4096, then 2048; desired 300 gives 512, then 256.
     */
    private float fitZoom(float desired) {
        float zoom2 = zoom;
        if (zoomRatio(desired, zoom) < 5) {
            return zoom;
        }
        for (; zoom2 < desired; zoom2 *= 2F);
        for (; zoom2 > desired; zoom2 /= 2F);
        return zoom2;
    }

    public void onResult(ServerRequest request, int type, Object obj) {
        if (type == 0x20 && request == tileRequest) {
            lastRequestTime = 0L;
            if (obj == null) {
                tileRequest = null;
                refreshDisplay(false);
            } else {
                Object[] params = (Object[]) obj;
                int set = ((Integer) params[0]).intValue();
                boolean rel = ((Boolean) params[1]).booleanValue();
                copyright = (String) params[2];
                int timeout = ((Integer) params[3]).intValue();
                String title = (String) params[4];
                String text = (String) params[5];
                String text2 = (String) params[6];
                String url = (String) params[7];
                String helpUrlTmp = (String) params[8];
                SpeedBand[] tileSetsTmp = (SpeedBand[]) params[9];
                float zoom2 = ((Float) params[10]).floatValue();
                MapView mapView = (MapView) params[11];
                tileSets = tileSetsTmp;
                updateMaxTileCount(mapView.getWidth());
                // While following, a false params[1] switches following off.
                if (Settings.centerLocked && !rel) {
                    setFollowMode(false, true);
                }
                // The server may answer at another scale. It is adopted only if the request was
                // made at the current zoom or isRouteActive is false. Both world axes are linear
                // in zoom, so the centre and target are scaled by the ratio: x 1000 at zoom 1024
                // becomes 2000 at 2048.
                if (mapView.scale != zoom && (zoom == zoom2 || !isRouteActive())) {
                    synchronized (lock) {
                        float ratio = mapView.scale / zoom;
                        centerX = (int) (centerX * ratio);
                        centerY = (int) (centerY * ratio);
                        targetX = (int) (targetX * ratio);
                        targetY = (int) (targetY * ratio);
                        zoom = mapView.scale;
                    }
                    Settings.centerZoom = (int) (100F * zoom);
                }
                applyMapSet(set);
                // A notice is shown when its title differs from the last one shown; timeout -1
                // forces it again. A URL makes it a dialog whose action is command 45.
                if (title != null && (!title.equals(lastTitle) || timeout == -1)) {
                    lastTitle = title;
                    PopupScreen ds;
                    if (url != null) {
                        ds = new DialogScreen(title, text, text2, url, this, (short) -1, (short) 45, (short) -1, Lightpilot.currentDialog);
                        helpUrl = helpUrlTmp;
                    } else {
                        ds = new MessageScreen(title, text, Lightpilot.currentDialog);
                    }
                    // timeout is in seconds, so 5 closes the notice after 5000 ms; 0 or a negative
                    // value registers no timer.
                    if (timeout > 0) {
                        ds.registerTimer((long) (timeout * 1000));
                    }
                    Lightpilot.show(ds);
                }
                // The tile is only queued here; render moves it into visibleTiles at the start of
                // the next frame.
                pendingTiles.addElement(mapView);
                refreshDisplay(false);
                Thread.yield();
            }
        } else if (type == 2) {
            Lightpilot.onConnectionClosed();
        } else if (type == 0xa) {
            overlay2 = (TrafficInfo) obj;
            lastRequestTime = 0L;
            loadingRequest = null;
            refreshDisplay(false);
        }
    }

    /**
     * Error path for requests. For tile requests it clears tileRequest and swallows one 1003 error
     * after a deliberate cancel. Otherwise it sets requestFailed and turns following off, so
     * render stops re-requesting the same view. Traffic errors only clear loadingRequest. Every
     * error not swallowed goes to showError.
     */
    public void showMessage(ServerRequest request, int requestType, int messageType, Object obj) {
        if (requestType == 0x20) {
            if (request == tileRequest) {
                tileRequest = null;
            }
            if (cancelledRequest && messageType == 1003) {
                cancelledRequest = false;
                return;
            }
            requestFailed = true;
            setFollowMode(false, false);
        } else if (requestType == 0xa) {
            loadingRequest = null;
        }
        Lightpilot.showError(messageType, obj);
    }

    /**
     * Applies a new zoom only when it differs by more than zoomRatio 5 from the current one,
     * centring on getMapAt. Any tile request in flight is cancelled, since it was made for the old
     * zoom. active2 is cleared in either case.
     */
    public void setScale(float newZoom) {
        if (zoomRatio(getScale(), newZoom) > 5) {
            GeoPoint targetMap = getMapAt(newZoom);
            if (refreshing) {
                setFollowMode(false, true);
            }
            cancelTileRequest();
            active2 = false;
            applyView(targetMap, newZoom, selectionIndex);
            requestFailed = false;
        }
        active2 = false;
    }

    /* ===== Tile management ===== */

    private void cancelTileRequest() {
        // cancelledRequest is set before cancelling, so the resulting 1003 error is not shown.
        if (tileRequest != null) {
            cancelledRequest = true;
            tileRequest.cancel();
            tileRequest = null;
        }
    }

    /**
     * Returns to the plain map in state 0, centred on the last fix at the current scale. A centred
     * inactive bubble is added when a fix exists, following is off and the fix is not fast.
     */
    public void reload() {
        state = 0;
        applyView(Lightpilot.gpsReceiver.lastFix, getScale(), 0);
        setFollowMode(Settings.centerLocked, false);
        if (Lightpilot.gpsReceiver.hasFix() && !Settings.centerLocked && !Lightpilot.gpsReceiver.lastFix.isFast()) {
            selection = new MapBubble(viewWidth / 2, viewHeight / 2);
            selection.active = false;
        }
    }

    /**
     * Moves and zooms the view. It persists centre and zoom times 100 to Settings, converts the
     * point to world pixels at the new zoom, and sets both centre and target so the next render
     * sees no movement. yOffset shifts the centre after clamping. An active bubble is dropped on a
     * zoom change.
     */
    private void applyView(GeoPoint gc, float newZoom, int yOffset) {
        Settings.centerZoom = (int) (newZoom * 100F);
        Settings.centerX = gc.latitudeE5();
        Settings.centerY = gc.longitudeE5();
        if (zoom != newZoom && selection != null && selection.active) {
            clearSelection();
        }
        Object object = lock;
        synchronized (object) {
            zoom = newZoom;
            centerX = scaleToPixels(gc.longitude, zoom);
            centerY = clampPan(mercatorY(gc.latitude, zoom)) + yOffset;
            targetX = centerX;
            targetY = centerY;
            tilesReady = true;
        }
        refreshDisplay(false);
    }

    /**
     * Maintains the traffic overlay, enabled when Settings.fallbackChar is non-zero. An overlay at
     * this zoom that passes updateFlags and isValid and whose area covers bb is kept. Otherwise a
     * new one is requested unless force is set, the last request is newer than
     * TrafficInfo.REFRESH_INTERVAL, or input has been idle over 300000 ms. With the setting off,
     * any overlay is discarded.
     */
    private void requestTiles(BoundingBox bb, boolean force) {
        if (Settings.fallbackChar != 0) {
            if (overlay2 != null && overlay2.radius == zoom && overlay2.updateFlags(Settings.fallbackChar) && overlay2.isValid() && overlay2.getArea().containsBox(bb)) {
                return;
            }
            if (!force) {
                long now = System.currentTimeMillis();
                boolean idle = now - lastInputTime > 0x493e0L;
                if ((lastRequestTime == 0L || now - lastRequestTime > TrafficInfo.REFRESH_INTERVAL) && !idle) {
                    lastRequestTime = now;
                    // Requests twice the view in each direction, centred on it: for a 240-wide
                    // view x runs from -120 to 360, so small pans stay covered.
                    BoundingBox wide = new BoundingBox();
                    wide.include(screenToGeo(-viewWidth / 2, -viewHeight / 2));
                    wide.include(screenToGeo((viewWidth * 3) / 2, (viewHeight * 3) / 2));
                    // Pixels per degree divided by cos(latitude), matching the Mercator stretch at
                    // the box centre.
                    float scale = zoom / MapUtil.cosOfAbs(bb.getCenter().latitude);
                    loadingRequest = ServerRequest.createTrafficRequest(new TrafficInfo(wide, zoom, Settings.fallbackChar), wide, scale, -1, this);
                }
            }
        } else if (overlay2 != null) {
            overlay2.clear();
            overlay2 = null;
        }
    }

    // Integer division that rounds towards negative infinity.
    private int floorDiv(int value, int divisor) {
        // Example: -7/4 becomes (-7-3)/4 = -2, the floor of -1.75, where plain division gives -1.
        // The divisor must be positive.
        if (value < 0) {
            value -= divisor - 1;
        }
        return value / divisor;
    }

    /**
     * Lists "col,row" keys of every tile overlapping the view. Rows count upward, so the bottom
     * edge is centerY minus half the height. Example: centerX 1000, width 240 and tile size 256
     * span x 880..1120, giving columns 3 and 4. Keys are strings, so Vector.removeElement in
     * render matches them by equals.
     */
    private Vector visibleTileKeys(int tileSize) {
        Vector keys = new Vector();
        int left = centerX - viewWidth / 2;
        int right = centerX + viewWidth / 2;
        int bottom = centerY - viewHeight / 2;
        int top = centerY + viewHeight / 2;
        int firstCol = floorDiv(left, tileSize);
        int lastCol = floorDiv(right, tileSize);
        int firstRow = floorDiv(bottom, tileSize);
        int lastRow = floorDiv(top, tileSize);
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                keys.addElement("" + col + "," + row);
            }
        }
        return keys;
    }

    /**
     * Orders the cache with MapUtil.sortByAge and disposes of the entries past maxTileCount from
     * the tail; 55 tiles with a limit of 50 lose the last 5. Nothing happens within the limit.
     */
    private void trimTileCache() {
        MapUtil.sortByAge(visibleTiles, 0);
        int size = visibleTiles.size();
        int excess = size - maxTileCount;
        for (int i = 0; i < excess; i++) {
            size--;
            ((MapView) visibleTiles.elementAt(size)).dispose();
            visibleTiles.removeElementAt(size);
        }
    }

    public float getMaxScale() {
        // While following, the limit is the speed cap but never below the current zoom; render
        // itself lowers an over-cap zoom when tiles are missing.
        if (Settings.centerLocked) {
            return Math.max(speedZoomLimit(), zoom);
        }
        return MapScreen.scaleLimit;
    }

    // Caps the zoom when following the GPS at higher speeds.
    private float speedZoomLimit() {
        // Example: speed 400 falls in 350..699 and gives 524288; below 150, or without a speed,
        // the tile set's scaleLimit applies.
        float limit = MapScreen.scaleLimit;
        GpsFix fix = Lightpilot.gpsReceiver.lastFix;
        int speed = fix.hasSpeed() ? fix.speed : 0;
        if (speed >= 150) {
            if (speed < 350) {
                limit = 2097152.0F;
            } else if (speed < 700) {
                limit = 524288.0F;
            } else {
                limit = 262144.0F;
            }
        }
        return limit;
    }

    private boolean hasNavLayer() {
        // Needs zoom strictly above 10.24, so at the default zoom of 1024/100 the nearby-place
        // layer and the overlay stay hidden.
        return Settings.showNavLayer && DeviceInfo.nearbyPlaces != null && zoom > 10.24F;
    }

    private boolean hasOverlay() {
        return overlay2 != null && zoom > 10.24F;
    }

    /**
     * Draws one frame, and the order matters: pending tiles are merged first, then the centre
     * moves to the target under lock, and every later conversion uses that centre. In a zoom-out
     * preview (active2), the cached tiles are drawn shrunk around map. Otherwise tiles at zoom are
     * drawn, missing ones requested, and overlays, hits and the bubble drawn. Three early returns
     * skip the rest.
     */
    public synchronized void render(Graphics graphics) {
        long start = System.currentTimeMillis();
        boolean hasFix = Lightpilot.gpsReceiver.hasFix();
        int top = leftInset;
        if (!tilesReady) {
            drawPlaceholder(graphics);
            return;
        }
        // Merges replies queued by onResult; iterating backwards lets removeElementAt run without
        // skipping entries.
        for (int i = pendingTiles.size() - 1; i >= 0; i--) {
            visibleTiles.addElement(pendingTiles.elementAt(i));
            pendingTiles.removeElementAt(i);
        }
        GpsFix fix = Lightpilot.gpsReceiver.lastFix;
        Route route = Lightpilot.navigation.getRoute();
        // Heading -1 is passed when there is no route and the fix is not fast.
        int heading = route != null || fix.isFast() ? fix.heading : -1;
        boolean moved;
        synchronized (lock) {
            // While following, the target tracks the GPS fix, except during a pan that is still
            // refreshing.
            if (hasFix && Settings.centerLocked && !refreshing) {
                targetX = scaleToPixels(fix.longitude, zoom);
                targetY = mercatorY(fix.latitude, zoom);
            }
            moved = centerX != targetX || centerY != targetY;
            centerX = targetX;
            centerY = targetY;
        }
        BoundingBox screenBox = new BoundingBox();
        screenBox.include(screenToGeo(0, 0));
        screenBox.include(screenToGeo(viewWidth, viewHeight));
        GeoPoint center = screenToGeo(viewWidth / 2, viewHeight / 2);
        // Wraps the centre back into -180..180 degrees, so 190 becomes -170. applyView rebuilds
        // the world coordinates and its refresh draws the wrapped view, so this frame is
        // abandoned.
        if (Math.abs(center.longitude) > 180.0F) {
            if (center.longitude > 180.0F) {
                center.longitude -= 360.0F;
            } else {
                center.longitude += 360.0F;
            }
            applyView(center, zoom, 0);
            return;
        }
        // A bubble is dropped when it reports done, or when the view moved and either following is
        // off or the bubble has content.
        if (selection != null && (selection.isDone() || moved && (!Settings.centerLocked || !selection.isEmpty()))) {
            clearSelection();
        }
        // In preview mode, a moving view updates map, the point the preview centres on.
        if (active2) {
            tracking = false;
            if (moved) {
                map = currentGeoCenter();
            }
        } else if (repaintPending) {
            pendingMenu = false;
            refreshing = false;
        }
        mode = tracking ? 1 : 2;
        if (state == 3 && route != null) {
            routeList = route.pathStyle;
        }
        graphics.setClip(0, top, viewWidth, viewHeight);
        drawPlaceholder(graphics);
        // sameZoom means the preview scale is within zoomRatio 5 of zoom and is treated as no zoom
        // change.
        boolean sameZoom = zoomRatio(getScale(), zoomScale) < 5;
        int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
        int scaleY = leftInset + 4;
        // Pixels per metre: zoom is pixels per degree of longitude, and a degree of longitude
        // spans 111240 m times cos(latitude). Preview mode uses the preview scale.
        float pixelsPerMeter = (active2 ? zoomScale : zoom) / MapUtil.cosOfAbs(center.latitude) / 111240.0F;
        GeoPoint markedGeo = null;
        int markedOffset = 0;
        // Preview branch, taken only when zooming out by a real amount: tiles at zoom are shrunk
        // by zoomScale/zoom and placed relative to map.
        if (active2 && !(zoomScale >= zoom) && !sameZoom) {
            if (visibleTiles.size() > 0) {
                int tileSize = ((MapView) visibleTiles.elementAt(0)).getTileSize();
                // Example: 256-pixel tiles at half scale give 1 + 128 = 129 pixels a side.
                int scaledWidth = (int) (1.0F + tileSize * zoomScale / zoom);
                int scaledHeight = (int) (1.0F + tileSize * zoomScale / zoom);
                for (int i = 0; i < visibleTiles.size(); i++) {
                    MapView tile = (MapView) visibleTiles.elementAt(i);
                    if (tile.scale == zoom) {
                        setRectForGeoPair(tmpPoint, tile.getOrigin());
                        int x = tmpPoint.x;
                        int y = tmpPoint.y;
                        Image image = tile.image;
                        int height = image.getHeight();
                        int width = image.getWidth();
                        int left = x - scaledWidth / 2;
                        int tileTop = top + y - scaledHeight / 2;
                        // When PixelBuffer.obtain returns null, a filled rectangle stands in for
                        // the tile.
                        int[] pixels = PixelBuffer.obtain(height * width);
                        if (pixels != null) {
                            // Tiles lying wholly left of or above the view are skipped before
                            // their pixels are read.
                            if (left > -scaledWidth && tileTop > top - scaledHeight) {
                                image.getRGB(pixels, 0, width, 0, 0, width, height);
                                // Shrink the tile in place by nearest-neighbour sampling.
                                int dst = 0;
                                for (int row = 0; row < scaledHeight; row++) {
                                    // Reads never fall behind writes while the shrunk size is not
                                    // larger than the image, so one buffer serves as source and
                                    // target. Example, 256 to 129: the columns sample 255/129 = 1,
                                    // then 511/129 = 3, about every second pixel.
                                    int rowStart = row * height / scaledHeight * width;
                                    int acc = -1;
                                    for (int col = 0; col < scaledWidth; col++) {
                                        acc += width;
                                        pixels[dst] = pixels[rowStart + acc / scaledWidth];
                                        dst++;
                                    }
                                }
                                graphics.drawRGB(pixels, 0, scaledWidth, left, tileTop, scaledWidth, scaledHeight, false);
                            }
                        } else {
                            graphics.setColor(65280);
                            graphics.fillRect(left, tileTop, scaledWidth, scaledHeight);
                        }
                        tile.lastUsed = nowSeconds;
                    }
                }
            }
            if (hasFix) {
                setRectForGeoPair(tmpPoint, fix);
                drawNorthArrow(graphics, heading, tmpPoint.x, top + tmpPoint.y);
            }
            drawDistanceScale(graphics, viewHeight + top, scaleY, pixelsPerMeter, Settings.useImperialUnits());
            MapUtil.drawProgress(graphics, 24, viewWidth - 4, leftInset + 4, tileRequest);
        } else {
            // wanted is built from the first tile found at zoom. It stays null when no cached tile
            // matches, and the request then passes null.
            Vector wanted = null;
            int tileSize = 0;
            boolean needsTraffic = false;
            boolean requesting = tileRequest != null;
            for (int i = 0; i < visibleTiles.size(); i++) {
                MapView tile = (MapView) visibleTiles.elementAt(i);
                if (tile.scale == zoom) {
                    if (wanted == null) {
                        tileSize = tile.getTileSize();
                        wanted = visibleTileKeys(tileSize);
                    }
                    // removeElement both tests that the tile is in view and marks its key as
                    // covered, so wanted ends with the keys still to fetch, and a duplicate tile
                    // for one key is drawn once.
                    if (wanted.removeElement("" + tile.column + "," + tile.row)) {
                        // Anchor 36 is BOTTOM|LEFT: world y = tileSize*row is the tile's bottom
                        // edge, flipped to screen y here.
                        int x = tileSize * tile.column - centerX + viewWidth / 2;
                        int y = centerY - tileSize * tile.row + viewHeight / 2;
                        tile.prepare(route, Colors.values[149], visible ? routeList : null, Settings.showHelp ? FavouritesScreen.getFavourites() : null,
                                hasNavLayer() ? DeviceInfo.nearbyPlaces : null, hasOverlay() ? overlay2 : null);
                        graphics.drawImage(tile.image, x, top + y, 36);
                        tile.lastUsed = nowSeconds;
                        needsTraffic |= tile.needsTraffic;
                    }
                }
            }
            // A new tile request needs no request in flight, no failure since the last view
            // change, no preview and a connection.
            if (!requesting && !requestFailed && !active2 && Lightpilot.isOnline()) {
                // When following with tiles missing, a zoom above the speed cap is first lowered
                // with setScale and the frame abandoned, so tiles are fetched at the capped zoom.
                if ((wanted == null || wanted.size() != 0) && Settings.centerLocked) {
                    float limit = speedZoomLimit();
                    if (limit < zoom) {
                        setScale(limit);
                        refreshDisplay(false);
                        return;
                    }
                }
                // A null wanted asks for the whole view; an empty one means every visible tile is
                // cached, so nothing is sent.
                if (wanted == null) {
                    tileRequest = ServerRequest.createTileRequest(currentGeoCenter(), zoom, width, viewHeight, wanted, Settings.centerLocked, fix.speed, this);
                } else if (wanted.size() != 0) {
                    tileRequest = ServerRequest.createTileRequest(currentGeoCenter(), zoom, width, viewHeight, wanted, Settings.centerLocked, fix.speed, this);
                }
            }
            // Traffic is fetched only when no tile request is pending and a drawn tile reports
            // needsTraffic; otherwise the overlay is dropped. refreshing is passed as force, which
            // suppresses new traffic requests during a pan.
            if (tileRequest == null) {
                if (needsTraffic) {
                    requestTiles(screenBox, refreshing);
                } else if (overlay2 != null) {
                    overlay2.clear();
                    overlay2 = null;
                }
            }
            if (tileRequest == null && loadingRequest == null) {
                if (copyright != null) {
                    String text = "\u00a9" + copyright;
                    int textWidth = WidgetScreen.smallFont.stringWidth(text);
                    WidgetScreen.smallFont.drawAligned(graphics, text, false, viewWidth - 4 - textWidth, leftInset + viewHeight - WidgetScreen.smallFont.lineHeight, 158, 157);
                }
                if (!active2) {
                    graphics.drawImage(MapUtil.loadImage("/menuIcon_zoom_h.png"), 4, leftInset + viewHeight - 4, 36);
                }
            }
            boolean drawLabels = true;
            Vector hits = new Vector();
            TurnInstruction nearestTurn = null;
            // Hits are collected in a fixed order: route junctions and turns, nearby places,
            // favourites, the place list, route traffic, overlay traffic, the pinned item, then
            // the GPS position.
            if (route != null) {
                nearestTurn = findRouteHits(graphics, 0, top, route, screenBox, Colors.values[149], pixelsPerMeter, hits);
            }
            if (hasNavLayer()) {
                collectPlaceHits(graphics, 0, top, screenBox, drawLabels, DeviceInfo.nearbyPlaces, hits);
            }
            if (Settings.showHelp && FavouritesScreen.getFavourites() != null) {
                collectFavouriteHits(graphics, 0, top, screenBox, true, FavouritesScreen.getFavourites(), hits);
            }
            if (visible && routeList != null) {
                collectPlaceHits(graphics, 0, top, screenBox, drawLabels, routeList, hits);
            }
            // A traffic hit sets markedGeo directly, and an overlay hit replaces a route-traffic
            // hit.
            if (route != null && route.profile != null) {
                markedGeo = collectTrafficHits(graphics, 0, top, screenBox, drawLabels, route.profile, hits);
            }
            if (hasOverlay()) {
                GeoPoint overlayHit = collectTrafficHits(graphics, 0, top, screenBox, drawLabels, overlay2, hits);
                if (overlayHit != null) {
                    markedGeo = overlayHit;
                }
            }
            if (selectedItem != null) {
                setRectForGeo(selectedItem.coordinate, tmpItemPoint);
                if (tmpItemPoint.isVisible()) {
                    tmpItemPoint.y += top;
                    selectedItem.drawMarker(graphics, tmpItemPoint);
                    selectedItem.drawLabel(graphics, tmpItemPoint);
                    tmpItemPoint.y -= top;
                    if (isNearCenter(tmpItemPoint, selectedItem.getSubtype()) && !hits.contains(selectedItem)) {
                        hits.addElement(selectedItem);
                    }
                }
            }
            if (hasFix) {
                setRectForGeo(fix, tmpItemPoint);
                if (tmpItemPoint.isVisible()) {
                    drawNorthArrow(graphics, heading, tmpItemPoint.x, top + tmpItemPoint.y);
                    if (isNearCenter(tmpItemPoint, 0)) {
                        hits.addElement(PlaceItem.createFromCurrent());
                    }
                }
            }
            // Without a traffic hit, the bubble anchors on the first hit when it is a place,
            // raised by its subtype offset.
            if (markedGeo == null && hits.size() > 0) {
                Object first = hits.elementAt(0);
                if (first instanceof PlaceItem) {
                    PlaceItem item = (PlaceItem) first;
                    markedGeo = item.coordinate;
                    markedOffset = item.getSubtype();
                }
            }
            if (active2 && !sameZoom) {
                // Outline of the area that the zoomed view will show.
                int frameWidth = (int) (viewWidth / (zoomScale / zoom));
                int frameHeight = (int) (viewHeight / (zoomScale / zoom));
                setRectForGeo(map, tmpPoint);
                graphics.setColor(Colors.values[206]);
                graphics.drawRect(tmpPoint.x - frameWidth / 2, top + tmpPoint.y - frameHeight / 2, frameWidth, frameHeight);
                graphics.drawRect(tmpPoint.x - frameWidth / 2 - 1, top + tmpPoint.y - frameHeight / 2 - 1, frameWidth + 2, frameHeight + 2);
            }
            drawDistanceScale(graphics, viewHeight + top, scaleY, pixelsPerMeter, Settings.useImperialUnits());
            MapUtil.drawProgress(graphics, 24, viewWidth - 4, leftInset + 4, tileRequest);
            // Anchor 3 centres the cursor image; the marked cursor shows when anything lies under
            // the centre.
            if (tracking) {
                int cx = viewWidth / 2;
                int cy = viewHeight / 2;
                graphics.drawImage(MapUtil.loadImage(hits.size() <= 0 && nearestTurn == null ? "/mapCursor.png" : "/mapCursorMarked.png"), cx, cy + top, 3);
            }
            if (showCrosshair) {
                graphics.drawImage(MapUtil.loadImage("/mapCursorMarked.png"), cursorX, cursorY + top, 3);
            }
            // An automatic bubble opens only while tracking with none shown, and a nearby turn
            // wins over other hits.
            if (tracking && selection == null) {
                if (nearestTurn != null) {
                    setRectForGeo(nearestTurn, tmpTargetPoint);
                    selection = new MapBubble(nearestTurn, tmpTargetPoint.x, tmpTargetPoint.y);
                } else if (hits.size() > 0) {
                    setRectForGeo(markedGeo, tmpTargetPoint);
                    selection = new MapBubble(hits, tmpTargetPoint.x, tmpTargetPoint.y - markedOffset);
                }
            }
            if (selection != null) {
                // selection.draw returns the next mode, replacing the tracking-based value set
                // above.
                mode = selection.draw(graphics, leftInset, viewWidth, viewHeight);
            }
            if (tileRequest != null) {
                WidgetScreen.smallFont.drawAligned(graphics, StringTable.strings[251] + "...", true,
                        viewWidth / 2, leftInset + viewHeight - WidgetScreen.smallFont.lineHeight, 158, 157);
            } else if (loadingRequest != null) {
                WrappedText lines = new WrappedText(StringTable.strings[259] + "...", WidgetScreen.smallFont, viewWidth - 16);
                int lineY = leftInset + viewHeight - lines.getHeight();
                for (int i = 0; i < lines.getLineCount(); i++) {
                    WidgetScreen.smallFont.drawAligned(graphics, lines.getLine(i).toString(), true, viewWidth / 2, lineY, 158, 157);
                    lineY += WidgetScreen.smallFont.lineHeight;
                }
            }
        }
        // Saved for the next setScale: getMapAt falls back to cursorGeo, and selectionIndex is its
        // offset.
        cursorGeo = markedGeo;
        selectionIndex = markedOffset;
        // The clip is reset to the full screen before trimming and before the base class draws.
        graphics.setClip(0, 0, width, height);
        trimTileCache();
        super.render(graphics);
        lastFrameMs = (int) (System.currentTimeMillis() - start);
    }

    // Checkerboard background shown where no tiles are loaded.
    private void drawPlaceholder(Graphics graphics) {
        // The pattern is tied to world pixels, so it scrolls with the map. In preview mode the
        // centre is halved once per doubling from zoomScale to zoom, matching the shrunk tiles.
        // Drawing starts one 8-pixel cell before the view edge and fills cells by (col + row)
        // parity.
        graphics.setColor(15987699);
        graphics.fillRect(0, leftInset, viewWidth, viewHeight);
        graphics.setColor(14737632);
        int x = this.centerX;
        int y = this.centerY;
        if (active2) {
            for (float z = this.zoomScale; z < zoom; z *= 2.0F) {
                x /= 2;
                y /= 2;
            }
        }
        int cell = 8;
        int left = x - viewWidth / 2;
        int bottom = y - viewHeight / 2;
        int firstCol = left / cell;
        int firstRow = bottom / cell;
        int startX = firstCol * cell - left - cell;
        int startY = bottom - firstRow * cell - cell;
        int col = firstCol;
        for (int px = startX; px < viewWidth; px += cell) {
            int row = firstRow;
            for (int py = startY; py < viewHeight; py += cell) {
                if ((col + row) % 2 == 0) {
                    graphics.fillRect(px, leftInset + py, cell, cell);
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Returns the turn nearest the view centre, or null. It scans from the second-last step down
     * to the second, only unlabelled turns inside bounds widened by 0.02 degrees latitude and 0.06
     * longitude. Each turn is scored by squared distance to the centre and to the centre shifted
     * by the icon offset; best starts at hitDistance. A junction near the centre is added to hits
     * and cancels the turn result.
     */
    private TurnInstruction findRouteHits(Graphics graphics, int x, int y, Route route, BoundingBox bounds, int color, float pixelsPerMeter, Vector hits) {
        ClipPoint point = new ClipPoint();
        BoundingBox area = new BoundingBox(bounds.minLat - 0.02F, bounds.minLon - 0.06F, bounds.maxLat + 0.02F, bounds.maxLon + 0.06F);
        int steps = route.getStepCount();
        int best = this.hitDistance;
        TurnInstruction nearest = null;
        for (int i = steps - 2; i > 0; i--) {
            TurnInstruction turn = route.getStep(i);
            if (area.contains(turn) && turn.label == null) {
                setRectForGeo(turn, point);
                if (point.isWithin(viewWidth, viewHeight, 50)) {
                    int distCenter = point.distanceSquared(viewWidth / 2, viewHeight / 2);
                    int distIcon = point.distanceSquared(viewWidth / 2 - TurnInstruction.offsetX, viewHeight / 2 - TurnInstruction.offsetY);
                    if (distCenter < best) {
                        best = distCenter;
                        nearest = turn;
                    }
                    if (distIcon < best) {
                        best = distIcon;
                        nearest = turn;
                    }
                }
            }
        }
        for (int i = route.getElements().size() - 1; i >= 0; i--) {
            RouteStep step = route.getSegmentAt(i);
            if (bounds.contains(step)) {
                setRectForGeo(step, tmpPoint);
                PlaceItem junction = step.junction;
                if (isNearCenter(tmpPoint, 0) && !hits.contains(junction)) {
                    hits.addElement(junction);
                    nearest = null;
                }
            }
        }
        return nearest;
    }

    /**
     * Squared-distance test around the view centre; yOffset moves the test point upward for
     * markers drawn above their coordinate. Example: a point at (130, 95) in a 240x200 view with
     * offset 0 gives 100 + 25 = 125, a hit when hitDistance exceeds 125.
     */
    private boolean isNearCenter(ClipPoint point, int yOffset) {
        int dx = point.x - viewWidth / 2;
        int dy = point.y - viewHeight / 2 - yOffset;
        return dx * dx + dy * dy < hitDistance;
    }

    private void collectPlaceHits(Graphics graphics, int x, int y, BoundingBox bounds, boolean drawLabels, CameraSite list, Vector hits) {
        // Adds each place with a coordinate inside bounds whose marker is near the centre,
        // skipping entries already in hits.
        for (int i = 0; i < list.getCount(); i++) {
            PlaceItem item = list.getItem(i);
            GeoPoint coordinate = item.coordinate;
            if (coordinate != null && bounds.contains(coordinate)) {
                setRectForGeo(coordinate, tmpPoint);
                if (isNearCenter(tmpPoint, item.getSubtype()) && !hits.contains(item)) {
                    hits.addElement(item);
                }
            }
        }
    }

    private void collectFavouriteHits(Graphics graphics, int x, int y, BoundingBox bounds, boolean drawLabels, DestinationList list, Vector hits) {
        // Same test as collectPlaceHits, over the favourites list.
        for (int i = 0; i < list.count(); i++) {
            PlaceItem item = list.getItem(i);
            GeoPoint coordinate = item.coordinate;
            if (coordinate != null && bounds.contains(coordinate)) {
                setRectForGeo(coordinate, tmpPoint);
                if (isNearCenter(tmpPoint, item.getSubtype()) && !hits.contains(item)) {
                    hits.addElement(item);
                }
            }
        }
    }

    /**
     * General messages are not hit-tested; each covered one is drawn as a framed 30x28 icon at
     * (x+5, y+5). Any other message counts once, at the first of its points near the centre.
     * Returns the point of the last message hit, or null.
     */
    private GeoPoint collectTrafficHits(Graphics graphics, int x, int y, BoundingBox bounds, boolean drawLabels, TrafficInfo traffic, Vector hits) {
        Marker hit = null;
        for (int i = 0; i < traffic.size(); i++) {
            TrafficMessage message = traffic.getMessage(i);
            if (message.isGeneral()) {
                if (bounds.covers(message.position)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(x + 5, y + 5, 30, 28);
                    graphics.setColor(0);
                    graphics.drawRect(x + 5, y + 5, 30, 28);
                    message.drawIcon(graphics, x + 5 + 15, y + 5 + 14, 3);
                }
            } else {
                Marker[] points = message.points;
                boolean found = false;
                for (int j = 0; j < points.length; j++) {
                    if (bounds.contains(points[j])) {
                        setRectForGeo(points[j], tmpPoint);
                        if (!found && isNearCenter(tmpPoint, 0) && !hits.contains(message)) {
                            hits.addElement(message);
                            found = true;
                            hit = points[j];
                            break;
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Tests the route traffic and the overlay at a screen point, passing the stop flag from the
     * first call into the second; out receives the last hit point.
     */
    public boolean collectAllHits(TrafficInfo first, TrafficInfo second, int screenX, int screenY, Vector hits, ClipPoint out) {
        boolean stop = false;
        if (first != null) {
            stop = collectTrafficHitsAt(first, screenX, screenY, hits, stop, out);
        }
        if (second != null) {
            stop = collectTrafficHitsAt(second, screenX, screenY, hits, stop, out);
        }
        return stop;
    }

    /**
     * Adds each non-general message with a visible point within the squared hitDistance of the
     * screen point, once. The last hit point goes to out, which stays untouched without a hit.
     */
    private boolean collectTrafficHitsAt(TrafficInfo traffic, int screenX, int screenY, Vector hits, boolean stop, ClipPoint out) {
        ClipPoint point = new ClipPoint();
        Marker hit = null;
        for (int i = 0; i < traffic.size(); i++) {
            TrafficMessage message = traffic.getMessage(i);
            if (!message.isGeneral() && !stop && !hits.contains(message)) {
                Marker[] points = message.points;
                for (int j = 0; j < points.length; j++) {
                    Marker p = points[j];
                    setRectForGeo(p, point);
                    if (point.isVisible() && !hits.contains(message)
                            && (point.x - screenX) * (point.x - screenX) + (point.y - screenY) * (point.y - screenY) < hitDistance) {
                        hit = p;
                        hits.addElement(message);
                    }
                }
            }
        }
        if (hit != null) {
            setRectForGeo(hit, out);
        }
        return stop;
    }

    /**
     * World x is degrees of longitude times pixels per degree, truncated toward zero.
     */
    private int scaleToPixels(float magnitude, float scale) {
        return (int) (magnitude * scale);
    }

    /**
     * Mercator y in degrees, ln((1 + sin φ)/cos φ) = ln(tan(π/4 + φ/2)), times scale: 0 at the
     * equator and growing northward. clampPan caps the view centre at 80° with it.
     */
    private int mercatorY(float latitude, float scale) {
        double phi = Math.toRadians(latitude);
        return (int) (Math.toDegrees(MapUtil.lnApprox((1.0D + Math.sin(phi)) / Math.cos(phi))) * scale);
    }

    /**
     * Converts to view pixels: x is px - centerX + half the width, and y is flipped because world
     * y grows north while screen y grows down. Callers check isVisible on the result.
     */
    private void setRectForGeo(GeoPoint coordinate, ClipPoint cp) {
        cp.reset();
        int px = scaleToPixels(coordinate.longitude, zoom);
        int py = mercatorY(coordinate.latitude, zoom);
        cp.clipX(px - centerX + viewWidth / 2, viewWidth);
        cp.clipY(centerY - py + viewHeight / 2, viewHeight);
    }

    /**
     * Same conversion at the preview scale zoomScale, measured from map instead of the current
     * centre; used while drawing the shrunk preview.
     */
    private void setRectForGeoPair(ClipPoint cp, GeoPoint coordinate) {
        cp.reset();
        int px1 = scaleToPixels(map.longitude, zoomScale);
        int py1 = mercatorY(map.latitude, zoomScale);
        int px2 = scaleToPixels(coordinate.longitude, zoomScale);
        int py2 = mercatorY(coordinate.latitude, zoomScale);
        cp.clipX((px2 - px1) + viewWidth / 2, viewWidth);
        cp.clipY((py1 - py2) + viewHeight / 2, viewHeight);
    }

    /**
     * Inverse of setRectForGeo: world y, taken as degrees, returns to latitude through
     * 2·atan(exp(y)) − π/2, the inverse Mercator. The view centre maps back to longitude
     * centerX/zoom.
     */
    private GeoPoint screenToGeo(int screenX, int screenY) {
        int wx = screenX + centerX - viewWidth / 2;
        int wy = centerY - screenY + viewHeight / 2;
        float lon = wx / zoom;
        float lat = (float) Math.toDegrees(2.0D
                * MapUtil.atanApprox((double) (float) MapUtil.expApprox(Math.toRadians(wy) / zoom))
                - 1.5707963267948966D);
        return new GeoPoint(lat, lon);
    }

    private GeoPoint currentGeoCenter() {
        return screenToGeo(viewWidth / 2, viewHeight / 2);
    }

    /**
     * Passes its arguments straight to MapUtil.drawArrow, with a size of one fifteenth of the
     * shorter view side: 13 pixels on a 240x200 view.
     */
    private final void drawNorthArrow(Graphics g, int x, int y, int yOffset) {
        MapUtil.drawArrow(g, x, y, yOffset, Math.min(viewWidth, viewHeight) / 15, Lightpilot.navigation.getMarkerStyle(), false);
    }

    /**
     * Ignores forScale; prefers the preview centre map, then the last marked point, then the view
     * centre.
     */
    public GeoPoint getMapAt(float forScale) {
        if (map == null) {
            return cursorGeo != null ? cursorGeo : currentGeoCenter();
        }
        return map;
    }

    /**
     * Percent difference between the square roots of two scales, relative to the smaller. Example:
     * 1024 and 2048 give roots 32 and about 45.25, so (13.25/32)*100 = 41. A result under 5 means
     * the scales differ by less than about 10%.
     */
    public int zoomRatio(float z1, float z2) {
        float a = MapUtil.sqrtNewton(z1, 12);
        float b = MapUtil.sqrtNewton(z2, 12);
        return (int) (100F * Math.abs(a - b) / Math.min(a, b));
    }

    /**
     * A tap on the shown bubble dismisses it with the current state; with showSelection, any other
     * tap while a bubble is shown just closes it. Otherwise the hits at (x, y) build a new bubble,
     * placed at the turn when one was hit. With showSelection it is shown, without it it goes
     * straight to dismiss.
     */
    private void selectAt(int x, int y, boolean showSelection) {
        if (selection != null && selection.hitTest(x, y, hitDistance)) {
            selection.dismiss(state);
            clearSelection();
            refreshDisplay(false);
            return;
        }
        if (selection != null && showSelection) {
            clearSelection();
            refreshDisplay(false);
            return;
        }
        Vector hits = new Vector();
        TurnInstruction wp = findNearestTarget(x, y, hits, tmpTargetPoint, tmpRect);
        MapBubble bb = null;
        if (wp != null) {
            bb = new MapBubble(wp, tmpRect.x, tmpRect.y);
        } else {
            bb = new MapBubble(hits, tmpTargetPoint.x, tmpTargetPoint.y);
        }
        if (showSelection) {
            selection = bb;
            refreshDisplay(false);
        } else {
            bb.dismiss(state);
        }
    }

    private void setFollowMode(boolean value, boolean disable) {
        // Writes the follow flag to Settings.centerLocked. Turning following on replaces any
        // bubble with an inactive one at the view centre when a fix exists.
        if (Settings.centerLocked != value) {
            Settings.centerLocked = value;
        }
        if (value) {
            Vector v1 = new Vector();
            v1.addElement(selectedItem);
            clearSelection();
            if (Lightpilot.gpsReceiver.hasFix()) {
                selection = new MapBubble(viewWidth / 2, viewHeight / 2);
                selection.active = false;
            }
        }
    }

    private void applyMapSet(int font) {
        // Switching to another set number discards the cached tiles, cancels the tile request and
        // refreshes the menu. Either way, the zoom limits are then copied from the matching
        // SpeedBand when tileSets lists it.
        if (Settings.fontSize != font) {
            requestFailed = false;
            Settings.fontSize = font;
            resetTiles();
            Lightpilot.updateMenu();
        }
        SpeedBand ts = findTileSet(Settings.fontSize);
        if (ts != null) {
            MapScreen.scaleLimit = ts.maxValue;
            MapScreen.minZoom = ts.minValue;
        }
    }

    public void onIdle(int idle) {
        // Performs the one refresh a pan left pending, then clears the flag.
        if (pendingMenu) {
            pendingMenu = false;
            refreshDisplay(false);
        }
    }

    public boolean handleKey(int keyCode, boolean firstPress) {
        // On devices flagged isSghDevice, within 1000 ms plus the last frame time since the last
        // input, a new vertical or horizontal code is only recorded, and any other key sets
        // firstPress.
        if (Lightpilot.isSghDevice && System.currentTimeMillis() - lastInputTime < 1000 + lastFrameMs) {
            if ((keyCode == 6 || keyCode == 1) && keyCode != lastKeyA) {
                lastKeyA = keyCode;
            } else if ((keyCode == 2 || keyCode == 5) && keyCode != lastKeyB) {
                lastKeyB = keyCode;
            } else {
                firstPress = true;
            }
        }
        if (firstPress) {
            needsRedraw = false;
        }
        // While firstPress is true, the step grows by one per call up to 15 (2, 3, 4, ...);
        // otherwise it restarts at 1.
        scrollStep = firstPress ? Math.min(scrollStep + 1, 15) : 1;
        int step = scrollStep;
        boolean moved;
        lastInputTime = System.currentTimeMillis();
        // Codes 1, 2, 5, 6 and 8 are the MIDP game actions up, left, right, down and fire; 48, 49
        // and 51 are the keys '0', '1' and '3'. Up pans by positive y because world y grows north.
        // Keys turned into commands return false.
        switch (MapUtil.passThrough(keyCode)) {
            case 1:
            case 268435201:
                moved = panBy(0, step);
                break;

            case 2:
                moved = panBy(-step, 0);
                break;

            case 5:
                moved = panBy(step, 0);
                break;

            case 6:
            case 268435202:
                moved = panBy(0, -step);
                break;

            case 48:
                handleEvent((short) 503, null);
                return false;

            case 49:
                handleEvent((short) 63, null);
                return false;

            case 51:
                handleEvent((short) 64, null);
                return false;

            case 8:
                handleEvent((short) 22, null);
                return false;

            case 268435204:
            case 268435205:
                handleEvent((short) 0, null);
                return false;

            case 268435203:
                buildMenu();
                return false;

            default:
                return true;
        }
        // A repaint is requested only when panBy reports the view was at rest before this step.
        if (moved) {
            Lightpilot.getCanvas().requestRepaint(false, true);
        }
        return true;
    }

    /* ===== Menu creation ===== */

    public Vector collectCommands() {
        // Builds the menu; state 3 leaves out the first two entries. The set submenu lists
        // labelled tile sets whose range covers the zoom, each with command 1000 + kind, which
        // handleEvent maps back to applyMapSet. setEnabled is true only for the current set, whose
        // position becomes the selected index. The submenu is added only with more than one entry.
        Vector commands = new Vector();
        if (state != 3) {
            commands.addElement(new MenuCommand(StringTable.strings[107], (short) 20, Colors.menuStyle));
            commands.addElement(new MenuCommand(StringTable.strings[127], (short) 50, Colors.menuStyle));
        }
        commands.addElement(new MenuCommand(StringTable.strings[192], (short) 503, Colors.menuStyle, "0"));
        if (hasMultipleSets(false)) {
            Vector vector2 = new Vector();
            int vectorIdx = 0;
            for (int i3 = 0; i3 < tileSets.length; i3++) {
                SpeedBand ts = tileSets[i3];
                if (ts.contains(zoom)) {
                    String lbl = ts.label();
                    if (lbl != null) {
                        MenuCommand mi = new MenuCommand(lbl, (short) (1000 + ts.kind));
                        mi.setEnabled(ts.kind == Settings.fontSize);
                        if (ts.kind == Settings.fontSize) {
                            vectorIdx = vector2.size();
                        }
                        vector2.addElement(mi);
                    }
                }
            }
            if (vector2.size() > 1) {
                commands.addElement(new MenuCommand(StringTable.strings[540], (short) -1, null, null, vector2, vectorIdx));
            }
        }
        commands.addElement(new MenuCommand(StringTable.strings[218], (short) 110, Colors.menuStyle));
        return commands;
    }

    private boolean panBy(int i, int j) {
        // Moves the target, not the centre, so render applies the pan on the next frame. In
        // preview mode the step doubles once per doubling from zoomScale to zoom: zoomScale 256
        // and zoom 1024 turn a 3-pixel step into 12. Returns whether the view was at rest before
        // this call.
        setFollowMode(false, false);
        boolean stopped = targetX == centerX && targetY == centerY;
        if (active2) {
            for (float z = zoomScale; z < zoom; z *= 2F) {
                i *= 2;
                j *= 2;
            }

            scheduleRedraw(false);
        } else {
            scheduleRedraw(true);
        }
        Object object = lock;
        synchronized (object) {
            targetX += i;
            targetY = clampPan(targetY + j);
        }
        return stopped;
    }

    private int clampPan(int y) {
        // Keeps y within the Mercator value of ±80° at the current zoom; beyond that it returns
        // the bound with the sign of y.
        int maxY = mercatorY(80F, zoom);
        return Math.abs(y) < maxY ? y : y > 0 ? maxY : -maxY;
    }

    public void resetTiles() {
        // Empties the tile cache and cancels the request, so the next render fetches every visible
        // tile anew.
        visibleTiles = new Vector();
        cancelTileRequest();
        refreshDisplay(false);
    }

    public void handleEvent(short command, Object payload) {
        // Until the first applyView makes isRouteActive true, only back (command 0) is acted on,
        // while command 3 still passes to the switch. Commands 1000 to 1003 select tile sets, and
        // anything unmatched goes to the base class.
        if (command != 3 && !isRouteActive()) {
            if (command == 0) {
                Lightpilot.goBack();
            }
            return;
        }
        switch (command) {
            case 22:
                // Fire: when not tracking, with no bubble or an active one, starts tracking and
                // the 3-second timer. Otherwise it restarts the timer and selects at the centre
                // without showing a bubble.
                if (!tracking && (selection == null || selection.active)) {
                    scheduleRedraw(true);
                    refreshDisplay(false);
                } else {
                    Lightpilot.uiState.cancel(this, (short) 119);
                    Lightpilot.uiState.schedule(3000L, (short) 119, this);
                    selectAt(viewWidth / 2, viewHeight / 2, false);
                }
                return;

            case 64:
                // Entering a zoom preview: zoomScale starts at the current zoom, and map is
                // cleared so getMapAt falls back to the marked point or view centre. Already in
                // preview, both are kept.
                if (!active2) {
                    zoomScale = zoom;
                    map = null;
                }
                ZoomScreen dm2 = new ZoomScreen(this, false);
                dm2.zoomIn();
                Lightpilot.show(dm2);
                return;

            case 63:
                if (!active2) {
                    zoomScale = zoom;
                    map = null;
                }
                ZoomScreen dm1 = new ZoomScreen(this, false);
                dm1.zoomOut();
                Lightpilot.show(dm1);
                return;

            case 503:
                // Centres on the last fix at the current zoom and turns following on; without a
                // fix an alert is shown.
                if (Lightpilot.gpsReceiver.hasFix()) {
                    applyView(Lightpilot.gpsReceiver.lastFix, zoom, 0);
                    setFollowMode(true, true);
                } else {
                    Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[422], null);
                }
                return;

            case 70:
                setFollowMode(false, true);
                return;

            case 129:
                if (!showCrosshair) {
                    MapUtil.reset();
                }
                showCrosshair = true;
                tracking = false;
                refreshDisplay(false);
                return;

            case 66:
                buildMenu();
                return;

            case 50:
                FavouritesScreen.show(3);
                return;

            case 41:
                lastInputTime = System.currentTimeMillis();
                Lightpilot.setOption(0x20, true);
                return;

            case 0:
                Lightpilot.goBack();
                return;

            case 131:
                StringBuffer sb = new StringBuffer();
                sb.append("Terr\344ngkartan i Nordkarta baserar sig p\345 Lantm\344teriets GSD-Terr\344ngkarta i digital form. Kartmaterialet utg\366rs av data i vektorform f\366r administrativ indelning (l\344n och kommun), gator, allm\344nna och enskilda v\344gar, j\344rnv\344gar, kraftledningar, hydrografi, olika typer av bebyggelseomr\345den och byggnader, olika typer av skog, \366ppen mark och sankmark, berg i dagen, blockmark samt restriktioner f\366r markanv\344ndning, karttext och h\366jdkurvor. Detaljeringsgraden \344r h\366g med exv. sm\345v\344gar, stigar och v\344gbommar, badplatser, fornl\344mningar redovisade.\n\n");
                sb.append("V\344lj menyvalet Teckenf\366rklaring i Nordkarta f\366r att se en teckenf\366rklaring f\366r Terr\344ngkartan.\n\n");
                sb.append("Terr\344ngkartan \344r helt\344ckande \366ver landet f\366rutom i de inre delarna av Norrbottens, V\344sterbottens och norra J\344mtlands l\344n.\n\n");
                sb.append("Terr\344ngkartan t\344cker f\366ljande omr\345den:\n\n");
                sb.append("AB Stockholms l\344n, C Uppsala l\344n, D S\366dermanlands l\344n, E \326stergtlands l\344n, F J\366nk\366pings l\344n, G Kronobergs l\344n, H Kalmar l\344n, I Gotlands l\344n, K Blekinge l\344n, M Sk\345ne l\344n, N Hallands l\344n, O V\344stra G\366talands l\344n, S V\344rmlands l\344n, T \326rebro l\344n, U V\344stmanlands l\344n, W Dalarnas l\344n, X G\344vleborgs l\344n, Y V\344sternorrlands l\344n och Z J\344mtlands l\344n (Ej norra delen)");
                Lightpilot.showAlert("Om terr\344ngkartan", sb.toString(), null);
                return;

            case 119:
                // Fires 3000 ms after the last pan or fire selection: tracking ends and the bubble
                // is cleared, and outside preview the pan flags are reset too.
                tracking = false;
                repaintPending = true;
                clearSelection();
                if (!active2) {
                    pendingMenu = false;
                    refreshing = false;
                }
                refreshDisplay(false);
                return;

            case 45:
                SubscriptionScreen.showWithAction(helpUrl);
                return;

            case 21:
                Lightpilot.showAlert(StringTable.strings[30], StringTable.strings[405], Lightpilot.currentDialog).registerTimer(5000L);
                return;

            case 164:
                return;

            case 122:
                MapUtil.openUrl("http://maplegend.example/wse1/mapLegend.jsp");
                return;

            case 20:
                DestinationScreen.open(3, 0, new PlaceItem((byte) 3, StringTable.strings[31], null, currentGeoCenter()), null, StringTable.strings[107]);
                return;

            case 110:
                PlaceItem pi = new PlaceItem((byte) 3, StringTable.strings[31], null, currentGeoCenter());
                pi.runAction((short) 110, null);
                return;

            case 157:
                setFollowMode(true, true);
                return;

            case 603:
                DeviceInfo nc = Lightpilot.navigation;
                // Shows the navigation route when its state is neither 0 nor 1.
                if (nc != null && nc.getState() != 0 && nc.getState() != 1) {
                    showRoute(nc.getRoute());
                }
                return;
        }
        // 1000 + kind from the tile set submenu; only kinds 0 to 3 are accepted.
        if (command >= 1000 && command <= 1003) {
            applyMapSet(command - 1000);
        } else {
            super.handleEvent(command, payload);
        }
    }

    private void scheduleRedraw(boolean force) {
        // Starts a pan cycle: tracking takes force, the flags mark a refresh in progress, and
        // command 119 is rescheduled, so it fires 3000 ms after the last call.
        requestFailed = false;
        tracking = force;
        pendingMenu = true;
        refreshing = true;
        repaintPending = false;
        Lightpilot.uiState.cancel(this, (short) 119);
        Lightpilot.uiState.schedule(3000L, (short) 119, this);
    }

    /* ===== Hit testing ===== */

    private int squaredDistanceTo(int screenX, int screenY, GeoPoint coordinate) {
        // Off-screen points return 100000 instead of a distance, which fails the hitDistance test
        // unless hitDistance is larger.
        setRectForGeo(coordinate, tmpPoint);
        if (tmpPoint.isVisible()) {
            return (screenX - tmpPoint.x) * (screenX - tmpPoint.x) + (screenY - tmpPoint.y) * (screenY - tmpPoint.y);
        } else {
            return 0x186a0;
        }
    }

    private void clearSelection() {
        // Calls cancel on the bubble before dropping it; does nothing when no bubble is shown.
        if (selection != null) {
            selection.cancel();
            selection = null;
        }
    }

    private TurnInstruction findNearestTarget(int screenX, int screenY, Vector hits, ClipPoint outPoint, ClipPoint outRect) {
        // Hit test at a tapped point. Route junctions, traffic, the place list, favourites, nearby
        // places, the pinned item and the GPS fix go into hits, and the nearest turn into outRect.
        // The last matching entry sets outPoint. Marker offsets are added to screenY so raised
        // icons count. With no hits, a place at the tapped coordinate is added. Returns the
        // nearest turn or null.
        Route route = Lightpilot.navigation.getRoute();
        TurnInstruction toTarget = null;
        GeoPoint closest = null;
        int touchOffsetY = 0;
        if (route != null) {
            int nr = route.getElements().size();
            for (int i3 = 0; i3 < nr; i3++) {
                RouteStep wp2 = route.getSegmentAt(i3);
                if (squaredDistanceTo(screenX, screenY, wp2) < hitDistance) {
                    hits.addElement(wp2.junction);
                    closest = wp2;
                }
            }

            int np = route.getStepCount();
            int nearest = hitDistance;
            // Turns are scanned from 1 to count-2, skipping the first and last; nearest starts at
            // hitDistance, so only close ones count.
            for (int i1 = 1; i1 < np - 1; i1++) {
                TurnInstruction wp = route.getStep(i1);
                int distPt = squaredDistanceTo(screenX, screenY, wp);
                if (distPt < nearest) {
                    nearest = distPt;
                    toTarget = wp;
                    setRectForGeo(wp, outRect);
                }
            }

        }
        TrafficInfo routeTraffic = route != null ? route.profile : null;
        TrafficInfo overlay = hasOverlay() ? overlay2 : null;
        if (collectAllHits(routeTraffic, overlay, screenX, screenY, hits, outPoint)) {
            return toTarget;
        }
        if (routeList != null && visible) {
            for (int i2 = 0; i2 < routeList.getCount(); i2++) {
                PlaceItem pt = routeList.getItem(i2);
                GeoPoint c1 = pt.coordinate;
                int xs1 = pt.getSubtype();
                if (c1 != null && squaredDistanceTo(screenX, screenY + xs1, c1) < hitDistance) {
                    hits.addElement(pt);
                    closest = c1;
                    touchOffsetY = xs1;
                }
            }

        }
        if (Settings.showHelp && FavouritesScreen.getFavourites() != null) {
            DestinationList fl = FavouritesScreen.getFavourites();
            for (int i3 = 0; i3 < fl.count(); i3++) {
                PlaceItem fp = fl.getItem(i3);
                GeoPoint c2 = fp.coordinate;
                int xs2 = fp.getSubtype();
                if (c2 != null && squaredDistanceTo(screenX, screenY + xs2, c2) < hitDistance && !hits.contains(fp)) {
                    hits.addElement(fp);
                    closest = c2;
                    touchOffsetY = xs2;
                }
            }

        }
        if (hasNavLayer()) {
            CameraSite places = DeviceInfo.nearbyPlaces;
            for (int i4 = 0; i4 < places.getCount(); i4++) {
                PlaceItem bl = places.getItem(i4);
                GeoPoint c3 = bl.coordinate;
                int xs3 = bl.getSubtype();
                if (c3 != null && squaredDistanceTo(screenX, screenY + xs3, c3) < hitDistance && !hits.contains(bl)) {
                    hits.addElement(bl);
                    closest = c3;
                    touchOffsetY = xs3;
                }
            }

        }
        if (selectedItem != null) {
            int sc = selectedItem.getSubtype();
            if (squaredDistanceTo(screenX, screenY + sc, selectedItem.coordinate) < hitDistance && !hits.contains(selectedItem)) {
                hits.addElement(selectedItem);
                closest = selectedItem.coordinate;
                touchOffsetY = sc;
            }
        }
        if (Lightpilot.gpsReceiver.hasFix()) {
            GpsFix currentFix = Lightpilot.gpsReceiver.lastFix;
            if (squaredDistanceTo(screenX, screenY, currentFix) < hitDistance) {
                hits.addElement(PlaceItem.createFromCurrent());
                closest = currentFix;
                touchOffsetY = 0;
            }
        }
        if (hits.size() == 0) {
            GeoPoint at = screenToGeo(screenX, screenY);
            hits.addElement(new PlaceItem((byte) 3, StringTable.strings[31], null, at));
            closest = at;
            touchOffsetY = 0;
        }
        if (closest != null) {
            setRectForGeo(closest, outPoint);
        }
        // Raises the anchor by the marker offset of the last place hit.
        outPoint.y -= touchOffsetY;
        return toTarget;
    }

    public boolean isRouteActive() {
        // Returns tilesReady, which becomes true on the first applyView.
        return tilesReady;
    }

    /* ===== Map utilities ===== */

    public static float pow(float x, float y) {
        // Float power: y 0 gives 1, y 1 gives x, x 0 gives 0 and x 1 gives 1. An integer y
        // multiplies by repetition, so pow(10, 3) = 1000 and pow(2, -2) = 1/4. Any other y uses
        // exp(y·ln x) for positive x, and negative x returns NaN.
        if (y == 0.0D) {
            return 1.0F;
        }

        if (y == 1.0D) {
            return x;
        }

        if (x == 0.0D) {
            return 0.0F;
        }

        if (x == 1.0D) {
            return 1.0F;
        }

        long lt = (long) Math.floor(y);
        if ((double) y == lt) {
            boolean reciprocal = false;
            if (y < 0.0F) {
                reciprocal = true;
            }
            float t = x;
            for (long i = 1L; i < (reciprocal ? -lt : lt); i++) {
                t *= x;
            }

            return reciprocal ? 1.0F / t : t;
        }
        if (x > 0.0F) {
            return (float) MapUtil.expApprox(y * MapUtil.lnApprox((double) x));
        } else {
            return (0.0F / 0.0F);
        }
    }

    private boolean hasMultipleSets(boolean fromZoomScale) {
        // True when more than one tile set covers the zoom; fromZoomScale uses the preview scale
        // while active2 is set.
        float useZoom = active2 && fromZoomScale ? zoomScale : zoom;
        int count = 0;
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                if (tileSets[i].contains(useZoom)) {
                    count++;
                }
            }
        }
        return count > 1;
    }

    private SpeedBand findTileSet(int level) {
        // First set whose kind equals level, or null when none matches or tileSets is not loaded.
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                if (tileSets[i].kind == level) {
                    return tileSets[i];
                }
            }
        }
        return null;
    }

    private static void drawDistanceScale(Graphics g, int x, int y, float z, boolean isMiles) {
        // Draws a scale bar at (4, y) for the distance under 50 map pixels, snapped to a 1, 2, 5
        // or 10 step. Example: 0.1 pixels per metre gives 500 m, power 100 and ratio 5, so the bar
        // reads 500 m and is 50 pixels long. At 0.01 the distance is 5000 m, which is at least
        // 750, so the bar reads 5 km.
        String unit = null;
        float distance = 50F / z;
        // ru is the unit in metres: a yard is 1/1.093613 m and a mile 1609.344 m.
        float ru = isMiles ? 1.0F / 1.093613F : 1.0F;
        if (distance / ru < 750F) {
            unit = isMiles ? " yds" : " m";
        } else {
            unit = isMiles ? " mi" : " km";
            ru = isMiles ? 1609.344F : 1000F;
        }
        distance /= ru;
        // dm is 10 raised to the integer part of log10(distance), computed as
        // ln(distance)/2.302585.
        int dm = (int) pow(10F, (int) ((float) MapUtil.lnApprox((double) distance) / 2.302585F));
        float nf = distance / (float) dm;
        int value;
        if (nf < 1.5F) {
            value = 1 * dm;
        } else if (nf < 3.5F) {
            value = 2 * dm;
        } else if (nf < 7.5F) {
            value = 5 * dm;
        } else {
            value = 10 * dm;
        }
        int len = (int) ((float) value * ru * z);
        int h = 4;
        String num = Integer.toString(value) + unit;
        int xs = 4;
        int ys = y;
        g.setColor(0);
        g.drawRect(xs, ys + WidgetScreen.smallFont.lineHeight / 2 - h, len, h);
        WidgetScreen.smallFont.drawAligned(g, num, false, xs + len + 4, ys, 158, 157);
    }

    public boolean tryActivate() {
        // Lets the base class run its activation, then reports false.
        super.tryActivate();
        return false;
    }
}
