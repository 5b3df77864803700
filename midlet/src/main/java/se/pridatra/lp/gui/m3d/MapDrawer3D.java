/*
 * Renders a tilted, heading-up perspective view of vector map tiles, the route and markers onto an
 * LCDUI Graphics. drawMap derives a scale from speed and places the camera behind the current
 * position with updateCamera. It then fetches the tiles around the view with findTiles and paints,
 * in order, the background, tile base areas, tile detail, the route, depth-sorted markers and
 * finally the position arrow. Every ground point goes through the same chain: toCamera into camera
 * space, near-plane clipping, perspective division, clipping against ±aspect and ±1, then
 * toScreen. Scratch vectors and buffers are reused fields, so drawing calls must not overlap, and
 * setViewport must run before the first drawMap.
 */
package se.pridatra.lp.gui.m3d;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.VectorMapView;
import se.pridatra.lp.map.MapAreaData;
import se.pridatra.lp.map.MapPolygon;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.util.TypedCoord;

public class MapDrawer3D extends VectorMapView {

    /**
     * Set by drawMap to the sine of the current tilt; drawSegment multiplies the dx-derived term
     * of each segment corner by it.
     */
    public float cosTilt = 0.0f;

    private float lonScale = 1.0f;
    /**
     * Base line width in ground units; drawSegment divides it by camera depth, so 750 at depth 100
     * gives 7.5 before it is divided by the segment's pixel length.
     */
    private float lineWidth = 750.0f;
    /**
     * Markers from the last buildDrawList call, in depth order.
     */
    private Vector items     = null;

    /**
     * Camera position and basis, rebuilt by updateCamera each frame; toCamera projects onto
     * viewUp, viewRight and viewNormal.
     */
    private Vec3 cameraPos = new Vec3();
    private Vec3 viewTarget = new Vec3();
    private Vec3 viewDir = new Vec3();
    private Vec3 viewUp = new Vec3();
    private Vec3 viewRight = new Vec3();
    private Vec3 viewNormal = new Vec3();
    /**
     * Scratch vectors shared by drawSegment, drawPolygon, project and projectPoint; each call
     * overwrites them.
     */
    private Vec3 camA = new Vec3();
    private Vec3 camB = new Vec3();
    private Vec3 clipA = new Vec3();
    private Vec3 clipB = new Vec3();
    private Pointer screenA = new Pointer();
    private Pointer screenB = new Pointer();
    /**
     * Returned by project, so its contents change on the next project call and callers must read
     * it before projecting again.
     */
    private Pointer screenResult = new Pointer();

    /**
     * Camera-space and projected polygon buffers, created only when drawPolygon grows polyPoints
     * and always kept at its length.
     */
    private Vec3[] clipBuf = null;
    private Vec3[] clipOut = null;

    private Clipper clipper = new Clipper();

	/**
	 * Must run before drawMap, because nearClip and the half sizes used by every projection are
	 * set only here. For 240x159, halfWidth 120 and halfHeight 79.5 give aspect ≈ 1.509, the x
	 * bound used by clipFrustum. The zoom set here is replaced by 1.15 in drawMap.
	 */
	public void setViewport(int x, int y, int w, int h) {
        super.setViewport(x, y, w, h);

        zoom = 1.0f;
        nearClip = 0.0002f;

        halfWidth = 0.5f * w;
        halfHeight = 0.5f * h;
        aspect = 1.0f * halfWidth / halfHeight;

        // Both known sizes and the fallback use the same factors; only an unknown size is logged.
        if ((w == 208) && (h == 141)) {
            nearFactor  = 2.4f;
            farFactor   = 2.7f;
            innerFactor = 0.31f;
            outerFactor = 0.78f;

        } else if ((w == 240) && (h == 159)) {
            nearFactor  = 2.4f;
            farFactor   = 2.7f;
            innerFactor = 0.31f;
            outerFactor = 0.78f;

        } else {
            Lightpilot.log("WARNING: Unknown 3d map drawer size: "+w+"x"+h);

            // Defaults for some unknown view size.
            nearFactor  = 2.4f;
            farFactor   = 2.7f;
            innerFactor = 0.31f;
            outerFactor = 0.78f;
        }

    }

    //---------------------------------------------------------------

    // Scale factors for the map area that is fetched around the view
    private float nearFactor;
    /**
     * Multiples of unitScale that findTiles uses for the fetched area: near and far place the two
     * corners ahead along the view direction, inner and outer the two corners behind the position.
     */
    private float farFactor;
    private float innerFactor;
    private float outerFactor;

