/*
 * Storage backed by the file connection API, rooted at a path that is joined with each request
 * path to form a file URL. Each operation opens a read-only connection, uses it and closes it.
 * Listing sorts entries into directory and file vectors by their trailing slash and filters both
 * by the wildcard.
 */
package com.mivalor.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.mivalor.debug.DebugLog;

import prirotor.util.StringUtil;

public final class FileRoot extends AbstractStorage {

    public FileRoot(String rootPath) {
        super(rootPath);
    }

    public void list(String path, String wildcard, boolean includeFiles, Vector dirs, Vector files) throws IOException {
        if (!path.endsWith("/")) {
            path = path + '/';
        }

        FileConnection c = openConnection(path);

        try {
            // The second argument also requests hidden entries when includeFiles is true. Names
            // starting with a dot are skipped only when it is false.
            for (Enumeration e = c.list("*", includeFiles); e.hasMoreElements(); ) {
                String f = e.nextElement().toString();
                if (f.startsWith(".") && !includeFiles) {
                    continue;
                }

                if (f.endsWith("/") && dirs != null) {
                    // The wildcard is matched against the directory name without its trailing
                    // slash, though the stored entry keeps the slash.
                    if (StringUtil.matchesWildcard(f.substring(0, f.length() - 1), wildcard)) {
                        dirs.addElement(f);
                    }
                } else if (files != null) {
                    if (StringUtil.matchesWildcard(f, wildcard)) {
                        files.addElement(f);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    public boolean exists(String path) {
        try {
            FileConnection c = openConnection(path);

            try {
                return c.exists();
            } finally {
                c.close();
            }
        } catch (IOException e) {
            // Any I/O failure is logged and treated as the path not existing.
            DebugLog.error("failed to check if path exists: " + path, e);
            return false;
        }
    }

    public InputStream openStream(String path) throws IOException {
        FileConnection fc = openConnection(path);

        try {
            // Under the generic connection framework, closing the connection leaves an opened
            // stream usable until the stream itself is closed.
            return fc.openInputStream();
        } finally {
            fc.close();
        }
    }

    private String toUrl(String path) {
        return collapseSlashes("file:///" + this.path + path);
    }

    private FileConnection openConnection(String path) throws IOException {
        return (FileConnection)Connector.open(toUrl(path), Connector.READ);
    }

}
