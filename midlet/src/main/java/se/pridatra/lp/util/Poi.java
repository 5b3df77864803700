/*
 * Reads a point of interest from a server stream into the RouteItem fields and picks its icon from
 * an image table that the caller has already decoded.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.ServerRequest;

public class Poi extends RouteItem
{
  public String caption = null;
  public String tooltip = null;
  private Image icon = null;
  public boolean highlighted = false;

  public Poi(DataInputStream buf, StringCodec sio, Image[] images) throws IOException
  {
    readFrom(buf, sio, images);
  }

  public void readFrom(DataInputStream buf, StringCodec sio, Image[] images) throws IOException
  {
    // true maps to side 0, false to side 1.
    side = buf.readBoolean() ? (byte)0 : (byte)1;

    name = sio.readShortString(buf);
    label = sio.readByteString(buf);
    // read() returns -1 at the end of the stream. That value, like any index outside images,
    // leaves the icon null. When images is null, the icon is left unchanged.
    int iconIndex = buf.read();
    if(images != null)
      icon = (iconIndex >= 0 && iconIndex < images.length) ? images[iconIndex] : null;
    caption = sio.readByteString(buf);
    tooltip = sio.readByteString(buf);
    alias = sio.readByteString(buf);
    // The rank is sent as a short and only its low byte is kept.
    rank = (byte)buf.readShort();
    comment = sio.readByteString(buf);
    shortText = sio.readShortString(buf);

    if(buf.readBoolean())
      detail = new Address(buf, sio);

    if(buf.readBoolean())
    {
      int lat = buf.readInt();
      int lon = buf.readInt();
      location = new GeoPoint(lat, lon);
      ServerRequest.bytesTransferred += 8;
    }

    highlighted = buf.readBoolean();
    // 7 bytes cover the side, icon, detail and location booleans and the highlighted flag (1 each)
    // plus the rank short (2). The coordinates were counted above.
    ServerRequest.bytesTransferred += 7;
  }

  public void drawIcon(Graphics g, int x, int y, int align)
  {
    if(icon != null)
      g.drawImage(icon, x, y, align);
  }
}
