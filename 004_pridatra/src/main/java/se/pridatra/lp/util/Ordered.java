/*
 * A single comparison of this object against another, returning an int.
 */
package se.pridatra.lp.util;

public interface Ordered {
	int compare(Object obj);
}
