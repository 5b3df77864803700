package com.bridato.snc.media.net;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;

public final class MediaImageDeleter {

    /**
     * Only builds a ServiceHttpClient named "mediaImageDelete"; the instance is not kept.
     */
    public MediaImageDeleter(HttpConnector conn) {
        new ServiceHttpClient(conn, "mediaImageDelete");
    }
}
