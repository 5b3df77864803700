package app.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The block file store. A store is part of the file system and organize the files in block
 * files, in contrast to one big file.
 */
public final class BlockStore extends Storage {

    /**
     * A block file "dir/name" is stored as the directory "dir/_BLOCKS_name/" that holds the blocks
     * "0", "1" and so on.
     */
    private static final String blocks = "_BLOCKS_";

    private final FileStore fileStore;
    private final long blockSize;

    BlockStore(FileStore fileStore, long blockSize) {
        super(fileStore.getRootPath());
        this.fileStore = fileStore;
        this.blockSize = blockSize;
    }

    /**
     * The block directory and the plain file are checked. A path ending in '/' has no block form, so it is
     * checked as a plain path.
     */
    public final boolean exists(String file) {
        try {
            final String pathStr = toBlockPath(file);
            return fileStore.exists(pathStr) || fileStore.exists(file);
        }catch (IllegalArgumentException e) {
            return fileStore.exists(file);
        }
    }

    public final void list(String pathToScan, String filter, boolean showHidden, Vector directories, Vector files) throws IOException {
        // Null vectors are replaced so block directories can still be converted, and the results
        // are then dropped.
        if (directories == null) {
            directories = new Vector();
        }
        if (files == null) {
            files = new Vector();
        }

        fileStore.list(pathToScan, filter, showHidden, null, files);
        fileStore.list(pathToScan, null, showHidden, directories, null);

        for (int i = 0; i < directories.size(); i++) {
            final String dir = directories.elementAt(i).toString();
            // "_BLOCKS_map/" is reported as the file "map", and the filter is matched against
            // "map". The i-- keeps the loop index on the element that shifted into the removed slot.
            final boolean block = dir.startsWith(blocks);
            final String name = dir.substring(block ? blocks.length() : 0, dir.length() - 1);
            if (block && prirotor.maploader.storage.PartitionManager.matchesWildcard(name, filter)) {
                files.addElement(name);
            }
            if (block || !prirotor.maploader.storage.PartitionManager.matchesWildcard(name, filter)) {
                directories.removeElementAt(i);
                i--;
            }
        }
    }

    public final boolean isDirectory(String filename) throws IOException {
        try {
            final String pathStr = toBlockPath(filename);
            if (fileStore.exists(pathStr)) {
                return false; // matched file, not a directory
            }
        }catch (IllegalArgumentException e) {
            // fall back to the file store
        }
        return fileStore.isDirectory(filename);
    }

    protected final long fileSize (String path) throws IOException {
        // A plain file takes precedence. Otherwise the size is the sum of all its blocks.
        if (fileStore.exists(path)) {
            return fileStore.totalSize(path);
        }
        
        final String blockPath = toBlockPath(path);
        return fileStore.totalSize(blockPath);
    }

    /**
     * "maps/a.bin" becomes "maps/_BLOCKS_a.bin/" and "a.bin" becomes "_BLOCKS_a.bin/". An empty
     * path or one ending in '/' throws IllegalArgumentException, which callers use to fall back to
     * plain file access.
     */
    private static String toBlockPath(final String path) {
        // extract parent and filename
        final int pos = path.lastIndexOf('/') + 1;
        if (pos == path.length()) {
            throw new IllegalArgumentException("");
        }
        final String parent = pos > 0 ? path.substring(0, pos) : "";
        final String filename = path.substring(pos);

        final String block = parent + blocks + filename + '/';
        return block;
    }

    public final InputStream openInput(String path) throws IOException {
        try {
            final String pathStr = toBlockPath(path);
            if (fileStore.exists(pathStr)) {
                return new BlockInputStream(fileStore, pathStr, blockSize);
            }
        } catch (IllegalArgumentException e) {
            // fall back to the file store
        }
        return fileStore.openInput(path);
    }

    public final OutputStream openWrite (String filename) throws IOException {
        try {
            final String pathStr = toBlockPath(filename);
            // Old blocks are removed so that blocks beyond the new end, left by a longer earlier
            // write, are not read back.
            if (fileStore.exists(pathStr)) { // remove old blocks
                fileStore.deleteTree(pathStr);
            }
            // The block path ends in '/', so the block directory itself is created.
            fileStore.makeDirs(pathStr);
            return new BlockOutputStream (fileStore, pathStr, blockSize);
        }catch (IllegalArgumentException e) {
            // fall back to the file store
        }
        return fileStore.openWrite(filename);
    }

    public final OutputStream openAppend (String filename) throws IOException {
        // There is no fallback here: a directory path throws IllegalArgumentException.
        final String pathStr = toBlockPath(filename);
        return new BlockOutputStream (fileStore, pathStr, blockSize, true);
    }

    public final long deleteFile (String filename) throws IOException {
        try {
            final String pathStr = toBlockPath(filename);
            if (fileStore.exists(pathStr)) { // remove old blocks
                final long bytesDeleted = fileStore.totalSize(pathStr);
                fileStore.deleteTree(pathStr);
                return bytesDeleted;
            }
        }catch (IllegalArgumentException e) {
            // normal file
        }
        return fileStore.deleteFile(filename);
    }

    public final String getRootPath() {
        return fileStore.getRootPath();
    }

    public final void rename (String filename, String newFilename) throws IOException {
        // rename file if it exists
        if (fileStore.exists(filename)) {
            fileStore.rename(filename, newFilename);
            return;
        }
        // rename blocks, if it was stored as blocks
        final String pathStr = toBlockPath(filename);
        final String newPathStr = toBlockPath(newFilename);
        fileStore.rename(pathStr, newPathStr);
    }

    public final void deleteTree (String pathToDelete) throws IOException {
        fileStore.deleteTree(pathToDelete);
    }

    public final long availableSpace() throws IOException {
        return fileStore.availableSpace();
    }
}
