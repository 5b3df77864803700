/*
 * Translates message keys through a key-to-text table that is loaded lazily and held by one shared
 * instance. The first translate call creates the instance and fills the table from
 * getTranslations. getTranslations prefers a copy kept in the record store and otherwise reads the
 * properties file bundled under the resources path. translateFormat looks a key up the same way
 * and then fills in positional arguments through StringUtils.replaceVariables.
 */
package com.bridato.snc.localisation;

import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.recordstore.RmsStorage;

import java.util.Hashtable;

public final class Localisation {
    private static Localisation instance;
    private Hashtable translations = new Hashtable();

    /**
     * Default constructor - singleton implementation
     */
    protected Localisation() {
    }

    /**
     * Synchronized so that concurrent first calls load the table only once. A key absent from the
     * table throws a RuntimeException rather than returning a fallback.
     */
    public static synchronized String translate(String s) {
        if (instance == null) {
            instance = new Localisation();
            instance.translations = getTranslations();
        }
        if (instance.translations.containsKey(s))
            return instance.translations.get(s).toString();
        throw new RuntimeException("Missing translation for " + s);
    }

    /**
     * Arguments are keyed by position as strings, so {"Ann", null} becomes {"0"->"Ann", "1"->""}.
     * A null array throws NullPointerException at arguments.length.
     */
    public static String translateFormat(String s, String[] arguments) {
        String format = translate(s);
        // Create the parameters map
        Hashtable parameters = new Hashtable();
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] != null) {
                parameters.put(String.valueOf(i), arguments[i]);
            } else {
                parameters.put(String.valueOf(i), "");
            }
        }
        String concatenatedString = StringUtils.replaceVariables(format, parameters);
        return concatenatedString;
    }

    private static Hashtable getTranslations() {
        Hashtable temp;
        long st = System.currentTimeMillis();
        RecordStorage storage = RmsStorage.getInstance();
        // A stored copy takes precedence, and the bundled file is read only when no record store
        // of that name exists.
        if (storage.exists(TRANSLATIONS_FILE)) { // recordstore exists
            String s = ConnectionUtils.readString(((RmsStorage) storage).openStream(TRANSLATIONS_FILE));
            temp = (ResourceLoader.parseProperties(s));
        }
        else {
            temp = (ResourceLoader.loadPropertiesList(RESOURCES_PATH + TRANSLATIONS_FILE));
        }
        long et = System.currentTimeMillis();
        Logger.logTiming("GUI_TIMING loaded localisation = " + (et - st));
        return temp;
    }

    private static final String TRANSLATIONS_FILE = "translations.properties";
    private static final String RESOURCES_PATH = "/localisation/";
}
