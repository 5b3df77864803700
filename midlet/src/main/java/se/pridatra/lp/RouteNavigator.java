/*
 * Follows a vehicle along a route fetched from a server. Each position fix goes to update(), which
 * snaps the fix onto the route's nodes and segments and moves a state machine through idle,
 * requesting, received, on route, off route and arrived. The same pass triggers reroutes, POI and
 * traffic refreshes, and map-area requests. Server replies come back through the Listener
 * callbacks onEvent and onData, which install routes, POI groups or traffic lists.
 * synchronized(this) guards swapping the route, requestLock guards the outstanding ServerRequest
 * fields, and mapLock guards the sliding window of map areas filled by setMaps/addMap and read by
 * collectMaps.
 */
package se.pridatra.lp;

import java.util.Vector;

import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.ConnectingScreen;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.GuidanceScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.gui.RouteEditScreen;
import se.pridatra.lp.map.MapAreaData;
import se.pridatra.lp.poi.PoiSearchQuery;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;

/**
 * ServerRequest objects created here report their outcome back through onEvent and onData on this
 * instance.
 */
public class RouteNavigator implements Listener
{

  // 0 idle, 1 requesting route, 2 route received, 3 on route, 4 off route, 5 arrived
  private int state = 0;

  /**
   * While true, update() does not start an automatic reroute; requestRoute clears it.
   */
  public boolean busy = false;

  private Route route = null;

  /**
   * onData sets this when it installs a new route; the next update() consumes it to notify the
   * view and to start POI and traffic requests that the new route lacks.
   */
  private boolean pendingReset = false;

  /**
   * nodeIndex is the node ending the matched segment, and offset is the metres from the position
   * to that node, so travelled distance is that node's cumulativeDistance minus offset;
   * currentIndex is the turn index and segment the road-link index.
   */
  private int currentIndex = 0;
  private int segment      = 0;
  private int nodeIndex    = 0;
  private int offset       = 0;

  /**
   * nearThreshold is the distance under which a fix counts as on the route; farThreshold is the
   * stricter one used to rejoin from off route. update() recomputes both on every fix from its
   * precision.
   */
  private int nearThreshold = 40;
  private int farThreshold  = 40;

  /**
   * offRouteCount counts consecutive off-route updates. A reroute is asked for once it reaches
   * recheckInterval, which jumps to 7 on a position in state 4 and otherwise drops by one per
   * update down to minRecheckInterval.
   */
  private int offRouteCount      = 0;
  private int minRecheckInterval = 3;
  private int recheckInterval    = 3;
  /**
   * Closest approach allowed while the route is received but not yet joined; onData resets it to
   * 2000.
   */
  private int bestDistance       = 1000;

  /**
   * Reused in place through copyFrom and handed out by getSnappedPosition. distanceToTarget is the
   * gap between the fix and this point, and it is the remaining distance reported in states 2 and
   * 4.
   */
  private CompassBar snappedPosition = new CompassBar();
  private int        distanceToTarget = 0;

  /**
   * lastPoiTime 0 lets a request go out at once, -1 marks one in flight, and any other value is
   * the time of the last finished attempt, set by onEvent.
   */
  private long lastPoiTime     = 0L;
  private int  poiRequestCount = 0;

  /**
   * A route POI refresh starts when the position comes within this many metres of the end of the
   * stretch the POI cache covers; onData recomputes it from the cache's reach.
   */
  private final int initialAlertDistance = 5000;
  private int       alertDistance        = initialAlertDistance;

  /**
   * Same scheme as the POI fields: 0 means ready, -1 means in flight, otherwise the time of the
   * last finished attempt.
   */
  private long lastTrafficTime     = 0L;
  private int  trafficRequestCount = 0;

  /**
   * Replaced or cancelled only while holding requestLock. routeRequest also carries map-completion
   * requests.
   */
  private ServerRequest routeRequest   = null;
  private ServerRequest poiRequest     = null;
  private ServerRequest trafficRequest = null;
  private Object        requestLock    = new Object();
  private Object        mapLock        = new Object();

  /**
   * Entries below firstLoadedMap have been cleared. firstMapIndex is where the area search starts,
   * currentMapIndex is the area holding the last position (-1 if none), and mapEnd is one past the
   * last usable area.
   */
  private int                firstMapIndex   = 0;
  private int                currentMapIndex = -1;
  private int                firstLoadedMap  = 0;
  private int                preloadCount    = 10;
  private int                mapEnd          = 0;
  private boolean            mapsActive      = false;
  private MapAreaData[]      maps            = null;
  private long               lastMapRequestTime = 0;
  private int                mapRequestCount    = 0;
  /**
   * Speed-camera dialog opened by updateSpeedWarning; hasAlert reports whether one is open.
   */
  private DialogScreen alertDialog         = null;
  /**
   * Formatted distance to a kind-2 match, or null when there is none.
   */
  public  String       speedWarning        = null;
  /**
   * Static, so one camera group is shared by all instances; it is the POI group whose reply
   * carried a coordinate.
   */
  public  static PoiGroup     cameraPois  = null;
  public  boolean      speedCameraAhead    = false;

  private GuidanceScreen routeView = null;

  // Get the current state of the navigator

  public int getState()
  {
    return state;
  }


  public boolean isNavigating()
  {
    // True in states 1 to 4; false when idle or arrived.
    return (state == 1 ||
        state == 3 ||
        state == 4 ||
        state == 2);
  }


  public Route getRoute()
  {
    return route;
  }


