/*
 * Holds the shared string table that other classes index by number.
 */
package se.pridatra.lp;

public abstract class TextTable
{	
	public static String[] texts;
}
