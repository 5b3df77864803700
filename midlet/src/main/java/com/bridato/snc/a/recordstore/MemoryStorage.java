/*
 * Implements RecordStorage without keeping anything. Writes and deletes do nothing, reads give an
 * empty stream, exists is false, and counts and timestamps are zero.
 */
package com.bridato.snc.a.recordstore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class MemoryStorage implements RecordStorage {
	private Vector entries = new Vector();

	public final InputStream openStream(String key) {
		return new ByteArrayInputStream(new byte[0]);
	}

	public final void write(String key, byte[] data) {
	}

	public final void delete(String key) {
	}

	/**
	 * Returns the same empty Vector on every call, whatever the prefix.
	 */
	public final Vector list(String prefix) {
		return entries;
	}

	public final boolean exists(String key) {
		return false;
	}

	public final int getCount(String metaDataKey) {
		return 0;
	}

	public final long getTimestamp(String orderKey) {
		return 0;
	}
}
