package prirotor.maploader;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Opens a single input connection and streams its content.
 *
 * Opening goes through a static lock: while the first
 * connection is being opened, further openers wait.
 * Once it has been opened or has failed, connections
 * are opened without waiting.
 */
public final class HttpDataSource implements Connection2
{
    private static final Object lock = new Object();
    /**
     * 0 means no connection opened yet, 1 means the first opening is in progress, 2 means it has
     * finished or failed; it never returns to 0.
     */
    private static int state = 0;

    private final DataInputStream stream;
    private final InputConnection connection;
    
    /**
     * Connects to the HTTP server, opens an input stream and returns.
     * Also resolves HTTP status codes to HttpStatusException errors.
     */
    public HttpDataSource(String url) throws IOException, HttpStatusException {
        try {
        	// Inside the try, so releaseLock runs even when open or the status check throws;
        	// releaseLock sets state 2 for every caller.
        	acquireLock();
            // The false argument requests no timeout exceptions.
            connection = (InputConnection)Connector.open( url, Connector.READ, false );
            boolean opened = false;
            try {

            if (connection instanceof HttpConnection) {
                HttpConnection httpConnection = (HttpConnection)connection;
                int status = httpConnection.getResponseCode();
                // Only HTTP connections are status-checked; other connection types are read as
                // returned.
                if (status != HttpConnection.HTTP_OK) {
                    final String errorMsg = httpConnection.getResponseMessage();
                    throw new HttpStatusException( status, errorMsg );
                }
            }
            
            stream = connection.openDataInputStream();
            opened = true;
            } finally {
                if (!opened) {
                    try { ((Connection)connection).close(); }
                    catch(IOException ex1) {}
                }
            }
        } finally {
        	releaseLock();
        }
    }
    
    /**
     * Blocks while the first connection is being opened.
     */
    private static void acquireLock() {
    	synchronized(lock) {
    		if (state == 0) {
    			state = 1;
    			return;
    		}
    		
    		while (state == 1) {
    			// Interrupts are swallowed and the wait continues while state is 1.
    			try { lock.wait(); }
    			catch(InterruptedException ex) {}
    		}
    	}
    }
    
    private static void releaseLock() {
    	synchronized(lock)
    	{
    		state = 2;
    		lock.notifyAll();
    	}
    }

    /**
     * Reads at most len bytes, bounded by the buffer length.
     */
    public final int read(byte[] buf, int len) throws IOException {
        // Always fills from offset 0; len is clamped so it cannot exceed the buffer. Returns -1 at
        // end of stream.
        return stream.read(buf, 0, Math.min(len, buf.length));
    }

    /**
	 * Release any resources associated with the Connection.
	 */
	public final void close() {
		// Each close is attempted independently and IOExceptions are dropped, so the connection is
		// closed even if closing the stream fails.
		try { stream.close(); }
		catch(IOException ex1) {}
		
		try { ((Connection)connection).close(); }
		catch(IOException ex1) {}
	}
}
