/*
 * Storage over a file root where a large file may be stored as a directory named "_BLOCKS_" plus
 * the file name, which holds the block files. Existence checks and opening look for that directory
 * first and fall back to the plain file. Listings report such directories as files. Paths ending
 * in "/" have no block form, so blockPath rejects them and callers fall back to the plain path.
 */
package com.mivalor.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import prirotor.util.StringUtil;

public final class BlockedStorage extends AbstractStorage {

    private final FileRoot base;
    private final long blockSize;

    BlockedStorage(FileRoot base, long blockSize) {
        super(base.getPath());
        this.base = base;
        this.blockSize = blockSize;
    }

    public boolean exists(String path) {
        try {
            String blockPath = blockPath(path);
            return base.exists(blockPath) || base.exists(path);
        } catch (IllegalArgumentException e) {
            return base.exists(path);
        }
    }

    public void list(String path, String wildcard, boolean includeFiles, Vector dirs, Vector files) throws IOException {
        if (dirs == null) {
            dirs = new Vector();
        }

        if (files == null) {
            files = new Vector();
        }

        // The first call collects the matching files. The second collects every directory
        // unfiltered, so that block directories can be matched by their file name below. Null
        // vectors were replaced with local ones so that both calls can fill them.
        base.list(path, wildcard, includeFiles, null, files);
        base.list(path, null, includeFiles, dirs, null);

        // A block directory is reported as a file, so "_BLOCKS_a.bin/" becomes "a.bin". The
        // directories are listed unfiltered, so the wildcard is matched here against the file name.
        for (int i = 0; i < dirs.size(); i++) {
            String d = dirs.elementAt(i).toString();
            boolean block = d.startsWith("_BLOCKS_");
            String name = d.substring(block ? "_BLOCKS_".length() : 0, d.length() - 1);
            if (block && StringUtil.matchesWildcard(name, wildcard)) {
                files.addElement(name);
            }
            if (block || !StringUtil.matchesWildcard(name, wildcard)) {
                dirs.removeElementAt(i);
                i--;
            }
        }
    }

    private static String blockPath(String path) {
        // For example, "maps/a.bin" gives "maps/_BLOCKS_a.bin/", and "a.bin" with no slash gives
        // "_BLOCKS_a.bin/".
        boolean dir = path.lastIndexOf('/') + 1 == path.length();
        if (dir) {
            throw new IllegalArgumentException("");
        }

        String parent = path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/') + 1) : "";
        String filename = path.substring(path.lastIndexOf('/') + 1);

        return parent + "_BLOCKS_" + filename + '/';
    }

    public InputStream openStream(String path) throws IOException {
        try {
            String blockDir = blockPath(path);

            if (base.exists(blockDir)) {
                // Blocks are read from the base root as this directory path plus the block index,
                // such as "maps/_BLOCKS_a.bin/0".
                return new BlockInputStream(base, blockDir, blockSize);
            }
        } catch (IllegalArgumentException e) {}

        return base.openStream(path);
    }

    public String getPath() {
        return base.getPath();
    }

}
