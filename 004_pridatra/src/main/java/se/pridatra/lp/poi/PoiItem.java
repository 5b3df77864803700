/*
 * Reads one POI entry from a data stream into the position, title and address fields it inherits
 * from Constants. The field order is title, info, category, override category, the optional
 * extended block, latitude and longitude, and then the optional sort key and kind. Category 1000
 * entries get their dash-separated info string formatted into the description. Items sort by the
 * superclass order or by distance, depending on the owning list's sort mode.
 */
package se.pridatra.lp.poi;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.DataStreams;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.SearchCriteria;
import se.pridatra.lp.util.Utils;

/**
 * En position med namn och en del extra information.
 * @see se.pridatra.lp.util.Constants
 */
public class PoiItem extends Constants {

	/**
	 * Values for kind, which is read only from detailed records; other items stay TYPE_NORMAL.
	 */
	public static byte 
		TYPE_NORMAL = 0,
		TYPE_ALERT = 1,
		TYPE_SPEED = 2
	;
	private String extraInfo = null;
	private PoiList owner = null;
	public String info = null;
	public short categoryId = 0;
	public boolean extended = false;
	public short sortKey = -1;
	public byte kind = TYPE_NORMAL;
	
	public PoiItem(PoiList owner,DataInputStream in,DataStreams streams,boolean detailed,boolean extended) throws IOException {
		setTitle(streams.readByteString(in));
		info = streams.readShortString(in);
		this.owner = owner;
		this.extended = extended;
		short category = in.readShort();
		short overrideCategory = in.readShort();
		// The override applies only when it is non-zero and already known to PoiCategory, so
		// categories must be loaded before items are parsed.
		if (overrideCategory != 0 && PoiCategory.byId(overrideCategory) != null) {
			categoryId = overrideCategory;
		} else {
			categoryId = category;
		}
		/* Utökade data */
		if (extended) {
			extraInfo = streams.readByteString(in);
			street = streams.readByteString(in);
			city = streams.readByteString(in);
			zipCode = in.readInt();
			description = streams.readShortString(in);
			if (in.readBoolean()) {
				criteria = new SearchCriteria(in,streams);
			}
		}
		/* Föra in formaterad info i den allmänna informationen */
		if (category == 1000 && info != null) {
			if (description != null) {
				description = formatInfo(info) + "\n\n" + description;
			} else {
				description = formatInfo(info);
			}
		}
		int lat = in.readInt();
		int logn = in.readInt();
		position = new GeoPoint(lat,logn);
		// The sort key stays -1 unless detailed, and hasSortKey tests for that.
		if (detailed) {
			sortKey = in.readShort();
			kind = in.readByte();
		}
	}
	
	public String getTitle() {
		String title = super.getTitle();
		if (extraInfo != null) {
			title = title + ", " + extraInfo;
		}
		return title;
	}
	
	public PoiCategory getCategory() {
		return PoiCategory.byId(categoryId);
	}
	
	public boolean hasSortKey() {
		return sortKey != -1;
	}
	
	public int getDistance() {
		// Distance is measured from the owning list's parent position when there is one, otherwise
		// from the current navigation position.
		Constants parent = owner.parent;
		if (parent == null) {
			return Lightpilot.navigation.position.distanceTo(position);
		} else {
			return parent.position.distanceTo(position);
		}
	}
	
	public Image getIcon() {
		Image i = null;
		PoiCategory category = getCategory();
		if (category != null) {
			i = category.getIcon();
		} else {
			i = PoiCategory.getDefaultIcon();
		}
		return i;
	}
	
	public int compareTo(Object o) {
		int d;
		PoiItem other = (PoiItem)o;
		if (owner.sortMode == 0) {
			d = super.compareTo(o);
		} else {
			// Distance order is ascending: a nearer item gives a negative result.
			d = getDistance() - other.getDistance();
		}
		return d;
	}
	
	/**
	 * Formaterar en sträng på formen vägnamn-riktning-x-hastighet.
	 */
	private String formatInfo(String s) {
		String ret = s; 
		try {
			// "E4-Norr-x-70" gives street "E4", direction "Norr" and speed "70". The third field
			// is skipped. With fewer dashes, such as "E4-70", a substring call throws and the
			// original string is returned.
			int i1 = s.indexOf("-");
			String street = s.substring(0,i1);
			int i2 = s.indexOf("-",i1 + 1);
			String dir = s.substring(i1 + 1,i2);
			int i3 = s.indexOf("-",i2 + 1);
			String speed = s.substring(i3 + 1);
			StringBuffer sb = new StringBuffer();
			sb.append("Vägnamn");
			sb.append(": ");
			sb.append(street);
			sb.append("\n");
			sb.append("Färdriktning");
			sb.append(": ");
			sb.append(dir);
			sb.append("\n");
			sb.append("Hastighetsgräns");
			sb.append(": ");
			try {
				sb.append(Utils.formatSpeed(Integer.parseInt(speed),true));
			} catch (NumberFormatException e) {
				sb.append(speed);
			}
			ret = sb.toString();
		} catch (Exception e) {
			// Felaktigt format ger originalsträngen
		}
		return ret;
	}
	
}
