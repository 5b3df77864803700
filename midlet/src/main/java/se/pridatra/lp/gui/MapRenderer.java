package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.map.MapAreaData;
import se.pridatra.lp.map.MapPolygon;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnSegment;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.NavigationUtils;

/**
 * Draws the map and other content. Does not handle user input.
 */
public final class MapRenderer {

    /**
     * Left offset of the renderer's viewport in pixels. Located on the
     * graphics context
     */
    public int offsetX = 0;

    /**
     * Top offset of the renderer's viewport in pixels. Located on the
     * graphics context
     */
    public int offsetY = 0;

    /**
     * Width of the renderer's viewport in pixels.
     */
    public int width = 0;

    /**
     * Height of the renderer's viewport in pixels.
     */
    public int height = 0;

    /**
     * X-coordinate of screen center.
     */
    private int centerX = 0;

    /**
     * Y coordinate of the screen center, placed scalePercent of the height down from the top. For
     * example, 70% of a 320 px viewport gives 224.
     */
    private int centerY = 0;

    /**
     * The position of center point on the screen as an offset
     * from the top of the screen specified in percent of the
     * screen's height
     */
    private int scalePercent = 70;

    /**
     * The focus point of the camera.
     */
    private int headingCenterX = 0;

    private int headingCenterY = 0;

    /**
     * Viewing angle of map.
     */
    private int heading = 0;

    /**
     * Cosine and sine of heading multiplied by 127.
     */
    private int headingCos = 0;

    private int headingSin = 1;

    /**
     * Viewing distance.
     */
    private int zoomScale = 70;

    /**
     * Transformation from meters to pixels.
     */
    private int metersToPixelX = 0;

    private int metersToPixelY = 0;

    private int lineWidth = 4;

    /**
     * Instances of screen point reused everywhere.
     */
    private ScreenPoint topLeftPoint = new ScreenPoint();

    private ScreenPoint topRightPoint = new ScreenPoint();

    private ScreenPoint bottomLeftPoint = new ScreenPoint();

    private ScreenPoint bottomRightPoint = new ScreenPoint();

    /**
     * Reused GeoPoint instance.
     */
    private GeoPoint cornerGeo = new GeoPoint();

    /**
     * Working memory for triangulation.
     */
    private ScreenPoint[] polygonPoints = { new ScreenPoint() };

    /**
     * Map zoom lock.
     */
    private boolean lockZoom = false;

    private int savedZoom = 0;

    /**
     * If not null, a scratch area for storing pixel data. Contains an area
     * of width*height pixels. Currently used for painting outlined POIs.
     */
    private int[] pixelBuffer = null;

    /**
     * Off-screen scratch area. Contains an area of width*height pixels
     * positioned at (0,0) on the off screen image.
     */
    private Image offscreenImage = null;

    /**
     * Temporary array for storing drawn POI:s.
     */
    private Vector drawnPois = null;

