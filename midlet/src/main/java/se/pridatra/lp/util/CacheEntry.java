package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;

public class CacheEntry {

    public int messageId = 0;
    public String title = null;
    public String subtitle = null;
    /**
     * Traffic message type, 1 to 6 for a known type, see getTypeName().
     */
    public int eventType = 0;
    /**
     * Location type: 'P' for a point, 'L' for a line or 'A' for an area.
     */
    public char locationType = 'P';
    /**
     * Point in time when this message is no longer valid, in milliseconds since 1970,
     * or 0 if this message has no defined expiry time.
     */
    public long expiryTime = 0;
    /**
     * Cache for getIcon() method.
     */
    public Image icon = null;
    /**
     * Locations at which the traffic message applies if it is a point or line type.
     */
    public TypedPoint[] locations = null;
    /**
     * Bounds containing the traffic message's area of application, if set.
     */
    public Bounds area = null;

    /**
     * Creates an entry from a serialised representation in the form of a DataInputStream.
     */
    public CacheEntry(DataInputStream input, long baseTime, boolean readText) throws IOException {

        // The buffer inside this helper is reused for both text fields and only grows, so a long
        // title also serves the subtitle.
        DataStreams streams = new DataStreams();

        // The field order here is the stream format. Title and subtitle are present only when
        // readText is set, so the writer and the reader must agree on that flag.
        messageId = input.readInt();
        if (readText) {
            title = streams.readShortString(input);
            subtitle = streams.readShortString(input);
        }
        // read() gives the unsigned byte, so the type is 0 to 255. At end of stream it gives -1
        // instead of throwing.
        eventType = input.read();
        // The stream holds seconds relative to baseTime, and baseTime is in milliseconds. For
        // example, baseTime 1,000,000 and offset 60 give 1,060,000. An offset of 0 is kept as 0
        // and means no expiry.
        expiryTime = input.readInt();
        if (expiryTime != 0) {
            expiryTime = baseTime + (expiryTime * 1000L);
        }
        locationType = (char)input.readByte();

        switch (locationType) {
            case 'A': {
                int minX = input.readInt();
                int minY = input.readInt();
                int maxX = input.readInt();
                int maxY = input.readInt();
                area = new Bounds(minX, minY, maxX, maxY);
                break;
            }
            case 'L': {
                // The point count is one unsigned byte, so a line has at most 255 points.
                int count = input.read();
                locations = new TypedPoint[count];

                for (int i = 0; i < count; i++) {
                    int lon = input.readInt();
                    int lat = input.readInt();
                    byte type = input.readByte();
                    locations[i] = new TypedPoint(lon, lat, type);
                }
                break;
            }
            case 'P': {
                locations = new TypedPoint[1];

                int lon = input.readInt();
                int lat = input.readInt();
                byte type = input.readByte();
                locations[0] = new TypedPoint(lon, lat, type);

                break;
            }
            // An unknown type reads no further bytes and leaves both locations and area null.
            default:
                Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);
                break;
        }
    }

    public String getTypeName() {
        switch (eventType) {
            case 1:
                return "Vägarbete";
            case 2:
                return "Olycka";
            case 3:
                return "Trafikstockning";
            case 4:
                return "Väglag";
            case 5:
                return "Viltvarning";
            case 6:
                return "Signalfel";
            default:
                return "Trafikmeddelande";
        }
    }

    /**
     * The image is loaded once and kept in icon. If the load gives null, the next call tries
     * again.
     */
    public Image getIcon() {
        if (icon == null) {
            String picFile = null;
            switch (eventType) {
                case 1:
                    picFile = "trafficRoadwork.png";
                    break;
                case 2:
                    picFile = "trafficAccident.png";
                    break;
                case 3:
                    picFile = "trafficQueue.png";
                    break;
                case 4:
                    picFile = "trafficRoadCondition.png";
                    break;
                case 5:
                    picFile = "trafficAnimal.png";
                    break;
                case 6:
                    picFile = "trafficSignal.png";
                    break;
                default:
                    picFile = "trafficOther.png";
                    break;
            }

            icon = NavigationUtils.loadImage("/pic/" + picFile);
        }
        return icon;
    }

    public String getValidityText() {
        if (expiryTime == 0) return null;

        // Show millisecond time of expiry in local time
        Date expiryDate = new Date(expiryTime);
        Calendar expiryCal = Calendar.getInstance();
        expiryCal.setTime(expiryDate);

        // Try to display "valid until HH:MM" if the message expires today or tomorrow
        if ((expiryTime - System.currentTimeMillis()) < (48L * 3600 * 1000)) {
            Calendar todayCal = Calendar.getInstance();
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the day after 7 is 1. For
            // example, Saturday today and Sunday expiry give "imorgon". A same-weekday expiry is
            // taken as today.
            int expiryDay = expiryCal.get(Calendar.DAY_OF_WEEK);
            int todayDay = todayCal.get(Calendar.DAY_OF_WEEK);

            if (todayDay == expiryDay) {
                return NavigationUtils.fillFirstArg("Giltigt till %1.", formatTime(expiryCal));
            }
            else if (todayDay + 1 == expiryDay || (todayDay == 7 && expiryDay == 1)) {
                return NavigationUtils.fillFirstArg("Giltigt till imorgon %1.", formatTime(expiryCal));
            }
        }

        // Otherwise, display "valid until YYYY-MM-DD HH:MM"
        return NavigationUtils.fillFirstArg("Giltigt till %1.", formatDateTime(expiryCal));
    }

    /* === Location types === */

    public boolean isAreaType() {
        return locationType == 'A';
    }

    /* === Local methods === */

    public boolean appliesTo(int typeFilter) {
        // Each event type owns bit eventType of the filter. For example, type 3 gives mask 8, so a
        // filter of 8 or 15 matches.
        int typeMask = 1 << eventType;
        return (typeFilter & typeMask) > 0;
    }

    /*  === Private methods === */

    private String formatTime(Calendar calendar) {
        int minutes = calendar.get(Calendar.MINUTE); // Pad single-digit minutes with a zero
        String minuteText = (minutes < 10 ? "0" : "") + minutes;
        // The hour is not padded, so the result is "9:05" rather than "09:05".
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteText;
    }

    private String formatDateTime(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1; // Month as number from 0 to 11, pad with zero and turn into number between 1 and 12
        int day = calendar.get(Calendar.DAY_OF_MONTH); // Day Of month, pad with zero

        String monthText = (month < 10 ? "0" : "") + month;
        String dayText = (day < 10 ? "0" : "") + day;

        return calendar.get(Calendar.YEAR) + "-" + monthText +
                "-" + dayText + " " + formatTime(calendar);
    }
}
