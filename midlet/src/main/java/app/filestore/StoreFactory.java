/*
 * Hands out one shared store per root path, as a plain FileStore, or as a BlockStore wrapped
 * around that FileStore when a positive block size is asked for. Both caches are filled on first
 * use and guarded by locking on the cache table itself.
 */
package app.filestore;

import java.util.Hashtable;

public final class StoreFactory {

    private static final Hashtable fileStores = new Hashtable();
    private static final Hashtable blockStores = new Hashtable();

    private static FileStore fileStoreFor(String url) {
        synchronized (fileStores) {
            final String normalized = url.replace('\\', '/');
            // Backslashes become '/', one leading '/' is removed, and a '/' is added only when
            // none is left, for example "\maps" becomes "maps/". This normalized string is the
            // cache key.
            String fullPath = normalized.indexOf('/') == 0 ? normalized.substring(1) : normalized;
            fullPath = fullPath.indexOf('/') == -1 ? fullPath + '/' : fullPath;

            FileStore store = (FileStore) fileStores.get(fullPath);
            if (store == null) {
                store = new FileStore(fullPath);
                fileStores.put (fullPath, store);
            }
            return store;
        }
    }

    // ------------------------------------------------------------

    public static Storage open (String fileStoreUrl, long maxBlockSize) {
        if (maxBlockSize > 0) {
            return blockStoreFor(fileStoreFor(fileStoreUrl), maxBlockSize);
        }
        return fileStoreFor(fileStoreUrl);
    }

    private static BlockStore blockStoreFor(FileStore fileStore, long maxBlockSize) {
        if (maxBlockSize <= 0) {
            throw new IllegalArgumentException("Invalid block size, has to be > 0");
        }
        synchronized (blockStores) {
            // The cache key is the FileStore instance, so a later call for the same root gets the
            // store built with the first block size, whatever size it asks for.
            BlockStore store = (BlockStore) blockStores.get(fileStore);
            if (store == null) {
                store = new BlockStore(fileStore, maxBlockSize);
                blockStores.put (fileStore, store);
            }
            return store;
        }
    }
}