  /**
   * Checks the fix against camera POIs around the position, falling back to the route's POI cache.
   * A match is an int array holding the kind at [0], the speed at [1] and the distance at [2].
   * Kind 1 opens or extends a dialog, kind 2 sets speedWarning, and any other result clears both.
   */
  private void updateSpeedWarning(CompassBar position)
  {
    boolean cameraAhead = false;
    int[] match         = null;

    if (Settings.speedCameraWarning) {
      if (position.isReady())
      {
        // A request is wanted when no group exists, when the group returns no positive remaining
        // distance, when under 500 m of it remain, or when it has expired.
        boolean needRequest = true;
        if (cameraPois != null)
        {
          int dist = cameraPois.remainingDistance(position);
          if (dist > 0) {
            // For example, 800 m remaining needs no new group, while 300 m does.
            needRequest = (dist < 500);
            if (cameraPois.extended) {
              // The camera counts as ahead only for an extended group with more than 100 m left.
              cameraAhead = dist > 100;
              match = cameraPois.findMatch(position);
            }
          }
          if ((cameraPois.expiresAt != 0) &&
              (System.currentTimeMillis() > cameraPois.expiresAt)) {
            needRequest = true;
          }
        }
        if (needRequest && ServerRequest.checkSession()) requestPoi(position);
      }
    } else {
      // Turning the setting off drops the shared group.
      cameraPois = null;
    }

    speedCameraAhead = cameraAhead;
    // The route cache is asked only when the camera group gave no match and no camera is flagged
    // ahead.
    if (!speedCameraAhead && match == null && route != null && route.cache != null) {
      match = route.cache.findMatch(position);
    }

    if (match != null && match[0] == 1) {
      TextBlock text = new TextBlock(ListScreen.scrollMetrics,
          DialogScreen.defaultWidth() - 6 - ListScreen.stripeWidth);
      text.centered = true;
      text.addWarning(NavigationUtils.formatSpeedCoarse(match[1], false));
      String prompt = NavigationUtils.fillFirstArg("Fartkamera om %1.",
          NavigationUtils.formatDistance(match[2]));
      text.layout(prompt, ListScreen.titleStyle);
      text.addSpacing(5);
      prompt = NavigationUtils.fillFirstArg("F\u00f6r din s\u00e4kerhet, v\u00e4nligen s\u00e4nk hastigheten till %1.",
          NavigationUtils.formatSpeedCoarse(match[1], true));
      text.layoutText(prompt);
      // The first match plays an audio code and opens a dialog over the current one; later matches
      // add a message box to the open dialog.
      if (alertDialog == null) {
        Lightpilot.audio.sendCode((byte) 41, (byte) 0);
        alertDialog = new MessageDialog("Information", text, Lightpilot.currentDialog);
        Lightpilot.showDialog(alertDialog);
      } else {
        alertDialog.addMessageBox(text, 0);
      }
    } else if (alertDialog != null) {
      // When matches stop, the dialog is closed only if it is on screen, but it is forgotten in
      // every case.
      if (alertDialog == Lightpilot.currentDialog) alertDialog.onCode((short) 0);
      alertDialog = null;
    }
    if (match != null && match[0] == 2) {
      // The sound plays only when a warning appears where there was none.
      if (speedWarning == null) Lightpilot.audio.sendCode((byte) 41, (byte) 0);
      speedWarning = NavigationUtils.formatDistance(match[2]);
    } else {
      speedWarning = null;
    }
  }


  // Update navigation data with current position

