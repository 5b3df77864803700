/*
 * A traffic message decoded from a stream: event type, text, an expiry time, optional distances
 * along the route, and a location given as an area, a line of markers or a single point. The
 * constructor reads the fields in a fixed order that depends on the inTrip and char3 flags, and
 * counts part of the bytes into ServerRequest.bytesReceived. The other methods turn the message
 * into display data: type text and icon key, expiry text and distance text relative to the current
 * route distance. They also draw a framed summary entry. Two messages are equal when their
 * messageId values match.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.Item;

public class TrafficMessage implements Item {
	public int messageId;
	public String text;
	public String roadName;
	public String summary;
	/** Event type, 1..7; other values count as "other". */
	public byte eventType;
	/**
	 * Values A: Area, L: Line and P: Point 
	 * */
	public char locationType;
	public long expiresAt;
	/** Start position on route. */
	public int startDistance;
	/** End position on route; the message is dropped once it is passed. */
	public int endDistance;
	/** Distance before the start at which the message becomes current. */
	public int spreadBefore;
	/** Distance before the start at which a warning is shown; cleared once shown. */
	public int spreadAfter;
	/**
	 * Holds 0..255 markers for 'L', exactly one for 'P', and stays null for 'A'.
	 */
	public Marker[] points;
	/**
	 * Set only for location type 'A'.
	 */
	public BoundingBox area;
	
	/**
	 * Every field is reset to its default before reading, so fields whose parts are absent from
	 * the stream keep known values.
	 */
	public TrafficMessage(final DataInputStream dis, final DataReader reg,
			final long startTime, final boolean inTrip, final boolean char3) throws IOException {
		messageId = 0;
		text = null;
		roadName = null;
		summary = null;
		eventType = 0;
		locationType = 'P';
		expiresAt = 0;
		startDistance = -1;
		endDistance = -1;
		spreadBefore = 0;
		spreadAfter = 0;
		this.points = null;
		this.area = null;

		messageId = dis.readInt();
		// Road name and summary are present only in trip data.
		if (inTrip) {
			roadName = reg.readOptionalString(dis);
			summary = reg.readOptionalString(dis);
		}
		// One byte gives the event type; the byte after it is read and discarded.
		eventType = (byte) dis.read();
		dis.read();
		text = reg.readString(dis);
		// Seconds relative to startTime, with 0 meaning no expiry.
		expiresAt = dis.readInt();
		if (expiresAt != 0) {
			expiresAt = startTime + (expiresAt * 1000L);
		}
		dis.read();
		// Skip fields
		final int replaceCount = dis.read();
		for (int i = 0; i < replaceCount; i++) {
			dis.read();
			dis.readInt();
			ServerRequest.bytesReceived += 5;
		}
		if (char3) {
			startDistance = dis.readInt();
			// Lengths arrive in units of 100: a start of 12000 with a length of 5 gives an end of
			// 12500; both spreads are scaled the same way.
			endDistance = startDistance + (dis.readShort() * 100);
			spreadBefore = dis.readShort() * 100;
			spreadAfter = dis.readShort() * 100;
		}

		locationType = (char) dis.readByte();
		ServerRequest.bytesReceived += 4 + 8;

		switch (locationType) {
		case 'A':
			final int minX = dis.readInt();
			final int minY = dis.readInt();
			final int maxX = dis.readInt();
			final int maxY = dis.readInt();
			area = new BoundingBox(minX, minY, maxX, maxY);
			ServerRequest.bytesReceived += 16;
			break;
		case 'L':
			final int pointCount = dis.readUnsignedByte();
			points = new Marker[pointCount];
			for (int i = 0; i < pointCount; i++) {
				final int lat = dis.readInt();
				final int lon = dis.readInt();
				final byte flags = dis.readByte();
				points[i] = new Marker(lat, lon, flags);
			}
			ServerRequest.bytesReceived += 1 + (9 * pointCount);
			break;
		case 'P':
			points = new Marker[1];
			final int lat = dis.readInt();
			final int lon = dis.readInt();
			final byte flags = dis.readByte();
			points[0] = new Marker(lat, lon, flags);
			ServerRequest.bytesReceived += 9;
			break;
		// For an unknown type, both points and area stay null after logging.
		default:
			Lightpilot.logError("Wrong location type in TrafficMessage contructor:"
					+ locationType, null);
			break;
		}
	}

	/**
	 * Types 1..7 map to strings 596..602; any other value maps to 604.
	 */
	public String getTypeText() {
		switch (eventType) {
		case 1:
			return StringTable.strings[596];
		case 2:
			return StringTable.strings[597];
		case 3:
			return StringTable.strings[598];
		case 4:
			return StringTable.strings[599];
		case 5:
			return StringTable.strings[600];
		case 6:
			return StringTable.strings[601];
		case 7:
			return StringTable.strings[602];
		default:
			return StringTable.strings[604];
		}
	}

	/** Returns the icon key for the given event type. */
	public static String getTypeKey(final int type) {
		switch (type) {
		case 1:
			return "trafficRoadWork";
		case 2:
			return "trafficAccident";
		case 3:
			return "trafficQueue";
		case 4:
			return "trafficRoadCondition";
		case 5:
			return "trafficAnimal";
		case 6:
			return "trafficLight";
		case 7:
			return "trafficSpeedControl";
		default:
			return "trafficOther";
		}
	}

	public void draw(final Graphics g, final int x, final int y, final int anchor) {
		MapUtil.drawIconPlain(g, x, y, getTypeKey(eventType), anchor);
	}

	/**
	 * Returns null when there is no expiry, and "" when no Calendar instance is available.
	 */
	public String getTimeText() {
		if (expiresAt == 0)
			return null;
		final Date d = new Date(expiresAt);
		final Calendar ed = Calendar.getInstance();
		if (ed == null)
			return "";
		ed.setTime(d);
		// Whole days until expiry, truncated toward zero, so 30 hours gives 1.
		final int dayDiff = (int) ((expiresAt - System.currentTimeMillis()) / 86400000L);
		if (dayDiff < 2) {
			final Calendar nd = Calendar.getInstance();
			final int day = ed.get(Calendar.DAY_OF_WEEK);
			final int today = nd.get(Calendar.DAY_OF_WEEK);
			if (today == day) {
				return MapUtil.formatLocalized(605, MapUtil.formatTime(ed));
			} else if ((today + 1) == day || (today == 7 && day == 1)) {
				return MapUtil.formatLocalized(606, MapUtil.formatTime(ed));
			}
		}
		// Later expiries, or near ones that fall on another weekday, show a date; fewer than 5
		// days ahead passes true to formatDate.
		return MapUtil.formatLocalized(605,
				MapUtil.formatDate(ed, dayDiff < 5));
	}

	public boolean isArea() {
		return locationType == 'A';
	}

	public boolean matchesFlags(final int flags) {
		// Tests bit eventType of flags; e.g. eventType 3 checks mask 8.
		return (flags & (1 << eventType)) > 0;
	}

	/**
	 * Returns the stored area for 'A'; otherwise it builds a new box over the markers on each
	 * call.
	 */
	public BoundingBox buildArea() {
		if (area != null) {
			return area;
		}
		final BoundingBox box = new BoundingBox();
		for (int i = 0; i < points.length; i++) {
			final Marker pt = points[i];
			box.addMarker(pt);
		}
		return box;
	}

	/**
	 * Returns "-" when not navigating or once the end lies behind; e.g. start 12000, end 12500 at
	 * route distance 11000 formats 1000 and 1500 as a range.
	 */
	public String getDistanceText() {
		String text = "-";
		final DeviceInfo nav = Lightpilot.navigation;
		if (nav.isNavigating()) {
			final int d = nav.getRouteDistance();
			int dist = startDistance - d;
			final int endDist = endDistance - d;
			if (endDist > 0) {
				// A start already passed is shown as 0, because the message is still active until
				// its end.
				if (dist < 0)
					dist = 0;
				text = MapUtil.formatDistanceShort(dist, false);

				if (startDistance != endDistance) {
					final String end = MapUtil.formatDistanceShort(endDist,
							false);
					// The end is appended only when it formats differently, which avoids ranges
					// such as "1 km - 1 km".
					if (!end.equals(text)) {
						text += " - " + end;
					}
				}
			}
		}
		return text;
	}

	public boolean equals(final Object o) {
		if (o instanceof TrafficMessage) {
			return ((TrafficMessage) o).messageId == messageId;
		} else {
			return false;
		}
	}
	
	
	/** Draws an information frame for a message and a count of further messages. */
	public static Rect drawEntry(final Graphics g, final int x1, final int y1,
			final int width, final TrafficMessage tm, final int otherMsgCount) {
		/* Find what text to draw */

		final DeviceInfo nav = Lightpilot.navigation;
		// Either part can be absent: tm null drops the message row, and otherMsgCount 0 drops the
		// count row.
		final int startDist = tm != null ? tm.startDistance - nav.getRouteDistance() : 0;
		final String tmDistanceText = tm != null ? MapUtil.formatDistanceShort(
				startDist <= 0 ? 0 : startDist, // make sure we don't
												// display negative
												// distances
				false) : null;
		final int tmDistanceTextWidth = tm != null ? MapUtil
				.measureNumberText(tmDistanceText, 1) : 0;

		final String moreText = otherMsgCount != 0 ? (Integer
				.toString(otherMsgCount)
				+ " " + (otherMsgCount == 1 ? StringTable.strings[18] : StringTable.strings[19]))
				: null;
		final int moreTextWidth = otherMsgCount != 0 ? MapUtil
				.measureNumberText(moreText, 1) : 0;

		// One row is still reserved when both texts are absent.
		final int textCount = (tmDistanceText != null && moreText != null) ? 2
				: 1;

		/* Metrics */

		final int textHeight = MapUtil
				.getCharHeight(1);
		final int contentHeight = Math.max(22, textHeight);
		final int spacing = 4;
		final int bw = 1;
		final int bw2 = 2 * bw;
		// Wide enough for the caller's width or for the widest text plus the 24 px icon column,
		// three spacings and the border.
		final int w = Math.max(width, Math.max(tmDistanceTextWidth, moreTextWidth)
				+ (3 * spacing) + 24 + bw);
		// Example: a text height of 16 gives contentHeight 22, so two rows are 44 + 12 + 2 = 58 px
		// high.
		final int h = contentHeight * textCount + spacing * (1 + textCount)
				+ bw2;
		final int x = x1;
		// y1 is the bottom edge; the frame is drawn upward from it.
		final int y = y1 - h;

		/* Draw it */

		int ty = y + spacing + bw;

		final String trafficFrameImage = Colors.nightMode ? "/trafficCorner_n.png"
				: "/trafficCorner.png";

		MapUtil.drawCornerTab(g, x, y, w, h, h / 2, bw,
				136, 138, 138, trafficFrameImage);

		if (tm != null) {
			// The 22 px icon is centered vertically in its row.
			tm.draw(g, x + spacing, ty + (contentHeight - 22) / 2, 0);
			MapUtil.drawNumberText(g, tmDistanceText, x
					+ 24 + (2 * spacing), ty
					+ (contentHeight - textHeight) / 2 + 2,
					1, false);
			ty += contentHeight + spacing;
		}

		if (otherMsgCount != 0) {
			MapUtil.drawIconPlain(g, x + spacing, ty + (contentHeight - 22)
					/ 2, getTypeKey(3), 0);
			MapUtil.drawNumberText(g, moreText, x
					+ 24 + (2 * spacing), ty
					+ (contentHeight - textHeight) / 2 + 2,
					1, false);
		}
		// The returned rectangle is the frame actually drawn, including any widening.
		return new Rect(x,y,w,h);
	}

	public String toString() {
		// Prefers the text, then a non-empty summary, then the localized type name.
		if (text != null) {
			return text;
		} else if (summary != null && summary.length() > 0) {
			return summary;
		}
		return getTypeText();
	}

	public String getExtra() {
		return null;
	}

	public int getPriority() {
		return 0;
	}

	public String getSubtitle() {
		return getDistanceText();
	}

	public boolean isSelectable() {
		return false;
	}

	public short getKind() {
		return 1;
	}

	public int getStyle() {
		return 2;
	}
	
	
}
