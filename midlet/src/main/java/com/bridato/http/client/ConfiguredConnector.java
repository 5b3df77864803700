/*
 * Opens HTTP connections as HttpConnectionImpl objects that all draw on one static ConnectionPool,
 * and passes each one the connector's two stored strings through setProxy. Instances come either
 * from the lazily created shared instance, whose two strings stay empty, or from create, which
 * stores the two given values.
 */
package com.bridato.http.client;

import com.bridato.http.response.ConnectionPool;
import com.bridato.http.response.HttpConnectionImpl;

import javax.microedition.io.HttpConnection;

/**
 * Connector that opens its connections through a shared connection pool.
 */
public final class ConfiguredConnector extends HttpConnector {

    private static ConfiguredConnector instance;    
    
    /**
     * Created once when the class loads and handed to every connection opened by any instance, so
     * all instances share the same pool.
     */
    private static ConnectionPool transport;
    
    static {
		transport = new ConnectionPool();
	}

    public static ConfiguredConnector getSharedInstance() {
        if (instance == null){
            instance = new ConfiguredConnector();
        }
        return instance;
    }
    
    private String clientId = "";

    private String clientSecret = "";

    public ConfiguredConnector() {
	}

    private ConfiguredConnector(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static ConfiguredConnector create(String correlationId, String authentication) {
	    return new ConfiguredConnector(correlationId, authentication);
	}

    /**
     * Overrides the base method, so send and post in HttpConnector build their requests on a
     * pooled connection instead of calling Connector.open, and no roaming check is made.
     */
    protected HttpConnection openConnection(String url) {
    	HttpConnectionImpl connection = new HttpConnectionImpl(transport, url);
        connection.setProxy(clientId, clientSecret);
        return connection;
    }

}
