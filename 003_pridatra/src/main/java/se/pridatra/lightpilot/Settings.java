/*
 * Holds the application's settings as static fields and converts them to and from a versioned byte
 * record. save always writes the newest layout, tagged SET12. load accepts layouts 10 to 12 and
 * reads the fields in the same order save writes them, so a new field has to be added at the same
 * spot in both methods. The recent-names list keeps a blank placeholder at index 0, which
 * clearRecent creates and which addRecent and save skip.
 */
package se.pridatra.lightpilot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StringIO;

public class Settings {

	public static String siteName = null;

	public static byte scale = 0;
	public static int offset = 0;

	public static boolean useMetric = false;

	public static boolean nightMode = false;
	
	public static boolean showHints = false;
	
	public static boolean showTraffic = false;
	
	public static boolean showSpeed = false;
	
	public static boolean soundOn = true;
	
	public static boolean vibrate = true;
	
	/**
	 * Kept as is when loading a version 10 or 11 record, since only version 12 stores it.
	 */
	public static boolean newFeature = true;
	
	public static boolean autoRoute = false;
	
	/**
	 * Kept as is when loading a version 10 record, which has no byte for it.
	 */
	public static byte zoomStep = 100;
	
	public static boolean gpsOn = false;
	
	
	public static int maxValue = 0xFFFD;
	
	public static String langCode = "swe";
	
	public static String fallbackLang = "swe";
	
	public static String lastSearch = "";
	
	public static short routeId = 0;
	public static int gridSize = 0;
	public static int timeoutMs = 1000;
	
	public static int tripCount = 0;
	public static int tripDistance = 0;
	public static int tripTime = 0;
	
	public static String homeAddress = null;
	public static String workAddress = null;

	/**
	 * Index 0 holds a blank placeholder and real names start at index 1, newest first. clearRecent
	 * must create the vector before load or addRecent use it.
	 */
	public static Vector recentNames = null;

	
	public static void clearRecent() {

		// Capacity 11 matches the placeholder plus the ten names addRecent keeps.
		recentNames = new Vector(11);
		recentNames.addElement("");

	}

	/**
	 * Reads a record written by save. recentNames must already exist, since the stored names are
	 * appended after whatever it holds.
	 */
	public static void load(byte[] data) throws IOException {

		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		StringIO strIO = new StringIO();

		String intro = strIO.readByteString(input);
		if (!intro.startsWith("SET")) {
			throw new IOException();
		}
		// For the tag SET11 this gives 11; a suffix that is not a number makes parseInt throw
		// NumberFormatException rather than IOException.
		int version = Integer.parseInt(intro.substring(3));

		if (version < 10 || version > 12) {
			throw new IOException();
		}

		siteName = strIO.readByteString(input);

		scale = input.readByte();
		// offset is an int but only one signed byte is stored, so it round-trips only within -128
		// to 127. The same holds for the trip values below, and the short fields keep -32768 to
		// 32767.
		offset = input.readByte();

		useMetric = input.readBoolean();

		nightMode = input.readBoolean();
		
		if (input.readBoolean()) { // stored showHints value is discarded
		}
		showHints = false;

		showTraffic = input.readBoolean();
		showSpeed = input.readBoolean();

		soundOn = input.readBoolean();

		vibrate = input.readBoolean();
		
		if (version >= 12) {
			newFeature = input.readBoolean();
		}
		
		autoRoute = input.readBoolean();
		
		if (version >= 11) {
			zoomStep = input.readByte();
		}
		
		gpsOn = input.readBoolean();
		
		maxValue = input.readInt();
		
		langCode = strIO.readByteString(input);
		fallbackLang = strIO.readByteString(input);
		lastSearch = strIO.readByteString(input);
		
		routeId = input.readShort();
		gridSize = input.readShort();
		timeoutMs = input.readShort();
		
		tripCount = input.readByte();
		tripDistance = input.readByte();
		tripTime = input.readByte();
		
		homeAddress = strIO.readByteString(input);
		workAddress = strIO.readByteString(input);

		// Names are read with readUTF, unlike the byte strings above, to match writeUTF in save.
		byte recents = input.readByte();
		for (int i = 0; i < recents; ++i) {
			recentNames.addElement(input.readUTF());
		}

	}

	/**
	 * Writes the version 12 layout field for field, in the order load reads it.
	 */
	public static byte[] save() throws IOException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(output);

		StringIO.writeByteString(ds, "SET12");

		StringIO.writeByteString(ds, siteName);

		ds.writeByte(scale);
		ds.writeByte(offset);

		ds.writeBoolean(useMetric);

		ds.writeBoolean(nightMode);
		
		ds.writeBoolean(showHints);

		ds.writeBoolean(showTraffic);
		ds.writeBoolean(showSpeed);

		ds.writeBoolean(soundOn);

		ds.writeBoolean(vibrate);
		
		ds.writeBoolean(newFeature);
		
		ds.writeBoolean(autoRoute);
		
		ds.writeByte(zoomStep);
		
		ds.writeBoolean(gpsOn);
		
		ds.writeInt(maxValue);
		
		StringIO.writeByteString(ds, langCode);
		StringIO.writeByteString(ds, fallbackLang);
		StringIO.writeByteString(ds, lastSearch);
		
		ds.writeShort(routeId);
		ds.writeShort(gridSize);
		ds.writeShort(timeoutMs);

		ds.writeByte(tripCount);
		ds.writeByte(tripDistance);
		ds.writeByte(tripTime);
		
		StringIO.writeByteString(ds, homeAddress);
		StringIO.writeByteString(ds, workAddress);

		// Write recent names...
		int count = recentNames.size();
		Vector chosen = new Vector(count);
		for (int i = 1; i < count; ++i) { // skip the first (empty) entry
			String name = (String)recentNames.elementAt(i);
			// Names that are blank after trimming are left out, so the stored count can be below
			// the list size.
			if (!name.trim().equals("")) {
				chosen.addElement(name);
			}
		}
		count = chosen.size();
		// The count is written as one byte, which load reads back as a signed byte.
		ds.writeByte(count);
		for (int i = 0; i < count; ++i) {
			ds.writeUTF((String)chosen.elementAt(i));
		}

		return output.toByteArray();

	}

	/**
	 * Puts name at index 1 after removing an earlier entry that matches it ignoring case, then
	 * drops the last entry if the list would exceed 11; an empty string changes nothing. With 11
	 * entries and a new name, count goes from 11 to 12 and index 11 is removed. With a repeat, the
	 * old copy is removed first, so no trim happens.
	 */
	public static void addRecent(String name) {

		if (!"".equals(name)) {
			int count = recentNames.size();
			for (int index = 1; index < count; ++index) {
				String nameOld = (String)recentNames.elementAt(index);
				if (nameOld.length() == name.length() && nameOld.toLowerCase().equals(name.toLowerCase())) {
					recentNames.removeElementAt(index);
					--count;
					break;
				}
			}
			recentNames.insertElementAt(name, 1);
			++count;
			if (count > 11) {
				recentNames.removeElementAt(--count);
			}
		}

	}
	
}
