/*
 * Reads an image's width, height and kind from a stream, and counts the bytes in a shared total.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class ImageHeader {
    public int width   = 0;
    public int height  = 0;
    public int kind    = 0;

    public ImageHeader(DataInputStream in) throws IOException {
        width  = in.readInt();
        height = in.readInt();
        kind   = in.readShort();
        // Two 4-byte ints plus one 2-byte short.
        ServerRequest.bytesTransferred += 10;
    }
}