    /**
     * Sets the viewport of this map renderer.
     *
     * @param offsetX the x-offset of the viewport's top left corner in
     *                graphic context coordinates
     * @param offsetY the y-offset of the viewport's top left corner in
     *                graphic context coordinates
     * @param width   the width of the viewport in pixels
     * @param height  the height of the viewport in pixels
     */
    public void setViewport(int offsetX, int offsetY,
            int width, int height) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        // Center values are derived here, so setViewport must run before drawMap. It is also
        // needed because offscreenImage and pixelBuffer stay null until then.
        this.centerX = width / 2;
        this.centerY = height * scalePercent / 100;
        offscreenImage = Image.createImage(width, height);
        // One int per viewport pixel, e.g. 240 x 320 = 76800 entries. drawOutlinedIcons relies on
        // exactly width*height.
        pixelBuffer = new int[width * height];
    }

    /**
     * Draws the map for the position and heading given by the
     * compass parameter.
     */
    public void drawMap(Graphics screen, CompassBar c) {
        RouteNavigator nav = Lightpilot.navigator;
        Route route = nav.getRoute();

        // Draw on the off-screen buffer
        Graphics g = offscreenImage.getGraphics();
        // The off-screen image is reused every frame, so the whole area is cleared before drawing.
        g.setColor(Skin.colors[65]);
        g.fillRect(0, 0, width, height);

        // Setup transformation
        // First get the center and heading.
        heading = c.bearing;
        // Brings a negative bearing into 0..359, e.g. -90 becomes 270. This holds only for
        // bearings of -360 or more.
        if (heading < 0) {
            heading = 360 + heading;
        }

        // X holds the latitude and Y the longitude, as projectWorldToScreen takes them.
        headingCenterX = c.latitude;
        headingCenterY = c.longitude;

        // Both values are scaled by 127, so every product with them is divided by 127 again.
        headingCos = NavigationUtils.sinDegrees(heading);
        headingSin = NavigationUtils.cosDegrees(heading);

        if (lockZoom) {
            // A locked zoom skips the 28..60 clamp below, so the value 15 from toggleLockZoom is
            // used as is.
            zoomScale = savedZoom;
        } else {
            // Integer division, clamped to 28..60. A speed of 0 gives 70, clamped to 60. A
            // speed of 900 gives 40. A speed of 1260 or more gives 28.
            zoomScale = Math.min(60, Math.max(28, 70 - (c.speed / 30)));
        }

        // Screen-to-world conversion
        metersToPixelY = zoomScale * 1500 * 100;
        // The Y scale ranges from 4,200,000 (zoom 28) to 9,000,000 (zoom 60) and 2,250,000 when
        // locked at 15. The X scale is that value times NavigationUtils.cosScaledDegrees(headingCenterX) / 127.
        metersToPixelX = metersToPixelY *
                NavigationUtils.cosScaledDegrees(headingCenterX) / 127;

        // Compute the geographic bounds of the viewport.
        BoundingBox bounds = new BoundingBox();

        // All four screen corners are converted because a rotated viewport can put its extreme
        // longitude or latitude at any corner.
        screenToGeo(0, 0, cornerGeo);
        bounds.includePoint(cornerGeo);
        screenToGeo(width, 0, cornerGeo);
        bounds.includePoint(cornerGeo);
        screenToGeo(0, height, cornerGeo);
        bounds.includePoint(cornerGeo);
        screenToGeo(width, height, cornerGeo);
        bounds.includePoint(cornerGeo);

        int i;
        int j;
        // The chunk array is terminated by a null entry. The loop below stops there, which leaves
        // i holding the number of chunks.
        MapAreaData[] chunkList = nav.collectMaps(c, bounds);

        // Eliminate all chunks not visible
        for (i = 0; chunkList[i] != null; i++) {
            MapAreaData chunk = chunkList[i];
            // Every chunk returned is parsed, including those culled just after.
            chunk.decode();

            BoundingBox b = chunk.bounds;
            projectWorldToScreen(b.minX, b.minY, topLeftPoint);
            projectWorldToScreen(b.minX, b.maxY, topRightPoint);
            projectWorldToScreen(b.maxX, b.maxY, bottomLeftPoint);
            projectWorldToScreen(b.maxX, b.minY, bottomRightPoint);

            // A flag bit set in all four projected corners culls the chunk. Chunks whose corners
            // fall off screen in different directions are still drawn. The slot is nulled rather
            // than removed, so i still counts it.
            if ((topLeftPoint.flags & topRightPoint.flags &
                    bottomLeftPoint.flags & bottomRightPoint.flags) != 0) {
                // Not on screen
                chunkList[i] = null;
            }
        }

        // Draw shapes
        for (j = 0; j < i; j++) {
            // j stops at i, the terminator index, and slots nulled by culling are skipped.
            MapAreaData chunk = chunkList[j];
            if (chunk != null) {
                drawPolygon(g, chunk);
            }
        }

        // The route is drawn after the polygons so it covers them, and before the POIs so icons
        // cover the route.
        drawRoute(g, route, nav.getNodeIndex());

        // Make a list of drawn POIs for faster hit testing.
        drawnPois = new Vector();

        // Draw images.
        if (RouteNavigator.cameraPois != null) {
            PoiGroup searchResults = RouteNavigator.cameraPois;
            // A list whose bounds miss the viewport bounds is skipped entirely. Items are still
            // checked one by one, because rotated viewport bounds are larger than the screen.
            if (searchResults.getBounds().overlaps(bounds)) {
                for (j = 0; j < searchResults.size(); j++) {
                    RouteItem poi = searchResults.getItem(j);

                    if (bounds.containsPoint(poi.location)) {
                        projectGeoToScreen(poi.location, topLeftPoint);
                        // Only icons actually drawn go into drawnPois, so hit testing matches the
                        // screen.
                        if (topLeftPoint.isVisible()) {
                            drawnPois.addElement(poi);
                            poi.paint(g, topLeftPoint.x, topLeftPoint.y,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }

        // Draw POI:s.
        if (route.cache != null) {
            PoiGroup poiList = route.cache;
            if (poiList.getBounds().overlaps(bounds)) {
                Vector middleBottomPois = null;

                for (j = 0; j < poiList.size(); j++) {
                    RouteItem item = poiList.getItem(j);

                    if (bounds.containsPoint(item.location)) {
                        projectGeoToScreen(item.location, topLeftPoint);

                        if (topLeftPoint.isVisible()) {
                            drawnPois.addElement(item);
                            if (item instanceof PoiItem) {
                                PoiItem poi = (PoiItem) item;

                                // POIs of category 370 are buffered and
                                // drawn last, on top of the others.
                                if (poi.categoryCode == 370) {
                                    // Created lazily, only when such a POI is present.
                                    if (middleBottomPois == null) {
                                        middleBottomPois = new Vector(5);
                                    }
                                    middleBottomPois.addElement(item);
                                } else {
                                    item.paint(g, topLeftPoint.x,
                                            topLeftPoint.y,
                                            Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else {
                                item.paint(g, topLeftPoint.x, topLeftPoint.y,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                }

                // Paint the buffered POIs last.
                if (middleBottomPois != null) {
                    for (j = 0; j < middleBottomPois.size(); j++) {
                        PoiItem poi = (PoiItem) middleBottomPois.elementAt(j);
                        // The point is projected again because topLeftPoint was overwritten by
                        // later items in the first pass.
                        projectGeoToScreen(poi.location, topLeftPoint);
                        ListScreen.titleStyle.drawOutlinedText(g, poi.getName(), true,
                                topLeftPoint.x, topLeftPoint.y,
                                76, 75);
                    }
                }
            }
        }

        int mode = nav.getState();
        // Modes 2, 3 and 4 draw turns and the finish flag. Mode 5 draws only the finish flag.
        boolean drawRouteTurns = mode == 4 ||
                mode == 3 ||
                mode == 2;

        // Draw waypoints.
        if (drawRouteTurns) {
            int nodeCount = route.getTurnCount();
            int min = nav.getCurrentIndex();
            // The last turn is left out here because it is drawn as the finish flag.
            int firstTurn = nodeCount - 2;
            int last = min;

            // Runs backwards so lower indices are drawn last and lie on top. The turn at the
            // minimum index gets the larger marker. Nothing is drawn when firstTurn is below min.
            for (j = firstTurn; j >= last; j--) {
                projectGeoToScreen(route.getTurn(j), topLeftPoint);
                if (topLeftPoint.isVisible()) {
                    drawWaypoint(g, topLeftPoint, j == last);
                }
            }
        }

        // Draw ourselves
        drawArrow(g, centerX, centerY);

        // The flag is drawn after the arrow, so it covers the arrow when they overlap.
        if (mode == 5 || drawRouteTurns) {
            // Draw finish-icon.
            projectGeoToScreen(nav.getRoute().getLastTurn(), topLeftPoint);
            if (topLeftPoint.isVisible()) {
                TurnSegment.drawFlag(g, topLeftPoint);
            }
        }

        // Outline map icons and copy to screen.
        drawOutlinedIcons(offscreenImage, screen, offsetX, offsetY);
    }

    /**
     * Draws the position arrow at the specified screen point.
     */
    private void drawArrow(Graphics g, int x, int y) {
        // This gives a triangle 8 px wide. Its tip is 13 px above (x, y) and its base 4 px below.
        final int w = 8 / 2;
        final int h = 26 / 2;

        g.setColor(Skin.colors[70]);
        g.fillTriangle(x - w, y + w, x, y - h, x + w, y + w);
        g.setColor(Skin.colors[71]);
        g.drawLine(x - w, y + w, x, y - h);
        g.drawLine(x, y - h, x + w, y + w);
        g.drawLine(x + w, y + w, x - w, y + w);
    }

    private void projectGeoToScreen(GeoPoint xy, ScreenPoint pos) {
        int loc_lon = xy.latitude;
        int loc_lat = xy.longitude;
        projectWorldToScreen(loc_lon, loc_lat, pos);
    }

    /**
     * Transforms the specified world coordinates from world coordinates
     * to screen coordinates, moves the origin to its offset and stores
     * the result in p.
     *
     * @param x the x-coordinate in world coordinates
     * @param y the y-coordinate in world coordinates
     * @param p the coordinate after transformation.
     */
    private void projectWorldToScreen(int x, int y, ScreenPoint p) {
        int loc_lon = x;
        int loc_lat = y;

        // Projection.
        int deltaLat = loc_lat - headingCenterY;
        int deltaLon = headingCenterX - loc_lon;
        // The long casts keep the products from overflowing int. For example, a delta of 10,000
        // units times 9,000,000 is 9e10. At that scale the delta yields 9 px.
        int dx = (int) ((long) deltaLat * metersToPixelX / 10000000L);
        int dy = (int) ((long) deltaLon * metersToPixelY / 10000000L);

        // Rotation.
        int xf = (dx * headingCos + dy * headingSin) / 127;
        // Rotation by the 127-scaled cosine and sine; dividing by 127 returns pixels.
        int yf = (dy * headingCos - dx * headingSin) / 127;

        int px = xf + centerX;
        int py = yf + centerY;

        // The point is reused across calls, so reset clears state from its previous projection
        // before the new coordinates are set.
        p.reset();
        p.setX(px, width);
        p.setY(py, height);
    }

    /**
     * Reverses the transformation applied in
     * projectWorldToScreen and stores the world coordinates in res.
     *
     * @param px a point in canvas coordinates
     */
    private void screenToGeo(int px, int py, GeoPoint res) {
        // Push down
        int xf = px - centerX;
        int yf = py - centerY;

        // Remove rotation.
        int dx = (xf * headingCos - yf * headingSin) / 127;
        // The rotation is undone by swapping the signs of the sine terms.
        int dy = (yf * headingCos + xf * headingSin) / 127;

        // Screen to world conversion.
        res.latitude = headingCenterX - (int) (10000000L * dy / metersToPixelY);
        // This is the inverse of the projection scale. With a scale of 9,000,000, 9 px maps back
        // to 10,000 units. Integer rounding makes the round trip approximate.
        res.longitude = headingCenterY + (int) (10000000L * dx / metersToPixelX);
    }

    /**
     * Draws the polygon set of the specified chunk.
     */
    private void drawPolygon(Graphics g, MapAreaData chunk) {
        // Draw polygons
        int polyCount = chunk.count;
        for (int i = 0; i < polyCount; i++) {
            MapPolygon p = chunk.areas[i];
            GeoPoint[] points = p.points;
            int size = points.length;

            // Init work points.
            if (p.hatched) {
                // The work array only ever grows. Existing ScreenPoint objects are kept and only
                // the new slots are allocated.
                if (size > polygonPoints.length) {
                    // Copy old points.
                    int oldLen = polygonPoints.length;
                    ScreenPoint[] oldPoints = polygonPoints;
                    polygonPoints = new ScreenPoint[size];

                    System.arraycopy(oldPoints, 0, polygonPoints, 0, oldLen);

                    for (int j = oldLen; j < size; j++) {
                        polygonPoints[j] = new ScreenPoint();
                    }
                }

                // Project the outline to screen points.
                projectGeoToScreen(points[0], polygonPoints[0]);
                // The first point always occupies slot 0. Later points are compared against the
                // current slot.
                byte lastFlags = polygonPoints[0].flags;
                int pointCount = 0;

                boolean lastAdded = true;
                for (int j = 1; j < points.length; j++) {
                    projectGeoToScreen(points[j], topLeftPoint);

                    boolean sameQuad = (lastFlags == topLeftPoint.flags);
                    boolean offscreen = (topLeftPoint.flags != 0);

                    // Skip consecutive off-screen points in the same region.
                    boolean addPoint = !(sameQuad && offscreen);

                    // A run of off-screen points sharing the same flags keeps only its first and
                    // latest points. Points in between overwrite the current slot in place.
                    if (addPoint || lastAdded && !topLeftPoint.equals(polygonPoints[pointCount])) {
                        // pointCount never exceeds points.length - 1, so an array grown to size is
                        // large enough.
                        pointCount++;
                        // The points form a ring: prevX holds the index of the next point and
                        // prevY the index of the previous one. The ring is closed below.
                        polygonPoints[pointCount].prevX = pointCount + 1;
                        polygonPoints[pointCount].prevY = pointCount - 1;
                        lastAdded = addPoint;
                    }

                    polygonPoints[pointCount].x = topLeftPoint.x;
                    polygonPoints[pointCount].y = topLeftPoint.y;

                    lastFlags = topLeftPoint.flags;
                }

                // Two points or fewer cannot be filled.
                if (pointCount <= 1) {
                    continue;
                }

                // Triangulate.
                int color = 0;
                // Types not listed keep color index 0.
                switch (p.style) {
                    case 3:
                        color = 67;
                        break;
                    case 5:
                        color = 66;
                        break;
                    case 7:
                        color = 68;
                        break;
                    case 10:
                        color = 64;
                        break;
                }

                g.setColor(Skin.colors[color]);

                // A closing point equal to the first is dropped so the ring has no zero-length
                // edge.
                if (polygonPoints[0].equals(polygonPoints[pointCount])) {
                    // First equals last.
                    pointCount--;
                }

                // Closes the ring: slot 0 links back to the last slot and forward to slot 1, and
                // the last slot links forward to slot 0.
                polygonPoints[0].prevY = pointCount;
                polygonPoints[0].prevX = 1;
                polygonPoints[pointCount].prevX = 0;

                fillPolygonTriangles(g, pointCount + 1);
            } else {
                // Draw wire.
                int roadWidth = 0;

                projectGeoToScreen(points[0], topLeftPoint);

                // Color and width are chosen at the first segment whose end points differ. A line
                // that collapses to one point changes neither.
                boolean started = false;
                for (int j = 1; j < points.length; j++) {
                    projectGeoToScreen(points[j], topRightPoint);
                    if (topLeftPoint.differsFrom(topRightPoint)) {
                        if (!started) {
                            // The high nibble of the type gives the category and the low nibble
                            // the road kind.
                            int roadCategory = (p.style & 0xf0);
                            int roadType = (p.style & 0xf);

                            int color;
                            if (roadType == 1) {
                                // Width scales with zoom. At zoom 60 this gives 5 px. Factor 7
                                // gives 4 px and factor 6 gives 3 px. At 28 the results are 2, 1
                                // and 1. When locked at 15, factor 6 gives 0.
                                roadWidth = zoomScale * 9 * 100 / 10000;
                                color = 74;
                            } else if (roadType == 2) {
                                if (roadCategory == 16) {
                                    color = 73;
                                } else if (roadCategory == 32) {
                                    color = 73;
                                } else if (roadCategory == 48) {
                                    color = 73;
                                } else {
                                    color = 72;
                                }
                                roadWidth = zoomScale * 7 * 100 / 10000;
                            } else if (roadType == 9) {
                                color = 72;
                                roadWidth = zoomScale * 7 * 100 / 10000;
                            } else if (roadType == 4) {
                                color = 72;
                                roadWidth = zoomScale * 6 * 100 / 10000;
                            } else {
                                // Other.
                                color = 72;
                                roadWidth = zoomScale * 7 * 100 / 10000;
                            }

                            g.setColor(Skin.colors[color]);
                            started = true;
                        }

                        MapView.drawThickLine(g, roadWidth, topLeftPoint, topRightPoint);
                    }

                    // Swap points.
                    ScreenPoint exchange = topLeftPoint;
                    // Swapping the references lets the end of this segment start the next one
                    // without projecting it again.
                    topLeftPoint = topRightPoint;
                    topRightPoint = exchange;
                }
            }
        }
    }

    private void drawRoute(Graphics g, Route route, int currentNode) {
        g.setColor(Skin.colors[69]);
        int nodes = route.getNodeCount();

        // Go forward direction.
        int roadLineWidth = 2;
        // Draws forward from the current node to the last node.
        for (int i = currentNode; i < nodes - 1; i++) {
            projectGeoToScreen(route.getNode(i), topLeftPoint);
            projectGeoToScreen(route.getNode(i + 1), topRightPoint);

            if (topLeftPoint.differsFrom(topRightPoint)) {
                MapView.drawThickLine(g, roadLineWidth, topLeftPoint, topRightPoint);
            }

            int dx = (topRightPoint.x < centerX) ? (centerX - topRightPoint.x) : (topRightPoint.x - centerX);
            int dy = (topRightPoint.y < centerY) ? (centerY - topRightPoint.y) : (topRightPoint.y - centerY);
            // Stops only once a node is more than 400 px from the center on both axes. A node far
            // off on just one axis keeps the loop going.
            if (dx > 400 && dy > 400) {
                // No need to draw anymore.
                break;
            }
        }

        // Go back direction.
        for (int i = currentNode; i > 0; i--) {
            projectGeoToScreen(route.getNode(i), topLeftPoint);
            projectGeoToScreen(route.getNode(i - 1), topRightPoint);

            if (topLeftPoint.differsFrom(topRightPoint)) {
                MapView.drawThickLine(g, roadLineWidth, topLeftPoint, topRightPoint);
            }

            int dx = (topRightPoint.x < centerX) ? (centerX - topRightPoint.x) : (topRightPoint.x - centerX);
            int dy = (topRightPoint.y < centerY) ? (centerY - topRightPoint.y) : (topRightPoint.y - centerY);

            if (dx > 400 && dy > 400) {
                // No need to draw anymore.
                break;
            }
        }
    }

    /**
     * Draws a waypoint indicator at
     * the specified screen point.
     */
    private void drawWaypoint(Graphics g, ScreenPoint pos, boolean nextWaypoint) {
        // The next waypoint is 10 px across, others 8 px. The offset is half of that, so the
        // circle is centered on pos.
        int width = nextWaypoint ? 10 : 8;
        int offset = nextWaypoint ? -5 : -4;

        // Calculate corners.
        int x = pos.x + offset;
        int y = pos.y + offset;

        // Draw filled circle.
        g.setColor(Skin.colors[nextWaypoint ?
                77 :
                78]);
        g.fillArc(x, y, width, width, 0, 360);

        // Draw outline.
        g.setColor(Skin.colors[79]);
        g.drawArc(x, y, width, width, 0, 360);
    }

    /**
     * Returns true if the angle between ABC is clockwise (abs < 180 degrees).
     *
     * @return true if the angle between ABC is clockwise.
     */
    private boolean isClockwiseTurn(ScreenPoint a, ScreenPoint b, ScreenPoint c) {
        // Twice the signed triangle area. Collinear points count as clockwise. For example, (0,0),
        // (1,0), (1,1) gives -1, which is clockwise.
        return ((a.x * (c.y - b.y) + b.x * (a.y - c.y) + c.x * (b.y - a.y)) <= 0);
    }

    /**
     * Computes the cross product factor when computing angle ABC.
     *
     * @param a point #1
     * @param b point #2
     * @param c point #3
     * @return the vector cross product factor after computing the turn ABC.
     */
    private int turnCross(ScreenPoint a, ScreenPoint b, ScreenPoint c) {
        return (a.x * (c.y - b.y) + b.x * (a.y - c.y) + c.x * (b.y - a.y));
    }

    /**
     * Polygon triangulation using ear-cutting.
     */
    private void fillPolygonTriangles(Graphics g, int size) {
        // Remove triangles.
        int first = 0;

        // Add is-convex flag to angles.
        int concaves = 0;

        // Scan through the points computing their angle. Those who's
        // angle is concave will be flagged as not visible.
        for (int i = 0; i < size; i++) {
            ScreenPoint p = polygonPoints[i];
            ScreenPoint prev = polygonPoints[p.prevY];
            // visible marks a convex vertex, i.e. a candidate ear. concaves counts the non-convex
            // vertices.
            if (isClockwiseTurn(prev, p, polygonPoints[p.prevX])) {
                p.visible = true;
            } else {
                p.visible = false;
                concaves++;
            }
        }

        // A ring of n points yields n - 2 triangles. If a pass finds no ear it draws nothing, and
        // the outer loop still ends after that many passes.
        int triangles_left = size - 2;
        for (int s = 0; s < triangles_left; s++) {
            int current = first;

            // Find triangle to clip, starting from the first point.
            for (int j = 0; j < size; j++) {
                ScreenPoint p = polygonPoints[current];
                if (p.visible) {
                    // Check if the triangle is the inside of the polygon.
                    boolean inside = (concaves == 0);
                    if (!inside) {
                        ScreenPoint a = polygonPoints[p.prevY];
                        ScreenPoint c = polygonPoints[p.prevX];
                        ScreenPoint check = polygonPoints[c.prevX];

                        inside = true;
                        // Only concave vertices other than the three corners can lie inside a
                        // candidate ear. The loop walks from the point after c around to a.
                        while (check != a) {
                            if (!check.visible) {
                                int sideA = turnCross(a, p, check);
                                int sideB = turnCross(p, c, check);
                                int sideC = turnCross(c, a, check);

                                // A point counts as inside only when all three cross products
                                // share a strict sign. Points on an edge do not block the ear.
                                if (sideA > 0) {
                                    if (sideB > 0 && sideC > 0) {
                                        inside = false;
                                        break;
                                    }
                                } else if (sideA < 0) {
                                    if (sideB < 0 && sideC < 0) {
                                        inside = false;
                                        break;
                                    }
                                }
                            }

                            check = polygonPoints[check.prevX];
                        }
                    }

                    if (inside) {
                        ScreenPoint a = polygonPoints[p.prevY];
                        ScreenPoint c = polygonPoints[p.prevX];

                        int x1 = a.x;
                        int y1 = a.y;
                        int x2 = p.x;
                        int y2 = p.y;
                        int x3 = c.x;
                        int y3 = c.y;

                        g.fillTriangle(x1, y1, x2, y2, x3, y3);

                        // Remove triangle by removing indice.
                        if (first == a.prevX) {
                            // Removing first.
                            first = p.prevX;
                        }
                        // Unlinks p from the ring.
                        a.prevX = p.prevX;
                        c.prevY = p.prevY;

                        size--;

                        // Check new concave-status of the modified angles.
                        if (isClockwiseTurn(polygonPoints[a.prevY], a, polygonPoints[a.prevX])) {
                            if (!a.visible) {
                                concaves--;
                            }
                            a.visible = true;
                        } else {
                            if (a.visible) {
                                concaves++;
                            }
                            a.visible = false;
                        }

                        if (isClockwiseTurn(polygonPoints[c.prevY], c, polygonPoints[c.prevX])) {
                            if (!c.visible) {
                                concaves--;
                            }
                            c.visible = true;
                        } else {
                            if (c.visible) {
                                concaves++;
                            }
                            c.visible = false;
                        }

                        break;
                    }
                }

                current = p.prevX;
            }
        }
    }

    /**
     * Toggles the zoom lock of the map.
     */
    public void toggleLockZoom() {
        if (lockZoom) {
            lockZoom = false;
        } else {
            lockZoom = true;
            // Locking always fixes the zoom at 15, below the automatic 28..60 range, so the locked
            // view covers a wider area.
            savedZoom = 15;
        }
    }

    /**
     * Replaces background pixels of the off-screen image that have an
     * orthogonal neighbour in one of the road outline colors with the
     * outline color, and copies the result to the graphics context
     * specified at (x, y), using the width and height of this instance.
     */
    private void drawOutlinedIcons(Image offscreen, Graphics target, int x, int y) {
        int pixelCount = width * height;
        // Mapped through getDisplayColor so it compares equal to what getRGB returns on displays
        // with fewer colors.
        int white = target.getDisplayColor(Skin.colors[64]);
        int outlineColor = Skin.colors[81];
        int black = Skin.colors[72];
        int trafficColor = Skin.colors[73];
        int water = Skin.colors[74];

        int i = 0;
        // pixelBuffer must hold width*height values, as sized in setViewport.
        offscreen.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++, i++) {
                // The alpha byte is masked off before comparing.
                if ((pixelBuffer[i] & 0xffffff) == white) {
                    // Neighbours outside the image read as 0, which keeps every index in range.
                    int left = (px == 0) ? 0 : (pixelBuffer[i - 1] & 0xffffff);
                    int right = (px == width - 1) ? 0 : (pixelBuffer[i + 1] & 0xffffff);
                    int up = (py == 0) ? 0 : (pixelBuffer[i - width] & 0xffffff);
                    int down = (py == height - 1) ? 0 : (pixelBuffer[i + width] & 0xffffff);

                    // Outline points that have an orthogonal neighbour
                    // in one of the checked colors.
                    if (left == black || right == black ||
                            left == trafficColor || right == trafficColor ||
                            left == water || right == water ||
                            up == black || down == black ||
                            up == trafficColor || down == trafficColor ||
                            up == water || down == water) {
                        // Pixels are replaced in place. A newly outlined pixel affects later
                        // neighbours only if outlineColor equals one of the checked colors.
                        pixelBuffer[i] = outlineColor;
                    }
                }
            }
        }

        // Copy buffer back to screen.
        target.drawRGB(pixelBuffer, 0, width, x, y, width, height, false);
    }
}
