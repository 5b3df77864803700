package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.log.Logger;
import com.bridato.snc.protocol.ServiceHttpClient;

/**
 * Update strategy used to update our translations based upon the content of a URL
 *
 */
public final class LocalisationUpdateStrategy implements UpdateStrategy {
	private RecordStorage storage;
	private final ServiceHttpClient serviceClient;

	public LocalisationUpdateStrategy(HttpConnector httpConnector, RecordStorage storage) {
		this.serviceClient = new ServiceHttpClient(httpConnector,"LocalisationUpdateStrategy");
		this.storage=storage;
	}

	/**
	 * Save new version of translations.properties
	 * @param url - String
	 */
	public void apply(String url) {
		Logger.log("Updating Localisation strings");
		storage.write("translations.properties", serviceClient.getText(url).getBytes());
	}
}
