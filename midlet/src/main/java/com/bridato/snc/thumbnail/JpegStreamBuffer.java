/*
 * Holds the first bytes of a JPEG in memory behind a shared cursor, position. findMarker moves the
 * cursor to the next 0xFF byte and readUnsignedShort reads a big-endian pair there. Calls must
 * alternate, since findMarker does not step past the 0xFF it stops on.
 */
package com.bridato.snc.thumbnail;

import java.io.IOException;
import java.io.InputStream;

public final class JpegStreamBuffer {
    byte[] data = new byte[0];
    int position = 0;

    public JpegStreamBuffer(InputStream inputstream, int bufferSize) {
        try {
            // bufferSize is not used; the size is always 30284. One read may return fewer bytes,
            // and the array is then cut to the count received, or to zero at end of stream.
            data = new byte[30284];
            int read = inputstream.read(data, 0, 30284);
            if (read != 30284) {
                truncate(read < 0 ? 0 : read);
            }
        } catch (IOException ioexception) {
            data = new byte[0];
        }
    }

    private void truncate(int length) {
        byte[] truncated = new byte[length];
        for (int j = 0; j < length && j < data.length; j++) {
            truncated[j] = data[j];
        }
        data = truncated;
    }

    public final int readUnsignedShort() {
        // With fewer than two bytes left, the cursor moves to the end and -1 is returned, so the
        // next findMarker returns false.
        if (position < 0 || position + 2 > data.length) {
            position = data.length;
            return -1;
        }
        int i = data[position++] & 0xff;
        int j = data[position++] & 0xff;
        return (i << 8) + j;
    }

    // the marker argument is ignored, this always stops at the next 0xFF byte
    public final boolean findMarker(byte marker) {
        for (; position < data.length;) {
            // -1 is 0xFF as a signed byte.
            if (data[position] == -1)
                return true;
            position++;
        }

        return false;
    }
}
