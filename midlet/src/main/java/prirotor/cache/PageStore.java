package prirotor.cache;

import java.io.IOException;

/**
 * Base class of a cache for page data. Every method of this class does nothing.
 * @hidden
 */
public class PageStore {
	/**
	 * Prepares the cache for use.
	 */
	public void open() throws Exception {
	}
	/**
	 * Saves data.
	 */
	public void store(String key, byte kind, byte[] data) throws IOException {
	}
	/**
	 * Returns cached data, or null if there is no such data in the cache.
	 */
	public byte[] load(String key) {
		// The base class never holds data, so callers must handle null for every key.
		return null;
	}
	/**
	 * Checks whether an entry exists in the cache or not.
	 */
	public boolean exists(String key) {
		// Always false here, even right after store with the same key.
		return false;
	}
	/**
	 * Removes an entry from the cache.
	 */
	public void remove(String key) {
	}
	/**
	 * Evicts an entry from the cache.
	 */
	public void evict(String key) {
	}
	/**
	 * Updates the time stamp of an entry.
	 */
	public void touch(String key, int t) {
	}
	/**
	 * Writes pending changes.
	 */
	public void flush() {
	}
	/**
	 * Releases all resources associated with the cache.
	 */
	public void close() throws Exception {
	}
}
