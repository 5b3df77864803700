package se.pridatra.lp.hybrid;

import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;

/**
 * Looks up the address at a position in a background thread and reports
 * it to a listener.
 */
public final class MapInfoLoader implements Runnable {
    /** Singleton instance. */
    private static MapInfoLoader instance;

    /** Listener of the running lookup, or null if none is running. */
    private CommListener listener;
    
    private GeoPoint request;

    /**
     * Returns the singleton instance.
     */
    public static synchronized MapInfoLoader getInstance() {
        if (instance == null)
        	instance = new MapInfoLoader();
        return instance;
    }

    /**
     * Private constructor, create singleton instance.
     */
    private MapInfoLoader() {
        // NOP
    }

    /**
     * Start a background lookup of the given point, unless one is
     * already running.
     */
    public synchronized void start3(GeoPoint point, CommListener pListener) {
        // Only one lookup runs at a time. Calls made while one is running, or with a null
        // listener, are dropped without notice.
        if (listener == null && pListener != null) {
        	this.request = point;
            this.listener = pListener;
            try {
                new Thread(this).start();
            } catch (final Exception e) {
                // Cleared so a failed thread start does not block later starts.
                listener = null;
            }
        }
    }

    /**
     * Do the lookup.
     */
    public void run() {
        try {
            final Address res = GeoMapManager.getInstance().lookupAddress(request);
            // An address with empty first name, title and prefix is not reported.
            if (res.firstName.length() > 0 || res.title.length() > 0 || res.prefix.length() > 0 && listener != null) {
                listener.requestResult(null, 22, res);
            }
        } finally {
            synchronized (this) {
                // Cleared in finally under the lock, so a lookup that throws still allows the next
                // start.
                listener = null;
            }
        }
    }
}
