package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.map.MapShape;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadNode;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.ClipCode;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.TrafficMessage;

/**
 * The vector map. Map tiles and route are rendered on an off-screen image which
 * is presented whenever this widget is called to paint.
 */
public class VectorMapDisplay { 
    
    /**
     * Bounds of the map on the screen. 
     */
    public int originX = 0, originY = 0, width = 0, height = 0;
    /**
     * Position of the vehicle within the bounds.
     */
    private int centerX = 0, centerY = 0;
    /**
     * The vertical position of the vehicle in the map, as a percentage of the
     * map height.
     */
    private int zoomPercent = 70;
    /**
     * The geo-position which is drawn at the vehicle position.
     */
    protected float pivotX = 0f, pivotY = 0f;
    /**
     * Heading in degrees, from 0 to 359.
     */
    private int heading = 0;
    /**
     * Sine and cosine of the heading.
     */
    private float sinHeading = 0.0f, cosHeading = 1.0f;
    /**
     * If true, the map is drawn at a fixed overview scale instead of a scale
     * that depends on the speed.
     */
    public boolean northUp = false;
    /**
     * Scale factor of the map.
     */
    private int scale = 70;
    /**
     * Pixels per degree longitude.
     */
    private float pixelScale = 0f;
    /** 
     * Pixels per degree latitude. 
     */
    private float worldScale = 0f;
    /**
     * Reusable destination for map tiles coordinate projection.
     */
    private ClipCode pointA = new ClipCode();
    private ClipCode pointB = new ClipCode();
    private ClipCode pointC = new ClipCode();
    private ClipCode pointD = new ClipCode();
    /** Temporary storage for unprojected points. */
    private GeoPoint tempWorld = new GeoPoint();
    /** 
     * Reusable vertices for filling triangle strips.
     */
    public ClipCode[] trianglePoints = {
    	new ClipCode(), new ClipCode(), new ClipCode(), new ClipCode()
    };

    /**
     * The last position supplied for rendering.
     */
    private GpsPosition position = null;
    /**
     * If true, a rendering that is already in progress is not waited for.
     */
    private boolean followHeading = false;
    /**
     * Shared pixel buffer for off-screen rendering.
     */
    private static int[] pixelBuffer = null;
    /** 
     * Off-screen images. The map is rendered to the front buffer, after which
     * the buffers are swapped; the back buffer is the one that is blitted.
     */
    private Image backBuffer = null, frontBuffer = null;
    /**
     * True while the off-screen image is being rendered.
     */
    private boolean rendering = false;
    /**
     * If true, don't render map but just blit preloaded content.
     */
    private boolean cacheValid = false;
    /**
     * True if a hint has been drawn that tells the user why the map isn't
     * available.
     */
    private boolean hintShown = false;
    /**
     * Index offset into the color list for the current light condition.
     */
    protected int colorOffset = 0;
    /**
     * If true, the map is rendered when painted whenever the cache is invalid.
     */
    private boolean initialized = false;
    /**
     * Contains the color mode that was last used for rendering.
     */
    private boolean lastLightFlag = false;
    /**
     * Items that were rendered on the map, so that we can display details if
     * they are tapped.
     */
    private Vector hitItems = null;

    /**
     * Make sure a pixel buffer exists that can hold off-screen image data of
     * the specified size.
     */
    public static int[] ensurePixelBuffer(int bufferSize) {
        // The buffer is static, so every instance shares it, and it only ever grows. A caller may
        // get back an array longer than bufferSize.
        if (VectorMapDisplay.pixelBuffer == null) {
            VectorMapDisplay.pixelBuffer = new int[bufferSize];
        }
        else if (VectorMapDisplay.pixelBuffer.length < bufferSize) {
            // Dropping the old array before allocating lets it be reclaimed if the larger
            // allocation needs the memory.
            VectorMapDisplay.pixelBuffer = null;
            VectorMapDisplay.pixelBuffer = new int[bufferSize];
            System.gc();
        }
        return VectorMapDisplay.pixelBuffer;
    }
    
