/*
 * Defines the set of file operations that each store must provide, relative to a root path, and
 * builds shared helpers from them. totalSize walks a directory using list, isDirectory and
 * fileSize, readAll reads a whole file through openInput, and deleteFiles and deleteTrees apply
 * deleteFile and deleteTree to each name in a listing.
 */
package app.filestore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class Storage {

    protected final String rootPath;

    protected Storage(String root) {
        this.rootPath = root;
    }

    public String getRootPath() {
        return rootPath;
    }

    public abstract void list (String pathToScan, String filter, boolean hidden, Vector dirs, Vector files) throws IOException;

    public abstract boolean exists(String filename) ;

    /**
     * A child path is formed as path plus name, so a directory path needs a trailing '/'.
     * Directory names from list end in '/', so the recursion builds nested paths such as "a/" +
     * "b/" = "a/b/".
     */
    public final long totalSize(String path) throws IOException {
        if (isDirectory(path)) { // size of dir contents
            final Vector files = new Vector();
            final Vector dirs = new Vector();
            list(path, null, true, dirs, files);
            long sum = 0;
            for (int i = 0; i < files.size(); i++) {
                sum += fileSize(path+files.elementAt(i));
            }
            files.removeAllElements();
            for (int i = 0; i < dirs.size(); i++) {
                sum += totalSize(path+dirs.elementAt(i));
            }
            return sum;
        }else { // size of a single file
            return fileSize(path);
        }
    }

    protected abstract long fileSize (String path) throws IOException;

    public abstract OutputStream openWrite (String path) throws IOException;

    public abstract OutputStream openAppend(String path) throws IOException;

    public abstract InputStream openInput(String path) throws IOException;

    public abstract void rename (String filename, String newFilename) throws IOException;

    public abstract boolean isDirectory(String filename) throws IOException;

    public final String readAll (String filename) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
        final InputStream fis = openInput(filename);
        try {
            byte[] readBuffer = new byte[1024];
            // Reading stops at the first result of zero or less; the bytes are decoded with the
            // platform default encoding.
            for (int read = fis.read(readBuffer, 0, readBuffer.length); read > 0;
                 read = fis.read(readBuffer, 0, readBuffer.length)) {

                buffer.write (readBuffer, 0, read);
            }
        }finally {
            fis.close();
        }

        return new String (buffer.toByteArray());
    }

    public final void deleteTrees (String pathToDelete, Vector trees) throws IOException {
        for (int i = 0; i < trees.size(); i++) {
            final String tree =  trees.elementAt(i).toString();
            deleteTree (pathToDelete+tree);
        }
    }

    public abstract void deleteTree (String dir) throws IOException;

    public abstract long deleteFile (String file) throws IOException;

    public final void deleteFiles (String pathToDelete, Vector files) throws IOException {
       for (int i = 0; i < files.size(); i++) {
            final String file = files.elementAt(i).toString();

            deleteFile(pathToDelete + file);
        }
    }

    public abstract long availableSpace() throws IOException;

    protected static final String normalizeUrl (String url) {
        // Duplicate slashes are searched for only after "://", so the slashes of the scheme stay.
        // Without a scheme, indexOf gives -1, plus 3 gives 2, and the search starts at 0.
        int from = url.indexOf("://") + 3;
        if (from == 2) {
            from = 0;
        }

        int removePos = url.indexOf("//", from);

        while (removePos >= 0) {
            url = url.substring(0, removePos) + url.substring(removePos + 1);

            removePos = url.indexOf("//", removePos);
        }

        return url;
    }
}
