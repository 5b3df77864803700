/*
 * Reads one traffic message from a binary stream; flags add local title and detail or route
 * distances, and a trailing location is an area, a point or a line of points. The message renders
 * as a list entry: a type name, a validity text, distance text against the current route progress,
 * and a category icon. getCoverage gives a BoundingBox over the location for map queries, and
 * matchesFilter tests the category against a bitmask.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.widget.ListItem;

public class TrafficMessage implements ListItem
{
	public int messageId = 0;
	public String headline = null;
	public String title = null;
	public String detail = null;
	public byte category = 0;
	public char locationType = 'P'; // Point, Area, Line
	public long validUntil = 0;

	public int startDistance = -1;
	public int endDistance = -1;
	public int latOffset = 0;
	public int lonOffset = 0;

	public TypedCoord points[] = null;
	public BoundingBox area = null;
	
	public TrafficMessage(DataInputStream dis, long timestamp, boolean localVersion, boolean routeVersion) throws IOException
	{
		// Field order and widths below must match the stream exactly; the skipped reads keep the
		// position aligned.
		StringCodec codec = new StringCodec();
		messageId = dis.readInt();
		if (localVersion)
		{
			title= codec.readShortString(dis);
			detail = codec.readShortString(dis);
		}
		// read returns one byte as 0 to 255, or -1 at end of stream, and the cast keeps its low
		// byte.
		category = (byte)dis.read();

		dis.read();
		headline = codec.readByteString(dis);

		// A nonzero value is seconds after timestamp. Example: 3600 becomes timestamp + 3600000
		// milliseconds. Zero means no expiry.
		validUntil = dis.readInt();
		if (validUntil != 0)
			validUntil = timestamp + validUntil * 1000;

		// Skips one byte, then a count of rules, each a byte and an int that are read and
		// discarded.
		dis.read();
		int rules = dis.read();
		for (int i=0; i<rules; i++)
		{
			dis.read();
			dis.readInt();
		}

		if (routeVersion)
		{
			startDistance = dis.readInt();
			int extent = dis.readShort();
			// Extent is in units of 100. Example: start 5000 and extent 25 give an endDistance of
			// 7500.
			endDistance = startDistance + extent * 100;

			latOffset = dis.readShort() * 100;
			lonOffset = dis.readShort() * 100;
		}

		locationType = (char)dis.readByte();
		switch (locationType)
		{
		case 'A':
			int minLatMin = dis.readInt();
			int minLonMin = dis.readInt();
			int minLatMax = dis.readInt();
			int minLonMax = dis.readInt();
			// The four ints reach BoundingBox as min latitude, min longitude, max latitude and max
			// longitude, in that order.
			area = new BoundingBox(minLatMin, minLonMin, minLatMax, minLonMax);
			break;
		case 'P':
			points = new TypedCoord[1];
			int latitude = dis.readInt();
			int longitude = dis.readInt();
			byte directionId = dis.readByte();
			points[0] = new TypedCoord(latitude, longitude, directionId);
			break;
		case 'L':
			// The point count is a single unsigned byte, so at most 255 points.
			int count = dis.read();
			points = new TypedCoord[count];
			for (int i=0; i<count; i++)
			{
				latitude = dis.readInt();
				longitude = dis.readInt();
				directionId = dis.readByte();				
				points[i] = new TypedCoord(latitude, longitude, directionId);
			}				
			break;
		// An unknown type is only logged; points and area both stay null.
		default:
			Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);
			break;
		}
	}

	public String getTypeName()
	{
		switch (category)
		{
		case 2:
			return "Olycka";
		case 4:
			return "V\u00e4glag";
		case 3: 
			return "Trafikstockning";
		case 1:
			return "V\u00e4garbete";
		case 5:
			return "Viltvarning";
		case 6:
			return "Signalfel";
		case 7:
			return "Fartkontroll"; 
		default:
			return "Trafikmeddelande";
		}
	}

	public void paint(Graphics g, int x, int y, int anchor)
	{
		// Categories above 6 use sprite 0.
		NavigationUtils.drawSpriteByName(g, "/icons.png", category > 6 ? 0 : category, 18, 15 * 16, x, y, anchor);		
	}

	public String getValidityText()
	{
		if (validUntil == 0)
			return null;
		else
		{
			Date date = new Date(validUntil);
			Calendar cal = Calendar.getInstance();
			if (cal == null)
				return "";

			cal.setTime(date);
			// Whole days remaining, truncated toward zero; a past expiry gives zero or less.
			int daysLeft = (int)((validUntil - System.currentTimeMillis()) / (24 * 3600 * 1000L));
			
			if (daysLeft < 2)
			{
				Calendar now = Calendar.getInstance();
				int validDay = cal.get(Calendar.DAY_OF_WEEK);
				int today = now.get(Calendar.DAY_OF_WEEK);
				if (today == validDay)
					return NavigationUtils.fillFirstArg("Giltigt till %1.", NavigationUtils.formatTime(cal));
				else
				{
					// DAY_OF_WEEK wraps from Saturday (7) to Sunday (1), so that pair also counts
					// as tomorrow.
					if (today + 1 == validDay || (today == 7 && validDay == 1))
						return NavigationUtils.fillFirstArg("Giltigt till imorgon %1.", NavigationUtils.formatTime(cal));
				}
			}
			// formatDate gets true when fewer than 5 days remain.
			return NavigationUtils.fillFirstArg("Giltigt till %1.", NavigationUtils.formatDate(cal, daysLeft < 5));
		}
	}
	
	public boolean isAreaType()
	{
		return locationType == 'A';
	}
	
	public boolean matchesFilter(int filter)
	{
		// Each category owns bit 1 << category. Example: category 3 passes only if the filter has
		// bit value 8 set.
		return (filter & (1 << category)) > 0;
	}
	
	public BoundingBox getCoverage()
	{
		if (area != null)
			return area;
		else
		{
			// Point and line messages get a box grown around their points.
			BoundingBox box = new BoundingBox();
			for (int i=0; i<points.length; i++)
			{
				box.includePoint(points[i]);
			}
			return box;
		}		
	}
	
	public String getDistanceText()
	{
		String str2 = "-";
		if (!Lightpilot.navigation.isNavigating())
			return str2;
		int travelled = Lightpilot.navigation.getTravelled();
		
		// Example: start 5000, end 7500, travelled 3000 give 2000 and 4500. Once the far end is
		// passed, the text stays "-".
		int distance = startDistance - travelled;		
		int largestDistance = endDistance - travelled;		

		if (largestDistance > 0)
		{
			// Once inside the affected stretch, the near distance is shown as 0.
			if (distance < 0)
				distance = 0;
			str2 = NavigationUtils.formatDistanceDetailed(distance, false);
			if (startDistance != endDistance)
			{
				String str = NavigationUtils.formatDistanceDetailed(largestDistance, false);
				// The range is shown only when both ends format to different texts.
				if (!str.equals(str2))
					str2 = str2 + " - " + str;
			}
		}

		return str2;
	}

	public void paint(Graphics g, int leftX, int y)
	{
		RouteNavigator nav = Lightpilot.navigation;
		
		String distText = NavigationUtils.formatDistanceDetailed(Math.max(0, startDistance - nav.getTravelled()), false);		

		// The box fits the distance text, 4 pixels of padding and the 18-pixel icon, and is at
		// least 18 pixels tall.
		int numberWidth = ListScreen.selectedStyle.measureWidth(distText) + 4 + 18;
		int itemHeight = Math.max(18, ListScreen.selectedStyle.lineHeight);
		
		NavigationUtils.drawBorderedBox(g, leftX, y - itemHeight - 1, numberWidth, 1 + itemHeight, 113, 115, 116);		

		paint(g, leftX + 2, y - (itemHeight + 16) / 2, 0);
		
		g.setColor(Skin.palette[3]);
		ListScreen.selectedStyle.drawText(g, distText, leftX + 18 +3, 1 + y - (itemHeight + ListScreen.selectedStyle.lineHeight) / 2);
	}
	
	public String toString()
	{
		// Falls back from headline to a non-empty detail to the category's type name.
		if (headline != null)
			return headline;
		else
		if (detail != null && detail.length() > 0)
			return detail;
		else
			return getTypeName();
	}

	public boolean isExpandable()
	{
		return false;
	}

	public boolean isHighlighted()
	{
		return false;
	}

	public String getSubtext()
	{
		return getDistanceText();
	}
}
