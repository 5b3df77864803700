/*
 * Sends a HEAD request through the connector's generic send, using the method name set in the
 * constructor. The status, body stream, lowercase headers and length are returned in a
 * ResponseHolder. Unlike GetRequest, there is no status check and no cookie handling, so the
 * caller gets any response code as it is.
 */
package com.bridato.http.request;

import com.bridato.http.client.ConnectionFailedException;
import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class HeadRequest extends HttpRequest {

    public HeadRequest(HttpConnector factory) {
        super.factory = factory;
        super.methodName = "HEAD";
    }

    @Override
    protected final HttpConnection openConnection(String url, Hashtable headers) throws IOException {
        return factory.send(url, headers, methodName);

    }

    public final ResponseHolder head(String url, String query, Hashtable headers) {
        HttpConnection httpCon = null;
        long t0 = System.currentTimeMillis();

        try {
            httpCon = connect(url, query, headers);

            ResponseHolder response = new ResponseHolder();

            response.setStatus(httpCon.getResponseCode());

            response.setBody(httpCon.openInputStream());
            response.setHeaders(readHeaders(httpCon));

            response.setTimestamp(httpCon.getLength());

            return response;
        } catch (IOException e) {

            // The error text reuses the GET message key, with the exception message and the URL as
            // its arguments.
            throw new ConnectionFailedException(Localisation.translateFormat("system.http.get.error", new String[] { e.getMessage(), url }), e);
        } finally {
            // Runs after a return or a throw, so the connection is released and the timing logged
            // on every path.
            ConnectionUtils.closeHttpConnection(httpCon);
            Logger.logTiming("REMOTE_TIMING Head time : " + (System.currentTimeMillis() - t0));
        }

    }

}
