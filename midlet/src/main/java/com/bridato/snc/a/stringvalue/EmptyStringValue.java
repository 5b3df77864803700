/*
 * A string value that always reads as empty and ignores writes.
 */
package com.bridato.snc.a.stringvalue;

public final class EmptyStringValue implements StringValue {
	public final void setValue(String value) {
		// ignore		
	}
	
	public final String getValue() {
		return "";
	}
}
