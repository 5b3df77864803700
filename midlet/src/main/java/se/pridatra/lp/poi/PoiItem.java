/*
 * Builds one POI from a stream record into the inherited RouteItem fields. It chooses a category
 * between two codes read from the record. The type argument decides which fields are present: type
 * 1 skips subtitle, comment, url, rank and the address, and only type 0 carries shortText. For
 * categories under code 1000, the encoded label becomes readable speed-limit and direction text.
 * Distance sorting measures from the owning group's parent item, or from the current position when
 * there is none.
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
import se.pridatra.lp.util.Tokenizer;

public class PoiItem extends RouteItem
{
    public static byte TYPE_DEFAULT = 0;
    public static byte TYPE_ALTERNATE = 1;
    public static byte TYPE_MARKED = 2;

    private String subtitle = null;

    private PoiGroup owner = null;

    public short categoryCode = 0;
    public short distance = -1;
    public byte kind = TYPE_DEFAULT;

    public PoiItem(PoiGroup owner, DataInputStream dis, StringCodec codec, boolean poi, byte type) throws IOException
    {
        setName(codec.readByteString(dis));
        label = codec.readShortString(dis);
        this.owner = owner;
        this.side = type;
        iconType = 2;

        // The second code wins when it is nonzero and known to PoiCategory, otherwise the first is
        // kept; if the second is 0, the first is always used. PoiCategory must already be loaded.
        short categoryCode2 = dis.readShort();
        short categoryCode = dis.readShort();

        if (categoryCode != 0 && (PoiCategory.findById(categoryCode)) != null)
        {
            this.categoryCode = categoryCode;
        }
        else
        {
            this.categoryCode = categoryCode2;
        }

        if (type != 1)
        {
            subtitle = codec.readByteString(dis);
            comment = codec.readByteString(dis);
            url = codec.readByteString(dis);
            rank = dis.readInt();
        }

        if (type == 0)
        {
            shortText = codec.readShortString(dis);
        }
        if (type != 1)
        {
            if (dis.readBoolean())
            {
                detail = new Address(dis, codec);
            }
        }
        // This test uses the first code, not the chosen one; it is true for code 1000 itself or a
        // direct child of it.
        if (PoiCategory.isSubcategoryOf(categoryCode2, 1000) && label != null)
        {
            if (shortText != null) shortText = formatDescription(label) + "\n\n" + shortText;
                else shortText = formatDescription(label);
        }

        int latitude = dis.readInt();
        int longitude = dis.readInt();
        flagged = dis.readByte() == 1;

        location = new GeoPoint(latitude, longitude);

        // Only POI records end with a distance and a kind; otherwise distance stays -1 and kind
        // stays TYPE_DEFAULT.
        if (poi)
        {
            distance = dis.readShort();
            kind = dis.readByte();
        }
    }

    public String getName()
    {
        String name = super.getName();
        if (subtitle != null)
        {
            // For example, name "Shell" with subtitle "Centrum" gives "Shell, Centrum"; type 1
            // records have no subtitle.
            name += ", " + subtitle;
        }
        return name;
    }

    public String getSubtext()
    {
        if (hasDistance())
        {
            // Shows the live distance from the current position, then the stored distance in
            // parentheses.
            String dist = NavigationUtils.formatDistanceDetailed(Lightpilot.locator.position.distanceTo(location), false);
            String estd  = NavigationUtils.formatDistanceDetailed(distance, false);
            return "Avst\u00e5nd: " + dist + " (" + estd + ")";
        }
        else return super.getSubtext();
    }

    public PoiCategory getCategory()
    {
        // Returns null when the code is unknown, which paint() handles with a generic icon.
        return PoiCategory.findById(categoryCode);
    }

    public boolean hasDistance()
    {
        return distance != -1;
    }

    public int getDistance()
    {
        // owner must be non-null; the distance is measured from owner.parent when it is set.
        RouteItem anchor = owner.parent;
        if (anchor == null) return Lightpilot.locator.position.distanceTo(location);
        else return anchor.location.distanceTo(location);
    }

    public void paint(Graphics g, int x, int y, int anchor)
    {
        PoiCategory category = getCategory();
        if (category != null) category.paint(g, x, y, anchor);
        else PoiCategory.drawIcon(g, x, y, anchor);
    }

    public int compare(Object obj, int mode)
    {
        PoiItem item = (PoiItem)obj;
        // Mode 0 uses the RouteItem ordering, and any other mode orders by ascending distance; the
        // cast throws if obj is not a PoiItem.
        if (mode == 0) return super.compare(obj, mode);
        else
        {
            return getDistance() - item.getDistance();
        }
    }

    /**
     * Reads, in order, a type, a speed (default 0), a discarded value (default 500) and a
     * comma-separated list of number pairs. It emits a speed line when the speed is nonzero and a
     * direction line for each pair whose second number is not 180. Types other than 1 or 2, or any
     * parse exception, return the text unchanged.
     */
    private String formatDescription(String text)
    {
        String label = text;
        try
        {
            Tokenizer tok = new Tokenizer(text, '#');
            int type = tok.nextInt();
            if (type == 1 || type == 2)
            {
                int speed = tok.nextIntOrDefault( 0 );
                tok.nextIntOrDefault( 500 );
                final String pieces = tok.nextToken();

                StringBuffer buf = new StringBuffer();

                if (speed != 0)
                {
                    buf.append("Hastighetsgr\u00e4ns");
                    buf.append(": ");
                    buf.append(NavigationUtils.formatSpeedCoarse(speed, true));
                }

                tok = new Tokenizer(pieces, ',');
                while (tok.hasMoreTokens())
                {
                    int dir = tok.nextInt();
                    if (tok.nextInt() != 180)
                    {
                        buf.append("\n");
                        buf.append("F\u00e4rdriktning");
                        buf.append(": ");
                        buf.append(NavigationUtils.getCompassDirection(dir));
                    }
                }

                label = buf.toString();
            }
        }
        catch (Exception ex)
        {
        }
        return label;
    }
}
