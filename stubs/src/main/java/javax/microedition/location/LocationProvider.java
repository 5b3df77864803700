// Stand-in for JSR-179 javax.microedition.location.LocationProvider (not served by any registry): a
// GPS receiver that drives along a recorded track (stub.gps.Track, file from -Dgps.track, else the
// sample track.nmea) in real time.
package javax.microedition.location;

import java.io.IOException;

import stub.gps.Track;

/**
 * Delivers the track's positions to its listener from its own thread, one each interval. A point
 * without fix gives an invalid Location and TEMPORARILY_UNAVAILABLE, the next fix AVAILABLE again;
 * the drive runs on while no one listens, and starts over after the track's last point.
 */
public class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	/** When the current drive began, shared by all providers like one receiver. */
	private static long driveStart = 0;

	private final Track track;
	/** Metres, from -Dgps.accuracy (default 10). */
	private final float accuracy;

	private LocationListener listener = null;
	private int intervalMillis;
	private Thread worker = null;

	private LocationProvider(Track track, float accuracy) {
		this.track = track;
		this.accuracy = accuracy;
	}

	/**
	 * A provider over the track, or null when the criteria ask for better accuracy than the
	 * receiver's. Throws LocationException when the track cannot be read.
	 */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		float accuracy = Float.parseFloat(System.getProperty("gps.accuracy", "10"));
		if (criteria != null && criteria.horizontalAccuracy > 0 && criteria.horizontalAccuracy < accuracy) {
			return null;
		}
		Track track;
		try {
			track = Track.load();
		} catch (IOException e) {
			throw new LocationException("GPS track: " + e.getMessage());
		}
		synchronized (LocationProvider.class) {
			long now = System.currentTimeMillis();
			if (driveStart == 0 || track.fixAt(now - driveStart) == null) {
				driveStart = now;
			}
		}
		return new LocationProvider(track, accuracy);
	}

	/**
	 * Sets the one listener, or none with null. The interval is in seconds; -1 means the default of
	 * one second and 0 state changes only. Timeout and maximum age do not matter here, as every
	 * fix is taken when it is delivered.
	 */
	public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		synchronized (this) {
			this.listener = listener;
			intervalMillis = (interval < 0 ? 1 : interval) * 1000;
			if (worker != null) {
				worker.interrupt();
			}
			worker = null;
			if (listener != null) {
				worker = new Thread(this::deliver, "GPS track");
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	/** Cancels pending getLocation requests; this provider takes none, so there is nothing to cancel. */
	public void reset() {
	}

	private synchronized boolean isCurrent(Thread thread) {
		return worker == thread;
	}

	private void deliver() {
		Thread me = Thread.currentThread();
		LocationListener target;
		int interval;
		synchronized (this) {
			target = listener;
			interval = intervalMillis;
		}
		int state = AVAILABLE;
		try {
			while (isCurrent(me)) {
				long now = System.currentTimeMillis();
				Track.Fix fix = track.fixAt(now - driveStart);
				int newState = fix == null ? OUT_OF_SERVICE : fix.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
				if (newState != state) {
					state = newState;
					target.providerStateChanged(this, state);
				}
				if (fix == null) {
					return;
				}
				if (interval == 0) {
					Thread.sleep(1000);
					continue;
				}
				Location location = new Location();
				if (fix.isValid()) {
					location = new Location(new QualifiedCoordinates(fix.latitude, fix.longitude, accuracy),
							fix.speed, fix.course, fix.toNmea(now, accuracy));
				}
				target.locationUpdated(this, location);
				Thread.sleep(interval);
			}
		} catch (InterruptedException stopped) {
			// a new listener replaced this one
		}
	}
}
