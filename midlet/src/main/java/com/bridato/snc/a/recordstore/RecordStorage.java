/*
 * Defines keyed byte storage: open a key as a stream, write or delete its data, list keys, test
 * existence, and read a count and a timestamp.
 */
package com.bridato.snc.a.recordstore;

import java.io.InputStream;
import java.util.Vector;

public interface RecordStorage {
	InputStream openStream(String key);

	void write(String key, byte[] data);

	void delete(String key);

	Vector list(String key);

	boolean exists(String key);

	int getCount(String metaDataKey);

	long getTimestamp(String orderKey);
}
