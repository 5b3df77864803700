package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.settings.SettingsStore;

/**
 * Update strategy used to add the current server welcome message into the
 * SettingsStore
 *
 */
public final class WelcomeMessageUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;
	
	public WelcomeMessageUpdateStrategy(HttpConnector httpConnector) {
		this.serviceClient = new ServiceHttpClient(httpConnector,"FileCacheUpdateStrategy");
	}
	
	/**
	 * Update welcome message from a URL 
	 * @param url - String
	 */
	public void apply(String url) {
		String content=serviceClient.getText(url);
		SettingsStore.getInstance().put("welcome.message", content);
		SettingsStore.getInstance().putBoolean("show.welcome.screen", true);
	}
}
