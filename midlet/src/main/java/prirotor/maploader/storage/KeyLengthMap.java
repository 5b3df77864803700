/*
 * Keeps names in insertion order, each with a length, plus a running total of every length put.
 * PartitionIndex holds three of these, and PartitionManager uses difference to find names that no
 * other partition lists.
 */
package prirotor.maploader.storage;

import java.util.Hashtable;
import java.util.Vector;

import prirotor.maploader.Manifest;

public final class KeyLengthMap implements Manifest {
    private final Vector keys = new Vector();
    private final Hashtable values = new Hashtable();
    private long total = 0;

    /**
     * A repeated name is appended again and counted twice in the total, while getEntrySize returns
     * its last length.
     */
    public final void put(String entryName, long length) {
        keys.addElement(entryName);
        values.put(entryName, new Long(length));
        total += length;
    }

    /**
     * Keeps this map's order and takes sizes from this map, not from other.
     */
    public final KeyLengthMap difference(KeyLengthMap other) {
        KeyLengthMap diff = new KeyLengthMap();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.elementAt(i).toString();
            if (!other.keys.contains(key)) {
                diff.put(key, getEntrySize(key));
            }
        }
        return diff;
    }

    public final int getEntryCount() {
        return keys.size();
    }

    public final String getEntryName(int i) {
        return keys.elementAt(i).toString();
    }

    public final long getEntrySize(String name) {
        Long l = (Long) values.get(name);
        if (l != null)
            return l.longValue();
        else
            return 0;
    }

    public final long getTotal() {
        return total;
    }
}
