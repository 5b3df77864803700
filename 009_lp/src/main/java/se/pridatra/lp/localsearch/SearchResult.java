/*
 * Reads one search hit from a server stream and serves it to list and map views. The constructor
 * reads fields in a fixed order that has no markers, and that order changes with detailLevel and
 * hasDistance. When kind2 is 1, formatDetails turns the encoded label into speed and heading lines
 * and puts them ahead of the note. The display methods combine the live GPS distance with the
 * distance the server sent, and compareByKey sorts either by the inherited key or by distance. The
 * constructor adds the size of its fixed-width fields to the shared ServerRequest.bytesTransferred
 * counter.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.ClipPoint;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Sprite;
import se.pridatra.lp.util.Tokenizer;

/**
 * A place returned by a search.
 */
public class SearchResult extends PlaceItem {

    /**
     * Set only when detailLevel is not 1, and stays null otherwise.
     */
    private String text = null;
    private CameraSite owner2 = null;
    private Sprite icon = null;

    public byte kind2 = 0;
    /**
     * -1 is the sentinel for "no distance sent", and hasDistance tests for it.
     */
    public short distance = -1;
    
    private DeviceInfo context = null;
    private boolean hidden = false;

    public SearchResult() {
        super();
    }


    /**
     * Create search result item from data input stream.
     * 
     * @param stream input to read from.
     * @param reader reader to decode strings.
     * @throws IOException
     */
    public SearchResult(CameraSite owner, DataInputStream stream, StringIo reader, boolean hasDistance, byte detailLevel, Sprite[] searchIcons) throws IOException {

        setName(reader.readByteString(stream));
        // The signed byte indexes the caller's icon array directly, so a negative or too-large
        // value throws ArrayIndexOutOfBoundsException out of the constructor.
        icon = searchIcons[stream.readByte()];
        kind2 = stream.readByte();
        // A true flag gives priority 0 and a false flag gives priority 1.
        priority = stream.readBoolean() ? (byte) 0 : (byte) 1;
        label = reader.readString(stream);
        owner2 = owner;
        type = 7;

        // At detail level 1 the text, extra info, url, int value and address flag are all absent
        // from the stream, so these reads must be skipped to stay aligned.
        if (detailLevel != 1) {
            text = reader.readByteString(stream);
            extraInfo = reader.readByteString(stream);
            url = reader.readByteString(stream);
            extraValue = stream.readInt();
            // Only the four bytes of the int are counted here; string lengths are not added
            // anywhere in this constructor.
            ServerRequest.bytesTransferred += 4;
        }
        if (detailLevel == 0) {
            note = reader.readString(stream);
        }
        // The && short-circuit matters: at level 1 the address flag byte is not in the stream, so
        // it must not be read.
        if (detailLevel != 1 && stream.readBoolean()) {
        	address = new Address(stream, reader);
        }
        // For example, a note "Open" becomes the formatted details, a blank line, then "Open".
        if (kind2 == 1 && label != null) {
            if (note != null) {
                note = formatDetails(label) + "\n\n" + note;
            } else {
                note = formatDetails(label);
            }
        }
        // The coordinates and the selected flag are present at every detail level.
        int left = stream.readInt();
        int top = stream.readInt();
        selected = stream.readByte() == 1;
        coordinate = new GeoPoint(left, top);

        if (hasDistance) {
            distance = stream.readShort();
            // One trailing byte after the distance is read and discarded so the stream stays
            // aligned; the short and this byte make up the 3 counted bytes.
            stream.readByte();
            ServerRequest.bytesTransferred += 3;
        }
        // 12 equals the fixed fields read at every level: the icon, kind2, priority and selected
        // bytes plus the two coordinate ints.
        ServerRequest.bytesTransferred += 12;
    }

    public String getDisplayText() {

        String text;
        String distString;

        // With a server distance, the text shows the live distance from the GPS position followed
        // by the server's value in parentheses.
        if (hasDistance()) {
            distString = MapUtil.formatDistanceShort(Lightpilot.gpsReceiver.position.distanceTo(this.coordinate), false);
            text = MapUtil.formatDistanceShort(this.distance, false);
            text = StringTable.strings[34] + ": " + distString + " (" + text + ")";
        } else {

            text = super.getDisplayText();
        }
        return text;
    }

    public String getDistanceText() {
        if (this.coordinate != null) {
            // Needs either a GPS fix or an owner with a parent item; otherwise it returns null so
            // callers can leave the distance out.
            if (Lightpilot.gpsReceiver.hasPosition() || owner2.parent != null) {
                return MapUtil.formatDistanceShort(getDistance(), false);
            }
        }
        return null;
    }

    public boolean hasDistance() {
        return distance != -1;
    }

    public GeoPoint getReferencePosition() {
        PlaceItem parent = owner2.parent;
        if (parent != null) {
            return parent.coordinate;
        }
        return null;
    }

    public String getText() {
        return text;
    }

    public void drawIcon(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.icon.image, x, y, anchor);
    }

    public void draw(Graphics g, ClipPoint point) {
        icon.draw(g, point);
    }

    public void paintSelection(Graphics g, ClipPoint point) {
        icon.drawLayered(g, point);
    }

    /**
     * The cast happens before the key is checked, so obj must be a SearchResult for every key; a
     * non-zero key gives a negative result when this item is nearer.
     */
    public int compareByKey(Object obj, int inKey) {

        SearchResult other = (SearchResult) obj;
        int diff = 0;

        if (inKey == 0) {
            diff = super.compareByKey(obj, inKey);
        } else {
            // Compare by distance

            diff = this.getDistance() - other.getDistance();
        }
        return diff;
    }

    /**
     * Reads '#'-separated fields: a format number, a speed, a skipped value and a comma list of
     * integer pairs. For example, "1#50#500#90,0,270,180" gives a speed line for 50 and one
     * heading line for 90, while the pair 270,180 is skipped. Other formats, and any parse
     * exception, return the input unchanged. When the speed is 0 the result starts with a newline.
     */
    private String formatDetails(String details) {
        String res = details;

        try {
            int part1, part2;
            String heading;
            Tokenizer st = new Tokenizer(details, '#');
            int format = st.nextInt();
            if (format == 1 || format == 2) {
                part1 = st.nextIntOr(0);
                st.nextIntOr(500);
                heading = st.nextToken();

                StringBuffer result = new StringBuffer();
                if (part1 != 0) {
                    result.append(StringTable.strings[42]);
                    result.append(": ");
                    result.append(MapUtil.formatSpeedRounded(part1, true));
                }

                st = new Tokenizer(heading, ',');
                while (st.hasMoreTokens()) {
                    part1 = st.nextInt();
                    part2 = st.nextInt();
                    if (part2 != 180) {
                        result.append("\n");
                        result.append(StringTable.strings[41]);
                        result.append(": ");
                        result.append(MapUtil.getCompassLabel(part1));
                    }
                }
                res = result.toString();

            }
        } catch (Exception e) {
            // Use details as-is.
        }
        return res;
    }

    /**
     * Uses the icon's top Y as the subtype, or 0 when there is no icon.
     */
    public int getSubtype() {
        return (icon != null) ? icon.getTopY() : 0;
    }
}
