/*
 * Marks a shared DateValue as a placeholder: isPlaceholder returns true, and getInstance returns
 * one lazily created instance.
 */
package com.bridato.snc.a.date;

public final class PlaceholderDate extends DateValue {
	private static PlaceholderDate instance;

	public final boolean isPlaceholder() {
		return true;
	}

	public static PlaceholderDate getInstance() {
		if (instance == null) {
			instance = new PlaceholderDate();
		}
		return instance;
	}
}