    /**
     * Change the screen bounds of the map.
     */
    public void setBounds(int left, int top, int targetWidth, int targetHeight) {
        try {
            synchronized (this) {
                // Old images are released before the new ones are allocated. The lock keeps
                // renderCache from drawing into a buffer while it is being replaced. If
                // createImage throws, for instance on a width or height of zero or less, the error
                // is only logged and both buffers may be left null.
                backBuffer = null;
                frontBuffer = null;
                originX = left;
                originY = top;
                width = targetWidth;
                height = targetHeight;
                centerX = width / 2;
                // The vehicle sits at zoomPercent of the height. A height of 300 gives centerY
                // 210, leaving 210 px of map above it and 90 below.
                centerY = (height * zoomPercent) / 100;
                backBuffer = Image.createImage(width, height);
                frontBuffer = Image.createImage(width, height);
                cacheValid = false;
            }
        }
        catch (Throwable err) {
            Lightpilot.logError("VectorMapDisplay.setBounds", err);
        }
    }

    /**
     * Check if any map item is tapped by the specified pixel coordinates. If at
     * least one is tapped, the item info box is shown and an indication is
     * returned (true), otherwise the method does nothing (false).
     */
    public boolean showItemsAt(int pixelX, int pixelY) {
	Vector items = findItemsNear(pixelX, pixelY);
	if (items != null) {
	    ItemDetailScreen.showItemsFrom(items, false, 0, 0);
	    return true;
	}
	return false;
    }

    /**
     * Cause the map to draw itself using the specified position, rotation angle
     * and map content.
     * 
     * @param pos               position to draw map for
     * @param refresh           if true, update offscreen image on this call
     * @param keepUpdating      if true, don't wait for a rendering that is already in progress
     */
    public void setPosition(GpsPosition pos, boolean refresh, boolean keepUpdating) {
        if (initialized) {
            // The floats are compared exactly, so any change in position, light offset or light
            // flag invalidates the cache, and paint then renders. pivotX holds the latitude and
            // pivotY the longitude.
            cacheValid = cacheValid && pos.latitude == pivotX && pos.longitude == pivotY &&
            		colorOffset == getColorOffset() && lastLightFlag == Settings.lightFlag;
            // This is updated after the comparison, so one change of the light flag invalidates
            // the cache once.
            lastLightFlag = Settings.lightFlag;
            position = pos;
            followHeading = keepUpdating;
        }
        else {
            position = pos;
            followHeading = keepUpdating;
            if (refresh) {
                cacheValid = renderCache();
            }
            else {
                cacheValid = false;
            }
            // Cleared so that the next hint drawn by paint starts the GPS monitor again.
            hintShown = false;
        }
    }
    
    /**
     * Get the offset into the color index, for the color to use if rendering in
     * the current light condition.
     */
    public int getColorOffset() {
        GpsManager gps = Lightpilot.locator;
        byte lightMode = gps.status.lightMode;
        // && binds tighter than ||. lightMode 4 always gives offset 22, lightMode 1 gives it only
        // while gps.isDark() holds, and every other mode gives 0.
        return (lightMode == 1 && gps.isDark() || lightMode == 4) ? 22 : 0;
    }
    
    /**
     * Redraw the off-screen image using the most recently supplied position.
     * 
     * @return true if blitting of the off-screen image should take place
     */
    private boolean renderCache() {
        // With followHeading set, a render already under way is not waited for on the lock. The
        // previous validity is returned and the old image is blitted. rendering is read outside
        // the lock.
        if (rendering && followHeading) {
            // don't overlap renderings; just blit old content instead
            return cacheValid;
        }
        synchronized (this) {
            boolean savedNorthUp = northUp;
            int savedHeight = height, savedWidth = width;
            rendering = true;
            colorOffset = getColorOffset();
            // Draw into the front buffer when it exists, otherwise straight into the back buffer.
            // The swap below makes the new image the back buffer, which paint blits.
            Image buffer = (VectorMapDisplay.this.frontBuffer != null ? VectorMapDisplay.this.frontBuffer : VectorMapDisplay.this.backBuffer);
            Graphics target = buffer.getGraphics();
            try {
                drawMap(target, position);
            }
            catch (Throwable err) {
        	Lightpilot.logError("Vectormap", err);
            }
            if (VectorMapDisplay.this.frontBuffer != null) {
                Image tmp = VectorMapDisplay.this.backBuffer;
                VectorMapDisplay.this.backBuffer = VectorMapDisplay.this.frontBuffer;
                VectorMapDisplay.this.frontBuffer = tmp;
            }
            rendering = false;
            // If northUp, width or height changed while drawing, the image is reported stale, so
            // the next paint renders again.
            return northUp == savedNorthUp && savedHeight == height && savedWidth == width;
        }
    }

