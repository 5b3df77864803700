/*
 * Map screen that draws a server-rendered map image below a 13-pixel header, with a movable
 * cursor, the selected place, the GPS car arrow, POIs, camera alerts and traffic data. Maps and
 * traffic lists are requested through ServerRequest with this screen as listener, and onData
 * installs whatever arrives. select, showRoute, showPois and showPosition switch to this screen,
 * set the mode and load a map. While tracking, paint notices the car nearing an edge and queues
 * run through callSerially, which picks a point ahead of the car and hands it to loadMap. Cursor
 * moves that leave the map trigger command 301, which loads a map around the cursor.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.Pointer;

/**
 * The map screen.
 */
public class MapView2 extends Page implements Runnable {

    // mode constants
    private final static byte NORMAL = 0;
    private final static byte SELECTION = 1;
    private final static byte POI_LIST = 2;
    /**
     * In ROUTE mode paint replaces poiList with the cache of the navigator's current route on
     * every frame.
     */
    private final static byte ROUTE = 3;
    
    private byte mode = NORMAL; 
    
    // the view to display (centered)
    private MapRenderer map = null;
    
    // the position of the cursor
    private int cursorX = width / 2;
    /**
     * Cursor coordinates are relative to the map area; paint adds the 13-pixel header offset when
     * drawing.
     */
    private int cursorY = height / 2;
    
    // should the cursor be visible
    private boolean cursorVisible = true;
    
    // "last used" place
    private RouteItem selected = null;
    
    /**
     * Grows by one on each repeated key event, so a held arrow speeds up: a press and two repeats
     * move the cursor 1 + 2 + 3 = 6 pixels.
     */
    private int keyRepeat = 1;
    
    // pois shown in mode=ROUTE / POI_LIST
    private PoiGroup poiList = null;
    
    // the height reserved to paint the map on, without the headers
    private int mapHeight = 0;
    
    // if pois should be displayed or not
    private boolean poiVisible = true;
    
    /**
     * While true the map follows the car, the cursor is hidden and menu items 3 and 4 are swapped.
     */
    private boolean tracking = false;
    
    /**
     * Created on the first search command and then reused, so entered values stay between uses.
     */
    private SearchPositionScreen searchForm = null;
    
    private boolean firstKeyPress = true;
    
    /**
     * Keeps paint from queuing a second recenter: paint clears it before callSerially and run sets
     * it again.
     */
    private boolean recenterPending = true;

    // last received traffic data
    private TrafficMessageList trafficRequest = null;
    
    private long lastRequestTime = 0;
    /**
     * Updated on show, key presses, map arrival and the traffic settings command;
     * requestTrafficData stops asking for traffic after 5 minutes without it changing.
     */
    private long lastInteractionTime = 0;
    
    /**
     * Reused scratch results for projections: loadMap writes mapPoint, paint writes screenPoint.
     */
    private Pointer mapPoint = new Pointer();
    private Pointer screenPoint = new Pointer();
    
    
    public MapView2(MainCanvas display) {
        super(display, 3, 4);

        title = "Visa karta";

        // Items 3 and 4 form the show-car and stop-following pair switched by setTracking; items 6
        // and 7 form the hide and show POI pair, and both are off when there is nothing to show.
        menuItems = new ActionCommand[8];

        menuItems[0] = ActionCommand.create("Välj", (short) 22, 1, true, Command.OK);
        menuItems[1] = ActionCommand.create("Zoom", (short) 21, 2);
        menuItems[2] = ActionCommand.create("Trafikinst.", (short) 41, 3);
        menuItems[3] = ActionCommand.create("Visa nuv. pos.", (short) 303, 3, true, Command.ITEM);
        menuItems[4] = ActionCommand.create("Bilföljning av", (short) 70, 3, false, Command.ITEM);
        menuItems[5] = ActionCommand.create("Sök position", (short) 48, 3);
        menuItems[6] = ActionCommand.create("Göm POI", (short) 304, 3);
        menuItems[7] = ActionCommand.create("Visa POI", (short) 305, 3);
        menuItems[7].enabled = false;
    }

    
    /**
     * The map request size and the cursor's vertical range both use mapHeight.
     */
    public void layout() {
        // the map area leaves out the 13 pixel header
        mapHeight = height - 13;
    }

    
    public void onShow() {
        updateMenuItems();
        lastInteractionTime = System.currentTimeMillis();
    }


