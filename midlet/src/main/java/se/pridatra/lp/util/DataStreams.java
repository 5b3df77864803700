/*
 * Encodes strings as ISO-8859-1 bytes behind a length prefix, either one unsigned byte or a 16-bit
 * short, with a sentinel length standing for null. Reads share a per-instance buffer, while writes
 * are static and keep no state.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utilities for reading and writing strings to binary streams.
 */
public class DataStreams {

    /**
     * Reused by both read methods and replaced by a larger array only when a string exceeds it, so
     * it never shrinks.
     */
    private byte[] buffer = new byte[100];

    public String readByteString(DataInputStream input) throws IOException {
        int length = input.read();
        // The -1 that writeByteString writes for null comes back from read() as the unsigned value
        // 255.
        if (length == 255) {
            return null;
        }
        else {
            if (length > buffer.length) {
                buffer = new byte[length];
            }
            input.readFully(buffer, 0, length);
            return new String(buffer, 0, length, "ISO-8859-1");
        }
    }

    public String readShortString(DataInputStream input) throws IOException {
        short length = input.readShort();
        if (length == -1) {
            return null;
        }
        else {
            if (length > buffer.length) {
                buffer = new byte[length];
            }
            input.readFully(buffer, 0, length);
            return new String(buffer, 0, length, "ISO-8859-1");
        }
    }

    public static void writeByteString(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            output.write(-1);
            return;
        }
        byte[] buffer = value.getBytes("ISO-8859-1");
        int length = buffer.length;
        // Strings longer than 127 bytes are cut to their first 127, so the length byte never
        // reaches the 255 null marker.
        if (length > 127) {
            output.write(127);
            output.write(buffer, 0, 127);
        }
        else {
            output.write(length);
            output.write(buffer);
        }
    }

    public static void writeShortString(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            output.writeShort(-1);
            return;
        }
        byte[] buffer = value.getBytes("ISO-8859-1");
        int length = buffer.length;
        output.writeShort(length);
        output.write(buffer);
    }

}
