/*
 * Fetches text over HTTP through a ServiceHttpClient and stores it as the colour properties file
 * in record storage. The connector and store come from the constructor.
 */
package com.bridato.snc.ancillary;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.app.update.strategy.UpdateStrategy;
import com.bridato.snc.protocol.ServiceHttpClient;

public final class ColorAncillaryUpdateStrategy implements UpdateStrategy {

	private ServiceHttpClient bundle;

	private RecordStorage storage;

	public ColorAncillaryUpdateStrategy(HttpConnector connector, RecordStorage store) {
        this.bundle = new ServiceHttpClient(connector,"ColorAncillaryUpdateStrategy");
		this.storage = store;
	}

	/**
	 * The data argument is passed to getText, and the response bytes overwrite
	 * /conf/colors.properties in full.
	 */
	public final void apply(String data) {
        // getBytes() with no argument encodes with the platform default charset.
        byte[] bd = this.bundle.getText(data).getBytes();
		this.storage.write("/conf/colors.properties", bd);
	}

}
