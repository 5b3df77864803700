/*
 * Holds one shared array of strings that other code reads by index.
 */
package se.pridatra.lp;

public abstract class StringTable {
    public static String[] strings;
}
