/*
 * Answers configuration lookups by key from two sources: the MIDlet's application properties,
 * which win when they have a value, and a table loaded once from two bundled property files. All
 * static accessors go through one lazily created shared instance. Until setMidlet is called on
 * that instance, only the file values are visible. hasProperty decides whether the getters with
 * fallbacks use the stored value or their fallback.
 */
package com.bridato.snc.a.config;

import com.bridato.snc.util.ResourceLoader;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class AppProperties {

    private static AppProperties instance;
    private MIDlet midlet;

    /**
     * Replaced on the first getInstance call by the contents of the bundled files; lookups read it
     * only when the MIDlet has no value for the key.
     */
    private Hashtable properties = new Hashtable();

    public static AppProperties getInstance() {
        if (instance == null) {
            final String files = "/conf/filesystem.properties,/conf/system.properties";

            instance = new AppProperties();
            instance.properties = ResourceLoader.loadPropertiesList(files);
        }
        return instance;
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static String getProperty(String key) {
        return getInstance().lookup(key);
    }
    /**
     * A key found in neither source makes properties.get return null, whose toString throws; that
     * is caught and rethrown as a RuntimeException naming the key.
     */
    private String lookup(String key) {
        try {
            // application properties take precedence over the bundled files
            if (getAppProperty(key) == null) {
                return properties.get(key).toString();
            }
            return getAppProperty(key);
        } catch (Throwable e) {
            throw new RuntimeException("Newt Property does not exist :" + key);
        }
    }

    public static boolean hasProperty(String key) {
        AppProperties instance = getInstance();
        // A key counts as present only if some source has it and its resolved value is not empty,
        // so a key set to the empty string reads as absent.
        if ((!instance.properties.containsKey(key) && instance.getAppProperty(key) == null)
                || (instance.lookup(key).equals(""))) {
            return false;
        }
        return true;
    }

    private String getAppProperty(String propertyName) {
        // An empty name yields the empty string without consulting the MIDlet, so lookup of an
        // empty key returns empty text and hasProperty reports it absent.
        if (propertyName.equals("")) {
            return "";
        }

        if (midlet == null) {
            return null;
        }

        return midlet.getAppProperty(propertyName);
    }

    public static boolean getBoolean(String key) {
        // Case and surrounding spaces are ignored, so " TRUE " gives true; any other value gives
        // false, and a missing key throws from lookup.
        return getInstance().lookup(key).trim().toLowerCase().equals("true");
    }

    public static boolean isTrue(String key) {
        if (hasProperty(key)) {
            if (getBoolean(key)) {
                return true;
            }
        }
        return false;
    }

    public static String getString(String key) {
        if (hasProperty(key)) {
            return getInstance().lookup(key);
        } else {
            return "";
        }
    }

    public static int getInt(String key) {
        return Integer.parseInt(getInstance().lookup(key));
    }

    /**
     * A missing or empty value returns def, so def 5 gives 5; a present non-numeric value still
     * throws NumberFormatException from parseInt.
     */
    public static int getIntOrDefault(String key, int def) {
        if (AppProperties.hasProperty(key)) {
            return Integer.parseInt(getInstance().lookup(key));
        } else
            return def;
    }
}