    /**
     * Night mode uses a fixed 0.0027; otherwise the factor starts at 0.001, grows by 0.0000004 per
     * unit of range and caps at 0.0015, reached at 1250. Example: 500 gives 0.0012, which drawMap
     * turns into unitScale 8000000*0.0012/110 ≈ 87.3.
     */
    private float lineScaleAt(float range) {
        if (nightMode) {
            return 0.0027f;
        } else {
            float f = 0.001f + (range * 0.0000004f);
            if (f > 0.0015f) f = 0.0015f;
            return f;
        }
    }

    //---------------------------------------------------------------

    private GeoPoint view = null;
    private float headingRad; // heading, in radians
    /**
     * Current position in the scaled ground frame (longitude times lonScale, latitude), around
     * which the camera is placed.
     */
    private float groundOriginX;
    private float groundOriginY;
    /**
     * Tilt in radians (0.9 by day, 1.0 at night) and the offset added to it to aim the camera;
     * both feed updateCamera.
     */
    private float tilt;
    private float tiltOffset;
    private float zoom;
    /**
     * Points with camera depth below this are clipped before perspective division, which keeps the
     * divisor positive.
     */
    private float nearClip;

    private float halfWidth;
    private float halfHeight;
    private float aspect;
    /**
     * Speed-dependent size of the view in ground units; it sets camera height, the fetched area,
     * the minimum line depth and the arrow size.
     */
    private float unitScale;

    //---------------------------------------------------------------
    private int color = 0;

    public void drawMap(Graphics g, CompassBar page) {
        this.view = page;
        // Converts bearing degrees to radians and wraps negatives by adding about 2π, so -90
        // becomes about 4.71.
        this.headingRad = 0.017452778f * page.bearing;
        if(this.headingRad < 0.0){
            this.headingRad += 6.283f;
        }

        // By day, higher speed raises unitScale up to about 109.1; night mode gives about 196.4,
        // showing a larger area.
        this.unitScale = (8000000 * this.lineScaleAt(page.speed)) / 110;

        // Latitude-dependent factor applied to every longitude here and in toCamera, and divided
        // back out in findTiles.
        this.lonScale = NavigationUtils.cosScaledDegrees(view.latitude) / 128.0f;
        // toCamera multiplies longitude by the same lonScale, so the origin and all points share one
        // ground frame.
        this.groundOriginX = this.view.longitude * this.lonScale;
        this.groundOriginY = this.view.latitude;
        this.tilt = this.nightMode ? 1.0f : 0.9f;
        this.tiltOffset = 0.32f;
        this.zoom = 1.15f;

        this.cosTilt = NavigationUtils.sine(this.tilt);

        // Save camera position.
        this.posX = view.latitude;
        this.posY = view.longitude;

        // Must follow the scale, origin and tilt updates above, because the camera basis is built
        // from them, and must precede every toCamera call below.
        updateCamera();

        RouteNavigator navigation = Lightpilot.navigation;

        Route route = navigation.getRoute();

        MapAreaData[] maps = findTiles();

        // Fill background first.
        g.setColor(Skin.palette[this.paletteOffset+69]);
        g.fillRect(0, 0, this.width, this.height);

        int tileCount = 0;
        // Reading stops at the first null entry, so collectMaps must leave a null after the last
        // tile. Tiles that drawTileBase rejects are nulled so the second pass skips them.
        for (int i=0; maps[i]!=null; i++){
            if(!this.drawTileBase(g, maps[i])){
                maps[i] = null;
            }
            tileCount += 1;
        }

        // Draw the tiles that were kept.
        for(int i=0; i<tileCount; i++){
            if(maps[i]!=null){
                this.drawTile(g, maps[i]);
            }
        }

        if (route != null) {
            // The route goes over the tiles and under the markers and arrow.
            drawRoute(g, route, navigation.getNodeIndex());
        }

        // Markers are rebuilt and reprojected each frame, after the camera has moved.
        items = buildDrawList();
        drawItems(g, items);

        // Drawn last so the position arrow stays on top.
        drawMarker(g);
    }

    //---------------------------------------------------------------

