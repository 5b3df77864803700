package se.pridatra.lp.gps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Tokenizer;

/**
 * This class handles position fixes from the positioning hardware device
 */
public class PositionTracker {

    /** This reflects the latest position data */
    public CompassBar position = null;

    /**
     * Only the state field of mirror is kept in step, copied at the end of every processPosition.
     */
    public CompassBar mirror = null;

    /** Used to throttle the periodic saving of the position */
    private long lastSendTime = 0;

    protected boolean stopped = false;

    /** Number of consecutive searching fixes */
    private int invalidCount = 0;

    private int unusedCount = 0;

    private int distanceLeft = 0;

    /** This is responsible for "moving" the position along the selected route */
    protected DriveThread driveThread = null;


    /**
     * Subtracted from the remaining route distance on each DriveThread step, about once a second.
     * The simulated speed is 36 times this value, 504.
     */
    private int pollSeconds = 14;

    private Tokenizer formatter = new Tokenizer(',');

    public int counter = 0;

    public String address = null;

    /** Highest speed value seen since the run started */
    public static int maxSpeed = 0;

    /** Used to calculate the average speed */
	private static long speedSum = 0;
	private static int speedCount = 0;

    /** Start time of the current run */
	private static long driveStartTime = 0;

    /** Used to record track in log gps mode */
	private static GeoPoint[] recentPoints = new GeoPoint[100];
	/**
	 * Number of filled entries in recentPoints, from 0 to 100. Entry 0 is always the start of the
	 * open line.
	 */
	private static int recentCount = 0;
	/**
	 * Set by pause so the next accepted point opens a new log segment of type 2.
	 */
	private static boolean resetPending = false;

	public static String internalAddress = "INTERNAL_GPS_ADDRESS";

	public int status = -1;

	protected PositionTracker chained = null;

	public static boolean enabled = false;

	public long lastUpdate = 0;

	/**
	 * Each LogSegment holds {latitude, longitude} int pairs. Only resetLog replaces the vector.
	 */
	private static Vector logSegments = new Vector();

	protected PositionTracker() {
		initPosition();
	}

	/**
	 * Always returns the LocationTracker subclass.
	 */
	public static PositionTracker createInstance() {
		return new LocationTracker();
	}

	public void start() throws Exception {
		stopped = false;
		// 013's serial receiver on the comm port; its monitor hands the fixes over once the port is there.
		if (sessionHandler == null)
			sessionHandler = new CommGpsHandler(this);
	}

	/**
	 * Restores the stored position. If no record can be read, it falls back to fixed coordinates
	 * with state 2. Setting lastSendTime makes the first periodic save wait 20 seconds.
	 */
	protected void initPosition() {
		try {
			position = new CompassBar(Lightpilot.loadRecord(2));
			lastSendTime = System.currentTimeMillis();
		} catch (Exception ex) {
			position = new CompassBar(5933217,1806243,0);
			position.state = 2;
		}		
	}

	public boolean hasFix() {
		return false;
	}

	public void onEvent(Object object) {
	}

	public void stop() {
		// The chained tracker is stopped only when this tracker is the global locator.
		if (chained != null && this == Lightpilot.locator) {
			chained.stop();
		}

		stopped = true;
		synchronized (this) {
			notify();
		}
        if (driveThread != null) {
			synchronized (driveThread) {
				// Cuts short the DriveThread's one-second pause.
				driveThread.notify();
			}
		}
	}

	public boolean isLocating() {
		return (driveThread != null && driveThread.isRunning()) || position.state == 2 || position.state == 1;
	}

	public void startDriveThread() {
		// A new DriveThread starts only in state 2 or 1, or while a drive runs. The old thread is
		// cancelled with keepAtRoute false, so it leaves its loop instead of publishing a
		// finishing position.
		boolean isSimulation = position.state == 2 || isDriving();
		boolean isFixing = isSimulation || position.state == 1;
		if (isFixing) {
			if (driveThread != null) {
				driveThread.cancel(false);
			}
			driveThread = new DriveThread();
		}
	}

	public boolean isDriving() {
		return driveThread != null && driveThread.isRunning();
	}

	public void finishDrive() {
		if (driveThread == null) {
			return;
		}

		// cancel(true) drops the route but keeps the thread running. On its next step it
		// republishes the position with state 2 and ends.
		driveThread.cancel(true);
	}

