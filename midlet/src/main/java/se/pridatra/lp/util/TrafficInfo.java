/*
 * A group of TrafficMessages for either an area request or a trip group request, filled by read.
 * read decodes an optional group header (source ID, validity, record headers, metadata) and then
 * the messages, and ends by pruning expired ones. checkWarnings walks the first messages against a
 * route distance: it drops passed ones, sets currentMessage and shows at most one warning dialog
 * per call. nextCheck holds the earliest pending expiry so that pruneExpired rescans only after
 * it, and updateFlags can narrow the type filter in place.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;

/** Holds a group of traffic information messages. */
public class TrafficInfo {
	private Vector messages = null;
	public TrafficMessage currentMessage = null;
	/**
	 * Filtering flags specifying which type of messages the group contains
	 */
	private int flags = 0;
	/** Time this group was received. */
	private long receivedAt = 0;
	/** Time before which no expiry check is made. */
	private long nextCheck = 0;
	/** The lookup ID of the referenced group. */
	public int groupId = -1;
	/** Records read with the group. */
	public RecordHeader[] entries = null;
	/** Server ID of this group. */
	public int sourceId = -1;

	/** Time until which the content is valid. */
	public long validUntil = 0;
	/** Bounding box for this traffic group. */
	private BoundingBox area = null;
	/** Radius attribute for this traffic group. */
	public float radius = 0.0f;
	public static long ONE_HOUR = 1000 * 3600;
	public static long TWO_MINUTES = 1000 * 120;
	public static long ONE_MINUTE = 1000 * 60;
	public String origin = null;
	public String destination = null;
	public byte direction = 0;
	public String roadRef = null;
	public String routeRef = null;
	public int lengthKm = 0;
	public int speedLimit = 0;
	public int delay = 0;
	public int severity = 0;

	/** Construct a group for an area request. */
	public TrafficInfo(final BoundingBox area, final float radius, final int flags) {
		this.area = area;
		this.radius = radius;
		this.flags = flags;
	}

	/** Construct a group for a trip request. */
	public TrafficInfo(final int groupId, final int flags) {
		this.groupId = groupId;
		this.flags = flags;
	}

