/*
 * Passes fixes from the device location API through a queue to a low-priority worker thread, so
 * the listener callbacks only enqueue and return. Location updates, provider state markers and
 * refresh requests all go into the queue. The worker, started in start before the listener is
 * registered, takes one element at a time, turns a valid Location into a CompassBar and hands it
 * to the inherited processPosition. The lock guards opening and dropping the provider, and
 * forcedOff makes the worker drop the listener and report state 2.
 */
package se.pridatra.lp.gps;

import java.util.Vector;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.CompassBar;

/**
 * This class implements a communication helper for the GPS hardware.
 */
public class LocationTracker extends PositionTracker implements LocationListener, Runnable {

	/** Whether GPS is forced off */
    private boolean forcedOff = false;
    
	private LocationProvider provider = null;

	/**
	 * Holds Location objects or the marker strings "DELIVER", "INVALID" and "DISCONNECTED", and is
	 * read and written only inside synchronized (queue).
	 */
	private Vector queue = new Vector();

	/** Object used to guard opening the provider */
	private Object lock = new Object();

	public LocationTracker() {
	}
	
	public void start() throws Exception {
		super.start();
		
		Thread reactor = new Thread(LocationTracker.this);
		reactor.setPriority(2);
		reactor.start();

		openProvider();
	}

	public void openProvider() throws Exception {
		synchronized (lock) {
			// Registers at most once. Repeated calls, such as from setForcedOff(false), do nothing
			// while a provider is held, and nothing opens while forced off.
			if (provider == null && !forcedOff) {
				try {
					Criteria criteria = new Criteria();
					criteria.setHorizontalAccuracy(200);
					provider = LocationProvider.getInstance(criteria);
					if (provider != null) {
						// Asks for an update about every second, with a one-second timeout and
						// maximum age.
						provider.setLocationListener(LocationTracker.this, 1, 1, 1);
					}
				} catch (SecurityException ex) {
					throw ex;
				}
			}
		}
	}

