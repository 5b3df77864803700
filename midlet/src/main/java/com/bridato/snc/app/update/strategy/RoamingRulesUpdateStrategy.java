package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.util.ResourceLoader;

/**
 * Update strategy used to obtain the latest roaming rules for accounts etc from
 * the server
 *
 */
public final class RoamingRulesUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;
	
	public RoamingRulesUpdateStrategy(HttpConnector httpConnector) {
		serviceClient = new ServiceHttpClient(httpConnector,"RoamingRulesUpdateStrategy");
	}
	
	/**
	 * Update roaming rules by calling a URL and parsing the returned properties
	 */
	public void apply(String url) {
		SettingsStore.getInstance().putAll( ResourceLoader.parseProperties(serviceClient.getText(url)));
	}
}
