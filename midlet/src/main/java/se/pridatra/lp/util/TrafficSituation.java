/*
 * Holds a Vector of TrafficMessage objects read for either an area or a route section, with the
 * filter flags they were requested under. read parses a header (for sections: version, validity,
 * event records and an optional summary), then the messages, then drops expired ones. checkAlerts
 * compares a passed-in value against distances in the first three messages, drops those already
 * passed, records the nearest, and shows at most one dialog with a sound code per call. Expiry
 * removal is throttled by nextCheck, and restrictFlags narrows the kept messages without a new
 * request.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.DialogFrame;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;

public class TrafficSituation {
	/* 1 Hour */
	public static long LONG_VALIDITY_MS = 60L * 60L * 1000L;
	/* 2 Minutes */
	public static long SHORT_VALIDITY_MS = 2L * 60L * 1000L;
	/* 1 Minute */
	public static long TICK_MS = 60L * 1000L;

	private Vector messages = null;
	public TrafficMessage nearest = null;
	/**
	 * isValid picks its age limit from these bits, and restrictFlags may only clear bits.
	 */
	private int flags = 0;
	private long receivedTime = 0;

	/* Information used when removing expired messages */
	private long nextCheck = 0;

	public int sectionId = -1;
	public RecordHeader[] events = null;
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

	/**
	 * Area-based: sectionId stays -1, so read skips the section header and distances.
	 */
	public TrafficSituation(BoundingBox area, float weight, int flags) {
		this.area = area;
		this.weight = weight;
		this.flags = flags;
	}

	public TrafficSituation(int sectionId, int flags) {
		this.sectionId = sectionId;
		this.flags = flags;
	}

	public void read(DataInputStream in, StringCodec dataReader) throws IOException {
		boolean isLocalEvents = in.readBoolean();
		// Route distances and the section header are read only for section requests.
		boolean showDistances = sectionId != -1;
		receivedTime = System.currentTimeMillis();

		if(showDistances) {
			version = in.readInt();
			int validityS = in.readShort();
			// A validity of 30 is raised to 60, giving validUntil = receivedTime + 60000.
			if(validityS < 60) { // enforce a minimum validity
				Lightpilot.log("Wrong validity " + validityS);
				validityS = 60;
			}
			validUntil = receivedTime + (validityS * 1000);

			/* Read events */
			short eventCount = in.readShort();
			events = new RecordHeader[eventCount];
			for (int i = 0; i < eventCount; i++) {
				events[i] = new RecordHeader(in);
			}
			
			/* Read traffic situation */
			if(in.readBoolean()) {
				subtitle = dataReader.readByteString(in);
				title = dataReader.readShortString(in);
				category = in.readByte();
				roadName = dataReader.readShortString(in);
				reference = dataReader.readShortString(in);
				delay = in.readInt();
				minSpeed = in.readShort();
				maxSpeed = in.readInt();
				length = in.readInt();
				ServerRequest.bytesTransferred += 15;
			}
			ServerRequest.bytesTransferred += 9;
		}
		else {
			// Area requests get a fixed one-day validity instead.
			validUntil = receivedTime + 86400000L; /* 1 day validity */
		}
		
		short count = in.readShort();
		ServerRequest.bytesTransferred += 3;

		messages = new Vector(count);
		if(count > 0) {
			for (int i = 0; i < count; i++) {
				// receivedTime serves as every message's time base, so expiry seconds count from
				// when this read began.
				messages.addElement(new TrafficMessage(in, receivedTime, isLocalEvents, showDistances));
			}
		}

		// nextCheck starts at 0, so this first call always scans.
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
	 * The current position, on which the map centres, is always included, even with no messages.
	 */
	public BoundingBox getArea() {
		// A preset area from the constructor is returned as is, without the current position.
		if(area != null) {
			return area;
		}

		// Check messages
		BoundingBox a = new BoundingBox();
		int size = size();
		for(int i=0; i<size; i++) {
			a.expandTo(get(i).getCoverage());
		}
		a.includePoint(Lightpilot.locator.position);
		
		return a;
	}
	
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Returns false without change when newFlags adds any bit: flags 6 and new 2 is accepted and
	 * drops messages failing matchesFilter(2); equal flags return true with no scan.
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
			if(!get(i).matchesFilter(newFlags)) {
				messages.removeElementAt(i);
				// Stepping back keeps the element that shifted into slot i from being skipped.
				i--; size--;
			}
		}
		flags = newFlags;
		
		return true;
	}

	public boolean isValid() {
		// Any bit in 0xffed selects the 2-minute limit, so only flags made of values 2 and 16 (or
		// 0) keep the 1-hour limit.
		long limit = ((flags & 0xffed) > 0) ? SHORT_VALIDITY_MS : LONG_VALIDITY_MS;
		long age = System.currentTimeMillis() - receivedTime;
		return (age < limit);
	}
	
	/**
	 * Removes expired messages. Returns true when the check was skipped.
	 */
	private boolean removeExpired() {
		// A validUntil of 0 never expires and does not affect nextCheck.
		long currentTime = System.currentTimeMillis();
		if(currentTime <= nextCheck) { return true; }
		
		
		int size = size();
		long nextExpiryCheck = Long.MAX_VALUE;
		TrafficMessage msg = null;
		long eventExpire = 0;
		for(int i=0; i<size; i++) {
			msg = get(i);
			eventExpire = msg.validUntil;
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
		nextCheck = nextExpiryCheck;
		
		return false;
	}	
	
	/**
	 * Returns true only when a dialog was shown during this call.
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
			
			// Messages whose end lies behind the given value are dropped.
			if(msg.endDistance < speed) {
				messages.removeElementAt(i);
				i--; size--;
			}
			else {
				// With startDistance 5000 and a value of 4200, dist is 800, which alerts when
				// lonOffset (the alert distance) is 1000.
				dist = msg.startDistance - speed;
				// nearest becomes the first of the three within its latOffset.
				if(dist < msg.latOffset && nearMessage == null) {
					nearMessage = msg;
				}
				if(msg.lonOffset != 0 && dist < msg.lonOffset) {
					
					// At most one dialog per call; later qualifying messages still have lonOffset
					// cleared below, so they never alert afterwards.
					if(!didAlert) {			
						Lightpilot.audio.sendCode((byte) 55, (byte) 0);
	
						DialogFrame f = new DialogFrame(msg.getTypeName(),
								msg.title,
								StringTable.strings[168],
								StringTable.strings[157],
								Lightpilot.getView(0),
								(short) 91, (short) -1, (short) -1, null);
						f.payload = msg;
	
						// Dialog times out after 10 seconds
						f.scheduleAt(10000L);						
						
						int labelWidth = 8;
						int fgColor = Colors.palette[11];
						TextBlock text = new TextBlock(ListScreen.scrollMetrics, DialogScreen.defaultWidth() - 8 - ListScreen.scrollBarWidth);
						text.addSegment(StringTable.strings[36] + ":", ListScreen.titleStyle, 0, true);
						text.addImage(NavigationUtils.loadImage("/car_22x22.png"));
												
						text.addMessage(msg);						
						text.addSpacing(8);
	
						text.addSegment(StringTable.strings[642] + ":", ListScreen.titleStyle, 0, true);
						text.addIndent(labelWidth);
						text.layoutText(msg.title);
						
						f.addMessageBox(text, 0);
	
						Lightpilot.showDialog(f);
						didAlert = true;
					}
					// Only give alert once for each message
					msg.lonOffset = 0;
				}
			}
		}
		
		// nearest is replaced each call and becomes null when no message qualifies.
		removeExpired();
		nearest = nearMessage;
		
		return didAlert;
	}	
	
	/**
	 * Runs removeExpired first, so the hash changes when messages expire, are re-read or have
	 * their flags narrowed.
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
		return NavigationUtils.fillFirstArg(StringTable.strings[637], Integer.toString(size()));
	}

	/**
	 * After this, size, get and the other list methods throw NullPointerException until read runs
	 * again.
	 */
	public void clear() {
		messages = null;
		nearest = null;
	}
}
