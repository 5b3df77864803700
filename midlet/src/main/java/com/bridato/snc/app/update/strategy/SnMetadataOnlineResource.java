/*
 * Downloads the full body of a URL as a byte array, using a ServiceHttpClient tagged
 * snMetadataOnlineResource and ConnectionUtils.readBytes on its stream. HttpResourceUpdateStrategy
 * uses it to fill the HTTP cache.
 */
package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;

/**
 * Fetches the bytes of an online metadata resource
 */
public final class SnMetadataOnlineResource {
    private final ServiceHttpClient serviceClient;

    public SnMetadataOnlineResource(HttpConnector httpConnector) {
        serviceClient = new ServiceHttpClient(httpConnector,"snMetadataOnlineResource");
    }

    public byte[] fetchBytes(String name) {
        return ConnectionUtils.readBytes(serviceClient.getStream(name));
    }
}
