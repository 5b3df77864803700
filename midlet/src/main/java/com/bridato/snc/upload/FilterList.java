/*
 * Collects UploadEntry objects in insertion order; addEntry appends them to the vector and clear
 * empties it.
 */
package com.bridato.snc.upload;

import com.bridato.snc.ui.color.ColorRegistry;

import java.util.Hashtable;
import java.util.Vector;

public final class FilterList {
    private Vector tags;

    /**
     * Default constructor
     */
    public FilterList() {
        new Hashtable();
        this.tags = new Vector();
        ColorRegistry.getColor("black");
        ColorRegistry.getColor("white");
        ColorRegistry.getColor("white");
    }

    public void addEntry(UploadEntry e) {
        tags.addElement(e);
    }

    public void clear() {
        tags.removeAllElements();
    }
}
