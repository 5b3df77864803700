/*
 * Holds the HTTP status, 418 or 419 from HttpStatusChecker, of a response treated as an expired
 * session, as an unsupported-type ProtocolException.
 */
package com.bridato.http.roaming;

import com.bridato.http.client.ProtocolException;

public final class SessionExpiredException extends ProtocolException {
    private int code;

    public SessionExpiredException(int code) {
        super(ProtocolException.TYPE_UNSUPPORTED);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
