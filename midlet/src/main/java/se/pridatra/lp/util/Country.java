package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ListItem;

/**
 * Represents a country.
 */
public class Country implements ListItem {

	/**
	 * Country two-letter code.
	 */
	public String code = null;
	
	/**
	 * Zero based index in flags.png.
	 */
	public byte flagIndex = 0;
	
	/**
	 * The country name.
	 */
	public String name = null;
	
	/**
	 * A value indicating if the country is selected.
	 */
	public boolean selected = true;

	/**
	 * A value indicating if the country should be featured. 
	 */
	public boolean featured = false;
	
	/**
	 * A value indicating if the country is bordering.
	 */
	public boolean bordering = false;
	
	/**
	 * Indicates that the country is restricted.
	 */
	public boolean restricted = false;

	/**
	 * Indicates that the country has regions.
	 */
	public boolean hasRegions = false;

	/**
	 * Low rank; 0 if not ranked low.
	 */
	public byte rankLow = 0;

	/**
	 * High rank; 0 if not ranked high.
	 */
	public byte rankHigh = 0;
	
	/**
	 * Aliases for the country for search
	 */
	public String[] aliases = null;

	/**
	 * If this is a sub-country this field points to the main country.
	 * Otherwise it is null.
	 */
	public Country parent = null; 

	/**
	 * All countries in file order.
	 */
	private static Country[] all = null;
	
	/**
	 * List of all countries that should be displayed in the list.
	 */
	public static Country[] listed = null;

	/**
	 * Bits of the flags byte.
	 */
	private static final byte FLAG_FEATURED = 1;	
	private static final byte FLAG_EXCLUDE = 1 << 1;	
	private static final byte FLAG_BORDERING = 1 << 2;	
	private static final byte FLAG_RESTRICTED = 1 << 3;	
	private static final byte FLAG_HASREGIONS = 1 << 4;	
	private static final byte FLAG_PARENT = 1 << 5;		
	private static final byte FLAG_SELECTED = 1 << 6;	
	
	/**
	 * Reads the country definitions from the resource /countries.txt and
	 * then restores the saved selections from the record store.
	 * 
	 * The resource starts with two shorts: the number of countries and the
	 * number of listed countries. Then for each country:
	 *  - code: string
	 *  - flag index: byte
	 *  - name: string
	 *  - 1 byte flags
	 *  - 1 byte ranks
	 *  - alias count: byte
	 *  - aliases: strings
	 * 
	 * Fields in ranks:
	 *  - Bits 0-3: Low rank; 0 = not ranked lower
	 *  - Bits 4-7: High rank; 0 = not ranked higher
	 *  
	 * The regions of a country are stored directly after the country.
	 * 
	 * @param midlet The midlet.
	 * @throws IOException On any IO exception.
	 */
	public static void load(Lightpilot midlet) throws IOException {
	    // The resource is parsed under Lightpilot.lightsLock; the saved selections below are read
	    // after the lock is released.
	    synchronized (Lightpilot.lightsLock) {
			Object a = new Object();
			DataInputStream in = new DataInputStream(
				a.getClass().getResourceAsStream("/countries.txt"));
			StringCodec stringCodec = new StringCodec();
	
			Country top = null;
			int listedIndex = 0;
			
			short count = in.readShort();
			// listedCount must equal the number of entries without FLAG_EXCLUDE. More such entries
			// overrun listed, and fewer leave null slots at its end.
			short listedCount = in.readShort();
			
			all = new Country[count];
			listed = new Country[listedCount];
	
			for (int i = 0; i < count; i++) {
				Country c = new Country();
				all[i] = c;
				
				c.code = stringCodec.readByteString(in);
				c.flagIndex = in.readByte();
				c.name = stringCodec.readByteString(in);
				
				// read returns the flags as an unsigned value 0..255; each field below tests one
				// bit of it.
				int flags2 = in.read();				
				c.selected = (flags2 & FLAG_SELECTED) > 0;
				c.featured = (flags2 & FLAG_FEATURED) > 0;
				c.bordering = (flags2 & FLAG_BORDERING) > 0;
				c.restricted = (flags2 & FLAG_RESTRICTED) > 0;
				c.hasRegions = (flags2 & FLAG_HASREGIONS) > 0;
				
				int ranks = in.read();
				// Example: ranks 0x52 gives rankLow 2 and rankHigh 5.
				c.rankLow = (byte)(ranks & 0xF);
				c.rankHigh = (byte)((ranks & 0xF0) >> 4);				

				int aLen = in.read();
				// With zero aliases the array stays null; getWithAliases relies on that null.
				if (aLen > 0) {
					c.aliases = new String[aLen];
					for (int j = 0; j < aLen; j++) {
						c.aliases[j] = stringCodec.readByteString(in);
					}
				}
				
				// Excluded countries stay in all, so findByCode and the saved selections still
				// cover them, but they are left out of listed.
				if ((flags2 & FLAG_EXCLUDE) == 0)
					listed[listedIndex++] = c;

				// Regions follow their country in file order. An entry with FLAG_PARENT links to
				// the most recent entry without it, and gets null if none came before.
				if ((flags2 & FLAG_PARENT) == 0)
					top = c;
				else
					c.parent = top;
			}
					
			in.close();
		}

		// Read settings
		byte[] buf = Lightpilot.loadRecord(6);
		if (buf != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
			int size = all.length;
			// The record starts with the country count. If it differs from the loaded count, the
			// saved flags are ignored and the resource defaults kept.
			if (in.readInt() == size) {
				for (int i = 0; i < size; i++) {
					all[i].selected = in.readBoolean();
				}
			}
		}
	}

