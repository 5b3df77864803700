package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.protocol.ServiceHttpClient;

/**
 * Open the given URL on the platform and exit the application when the
 * platform request reports that an exit is needed
 *
 */
public final class ExitUpdateStrategy implements UpdateStrategy {

	public ExitUpdateStrategy(HttpConnector httpConnector, RecordStorage storage) {
		new ServiceHttpClient(httpConnector,"FileCacheUpdateStrategy");
	}
	
	public void apply(String content) {
		if (PlatformRequester.getInstance().openUrl(content)) {
			EventBus.fire("EVENT_EXIT");
		}
	}
	
}
