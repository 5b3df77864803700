/*
 * Holds one result list read from a data stream: either points of interest with an optional search
 * origin and radius, or a list of waypoints. It offers the list as a list item through counts,
 * icons and a summary label. The POI constructor also keeps the entries of category 1000 in a
 * separate array. findMatches scans that array against a Compass position, heading and offset, and
 * returns data from the first entry that passes every check.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.widget.ListItem;

public class PoiList implements ListItem
{
	public int kind = 0;
	private Constants[] items = null;
	private PoiCategory category = null;
	private Bounds bounds = null;
	public Constants parent = null;
	public int sortMode = 0;
	public int flags = -1;
	private PoiItem[] matches = null;

	public GeoPoint origin = null;
	public int radius = 0;
	public boolean bounded = false;

	/**
	 * The stream holds, in order: a short item count, an int of flags where -1 means none, and a
	 * distance byte. Origin latitude, longitude and radius follow as ints only when that byte is
	 * above zero, then a details boolean and the items. A distance byte of 2 or more also sets
	 * bounded.
	 */
	public PoiList(Constants parent, int categoryId, DataInputStream dis) throws IOException
	{
		super();

		this.parent = parent;
		this.category = (categoryId == 0) ? null : PoiCategory.byId(categoryId);
		this.kind = Constants.TYPE_POI;

		DataStreams streams = new DataStreams();
		int size = dis.readShort();
		this.flags = dis.readInt();
		boolean hasFlags = (this.flags != -1);
		byte distanceRequest = dis.readByte();

		if (distanceRequest > 0)
		{
			this.bounded = ( distanceRequest > 1);
			int originLat = dis.readInt();
			int originLon = dis.readInt();
			this.origin = new GeoPoint(originLat,originLon);
			this.radius = dis.readInt();
		}

		boolean hasDetails = dis.readBoolean();

		// The runtime array type is PoiItem[], which lets the later cast to PoiItem[] for category
		// 1000 succeed.
		this.items = new PoiItem[size];

		for (int i = 0; i < size; i++)
		{
			this.items[i] = new PoiItem(this, dis, streams, hasFlags, hasDetails);
		}

		this.setSortMode(Settings.colorScheme);

		if (this.category == null)
		{
			Vector vec = new Vector(size);

			// collect the items of category 1000 for findMatches
			for (int i = 0; i < size; i++)
			{
				PoiItem item = (PoiItem) this.items[i];

				if (item.categoryId == 1000)
				{
					vec.addElement(item);
				}
			}

			// When no item has category 1000, matches stays null and findMatches returns null at
			// once.
			size = vec.size();

			if (size > 0)
			{
				this.matches = new PoiItem[size];

				for (int i = 0; i < size; i++)
				{
					this.matches[i] = (PoiItem) vec.elementAt(i);
				}
			}
		}
		else if (this.category.id == 1000)
		{
			this.matches = (PoiItem[]) this.items;
		}
	}

	/**
	 * The first short is read and discarded, and the second is the waypoint count. Category and
	 * matches stay null, so getCategoryType gives 0 and findMatches gives null.
	 */
	public PoiList(int kind, DataInputStream dis) throws IOException
	{
		super();

		dis.readShort();
		int size = dis.readShort();

		this.kind = kind;
		this.items = new Waypoint[size];

		DataStreams streams = new DataStreams();

		for (int i = 0; i < size; i++)
		{
			this.items[i] = new Waypoint(dis, streams);
		}
	}

	public int itemCount()
	{
		return this.items.length;
	}

	public Constants itemAt(int index)
	{
		return this.items[index];
	}

	public int getCategoryType()
	{
		return (this.category == null) ? 0 : this.category.id;
	}

	/**
	 * Computed once and cached, so items must not change afterwards; entries without a point are
	 * skipped.
	 */
	public Bounds getBounds()
	{
		if (this.bounds == null)
		{
			int size = this.items.length;
			this.bounds = new Bounds();
			GeoPoint point = null;

			for (int i = 0; i < size; i++)
			{
				point = this.items[i].point;
				if (point != null) this.bounds.include(point);
			}
		}

		return this.bounds;
	}

	public Image getIcon()
	{
		if (this.kind == Constants.TYPE_POI)
			return this.category == null ? PoiCategory.getDefaultIcon() : this.category.getIcon();
		else
			return Skin.getImage(this.kind == Constants.TYPE_COMPANY ? 7 : 6);
	}

	public void setSortMode(int mode)
	{
		this.sortMode = mode;
		Utils.sort(this.items);
		return;
	}

	public boolean isSelectable()
	{
		return false;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.items.length);

		sb.append(' ');

		if (this.category != null)
		{
			sb.append(this.category.getLabel());
			sb.append(' ');
		}
		else if (this.kind == Constants.TYPE_COMPANY)
		{
			sb.append("f\u00f6retag");
			sb.append(' ');
		}
		else if (this.kind == Constants.TYPE_PERSON)
		{
			sb.append("personer");
			sb.append(' ');
		}

		sb.append("hittade");

		return sb.toString();
	}

	public String getSortName()
	{
		return (this.sortMode == 0) ? "Sorterade efter namn" : "Sorterade efter avst\u00e5nd";
	}

	public boolean hasDetails()
	{
		return false;
	}

	/**
	 * Example: radius 1000 at 300 from origin gives 700, and at 1200 from origin gives -1. Needs
	 * origin, which is set only when the stream carried a distance request.
	 */
	public int radiusLeft(GeoPoint location)
	{
		int radiusLeft = this.radius - location.distanceTo(this.origin);
		return (radiusLeft < 0) ? -1 : radiusLeft;
	}

	public int[] findMatches(Compass compass)
	{
		if (this.matches != null)
		{
			String id;
			int threshold;
			int deg;
			int dist;
			PoiItem match;
			int minvx = 2000;
			int minvy = 500*1;
			int vx;
			int vy;
			for (int index = 0; index < this.matches.length; index ++)
			{
				match = this.matches[index];
				vy = match.point.lat - compass.lat;
				vx = match.point.lon - compass.lon;

				// The raw differences are compared without abs, so only entries below 500 in
				// latitude difference and below 2000 in longitude difference reach the title
				// checks; negative differences always pass.
				if (vy < minvy && vx < minvx)
				{
					id = match.getTitle();

					try
					{
						// the title ends with a number after the last '-';
						// the character after the third '-' from the end gives a direction
						int segPos = id.lastIndexOf((int) '-');
						// Example: a title ending "-N-7-40" gives threshold 40, so the entry is
						// skipped unless offset is above 37; the third dash from the end precedes
						// 'N', giving 90. A title that fails to parse throws, and the catch skips
						// that entry.
						threshold = Integer.parseInt(id.substring(segPos + 1));
						if (compass.offset <= threshold - 3) continue;

						dist = compass.distanceTo(match.point);
						if (dist >= 500) continue;

						segPos = id.lastIndexOf((int) '-', segPos - 1);
						segPos = id.lastIndexOf((int) '-', segPos - 1);
						switch (id.charAt(segPos + 1))
						{
							case (int) 'N':
								deg = 90;
								break;

							case (int) 'S':
								deg = -90;
								break;

							case (int) 'W':
								deg = 180;
								break;

							case (int) 'E':
								deg = 0;
								break;

							default:
								deg = 1000;
						}
						// 1000 marks an unknown letter and skips this test. Otherwise the heading
						// must lie within 90 degrees of the letter's direction, and then within 90
						// degrees of the bearing to the entry.
						if (deg != 1000 && compass.absBearingDelta(deg) >= 90) continue;

						deg = compass.bearingTo(match.point);
						if (compass.absBearingDelta(deg) >= 90) continue;

						return new int[] { threshold, dist };
					}
					catch (Exception ex)
					{
					}
				}
			}
		}

		return null;
	}
}
