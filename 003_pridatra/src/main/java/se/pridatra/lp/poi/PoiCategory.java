/*
 * Loads the point-of-interest category list from optional custom category bytes followed by the
 * bundled "/poicategories.txt" resource, and keeps the results in static tables that load rebuilds
 * while holding LOCK. Each private constructor call reads one category record and registers itself
 * in those tables, and a subcategory attaches to the most recent top-level category. A checksum
 * built from read position and id identifies the category set, so saved selection flags are
 * applied only when the stored checksum still matches. Display and search names are split lazily
 * out of parenthesized parts of the raw name.
 */
package se.pridatra.lp.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Ordered;
import se.pridatra.lp.util.StringIO;
import se.pridatra.lp.widget.ListItem;

public class PoiCategory implements ListItem, Ordered {

	/**
	 * Monitor held by load and the two list getters while the static tables are replaced.
	 */
	private static Object LOCK = new Object();

	/**
	 * Sum of index*id over every category in read order, e.g. ids 7 and 3 read at indices 1 and 2
	 * give 1*7+2*3=13.
	 */
	private static int selectionChecksum = 0;
	/**
	 * Every category read, keyed by Integer id.
	 */
	private static Hashtable byId = null;
	/**
	 * Embedded icon images keyed by their negative icon index.
	 */
	private static Hashtable icons = new Hashtable();
	/**
	 * Categories without flag 0x10, in read order unless sorted; saved selections map onto this
	 * order by position.
	 */
	private static Vector categories = null;
	private static Vector featured = null;

	public int id = 0;
	private int iconIndex = 0;
	private String name = null;
	private String searchName = null;
	public PoiCategory parent = null;
	public boolean shown = true;
	public boolean selected = true;
	public byte level = 4;

	public static Vector getCategories() {
		synchronized (LOCK) {
			return categories;
		}
	}

	public static Vector getFeatured() {
		synchronized (LOCK) {
			return featured;
		}
	}

