/*
 * Loads a fixed table of countries from the bundled resource "/countries.txt" into a static array,
 * then overlays the user's saved selection flags from data slot 6, and offers lookups over that
 * array. load must run before any static query, since getSelected, getByZoom, findByCode and
 * findByName iterate the array without a null check. Each record packs its booleans into one flag
 * byte and its zoom range into one nibble pair. Records marked as sub-entries are linked to the
 * latest parent-eligible record and reuse its flag image. saveSelections writes the selections
 * back in the layout load reads.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.ListItem;

public class Country implements ListItem {
	public String code = null;
	public byte flagIndex = 0;
	public String name = null;
	public boolean selected = true;
	public boolean visible = false;
	public boolean capital = false;
	public boolean hasRoutes = false;
	public boolean compact = false;
	public byte minZoom = 0;
	public byte maxZoom = 0;
	public Country parent = null;
	public Image flag = null;
	
	private static Country[] countries = null;
	public static Country[] topCountries = null;

	/**
	 * The header holds two shorts, the total record count and the count of top-level entries. Each
	 * record follows in order as code, flag index, name, flag byte and zoom byte. The resource is
	 * parsed while holding Lightpilot.lock; the saved-selection overlay after it runs outside the
	 * lock.
	 */
	public static void load(Lightpilot application) throws IOException {
		synchronized (Lightpilot.lock) {
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/countries.txt"));
			DataStreams dataStreams = new DataStreams();
			int size = in.readShort();
			int topLevelCount = in.readShort();
			Country topCountry = null;
			int index = 0;
			countries = new Country[size];	
			topCountries = new Country[topLevelCount];
			for (int i = 0; i < size; i++) {
				Country country = new Country();
				countries[i] = country;
				country.code = dataStreams.readByteString(in);
				country.flagIndex = in.readByte();
				country.name = dataStreams.readByteString(in);
				// Flag byte bits: 0x40 selected, 0x01 visible, 0x04 capital, 0x08 hasRoutes, 0x10
				// compact; 0x02 and 0x20 decide placement below.
				int bits = in.read();
				country.selected = (bits & 0x40) > 0;
				country.visible = (bits & 0x01) > 0;
				country.capital = (bits & 0x04) > 0;
				country.hasRoutes = (bits & 0x08) > 0;
				country.compact = (bits & 0x10) > 0;
				int zoomBits = in.read();
				// The low nibble is minZoom and the high nibble is maxZoom, so zoomBits 0x52 gives
				// minZoom 2 and maxZoom 5.
				country.minZoom = (byte) (zoomBits & 0x0F);
				country.maxZoom = (byte) ((zoomBits & 0xF0) >> 4);
				// topCountries has exactly topLevelCount slots, so the resource must hold no more
				// records with 0x02 clear than that count, or the store throws
				// ArrayIndexOutOfBoundsException.
				if ((bits & 0x02) == 0) {
					topCountries[index++] = country; 
				}
				// A record with 0x20 clear becomes the parent for the records after it that have
				// 0x20 set. A set record that comes before any such record keeps a null parent.
				if ((bits & 0x20) == 0) {
					topCountry = country;
				}
				else {
					country.parent = topCountry;
				}
			}
			in.close();
		}
		byte[] data = Lightpilot.loadData(6);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int size = countries.length;
			// Saved selections apply only when the stored count equals the current table size;
			// otherwise the defaults from bit 0x40 stay.
			if (in.readInt() == size) {
				for (int i = 0; i < size; i++) {
					Country country = countries[i];
					country.selected = in.readBoolean();
				}	
			}
		}
	}

	public static void saveSelections() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeInt(countries.length);
			for (int i = 0; i < countries.length; i++) {
				Country c = countries[i];
				dos.writeBoolean(c.selected);
			}
		}
		catch (Exception e) {
			Lightpilot.logError("saveSelections", e);
		}
		// The bytes are saved even when writing failed partway, so a partial list can be stored;
		// load then rejects it unless its leading count still matches.
		Lightpilot.saveData(6, out.toByteArray(), true);
	}
	
	public static Vector getSelected() {
		Vector result = new Vector();
		for (int i = 0; i < countries.length; i++) {
			Country c = countries[i];
			if (c.selected) {
				result.addElement(c);
			}
		}
		return result;
	}

	public static Vector getByZoom(boolean max) {
		Vector result = new Vector();
		for (int i = 0; i < countries.length; i++) {
			Country c = countries[i];
			// Zero means no zoom value: with max true this picks countries with a maxZoom set,
			// otherwise those with a minZoom set.
			if ((max && c.maxZoom != 0) || (! max && c.minZoom != 0)) {
				result.addElement(c);
			}
		}
		return result;
	}

	public static Country findByCode(String code) {
		for (int i = 0; i < countries.length; i++) {
			Country c = countries[i];
			if (c.code.equals(code)) {
				return c;
			}
		}
		return null;
	}

	public static Country findByName(String name) {
		for (int i = 0; i < countries.length; i++) {
			Country c = countries[i];
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * A sub-entry returns its parent's flag. A top-level entry crops a 15x10 tile at x = flagIndex
	 * * 15 from flags.png (index 3 gives x 45) and caches it in flag.
	 */
	public Image getFlag() {
		if (parent == null) {
			if (flag == null) {
				flag = Utils.cropImage(Utils.getImageData("/flags.png"), flagIndex * 15, 0, 15, 10, 2);
			}
			return flag;
		}
		else {
			return parent.getFlag();
		}
	}

	public boolean hasParent() {
		return (parent != null);
	}
	
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public boolean isSelectable() {
		return false;
	}
}
