/*
 * Reads an item in a layout different from RouteItem's: a side flag where true gives 0, a label,
 * name, description, reference, url, an icon type stored as a short, comment and short text. These
 * are followed by an address and a location, each behind a presence flag, so location stays null
 * when absent; no visit data is read.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class StoredRouteItem extends RouteItem {
  public StoredRouteItem(DataInputStream input, StringCodec codec) throws IOException {
    readFields(input, codec);
  }

  public void readFields(DataInputStream input, StringCodec codec) throws IOException {
    side = input.readBoolean() ? (byte) 0 : (byte) 1;
    label = codec.readShortString(input);
    name = codec.readByteString(input);
    description = codec.readByteString(input);
    reference = codec.readByteString(input);
    url = codec.readByteString(input);
    iconType = (byte) input.readShort();
    comment = codec.readByteString(input);
    shortText = codec.readShortString(input);

    if (input.readBoolean()) {
      detail = new Address(input, codec);
    }
    
    if (input.readBoolean()) {
      int latitude = input.readInt();
      int longitude = input.readInt();
    
      location = new GeoPoint(latitude, longitude);
    }
  }
  
  public String description = null;
  public String reference = null;
}
