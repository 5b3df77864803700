package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.widget.ListItem;

public class Constants implements ItemComparator, ListItem {

    public static int TYPE_UNSPECIFIED = 0;
    public static int TYPE_PRIMARY = 1;
    public static int TYPE_SECONDARY = 2;

    public int timeMode = 0;
    public int timestamp = 0;
    public boolean flagged = false;
    public boolean closed = false;
    public boolean enabled = true;
    protected String name = null;
    private byte code = 0;
    public String street = null;
    public String city = null;
    public String reference = null;
    public SearchCriteria roadInfo = null;
    public GeoPoint location = null;
    public int sequence = 0;
    public Image icon = null;
    public int priority = 0;

    public Constants() {
    }

    /**
     * Base copy constructor. Does not copy properties such as timed/flagged.
     */
    public Constants(Constants other) {
        // References are shared, not copied, so roadInfo, location and icon are the same objects
        // as in other. The code and time fields keep their defaults.
        this.name = other.getName();
        this.street = other.street;
        this.city = other.city;
        this.reference = other.reference;
        this.roadInfo = other.roadInfo;
        this.location = other.location;
        this.sequence = other.sequence;
        this.icon = other.icon;
        this.priority = other.priority;
    }

    /**
     * The field order must match write(). The timed fields appear only when timeMode is non-zero,
     * and timestamp is stored relative to timeOrigin.
     */
    public Constants(DataInputStream input, StringCodec streams, int timeOrigin, int version) throws IOException {
        timeMode = input.readInt();
        if (timeMode != 0) {
            timestamp = timeOrigin + input.readInt();
            flagged = input.readBoolean();
            closed = input.readBoolean();
            enabled = input.readBoolean();
        }

        name = streams.readByteString(input);
        code = input.readByte();
        street = streams.readByteString(input);
        city = streams.readByteString(input);

        // Streams before version 6 have no sequence field, so sequence stays 0 for them.
        if (version >= 6) {
            sequence = input.readInt();
        }

        reference = streams.readShortString(input);

        if (input.readBoolean()) {
            this.roadInfo = new SearchCriteria(input, streams);
        }

        int lon = input.readInt();
        int lat = input.readInt();

        // A location written as null comes back as a point at 0, 0, not as null.
        location = new GeoPoint(lat, lon);
    }

    public Constants(String name, SearchCriteria roadInfo, GeoPoint location) {
        this.name = name;
        this.roadInfo = roadInfo;
        this.location = location;
    }

    /**
     * The reading constructor always reads the enabled flag for timed entries, so streams meant
     * for it need writeEnabled true. Sequence is always written, which matches the version 6 and
     * later layout.
     */
    public void write(DataOutputStream output, int timeOrigin, boolean writeEnabled) throws IOException {
        output.writeInt(timeMode);
        if (timeMode != 0) {
            output.writeInt(timeOrigin == 0 ? timestamp : Math.min(0, timestamp - timeOrigin));
            output.writeBoolean(flagged);
            output.writeBoolean(closed);
            if (writeEnabled) {
                output.writeBoolean(enabled);
            }
        }

        StringCodec.writeByteString(output, getName());
        output.writeByte(code);
        StringCodec.writeByteString(output, street);
        StringCodec.writeByteString(output, city);
        output.writeInt(sequence);
        StringCodec.writeShortString(output, reference);
        output.writeBoolean(roadInfo != null);
        if (roadInfo != null) {
            // These seven strings are the stream form of roadInfo, in this order.
            StringCodec.writeByteString(output, roadInfo.getCountry());
            StringCodec.writeByteString(output, roadInfo.getCounty());
            StringCodec.writeByteString(output, roadInfo.getStreet());
            StringCodec.writeByteString(output, roadInfo.getCity());
            StringCodec.writeByteString(output, roadInfo.getDistrict());
            StringCodec.writeByteString(output, roadInfo.getSurname());
            StringCodec.writeByteString(output, roadInfo.getFirstName());
        }
        output.writeInt(location == null ? 0 : location.longitude);
        output.writeInt(location == null ? 0 : location.latitude);
    }

    /************************************/ 
    /* Setters and getters              */
    /************************************/

    /**
     * Returns the user visible (displayed) name of the location
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the location
     * @param name Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the creation time of this location to the current time
     */
    public void touch() {
        // Seconds since 1970, which still fits in an int.
        timestamp = (int) (System.currentTimeMillis() / 1000);
    }

    public boolean isTimed() {
        return (timeMode != 0);
    }

    /************************************/
    /* Implements ListItem interface     */
    /************************************/

    public void paint(Graphics g, int x, int y, int anchor) {
        g.drawImage(Skin.getImage(isTimed() ? 1 : 2), x, y, anchor);
    }

    public boolean isExpandable() {
        return false;
    }

    /************************************/
    /* Implements Ordered interface     */
    /************************************/

    /**
     * Compares this object with another location and returns
     * an integer indicating the sorting order for the objects.
     * @param obj object to compare; must be a Constants
     * @return negative value if this object is sorted before obj,
     * positive if afterwards, and zero if the objects are equal
     */
    public int compare(Object obj, int field) {
        // This is a case-insensitive order by name. Both names must be non-null.
        return getName().toLowerCase().compareTo(((Constants)obj).getName().toLowerCase());
    }

    /**
     * Returns true if the provided object matches this one.
     * Name, address and location are compared with the name,
     * address and location of the given object respectively.
     * Street and city are not considered.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Constants) {
            Constants other = (Constants) obj;
            // The sequence, priority, time and flag fields are also ignored.
            return NavigationUtils.isEqual(other.getName(), this.getName()) &&
                    NavigationUtils.isEqual(other.roadInfo, this.roadInfo) &&
                    NavigationUtils.isEqual(other.location, this.location);
        }

        return false;
    }

    /**
     * Returns the name of the location object.
     */
    public String toString() {
        return this.getName();
    }

    /************************************/
    /* Local methods                    */
    /************************************/

    /**
     * Returns a description of this location, based on its
     * associated search criteria: the street, followed by a comma
     * and the display name or else the city name. Without search
     * criteria, the coordinates are used.
     * @return location description
     */
    public String getSubtext() {

        StringBuffer description = new StringBuffer();

        // Display location as address
        if (roadInfo != null) {
            // The search criteria must give non-null street, display name and city. For example,
            // street "Main St" with display name "12" gives "Main St, 12". With an empty display
            // name and city "Town" it gives "Main St, Town".
            description.append(roadInfo.getStreet());
            String num = roadInfo.getDisplayName();
            String city = roadInfo.getCity();
            if (num.length() > 0 || city.length() > 0) {
                description.append(", ");
                description.append(num.length() > 0 ? num : city);
            }
        }
        // Display location as coordinates
        else if (location != null) {
            description.append(location.formatLongitude());
            description.append(", ");
            description.append(location.formatLatitude());
        }

        return description.toString();
    }

    public boolean isHighlighted() {
        return !enabled;
    }
}
