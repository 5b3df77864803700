package com.bridato.http.client;

/**
 * One sngError of a server reply: its code, the data (a URL to open, for some codes) and the
 * message text.
 */
public final class ServiceError {

	public final String code;

	private final String data;

	private final String message;

	public ServiceError(String code, String data, String message) {
		this.code = code;
		this.data = data;
		this.message = message;
	}

	public String getText() {
		return message;
	}

	public String getUrl() {
		return data;
	}
}