    /**
     * Only sets the enabled flags; callers must refresh the commands themselves, as paint does.
     */
    private void updateMenuItems() {
        // no pois: both poi items off, otherwise offer the opposite of the current state
        if ((poiList == null) && (RouteNavigator.cameraPois == null)) {
        	menuItems[6].enabled = false;
        	menuItems[7].enabled = false;
        } else {
        	menuItems[6].enabled = poiVisible;
        	menuItems[7].enabled = !poiVisible;
        }
    }

    
    /**
     * A loaded map's scaleY is the zoom value; without a map the fifth zoom level is used.
     */
    public int getZoom() {
    	if (map != null)
            return map.scaleY;
        return ZoomBar.ZOOM_LEVELS[4];
    }
    
    
    /**
     * Compares by identity, so only the exact object that was selected is cleared.
     */
    public void clearSelection(RouteItem place) {
        if (place == selected)
            selected = null;
    }
    
    public void select(RouteItem place, boolean goto_) {
        selected = place;
        mode = SELECTION;

        if (goto_) {
            Lightpilot.switchScreen(4, false);
            // loadMap only fetches when the zoom differs or the place is off the current map;
            // otherwise it just moves the cursor onto the place.
            loadMap(place.location, getZoom(), false);
        }
    }
    
    
    /**
     * Selects the route's destination and shows its cached POIs; a map already stored on the route
     * is reused instead of fetched.
     */
    public void showRoute(Route route) {
        selected = route.destination;
        poiList = route.cache;
        mode = ROUTE;
        
        Lightpilot.switchScreen(4, false);

        if (route.view == null) {
            BoundingBox bounds = route.bounds;
            GeoPoint center = bounds.getCenter();
            int zoom = bounds.computeZoom(width, mapHeight, 20, ZoomBar.ZOOM_LEVELS[5]);
            
            // No request when the current map already has this zoom and center; the route is
            // passed along with the request.
            if ((map == null) || (map.scaleY != zoom) || (!map.getCenter().equals(center)))
                Lightpilot.showDevicePrompt("Hämtar karta", ServerRequest.createMapRequest(center, zoom, Settings.invertColors, width, mapHeight, route, 0, this));
            
        } else {
            // reuse the map already loaded for the route
            map = route.view;
            updateDisplay(false);
        }
    }
    
    
    public void showPois(PoiGroup pois) {
        poiList = pois;
        Lightpilot.switchScreen(4, false);
        mode = POI_LIST;
        
        BoundingBox bounds = pois.getBounds();
        int zoom = bounds.computeZoom(width, height, 20, ZoomBar.ZOOM_LEVELS[5]);
        
        loadMap(bounds.getCenter(), zoom, false);
    }

    
    public void showPosition(BoundingBox bounds, RouteItem place) {
        Lightpilot.switchScreen(4, false);
        mode = SELECTION;
        selected = place;
        
        loadMap(bounds.getCenter(), bounds.computeZoom(width, height, 20, ZoomBar.ZOOM_LEVELS[5]), false);
    }
    
    
    /**
     * Message 0 is a new MapRenderer, 2 only closes the prompt, and any other message is taken as
     * traffic data; every path repaints.
     */
    public void onData(int message, Object data) {
        if (message == 0) {
            // a new map arrived
            visible = false;
            lastInteractionTime = System.currentTimeMillis();
            if (map != null) {
                // The old map is cleared and dropped before the collector runs so its image can be
                // freed ahead of the new one.
                map.clear();
                map = null;
                System.gc();
            }
            map = (MapRenderer)data;
            cursorX = width / 2;
            // A new map always puts the cursor back at the middle of the map area.
            cursorY = mapHeight / 2;
            Lightpilot.clearOverlay();

        } else if (message == 2) {
            Lightpilot.clearOverlay();

        } else {
            // traffic data arrived
            lastRequestTime = 0;
            trafficRequest = (TrafficMessageList)data;
        }
        
        updateDisplay(false);
    }
    
    
    public void onEvent(int type, int value, Object data) {
        Lightpilot.dispatchEvent(value, data);
        // Tracking stops without a refresh, since the code below only adjusts the cursor.
        setTracking(false, false);

        if (map == null) {
	        Lightpilot.goBack();

        } else {
            // keep the cursor on the screen
            if (cursorX < 0)
                cursorX = 5;
            else if (cursorX > width)
                cursorX = width - 5;
            
            // Pulls the cursor back 5 pixels inside the nearest edge, e.g. cursorY of -3 becomes 5
            // and mapHeight + 2 becomes mapHeight - 5.
            if (cursorY < 0)
                cursorY = 5;
            else if (cursorY > mapHeight)
                cursorY = mapHeight - 5;
        }
    }
    
    
    /**
     * Needs a loaded map, since the cursor is unprojected through it. Because the zoom differs,
     * loadMap always fetches; forceCenter only decides whether tracking survives the call.
     */
    public void zoomTo(int zoom) {
        if (getZoom() != zoom) {
            // loads a map around the cursor, or around the car while following it
            GeoPoint point = map.unproject(cursorX, cursorY);
            boolean forceCenter = true;

            // Moving to a lower zoom value keeps forceCenter true; moving higher keeps it only
            // while tracking with a hidden cursor, where the car's position replaces the cursor
            // point.
            if (getZoom() > zoom) {
                if (tracking && !cursorVisible)
                    point = Lightpilot.gpsReceiver.position;
            } else {
                if (tracking && !cursorVisible)
                    point = Lightpilot.gpsReceiver.position;
                else
                    forceCenter = false;
            }
            
            loadMap(point, zoom, forceCenter);
        }
    }
    
    
    public MapRenderer getMap() {
        return map;
    }

    
    public void centerOnCar() {
        mode = NORMAL;
        // Tracking is switched on first so loadMap, called with followCursor true, does not turn
        // it off again.
        setTracking(true, false);

        // loads a new centered map. this will also relocate the cursor
        loadMap(Lightpilot.gpsReceiver.position, getZoom(), true);
    }

    
    /**
     * Projects the point onto the current map, then either fetches a new map or moves the cursor;
     * with no map the stale mapPoint is never read because fetch is already true.
     */
    private void loadMap(GeoPoint point, int zoom, boolean followCursor) {
        if (map != null) {
            map.projectTo(point, mapPoint);
        }
        
        // A fetch is needed when there is no map, the zoom changes, or the point lies outside the
        // visible map.
        boolean fetch = (map == null) || (getZoom() != zoom) || !map.isVisible(mapPoint);
        if (fetch) {
            Lightpilot.showDevicePrompt("Hämtar karta", ServerRequest.createMapRequest(point, zoom, Settings.invertColors, width, mapHeight, null, 0, this));
            
            // when tracking, hide the cursor while reloading
            if (tracking && followCursor)
                setCursorVisible(false);
        } else {
            // the point is on the current map: move the cursor there
            if (!followCursor || !tracking) {
                // Skipped while tracking with followCursor, since the car's point is already on
                // screen and no cursor should appear.
                cursorX = mapPoint.x;
                cursorY = mapPoint.y;
                cursorVisible = true;
                updateDisplay(false);
            }
        }
        // moving away from the car stops following it
        if (tracking && !followCursor)
            setTracking(false, !fetch);
    }
    
    
    /**
     * Returns cached traffic data or null, and may start a new request whose result later arrives
     * in onData; paint keeps drawing the previous list meanwhile.
     */
    public TrafficMessageList requestTrafficData() {
        // A map that is not transparent, or zero traffic flags, drops the cached list so nothing
        // is drawn.
        if (!map.transparent || (Settings.trafficFlags == 0)) {
            trafficRequest = null;
            return null;
        }
        
        BoundingBox bounds = map.getBounds();
        
        // The cache is reused only while it covers the whole map, accepts the current flags and is
        // still fresh.
        if ((trafficRequest != null) && trafficRequest.getBounds().containsBox(bounds) &&
                trafficRequest.applyFlags(Settings.trafficFlags) && trafficRequest.isFresh())
            return trafficRequest;

        // Grouping is (pending and recent) or idle: no request within MIN_VALIDITY of the last
        // one, and none after 300000 ms, that is 5 minutes, without interaction.
        long current = System.currentTimeMillis();
        boolean stopped = (current - lastInteractionTime > 300 * 1000);  // true if >5 minutes of inactivity

        // lastRequestTime is set back to zero when traffic data arrives
        if ((lastRequestTime != 0) && (current - lastRequestTime <= TrafficMessageList.MIN_VALIDITY) || stopped)
            return null;
        
        TrafficMessageList request = new TrafficMessageList(Settings.trafficFlags);
        lastRequestTime = current;
        ServerRequest.createTrafficRequest(request, bounds, map.scaleY, this);
        return null;  // data is pending
    }
    
    
    /**
     * Draws the map, selection, car, tracking badge and cursor clipped to the area below the
     * header, then restores the full clip before the base class paints.
     */
    public void paint(Graphics g) {
        final int mapY = 13;
        if (map != null) {
            Route nextRoute = Lightpilot.navigator.getRoute();

            if (mode == ROUTE) {
                if (nextRoute != null)
                    poiList = nextRoute.cache;
            }
            
            
            boolean haveAlerts = (RouteNavigator.cameraPois != null) || (poiList != null);
            // Both POI items are off exactly when nothing was available at the last update, so a
            // mismatch means POIs appeared or vanished and the menu is rebuilt.
            boolean hiddenPoi = menuItems[6].enabled || menuItems[7].enabled;
            
            if (haveAlerts != hiddenPoi) {
                updateMenuItems();
                midlet.refreshCommands();
            }
            
            PoiGroup poiStation = poiVisible ? poiList : null;
            PoiGroup cameraAlert = poiVisible ? RouteNavigator.cameraPois : null;
            
            // Called for its side effects; the field trafficRequest is what gets drawn.
            requestTrafficData();
            
            map.render(nextRoute, Skin.colors[71], poiStation, null, cameraAlert, trafficRequest);
            
            g.setClip(0, mapY, width, mapHeight);
            g.drawImage(map.image, 0, mapY, 0);
            
            if (selected != null) {
                map.projectTo(selected.location, screenPoint);
                if (screenPoint.isInside()) {
                    selected.paint(g, screenPoint.x, mapY + screenPoint.y, Graphics.HCENTER | Graphics.VCENTER);
                    // The name is drawn 9 pixels right and 8 pixels down from the place's marker.
                    ListScreen.titleStyle.drawOutlinedText(
                        g,
                        selected.getName(),
                        false,
                        screenPoint.x + 9,
                        mapY + screenPoint.y + 8,
                        78,
                        79);
                }
            }
            
            CompassBar fix = Lightpilot.gpsReceiver.position;
            map.projectTo(fix, screenPoint);
            if (screenPoint.isInside()) {
                // The arrow's angle 0 points up, the bearing's 0 east (90 north), hence the 90 off.
                NavigationUtils.drawCompassArrow(g, screenPoint.x, mapY + screenPoint.y, 10, fix.bearing - 90);
            }


            // recenter when near borders
            if (tracking && (!(Lightpilot.overlay instanceof ConnectProgress)) && recenterPending) {
                // screenPoint still holds the car's position here, so a car within 20 pixels of an
                // edge, or off the map, queues one recenter unless a connection progress overlay
                // is open.
                if ((screenPoint.x < 20) || (screenPoint.x > width - 20) || (screenPoint.y < 20) || (screenPoint.y > mapHeight - 20)) {
                    recenterPending = false;
                    Lightpilot.instance.display.callSerially(this);
                }
            }
            
            if (tracking) {
                final int WIDTH = 22;
                final int HEIGHT = 20;
                // A 22 by 20 white badge with the car image, 5 pixels from the right edge and 18
                // pixels from the top.
                int x = width - WIDTH - 5;
                int y = 18;
                
                g.setColor(0xFFFFFF);
                g.fillRect(x, y, WIDTH, HEIGHT);
                g.setColor(0x000000);
                g.drawRect(x, y, WIDTH, HEIGHT);
                g.drawImage(NavigationUtils.loadImage("/progressCar.png"), x + WIDTH / 2, y + HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            if (cursorVisible) {
                // A white plus sign 10 pixels across with a skin-coloured 8-pixel plus inside it,
                // forming an outline.
                g.setColor(0xFFFFFF);
                g.fillRect(cursorX - 2, mapY + cursorY - 5, 4, 10);
                g.fillRect(cursorX - 5, mapY + cursorY - 2, 10, 4);
                g.setColor(Skin.colors[83]);
                g.fillRect(cursorX - 1, mapY + cursorY - 4, 2, 8);
                g.fillRect(cursorX - 4, mapY + cursorY - 1, 8, 2);
            }

            g.setClip(0, 0, width, height);
        }
        super.paint(g);
    }
    
    
    /**
     * Runs on the UI thread after paint queues it; picks a new map center ahead of the car and
     * reloads through loadMap while tracking.
     */
    public void run() {
        CompassBar fix = Lightpilot.gpsReceiver.position;
        
        // the faster the car, the larger the area shown
        int zoom;
        if (fix.speed < 150)
            zoom = ZoomBar.ZOOM_LEVELS[6];
        else if (fix.speed < 700)
            zoom = ZoomBar.ZOOM_LEVELS[5];
        else
            zoom = ZoomBar.ZOOM_LEVELS[4];
        
        int lat = fix.latitude;
        int lon = fix.longitude;
        
        // Never moves to a higher zoom value than the current map has.
        zoom = Math.min(map.scaleY, zoom);
        
        // The horizontal scale is zoom times the latitude's cosine factor divided by 127, so
        // deltaX grows with latitude for the same pixel distance.
        int cs = zoom * NavigationUtils.cosScaledDegrees(lat) / 127;
        int margin = 30;
        // Pixels from the center to a 30-pixel margin, converted to coordinate units; the long
        // math avoids int overflow once the half size minus margin reaches about 215 pixels, as
        // 215 times 10000000 exceeds Integer.MAX_VALUE.
        int deltaY = (int)((long)(mapHeight / 2 - margin) * 10000000 / zoom);
        int deltaX = (int)((long)(width / 2 - margin) * 10000000 / cs);
        
        int angle = fix.bearing;
        // Brings a negative bearing into 0..359.
        if (angle < 0)
            angle += 360;
        
        // move the center ahead of the car in its direction of travel
        if ((angle >= 15) && (angle <= 345)) {
            // Eight sectors around the compass; e.g. bearing 90 (north) moves only the latitude up
            // by deltaY, so the car lands 30 pixels above the bottom edge of the new map with the
            // free area ahead of it. Bearings within 15 degrees of 0 fall to the eastward shift
            // below.
            if ((angle >= 15) && (angle <= 75)) {
                lat += deltaY;
                lon += deltaX;
            } else if ((angle > 75) && (angle < 105)) {
                lat += deltaY;
            } else if ((angle >= 105) && (angle <= 165)) {
                lat += deltaY;
                lon -= deltaX;
            } else if ((angle > 165) && (angle < 195)) {
                lon -= deltaX;
            } else if ((angle >= 195) && (angle <= 255)) {
                lat -= deltaY;
                lon -= deltaX;
            } else if ((angle > 255) && (angle < 285)) {
                lat -= deltaY;
            } else {
                lat -= deltaY;
                lon += deltaX;
            }
        } else {
            lon += deltaX;
        }
        
        recenterPending = true;
        // followCursor true keeps tracking on, and when a fetch starts the cursor stays hidden.
        loadMap(new GeoPoint(lat, lon), zoom, true);
    }
    
    
    /**
     * A hidden cursor is parked at the middle of the map area.
     */
    private void setCursorVisible(boolean visible) {
        cursorVisible = visible;
        if (!visible) {
            cursorX = width / 2;
            cursorY = mapHeight / 2;
        }
    }
    
    /**
     * showcursor true also refreshes the commands and repaints; callers passing false handle that
     * themselves.
     */
    private void setTracking(boolean tracking_, boolean showcursor) {
        tracking = tracking_;
        menuItems[3].enabled = !tracking_;
        menuItems[4].enabled = tracking_;

        setCursorVisible(!tracking_);
        
        if (showcursor) {
            midlet.refreshCommands();
            updateDisplay(false);
        }
    }
    
    
    public boolean handleKey(int keyId, boolean repeat) {

        if (repeat)
            firstKeyPress = false;

        // A first press resets the step to 1; each repeat adds one.
        keyRepeat = repeat ? keyRepeat + 1 : 1;
        lastInteractionTime = System.currentTimeMillis();
        
        switch (keyId) {
        case Canvas.UP:  // scroll up
            cursorY -= keyRepeat;
            break;
        case Canvas.LEFT:  // scroll left
            cursorX -= keyRepeat;
            break;
        case Canvas.RIGHT:  // scroll right
            cursorX += keyRepeat;
            break;
        case Canvas.DOWN:  // scroll down
            cursorY += keyRepeat;
            break;
            
        case Canvas.FIRE:  // select
            onCode((short) 22);
            return false;
        case Canvas.KEY_STAR:
            Lightpilot.toggleBacklight();
            return false;
        case Canvas.KEY_NUM0:  // show car
            onCode((short) 303);
            return false;
        case Canvas.KEY_NUM1:  // zoom in
            onCode((short) 63);
            return false;
        case Canvas.KEY_NUM2:  // zoom bar
            onCode((short) 21);
            return false;
        case Canvas.KEY_NUM3:  // zoom out
            onCode((short) 64);
            return false;
        case Canvas.KEY_NUM5:  // show route
            onCode((short) 403);
            return false;
        // Toggles between following the car and only showing it.
        case Canvas.KEY_NUM6:
            // toggle show car - follow car
            onCode(tracking ? (short) 70 : (short) 303);
            return false;
        case Canvas.KEY_NUM8:  // back
            onCode((short) 0);
            return false;
            
        default:
            return true;
        }

        // Any arrow move shows the cursor again, even while tracking.
        cursorVisible = true;

        // The bounds are strict, so a cursor at 0 or exactly on the width or mapHeight also counts
        // as off the map; keyRepeat is then set to 0 so the next held-key step starts slow again.
        if ((cursorY > 0) && (cursorY < mapHeight) && (cursorX > 0) && (cursorX < width)) {
            updateDisplay(false);
            ((Canvas)midlet).serviceRepaints();
            return true;
        }
        // the cursor left the map: load a map around it
        keyRepeat = 0;
        onCode((short) 301);
        return false;
    }

    
    public void onCode(short commandId) {
        // Without a map only the back command has an effect.
        if (map == null) {
            if (commandId == 0)
                Lightpilot.goBack();
            return;
        }

        CompassBar fix = Lightpilot.gpsReceiver.position;

        // Commands act on the cursor's point when it is visible and on the car's position
        // otherwise.
        GeoPoint target = cursorVisible ? map.unproject(cursorX, cursorY) : fix;

        switch (commandId) {
        case 0:  // back
            Lightpilot.goBack();
            break;
            
        case 303:  // show car
            // Only turns tracking on; if the car is off the map or near an edge, the next paint
            // queues the recenter.
            setTracking(true, true);
            break;
        case 70:  // stop following the car
            setTracking(false, true);
            break;
        case 305:  // show pois
            menuItems[6].enabled = true;
            menuItems[7].enabled = false;
            poiVisible = true;
            midlet.refreshCommands();
            updateDisplay(false);
            break;
        case 304:  // hide pois
            menuItems[6].enabled = false;
            menuItems[7].enabled = true;
            poiVisible = false;
            midlet.refreshCommands();
            updateDisplay(false);
            break;
        case 48:  // search position
            // The screen is reused, so the fields keep their earlier values.
            if (searchForm == null)
                searchForm = new SearchPositionScreen(width);
            se.pridatra.lp.Lightpilot.showDialog(searchForm);
            break;
            
        case 22:  // select
            if (cursorVisible) {
                // With no hits a type-3 item at the cursor's coordinates is added, so the list is
                // never empty. While the cursor is hidden, select only shows it.
                Vector result = findPoisNear(cursorX, cursorY);
                if (result.size() == 0)
                    result.addElement(new RouteItem((byte) 3, "Kartposition", null, target));
                DestinationScreen.showList(result, false);
            } else {
                // switch to cursor display
                cursorVisible = true;
                updateDisplay(false);
            }
            break;
        case 21:  // zoom bar
            Lightpilot.setOverlay(new ZoomBar(getZoom()));
            break;
        // Steps to the next lower entry of ZOOM_LEVELS, treating it as ascending; e.g. a value
        // between levels 2 and 3 moves to level 2. At or below level 0 nothing happens.
        case 63: {  // zoom in
            int zoom = getZoom();
            if (zoom > ZoomBar.ZOOM_LEVELS[0]) {
                if (zoom <= ZoomBar.ZOOM_LEVELS[1])
                    zoomTo(ZoomBar.ZOOM_LEVELS[0]);
                else if (zoom <= ZoomBar.ZOOM_LEVELS[2])
                    zoomTo(ZoomBar.ZOOM_LEVELS[1]);
                else if (zoom <= ZoomBar.ZOOM_LEVELS[3])
                    zoomTo(ZoomBar.ZOOM_LEVELS[2]);
                else if (zoom <= ZoomBar.ZOOM_LEVELS[4])
                    zoomTo(ZoomBar.ZOOM_LEVELS[3]);
                else if (zoom <= ZoomBar.ZOOM_LEVELS[5])
                    zoomTo(ZoomBar.ZOOM_LEVELS[4]);
                else if (zoom <= ZoomBar.ZOOM_LEVELS[6])
                    zoomTo(ZoomBar.ZOOM_LEVELS[5]);
                else
                    zoomTo(ZoomBar.ZOOM_LEVELS[6]);
            }
            break;
        }
        // Mirror of zoom in: a value between levels 4 and 5 moves to level 5; at or above level 6
        // nothing happens.
        case 64: {  // zoom out
            int zoom = getZoom();
            if (zoom < ZoomBar.ZOOM_LEVELS[6]) {
                if (zoom >= ZoomBar.ZOOM_LEVELS[5])
                    zoomTo(ZoomBar.ZOOM_LEVELS[6]);
                else if (zoom >= ZoomBar.ZOOM_LEVELS[4])
                    zoomTo(ZoomBar.ZOOM_LEVELS[5]);
                else if (zoom >= ZoomBar.ZOOM_LEVELS[3])
                    zoomTo(ZoomBar.ZOOM_LEVELS[4]);
                else if (zoom >= ZoomBar.ZOOM_LEVELS[2])
                    zoomTo(ZoomBar.ZOOM_LEVELS[3]);
                else if (zoom >= ZoomBar.ZOOM_LEVELS[1])
                    zoomTo(ZoomBar.ZOOM_LEVELS[2]);
                else if (zoom >= ZoomBar.ZOOM_LEVELS[0])
                    zoomTo(ZoomBar.ZOOM_LEVELS[1]);
                else
                    zoomTo(ZoomBar.ZOOM_LEVELS[0]);
            }
            break;
        }
            
        // Sent by handleKey when the cursor leaves the map; followCursor false also stops
        // tracking.
        case 301:  // load a map around the target
            loadMap(target, getZoom(), false);
            break;
            
        case 41:  // traffic settings
            // Counts as interaction so the idle cutoff in requestTrafficData does not block
            // traffic after the settings change.
            lastInteractionTime = System.currentTimeMillis();
            Lightpilot.setOverlay(new TrafficSettingsForm());
            break;
            
        case 403: {  // show route
            RouteNavigator navigator = Lightpilot.navigator;
            // Navigator states 0 and 1 show nothing.
            if ((navigator != null) && (navigator.getState() != 0) && (navigator.getState() != 1))
                showRoute(navigator.getRoute());
            break;
        }
        }
    }

    
    /**
     * Collects the items near screen point x, y, using a squared distance under 35, a radius just
     * below 6.
     */
    private Vector findPoisNear(int x, int y) {
        Vector result = new Vector();
        // Traffic hits take priority: when collectHits reports a hit, only traffic results are
        // returned.
        if ((trafficRequest != null) && map.collectHits(trafficRequest, null, x, y, result)) {
            return result;
        }
        
        if ((poiList != null) && poiVisible) {
            for (int i = 0; i < poiList.size(); i++) {
                RouteItem place = poiList.getItem(i);
                GeoPoint point = place.location;
                // the position may be missing
                if ((point != null) && (map.distanceSquaredTo(x, y, point) < 35))
                    result.addElement(place);
            }
        }
        if ((RouteNavigator.cameraPois != null) && poiVisible) {
            for (int i = 0; i < RouteNavigator.cameraPois.size(); i++) {
                RouteItem place = RouteNavigator.cameraPois.getItem(i);
                GeoPoint point = place.location;
                // Camera POIs already found in the POI list are not added twice.
                if ((point != null) && (map.distanceSquaredTo(x, y, point) < 35) && (!result.contains(place)))
                    result.addElement(place);
            }
        }
        // The selected place is added unless it is a Poi while a POI list exists and the place is
        // already among the hits.
        if ((selected != null) && (map.distanceSquaredTo(x, y, selected.location) < 35) &&
                (!(selected instanceof Poi) || (poiList == null) || (!result.contains(selected))))
            result.addElement(selected);
        CompassBar fix = Lightpilot.gpsReceiver.position;
        // The car's position is offered as its own item when it lies near the point.
        if (map.distanceSquaredTo(x, y, fix) < 35)
            result.addElement(new RouteItem((byte) 3, "Nuvarande position", null, fix));
        return result;
    }
}
