/*
 * Fetches a properties document that maps upload item keys to integer priorities and sets each
 * priority on the matching item in the UploadManager. It then writes the manager out through the
 * CommunityPopulator.
 */
package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.populator.CommunityPopulator;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.util.ResourceLoader;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Update strategy used to amend the sort order of upload items
 *
 */
public final class SortOrderUpdateStrategy implements UpdateStrategy {
	private final ServiceHttpClient serviceClient;
	private UploadManager uploadManager;
	private CommunityPopulator populator;

	public SortOrderUpdateStrategy(HttpConnector httpConnector, UploadManager uploadManager, CommunityPopulator populator) {
		this.serviceClient = new ServiceHttpClient(httpConnector,"SnSortOrderUpdateStrategy");
		this.uploadManager=uploadManager;
		this.populator=populator;
	}
	
	public void apply(String url) {
		Hashtable t = ResourceLoader.parseProperties( serviceClient.getText(url));

		Enumeration e = t.keys();
		while (e.hasMoreElements()) {
		    String key = (String) e.nextElement();
			String val = (String) t.get(key);
			// A non-numeric value throws NumberFormatException, which leaves earlier items already
			// changed and skips the final write. For "photos=3", the photos item gets priority 3.
			final int priority = Integer.parseInt(val);

            uploadManager.getItem(key).setPriority(priority);
		}

		populator.write(uploadManager);
	}
}
