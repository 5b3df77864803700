/*
 * Unchecked exception whose message joins a method name with the cause's message; printStackTrace
 * prints only the cause's trace, so cause must be non-null.
 */
package com.bridato.http.client;

public final class ConnectionFailedException extends RuntimeException {

    private Throwable cause;

    public ConnectionFailedException( String method, Throwable cause) {
        super("ConnectionFailedException - "+method+ " --> " + cause.getMessage() );
	this.cause = cause;
    }

    public void printStackTrace() {
	cause.printStackTrace();
    }

}
