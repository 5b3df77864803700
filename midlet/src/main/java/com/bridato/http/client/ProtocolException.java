/*
 * Unchecked exception for protocol failures, tagged with one of five type codes and optionally
 * carrying an HTTP status, a detail string and a wrapped cause. getMessage and printStackTrace
 * fold the cause in, and subclasses may override getStatusCode.
 */
package com.bridato.http.client;

import com.bridato.snc.a.date.DateValue;

public class ProtocolException extends RuntimeException {

	public static int TYPE_CONNECTION = 1;

	public static int TYPE_SERVER_DELAY = 2;

	public static int TYPE_PARSING = 3;

	public static int TYPE_SERVICE = 4;
	
	public static int TYPE_UNSUPPORTED = 5;

	{
		new DateValue();
	}

	private int type;

	private String detail;

	private int statusCode;

	private Throwable cause = null;

	/**
	 * Leaves statusCode at 0 and detail and message null.
	 */
	public ProtocolException(int type) {
		this.type = type;
	}

	/**
	 * The second argument becomes the exception message, not the detail: new ProtocolException(3,
	 * "bad xml") has message "bad xml", detail "" and status -1.
	 */
	public ProtocolException(int type, String detail) {
		this(type, -1, detail, "");

	}

	public ProtocolException(int type, int statusCode, String message, String detail) {
		super(message);
		this.type = type;
		this.statusCode = statusCode;
		this.detail = detail;
	}

	public ProtocolException(int type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}

	public ProtocolException(int type, String message, Throwable cause) {
		super(message);
		this.type = type;
		this.cause = cause;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public final int getType() {
		return type;
	}

	public final String getDetail() {
		return detail;
	}

	/**
	 * For example, type 1 with status -1 and message "timeout", and no cause, gives
	 * "ProtocolException at : [-1] (1) timeout".
	 */
	public String getMessage() {
		return "ProtocolException at : ["+getStatusCode()+"] (" + type +") " +
		super.getMessage() + (cause == null ? "" : " --> " + cause.getMessage());
	}

	public void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
		} else {
			cause.printStackTrace();
		}
	}

}
