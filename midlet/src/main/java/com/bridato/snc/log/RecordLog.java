package com.bridato.snc.log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordLog {

    /** Log name written in front of each message. */
    private String tag;

    /** Cached RecordLog instances. */
    private static Hashtable stores = new Hashtable();

    /** Root instance. */
    private static RecordLog root = new RecordLog("");

    private static RecordStore store;

    static {
        // Registers the root instance under the empty name, so forName("") returns it.
        stores.put("", root);
        stores.size();
    }

    /**
     * Private constructor. To construct a RecordLog, use static method forName.
     * 
     * @param name
     *            Log name.
     */
    private RecordLog(final String name) {
        tag = name;
    }

    /**
     * Close errors are ignored; store is cleared either way, so the next write reopens it.
     */
    private static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            // do nothing
        }
        store = null;
    }

    /**
     * Returns RecordLog instance associated with the specified name. If an
     * instance is not already cached a new RecordLog instance is created
     * and cached.
     * 
     * @param name
     *            Log name.
     * @return Instance corresponding to the specified name.
     */
    public static synchronized RecordLog forName(final String name) {
        // The same name always yields the same cached instance.
        RecordLog store = ((RecordLog) stores.get(name));
        if (store == null) {
            store = new RecordLog(name);
            stores.put(name, store);
        }
        return store;
    }

    /**
     * Writes a log message to the "log" record store, prefixed with this
     * instance's name.
     * 
     * @param level
     *            Log level: ignored.
     * @param message
     *            Log message.
     */
    public final void write(final LogLevel level, final String message) {
        // Format message.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try {
            // writeUTF adds a two-byte length prefix; over 65535 encoded bytes it throws and an
            // empty record is stored.
            out.writeUTF(("[" + tag + "] " + message));
            out.flush();
        } catch (IOException ex) {
            // do nothing
        }
        byte[] dataBytes = data.toByteArray();
        synchronized (this) {
            // A write that opens the store also closes it, so each write opens and closes "log".
            boolean closeRequired = (store == null);
            try {
                if (store == null) {
                    store = RecordStore.openRecordStore("log", true);
                }

                // Store errors are swallowed, and the message is lost.
                store.addRecord(dataBytes, 0, dataBytes.length);
            } catch (RecordStoreException ex) {
                // do nothing
            } finally {
                if (closeRequired) {
                    closeStore();
                }
            }
        }
    }
}
