package se.pridatra.lp.hybrid;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import prirotor.maploader.Connection2;
import prirotor.maploader.HttpStatusException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;

/**
 * Downloads a hybrid map file. The download URL is first requested from
 * the server, then the file is fetched over HTTP.
 */
public final class UrlDownloader implements Connection2, Listener {

    /** HTTP connection. */
    private HttpConnection connection;

    /** The input stream, which is obtained from the connection. */
    private InputStream inputStream;

    /** URL, as assigned by the server */
    private String url;

    /** Byte offset to resume the download from, 0 for the whole file. */
    private int position;

    /** True for cancel command received or for failure result */
    private boolean cancelled;

    /** Error message, set to any connect time error. */
    private String errorMessage;

    /**
     * Downloads the contents of the referenced file.
     */
    public void download(String payload) throws IOException, HttpStatusException {
        // open must run first, since connect uses the url that open waits for.
        open(payload);
        connect();
    }

    /**
     * Request the download URL from the server and wait until it arrives.
     * 
     * @throws IOException No URL was returned in time, or the
     *         operation was cancelled.
     */
    public void open(String payload) throws IOException {
        Lightpilot.log("fileID: " + payload);
        String mapId = null;
        int fileId = 0;
        // Payload format is "mapId/fileId.ext!position". For example "m7/12.x!4096" gives mapId
        // "m7", fileId 12 and position 4096. A leading '/' or no '/' leaves mapId null.
        final int startFileID = payload.indexOf("/"); // Start of file ID
        if (startFileID > 0) {
            mapId = payload.substring(0, startFileID);
            final int endFileID = payload.indexOf(".", startFileID + 1); // End of file ID
            if (endFileID > 0) {
                try {
                    fileId = Integer.parseInt(payload.substring(startFileID + 1, endFileID));
                    Lightpilot.log("fileNum: " + fileId);
                } catch (final NumberFormatException e) {
                    // A non-numeric file ID becomes 0, which makes the request below be skipped
                    // and open fail.
                    fileId = 0;
                }
                final int startPos = payload.indexOf("!", endFileID + 1);
                // position is only assigned when '!' is present; otherwise it keeps its current
                // value.
                if (startPos > 0) {
                    try {
                        position = Integer.parseInt(payload.substring(startPos + 1));
                        Lightpilot.log("Position in getURL: " + position);
                    } catch (final NumberFormatException e) {
                        Lightpilot.log("NumberformatException: " + e.getMessage());
                        position = 0;
                    }
                }

            }
        }
        ServerRequest req = null;
        if (mapId != null && fileId > 0) {
            req = ServerRequest.createHybridDownloadRequest(0, mapId, fileId, this);
        } else {
            // No request is sent, so the wait loop is skipped and open throws right away; req
            // stays null only on this path.
            cancelled = true; // Just fail on the requestResult gracefully
        }
        final long start = System.currentTimeMillis();
        // Waits in 5 second slices and checks the elapsed time after each wake, so a timeout is
        // raised between 20 and 25 seconds after start.
        synchronized (this) {
            while (url == null && !cancelled) {
                try {
                    wait(5000);
                    if (System.currentTimeMillis() - start > 20000) {
                        req.cancel();
                        cancelled = true;
                        errorMessage = TextTable.texts[715];
                    }
                } catch (final InterruptedException e) {
                    req.cancel();
                    cancelled = true;
                    errorMessage = TextTable.texts[716];
                    // Restores the interrupt flag so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            // A timeout, interrupt or server error message takes precedence over the generic text.
            if (cancelled)
                throw new IOException(errorMessage != null ? errorMessage : TextTable.texts[670]);
        }
    }

    /**
     * Server request completed.
     */
    public void onData(int pStatus, Object pData) {
        synchronized (this) {
            // Results arriving after a cancel or timeout are dropped, so url is never set once
            // open has thrown.
            if (!cancelled) {
                url = (String) pData;
                Lightpilot.log("URL from server: " + url);
                if (url == null)
                    cancelled = true; // If we don't get an URL, just fail the requestResult gracefully
                // Wakes the wait loop in open.
                notify();
            }
        }
    }

    /**
     * Ignore events
     */
    public void onCode(short pStatus) {
        // NOP
    }

    public void onEvent(int pStatus, int pErrorCode, Object pData) {
        synchronized (this) {
            if (!cancelled) {
                cancelled = true; // Just fail the request gracefully
                // Stores the server error text so open throws it instead of the generic message.
                errorMessage = DrawUtil.getMessageText(pErrorCode);
                notify();
            }
        }
    }

    /**
     * Connect to download the given URL.
     */
    private void connect() throws IOException, HttpStatusException {
        // Starts as a non-success code so the finally block closes everything if the code throws
        // before getResponseCode.
        int code = HttpConnection.HTTP_BAD_REQUEST;

        try {
            try {
                Lightpilot.log("URL from Server: " + url);
                connection = (HttpConnection) Connector.open(url);
            } catch (final ConnectionNotFoundException e) {
                Lightpilot.log("ConnectionNotFoundException: " + e.getMessage());
                // Both failures are rethrown as IOException so callers handle only the declared
                // exceptions.
                throw new IOException(e.getMessage());
            } catch (final SecurityException e) {
                Lightpilot.log("SecurityException:" + e.getMessage());
                throw new IOException(e.getMessage());
            }

            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Sample Navigator");

            // Resumes from the stored byte offset. For example position 4096 sends "bytes=4096-".
            if (position > 0) {
                Lightpilot.log("Position to download: " + position);
                connection.setRequestProperty("Range", "bytes=" + position + "-");
            }

            code = connection.getResponseCode();

            // A 206 reply is accepted only when a range was requested; a plain request must return
            // 200.
            if (code != HttpConnection.HTTP_OK && (position <= 0 || code != HttpConnection.HTTP_PARTIAL)) {
                Lightpilot.log("HTTP connect error: " + code);
                throw new HttpStatusException(code, TextTable.texts[670]);
            }

            inputStream = ((InputConnection) connection).openInputStream();

        } finally {
            // Closes on any failure, including openInputStream throwing after a 200 reply. On
            // success the connection stays open for read.
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL || inputStream == null)
                close();
        }
    }

    /**
     * Read some data from the stream.
     */
    public int read(byte[] buf, int size) throws IOException {
        // Returns -1 at end of stream, as InputStream.read does.
        return inputStream.read(buf, 0, size);
    }

    /**
     * Close stream and connection.
     */
    public void close() {
        // Safe to call repeatedly: the fields are nulled and close errors are ignored.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (final IOException e) {/* NOP */}
            inputStream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (final IOException e) {/* NOP */}
            connection = null;
        }
    }
}
