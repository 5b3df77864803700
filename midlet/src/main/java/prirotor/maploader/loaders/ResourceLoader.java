/*
 * Fetches one resource by key through a ConnectionFactory and lets a subclass consume the bytes in
 * transfer. load opens the connection, sets started unless cancel has already run, and then runs
 * transfer. In every case it then clears started and closes the connection. cancel may be called
 * from another thread to make transfer stop early.
 */
package prirotor.maploader.loaders;

import java.io.IOException;

import prirotor.maploader.Connection2;
import prirotor.maploader.ConnectionFactory;
import prirotor.maploader.HttpStatusException;

public abstract class ResourceLoader {

    private final String key;
    private final Object target;
    private final ConnectionFactory owner;
    private volatile boolean started = false;
    private volatile boolean cancelled = false;

    public ResourceLoader(ConnectionFactory owner, String key, Object target) {
        this.key = key;
        this.target = target;
        this.owner = owner;
    }
    
    protected final Object getTarget() {
        return target;
    }
    
    protected final boolean isStarted() {
        return started;
    }
    
    public final void load() throws InterruptedException, HttpStatusException,
            IOException {
        Connection2 conn = owner.openConnection(key);
        synchronized (this) {
            // If cancel ran while the connection was opening, started stays false, so a transfer
            // that checks isStarted reads nothing.
            started = !cancelled;
        }
        try {
            transfer(conn);
        } finally {
            clearStarted();
            conn.close();
        }
    }
    
    public final synchronized void cancel() {
        started = false;
        cancelled = true;
    }
    
    public final boolean isCancelled() {
        return this.cancelled;
    }
    
    private synchronized boolean clearStarted() {
        boolean erg = started;
        started = false;
        return erg;
    }
    
    protected abstract void transfer(Connection2 conn)
            throws InterruptedException, IOException;
    
}