	/**
	 * Saves the selections of all countries.
	 */
	@SuppressWarnings("resource")
	public static void saveSelections() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeInt(all.length);
			for (int i = 0; i < all.length; i++) {
				out.writeBoolean(all[i].selected);
			}
		} catch (Exception e) {
			Lightpilot.logError("saveSelections", e);
		}
		// Record 6 is the one load reads; it is written even when writing the flags failed part
		// way.
		Lightpilot.saveRecord(6, bout.toByteArray(), true);
	}
	
	/**
	 * Gets the selected countries.
	 * @return Vector of selected countries.
	 */
	public static Vector getSelected() {
		Vector ret = new Vector();
		for(int i = 0; i < all.length; i++) {
			Country c = all[i];
			if (c.selected) {
				ret.addElement(c);
			}
		}
		return ret;
	}
	
	/**
	 * Gets all countries that have aliases.
	 * @return Vector of matching countries.
	 */
	public static Vector getWithAliases() {
		Vector ret = new Vector();
		for(int i = 0; i < all.length; i++) {
			Country c = all[i];
			if (c.aliases != null) {
				ret.addElement(c);
			}
		}
		return ret;
	}

	/**
	 * Gets all ranked countries.
	 * @param ranked If true then countries with a high rank are returned.
	 * Otherwise countries with a low rank are returned.
	 * @return Vector of countries.
	 */
	public static Vector getByRank(boolean ranked) {
		Vector ret = new Vector();
		for(int i = 0; i < all.length; i++) {
			Country c = all[i];
			// && binds tighter than ||, so this is (ranked and high rank) or (not ranked and low
			// rank).
			if (ranked && c.rankHigh != 0 || c.rankLow != 0 && !ranked) {
				ret.addElement(c);
			}
		}
		return ret;
	}

	/**
	 * Finds the country that corresponds to the given country code.
	 * 
	 * @param code Two letter country code.
	 * @return Matching country or null if no country found.
	 */
	public static Country findByCode(String code) {
		for(int i = 0; i < all.length; i++) {
			Country c = all[i];
			// First match in file order wins; a null code returns null because equals(null) is
			// false.
			if (c.code.equals(code)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Draws the flag of the country, or of the main country for a region.
	 */
	public void paint(Graphics g, int x, int y, int width) {
		// Regions draw their parent's flag, so a region's own flagIndex is not drawn.
		if (parent == null) {
			NavigationUtils.drawSpriteByName(g, "/flags.png", flagIndex, 15, 0, x, y, width);
		}
		else {
			parent.paint(g, x, y, width);
		}
	}

	/**
	 * Determines if this is a region (true if sub-country)
	 */
	public boolean isExpandable() {
		return parent != null;
	}
	
	public String toString() {
		return name;
	}

	public String getSubtext() {
		return name;
	}

	public boolean isHighlighted() {
		return false;
	}

	/**
	 * Gets a color for the given type.
	 * @param type The type to get color for.
	 * @param subType An optional subtype.
	 * @return Color or -1 if no color specific for the type.
	 */
	public static int getColor(int type, int subType) {
		// Values are 0xRRGGBB colors; type 1 uses subType 0 for one shade and any other subType
		// for the second.
		switch (type) {
			case 1:
				return (subType == 0) ? 0xCCFFCC : 0xFFFFCC;			
			case 2:
			case 3:
				return 0xffffff;
			case 8:
				return 0xF6C500;
		}
		return -1;		
	}
}
