package com.bridato.snc.a.stringvalue;

/**
 * Holds a string value that can be read and, depending on the implementation, set.
 */
public interface StringValue {
	/**
	 * Implementations may ignore this call; read back with getValue to be sure.
	 */
	void setValue(String value);
	String getValue();
}
