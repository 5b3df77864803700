/*
 * Opens a connection for a URL and hands out its input stream. HTTP URLs get a GET or a form POST;
 * any other scheme goes through the generic connector. A static state gate serialises only the
 * first connection. The first constructor proceeds, and later ones wait in awaitTurn until that
 * loader opens its stream or fails to connect, after which all pass without waiting. Callers
 * construct a loader, may read response details, call openStream and finally close.
 */
package com.mivalor.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpLoader {

    /**
     * Monitor that guards changes to state and wakes constructors waiting for the first
     * connection.
     */
    private static final Object lock = new Object();

    // 0 = no connection yet, 1 = first connection in progress, 2 = first stream opened
    private static volatile int state = 0;


    private InputConnection connection = null;
    private InputStream stream = null;

    public HttpLoader(String url, String content, boolean post, boolean useCache) throws IOException {
        awaitTurn();

        boolean done = false;
        try {
            if (url.toLowerCase().startsWith("http")) {
                if (!post && content != null && content.length() > 0) {
                    url = url + '?' + content;
                }

                // The third argument asks for timeout exceptions. A POST needs read-write mode so
                // that the body can be written.
                HttpConnection c = (HttpConnection)Connector.open(url, post ? Connector.READ_WRITE : Connector.READ, true);

                try {
                    if (!useCache) {
                        c.setRequestProperty("Cache-Control", "no-cache");
                    }

                    if (post) {
                        if (content != null && content.length() > 0) {
                            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }
                        c.setRequestMethod(HttpConnection.POST);

                        OutputStream os = ((OutputConnection)c).openOutputStream();

                        try {
                            if (content != null) {
                                os.write(content.getBytes());
                            }
                        } finally {
                            os.close();
                        }
                    }
                } catch (IOException e) {
                    // Closes the connection before rethrowing, so a setup failure does not leave
                    // it open.
                    c.close();
                    throw e;
                }

                this.connection = c;
                // Decides whether the response code and header date come from the HTTP connection
                // or default to 0.
                this.isHttp = true;
            } else {
                this.connection = (InputConnection)Connector.open(url);
                this.isHttp = false;
            }
            done = true;
        } finally {
            // A failed first loader releases waiting constructors, as a failed openStream does.
            if (!done && state == 1) {
                synchronized (lock) {
                    state = 2;
                    lock.notifyAll();
                }
            }
        }
    }

    private static void awaitTurn() {
        // Once the first stream is open, this returns without taking the lock.
        if(state == 2) {
            return;
        }

        synchronized(lock) {
            if (state == 0) {
                state = 1;
            } else {
                // Loops because wait can return on an interrupt, which is ignored, or spuriously.
                // Only a change away from state 1 ends the wait.
                while (state == 1) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }
    }

    public final InputStream openStream() throws IOException {
        try {
            if (stream == null) {
                stream = connection.openInputStream();
            }
            return stream;
        } finally {
            // Runs even when opening the stream throws, so waiting constructors are released
            // either way.
            if (state == 1) {
                synchronized (lock) {
                    state = 2;
                    lock.notifyAll();
                }
            }
        }
    }

    private boolean isHttp = false;

    public final int getResponseCode() throws IOException {
        return isHttp ? ((HttpConnection)connection).getResponseCode() : 0;
    }

    public final long getHeaderDate(String header) throws IOException {
        // Long.MAX_VALUE is returned when the header is missing or cannot be parsed as a date.
        return isHttp ? ((HttpConnection)connection).getHeaderFieldDate(header, Long.MAX_VALUE) : 0;
    }

    public final boolean isHttp() {
        return isHttp;
    }

    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
        }

        if (connection != null) {
            connection.close();
        }
    }

}