	public void read(DataInputStream dis, StringIo reg) throws IOException {
		final boolean inTrip = dis.readBoolean();
		// The constructor used decides the layout: a group ID other than -1 means the stream
		// carries the group header.
		final boolean hasGroup = groupId != -1;
		receivedAt = System.currentTimeMillis();
		if (hasGroup) {
			sourceId = dis.readInt();
			int validSecs = dis.readShort();
			// Don't ever downgrade to less than one minute
			if (validSecs < 60) {
				Lightpilot.log("Wrong validity " + validSecs);
				validSecs = 60;
			}
			validUntil = receivedAt + (validSecs * 1000);
			int count = dis.readShort();
			if (count < 0) {
				throw new IOException("Invalid count " + count);
			}
			entries = new RecordHeader[count];
			for (int i = 0; i < count; i++) {
				entries[i] = new RecordHeader(dis);
			}
			boolean hasMetaData = dis.readBoolean();
			if (hasMetaData) {
				origin = reg.readByteString(dis);
				destination = reg.readString(dis);
				direction = dis.readByte();
				roadRef = reg.readString(dis);
				routeRef = reg.readString(dis);
				lengthKm = dis.readInt();
				speedLimit = dis.readShort();
				delay = dis.readInt();
				severity = dis.readInt();
				ServerRequest.bytesTransferred += 15;
			}
			ServerRequest.bytesTransferred += 9;
		} else {
			// Area searches stay valid for one day.
			validUntil = receivedAt + 86400000L;
		}

		// A message count follows in both layouts; a negative count rejects the stream.
		int count = dis.readShort();
		if (count < 0) {
			throw new IOException("Invalid count " + count);
		}
		ServerRequest.bytesTransferred += 3;
		messages = new Vector(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				TrafficMessage tm = new TrafficMessage(dis, receivedAt,
						inTrip, hasGroup);
				messages.addElement(tm);
			}
		}
		pruneExpired();
	}

	public int size() {
		return messages.size();
	}

	public TrafficMessage get(final int idx) {
		return (TrafficMessage) messages.elementAt(idx);
	}

	/**
	 * Linear search; the first message with that ID wins, or null.
	 */
	public TrafficMessage findById(final int messageId) {
		for (int i = 0, len = messages.size(); i < len; i++) {
			TrafficMessage msg = get(i);
			if (msg.messageId == messageId)
				return msg;
		}
		return null;
	}

	/**
	 * Area requests return their stored box; trip groups get a new box over each message's
	 * coverage plus the current position on every call.
	 */
	public BoundingBox getArea() {
		if (area != null)
			return area;
		BoundingBox box = new BoundingBox();
		for (int i = 0, len = size(); i < len; i++) {
			TrafficMessage tm = get(i);
			box.expandTo(tm.getCoverage());
		}
		box.includePoint(Lightpilot.locator.position);
		return box;
	}

	public int getFlags() {
		return flags;
	}

	public boolean updateFlags(final int updatedFlags) {
		if (flags == updatedFlags) {
			return true;
		}
		// Example: flags 0b110 updated to 0b100 adds no bits and drops messages outside the
		// filter; updated to 0b1100 adds bit 3, returns false and changes nothing.
		final int addedFlags = (updatedFlags & ~flags);
		if (addedFlags > 0) {
			return false;
		}
		for (int i = 0, len = size(); i < len; i++) {
			TrafficMessage tm = get(i);
			if (!tm.matchesFilter(updatedFlags)) {
				messages.removeElementAt(i);
				i--;
				len--;
			}
		}
		flags = updatedFlags;
		return true;
	}

	/** Checks if this group's content is still fresh. */
	public boolean isValid() {
		// The mask clears bits 1 and 4: flags 0x12 give one hour, while 0x08 gives two minutes.
		final long maxDelay = (flags & 0xffed) > 0 ? TWO_MINUTES : ONE_HOUR;
		return (System.currentTimeMillis() - receivedAt) < maxDelay;
	}

	/** Removes expired messages; returns true if no check was due. */
	private boolean pruneExpired() {
		final long now = System.currentTimeMillis();
		// Messages with validUntil 0 never expire; nextCheck becomes the earliest remaining
		// expiry, or Long.MAX_VALUE when none remains, which stops further scans.
		if (now > nextCheck) {
			long earliest = Long.MAX_VALUE;
			for (int i = 0, len = size(); i < len; i++) {
				TrafficMessage tm = get(i);
				if (tm.validUntil == 0)
					continue;
				if (tm.validUntil <= now) {
					messages.removeElementAt(i);
					i--;
					len--;
				} else if (earliest > tm.validUntil) {
					earliest = tm.validUntil;
				}
			}
			nextCheck = earliest;
			return false;
		}
		return true;
	}

	/**
	 * Checks with warning is to be generated for the given distance.
	 * 
	 * @return True if warning dialog is shown.
	 */
	public boolean checkWarnings(final int distance) {
		boolean show = false;
		// Removal shrinks length as well as i, so the window covers the first three messages as
		// they stood on entry.
		int length = Math.min(size(), 3);
		TrafficMessage next = null;
		for (int i = 0; i < length; i++) {
			TrafficMessage tm = get(i);
			// A message whose end lies before the distance has been passed and is removed.
			if (tm.endDistance < distance) {
				messages.removeElementAt(i);
				i--;
				length--;
			} else {
				int dist = tm.startDistance - distance;
				// The first message within latOffset of its start becomes currentMessage; with no
				// such message, currentMessage is set to null.
				if (dist < tm.latOffset) {
					if (next == null) {
						next = tm;
					}
				}
				// Only the first message inside its lonOffset opens a dialog; lonOffset is cleared
				// for every message that reaches it, so each one warns at most once.
				if (tm.lonOffset != 0 && dist < tm.lonOffset) {
					if (!show) {
						Lightpilot.audio.sendCode((byte) 55, (byte) 0);
						final ConfirmDialog warn = new ConfirmDialog(
								tm.getTypeName(), tm.title,
								StringTable.strings[160], StringTable.strings[149],
								Lightpilot.getView(0), (short) 91,
								(short) -1, (short) -1, null);
						warn.payload = tm;
						show = true;
						warn.scheduleAt(10000L);
						TextBlock il = new TextBlock(ListScreen.scrollMetrics, DialogScreen
								.defaultWidth()
								- 8
								- ListScreen.scrollBarWidth);
						final int color = Colors.palette[11];
						final int indent = 8;
						il.addSegment(StringTable.strings[34] + ":",
								ListScreen.titleStyle, 0, true);
						il.addImage(NavigationUtils.loadImage("/car_22x22.png"));
						il.addMessage(tm);
						il.addSpacing(8);

						il.addSegment(StringTable.strings[611] + ":",
								ListScreen.titleStyle, 0, true);
						il.addIndent(indent);
						il.layoutText(tm.title);
						warn.addMessageBox(il, 0);

						Lightpilot.showDialog(warn);
					}
					tm.lonOffset = 0;
				}
			}
		}
		// Pruning runs after the scan, so expired messages can still be picked as current in the
		// same call.
		pruneExpired();
		currentMessage = next;
		return show;
	}

	public int hashCode() {
		pruneExpired();
		// pruneExpired runs first so that nextCheck is current; Long.MAX_VALUE counts as 0.
		return (int) (receivedAt
				+ flags
				+ ((nextCheck == Long.MAX_VALUE) ? 0L : nextCheck));
	}

	public String toString() {
		return MapUtil.formatLocalized(607, Integer.toString(size()));
	}

	/**
	 * Messages become null, so read must run again before size, get or checkWarnings are used.
	 */
	public void clear() {
		messages = null;
		currentMessage = null;
	}
}
