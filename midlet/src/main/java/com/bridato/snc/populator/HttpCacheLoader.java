/*
 * Points the shared HttpCache at the given record storage and loads its not-modified cache. Any
 * Throwable is caught and logged, so the caller carries on without the cache.
 */
package com.bridato.snc.populator;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.cache.HttpCache;
import com.bridato.snc.log.Logger;

public final class HttpCacheLoader {
	
	private RecordStorage storage;

	public HttpCacheLoader(RecordStorage storage) {
		this.storage = storage;
	}

	public final void load() {
		try{
            HttpCache.getInstance().setStore(storage);
			HttpCache.getInstance().loadNotModifiedCache();
		}
		catch (Throwable t){
            Logger.log("Unable to load http cache");
		}
	}
}
