package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

/** Trip station */
public class Station implements ListItem2 {
	
	/** Station key */
	public String key = null; 
	
	/** Station type */
	public byte kind = 0;
	
	/** Station label */
	public String label = null;
	
	/** Station starred */
	public boolean starred = false;
	
	/** Station shown on map */
	public boolean showOnMap = false;

	/** Station flagged */
	public boolean flagged = false;
	
	/** Station special */
	public boolean special = false;
	
	/** From station tile index */
	private int fromIndex = -1;

	/** To station tile index */
	private int toIndex = -1;
	
	/** From stop */
	public Tile fromStop = null;

	/** To stop */
	public Tile toStop = null;

	/** Recent history of station */
	public Vector recentSearches = new Vector();
	
	/** Parent station */
	public Station parent = null;
	
	/** True if a from station list exists */
	public static boolean hasFromStops = false;

	/** True if a to station list exists */
	public static boolean hasToStops = false;
	
	/** List of stations */
	private static Station[] allStations = null;
	
	/** Visible stations */
	public static Station[] visibleStations = null;
	
	/** Version of stations data */
	public static int version = 0;
	
	/** Max length of recent history list */
	public static int maxHistory = 11;

	/** Max length of recent queries list */
	public static int maxRecent = 5;
	
	/** Recent queries */
	public static Vector recentQueries = new Vector();
	
	/** Tile data */
	public static byte[] data = null;
	
	/** Load stations from input stream */
	public static void load(DataInputStream in, StringIo io) throws IOException {
		Station s;
		
		// Remember version
		version = in.readInt();
		
		// Load tiles
		data = new byte[in.readInt()];
		in.readFully(data);
		Tile[] tiles = Tile.parseAll(data);
		
		// Process stations
		int nlist = in.readShort();
		int nvisible = in.readShort();
		Station a = null;
		int stationCount = 0;
		Station[] stations = new Station[nlist];
		boolean nfromstops = false;
		boolean ntostops = false;
	
		// Create visible station list
		visibleStations = new Station[nvisible];
		
		for (int i = 0; i < nlist; i++) {
			s = new Station();
			
			// Save station
			stations[i] = s;
			s.key = io.readByteString(in);
			s.label = io.readByteString(in);
			// Flag bits are 1 starred, 2 hidden from the visible list, 4 show on map, 8 flagged,
			// 16 special and 32 child of the preceding top-level station.
			int flags = in.read();
			s.starred = (flags & 1) > 0;
			s.showOnMap = (flags & 4) > 0;
			s.flagged = (flags & 8) > 0;
			s.special = (flags & 16) > 0;
			
			// Read indexes
			s.fromIndex = (int) in.readByte();
			s.toIndex = (int) in.readByte();
			
			// The from index fills toStop and the to index fills fromStop. getStops and the
			// has-stop flags read them that way.
			s.toStop = s.fromIndex == -1 ? null : tiles[s.fromIndex];
			s.fromStop = s.toIndex == -1 ? null : tiles[s.toIndex];
			
			nfromstops = nfromstops || s.fromStop != null;
			ntostops = ntostops || s.toStop != null;
			
			// Read history
			int hasHistory = in.read();
			
			if (hasHistory > 0) {
				Vector history = new Vector(hasHistory);
				
				for (int k = 0; k < hasHistory; k++) {
					history.addElement(io.readByteString(in));
				}
				
				// A fresh Station always has an empty list, so a non-empty stored history always
				// replaces it.
				if (s.recentSearches.size() == 0) {
					s.recentSearches = history;
				}
			}
			
			// Stations without flag 2 are visible
			if ((flags & 2) == 0) {
				// The number of stations without flag 2 must equal nvisible. More overflow the
				// array, and fewer leave null slots at its end.
				visibleStations[stationCount++] = s;
			}
			
			if ((flags & 32) == 0) { 
				// Top level station
				a = s;
			}
			else {
				// Connect to the last top level station
				s.parent = a;
			}
		}

		// Only these statics wait for a complete parse. Version, data and visibleStations are
		// already replaced above if reading fails partway.
		Station.allStations = stations;
		Station.hasFromStops = nfromstops;
		Station.hasToStops = ntostops;
	}
	
	/** Save all stations */
	public static void save(DataOutputStream out) throws IOException {
		Station[] stations = getAll();
		Station last = null;
		int count = 0;
		
		// Save all stations
		out.writeInt(version);
		out.writeInt(data.length);
		out.write(data);
		out.writeShort(stations.length);
		out.writeShort(visibleStations.length);
		
		for (int i = 0; i < stations.length; i++) {
			Station s = stations[i];
			
			StringIo.writeByteString(out, s.key);
			StringIo.writeByteString(out, s.label);
			// Bit 2 comes from isTopLevel(), which is true only for stations absent from
			// visibleStations, so visibility round-trips through load().
			out.writeByte((byte) 
				((s.starred ? 1 : 0) +
				(s.isTopLevel() ? 2 : 0) +
				(s.showOnMap ? 4 : 0) +
				(s.flagged ? 8 : 0) +
				(s.special ? 16 : 0) +
				(s.parent != null ? 32 : 0)));
			
			// Writing -1 as a byte stores 0xFF, which readByte() turns back into -1.
			out.writeByte(s.fromIndex);
			out.writeByte(s.toIndex);
			
			int sz = s.recentSearches.size();
			// One byte holds the history length. addHistory keeps it below maxHistory.
			out.writeByte(sz);
			
			for (int k = 0; k < sz; k++) {
				StringIo.writeByteString(out, (String) s.recentSearches.elementAt(k));
			}
			
			count++;
		}
	}

	/** Return all stations */
	public static Station[] getAll() {
		return allStations;
	}
	
