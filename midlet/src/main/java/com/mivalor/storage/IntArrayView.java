/*
 * Read-only window over part of an int array, where index i maps to element offset + i, checked
 * only against the array's own bounds.
 */
package com.mivalor.storage;

public final class IntArrayView {

    private int[] data;
    private int offset;
    private int length;

    private IntArrayView() {}

    public IntArrayView(int[] array, int offset, int length) {
        this.length = length;
        this.data = array;
        this.offset = offset;
    }

    public final int getLength() {
        return length;
    }

    public final int get(int index) {
        return data[index + offset];
    }

}
