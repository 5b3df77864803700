/*
 * Draws a tilted, perspective map of the area around a CompassArrow position. drawMap sets
 * heading, scale and camera state, calls updateCamera, then paints back to front: map outlines,
 * map hatches, the route, POI markers and last the car arrow. Geographic points go through
 * worldToCamera (x across, y depth, z vertical), near-plane clipping on y, projectPerspective,
 * clipping to ±aspect in x and ±1 in z, and toScreenPoint. The Vertex and ScreenPoint fields are
 * shared scratch buffers, so updateCamera must run before any projection, and a returned
 * ScreenPoint is overwritten by the next projection.
 */
package se.pridatra.lp.gui.m3d;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.MapView;
import se.pridatra.lp.map.HatchMap;
import se.pridatra.lp.map.HatchPolygon;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.TurnSegment;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.ScreenPoint;

public class MapDrawer3d extends MapView {

  /**
   * Multiplies longitude into world x; drawMap sets it each frame to the sin-table value at the
   * latitude divided by 128. queryMapsInView divides longitude offsets by it again.
   */
  private float scale = 1.0f;
  private GeoPoint viewState = null;
  /**
   * Base width handed to drawRouteSegment. It is not changed here, so the route width is
   * max(750*0.6, 0.003) = 450, and road polylines get 750, 525, 375 or 0.
   */
  private float visibleRange = 750.0f;
  private Vector drawables = null;
  /**
   * Multiples of pixelsPerUnit: the far pair gives the distance ahead and the half-width of the
   * far edge of the map query area, and the near pair gives the distance behind and the half-width
   * of the near edge.
   */
  private float tiltFarA = 0;
  private float tiltFarB = 0;
  private float tiltNearA = 0;
  private float tiltNearB = 0;
  private Vertex eyePos = new Vertex();  // Camera position
  private Vertex targetPos = new Vertex();  // Target point for camera
  private Vertex viewDir = new Vertex();
  private float zoom;
  private float nearClip;
  private float originY;
  private float originX;
  private float headingRad;
  private float pixelsPerUnit;
  private float tilt;
  private float pitch;
  private Vertex rightAxis = new Vertex();
  private Vertex upAxis = new Vertex();
  private Vertex forwardAxis = new Vertex();
  /**
   * Scratch vertices for the segment or point being projected. Every draw call and both public
   * projection methods overwrite them.
   */
  private Vertex cameraPointA = new Vertex();
  private Vertex cameraPointB = new Vertex();
  private Vertex cameraPointC = new Vertex();
  private Vertex clippedB = new Vertex();
  private ScreenPoint screenA = new ScreenPoint();
  private ScreenPoint screenB = new ScreenPoint();
  private ScreenPoint screenPoint = new ScreenPoint();
  /**
   * Grown together with polyPoints in drawPolyline. clipBuffer first holds near-clipped camera
   * points, then the polygon clipper's output; clipBufferAlt holds the projected points.
   */
  private Vertex[] clipBuffer = null;
  private Vertex[] clipBufferAlt = null;
  private float halfWidth;
  private float halfHeight;
  private float aspect;
  /**
   * Set to sin(tilt) in drawMap. It shrinks the vertical part of the width offsets in
   * drawRouteSegment.
   */
  public float widthFactor = 0;
  private PolygonClipper polygonClipper = new PolygonClipper();

  /**
   * Derives the half extents and aspect used by projection and clipping. Example: 240x159 gives
   * 120/79.5, an aspect of about 1.509, which is the ±x limit in clipLineFrustum.
   */
  public void initialize(int x, int y, int width, int height) {
    super.initialize(x, y, width, height);

    zoom = 1.0f;
    nearClip = 0.0002f;
    halfWidth = width / 2.0f;
    halfHeight = height / 2.0f;
    aspect = halfWidth / halfHeight;

    // All three branches assign the same four query factors; a size other than the two listed only
    // adds a logged warning.
    if (width == 208 && height == 141) {
      tiltFarA = 2.4f;
      tiltFarB = 2.7f;
      tiltNearA = 0.31f;
      tiltNearB = 0.78f;
    } else if (width == 240 && height == 159) {
      tiltFarA = 2.4f;
      tiltFarB = 2.7f;
      tiltNearA = 0.31f;
      tiltNearB = 0.78f;
    } else {
      Lightpilot.logError("WARNING: Unknown 3d map drawer size: " + width + "x" + height, null);
      tiltFarA = 2.4f;
      tiltFarB = 2.7f;
      tiltNearA = 0.31f;
      tiltNearB = 0.78f;
    }
  }

