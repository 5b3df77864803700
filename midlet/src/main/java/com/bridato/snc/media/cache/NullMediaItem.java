/*
 * A single shared media item, created on first use, that reports itself empty; it is returned
 * wherever an index has no loaded or cached item.
 */
package com.bridato.snc.media.cache;

public final class NullMediaItem extends MediaItem {
    private static NullMediaItem instance;

    public static NullMediaItem getInstance() {
        if (instance == null)
            instance = new NullMediaItem();
        return instance;
    }

    public final boolean isEmpty() {
        return true;
    }
}
