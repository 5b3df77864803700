/*
 * Keeps a single title string in a Hashtable under the key "title"; getTitle returns an empty
 * string until a title is set.
 */
package com.bridato.snc.download;

import java.util.Hashtable;
import java.util.Vector;

public final class DownloadTitle {
    private Hashtable values = new Hashtable();

    public DownloadTitle() {
        new Vector();
        new Vector();
        new Vector();
    }

    /**
     * The first call stores the value; a later call with a different value overwrites it, and an
     * equal value leaves the map as it is. A null value throws, as Hashtable rejects nulls.
     */
    public final void setTitle(String value) {
        if (!values.containsKey("title")) {
            values.put("title", value);
        }
        if (values.containsKey("title") && !values.get("title").equals(value)) {
            // if title exists and doesn't match current - replace
            values.remove(value);
            values.put("title", value);
        }
    }

    public final String getTitle() {
        if (values.containsKey("title")) {
            return (String) values.get("title");
        } else {
            return "";
        }
    }

}
