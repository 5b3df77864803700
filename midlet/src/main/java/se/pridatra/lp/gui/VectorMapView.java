/*
 * Draws a north-up or heading-up vector map into an off-screen image and hands it to the display
 * as a pixel array. setViewport must run first because it creates the image and the shared pixel
 * buffer. setPosition and paint decide when to re-render, and renderToBuffer runs drawMap and then
 * smoothEdges. drawMap projects tiles, the route, points of interest, traffic markers, waypoints,
 * the compass and the flag with latLonToScreen, which uses the scale and heading values drawMap
 * stored just before. Hatched areas are filled through fillPolygon, which uses the polyPoints ring
 * built by drawTile.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;

public class VectorMapView {
    /**
     * Placement of the view on the target Graphics; drawing into the buffer uses 0,0 as its own
     * origin.
     */
    public int originX = 0;
    public int originY = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Screen pixel that the current position projects to: horizontally centered, and zoomPercent
     * of the height down.
     */
    private int centerX = 0;
    private int centerY = 0;
    /**
     * Vertical placement of the position in percent of the height, moved in steps of 10 by pan.
     */
    private int zoomPercent = 70;

    /**
     * posX receives pos.latitude and posY receives pos.longitude; latLonToScreen and screenToGeo
     * measure offsets from them.
     */
    protected int posX = 0;
    protected int posY = 0;
    /**
     * Sine and cosine of the heading as returned by NavigationUtils; projected products are
     * divided by 127 to bring them back to pixel scale.
     */
    private int heading = 0;
    private int sinHeading = 0;
    private int cosHeading = 1;

    public boolean nightMode = false;

    /**
     * Map scale chosen from speed or night mode in drawMap; it also sets road line widths in
     * drawTile.
     */
    private int scale = 70;
    /**
     * Pixels per 10,000,000 coordinate units, set in drawMap. xScale is yScale reduced by the
     * scaled cosine of the latitude.
     */
    private int xScale = 0;
    private int yScale = 0;

    /**
     * Reusable projection targets, so rendering allocates no Pointer per vertex; drawTile swaps
     * pointA and pointB between calls.
     */
    private se.pridatra.lp.util.Pointer pointA = new se.pridatra.lp.util.Pointer();
    private se.pridatra.lp.util.Pointer pointB = new se.pridatra.lp.util.Pointer();
    private se.pridatra.lp.util.Pointer pointC = new se.pridatra.lp.util.Pointer();
    private se.pridatra.lp.util.Pointer pointD = new se.pridatra.lp.util.Pointer();
    private se.pridatra.lp.util.GeoPoint tmpGeo = new se.pridatra.lp.util.GeoPoint();

    /**
     * Working vertices for fillPolygon. lastX and lastY hold the previous and next slot indices of
     * a ring, and pressed marks a convex vertex. drawTile grows the array and keeps existing
     * entries.
     */
    public se.pridatra.lp.util.Pointer[] polyPoints = {
        new se.pridatra.lp.util.Pointer(),
        new se.pridatra.lp.util.Pointer(),
        new se.pridatra.lp.util.Pointer(),
        new se.pridatra.lp.util.Pointer()
    };

    private se.pridatra.lp.util.CompassBar position = null;

    /**
     * Static and shared by all instances; it holds the rendered pixels that paint draws with
     * drawRGB.
     */
    private static int[] pixelBuffer = null;
    private Image buffer = null;
    /**
     * True while pixelBuffer matches the current position and mode; invalidate clears it.
     */
    private boolean cacheValid = false;
    /**
     * Makes paint call locator.refresh only once per stale period; setPosition resets it.
     */
    private boolean notified = false;
    /**
     * Added to every Skin.palette index, so a whole block of colours switches at once; computeMode
     * supplies it.
     */
    protected int paletteOffset = 0;
    /**
     * Picks the mode in setPosition and paint: render lazily in paint, or render in setPosition
     * and only blit in paint.
     */
    private boolean useCache = false;
    private boolean cachedNightMode = false;
    /**
     * Cameras and cached route items painted during the last drawMap, rebuilt on every render.
     */
    private Vector drawnObjects = null;

    /**
     * Grows the shared buffer and never shrinks it; a smaller request returns the existing larger
     * array.
     */
    public static int[] ensureBuffer(int pixels) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[pixels];
        } else if (pixelBuffer.length < pixels) {
            // Dropping the old reference before allocating lets the old array be collected during
            // the new allocation.
            pixelBuffer = null;
            pixelBuffer = new int[pixels];
            System.gc();
        }
        return pixelBuffer;
    }

    /**
     * Must run before setPosition or paint, because renderToBuffer draws into the image created
     * here. A resize discards the old image and marks the cache stale.
     */
    public void setViewport(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;

        centerX = w / 2;
        // Example: h = 200 with zoomPercent 70 gives centerY = 140.
        centerY = h * zoomPercent / 100;

        buffer = Image.createImage(w, h);
        cacheValid = false;

        // The buffer holds width*height ints, one per pixel, in row order, as drawRGB and getRGB
        // read it here.
        pixelBuffer = ensureBuffer(width * height);
    }

    /**
     * With useCache the map is re-rendered lazily in paint. Otherwise a best fix renders at once,
     * and any other fix only marks the image stale.
     */
    public void setPosition(se.pridatra.lp.util.CompassBar pos, boolean best) {
        if (useCache) {
            // The cache survives only if latitude, longitude, palette mode and the night setting
            // are all unchanged since the last render.
            cacheValid = cacheValid && pos.latitude == posX && pos.longitude == posY && paletteOffset == computeMode() && cachedNightMode == se.pridatra.lp.Settings.nightMode;
            cachedNightMode = se.pridatra.lp.Settings.nightMode;
            position = pos;
        } else {
            position = pos;
            if (best) {
                cacheValid = true;
                boolean wasNightMode = nightMode;
                renderToBuffer();
                // If nightMode changed while rendering, the new image is treated as stale.
                cacheValid = cacheValid && wasNightMode == nightMode;
            } else {
                cacheValid = false;
            }
            // A new fix allows paint to request another locator refresh.
            notified = false;
        }
    }

    /**
     * Chooses the palette block: locator states 1 and 4 select offset 17, and every other state
     * selects 0.
     */
    private int computeMode() {
        int state = Lightpilot.locator.position.state;
        if (state == 1 || state == 4) {
            return 17;
        }
        return 0;
    }

    /**
     * A Throwable from drawMap is logged and rendering still goes on, so smoothEdges copies
     * whatever was drawn into pixelBuffer.
     */
    private void renderToBuffer() {
        paletteOffset = computeMode();
        Graphics g = buffer.getGraphics();
        try {
            drawMap(g, position);
        } catch (Throwable t) {
            Lightpilot.logError("Vectormap", t);
        }
        // smoothEdges is the step that fills pixelBuffer from the image; without it paint would
        // show older pixels.
        smoothEdges(g);
    }

    /**
     * pos is not used here; rendering uses the CompassBar stored by setPosition.
     */
    public void paint(Graphics g, se.pridatra.lp.util.CompassBar pos) {
        if (useCache) {
            if (!cacheValid) {
                cacheValid = true;
                boolean wasNightMode = nightMode;
                renderToBuffer();
                cacheValid = cacheValid && wasNightMode == nightMode;
            }
            // drawRGB with processAlpha false ignores the alpha byte of the buffer.
            g.drawRGB(pixelBuffer, 0, width, originX, originY, width, height, false);
        } else {
            if (!cacheValid) {
                // While the image is stale, a refresh is requested once and the viewport is filled
                // with the background colour instead.
                if (!notified) {
                    Lightpilot.locator.refresh();
                    notified = true;
                }
                g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 69]);
                g.fillRect(originX, originY, width, height);
            } else {
                g.drawRGB(pixelBuffer, 0, width, originX, originY, width, height, false);
            }
        }
    }

    /**
     * Drawing order sets what ends up on top: background, map tiles, route, cameras, route cache
     * items, traffic markers, waypoints, compass, then the final flag.
     */
    protected void drawMap(Graphics g, se.pridatra.lp.util.CompassBar pos) {
        se.pridatra.lp.RouteNavigator nav = Lightpilot.navigation;
        se.pridatra.lp.route.Route route = nav.getRoute();

        g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 69]);
        g.fillRect(0, 0, width, height);

        // Without a route only the background is drawn, and posX, posY and the scales keep their
        // previous values.
        if (route == null) return;

        heading = pos.bearing;
        // Folds a negative bearing into 0 to 359, e.g. -90 becomes 270.
        if (heading < 0) heading += 360;

        posX = pos.latitude;
        posY = pos.longitude;

        sinHeading = se.pridatra.lp.util.NavigationUtils.sinDegrees(heading);
        cosHeading = se.pridatra.lp.util.NavigationUtils.cosDegrees(heading);

        if (nightMode) {
            scale = 15;
        } else {
            // The scale shrinks by one per 30 speed units and is clamped to 28..60. Speed 0 gives
            // 70, clamped to 60; speed 1200 gives 30; speed 2400 gives 28.
            scale = 70 - (pos.speed / 30);
            scale = Math.max(28, scale);
            scale = Math.min(60, scale);
        }
        // Example: scale 60 gives yScale 60*1500*110 = 9,900,000.
        yScale = scale * 1500 * 110;
        xScale = yScale * se.pridatra.lp.util.NavigationUtils.cosScaledDegrees(posX) / 127;

        // Unprojecting the four screen corners gives a geographic box that covers the rotated
        // viewport; it is used to cull tiles, points and traffic.
        se.pridatra.lp.util.BoundingBox area = new se.pridatra.lp.util.BoundingBox();
        screenToGeo(0, 0, tmpGeo);
        area.includePoint(tmpGeo);
        screenToGeo(width, 0, tmpGeo);
        area.includePoint(tmpGeo);
        screenToGeo(0, height, tmpGeo);
        area.includePoint(tmpGeo);
        screenToGeo(width, height, tmpGeo);
        area.includePoint(tmpGeo);

        int count;
        // The loop expects a null entry after the last tile and stops there; count ends as the
        // number of tiles returned.
        se.pridatra.lp.map.MapAreaData[] tiles = nav.collectMaps(pos, area);

        for (count = 0; tiles[count] != null; count++) {
            se.pridatra.lp.map.MapAreaData tile = tiles[count];
            tile.decode();

            se.pridatra.lp.util.BoundingBox bounds = tile.bounds;
            latLonToScreen(bounds.minX, bounds.minY, pointA);
            latLonToScreen(bounds.minX, bounds.maxY, pointB);
            latLonToScreen(bounds.maxX, bounds.maxY, pointC);
            latLonToScreen(bounds.maxX, bounds.minY, pointD);

            // A tile is dropped when all four projected corners share at least one set edge-flag
            // bit.
            if ((pointA.edgeFlags & pointB.edgeFlags & pointC.edgeFlags & pointD.edgeFlags) != 0) {
                tiles[count] = null;
            }
        }

        // Culled tiles were nulled above, so the nulls are skipped here.
        for (int i = 0; i < count; i++) {
            se.pridatra.lp.map.MapAreaData tile = tiles[i];
            if (tile == null) continue;
            drawTile(g, tile);
        }

        // The route is drawn over the tiles, starting at the navigator's node index.
        drawRoute(g, route, nav.getNodeIndex());

        // Items are recorded only if the area test passes and their projected point is inside the
        // viewport.
        drawnObjects = new Vector();
        if (se.pridatra.lp.RouteNavigator.cameraPois != null) {
            se.pridatra.lp.util.PoiGroup group = se.pridatra.lp.RouteNavigator.cameraPois;
            if (group.getBounds().overlaps(area)) {
                for (int i = 0; i < group.size(); i++) {
                    se.pridatra.lp.util.RouteItem item = group.getItem(i);
                    if (area.containsPoint(item.location)) {
                        geoToScreen(item.location, pointA);
                        if (pointA.isInside()) {
                            drawnObjects.addElement(item);
                            item.paint(g, pointA.x, pointA.y, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        }

        if (route.cache != null) {
            se.pridatra.lp.util.PoiGroup group = route.cache;
            if (group.getBounds().overlaps(area)) {
                for (int i = 0; i < group.size(); i++) {
                    se.pridatra.lp.util.RouteItem item = group.getItem(i);
                    if (area.containsPoint(item.location)) {
                        geoToScreen(item.location, pointA);
                        if (pointA.isInside()) {
                            drawnObjects.addElement(item);
                            item.paint(g, pointA.x, pointA.y, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        }

        // Traffic markers are painted but not recorded in drawnObjects.
        if (route.traffic != null) {
            se.pridatra.lp.util.TrafficMessageList messages = route.traffic;
            for (int i = 0; i < messages.size(); i++) {
                se.pridatra.lp.util.TrafficMessage message = messages.getMessage(i);
                se.pridatra.lp.util.TypedCoord[] points = message.points;
                if (points != null) {
                    for (int k = 0; k < points.length; k++) {
                        se.pridatra.lp.util.TypedCoord p = points[k];
                        if (area.containsPoint(p)) {
                            geoToScreen(p, pointA);
                            if (pointA.isInside()) {
                                message.paint(g, pointA.x, pointA.y, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    }
                }
            }
        }

        // Draw waypoints
        int state = nav.getState();
        // States 2, 3 and 4 count as navigating, and waypoints are drawn only then.
        boolean navigationMode = state == 4 || state == 3 || state == 2;

        if (navigationMode) {
            int destCount = route.getTurnCount();
            int firstCheckPoint = nav.getCurrentIndex();
            // Walks backward from the second-to-last turn to the current one, so nearer waypoints
            // are painted over farther ones; the last turn gets the flag below.
            for (int i = destCount - 2; i >= firstCheckPoint; i--) {
                geoToScreen(route.getTurn(i), pointA);
                if (pointA.isInside()) {
                    se.pridatra.lp.route.Turn.drawWaypoint(g, pointA);
                }
            }
        }

        // The compass marks the current position at centerX, centerY.
        drawCompass(g, centerX, centerY);

        // The flag is also drawn in state 5, which shows no waypoints.
        if (state == 5 || navigationMode) {
            geoToScreen(nav.getRoute().getLastTurn(), pointA);
            if (pointA.isInside()) {
                se.pridatra.lp.route.Turn.drawFlag(g, pointA);
            }
        }

    }

    /**
     * Arrow pointing up with its tip s pixels above y, base corners h pixels left and right and h
     * below, and a notch at h/2 below. Day example: tip 13 above, base 7 below, notch 3 below.
     */
    private void drawCompass(Graphics g, int x, int y) {
        int h = 7;
        int s = 13;
        if (nightMode) {
            h = 4;
            s = 9;
        }
        // a is the tip y, b and e are the base x values, c is the base y and d is the notch y.
        int a = y - s;
        int b = x - h;
        int c = y + h;
        int d = y + h / 2;
        int e = x + h;
        g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 75]);
        g.fillTriangle(x, a, e, c, x, d);
        g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 74]);
        g.fillTriangle(x, a, x, d, b, c);
        g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 76]);
        g.drawLine(x, a, e, c);
        g.drawLine(e, c, x, d);
        g.drawLine(x, d, b, c);
        g.drawLine(b, c, x, a);

    }

    private void geoToScreen(se.pridatra.lp.util.GeoPoint geo, se.pridatra.lp.util.Pointer out) {
        latLonToScreen(geo.latitude, geo.longitude, out);
    }

    /**
     * Projects a coordinate to the viewport. The offset from posX/posY is scaled to pixels,
     * rotated by the heading, and shifted to centerX/centerY. setX and setY also receive the
     * viewport size.
     */
    private void latLonToScreen(int lat, int lon, se.pridatra.lp.util.Pointer out) {
        // The products are taken in long because a coordinate offset times a scale near 10^7
        // overflows int.
        int dlong = (int) ((long) (lon - posY) * xScale / 10000000);
        int dlat = (int) ((long) (posX - lat) * yScale / 10000000);
        // Rotates the pixel offset by the heading; dividing by 127 removes the scale of the sine
        // and cosine values.
        int x = (dlong * sinHeading + dlat * cosHeading) / 127 + centerX;
        int y = (dlat * sinHeading - dlong * cosHeading) / 127 + centerY;
        out.reset();
        out.setX(x, width);
        out.setY(y, height);
    }

    /**
     * Works the other way: it rotates the offset from centerX/centerY with the same sine and
     * cosine, then divides by the scales. xScale and yScale must already be set by drawMap, as
     * they are divisors.
     */
    private void screenToGeo(int sx, int sy, se.pridatra.lp.util.GeoPoint out) {
        int dx = sx - centerX;
        int dy = sy - centerY;
        int x2 = (dx * sinHeading - dy * cosHeading) / 127;
        int y2 = (dy * sinHeading + dx * cosHeading) / 127;
        out.latitude = posX - (int) (10000000L * y2 / yScale);
        out.longitude = posY + (int) (10000000L * x2 / xScale);
    }

    /**
     * Each polygon is filled when hatched and otherwise drawn as a polyline. Both paths reuse
     * pointA, pointB and polyPoints.
     */
    private void drawTile(Graphics g, se.pridatra.lp.map.MapAreaData tile) {
        short count = tile.count;

        for (int n = 0; n < count; n++) {
            se.pridatra.lp.map.MapPolygon area = tile.areas[n];
            se.pridatra.lp.util.GeoPoint[] p = area.points;
            int nodeCount = p.length;
            if (area.hatched) {
                // polyPoints never shrinks, so later tiles reuse the larger array.
                if (nodeCount > polyPoints.length) {
                    int oldSize = polyPoints.length;
                    se.pridatra.lp.util.Pointer[] oldData = polyPoints;
                    polyPoints = new se.pridatra.lp.util.Pointer[nodeCount];
                    System.arraycopy(oldData, 0, polyPoints, 0, oldSize);
                    for (int i = oldSize; i < nodeCount; i++) {
                        polyPoints[i] = new se.pridatra.lp.util.Pointer();
                    }
                }

                // Builds the ring of slots. A run of points with equal non-zero edge flags
                // collapses to its first and last point: the first opens a slot on the flag
                // change, the second opens one more, and later points overwrite it.
                geoToScreen(p[0], polyPoints[0]);
                byte oflag = polyPoints[0].edgeFlags;
                int count2 = 0;
                boolean outside = true;

                for (int i = 1; i < p.length; i++) {
                    geoToScreen(p[i], pointA);
                    // A new slot is forced when the flags change or the point's flags are zero.
                    boolean edge = (oflag != pointA.edgeFlags || pointA.edgeFlags == 0);

                    // Each new slot links to its neighbours by index: lastX points back and lastY
                    // forward.
                    if (edge || (outside && !pointA.equals(polyPoints[count2]))) {
                        count2++;
                        polyPoints[count2].lastY = count2 + 1;
                        polyPoints[count2].lastX = count2 - 1;
                        outside = edge;
                    }

                    polyPoints[count2].x = pointA.x;
                    polyPoints[count2].y = pointA.y;
                    oflag = pointA.edgeFlags;
                }

                if (count2 > 1) {
                    int color = 0;
                    // Style picks the palette index: 3 gives 71, 5 gives 70, 7 gives 72, 0x0a
                    // gives 68, and any other style gives 0.
                    switch (area.style) {
                        case 0x03: color = 71; break;
                        case 0x05: color = 70; break;
                        case 0x07: color = 72; break;
                        case 0x0a: color = 68; break;
                    }
                    g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + color]);
                    // A closing point equal to the first is dropped, then the ring is closed
                    // through slot 0.
                    if (polyPoints[0].equals(polyPoints[count2])) {
                        count2--;
                    }
                    polyPoints[0].lastX = count2;
                    polyPoints[0].lastY = 1;
                    polyPoints[count2].lastY = 0;
                    fillPolygon(g, count2 + 1);
                }

            } else {
                int color = 0;
                // This local width shadows the viewport width field for the rest of the branch.
                int width = 0;

                geoToScreen(p[0], pointA);
                boolean first = true;

                for (int i = 1; i < p.length; i++) {
                    geoToScreen(p[i], pointB);

                    // Colour and width are chosen at the first segment whose projected ends
                    // differ; zero-length segments are skipped.
                    if (pointA.differsFrom(pointB)) {
                        if (first) {
                            int primary = area.style & 0xf0;
                            int secondary = area.style & 0x0f;

                            if (secondary == 1) {
                                color = 80;
                                // Widths follow scale. Secondary type 1 at scale 60 gives
                                // 60*11*110/10000 = 7 pixels. Night scale 15 gives 1, which
                                // drawThickLine draws as a single line.
                                width = scale * 11 * 110 / 10000;
                            } else if (secondary == 2) {
                                if (primary == 0x10) {
                                    color = 79;
                                } else if (primary == 0x20) {
                                    color = 79;
                                } else if (primary == 0x30) {
                                    color = 79;
                                } else {
                                    color = 78;
                                }
                                width = scale * 9 * 110 / 10000;
                            } else if (secondary == 9) {
                                color = 78;
                                width = scale * 9 * 110 / 10000;
                            } else if (secondary == 4) {
                                color = 78;
                                width = scale * 7 * 110 / 10000;
                            } else {
                                color = 78;
                                width = scale * 8 * 110 / 10000;
                            }
                            g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + color]);
                            first = false;
                        }
                        drawThickLine(g, width, pointA, pointB);
                    }

                    // Swapping the two Pointer objects makes the current end the start of the next
                    // segment without a new projection.
                    se.pridatra.lp.util.Pointer p2 = pointA;
                    pointA = pointB;
                    pointB = p2;
                }
            }
        }
    }

    /**
     * Draws outward from startIndex in both directions, forward to the last node and backward to
     * node 0, each in width 2.
     */
    private void drawRoute(Graphics g, se.pridatra.lp.route.Route route, int startIndex) {
        g.setColor(se.pridatra.lp.Skin.palette[paletteOffset + 73]);
        int width = 2;
        int dx, dy;

        for (int i = startIndex; i < route.getNodeCount() - 1; i++) {
            geoToScreen(route.getNode(i), pointA);
            geoToScreen(route.getNode(i + 1), pointB);

            if (pointA.differsFrom(pointB)) {
                drawThickLine(g, width, pointA, pointB);
            }

            dx = (pointB.x < centerX) ? centerX - pointB.x : pointB.x - centerX;
            dy = (pointB.y < centerY) ? centerY - pointB.y : pointB.y - centerY;
            // A direction stops when a node lies more than 400 pixels from the centre on both
            // axes. (cx+500, cy+450) stops it; (cx+500, cy+10) does not.
            if (dx > 400 && dy > 400) {
                break;
            }
        }

        for (int i = startIndex; i > 0; i--) {
            geoToScreen(route.getNode(i), pointA);
            geoToScreen(route.getNode(i - 1), pointB);

            if (pointA.differsFrom(pointB)) {
                drawThickLine(g, width, pointA, pointB);
            }

            dx = (pointB.x < centerX) ? centerX - pointB.x : pointB.x - centerX;
            dy = (pointB.y < centerY) ? centerY - pointB.y : pointB.y - centerY;
            if (dx > 400 && dy > 400) {
                break;
            }
        }
    }

    /**
     * Sign test on twice the triangle area; zero, meaning collinear, counts as clockwise.
     */
    private boolean isClockwise(se.pridatra.lp.util.Pointer a, se.pridatra.lp.util.Pointer b, se.pridatra.lp.util.Pointer c) {
        return a.x * (c.y - b.y) + b.x * (a.y - c.y) + c.x * (b.y - a.y) <= 0;
    }

    private int cross(se.pridatra.lp.util.Pointer p0, se.pridatra.lp.util.Pointer p1, se.pridatra.lp.util.Pointer p2) {
        return p0.x * (p2.y - p1.y) + p1.x * (p0.y - p2.y) + p2.x * (p1.y - p0.y);
    }

    /**
     * Ear clipping. Slots 0..n-1 must already form a ring through lastX/lastY, as drawTile builds
     * it. Each pass looks for a convex vertex whose triangle holds no concave vertex, fills that
     * triangle and unlinks the vertex. n-2 passes cover a simple polygon.
     */
    public void fillPolygon(Graphics gr2D, int n) {
        int rc, nx, ny;
        int v = 0; // the current vertex
        int nconcave = 0; // count of concave (reflex) vertices of the polygon

        for (int i = 0; i < n; i++) {
            // Determine orientation of vertex, concave/convex
            se.pridatra.lp.util.Pointer pt = polyPoints[i];
            // pressed marks convex vertices; nconcave counts the others.
            if (isClockwise(polyPoints[pt.lastX], pt, polyPoints[pt.lastY])) {
                pt.pressed = true;
            } else {
                pt.pressed = false;
                nconcave++;
            }
        }

        int itks = n - 2;

        for (int kz = 0; kz < itks; kz++) {
            // v is where each search starts; it is moved off a vertex when that vertex is removed.
            int lv = v;

            m:
            for (int j = n; j != 0; j--) {
                se.pridatra.lp.util.Pointer polyV = polyPoints[lv];
                if (polyV.pressed) {
                    // With no concave vertices left, every convex vertex is an ear.
                    if (nconcave == 0) {
                        rc = 1;
                    } else {
                        int prevX = polyV.lastX;
                        int nextY = polyV.lastY;
                        se.pridatra.lp.util.Pointer polyVP = polyPoints[prevX];
                        se.pridatra.lp.util.Pointer polyVN = polyPoints[nextY];
                        int lt = polyVN.lastY;
                        se.pridatra.lp.util.Pointer polyVT = polyPoints[lt];
                        rc = 1; // default = 'ear found' case
                        // Visits every vertex from the one after next around to the previous one.
                        // Only a concave vertex strictly inside the triangle, with all three cross
                        // products of one sign, blocks the ear.
                        while (polyVT != polyVP) {
                            if (!polyVT.pressed) {
                                int at = cross(polyVP, polyV, polyVT);
                                int bt = cross(polyV, polyVN, polyVT);
                                int ct = cross(polyVN, polyVP, polyVT);

                                if (at > 0) {
                                    if (bt > 0 && ct > 0) {
                                        rc = 0; // triangle contains reflex vertex
                                        break;
                                    }
                                } else {
                                    if (at < 0 && bt < 0 && ct < 0) {
                                        rc = 0; // triangle contains reflex vertex
                                        break;
                                    }
                                }
                            }
                            lt = polyVT.lastY;
                            polyVT = polyPoints[lt];
                        }
                    }

                    if (rc != 0) {
                        int prevX = polyV.lastX;
                        int nextY = polyV.lastY;
                        se.pridatra.lp.util.Pointer polyVP = polyPoints[prevX];
                        se.pridatra.lp.util.Pointer polyVN = polyPoints[nextY];

                        // Now draw the triangle and remove from polygon.
                        gr2D.fillTriangle(polyVP.x, polyVP.y, polyV.x, polyV.y, polyVN.x, polyVN.y);

                        // Bookkeeping:  remove "ear" in linked list of vertices.

                        if (v == polyVP.lastY) {
                            // If the search start was the ear just removed, it moves to the next
                            // vertex.
                            v = nextY;
                        }
                        // Unlinks the ear so that its neighbours point at each other.
                        polyVP.lastY = nextY;
                        polyVN.lastX = prevX;
                        n--;

                        // Bookkeeping:  re-evaluate associated vertices.
                        if (isClockwise(polyPoints[polyVP.lastX], polyVP, polyPoints[polyVP.lastY])) {
                            // Removing an ear can change whether its neighbours are convex, so
                            // both are reclassified and nconcave is kept in step.
                            if (!polyVP.pressed) {
                                nconcave--;
                            }
                            polyVP.pressed = true;
                        } else {
                            if (polyVP.pressed) {
                                nconcave++;
                            }
                            polyVP.pressed = false;
                        }
                        if (isClockwise(polyPoints[polyVN.lastX], polyVN, polyPoints[polyVN.lastY])) {
                            if (!polyVN.pressed) {
                                nconcave--;
                            }
                            polyVN.pressed = true;
                        } else {
                            if (polyVN.pressed) {
                                nconcave++;
                            }
                            polyVN.pressed = false;
                        }
                        // One triangle per pass; the next pass searches again from v.
                        break m;
                    }
                }
                // When no ear is found after n steps, the pass ends and draws nothing.
                lv = polyV.lastY;
            }
        }
    }

    /**
     * Width below 2 gives a hairline, 2 gives four one-pixel-shifted lines, and larger widths give
     * a filled quadrilateral made of two triangles.
     */
    private final void drawThickLine(Graphics g, int width, se.pridatra.lp.util.Pointer s1, se.pridatra.lp.util.Pointer s2) {

        int x1 = s1.x;
        int y1 = s1.y;
        int x2 = s2.x;
        int y2 = s2.y;

        if (width < 2) {
            g.drawLine(x1, y1, x2, y2);
        } else if (width == 2) {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1 + 1, y1 + 0, x2 + 1, y2 + 0);
            g.drawLine(x1 + 0, y1 + 1, x2 + 0, y2 + 1);
            g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        } else {
            int dx = x2 - x1, dy = y2 - y1;

            if (dx != 0 || dy != 0) {
                // t is the square root of 4dx²+4dy², twice the segment length, so wx and wy below
                // come out as half-width offsets perpendicular to the segment.
                long t = se.pridatra.lp.util.FixedMath.sqrtPrecise(se.pridatra.lp.util.FixedMath.fromInt(4 * dx * dx + 4 * dy * dy));

                long distance = se.pridatra.lp.util.FixedMath.divide(se.pridatra.lp.util.FixedMath.fromInt(width), t); // Width / distance

                int wx = (int) se.pridatra.lp.util.FixedMath.toInt(se.pridatra.lp.util.FixedMath.multiply(se.pridatra.lp.util.FixedMath.fromInt(dy), distance));
                int wy = (int) se.pridatra.lp.util.FixedMath.toInt(se.pridatra.lp.util.FixedMath.multiply(se.pridatra.lp.util.FixedMath.fromInt(dx), distance));

                // hx and hy reuse the half-width offsets to extend each end by a quarter width
                // along the segment, so consecutive segments overlap where they meet.
                int hx = wx / 2;
                int hy = wy / 2;

                // Example: a horizontal segment with dx = 10 and width 6 gives wx 0, wy 3, hy 1.
                // The band spans x1-1 to x2+1 and runs 3 pixels above and below the line.
                int xs1 = x1 - wx - hy;
                int ys1 = y1 + wy - hx;
                int xs2 = x2 - wx + hy;
                int ys2 = y2 + wy + hx;
                int xs3 = x2 + wx + hy;
                int ys3 = y2 - wy + hx;
                int xs4 = x1 + wx - hy;
                int ys4 = y1 - wy - hx;

                g.fillTriangle(xs1, ys1, xs2, ys2, xs3, ys3);
                g.fillTriangle(xs1, ys1, xs3, ys3, xs4, ys4);
            }
        }
    }

    /**
     * Moves the view point a tenth of the height down (up key, more map ahead) or up, within 50 to
     * 90 percent of the height. Returns whether it moved, which needs a new rendering.
     */
    public boolean pan(boolean up) {
        // Example: at 70 percent with height 200, pan(true) gives 80 percent and centerY 160; a
        // further pan(true) gives 90, and one more is refused.
        int percent = zoomPercent + (up ? 10 : -10);
        if (percent < 50 || percent > 90) {
            return false;
        }
        zoomPercent = percent;
        centerY = height * zoomPercent / 100;
        invalidate();
        return true;
    }

    public void toggleNightMode() {
        nightMode = !nightMode;
        invalidate();
    }

    /**
     * Returns true only when the mode changed, and only then marks the image stale.
     */
    public boolean setNightMode(boolean mode) {
        if (nightMode != mode) {
            nightMode = mode;
            invalidate();
            return true;
        }
        return false;
    }

    public void invalidate() {
        cacheValid = false;
    }

    /**
     * Post-processes the rendered image in pixelBuffer. First it fills one-pixel background gaps
     * from matching opposite neighbours. Then it recolours background pixels that touch road
     * colours, giving roads an outline.
     */
    private void smoothEdges(Graphics g) {
        int background = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 68]);
        int outside = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 84]);
        int inside = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 83]);

        int outer = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 78]);
        int border = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 79]);
        int intermediate = g.getDisplayColor(se.pridatra.lp.Skin.palette[paletteOffset + 80]);

        int src = 0;

        // Copies the image into pixelBuffer; paint draws from this copy.
        buffer.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
        int index = width + 1;
        int top, bottom;

        // Fill background pixels whose opposite neighbours share a color with that color.
        for (int y = 1; y < height - 1; y++, index += 2) {
            // index starts at width+1, and the extra 2 per row skips the last column of one row
            // and the first column of the next, so only interior pixels are visited.
            for (int x = 1; x < width - 1; x++, index++) {
                src = pixelBuffer[index] & 0xffffff;
                // Only the target pixel is masked to RGB; its neighbours are compared with full
                // ARGB values.
                if (src == background) {
                    src = pixelBuffer[index - 1];
                    bottom = pixelBuffer[index + 1];
                    top = pixelBuffer[index - width];
                    int y2 = pixelBuffer[index + width];
                    if (src == bottom) {
                        pixelBuffer[index] = src;
                    } else if (top == y2) {
                        pixelBuffer[index] = top;
                    }
                }
            }
        }

        // Highlight outer and inner edge.
        index = 0;
        // Neighbours outside the image read as 0.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                src = pixelBuffer[index] & 0xffffff;
                if (src == background) {
                    int left = (x == 0) ? 0 : pixelBuffer[index - 1] & 0xffffff;
                    int right = (x == width - 1) ? 0 : pixelBuffer[index + 1] & 0xffffff;
                    int ri = (y == 0) ? 0 : pixelBuffer[index - width] & 0xffffff;
                    int d = (y == height - 1) ? 0 : pixelBuffer[index + width] & 0xffffff;
                    // A background pixel next to the colour of palette index 80 takes the inside
                    // colour. Next to index 78 or 79 it takes the outside colour.
                    if (left == intermediate || right == intermediate || ri == intermediate || d == intermediate) {
                        pixelBuffer[index] = inside;
                    } else if (left == outer || right == outer || left == border || right == border || left == intermediate || right == intermediate ||
                               ri == outer || d == outer || ri == border || d == border || ri == intermediate || d == intermediate) {
                        pixelBuffer[index] = outside;
                    }
                }
                index++;
            }
        }
    }
}
