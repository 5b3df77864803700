/*
 * Maps keys to UploadItem objects in a Hashtable. UploadManager reads and replaces the
 * package-private items field directly.
 */
package com.bridato.snc.upload;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ItemTable {
    Hashtable items;

    /**
     * Default constructor
     */
    public ItemTable() {
        items = new Hashtable();
    }

    /**
     * For an existing key only the flags table is taken over, by reference, so both items then
     * share one Hashtable. The new item's other fields are dropped.
     */
    public final void putItem(UploadItem upload) {
        if (hasItem(upload.key)) {
            UploadItem up2 = getItem(upload.key);
            up2.flags = upload.flags;
        }
        else
            items.put(upload.key, upload);
    }

    public final UploadItem getItem(String key) {
        if (items.containsKey(key)) {
            return (UploadItem) items.get(key);
        }
        return NullUploadItem.getInstance();
    }

    /**
     * Builds a fresh list in priority order on each call.
     */
    public final SortedMetaList toSortedList() {
        SortedMetaList list = new SortedMetaList();
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            list.insertSorted((UploadItem) e.nextElement());
        }
        return list;
    }

    public final boolean hasItem(String key) {
        return items.containsKey(key);
    }
}