  /**
   * Per-unit scale from the given depth value. It is 0.0027 in compact mode, otherwise 0.001 +
   * depth*0.000004 capped at 0.0015. Example: depth 100 gives 0.0014, and depth 200 gives 0.0018,
   * which is capped to 0.0015.
   */
  private float scaleFor(float depth) {
    if (compactMode)
      return 0.0027f;
    else {
      final float r = 0.001f + depth * 0.000004f;
      return r > 0.0015f ? 0.0015f : r;
    }
  }

  /**
   * The drawing order matters because each layer paints over the last. updateCamera must follow
   * the state set at the top, since every projection reads its axes.
   */
  public void drawMap(Graphics graphics, CompassArrow compass) {

    viewState = compass;
    // Degrees to radians, then wrapped once into the positive range. Example: bearing -90 gives
    // -1.5708, which becomes about 4.712.
    headingRad = compass.bearing * 0.017452778f;
    if (headingRad < 0)
      headingRad += 6.283f;
    // Example: scale 0.0015 gives 0.0015*8000000/70, about 171.4; compact mode gives about 308.6.
    pixelsPerUnit = scaleFor(compass.count) * 8000000 / 70.0f;
    scale = NavUtils.sinTableScaled(viewState.latitude) / 128.0f;
    originY = scale * viewState.longitude;
    originX = viewState.latitude;
    tilt = compactMode ? 1.0f : 0.9f;
    pitch = 0.32f;
    zoom = 1.15f;
    widthFactor = NavUtils.sin(tilt);

    updateCamera();

    final Navigator nav = Lightpilot.navigator;
    final Route route = nav.getRoute();

    graphics.setColor(Skin.colors[67]);
    graphics.fillRect(0, 0, width, height);
    // The returned array ends at its first null entry, which both loops below rely on.
    final HatchMap[] maps = queryMapsInView();
    int mapCt = 0;

    // First pass: fill each map's outline. Maps whose outline is off screen and that do not
    // contain the position are nulled so the second pass skips them; mapCt counts the entries
    // seen.
    for (int i = 0; maps[i] != null; i++) {
      if (!drawMapArea2(graphics, maps[i]))
        maps[i] = null;
      mapCt++;
    }

    // Second pass, after all outlines, so no outline fill covers another map's details.
    for (int i = 0; i < mapCt; i++)
      if (maps[i] != null)
        drawMapArea(graphics, maps[i]);
    if (route != null)
      drawRoute(graphics, route, nav.getNodeIndex());

    // Markers are rebuilt each frame and only when a route exists; without one, the empty vector
    // is drawn.
    drawables = new Vector();
    if (route != null) {
      final int state = nav.getState();
      if (state == 4 || state == 3 || state == 2) {
        final int turnCount = route.getTurnCount();
        final int startIndex = nav.getWaypointIndex();
        // Example: waypoint index 2 with 10 turns gives endIndex 7, so turns 2 to 6 are added,
        // with turn 2 as kind 1 and the rest as kind 2. The last turn is always added as kind 0.
        // When the start index is at or past turnCount-1, only the last turn appears.
        final int endIndex = Math.min(startIndex + 5, turnCount - 1);
        for (int i = startIndex; i < endIndex; i++) {
          final TurnSegment turn = route.getTurn(i);
          if (i == startIndex)
            drawables.addElement(new PoiMarker(turn, 1));
          else
            drawables.addElement(new PoiMarker(turn, 2));
        }
        drawables.addElement(new PoiMarker(route.getLastTurn(), 0));
      } else if (state == 5)
        drawables.addElement(new PoiMarker(route.getLastTurn(), 0));
      if (route.state != null) {
        final PoiList pois = route.state;
        // Keyed by position, so several POIs at one spot produce a single marker, namely the first
        // one.
        final Hashtable hashtable = new Hashtable();
        for (int i = 0; i < pois.size(); i++) {
          final Poi poi = (Poi) pois.getItem(i);
          PoiMarker marker = (PoiMarker) hashtable.get(poi.position);
          if (marker == null) {
            marker = new PoiMarker(poi);
            drawables.addElement(marker);
            hashtable.put(poi.position, marker);
          }
        }
      }
      if (Navigator.speedCameraAlert != null) {
        final PoiList speedCameras = Navigator.speedCameraAlert;
        for (int i = 0; i < speedCameras.size(); i++)
          drawables.addElement(new PoiMarker((Poi) speedCameras.getItem(i)));
      }
    }
    drawItems(graphics, drawables);
    // The arrow size is inverse to pixelsPerUnit: 1200/171.4 gives 7 px, and compact mode gives 3
    // px.
    final ScreenPoint carPos = projectVertex(viewState);
    final int arrowSize = (int) (1200 / pixelsPerUnit);
    final int x0 = carPos.x;
    final int y0 = carPos.y - arrowSize;
    final int x1 = carPos.x - arrowSize;
    final int y1 = carPos.y + arrowSize;
    final int x2 = carPos.x;
    final int y2 = carPos.y + arrowSize / 2;
    final int x3 = carPos.x + arrowSize;
    final int y3 = carPos.y + arrowSize;
    graphics.setColor(Skin.colors[73]);
    // Tip at the top, rear corners left and right, and a notch at centre-bottom. The two halves
    // get different colours and are outlined afterwards.
    graphics.fillTriangle(x0, y0, x3, y3, x2, y2);
    graphics.setColor(Skin.colors[72]);
    graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    graphics.setColor(Skin.colors[74]);
    graphics.drawLine(x0, y0, x1, y1);
    graphics.drawLine(x1, y1, x2, y2);
    graphics.drawLine(x2, y2, x3, y3);
    graphics.drawLine(x3, y3, x0, y0);
  }

