// Stand-in for the java4ever "apime" unzip class (obfuscated name a_2, served by no registry) that
// prirotor's CodecUtil.unzip calls: the host's java.util.zip.Inflater does the work.
package com.java4ever.apime.io;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates deflate data (zlib-wrapped, or raw when the zlib header is missing). */
public class a_2 {

	/** Inflates src into dest, filling at most dest.length bytes. */
	public void a(byte[] src, byte[] dest) throws IOException {
		boolean zlib = src.length > 1 && (src[0] & 0x0f) == 8 && ((src[0] & 0xff) * 256 + (src[1] & 0xff)) % 31 == 0;
		Inflater inflater = new Inflater(!zlib);
		inflater.setInput(src);
		try {
			int n = 0;
			while (n < dest.length && !inflater.finished()) {
				int got = inflater.inflate(dest, n, dest.length - n);
				if (got == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("truncated deflate data");
				n += got;
			}
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			inflater.end();
		}
	}
}
