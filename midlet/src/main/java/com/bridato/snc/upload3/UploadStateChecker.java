/*
 * Fetches the upload resource at a location and parses it into an ItemList with
 * UploadResponseParser; the stream is handed to closeInputStream in finally, even when parsing
 * throws.
 */
package com.bridato.snc.upload3;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;

import java.io.InputStream;

/** Checks the current upload state at given location */
public final class UploadStateChecker {
    private final ServiceHttpClient requester;

    public UploadStateChecker(HttpConnector connector) {
        requester = new ServiceHttpClient(connector, "checkingUploadState");
    }

    public final ItemList check(String location) {
        InputStream is = null;
        try {
            is = requester.getStream(location);
            // A new parser per call, because the parser keeps its result in a field.
            return new UploadResponseParser().parse(is);
        } finally {
            ConnectionUtils.closeInputStream(is);
        }
    }
}
