/*
 * Base for storages addressed by path strings that can check whether a path exists, list a
 * directory's entries and open input streams. It also holds a helper that collapses doubled
 * slashes in URLs.
 */
package com.mivalor.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class AbstractStorage {
    protected final String path;

    protected AbstractStorage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public abstract boolean exists(String path);
    public abstract void list(String path, String wildcard, boolean includeFiles, Vector dirs, Vector files) throws IOException;
    public abstract InputStream openStream(String path) throws IOException;

    protected static final String collapseSlashes(String url) {
        int start = url.indexOf("://") + 3;
        if (start == 2) {
            start = 0;
        }

        int i = url.indexOf("//", start);
        while (i >= 0) {
            url = url.substring(0, i) + url.substring(i + 1);
            i = url.indexOf("//", i);
        }
        return url;
    }
}