	public static int getAverageSpeed() {
		// With no samples there is no average, so -1 is returned.
		if (speedCount == 0) {
			return -1;
		}

		return (int) (speedSum / speedCount);
	}

	public static int getTripSeconds() {
		// Time runs from recording start to startTrip, or to now if no trip has started. Nonzero
		// seconds get one added: 2500 ms gives 3, and under 1000 ms gives 0.
		int totalSeconds = (int) (((Settings.tripEndTime == 0 ? System.currentTimeMillis() : Settings.tripEndTime) - Settings.tripStartTime) / 1000);
		return totalSeconds == 0 ? 0 : totalSeconds + 1;
	}

	public static int getDriveSeconds() {
		return (int) ((System.currentTimeMillis() - driveStartTime) / 1000);
	}

	public static int getRouteLength() {
		// Settings.tripDistance holds closed-line distance times 36. The open buffer adds its straight
		// first-to-last distance: a tripDistance of 18000 plus 40 gives 540.
		int packetLength = Settings.tripDistance / 36;
		if (recentCount > 1) {
			packetLength += recentPoints[0].distanceTo(recentPoints[recentCount - 1]);
		}

		return packetLength;
	}

	/**
	 * tripSpeedCount and tripSpeedSum hold the drivers-log sample count and speed sum, seeded from the
	 * current speed like startRun. Zero trip start coordinates mark that no first point is
	 * logged yet.
	 */
	public static void startRecording(boolean simulation) {
		Settings.tripStartedByRoute = simulation;
		Settings.tripActive = true;
		Settings.tripPaused = false;
		Settings.tripStartLatitude = 0;
		Settings.tripStartLongitude = 0;
		Settings.maxSpeed = 0;
		Settings.noGpsTime = 0;
		Settings.weakGpsTime = 0;
		Settings.tripDistance = 0;
		recentCount = 0;

		resetLog();

		Settings.tripStartTime = System.currentTimeMillis();
		Settings.tripEndTime = 0;

		CompassBar currentPosition = Lightpilot.locator.position;
		if (currentPosition.isReady()) {
			Settings.tripSpeedCount = 1;
			Settings.tripSpeedSum = currentPosition.speed;
		} else {
			Settings.tripSpeedCount = 0;
			Settings.tripSpeedSum = 0;
		}
	}

	/**
	 * Clearing tripActive stops the drivers-log updates in processPosition.
	 */
	public static void startTrip() {
		Settings.tripEndTime = System.currentTimeMillis();
		Settings.tripEndPosition = Lightpilot.locator.position;
		Settings.tripActive = false;
	}

	public static void pause() {
		// Calls made while already paused do nothing.
		if (!Settings.tripPaused) {
			Settings.tripPaused = true;
			resetPending = true;

			if (recentCount > 0) {
				GeoPoint p1 = recentPoints[0];
				GeoPoint p2 = recentPoints[recentCount - 1];
				recentCount = 0;
				// Closes the open line. Its straight distance times 36 is added, its last point is
				// appended to the current segment, and the buffer is emptied.
				Settings.tripDistance += p1.distanceTo(p2) * 36;

				logPoint(p2, (byte) 3);
			}
		}
	}

	public static void resume() {
		Settings.tripPaused = false;
	}

	public static void reset() {
		Settings.tripActive = false;
		Settings.tripPaused = false;
		Settings.tripStartTime = 0;
		Settings.tripEndTime = 0;
		Settings.tripDescription = null;
		Settings.startOdometer = -1;
		Settings.tripDistance = 0;
		recentCount = 0;
	}

	public static void startRun() {
		maxSpeed = 0;
		driveStartTime = System.currentTimeMillis();
		CompassBar currentPosition = Lightpilot.locator.position;
		if (currentPosition.isReady()) {
			speedSum = currentPosition.speed;
			speedCount = 1;
		} else {
			speedSum = 0;
			speedCount = 0;
		}
	}

	/**
	 * Forces state 2 and sends the position at once. This bypasses the 20-second throttle and
	 * processPosition's statistics.
	 */
	public void setPosition(CompassBar newPosition) {
		newPosition.state = 2;
		this.position = newPosition;
		try {
			Lightpilot.saveRecord(2, this.position.toBytes(), false);
		} catch (IOException ex) {
			Lightpilot.logError("setLastPostion", ex);
		}
	}

