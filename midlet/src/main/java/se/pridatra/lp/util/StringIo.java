/*
 * Reads and writes length-prefixed strings on data streams. Short strings carry a one-byte length
 * with 0xFF meaning null, and long strings carry a signed two-byte length with -1 meaning null.
 * Reads decode as UTF-8 or ISO-8859-1 per the utf8 flag, while writes always encode UTF-8. When
 * counting is set, every byte read is added to ServerRequest.bytesTransferred.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class StringIo {
  /**
   * Scratch buffer reused across reads and replaced by a larger one when a length exceeds it.
   */
  private byte[] buf = new byte[100];
  public boolean counting = false, utf8 = false;
  
  public StringIo(final boolean counting) {
    this.counting = counting;
    this.utf8 = true;
  }

  public StringIo(final boolean counting, final boolean utf8) {
    this.counting = counting;
    this.utf8 = utf8;
  }

  public String readByteString(final DataInputStream din) throws IOException {
    // din.read yields 0 to 255 here, and 255 means null, so a non-null byte string holds at most
    // 254 bytes.
    final int len = din.read();
    if (counting) ServerRequest.bytesTransferred++;
    if (len == 0xFF) return null;
    if (len > buf.length) buf = new byte[len];
    din.readFully(buf, 0, len);
    if (counting) ServerRequest.bytesTransferred += len;
    String result = null;
    return new String(buf, 0, len, utf8 ? "UTF-8" : "ISO-8859-1");
  }
  
  public String readString(final DataInputStream din) throws IOException {
    // The length is signed, so the largest readable length is 32767.
    final int len = din.readShort();
    if (counting) ServerRequest.bytesTransferred += 2;
    if (len == -1) return null;
    if (len > buf.length) buf = new byte[len];
    din.readFully(buf, 0, len);
    if (counting) ServerRequest.bytesTransferred += len;
    String result = null;
    return new String(buf, 0, len, utf8 ? "UTF-8" : "ISO-8859-1");
  }

  public String[] readStringArray(final DataInputStream din) throws IOException {
    final int count = din.readShort();
    if (counting) ServerRequest.bytesTransferred += 2;
    final String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = readByteString(din);
    }
    return result;
  }
  
  public static void writeByteString(final DataOutputStream dout, final String str) throws IOException {
    if (str == null) {
      dout.write(0xFF);
    } else {
      final byte[] buf = str.getBytes("UTF-8");
      final int len = buf.length;
      // Only the first 127 bytes are kept, cut back so that no UTF-8 character is split.
      if (len > 127) {
        // If byte 127 continues a character that starts at byte 126, cut stops at 126 and 126
        // bytes are written.
        int cut = 127;
        while (cut > 0 && (buf[cut] & 0xC0) == 0x80) cut--;
        dout.write(cut);
        dout.write(buf, 0, cut);
      } else {
        dout.write(len);
        dout.write(buf);
      }
    }
  }

  public static void writeString(final DataOutputStream dout, final String str) throws IOException {
    if (str == null) {
      dout.writeShort(-1);
    } else {
      final byte[] buf = str.getBytes("UTF-8");
      dout.writeShort(buf.length);
      dout.write(buf);
    }
  }

  /**
   * The count goes out as a short and each element as a byte string, so each element is capped at
   * 127 UTF-8 bytes.
   */
  public static void writeStringArray(final DataOutputStream dout, final String[] arr) throws IOException {
    final int len = arr.length;
    dout.writeShort(len);
    for (int i = 0; i < len; i++) {
      writeByteString(dout, arr[i]);
    }
  }
}
