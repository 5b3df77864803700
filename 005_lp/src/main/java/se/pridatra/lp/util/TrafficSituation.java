package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gui.BaseFrame;
import se.pridatra.lp.gui.DialogFrame;
import se.pridatra.lp.gui.Theme;

/**
 * Traffic messages either for an area (area constructor) or for a route section (sectionId). Flags
 * is a type bitmask used by matchesMask.
 */
public class TrafficSituation {
	/* 1 Hour */
	public static long LONG_VALIDITY_MS = 60L * 60L * 1000L;
	/* 2 Minutes */
	public static long SHORT_VALIDITY_MS = 2L * 60L * 1000L;
	/* 1 Minute */
	public static long TICK_MS = 60L * 1000L;

	private Vector messages = null;
	public TrafficMessage nearest = null;
	private int flags = 0;
	private long receivedTime = 0;

	/* Information used when removing expired messages */
	private long nextCheck = 0;

	public int sectionId = -1;
	public TrafficEvent[] events = null;
	public int version = -1;
	public long validUntil = 0;

	public BoundingBox area = null;
	public float weight = 0;

	/* Traffic summary */
	public String subtitle = null;
	public String title = null;
	public byte category = 0;
	public String roadName = null;
	public String reference = null;
	public int delay = 0;
	public int minSpeed = 0;
	public int maxSpeed = 0;
	public int length = 0;

	public TrafficSituation(BoundingBox area, float weight, int flags) {
		this.area = area;
		this.weight = weight;
		this.flags = flags;
	}

	public TrafficSituation(int sectionId, int flags) {
		this.sectionId = sectionId;
		this.flags = flags;
	}

	/**
	 * Section mode (sectionId != -1) carries version, validity, events, an optional summary and
	 * per-message distances.
	 */
	public void read(DataInputStream in, DataReader dataReader) throws IOException {
		boolean isLocalEvents = in.readBoolean();
		boolean showDistances = sectionId != -1;
		receivedTime = System.currentTimeMillis();

		if(showDistances) {
			version = in.readInt();
			int validityS = in.readShort();
			// Negative or short validities are raised to 60 s. A validity of 300 gives validUntil
			// = receivedTime + 300000.
			if(validityS < 60) { // enforce a minimum validity
				Lightpilot.log("Wrong validity " + validityS);
				validityS = 60;
			}
			validUntil = receivedTime + (validityS * 1000);

			/* Read events */
			short eventCount = in.readShort();
			events = new TrafficEvent[eventCount];
			for (int i = 0; i < eventCount; i++) {
				events[i] = new TrafficEvent(in);
			}
			
			/* Read traffic situation */
			if(in.readBoolean()) {
				subtitle = dataReader.readCompactString(in);
				title = dataReader.readString(in);
				category = in.readByte();
				roadName = dataReader.readString(in);
				reference = dataReader.readString(in);
				delay = in.readInt();
				minSpeed = in.readShort();
				maxSpeed = in.readInt();
				length = in.readInt();
				Request.bytesRead += 15;
			}
			Request.bytesRead += 9;
		}
		else {
			// Area mode has a fixed one-day validity.
			validUntil = receivedTime + 86400000L; /* 1 day validity */
		}
		
		short count = in.readShort();
		Request.bytesRead += 3;

		messages = new Vector(count);
		if(count > 0) {
			for (int i = 0; i < count; i++) {
				// receivedTime is the base for each message's relative expiry.
				messages.addElement(new TrafficMessage(in, dataReader, receivedTime, isLocalEvents, showDistances));
			}
		}

		// nextCheck starts at 0, so this first check always runs.
		removeExpired();
	}
	
	public int size() {
		return messages.size();
	}
	
	public TrafficMessage get(int index) {
		return (TrafficMessage)messages.elementAt(index);
	}
	
	public TrafficMessage findById(int msgId) {
		int size = messages.size();
		TrafficMessage msg = null;
		for(int i=0; i<size; i++) {
			msg = get(i);
			if(msg.messageId == msgId) {
				return msg;
			}
		}
		return null;
	}
	
	/**
	 * The map centre is always included, even with no messages.
	 */
	public BoundingBox getArea() {
		if(area != null) {
			return area;
		}

		// Check messages
		BoundingBox a = new BoundingBox();
		int size = size();
		for(int i=0; i<size; i++) {
			a.union(get(i).getBounds());
		}
		a.extend(Lightpilot.mapView.center);
		
		return a;
	}
	
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Only narrowing is allowed. With flags 0b1110, 0b0110 is accepted and 0b0111 is rejected,
	 * leaving everything unchanged.
	 */
	public boolean restrictFlags(int newFlags) {
		if(flags == newFlags) {
			return true;
		}

		// Flags can only be removed
		if((newFlags & ~flags) > 0) {
			return false;
		}
		
		int size = size();
		for(int i=0; i<size; i++) {
			if(!get(i).matchesMask(newFlags)) {
				messages.removeElementAt(i);
				// Step back so the element shifted into slot i is also tested.
				i--; size--;
			}
			flags = newFlags;
		}
		
		return true;
	}

