/*
 * Reads and writes ISO-8859-1 strings in two length-prefixed forms: one unsigned byte with 255
 * meaning null, or a signed short with -1 meaning null. Reads share one instance buffer that grows
 * to the longest string seen and is then reused.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringIO
{
    private byte buffer[] = new byte[100];

    public StringIO()
    {
        super();
    }
    
    public String readByteString(DataInputStream stream)
    throws IOException
    {
        int length;
        
        // read returns the length byte as 0 to 255, or -1 at end of stream, so a byte string holds
        // at most 254 bytes.
        length = stream.read();
        
        if (length == 255)
            return null;
        
        if (length < 0)
            throw new IOException("Unexpected end of stream");
        
        // The buffer only grows and never shrinks.
        if (length > buffer.length)
        {
            buffer = new byte[length];
        }
        
        stream.readFully(buffer, 0, length);
        return new String(buffer, 0, length, "ISO-8859-1");
    }
    
    public String readString(DataInputStream stream)
    throws IOException
    {
        int length;
        
        length = stream.readShort();
        
        if (length == -1)
            return null;
        
        // Any other negative length is rejected, so short-prefixed strings hold 0 to 32767 bytes.
        if (length < 0)
            throw new IOException("Invalid string length: " + length);
        
        if (length > buffer.length)
        {
            buffer = new byte[length];
        }
        
        stream.readFully(buffer, 0, length);
        return new String(buffer, 0, length, "ISO-8859-1");
    }
    
    public static void writeByteString(DataOutputStream stream, String str)
    throws IOException
    {
        if (str == null)
        {
            stream.write(255);
            return;
        }
        
        byte buffer[] = str.getBytes("ISO-8859-1");
        int length = buffer.length;
        
        // Longer strings are cut to their first 127 bytes, so a 200-character string reads back as
        // 127 characters.
        if (length > 127)
        {
            stream.write(127);
            stream.write(buffer, 0, 127);
        }
        else
        {
            stream.write(length);
            stream.write(buffer);
        }
    }
    
    public static void writeString(DataOutputStream stream, String str)
    throws IOException
    {
        if (str == null)
        {
            stream.writeShort(-1);
            return;
        }
        
        byte buffer[] = str.getBytes("ISO-8859-1");
        stream.writeShort(buffer.length);
        stream.write(buffer);
    }
}
