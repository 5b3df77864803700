/*
 * Holds settings as string keys mapped to values in one Hashtable, reached through a lazily
 * created shared instance.
 */
package com.bridato.snc.settings;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SettingsStore {

    Hashtable values = new Hashtable();

    private static SettingsStore instance;    
    
    public static SettingsStore getInstance() {
        if (instance == null){
            instance = new SettingsStore();
        }
        return instance;
    }
    
    public final Object get(String key) {
        return values.get(key.toString());
    }
    
    public final String getString(String key) {
        // An absent key yields an empty string; a stored value that is not a String fails the
        // cast.
        return containsKey(key) ? (String) get(key) : "";
    }
    
    public final void put(String key, String value) {
        values.put(key.toString(), value);
    }
    
    public final boolean containsKey(String key) {
        return values.containsKey(key.toString());
    }
    
    public final Hashtable getValues() {
        // Returns the live table, so callers such as save see and can change current entries.
        return values;
    }

    public final void putBoolean(String name, boolean value) {
        values.put(name.toString(), value ? "true" : "false");
    }

    /**
     * Copies every pair, overwriting keys already present; keys absent from loaded are kept.
     */
    public final void putAll(Hashtable loaded) {
        Enumeration e = loaded.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            values.put( key, loaded.get(key));
        }
    }
}
