/*
 * Tracks GPS positions for the application: a GpsSource driver chosen from settings feeds fixes
 * into processPosition, which fills gaps with a route-based estimate, updates trip statistics held
 * in Settings and saves the latest good position. While a trip runs, accepted fixes are compressed
 * into straight runs in a static 100-point buffer and recorded as segments, which writeSegments
 * serializes with delta coding. DriveThread can stand in for the receiver by stepping along the
 * navigator's current route once per second and feeding its positions through the same path. Trip
 * and session counters are static, so every tracker instance shares them.
 */
package se.pridatra.lp.gps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteLink;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.CompassBar;

public class GpsTracker {
    public GpsSource driver = null;
    /**
     * Created only on the first chooseHandler call and stopped together with the driver in stop().
     */
    protected GpsSource sessionHandler = null;
    /**
     * Most recent processed position; processPosition replaces it on every call and reuses it with
     * status 1 when a fix is missing. It is never null after construction, because initPosition
     * assigns it on both of its paths.
     */
    public CompassBar lastPosition = null;
    /**
     * Time of the last save of record 2; processPosition saves a status 0 fix at most once every
     * 20 seconds.
     */
    private long lastReportTime = 0;
    protected boolean stopped = false;
    /**
     * Number of processPosition calls in a row that ended with status 1; any status 0 fix resets
     * it, and hasFix reads it.
     */
    private int consecutiveFailures = 0;
    protected DriveThread driveThread = null;
    /**
     * Distance DriveThread moves on each one-second tick; its reported speed is 36 times this
     * value.
     */
    private int lookAhead = 14;
    /**
     * Largest accepted speed sample since beginTracking.
     */
    public static int maxLength = 0;
    /**
     * totalDistance and sampleCount hold the sum and count of accepted speed samples since
     * beginTracking, and averageDistance divides them.
     */
    private static long totalDistance = 0;
    private static int sampleCount = 0;
    private static long startTime = 0;
    /**
     * Open straight run of track points, with index 0 as the anchor the run is measured from;
     * processPosition closes the run before it can exceed 100 entries.
     */
    private static GeoPoint[] routePoints = new GeoPoint[100];
    /**
     * Number of valid entries in routePoints; 0 means no run is open.
     */
    private static int pointCount = 0;
    /**
     * Set by pauseSession so that the next accepted fix opens a new run and a new segment with
     * phase 2.
     */
    private static boolean pendingStart = false;
    public static boolean active = false;
    public long syncTime = 0;
    /**
     * Recorded track as a list of LogSegment, each holding latitude and longitude int pairs;
     * addPoint creates a segment only together with its first point, so no segment is empty.
     */
    private static Vector segments = new Vector();

    /**
     * Static accessor through which DriveThread reads the enclosing tracker's lookAhead.
     */
    static int getLookAhead(GpsTracker t) {
        return t.lookAhead;
    }

    public GpsTracker() {
        initPosition();
    }

    /**
     * Creates the session handler only on the first call; a configured address other than the
     * internal one selects a Bluetooth driver, and anything else selects the internal receiver.
     */
    public void chooseHandler() throws Exception {
        if (sessionHandler == null) {
            sessionHandler = new CommGpsHandler(this);
        }
        if (Settings.gpsAddress != null && !GpsSource.INTERNAL_ADDRESS.equals(Settings.gpsAddress)) {
            driver = new BluetoothGps(this);
        } else {
            driver = new InternalGps(this);
        }
        if (driver == null) {
            driver = new BluetoothGps(this);
        }
        if (driver == null) {
            driver = new InternalGps(this);
        }
    }

    protected void initPosition() {
        try {
            // Restores the last saved position from record 2; any failure, including a missing
            // record, falls back to fixed coordinates with status 2.
            lastPosition = new CompassBar(Lightpilot.loadRecord(2));
            lastReportTime = System.currentTimeMillis();
        } catch (Exception e) {
            lastPosition = new CompassBar(5933217, 1806243, 0);
            lastPosition.status = 2;
        }
    }

    public boolean isActive() {
        return driver == null ? false : driver.isAvailable();
    }

    public void handle(Object evt) {
        if (driver != null) {
            driver.select(evt);
        }
    }