  public void update(CompassBar position)
  {
    // The camera check runs on every fix, even while a route is being requested or the fix is not
    // visible.
    updateSpeedWarning(position);

    // While requesting a route, or without a visible fix, the view is only refreshed.
    if (state == 1 || !position.isVisible())
    {
      if (routeView != null) routeView.update();
      return;
    }

    // A precision of 0 or above 200 is treated as unknown accuracy, which gives the widest threshold
    // of 220 m.
    if ((position.precision > 200) || (position.precision == 0))
      nearThreshold = 220;
    else
      nearThreshold = 20 + position.precision;

    // The off-route threshold is never above 20 m. For example, precision 60 gives near 80 and far
    // 20, so rejoining the route needs a much closer fix than leaving it.
    farThreshold = Math.min(nearThreshold / 2, 20);

    // Added after farThreshold is derived, so auto-reroute widens only the on-route threshold.
    if (Settings.autoReroute) nearThreshold += 20;

    // Held against onData and stop, which replace or drop the route under the same lock.
    synchronized (this)
    {

      if (state == 2 || state == 4)
      {

        // updateNearest returns a state, not a segment: 3 on route, 2 still approaching, 4 off
        // route.
        int bestSegment  = updateNearest(position, state);
        if (bestSegment != state) setState(bestSegment);

      }
      else if (state == 3)
      {
        // A stop before the last one is reached within 30 m: its arrival time is kept.
        if (route.nextStop < route.stops.size() - 1 &&
            position.distanceTo(((RouteItem) route.stops.elementAt(route.nextStop)).location) < 30)
        {
          // arrivalTimes is keyed by the stop item; at most one stop is passed per update.
          route.arrivalTimes.put(route.stops.elementAt(route.nextStop), new Long(System.currentTimeMillis()));
          route.nextStop++;
        }

        // Local search from two nodes behind the current one forward, ending at the first segment
        // whose end node lies 80 m past turnDistance, or at the last segment.
        GeoPoint node = null;
        int bestD      = nearThreshold;
        int bestNode   = 0;

        // For example, with the current node at 1200 m and an offset of 30, the loop stops at the
        // first end node with a cumulativeDistance of 1310 or more.
        int turnDistance = getCurrentNode().cumulativeDistance + offset;
        boolean foundSegment = false;

        int node1 = (nodeIndex > 2 ? nodeIndex - 2 : 0);

        while (true)
        {

          GeoPoint n1 = route.getNode(node1);
          RouteNode n2   = route.getNode(node1 + 1);
          GeoPoint s  = projectOnSegment(n1, n2, position);

          int d = position.distanceTo(s);
          int  a = position.angleDistance(n1.bearingRaw(n2));

          boolean withinLimit = (a < 45);
          boolean almostLimit = (a <= 90);

          // Acceptance rules: a segment within 45° always replaces a farther best. The first such
          // segment under nearThreshold replaces even a closer 45–90° candidate. A 45–90° segment
          // is taken only while none within 45° has been found. For example, a=60 at 10 m is taken
          // first, then a=20 at 30 m replaces it.
          if ((withinLimit && d < bestD) ||
              (!foundSegment && withinLimit && d < nearThreshold) ||
              (almostLimit && !foundSegment && d < bestD))
          {
            if (withinLimit) foundSegment = true;
            bestD     = d;
            bestNode  = node1 + 1;
            node      = s;
          }
          if ((n2.cumulativeDistance >= turnDistance + 80) || (node1 >= route.getNodeCount() - 2))
            break;
          node1++;

        }

        // A null node means no segment qualified, so the else branch widens the search with
        // updateNearest.
        if (node != null)
        {
          snappedPosition.copyFrom(node);
          snappedPosition.speed = position.speed;
          snappedPosition.bearing = position.bearing;
          snappedPosition.resetTimestamp();

          boolean updateRange = true;
          // The turn and link indices are recomputed only when the matched node changes.
          if (nodeIndex != bestNode)
          {
            nodeIndex = bestNode;
            int road = route.getNodeTurnIndex(bestNode);
            if (road != currentIndex)
            {
              Turn t = route.getTurn(road - 1);

              int a = t.angle;

              // Applies when the turn before the new one bends under 30°, the snapped point is
              // within 20 m of it and the index is moving forward. tailShort is true when the last
              // turn lies 30 m or less beyond it.
              boolean atUTurn = (Math.abs(a) < 30) && (snappedPosition.distanceTo(t) < 20) && (road > currentIndex);

              boolean tailShort = (route.getLastTurn().cumulativeDistance - t.cumulativeDistance) <= 30;

              if (atUTurn && !tailShort && !position.isBusy())
              {
                // Nearly straight turn close ahead: snap onto it
                nodeIndex = route.getTurnNodeIndex(road - 1);
                offset = 0;
                updateRange = false;
                if (currentIndex != road - 1) {
                  int m = currentIndex;
                  currentIndex = road - 1;
                  routeView.updateRoute(m, currentIndex);
                }
              } else {
                // Otherwise the index advances to the new turn, and the view gets the old and new
                // index.
                int m = currentIndex;
                currentIndex = road;
                routeView.updateRoute(m, currentIndex);
              }
            }
            int link = route.getSegment(bestNode);
            if (link != segment)
            {
              segment = link;
            }
          }

          // Skipped when the offset was pinned to 0 above.
          if (updateRange)
            offset = snappedPosition.distanceTo(getCurrentNode());

          int turnCount = route.getTurnCount();
          // On the last turn with under 20 m left: the resume data is cleared and the state set to
          // arrived, and the return skips the POI, traffic, reroute and map steps below.
          if (currentIndex == turnCount - 1 && getRemainingDistance() < 20)
          {
            Settings.resumeName = null;
            Settings.resumePosition = null;
            Lightpilot.saveSettings();
            setState(5);
            routeView.update();
            return;
          }
        }
        else
        {
          int current = currentIndex;
          // The wider search either reports off route or leaves the position on route, possibly
          // under a new turn index.
          int newState = updateNearest(position, state);
          if (newState == 4)
          {
            setState(4);
          }
          else
          {
            if (current != currentIndex)
              routeView.updateRoute(current, currentIndex);

          }
        }


        // cache.id is the along-route distance the POI cache reaches. After the subtraction,
        // distance is what is left of it; for example, id 12000 and travelled 9000 leave 3000,
        // which is under the default 5000, so a request goes out.
        if (state == 3 && route.cache != null)
        {
          if (Settings.routePoiCategory != -1)
          {
            int distance = route.cache.id;
            long start = route.cache.expiresAt;
            distance -= getCurrentNode().cumulativeDistance - offset;
            if ((distance < alertDistance) ||
                (start != 0 && System.currentTimeMillis() > start))
            {
              requestPoi(null);
            }
          }
        }

        // Traffic is fetched when the route has none or its list's validUntil has passed.
        if (state == 3 &&
            (route.traffic == null || route.traffic.validUntil < System.currentTimeMillis()) &&
             Settings.trafficInfo)
        {
          requestTraffic();
        }


      }
    }


    // For example, with the minimum at 3, one fix in position state 4 sets 7, and later fixes
    // bring it to 6, 5, 4 and then 3.
    if (position.state == 4)
      recheckInterval = 7;
    else if (recheckInterval > minRecheckInterval)
      recheckInterval--;

    if (state == 4)
    {
      offRouteCount++;
      if (offRouteCount >= recheckInterval && !busy && Settings.autoReroute && position.isVisible() && Lightpilot.isRecentlyActive() &&
           !(Lightpilot.currentDialog instanceof ConnectingScreen))
      {
        // Reroutes to the current destination, passing Settings.routeType as the second argument.
        requestRoute(getRoute().destination, Settings.routeType, true);
      }
    }
    else
    {
      // Leaving the off-route state restarts the count.
      offRouteCount = 0;
    }

    // Runs outside the lock. Zeroing the time and counters lets the first POI and traffic requests
    // for a new route go out at once.
    if (pendingReset)  {
      pendingReset = false;
      if (state == 2) routeView.handleCommand(state);
      if (Settings.routePoiCategory != -1 && route.cache == null)
      {
        lastPoiTime = 0L;
        poiRequestCount = 0;
        requestPoi(null);
      }
      if (route.traffic == null && Settings.trafficInfo)
      {
        lastTrafficTime = 0L;
        trafficRequestCount = 0;
        requestTraffic();
      }
    }

    // The map window and traffic expiry are tracked only while a route is loaded.
    if (state == 2 || state == 3 ||
        state == 4)
    {
      updateMapWindow(position);
      if (route.traffic != null)
        route.traffic.checkExpiring(getTravelled());
    }

    if (routeView != null) routeView.update();
  }

  // Position of the point's projection along the segment, in percent of its length.