	public boolean isValid() {
		// Any set bit other than types 1 and 4 (bits cleared by 0xffed) selects the 2 minute
		// limit. Bits above 15 are ignored.
		long limit = ((flags & 0xffed) > 0) ? SHORT_VALIDITY_MS : LONG_VALIDITY_MS;
		long age = System.currentTimeMillis() - receivedTime;
		return (age < limit);
	}
	
	/**
	 * Removes expired messages. Returns true when the check was skipped.
	 */
	private boolean removeExpired() {
		long currentTime = System.currentTimeMillis();
		if(currentTime <= nextCheck) { return true; }
		
		
		int size = size();
		long nextExpiryCheck = Long.MAX_VALUE;
		TrafficMessage msg = null;
		long eventExpire = 0;
		for(int i=0; i<size; i++) {
			msg = get(i);
			eventExpire = msg.expiryTime;
			// A message with expiry 0 never expires.
			if(eventExpire == 0) continue;
			if(eventExpire <= currentTime) {
				messages.removeElementAt(i);
				i--; size--;
			}
			else {
				if(nextExpiryCheck > eventExpire) {
					nextExpiryCheck = eventExpire;
				}
			}
		}
		
		return false;
	}	
	
	/**
	 * speed is compared with route distances here. Only the first three messages are examined, and
	 * removals shrink the window rather than pulling in a fourth. At most one dialog is shown per
	 * call.
	 */
	public boolean checkAlerts(int speed) {
		int size = Math.min(size(), 3);
		boolean didAlert = false;
		TrafficMessage msg = null;
		int dist = 0;
		TrafficMessage nearMessage = null;
		
		// Only compare three first messages
		for(int i=0;  i<size; i++){
			msg = get(i);
			
			if(msg.distanceTo < speed) {
				messages.removeElementAt(i);
				i--; size--;
			}
			else {
				// With distanceFrom 5000 and a value of 4200, dist is 800, which alerts when
				// alertDistance is 1000.
				dist = msg.distanceFrom - speed;
				if(dist < msg.nearDistance && nearMessage == null) {
					nearMessage = msg;
				}
				if(msg.alertDistance != 0 && dist < msg.alertDistance) {
					
					if(!didAlert) {			
						Lightpilot.sound.play((byte) 55, (byte) 0);
	
						DialogFrame f = new DialogFrame(msg.getTypeText(),
								msg.title,
								Strings.texts[168],
								Strings.texts[157],
								Lightpilot.getIcon(0),
								(short) 91, (short) -1, (short) -1, null);
						f.payload = msg;
	
						// Dialog times out after 10 seconds
						f.setTimeout(10000L);						
						
						int labelWidth = 8;
						int fgColor = Colors.palette[11];
						TextBlock text = new TextBlock(Theme.bodyFont, BaseFrame.getScreenWidth() - 8 - Theme.scrollbarWidth);
						text.addText(Strings.texts[36] + ":", Theme.labelFont, fgColor, 0);
						text.addImage("car_22x22",  labelWidth);
												
						text.addItem(msg);						
						text.addSpace(8);
	
						text.addText(Strings.texts[642] + ":", Theme.labelFont, fgColor, 0);
						text.addParagraph(msg.title, labelWidth);
						
						text.selectable = false;
						f.setContent(text, 0);
	
						Lightpilot.show(f);
						didAlert = true;
					}
					// Only give alert once for each message
					msg.alertDistance = 0;
				}
			}
		}
		
		removeExpired();
		// nearest is replaced on every call and becomes null when nothing is near.
		nearest = nearMessage;
		
		return didAlert;
	}	
	
	/**
	 * Changes whenever receivedTime, flags or nextCheck change. Calling it may also remove
	 * messages.
	 */
	public int hashCode() {
		removeExpired();
		long c = nextCheck;
		if(c == Long.MAX_VALUE) {
			c = 0;
		}
		
		return (int) (receivedTime + flags + c);
	}
	
	public String toString() {
		return TextUtil.format(637, Integer.toString(size()));
	}

	/**
	 * After this, size, get and findById need a new read first.
	 */
	public void clear() {
		messages = null;
		nearest = null;
	}
}