	/**
	 * Returns true when the rebuilt checksum differs from the one before the call, meaning the
	 * category set changed.
	 */
	public static boolean load(byte[] customCategories, boolean addToList) {
		synchronized (LOCK) {
			int oldChecksum = selectionChecksum;
			try {
				StringIO io = new StringIO();
				// The index runs on across both sources, so the number of custom records shifts
				// every default category's checksum term.
				int index = 1;
				PoiCategory last = null;
				boolean sorted = false;
				byId = new Hashtable();
				categories = new Vector();
				featured = new Vector();
				selectionChecksum = 0;
				// first the extra categories
				if (customCategories != null) {
					try {
						DataInputStream datum = new DataInputStream(
								new ByteArrayInputStream(customCategories));
						int count = datum.readShort();
						for (int i = 0; i < count; i++) {
							PoiCategory cat = new PoiCategory(datum, io, index++, null);
							if (cat.parent == null) {
								last = cat;
							}
							// Set only when at least one custom record was read; otherwise the
							// resource order is kept unsorted.
							sorted = true;
						}
						// Reached only after every custom record parsed, so record 9 is written
						// with complete data.
						if(addToList) {
							Lightpilot.writeRecord(9, customCategories, true);
						}
					} catch (Exception err) {
						Lightpilot.logError("extraCategories", err);
					}
				}
				// then read default cats
				synchronized (Lightpilot.tickLock) {
					DataInputStream datum = new DataInputStream(
							new Object().getClass().getResourceAsStream(
									"/poicategories.txt"));
					int count = datum.readShort();
					// The two shorts after the count are read and discarded.
					datum.readShort();
					datum.readShort();
					for (int i = 0; i < count; i++) {
						PoiCategory cat = new PoiCategory(datum, io, index++, last);
						if (cat.parent == null) {
							last = cat;
						}
					}
					datum.close();
				}
				if (sorted) {
					NavUtils.sortVector(categories);
					NavUtils.sortVector(featured);
				}
				// load selections
				byte selections[] = Lightpilot.readRecord(5);
				if (selections != null) {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(selections));
					// On a mismatch each category keeps the selected default from its own flags
					// (bit 0x08).
					if (in.readInt() == selectionChecksum) {
						int length = categories.size();
						for (int i = 0; i < length; i++) {
							((PoiCategory) categories.elementAt(i)).selected = in
									.readBoolean();
						}
					}
					in.close();
				}
			} catch (Exception err) {
				Lightpilot.logError("POI1", err);
			}
			return oldChecksum != selectionChecksum;
		}
	}

	/**
	 * Writes the checksum then one boolean per entry of categories, the layout load reads back;
	 * the record is written even if a write throws.
	 */
	public static void save() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		try {
			o.writeInt(selectionChecksum);
			for (int i = 0; i < categories.size(); i++) {
				o.writeBoolean(((PoiCategory) categories.elementAt(i)).selected);
			}
		} catch (Exception err) {
			Lightpilot.logError("saveSelections", err);
		}
		Lightpilot.writeRecord(5, out.toByteArray(), true);
	}

	public static PoiCategory getById(int id) {
		// Returns null for an unknown id; load must have run first.
		return (PoiCategory) byId.get(new Integer(id));
	}

	public static Vector getSelected() {
		Vector selected = new Vector();
		int length = categories.size();
		for (int i = 0; i < length; i++) {
			PoiCategory cat = (PoiCategory) categories.elementAt(i);
			if (cat.selected) {
				selected.addElement(cat);
			}
		}
		return selected;
	}

	public static void drawIcon(Graphics g, int x, int y, int anchor) {
		drawIconRegion(g, 16, x, y, anchor);
	}

	private static void drawIconRegion(Graphics g, int region, int x, int y,
			int anchor) {
		// Region n is the 16x16 tile starting at x = n*16 of the icon strip, e.g. region 3 covers
		// pixels 48 to 63.
		g.drawRegion(NavUtils.loadImage("/poiIcons.png"), region * 16, 0, 16,
				16, 0, x, y, anchor);
	}

	/**
	 * Flag bits: 0x80 child of last, 0x40 shown, 0x20 featured, 0x10 left out of categories, 0x08
	 * selected, 0x07 level 0 to 7.
	 */
	private PoiCategory(DataInputStream datum, StringIO io, int index,
			PoiCategory last) throws IOException {
		id = datum.readShort();
		short flags = datum.readShort();
		parent = (flags & 0x80) > 0 ? last : null;
		shown = (flags & 0x40) > 0;
		selected = (flags & 0x08) > 0;
		level = (byte) (flags & 0x07);
		iconIndex = datum.readByte();
		//if iconIndex negative, the icon image is embedded in the stream
		if(iconIndex < 0){
			short iconLen = datum.readShort();
			if(iconLen > 0){
				byte[] data = new byte[iconLen];
				int l = 0;
				// read may return fewer bytes than asked, so it loops until the whole icon is in.
				while (l < iconLen) {
					l += datum.read(data, l, iconLen - l);
				}
				Image iconImage = Image.createImage(data, 0, iconLen);
				Integer iconKey = new Integer(iconIndex);
				icons.put(iconKey, iconImage);
			}
		}
		name = io.readByteString(datum);
		selectionChecksum += index * id;
		if ((flags & 0x10) == 0) {
			categories.addElement(this);
		}
		if ((flags & 0x20) > 0) {
			featured.addElement(this);
		}
		byId.put(new Integer(id), this);
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		if(iconIndex >= 0){
			drawIconRegion(g, iconIndex, x, y, anchor);
		} else {
			g.drawImage((Image) icons.get(new Integer(iconIndex)), x, y, anchor);
		}
	}

	public boolean hasParent() {
		return parent != null;
	}

	/**
	 * Example: "Bank (ATM/cash)" gives display "Bank ATM" and search "Bank cash"; "Fuel (petrol)"
	 * gives display "Fuel " and search "Fuel petrol". Overwriting name is why searchName, not
	 * name, marks it done.
	 */
	private void buildNames() {
		int length = name.length();
		StringBuffer display = new StringBuffer(length);
		StringBuffer search = new StringBuffer(length);
		int start;
		int end = 0;
		while ((start = name.indexOf('(', end)) != -1) {
			int mid = name.indexOf('/', start);
			int close = name.indexOf(')', start);
			String str = name.substring(end, start);
			display.append(str);
			search.append(str);
			if (mid != -1 && mid < close) {
				display.append(name.substring(start + 1, mid));
				search.append(name.substring(mid + 1, close));
			} else {
				search.append(name.substring(start + 1, close));
			}
			end = close + 1;
		}
		// No parentheses: both names are the raw name.
		if (end == 0) {
			searchName = name;
		} else {
			if (end != length) {
				String str = name.substring(end);
				display.append(str);
				search.append(str);
			}
			name = display.toString();
			searchName = search.toString();
		}
	}

	public String getName() {
		if (searchName == null) {
			buildNames();
		}
		return name;
	}

	public String getSearchName() {
		if (searchName == null) {
			buildNames();
		}
		return searchName;
	}

	public String toString() {
		return getSearchName();
	}

	public String getSubtitle() {
		return "";
	}

	public boolean isExpandable() {
		return false;
	}

	/**
	 * Keys are parent name plus own name, e.g. "Food" vs "FoodPizza", so a child sorts after its
	 * parent. It reads the name field directly, which holds the raw form until buildNames has run.
	 */
	public int compare(Object other) {
		String a = new StringBuffer().append(parent == null ? "" : parent.name)
				.append(name).toString();
		PoiCategory p = ((PoiCategory) other);
		String b = new StringBuffer().append(
				p.parent == null ? "" : p.parent.name).append(p.name)
				.toString();
		return a.compareTo(b);
	}
}
