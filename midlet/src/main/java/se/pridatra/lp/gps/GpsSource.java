/*
 * Base for GPS sources: it holds the link to the host PositionTracker and turns NMEA $GPRMC and
 * $GPGGA sentences into CompassBar positions passed to host.processPosition. $GPGGA sentences
 * always update the altitude and satellite count that later $GPRMC positions carry. They produce a
 * position of their own only when parseSentence is called with ignoreDeliver true, and then speed
 * and bearing come from the previous GGA fix. Threads in subclasses run until stop() sets stopped.
 */
package se.pridatra.lp.gps;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.GpsConnectScreen;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Tokenizer;

public abstract class GpsSource {
	/**
	 * Address marking the built-in GPS entry in device lists.
	 */
	public static String INTERNAL_ADDRESS = "INTERNAL_GPS_ADDRESS";

	protected PositionTracker host = null;

	/** Threads exit when stopped is true */
	protected boolean stopped = false;
	/**
	 * Stores the connection state in host.counter and repaints only when the current view type is
	 * 6.
	 */
	protected void setState(int newState) {
		if (host.counter != newState) {
			host.counter = newState;
			if (Lightpilot.getViewType() == 6) {
				Lightpilot.currentCanvas().requestRepaint(false);
			}
		}
	}

	public String deviceName = null;
	/** Present state of connection to GPS */
	public int state = 0;
	public int lastPosId = -1;

	/**
	 * Latest altitude (tenths) and satellite count from $GPGGA.
	 */
	private int satellites = 0;
	private int altitude = 0;
	/**
	 * Previous GGA-derived fix, used to compute speed and bearing for the next one.
	 */
	public CompassBar lastPosition = null;

	private Tokenizer splitter = new Tokenizer(',');

	GpsSource(PositionTracker host) {
		this.host = host;
	}

	public void start() throws Exception {
	}

	public void stop() {
		stopped = true;
	}

	/** Start a device search */
	public boolean search() {
		return false;
	}

	public boolean isAvailable() {
		return true;
	}

	public void select(Object device) {
	}

	public void checkTimeout() {
	}

	/**
	 * Converts NMEA ddmm.mmmm to degrees times 100000. Example: "5920.1234" gives deg 59, min 20,
	 * frac 1234, so 5900000 + 33333 + 206 = 5933539, or 59.33539 degrees. An empty string gives 0.
	 */
	private int parsePosition(String posStr) throws Exception {
		int len = posStr.length();
		int result = 0;
		try {
			if (len > 0) {
				int decimal = posStr.indexOf('.');
				// Zeros are appended so that a shorter fraction still yields the four digits read
				// below.
				while (posStr.length() - decimal < 5) {
					posStr = posStr + '0';
				}
				int degrees = Integer.parseInt(posStr.substring(0, decimal));
				int frac = Integer.parseInt(posStr.substring(decimal + 1, decimal + 5));
				int deg = degrees / 100;
				int min = degrees - deg * 100;
				// Adding 3 before dividing by 6 rounds the fraction of a minute to the nearest
				// unit.
				result = deg * 100000 + (min * 10000 / 6) + ((frac + 3) / 6);
			}
		} catch (Exception e) {
			Lightpilot.logError("parsePos " + posStr, e);
			throw e;
		}
		return result;
	}

	/**
	 * Returns tenths, keeping only the first fraction digit: "12.34" gives 123, "7" gives 70, ""
	 * gives 0.
	 */
	private int parseTenths(String value) {
		int result = 0;
		if (value.length() > 0) {
			int decimal = value.indexOf('.');
			if (decimal == -1) {
				result = Integer.parseInt(value) * 10;
			} else {
				result = Integer.parseInt(value.substring(0, decimal)) * 10 + Integer.parseInt(value.substring(decimal + 1, decimal + 2));
			}
		}
		return result;
	}

	/**
	 * XORs every character between the leading '$' and the '*' and compares the result with the
	 * two hex digits at the end. Strings of 10 characters or fewer, or with anything after those
	 * digits, fail.
	 */
	protected boolean checksumValid(String s) {
		int len = s.length();
		if (len > 10 && s.charAt(len - 3) == '*') {
			int checksum = 0;
			for (int i = 1; i < len - 3; i++) {
				checksum ^= s.charAt(i);
			}
			char d1 = Character.toLowerCase(s.charAt(len - 2));
			char d2 = Character.toLowerCase(s.charAt(len - 1));
			// Subtracting 'a' - 10 maps 'a'..'f' to 10..15; digits subtract '0'.
			int expected = 16 * (d1 - ((d1 < 'a') ? '0' : ('a' - 10)));
			expected += d2 - ((d2 < 'a') ? '0' : ('a' - 10));
			return checksum == expected;
		}
		return false;
	}

