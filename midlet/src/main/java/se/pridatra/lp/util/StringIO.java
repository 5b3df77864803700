/*
 * Reads and writes length-prefixed Latin-1 strings on data streams, with a one-byte or two-byte
 * length. The readers reuse one growing buffer per instance and, when trackProgress is set, add
 * both the prefix and the payload to ServerRequest.bytesTransferred.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class StringIO
{
  private byte[] buffer;  // Default 100 bytes
  public boolean trackProgress = false;


  public StringIO(boolean progress)
  {
    this.buffer = new byte[100];
    this.trackProgress = progress;
  }


  public String readByteString(DataInputStream buf) throws IOException
  {
    int len = buf.read();
    if(trackProgress) ServerRequest.bytesTransferred++;

    // A length of 255 means null. read() returns -1 only at the end of the stream, which is
    // rejected below.
    if(len == 255)
      return null;
    else
    {
      if(len < 0)
        throw new IOException("Invalid string length");
      // The buffer grows to the longest string seen so far and is never shrunk.
      if(len > buffer.length)
        buffer = new byte[len];

      buf.readFully(buffer, 0, len);
      if(trackProgress) ServerRequest.bytesTransferred += len;
  // Strings are transferred as Latin-1
      return new String(buffer, 0, len, "ISO-8859-1");
    }
  }


  public String readShortString(DataInputStream buf) throws IOException
  {
    int len = buf.readShort();
    if(trackProgress) ServerRequest.bytesTransferred += 2;

    // -1 means null. Any other negative length is rejected, so the longest string is 32767 bytes.
    if(len == -1)
      return null;
    else
    {
      if(len < 0)
        throw new IOException("Invalid string length");
      if(len > buffer.length)
        buffer = new byte[len];

      buf.readFully(buffer, 0, len);
      if(trackProgress) ServerRequest.bytesTransferred += len;
  // Strings are transferred as Latin-1
      return new String(buffer, 0, len, "ISO-8859-1");
    }
  }


  public static void writeByteString(DataOutputStream buf, String str) throws IOException
  {
    if(str == null)
    {
      // write(-1) sends the byte 0xFF, which readByteString reads back as 255, meaning null.
      buf.write(-1);
    }
    else
    {
    // Strings are transferred as Latin-1
      byte[] bytes = str.getBytes("ISO-8859-1");

      // Strings longer than 127 bytes are cut down: for a 200-byte string, the length 127 and the
      // first 127 bytes are written.
      if(bytes.length > 127)
      {
        buf.write(127);
        buf.write(bytes, 0, 127);
      }
      else
      {
        buf.write(bytes.length);
        buf.write(bytes);
      }
    }
  }


  public static void writeShortString(DataOutputStream buf, String str) throws IOException
  {
    if(str == null)
    {
      buf.writeShort(-1);
    }
    else
    {
    // Strings are transferred as Latin-1
      byte[] bytes = str.getBytes("ISO-8859-1");
      buf.writeShort(bytes.length);
      buf.write(bytes);
    }
  }
}
