package se.pridatra.lightpilot;

import java.io.IOException;

import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.gui.GpsInfoPage;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.NavigationUtils;

/**
 * 
 * <p>
 * The PositionTracker class takes care of everything related to navigation and animating the position.
 */

public class PositionTracker {

	/** The current position. */
	public CompassBar currentPosition = null;

	/** The time when the last position was saved. */
	private long lastSaveTime = 0;
	
	/** Value indicating that the application is shutting down. */
	protected boolean stopped = false;

	/** The number of GPS sentences in a row without a real position fix. */
	private int noFixCount = 0;
	
	/** Last reported number of satellites to use. */
	private int satelliteCount;
	
	/** Last reported Hdop. */
	private int hdop = 0;

	/** Thread that moves the current position along the route. */
	protected DriveThread driveThread = null;
	
	/** Speed in meters per second used when moving the position along the route. */
	private int searchSpeed = 14;

	/** Sum of all measured speed samples since start of trip. */
	private long speedSum = 0;

	/** Number of speed samples since start of trip. */
	private int speedSamples = 0;
	
	/** The highest speed reached on this trip, in kilometers per hour. */
	private int maxSpeed = 0;
	
	/** Time of trip start. */
	private long tripStartTime = System.currentTimeMillis();

	
	/**
	 * PositionTracker constructor.
	 */

	protected PositionTracker() {
	
		// Create an object with the last position, but don't start tracking yet.
		try {
			// Reads the last saved position from record 2. Any failure, including a missing or
			// unreadable record, falls to the fixed fallback below with state 2.
			currentPosition = new CompassBar( Lightpilot.readRecord( 2 ) );
			// Only a successful read sets lastSaveTime. After the fallback it stays 0, so the
			// first valid RMC fix is written at once, since any current time exceeds 0 + 20000.
			lastSaveTime = System.currentTimeMillis();
		} catch (Exception e) {
			currentPosition = new CompassBar( 5933217, 1806243, 0 );
			currentPosition.state = 2;
		}
		
	}
	

	/**
	 * Creates a position tracker.
	 * @throws Exception if the tracker could not be created
	 */

	public static PositionTracker create() throws Exception {

		return new BluetoothGpsTracker();

	}


	/**
	 * @see BluetoothGpsTracker#startInquiry
	 */
	public boolean startInquiry() {
		return false;
	}

	
	/**
	 * @see BluetoothGpsTracker#connectTo
	 */
	public void connectTo( Object device ) {
	}


	/**
	 * Stops the tracker, must be called for a graceful shutdown. */

	public void stop() {

		stopped = true;

		// Wakes the Bluetooth IO thread from its wait( 10000 ) on this tracker, so it sees stopped
		// without waiting out the timeout.
		synchronized ( this) {
			notify();
		}
		
		if (driveThread != null) {
			// Wakes the drive thread from its one-second wait between steps.
			synchronized (driveThread) {
				driveThread.notify();
			}
		}
		
	}


	/**
	 * Checks whether the tracker is busy. */

	public boolean isActive() {

		// && binds tighter than ||, so this is true when the drive thread runs, or otherwise when
		// the position state is 2.
		return driveThread != null && driveThread.isRunning() || currentPosition.state == 2;

	}


	/**
	 * Starts driving along the active route. */

	public void startDriving() {

		// A new drive thread is only created from state 2 or while already driving. Any previous
		// one is told to end before the replacement starts itself in its constructor.
		if (currentPosition.state == 2 || isDriving()) {
			if (driveThread != null)
				driveThread.stopFollowing( false );
			driveThread = new DriveThread();
		}
			
	}


	/**
	 * Checks if the tracker is active in the drive thread. */

	public boolean isDriving() {
		return driveThread != null && driveThread.isRunning();
	}


	/**
	 * Stops the drive thread without stopping any real GPS thread. */

	public void stopDriving() {

		if (driveThread != null)
			driveThread.stopFollowing( true );

	}


	/**
	 * Gets the average speed, in km/h, on the current trip, or -1 if there is no speed available. */
	
	public int getAverageSpeed() {
		
		// Returns -1 rather than dividing by zero when no sample exists. Integer division
		// truncates, e.g. a sum of 95 over 2 samples gives 47.
		return speedSamples == 0 ? -1 : (int) (speedSum / speedSamples);
		
	}
	
	
	/**
	 * Retrieves the highest measured speed since start of trip, in kilometers per hour.
	 */
	
	public int getMaxSpeed() {
		return maxSpeed;
	}
	
	
	/**
	 * Gets the time elapsed since start of trip.
	 * 
	 * @return time in seconds
	 */
	
