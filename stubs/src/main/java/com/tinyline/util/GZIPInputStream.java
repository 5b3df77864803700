// Stand-in for the TinyLine library's com.tinyline.util.GZIPInputStream (not served by any
// registry): the host's java.util.zip.GZIPInputStream does the work.
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads the gzip-compressed stream in as plain bytes. */
public class GZIPInputStream extends java.util.zip.GZIPInputStream {

	public GZIPInputStream(InputStream in) throws IOException {
		super(in);
	}
}