	/** Return station stops */
	public static Vector getStops(boolean from) {
		int i, sz;
		Station s;
		
		// This returns null when nothing is loaded, which differs from an empty list.
		Vector list = null;
		
		if (allStations != null) {
			sz = allStations.length;
			list = new Vector();
			
			for (i = 0; i < sz; i++) {
				s = allStations[i];
				
				if (from && s.toStop != null || s.fromStop != null && !from) {
					list.addElement(s);
				}
			}
		}
		
		return list;
	}
	
	/** Return station having the given key */
	public static Station findByKey(String key) {
		int i, sz;
		Station s;
		
		if (allStations != null && key != null) {
			sz = allStations.length;
			
			for (i = 0; i < sz; i++) {
				s = allStations[i];
				
				if (key.equals(s.key)) {
					return s;
				}
			}
		}
		
		return null;
	}
	
	/** Return station having the given name */
	public static Station findByLabel(String label) {
		int i, sz;
		Station s;
		
		if (allStations != null) {
			sz = allStations.length;
			
			for (i = 0; i < sz; i++) {
				s = allStations[i];
				
				// A null label argument never matches, because equalsIgnoreCase(null) is false.
				if (s.label.equalsIgnoreCase(label)) {
					return s;
				}
			}
		}
		
		return null;
	}
	
	/** Return the required extra space needed for the item */
	public int getExtraWidth() {
		return MenuList.getPreferredHeight(true);
	}

	/** Paint list item */
	public void paintItem(MenuList list, Graphics g, boolean selected, int pw, int ph, int x, int y) {
		list.paintItem(this, g, selected, true, pw, ph, x, y);
	}
	
	/** Plot routing icons */
	public void drawIcon(Graphics g, int x, int y, int smallIconSize) {
	}

	/** Return true if the item has an icon */
	public boolean hasIcon() {
		return this.parent != null;
	}
	
	/** Return the main label */
	public String toString() {
		return label;
	}
	
	/** Return the secondary text */
	public String getSecondaryText() {
		return this.label;
	}

	/** Return the style of the item */
	public int getStyle() {
		return 0;
	}
	
	/** Return the item command */
	public short getCommand() {
		return -1;
	}
	
	/** Return the item type */
	public int getItemType() {
		return 2; 
	}
	
	/** Return the alternate text */
	public String getAltText() {
		return null;
	}
	
	/** Return true if the station is not in the visible station list */
	public boolean isTopLevel() {
		for (int i = 0; i < visibleStations.length; i++) {
			if (visibleStations[i].key.equals(this.key)) {
				return false;
			}
		}
			
		return true;
	}
	
	/** Add query to recent query list */
	public static void addRecentQuery(String query) {
		if ("".equals(query)) {
			return;
		}
		
		String q2;
		int j, sz;
		
		sz = recentQueries.size();
		
		for (j = 0; j < sz; j++) {
			// Matching ignores case, and the length test skips lowercasing most entries. A
			// repeated query moves to the front instead of being duplicated.
			if ((q2 = (String) recentQueries.elementAt(j)).length() == query.length() &&
				(q2.toLowerCase()).equals(query.toLowerCase())) {
				recentQueries.removeElementAt(j);
				sz--;
				break;
			}
		}
		recentQueries.insertElementAt(query, 0);
		// The list holds at most maxRecent entries, and the oldest is dropped.
		if (++sz > maxRecent) {
			recentQueries.removeElementAt(--sz);
		}
	}
	
	/** Add history record */
	public static void addHistory(String stationKey, String query) {
		if ("".equals(stationKey) || "".equals(query)) {
			return;
		}
		
		Station station = Station.findByKey(stationKey);
		
		if (station != null) {
			String q2;
			int j, sz;
			
			sz = station.recentSearches.size();
			
			for (j = 0; j < sz; j++) {
				if ((q2 = (String) station.recentSearches.elementAt(j)).length() == query.length() &&
					(q2.toLowerCase()).equals(query.toLowerCase())) {
					station.recentSearches.removeElementAt(j);
					sz--;
					break;
				}
			}
			station.recentSearches.insertElementAt(query, 0);
			// Because the test is >=, at most maxHistory - 1 searches are kept per station, which
			// is 10 with the default.
			if (++sz >= maxHistory) {
				station.recentSearches.removeElementAt(--sz);
			}
		}
	}
	
	/** Fill in ChoiceBox with visble stations */
	public static void fillList(ChoiceBox listBox) {
		int i;
		
		if (visibleStations != null) {
			// Get selected station to make sure it is in the list
			Station selectedStation = Station.findByKey(Settings.language);
			
			Vector selectedStations;
			// This is the shared recentQueries list itself, so the "en" default added below stays
			// in it.
			Vector keyList = recentQueries;
			
			if (keyList.size() == 0) {
				// English on top
				keyList.addElement("en");
			}
			
			// The size is read after the default is added, so "en" is included.
			int j, sz = recentQueries.size();
			int firstRecent;
			Station a;
			
			// Directly translate keys into list of stations
			selectedStations = new Vector();
			
			for (j = 0; j < sz;  j++) {
				if ((a = Station.findByKey((String) keyList.elementAt(j))) != null) {
					selectedStations.addElement(a);
				}
			}
			// Recent stations come first and all visible stations follow, so a station can appear
			// twice. indexOf then selects its first, recent position.
			j = firstRecent = selectedStations.size();
			
			for (i = 0; i < visibleStations.length; i++) {
				selectedStations.addElement(visibleStations[i]);
			}
			
			i = selectedStations.indexOf(selectedStation);
			listBox.setItemsWithOptions(selectedStations, j, i == -1 ? 0 : i, (short) 26, true, firstRecent);
			listBox.hasMultiple = visibleStations.length > 1;
		}
	}

}
