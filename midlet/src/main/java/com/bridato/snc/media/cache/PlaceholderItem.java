/*
 * A shared item that reports pending and not empty; PageCache creates it on first use and returns
 * it while a page download is queued.
 */
package com.bridato.snc.media.cache;

public final class PlaceholderItem extends MediaItem {
    static PlaceholderItem instance;

    public final boolean isPending() {
        return true;
    }

    public final boolean isEmpty() {
        return false;
    }
}
