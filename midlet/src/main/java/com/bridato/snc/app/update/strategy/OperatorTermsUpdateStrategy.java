package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.log.Logger;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.settings.SettingsStore;

/**
 * Update strategy used to add the operator terms and conditions  
 *
 */
public final class OperatorTermsUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;
	
	public OperatorTermsUpdateStrategy(HttpConnector httpConnector) {
		this.serviceClient = new ServiceHttpClient(httpConnector,"OperatorTermsUpdateStrategy");
	}
	
	/**
	 * Update operator terms and conditions from a URL
	 * @param url - String
	 */
	public void apply(String url) {
		Logger.log("Updating Terms and Conditions");
		String content=serviceClient.getText(url);
        SettingsStore.getInstance().put("operator.tc", content);
        SettingsStore.getInstance().putBoolean("operator.tc.accepted", false);
        SettingsStore.getInstance().putBoolean("operator.tc.updated", true);
	}
}
