/*
 * Copies a connection's stream chunk by chunk into write while the loader stays started.
 * Afterwards it reports a cancel as InterruptedException and a stream shorter than expected as
 * IOException.
 */
package prirotor.maploader.loaders;

import java.io.IOException;

import prirotor.maploader.Connection2;
import prirotor.maploader.ConnectionFactory;

public abstract class SizedLoader extends ResourceLoader {
    
    private final long expectedLength;
    private long bytesRead = 0;
    
    public SizedLoader(ConnectionFactory factory, String key, Object out) {
        this(factory, key, 0, out);
    }
    
    public SizedLoader(ConnectionFactory factory, String key, long expectedLength,
            Object out) {
        super(factory, key, out);
        this.expectedLength = expectedLength;
    }
    
    protected final void transfer(Connection2 conn)
            throws InterruptedException, IOException {
        byte[] buf = allocBuffer();
        int n;
        while (isStarted() && (n = conn.read(buf, buf.length)) != -1) {
            bytesRead += n;
            write(getTarget(), buf, n);
        }

        if (isCancelled()) {
            throw new InterruptedException();
        }

        // With the default expected length of 0, this check never fails.
        if (bytesRead < expectedLength)
            throw new IOException("unexpected end of stream");
    }

    /**
     * Tries 262144 bytes and halves after each OutOfMemoryError (131072, 65536 and so on down to
     * 2048). Once halving reaches 1024 the loop ends, and a 1024-byte buffer is allocated with no
     * catch around it.
     */
    private static byte[] allocBuffer() {
        for (int size = 262144; size > 1024;) {
            try {
                return new byte[size];
            } catch (OutOfMemoryError e) {
                size = size / 2;
            }
        }
        return new byte[1024];
    }
    
    protected abstract void write(Object target, byte[] data, int length)
            throws IOException;
    
}
