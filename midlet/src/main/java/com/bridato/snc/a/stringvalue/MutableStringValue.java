/*
 * Holds one settable string; getValue returns whatever the constructor or the latest setValue
 * stored, null included.
 */
package com.bridato.snc.a.stringvalue;

public final class MutableStringValue implements StringValue {
	private String value;
	
	public MutableStringValue(String value) {
		this.value = value;
	}
	
	public final void setValue(String value) {
		this.value = value;
	}
	
	public final String getValue() {
		return value;
	}
}
