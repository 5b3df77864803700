package com.bridato.snc.upload3;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.log.Logger;

import java.util.Hashtable;

/**
 * Upload manager uses this class to send acknowledgements that upload is
 * complete.
 */
public final class AckSender {
    /** the requester service */
    private final ServiceHttpClient requester;
    /** if acks are suspended */
    private boolean suspended;
    /** Create a new ack sender */
    public AckSender(HttpConnector connector) {
        requester = new ServiceHttpClient(connector, "ackComplete");
    }
    /** Send an ack for finishing the given location */
    public final void sendAck(String location, int etag) {
        if (suspended) {
            return;
        }
        requester.postText(location, "", createAckHeaders(etag));
    }

    /** Builds the ack headers, matching the given etag */
    private static Hashtable createAckHeaders(int etag) {
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger.log(new StringBuffer().append("etag = ").append(etag).toString());
        // The etag is sent as decimal text, so 42 gives If-Match "42".
        headers.put("If-Match", String.valueOf(etag));
        return headers;
    }

    /** Suspend acks */
    public final void suspend() {
        suspended = true;
    }
    /** Resume acks */
    public final void resume() {
        suspended = false;
    }
}
