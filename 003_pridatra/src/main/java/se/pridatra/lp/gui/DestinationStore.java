/*
 * Keeps the user's destinations in three in-memory lists (current, recent and archived) and stores
 * all of them together as record 3 through Lightpilot.readRecord and writeRecord. load() fills the
 * lists; add, remove, the recent mutators, sync and assignIds each end by rewriting the whole
 * record with save(). The mode field of a Place doubles as its id: 0 marks a recent entry without
 * an id, and positive ids come from nextId. sync() merges a batch of server items into the current
 * list and returns a summary text, while assignIds() gives ids to new entries and stamps them so
 * getAll() reports them.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIO;

public class DestinationStore {
	private Vector destinations = new Vector();
	private Vector archived = new Vector(); 
	private Vector recent = new Vector();
	/**
	 * Stored flag, set by sync() and cleared by assignIds() and by a failed load.
	 */
	private boolean changed = false;
	/**
	 * Next id to hand out; it only grows and is stored in the record, so ids keep counting up
	 * across restarts.
	 */
	private int nextId = 1;

	public void load() throws IOException {
		byte[] buffer = Lightpilot.readRecord(3);
		// A missing record leaves all three lists empty.
		if (buffer == null) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
			Place dest;
			StringIO stringIO = new StringIO();
			// File header: "DIS" followed by a version digit (at least 5)
			byte[] header = new byte[3];
			in.readFully(header);
			String headerString  = new String(header, "ISO-8859-1");
			// The version is one ASCII digit, so a header of DIS6 gives 6; save() writes 6, load
			// accepts 5 or later and passes the version on to the Place constructor.
			int version = in.read() - '0';
			if (!headerString.equals("DIS") || version < 5) throw new IOException("Wrong header in destinations file");
			// Storage file parameters are: Changed and NextId 
			changed = in.readBoolean();
			nextId = in.readInt();
			// Sort places into lists: Mode 0 means recent, otherwise Active selects archived or current
			short itemCount = in.readShort();
			for (int i = 0; i < itemCount; i++) {
				// Each Place parses its own fields from the shared stream, so items must be read
				// in exactly the order save() wrote them.
				dest = new Place(in, stringIO, 0, version);
				if (dest.mode == 0) {
					recent.addElement(dest);
				} else {
					(dest.active ? archived : destinations).addElement(dest);
				}
			}
		} catch (IOException ex) {
			// On a malformed record only the current list and the changed flag are reset; entries
			// already placed in recent or archived stay.
			destinations = new Vector();
			changed = false;
		}
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public int count() {
		return destinations.size();
	}
	
	public Place get(int index) {
		return (Place)destinations.elementAt(index);
	}
	
	public void add(Place dest) throws IOException {
		// Only an entry with mode 0 is promoted; one that already has an id is ignored and nothing
		// is saved. Example: with nextId 7 the entry gets id 7 and nextId becomes 8.
		if (dest.mode == 0) {
			// Assign destination Id and save
			dest.mode = nextId;
			nextId++;
			dest.updateTimestamp();
			destinations.addElement(dest);
			NavUtils.sortVector(destinations);
			// The same object moves from recent to current, so save() writes it only once.
			recent.removeElement(dest);
			save();
		}
	}
	
	public void remove(int index) throws IOException {
		Place dest = (Place)destinations.elementAt(index);
		destinations.removeElementAt(index);
		// Non-visible entries are dropped for good; visible ones get active set, which makes
		// load() sort them back into archived.
		if (dest.visible) {
			// Visible destinations are kept as archived
			dest.active = true;
			dest.updateTimestamp();
			archived.addElement(dest);
		}
		save();
	}
	
	public int recentCount() {
		return recent.size();
	}
	
	public Place getRecent(int index) {
		return (Place)recent.elementAt(index);
	}
	
	public void addRecent(Place dest) throws IOException {
		// Vector.contains compares with equals, so re-adding a known recent entry does nothing and
		// skips the save.
		if (!recent.contains(dest)) {
			// Never have more than 10 "recents"
			if (recent.size() < 10) {
				recent.insertElementAt(dest, 0);
			} else {
				// At the cap of 10 the last entry, at index 9, is dropped so the new one goes in
				// front and the size stays 10.
				recent.removeElementAt(9);
				recent.insertElementAt(dest, 0);
			}
			save();
		}
	}
	
	public void removeRecent(int index) throws IOException {
		recent.removeElementAt(index);
		save();
	}
	
	/**
	 * Writes version 6 and the total count as a short, then current, recent and archived places;
	 * load() sorts them back by mode and active, not by position.
	 */
	public void save() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// File header: "DIS" followed by version digit 6
		out.write("DIS".getBytes("ISO-8859-1"));
		out.write('6');
		// Storage file parameters are: Changed and NextId 
		out.writeBoolean(changed);
		out.writeInt(nextId);
		// Write current, recent and archived places
		int destinationCount = destinations.size(), recentCount = recent.size(), archivedCount = archived.size();
		out.writeShort(destinationCount + recentCount + archivedCount);
		for (int i = 0; i < destinationCount; i++) {
			((Place)destinations.elementAt(i)).writeTo(out, 0, true);
		}
		for (int i = 0; i < recentCount; i++) {
			((Place)recent.elementAt(i)).writeTo(out, 0, true);
		}
		for (int i = 0; i < archivedCount; i++) {
			((Place)archived.elementAt(i)).writeTo(out, 0, true);
		}
		Lightpilot.writeRecord(3, bytes.toByteArray(), true);
	}
	
	/**
	 * Returns current entries with a nonzero timestamp, then every archived entry; sync() zeroes
	 * all timestamps, so synced entries are left out until add() or assignIds() stamps them.
	 */
	public Vector getAll() {
		Vector places = new Vector();
		int count = destinations.size();
		for (int i = 0; i < count; i++) {
			Place dest = (Place)destinations.elementAt(i);
			if (dest.timestamp != 0) {
				places.addElement(dest); 
			}
		}
		count = archived.size();
		for (int i = 0; i < count; i++) {
			places.addElement((Place)archived.elementAt(i)); 
		}
		return places;
	}
	
	public String sync(int dAdded, int dUpdated, int dRemoved, Place[] newItems) throws IOException {
		archived.removeAllElements();
		// For each item v.mode = Id, v.active is RemoveMe
		int added = 0, updated = 0, removed = 0, index;
		// Matching is by id in mode; a removal for an unknown id is ignored, and an unknown id
		// without removal is appended as given.
		for (Place item: newItems) {
			index = indexOfId(item.mode);
			if (item.active) {
				// Items marked for removal
				if (index != -1) {
					destinations.removeElementAt(index);
					removed++;
				}
			} else if (index != -1) {
				// We have it, so update with new data
				Place dest = get(index);
				dest.setName(item.getName());
				dest.details = item.details;
				dest.position = item.position;
				dest.street = item.street;
				dest.city = item.city;
				dest.phone = item.phone;
				dest.enabled = false;
				updated++;
			} else {
				// New destination
				destinations.addElement(item);
				added++;
			}
		}
		// Clear all item timestamps, mark them visible and save
		for (int i = 0; i < count(); i++) {
			get(i).timestamp = 0;
			get(i).visible = true;
		}
		changed = true;
		NavUtils.sortVector(destinations);
		save();
		// Build the summary text
		StringBuffer sb = new StringBuffer();
		int total = 0;
		sb.append("På portalen");
		sb.append(':');
		// The appendSummary calls nest, so the innermost runs first and lines appear as removed,
		// updated, added. Each call returns true once any line is written, so Inga ändringar is
		// added only when all three counts are 0. Example: dAdded 2 and dRemoved 1 give a 1
		// destination borttagen line, then a 2 destinationer tillagda line.
		if (!appendSummary(sb, dAdded, "destination tillagd", "destinationer tillagda", 
				appendSummary(sb, dUpdated, "destination uppdaterad", "destinationer uppdaterade",
						appendSummary(sb, dRemoved, "destination borttagen", "destinationer borttagna", false)) )) 
		{
			sb.append("\n   ").append("Inga ändringar");
		}
		sb.append("\n\n").append("På telefonen");
		sb.append(':');
		if (!appendSummary(sb, added, "destination tillagd", "destinationer tillagda",
				appendSummary(sb, updated, "destination uppdaterad", "destinationer uppdaterade",
						appendSummary(sb, removed, "destination borttagen", "destinationer borttagna", false)) ))
		{
			sb.append("\n   ").append("Inga ändringar");
		}
		return sb.toString();
	}
	
	/**
	 * Appends one indented count line when value is positive, using the singular text for exactly
	 * 1, and returns true if it wrote a line or outputHeader was already true.
	 */
	private boolean appendSummary(StringBuffer sb, int value, String single, String multiple, boolean outputHeader) {
		if (value > 0) {
			sb.append("\n   ").append(value).append(' ');
			sb.append((value == 1) ? single : multiple);
			outputHeader = true;
		}
		return outputHeader;
	}
	
	/**
	 * Linear search of the current list for the first entry whose mode equals id; -1 when none
	 * matches.
	 */
	private int indexOfId(int id) {
		int count = count();
		for (int i = 0; i < count; i++) {
			if (get(i).mode == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only re-sorts the current list in memory; nothing is written until save() runs.
	 */
	public void saveDestinations() {
		NavUtils.sortVector(destinations);
	}
	
	/**
	 * Entries with a negative mode get the next ids, e.g. two such entries with nextId 7 become 7
	 * and 8. Every entry is then stamped so getAll() includes it, and changed is cleared before
	 * saving.
	 */
	public void assignIds() throws IOException {
		Place dest;
		int count = count();
		for (int i = 0; i < count; i++) {
			dest = (Place)get(i);
			if (dest.mode < 0) {
				dest.mode = nextId;
				nextId++;
			}
			dest.updateTimestamp();
		}
		changed = false;
		save();
	}
}
