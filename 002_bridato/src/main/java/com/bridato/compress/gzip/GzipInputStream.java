package com.bridato.compress.gzip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip-encoded response body; the inflating is JZlib's, which needs no java.util.zip.
 */
public final class GzipInputStream extends com.jcraft.jzlib.GZIPInputStream {

    public GzipInputStream(InputStream in) throws IOException {
        super(in);
    }
}
