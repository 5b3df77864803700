/*
 * Reads one point of interest from a stream into a RouteItem: name, label, type and category ids,
 * an optional details block, coordinates, and an optional limit and kind. The category id falls
 * back to the type id when the stored category id is 0 or unknown. For type 1000 the label carries
 * road, direction and speed limit, which formatInfo turns into labelled lines placed in front of
 * shortText. Distances are measured from the owning group's parent item, or from the current
 * position when there is none, and drive sorting in non-zero sort modes.
 */
package se.pridatra.lp.poi;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;

public class Poi extends RouteItem {

	/**
	 * Values of the kind byte, read only with a limit.
	 */
	public static byte KIND_DEFAULT2 = 0;
	public static byte KIND_TIMED = 1;
	public static byte KIND_ALERT = 2;
	private String extraInfo = null;
	private PoiGroup owner = null;
	public short categoryId = 0;
	public short limit = -1;
	public byte kind = KIND_DEFAULT2;

	/**
	 * Fields must appear in the stream in exactly the order read here; withDetails also sets
	 * flagged.
	 */
	public Poi(PoiGroup owner, DataInputStream datum, StringCodec io,
			boolean withLimit, boolean withDetails) throws IOException {
		setName(io.readByteString(datum));
		label = io.readShortString(datum);
		this.owner = owner;
		this.flagged = withDetails;
		short typeId = datum.readShort();
		short catId = datum.readShort();
		if ((catId == 0) || (PoiCategory.findById(catId) == null)) {
			categoryId = typeId;
		} else {
			categoryId = catId;
		}
		if (withDetails) {
			extraInfo = io.readByteString(datum);
			comment = io.readByteString(datum);
			url = io.readByteString(datum);
			rank = datum.readInt();
			shortText = io.readShortString(datum);
			boolean addresses = datum.readBoolean();
			if (addresses) {
				detail = new Address(datum, io);
			}
		}
		//describe road, direction and speed limit for type 1000
		if (typeId == 1000 && label != null) {
			// The formatted road info goes first, separated from any existing shortText by a blank
			// line.
			if (shortText != null) {
				shortText = new StringBuffer().append(formatInfo(label)).append("\n\n").append(shortText).toString();
			}
			else {
				shortText = formatInfo(label);
			}
		}
		int lat = datum.readInt();
		int lon = datum.readInt();
		location = new GeoPoint(lat, lon);
		// Without this block limit stays -1, so hasLimit is false.
		if (withLimit) {
			limit = datum.readShort();
			kind = datum.readByte();
		}
	}

	public String getName() {
		String name = super.getName();
		// E.g. name "Station" with extraInfo "North" gives "Station, North".
		if (extraInfo != null) {
			name = new StringBuffer().append(name).append(", ").append(
					extraInfo).toString();
		}
		return name;
	}

	public PoiCategory getCategory() {
		return PoiCategory.findById(categoryId);
	}

	public boolean hasLimit() {
		return limit != -1;
	}

	public int distance() {
		RouteItem reference = owner.parent;
		if (reference == null) {
			return Lightpilot.locator.position.distanceTo(location);
		} else {
			return reference.location.distanceTo(location);
		}
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		PoiCategory cat = getCategory();
		if (cat != null) {
			cat.paint(g, x, y, anchor);
		} else {
			PoiCategory.drawIcon(g, x, y, anchor);
		}
	}

	/**
	 * When sorting by distance the field is ignored and nearer items sort first.
	 */
	public int compare(Object other, int field) {
		Poi o = (Poi) other;
		if (owner.sortMode == 0) {
			return super.compare(other, field);
		} else {
			return distance() - o.distance();
		}
	}
	
	/**
	 * Example "E4-North-S-90": road "E4", direction "North", and the limit is the text after the
	 * third dash, "90"; the segment between the second and third dash is skipped. With fewer than
	 * two dashes substring throws and the input is returned unchanged.
	 */
	private String formatInfo(String str) {
		String r = str;
		try {
			String roadName, direction, speedLimit;
			int index = str.indexOf("-");
			roadName = str.substring(0, index);
			int index2 = str.indexOf("-", index + 1);
			direction = str.substring(index + 1, index2);
			speedLimit = str.substring(str.indexOf("-", index2 + 1) + 1);
			
			StringBuffer tempBuffer = new StringBuffer();
			// Swedish labels for road name, direction of travel and speed limit.
			tempBuffer.append("V\u00e4gnamn");
			tempBuffer.append(": ");
			tempBuffer.append(roadName);
			tempBuffer.append("\n");
			tempBuffer.append("F\u00e4rdriktning");
			tempBuffer.append(": ");
			tempBuffer.append(direction);
			tempBuffer.append("\n");
			tempBuffer.append("Hastighetsgr\u00e4ns");
			tempBuffer.append(": ");
			try {
				tempBuffer.append(NavigationUtils.formatSpeedCoarse(Integer.parseInt(speedLimit), true));
			} catch(NumberFormatException err) {
				tempBuffer.append(speedLimit);
			}

			r = tempBuffer.toString();
		} catch(Exception err) {
			r = str;
		}
		return r;
	}

}