	/**
	 * Returns true only for a handled $GPRMC sentence.
	 */
	protected boolean parseSentence(String sentence, boolean ignoreDeliver, boolean suppressDelivery) {
		CompassBar previous = host.position;
		CompassBar newPosition = previous;
		try {
			if (sentence.startsWith("$GPRMC")) {
				splitter.setInput(sentence);
				String time = null;
				splitter.nextToken();
				time = splitter.nextToken();
				String date = null;
				String valid = splitter.nextToken();
				if (valid.equals("A")) {
					int lat = parsePosition(splitter.nextToken());
					String ns = splitter.nextToken();
					if (ns.equals("S")) {
						lat = -lat;
					}
					int lon = parsePosition(splitter.nextToken());
					String ew = splitter.nextToken();
					if (ew.equals("W")) {
						lon = -lon;
					}
					int speed = parseTenths(splitter.nextToken());
					// Multiplies tenths of a knot by 1.852 (km per nautical mile): 100 gives 185.
					int speedMph = speed * 1852 / 1000;
					// Course over ground becomes 90 minus the course, wrapped to 0..359: course 0
					// gives 90, and course 180 gives -90, then 270.
					int bearing = 90 - parseTenths(splitter.nextToken()) / 10;
					if (bearing < 0) {
						bearing += 360;
					}
					date = splitter.nextToken();
					newPosition = new CompassBar(lat, lon, bearing);
					newPosition.speedKnots = speed;
					newPosition.speed = speedMph;
					newPosition.altitude = altitude;
					newPosition.satellites = satellites;

					// At speed 30 or below the new bearing is replaced by the previous one; faster
					// positions are shifted by applyOffset.
					if (newPosition.speed <= 30) {
						newPosition.bearing = previous.bearing;
					} else {
						applyOffset(newPosition);
					}

					newPosition.resetTimestamp();
				} else {
					// With an invalid fix, the host's current position object itself is given
					// state 1.
					time = null;
					newPosition.resetTimestamp();
					newPosition.state = 1;
				}
				if (host.driveThread != null) {
					host.finishDrive();
				}
				host.processPosition(newPosition, time, date, suppressDelivery);
				return true;
			} else if (sentence.startsWith("$GPGGA")) {
				splitter.setInput(sentence);
				splitter.nextToken();
				splitter.nextToken();
				String latVal = splitter.nextToken();
				String ns = splitter.nextToken();
				String lonVal = splitter.nextToken();
				String ew = splitter.nextToken();
				/* Fix quality 0 for invalid, 1 for GPS fix, 2 for DGPS fix */
				String quality = splitter.nextToken();
				String satsStr = splitter.nextToken();
				splitter.nextToken();
				String altStr = splitter.nextToken();
				if (altStr.length() > 0) {
					int decimal = altStr.indexOf('.');
					// Altitude in tenths: "123.4" gives 1234. For "-12.5", 10 * -12 + ('0' - '5')
					// gives -125, the digit subtracted to keep the sign.
					altitude = 10 * Integer.parseInt(altStr.substring(0, decimal)) + (altStr.charAt(0) == '-' ? '0' - altStr.charAt(decimal + 1) : altStr.charAt(decimal + 1) - '0');
				} else {
					altitude = 0;
				}
				if (satsStr.length() > 0) {
					satellites = Integer.parseInt(satsStr);
				} else {
					satellites = 0;
				}

				// Only in this mode does a $GPGGA sentence build and deliver a position.
				if (ignoreDeliver) {
					boolean hasFix = !quality.equals("0");
					if (hasFix) {
						int lat = parsePosition(latVal);
						if (ns.equals("S")) {
							lat = -lat;
						}
						int lon = parsePosition(lonVal);
						if (ew.equals("W")) {
							lon = -lon;
						}
						newPosition = new CompassBar(lat, lon, 0);
						newPosition.altitude = altitude;
						newPosition.satellites = satellites;

						if (lastPosition != null) {
							if (lastPosition.isReady()) {
								newPosition.speed = newPosition.distanceTo(lastPosition) * 36;
								newPosition.bearing = lastPosition.bearingTo(newPosition);
								if (newPosition.bearing < 0) {
									newPosition.bearing += 360;
								}
							} else {
								newPosition.speed = 0;
								newPosition.bearing = lastPosition.bearing;
							}
						}

						// Stored before the low-speed bearing override, so the computed bearing
						// carries into the next comparison.
						lastPosition = new CompassBar(lat, lon, newPosition.bearing);
						lastPosition.speed = newPosition.speed;
						if (newPosition.speed <= 30) {
							newPosition.bearing = previous.bearing;
						} else {
							applyOffset(newPosition);
						}
						newPosition.resetTimestamp();
					} else {
						newPosition = previous;
						newPosition.resetTimestamp();
						newPosition.state = 1;
						if (lastPosition != null) {
							lastPosition.state = 1;
						}
					}
					if (host.driveThread != null) {
						host.finishDrive();
					}
					host.processPosition(newPosition, null, null, suppressDelivery);
				}
			}
		} catch (Exception e) {
			Lightpilot.logError(sentence, e);
		}
		return false;
	}

	/**
	 * Moves the position ahead along its bearing by speed * 10 / 3 (speed 300 gives 1000). With
	 * bearing measured from east, the sine part is added to latitude and the cosine part to
	 * longitude, scaled by cosScaledDegrees of the latitude.
	 */
	protected void applyOffset(CompassBar newPosition) {
		int offsetMeters = newPosition.speed * 10 / 3;
		int latitude = NavigationUtils.cosScaledDegrees(newPosition.latitude);
		int x = NavigationUtils.sinDegrees(newPosition.bearing) * offsetMeters / 12700;
		int y = NavigationUtils.cosDegrees(newPosition.bearing) * offsetMeters / (latitude * 100);
		newPosition.latitude += x;
		newPosition.longitude += y;
	}

	protected GpsConnectScreen getListScreen() {
		// The GPS list screen is view 20.
		return ((GpsConnectScreen)Lightpilot.getView(20));
	}

	/**
	 * Delivers synchronously on the caller's thread; BluetoothGps queues it instead.
	 */
	public void deliver() {
		host.processPosition(host.position, null, null, false);
	}
}
