/*
 * Turns an HTTP status into either nothing or an unchecked exception. Statuses 200, 201, 202, 204
 * and 206 pass. 401 gives a ServerFault, 418 and 419 a SessionExpiredException, 503 a
 * ServerDelayException, and every other code a ProtocolException. Error texts come from helpers
 * that return an empty string instead of failing. An IOException while reading the status becomes
 * a connection ProtocolException.
 */
package com.bridato.http.request;

import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.ServerDelayException;
import com.bridato.http.client.ServerFault;
import com.bridato.http.roaming.SessionExpiredException;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpStatusChecker {

    public static void checkResponse(HttpConnection response) {

        try {

            boolean successful = false;

            int status = response.getResponseCode();

            Logger.log("HTTP code : " + status);

            successful = status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_CREATED || status == HttpConnection.HTTP_ACCEPTED || status == HttpConnection.HTTP_NO_CONTENT || status == HttpConnection.HTTP_PARTIAL;

            if (!successful) {

                if (response.getResponseCode() == HttpConnection.HTTP_UNAUTHORIZED) {
                    throw new ServerFault(readResponseMessage(response) + " : " + readErrorBody(response));
                } else if (response.getResponseCode() == 419 || response.getResponseCode() == 418) {
                    throw new SessionExpiredException(response.getResponseCode());
                } else if (response.getResponseCode() == HttpConnection.HTTP_UNAVAILABLE) {
                    // The delay is the integer reply-after header, or 0 when that header is absent
                    // or not a number.
                    int replyAfter = response.getHeaderFieldInt("reply-after", 0);

                    String error = readErrorBody(response);
                    throw new ServerDelayException(replyAfter);
                }

                String error = readErrorBody(response);
                // Carries the code, a message joining the URL, the status message and the body,
                // and the body again on its own.
                throw new ProtocolException(ProtocolException.TYPE_SERVER_DELAY, response.getResponseCode(), response.getURL() + " - "
                        + readResponseMessage(response) + " : " + error, error);

            }
        } catch (IOException e) {
            throw new ProtocolException(ProtocolException.TYPE_CONNECTION);
        }
    }

    /**
     * Any Throwable while reading the body yields an empty string, so composing the error message
     * cannot fail here.
     */
    private static String readErrorBody(HttpConnection response) {
        try {
            return ConnectionUtils.readText(response);
        } catch (Throwable e) {
            return "";
        }
    }

    private static String readResponseMessage(HttpConnection response) {
        try {
            return response.getResponseMessage();
        } catch (Throwable e) {
            return "";
        }
    }
}
