package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.populator.MetadataPopulator;
import com.bridato.snc.protocol.ServiceHttpClient;

/**
 * Update strategy that downloads metadata, caches the resources it links to
 * and stores it
 *
 */
public final class SnsMetadataUpdateStrategy implements UpdateStrategy {
	private RecordStorage storage;
	private final ServiceHttpClient serviceClient;

	public SnsMetadataUpdateStrategy(RecordStorage storage,
			HttpConnector httpConnector) {
		this.serviceClient = new ServiceHttpClient(httpConnector,"SnsMetadataUpdateStrategy");
		this.storage=storage;
	}
	
	/**
	 * Apply update using a URL
	 * @param url - String
	 */
	public void apply(String url) {
		Logger.log("Updating Metadata");
		String content = serviceClient.getText(url);
		
		XmlUtils.parseString(content, new HttpResourceUpdateStrategy());
		
		new MetadataPopulator(storage).write(content);
		
	}
}