	public int getElapsedSeconds() {
		return (int) ((System.currentTimeMillis() - tripStartTime) / 1000);
	}
	

	/**
	 * Starts a trip, keeps position where it is but resets the average speed measurement. */

	public void startTrip() {
		
		maxSpeed = 0;
		tripStartTime = System.currentTimeMillis();
			
		if (currentPosition.isReady()) {
			// Seeds the new trip with the current speed as its first sample, so the average is
			// defined straight away.
			speedSamples = 1;
			speedSum = currentPosition.speed;
		} else
			speedSum = speedSamples = 0;
		
	}
	
	
	/**
	 * Saves the last position taken from a route as last position.
	 * 
	 * @param p a fake position taken from the journey route
	 */

	public void savePosition( CompassBar p ) {

		// The route-derived position is stored with state 2, the same state the constructor
		// fallback uses.
		p.state = 2;
		currentPosition = p;
		
		try {
			Lightpilot.writeRecord( 2, currentPosition.toBytes(), false );
		} catch (IOException e) {
			Lightpilot.logError( "setLastPostion", e );
		}

	}


	/**
	 * Checks whether a valid position is available. */

	public boolean hasValidPosition() {

		int ps = currentPosition.state;
		if (ps == 2) {
			return true;
		} else if (ps == 1) {
			// A position in state 1 only counts as valid after five or more consecutive sentences
			// without a fix. A fix or an estimate resets noFixCount to 0.
			return noFixCount >= 5;
		} else
			return false;
		
	}


	/**
	 * Parses a coordinate in NMEA notation. */

