/*
 * Turns JSR-179 location updates into receiver fixes. Listener callbacks only enqueue Location
 * objects or "DISCONNECTED"/"INVALID" markers. A thread started in the constructor drains the
 * queue, builds a GpsFix from each valid location, reads UTC time, date and average satellite SNR
 * from the attached NMEA text, and passes the result to updateFix. An empty queue past the timeout
 * counts as an invalid location. The provider is released when forced off, on stop(), or after
 * long inactivity, and startProvider recreates it under the same lock.
 */
package se.pridatra.lp.gps;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gui.PopupScreen;
import se.pridatra.lp.gui.ProgressScreen2;
import se.pridatra.lp.util.GpsFix;

public class LocationGpsDriver extends GpsDriver implements LocationListener, Runnable {
    /**
     * Filled by parseNmea from the $GPRMC time and date fields of the current location and cleared
     * before each one, so updateFix gets null when no RMC text came with it.
     */
    private String utcTime = null;
    private String utcDate = null;
    /**
     * While set, the run loop discards events, releases the provider and reports state 2, until
     * setForcedOff clears it.
     */
    private boolean forcedOff = false;
    private LocationProvider locationProvider = null;
    private Vector queue = new Vector();
    /**
     * Guards creation and release of locationProvider between the run thread, startProvider,
     * setForcedOff and stop.
     */
    private Object lock = new Object();
    /**
     * Zero makes wait(0) block until notified; the run loop uses 1200 ms instead while the fix
     * state is 1 or 4.
     */
    private int waitTimeout = 0;

