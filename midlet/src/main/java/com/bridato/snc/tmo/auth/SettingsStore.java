package com.bridato.snc.tmo.auth;

import java.util.Hashtable;

/**
 * A class for storing app settings.
 */
public final class SettingsStore {
    private static SettingsStore instance = null;
    private Hashtable values = new Hashtable();

    private static String mtcEnabledKey = "mtcnotenabledyet";
    
    /**
     * Constructs or retrieves the instance.
     * @return The singleton instance.
     */
    private static SettingsStore getInstance() {
        // Created on first use. All static methods share this one instance.
        if (null == instance) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Adds a value to the hash table of settings.
     * @param key The key.
     * @param value The value.
     */
    public static void put(String key, String value) {
        getInstance().values.put(key, value);
    }
    
    /**
     * Returns false only if the "mtcnotenabledyet" setting is "true".
     * @return Whether MTC is enabled.
     */
    public static boolean isMtcEnabled() {
        String key = mtcEnabledKey;
        SettingsStore store = getInstance();
        String value;

        if (store.values.containsKey(key)) {
            // The Hashtable holds Objects, so the value is turned back into a String.
            value = store.values.get(key).toString();
        } else {
            value = "";
        }

        // A missing key reads as "", so MTC counts as enabled unless the value is exactly "true"
        // in that case.
        return !value.equals("true");
    }
}