    /**
     * Paint the offscreen image. If the cache is invalid, render new content.
     * Return true if content was rendered, or false if some hint was drawn
     * instead.
     */
    public boolean paint(Graphics g, GpsPosition pos) {
        try {
            if (initialized) {
                if (!cacheValid) {
                    // visible map and invalid cache: render contents
                    cacheValid = renderCache();
                }
                // blit contents when map is visible
                g.drawImage(backBuffer, originX, originY, 0);
                return true;
            }
            else if (cacheValid) {
                g.drawImage(backBuffer, originX, originY, 0);
                return true;
            }
            // invalid cache: draw a hint instead of content
            else {
                // The GPS monitor is started once per hint; setPosition clears hintShown on its
                // uninitialized path.
                if (!hintShown) {
                    hintShown = true;
                    Lightpilot.locator.startMonitor();
                }
                // Fill background with map color.
                fillBackground(g);
                WidgetPanel.scrollStyle.drawText(g, TextTable.texts[34],
                				true, width / 2, originY + height / 2, 0xa4, 0xa3);
            }
            return false;
        }
        catch (Throwable t) {
            Lightpilot.logError("MapDisplay.paint", t);
        }
        // An exception reports true, the same as a successful blit.
        return true;
    }
    
    public void fillBackground(Graphics g) {
	g.setColor(Colors.palette[149 + colorOffset]);
	g.fillRect(originX, originY, width, height);
    }

