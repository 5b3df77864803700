/*
 * Sends a POST whose body is copied from an InputStream of known length, in chunks when the
 * TransferLimiter asks for them, and returns a ResponseHolder. A 303 reply is followed once with a
 * GET to the Location target before the status check. Cookies from the final connection go to
 * CookieManager. The output stream and the connection are closed and the time logged on every
 * path.
 */
package com.bridato.http.request;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.ResponseHolder;
import com.bridato.http.cookie.CookieManager;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class PostRequest extends HttpRequest {

    public PostRequest(HttpConnector factory) {
        super.factory = factory;
        super.methodName = "POST";
    }

    @Override
    protected final HttpConnection openConnection(String url, Hashtable headers) throws IOException {
        return factory.post(url, headers);
    }

    public final ResponseHolder post(String url, Hashtable headers, InputStream body, int length, TransferLimiter limiter) {
        long t0 = System.currentTimeMillis();

        Logger.logElapsed("postTo() : url=" + url);

        HttpConnection request = null;
        OutputStream os = null;

        try {
            // Content-Length goes into the caller's table before connect. connect gets null
            // params, so the URL is used unchanged.
            headers.put("Content-Length", String.valueOf(length));
            request = connect(url, null, headers);
            os = ConnectionUtils.openOutput(request);
            // A chunk size of 0 means the whole body is copied at once, and the limiter is then
            // told the full length.
            if (limiter.getChunkSize() == 0) {
                ConnectionUtils.copyChunk(body, os, length);
                limiter.setChunkSize(length);

            } else {
                // Each pass copies the smaller of the limit and the bytes left, reports that
                // amount, then subtracts the full limit. For 2500 bytes and a limit of 1000, the
                // copies are 1000, 1000 and 500.
                while (length > 0) {
                    int limit = limiter.getChunkSize();
                    int chunkSize = limit < length ? limit : length;
                    ConnectionUtils.copyChunk(body, os, chunkSize);
                    limiter.setChunkSize(chunkSize);
                    length -= limit;
                }
            }

            Logger.log("Stream written length=" + length);
            if (request.getResponseCode() == HttpConnection.HTTP_SEE_OTHER) {
                String location = request.getHeaderField("location");
                String baseUrl = url;
                String scheme = url.indexOf("//") == -1 ? "http://" : url.substring(0, url.indexOf("//") + 2);
                baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);

                baseUrl = baseUrl.lastIndexOf('/') == -1 ? (scheme + baseUrl) : (scheme + baseUrl.substring(0, baseUrl.indexOf('/')));
                String locationUrl = location.indexOf("://") != -1 ? location : baseUrl + location;
                Logger.logElapsed(url + " redirected to " + locationUrl);
                ConnectionUtils.closeHttpConnection(request);
                request = factory.get(locationUrl, new Hashtable());
            }

            HttpStatusChecker.checkResponse(request);

            ResponseHolder response = new ResponseHolder();

            response.setStatus(request.getResponseCode());

            response.setBody(request.openInputStream());
            CookieManager.getInstance().storeCookies(request);

            response.setHeaders(readHeaders(request));

            response.setTimestamp(request.getLength());

            return response;
        } catch (IOException e) {
            throw new ProtocolException(ProtocolException.TYPE_CONNECTION, "POST Error : " + url + " - " + e);
        } finally {
            ConnectionUtils.closeOutputStream(os);
            ConnectionUtils.closeHttpConnection(request);
            Logger.logTiming("REMOTE_TIMING Post time : " + (System.currentTimeMillis() - t0));
        }
    }
}
