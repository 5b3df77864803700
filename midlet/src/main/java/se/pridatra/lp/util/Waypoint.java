/*
 * Reads one waypoint record from a stream with its fields in fixed order. An address and a
 * location are each read only when a preceding boolean is true. It paints as skin image 7 for the
 * alternate category, or 6 otherwise.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.poi.PoiItem;

public class Waypoint extends RouteItem
{
	public String description = null;
	public String name = null;
	public int category = 0;

	public Waypoint(DataInputStream dis, StringCodec streams) throws IOException
	{
		super();
		this.label = streams.readByteString(dis);
		this.description = streams.readByteString(dis);
		this.name = streams.readByteString(dis);
		this.url = streams.readByteString(dis);
		// Category is a short between the url and comment strings; the read order must match the
		// writer exactly.
		this.category = dis.readShort();
		this.comment = streams.readByteString(dis);
		this.shortText = streams.readShortString(dis);

		if (dis.readBoolean()) this.detail = new Address(dis, streams);

		if (dis.readBoolean())
		{
			int lat = dis.readInt();
			int lon = dis.readInt();
			this.location = new GeoPoint(lat, lon);
		}
	}

	public void paint(Graphics g, int x, int y, int anchor)
	{
		g.drawImage(Skin.getImage(this.category == PoiItem.TYPE_ALTERNATE ? 7 : 6), x, y, anchor);
	}
}
