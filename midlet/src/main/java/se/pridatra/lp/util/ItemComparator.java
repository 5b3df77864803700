/*
 * Compares against another item using a sort key chosen by field.
 */
package se.pridatra.lp.util;

public interface ItemComparator {
  int compare(Object item, int field);
}
