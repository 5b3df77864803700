/*
 * Comparison rule used by QuickSort; a negative result keeps a before b.
 */
package com.bridato.snc.sort;

public interface ItemComparator {
    int compare(Object a, Object b);
}
