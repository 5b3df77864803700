/*
 * Central point of the ancillary update run. Strategies are registered by XML element name, and
 * requestUpdates fetches the update document and parses it with SncConfigHandler. That handler
 * calls back into dispatch with each element's name and text, and calls setSubscriber with the
 * root's version attribute.
 */
package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.xml.XmlUtils;

import java.util.Hashtable;

/**
 * Dispatches ancillary update requests to the registered update strategies.
 *
 */
public final class UpdateDispatcher {
	private HttpConnector httpConnector;
	private String subscriber;
	private Hashtable strategies=new Hashtable();
	
	public UpdateDispatcher(HttpConnector httpConnector) {
		this.httpConnector=httpConnector;
	}
	
	/**
	 * Registering a name again replaces the earlier strategy.
	 */
	public void register(String elementName, UpdateStrategy strategy) {
		strategies.put(elementName, strategy);
	}
	
	public void requestUpdates() {
		AncillaryUrlBuilder ancillaryUpdate = new AncillaryUrlBuilder(httpConnector);
		String updatesXml = ancillaryUpdate.buildUrl();

       Logger.log("updatesXml = " + updatesXml);

		XmlUtils.parseString(updatesXml, new SncConfigHandler(this));
	}
	
	public void dispatch(String elementName, String location) {
		// Exceptions are caught and logged here, so one failing strategy does not stop the
		// remaining elements from being dispatched.
		if (strategies.containsKey(elementName)) {
			try {
				((UpdateStrategy) strategies.get(elementName)).apply(location);
			} catch (Exception e) {
	            Logger.logError("Error whilst updating "+elementName+": "+location, e);
			}
		} else {
			Logger.log( "Encountered unknown update request for "+elementName+": "+location);
		}
		
	}

	public String getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(String subscriber) {
		this.subscriber = subscriber;
	}
}
