/*
 * A list of UploadItems ordered by ascending priority, filled by ItemTable.toSortedList and read
 * back by index.
 */
package com.bridato.snc.upload;

import java.util.Vector;

public final class SortedMetaList  {

    private Vector entries = new Vector();
    public int size() {
        return entries.size();

    }
    /**
     * Inserts before the first entry with a strictly higher priority, so ties keep arrival order.
     * With priorities [1, 3, 3], a new 3 goes last and a new 2 goes to index 1.
     */
    public void insertSorted(UploadItem e) {
        boolean inserted = false;
        for (int i=0; i<entries.size(); i++) {
            if (e.getPriority() < ((UploadItem) entries.elementAt(i)).getPriority()) {
                entries.insertElementAt(e, i);
                inserted = true;
                break;
            }
        }
        if (!inserted)
            entries.addElement(e);
    }
    /**
     * An index out of range returns NullUploadItem.
     */
    public UploadItem getEntry(int index) {
        if (index < entries.size() && index >= 0) {
            return (UploadItem) entries.elementAt(index);
        }
        return NullUploadItem.getInstance();
    }
}