  public static final int projectionPercent(GeoPoint start, GeoPoint end, GeoPoint point)
  {

    // Longitudes are scaled by cosScaledDegrees at the point's latitude over 127, and the result
    // is 100·dot(P−S, E−S)/|E−S|². For example, S=(0,0), E=(100,0) and P=(50,y) give 50. Points
    // before the start give negative values, points past the end give values above 100, and a
    // zero-length segment gives 0.
    int s  = NavigationUtils.cosScaledDegrees(point.latitude);

    int sx = start.longitude * s / 127;
    int sy = start.latitude;

    int ex = end.longitude * s / 127;
    int ey = end.latitude;

    int px = point.longitude * s / 127;
    int py = point.latitude;

    int r = (px - sx) * (ex - sx) + (py - sy) * (ey - sy);
    int d = (sx - ex) * (sx - ex) + (sy - ey) * (sy - ey);
    return (d == 0 ? 0 : 100 * r / d);

  }

  /**
   * Searches up to 100 nodes on either side of nodeIndex. It then projects onto the segments
   * before and after the nearest node and keeps whichever is at least as close. Besides returning
   * a state, it sets nodeIndex, segment, currentIndex, offset (on route), snappedPosition and
   * distanceToTarget.
   */
  private int updateNearest(CompassBar position, int state)
  {
    // For example, nodeIndex 30 searches nodes 0 to 130, clamped to the last node.
    int index1 = nodeIndex > 100 ? nodeIndex - 100 : 0;
    int index2 = nodeIndex + 100 > route.getNodeCount() - 1 ? route.getNodeCount() - 1 : nodeIndex + 100;

    GeoPoint node = null;
    int anchor = 0;
    int bestD = Integer.MAX_VALUE;
    int bestNode = 0;

    for (int i = index1; i <= index2; ++i)
    {
      GeoPoint ref = route.getNode(i);
      int d = position.distanceTo(ref);
      // With <=, a tie goes to the later node.
      if (d <= bestD)
      {
        node = ref;
        anchor = i;
        bestD = d;
      }
    }

    boolean isSnapped = false;
    int snappedBearing = 0;

    if (anchor != index1)
    {
      GeoPoint n0 = route.getNode(anchor - 1);
      GeoPoint s  = projectOnSegment(n0, node, position);
      int d  = position.distanceTo(s);
      if (d <= bestD)
      {
        bestD      = d;
        bestNode   = anchor;
        isSnapped  = true;
        snappedBearing = n0.bearingRaw(node);
        snappedPosition.copyFrom(s);
      }
    }

    if (anchor != index2)
    {
      RouteNode n2 = route.getNode(anchor + 1);
      GeoPoint s  = projectOnSegment(node, n2, position);
      int d  = position.distanceTo(s);
      if (d <= bestD)
      {
        bestD     = d;
        bestNode  = anchor + 1;
        isSnapped = true;
        snappedBearing = node.bearingRaw(n2);
        snappedPosition.copyFrom(s);
      }
    }

    // When neither projection was at least as close, the position snaps to the node itself, using
    // the bearing of the adjoining segment.
    if (!isSnapped)
    {
      if (anchor != index2)
      {
        bestNode = anchor + 1;
        snappedBearing = node.bearingRaw(route.getNode(anchor + 1));
      }
      else
      {
        bestNode = anchor;
        snappedBearing = route.getNode(anchor - 1).bearingRaw(node);
      }
      snappedPosition.copyFrom(node);
    }

    // set speed and bearing and start of visibility of position
    snappedPosition.speed = position.speed;
    snappedPosition.bearing = position.bearing;
    snappedPosition.resetTimestamp();

    distanceToTarget = snappedPosition.distanceTo(position);

    // Off route, rejoining needs the farThreshold distance and a heading within 40° instead of
    // 60°.
    int threshold   = (state == 4 ? farThreshold : nearThreshold);
    int maxAngle    = (state == 4 ? 40 : 60);

    // A bearing of -1000 skips the heading check.
    if ((bestD < threshold) &&
        (snappedBearing == -1000 || position.angleDistance(snappedBearing) < maxAngle))
    {
      nodeIndex = bestNode;
      segment = route.getSegment(nodeIndex);
      currentIndex = route.getNodeTurnIndex(nodeIndex);
      // Here the offset is measured from the raw fix, not from the snapped point.
      offset = position.distanceTo(route.getNode(nodeIndex));
      return 3;
    }
    else
    {
      nodeIndex = bestNode;
      segment = route.getSegment(nodeIndex);
      currentIndex = route.getNodeTurnIndex(nodeIndex);
      // Stays in state 2 while fixes keep getting closer. For example, bestDistance 2000, bestD
      // 500 and nearThreshold 60 lower it to 560, so the next fix must be under 560 to stay in
      // state 2.
      if (state == 2 && bestD < bestDistance)
      {
        if (bestDistance > bestD + nearThreshold) bestDistance = bestD + nearThreshold;
        return 2;
      }
      else
      {
        return 4;
      }
    }
  }

  // Determines the distance from a segment to a given coordinate

  public static final int distanceToSegment(GeoPoint start, GeoPoint end, GeoPoint point)
  {

    // Outside 0–100 the distance is to the nearer endpoint; inside, it is to the interpolated
    // point in unscaled coordinates.
    int d = projectionPercent(start, end, point);

    if (d <= 0)
      return start.distanceTo(point);
    else if (d >= 100)
      return end.distanceTo(point);
    else
      return point.distanceMeters(start.latitude + (end.latitude - start.latitude) * d / 100,
          start.longitude + (end.longitude - start.longitude) * d / 100);

  }


  private GeoPoint projectOnSegment(GeoPoint start, GeoPoint end, GeoPoint point)
  {

    // Clamped cases return the endpoint instance itself rather than a new point; callers copy from
    // it.
    int d = projectionPercent(start, end, point);

    if (d <= 0)
    {

      return start;

    }
    else if (d >= 100)
    {

      return end;

    }
    else
    {

      return new GeoPoint(start.latitude + (end.latitude - start.latitude) * d / 100,
          start.longitude + (end.longitude - start.longitude) * d / 100);

    }
  }


  public Turn getCurrentSegment()
  {
    return route.getTurn(currentIndex);
  }

  public Turn getPreviousSegment()
  {
    return (currentIndex == 0 ? null : route.getTurn(currentIndex - 1));
  }

