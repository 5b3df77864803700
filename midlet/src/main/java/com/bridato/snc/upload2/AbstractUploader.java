/*
 * Base for the uploaders: builds the upload HTTP client from the connector and holds a cancelled
 * flag that subclasses check before sending.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;

public class AbstractUploader {
    boolean cancelled;
    protected final ServiceHttpClient client;

    public AbstractUploader(HttpConnector config) {
        this.client = new ServiceHttpClient(config, "uploadData");
    }
}
