/*
 * Reads, writes, lists and deletes files under one directory of a Storage backend, and uses a
 * name.tmp path to mark writes that are not finished. Callers open a file with openWrite or
 * openOutput, write and close the stream, then call commitFile. Until then exists and listNames
 * treat the file as absent, while getLength and readText still see its partial data. The noRename
 * flag is fixed at construction and decides whether .tmp holds the data or is only a marker. Every
 * path is built by resolvePath, so both schemes share one naming rule.
 */
package prirotor.maploader.storage;

import app.filestore.Storage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Stores files under one directory of a Storage backend, using one of two write schemes chosen by
 * noRename. When it is true, data goes to name.tmp and commitFile renames it into place. When it
 * is false, a name.tmp marker is written first, data goes straight to name, and commitFile deletes
 * the marker. In both schemes a present .tmp means the write is unfinished.
 */
public final class FileStore {

    private final Storage backend;
    private final String directory;
    private final boolean noRename;

    public FileStore(Storage backend, String dir,
                            boolean noRename) {
        this.backend = backend;
        // A trailing '/' is added only when missing, so "maps" and "maps/" both give "maps/" and
        // resolvePath can append names directly.
        this.directory = dir.endsWith("/") ? dir : String.valueOf(dir)+'/';
        this.noRename = noRename;
    }

    /**
     * Writes a probe file under prefix and renames it, passing rename a bare new name as
     * commitFile does. Any failure returns false: in writing, in renaming, or in the cleanup in
     * finally, since a throw from finally is caught by the outer handler.
     */
    public static boolean supportsRename(Storage storage, String prefix) {
        try {
            final String file1 = "__before_rename_test__";
            final String file2 = "__after_rename_test__";
            writeText(storage.openWrite(String.valueOf(prefix)+file1), "test");
            try {
                storage.rename(String.valueOf(prefix)+file1, file2);
            } catch (Exception e) {

                return false;
            } finally {

                storage.deleteFile(String.valueOf(prefix)+file2);
            }
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    public static void writeText(OutputStream stream, String s) throws IOException {

        try {
            // Encodes with the platform default charset; the stream is closed even when write
            // throws.
            stream.write(s.getBytes());
        } finally {

            stream.close();
        }
    }

    /**
     * Returns "" when no version file exists, so callers get a string rather than an error.
     */
    public final synchronized String getVersion() throws IOException {
        final String entry = String.valueOf(directory)+"version";
        if (backend.exists(entry))

            return backend.readAll(entry);
        else

            return "";
    }

    public final void setVersion(String version) throws IOException {
        final String entry = String.valueOf(directory)+"version";
        writeText(backend.openWrite(entry), version);
    }

    public final synchronized Vector listNames(String prefix) throws IOException {

        Vector result = new Vector();

        final String path = resolvePath(prefix, false);
        if (!backend.exists(path))

            return result;

        backend.list(path, null, false, null, result);

        if (!noRename) {

            // a name whose ".tmp" marker is also listed is still being written
            for (int i = 0; i < result.size(); i++) {
                final String name = (String) result.elementAt(i);

                if (result.contains(String.valueOf(name)+".tmp")) {
                    result.removeElementAt(i);
                    // Stepping back keeps i on the element that moved into the removed slot. The
                    // markers themselves stay listed, since "x.tmp" has no "x.tmp.tmp";
                    // PartitionManager.listPartitions filters them out.
                    i--;
                }
            }
        }

        return result;
    }

    /**
     * Reports the data length even for unfinished files. The first branch finds name.tmp, then
     * measures name.tmp in rename mode or name in marker mode, which is where the data lives.
     * Returns -1 when neither path exists, which PartitionManager.addEntry uses to skip the
     * on-disk size.
     */
    public final synchronized long getLength(String name) throws IOException {
        if (exists(name, true)) {
            final String path = resolvePath(name, noRename);
            return backend.totalSize(path);
        } else if (exists(name, false)) {
            final String path = resolvePath(name, false);
            return backend.totalSize(path);
        } else

            return -1;
    }

    private String resolvePath(String name, boolean temp) {
        return String.valueOf(directory)+name+(temp ? ".tmp" : "");
    }

    public final synchronized void deleteFile(String name, boolean temp) throws IOException {
        String path = resolvePath(name, temp);
        if (backend.exists(path))
            backend.deleteFile(path);
        // In marker mode the data of an unfinished write sits under the plain name, so deleting
        // the temp form removes it as well.
        if (temp && !noRename) {
            path = resolvePath(name, false);
            if (backend.exists(path))
                backend.deleteFile(path);
        }
    }

    public final synchronized String readText(String name)
            throws IOException {

        // Prefers the committed name. In rename mode it falls back to an uncommitted name.tmp; in
        // marker mode both paths are the same.
        final String defaultPath = resolvePath(name, false);
        final String tmpPath = resolvePath(name, noRename);

        if (backend.exists(defaultPath))

            return backend.readAll(defaultPath);
        else

            return backend.readAll(tmpPath);
    }

    /**
     * In marker mode the marker goes down before any data, so readers treat the file as unfinished
     * until commitFile.
     */
    public final OutputStream openWrite(String name) throws IOException {
        if (!noRename)
            writeMarker(name);
        final String path = resolvePath(name, noRename);
        return backend.openWrite(path);
    }

    /**
     * Like openWrite but appends to existing data instead of replacing it; the marker is written
     * again on each call.
     */
    public final synchronized OutputStream openOutput(String name) throws IOException {
        if (!noRename)
            writeMarker(name);
        final String path = resolvePath(name, noRename);
        return backend.openAppend(path);
    }

    // finishes a write: renames the ".tmp" file into place, or drops the marker file
    public final synchronized void commitFile(String name) throws IOException {
        if (noRename) {
            // rename takes a bare name in the same directory, so "partitions/abc" renames
            // directory/partitions/abc.tmp to "abc". A name with no '/' is used whole, since
            // lastIndexOf gives -1.
            final String newName = name.substring(name.lastIndexOf('/') + 1);
            backend.rename(resolvePath(name, true), newName);
        } else {
            backend.deleteFile(resolvePath(name, true));
        }
    }

    private void writeMarker(String name) throws IOException {
        final String path = resolvePath(name, true);
        // Only the marker's presence matters; its text is never read here.
        writeText(backend.openWrite(path), "temporary marker file for file systems that don't support file renaming");
    }

    public final boolean exists(String name, boolean temp) {
        String path;
        // In marker mode a plain-name check fails while the marker exists, which hides
        // half-written data. Temp checks, and all checks in rename mode, test the path exactly as
        // named.
        if (!noRename && !temp) {
            path = resolvePath(name, true);
            if (backend.exists(path)) {

                return false;

            }
            path = resolvePath(name, false);
        } else {
            path = resolvePath(name, temp);
        }
        return backend.exists(path);
    }

    public final long getTotalSize() throws IOException {
        // Returns the space the backend reports as available.
        return backend.availableSpace();
    }

    public final boolean isAvailable() {
        try {
            // Probes the backend root; any exception counts as unavailable.
            return backend.exists("");
        } catch (Exception e) {

            return false;

        }
    }
}
