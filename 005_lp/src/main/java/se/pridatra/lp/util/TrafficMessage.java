/*
 * Reads one traffic event from a stream and exposes it as an Icon for lists and map drawing. The
 * constructor consumes fields in fixed order, with title and description only for local events and
 * route distances only when showDistances is set, and ends with a location block that fills either
 * locations ('P' or 'L') or areaLocation ('A'). Display helpers map the type code to table strings
 * and icon names, format the expiry time, and compare route distances against
 * Lightpilot.navigator's route position. The static drawPanel draws a corner box with the nearest
 * message's distance and an alert count, and equals compares messageId only.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.widget.Icon;

public class TrafficMessage implements Icon {
	public int messageId = 0;
	public String text = null;
	public String title = null;
	public String description = null;
	public byte type = 0;
	/**
	 * Its value decides which of locations or areaLocation the constructor fills.
	 */
	public char locationType = 'P';
	/**
	 * Absolute time in ms, or 0 for no expiry.
	 */
	public long expiryTime = 0;
	/**
	 * Route distance to the end of the message in m, -1 unless distances were read.
	 */
	public int distanceTo = -1;

	/** Route distance to start of message, in m. */
	public int distanceFrom = -1;

	/** Show message when within this distance. */	
	public int nearDistance = 0;

	/** Give an alert when within this distance. */
	public int alertDistance = 0;

	public GeoPoint[] locations = null;
	public BoundingBox areaLocation = null;

	/**
	 * timeOffset is the base added to the server's seconds: base T with 120 gives T + 120000.
	 */
	public TrafficMessage(DataInputStream in,
			        DataReader dataReader,
			        long timeOffset,
			        boolean isLocalEvents,
			        boolean showDistances) throws IOException {
		messageId = in.readInt();
		if(isLocalEvents) {
			title = dataReader.readString(in);
			description = dataReader.readString(in);
		}
		type = (byte) in.read();
		// One byte is read and discarded here, and another after the expiry.
		in.read();
		text = dataReader.readCompactString(in);
		expiryTime = in.readInt();
		if (expiryTime != 0) {
			expiryTime = timeOffset + expiryTime * 1000L;
		}

		in.read();

		// Skip event entries
		int count = in.read();
		for (int i = 0; i < count; i++) {
			in.read();
			in.readInt();
			Request.bytesRead += 5;
		}

		if(showDistances) {
			distanceFrom = in.readInt();

			// Extents and distances come in units of 100 m: 25 gives 2500, so distanceTo =
			// distanceFrom + 2500.
			int extent = in.readShort() * 100;
			distanceTo = distanceFrom + extent;

			nearDistance = in.readShort() * 100;
			alertDistance = in.readShort() * 100;
		}

		locationType = (char) in.readByte();
		Request.bytesRead += 12;

		// An unknown location type is only logged, leaving both locations and areaLocation null.
		switch (locationType) {
		case 'P':
			locations = new GeoPoint[1];
			int lat = in.readInt();
			int lon = in.readInt();
			byte t = in.readByte();
			locations[0] = new GeoPoint(lat, lon, t);
			Request.bytesRead += 9;
			break;
		case 'A':
			areaLocation = new BoundingBox(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			Request.bytesRead += 16;
			break;
		case 'L':
			// Up to 255 points of 9 bytes each, plus the count byte.
			int n = in.read();
			locations = new GeoPoint[n];
			for (int i = 0; i < n; i++) {
				lat = in.readInt();
				lon = in.readInt();
				t = in.readByte();
				locations[i] = new GeoPoint(lat, lon, t);
			}
			Request.bytesRead += 1 + n * 9;
			break;
		default:
			Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);
		}
	}
	
	/**
	 * Types 1 to 7 map to texts[625 + type]; any other value gives texts[634].
	 */
	public String getTypeText() {
		switch(type) {
		case 1:  return Strings.texts[626];
		case 2:  return Strings.texts[627];
		case 3:  return Strings.texts[628];
		case 6:  return Strings.texts[631];
		case 4:  return Strings.texts[629];
		case 5:  return Strings.texts[630];
		case 7:  return Strings.texts[632];
		default: return Strings.texts[634];
		}
	}
	
	/**
	 * Icon names use the same type codes, with "trafficOther" for any other value.
	 */
	public static String typeName(int type) {
		switch(type) {
		case 1:  return "trafficRoadWork";
		case 2:  return "trafficAccident";
		case 3:  return "trafficQueue";
		case 6:  return "trafficLight";
		case 4:  return "trafficRoadCondition";
		case 5:  return "trafficAnimal";
		case 7:  return "trafficSpeedControl";
		default: return "trafficOther";
		}
	}
	
	public void draw(Graphics g, int left, int top, int width) {
		TextUtil.drawIcon(g, left, top, typeName(type), width);
	}
	
	/**
	 * Whole days left are truncated, so anything under 48 hours compares weekdays: the same
	 * weekday uses format 635 with the time, the next weekday (including 7 wrapping to 1) uses 636
	 * with the time, and otherwise 635 with the date; later expiries use the date, passing true
	 * when under 5 days.
	 */
	public String getTimeText() {
		if(expiryTime == 0) return null; // no expiry time
		Date d = new Date(expiryTime);
		Calendar eventCal = Calendar.getInstance();
		if(eventCal == null)
			return "";
		
		eventCal.setTime(d);
		int daysToExpiry =(int) ((expiryTime-System.currentTimeMillis())/(86400000));
		String dateText;
		
		// Check if event expires within next 2 days
		if(daysToExpiry < 2) {
			Calendar todayCal = Calendar.getInstance();			
			int dayOfMonthEvent  = eventCal.get(Calendar.DAY_OF_WEEK);
			int dayOfMonthToday  = todayCal.get(Calendar.DAY_OF_WEEK);
			if(dayOfMonthToday == dayOfMonthEvent) {
				dateText = TextUtil.format(635, TextUtil.formatTime(eventCal));
			}
			else if(dayOfMonthToday+1 == dayOfMonthEvent
					|| (dayOfMonthToday == 7 && dayOfMonthEvent == 1)) {
				dateText = TextUtil.format(636, TextUtil.formatTime(eventCal));
			}
			else {
				dateText = TextUtil.format(635, TextUtil.formatDate(eventCal, true));
			}
		}
		else {
			dateText = TextUtil.format(635, TextUtil.formatDate(eventCal, (daysToExpiry < 5)));
		}
		
		return dateText;
	}
	
	public boolean isArea() {
		return locationType == 'A';
	}
	
	/**
	 * Each type tests its own bit: type 3 needs value 8 set in flags.
	 */
	public boolean matchesMask(int flags) {
		return (flags & (1 << type)) > 0;
	}
	
	/**
	 * Area messages return their stored box; point and line messages get a new box extended over
	 * every location.
	 */
	public BoundingBox getBounds() {
		if(areaLocation != null) {
			return areaLocation;
		}

		BoundingBox a = new BoundingBox();
		for(int i=0; i<locations.length; i++) {
			a.extend(locations[i]);
		}
		return a;
	}
	
	/**
	 * While navigating, both ends are made relative to the route position: start 5000, end 7000 at
	 * 4200 gives "800 - 2800"; once the end is passed, or when not navigating, "-" is shown, and
	 * the start is clamped to 0 inside the message.
	 */
	public String getDistanceText() {
		Navigator gps = Lightpilot.navigator;
		String label = "-";

		if(gps.isNavigating()) {
			int speed = gps.getRoutePosition();
			int distTo = distanceFrom - speed;
			
			int messageLength = distanceTo - speed;
			if(messageLength > 0) {
				if(distTo < 0) distTo = 0;
				label = TextUtil.formatDistance(distTo, false);
				if(distanceFrom != distanceTo) {
					String labelTo = TextUtil.formatDistance(distanceTo - speed, false);
					// The range is shown only when the two formatted texts differ.
					if(!labelTo.equals(label)) {
						label = label + " - " + labelTo;
					}
				}
			}
		}
		
		return label;
	}
	
	public boolean equals(Object o) {
		if(o instanceof TrafficMessage) {
			return ((TrafficMessage) o).messageId == messageId;
		}
		return false;
	}

	/**
	 * Lays out one row per present text (nearest distance, alert count), places the box's left
	 * edge at right and its bottom at bottom, and returns the drawn rectangle.
	 */
	public static Rect drawPanel(Graphics g, int right, int bottom, int minWidth,
			TrafficMessage nearest, int alertCount) {

		Navigator gps = Lightpilot.navigator;

		int distMain = 0;
		String mainLabel = null;
		int labelWidth = 0;
		
		if(nearest != null) {
			distMain = nearest.distanceFrom - gps.getRoutePosition();
			if(distMain <= 0) distMain = 0;
			mainLabel =TextUtil.formatDistance(distMain, false);
			labelWidth =  TextUtil.stringWidth(mainLabel, 1);
		}
		
		String alertLabel =  (alertCount != 0) ? 
				Integer.toString(alertCount) + " " + ((alertCount == 1) ? Strings.texts[20] : Strings.texts[21])
				: null;
		int alertWidth =  (alertCount != 0) ? TextUtil.stringWidth(alertLabel, 1) : 0;
				
		// One row is reserved even when neither text is present.
		int textCount = (mainLabel != null && alertLabel != null) ? 2 : 1;
		
		final int h = TextUtil.fontHeight(1); // text height
		int iconSize = 22;
		
		int rowHeight = Math.max(iconSize, h);
		int mWidth = Math.max(labelWidth, alertWidth);
		
		int BORDER_TOP_BOTTOM = 1;
		int MARGIN_LEFT  = 4;

		// 24 px covers the 22 px icon and a gap: text widths of 40 with minWidth 0 give 40 + 24 +
		// 12 + 1 = 77.
		int width = Math.max(minWidth, mWidth + 24 + MARGIN_LEFT*3 + BORDER_TOP_BOTTOM);
		// Two rows with a row height of 22 give (22 + 4) * 2 + 4 + 2 = 58.
		int height = (rowHeight + MARGIN_LEFT)*textCount + MARGIN_LEFT + BORDER_TOP_BOTTOM*2;
		
		int x = right;
		int y = bottom-height;
		int textTop = y + MARGIN_LEFT + BORDER_TOP_BOTTOM;
		
		String cornerImage =  (Colors.nightMode) ? "/trafficCorner_n.png" : "/trafficCorner.png";
		TextUtil.drawBox(g, x, y, width, height, height/2, BORDER_TOP_BOTTOM, 140, 142, 142, cornerImage);

		if(nearest != null) {
			nearest.draw(g, x+MARGIN_LEFT, textTop+(rowHeight-iconSize)/2, 0);
			TextUtil.drawText(g, mainLabel, x+24+MARGIN_LEFT*2, 2+textTop+(rowHeight-h)/2, 1, false);
			textTop += rowHeight+MARGIN_LEFT;
		}
		if(alertCount != 0) {
			
			// The alert row always shows the icon for type 3.
			TextUtil.drawIcon(g, x+MARGIN_LEFT, textTop+(rowHeight-iconSize)/2, typeName(3), 0);
			TextUtil.drawText(g, alertLabel, x+24+MARGIN_LEFT*2, 2+textTop+(rowHeight-h)/2, 1, false);
		}
		return new Rect(x, y, width, height);
	}

	public boolean isExpired() { return false; }
	public String toString() { if(text != null) return text; if(description != null && description.length()>0) return description; else return getTypeText();}
	public short getLevel() { return 1; }
	public int getKind() { return 2; }
	public String getSubtitle() { return getDistanceText(); }
	public String getDetail() { return null; }
	public int getPriority() { return 0;}
}
