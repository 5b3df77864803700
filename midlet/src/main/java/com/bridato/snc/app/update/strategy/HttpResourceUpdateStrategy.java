package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.cache.HttpCache;
import com.bridato.snc.a.xml.XmlHandler;

public final class HttpResourceUpdateStrategy extends XmlHandler {
	
	public HttpResourceUpdateStrategy() {
	}

	public void onEndElement(String localName) {
		if (getText().startsWith("http://") && !HttpCache.getInstance().contains(getText())) {
			HttpCache.getInstance().put(getText(),new SnMetadataOnlineResource(HttpConnector.getInstance()).fetchBytes(getText()));
		}
	}
}
