package com.bridato.snc.localmedia;

import com.bridato.snc.sort.SwappableList;

import java.util.Vector;

/**
 * A Vector that QuickSort can sort.
 */
public class VectorMediaList implements SwappableList {
    private Vector items;

    public VectorMediaList(Vector items) {
        this.items = items;
    }

    public final void add(Object item) {
        items.addElement(item);
    }

    public Object get(int pos) {
        return items.elementAt(pos);
    }

    public final void set(Object value, int pos) {
        items.setElementAt(value, pos);
    }

    public final int size() {
        return items.size();
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes the first element equal to item, if any.
     */
    public final void remove(Object item) {
        items.removeElement(item);
    }

    public final boolean contains(Object item) {
        return items.contains(item);
    }

    public final int indexOf(Object item) {
        return items.indexOf(item);
    }
}
