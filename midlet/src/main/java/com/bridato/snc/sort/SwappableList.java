/*
 * Indexed list that QuickSort reorders in place; set takes the value before the position.
 */
package com.bridato.snc.sort;

public interface SwappableList {
    int size();
    Object get(int pos);
    void set(Object value, int pos);
}
