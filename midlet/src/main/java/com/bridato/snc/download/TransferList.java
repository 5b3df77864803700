/*
 * Media filter over a list of entries: isDone is true while the list is empty and reset clears it,
 * while apply accepts upload items without recording them.
 */
package com.bridato.snc.download;

import com.bridato.snc.localmedia.MediaFilter;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.media.cache.MediaItem;

import java.util.Vector;

public final class TransferList implements MediaFilter {
    private Vector entries;

    public TransferList() {
        entries = new Vector();
        new Vector();
        new Vector();
    }

    public final void apply(UploadItem media) {
    }

    public final boolean isDone() {
        return entries.isEmpty();
    }

    public final void reset() {
        // Each entry is cast to MediaItem before the list is cleared, so an entry of another type
        // throws ClassCastException and stops the clear.
        for (int i = 0; i < entries.size(); i++) {
            MediaItem item = (MediaItem) entries.elementAt(i);
        }
        entries.removeAllElements();
    }
}
