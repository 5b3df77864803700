/*
 * Reads a point of interest that belongs to a TrackedRoute from a stream and draws it with an
 * OverlayImage from a shared icon table. When no icon is set, it falls back to MapItem's drawing.
 * readFrom consumes fields in a fixed order that the stream's writer must match. The getters then
 * override MapItem's defaults, so menus and detail screens see the parsed types, rating and note.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;

public class IconItem extends MapItem {
  private TrackedRoute parent = null;
  /**
   * Hides MapItem's public Image field of the same name, so the drawing overrides below test this
   * OverlayImage and not the inherited one.
   */
  private OverlayImage icon = null;
  public boolean visible = false;
  private ReviewRating extra = null;
  private Vector items = null;
  private String note = null;

  public IconItem() {
    state = 0;
  }
  
  public IconItem(final TrackedRoute parent, final DataInputStream din, final StringIo io, final OverlayImage[] icons) throws IOException {
    this.parent = parent;
    readFrom(din, io, icons);
  }
  
  public void readFrom(final DataInputStream din, final StringIo io, final OverlayImage[] icons) throws IOException {
    // A true first flag gives state 0 and a false one gives state 1.
    state = din.readBoolean() ? (byte) 0 : (byte) 1;
    key = io.readString(din);
    String str = io.readByteString(din);
    // A null byte string leaves the earlier name in place, so calling readFrom again keeps old
    // values; url and links follow the same rule.
    name = str == null ? name : str;
    // The index is read as one unsigned byte even when icons is null, so the stream stays aligned.
    final int iconIdx = din.read();
    if (icons != null) icon = icons[iconIdx];
    // Two byte strings are read and discarded only to skip their bytes.
    io.readByteString(din);
    io.readByteString(din);
    str = io.readByteString(din);
    url = str == null ? url : str;
    kind = (byte) din.readShort();
    str = io.readByteString(din);
    links = str == null ? links : str;
    description = io.readString(din);
    final boolean hasAddress = din.readBoolean();
    if (hasAddress) {
      address = new Address(din, io);
    }
    final boolean hasLocation = din.readBoolean();
    if (hasLocation) {
      final int lat = din.readInt(), lon = din.readInt();
      location = new GeoPoint(lat, lon);
      ServerRequest.bytesTransferred += 8;
    }
    visible = din.readBoolean();
    boolean readExtra = din.readBoolean();
    if (readExtra) {
      extra = new ReviewRating(din);
      ServerRequest.bytesTransferred += 4;
    }
    // This parsed list replaces MapItem's buttonNames for hasType, so type checks such as
    // "routeButtons" or "noShare" follow the stream.
    items = SeparatedTokenizer.splitToVector(io.readString(din));
    note = io.readByteString(din);
    ServerRequest.bytesTransferred += 8;
  }

  public void drawIcon(final Graphics g, final int x, final int y, final int wantedSize) {
    if (icon != null) {
      g.drawImage(icon.image, x, y, wantedSize);
    } else {
      super.drawIcon(g, x, y, wantedSize);
    }
  }
  
  public void drawAt(final Graphics g, final ClipCode mc) {
    if (icon != null) {
      icon.paint(g, mc);
    } else {
      super.drawAt(g, mc);
    }
  }

  public void drawSelection(final Graphics g, final ClipCode mc) {
    if (icon != null) {
      icon.paintChain(g, mc);
    } else {
      super.drawSelection(g, mc);
    }
  }
  
  public int getLevel() {
    // An item without a parent route reports level 0.
    return parent == null ? 0 : parent.level;
  }
  
  public int getVariant() {
    return icon != null ? icon.getTop() : 0;
  }
  
  public ReviewRating getExtra() {
    return extra;
  }
  
  public Vector getTypes() {
    return items;
  }
  
  public String getNote() {
    return note;
  }
}