	public void refresh() {
		processPosition(position, null, null, false);
	}

	public boolean hasValidFix() {
		int state = position.state;
		if (state == 2) {
			return true;
		} else if (state == 1) {
			// A searching fix counts as valid only after 5 consecutive searching fixes.
			return invalidCount >= 5;
		}

		return false;
	}

	/**
	 * Returns a state 4 point shifted along the route. This happens only while the navigator is in
	 * state 3 and next to a road link of type 1. Otherwise it returns null.
	 */
	private CompassBar interpolatePosition() {
		RouteNavigator navigator = Lightpilot.navigation;
		if (navigator.getState() != 3) {
			return null;
		}

		Route route = navigator.getRoute();
		int nodeIndex = navigator.getNodeIndex();
		int offset = navigator.getOffset();
		RouteNode currentNode = route.getNode(nodeIndex);
		RoadLink link = route.getLink(currentNode.roadIndex);

		boolean considerGoodByPassingFornow = false;
		if (currentNode.roadIndex > 0) {
			RoadLink previousLink = route.getLink(currentNode.roadIndex - 1);
			considerGoodByPassingFornow = (previousLink.roadType == 1);
		}

		if (!considerGoodByPassingFornow) {
			considerGoodByPassingFornow = link.roadType == 1 && offset + link.cumulativeDistance - currentNode.cumulativeDistance < 70;
		}

		if (considerGoodByPassingFornow) {
			// Shift the position along the route by an amount based on the current speed
			int correctedDistance = offset;

			int numNodes = route.getNodeCount();
			// Worked example: a speed of 360 is raised to 700 and gives 19. A speed of 1800 gives
			// 50.
			correctedDistance -= Math.max(position.speed,700) / 36;

			RouteNode previousNode = currentNode;

			// While the shift overruns the current section, advance to later nodes, adding each
			// section's length.
			while (correctedDistance < 0 && nodeIndex < numNodes - 1) {
				nodeIndex++;
				previousNode = currentNode;
				currentNode = route.getNode(nodeIndex);
				correctedDistance += currentNode.cumulativeDistance - previousNode.cumulativeDistance;

			}

			if (correctedDistance < 0) {
				correctedDistance = 0;
			}

			// As in DriveThread, index 0 is read as 1 so node index - 1 exists.
			if (nodeIndex == 0) {
				nodeIndex = 1;
				currentNode = route.getNode(nodeIndex);
			}
			previousNode = route.getNode(nodeIndex - 1);

			int distance = currentNode.cumulativeDistance - previousNode.cumulativeDistance;
			// The factor is a whole percent measured from the previous node. A distance of 200
			// with 50 corrected gives 75.
			int factor = distance == 0 ? 100 : 100 * (distance - correctedDistance) / distance;

			CompassBar rc = new CompassBar();
			rc.latitude = previousNode.latitude + (currentNode.latitude - previousNode.latitude) * factor / 100;
			rc.longitude = previousNode.longitude + (currentNode.longitude - previousNode.longitude) * factor / 100;
			rc.bearing = previousNode.bearingTo(currentNode);
			rc.speed = position.speed;
			rc.state = 4;

			return rc;
		} else {
			return null;
		}
	}

	/**
	 * Shifts the latitude and longitude along the bearing according to the speed
	 */
	protected void applyCorrection(CompassBar point) {
		// Worked example: a speed of 360 gives a distance of 1200. Latitude uses sin and longitude
		// uses cos because LocationTracker's bearing counts counterclockwise from east.
		int distance = point.speed * 10 / 3;

		int factor = NavigationUtils.cosScaledDegrees(point.latitude);

		int latitudeShift = NavigationUtils.sinDegrees(point.bearing) * distance / 12700;
		int longitudeShift = NavigationUtils.cosDegrees(point.bearing) * distance / (factor * 100);

		point.latitude += latitudeShift;
		point.longitude += longitudeShift;
	}

