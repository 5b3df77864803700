/*
 * Base for read-only string values: setValue discards its argument, and subclasses supply
 * getValue.
 */
package com.bridato.snc.a.stringvalue;

public abstract class AbstractStringValue implements StringValue {
	public final void setValue(String value) {
		// ignore
	}
	
	public abstract String getValue();
}
