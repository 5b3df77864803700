/*
 * Keeps the current UploadItems in an ItemTable and lets callers add, look up, mark and list them.
 * Marking sets an item's selected flag, and getMarkedItems gathers the marked items into a new
 * table holding the same objects. currentStatus and userUid are static, so every instance, and
 * UploadItem.setUid, share one value of each.
 */
package com.bridato.snc.upload;

import com.bridato.snc.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

public final class UploadManager {

    private ItemTable items;
    private String tag;
    public static String currentStatus = "";
    public static String userUid = "";
    private boolean dirty;

    /**
     * Default constructor
     */
    public UploadManager() {
        dirty = false;
        items = new ItemTable();
        tag = "";
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void markDirty(boolean dirty) {
        this.dirty = true;
    }

    public static String getCurrentStatus() {
        return currentStatus;
    }

    /**
     * An instance setter that writes the static field, so all instances and the static getter see
     * the value.
     */
    public final void setCurrentStatus(String currentStatus) {
        UploadManager.currentStatus = currentStatus;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final ItemTable getMarkedItems() {
        ItemTable markedItems = new ItemTable();
        // Reads the table's items field directly. Items are added to the new table by reference,
        // not copied.
        for (Enumeration e = items.items.elements(); e.hasMoreElements(); ) {
            UploadItem e1 = (UploadItem) e.nextElement();
            if (e1.selected) {
                markedItems.putItem(e1);
            }
        }
        return markedItems;
    }

    /**
     * In priority order, built anew on each call.
     */
    public final SortedMetaList getAllItems() {
        return items.toSortedList();
    }

    public final UploadItem getItem(String key) {
        return items.getItem(key);
    }

    public final void addItem(UploadItem upload) {
        items.putItem(upload);
    }

    public final void markItem(String key) {
        UploadItem item = items.getItem(key);
        item.selected = true;
    }

    public final boolean hasItem(String key) {
        return items.hasItem(key);
    }

    public final void clear() {
        // Replaces the table rather than emptying it, so lists built earlier keep their items.
        items.items = new Hashtable();
    }

    /**
     * A fresh random nine-digit credential.
     */
    public static String createCredential() {
        return StringUtils.randomDigits(9);
    }

}
