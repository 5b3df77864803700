package prirotor;

import prirotor.context.ListNode;
import prirotor.context.ItemList;

/**
 * Entry pooling and capacity management for cached clusters.
 *
 * <p>This class manages the pool of cluster entries, tracking memory
 * usage and implementing adaptive capacity scaling.
 * It handles acquiring/releasing entries, trimming the pool when
 * memory pressure is detected, and evicting entries belonging to a
 * given Dataset.
 *
 * @see Cluster
 */
final class BufferPool {
	/** Table of cached clusters.*/
	private final ItemList entryPool = new ItemList();

	/** Total size of the cached clusters.*/
	private int totalBytes;

	/** Number of acquire and release calls.*/
	private int useCount;

	/** Cache capacity in KiB.*/
	private int capacity;

	/** Last value of total size for prediction.*/
	private int lastTotalBytes = 0;

	/** Predicted number of entries to keep.*/
	private int targetLimit = 0;

	/**
	 * Creates an empty table of entries.
	 * Default capacity is 1000.
	 */
	public BufferPool() {
		this.capacity = 1000;
		this.totalBytes = 0;
		this.useCount = 0;
	}

	/**
	 * Sets the cache capacity in KiB of total data volume. It is used
	 * as the base of the limit applied when trimming.
	 */
	final synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	final synchronized int getCapacity() {
		return capacity;
	}

	final synchronized int getUseCount() {
		return useCount;
	}

	/**
	 * Stores a cluster in an entry and retrieves the entry.
	 *
	 * @param add is the cluster being cached.
	 * @param reuse is a reusable released entry, if available.
	 * @return a reference to the entry.
	 */
	final synchronized ListNode acquire(Cluster add, ListNode reuse) {
		useCount++;
		// Entry counts are summed here and compared with capacity * 1024 in trim().
		totalBytes += add.getEntryCount();
		if (reuse == null) {
			// Store Java object in an Entry pooler
			entryPool.add(add);
			// New entries go to the end, so the front of the pool holds the least recently used
			// clusters.
			return entryPool.entryAt(entryPool.size()-1);
		} else {
			// Readdress reuse entry to newly cached collection
			reuse.setValue(add);
			return reuse.reuse();
		}
	}

	/**
	 * Moves the object of the entry to the end of the list by unlinking
	 * it from its entry and adding it again.
	 */
	final synchronized ListNode release(ListNode hit) {
		useCount++;
		if (hit != null) {
			Object object = hit.getValue();
			// The old entry is emptied and the object is appended again, which makes it the most
			// recently used.
			hit.clearValue();
			entryPool.add(object);
			return entryPool.entryAt(entryPool.size() - 1);
		} else {
			return null;
		}
	}

	/**
	 * Removes the first entries while the total size exceeds the capacity,
	 * adjusted to the free run-time memory, and more entries than
	 * predicted are kept.
	 */
	final synchronized void trim(int demand) throws GeoException {
		// Make prediction
		if (lastTotalBytes == totalBytes) {
			// Nothing was added since the last trim, so the prediction and the pool stay as they
			// are.
			return;  // No cluster was added
		}
		if (demand >= targetLimit) {
			targetLimit = demand + 2;
		} else {
			// A falling demand lowers the limit slowly; limit 50 and demand 10 give (450 + 10) /
			// 10 = 46.
			targetLimit = (9*targetLimit + demand)/10;
		}
		lastTotalBytes = totalBytes;
		// Check run-time free memory and capacity
		int newCapacity = getCapacity();
		// Free memory is measured in thousands of bytes; 300 is the threshold between growing and
		// shrinking.
		int totalFree = (int)(Runtime.getRuntime().freeMemory()/1000);
		if (totalFree < 300) {  //!!! make a parameter
			// Check real-time status of run-time free storage
			Runtime.getRuntime().gc();
			totalFree = (int)(Runtime.getRuntime().freeMemory()/1000);
		}
		if (totalFree > 300) { // Can grow
			// Capacity 1000 with 2300 free gives min(1500, 2000) = 1500; 100 free gives max(500,
			// 900) = 900. The result applies to this trim only, and the stored capacity is
			// unchanged.
			newCapacity = Math.min(
				newCapacity * 3 / 2,
				newCapacity + (totalFree - 300)/2);
				//!!! this must be anyhow proportional to block capacity
		} else {
			newCapacity = Math.max(
				newCapacity / 2,
				newCapacity - (300 - totalFree)/2);
		}
		// Test if trim ought to be done
		int totalCapacity = newCapacity*1024;
		// Eviction starts with the oldest clusters and stops once the size fits or only the
		// predicted number of entries remains.
		while (totalBytes > totalCapacity && entryPool.size() >
			targetLimit) {
			Cluster cluster = (Cluster)entryPool.first();
			totalBytes -= cluster.getEntryCount();
			cluster.reset();
			cluster.getParent().detachChild(cluster);
			entryPool.removeFirst();
		}
	}

	/**
	 * Traverses all entries and clears those related to a specified Dataset.
	 */
	final synchronized void evictOwner(GeoDataset owner) {
		ListNode entry = entryPool.entryAt(0);
		Cluster block;
		while (entry.hasNext()) {
			if ((block = (Cluster)entry.getValue()).getDataset() ==
				owner) {
				entry.clearValue();
				// The size total is reduced here so that trim() sees the eviction.
				totalBytes -= block.getEntryCount();
				block.reset();
				block.getParent().detachChild(block);
			}
			entry = entry.next();
		}
	}
}