	/**
	 * This method takes care of all aspects of handling a new position, which include
	 * received data from the GPS hardware, extrapolated position data from the drive
	 * thread or a requested position from the user.
	 */
	protected void processPosition(CompassBar point, String hdop, String vdop, boolean fromQueue) {
		// Read before point may be swapped for the stored position, so the statistics use the
		// incoming speed.
		int originalSpeed = point.speed;

		// Update log statistics while logging
		if (Settings.tripActive) {
			if (point.state == 1) {
				// Counted before interpolation, so every raw searching fix is counted.
				Settings.noGpsTime++;
			} else if (point.state == 0 && point.precision >= 100) {
				Settings.weakGpsTime++;
			}
		}

		boolean speedIsSignificant = false;

		// Apply position interpolation
		if (point.state == 1) {
			// Interpolation turns a searching fix into state 4. Such a fix then skips invalidCount
			// and counts as a sample.
			CompassBar interpolation = interpolatePosition();
			if (interpolation != null) {
				interpolation.resetTimestamp();
				point = interpolation;
			}
		}

		if (point.state == 1) {
			invalidCount++;
			// Reuses the previous position object and only marks it state 1. The later point !=
			// position test keeps it out of the statistics.
			point = position;
			point.state = 1;
		} else if (point.state == 0) {
			invalidCount = 0;
		}

		if (point.state != 0 && point.state != 4) {
			speedIsSignificant = false;
		} else {
			// Only speeds from 0 to 299999 count.
			speedIsSignificant = originalSpeed >= 0 && originalSpeed < 300000;
		}

		if (speedIsSignificant && point != position) {
			// Maximum speed
			maxSpeed = Math.max(originalSpeed, maxSpeed);

			// Average speed
			speedSum += originalSpeed;
			speedCount++;

			// Drivers log
			if (Settings.tripActive && !Settings.tripPaused) {
				Settings.maxSpeed = Math.max(originalSpeed,Settings.maxSpeed);
				Settings.tripSpeedSum += originalSpeed;
				Settings.tripSpeedCount++;

				if (point.precision < 100) {
					// Zero errorCount and tileCount mean this is the first point of the recording.
					if (Settings.tripStartLatitude == 0 && Settings.tripStartLongitude == 0) {
						Settings.tripStartLatitude = point.latitude;
						Settings.tripStartLongitude = point.longitude;
						recentPoints[0] = point;
						recentCount = 1;

						logPoint(point, (byte) 3);
					} else if (resetPending) {
						resetPending = false;
						recentPoints[0] = point;
						recentCount = 1;

						logPoint(point, (byte) 2);
					} else {
						GeoPoint recentPoint = recentPoints[recentCount - 1];
						// Points within 5 of the last buffered point are dropped.
						if (recentPoint.distanceTo(point) > 5) {
							GeoPoint start = recentPoints[0];
							for (int i = 1; i < recentCount; i++) {
								// Close the current line when a recorded point lies too far from the
								// segment between its first point and the new point, or the buffer is full
								int limit = 15;
								int distance = RouteNavigator.distanceToSegment(start, point, recentPoints[i]);
								// Once the buffer is full, the i == 1 check closes the line.
								// recentCount is then 1 before the store below, so the index stays
								// under 100.
								if (distance > limit || recentCount == 100) {
									GeoPoint finishPoint = recentPoints[recentCount - 1];
									int estimatedDistance = start.distanceTo(finishPoint);
									// Worked example: a distance of 500 adds (500 + 15) * 36 =
									// 18540.
									Settings.tripDistance += (estimatedDistance + limit) * 36;

                                    // position still holds the previous fix here. It is replaced
                                    // only after this block.
                                    if (position.state == 1 || position.precision > 100) {
										logPoint(finishPoint, (byte) 3);
										logPoint(point, (byte) 2);
										recentPoints[0] = point;
									} else {
										logPoint(finishPoint, (byte) 3);
										recentPoints[0] = finishPoint;
									}

									recentCount = 1;
								}
							}

							recentPoints[recentCount] = point;
							recentCount++;
						}
					}
				}
			}

			if (point.state == 0) {
				// Save the position at most every 20 seconds
				long now = System.currentTimeMillis();
				if (now > lastSendTime + 20000) {
					lastSendTime = now;

					try {
						Lightpilot.saveRecord(2, point.toBytes(), false);
					} catch (IOException ex) {
						Lightpilot.logError("parseString", ex);
					}
				}
			}
		}

		CompassBar temp = position;
		position = point;
		temp = null;

		if (mirror != null) {
			mirror.state = position.state;
		}

		// fromQueue is true while more updates wait in the queue, so only the last update of a
		// burst is published.
		if (!fromQueue) {
			Lightpilot.deliverPosition(position);
		}
	}