	private int parseCoordinate( String text ) {

		// Converts NMEA ddmm.mmmm into hundred-thousandths of a degree. For "5920.1234", minutes
		// is 5920 and secondParts 1234, giving 5900000 + 20 * 10000 / 6 + 1237 / 6 = 5900000 +
		// 33333 + 206 = 5933539. An empty string yields 0, and a parse error is printed and then
		// thrown.
		int length = text.length();
		int result = 0;

		try {
			if (length > 0) {
				
				int dotPos = text.indexOf( '.' );

				// Pad a short fraction with zeros.

				while (text.length() - dotPos < 5) {
					// The substring below needs four fraction digits, e.g. "5920.123" becomes
					// "5920.1230".
					text += '0';
				}
				
				int minutes = Integer.parseInt( text.substring( 0, dotPos ) );
				int secondParts = Integer.parseInt( text.substring( dotPos + 1, dotPos + 5 ) );

				int midprod = (minutes / 100);
				// The + 3 rounds the fraction of a minute to the nearest unit before dividing by
				// 6.
				result = midprod * 100000 + (minutes - midprod * 100) * 10000 / 6 + (secondParts + 3) / 6;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException( text );
		}
			
		return result;

	}


	/**
	 * Parses a decimal value from NMEA notation into tenths. */

	private int parseTenths( String text ) {

		// Returns the value times ten, dropping digits after the first decimal: "12.34" gives 123,
		// "7" gives 70, and an empty field gives 0.
		int result = 0;

		if (text.length() > 0) {

			int dotPos = text.indexOf( '.' );
			if (dotPos == -1) {
				result = Integer.parseInt( text ) * 10;
			} else {
				
				int whole = Integer.parseInt( text.substring( 0, dotPos ) );
				int frac = Integer.parseInt( text.substring( dotPos + 1, dotPos + 2 ) );
				result = whole * 10 + frac;
			}
		}

		return result;
		
	}


	/**
	 * Parses a NMEA-0183 string sent from the GPS appliance. */

	protected void parseSentence( String sentence ) {

		try {

			if (sentence.startsWith( "$GPRMC" )) {
			
				// Interpret an RMC message.
				
				CompassBar newPos = null;
				Tokenizer tok = new Tokenizer( sentence, ',' );

				tok.nextToken();
				tok.nextToken();
			
				// Include the position only if it is valid, which is indicated by a token value of A.
				
				if ( tok.nextToken().equals("A")) {
			
					int latitude = parseCoordinate( tok.nextToken() );
					if (tok.nextToken().equals( "S" ))
						latitude = 0 - latitude;
			
					int longitude = parseCoordinate( tok.nextToken() );
					if (tok.nextToken().equals( "W" ))
						longitude = 0 - longitude;
			
					// Parse the speed, given in tenths of knots, and convert it to kilometers per hour.
			
					int vSpeed = parseTenths( tok.nextToken() );
					// Tenths of knots to km/h. One knot is 1.852 km/h, so 100 (10.0 knots) gives
					// 100 * 1852 / 10000 = 18.
					int vSpeed_IS = vSpeed * 1852 / 10000;
			
					// Turns the course over ground, clockwise from north, into an angle
					// counterclockwise from east. 45.0 gives 45, and 180.0 gives -90, which wraps
					// to 270 below.
					int bearing = 90 - parseTenths( tok.nextToken() ) / 10;
					if (bearing < 0)
						bearing += 360;
			
					newPos = new CompassBar( latitude, longitude, bearing );
				
					// speedKnots keeps the raw speed in tenths of knots. speed holds km/h and feeds
					// the speed statistics and the correction.
					newPos.speedKnots = vSpeed;
					newPos.speed = vSpeed_IS;

					// Save sat. count and HDOP in the object. 
					newPos.precision = hdop;
					newPos.satellites = satelliteCount;

					// Save the current position at most every 20 seconds. Useful when reopening
					// the journey later on.

					long ts = System.currentTimeMillis();
					if (ts > lastSaveTime + 20000) {
						
						lastSaveTime = ts;
						try {
							Lightpilot.writeRecord( 2, newPos.toBytes(), false );
						} catch (IOException e) {
							Lightpilot.logError( "parseString", e );
						}

					}

					// At 5 km/h or less the reported course is not used. The previous bearing is
					// kept and no forward correction is applied.
					if (newPos.speed <= 5) {

						// The last speed was under the "set-bearing" limit, use the saved bearing.
						newPos.bearing = currentPosition.bearing;
						
					} else {
						
						// Calculate the corrected position based on speed and direction.
						applyCorrection( newPos );

					}
					
					noFixCount = 0;
					currentPosition = null;
					currentPosition = newPos;

				} else {

					// Check if it is possible to estimate the position using the route.
					newPos = estimatePosition();

					if (newPos != null) {

						noFixCount = 0;
						currentPosition = null;
						currentPosition = newPos;

					} else {
								
						// The GPS currently doesn't know the position.
						
						noFixCount++;
						if (currentPosition.state != 1)
							currentPosition.state = 1;

					}
										
				}
				
				// Every RMC sentence, with or without a fix, ends a simulated drive, so only one
				// source updates the position.
				if (driveThread != null)
					driveThread.stopFollowing( false );
					
				// Also runs without a fix, so the position is still passed on, then in state 1.
				currentPosition.resetTimestamp();
				updatePosition( currentPosition );
			
			} else if (sentence.startsWith( "$GPGGA" )) {

				// Parse the satellite count and horizontal precision.
				
				Tokenizer tok = new Tokenizer( sentence, ',' );

				// Skips the sentence tag and the six GGA fields before the satellite count.
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				String satCount = tok.nextToken();
				String hdopText = tok.nextToken();

				if (hdopText.length() > 0) {
					
					int dotPos = hdopText.indexOf( '.' );
					int whole = Integer.parseInt( hdopText.substring( 0, dotPos ) );
					int frac = hdopText.charAt( dotPos + 1 ) - '0';
					// HDOP is kept in tenths: "1.3" gives 13. Both values are only attached to
					// later RMC positions.
					hdop = whole * 10 + frac;
					
				} else
					hdop = 0;
					
				satelliteCount = Integer.parseInt( satCount );
				
			}

		} catch (Exception e) {
			Lightpilot.logError( sentence, e );
		}
	
	}


	/**
	 * Estimates the position along the loaded route.
	 * @return a position calculated along the route, or null if no route is active
	 * 	or no exit point of sign type 1 is near
	 */

	private CompassBar estimatePosition() {

		RouteNavigator ns = Lightpilot.navigator;
		
		// Estimation only runs while the navigation state is 3. Otherwise null is returned and the
		// caller counts a missed fix.
		if (ns.getState() == 3) {

			Route activeRoute = ns.getRoute();
			int activeIndex = ns.getNodeIndex();
			int remaining = ns.getOffset();

			// If an exit point of sign type 1 is near, move the position along the route at the measured speed.
	
			RouteNode oldRp = activeRoute.getNode( activeIndex );
			short lastSegment = oldRp.roadIndex;

			RoadLink oldEp = activeRoute.getLink( lastSegment );
			int lastSignType = 0;
			if (lastSegment > 0)
				lastSignType = activeRoute.getLink( lastSegment - 1 ).roadType;
			
			boolean nearSign = lastSignType == 1;
			
			// The upcoming named point counts as near when the remaining distance plus its
			// cumulative gap to the current node is under 70. A preceding point of sign type 1
			// counts regardless.
			if (!nearSign && oldEp.roadType == 1 && remaining + oldEp.cumulativeDistance - oldRp.cumulativeDistance
								< 70) {

				nearSign = true;
				
			}

			if (nearSign) {

				int nodeTotal = activeRoute.getNodeCount();

				// Distance covered in one second, using a speed of at least 7 km/h converted to meters per second.
				
				int fullDistance = remaining - 10 * Math.max( currentPosition.speed, 7 ) / 36; 

				// See how many points we move beyond.
				
				while ( fullDistance < 0 && activeIndex < nodeTotal - 1) {
					// Each overshoot advances one node and adds that segment's length, until the
					// distance is non-negative again.
					activeIndex++;
					int travel = oldRp.cumulativeDistance;
					oldRp = activeRoute.getNode(activeIndex);
					fullDistance += oldRp.cumulativeDistance - travel;
				}

				if (fullDistance < 0) 
					fullDistance = 0; // If we've passed the last point, stop in it.

				// Get the route parts that we're interpolating between; node index 0 is read as 1 so
				// node index - 1 exists.
				if (activeIndex == 0) {
					activeIndex = 1;
					oldRp = activeRoute.getNode( activeIndex );
				}
				RouteNode nearestRp = oldRp;
				RouteNode previousRp = activeRoute.getNode( activeIndex - 1 );

				// Express travel as percent expressed as a value between 0 and 100 = remaining/full distance
				int sectionDistance = nearestRp.cumulativeDistance - previousRp.cumulativeDistance;
				// A 100 m section with 30 m still to go gives percent 70, placing the estimate 70%
				// of the way from previousRp to nearestRp.
				int percent = sectionDistance == 0 ? 100 : 100 * (sectionDistance - fullDistance) / sectionDistance;

				// Calculate position by stepping along the section
				CompassBar result = new CompassBar();
				result.latitude = previousRp.latitude + (nearestRp.latitude - previousRp.latitude) * percent / 100;
				result.longitude = previousRp.longitude + (nearestRp.longitude - previousRp.longitude) * percent / 100;
				result.bearing = previousRp.bearingTo( nearestRp );

				result.speed = currentPosition.speed;
				// Estimated positions carry state 3 and keep the last measured speed.
				result.state = 3;
				
				return result;
				
			}

		}

		return null;

	}

	
	/**
	 * Calculates the corrected position by using the speed and bearing of the position.
	 */

	private void applyCorrection( CompassBar compass ) {

		// Move the position along the bearing in proportion to the speed; the longitude step is scaled by the latitude.
		int correction = compass.speed * 3 * 10;
		
		// Latitude moves with the sine of the bearing and longitude with its cosine, matching the
		// east-based, counterclockwise bearing set in parseSentence. The longitude step is divided
		// by the latitude scale.
		int latitudeScale = NavigationUtils.cosScaledDegrees( compass.latitude );
		
		int latitudeDelta = NavigationUtils.sinDegrees( compass.bearing ) * correction / 12700;
		int longitudeDelta = NavigationUtils.cosDegrees( compass.bearing ) * correction / (100 * latitudeScale);
		
		compass.latitude += latitudeDelta;
		compass.longitude += longitudeDelta;

	}


	/**
	 * Sets a new position, updates the trip statistics and passes the position on to the application. */

	protected void updatePosition( CompassBar position ) {

		currentPosition = null;			
		currentPosition = position;
		
		// Calculate speed.

		int displaySpeed = position.speed;
		// Only available positions with a speed of 0 to 999 km/h enter the maximum and the
		// average. The position is passed on regardless.
		if (position.isReady() && displaySpeed >= 0 && displaySpeed < 1000) {
		
			maxSpeed = Math.max( displaySpeed, maxSpeed );
			speedSum += displaySpeed;
			speedSamples++;
			
		}
			
		Lightpilot.deliverPosition( currentPosition );
			
	}

	
	/**
	 * Gets the GPS information screen.
	 * 
	 * @return the GPS information screen
	 */
	
	protected GpsInfoPage getScreen() {
		return (GpsInfoPage) Lightpilot.getScreen( 8 );
	}
	

	/**
	 * The drive thread moves the current position along the route.
	 */

	class DriveThread extends Thread {

		/**
		 * Cleared from other threads by stopFollowing. run() copies it into a local once per pass,
		 * so a concurrent clear cannot take effect mid-step.
		 */
		private Route route = null;
		private boolean running = false;
		private int nodeIndex = 0;
		private int remainingDistance = 0;
			// The distance along the route that remains to reach the next node.


		/**
		 * Creates and starts the drive thread. */

		DriveThread() {

			RouteNavigator ns = Lightpilot.navigator;
			route = ns.getRoute();
			nodeIndex = ns.getNodeIndex();
			running = true;
			remainingDistance = ns.getOffset();

			start();

		}

	
		/**
		 * Stops following the position along the route. If inactive is false the thread ends at once, otherwise
		 * it marks the position as no longer following the route before it ends. */
	
		public void stopFollowing(boolean inactive) {

			// A cleared route makes the next pass set state 2, publish the position and end. With
			// inactive false, running is also cleared, so the loop ends without that update.
			route = null;
			if (!inactive)
				running = false;

		}


		/**
		 * Tells if the thread is running.
		 */
	
		public boolean isRunning() {
			return running;
		}


		/**
		 * The main thread method, advances the position along the route. */

		public void run() {

			setPriority( Thread.MAX_PRIORITY );

			try {

				while (running && !stopped) {

					// Work on a local reference, as the route may be cleared by another thread.
					Route activeRoute = route;

					if (activeRoute != null) {
	
						int fullDistance = 0;

						// Decrease the remaining distance by the distance travelled and see how many nodes we have passed in order to find the current segment.
						remainingDistance -= searchSpeed;

						int currentLength;
					
						while (true) {
							
							// Requires nodeIndex of at least 1, since each segment is measured
							// from the preceding node.
							currentLength = activeRoute.getNode( nodeIndex ).cumulativeDistance - activeRoute.getNode( nodeIndex - 1 ).cumulativeDistance;
							
							if (remainingDistance < 0) {
								
								nodeIndex++;
								// Reaching getNodeCount means the last node was passed, so the
								// position is pinned there with speed 0.
								if (nodeIndex != activeRoute.getNodeCount()) {
									int segmentLength = activeRoute.getNode( nodeIndex ).cumulativeDistance - activeRoute.getNode( nodeIndex - 1 ).cumulativeDistance;
									remainingDistance += segmentLength;
								} else {

									// The end of the route has been reached, stop at the last node.
									
									GeoPoint prev = activeRoute.getNode( nodeIndex - 2 );
									GeoPoint crp = activeRoute.getNode( nodeIndex - 1 );
									currentPosition = new CompassBar();
									currentPosition.longitude = crp.longitude;
									currentPosition.latitude = crp.latitude;
									currentPosition.speed = 0;
									currentPosition.bearing = prev.bearingTo( crp );
									currentPosition.state = 3;

									activeRoute = null;
									// A null route makes the following pass take the else branch,
									// which sets state 2 and ends the thread.
									route = null;
									
									break;
									
								}
									
							} else
								break;
							
						}
						
						if (activeRoute != null) { // In order not to look for trouble here, test if the route was unset.
						
							// Avoid a division by zero when two nodes coincide.
							
							if (currentLength == 0)
								currentLength = 1;
							
							// Use the current travelled distance as offset in the current segment.
							
							fullDistance = currentLength - remainingDistance;
						
							// Figure out the percent value corresponding to the distance travelled along the current segment.
							// Multiply by 100 to avoid using floating point numbers.
							
							int percent = 100 * fullDistance / currentLength;
							
							// Construct a position node as the previous node stepped percent along the way to the current node.
							GeoPoint prev = activeRoute.getNode( nodeIndex - 1 );
							GeoPoint crp = activeRoute.getNode( nodeIndex );
	
							// Then interpolate between the previous RP and the current and use percent value as the distance
							// travelled. The heading is measured from the previous node, to the current one.
	
							currentPosition = new CompassBar();
				
							currentPosition.latitude = prev.latitude + (crp.latitude - prev.latitude) * percent / 100;
							currentPosition.longitude = prev.longitude + (crp.longitude - prev.longitude) * percent / 100;
							currentPosition.bearing = prev.bearingTo( crp );
							currentPosition.speed = searchSpeed * 36 / 10; // Show the speed in kilometers per hour.
							currentPosition.state = 3;
	
						}
	
						// Also publishes the end-of-route position built above.
						currentPosition.resetTimestamp();
						updatePosition( currentPosition );
	
					} else {

						currentPosition.state = 2;
						updatePosition( currentPosition );
						running = false;
	
					}

					if (running) {
						try {
							synchronized (this) {
								wait( 1000L );
							}
						} catch (InterruptedException ignored_ex) {
						}
					}

				}

			} catch (Throwable t) {

				Lightpilot.logError( "Drivethread", t );
					
			}

			// Reached after a normal end or any Throwable, so isRunning reports false either way.
			running = false;
			route = null;
		
		}

	}
	
}
