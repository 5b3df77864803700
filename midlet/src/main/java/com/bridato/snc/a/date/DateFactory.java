/*
 * Hands out a new DateValue, holding the current time, on each getToday call.
 */
package com.bridato.snc.a.date;

public final class DateFactory {
	private static DateFactory instance;

	public static DateValue getToday() {
		if (instance == null) {
			instance = new DateFactory();
		}
		DateValue today = new DateValue();
		return today;
	}
}
