/*
 * Opens HTTP connections and prepares them as GET, POST or other requests, attaching stored
 * cookies and the caller's headers. send also triggers the request and follows 301 and 302
 * redirects; post returns the connection before any response is read, so the caller can still
 * write a body.
 */
package com.bridato.http.client;

import com.bridato.http.cookie.CookieManager;
import com.bridato.http.roaming.RoamingConfig;
import com.bridato.snc.log.Logger;
import com.bridato.snc.util.ConnectionUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnector {

    private static HttpConnector instance;
    
    public static HttpConnector getInstance() {
        if (instance == null) {
            instance = new HttpConnector();
        }
        return instance;
    }

    protected HttpConnector() {
    }

    /**
     * Only when RoamingConfig reports domestic roaming is a real connection opened; otherwise the
     * NullHttpConnection instance is returned.
     */
    protected HttpConnection openConnection(String url) throws IOException {
        Logger.log( "Open HTTP Connection to :"+url);
        if(RoamingConfig.isDomesticRoaming()){
        	return (HttpConnection)Connector.open(url);
        }
        else{
        	return NullHttpConnection.getInstance();
        }
    }

    public final HttpConnection get(String url, Hashtable headers) throws IOException {
        return send(url, headers, "GET");
    }

    public final HttpConnection post(String url, Hashtable headers) throws IOException {
        try {
            HttpConnection connection = openConnection(url);
            connection.setRequestMethod(HttpConnection.POST);
			CookieManager.getInstance().sendCookies(connection);
            setHeaders(headers, connection);
            return connection;
        } catch(ClassCastException ceEx) {
            throw new IOException("Not a HTTP request :"+ceEx);
        }
    }

    /**
     * Method, cookies and headers must all be set before getResponseCode, because asking for the
     * response code sends the request and later request changes are refused.
     */
    public final HttpConnection send(String url, Hashtable headers, String method) throws IOException {
        HttpConnection connection = null;
        try {
            connection = openConnection(url);
            connection.setRequestMethod(method);
			CookieManager.getInstance().sendCookies(connection);
            setHeaders(headers, connection);
            if ((connection.getResponseCode() == HttpConnection.HTTP_MOVED_PERM) || 
					(connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP)) {
				String location = connection.getHeaderField("location");
				Logger.log("Received HTTP Redirect code " + connection.getResponseCode()+" to url :"+location);
				ConnectionUtils.closeHttpConnection(connection);
				// Each redirect closes the current connection and calls get, which re-enters send,
				// so a chain of redirects is followed as GET requests with the same headers,
				// whatever the original method.
				return get(location, headers);
			} else {
				return connection;
			}
        } catch(IOException ioEx) {
            if (connection != null) {
                ConnectionUtils.closeHttpConnection(connection);
            }
            throw ioEx;
        } catch(ClassCastException ceEx) {
            throw new IOException("Not a HTTP request :"+ceEx);
        } 
    }

    private static void setHeaders(Hashtable headers, HttpConnection connection) {
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            // Keys and values are passed as their toString forms, so any object types are
            // accepted.
            String name = keys.nextElement().toString();
            ConnectionUtils.setRequestHeader(connection, name, headers.get(name).toString());
        }
    }

}
