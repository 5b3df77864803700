/*
 * Performs a GET through the connector and packs the status, lowercase headers and body stream
 * into a ResponseHolder. The inherited connect builds the URL. HttpStatusChecker turns non-success
 * codes into exceptions before any response is built, and cookies from the reply go to
 * CookieManager. A gzip content encoding wraps the body in a GZIPInputStream. The connection is
 * closed and the elapsed time logged whether the call returns or throws.
 */
package com.bridato.http.request;

import com.bridato.http.client.ConnectionFailedException;
import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.http.cookie.CookieManager;
import com.jcraft.jzlib.GZIPInputStream;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class GetRequest extends HttpRequest {

    public GetRequest(HttpConnector factory) {
        super.factory = factory;
        super.methodName = "GET";
    }

    @Override
    protected final HttpConnection openConnection(String url, Hashtable headers) throws IOException {
        return factory.get(url, headers);

    }

    public final ResponseHolder get(String url, String query, Hashtable headers) {
        HttpConnection httpCon = null;
        long t0 = System.currentTimeMillis();

        // This writes into the caller's table, so the header is still there after the call.
        headers.put("Accept-Encoding", "x-gzip");

        try {
            httpCon = connect(url, query, headers);

            HttpStatusChecker.checkResponse(httpCon);

            ResponseHolder response = new ResponseHolder();

            response.setStatus(httpCon.getResponseCode());
            CookieManager.getInstance().storeCookies(httpCon);
            response.setHeaders(readHeaders(httpCon));

            response.setTimestamp(httpCon.getLength());

            Logger.log("Headers : " + response.getHeaders());
            Logger.log("Content encoding : " + response.getHeader("content-encoding"));

            if (response.getHeader("content-encoding").equals("gzip")) {
                response.setBody(new GZIPInputStream(ConnectionUtils.openInput(httpCon)));
            } else {
                response.setBody(httpCon.openInputStream());
            }

            return response;
        } catch (IOException e) {
            // Only IOException is wrapped here; the unchecked exceptions from HttpStatusChecker
            // pass through unchanged.
            throw new ConnectionFailedException(Localisation.translateFormat("system.http.get.error", new String[] { e.getMessage(), url }), e);
        } finally {
            ConnectionUtils.closeHttpConnection(httpCon);
            Logger.logTiming("REMOTE_TIMING Get time : " + (System.currentTimeMillis() - t0));
        }

    }

}
