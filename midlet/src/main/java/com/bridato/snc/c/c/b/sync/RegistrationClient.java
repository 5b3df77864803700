package com.bridato.snc.c.c.b.sync;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.c.c.b.xmlparse.TokenHandler;
import com.bridato.snc.log.Logger;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.upload.UploadManager;

import java.util.Hashtable;

/**
 * Registers this client with the gateway: posts a form to the register URL and reads the user
 * token from the reply. A registered registry is marked dirty, so it is not registered again.
 */
public class RegistrationClient {

    private ServiceHttpClient client;

    public RegistrationClient(HttpConnector connector) {
        this.client = new ServiceHttpClient(connector, "snsAuth");
    }

    public final void register(UploadManager registry) {
        Logger.log("Registering");
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String response = client.postText(getAuthUrl(), getBody(), headers);
        handleResponse(registry, response);
        registry.markDirty(true);
    }

    protected String getAuthUrl() {
        return new StringBuffer().append(client.siteRoot()).append("/sng/user/register").toString();
    }

    protected String getBody() {
        return "";
    }

    protected void handleResponse(UploadManager registry, String response) {
        new TokenHandler(registry).parseResponse(response);
    }
}
