/*
 * Fetches a properties document from a URL and merges it over the current SettingsStore values. It
 * then writes the merged values back into the store and saves them through AppSettings into the
 * record storage.
 */
package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.util.ResourceLoader;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Update strategy used to merge server-supplied settings into the
 * application settings
 *
 */
public final class AppSettingsAncillaryUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;
	private final RecordStorage storage;
	
	public AppSettingsAncillaryUpdateStrategy(HttpConnector httpConnector, RecordStorage storage) {
		this.storage=storage;
		this.serviceClient = new ServiceHttpClient(httpConnector,"AppSettingsAncillaryUpdateStrategy");
	}
	
	/**
	 * The fetch and parse run before any change, so if getText throws, the store is left
	 * untouched.
	 */
	public void apply(String url) {
		SettingsStore result = SettingsStore.getInstance();
		Hashtable ht = SettingsStore.getInstance().getValues();
		Hashtable t = ResourceLoader.parseProperties( serviceClient
                .getText(url));
		Hashtable newSettings = merge(ht,t);
		result.putAll(newSettings);
		AppSettings settings = new AppSettings(storage, result);
		settings.save();
	}

	/**
	 *
	 * @param ht - Hashtable of old settings
	 * @param t - Hashtable of new settings. New values have precedence.
	 * @return Hashtable merged settings
	 */
	private Hashtable merge(Hashtable ht, Hashtable t) {
		// Keeps every old key, with the new value where one exists, then adds keys found only in
		// the new table. For example, old {a=1, b=2} and new {b=3, c=4} give {a=1, b=3, c=4}.
		Enumeration eht = t.keys();
		Enumeration et = ht.keys();
		Hashtable result = new Hashtable();
		while (et.hasMoreElements()){
			Object key = et.nextElement();
			Object value = t.containsKey(key)?t.get(key):ht.get(key);
			result.put(key, value);
		}
		while (eht.hasMoreElements()){
			Object key = eht.nextElement();
			if (!ht.containsKey(key)){
				Object value = t.get(key);
				result.put(key, value);
			}
		}
		return result;
	}
}
