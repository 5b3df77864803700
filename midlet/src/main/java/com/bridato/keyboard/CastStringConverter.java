/*
 * Returns the given object cast to String and ignores the field passed in.
 */
package com.bridato.keyboard;

final class CastStringConverter
implements StringConverter
{
	CastStringConverter(TextInputField field)
	{
	}
	
	public final String convert(Object object)
	{
		return (String) object;
	}
}
