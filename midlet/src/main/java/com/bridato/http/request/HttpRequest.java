/*
 * Base for the GET, HEAD and POST requests. Each subclass sets the connector and method name and
 * supplies openConnection. connect builds the final URL and hands it to openConnection, and
 * readHeaders copies the reply's headers into a table.
 */
package com.bridato.http.request;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public abstract class HttpRequest {

    protected HttpConnector factory;
    protected String        methodName;

    protected abstract HttpConnection openConnection(String url, Hashtable headers) throws IOException;

    protected final HttpConnection connect(String url, String params, Hashtable headers) throws IOException {
        String url1 = url;
        // A null params leaves the URL as given; a URL that already contains "?" is also used
        // unchanged, and params are not added.
        if (params != null) {

            if (url.indexOf("?") != -1) {
                url1 = url;
            } else {

                // The query is inserted before the first ';' so that suffix stays last: path p;x=1
                // with params a=1 becomes p?a=1;x=1. Empty params add no '?'.
                if (url.indexOf(";") != -1) {
                    int index = url.indexOf(";");

                    url1 = url.substring(0, index) + (params.equals("") ? "" : "?" + params);
                    url1 += url.substring(index);
                } else {
                    url1 = url + (params.equals("") ? "" : "?" + params);
                }
            }

        }

        Logger.log("REMOTE_TIMING " + methodName + " Url : " + url1);
        return openConnection(url1, headers);
    }

    /**
     * Keys are gathered by index until getHeaderFieldKey returns null. They are then stored
     * lowercased with getHeaderField's value, so lookups such as content-encoding ignore the
     * server's casing, and repeated names end up as one entry.
     */
    protected static Hashtable readHeaders(HttpConnection request) throws IOException {
        String key;
        Hashtable headers = new Hashtable();
        int headerCount = 0;
        Vector heders = new Vector();

        while ((key = request.getHeaderFieldKey(headerCount)) != null) {
            heders.addElement(request.getHeaderFieldKey(headerCount));
            headerCount++;
        }

        for (int i = 0; i < heders.size(); i++) {
            key = (String) heders.elementAt(i);

            headers.put(key.toLowerCase(), request.getHeaderField(key));
        }
        return headers;
    }

}
