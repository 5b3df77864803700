package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes length-prefixed strings.
 * <p>
 * Reading reuses one byte buffer, which grows when a longer string is read.
 * <p>
 * All strings are stored using ISO Latin encoding.
 */
public class StringCodec {
  /**
   * A length byte of 255 means null. Any other value from 0 to 254 is the byte count that follows.
   */
  public String readByteString(DataInputStream input) throws IOException {
    // format of a zero-to-254 string where 255 indicates null:
    // 1 byte length in bytes   
    // n bytes string data

    int length = input.read();
    
    if (length == 255) {
      return null;
    }
    // The buffer only grows and is shared by both read methods. Each String constructed from it
    // copies the bytes, so a later read does not change earlier results.
    if (length > buffer.length) {
      buffer = new byte[length];
    }
    
    input.readFully(buffer, 0, length);
    
    return new String(buffer, 0, length, "ISO-8859-1");
  }

  public String readShortString(DataInputStream input) throws IOException {
    // format of a 16 bit string where 0xFFFF indicates null:
    // 2 bytes length in bytes  
    // n bytes string data

    short length = input.readShort();
    
    // readShort is signed, so the 0xFFFF null marker written by writeShortString reads back as -1.
    if (length == -1) {
      return null;
    }
    if (length > buffer.length) {
      buffer = new byte[length];
    }
    
    input.readFully(buffer, 0, length);
    
    return new String(buffer, 0, length, "ISO-8859-1");
  }

  public static void writeByteString(DataOutputStream output, String string) throws IOException {
    if (string == null) {
      output.write(255);
      return;
    }
    
    // strings longer than 127 bytes are cut to 127 bytes
    byte[] data = string.getBytes("ISO-8859-1");
    int length = data.length;
    // At most 127 bytes are written. A 200-byte string is stored as length 127 followed by its
    // first 127 bytes.
    if (length > 127) {
      output.write(127);
      output.write(data, 0, 127);
    } else {
      output.write(length);
      output.write(data);
    }
  }

  public static void writeShortString(DataOutputStream output, String string) throws IOException {
    if (string == null) {
      output.writeShort(0xFFFF);
      return;
    }
    
    byte[] data = string.getBytes("ISO-8859-1");
    int length = data.length;
    
    output.writeShort(length);
    output.write(data);
  }
  
  private byte[] buffer = new byte[100];
}