    public Vector buildDrawList() {

        // Collects route, POI, camera and traffic markers, stores each one's camera-space position
        // in the marker itself, and returns them sorted by depth y through RouteMarker.compare.
        // Without a route the list is empty.
        Vector list = new Vector();

        RouteNavigator navigation = Lightpilot.navigation;
        Route route = navigation.getRoute();
        if (route != null) {

            // Add route items
            int navState = navigation.getState();
            // Turn markers appear only in navigation states 2, 3 and 4; state 5 shows just the end
            // flag.
            if ((navState == 4) ||
                (navState == 3) ||
                (navState == 2)) {

                // Find the next turn points
                int turnCount = route.getTurnCount();
                int turnIndex = navigation.getCurrentIndex();
                // Up to five turns from the current one, excluding the last turn, which is added
                // separately. Example: current 3 with 6 turns gives toIndex 5, so turns 3 (kind 1)
                // and 4 (kind 2), then last turn 5 (kind 0).
                int toIndex = Math.min(turnIndex+5, turnCount-1);
                Turn turn;

                for (int i=turnIndex ; i<toIndex ; i++) {
                    turn = route.getTurn(i);
                    list.addElement(new RouteMarker(
                                        i == turnIndex ? 1 : 2, turn, null));
                }
                // Add last turn which is the end-waypoint
                list.addElement(new RouteMarker(0, route.getLastTurn(), null));
            } else if (navState == 5) {
                // Add end-waypoint
                list.addElement(new RouteMarker(0, route.getLastTurn(), null));
            }

            // Add POI
            if (route.cache != null) {
                PoiGroup group = route.cache;
                RouteItem item;
                RouteMarker marker;
                // Keyed by location, so cached POIs sharing one location key produce a single
                // marker, the first one met.
                Hashtable map = new Hashtable();

                for (int i=0 ; i<group.size() ; i++) {
                    item = group.getItem(i);
                    marker = (RouteMarker) map.get(item.location);
                    if (marker == null) {
                        marker = new RouteMarker(3, item.location, item);
                        list.addElement(marker);
                        map.put(item.location, marker);
                    }
                }
            }

            if (RouteNavigator.cameraPois != null) {
                // Do for all traffic items
                PoiGroup group = RouteNavigator.cameraPois;
                RouteItem item;
                for (int i=0 ; i<group.size() ; i++) {
                    item = group.getItem(i);
                    // Camera POIs are not deduplicated, not even against cached POIs at the same
                    // location.
                    list.addElement(new RouteMarker(3, item.location, item));
                }
            }

            // Add traffic messages
            TrafficMessageList tml = route.traffic;
            if (tml != null) {
                TrafficMessage tm;
                TypedCoord[] coords;
                for (int i=0 ; i<tml.size() ; i++) {
                    tm = tml.getMessage(i);
                    coords = tm.points;
                    for (int j=0 ; j<coords.length ; j++) {
                        // One marker per point of a message, all sharing the message as data.
                        list.addElement(new RouteMarker(4, coords[j], tm));
                    }
                }
            }
        }

        int size = list.size();
        for (int i=0 ; i<size ; i++) {
            RouteMarker marker = (RouteMarker) list.elementAt(i);
            // RouteMarker is a Vec3, so its x, y and z receive the camera-space coordinates used
            // for sorting and later by project in draw.
            toCamera(marker.point, marker);
        }

        NavigationUtils.sortLocationVector(list, 0);
        return list;
    }


    //---------------------------------------------------------------

    private void drawMarker(Graphics g) {
        // project returns the shared screenResult, so its coordinates are copied into locals at
        // once.
        Pointer p = projectPoint(this.view);
        // The arrow half-size in pixels shrinks as unitScale grows; unitScale 109.1 gives
        // 1200/109.1 → 11, and 87.3 gives 13.
        int e = (int)(1200 / this.unitScale); // inverse projection scaling
        // Tip above the point, two base corners below it, and a notch (x3,y3) between them at half
        // depth, forming a chevron from two triangles.
        int x1 = p.x, y1 = p.y - e;
        int x2 = p.x - e, y2 = p.y + e;
        int x3 = p.x, y3 = p.y + (e/2);
        int x4 = p.x + e, y4 = p.y + e;

        // A shadow copy offset by 3 pixels is drawn only when the skin entry is not -1.
        int color = Skin.palette[this.paletteOffset+77];
        if (color != -1) {
            g.setColor(color);
            g.fillTriangle(x1+3, y1+3, x4+3, y4+3, x3+3, y3+3);
            g.fillTriangle(x1+3, y1+3, x2+3, y2+3, x3+3, y3+3);
            g.drawLine(x1+3, y1+3, x2+3, y2+3);
            g.drawLine(x2+3, y2+3, x3+3, y3+3);
            g.drawLine(x3+3, y3+3, x4+3, y4+3);
            g.drawLine(x4+3, y4+3, x1+3, y1+3);
        }

        // Right and left halves get separate colors, then the outline a third.
        g.setColor(Skin.palette[this.paletteOffset+75]);
        g.fillTriangle(x1, y1, x4, y4, x3, y3);

        g.setColor(Skin.palette[this.paletteOffset+74]);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);