  private RouteNode getCurrentNode()
  {
    return route.getNode(nodeIndex);
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public int getNodeIndex()
  {
    return nodeIndex;
  }

  public int getOffset()
  {
    return offset;
  }


  public int getRemainingToSegment()
  {
    // Metres from the position to the start of the link at segment, less the lanes field when the
    // link is a Turn, never below 0.
    RouteNode link = route.getLink(segment);
    if (link instanceof Turn)
    {
      Turn t = (Turn) link;
      return Math.max(t.cumulativeDistance + offset - getCurrentNode().cumulativeDistance - t.lanes, 0);
    }
    else
    {
      return Math.max(link.cumulativeDistance + offset - getCurrentNode().cumulativeDistance, 0);
    }
  }


  private void setState(int newState)
  {
    state = newState;
    // Every state change through here is passed to the view; onData sets state 2 directly and
    // leaves the notice to the pending reset.
    if (routeView != null) routeView.handleCommand(newState);
  }


  public int getRemainingDistance()
  {
    // On route: the current turn's cumulative distance minus the travelled distance and the turn's
    // lanes field, floored at 0.
    if (state == 3)
    {
      Turn t = getCurrentSegment();
      return Math.max(t.cumulativeDistance + offset - getCurrentNode().cumulativeDistance - t.lanes, 0);
    }
    else if (state == 4 || state == 2)
    {
      return this.distanceToTarget;
    }
    else
    {
      return 0;
    }
  }


  public int getDistanceFromPrevious()
  {
    RouteNode prev = getPreviousSegment();
    // Travelled distance past the previous turn; Integer.MAX_VALUE when there is no previous turn.
    if (prev != null)
      return getCurrentNode().cumulativeDistance - prev.cumulativeDistance - offset;
    else {
      return Integer.MAX_VALUE;
    }
  }


  public int getSegmentLength()
  {
    int turnCount = route.getTurnCount();
    int i = getCurrentIndex();
    if (i < turnCount - 1)
    {
      Turn n = route.getTurn(i + 1);
      RouteNode p = route.getTurn(i);
      // Gap between this turn and the next, less the next turn's lanes field; 0 on the last turn.
      return n.cumulativeDistance - p.cumulativeDistance - n.lanes;
    }
    else
    {
      return 0;
    }
  }


  public Turn getNextSegment()
  {
    int turnCount = route.getTurnCount();
    int i = getCurrentIndex();
    return (i < turnCount - 1 ? route.getTurn(i + 1) : null);
  }


  public int getRemainingRoute()
  {
    // 0 when there is no route.
    return (route != null ? route.totalDistance - getTravelled() : 0);
  }


  public int getTravelled()
  {
    return getCurrentNode().cumulativeDistance - offset;
  }


  public int getRemainingTime()
  {
    // The route total less the current link's time field, plus the metres left to that link scaled
    // by 36/(10·speed of the previous link). For example, 500 m at speed 50 adds 36; the first
    // link returns the total unchanged.
    int routeTime = route.totalTime;

    if (segment > 0)
    {
      short prevSpeed = route.getLink(segment - 1).speed;
      RoadLink link = route.getLink(segment);
      int d = link.cumulativeDistance - getCurrentNode().cumulativeDistance + offset;
      return (routeTime - link.time + 36 * d / (prevSpeed * 10));
    }
    else
    {
      return routeTime;
    }
  }


  public int getProgress()
  {
    // Per mille of the route covered, using route.distance less 20 m. For example, distance 10020
    // with 5000 remaining gives 500; the result is clamped to 0–1000.
    if (state == 5)
    {
      return 1000;
    }
    else
    {
      int total = route.distance - 20;
      if (total <= 0) total = 1;
      int p = 1000 - (1000 * getRemainingRoute() / total);
      if (p > 1000)
        p = 1000;
      else if (p < 0)
        p = 0;
      return p;
    }
  }


  public CompassBar getSnappedPosition()
  {
    return snappedPosition;
  }


  public int getSpeed()
  {
    CompassBar position = Lightpilot.locator.position;
    int s = position.state;
    // Speed is reported only for position states 0, 3 and 4.
    if (s != 0 && s != 3 && s != 4)
    {
      return 0;
    }
    else
    {
      return position.speed;
    }
  }


  public String getRoadName()
  {
    if (segment > 0)
    {
      // Name of the link before the current segment, or of the first link at the start.
      return route.getLink(segment - 1).name;
    }
    else
    {
      return route.getLink(0).name;
    }
  }


  public int getLastNodeBearing()
  {
    if (nodeIndex > 0)
    {
      // Direction of the segment leading into the current node.
      return route.getDirection(nodeIndex - 1);
    }
    else
    {
      return route.getDirection(0);
    }
  }


  public String[] getWarnings()
  {
    RoadLink link = route.getLink(segment);
    // Signs are returned only once the remaining distance to the segment is below the link's
    // limit.
    if (link.signs != null && link.limit > getRemainingToSegment())
    {
      return link.signs;
    }
    return null;
  }


  public int getBearingOffset()
  {
    CompassBar p = Lightpilot.locator.position;
    int da = snappedPosition.longitude - p.longitude;
    // Bearing from the live fix to the snapped point, moved into 0–359 (for example, -30 becomes
    // 330) and then made relative to the fix's heading by angleDelta.
    int a = NavigationUtils.calculateBearing(snappedPosition.latitude - p.latitude, da);
    if (a < 0)
      a += 360;
    return p.angleDelta(a);
  }


  public void stop(boolean cancel)
  {
    // With cancel true, the outstanding route request is left in place; POI and traffic requests
    // are always cancelled.
    synchronized (requestLock)
    {
      if (routeRequest != null && !cancel)
      {
        routeRequest.cancel();
        routeRequest = null;
      }
      if (poiRequest != null)
      {
        poiRequest.cancel();
        poiRequest = null;
      }
      if (trafficRequest != null)
      {
        trafficRequest.cancel();
        trafficRequest = null;
      }
    }
    Lightpilot.locator.finishDrive();

    // The route is dropped under this lock because update() reads it inside synchronized(this).
    synchronized (this)
    {
      setState(0);
      if (route != null)
      {
        route.release();
      }
      route     = null;
    }
    stops     = new Vector();
    if (maps != null)
    {
      for (int i = 0; i < maps.length; i++)
      {
        if (maps[i] != null)
        {
          maps[i].clear();
          maps[i] = null;
        }
      }
      maps = null;
    }
    mapEnd    = 0;
    mapsActive = false;
    Settings.resumeName = null;
    Settings.resumePosition = null;
    Lightpilot.saveSettings();
    System.gc();
  }


  public void requestRoute(RouteItem target, int maxMaps, boolean reroute)
  {
    // routeView is assigned only here; update and onData use it afterwards.
    if (routeView == null) routeView = (GuidanceScreen) Lightpilot.getView(5);

    busy = false;
    CompassBar current = Lightpilot.locator.position;
    // A reroute, or the current route's target asked again, goes through the stops not yet
    // reached; a new target replaces the stops.
    if (reroute || (route != null && stops == route.getStops() && stops.lastElement() == target))
    {
      // Rebuilds the stop list from the route's next unreached stop to its end.
      stops = new Vector();
      for (int i = route.getNextStopIndex(); i < route.getStops().size(); i++) stops.addElement(route.getStops().elementAt(i));
    }
    else if (stops.isEmpty() || stops.lastElement() != target)
    {
      // A target that is already the last stop keeps the current list.
      stops = new Vector();
      stops.addElement(target);
    }
    // While navigating, the current route and indices are kept so guidance continues until the new
    // route arrives.
    if ((state != 4) && (state != 3) &&
        (state != 2))
    {
      currentIndex = 0;
      segment      = 0;
      nodeIndex    = 0;
      route        = null;
      if (state != 1) setState(1);
    }
    Lightpilot.navigateTo(5, false);

    synchronized (requestLock)
    {
      // A route request is replaced only if it is still live; POI and traffic requests are
      // cancelled regardless.
      if (routeRequest != null && routeRequest.isNotCancelled())
      {
        routeRequest.cancel();
        routeRequest = null;
      }
      if (poiRequest != null)
      {
        poiRequest.cancel();
        poiRequest = null;
      }
      if (trafficRequest != null)
      {
        trafficRequest.cancel();
        trafficRequest = null;
      }
      if (reroute)
      {
        routeRequest = ServerRequest.createRerouteRequest(current, target,
            maxMaps, maps.length - firstLoadedMap, maps.length - mapEnd, this);
      }
      else
      {
        routeRequest = ServerRequest.createRouteRequest(current, target, maxMaps, this);
      }
      Lightpilot.showRequest("H\u00e4mtar rutt", routeRequest);
    }

    System.gc();
  }


  public void onEvent(int command, int event, Object data)
  {
    // Command 5 touches only POI state and command 10 only traffic state. Any other command is
    // treated as a route request outcome.
    if (command == 5)
    {
      // Event 51 clears the route POI cache and turns both POI features off in the settings. Other
      // POI events stamp the time, so the next attempt waits out the throttle interval.
      if (event == 51) {
        lastPoiTime = 0L;
        if (route != null) route.cache = null;
        Lightpilot.dispatchCommand(event, data);
        Settings.routePoiCategory = -1;
        Settings.speedCameraWarning = false;
        Lightpilot.saveSettings();
      } else {
        lastPoiTime = System.currentTimeMillis();
      }
    }
    else if (command == 10)
    {
      lastTrafficTime = System.currentTimeMillis();
    }
    else
    {
      synchronized (requestLock)
      {
        if (poiRequest != null)
        {
          poiRequest.cancel();
          poiRequest = null;
        }
        if (trafficRequest != null)
        {
          trafficRequest.cancel();
          trafficRequest = null;
        }
      }
      // A failed request while no route is held yet ends navigation, keeping the route request,
      // and opens view 7.
      if (state == 1)
      {
        stop(true);
        Lightpilot.openView(7);
        NavigationUtils.repaintAsync(Lightpilot.currentCanvas());
      }
      Lightpilot.dispatchCommand(event, data);
    }
  }

  public void onData(int command, Object data)
  {
    if (data instanceof Route)
    {
      boolean reroute = (command == 8);
      // A route arriving when idle or arrived is discarded.
      if (state == 0 || state == 5)
      {
        Lightpilot.clearDialog();
        return;
      }

      if (reroute && route != null)
      {
        Route newRoute = (Route) data;
        newRoute.dirty = reroute;

        // Disregard kept POIs and traffic in routes with different Id.
        if (newRoute.routeId == route.routeId)
        {
          // Compute length reduction for POIs
          int sub = route.distance - newRoute.totalDistance;
          if (sub > 0) newRoute.distance = route.distance;

          if (newRoute.complete) {
            PoiGroup keep = route.cache;
            if (keep != null && keep.getCategoryId() == Settings.routePoiCategory) {
              newRoute.cache = keep;
              keep.id -= sub;
            }
            TrafficMessageList pics = route.traffic;
            newRoute.traffic = pics;
          }
        }
      }

      // The state is written directly here; the view hears of it through pendingReset on the next
      // update.
      synchronized (this)
      {
        if (route != null)
          route.release();

        route = null;
        route = (Route) data;
        route.stops = stops;
        currentIndex = 0;
        nodeIndex = 0;
        bestDistance = 2000;
        offset = 0;
        state = 2;
        pendingReset = true;
      }

      RouteEditScreen.close();
      routeView.dispose();
      Lightpilot.clearDialog();

      Lightpilot.locator.refresh();

      // A fresh route, not a reroute, starts trip recording and stores the destination for
      // resuming.
      if (!reroute)
      {
        if (!Settings.tripActive) PositionTracker.startRecording(true);
        PositionTracker.startRun();
        Settings.resumeName = route.destination.getName();
        Settings.resumePosition = route.destination.location;
        Lightpilot.saveSettings();
      }
    }
    else if (data instanceof PoiGroup)
    {
      lastPoiTime = 0L;
      poiRequestCount = 0;
      PoiGroup poi = (PoiGroup) data;
      // A group with a coordinate becomes cameraPois for updateSpeedWarning. One without becomes
      // the route's POI cache.
      if (poi.coordinate != null) {
        cameraPois = poi;
      } else {
        if (route != null)
        {
          route.cache = poi;
          if (route.cache.id > 0)
          {
            // The cache's reach is raised to at least 2000 m past the travelled distance. The
            // alert distance becomes a fifth of what is left, capped at 5000; for example,
            // travelled 3000 and reach 8000 give 1000.
            int distance = getCurrentNode().cumulativeDistance - offset;
            if (distance + 2000 > route.cache.id)
              route.cache.id = distance + 2000;
            alertDistance = Math.min(initialAlertDistance, (route.cache.id - distance) / 5);
          }
        }
      }
      if (this.routeView != null) this.routeView.dispose();
    }
    else if (data instanceof TrafficMessageList)
    {
      lastTrafficTime = 0L;
      trafficRequestCount = 0;
      if (route != null)
      {
        TrafficMessageList traffic = (TrafficMessageList) data;
        try
        {
          TrafficMessageList existing = route.traffic;
          int count = traffic.size();
          if (existing != null)
          {
            // A message already at lonOffset 0 in the old list keeps that value in the new one.
            for (int i = 0; i < count; ++i)
            {
              TrafficMessage message = traffic.getMessage(i);
              TrafficMessage match = existing.findById(message.messageId);
              if (match != null && match.lonOffset == 0) message.lonOffset = 0;
            }
          }
          else
          {
            if (traffic.checkExpiring(getTravelled()) == false)
            {
              DialogScreen confirm = null;
              if (count != 0)
              {
                String message = NavigationUtils.fillFirstArg("Det finns f\u00f6r n\u00e4rvarande %1 trafikmeddelanden l\u00e4ngs rutten.\n\nVill du se information om dem nu?",
                    Integer.toString(count));
                confirm = new ConfirmDialog("Trafikinfo", message,
                "Ja", "Nej", Lightpilot.getView(5),
                (short) 91, (short) 7, (short) 7, Lightpilot.currentDialog);
              }

              if (confirm != null)
              {
                // The confirm dialog shows after 3 s for a rerouted route and after 10 s
                // otherwise.
                confirm.scheduleAt(route.dirty ? 3000L : 10000L);
                Lightpilot.showDialog(confirm);
              }
            }
          }
        }
        catch (Throwable t)
        {
          Lightpilot.logError("deliverTraffic", t);
        }
        // The list is stored even when building the dialog threw.
        route.traffic = traffic;
      }
    }
  }

  private void requestPoi(CompassBar position)
  {
    long currentTime = System.currentTimeMillis();
    long offsetTime = 10000L;
    // Stops after more than 20 attempts or when the app is not recently active. After 5 attempts
    // the interval grows from 10 s to 2 minutes, and -1 blocks further requests until onEvent or
    // onData resets it.
    if (poiRequestCount > 20 || !Lightpilot.isRecentlyActive()) return;
    if (poiRequestCount > 5) offsetTime = 120000L;
    if (lastPoiTime == 0L || (lastPoiTime != -1L && lastPoiTime + offsetTime < currentTime))
    {
      lastPoiTime = -1L;
      poiRequestCount++;

      PoiSearchQuery query = new PoiSearchQuery();

      // Without a position, the route corridor is queried from the current node; with one, the
      // area around that position.
      if (position == null)
      {
        query.type     = 250;
        query.offset   = 200;
        query.limit    = Settings.routePoiCategory;
        query.order    = Settings.routePoiCategory == 0 && Settings.speedCameraWarning ? 1000 : 0;
        query.index    = 2;
        query.count    = getNodeIndex();
        query.enabled  = false;
      }
      else
      {
        query.offset   = 100;
        query.limit    = 1000;
        query.index    = 3;
        query.position = position;
      }

      synchronized (requestLock)
      {
        poiRequest = ServerRequest.createPoiRequest(query, this);
      }
    }
  }


  private void requestTraffic()
  {
    long currentTime = System.currentTimeMillis();
    long offsetTime = 10000L;
    if (trafficRequestCount > 20 || !Lightpilot.isRecentlyActive()) return;
    if (trafficRequestCount > 5) offsetTime = 120000L;
    if (lastTrafficTime == 0L || (lastTrafficTime != -1L && lastTrafficTime + offsetTime < currentTime))
    {
      lastTrafficTime = -1L;
      trafficRequestCount++;
      // Asks for the messages from the current node to the end of the route.
      TrafficMessageList traffic = new TrafficMessageList(nodeIndex, 0xffff);

      synchronized (requestLock)
      {
        trafficRequest = ServerRequest.createTrafficRequest(traffic, null, 0, this);
      }
    }
  }


  private void requestMapData()
  {
    long currentTime = System.currentTimeMillis();
    long offsetTime = 10000L;
    if (mapRequestCount > 20 || !Lightpilot.isRecentlyActive()) return;
    if (mapRequestCount > 5) offsetTime = 120000L;
    // No in-flight marker here: only the send time throttles. A live route request takes
    // precedence and the map request is skipped.
    if (lastMapRequestTime + offsetTime < currentTime)
    {
      synchronized (requestLock)
      {
        if (routeRequest != null && routeRequest.isNotCancelled()) return;
        routeRequest = null;
        routeRequest = ServerRequest.createMapComplRequest(mapEnd, this);
        mapRequestCount++;
        lastMapRequestTime = currentTime;
      }
    }
  }

  public void updateMapWindow(GeoPoint position)
  {
    synchronized (mapLock)
    {
      if (mapsActive)
      {
        // Searches forward from firstMapIndex first, then backward down to firstLoadedMap.
        currentMapIndex = -1;
        for (int i = firstMapIndex; i < mapEnd; ++i)
        {
          if (maps[i] != null && maps[i].bounds.containsPoint(position))
          {
            currentMapIndex = i;
            firstMapIndex = i;
            break;
          }
        }

        if (currentMapIndex == -1)
        {
          for (int i = firstMapIndex - 1; i >= firstLoadedMap; --i)
          {
            if (maps[i] != null && maps[i].bounds.containsPoint(position))
            {
              currentMapIndex = i;
              firstMapIndex = i;
              break;
            }
          }
        }

        if (currentMapIndex != -1)
        {
          // Areas more than 10 behind the current one are cleared. For example, current 25 with
          // firstLoadedMap 10 clears 10 to 14 and sets firstLoadedMap to 15.
          int retain = 10;
          if (currentMapIndex - firstLoadedMap > retain)
          {
            for (int i = firstLoadedMap; i < currentMapIndex - retain; ++i)
            {
              if (maps[i] != null)
              {
                maps[i].clear();
                maps[i] = null;
              }
              firstLoadedMap++;
            }
          }

          // More areas are fetched when the loaded end is within preloadCount of the current area;
          // on route with no area found, they are fetched at once.
          if ((mapEnd < maps.length) && (currentMapIndex + preloadCount > mapEnd))
            requestMapData();
        } else if ((state == 3) && (mapEnd < maps.length) ) {
          requestMapData();
        }
      }
    }
  }


  public void setMaps(MapAreaData map, int decoded, int total, int used, int oldUsed)
  {
    synchronized (mapLock)
    {
      mapsActive = true;
      currentMapIndex = -1;
      firstMapIndex = 0;
      firstLoadedMap = 0;
      mapRequestCount = 0;

      if (total > 0)
      {
        MapAreaData[] previousMaps = this.maps;
        this.maps = new MapAreaData[total];

        if (used > 0)
        {
          // The last used − oldUsed areas of the previous tail move to the new tail. For example,
          // total 50, used 8, oldUsed 3 and a previous length of 40 copy previous[32..36] into
          // slots 42 to 46.
          int copyIndex = total - used;
          int previousStart = previousMaps.length - used;
          for (int i = 0; i < used - oldUsed; ++i)
          {
            MapAreaData m = previousMaps[previousStart + i];
            this.maps[copyIndex + i] = m;
          }
        }

        if (map != null)
          addMap(map, decoded, used, oldUsed);
        else
          this.mapEnd = total;
      }
      else
      {
        // A total of 0 leaves no usable areas, and collectMaps then returns an empty list.
        this.mapEnd = 0;
      }

    }

    routeView.dispose();
    Lightpilot.locator.refresh();
  }


  public void addMap(MapAreaData map, int decoded, int used, int oldUsed)
  {
    mapRequestCount = 0;
    // When decoded is the slot just before the copied tail, mapEnd jumps to the end of the copied
    // areas. For example, length 50, used 8 and oldUsed 3: decoded 41 gives 47, while decoded 20
    // gives 21. Called from setMaps, this runs under mapLock.
    maps[decoded] = map;
    if (decoded == maps.length - used - 1)
      mapEnd = maps.length - oldUsed;
    else
      mapEnd = decoded + 1;
  }


  public MapAreaData[] collectMaps(GeoPoint point, BoundingBox visible)
  {
    synchronized (mapLock)
    {
      // Returns a null-terminated array of decoded areas: the current one first. If that does not
      // contain the visible box, areas forward and backward are added while each overlaps it.
      MapAreaData[] current = new MapAreaData[20];
      int k = 0;

      // With no areas, the first slot is the terminator.
      if (mapEnd == 0)
      {
        current[0] = null;
        return current;
      }

      boolean output = false;
      try
      {
        if (currentMapIndex != -1)
        {
          output = true;
          MapAreaData m = maps[currentMapIndex];
          m.decode();
          current[k++] = m;
        }
        if (!output || (!current[0].bounds.containsBox(visible)))
        {
          for (int i = (output ? currentMapIndex + 1 : firstMapIndex); i < mapEnd; ++i)
          {
            MapAreaData m = maps[i];
            if (!m.bounds.overlaps(visible)) break;
            m.decode();
            current[k++] = m;
          }
          for (int i = firstMapIndex - 1; i >= firstLoadedMap; --i)
          {
            MapAreaData m = maps[i];
            if (!m.bounds.overlaps(visible)) break;
            m.decode();
            current[k++] = m;
          }
        }
      }
      catch (Exception e)
      {
        // A failure is logged, and the areas gathered so far are still returned.
        Lightpilot.logError("MapManager.getMaps:", e);
      }
      // When all 20 slots are filled, the last one gives way to the null.
      current[Math.min(k, current.length - 1)] = null;
      return current;
    }
  }

  public boolean hasAlert()
  {
    return (alertDialog != null);
  }

  public void onCode(short code)
  {
  }

  /**
   * The stops the route is asked through, in order; the last is the target.
   */
  public Vector stops = new Vector();

  /**
   * Distance along the route from the position to a stop: to the route node nearest the stop (the
   * route's end for the last one). Negative for a stop behind.
   */
  public int getDistanceTo(int index)
  {
    // Ties keep the later node because the comparison is strict.
    int node = route.getNodeCount() - 1;
    if (index < route.getStops().size() - 1)
    {
      GeoPoint stop = ((RouteItem) route.getStops().elementAt(index)).location;
      for (int n = node - 1; n >= 0; n--)
        if (route.getNode(n).distanceTo(stop) < route.getNode(node).distanceTo(stop)) node = n;
    }
    return route.getNode(node).cumulativeDistance - getTravelled();
  }

  /**
   * Time to a stop: the remaining time in proportion to the distance to it.
   */
  public int getDurationTo(int index)
  {
    // Computed in long to keep the product from overflowing. For example, 1800 remaining with 4000
    // of 12000 m gives 600; a route with nothing left gives 0.
    int remaining = getRemainingRoute();
    return remaining > 0 ? (int) ((long) getRemainingTime() * getDistanceTo(index) / remaining) : 0;
  }

}
