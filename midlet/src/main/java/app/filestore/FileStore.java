/*
 * Gives access to the device file system through JSR-75 FileConnection, with every path taken
 * relative to the root path given at construction. Each public method opens a short-lived
 * connection for one path, does one action and closes it again in a finally block. deleteTree uses
 * list to find the contents of a directory, then hands them to deleteFiles and deleteTrees from
 * Storage, which call back into deleteFile and deleteTree, so the tree is removed from the deepest
 * level upward.
 */
package app.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.log.Log;

/**
 * The access to the file system.
 */
public final class FileStore extends Storage {

    public FileStore (String rootPath) {
        super(rootPath);
    }

    public final void list(String pathToScan, String filter, boolean showHidden, Vector directories, Vector files) throws IOException {
        // The trailing '/' lets the listing open the path as a directory.
        if (!pathToScan.endsWith("/")) {
            pathToScan += '/';
        }

        {
            FileConnection fc = openRead(pathToScan);
            try {
                // Hidden entries are only requested when showHidden is set, and names starting
                // with '.' are skipped again below in that case.
                final Enumeration contents = fc.list("*", showHidden);
                while (contents.hasMoreElements()) {
                    final String content = contents.nextElement().toString();
                    if (content.startsWith(".") && showHidden == false) {
                        continue;
                    }
                    // Directory entries end in '/', so the filter is matched against the name
                    // without it, while the stored entry keeps the slash, for example "maps/" is
                    // tested as "maps" and added as "maps/". A null vector leaves out that kind of
                    // entry.
                    if (content.endsWith("/") && directories != null) {
                        if (prirotor.maploader.storage.PartitionManager.matchesWildcard(content.substring(0, content.length() - 1), filter)) {
                            directories.addElement(content);
                        }
                    }else {
                        if (files != null) {
                            if (prirotor.maploader.storage.PartitionManager.matchesWildcard(content, filter)) {
                                files.addElement(content);
                            }
                        }
                    }
                }
            }finally {
                fc.close();
            }
        }
    }

    public final boolean exists(String filename) {
        try{
            final FileConnection fc = openRead(filename);
            try {
                return fc.exists();
            }finally {
                fc.close();
            }
        } catch (IOException e) {
            // Failures are logged and reported as a missing path, so this method never throws.
            Log.error("failed to check if path exists: " + filename, e);
            return false;
        }
    }

    public final boolean isDirectory(String filename) throws IOException {
        final FileConnection fc = openRead(filename);
        try {
            return fc.isDirectory();
        }finally {
            fc.close();
        }
    }

    public final InputStream openInput(String filename) throws IOException {
        InputStream is = null;
        final FileConnection fc = openRead(filename);
        try {
            is = fc.openInputStream();
        }finally {
            // Closing the connection here does not end the returned stream, because a Generic
            // Connection Framework connection stays open until its streams are closed as well.
            fc.close();
        }

        return is;
    }

    public final OutputStream openAppend (String filename) throws IOException {
        final FileConnection fc = openReadWrite(filename);
        // A missing file has nothing to append to, so it is created through openWrite instead.
        if (!fc.exists()) {
            fc.close();
            return openWrite(filename);
        }    

        try {
            // Starting the stream at the current file size puts every new byte after the existing
            // content.
            return fc.openOutputStream(fc.fileSize());
        }finally {
            fc.close();
        }
    }

    public final OutputStream openWrite (String filename) throws IOException {
        final FileConnection fc = openReadWrite(filename);

        try {
            new StringBuffer().append(rootPath).append(filename).toString();
            // An existing file is cut to zero length, so earlier content never shows through past
            // the end of the new data.
            if (fc.exists()) {
                fc.truncate(0);
            }else {
                // Only the part up to and including the last '/' is created, for example
                // "maps/x/a.bin" gives "maps/x/"; a name without '/' gives an empty string and no
                // directories.
                makeDirs(filename.substring(0, filename.lastIndexOf('/') + 1));
                fc.create();
            }

            return fc.openOutputStream();
        }finally {
            fc.close();
        }
    }

    public final void rename (String filename, String newFilename) throws IOException {
        final FileConnection connection = openReadWrite(filename);
        try {
            connection.rename(newFilename);
        }finally {
            connection.close();
        }
    }

    protected final long fileSize (String pathToScan) throws IOException {
        final FileConnection fc = openRead(pathToScan);
        try {
            final long fileSize = fc.fileSize();
            // FileConnection reports -1 for a size it cannot give, which is counted here as 0 so
            // that sums in totalSize stay correct.
            return fileSize == -1 ? 0 : fileSize;
        }finally {
            fc.close();
        }
    }

    public final boolean makeDirs(String directory) {
        try {
            final String pathSeparator = "/";

            // Each prefix that ends in '/' is created in order, for example "maps/x/" makes
            // "maps/" and then "maps/x/". Text after the last '/' is not created.
            for (int i = directory.indexOf (pathSeparator.charAt(0)); i != -1;
                    i = directory.indexOf (pathSeparator.charAt(0), i + 1)) {

                final FileConnection fc = openReadWrite(directory.substring(0, i + 1));
                try {
                    if (fc.exists() == false) {
                        fc.mkdir();
                    }
                }finally {
                    fc.close();
                }
            }

            return true;
        }catch (IOException e) {
            Log.error("failed to create dir " + directory, e);
            return false;
        }catch (IllegalArgumentException e) {
            Log.error("failed to create dir " + directory, e);
            return false;
        }
    }

    public final void deleteTree (String pathToDelete) throws IOException {
        final String symbol_tree = null;
        final String pathToScan = pathToDelete;

            final Vector files = new Vector();
            final Vector dirs = new Vector();
            // Hidden entries are included so that the directory is empty when it is deleted at the
            // end.
            list(pathToScan, symbol_tree, true, dirs, files);

            deleteFiles(pathToScan, files);
            files.removeAllElements();
            deleteTrees(pathToScan, dirs);

            // The directory itself is deleted only after its files and subtrees are gone.
            FileConnection connection = openReadWrite(pathToDelete);
            try {
                connection.delete();
            }finally {
                connection.close();
            }
    }

    public final long deleteFile (String filename) throws IOException {

        final FileConnection connection = openReadWrite(filename);
        try {
            final long size = connection.fileSize();
            connection.delete();
            return size;
        }finally {
            connection.close();
        }
    }

    public final long availableSpace() throws IOException {
        // The empty path opens the root directory, and its free space is reported.
        FileConnection f =  openRead("");
        try {
            return f.availableSize();
        }finally {
            f.close();
        }
    }

    private String toUri(String file) {
        // Root and file are joined and duplicate slashes after the scheme are collapsed, so a root
        // that ends in '/' and a file that starts with '/' still give one separator.
        return normalizeUrl("file:///" + (rootPath + file));
    }

    private FileConnection openReadWrite(String file) throws IOException {
        return (FileConnection) Connector.open(toUri(file), Connector.READ_WRITE);
    }

    private FileConnection openRead(String file) throws IOException {
        return (FileConnection) Connector.open(toUri(file), Connector.READ);
    }


}