    /**
     * Main map rendering procedure. Draws the vector map components.
     */
    protected void drawMap(Graphics g, GpsPosition pos) {
	NavigationState navigator = Lightpilot.navigation;
        Route route = navigator.getRoute();
        // erase background
        g.setColor(Colors.palette[149 + colorOffset]);
        g.fillRect(0, 0, width, height);
        if (route == null) {
            // no map to render => exit
            return;
        }
        // set world transform
        heading = pos.heading;
        // A single +360 maps -359..-1 into 0..359.
        if (heading < 0) {
            heading += 360;
        }
        pivotX = pos.latitude;
        pivotY = pos.longitude;
        sinHeading = DrawUtil.sinDegrees(heading);
        cosHeading = DrawUtil.cosDegrees(heading);
        if (northUp) {
            scale = 15;
        }
        else {
            // Speed-dependent scale, clamped to 28..60. Speed 0 gives 70, clamped to 60; speed 900
            // gives 40; speed 1500 gives 20, clamped to 28. Higher speed gives a smaller scale and
            // a wider area.
            scale = Math.min(60, Math.max(28, 70 - pos.speed / 30));
        }
        // This is an integer product stored as a float. Scale 60 gives 135000 pixels per degree
        // latitude, and the northUp scale 15 gives 33750.
        worldScale = (scale * 1500 * 150) / 100;
        pixelScale = (worldScale * DrawUtil.cosAbs(pivotX));
        // determine map tiles to load
        GeoBounds mapRect = new GeoBounds();
        // The four screen corners are unprojected with the transform just set. Because the map is
        // rotated, the box around all four corners covers the whole view.
        unprojectToWorld(0, 0, tempWorld);
        mapRect.includePoint(tempWorld);
        unprojectToWorld(width, 0, tempWorld);
        mapRect.includePoint(tempWorld);
        unprojectToWorld(0, height, tempWorld);
        mapRect.includePoint(tempWorld);
        unprojectToWorld(width, height, tempWorld);
        mapRect.includePoint(tempWorld);
        // The tile array must hold a null after the last tile, because the loop below stops at the
        // first null.
        MapTile[] mapTiles = navigator.getMapTiles(pos, mapRect);
        // project map geometry
        int i = 0;
        while (mapTiles[i] != null) {
            MapTile mapTile = mapTiles[i];
            mapTile.load();
            GeoBounds mapTileRect = mapTile.bounds;
            projectToScreen(mapTileRect.minX, mapTileRect.minY, pointA);
            projectToScreen(mapTileRect.minX, mapTileRect.maxY, pointB);
            projectToScreen(mapTileRect.maxX, mapTileRect.maxY, pointC);
            projectToScreen(mapTileRect.maxX, mapTileRect.minY, pointD);
            // The ANDed outcodes are nonzero only when all four corners lie beyond the same screen
            // edge. Such tiles are nulled and skipped when drawing. Tiles whose corners fall
            // off-screen on different sides are still drawn.
            if ((pointA.flags & pointB.flags & pointC.flags & pointD.flags) != 0) {
        	// all coordinates to the left, above, right or below screen?
                mapTiles[i] = null;
            }
            i++;
        }
        // render tiles
        for (int k = 0; k < i; k++) {
            MapTile mapTile = mapTiles[k];
            if (mapTile != null) {
                drawMapTile(g, mapTile);
            }
        }
        // render route
        drawRoute(g, route, navigator.getActiveNodeIndex());
        // render route step line
        if (route.hasStepLine()) {
            drawRouteStep(g, route.getNextNode(0));
        }
        // remember where items were drawn
        hitItems = new Vector();
        // draw POI icons
        if (NavigationState.poiList != null) {
            RouteLeg poi = NavigationState.poiList;
            // The bounds check skips the whole per-item loop when the list lies outside the view.
            if (poi.getBounds().intersects(mapRect)) {
                for (int k = 0; k < poi.getItemCount(); k++) {
                    MapItem poiPlace = poi.getItem(k);
                    if (mapRect.contains(poiPlace.location)) {
                        projectWorldPoint(poiPlace.location, pointA);
                        if (pointA.isVisible()) {
                            hitItems.addElement(poiPlace);
                            poiPlace.draw(g, pointA.x, pointA.y,
                        	Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }
        // draw traffic messages
        if (route.summary != null) {
            RouteLeg traffic = route.summary;
            GeoBounds box = traffic.getBounds();
            if (box != null && box.intersects(mapRect)) {
                for (int k = 0; k < traffic.getItemCount(); k++) {
                    MapItem trafficMessage = traffic.getItem(k);
                    if (mapRect.contains(trafficMessage.location)) {
                        projectWorldPoint(
                        		trafficMessage.location, pointA);
                        if (pointA.isVisible()) {
                            hitItems.addElement(trafficMessage);
                            trafficMessage.draw(g, pointA.x, pointA.y,
                        	    Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }
        // draw traffic bubbles
        if (route.profile != null) {
        	Departures bat = route.profile;
            for (int k = 0; k < bat.getCount(); k++) {
            	TrafficMessage alert = bat.getMessage(k);
                GeoPoint[] points = alert.points;
                if (!alert.isHidden() && points != null) {
                    for (int m = 0; m < points.length; m++) {
                        GeoPoint p = points[m];
                        if (mapRect.contains(p)) {
                            projectWorldPoint(p, pointA);
                            if (pointA.isVisible()) {
                        	alert.draw(g, pointA.x, pointA.y,
                        		Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                }
            }
        }
        // show turn icons
        int mode = navigator.getMode();
        boolean noRouteFlags = navigator.isNoRouteMode();
        // Turn icons are drawn only in modes 2, 3 and 4; mode 5 also gets the destination flag.
        boolean routeDrawn = (mode == 4 || mode == 3 || mode == 2);
        if (routeDrawn) {
            int routeLength = route.getNodeCount();
            int curTurn = navigator.getCurrentTurnIndex();
            // Walks backwards from the second-to-last node to the current turn, so nearer icons
            // are drawn over farther ones. The last node is skipped.
            for (int k = routeLength - 2; k >= curTurn; k--) {
            	RoadNode turnPos = route.getNode(k);
                projectWorldPoint(turnPos, pointA);
                if (pointA.isVisible()) {
                    if (turnPos.linkedNode != null) {
                        int index = turnPos.waypointIndex;
                        // The second argument is false only for the last waypoint; the third is
                        // true for waypoints already visited.
                        TurnInstruction.drawFlag(g, pointA, 
                        	index != Lightpilot.navigation.getRoute().getWaypoints().size() - 1,
                        	index < Lightpilot.navigation.getRoute().getVisitedCount(),
                        		index);
                    }
                    else if (!noRouteFlags) {
                        TurnInstruction.drawWaypoint(g, pointA);
                    }
                }
            }
        }
        // draw vehicle center
        drawVehicle(g, centerX, centerY);
        // draw destination flag
        if (mode == 5 || routeDrawn) {
            projectWorldPoint(navigator.getRoute().getDestination(), pointA);
            if (pointA.isVisible()) {
                TurnInstruction.drawFlag(g, pointA, false, false, -1);
            }
        }
    }
    
    private void drawVehicle(Graphics g, int x, int y) {
        if (Lightpilot.navigation.isNoRouteMode()) {
            DrawUtil.drawCarIcon(g, -1, x, y, -1, true, false);
        }
        else {
            g.drawImage(DrawUtil.getImage("/vehicle2d.png"), x, y,
        	    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Convert the world projection of the specified geography position to
     * pixel coordinates, and store the destination in the supplied ClipCode.
     */
    private void projectWorldPoint(GeoPoint geoPoint, ClipCode destPix) {
        projectToScreen(geoPoint.latitude, geoPoint.longitude, destPix);
    }
    
    /**
     * Project the specified (north, east) coordinate using the current values
     * of pivot point and rotation, and store the pixel coordinates in the
     * supplied ClipCode.
     */
    private void projectToScreen(float northProjection, float eastProjection, 
    		ClipCode destPix) {
	// compensate for meridian convergence at pivotX
        float projectedNorth = (eastProjection - pivotY) * pixelScale;
        // Despite the names, projectedNorth is the longitude offset times pixelScale and
        // projectedEast is the latitude offset times worldScale. Both are then rotated by heading
        // about the vehicle position. Example: at scale 60, a point 0.001 degrees below the pivot
        // latitude gives projectedEast 135.
        float projectedEast = (pivotX - northProjection) * worldScale;
        int pixX = (int) (projectedNorth * sinHeading + projectedEast * cosHeading) + centerX;
        int pixY = (int) (projectedEast * sinHeading - projectedNorth * cosHeading) + centerY;
        // Flags left from the previous use are cleared before being set against the map width and
        // height.
        destPix.reset();
        destPix.checkX(pixX, width);
        destPix.checkY(pixY, height);
    }
    
    /**
     * Reverse-project the specified pixel coordinate using the current values
     * of pivot point and heading, and store the result as world coordinates in
     * the supplied GeoPoint.
     */
    private void unprojectToWorld(int pixX, int pixY, GeoPoint destGeo) {
	// Remove center offset
        int dx = pixX - centerX;
        int dy = pixY - centerY;
	// This undoes projectToScreen's rotation, recovering the scaled offsets, which are then
	// divided by the same scales. It needs nonzero scales, so drawMap sets them first.
	float rotatedX = dx * sinHeading - dy * cosHeading;
	float rotatedY = dy * sinHeading + dx * cosHeading;
	destGeo.latitude = pivotX - rotatedY / worldScale;
	destGeo.longitude = pivotY + rotatedX / pixelScale;
    }
    
    /**
     * Render a single map tile.
     */
    private void drawMapTile(Graphics g, MapTile mapTile) {
        int itemCount = mapTile.itemCount;
        for (int i = 0; i < itemCount; i++) {
            // Only MapShape items are drawn. Polygons use their fill color and other shapes their
            // line color, but both are filled as triangle strips.
            Object mapItem = mapTile.items[i];
            if (mapItem instanceof MapShape) {
                MapShape area = (MapShape) mapItem;
                float[] triangleStrip = area.vertices;
                if (area.polygon) {
                    g.setColor(Colors.palette[colorOffset + area.getFillColor()]);
                    fillStrip(g, triangleStrip);
                }
                else {
                    g.setColor(Colors.palette[colorOffset + area.getLineColor()]);
                    fillStrip(g, triangleStrip);
                }
            }
        }
    }
    
    /**
     * Fill the specified triangle strip.
     */
    private void fillStrip(Graphics g, float[] triStrip) {
	// aNext holds the previously projected vertex, bNext the current one.
        ClipCode aNext = null;
        int tick = 0;
        // Vertices are interleaved coordinate pairs; an odd trailing value is ignored.
        int handledPoints = triStrip.length / 2;
        int k = 0;
        for (int j = 0; j < handledPoints; j++) {
	    float a = triStrip[k++], b = triStrip[k++];
	    // cycle through trianglePoints to re-use objects
	    ClipCode bNext = trianglePoints[j % 3];
	    projectToScreen(a, b, bNext);
	    if (j > 0) {
		if (bNext.differs(aNext)) {
		    // tick counts vertices in a row that did not differ from their predecessor. A triangle
		    // is filled from the third vertex on, and only while tick is below 3.
		    tick = 0;
		}
		else {
		    tick++;
		}
		if (j >= 2 && tick < 3) {
		    // fill the triangle of the last three vertices
        	    g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y, 
        		    trianglePoints[1].x, trianglePoints[1].y, 
        		    trianglePoints[2].x, trianglePoints[2].y);
		}
	    }
	    aNext = bNext;
	}
    }
    
    /**
     * Draw any part of the route that is visible.
     */
    private void drawRoute(Graphics g, Route route, int activeNodeIndex) {
        // lines from current position and forward
        g.setColor(Colors.palette[colorOffset + 153]);
        // This local width is the line thickness and shadows the map width field.
        int width = 2;
        for (int i = activeNodeIndex; i < route.getPointCount() - 1; i++) {
	    projectWorldPoint(route.getPoint(i), pointA);
	    projectWorldPoint(route.getPoint(i + 1), pointB);
	    if (pointA.differs(pointB)) {
        	drawThickLine(g, width, pointA, pointB);
	    }
            int dx = (pointB.x < centerX) ? centerX - pointB.x : pointB.x - centerX;
            int dy = (pointB.y < centerY) ? centerY - pointB.y : pointB.y - centerY;
            // The walk stops once a segment end lies more than 400 px from the vehicle on both
            // axes. A point far out on only one axis keeps the walk going.
            if (dx > 400 && dy > 400) {
                break;
            }
        }
	// lines from current position and back
        for (int i = activeNodeIndex; i > 0; i--) {
	    projectWorldPoint(route.getPoint(i), pointA);
	    projectWorldPoint(route.getPoint(i - 1), pointB);
	    if (pointA.differs(pointB)) {
		drawThickLine(g, width, pointA, pointB);
	    }
            int dx = (pointB.x < centerX) ? centerX - pointB.x : pointB.x - centerX;
            int dy = (pointB.y < centerY) ? centerY - pointB.y : pointB.y - centerY;
            if (dx > 400 && dy > 400) {
                break;
            }
        }
    }
    
    /**
     * Draw the route step line as a dotted line from the vehicle to the
     * specified route node.
     */
    private void drawRouteStep(Graphics g, RoadNode nextRouteNode) {
	// draw guidance line
	projectWorldPoint(nextRouteNode, pointB);
	// A fixed palette entry without colorOffset, so the guide line has the same color in both
	// light modes.
	g.setColor(Colors.palette[195]);
	g.setStrokeStyle(Graphics.DOTTED);
	g.drawLine(centerX, centerY, pointB.x, pointB.y);
	// Restores the solid stroke so later drawing on this Graphics is not dotted.
	g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Draw a thick line by connecting the specified ClipCode objects with
     * triangulated lines.
     */
    public static final void drawThickLine(Graphics g, int thickness, 
       		ClipCode a, ClipCode b) {
       	int x0 = a.x, y0 = a.y, x1 = b.x, y1 = b.y;
	if (thickness < 2) {
	    g.drawLine(x0, y0, x1, y1);
	}
	else if (thickness == 2) {
	    g.drawLine(x0, y0, x1, y1);
	    g.drawLine(x0 + 1, y0, x1 + 1, y1);
	    g.drawLine(x0, y0 + 1, x1, y1 + 1);
	    g.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1);
	}
	else if (x1 != x0 || y1 != y0) {
	    int dx = x1 - x0, dy = y1 - y0;
	    // The square root of 4dx²+4dy² is twice the length. Example: dx 100, dy 0, thickness 4
	    // gives root 200 and dd 0.02, offsets 0 and 2, half steps 0 and 1.
	    float dd = (thickness / DrawUtil.sqrtNewton(dx*dx*4 + dy*dy*4, 10));
	    int offCenterDX = (int) (dy * dd);
	    int offCenterDY = (int) (dx * dd); 
	    int halfStepDX = (offCenterDX / 2), halfStepDY = (offCenterDY / 2);
	    // corners of the quadrilateral around the segment
	    int ax = x0 - offCenterDX - halfStepDY, ay = y0 + offCenterDY - halfStepDX;
	    int bx = x1 - offCenterDX + halfStepDY, by = y1 + offCenterDY + halfStepDX;
	    int cx = x1 + offCenterDX + halfStepDY, cy = y1 - offCenterDY + halfStepDX;
	    int ex = x0 + offCenterDX - halfStepDY, ey = y0 - offCenterDY - halfStepDX;
	    g.fillTriangle(ax, ay, bx, by, cx, cy);
            g.fillTriangle(ax, ay, cx, cy, ex, ey);
	}
    }

    /**
     * Toggle the northUp flag and invalidate the off-screen image.
     */
    public void toggleNorthUp() {
        northUp = !northUp;
        invalidate();
    }

    /**
     * Tag the off-screen image for repainting before the next blit.
     */
    public void invalidate() {
        // This only marks the image; it is redrawn on the next paint or on a setPosition that
        // renders.
        cacheValid = false;
    }

    /**
     * Return the map items drawn near the specified pixel coordinate, or null
     * if nothing is near.
     */
    public Vector findItemsNear(int pixelX, int pixelY) {
        // Stays null when nothing is near; showItemsAt relies on that.
        Vector mapItems = null;
        if (hitItems != null) {
            int itemCount = hitItems.size();
            for (int i = 0; i < itemCount; i++) {
                Object hit = hitItems.elementAt(i);
                if (hit instanceof MapItem) {
                    // check distance to pixel coordinate
                    MapItem mapItem = (MapItem) hit;
                    ClipCode mapDot = new ClipCode();
                    // Positions are recomputed with the transform drawMap last set, which is the
                    // one the items were drawn with.
                    projectWorldPoint(mapItem.location, mapDot);
                    if (mapDot != null) {
                        int hotBoxRange = 35;
                        int dx = mapDot.x - pixelX;
                        int dy = mapDot.y - pixelY;
                        // The squared distance is compared with the squared range, so the hit
                        // radius is 35 px.
                        if (dx * dx + dy * dy < hotBoxRange * hotBoxRange) {
                            if (mapItems == null) {
                                mapItems = new Vector();
                            }
                            // add each object only once
                            if (!mapItems.contains(mapItem)) {
                                mapItems.addElement(mapItem);
                            }
                        }
                    }
                }
            }
        }
        return mapItems;
    }

}
