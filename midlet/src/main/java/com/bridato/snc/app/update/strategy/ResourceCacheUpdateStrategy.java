package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.cache.HttpCache;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;

/**
 * Update strategy used to update a local cache resource with contents of a URL
 */
public final class ResourceCacheUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;

	public ResourceCacheUpdateStrategy(HttpConnector httpConnector) {
		serviceClient = new ServiceHttpClient(httpConnector,"FileCacheUpdateStrategy");
	}
	
	/**
	 * Given a URL, fetch its contents and store locally
	 * @param name - String
	 */
	public void apply(String name) {
		byte b[] = ConnectionUtils.readBytes(serviceClient.getStream(name));
		HttpCache.getInstance().put(name, b);
	}
}
