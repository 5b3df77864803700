package com.bridato.snc.localmedia;

import java.util.Vector;

/**
 * Media in upload order. Every item is held once.
 */
public final class MediaQueue extends VectorMediaList {

    public MediaQueue() {
        super(new Vector());
    }

    /**
     * Adds the item at the end; an item already queued moves to the end.
     */
    public void enqueue(LocalMedia item) {
        remove(item);
        add(item);
    }

    /**
     * Moves a queued item to the end. An item no longer queued (cancelled meanwhile) stays out.
     */
    public void pushBack(LocalMedia item) {
        if (contains(item)) {
            enqueue(item);
        }
    }

    /**
     * A position outside the queue gives the empty media.
     */
    public LocalMedia get(int pos) {
        return pos >= 0 && pos < size() ? (LocalMedia) super.get(pos) : EmptyLocalMedia.getInstance();
    }

    /**
     * The item at the head of the queue, or the empty media when there is none.
     */
    public LocalMedia getQueue() {
        return get(0);
    }
}
