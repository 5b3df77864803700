/*
 * Loads application settings into a shared SettingsStore and writes them back as properties text.
 * load reads the copy kept in record storage at settingsPath when one exists, otherwise the
 * resource bundled under the same path, and merges the parsed pairs into the store. save
 * serializes the store's full table and overwrites that stored copy, so later loads read it
 * instead of the bundled default.
 */
package com.bridato.snc.settings;

import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;
import java.util.Hashtable;

public final class AppSettings {
    private RecordStorage fileStore;
    private static String settingsPath = "/conf/appsettings.properties";
    
    private SettingsStore store;
    
    public AppSettings(RecordStorage fileStore, SettingsStore store) {
        this.fileStore = fileStore;
        this.store = store;
    }
    
    public final void load() {
        try {
            Hashtable loaded;
            if (fileStore.exists(settingsPath)) {
                InputStream inputStream = fileStore.openStream(settingsPath);
                String fileContent = ConnectionUtils.readString(inputStream);
                loaded = ResourceLoader.parseProperties(fileContent);
                ConnectionUtils.closeInputStream(inputStream);
            } else {
                String fileContent = ResourceLoader.readResource(settingsPath);
                loaded = ResourceLoader.parseProperties(fileContent);
            }
            store.putAll(loaded);
        } catch  (Throwable e) {
            Logger.logError("Exception loading app settings", e);
        }
    }
    
    public final void save(){
        byte[] bytes = StringUtils.toUtf8Bytes(ResourceLoader.toPropertyString(store.getValues()));
        fileStore.write(settingsPath, bytes);
    }
    
}
