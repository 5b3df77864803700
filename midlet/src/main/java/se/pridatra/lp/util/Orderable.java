/*
 * Compares this item with another under a numbered comparison kind.
 */
package se.pridatra.lp.util;

public interface Orderable {
    public int compareItem(Object obj, int cmp);
}