    public void stop() {
        if (driver != null) {
            driver.stop();
        }
        if (sessionHandler != null) {
            sessionHandler.stop();
        }
        stopped = true;
        // Wakes a thread waiting on this tracker's monitor.
        synchronized (this) {
            notify();
        }
        // clearRoute(false) clears running so the drive loop exits, and the notify ends its
        // one-second wait early.
        if (driveThread != null) {
            driveThread.clearRoute(false);
            synchronized (driveThread) {
                driveThread.notify();
            }
        }
    }

    public boolean isReady() {
        // Ready while a drive thread runs or the last position has status 2 or 1; status 0, 3 or 4
        // alone gives false.
        return ((driveThread != null && driveThread.isRunning()) || lastPosition.status == 2) || lastPosition.status == 1;
    }

    public void startDriveThread() {
        // Uses the same condition as isReady. The old thread is told to stop first, and
        // constructing a DriveThread starts it, so no separate start call is needed.
        if (((lastPosition.status == 2) || isDriveThreadRunning()) || lastPosition.status == 1) {
            if (driveThread != null) {
                driveThread.clearRoute(false);
            }
            driveThread = new DriveThread();
        }
    }

    // Simulates driving along the active route, producing one fix per second.
    protected class DriveThread extends Thread {
        /**
         * Route being followed; null makes the next tick report the stored position and end the
         * loop.
         */
        private Route route = null;
        private boolean running = false;
        /**
         * index is the node the thread is moving toward and is at least 1, because node index-1 is
         * always read as the start of the link; remaining is the distance still to go to that
         * node.
         */
        private int index = 0;
        private int remaining = 0;
        private final GpsTracker tracker;

