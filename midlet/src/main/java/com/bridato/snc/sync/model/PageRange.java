/*
 * Immutable name and page bounds of one range, plus a mutable state number. getCount treats first
 * and last as inclusive.
 */
package com.bridato.snc.sync.model;

public final class PageRange {
    private String name;
    private int offset;
    private int first;
    private int last;
    /**
     * State starts at 1 for every new range until setState changes it.
     */
    private int state = 1;

    public PageRange(String name, int offset, int first, int last) {
        this.name = name;
        this.offset = offset;
        this.first = first;
        this.last = last;
    }

    public final String getName() {
        return name;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    /**
     * Only the names are compared, so two ranges with different offsets or bounds are still equal;
     * the argument is cast without a type check.
     */
    public final boolean equals (Object range) {
        return
                this.name.equals(((PageRange) range).name);
    }

    public final int getState() {
        return state;
    }

    public final void setState(int index) {
        state = index;
    }

    /**
     * Both bounds are inclusive, so first 3 and last 7 give 7 - 3 + 1 = 5.
     */
    public final int getCount() {
        return this.last - this.first + 1;
    }
}