	protected void processPosition(CompassBar point) {
		processPosition(point, null, null, false);
	}

	public void onClosed() {
	}

	/**
	 * Type 0 retypes the last segment and appends to it. Type 3 appends to the last segment. Any
	 * other type, or an empty log, opens a new segment, first giving the old segment that type.
	 */
	private static void logPoint(GeoPoint point, byte type) {
		LogSegment last = null;
		if (logSegments.size() > 0) {
			last = (LogSegment) logSegments.elementAt(logSegments.size() - 1);
		}

		if (type == 0 && last != null) {
			// Type 0 only retypes the current segment
			last.type = type;
		} else if (type != 3 || last == null) {
			if (last != null) {
				// Change type then start new
				last.type = type;
			}

			last = new LogSegment();
			logSegments.addElement(last);
		}

		last.addElement(new int[]{point.latitude, point.longitude});
	}

	private static void resetLog() {
		logSegments = null;
		logSegments = new Vector();
	}


	public void writeLog(DataOutputStream output, GeoPoint currentPosition) throws IOException {
		if (logSegments.size() > 0) {
			LogSegment lastSegment = (LogSegment) logSegments.elementAt(logSegments.size() - 1);
			int[] lastPoint = (int[]) lastSegment.elementAt(lastSegment.size() - 1);
			// While paused, a moved current position is appended to the log and the last segment
			// is retyped 0.
			if (Settings.tripPaused && (currentPosition.latitude != lastPoint[0] || currentPosition.longitude != lastPoint[1])) {
				logPoint(currentPosition, (byte) 0);
			}
		}

		int numSegments = logSegments.size();
		// Format: a short segment count, then per segment a type byte and a short point count,
		// then the points.
		output.writeShort(numSegments);

		for (int i=0; i<numSegments; i++) {
			LogSegment segment = (LogSegment) logSegments.elementAt(i);
			int numPoints = segment.size();
			int previousLatitude = 0;
			int previousLongitude = 0;

			output.writeByte(segment.type);
			output.writeShort(numPoints);

			for (int j=0; j<numPoints; j++) {
				int[] point = (int[]) segment.elementAt(j);

				// The first point is written as full ints, and the rest as short deltas from the
				// previous point.
				if (j == 0) {
					output.writeInt(point[0] - previousLatitude);
					output.writeInt(point[1] - previousLongitude);
				} else {
					output.writeShort(point[0] - previousLatitude);
					output.writeShort(point[1] - previousLongitude);
				}

				previousLatitude = point[0];
				previousLongitude = point[1];

			}
		}
	}

	static int getPollInterval(PositionTracker tracker) {
		return tracker.pollSeconds;
	}

	/**
	 * This class is responsible for generating a simulated position
	 */
	private class DriveThread extends Thread {

		/**
		 * Setting route to null ends the drive: the next step publishes state 2 and stops the
		 * thread.
		 */
		private Route route = null;
		private boolean running = false;
		private int index = 0;
		private int remaining = 0;

		private DriveThread() {
			RouteNavigator navigator = Lightpilot.navigation;

			route = navigator.getRoute();
			index = navigator.getNodeIndex();
			// Each step reads node index - 1, so index must be at least 1. start() comes last, so
			// every field is set before run begins.
			if (index == 0) {
				index = 1;
			}
			running = true;
			remaining = navigator.getOffset();

			start();
		}

