package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Location info that extends PoiGroup with a name, label, source, a title
 * with text entries and a reference, read from a stream.
 */
public class RouteLocation extends PoiGroup
{
	public String name2 = null;
	public String title = null;
	public String label = null;
	public String source = null;
	public TextItem entries[] = null;
	public String reference = null;

	public RouteLocation(String nm, String lab, String src, int timeStart, int indent)
	{
		super(timeStart, indent);
		name2 = nm;
		label = lab;
		source = src;
	}

	/**
	 * title and entries are read only when the first count is above zero, otherwise they keep
	 * their previous values. items is always replaced, and a count of 0 gives an empty array.
	 */
	public void read(DataInputStream dis, StringCodec codec) throws IOException
	{
		int count = dis.readShort();
		if (count > 0)
		{
			title = codec.readByteString(dis);

			entries = new TextItem[count];
			for (int i=0; i<count; i++)
				entries[i] = new TextItem(dis, codec);
		}
		count = dis.readShort();
		items = new StoredRouteItem[count];
		for (int i=0; i<count; i++)
		{
			StoredRouteItem item = new StoredRouteItem(dis, codec);
			items[i] = item;
		}
		reference = codec.readShortString(dis);
	}
}