  /**
   * Builds a bounding box around the four corners of a trapezoid: farA ahead with half-width farB,
   * and nearA behind with half-width nearB, rotated by the heading. The navigator uses this box to
   * pick the maps to draw.
   */
  private HatchMap[] queryMapsInView() {
    final float sinH = NavUtils.sin(headingRad);
    final float cosH = NavUtils.cos(headingRad);
    final float vx = viewState.latitude;
    final float vy = viewState.longitude;
    final float farA = pixelsPerUnit * tiltFarA;
    final float farB = pixelsPerUnit * tiltFarB;
    final float nearA = pixelsPerUnit * tiltNearA;
    final float nearB = pixelsPerUnit * tiltNearB;
    final BoundingBox corners = new BoundingBox();
    // Longitude offsets are divided by scale because longitude was multiplied by it to reach world
    // units.
    corners.include((int) (vx + sinH * farA - cosH * farB), (int) (vy + (cosH * farA + sinH * farB) / scale));
    corners.include((int) (vx + sinH * farA + cosH * farB), (int) (vy + (cosH * farA - sinH * farB) / scale));
    corners.include((int) (vx - sinH * nearA - cosH * nearB), (int) (vy + (-cosH * nearA + sinH * nearB) / scale));
    corners.include((int) (vx - sinH * nearA + cosH * nearB), (int) (vy + (-cosH * nearA - sinH * nearB) / scale));
    return Lightpilot.navigator.getMapsAt(viewState, corners);
  }

  /**
   * Draws route segments forward and then backward from startIndex, and stops early once segments
   * have been invisible over a stretch of cumulative distance.
   */
  private void drawRoute(Graphics graphics, Route route, int startIndex) {
    graphics.setColor(Skin.colors[71]);
    final float minLen = NavUtils.max(visibleRange * 0.6f, 0.003f);
    int lastDistance = startIndex < route.getNodeCount() ? route.getNode(startIndex).cumulativeDistance : 0;
    // A drawn segment moves lastDistance forward; the walk ends when a hidden segment lies more
    // than 5000 beyond the last drawn one.
    for (int j = startIndex; j < route.getNodeCount() - 1; j++) {
      final RoutePoint current = route.getNode(j);
      final RoutePoint next = route.getNode(j + 1);
      if (drawRouteSegment(graphics, current, next, minLen))
        lastDistance = next.cumulativeDistance;
      else if (next.cumulativeDistance - lastDistance > 5000)
        break;
    }
    // The backward walk compares against the lastDistance left by the forward walk, and stops once
    // a hidden segment lies more than 1000 below it.
    for (int j = startIndex; j > 0; j--) {
      final RoutePoint current = route.getNode(j);
      final RoutePoint next = route.getNode(j - 1);
      if (drawRouteSegment(graphics, current, next, minLen))
        lastDistance = next.cumulativeDistance;
      else if (lastDistance - next.cumulativeDistance > 1000)
        break;
    }
  }

