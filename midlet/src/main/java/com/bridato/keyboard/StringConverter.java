/*
 * Turns an object into the String that is painted or measured.
 */
package com.bridato.keyboard;

public interface StringConverter
{
	String convert(Object object);
}
