/*
 * Keeps a static table of countries that load reads from a stream holding a version, a raw symbol
 * blob, the total and visible counts, and one record per country; save writes the same layout back
 * from the current table. Each record carries a flag byte, two icon indices into the parsed
 * symbols and an alias list. A record without the child bit becomes the parent of the child
 * records that follow it. Lookups scan the table linearly. recentLanguages and each country's
 * aliases are kept as capped, most-recent-first lists, and populate fills a ChoiceBox from recent
 * languages followed by visible countries.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Item;

public class Country implements Item {

	public String code = null;
	public byte flagIndex = 0;
	public String name = null;
	public boolean primary = false;
	public boolean hidden = false;
	public boolean featured = false; 
	public boolean surnameFirst = false; 
	private int leftIndex = -1; 
	private int rightIndex = -1;
	public MapSymbol icon = null;	
	public MapSymbol altIcon = null;
	public Vector aliases = new Vector();
	public Country parent = null;
	public static boolean hasIcons = false;
	public static boolean hasAltIcons = false;
	private static Country[] countries = null;
	public static Country[] visibleCountries = null;
	public static int version = 0;
	public static int maxAliases = 11;
	public static int maxRecentLanguages = 5;
	public static Vector recentLanguages = new Vector();
	public static byte[] data = null;
	
	public static void load(DataInputStream dis, DataReader dr) throws IOException {
		
		int versionTmp = dis.readInt();

		int dataLength = dis.readInt();
		if (dataLength < 0) {
			throw new IOException("Invalid symbol data length " + dataLength);
		}
		byte[] dataTmp = new byte[dataLength];
		dis.readFully(dataTmp);

		// The raw bytes are kept in data so save can write them back; the parsed symbols are used
		// only to resolve icon indices during this load.
		MapSymbol[] symbols = MapSymbol.parseAll(dataTmp);
		
		short numc = dis.readShort();
		short vnumc = dis.readShort();
		if (numc < 0 || vnumc < 0) {
			throw new IOException("Invalid country count");
		}

		int vi = 0;
		Country[] countriesTmp = new Country[numc];
		
		Country primaryCounty = null;
		boolean hasIcons = false;
		boolean hasAltIcons = false;
		Country[] visibleTmp = new Country[vnumc];
		for (int i = 0; i < numc; i++) {
			Country country = new Country();
			countriesTmp[i] = country;
			country.code = dr.readString(dis);
			country.name = dr.readString(dis);
			// Flag bits: 1 primary, 2 left out of visibleCountries, 4 hidden, 8 featured, 16
			// surnameFirst, 32 child of the nearest preceding non-child record.
			int flags = (int) dis.read();
			country.primary = (flags & 1) > 0;
			country.hidden = (flags & 4) > 0;
			country.featured = (flags & 8) > 0;
			country.surnameFirst = (flags & 16) > 0;
			// Indices are signed bytes, and -1 means no icon. leftIndex resolves to altIcon and
			// rightIndex to icon, and both indices are kept so save can write them back unchanged.
			country.leftIndex = dis.readByte();
			country.rightIndex = dis.readByte();
			country.altIcon = symbolAt(symbols, country.leftIndex);
			country.icon = symbolAt(symbols, country.rightIndex);
			
			hasIcons |= country.icon != null;
			hasAltIcons |= country.altIcon != null;
			
			// Populate aliases list
			int numa = dis.read();
			if (numa > 0) {
				Vector tmpaliases = new Vector(numa);
				for (int ai = 0; ai < numa; ai++) {
					tmpaliases.addElement(dr.readString(dis));
				}
				// NOTE! if we already have aliases, don't overwrite them
				if (country.aliases.size() == 0) {
					country.aliases = tmpaliases;
				}
			}
			
			// We populate the array "visibleCountries"
			if ((flags & 2) == 0) {
				// More visible records than the declared vnumc abort the load before any static
				// state changes.
				if (vi >= visibleTmp.length) {
					throw new IOException("Too many visible countries");
				}
				visibleTmp[vi++] = country;
			}
			if ((flags & 32) == 0) {
				// A child record that appears before any non-child record gets a null parent.
				primaryCounty = country;
			} else {
				country.parent = primaryCounty;
			}
		}

		// The static table is replaced only after every record has been read.
		version = versionTmp;
		data = dataTmp;
		visibleCountries = visibleTmp;
		countries = countriesTmp;
		
		Country.hasIcons = hasIcons;
		Country.hasAltIcons = hasAltIcons;
	}

	/**
	 * Any index other than -1 that falls outside the symbol array throws, which aborts load and
	 * leaves the previous table in place.
	 */
	private static MapSymbol symbolAt(MapSymbol[] symbols, int index) throws IOException {
		if (index == -1) {
			return null;
		}
		if (symbols == null || index < 0 || index >= symbols.length) {
			throw new IOException("Invalid symbol index " + index);
		}
		return symbols[index];
	}

	public static void save(DataOutputStream dos) throws IOException {
		Country[] countries = Country.getCountries();

		dos.writeInt(version);

		// Requires a prior load, which fills data, countries and visibleCountries.
		dos.writeInt(data.length);
		dos.write(data);

		// Save real num of countries; this includes hidden countries often
		dos.writeShort(countries.length);
		// Save num of visible countries
		dos.writeShort(visibleCountries.length);

		Country primaryCountry = null;
		int vi = 0;
		for (int i = 0; i < countries.length; i++) {
			Country country = countries[i];
			
			// Saves: Code; name; Flags(primary/hidden/featured/surnameFirst/hasParent);
			//		  icon indices; aliases(and count)
			byte flags = (byte)((country.primary ? 1 : 0)
				+ (country.isHidden() ? 2 : 0)
				+ (country.hidden ? 4 : 0) // hidden by purpose
				+ (country.featured ? 8 : 0)
				+ (country.surnameFirst ? 16 : 0)
				+ (country.parent != null ? 32 : 0));

			// Bit 2 is recomputed from isHidden rather than stored, so it reflects
			// visibleCountries at save time and a later load rebuilds the same visible list.
			DataReader.writeString(dos, country.code);
			DataReader.writeString(dos, country.name);
			dos.writeByte(flags);
			dos.writeByte(country.leftIndex);
			dos.writeByte(country.rightIndex);
			
			int numa = country.aliases.size();
			dos.writeByte(numa);
			
			for (int ai = 0; ai < numa; ai++) {
				DataReader.writeString(dos, (String) country.aliases.elementAt(ai));
			}

			vi++;
		}
	}
	
	public static Vector countriesWithIcons(boolean alt) {
		// Returns null when no table is loaded; otherwise returns a possibly empty vector of the
		// countries that have the requested icon.
		Vector v = null;
		if (countries != null) {
			v = new Vector();
			for (int i = 0; i < countries.length; i++) {
				Country c = countries[i];
				if ((alt && c.altIcon != null) || (c.icon != null && !alt)) {
					v.addElement(c);
				}
			}
		}
		return v;
	}

	public static Country findByCode(String code) {
		if (countries != null && code != null) {
			for (int i = 0; i < countries.length; i++) {
				Country country = countries[i];
				if (code.equals(country.code)) return country;
			}
		}
		return null;
	}

	public static Country findByName(String name) {
		if (countries != null) {
			for (int i = 0; i < countries.length; i++) {
				Country country = countries[i];
				// The match ignores case, and a null name matches nothing.
				if (country.name.equalsIgnoreCase(name)) return country;
			}
		}
		return null;
	}

	public void drawFlag(Graphics g, int x, int y, int stripHeight) {
		// Child countries draw their parent's flag, recursing up the parent chain.
		if (parent == null) {
			MapUtil.drawNamedImage(g, "/flags.png", flagIndex, 15, 0, x, y, stripHeight);
		} else {
			parent.drawFlag(g, x, y, stripHeight);
		}
	}
	
	public boolean hasParent() {
		return parent != null;
	}
	
	// --- methods for Item interface ---
	
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}

	public String getHint() {
		return null;
	}

	public int getIconIndex() {
		return 0;
	}

	public short getSortKey() {
		return -1;
	}

	public int getItemType() {
		return 2;
	}
	public static Country[] getCountries() {
		return Country.countries;
	}
	
	public boolean isHidden() {
		// Compares by code, so a country counts as visible if any entry in visibleCountries has
		// the same code.
		for (int i = 0; i < visibleCountries.length; i++) {
			Country c = visibleCountries[i];
			if (c.code.equals(code)) {
				return false;
			}
		}
		return true;
	}

	public static void addRecentLanguage(String langCode) {
		if ("".equals(langCode)) {
			return;
		}
		int currentSize = recentLanguages.size();
		
		// Matching ignores case, and an existing entry is moved to the front instead of being
		// duplicated. With five entries, re-adding one keeps five, while a new code makes six and
		// the last one is dropped.
		for (int i = 0; i < currentSize; i++) {
			String c = (String) recentLanguages.elementAt(i);
			if (c.length() == langCode.length() && c.toLowerCase().equals(langCode.toLowerCase())) {
				recentLanguages.removeElementAt(i);
				currentSize--;
				break;
			}
		}
		// Add to first position
		recentLanguages.insertElementAt(langCode, 0);
		currentSize++;
		// Remove all above top max size
		if (currentSize > maxRecentLanguages) {
			recentLanguages.removeElementAt(--currentSize);
		}
	}

	public static void addAlias(String countryCode, String aliasName) {
		if ("".equals(countryCode) || "".equals(aliasName)) {
			return;
		}
		Country country = findByCode(countryCode);
		if (country == null) {
			return;
		}
		
		int currentSize = country.aliases.size();
		for (int i = 0; i < currentSize; i++) {
			String c = (String) country.aliases.elementAt(i);
			if (c.length() == aliasName.length() && c.toLowerCase().equals(aliasName.toLowerCase())) {
				country.aliases.removeElementAt(i);
				currentSize--;
				break;
			}
		}
		
		// Add to first position
		country.aliases.insertElementAt(aliasName, 0);
		// Trims once the count reaches maxAliases, so a list that started at 10 or fewer holds at
		// most 10 after an addition. A longer loaded list loses only one entry per call.
		currentSize++;
		// Remove all above top max size
		if (currentSize >= maxAliases) {
			country.aliases.removeElementAt(--currentSize);
		}
	
	}

	public static void populate(ChoiceBox box) {
		Country currentLang = Country.findByCode(Settings.languageCode);
		Country currentCountry = null;
		
		// Seeding "en" writes into the shared static list, so it stays there for later calls.
		Vector recents = Country.recentLanguages;
		
		if (recents.size() == 0) {
			recents.addElement("en");
		}
		
		int start = recents.size();
		Vector v = new Vector();
	
		for (int i = 0; i < start; i++) {
			currentCountry = findByCode((String) recents.elementAt(i));
			if (currentCountry != null) {
				v.addElement(currentCountry);
			}
		}
		// div counts only the recent codes that resolved to a country, and it marks where the
		// visible countries start in v.
		int div = v.size();
		
		int current = 0;
		for (int i = 0; i < visibleCountries.length; i++) {
			v.addElement(visibleCountries[i]);
		}
			
		// indexOf returns the first occurrence, so a current language that is also among the
		// recents is selected in the recent section. If it is absent, the first item is selected.
		current = v.indexOf(currentLang);
		if (current == -1) {
			current = 0;
		}
		box.setItemsFull(v, div, current, (short) 26, true, div);
		
		box.multiSelect = visibleCountries.length > 1;
	}
}