  /**
   * Fills hatch 0 as the map outline. It returns false only when the outline is fully clipped and
   * the viewer is outside the map bounds.
   */
  private boolean drawMapArea2(Graphics graphics, HatchMap area) {
    if (area.count > 0) {
      final GeoPoint[] points = area.hatches[0].points;
      graphics.setColor(Skin.colors[66]);
      if (!drawPolyline(graphics, points, true)) {
        // The outline can be fully clipped while the viewer stands inside it, for example when
        // zoomed into the middle of a large area. In that case the whole view lies inside it and
        // is filled.
        if (!area.bounds.contains(viewState))
          return false;
        graphics.fillRect(0, 0, width, height);
      }
    }
    return true;
  }

  /**
   * Draws hatches from index 1, since drawMapArea2 already filled hatch 0. Filled hatches become
   * polygons and the others become widened polylines.
   */
  private void drawMapArea(Graphics graphics, HatchMap area) {
    final short count = area.count;
    for (int i = count > 0 ? 1 : 0; i < count; i++) {
      final HatchPolygon polygon = area.hatches[i];
      final GeoPoint[] points = polygon.points;
      if (polygon.filled) {
        int colorIndex = 0;
        // Styles not listed keep colour index 0.
        switch (polygon.style) {
          case 3:
            colorIndex = 69;
            break;

          case 7:
            colorIndex = 70;
            break;

          case 10:
            colorIndex = 66;
            break;

          case 5:
            colorIndex = 68;
            break;
        }
        graphics.setColor(Skin.colors[colorIndex]);
        drawPolyline(graphics, points, false);
      } else {
        float lineWidth = 0;
        int started = 0;
        // Style, width and colour are worked out once per polygon, on its first segment; each
        // segment is then drawn as a separate quad.
        for (int j = 1; j < points.length; j++) {
          if (started == 0) {
            final int styleHi = polygon.style & 0xf0;
            final int styleLo = polygon.style & 0xf;
            // The low nibble of style picks the width. Example: style 0x29 has low nibble 9, so
            // the width is 750*0.7 = 525.
            switch (styleLo) {
              case 1:
                lineWidth = visibleRange * 1.0F;
                break;

              case 2:
                lineWidth = visibleRange * 1.0F;
                break;

              case 4:
                lineWidth = 0.0F;
                break;

              case 9:
                lineWidth = visibleRange * 0.7F;
                break;

              default:
                lineWidth = visibleRange * 0.5F;
                break;
            }
            int spare = 0;
            int colorIdx;
            // Low nibble 1 gives colour 77. Low nibble 2 gives 76 when the high nibble is 0x10,
            // 0x20 or 0x30, and 75 otherwise. Every other style gives 75.
            if (styleLo == 1)
              colorIdx = 77;
            else if (styleLo == 2)
              if (styleHi == 16 || styleHi == 32 || styleHi == 48)
                colorIdx = 76;
              else
                colorIdx = 75;
            else
              colorIdx = 75;
            graphics.setColor(Skin.colors[colorIdx]);
            started = 1;
          }
          drawRouteSegment(graphics, points[j - 1], points[j], lineWidth);
        }

      }
    }

  }

