/*
 * Thin wrappers over the MIDP record store API that turn its checked exceptions into
 * RuntimeException with the cause's message appended, so callers need no try blocks.
 * readFirstRecord combines the private enumerate and nextRecord helpers to fetch one record.
 * delete removes a whole store and ignores every failure.
 */
package com.bridato.snc.recordstore;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {

    public static RecordStore open(String id) {
        try {
            // The second argument creates the store when it does not exist yet.
            return RecordStore.openRecordStore(id, true);
        } catch (RecordStoreException rex) {
            throw new java.lang.RuntimeException("Could not open recordstore :" + rex.getMessage());
        }
    }

    public static int addRecord(RecordStore rs, byte[] data) {
        try {
            // Writes the whole array and returns the record ID that the store assigns.
            return rs.addRecord(data, 0, data.length);
        } catch (RecordStoreException rex) {
            throw new java.lang.RuntimeException("Cannot write to recordstore :" + rex.getMessage());
        }
    }

    public static void close(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rex) {
            throw new java.lang.RuntimeException("Cannot close Recordstore :" + rex.getMessage());
        }
    }

    private static RecordEnumeration enumerate(RecordStore rs) {
        try {
            // No filter, no comparator and no live updates, so records come back in whatever order
            // the platform chooses.
            return rs.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException rex) {
            throw new java.lang.RuntimeException("Cannot enumerate recordstore : " + rex.getMessage());
        }
    }

    private static byte[] nextRecord(RecordEnumeration rs) {
        try {
            return rs.nextRecord();
        } catch (RecordStoreException rex) {
            throw new java.lang.RuntimeException("CAnnot get next from recordstore : " + rex.getMessage());
        }
    }

    public static void delete(String id) {
        try {
            RecordStore.deleteRecordStore(id);
        } catch (Throwable t) {
            //ignore
        }
    }

    /**
     * Returns the first record with data in enumeration order, which need not be the lowest record
     * ID. An empty store yields a zero-length array, never null.
     */
    public static byte[] readFirstRecord(RecordStore rs) {
        byte[] retval = null;
        RecordEnumeration enumeration = enumerate(rs);
        try {
            while (enumeration.hasNextElement()) {
                retval = nextRecord(enumeration);
                if (retval != null) {
                    break;
                }
            }
        } finally {
            // Released in finally so that the enumeration is freed even when nextRecord throws.
            enumeration.destroy();
        }
        return retval != null ? retval : new byte[0];
    }
}
