/*
 * Reads one map entry from a server stream, field by field, in the order the stream writes them.
 * The string fields are read through StringIO, which counts their own bytes.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class MapEntry
{
  public short type = 0;
  public boolean enabled = false;
  public String name = null;
  public String label = null;
  public String summary = null;
  public String detail = null;
  public String code = null;
  public String note = null;


  public MapEntry(DataInputStream buf, StringIO sio) throws IOException
  {
    type = buf.readShort();
    enabled = buf.readBoolean();
    name = sio.readByteString(buf);
    label = sio.readByteString(buf);
    summary = sio.readShortString(buf);
    detail = sio.readByteString(buf);
    code = sio.readByteString(buf);
    note = sio.readShortString(buf);
    
    // 3 bytes cover the type short and the enabled boolean. StringIO counts the strings when
    // trackProgress is set.
    ServerRequest.bytesTransferred += 3;
  }
  
  
  /**
   * Valid types are 1 to 7. getIconIndex maps type 6 to 11, type 7 to 10, and every other value to
   * 9.
   */
  public boolean isValidType()
  {
    return type > 0 && type <= 7;
  }
  
  
  public int getIconIndex()
  {
    switch(type)
    {
      case 6:
        return 11;
        
      case 7:
        return 10;
        
      default:
        return 9;
    }
  }
}
