/*
 * Renders a map rotated by the heading into an offscreen image, then retouches its pixels before
 * copying them to the screen. drawMap takes position, bearing and speed from a CompassBar and
 * derives the scale factors. projectToScreen then places map polygons, the route, POIs, turns and
 * a position marker, and screenToWorld runs the same mapping backwards to find the world box to
 * request. Scratch ScreenPoints and the growable polyPoints array are shared by the drawing
 * methods and reused every frame. initialize must run before paintMap, since it sets the view size
 * and allocates the image and pixel array that drawBuffer rewrites.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.map.MapAreaData;
import se.pridatra.lp.map.MapPolygon;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnSegment;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.FixedMath;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.ScreenPoint;

public class MapView
{
    public int posX = 0;    // Position on display of map portion
    public int posY = 0;
    public int width = 0;   // Size of map portion
    public int height = 0;

    /**
     * Set by initialize to the middle column and to horizonPercent of the height, e.g. 240 by 200
     * gives (120, 140). The viewed position projects to this point and the marker is drawn here.
     */
    private int centerX = 0;  // Position on display of map portion center (current location)
    private int centerY = 0;
    private int horizonPercent = 70; // vertical position of map center

    private int viewLon = 0;
    private int viewLat = 0;
    private int heading = 0;
    private int cosHeading = 0;
    private int sinHeading = 1;
    /**
     * Switched by toggleCompact; when set, drawMap uses zoom 15 and drawPositionMarker a smaller
     * arrow.
     */
    public boolean compactMode = false;

    private int zoomLevel = 70;
    /**
     * Recomputed on every drawMap; projectToScreen multiplies a world-coordinate difference by
     * these and divides by 10,000,000 to get pixels.
     */
    private int scaleY = 0;     // Scaling in y-direction for transformation (north-south)
    private int scaleX = 0;     // Scaling in x-direction for transformation (east-west)

    private ScreenPoint cornerA = new ScreenPoint();    // Temporary points to prevent memory
    private ScreenPoint cornerB = new ScreenPoint();    // allocations while drawing the map.
    private ScreenPoint cornerC = new ScreenPoint();
    private ScreenPoint cornerD = new ScreenPoint();
    private GeoPoint tmpWorldCorner = new GeoPoint();   // Used while determining requested bounding box

    /**
     * drawMapArea grows this to fit the largest hatched polygon so far and keeps earlier
     * instances. fillPolygon reads a ring from its front, with prevX as each point's previous
     * index and prevY as its next.
     */
    public ScreenPoint[] polyPoints = new ScreenPoint[]{ new ScreenPoint() };
    /**
     * Both start null and are allocated by initialize, so paintMap fails until initialize has run;
     * pixelBuffer holds exactly width*height ARGB values for drawBuffer.
     */
    private int[] pixelBuffer = null;
    private Image buffer = null;

    private Vector drawnItems = null;

    public MapView()
    {
    }

    /**
     * A second call with a new size replaces both buffers and keeps the pixel array matched to the
     * image for getRGB. centerY follows horizonPercent, e.g. h 200 gives 200*70/100 = 140, below
     * the middle.
     */
    public void initialize(int x, int y, int w, int h)
    {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        centerX = w / 2;
        centerY = (h * horizonPercent) / 100;
        
        // Allocate buffers (if already allocated, they will be automatically
        // release by the GC, and a new allocated instead)
        buffer = Image.createImage(w, h);
        pixelBuffer = new int[w*h];
    }

    /**
     * The order matters: drawMap renders into the offscreen image through that image's own
     * Graphics, then drawBuffer reads it back, retouches the pixels and draws them at posX, posY
     * on g.
     */
    public final void paintMap(Graphics g, CompassBar arrow)
    {
        drawMap( buffer.getGraphics(), arrow );
        drawBuffer( buffer, g, posX, posY );
    }

    /**
     * Layers are painted as background, map areas, route, camera and route POIs, waypoint names,
     * turn markers, position marker and end flag, so each later layer covers earlier ones. The
     * view fields and scales are set first because screenToWorld and projectToScreen depend on
     * them.
     */
    protected void drawMap(Graphics g, CompassBar arrow)
    {
        RouteNavigator navi = Lightpilot.navigator;
        Route route = navi.getRoute();

        // Get some variables from the Arrow.
        g.setColor(Skin.colors[67]);
        g.fillRect(0, 0, width, height);
        // A negative bearing is shifted up by 360 before the rotation factors are taken, e.g. -90
        // becomes 270.
        heading = arrow.bearing;
        if (heading < 0)
        {
            heading += 360;
        }
        // viewLon holds the latitude, as projectToScreen takes the latitude as its first (lon) parameter.
        viewLon = arrow.latitude;
        viewLat = arrow.longitude;
        // The sine goes into cosHeading and the cosine into sinHeading; projectToScreen and
        // screenToWorld both read them with this pairing, so the two mappings stay inverse to each
        // other.
        cosHeading = NavigationUtils.sinDegrees(heading);
        sinHeading = NavigationUtils.cosDegrees(heading);

        if (compactMode)
        {
            zoomLevel = 15;
        }
        else
        {
            // Zoom level from the arrow's speed, kept between 28 and 60
            zoomLevel = Math.min(60, Math.max(28, 70 - arrow.speed/30));
        }

        // Zoom comes from arrow.speed: speed 0 gives min(60, 70) = 60, speed 900 gives 40, and
        // speed 1260 or more gives 28. At zoom 60, scaleX is 60 * 1500 * 70 = 6,300,000, which
        // still fits in an int.
        scaleX = (zoomLevel * 1500) * 70;
        // Longitude differences are scaled by the cosine of viewLon, which holds the latitude, and
        // the helper's result is read as a fraction of 127. E.g. zoom 60 with a value of 64 gives
        // 6,300,000 * 64 / 127 = 3,174,803; the product stays within int range.
        scaleY = (scaleX * NavigationUtils.cosScaledDegrees(viewLon)) / 127;

        // Calculate requested area, by converting the four screen corners back to world coordinates
        BoundingBox wantedArea = new BoundingBox();
        // Because the view is rotated, the screen corners map to a tilted quadrilateral in world
        // coordinates; the box grown around all four covers it and later prefilters POIs before
        // projection.
        screenToWorld( 0, 0, tmpWorldCorner );
        wantedArea.includePoint( tmpWorldCorner );
        screenToWorld( width, 0, tmpWorldCorner );
        wantedArea.includePoint( tmpWorldCorner );
        screenToWorld( 0, height, tmpWorldCorner );
        wantedArea.includePoint( tmpWorldCorner );
        screenToWorld( width, height, tmpWorldCorner );
        wantedArea.includePoint( tmpWorldCorner );

        //===============================================
        // Draw all areas
        //===============================================
        MapAreaData[] maps = navi.collectMaps( arrow, wantedArea );
        // The scan stops at the first null, leaving count as the number of maps, so the array from
        // collectMaps must hold a null after its last map or indexing runs past its end.
        int count = 0;
        for ( count = 0; maps[count] != null; count++ )
        {
            MapAreaData map = maps[count];
            map.decode();

            // Transform the four bounding box corners to test for visibility
            BoundingBox bbox = map.bounds;
            projectToScreen( bbox.minX, bbox.minY, cornerA ); //0
            projectToScreen( bbox.minX, bbox.maxY, cornerB ); //1
            projectToScreen( bbox.maxX, bbox.maxY, cornerC ); //2
            projectToScreen( bbox.maxX, bbox.minY, cornerD ); //3
            // The flags come from ScreenPoint.setX and setY. A bit set in all four corners' flags
            // marks the whole box as off screen, so its slot is nulled and the drawing loop skips
            // it. Every map is decoded before this test, including the ones dropped.
            if ( (cornerA.flags & cornerB.flags & cornerC.flags & cornerD.flags) != 0 )
            {
                maps[count] = null;
            }
        }
        // Time for drawing
        for ( int i = 0; i < count; i++ )
        {
            MapAreaData map = maps[i];
            if (map != null)
            {
                drawMapArea(g, map);
            }
        }

        //===============================================
        // Draw route
        //===============================================
        drawRoute(g, route, navi.getNodeIndex());

        //===============================================
        // Draw all POIs
        //===============================================
        drawnItems = new Vector();

        // Draw speed cameras first
        if (RouteNavigator.cameraPois != null)
        {
            // Cameras are drawn before route POIs so the latter end up on top; the group bounds
            // test skips the whole list when it is nowhere near the view.
            PoiGroup cameraList = RouteNavigator.cameraPois;
            BoundingBox pointIndex = cameraList.getBounds();
            if (pointIndex.overlaps( wantedArea ))
            {
                for (int i = 0; i < cameraList.size(); i++)
                {
                    RouteItem place = cameraList.getItem(i);
                    // containsPoint against the axis-aligned box is a cheap prefilter; isVisible
                    // then checks the projected point against the real screen, which the box
                    // exceeds.
                    if ( wantedArea.containsPoint(place.location) )
                    {
                        worldToScreen( place.location, cornerA );
                        if (cornerA.isVisible())
                        {
                            drawnItems.addElement(place);
                            place.paint(g, cornerA.x, cornerA.y, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        }

        if (route.cache != null)
        {
            PoiGroup poiList = route.cache;
            BoundingBox pointIndex = poiList.getBounds();
            if (pointIndex.overlaps( wantedArea ))
            {
                // First pass - draw all "regular" POIs
                Vector waypoints = null;
                for (int i = 0; i < poiList.size(); i++)
                {
                    RouteItem place = poiList.getItem(i);
                    if ( wantedArea.containsPoint(place.location) )
                    {
                        worldToScreen( place.location, cornerA );
                        if (cornerA.isVisible())
                        {
                            drawnItems.addElement(place);

                            // Category 370 items enter drawnItems but are held back for the second
                            // pass, where their names are drawn instead of an icon; the holding
                            // list is created only when the first one appears.
                            if ( place instanceof Poi && ((Poi)place).categoryId == 370 )
                            {
                                if (waypoints == null)
                                {
                                    waypoints = new Vector(5);
                                }
                                waypoints.addElement(place);
                            }
                            else
                            {
                                place.paint(g, cornerA.x, cornerA.y, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    }
                }

                // Second pass - draw waypoints. Do it now, so they will not be drawn
                // over by other POIs
                if (waypoints != null)
                {
                    for (int i = 0; i < waypoints.size(); i++)
                    {
                        Poi place = (Poi)waypoints.elementAt(i);
                        // Projected again because later POIs overwrote cornerA in the first pass.
                        worldToScreen( place.location, cornerA );
                        ListScreen.titleStyle.drawOutlinedText( g, place.getName(), true, cornerA.x, cornerA.y, 0x4F, 0x4E );
                    }
                }
            }
        }

        //===============================================
        // Draw turns
        //===============================================
        int state = navi.getState();
        boolean isNavigating = (state == 4) || (state == 3) || (state == 2);
        if (isNavigating)
        {
            int turnCount = route.getTurnCount();
            int startIndex = navi.getCurrentIndex();
            // Walks backwards from turnCount-2 to the current index so nearer turns are painted
            // over farther ones. E.g. 6 turns and index 2 draw turns 4, 3 and 2; index turnCount-1
            // is skipped, and an index above turnCount-2 draws none.
            for (int i = turnCount - 2; i >= startIndex; i--)
            {
                worldToScreen( route.getTurn( i ), cornerA );
                if (cornerA.isVisible())
                {
                    TurnSegment.drawWaypoint(g, cornerA);
                }
            }
        }

        //===============================================
        // Draw position marker
        //===============================================
        drawPositionMarker( g, centerX, centerY );

        if (isNavigating || (state == 5))
        {
            GeoPoint turn = navi.getRoute().getLastTurn();
            worldToScreen( turn, cornerA );
            if (cornerA.isVisible())
            {
                TurnSegment.drawFlag(g, cornerA);
            }
        }
    }

    /**
     * Draws an upward arrow: tip height pixels above (x, y), base corners width pixels below and
     * to each side, and a notch at y + width/2. Each half is filled in its own skin color and then
     * outlined. At (120, 140) full size this gives tip (120, 127), base (113, 147) and (127, 147),
     * and notch (120, 143).
     */
    private void drawPositionMarker(Graphics g, int x, int y)
    {
        int width = 7;
        int height = 13;
        if (compactMode)
        {
            width = 4;
            height = 9;
        }

        int top = y - height;
        int left = x - width;
        int bottom = y + width;
        int middle = y + width/2;
        int right = x + width;

        g.setColor( Skin.colors[73] );
        g.fillTriangle( x, top, right, bottom, x, middle );
        g.setColor( Skin.colors[72] );
        g.fillTriangle( x, top, x, middle, left, bottom );

        g.setColor( Skin.colors[74] );
        g.drawLine( x, top, right, bottom );
        g.drawLine( right, bottom, x, middle );
        g.drawLine( x, middle, left, bottom );
        g.drawLine( left, bottom, x, top );
    }

    //=======================================================================
    // Conversion of coordinates
    //=======================================================================
    private void worldToScreen(GeoPoint point, ScreenPoint out)
    {
        // Latitude goes into the lon parameter and longitude into lat, matching how drawMap fills
        // viewLon and viewLat.
        projectToScreen( point.latitude, point.longitude, out );
    }

    /**
     * Offsets from the view point are multiplied in long arithmetic, because e.g. 1,000 units
     * times 6,300,000 exceeds int range. They are then divided by 10,000,000: 1,000 * 6,300,000 /
     * 10,000,000 = 630 pixels. The lon offset is taken view minus point, reversing its sign. The
     * pair is then rotated with the heading factors, divided by 127 and moved to the screen
     * center.
     */
    private void projectToScreen(int lon, int lat, ScreenPoint out)
    {
        int posY = (int)(((long)(lat - viewLat) * (long)scaleY) / 10000000L);
        int posX = (int)(((long)(viewLon - lon) * (long)scaleX) / 10000000L);
        int rotatedX = (posY*cosHeading + posX*sinHeading)/127 + centerX;
        int rotatedY = (posX*cosHeading - posY*sinHeading)/127 + centerY;
        // The flags read by the culling and visibility tests come from reset, setX and setY, which
        // also receive the view size.
        out.reset();
        out.setX( rotatedX, width );
        out.setY( rotatedY, height );
    }

    /**
     * Removes the screen center and mixes the offsets with the heading factors in the pattern that
     * undoes projectToScreen's rotation. It then divides by 127 and turns pixels back into world
     * units with 10,000,000 over the scale. scaleX and scaleY must be nonzero, so drawMap sets
     * them before calling this.
     */
    private void screenToWorld(int x, int y, GeoPoint out)
    {
        x -= centerX;
        y -= centerY;
        int centerOffsetX = (x*cosHeading - y*sinHeading) / 127;
        int centerOffsetY = (y*cosHeading + x*sinHeading) / 127;
        out.latitude = viewLon - (int)(10000000L * centerOffsetY / scaleX);
        out.longitude = viewLat + (int)(10000000L * centerOffsetX / scaleY);
    }

    /**
     * Hatched polygons are projected into polyPoints, reduced, linked into a ring and filled by
     * fillPolygon; other polygons are stroked segment by segment with drawThickLine. Fill color
     * index 66 and line colors 75, 76 and 77 are the ones drawBuffer later looks for.
     */
    private void drawMapArea(Graphics g, MapAreaData map)
    {
        for (int j = 0, count = map.count; j < count; j++)
        {
            MapPolygon polygon = map.areas[j];
            GeoPoint[] locations = polygon.points;
            int nodes = locations.length;
            if (polygon.hatched)
            {
                // Transform all corner points to screen position
                // Filled areas might contain crossing lines, so some kind of test need to
                // be done to prevent unwanted side effects.
                if (nodes > polyPoints.length)
                {
                    // Existing ScreenPoint instances are copied over, and new ones are created
                    // only for the extra slots.
                    int oldLength = polyPoints.length;
                    ScreenPoint[] old = polyPoints;
                    polyPoints = new ScreenPoint[nodes];
                    System.arraycopy( old, 0, polyPoints, 0, oldLength );
                    for (int i = oldLength; i < nodes; i++)
                    {
                        polyPoints[i] = new ScreenPoint();
                    }
                }

                byte lastClipCode = 0;
                worldToScreen( locations[0], polyPoints[0] );
                lastClipCode = polyPoints[0].flags;

                    // Index of the last point stored in polyPoints[]
                    int pointCount = 0;
                    boolean newSegment = true;

                    for (int i = 1; i < locations.length; i++)
                    {
                        worldToScreen( locations[i], cornerA ); // cornerA contains new point
                        // A point overwrites the current slot only when it shares the previous
                        // point's nonzero flags; an on-screen point with flags 0 opens a slot
                        // every time. newSegment lets one more slot open after each change, so a
                        // run of same-flag points keeps its first point plus one slot that ends up
                        // holding the run's last.
                        boolean stateMustChange = !((lastClipCode == cornerA.flags) && (cornerA.flags != 0));
                        boolean newPolygon = stateMustChange || (newSegment && !cornerA.equals(polyPoints[pointCount]));
                        if (newPolygon)
                        {
                            pointCount++;
                            // Previous and next indices for fillPolygon; slot 0's links and the
                            // last slot's next are fixed after the loop to close the ring.
                            polyPoints[pointCount].prevY = pointCount + 1;
                            polyPoints[pointCount].prevX = pointCount - 1;
                            newSegment = stateMustChange;
                        }

                        polyPoints[pointCount].x = cornerA.x;
                        polyPoints[pointCount].y = cornerA.y;
                        lastClipCode = cornerA.flags;
                    }

                    int color = 0;
                    if (pointCount > 1)
                    {
                        // Maps the style to a Skin color index; unlisted styles use index 0. This
                        // happens only with at least three stored slots, i.e. pointCount of 2 or
                        // more.
                        switch (polygon.style)
                    {
                        case 0x05:
                            color = 68;
                            break;
                        case 0x07:
                            color = 70;
                            break;
                        case 0x03:
                            color = 69;
                            break;
                        case 0x0A:
                            color = 66;
                            break;
                        default:
                            color = 0;
                            break;
                    }
                    g.setColor( Skin.colors[color] );

                    ScreenPoint a = polyPoints[0];
                    ScreenPoint z = polyPoints[pointCount];
                    // A ring whose last point repeats the first drops the duplicate, e.g. slots
                    // 0..4 with slot 4 equal to slot 0 leave slots 0..3.
                    if ( a.equals( z ) )
                    {
                        pointCount--;
                    }
                    // Closes the ring: slot 0's previous is the last slot and its next is 1, and
                    // the last slot's next is 0. pointCount is the last index, so one more is
                    // passed as the count.
                    a.prevX = pointCount;
                    a.prevY = 1;
                    polyPoints[pointCount].prevY = 0;

                    fillPolygon( g, pointCount + 1 );
                    } //end if (pointCount > 1 )
            }
            else
            { // Line
                // Style is resolved at the first segment whose ends differ, so a line with no
                // drawable segment sets no color. The low nibble picks color and width factor, and
                // the high nibble matters only for value 2. Width follows zoom: factor 11 at zoom
                // 60 gives 60*11*70/10000 = 4, and factor 7 at zoom 28 gives 1, a plain line.
                int strokeWidth = 0;
                worldToScreen( locations[0], cornerA );  // cornerA holds the first point
                boolean needSetting = true;
                for ( int i = 1; i < locations.length; i++ )
                {
                    worldToScreen( locations[i], cornerB );  // cornerB holds the next point
                    if ( cornerA.differsFrom( cornerB ) )
                    {
                        if (needSetting)
                        {
                            int styleType = polygon.style & 0xF0;
                            int styleValue = polygon.style & 0x0F;

                            int kind = 0;
                            int color;

                            if (styleValue == 0x01)
                            {
                                color = 77;
                                strokeWidth = zoomLevel * 11 * 70 / 10000;
                            }
                            else if (styleValue == 0x02)
                            {
                                if (styleType == 0x10)
                                {
                                    color = 76;
                                }
                                else if (styleType == 0x20)
                                {
                                    color = 76;
                                }
                                else if (styleType == 0x30)
                                {
                                    color = 76;
                                }
                                else
                                {
                                    color = 75;
                                }
                                strokeWidth = zoomLevel * 9 * 70 / 10000;
                            }
                            else if (styleValue == 0x09)
                            {
                                color = 75;
                                strokeWidth = zoomLevel * 9 * 70 / 10000;
                            }
                            else if (styleValue == 0x04)
                            {
                                color = 75;
                                strokeWidth = zoomLevel * 7 * 70 / 10000;
                            }
                            else
                            {
                                color = 75;
                                strokeWidth = zoomLevel * 8 * 70 / 10000;
                            }
                            g.setColor( Skin.colors[color] );
                            needSetting = false;
                        }
                        drawThickLine( g, strokeWidth, cornerA, cornerB );
                    }
                    // The two scratch points trade instances, so the end just projected becomes
                    // the next segment's start without projecting it again.
                    ScreenPoint tmp = cornerA;
                    cornerA = cornerB;
                    cornerB = tmp;
                }
            }
        }
    }


    /**
     * Strokes the route 2 pixels wide from node index forward, then from index back to node 0.
     * Each walk stops after the first segment whose far end is more than 400 pixels from the
     * center both horizontally and vertically. E.g. with center (120, 140), (600, 700) is 480 and
     * 560 away and stops it, while (600, 150) does not. If index is at the last node or beyond,
     * the forward walk draws nothing.
     */
    private void drawRoute(Graphics g, Route route, int index)
    {
        g.setColor( Skin.colors[71] );
        int strokeWidth = 2;
        for (int i = index; i < route.getNodeCount() - 1; i++)
        {
            worldToScreen( route.getNode(i), cornerA );
            worldToScreen( route.getNode(i+1), cornerB );
            if (cornerA.differsFrom(cornerB))
            {
                drawThickLine( g, strokeWidth, cornerA, cornerB );
            }
            // Check if route is still relevant
            int x, y;
            if (cornerB.x < centerX)
            {
                x = centerX - cornerB.x;
            }
            else
            {
                x = cornerB.x - centerX;
            }
            if (cornerB.y < centerY)
            {
                y = centerY - cornerB.y;
            }
            else
            {
                y = cornerB.y - centerY;
            }
            if ((x > 400) && (y > 400))
            {
                break;
            }
        }

        for (int i = index; i > 0; i--)
        {
            worldToScreen( route.getNode(i), cornerA );
            worldToScreen( route.getNode(i-1), cornerB );
            if (cornerA.differsFrom(cornerB))
            {
                drawThickLine( g, strokeWidth, cornerA, cornerB );
            }
            // Check if route is still relevant
            int x, y;
            if (cornerB.x < centerX)
            {
                x = centerX - cornerB.x;
            }
            else
            {
                x = cornerB.x - centerX;
            }
            if (cornerB.y < centerY)
            {
                y = centerY - cornerB.y;
            }
            else
            {
                y = cornerB.y - centerY;
            }
            if ((x > 400) && (y > 400))
            {
                break;
            }
        }
    }

    /**
     * A zero cross product counts as clockwise, so a point in line with its neighbours is marked
     * visible.
     */
    private boolean isClockwise(ScreenPoint a, ScreenPoint b, ScreenPoint c)
    {
        return crossProduct( a, b, c ) <= 0;
    }

    /**
     * Twice the signed area of triangle a-b-c. E.g. a (0,0), b (1,0), c (0,1) gives 0*(1-0) +
     * 1*(0-1) + 0*(0-0) = -1.
     */
    private int crossProduct(ScreenPoint a, ScreenPoint b, ScreenPoint c)
    {
        return (a.x*(c.y-b.y)+b.x*(a.y-c.y)+c.x*(b.y-a.y));
    }


    // ===============================================================
    // Fill algorithm module (ear clipping).
    // ===============================================================

    public void fillPolygon(Graphics g, int pointCount)
    {
        int startIndex = 0;
        int invisibleCount = 0;

        // Initialize order and visibility for input points
        ScreenPoint point;
        for (int i = 0; i < pointCount; i++)
        {
            point = polyPoints[i];
            if ( isClockwise( polyPoints[ point.prevX ], point, polyPoints[ point.prevY ] ) )
            {
                point.visible = true;
            }
            else
            {
                point.visible = false;
                invisibleCount++;
            }
        }

        // Loop until last visible triangle is found
        for (int looper = 0, looplen = pointCount - 2; looper < looplen; looper++)
        {
            int index = startIndex;

            for (int looper2 = 0, looplen2 = pointCount; looper2 < looplen2; looper2++)
            {
                point = polyPoints[index];    // Point (0) (current)
                if (!point.visible)
                {
                    index = point.prevY;
                    continue;
                }

                // With no invisible points every visible corner is an ear, so the containment test
                // is skipped.
                boolean simpleEar = (invisibleCount == 0);
                if (!simpleEar)
                {
                    ScreenPoint o = polyPoints[ point.prevX ];     // Point (-1)
                    ScreenPoint a = polyPoints[ point.prevY ];     // Point (1)

                    // Check no invisible points lies in the ear "o-p-a"
                    simpleEar = true;
                    ScreenPoint n = polyPoints[ a.prevY ];     // Point (2)

                    // Visits the other points from the one after a round to o. An invisible point
                    // blocks the ear only when all three cross products share a strict sign, so a
                    // point on an edge does not block it.
                    while (n != o)
                    {
                        if ( !n.visible )
                        {
                            int n1 = crossProduct( o, point, n );
                            int n2 = crossProduct( point, a, n );
                            int n3 = crossProduct( a, o, n );
                            if (n1 > 0)
                            {
                                if ((n2 > 0) && (n3 > 0))
                                {
                                    simpleEar = false;
                                    break;
                                }
                            }
                            else if ((n1 < 0) && (n2 < 0) && (n3 < 0))
                            {
                                simpleEar = false;
                                break;
                            }
                        }
                        n = polyPoints[ n.prevY ];
                    }
                }

                if (simpleEar)
                {
                    // Success! "Cut" the ear.
                    // Remove junction point from priority list by relinking
                    ScreenPoint o = polyPoints[ point.prevX ];
                    ScreenPoint a = polyPoints[ point.prevY ];
                    g.fillTriangle( o.x, o.y, point.x, point.y, a.x, a.y );
                    // If startIndex names the corner being cut, it moves to the next one so later
                    // passes begin on a point still in the ring.
                    if (startIndex == o.prevY)
                    {
                        startIndex = point.prevY;
                    }
                    o.prevY = point.prevY;
                    a.prevX = point.prevX;
                    // Only o and a gain new neighbours, so only their visibility and the invisible
                    // count are recomputed; the pass then ends with one ear cut.
                    pointCount--;

                    // Update visibility for the affected corners
                    if ( isClockwise( polyPoints[ o.prevX ], o, polyPoints[ o.prevY ] ) )
                    {
                        if (!o.visible)
                        {
                            invisibleCount--;
                        }
                        o.visible = true;
                    }
                    else
                    {
                        if (o.visible)
                        {
                            invisibleCount++;
                        }
                        o.visible = false;
                    }
                    if ( isClockwise( polyPoints[ a.prevX ], a, polyPoints[ a.prevY ] ) )
                    {
                        if (!a.visible)
                        {
                            invisibleCount--;
                        }
                        a.visible = true;
                    }
                    else
                    {
                        if (a.visible)
                        {
                            invisibleCount++;
                        }
                        a.visible = false;
                    }
                    break;
                }

                index = point.prevY;
            } // end middle looper

        } // end outer looper (break)
    }


    // Draws a line from (x1, y1) to (x2, y2) with a thickness of <strokeWidth>
    static final void drawThickLine(Graphics g, int strokeWidth, ScreenPoint start, ScreenPoint end)
    {
        int x1 = start.x;
        int y1 = start.y;
        int x2 = end.x;
        int y2 = end.y;

        if (strokeWidth < 2)
        {
            g.drawLine(x1, y1, x2, y2);
        }
        else if (strokeWidth == 2)
        {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
            g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        }
        else
        {
            int dx = x2 - x1;
            int dy = y2 - y1;
            if ((dx != 0) || (dy != 0)) 
            {
                long scale = FixedMath.sqrtPrecise(FixedMath.fromInt(4 * dx * dx + 4 * dy * dy));
                scale = FixedMath.divide(FixedMath.fromInt(strokeWidth), scale);
                int yShift = (int)FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(dy), scale));
                int xShift = (int)FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(dx), scale));
                int yShift0 = yShift / 2;
                int xShift0 = xShift / 2;
                int ax = x1 - yShift - xShift0;
                int ay = y1 + xShift - yShift0;
                int bx = x2 - yShift + xShift0;
                int by = y2 + xShift + yShift0;
                int cx = x2 + yShift + xShift0;
                int cy = y2 - xShift + yShift0;
                int dx0 = x1 + yShift - xShift0;
                int dy0 = y1 - xShift - yShift0;
                g.fillTriangle(ax, ay, bx, by, cx, cy);
                g.fillTriangle(ax, ay, cx, cy, dx0, dy0);
            }
        }
    }

    /**
     * Takes effect on the next drawMap, through the zoom choice and the marker size.
     */
    public void toggleCompact()
    {
        compactMode = !compactMode;
    }

    /**
     * Reads the rendered image into pixelBuffer, runs two in-place passes and draws the result at
     * (x, y). Fill pixels match the display color of Skin.colors[66] with alpha masked off, so the
     * test matches what the device actually stored. Street colors are compared with the raw skin
     * values.
     */
    private void drawBuffer(Image buffer, Graphics g, int x, int y)
    {
        final int streetColor1 = Skin.colors[75];
        final int streetColor2 = Skin.colors[76];
        final int streetColor3 = Skin.colors[77];
        final int newColor = Skin.colors[84];
        final int areaSize = width*height;
        final int filledColor = g.getDisplayColor( Skin.colors[66] );
        int pixel0;

        // Read all pixels into an array
        buffer.getRGB( pixelBuffer, 0, width, 0, 0, width, height );

        // First pass: every pixel of the fill color that lies between two identical pixels,
        // horizontally or vertically, takes their color.
        int index = width + 1;
        // index starts at row 1, column 1, e.g. 241 for width 240. After the inner loop it is at
        // the row's last column, and adding 2 skips that edge and the next row's first pixel.
        // Writes are in place, so a pixel changed here is already the next one's left neighbour.
        for (int j = 1; j < height - 1; j++)
        {
            for (int i = 1; i < width - 1; i++)
            {
                pixel0 = pixelBuffer[index];
                if ( (pixel0 & 0x00FFFFFF) == filledColor)
                {
                    int pixel1, pixel2;
                    pixel1 = pixelBuffer[ index - 1 ];
                    pixel2 = pixelBuffer[ index + 1 ];
                    if (pixel1 == pixel2)
                    {
                        pixelBuffer[ index ] = pixel1;
                        index++;
                        continue;
                    }
                    pixel1 = pixelBuffer[ index - width ];
                    pixel2 = pixelBuffer[ index + width ];
                    if (pixel1 == pixel2)
                    {
                        pixelBuffer[ index ] = pixel1;
                        index++;
                        continue;
                    }
                }
                index++;
            }
            index += 2;
        }

        // Second pass: pixels of the fill color that have one of the road colors as an
        // immediate neighbour get the outline color.
        index = 0;
        for (int j = 0; j < height; j++)
        {
            for (int i = 0; i < width; i++)
            {
                pixel0 = pixelBuffer[index];
                if ( (pixel0 & 0x00FFFFFF) == filledColor )
                {
                    int pixel1 = 0, pixel2 = 0;
                    // Check left
                    if (i == 0)
                    {
                        // A missing neighbour at the image edge reads as 0, which matches a street
                        // color only if that color is 0.
                        pixel1 = 0;
                    }
                    else
                    {
                        pixel1 = pixelBuffer[ index - 1 ] & 0x00FFFFFF;
                    }
                    // Check right
                    if (i == width - 1)
                    {
                        pixel2 = 0;
                    }
                    else
                    {
                        pixel2 = pixelBuffer[ index + 1 ] & 0x00FFFFFF;
                    }
                    // A recolored pixel gets Skin.colors[84], which matches no street color unless
                    // the skin makes it one, so the outline does not spread through it to the next
                    // fill pixel.
                    if ((pixel1 == streetColor1) || (pixel2 == streetColor1) ||
                        (pixel1 == streetColor2) || (pixel2 == streetColor2) ||
                        (pixel1 == streetColor3) || (pixel2 == streetColor3) )
                    {
                        // Next to a road
                        pixelBuffer[ index ] = newColor;
                        index++;
                        continue;
                    }
                    // Check up
                    if (j == 0)
                    {
                        pixel1 = 0;
                    }
                    else
                    {
                        pixel1 = pixelBuffer[ index - width ] & 0x00FFFFFF;
                    }
                    // Check down
                    if (j == height - 1)
                    {
                        pixel2 = 0;
                    }
                    else
                    {
                        pixel2 = pixelBuffer[ index + width ] & 0x00FFFFFF;
                    }
                    if ((pixel1 == streetColor1) || (pixel2 == streetColor1) ||
                        (pixel1 == streetColor2) || (pixel2 == streetColor2) ||
                        (pixel1 == streetColor3) || (pixel2 == streetColor3) )
                    {
                        // Next to a road
                        pixelBuffer[ index ] = newColor;
                    }
                }
                index++;
            }
        }

        // Finally, draw the newly modified buffer
        g.drawRGB(pixelBuffer, 0, width, x, y, width, height, false);
    }
}
