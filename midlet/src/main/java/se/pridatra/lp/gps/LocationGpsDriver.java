/*
 * Turns the platform Location API's callbacks into positions for the host tracker. locationUpdated
 * and providerStateChanged only append a Location or a string marker to fixQueue, and one
 * processing thread drains it, converting entries into CompassBar positions for
 * host.processPosition with a flag saying whether more wait. queueLock guards creating and
 * releasing the provider, which happens in start, stop, while forcedOff is set, and after an hour
 * without user activity.
 */
package se.pridatra.lp.gps;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.CompassBar;

public class LocationGpsDriver extends GpsSource implements LocationListener,
		Runnable {
	/**
	 * Set by the serial driver; while true the loop releases the provider and reports state 2
	 * instead of fixes.
	 */
	private boolean forcedOff = false;
	private LocationProvider locationProvider = null;

	private Vector fixQueue = new Vector();
	private Object queueLock = new Object();



	LocationGpsDriver(PositionTracker tracker) throws Exception {
		super(tracker);
		super.deviceName = "Inbyggd GPS";
		super.lastPosId = 1;
		Settings.deviceAddress = INTERNAL_ADDRESS;
		super.stopped = false;

		// The processing loop is started before the provider, so no callback is queued without a
		// consumer. A SecurityException from start propagates out of the constructor.
		Thread loop = new Thread(this);
		loop.setPriority(2);
		loop.start();
		try {
			start();
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	public void start() throws Exception {
		synchronized (queueLock) {
			if (locationProvider == null && !forcedOff) {
				try {
					Criteria criteria = new Criteria();
					// Horizontal accuracy of 200 m; if getInstance fails it is logged and the
					// provider stays null until start runs again.
					criteria.setHorizontalAccuracy(200);
					try {
						locationProvider = LocationProvider
								.getInstance(criteria);
					} catch (Throwable ex) {
						Lightpilot.logError("LocationGpsDriver.activity", ex);
					}
					if (locationProvider != null)
						locationProvider.setLocationListener(this, 1, 1, 1);
				} catch (SecurityException e) {
					throw e;
				}
			}
		}
	}

	public void locationUpdated(LocationProvider provider,
			Location location) {
		synchronized (fixQueue) {
			fixQueue.addElement(location);
			fixQueue.notify();
		}
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		// In JSR-179, 3 is OUT_OF_SERVICE and 2 is TEMPORARILY_UNAVAILABLE; AVAILABLE queues
		// nothing.
		if (newState == 3) {
			synchronized (fixQueue) {
				fixQueue.addElement("DISCONNECTED");
				fixQueue.notify();
			}
		} else if (newState == 2) {
			synchronized (fixQueue) {
				fixQueue.addElement("INVALID");
				fixQueue.notify();
			}
		}
	}

	public void run() {
		try {
			do {
				if (stopped)
					break;
				Object fix = null;
				boolean more = false;
				synchronized (fixQueue) {
					if (fixQueue.size() == 0)
						fixQueue.wait();
					if (fixQueue.size() != 0) {
						fix = fixQueue.firstElement();
						fixQueue.removeElementAt(0);
						more = fixQueue.size() > 0;
					}
				}
				CompassBar lastFix = super.host.position;
				try {
					// Checked on every pass, even after an empty wake-up, so the notify from
					// setForcedOff releases the provider at once; an entry taken this pass is
					// discarded.
					if (forcedOff) {
						fix = null;
						synchronized (queueLock) {
							if (forcedOff && locationProvider != null) {
								locationProvider.setLocationListener(null, -1, 0,
										0);
								locationProvider.reset();
								locationProvider = null;
								System.gc();
							}
						}
						lastFix.state = 2;
						super.host.processPosition(lastFix, null,
								null, false);
					} else if (fix != null) {
						if (fix instanceof Location) {
							Location location = (Location) fix;
							fix = null;
							boolean skip = false;
							if (location.isValid()) {
								QualifiedCoordinates coordinates = location
										.getQualifiedCoordinates();

								float course = location.getCourse();
								int heading = -1;
								// Course counts clockwise from north and becomes 90 minus course,
								// wrapped: course 0 gives 90, course 135 gives -45 then 315. NaN
								// leaves -1.
								if (!Float.isNaN(course)) {
									heading = (short) (90 - (int) course);
									if (heading < 0)
										heading += 360;
								}

								lastFix = new CompassBar();
								lastFix.state = 0;
								// Degrees times 100000, truncated, so 59.33 becomes 5933000.
								lastFix.latitude = (int) (coordinates.getLatitude() * 100000d);
								lastFix.longitude = (int) (coordinates
										.getLongitude() * 100000d);
								lastFix.bearing = heading;
								// Metres per second times 36, so 10 m/s gives 360; unknown speed
								// gives -1.
								lastFix.speed = Float.isNaN(location.getSpeed()) ? -1
										: (int) (location.getSpeed() * 36f);
								lastFix.precision = (int) coordinates
										.getHorizontalAccuracy();
								// At 30 or below the previous bearing is kept while navigation
								// state is 3 and the route id is not 7; faster fixes go through
								// applyOffset.
								if (lastFix.speed <= 30) {
									RouteNavigator navigator = Lightpilot.navigation;
									if (navigator.getState() == 3) {
										Route route = navigator.getRoute();
										if (route != null
												&& route.routeId != 7)
											lastFix.bearing = super.host.position.bearing;
									}
								} else {
									applyOffset(lastFix);
								}
							} else {
								// An invalid Location reuses the current position: state 3 skips
								// it, any other state becomes 1.
								lastFix = super.host.position;
								if (lastFix.state == 3) {
									skip = true;
								} else
									lastFix.state = 1;
							}
							if (!skip) {
								super.host.processPosition(lastFix,
										null, null, more);
								// After 3600000 ms (one hour) without user activity, the provider
								// is released unless navigating, on screen 17, 3 or 4, or
								// keepGpsOn is set. It stays off until start runs again.
								if (Lightpilot.lastActivity < System.currentTimeMillis()
										- 3600000) {
									int screenId = Lightpilot.getViewType();
									if (!Lightpilot.navigation.isNavigating()
											&& screenId != 17
											&& screenId != 3
											&& screenId != 4
											&& !Settings.keepGpsOn) {
										synchronized (queueLock) {
											if (locationProvider != null) {
												locationProvider
														.setLocationListener(null,
																-1, 0, 0);
												locationProvider.reset();
												locationProvider = null;
												System.gc();
											}
										}
										lastFix.state = 2;
										super.host
												.processPosition(
														lastFix, null,
														null, false);
									}
								}
							}
						} else {
							// Markers reuse the current position: DELIVER re-reports it, INVALID
							// sets state 1, DISCONNECTED state 2.
							String event = (String) fix;
							if ("DELIVER".equals(event))
								super.host.processPosition(lastFix,
										null, null, more);
							else if ("INVALID".equals(event)) {
								lastFix.state = 1;
								super.host.processPosition(lastFix,
										null, null, more);
							} else if ("DISCONNECTED".equals(event)) {
								lastFix.state = 2;
								super.host.processPosition(lastFix,
										null, null, more);
							}
						}
					}
				} catch (Throwable e) {
					Lightpilot.logError("gps", e);
				}
			} while (true);
		} catch (Throwable e) {
			Lightpilot.logError("ExecThread", e);
		}
	}

	public boolean isForcedOff() {
		return forcedOff;
	}

	public void setForcedOff(boolean forcedOff) {
		this.forcedOff = forcedOff;
		try {
			if (forcedOff == true) {
				synchronized (fixQueue) {
					fixQueue.notify();
				}
			} else {
				start();
			}
		} catch (java.lang.Exception ex) {
			Lightpilot.logError("setGpsForcedOff", ex);
		}
	}
	
	/**
	 * Queues a re-report only when the current position already has state 2.
	 */
	public void deliver() {
		if (super.host.position.state == 2)
			synchronized (fixQueue) {
				fixQueue.addElement("DELIVER");
				fixQueue.notify();
			}
	}

	public boolean isAvailable() {
		int i = 0;
		return true;
	}

	public void stop() {
		super.stop();
		synchronized (fixQueue) {
			fixQueue.notify();
		}
		synchronized (queueLock) {
			if (locationProvider != null) {
				locationProvider.setLocationListener(null, -1, 0, 0);
				locationProvider.reset();
				locationProvider = null;
				System.gc();
			}
		}
	}

	public boolean search() {
		try {
			return BluetoothGps.discover();
		} catch (Exception ex) {
			Lightpilot.logError("Search", ex);
		}
		return false;
	}

	/**
	 * The internal entry does nothing; any other stops this driver, clears the saved device and
	 * hands the entry to a new BluetoothGps installed as host.driver.
	 */
	public void select(Object selItem) {
		GpsEntry gpSetting = (GpsEntry) selItem;
		if (!INTERNAL_ADDRESS.equals(gpSetting.address)) {
			stop();
			try {
				Settings.deviceAddress = null;
				Settings.deviceName = null;
				super.host.driver = new BluetoothGps(
						super.host);
				super.host.driver.select(gpSetting);
			} catch (Exception ex) {
				Lightpilot.logError("connect", ex);
			}
		}
	}
}
