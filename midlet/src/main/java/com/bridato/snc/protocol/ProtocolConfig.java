/*
 * Serves per-service protocol settings, choosing between normal and production tables. Both table
 * kinds are read from resources the first time they are asked for and kept in static fields.
 * Defaults from a resource file are merged with saved overrides from the "sngproperties" record
 * store, and the merged "useProduction" flag decides whether the production files are used
 * instead. Callers ask through forService, or through getDefaults for the shared table.
 */
package com.bridato.snc.protocol;

import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.recordstore.RmsStorage;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads files "/conf/sngprotocol.properties", "/conf/production_sngprotocol.properties",
 * "/conf/sngprotocoldefaults.properties", "/conf/production_sngprotocoldefaults.properties"
 * and record store "sngproperties".
 */
public final class ProtocolConfig {
    private static Hashtable protocolProperties;

    private static Hashtable protocolDefaults;

    private static Hashtable productionDefaults;

    private static Hashtable productionProperties;

    /**
     * Returns the service's own table when the active file has an entry for it; otherwise it
     * returns the whole defaults table, so the two are never merged key by key.
     */
    public static Hashtable forService(String service) {
        if (activeProperties().containsKey(service)) {
            return (Hashtable) activeProperties().get(service);
        } else {
            return getDefaults();
        }
    }

    private static Hashtable activeProperties() {
        // The normal table is loaded even in production mode, because this check comes before the
        // mode test.
        if (protocolProperties == null) {
            protocolProperties = loadProperties("/conf/sngprotocol.properties");
        }
        // The mode is decided by the defaults, so getDefaults runs, and may throw, before any
        // service table is chosen.
        if (isProduction(getDefaults())) {
            if (productionProperties == null) {
                productionProperties = loadProperties("/conf/production_sngprotocol.properties");
            }

            return productionProperties;
        } else {
            return protocolProperties;
        }
    }

    // Groups "service.setting" keys into one table of settings per service.
    private static Hashtable loadProperties(String propfile) {
        Hashtable properties = new Hashtable();
        Hashtable props = ResourceLoader.loadPropertiesList(propfile);
        if (props != null) {
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                // Every key must contain a dot: with none, indexOf gives -1 and substring(0, -1)
                // throws. Only the first dot splits, so "mail.proxy.host" becomes service "mail"
                // and setting "proxy.host".
                int dotIndex = key.indexOf(".");
                String service = key.substring(0, dotIndex);
                String settingName = key.substring(key.indexOf(".") + 1);
                String settingValue = props.get(key).toString();
                if (!properties.containsKey(service)) {
                    properties.put(service, new Hashtable());
                }
                Hashtable servicePropertyList = (Hashtable) properties.get(service);
                servicePropertyList.put(settingName, settingValue);
            }
        }
        return properties;
    }

    public static Hashtable getDefaults() {
        if (protocolDefaults == null) {
            Hashtable props = ResourceLoader.loadProperties("/conf/sngprotocoldefaults.properties");
            // An empty defaults resource is fatal, and nothing is cached, so each later call
            // reloads it and throws again.
            if (props.size() == 0) {
                throw new RuntimeException("No default properties defined for SNG protocols");
            }
            Hashtable defaults = props;
            InputStream conf = RmsStorage.getInstance().openStream("sngproperties");
            // Record-store values are put over the file values, so a saved setting overrides the
            // packaged default with the same key.
            StringUtils.putAll(defaults, StringUtils.parseDefault(ConnectionUtils.readString(conf)));
            ConnectionUtils.closeInputStream(conf);
            // props and defaults are the same table, so the cached table includes the record-store
            // merge.
            protocolDefaults = props;
        }
        if (isProduction(protocolDefaults)) {
            if (productionDefaults == null) {
                Hashtable props;
                props = ResourceLoader.loadProperties("/conf/production_sngprotocoldefaults.properties");
                // Sets the flag on the production table as well, so isProduction(getDefaults()) in
                // activeProperties stays true once production is chosen.
                props.put("useProduction", "true");
                productionDefaults = props;
            }
            return productionDefaults;
        }
        return protocolDefaults;

    }

    private static boolean isProduction(Hashtable ht) {
        // Only the exact string "true" counts; "TRUE" or a missing key means normal mode.
        if (ht.containsKey("useProduction") && ht.get("useProduction").equals("true")) {
            return true;
        }

        return false;
    }

    /**
     * Writes only the normal defaults, record-store merges included, never the production table;
     * protocolDefaults is filled only by getDefaults, so that must have run first.
     */
    public static void saveDefaults() {
        RmsStorage.getInstance().write("sngproperties",
                StringUtils.toPropertyString(protocolDefaults).getBytes());
    }

}