		public void cancel(boolean keepAtRoute) {
			route = null;
			if (keepAtRoute) {
				return;
			}
			
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public void run() {
			while (running && !stopped) {
				try {
					long now = 0;
					Route activeRoute = route;

					if (activeRoute != null) {
						// we are running
						CompassBar point = null;
						// Each step consumes 14 units of distance.
						remaining -= PositionTracker.this.getPollInterval(PositionTracker.this);

						RouteNode currentNode = null;
						int sectionDistance = 0;
						while (true) {
							currentNode = activeRoute.getNode(index);
							sectionDistance = currentNode.cumulativeDistance - activeRoute.getNode(index - 1).cumulativeDistance;

							if (remaining >= 0) {
								break;
							}

							index++;
							if (index != activeRoute.getNodeCount()) {
								// Walking past the last node emits that node with state 3 and the
								// final section's bearing. The route is then dropped, so the next
								// step finishes the drive.
								remaining += activeRoute.getNode(index).cumulativeDistance - activeRoute.getNode(index - 1).cumulativeDistance;
							} else {
								// break off, we are out of the route
								GeoPoint previousNode = activeRoute.getNode(index - 2);
								GeoPoint lastNode = activeRoute.getNode(index - 1);
								point = new CompassBar();
								point.longitude = lastNode.longitude;
								point.latitude = lastNode.latitude;
								point.speed = 0;
								point.bearing = previousNode.bearingTo(lastNode);
								point.state = 3;

								activeRoute = null;
								route = null;
								break;
							}
						}

						if (activeRoute != null) {
							// pick the point according to remaining distance
							if (sectionDistance == 0) {
								// avoid zerodivide
								sectionDistance = 1;
							}

							// Worked example: a section of 200 with 50 remaining gives 75 percent
							// from the previous node.
							int progress = 100 * (sectionDistance - remaining) / sectionDistance;
							GeoPoint previousNode = activeRoute.getNode(index - 1);
							GeoPoint currentNode2 = activeRoute.getNode(index);

							point = new CompassBar();
							point.latitude = previousNode.latitude + (currentNode2.latitude - previousNode.latitude) * progress / 100;
							point.longitude = previousNode.longitude + (currentNode2.longitude - previousNode.longitude) * progress / 100;
							point.bearing = previousNode.bearingTo(currentNode2);
							point.speed = 36 * PositionTracker.this.getPollInterval(PositionTracker.this);
							point.state = 3;
						}

						now = System.currentTimeMillis();
						processPosition(point);
					} else {
						now = System.currentTimeMillis();
						// we are not running
						position.state = 2;
						// The drive ends: position is republished with state 2, and the loop exits
						// after this pass.
						position.timestamp = now;
						processPosition(position);

						running = false;
					}

					if (running) {
						try {
							// Paces steps about one second apart, counted from before
							// processPosition.
							long wait = (now + 1000 - System.currentTimeMillis());
							if (wait > 0) {
								synchronized (this) {
									wait(wait);
								}
							}
						} catch (InterruptedException ex) {
						}
					}
				} catch (NullPointerException ex) {
					// sporadic nullpointers here reset the route and continue
					Lightpilot.log("Reset drivethread");
					// The thread restarts from the navigator's current state and retries after one
					// second.
					RouteNavigator navigator = Lightpilot.navigation;

					route = navigator.getRoute();
					index = navigator.getNodeIndex();
					if (index == 0) {
						index = 1;
					}
					running = true;
					remaining = navigator.getOffset();

					try {
						synchronized(this) {
							wait(1000);
						}
					} catch (Exception inner) {
					}
				} catch (Throwable ex) {
					Lightpilot.logError("Drivethread", ex);
					// Other errors drop the route, so the next pass publishes state 2 and ends.
					route = null;
				}
			}

			running = false;
			route = null;
			// The current drive thread always leaves position in state 2.
			if (driveThread == this) {
				position.state = 2;
			}
		}

	}


	/** The Bluetooth GPS source once a Bluetooth device is chosen in view 20, else null. */
	public GpsSource driver = null;

	/**
	 * Starts a device search whose results go to view 20: through the Bluetooth source when one
	 * runs, otherwise as a plain inquiry.
	 */
	public boolean startDeviceSearch() {
		if (driver != null) {
			return driver.search();
		}
		try {
			return BluetoothGps.discover();
		} catch (Exception ex) {
			Lightpilot.logError("Search", ex);
		}
		return false;
	}

	/**
	 * Connects to the device chosen in view 20. While the internal GPS runs, a Bluetooth entry turns
	 * it off, clears the saved address and name and hands over to a Bluetooth source; the internal
	 * entry does nothing.
	 */
	public void connect(Object device) {
		if (driver != null) {
			driver.select(device);
		} else if (!GpsSource.INTERNAL_ADDRESS.equals(((GpsEntry) device).address)) {
			try {
				((LocationTracker) this).setForcedOff(true);
				Settings.deviceAddress = null;
				Settings.deviceName = null;
				driver = new BluetoothGps(this);
				driver.select(device);
			} catch (Exception ex) {
				Lightpilot.logError("connect", ex);
			}
		}
	}

	/** 013's serial (comm port) GPS receiver, created at the start. */
	protected GpsSource sessionHandler = null;
}
