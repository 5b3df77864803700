package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;

/**
 * Reads the fields in a fixed stream order, which must match the writer. Note, criteria and point
 * are each preceded by a presence flag.
 */
public class Waypoint extends Constants
{
	public String description = null;
	public String name = null;
	public int category = 0;

	public Waypoint(DataInputStream dis, DataStreams streams) throws IOException
	{
		super();
		this.id = streams.readString(dis);
		this.description = streams.readString(dis);
		this.name = streams.readString(dis);
		this.note = streams.readString(dis);
		this.category = dis.readShort();
		this.iconName = streams.readString(dis);
		this.detail = streams.readText(dis);

		if (dis.readBoolean()) this.criteria = new SearchCriteria(dis, streams);

		// The point is read as two ints, latitude first, and is not set here when the flag is
		// false.
		if (dis.readBoolean())
		{
			int lat = dis.readInt();
			int lon = dis.readInt();
			this.point = new GeoPoint(lat, lon);
		}
	}

	public Image getIcon()
	{
		// Image 7 for companies, image 6 for everything else.
		return Skin.getImage(this.category == Constants.TYPE_COMPANY ? 7 : 6);
	}
}