        /**
         * With all false the loop stops at its next check without a final report; with all true
         * running stays set, so the next tick takes the null-route branch, reports lastPosition
         * with status 2 and then ends.
         */
        public void clearRoute(boolean all) {
            route = null;
            if (!all) {
                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void run() {
            while (running) {
                Route currentRoute = route;
                long when = 0;
                try {
                    if (currentRoute != null) {
                        CompassBar pos = null;
                        int left = 0;
                        // A negative remainder after this step means the node was passed.
                        remaining -= getLookAhead(tracker);
                        int len = 0;
                        // Moves across as many nodes as the step covers, adding each new link
                        // length to remaining. Example: remaining 5 minus a step of 14 gives -9; a
                        // next link of 40 makes it 31, so the point lies 31 short of the following
                        // node.
                        while (true) {
                            RouteNode n = currentRoute.getNode(index);
                            len = n.distance - currentRoute.getNode(index - 1).distance;
                            if (remaining < 0) {
                                index++;
                                // Passing the last node parks the position on it with speed 0 and
                                // the bearing of the final link, and drops the route so the next
                                // tick ends the thread.
                                if (index == currentRoute.getNodeCount()) {
                                    GeoPoint last = currentRoute.getNode(index - 2);
                                    GeoPoint next = currentRoute.getNode(index - 1);
                                    pos = new CompassBar();
                                    pos.longitude = next.longitude;
                                    pos.latitude = next.latitude;
                                    pos.speed = 0;
                                    pos.bearing = last.bearingTo(next);
                                    pos.status = 3;
                                    currentRoute = null;
                                    route = null;
                                    break;
                                }
                                n = currentRoute.getNode(index);
                                left = n.distance - currentRoute.getNode(index - 1).distance;
                                remaining += left;
                            } else {
                                break;
                            }
                        }
                        if (currentRoute != null) {
                            // Avoids dividing by zero when two nodes share the same distance.
                            if (len == 0) {
                                len = 1;
                            }
                            // Share of the link already covered, in percent. Example: len 100 and
                            // remaining 30 give 70, placing the point 70% of the way from node
                            // index-1 to node index.
                            int pos100 = (100 * (len - remaining)) / len;
                            RouteNode a0 = currentRoute.getNode(index - 1);
                            RouteNode b = currentRoute.getNode(index);
                            pos = new CompassBar();
                            pos.latitude = a0.latitude + (((b.latitude - a0.latitude) * pos100) / 100);
                            pos.longitude = a0.longitude + (((b.longitude - a0.longitude) * pos100) / 100);
                            pos.bearing = a0.bearingTo(b);
                            // Uses the same factor of 36 that findLookAheadPosition divides speed
                            // by to get a distance.
                            pos.speed = 36 * getLookAhead(tracker);
                            pos.status = 3;
                        }
                        when = System.currentTimeMillis();
                        tracker.handlePosition(pos);
                    } else {
                        // No route: report the stored position once as status 2, then leave the
                        // loop.
                        when = System.currentTimeMillis();
                        tracker.lastPosition.status = 2;
                        tracker.lastPosition.timestamp = when;
                        tracker.handlePosition(tracker.lastPosition);
                        running = false;
                    }
                    if (running) {
                        try {
                            // Waits until one second after the report rather than a full second
                            // after the work, so ticks stay about one second apart.
                            long until = when + 1000;
                            long now = System.currentTimeMillis();
                            if (until - now > 0) {
                                synchronized (this) {
                                    this.wait(until - now);
                                }
                            }
                        } catch (InterruptedException ie) {
                        }
                    }
                } catch (NullPointerException npe) {
                    // A NullPointerException while stepping reloads route, node index and offset
                    // from the navigator as construction does, then retries after one second.
                    Lightpilot.log("Reset drivethread");
                    RouteNavigator navigator = Lightpilot.navigation;
                    route = navigator.getRoute();
                    index = navigator.getNodeIndex();
                    if (index == 0) {
                        index = 1;
                    }
                    running = true;
                    remaining = navigator.getOffset();
                    try {
                        synchronized (this) {
                            this.wait(1000);
                        }
                    } catch (Exception e) {
                    }
                } catch (Throwable e) {
                    // Any other error drops the route, so the next tick reports the stored
                    // position and ends the thread.
                    Lightpilot.logError("Drivethread", e);
                    route = null;
                }
            }
            running = false;
            route = null;
            tracker.lastPosition.status = 2;
        }

        {
            // Runs during construction: takes the starting point from the navigator and starts the
            // thread, so a DriveThread is running as soon as it exists.
            tracker = GpsTracker.this;
            route = null;
            running = false;
            index = 0;
            remaining = 0;
            RouteNavigator n = Lightpilot.navigation;
            route = n.getRoute();
            index = n.getNodeIndex();
            if (index == 0) {
                index = 1;
            }
            running = true;
            remaining = n.getOffset();
            start();
        }
    }

    public boolean isDriveThreadRunning() {
        return driveThread != null && driveThread.isRunning();
    }

    public void stopDriveThread() {
        if (driveThread != null) {
            driveThread.clearRoute(true);
        }
    }

    public static int averageDistance() {
        // Returns -1 when there are no samples; otherwise the mean is truncated by integer
        // division.
        if (sampleCount == 0) {
            return -1;
        }
        return (int) (totalDistance / sampleCount);
    }

    public static int elapsedSeconds() {
        // Whole seconds from trip start to its end time, or to now while that is 0; any nonzero
        // result is raised by one, so 2500 ms gives 3.
        int diff = (int) (((Settings.tripEndTime == 0 ? System.currentTimeMillis() : Settings.tripEndTime) - Settings.tripStartTime) / 1000);
        return diff == 0 ? 0 : diff + 1;
    }

    public static int sessionSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public static int computeTotalDistance() {
        // tripDistance is kept multiplied by 36; the open run adds the straight distance from its
        // anchor to its newest point, because that length reaches tripDistance only when the run
        // closes.
        int result = Settings.tripDistance / 36;
        if (pointCount > 1) {
            result += routePoints[0].distanceTo(routePoints[pointCount - 1]);
        }
        return result;
    }

    public static void startSession(boolean swapped) {
        // Start coordinates of 0,0 make processPosition take the next accurate fix as the trip
        // start. The speed average is seeded with the current speed when the locator's position is
        // valid.
        Settings.tripStartedByRoute = swapped;
        Settings.tripActive = true;
        Settings.tripPaused = false;
        Settings.tripStartLatitude = 0;
        Settings.tripStartLongitude = 0;
        Settings.maxSpeed = 0;
        Settings.noGpsTime = 0;
        Settings.weakGpsTime = 0;
        Settings.tripDistance = 0;
        pointCount = 0;
        resetSegments();
        Settings.tripStartTime = System.currentTimeMillis();
        Settings.tripEndTime = 0;
        CompassBar pos = Lightpilot.locator.position;
        if (pos.isValid()) {
            Settings.tripSpeedCount = 1;
            Settings.tripSpeedSum = pos.speed;
        } else {
            Settings.tripSpeedCount = 0;
            Settings.tripSpeedSum = 0;
        }
    }

    public static void finishSession() {
        Settings.tripEndTime = System.currentTimeMillis();
        Settings.tripEndPosition = Lightpilot.locator.position;
        Settings.tripActive = false;
    }

    public static void pauseSession() {
        // Only the first call before a resume acts: it adds the open run's straight length times
        // 36 to tripDistance, records its last point and empties the buffer.
        if (!Settings.tripPaused) {
            Settings.tripPaused = true;
            pendingStart = true;
            if (pointCount > 0) {
                GeoPoint first = routePoints[0];
                GeoPoint last = routePoints[pointCount - 1];
                pointCount = 0;
                Settings.tripDistance += first.distanceTo(last) * 36;
                addPoint(last, (byte) 3);
            }
        }
    }

    public static void resumeSession() {
        Settings.tripPaused = false;
    }

    public static void resetSession() {
        // The recorded segments stay until the next startSession.
        Settings.tripActive = false;
        Settings.tripPaused = false;
        Settings.tripStartTime = 0;
        Settings.tripEndTime = 0;
        Settings.tripDescription = null;
        Settings.startOdometer = -1;
        Settings.tripDistance = 0;
        pointCount = 0;
    }

    public static void beginTracking() {
        // Restarts the counters behind maxLength, averageDistance and sessionSeconds, seeding the
        // average with the current speed when the position is valid.
        maxLength = 0;
        startTime = System.currentTimeMillis();
        CompassBar pos = Lightpilot.locator.position;
        if (pos.isValid()) {
            sampleCount = 1;
            totalDistance = pos.speed;
        } else {
            sampleCount = 0;
            totalDistance = 0;
        }
    }

    public void setLastPosition(CompassBar pos) {
        // Changes the caller's object to status 2 before saving it as record 2; a failed save is
        // only logged.
        pos.status = 2;
        lastPosition = pos;
        try {
            Lightpilot.saveRecord(2, lastPosition.toBytes(), false);
        } catch (IOException ioe) {
            Lightpilot.logError("setLastPostion", ioe);
        }
    }

    public void updateDisplay() {
        if (driver != null) {
            driver.deliver();
        } else {
            // Without a driver the stored position is passed through processPosition again.
            processPosition(lastPosition, null, null, false);
        }
    }

    public boolean hasFix() {
        // A stored position counts as a fix; a missing one (status 1) counts only after five or
        // more failures in a row; any other status gives false.
        if (lastPosition.status == 2) {
            return true;
        }
        return lastPosition.status == 1 ? consecutiveFailures >= 5 : false;
    }

    private CompassBar findLookAheadPosition() {
        // Only in navigator state 3 and next to a link of type 1 (the previous link, or the
        // current one when offset plus its linkDistance minus the node distance is below 70) does
        // this estimate a status 4 position ahead on the route; otherwise it returns null.
        RouteNavigator navigator = Lightpilot.navigation;
        if (navigator.getState() == 3) {
            Route route = navigator.getRoute();
            int ix = navigator.getNodeIndex();
            int offset = navigator.getOffset();
            RouteNode node = route.getNode(ix);
            int linkIdx = node.linkIndex;
            RouteLink link = route.getLink(linkIdx);
            boolean transfer = false;
            if (linkIdx > 0 && route.getLink(linkIdx - 1).type == 1) {
                transfer = true;
            }
            if (!transfer && link.type == 1 && ((offset + link.linkDistance) - node.distance) < 70) {
                transfer = true;
            }
            if (transfer) {
                int total = route.getNodeCount();
                // Looks ahead by the last speed, at least 700, divided by 36. Example: speed 360
                // gives 700/36 = 19; offset 50 leaves 31, while offset 10 gives -9 and moves on to
                // later nodes.
                int looked = offset - Math.max(lastPosition.speed, 700) / 36;
                while (looked < 0 && ix < total - 1) {
                    ix++;
                    int prevPos = node.distance;
                    node = route.getNode(ix);
                    looked += node.distance - prevPos;
                }
                // At the end of the route the estimate stops on the last node.
                if (looked < 0) {
                    looked = 0;
                }
                RouteNode a0 = route.getNode(ix - 1);
                int len = node.distance - a0.distance;
                // Same percentage interpolation as DriveThread; a zero-length link puts the point
                // on node ix.
                int pos100 = len == 0 ? 100 : (100 * (len - looked)) / len;
                CompassBar result = new CompassBar();
                result.latitude = a0.latitude + (((node.latitude - a0.latitude) * pos100) / 100);
                result.longitude = a0.longitude + (((node.longitude - a0.longitude) * pos100) / 100);
                result.bearing = a0.bearingTo(node);
                result.speed = lastPosition.speed;
                result.status = 4;
                return result;
            }
        }
        return null;
    }

    protected void processPosition(CompassBar fix, String ref, String cipher, boolean null_ref) {
        CompassBar displayPos;
        // Speed of the incoming fix, taken before any substitution; it is the sample for all
        // statistics below.
        int distance = fix.speed;
        if (Settings.tripActive) {
            // Counted once per call while a trip is active.
            if (fix.status == 1) {
                Settings.noGpsTime++;
            } else if (fix.status == 0 && fix.accuracy >= 100) {
                Settings.weakGpsTime++;
            }
        }
        if (fix.status == 1) {
            CompassBar alt = findLookAheadPosition();
            if (alt != null) {
                alt.touch();
                fix = alt;
            }
        }
        // Still missing: show the last position again as status 1. displayPos is then lastPosition
        // itself, so the check below skips every statistic for it.
        if (fix.status == 1) {
            consecutiveFailures++;
            fix = lastPosition;
            fix.status = 1;
        } else if (fix.status == 0) {
            consecutiveFailures = 0;
        }
        displayPos = fix;
        // Only status 0 fixes and estimates with a speed from 0 to 299999 are counted.
        if ((displayPos.status == 0 || displayPos.status == 4) && distance >= 0 && distance < 300000 && displayPos != lastPosition) {
            maxLength = Math.max(distance, maxLength);
            totalDistance += distance;
            sampleCount++;
            if (Settings.tripActive && !Settings.tripPaused) {
                if (distance > Settings.maxSpeed) {
                    Settings.maxSpeed = distance;
                }
                Settings.tripSpeedSum += distance;
                Settings.tripSpeedCount++;
                if (displayPos.accuracy < 100) {
                    // First accurate point of the trip: it becomes the trip start, the run's
                    // anchor and the first point of a new segment.
                    if (Settings.tripStartLatitude == 0 && Settings.tripStartLongitude == 0) {
                        Settings.tripStartLatitude = displayPos.latitude;
                        Settings.tripStartLongitude = displayPos.longitude;
                        routePoints[0] = displayPos;
                        pointCount = 1;
                        addPoint(displayPos, (byte) 3);
                    } else if (pendingStart) {
                        pendingStart = false;
                        routePoints[0] = displayPos;
                        pointCount = 1;
                        addPoint(displayPos, (byte) 2);
                    } else if (routePoints[pointCount - 1].distanceTo(displayPos) > 5) {
                        GeoPoint pt = displayPos;
                        GeoPoint anchor = routePoints[0];
                        // Close the current straight run once a buffered point strays too far from it.
                        for (int k = 1; k < pointCount; k++) {
                            // Also closes the run when the buffer holds 100 points, so index 100
                            // is never written; resetting pointCount to 1 ends this loop as well.
                            if (RouteNavigator.distanceToSegment(anchor, pt, routePoints[k]) > 15 || pointCount == 100) {
                                GeoPoint old = routePoints[pointCount - 1];
                                int dist = anchor.distanceTo(old);
                                // Adds the run's straight length plus 15, scaled by 36. Example:
                                // an anchor 200 units from the last point adds 215 * 36 = 7740.
                                Settings.tripDistance = ((dist + 15) * 36) + Settings.tripDistance;
                                // lastPosition still holds the previous update here. If that was a
                                // fix with accuracy up to 100, the new run continues the segment
                                // from the old point; otherwise the new point starts a new segment
                                // with phase 2.
                                if (lastPosition.status != 1 && lastPosition.accuracy <= 100) {
                                    addPoint(old, (byte) 3);
                                    routePoints[0] = old;
                                } else {
                                    addPoint(old, (byte) 3);
                                    addPoint(pt, (byte) 2);
                                    routePoints[0] = pt;
                                }
                                pointCount = 1;
                            }
                        }
                        // The new point joins the run, which may have just been reset to its
                        // anchor.
                        routePoints[pointCount] = pt;
                        pointCount++;
                    }
                }
            }
            // Only status 0 fixes are saved, at most once every 20 seconds.
            if (displayPos.status == 0) {
                long clk = System.currentTimeMillis();
                if (clk > lastReportTime + 20000) {
                    lastReportTime = clk;
                    try {
                        Lightpilot.saveRecord(2, displayPos.toBytes(), false);
                    } catch (IOException ioe) {
                        Lightpilot.logError("parseString", ioe);
                    }
                }
            }
        }
        lastPosition = displayPos;
        if (driver != null && driver.lastPosition != null) {
            // Copies the final status back to the driver's own last position.
            driver.lastPosition.status = lastPosition.status;
        }
        // null_ref true suppresses the application callback.
        if (!null_ref) {
            Lightpilot.onPosition(lastPosition);
        }
    }

    protected void handlePosition(CompassBar fix) {
        processPosition(fix, null, null, false);
    }

    public void resetHandler() {
        if (driver != null) {
            driver.checkTimeout();
        }
    }

    private static void addPoint(GeoPoint pt, byte phase) {
        // Phase 3 appends to the newest segment; phase 0 also sets that segment's phase to 0. Any
        // other phase, or an empty list, sets the newest segment's phase to the given value and
        // starts a new segment for the point, so a segment's phase is written when the next one
        // starts.
        LogSegment seg = null;
        if (segments.size() > 0) {
            seg = (LogSegment) segments.elementAt(segments.size() - 1);
        }
        if (phase == 0 && seg != null) {
            LogSegment recent = seg;
            recent.phase = phase;
        } else if (phase == 3 && seg != null) {
            // phase 3 continues the current segment
        } else {
            if (seg != null) {
                LogSegment recent = seg;
                recent.phase = phase;
            }
            seg = new LogSegment();
            segments.addElement(seg);
        }
        int[] coord = new int[]{pt.latitude, pt.longitude};
        seg.addElement(coord);
    }

    private static void resetSegments() {
        segments = null;
        segments = new Vector();
    }

    public void writeSegments(DataOutputStream out, GeoPoint curr) throws IOException {
        LogSegment last;
        if (segments.size() > 0) {
            last = (LogSegment) segments.elementAt(segments.size() - 1);
            Object arr = last.elementAt(last.size() - 1);
            int[] coord = (int[]) arr;
            // While paused, a current position that differs from the newest recorded point is
            // first added to the last segment with phase 0.
            if (Settings.tripPaused && (curr.latitude != coord[0] || curr.longitude != coord[1])) {
                addPoint(curr, (byte) 0);
            }
        }
        int numSegments = segments.size();
        // Layout: short segment count, then per segment a phase byte, a short point count and the
        // points.
        out.writeShort(numSegments);
        for (int i = 0; i < numSegments; i++) {
            last = (LogSegment) segments.elementAt(i);
            int numPoints = last.size();
            int prevLat = 0;
            int prevLong = 0;
            out.writeByte(last.phase);
            out.writeShort(numPoints);
            // The first point is absolute, later points are deltas to the previous one.
            for (int j = 0; j < numPoints; j++) {
                int[] coord = (int[]) last.elementAt(j);
                // Example: (100000, 200000) then (100010, 199995) are written as ints 100000 and
                // 200000, then shorts 10 and -5; writeShort keeps only the low 16 bits.
                if (j == 0) {
                    out.writeInt(coord[0] - prevLat);
                    out.writeInt(coord[1] - prevLong);
                } else {
                    out.writeShort(coord[0] - prevLat);
                    out.writeShort(coord[1] - prevLong);
                }
                prevLat = coord[0];
                prevLong = coord[1];
            }
        }
    }

    public String getHandlerName() {
        return driver == null ? null : driver.deviceName;
    }

    public boolean isOnline() {
        return driver == null ? false : driver.isConnected();
    }

    public void closeHandler() throws Exception {
        if (driver != null) {
            driver.close();
        }
    }

    public int getSatelliteCount() {
        return driver == null ? 0 : driver.state;
    }

    public int getHandlerState() {
        return driver == null ? -1 : driver.lastPosId;
    }
}
