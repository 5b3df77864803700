/*
 * Pairs a display name with a key, reads and writes them as byte strings in name-then-key order,
 * and compares pairs by key only.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringPair {
    public String   name;
    public String   key;

    public StringPair(String n, String k) {
        name = n;
        key  = k;
    }

    public StringPair(DataInputStream din, StringIo strings) throws IOException {
        name = strings.readByteString(din);
        key  = strings.readByteString(din);
    }

    public void write(DataOutputStream out) throws IOException {
        StringIo.writeByteString(out, name);
        StringIo.writeByteString(out, key);
    }

    public String toString() {
        return name;
    }

    /**
     * Pairs with different names but the same key are equal; toString shows only the name.
     */
    public boolean equals(Object o) {
        if (o instanceof StringPair) {
            return ((StringPair)o).key.equals(key);
        } else {
            return false;
        }
    }
}