    /**
     * The queue thread starts before the provider so the first callbacks already have a consumer.
     * If startProvider throws, stop() is called on the driver before the exception is rethrown.
     */
    LocationGpsDriver(GpsReceiver argReceiver) throws Exception {
        super(argReceiver);
        super.label = StringTable.strings[54];
        super.driverType = 1;
        Settings.mapServerUrl = GpsDriver.DEFAULT_SERVER;
        super.stopped = false;
        Thread thread = new Thread(this);
        thread.setPriority(2);
        thread.start();
        try {
            startProvider();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public void startProvider() throws Exception {
        synchronized (lock) {
            // Does nothing while a provider exists or the driver is forced off, so repeated calls
            // create no second provider.
            if (locationProvider == null && !forcedOff) {
                try {
                    Criteria criteria = new Criteria();
                    try {
                        // An empty Criteria accepts any provider. A failure here is logged and
                        // leaves locationProvider null, so a later call tries again.
                        locationProvider = LocationProvider.getInstance(criteria);
                    } catch (Throwable throwable) {
                        Lightpilot.logError("LocationGpsDriver.activity", throwable);
                    }
                    if (locationProvider != null) {
                        // Requests updates every 1 s, with the default timeout (-1) and a maximum
                        // age of 1 s.
                        locationProvider.setLocationListener(this, 1, -1, 1);
                    }
                } catch (SecurityException exception) {
                    // A SecurityException reaches the caller; the constructor then stops the
                    // driver and rethrows.
                    throw exception;
                }
            }
        }
    }

    public void locationUpdated(LocationProvider locationprovider, Location location) {
        // Callbacks from a provider other than the current one, such as one just released, are
        // ignored.
        if (locationprovider == locationProvider) {
            synchronized (queue) {
                queue.addElement(location);
                queue.notify();
            }
        }
    }

    public void providerStateChanged(LocationProvider locationprovider, int i) {
        if (locationprovider == locationProvider) {
            // 3 and 2 are LocationProvider.OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE, queued as
            // "DISCONNECTED" and "INVALID"; AVAILABLE queues nothing.
            if (i == 3) {
                synchronized (queue) {
                    queue.addElement("DISCONNECTED");
                    queue.notify();
                }
            } else if (i == 2) {
                synchronized (queue) {
                    queue.addElement("INVALID");
                    queue.notify();
                }
            }
        }
    }

    public void run() {
        try {
            do {
                if (super.stopped)
                    break;
                boolean flag = false;
                Object obj = null;
                synchronized (queue) {
                    if (queue.size() == 0) {
                        int i = waitTimeout;
                        if (super.receiver.fix.state == 1 || super.receiver.fix.state == 4) {
                            i = 1200;
                        }
                        queue.wait(i);
                    }
                    if (queue.size() != 0) {
                        obj = queue.firstElement();
                        queue.removeElementAt(0);
                        // True when more items wait behind this one; it is passed to updateFix as
                        // its last argument.
                        flag = queue.size() > 0;
                    } else {
                        // nothing arrived before the timeout
                        obj = new TimeoutEvent(this, null);
                    }
                }
                GpsFix gpsfix = super.receiver.fix;
                try {
                    // Forced off drops the event. The provider is released once, and each later
                    // wake reports state 2 to the receiver.
                    if (forcedOff) {
                        obj = null;
                        synchronized (lock) {
                            if (forcedOff && locationProvider != null) {
                                locationProvider.setLocationListener(null, -1, 0, 0);
                                locationProvider.reset();
                                locationProvider = null;
                                System.gc();
                            }
                        }
                        gpsfix.state = 2;
                        super.receiver.updateFix(gpsfix, null, null, false);
                        continue;
                    }
                    if (obj == null) {
                        continue;
                    }
                    // A timeout is handled as an invalid location.
                    if (obj instanceof Location || obj instanceof TimeoutEvent) {
                        Location location = obj instanceof Location ? (Location) obj : null;
                        boolean disconnect = false;
                        utcTime = null;
                        utcDate = null;
                        GpsFix fix;
                        if (location != null && location.isValid()) {
                            QualifiedCoordinates qualifiedcoordinates = location.getQualifiedCoordinates();
                            float f = qualifiedcoordinates.getHorizontalAccuracy();
                            float f1 = location.getCourse();
                            int course = -1;
                            if (!Float.isNaN(f1)) {
                                // Converts the compass course (degrees clockwise from north) to
                                // degrees counter-clockwise from east: north 0 gives 90, east 90
                                // gives 0, and south 180 gives -90 and then 270. A NaN course
                                // leaves course at -1.
                                course = (short) (90 - (int) f1);
                                if (course < 0) {
                                    course += 360;
                                }
                            }
                            fix = new GpsFix();
                            fix.state = 0;
                            fix.latitude = (float) qualifiedcoordinates.getLatitude();
                            fix.longitude = (float) qualifiedcoordinates.getLongitude();
                            fix.course = course;
                            // getSpeed is in metres per second and is multiplied by 36, so 10 m/s
                            // is stored as 360; an unknown speed is stored as -1.
                            fix.speedKmh = Float.isNaN(location.getSpeed()) ? -1 : (int) (location.getSpeed() * 36F);
                            if (!Float.isNaN(f)) {
                                // The horizontal accuracy in metres is truncated into lockCount,
                                // which is raised to 1 when it truncates to 0 (for example 0.4 m).
                                fix.lockCount = (int) f;
                                if (fix.lockCount == 0) {
                                    fix.lockCount = 1;
                                }
                            }
                            // An invalid position is still parsed but is not delivered to the
                            // receiver.
                            if (!fix.isValidPosition()) {
                                disconnect = true;
                            }
                            parseNmea(location, location.getExtraInfo("application/X-jsr179-location-nmea"), fix);
                            // A value above 3000 is replaced by the previous fix's speed.
                            if (fix.speedKmh > 3000) {
                                fix.speedKmh = gpsfix.speedKmh;
                            }
                            int overchestration = 30;
                            DeviceInfo deviceinfo = Lightpilot.navigation;
                            boolean flag3 = deviceinfo.isNavigating() && !deviceinfo.isPaused();
                            if (flag3) {
                                overchestration = 65;
                            }
                            // The final threshold is 65 while navigating and not paused, and -10
                            // otherwise, so when not navigating even an unknown speed of -1 goes
                            // to applyFix. At 50 while navigating, the course is copied from the
                            // previous fix instead.
                            if (!flag3) {
                                overchestration = -10;
                            }
                            if (fix.speedKmh <= overchestration) {
                                fix.course = gpsfix.course;
                            } else {
                                applyFix(fix);
                            }
                            if (super.receiver.fix.state == 3) {
                                disconnect = true;
                            }
                        } else {
                            // No valid location: the receiver's existing fix is reused with a
                            // fresh timestamp and state 1, unless its state is 3, in which case
                            // nothing is delivered.
                            fix = super.receiver.fix;
                            fix.resetTimestamp();
                            if (fix.state == 3) {
                                disconnect = true;
                            } else {
                                fix.state = 1;
                            }
                        }
                        if (!disconnect) {
                            super.receiver.updateFix(fix, utcTime, utcDate, flag);
                            // shut the provider down after an hour without user activity
                            if (Lightpilot.lastActivityTime < System.currentTimeMillis() - 0x36ee80L) {
                                int i1 = Lightpilot.getScreenId();
                                PopupScreen popupscreen = Lightpilot.currentDialog;
                                // The provider is kept while navigating, on screens 13 and 3,
                                // while recording, or while a ProgressScreen2 dialog is open.
                                if (!Lightpilot.navigation.isNavigating() && i1 != 13 && i1 != 3 && !Settings.recording && (popupscreen == null || !(popupscreen instanceof ProgressScreen2))) {
                                    synchronized (lock) {
                                        if (locationProvider != null) {
                                            locationProvider.setLocationListener(null, -1, 0, 0);
                                            locationProvider.reset();
                                            locationProvider = null;
                                            System.gc();
                                        }
                                    }
                                    fix.state = 2;
                                    super.receiver.updateFix(fix, null, null, false);
                                }
                            }
                        }
                        continue;
                    }
                    String s = (String) obj;
                    if ("DELIVER".equals(s)) {
                        // "DELIVER" resends the current fix unchanged, while "INVALID" sets state
                        // 1 and "DISCONNECTED" sets state 2 before sending.
                        super.receiver.updateFix(gpsfix, null, null, flag);
                        continue;
                    }
                    if ("INVALID".equals(s)) {
                        gpsfix.state = 1;
                        super.receiver.updateFix(gpsfix, null, null, flag);
                        continue;
                    }
                    if ("DISCONNECTED".equals(s)) {
                        gpsfix.state = 2;
                        super.receiver.updateFix(gpsfix, null, null, flag);
                    }
                } catch (Throwable throwable) {
                    // Errors for one event are logged and the loop continues; only errors outside
                    // this block end the thread.
                    Lightpilot.logError("gps", throwable);
                }
            } while (true);
        } catch (Throwable throwable1) {
            Lightpilot.logError("ExecThread", throwable1);
        }
    }

    /**
     * Scans the NMEA text one character at a time: '$' starts a sentence and resets the field
     * index, and each comma closes a field. Field 0 names the sentence. In $GPRMC, field 1 is the
     * UTC time and field 9 the date. In $GPGSV, fields 7, 11, 15 and so on hold satellite SNR
     * values, and empty ones are skipped. For example, SNRs 30, 40 and 45 average to 38.
     */
    private void parseNmea(Location location, String s, GpsFix gpsfix) {
        if (s != null) {
            int i = s.length();
            int j = -1;
            int k = 0;
            byte byte0 = 0;
            int i1 = 7;
            int j1 = 0;
            int k1 = 0;
            for (int l1 = 0; l1 < i; l1++) {
                char c = s.charAt(l1);
                if (c == '$') {
                    j = 0;
                    k = l1 + 1;
                    i1 = 7;
                } else if (c == ',') {
                    if (j == 0) {
                        String s1 = s.substring(k, l1);
                        if (s1.equals("GPGSV")) {
                            byte0 = 2;
                        } else if (s1.equals("GPRMC")) {
                            byte0 = 1;
                        } else {
                            byte0 = 0;
                        }
                    } else if (byte0 == 1 && j == 1) {
                        utcTime = s.substring(k, l1);
                    } else if (byte0 == 1 && j == 9) {
                        utcDate = s.substring(k, l1);
                    } else if (byte0 == 2 && j == 3) {
                    } else if (byte0 == 2 && j == i1) {
                        try {
                            String s2 = s.substring(k, l1);
                            if (!s2.equals("")) {
                                j1++;
                                k1 += Integer.parseInt(s2);
                            }
                            i1 += 4;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Lightpilot.logInfo((new StringBuffer()).append("[LocationGpsDriver. run()] ").append(s.substring(k, l1)).toString());
                        }
                    }
                    k = l1 + 1;
                    j++;
                }
            }
            // The sums run over every $GPGSV sentence in the text; with fewer than two values,
            // averageSnr and sequence keep their old values.
            if (j1 > 1) {
                super.averageSnr = (int) ((float) k1 / (float) j1);
                gpsfix.sequence = super.averageSnr;
            }
        }
    }

    /**
     * Returns 2 when forced off, 1 while the receiver's fix state is anything but 2, and 0
     * otherwise.
     */
    public int getState() {
        if (forcedOff) {
            return 2;
        }
        if (super.receiver.fix.state != 2) {
            return 1;
        }
        return 0;
    }

    public void setForcedOff(int i) {
        // Only 2 forces the driver off, and the notify wakes the run loop so it releases the
        // provider. Any other value moves state 2 to 1 and restarts the provider.
        forcedOff = i == 2;
        try {
            if (forcedOff) {
                synchronized (queue) {
                    queue.notify();
                }
            } else {
                if (super.receiver.fix.state == 2) {
                    super.receiver.fix.state = 1;
                }
                startProvider();
            }
        } catch (Exception exception) {
            Lightpilot.logError("setGpsForcedOff", exception);
        }
    }

    public void requestDeliver() {
        synchronized (queue) {
            queue.addElement("DELIVER");
            queue.notify();
        }
    }

    public boolean isSupported() {
        int i = 0;
        return true;
    }

    /**
     * After the base stop, the notify wakes the queue thread so it can recheck super.stopped; the
     * provider is then detached and reset under the lock.
     */
    public void stop() {
        super.stop();
        synchronized (queue) {
            queue.notify();
        }
        synchronized (lock) {
            if (locationProvider != null) {
                locationProvider.setLocationListener(null, -1, 0, 0);
                locationProvider.reset();
                locationProvider = null;
                System.gc();
            }
        }
    }

    public boolean canLocate() {
        try {
            // Any exception from the hybrid check is logged and reported as false.
            return HybridGpsDriver.canLocate();
        } catch (Exception exception) {
            Lightpilot.logError("Search", exception);
            return false;
        }
    }

    public void connect(Object obj) {
        GpsTarget gpstarget = (GpsTarget) obj;
        // A target at the default server changes nothing. Any other target stops this driver,
        // clears the map server settings and makes a new HybridGpsDriver the receiver's active
        // driver, connecting it to the same target.
        if (!GpsDriver.DEFAULT_SERVER.equals(gpstarget.address)) {
            stop();
            try {
                Settings.mapServerUrl = null;
                Settings.mapServerPath = null;
                super.receiver.activeDriver = new HybridGpsDriver(super.receiver);
                super.receiver.activeDriver.connect(gpstarget);
            } catch (Exception exception1) {
                Lightpilot.logError("connect", exception1);
            }
        }
    }
}
