/*
 * Stores a named place with street, city, phone, optional structured address and position, and
 * presents it as a sortable list row. The stream constructor and writeTo share a layout with an
 * expiry block that appears only when mode is non-zero. Timestamps in that block are stored
 * relative to a shared base.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.widget.ListItem;

public class Place
    implements Ordered, ListItem
{
    public static int KIND_DEFAULT = 0;
    public static int KIND_ALTERNATE = 1;
    public static int KIND_EXTRA = 2;
    /**
     * A non-zero mode marks an expiring place. It adds the timestamp and state fields to the
     * stream and selects the other skin image.
     */
    public int mode = 0;
    public int timestamp = 0;
    public boolean active = false;
    public boolean visible = false;
    public boolean enabled = true;
    public String label = null;
    public boolean selected = false;

    protected String name = null;
    private byte flags = 0;
    public String street = null;
    public String city = null;
    public String phone = null;
    public Address details = null;
    public GeoPoint position = null;
    public int sourceId = 0;
    public Image icon = null;
    public int category = 0;

    public Place()
    {
        super();
    }

    public Place(String name, Address details, GeoPoint position)
    {
        super();
        this.name = name;
        this.details = details;
        this.position = position;
    }

    /**
     * Copies name, contact fields, source, icon and category only. details and position become
     * shared references, and mode, timestamp, flags and the state booleans keep their defaults.
     */
    public Place(Place that)
    {
        super();
        name = that.getName();
        street = that.street;
        city = that.city;
        phone = that.phone;
        details = that.details;
        position = that.position;
        sourceId = that.sourceId;
        icon = that.icon;
        category = that.category;
    }

    public Place(DataInputStream stream, StringCodec stringIO, int commonTimestamp, int version)
        throws IOException
    {
        mode = stream.readInt();

        if (mode != 0)
        {
            // The stored timestamp is relative, so adding commonTimestamp restores it.
            timestamp = commonTimestamp + stream.readInt();
            active = stream.readBoolean();
            visible = stream.readBoolean();
            enabled = stream.readBoolean();
        }
        
        name = stringIO.readByteString(stream);
        flags = stream.readByte();
        street = stringIO.readByteString(stream);
        city = stringIO.readByteString(stream);
        
        // Streams older than version 6 carry no sourceId, which then stays 0.
        if (version >= 6)
            sourceId = stream.readInt();
        
        phone = stringIO.readShortString(stream);

        boolean hasAddress = stream.readBoolean();
        
        // A false flag leaves details null, and getSubtext then falls back to coordinates.
        if (hasAddress)
            details = new Address(stream, stringIO);

        int lat = stream.readInt();
        int lon = stream.readInt();
        position = new GeoPoint(lat, lon);
    }

    public void writeTo(DataOutputStream output, int latest, boolean withEnabled)
        throws IOException
    {
        output.writeInt(mode);
        
        if (mode != 0)
        {
            // With latest 0 the absolute timestamp is written. Otherwise the offset from latest is
            // written, clamped to at most 0.
            output.writeInt(latest == 0 ? timestamp : Math.min(0, timestamp - latest));
            output.writeBoolean(active);
            output.writeBoolean(visible);
            
            if (withEnabled)
                output.writeBoolean(enabled);
        }
        
        StringCodec.writeByteString(output, getName());
        output.writeByte(flags);
        StringCodec.writeByteString(output, street);
        StringCodec.writeByteString(output, city);
        // sourceId is always written, so output follows the layout for version 6 and later.
        output.writeInt(sourceId);
        StringCodec.writeShortString(output, phone);
        output.writeBoolean(details != null);
        
        // The seven address fields are written in this fixed order.
        if (details != null)
        {
            StringCodec.writeByteString(output, details.countryCode);
            StringCodec.writeByteString(output, details.region);
            StringCodec.writeByteString(output, details.city);
            StringCodec.writeByteString(output, details.cityPart);
            StringCodec.writeByteString(output, details.postalCode);
            StringCodec.writeByteString(output, details.street);
            StringCodec.writeByteString(output, details.houseNumber);
        }
        
        // A missing position is written as 0, 0 and reads back as a point at those coordinates,
        // not as null.
        output.writeInt(position == null ? 0 : position.latitude);
        output.writeInt(position == null ? 0 : position.longitude);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void updateTimestamp()
    {
        // Seconds since the epoch, truncated to int.
        this.timestamp = (int) (System.currentTimeMillis() / 1000);
    }

    public boolean isExpiring()
    {
        return mode != 0;
    }

    public void paint(Graphics g, int x, int y, int anchor)
    {
        g.drawImage(Skin.getImage(isExpiring() ? 1 : 2), x, y, anchor);
    }

    public boolean isExpandable()
    {
        return false;
    }

    /**
     * Orders case-insensitively by name.
     */
    public int compare(Object object2)
    {
        final String left = this.getName().toLowerCase();
        final String right = ((Place) object2).getName().toLowerCase();
        return left.compareTo(right);
    }

    public String toString()
    {
        return getName();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof Place)
        {
            Place that = (Place) obj;
            // Places match when name, address details and position all match through
            // NavigationUtils.isEqual. All other fields are ignored.
            return NavigationUtils.isEqual(that.getName(), this.getName())
            && NavigationUtils.isEqual(that.details, this.details)
            && NavigationUtils.isEqual(that.position, this.position);
        }
        else
            return false;
    }

    public boolean isHighlighted()
    {
        // Disabled places are the highlighted ones in the list.
        return !enabled;
    }

    public String getSubtext()
    {
        StringBuffer buffer = new StringBuffer();
        
        if (details != null)
        {
            // Address rows show the city, then the display name, or the city part when the display
            // name is empty.
            buffer.append(details.city);

            String locality = details.getDisplayName();
            String region = details.cityPart;

            if (locality.length() > 0 || region.length() > 0)
            {
                buffer.append(", ");
                buffer.append(locality.length() > 0 ? locality : region);
            }
        }
        else if (position != null)
        {
            buffer.append(position.formatLatitude());
            buffer.append(", ");
            buffer.append(position.formatLongitude());
        }
        
        return buffer.toString();
    }
}
