/*
 * HttpSocket built with an empty host and port 0 that reports it uses a tunnel.
 */
package com.bridato.http.response;

public final class EmptyResponse extends HttpSocket {

	public EmptyResponse() {
		super("", 0);
	}

	public boolean usesTunnel() {
		return true;
	}

}
