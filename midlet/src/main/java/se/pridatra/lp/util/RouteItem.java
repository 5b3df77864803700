/*
 * Besides display data, it holds visit data and a stream format. The stream constructor must read
 * fields in the order write emits them. The visit block after count exists only when count is
 * nonzero. The reader takes rank only for version 6 and later and folder only for 7 and later,
 * while write always emits both.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ListItem;

/**
 * A list item for a named place with an optional address and location.
 * Items can be sorted by folder and name or by distance.
 */
public class RouteItem implements ItemComparator, ListItem {
  
  public RouteItem() {}
    
  /**
   * Copies display and data fields under a new icon type; visit data, mode, label and displayText
   * keep their defaults.
   */
  public RouteItem(RouteItem copy, byte type) {
    iconType = type;
    name = copy.getName();
    comment = copy.comment;
    url = copy.url;
    folder = copy.folder;
    shortText = copy.shortText;
    detail = copy.detail;
    location = copy.location;
    rank = copy.rank;
    icon = copy.icon;
    order = copy.order;
  }
  
  public RouteItem(DataInputStream input, StringCodec codec, int baseline, int version) throws IOException {
    count = input.readInt();
    
    // visit data is only stored for items with a nonzero count
    if (count != 0) {
      // Stored timestamps are offsets from baseline, which is added back here.
      timestamp = baseline + input.readInt();
      visible = input.readBoolean();
      pinned = input.readBoolean();
      enabled = input.readBoolean();
    }
    
    name = codec.readByteString(input);
    mode = input.readByte();
    comment = codec.readByteString(input);
    url = codec.readByteString(input);
    
    if (version >= 6) {
      rank = input.readInt();
    }
    
    if (version >= 7) {
      folder = codec.readByteString(input);
    }
    
    shortText = codec.readShortString(input);
    
    if (input.readBoolean()) {
      detail = new Address(input, codec);
    }
    
    int latitude = input.readInt();
    int longitude = input.readInt();

    // A location is always created, so an item written without one reads back at latitude and
    // longitude 0.
    location = new GeoPoint(latitude, longitude);
  }
  
  public RouteItem(byte type, String name, Address address, GeoPoint location) {
    this.iconType = type; 
    this.name = name;
    this.detail = address;
    this.location = location;
  }
  
  /**
   * Strings pass through StringCodec, so byte strings over 127 bytes are cut and characters
   * outside ISO-8859-1 are not kept.
   */
  public void write(DataOutputStream output, int timeBaseline, boolean writeEnabled) throws IOException {
    output.writeInt(count);
    
    // visit data is only stored for items with a nonzero count
    if (count != 0) {
      output.writeInt(timeBaseline == 0 ? timestamp : Math.min(0, timestamp - timeBaseline));
      output.writeBoolean(visible);
      output.writeBoolean(pinned);
      if (writeEnabled) {
        output.writeBoolean(enabled);
      }
    }
    
    StringCodec.writeByteString(output, getName());
    output.writeByte(mode);
    StringCodec.writeByteString(output, comment);
    StringCodec.writeByteString(output, url);
    output.writeInt(rank);
    StringCodec.writeByteString(output, folder);
    StringCodec.writeShortString(output, shortText);

    output.writeBoolean(detail != null);
    if (detail != null) {
      detail.write(output);
    }
    
    output.writeInt(location == null ? 0 : location.latitude);
    output.writeInt(location == null ? 0 : location.longitude);
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void updateTimestamp() {
    timestamp = (int) (System.currentTimeMillis() / 1000);
  }
  
  public boolean hasCount() {
    return count != 0;
  }
  
  /**
   * iconType 0 maps to sprite 7, 1 to 8, 4 (the default) to 9, 5 to 4, 6 to 5, and any other type
   * to sprite 3 in /icons.png.
   */
  public void paint(Graphics g, int x, int y, int anchor) {
    int spriteNo = 3;

    switch (iconType) {
    case 0: spriteNo = 7; break;
    case 1: spriteNo = 8; break;
    case 4: spriteNo = 9; break;
    case 5: spriteNo = 4; break;
    case 6: spriteNo = 5; break;
    }

    NavigationUtils.drawSpriteByName(g, "/icons.png", spriteNo, 16, 0, x, y, anchor);
  }
  
  public boolean isExpandable() {
    return false;
  }
  
  /**
   * Field 0 compares lower-cased path keys; folder "Work" and name "Office" give "work/office",
   * and no folder gives "/office". Other fields subtract distances, and an item without a location
   * counts as 100000000, so it compares greater than located items.
   */
  public int compare(Object referenceItem, int field) {
    RouteItem ri = (RouteItem) referenceItem;
    
    // field 0 sorts by folder and name, anything else by distance
    if (field == 0) {
      return getPathKey().compareTo(ri.getPathKey());
    } else {
      return getDistance() - ri.getDistance();
    }
  }

  private String getPathKey() {
    String pathKey = folder != null ? (folder + "/" + getName()) : ("/" + getName());
    return pathKey.toLowerCase();
  }
  
  public int getDistance() {
    return location != null ? Lightpilot.locator.position.distanceTo(location) : 100000000;
  }
  
  /**
   * Only name, address and location take part, each through NavigationUtils.isEqual; folder, rank
   * and visit data are ignored.
   */
  public boolean equals(Object o) {
    if (o instanceof RouteItem) {
      RouteItem ri = (RouteItem) o;
      return NavigationUtils.isEqual(ri.getName(), getName()) 
      && NavigationUtils.isEqual(ri.detail, detail)
      && NavigationUtils.isEqual(ri.location, location);
    } else {
      return false;
    }
  }
  
  public String toString() {
    return getName();
  }
  
  /**
   * Order is displayText, then the address display name, or its region when the name already
   * equals that display name, then formatted coordinates, then an empty string.
   */
  public String getSubtext() {
    if (displayText != null) {
      return displayText;
    }
    if (detail != null) {
      String name = getName();
      return name != null && name.equals(detail.getDisplayName()) ? detail.region : detail.getDisplayName();
    } else if (location != null) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(location.formatLatitude());
      buffer.append(", ");
      buffer.append(location.formatLongitude());
      return buffer.toString();
    } 
    return "";
  }
  
  /**
   * Disabled items are the highlighted ones.
   */
  public boolean isHighlighted() {
    return !enabled;
  }
  
  /**
   * True for a non-null shortText under 40 characters without a line break.
   */
  public boolean isShortText() {
    return shortText != null && shortText.length() < 40 && shortText.indexOf('\n') == -1;
  }
  
  // management fields

  public int count = 0;
  /**
   * Seconds since the epoch when set by updateTimestamp.
   */
  public int timestamp = 0;
  public boolean visible = false;
  public boolean flagged = false;
  public boolean pinned = false;
  public boolean enabled = true;

  // display and sorting fields

  public String label = null;
  public String comment = null;
  public String shortText = null;
  public String displayText = null;
  public String url = null;
  public String folder = null;
  public int rank = 0;
  public byte iconType = 4;
  public byte side = 1;
  public Image icon = null;

  // data fields

  public Address detail = null;
  public GeoPoint location = null;

  // misc fields

  public int order = 0;
  public String hint = null; 
  public String alias = null;

  protected String name = null;
  
  private byte mode = 0;
}