  /**
   * Projects, clips and draws one segment as a centre line plus a quad whose half-width shrinks
   * with depth. It returns true only when the quad was filled: a zero-length result still draws
   * the line but returns false.
   */
  private boolean drawRouteSegment(Graphics graphics, GeoPoint from, GeoPoint to, float width1) {
    worldToCamera(from, cameraPointA);
    worldToCamera(to, cameraPointB);
    if (clipLineNear(cameraPointA, cameraPointB)) {
      projectPerspective(cameraPointA, cameraPointC);
      projectPerspective(cameraPointB, clippedB);
      // Works on the projected copies, so cameraPointA and cameraPointB keep the near-clipped
      // depth that the width step below reads.
      if (clipLineFrustum(cameraPointC, clippedB)) {
        toScreenPoint(cameraPointC, screenA);
        toScreenPoint(clippedB, screenB);
        graphics.drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
        final int dx = screenB.x - screenA.x;
        final int dy = screenB.y - screenA.y;
        final float pixels = pixelsPerUnit;
        // Depth is clamped to at least pixelsPerUnit so that close segments do not grow without
        // bound. Example: width 450 at depth 150 with pixelsPerUnit 171.4 gives an offset of about
        // 2.6 px.
        final float widthA = width1 / (cameraPointA.y < pixels ? pixels : cameraPointA.y);
        final float widthB = width1 / (cameraPointB.y < pixels ? pixels : cameraPointB.y);
        final float len = NavUtils.sqrt(dx * dx + dy * dy);
        if (len > 0.0F) {
          final float ka = widthA / len;
          final float kb = widthB / len;
          // The offset runs perpendicular to the on-screen direction (dy, dx). Its vertical part
          // is scaled by widthFactor so the width looks flattened by the tilt.
          final int offAx = (int) (dy * ka);
          final int offBx = (int) (dy * kb);
          final int offAy = (int) (dx * ka * widthFactor);
          final int offBy = (int) (dx * kb * widthFactor);
          final int ax0 = screenA.x - offAx - offAy / 2;
          final int ay0 = screenA.y + offAy - offAx / 2;
          final int bx0 = screenB.x - offBx + offBy / 2;
          final int by0 = screenB.y + offBy + offBx / 2;
          final int bx1 = screenB.x + offBx + offBy / 2;
          final int by1 = screenB.y - offBy + offBx / 2;
          final int ax1 = screenA.x + offAx - offAy / 2;
          final int ay1 = screenA.y - offAy - offAx / 2;
          // The four corners, split along the diagonal from B1 to A0, make up the quad.
          graphics.fillTriangle(ax0, ay0, bx0, by0, bx1, by1);
          graphics.fillTriangle(bx1, by1, ax1, ay1, ax0, ay0);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Near-clips the polygon in camera space, projects it, clips it to the screen with
   * PolygonClipper and fills it. It returns false when nothing remains at either clipping stage.
   */
  private boolean drawPolyline(Graphics graphics, GeoPoint[] pts, boolean closed) {
    final int length = pts.length;
    // The buffers grow with 10 slots of headroom. The two clip buffers are reallocated at the same
    // length as polyPoints.
    if (length + 10 > polyPoints.length) {
      final int newLen = length + 10;
      final int oldLen = polyPoints.length;
      final ScreenPoint[] oldPoly = polyPoints;
      polyPoints = new ScreenPoint[newLen];
      System.arraycopy(oldPoly, 0, polyPoints, 0, oldLen);
      for (int i1 = oldLen; i1 < newLen; i1++)
        polyPoints[i1] = new ScreenPoint();
      clipBuffer = new Vertex[newLen];
      clipBufferAlt = new Vertex[newLen];
      for (int i1 = 0; i1 < newLen; i1++) {
        clipBuffer[i1] = new Vertex();
        clipBufferAlt[i1] = new Vertex();
      }

    }
    int count = 0;
    boolean outside = false;
    // If the first and last points differ, one extra step revisits point 0 to close the ring.
    final int n = pts[0].equals(pts[length - 1]) ? length : length + 1;
    for (int k = 0; k < n; k++) {
      int idx = k;
      if (k == length)
        idx = 0;
      worldToCamera(pts[idx], cameraPointA);
      // An in-front point that follows a behind point first adds the crossing on the near plane,
      // using the previous point moved by clipLineNear.
      if (cameraPointA.y >= nearClip) {
        if (outside) {
          worldToCamera(pts[k - 1], cameraPointB);
          clipLineNear(cameraPointA, cameraPointB);
          clipBuffer[count].copyFrom(cameraPointB);
          count++;
          outside = false;
        }
        clipBuffer[count].copyFrom(cameraPointA);
        count++;
        continue;
      }
      // When the ring goes behind the near plane, the crossing point is added once. Behind points
      // that come before any in-front point add nothing.
      if (!outside) {
        if (count > 0) {
          worldToCamera(pts[k - 1], cameraPointB);
          clipLineNear(cameraPointA, cameraPointB);
          clipBuffer[count].copyFrom(cameraPointA);
          count++;
        }
        outside = true;
      }
    }

    if (count == 0)
      return false;
    for (int k = 0; k < count; k++)
      projectPerspective(clipBuffer[k], clipBufferAlt[k]);

    final int clipped = polygonClipper.clip(clipBufferAlt, count, aspect, clipBuffer);
    if (clipped == 0)
      return false;
    // Each screen point gets the previous and next indices (serial and stamp), and the two ends
    // are patched so the ring closes for fillPolygon.
    for (int k = 0; k < clipped; k++) {
      final ScreenPoint sp = polyPoints[k];
      toScreenPoint(clipBuffer[k], sp);
      sp.serial = k - 1;
      sp.stamp = k + 1;
    }

    polyPoints[0].serial = clipped - 1;
    polyPoints[clipped - 1].stamp = 0;
    fillPolygon(graphics, clipped);
    return true;
  }

  /**
   * Returns the shared screenA without bounding it to the view, or null when the point is at or
   * behind the near plane.
   */
  public ScreenPoint projectToScreenCached(Vertex v) {
    if (v.y > nearClip) {
      projectPerspective(v, cameraPointC);
      toScreenPoint(cameraPointC, screenA);
      return screenA;
    } else
      return null;
  }

  /**
   * Like projectToScreenCached, but passes the view width and height to the ScreenPoint setters.
   */
  public ScreenPoint projectToScreen(Vertex v) {
    if (v.y > nearClip) {
      projectPerspective(v, cameraPointC);
      fillScreenPoint(cameraPointC, screenPoint);
      return screenPoint;
    } else
      return null;
  }

  private ScreenPoint projectVertex(GeoPoint p) {
    worldToCamera(p, cameraPointA);
    return projectToScreen(cameraPointA);
  }

  /**
   * Each marker is itself the Vertex that receives its camera coordinates, so this step must come
   * before sorting and drawing.
   */
  private void drawItems(Graphics graphics, Vector items) {
    final int size = items.size();
    for (int i = 0; i < size; i++) {
      final PoiMarker marker = (PoiMarker) items.elementAt(i);
      worldToCamera(marker.position, marker);
    }

    NavUtils.sortVector(items);
    for (int i = 0; i < size; i++)
      ((PoiMarker) items.elementAt(i)).draw(graphics, this);

  }

  /**
   * Example with tilt 0.9, pitch 0.32 and pixelsPerUnit 171.4: the eye is about 134 high and about
   * 49 behind the origin along the heading, and the target is about 107 ahead of the eye on the
   * ground.
   */
  private void updateCamera() {
    final float cosH = NavUtils.cos(headingRad);
    final float sinH = NavUtils.sin(headingRad);
    final float cosT = NavUtils.cos(tilt);
    final float tanA = NavUtils.tan(1.57075f - (pitch + tilt));
    eyePos.z = pixelsPerUnit * NavUtils.sin(tilt);
    eyePos.x = originY - eyePos.z * tanA * cosH;
    eyePos.y = originX - eyePos.z * tanA * sinH;
    targetPos.x = eyePos.x + pixelsPerUnit * cosT * cosH;
    targetPos.y = eyePos.y + pixelsPerUnit * cosT * sinH;
    targetPos.z = 0.0F;
    viewDir.x = cosH;
    viewDir.y = sinH;
    viewDir.z = cosT;
    // upAxis is the unit direction from eye to target; worldToCamera uses it for the depth (y)
    // coordinate.
    upAxis.x = targetPos.x - eyePos.x;
    upAxis.y = targetPos.y - eyePos.y;
    upAxis.z = targetPos.z - eyePos.z;
    upAxis.normalize();
    // rightAxis gives screen x. forwardAxis is the cross product of two orthogonal unit vectors,
    // so it is unit length and gives screen z.
    cross(viewDir, upAxis, rightAxis);
    rightAxis.normalize();
    cross(upAxis, rightAxis, forwardAxis);
  }

  /**
   * Points lie on the ground (z 0). The result is the offset from the eye expressed in rightAxis,
   * upAxis and forwardAxis.
   */
  private void worldToCamera(GeoPoint p, Vertex out) {
    final float worldX = p.longitude * scale;
    final float worldY = p.latitude;
    final float worldZ = 0.0F;
    final float dx = worldX - eyePos.x;
    final float dy = worldY - eyePos.y;
    final float dz = worldZ - eyePos.z;
    out.x = dx * rightAxis.x + dy * rightAxis.y + dz * rightAxis.z;
    out.y = dx * upAxis.x + dy * upAxis.y + dz * upAxis.z;
    out.z = dx * forwardAxis.x + dy * forwardAxis.y + dz * forwardAxis.z;
  }

  /**
   * Clips a segment to depth y ≥ nearClip in place. It returns false when both ends are at or
   * behind the plane. Example: y values -1 and 3 give t ≈ 0.25, so the first end moves a quarter
   * of the way toward the second.
   */
  private boolean clipLineNear(Vertex c1, Vertex c2) {
    if (c1.y <= nearClip && c2.y <= nearClip)
      return false;
    if (c1.y < nearClip && c2.y > nearClip || c1.y > nearClip && c2.y < nearClip) {
      final float t = (nearClip - c1.y) / (c2.y - c1.y);
      if (c1.y < nearClip) {
        c1.x = c1.x + t * (c2.x - c1.x);
        c1.z = c1.z + t * (c2.z - c1.z);
        c1.y = nearClip;
      } else {
        c2.x = c1.x + t * (c2.x - c1.x);
        c2.z = c1.z + t * (c2.z - c1.z);
        c2.y = nearClip;
      }
    }
    return true;
  }

  /**
   * Divides x and z by depth times zoom and keeps y. Example: x 2, depth 10 and zoom 1.15 give
   * 0.23.
   */
  private void projectPerspective(Vertex c1, Vertex c2) {
    final float f = zoom / c1.y;
    c2.x = f * c1.x;
    c2.y = c1.y;
    c2.z = f * c1.z;
  }

  /**
   * Clips a projected segment to |x| ≤ aspect and |z| ≤ 1 in place, which maps to the full width
   * and height in toScreenPoint. It returns false when both ends lie beyond the same limit.
   */
  private boolean clipLineFrustum(Vertex c1, Vertex c2) {
    final float limitX = aspect;
    if (c1.x >= limitX && c2.x >= limitX)
      return false;
    if (c1.x <= -limitX && c2.x <= -limitX)
      return false;
    if (c1.x > limitX && c2.x < limitX || c1.x < limitX && c2.x > limitX) {
      final float t = (limitX - c1.x) / (c2.x - c1.x);
      if (c1.x < limitX) {
        c2.z = c1.z + t * (c2.z - c1.z);
        c2.x = limitX;
      } else {
        c1.z = c1.z + t * (c2.z - c1.z);
        c1.x = limitX;
      }
    }
    if (c1.x < -limitX && c2.x > -limitX || c1.x > -limitX && c2.x < -limitX) {
      final float t = (-limitX - c1.x) / (c2.x - c1.x);
      if (c1.x > -limitX) {
        c2.z = c1.z + t * (c2.z - c1.z);
        c2.x = -limitX;
      } else {
        c1.z = c1.z + t * (c2.z - c1.z);
        c1.x = -limitX;
      }
    }
    if (c1.z >= 1.0F && c2.z >= 1.0F)
      return false;
    if (c1.z <= -1F && c2.z <= -1F)
      return false;
    if (c1.z > 1.0F && c2.z < 1.0F || c1.z < 1.0F && c2.z > 1.0F) {
      final float t = (1.0F - c1.z) / (c2.z - c1.z);
      if (c1.z < 1.0F) {
        c2.x = c1.x + t * (c2.x - c1.x);
        c2.z = 1.0F;
      } else {
        c1.x = c1.x + t * (c2.x - c1.x);
        c1.z = 1.0F;
      }
    }
    if (c1.z < -1F && c2.z > -1F || c1.z > -1F && c2.z < -1F) {
      final float t = (-1F - c1.z) / (c2.z - c1.z);
      if (c1.z > -1F) {
        c2.x = c1.x + t * (c2.x - c1.x);
        c2.z = -1F;
      } else {
        c1.x = c1.x + t * (c2.x - c1.x);
        c1.z = -1F;
      }
    }
    return true;
  }

  /**
   * Positive x maps left of centre and positive z maps up. Example: x equal to aspect gives
   * halfWidth - halfHeight*aspect = 0.
   */
  private void toScreenPoint(Vertex c1, ScreenPoint r1) {
    r1.x = (int) (halfWidth - halfHeight * c1.x);
    r1.y = (int) (halfHeight - halfHeight * c1.z);
  }

  private void fillScreenPoint(Vertex c1, ScreenPoint r1) {
    r1.reset();
    r1.setX((int) (halfWidth - halfHeight * c1.x), width);
    r1.setY((int) (halfHeight - halfHeight * c1.z), height);
  }

  /**
   * c3 = c1 × c2, written one component at a time, so c3 must not be the same object as c1 or c2.
   */
  private void cross(Vertex c1, Vertex c2, Vertex c3) {
    c3.x = c1.y * c2.z - c1.z * c2.y;
    c3.y = c1.z * c2.x - c1.x * c2.z;
    c3.z = c1.x * c2.y - c1.y * c2.x;
  }

}
