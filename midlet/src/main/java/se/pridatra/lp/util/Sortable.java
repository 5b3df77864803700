package se.pridatra.lp.util;

/**
 * An element that MapUtil.sortVector and sortArray can order: a negative result puts this
 * element before the other for the given key.
 */
public interface Sortable {
	public int compareByKey(Object other, int key);
}
