/*
 * Keeps each key's data in an RMS record store named by the key, using RecordStoreUtil helpers.
 * write deletes the store and recreates it with a single record. openStream reads the first record
 * fully into memory and closes the store before returning a stream over those bytes. One lazily
 * created instance is shared through getInstance.
 */
package com.bridato.snc.a.recordstore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import com.bridato.snc.recordstore.RecordStoreUtil;

public final class RmsStorage implements RecordStorage {
	private static RmsStorage instance;

	private RmsStorage() {
	}

	/**
	 * Any failure in opening, reading or closing is printed and rethrown as a RuntimeException.
	 */
	public final InputStream openStream(String key) {
		try {
			RecordStore rs = RecordStoreUtil.open(key);
			try {
				byte[] data = RecordStoreUtil.readFirstRecord(rs);
				return new ByteArrayInputStream(data);
			} finally {
				// Closing here is safe for the caller because the returned stream reads from the
				// copied bytes, not from the store.
				RecordStoreUtil.close(rs);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Error occurred parsing xml");
		}
	}

	public final void write(String key, byte[] data) {
		// Deleting first discards the old records, so the store reopened next receives only this
		// data.
		RecordStoreUtil.delete(key);
		RecordStore rs = RecordStoreUtil.open(key);
		RecordStoreUtil.addRecord(rs, data);
		try {
			rs.closeRecordStore();
		} catch (Throwable e) {
			// ignore close failures
		}
	}

	public final void delete(String key) {
		RecordStoreUtil.delete(key);
	}

	/**
	 * Returns every record store name of the suite regardless of the argument; listRecordStores
	 * gives null when there are none, which yields an empty Vector.
	 */
	public final Vector list(String prefix) {
		String[] names = RecordStore.listRecordStores();
		Vector tmp = new Vector();
		for (int i = 0; names != null && i < names.length; i++) {
			tmp.addElement(names[i]);
		}
		return tmp;
	}

	public final boolean exists(String key) {
		// Tests the key against the full list of store names.
		return list("").contains(key);
	}

	public final int getCount(String metaDataKey) {
		return 0;
	}

	public final long getTimestamp(String orderKey) {
		return 0;
	}

	public static RmsStorage getInstance() {
		if (instance == null) {
			instance = new RmsStorage();
		}
		return instance;
	}
}
