/*
 * Server-delay protocol error reported with status 503; the delay arrives in seconds and is kept
 * in milliseconds, so 5 becomes 5000.
 */
package com.bridato.http.client;

public final class ServerDelayException extends ProtocolException {

	private int delayMillis;
	
	public ServerDelayException(int delaySeconds) {
		super(ProtocolException.TYPE_SERVER_DELAY, 503, "Server responded with a delay request of " + delaySeconds, "");
		delayMillis = delaySeconds * 1000;
	}
	
	public int getDelayMillis() {
		return delayMillis;
	}
	
}