	public void locationUpdated(LocationProvider provider, Location newLocation) {
        synchronized (queue) {
            queue.addElement(newLocation);
            queue.notify();
        }
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		if (newState == LocationProvider.OUT_OF_SERVICE) {
            synchronized (queue) {
                queue.addElement("DISCONNECTED");
                queue.notify();
            }
		} else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            synchronized (queue) {
                queue.addElement("INVALID");
                queue.notify();
            }
		}
	}

    public void run() {
        try {			
            while (!super.stopped) {
				Object next = null;
				boolean hasMore = false;

                synchronized (queue) {
                    if (queue.size() == 0) {
                        // setForcedOff notifies without adding an element, so the queue can still
                        // be empty after waking. The size check below handles that.
                        queue.wait();
                    }

                    if (queue.size() != 0) {
						next = queue.firstElement();
						queue.removeElementAt(0);
						// hasMore is passed as fromQueue, so while a backlog waits only its last
						// element is delivered to Lightpilot.
						hasMore = queue.size() > 0;
					}
				}

				try {
					// Forced off takes priority, and any element just taken is discarded.
					if (forcedOff) {
						CompassBar compassBar = null;

						synchronized (lock) {
							// Rechecked under the lock because setForcedOff(false) may have
							// reopened the provider meanwhile.
							if (forcedOff && provider != null) {
								provider.setLocationListener(null, 0, -1, -1);
								provider = null;
							}
						}

						position.state = 2;
						processPosition(position, null, null, false);
					} else if (next != null) {
						if (next instanceof Location) {
							Location newLocation = (Location) next;
							Coordinates newCoordinates = null;
							CompassBar compassBar = null;
							boolean altered = false;

							if (newLocation.isValid()) {
								QualifiedCoordinates qualifiedCoordinates = newLocation.getQualifiedCoordinates();

								// Convert the course into the heading used by positions
								int newHeading = 90 - (int) newLocation.getCourse();

								// The course counts clockwise from north and the heading
								// counterclockwise from east: a course of 120 gives -30, which
								// becomes 330.
								if (newHeading < 0) {
									newHeading += 360;
								}

								compassBar = new CompassBar();
								compassBar.state = 0;
								// Degrees are stored as integer hundred-thousandths, so 59.5
								// becomes 5950000.
								compassBar.latitude = (int) (qualifiedCoordinates.getLatitude() * 100000.0d);
								compassBar.longitude = (int) (qualifiedCoordinates.getLongitude() * 100000.0d);
								compassBar.bearing = newHeading;
								// Metres per second times 36 gives tenths of a km/h, so 10 m/s
								// gives 360. A speed of 30 or less means under about 0.84 m/s.
								compassBar.speed = (int) (newLocation.getSpeed() * 36.0F);
								compassBar.precision = (int) qualifiedCoordinates.getHorizontalAccuracy();

								// Keep the previous heading at low speed
								if (compassBar.speed <= 30) {
									compassBar.bearing = position.bearing;
								} else {
									// Only applied above the speed threshold, where the new
									// heading is used.
									applyCorrection(compassBar);
								}
							} else {
								// Reuses the stored position object itself. State 1 marks a
								// searching fix, which processPosition may replace with a route
								// interpolation.
								compassBar = position;
								if (compassBar.state == 3) {
									// Do not change the state when simulating
									altered = true;
								} else {
									compassBar.state = 1;
								}
							}

							if (!altered) {
								processPosition(compassBar, null, null, hasMore);

								// Turn the provider off after an hour without activity
								if (Lightpilot.lastActivity < System.currentTimeMillis() - 60 * 60 * 1000) {
									// The provider stays open while navigating, during an active
									// trip, or in view types 17, 3 and 4.
									int viewType = Lightpilot.getViewType();
									if (!Lightpilot.navigation.isNavigating() && viewType != 17 && viewType != 3 && viewType != 4 && !Settings.tripActive) {
										if (provider != null) {
											provider.setLocationListener(null, 0, -1, -1);
											provider = null;
										}

										compassBar.state = 2;
										// With provider null no further updates arrive until
										// openProvider runs again, for example through
										// setForcedOff(false).
										processPosition(compassBar, null, null, false);
									}
								}
							}
						} else {
							// Any element that is not a Location is a marker string, and unknown
							// strings are ignored.
							String pollString = (String) next;

							if ("DELIVER".equals(pollString)) {
								processPosition(position, null, null, hasMore);
							} else if ("INVALID".equals(pollString)) {
								position.state = 1;
								processPosition(position, null, null, hasMore);
							} else if ("DISCONNECTED".equals(pollString)) {
								position.state = 2;
								processPosition(position, null, null, hasMore);
							}
						}
					}
				} catch (Throwable ex) {
					// A failure on one element is logged and the loop goes on to the next.
					Lightpilot.logError("gps", ex);
				}
			}
        } catch (Throwable ex) {
            // Reached only when waiting is interrupted or logging fails, and it ends the worker.
            Lightpilot.logError("ExecThread", ex);
        }
    }

    public boolean isForcedOff() {
        return forcedOff;
    }

    public void setForcedOff(boolean forcedOff) {
        // Turning off only wakes the worker, which drops the listener on its next pass. Turning on
        // reopens directly.
        this.forcedOff = forcedOff;

        try {
            if (forcedOff) {
                synchronized (queue) {
                    queue.notify();
                }
            } else {
                openProvider();
            }
        } catch (Exception ex) {
            Lightpilot.logError("setGpsForcedOff", ex);
        }
    }

    public void refresh() {
        // Only a stored position in state 2 is queued for redelivery, unchanged by the worker.
        if (position.state == 2) {
            synchronized (queue) {
                queue.addElement("DELIVER");
                queue.notify();
            }
		}
	}
}
