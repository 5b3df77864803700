/*
 * Hands out one cached FileRoot per normalised root path. When a positive block size is requested,
 * it also hands out one BlockedStorage per FileRoot, so repeated opens share the same instances.
 */
package com.mivalor.storage;

import java.util.Hashtable;

public final class StorageFactory {

    private static final Hashtable rootsByPath = new Hashtable();
    private static final Hashtable blockStores = new Hashtable();

    public static FileRoot getRoot(String root) {
        FileRoot result;

        synchronized (rootsByPath) {
            // Normalises the path before lookup. "\E:\maps" becomes "E:/maps" and "E:" becomes
            // "E:/". A path that already contains a slash gets no slash added.
            root = root.replace('\\', '/');
            if (root.indexOf('/') == 0) {
                root = root.substring(1);
            }

            boolean noEnding = root.indexOf('/') != -1;
            if (!noEnding) {
                root = root + '/';
            }

            result = (FileRoot)rootsByPath.get(root);
            if (result == null) {
                result = new FileRoot(root);

                rootsByPath.put(root, result);
            }
        }

        return result;
    }

    public static AbstractStorage open(String path, long blockSize) {
        if (blockSize > 0) {
            return blockStorageOf(getRoot(path), blockSize);
        } else {
            return getRoot(path);
        }
    }

    private static BlockedStorage blockStorageOf(FileRoot delegate, long blockSize) {
        if (blockSize > 0) {
            synchronized (blockStores) {
                // Keyed by the FileRoot, so the block size from the first request for a root is
                // kept for later requests.
                BlockedStorage s = (BlockedStorage)blockStores.get(delegate);
                if (s == null) {
                    s = new BlockedStorage(delegate, blockSize);
                    blockStores.put(delegate, s);
                }
                return s;
            }
        } else {
            throw new IllegalArgumentException("Invalid block size, has to be > 0");
        }
    }

    public static String rootPrefixOf(String fileUrl) {
        int start = fileUrl.startsWith("file:///") ? "file:///".length() : 0;
        return fileUrl.substring(start, fileUrl.indexOf('/', start) + 1);
    }

}
