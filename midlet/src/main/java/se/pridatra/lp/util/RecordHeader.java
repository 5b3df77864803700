/*
 * Reads two ints and a short, in that order, and adds their 10 bytes to
 * ServerRequest.bytesTransferred.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class RecordHeader {
	public int offsetX = 0;
	public int offsetY = 0;
	public int flags = 0;

	public RecordHeader(DataInputStream in) throws IOException {
		offsetX = in.readInt();
		offsetY = in.readInt();
		flags = in.readShort();
		ServerRequest.bytesTransferred += (2 * 4 + 2);
	}
}