        g.setColor(Skin.palette[this.paletteOffset+76]);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x4, y4);
        g.drawLine(x4, y4, x1, y1);
    }

    //---------------------------------------------------------------

    private MapAreaData[] findTiles() {
        // Builds a bounding box from four corners: two ahead along the view direction at
        // nearFactor*unitScale, offset sideways by ±farFactor*unitScale, and two behind at
        // innerFactor*unitScale, offset by ±outerFactor*unitScale. Example for heading 0 (sine 0,
        // cosine 1) and unitScale 100: latitude ∓270 at longitude +240/lonScale, and latitude ∓78
        // at longitude −31/lonScale.
        float sinH = NavigationUtils.sine(this.headingRad);
        float cosH = NavigationUtils.cosine(this.headingRad);

        float orgX = this.view.latitude;
        float orgY = this.view.longitude;
        float clip_near = this.unitScale * this.nearFactor;
        float clip_far = this.unitScale * this.farFactor;
        float clip_inner = this.unitScale * this.innerFactor;
        float clip_outer = this.unitScale * this.outerFactor;

        BoundingBox bbox = new BoundingBox();

        // Four corners of the area to fetch
        int x = (int)(orgX + sinH*clip_near - cosH*clip_far);
        // The longitude offset is divided by lonScale to undo the longitude scaling. Coordinates are
        // truncated to int.
        int y = (int)(orgY + (cosH*clip_near + sinH*clip_far) / this.lonScale);
        bbox.expand(x, y);

        x = (int)(orgX + sinH*clip_near + cosH*clip_far);
        y = (int)(orgY + (cosH*clip_near - sinH*clip_far) / this.lonScale);
        bbox.expand(x, y);

        x = (int)(orgX - sinH*clip_inner - cosH*clip_outer);
        y = (int)(orgY + (-cosH*clip_inner + sinH*clip_outer) / this.lonScale);
        bbox.expand(x, y);

        x = (int)(orgX - sinH*clip_inner + cosH*clip_outer);
        y = (int)(orgY + (-cosH*clip_inner - sinH*clip_outer) / this.lonScale);
        bbox.expand(x, y);

        return Lightpilot.navigation.collectMaps(this.view, bbox);
    }

    private void drawRoute(Graphics g, Route route, int startNode) {

        // Set route face color
        color = Skin.palette[paletteOffset + 73];
        if(g!=null){
            g.setColor(color);
        }

        // Route line width, at least 0.003
        float width = NavigationUtils.maxFloat(0.6f * lineWidth, 0.003f);
        RouteNode v1, v2;

		// Distance of the last node that was drawn, starting at the current node
        int d2 = startNode < route.getNodeCount() ? route.getNode(startNode).cumulativeDistance : 0;

        // Traverse route forwards
        for (int j=startNode ; (j<route.getNodeCount()-1) ; j++) {
            v1 = route.getNode(j);
            v2 = route.getNode(j+1);
            if (this.drawSegment(g, v1, v2, width)) {
                d2 = v2.cumulativeDistance;
            } else if (v2.cumulativeDistance - d2 > 5000) {
                break;
            }
        }

        // Traverse route backwards
        for (int j=startNode ; (j>0) ; j--) {
            v1 = route.getNode(j);
            v2 = route.getNode(j-1);
            if (this.drawSegment(g, v1, v2, width)) {
                d2 = v2.cumulativeDistance;
            } else if (d2 - v2.cumulativeDistance > 1000) {
                return;
            }
        }

    }

    //---------------------------------------------------------------

    private boolean drawTileBase(Graphics g, MapAreaData md) {

        // Fills area 0 of the tile as its base and reports whether the tile is kept. If that
        // polygon clips away completely, the tile is dropped unless its bounds contain the current
        // position; then the view is taken to be inside the area and the whole viewport is filled
        // instead. A tile with no areas is kept.
        short count = md.count;
        MapPolygon area;
        GeoPoint[] poly;
        boolean drawQuick = false;

        if (count > 0) {
            area = md.areas[0];
            poly = area.points;

            this.color = Skin.palette[this.paletteOffset + 68];
            if(g!=null){
                g.setColor(this.color);
            }

            if (!this.drawPolygon(g, poly, true)){
                if (!md.bounds.containsPoint(this.view)){
                    return false;
                }else{
                    drawQuick = true;
                }
            }

            if(drawQuick && g!=null){
                g.fillRect(0, 0, this.width, this.height);
            }
        }

        return true;
    }

    //---------------------------------------------------------------

    private void drawTile(Graphics g, MapAreaData md) {

        // Draws areas from index 1 onward: hatched areas as filled polygons, the others as
        // polylines of perspective segments.
        short start = 0;
        short count = md.count;
        MapPolygon area;
        GeoPoint[] poly;
        float width = 0.0f;

        // Area 0 was already filled by drawTileBase.
        if (count > 0)
            start = 1;

        for (short areaIndex = start; areaIndex < count; areaIndex++) {

            area = md.areas[areaIndex];
            poly = area.points;

            if (area.hatched) {
                int type = 0;
                // Style picks a palette entry: 3→71, 5→70, 7→72, 10→68; any other style leaves
                // type 0, the first entry of the palette block.
                switch (area.style) {
                    case 3:
                        type = 71;
                        break;

                    case 5:
                        type = 70;
                        break;

                    case 7:
                        type = 72;
                        break;

                    case 10:
                        type = 68;
                        break;

                }
                this.color = Skin.palette[this.paletteOffset + type];

				// Set fill color
                if (g != null) {
                    g.setColor(this.color);
                }
                this.drawPolygon(g, poly, false);

            } else {

                int type = 0;
                boolean lineMode = false;

                // Width and color are resolved once per area, on its first segment; an area with
                // fewer than two points draws nothing.
                for (int i=1, l = poly.length; i<l; i++) {
                    if (!lineMode) {
                        // Determine colors, etc

                        lineMode = true;

                        // Low nibble sets width (1 or 2 full, 9 at 70%, 4 zero, others half) and,
                        // with the high nibble, the color. Example: style 0x22 gives t1 0x20 and
                        // t2 2, so width 750 and palette entry 79.
                        int t1 = (area.style & 0xf0);
                        int t2 = (area.style & 0x0f);

                        // Define line width
                        switch (t2) {

                            case 1:
                                width = 1.0f * lineWidth;
                            break;

                            case 2:
                                width = 1.0f * lineWidth;
                            break;

                            case 4:
                                width = 0.0f;
                            break;

                            case 9:
                                width = 0.7f * lineWidth;
                            break;
                            default:
                                width = 0.5f * this.lineWidth;
                            break;
                        }

                        // Set color
                        if (t2 == 1) {
                            type = 80;
                        } else if (t2 == 2) {
                            if ((t1 == 0x10) || (t1 == 0x20) ||
                                (t1 == 0x30))
                            {
                                type = 79;
                            } else {
                                type = 78;
                            }
                        } else {
                            type = 78;
                        }

                        // Set line color
                        this.color = Skin.palette[this.paletteOffset + type];

                        if (g != null) {
                            g.setColor(this.color);
                        }
                    }

                    // Draw this segment
                    drawSegment(g, poly[i-1], poly[i], width);
                }

            }
        }
    }

    //---------------------------------------------------------------

    private boolean drawSegment(Graphics g, GeoPoint p1, GeoPoint p2, float lineWidth) {

        // Draws one ground segment as a filled quad whose width shrinks with camera depth, and
        // returns true only when something was drawn. clipNear and clipFrustum move endpoints in
        // place, so camA, camB, clipA and clipB hold clipped values afterwards.
        int dx;
        int dy;
        toCamera(p1, camA);
        toCamera(p2, camB);
        // clip points, if any is behind the camera..
        if(clipNear(camA, camB)) {
            // get perspective
            perspective(camA, clipA);
            perspective(camB, clipB);
            // clip inside frustum
            if(clipFrustum(clipA, clipB)){
                toScreen(clipA, screenA);
                toScreen(clipB, screenB);
                dx = screenB.x - screenA.x;
                dy = screenB.y - screenA.y;
                // Depth is not taken closer than the unit scale
                float minDepth = this.unitScale;
                // Example with lineWidth 450 and unitScale 100: depth 50 is raised to 100, giving
                // 4.5; depth 300 gives 1.5.
                float width1 = lineWidth / (camA.y < minDepth ? minDepth : camA.y);
                float width2 = lineWidth / (camB.y < minDepth ? minDepth : camB.y);
                float sqrt = NavigationUtils.newtonSqrt((float)(dx*dx+dy*dy), 12);
                // Zero length means both ends land on one pixel; nothing is drawn and false is
                // returned.
                if (sqrt > 0) {
                    // Dividing by the pixel length makes (dx, dy) times the factor an offset of
                    // the width's size. Example: dx 30, dy 40, length 50, width 7.5 give factor
                    // 0.15, _y1 = 6, and _x1 about 3 at the day tilt.
                    width1 /= sqrt;
                    width2 /= sqrt;
                    int _y1 = (int)(dy*width1);
                    int _y2 = (int)(dy*width2);
                    int _x1 = (int)(dx*width1*cosTilt);
                    int _x2 = (int)(dx*width2*cosTilt);
                    // Corners lie on either side of each endpoint, perpendicular to the segment,
                    // and are pushed about half a width past the endpoint along it, so consecutive
                    // segments overlap at joints.
                    int x1 = screenA.x - _y1 - _x1/2, y1 = screenA.y + _x1 - _y1/2;
                    int x2 = screenB.x - _y2 + _x2/2, y2 = screenB.y + _x2 + _y2/2;
                    int x3 = screenB.x + _y2 + _x2/2, y3 = screenB.y - _x2 + _y2/2;
                    int x4 = screenA.x + _y1 - _x1/2, y4 = screenA.y - _x1 - _y1/2;
                    // Segment quad as two triangles
                    g.fillTriangle(x1, y1, x2, y2, x3, y3);
                    g.fillTriangle(x3, y3, x4, y4, x1, y1);
                    return true;
                }
            }
        }
        return false;
    }

    //---------------------------------------------------------------

    private boolean drawPolygon(Graphics g, GeoPoint[] poly, boolean fill) {

        // ensure that polyPoints array accept all points
        int count = poly.length;
        // polyPoints and both Vec3 buffers are grown together to count+10 entries, keeping the old
        // Pointers and allocating new ones.
        if((count+10) > this.polyPoints.length) {
            int capacity = this.polyPoints.length;
            Pointer[] tmp = this.polyPoints;
            this.polyPoints = new Pointer[count + 10];

            // Copy old array
            System.arraycopy(tmp, 0, this.polyPoints, 0, capacity);

            // Fill in new values
            for(int i=capacity, l = this.polyPoints.length; i<l; i++){
                this.polyPoints[i] = new Pointer();
            }

            // new 3D array
            this.clipBuf = new Vec3[this.polyPoints.length];
            this.clipOut = new Vec3[this.polyPoints.length];
            for(int i=0, l = this.polyPoints.length; i<l; i++) {
                this.clipBuf[i] = new Vec3();
                this.clipOut[i] = new Vec3();
            }
        }

        int k = 0;		// clip buffer index
        boolean clipMode = false; // false = no clipping point found
        boolean notClosed = !poly[0].equals(poly[count-1]);
        int len = notClosed ? count+1 : count;	// some polygons are 'closed', some are not..

        // clip-loop through polygon data
        for(int i=0; i<len ;i++){
            // Walks the outline once, appending every point in front of the near plane and a
            // crossing point wherever an edge passes through it; runs of points behind the plane
            // are skipped. For an unclosed outline, the extra index count wraps to point 0, whose
            // predecessor is poly[count-1].
            int n = i;
            if (i == count) n = 0;	// first point wasn't closed
            toCamera(poly[n], camA);
            // point in front of the near clip plane
            if (camA.y >= nearClip) {
                // Re-entering the front: clipNear moves camB, the point behind, onto the plane,
                // which gives the crossing.
                if (clipMode) {
                    toCamera(poly[i-1], camB);		 // last camera position
                    clipNear(camA, camB);				// clip the segment against the near plane
                    clipBuf[k].copyFrom(camB);			// insert clip point into clip buffer
                    k++;
                    clipMode = false;
                }
                // insert point into clip buffer
                clipBuf[k].copyFrom(camA);
                k++;
            } else if (!clipMode){
                // Leaving the front: here camA is the point behind, so clipNear moves it onto the
                // plane. An outline starting behind records no exit point; its crossing is added
                // when it re-enters.
                if(k>0){	// only if this isn't the first point
                    toCamera(poly[i-1], camB);		 // last camera position
                    clipNear(camA, camB);				// clip the segment against the near plane
                    clipBuf[k].copyFrom(camA);	// insert clip point into clip buffer
                    k++;
                }
                clipMode = true;
            }
        }

        if (k == 0){ // all points out of clip
            return false;
        }

        // Project clipped points into clip output buffer
        for(int i=0; i<k; i++) {
            // Depth is positive here, since every buffered point has y at or beyond nearClip.
            perspective(clipBuf[i], clipOut[i]);
        }

        // Clip against the screen edges
        k = clipper.clip(clipOut, k, aspect, clipBuf);
        if (k == 0){ // all points out of clip
            return false;
        }

        // Copy points to 2D buffer
        for(int i=0; i<k; i++) {
            Pointer p = this.polyPoints[i];
            toScreen(clipBuf[i], p);
            // lastX holds the previous index and lastY the next; the two lines after the loop
            // close the ring, so for k = 3 point 0 links back to 2 and point 2 forward to 0.
            p.lastX = i-1;	// linked list
            p.lastY = i+1;
        }

        this.polyPoints[0].lastX = k-1;
        this.polyPoints[k-1].lastY = 0;

        // draw the polygon
        fillPolygon(g, k);

        // All good
        return true;
    }

    //---------------------------------------------------------------

    public Pointer project(Vec3 v) {
        // Make sure point is not behind camera
        if (v.y > this.nearClip) {
            // No edge clipping: a point ahead of the camera goes straight to the screen through
            // toScreenRect, and the shared screenResult is returned; at or behind nearClip the
            // result is null.
            this.perspective(v, this.clipA);
            this.toScreenRect(this.clipA, this.screenResult);

            return this.screenResult;
        } else {
            return null;
        }
    }

    //---------------------------------------------------------------

    private Pointer projectPoint(GeoPoint gp) {
        // Uses camA as scratch, overwriting its previous contents.
        this.toCamera(gp, this.camA);
        return project(this.camA);
    }

    //---------------------------------------------------------------

    private void drawItems(Graphics g, Vector items) {
        // Draws in list order, which buildDrawList set by depth, so later markers paint over
        // earlier ones.
        int size = items.size();

        for (int i=0 ; i<size ; i++) {
            ((RouteMarker) items.elementAt(i)).draw(g, this);
        }
    }

    //---------------------------------------------------------------

    private void updateCamera() {
        // sinHeading receives the cosine and cosHeading the sine of the heading, so the ground
        // direction is (cos h, sin h) in (scaled longitude, latitude), matching the forward
        // offsets in findTiles. The local cosTilt hides the field of the same name.
        float sinHeading = NavigationUtils.cosine(this.headingRad);
        float cosHeading = NavigationUtils.sine(this.headingRad);
        float cosTilt = NavigationUtils.cosine(this.tilt);

        // Distance to origin
        float orgDist = NavigationUtils.tangent(1.57075f - (this.tiltOffset + this.tilt));

        // Position camera
        cameraPos.z = this.unitScale * NavigationUtils.sine(this.tilt);
        cameraPos.x = this.groundOriginX - cameraPos.z * orgDist * sinHeading;
        cameraPos.y = this.groundOriginY - cameraPos.z * orgDist * cosHeading;

        // Point on the ground the camera looks at
        viewTarget.x = cameraPos.x + this.unitScale * cosTilt * sinHeading;
        viewTarget.y = cameraPos.y + this.unitScale * cosTilt * cosHeading;
        viewTarget.z = 0;

        // Calculate view direction
        viewDir.x = sinHeading;
        viewDir.y = cosHeading;
        viewDir.z = cosTilt;

        // Calculate view right
        viewRight.x = viewTarget.x - this.cameraPos.x;
        viewRight.y = viewTarget.y - this.cameraPos.y;
        viewRight.z = viewTarget.z - this.cameraPos.z;
        viewRight.normalize();

        // Calculate view up
        cross(this.viewDir, this.viewRight, this.viewUp);
        viewUp.normalize();

        // Calculate view normal
        cross(this.viewRight, this.viewUp, this.viewNormal);
    }

    //---------------------------------------------------------------

    private void toCamera(GeoPoint gp, Vec3 cp) {
        // Translates a ground point (z = 0) by the camera position and projects it onto the basis:
        // cp.y is depth along the view, and cp.x and cp.z become the horizontal and vertical
        // screen axes after perspective.
        float x = gp.longitude * this.lonScale;
        float y = gp.latitude;
        float z = 0;

        x -= this.cameraPos.x;
        y -= this.cameraPos.y;
        z -= this.cameraPos.z;

        cp.x = (x * this.viewUp.x) + (y * this.viewUp.y) + (z * this.viewUp.z);
        cp.y = (x * this.viewRight.x) + (y * this.viewRight.y) + (z * this.viewRight.z);
        cp.z = (x * this.viewNormal.x) + (y * this.viewNormal.y) + (z * this.viewNormal.z);
    }

    //---------------------------------------------------------------

    private boolean clipNear(Vec3 a, Vec3 b) {
        // Returns false only when both ends are at or behind nearClip. A straddling segment has
        // its rear end moved onto the plane by linear interpolation; a.y −1 and b.y 3 give scale ≈
        // 0.25, so a moves a quarter of the way to b. Segments fully in front are left unchanged.
        if ((a.y <= this.nearClip) && (b.y <= this.nearClip)) {
            return false;
        } else if (((a.y < this.nearClip) && (b.y > this.nearClip)) ||
                   ((a.y > this.nearClip) && (b.y < this.nearClip)))
        {
            float scale = (this.nearClip - a.y) / (b.y - a.y);

            if (a.y < this.nearClip) {
                a.x += scale * (b.x - a.x);
                a.z += scale * (b.z - a.z);
                a.y = this.nearClip;
            } else {
                b.x = a.x + scale * (b.x - a.x);
                b.z = a.z + scale * (b.z - a.z);
                b.y = this.nearClip;
            }
        }

        return true;
    }

    //---------------------------------------------------------------

    private void perspective(Vec3 a, Vec3 b) {
        // Divides x and z by depth and multiplies by zoom, keeping depth; zoom 1.15 maps (2, 4, 1)
        // to (0.575, 4, 0.2875). Callers keep depth positive.
        float s = this.zoom / a.y;
        b.x = s * a.x;
        b.y = a.y;
        b.z = s * a.z;
    }

    //---------------------------------------------------------------

    private boolean clipFrustum(Vec3 a, Vec3 b) {
        // Clips x to ±aspect and z to ±1, moving whichever end lies outside onto the edge by
        // interpolation, and returns false when both ends lie beyond the same edge. a and b are
        // changed in place.
        float x = this.aspect;

        // Test left/right
        if ((a.x >= x) && (b.x >= x)) {
            return false;
        } else if ((a.x <= -x) && (b.x <= -x)) {
            return false;
        } else if (((a.x > x) && (b.x < x)) || ((a.x < x) && (b.x > x))) {
            float scale = (x - a.x) / (b.x - a.x);

            if (a.x < x) {
                b.z = a.z + scale * (b.z - a.z);
                b.x = x;
            } else {
                a.z += scale * (b.z - a.z);
                a.x = x;
            }
        }

        if ((a.x < -x) && (b.x > -x) || (a.x > -x) && (b.x < -x)) {
            float scale = (-x - a.x) / (b.x - a.x);

            if (a.x > -x) {
                b.z = a.z + scale * (b.z - a.z);
                b.x = -x;
            } else {
                a.z += scale * (b.z - a.z);
                a.x = -x;
            }
        }

        // Test top/bottom
        if ((a.z >= 1) && (b.z >= 1)) {
            return false;
        } else if ((a.z <= -1) && (b.z <= -1)) {
            return false;
        } else if (((a.z > 1) && (b.z < 1)) ||
                   ((a.z < 1) && (b.z > 1))) {
            float scale = (1 - a.z) / (b.z - a.z);

            if (a.z < 1) {
                b.x = a.x + scale * (b.x - a.x);
                b.z = 1;
            } else {
                a.x += scale * (b.x - a.x);
                a.z = 1;
            }
        }

        if ((a.z < -1) && (b.z > -1) || (a.z > -1) && (b.z < -1)) {
            float scale = ((-1) - a.z) / (b.z - a.z);

            if (a.z > -1) {
                b.x = a.x + scale * (b.x - a.x);
                b.z = -1;
            } else {
                a.x += scale * (b.x - a.x);
                a.z = -1;
            }
        }

        // We got here, everything inside screen clip
        return true;
    }

    //---------------------------------------------------------------

    private void toScreen(Vec3 a, Pointer b) {
        // halfHeight scales both axes, so pixels stay square, and x is mirrored: x = aspect maps
        // to column 0, −aspect to width, z = 1 to row 0 and −1 to height.
        b.x = (int)(this.halfWidth - this.halfHeight * a.x);
        b.y = (int)(this.halfHeight - this.halfHeight * a.z);
    }

    //---------------------------------------------------------------

    private void toScreenRect(Vec3 a, Pointer b) {
        // Same mapping as toScreen, but the values pass through setX and setY together with the
        // viewport width and height, after reset.
        b.reset();

        int val = (int)(this.halfWidth - this.halfHeight * a.x);
        b.setX(val, this.width);
        val = (int)(this.halfHeight - this.halfHeight * a.z);
        b.setY(val, this.height);
    }

    //---------------------------------------------------------------

    private void cross(Vec3 a, Vec3 b, Vec3 c) {
        // c must be a different object from a and b, because c.x is written before the lines for
        // c.y and c.z read a.x and b.x.
        c.x = (a.y*b.z) - (a.z*b.y);
        c.y = (a.z*b.x) - (a.x*b.z);
        c.z = (a.x*b.y) - (a.y*b.x);
    }

    //---------------------------------------------------------------

    public void drawPolygon(Graphics g, float[] points, int count) {
        // points holds count latitude/longitude pairs in GeoPoint units, as RoutePath builds them.
        GeoPoint[] poly = new GeoPoint[count];
        // Allocates count new GeoPoints per call, truncating each coordinate; the visibility
        // result is discarded.
        for (int i = 0; i < count; i++) {
            poly[i] = new GeoPoint((int)points[2*i], (int)points[2*i+1]);
        }
        drawPolygon(g, poly, true);
    }
}
