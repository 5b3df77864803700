/*
 * Holds every persisted setting in static fields and converts them to and from a byte array.
 * serialize always writes the newest layout, tagged "SET12", while load accepts tags SET10 to
 * SET12 and reads the fields in the same order, skipping those that older layouts lack. The search
 * history lives in recentSearches, whose index 0 holds a placeholder that serialize never writes.
 * initHistory must run before load or addRecent, because both use the vector without creating it.
 */
package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StringIo;

/**
 * Contains all stored settings.
 */

public class Settings {

    /* General */
    public static String profileName = null;
    public static byte unitType = 0;
    public static int scaleLevel = 0;
    public static boolean showTraffic = false;
    public static boolean nightMode = false;
    public static boolean showGrid = false;
    public static boolean showCompass = false;
    public static boolean showLabels = false;
    public static boolean autoZoom = true;
    public static boolean showIcons = true;
    public static boolean showHints = false;
    public static boolean soundOn = false;
    public static byte volume = 100;
    public static boolean useGps = false;
    public static int maxDistance = 65533;

    /* Navigation */
    public static String startName = "fin";
    public static String endName = "fin";
    public static String noteText = "";
    public static short width = 0;
    public static int distanceOffset = 0;
    public static int speedLimit = -1;

    public static int colorIndexA = 0;
    public static int colorIndexB = 0;
    public static int colorIndexC = 0;

    /* Contacts */
    public static String homeAddress = null;
    public static String workAddress = null;

    /* History */
    public static Vector recentSearches = null;

    /**
     * Creates the history with room for the placeholder plus ten queries; the empty string at
     * index 0 is skipped by serialize and addRecent, so real entries start at index 1.
     */
    public static void initHistory() {
        recentSearches = new Vector(11);
        recentSearches.addElement("");
    }

    /**
     * Loads settings from a byte array.
     * @param data Serialized settings data.
     * @throws IOException If deserialization fails.
     */
    public static void load(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        StringIo io = new StringIo();

        // The tag is "SET" followed by the layout version, so "SET12" yields ver 12; any other
        // prefix or a version outside 10..12 rejects the data before any field is changed.
        String sig = io.readString(dis);
        if (!sig.startsWith("SET")) throw new IOException();
        int ver = Integer.parseInt(sig.substring(3));
        if (ver < 10 || ver > 12) throw new IOException();

        profileName = io.readString(dis);
        unitType = dis.readByte();
        scaleLevel = dis.readByte();

        showTraffic = dis.readBoolean();
        nightMode = dis.readBoolean();
        dis.readBoolean(); // stored grid flag is skipped
        // Whatever was stored, the grid always starts off after a load.
        showGrid = false;
        showCompass = dis.readBoolean();
        showLabels = dis.readBoolean();
        autoZoom = dis.readBoolean();
        showIcons = dis.readBoolean();
        // The hints flag exists only from version 12; older data resets it to false.
        if (ver >= 12) showHints = dis.readBoolean();
        else showHints = false;
        soundOn = dis.readBoolean();
        // Volume exists from version 11; for version 10 data the current value stays as it is.
        if (ver >= 11) volume = dis.readByte();
        useGps = dis.readBoolean();
        maxDistance = dis.readInt();
        // The int is read so that later fields stay aligned, then the loaded value is discarded
        // and maxDistance is left at 0.
        maxDistance = 0;
        startName = io.readString(dis);
        endName = io.readString(dis);

        noteText = io.readString(dis);
        // Each of these three is stored as a 16-bit signed short, so only values in -32768..32767
        // come back unchanged; the default speedLimit of -1 does.
        width = dis.readShort();
        distanceOffset = dis.readShort();
        speedLimit = dis.readShort();

        colorIndexA = dis.readByte();
        colorIndexB = dis.readByte();
        colorIndexC = dis.readByte();

        homeAddress = io.readString(dis);
        workAddress = io.readString(dis);

        // The count is a signed byte, matching serialize, which writes at most 10; entries are
        // appended after whatever recentSearches already holds, so a fresh initHistory keeps the
        // placeholder first.
        byte count = dis.readByte();
        for (int i = 0; i < count; i++) recentSearches.addElement(dis.readUTF());
    }

    /**
     * Serializes the settings.
     * @return A byte array representation of the current settings.
     * @throws IOException On write error.
     */
    public static byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        StringIo.writeString(dos, "SET12");

        StringIo.writeString(dos, profileName);
        dos.writeByte(unitType);
        dos.writeByte(scaleLevel);
        dos.writeBoolean(showTraffic);
        dos.writeBoolean(nightMode);
        dos.writeBoolean(showGrid);
        dos.writeBoolean(showCompass);
        dos.writeBoolean(showLabels);
        dos.writeBoolean(autoZoom);
        dos.writeBoolean(showIcons);
        dos.writeBoolean(showHints);
        dos.writeBoolean(soundOn);
        dos.writeByte(volume);
        dos.writeBoolean(useGps);
        dos.writeInt(maxDistance);
        StringIo.writeString(dos, startName);
        StringIo.writeString(dos, endName);
        StringIo.writeString(dos, noteText);
        dos.writeShort(width);
        dos.writeShort(distanceOffset);
        dos.writeShort(speedLimit);

        dos.writeByte(colorIndexA);
        dos.writeByte(colorIndexB);
        dos.writeByte(colorIndexC);

        StringIo.writeString(dos, homeAddress);
        StringIo.writeString(dos, workAddress);

        int size = recentSearches.size();
        Vector tmpVec = new Vector(size);

        // Starting at 1 leaves out the placeholder, and blank or whitespace-only queries are
        // dropped, so the stored count can be smaller than size minus 1.
        for (int i = 1; i < size; i++) {
            String oneItem = (String)recentSearches.elementAt(i);
            // Make sure we don't save empty strings
            if (!oneItem.trim().equals("")) {
                tmpVec.addElement(oneItem);
            }
        }

        size = tmpVec.size();
        dos.writeByte(size); // 0..10

        for (int i = 0; i < size; i++) {
            // Entries use writeUTF rather than StringIo, matching readUTF in load.
            dos.writeUTF( (String)tmpVec.elementAt(i) );
        }

        return bos.toByteArray();
    }

    /**
     * Adds given string to search history.
     * @param text The string (search query) to add to history.
     */
    public static void addRecent(String text) {
        // Empty queries are ignored; whitespace-only ones are kept here and dropped only when
        // serializing.
        if (!"".equals(text)) {
            int size = recentSearches.size();

            for (int i = 1; i < size; i++) {
                String oldText = (String)recentSearches.elementAt(i);
                // The length check is a cheap filter before the case-insensitive compare; at most
                // one earlier match is removed, so a repeated query moves to the front instead of
                // appearing twice.
                if (oldText.length() != text.length()) continue;

                if (oldText.toLowerCase().equals(text.toLowerCase())) {
                    recentSearches.removeElementAt(i);
                    size--;
                    break;
                }
            }

            /* Insert item first in history, dropping the oldest beyond 10 entries */
            recentSearches.insertElementAt(text, 1);
            // size counts the whole vector including the placeholder. Example: placeholder plus 10
            // queries gives 11; inserting a new query makes 12, so index 11, the oldest, is
            // removed. If the query replaced an old copy, size fell to 10 and rises back to 11, so
            // nothing is dropped.
            if (++size > 11) recentSearches.removeElementAt(--size);
        }
    }
}
