/*
 * Parses one traffic message from a binary server stream in a fixed field order, then serves it to
 * list and map drawing. The constructor reads text fields, an expiry, a severity, an optional
 * badge, optional delay values and a location whose shape depends on a type letter: a typed point,
 * a typed line, corner segments plus an optional polygon, or a bounding area. Display methods work
 * only from these fields: paintItem lays out the icon, badge and text rows for a menu list,
 * mirroring them for right-to-left settings, and paintCorner draws a framed delay box. Delay text
 * and icon blinking depend on live navigation progress and the current clock.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.BadgeStyle;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

public class TrafficMessage implements 
            ListItem2, Orderable, Sized {

    /**
     * Owning list; paintItem reads its hasAlerts flag to decide whether to reserve and paint the
     * severity stripe.
     */
    public Departures parent = null;

    /**
     * Sole field compared by equals.
     */
    public int messageId = 0;
    
    public String customText = null;
    public String fromName = null;
    public String toName = null;
    public String location = null;
    
    /**
     * Selects the type name, the icon and the bit tested in matchesTypeMask; code 8 and unknown
     * codes fall back to the default name and icon.
     */
    public byte typeCode = 0;
    /**
     * Shape letter: P is a point, L a line, V corner segments with an optional polygon, and A an
     * area; it decides which of corners, points and bounds the constructor fills.
     */
    public char locationType = 'P';
    /**
     * The default of -1 is outside the 1 to 3 range, so colorFor gives -1 and no stripe is drawn.
     */
    public byte severity = -1;
    public BadgeStyle badge = null;
    /**
     * Absolute expiry in milliseconds, or 0 for none.
     */
    public long expiryTime = 0;
    
    public boolean flagged = false;
    public boolean avoided = false;

    /**
     * Values compared against the navigation travelled count; a minDelay of -1 means no delay
     * data, which getRouteDelayText tests.
     */
    public int minDelay = -1;
    public int maxDelay = -1;

    public int radius = 0;
    public boolean cached = false;
    public int distance = 0;
    
    
    public PointSegment[] corners = null;
    public GeoPoint[] points = null;
    public GeoBounds bounds = null;
    /**
     * Millisecond time of the last update; the 6-second blink window starts here.
     */
    public long lastUpdate = 0;
    
    /**
     * Bounds computed once by getBounds from the corner or point data and reused afterwards.
     */
    private GeoBounds cachedBounds = null;
    
    /**
     * Sort key returned by size; it stays -1 until assigned.
     */
    public int sortIndex=-1;

    /**
     * Fields must be read in exactly this order because the stream carries no tags; zones and
     * delays say whether the name pair and the delay block are present, and startTime is the
     * millisecond base for the relative expiry.
     */
    public TrafficMessage(Departures dep, DataInputStream in, DataStreams streams,
            long startTime, boolean zones, boolean delays) throws IOException {
        int i;
        parent = dep;

        messageId = in.readInt();
        if (zones) {
            fromName = streams.readString(in);
            toName = streams.readString(in);
        }

        typeCode = (byte) in.read();
        // Skips one byte that the message does not keep.
        in.read();

        customText = streams.readByteString(in);

        // The expiry arrives as seconds after startTime: 60 with a startTime of 5000 ms gives
        // 65000 ms, while 0 stays 0 to mean no expiry.
        expiryTime = in.readInt();
        if (expiryTime != 0) {
            expiryTime = startTime + expiryTime * 1000L;
        }
        
        severity = in.readByte();

        location = streams.readByteString(in);

        flagged = in.readBoolean();

        final String badgeText = streams.readByteString(in);
        if (badgeText != null) {
            // Colour ints follow the badge text only when that text is present, in the order
            // inner, text, outer; the instance initializer runs during construction, so the stream
            // is consumed right here.
            badge = new BadgeStyle() {
                {
                    text = badgeText;
                    innerColor = in.readInt();
                    textColor = in.readInt();
                    outerColor = in.readInt();
                }
            };
        }

        // Skips one byte, then a counted list of 5-byte entries (a byte and an int) that are read
        // only to keep the stream aligned, adding their size to ServerRequest.bytesTransferred.
        in.read();

        int counts = in.read();
        for (i = 0; i < counts; i++) {
            in.read();
            in.readInt();
            ServerRequest.bytesTransferred += 5;
        }

        if (delays) {
            // maxDelay arrives as a step above minDelay in units of 100: minDelay 500 with a step
            // of 3 gives 800. Radius and distance are likewise sent in hundreds.
            minDelay = in.readInt();
            maxDelay = minDelay + in.readShort() * 100;

            radius = in.readShort() * 100;
            distance = in.readShort() * 100;
        }

        locationType = (char) in.readByte();
        // Adds a fixed 12 to the shared transfer counter before the shape-specific amounts below.
        ServerRequest.bytesTransferred += 12;
        switch (locationType) {
        case 'P':
            TypedPoint[] tp = new TypedPoint[1];
            points = tp;
            int lat = in.readInt();
            int lon = in.readInt();
            byte type = in.readByte();
            tp[0] = new TypedPoint(lat, lon, type);
            ServerRequest.bytesTransferred += 9;
            break;
        case 'L':
            // The point count is one unsigned byte, so a line holds at most 255 points.
            int pointCount = in.read();
            tp = new TypedPoint[pointCount];
            points = tp;
            for (i = 0; i < pointCount; i++) {
                lat = in.readInt();
                lon = in.readInt();
                type = in.readByte();
                tp[i] = new TypedPoint(lat, lon, type);
            }
            ServerRequest.bytesTransferred += 1 + pointCount * 9;
            break;
        case 'V':
            int segmentCount = in.readShort();

            corners = new PointSegment[segmentCount];
            for (int c = 0; c < segmentCount; c++) {
                PointSegment corner = new PointSegment();
                corners[c] = corner;

                corner.offset = in.readInt();
                corner.length = in.read();

                // The first point is absolute and each further point adds a Route.readVarInt delta
                // to the running lat and lon, so every segment needs at least one point.
                int pc = in.readShort();
                corner.points = new GeoPoint[pc];

                lat = in.readInt(); // Initial position, absolute
                lon = in.readInt();
                corner.points[0] = new GeoPoint(lat, lon);

                for (int p = 1; p < pc; p++) {
                    lat += Route.readVarInt(in);
                    lon += Route.readVarInt(in);
                    corner.points[p] = new GeoPoint(lat, lon);
                }
                ServerRequest.bytesTransferred += 2 + pc * 9;
            }

            // An optional polygon with absolute coordinates follows the corner segments; when its
            // count is not positive, points stays null.
            int polyPointCount = in.readShort();
            ServerRequest.bytesTransferred += 2;
            if (polyPointCount > 0) {
                points = new GeoPoint[polyPointCount];
                for (i = 0; i < polyPointCount; i++) {
                    lat = in.readInt();
                    lon = in.readInt();
                    points[i] = new GeoPoint(lat, lon);
                    ServerRequest.bytesTransferred += 8;
                }
            }
            break;
        case 'A':
            lat = in.readInt();
            lon = in.readInt();
            int height = in.readInt();
            int width = in.readInt();
            bounds = new GeoBounds(lat, lon, height, width);
            ServerRequest.bytesTransferred += 16;
            break;
        // An unknown letter is only logged: no location data is read, so corners, points and
        // bounds all stay null.
        default:
            Lightpilot.logError(
                    "Wrong location type in TrafficMessage contructor:"
                            + locationType, null);
        }
    }
    
    /**
     * Codes 1 to 7 and 9 each have their own text table entry; 8 and any other code share the last
     * one.
     */
    public String getTypeName() {
        switch (typeCode) {
        case 1:
            return TextTable.texts[639];
        case 2:
            return TextTable.texts[640];
        case 3:
            return TextTable.texts[641];
        case 4:
            return TextTable.texts[642];
        case 5:
            return TextTable.texts[643];
        case 6:
            return TextTable.texts[644];
        case 7:
            return TextTable.texts[645];
        case 9:
            return TextTable.texts[646];
        default:
            return TextTable.texts[647];
        }
    }

    public boolean hasIcon() {
        return false;
    }

    /**
     * Severities 1 to 3 map to palette entries; anything else returns -1, which paintItem treats
     * as no stripe.
     */
    public static int colorFor(int severityCode) {
        switch (severityCode) {
            case 1:
                return Colors.palette[86];
            case 2:
                return Colors.palette[85];
            case 3:
                return Colors.palette[84];
            default:
                return -1;
        }
    }
    
    /**
     * Covers the same severity range as colorFor, returning an empty string outside it.
     */
    public static String labelFor(int severityCode) {
        switch (severityCode) {
            case 1:
                return TextTable.texts[662];
            case 2:
                return TextTable.texts[661];
            case 3:
                return TextTable.texts[660];
            default:
                return "";
        }
    }
    
    /**
     * Codes 3 and 9 share one icon; getIcon turns the returned name into a /name.png resource
     * path.
     */
    public static String typeToIconName(int typeCode) {
        switch (typeCode) {
            case 1:
                return "trafficRoadWork";
            case 2:
                return "trafficAccident";
            case 3:
            case 9:
                return "trafficQueue";
            case 4:
                return "trafficRoadCondition";
            case 5:
                return "trafficAnimal";
            case 6:
                return "trafficLight";
            case 7:
                return "trafficSpeedControl";
            default:
                return "trafficOther";
        }
    }

    public Image getIcon() {
        return DrawUtil.getImage("/" + TrafficMessage.typeToIconName(typeCode) + ".png");
    }
    
    /**
     * Corner messages start at the first point of their first segment and others at points[0];
     * area messages keep points null, so callers must not use this for them.
     */
    public GeoPoint getFirstPoint() {
        if (isCorner()) {
            return corners[0].points[0];
        } else {
            return points[0];
        }
    }

    /**
     * Draws the type icon and, for avoided messages, the avoided overlay on top at the same
     * position.
     */
    public void drawIcon(Graphics g, int x, int y, int iconSelectionBorder) {
        String fileName = typeToIconName(typeCode);
        DrawUtil.drawNamedIcon(g, x, y, fileName, iconSelectionBorder);
        if (avoided) {
            DrawUtil.drawNamedIcon(g, x, y, "trafficAvoided", iconSelectionBorder);
        }
    }

    public boolean isAreaType() {
        return locationType == 'A';
    }

    public boolean isCorner() {
        return locationType == 'V';
    }

    /**
     * Tests bit typeCode of mask: typeCode 3 checks the bit worth 8, so mask 10 matches and mask 5
     * does not.
     */
    public boolean matchesTypeMask(int mask) {
        return (mask & (1 << typeCode)) > 0;
    }

    /**
     * Returns the larger of the text block height and the icon-and-badge column extent; when there
     * is no badge, paintItem centres the 26-pixel icon within this value.
     */
    public int getExtraWidth() {
        return Math.max(computeRowHeight(), computeBadgeWidth());
    }

    public int getItemType() {
        return 2;
    }

    /**
     * Horizontally the layout is a 5-pixel severity stripe (only when the parent has alerts), then
     * a column at least 30 pixels wide holding the icon and badge, then the text; hbBack is the
     * text's distance from the near edge. Right-to-left mode mirrors every x position and
     * right-aligns each string at its anchor.
     */
    public void paintItem(MenuList menu, Graphics g, boolean highlighted, int x, int y, int w, int h) {
        int leftMargin = 0;
        if (parent.hasAlerts) {
            leftMargin = 5;
        }

        TextStyle smallStyle = WidgetPanel.buttonStyle;
        TextStyle normalStyle = WidgetPanel.bodyStyle;

        int itemIconWidth = 5 + Math.max(26, smallStyle.lineHeight);
        int badgeW = badgeWidth(normalStyle);
        badgeHeight(normalStyle);
        int paddingToImage = 5;
        int paddingToText = 5;
        int columnWidth = Math.max(badgeW, 30);

        int hbBack = leftMargin + paddingToImage + columnWidth + paddingToText;

        int rightTypeX;
        int stripeX;
        int rightTextX;
        int hbPoint;
        int hbStartX;
        int hbEndX;
        
        int contentY = y + 5;

        int textY = contentY;
        int batchPos = 0;

        if (Settings.rightToLeft) {
            hbPoint = x + w - leftMargin - paddingToImage - columnWidth/2;
            hbStartX = hbPoint - 15;
            hbEndX = hbPoint - badgeW / 2;
            rightTypeX = x + w - hbBack;
            rightTextX = x + w - hbBack;
            stripeX = w + x - leftMargin;
        } else {
            hbPoint = x + leftMargin + paddingToImage + columnWidth/2;
            hbStartX = hbPoint - 15;
            hbEndX = hbPoint - badgeW / 2;
            rightTypeX = x + hbBack;
            rightTextX = x + hbBack;
            stripeX = x;
        }

        // Paint severity stripe
        if (parent.hasAlerts) {
            int col = TrafficMessage.colorFor(severity);
            if (col != -1) {
                g.setColor(col);
                g.fillRect(stripeX, y + 1, leftMargin, h - 1);
            }
        }

        // When the icon column is taller than the text block, the text moves down by the
        // difference: 54 against 50 shifts it by 4 pixels.
        if (computeBadgeWidth() > computeRowHeight()) {
            contentY += computeBadgeWidth() - computeRowHeight();
        }

        // Style 1 uses a separate colour pair; getStyle in this class returns 0.
        if (getStyle() == 1) {
            g.setColor(Colors.palette[highlighted ? 78 : 72]);
        } else {
            g.setColor(Colors.palette[highlighted ? 73 : 71]);
        }

        String nameLabel = this.toString();
        int hbRight = x + w - hbBack;

        if (nameLabel != null) {
            if (Settings.rightToLeft) {
                smallStyle.drawText(g, nameLabel, rightTypeX - smallStyle.getStringWidth(nameLabel), contentY);
            } else {
                smallStyle.drawText(g, nameLabel, rightTypeX, contentY);
            }
        }

        contentY += smallStyle.lineHeight + 2;

        if (highlighted) {
            g.setColor(Colors.palette[74]);
        } else {
            g.setColor(Colors.palette[71]);
        }

        // The from-name is cut to the width hbRight and then to its first line.
        String primary = WidgetPanel.scrollStyle.truncateToWidth(fromName, hbRight);
        int primaryLimit = primary.indexOf("\n");
        if (primaryLimit > -1) {
            primary = primary.substring(0, primaryLimit);
        }
        if (Settings.rightToLeft) {
            WidgetPanel.scrollStyle.drawText(g, primary, rightTextX - WidgetPanel.scrollStyle.getStringWidth(primary), contentY);
        } else {
            WidgetPanel.scrollStyle.drawText(g, primary, rightTextX, contentY);
        }
        contentY += WidgetPanel.scrollStyle.lineHeight;

        String secondary = WidgetPanel.scrollStyle.truncateToWidth(getDelayText(), hbRight);
        if (Settings.rightToLeft) {
            WidgetPanel.scrollStyle.drawText(g, secondary, rightTextX - WidgetPanel.scrollStyle.getStringWidth(secondary), contentY);
        } else {
            WidgetPanel.scrollStyle.drawText(g, secondary, rightTextX, contentY);
        }

        // With a badge, the badge top is placed badgeInset above the delay row and the icon sits 5
        // pixels plus its 26-pixel height above the badge. Without a badge, the icon is centred
        // vertically and paintBadge draws nothing.
        if (badge != null) {
            batchPos = contentY - badgeInset(normalStyle);
            textY = batchPos - 5 - 26;
        } else {
            textY = y + (getExtraWidth() - 26) / 2;
        }
        
        drawIcon(g, hbStartX, textY, 20);
        paintBadge(g, hbEndX, batchPos, normalStyle);
    }

    /**
     * Fills the outer colour over the whole badge, then the inner colour inset by the padding,
     * then centres the text horizontally two paddings below the top. With a 14-pixel line height
     * the padding is 2, the badge is 18 high and the inner fill is 14 high.
     */
    public void paintBadge(Graphics g, int x, int y, TextStyle style) {
        if (badge != null) {
            int w = badgeWidth(style);
            int h = badgeHeight(style);
            int p = badgePadding(style);

            int outer = badge.outerColor;
            int inner = badge.innerColor;
            int text = badge.textColor;
            String s = badge.text;
            int sWidth = style.getStringWidth(s);

            g.setColor(outer);
            g.fillRect(x, y, w, h);
            g.setColor(inner);
            g.fillRect(x + p, y + p, w - 2 * p, h - 2 * p);
            g.setColor(text);
            style.drawText(g, s, x + (w - sWidth) / 2, y + 2 * p);
        }
    }

    /**
     * Draws a framed delay box whose bottom edge lies on centerY and whose left edge is centerX. A
     * null message draws only the empty frame; otherwise the shown delay is minDelay minus the
     * travelled count, clamped at 0, and the icon is added only when forMenu is set.
     */
    static public ScreenRect paintCorner(Graphics g, int centerX, int centerY,
            int minWidth, TrafficMessage tm, int maxRows, boolean forMenu) {
        NavigationState nav = Lightpilot.navigation;

        int delayToShow = tm != null ? (tm.minDelay - nav.getTravelled()) : 0;
        String delayText = tm != null ? DrawUtil.formatDelay(delayToShow < 0 ? 0 : delayToShow, false, true) : null;
        int delayWidth = tm != null ? DrawUtil.stringWidth(delayText, 1) : 0;

        int rowCount = 1;

        int lh = DrawUtil.fontHeight(1);
        int h = Math.max(26, lh);
        int textWidth = delayWidth;

        int borderWidth = 1;

        int cornerWidth = 30;

        int padding = 5;
        // The width is at least minWidth, and otherwise fits the delay text plus padding on both
        // sides and one border.
        int width = Math.max(minWidth, textWidth + padding * 2 + borderWidth);
        // With one row and a 16-pixel font, h is 26 and the height is 2 + 5 + 30 + 31 = 68.
        int height = 2 * borderWidth + padding * 1 + cornerWidth + (rowCount) * (h + padding);

        int x = centerX;
        int y = centerY - height;
        int yy = y + borderWidth + padding;

        String infoPath = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";

        DrawUtil.drawCornerFrame(g, x, y, width, height, height / 2, borderWidth, 140, 142, 142, infoPath);

        if (tm != null) {
            if (forMenu) {
                int iconX = x + (width - 26) / 2;
                tm.drawIcon(g, iconX, yy, 0);
            }

            DrawUtil.drawLabel(g, delayText, x + padding, yy + cornerWidth + padding + (h - lh) / 2, 1, false);
            yy += h + padding;
        }

        return new ScreenRect(x, y, width, height);
    }

    /**
     * Adds top padding, the type line, a gap and two scroll-style lines: line heights of 16 and 14
     * give 5 + 16 + 5 + 28 = 54.
     */
    private int computeRowHeight() {
        int topPadding = 5;
        int lineGap = 5;

        int typeH = WidgetPanel.buttonStyle.lineHeight;
        int restH = WidgetPanel.scrollStyle.lineHeight;

        int rowH = topPadding + typeH + lineGap + (restH * 2);
        return rowH;
    }

    /**
     * Starts from 31 and, with a badge, adds a 5-pixel gap plus the badge height: a 14-pixel body
     * line gives 31 + 5 + 18 = 54.
     */
    private int computeBadgeWidth() {
        int w = 31;
        if (badge != null) {
            w += 5 + badgeHeight(WidgetPanel.bodyStyle);
        }
        return w;
    }

    /**
     * Every badge gets the same width, sized for the wider of two three-character samples plus
     * four paddings, whatever its actual text.
     */
    public static int badgeWidth(TextStyle style) {
        return 4 * badgePadding(style) + Math.max(style.getStringWidth("888"), style.getStringWidth("E88"));
    }

    public static int badgeHeight(TextStyle style) {
        return badgePadding(style) * 2 + style.lineHeight;
    }

    /**
     * Two pixels of padding for line heights above 11, otherwise one.
     */
    public static int badgePadding(TextStyle style) {
        return style.lineHeight > 11 ? 2 : 1;
    }

    public static int badgeInset(TextStyle style) {
        return badgePadding(style) * 2;
    }

    /**
     * Returns null when there is no expiry. days is the whole number of days left, truncated
     * toward zero; below 2, an expiry on today's weekday uses message 648 with the time, and one
     * on the next weekday, including the wrap from 7 to 1, uses message 649. Any other case falls
     * through to message 648 with a date, passing days < 5 as the date flag.
     */
    public String getDateText() {
        if (expiryTime == 0) {
            return null;
        }

        Date off = new Date(expiryTime);
        Calendar cal = Calendar.getInstance();

        if (cal != null) {
            cal.setTime(off);

            long ms = expiryTime - System.currentTimeMillis();
            int days = (int) (ms / (24 * 3600 * 1000L));

            if (days < 2) {
                Calendar tmp = Calendar.getInstance();
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                int today = tmp.get(Calendar.DAY_OF_WEEK);
                if (today == dow) {
                    return DrawUtil.formatMessage(648, DrawUtil.formatTime(cal));
                } else if (today + 1 == dow || (today == 7 && dow == 1)) {
                    return DrawUtil.formatMessage(649, DrawUtil.formatTime(cal));
                }
            }

            return DrawUtil.formatMessage(648, DrawUtil.formatDate(cal, days < 5));
        }
        return "";
    }

    /**
     * Area messages return their stored bounds. Other messages compute bounds once from the corner
     * segment points or from points and cache them, so later changes to those arrays are not
     * reflected, and for corner messages the polygon points are not included.
     */
    public GeoBounds getBounds() {
        if (bounds != null) {
            return bounds;
        } else if (cachedBounds != null) {
            return cachedBounds;
        }

        GeoBounds gb = new GeoBounds();
        if (isCorner()) {
            for (int i = 0; i < corners.length; i++) {
                GeoPoint[] gp = corners[i].points;
                for (int j = 0; j < gp.length; j++) {
                    gb.includePoint(gp[j]);
                }
            }
        } else {
            for (int i = 0; i < points.length; i++) {
                gb.includePoint(points[i]);
            }
        }

        cachedBounds = gb;
        return cachedBounds;
    }

    public String toString() {
        if (customText != null) {
            return customText;
        } else {
            return getTypeName();
        }
    }

    public String getSecondaryText() {
        return getDelayText();
    }

    public String getAltText() {
        return null;
    }

    /**
     * Shows a dash unless navigation is active and the far value is still ahead. Both values are
     * reduced by the travelled count and the near one is clamped at 0: minDelay 1200, maxDelay
     * 1500 and 1000 travelled show the formatted 200 and 500, joined with a dash only when the two
     * formatted strings differ.
     */
    public String getDelayText() {
        NavigationState nav = Lightpilot.navigation;
        String text = "-";
        if (nav.isNavigating()) {
            int travelled = nav.getTravelled();
            int firstMin = minDelay - travelled;
            int firstMax = maxDelay - travelled;

            if (firstMax > 0) {
                text = DrawUtil.formatDelay(firstMin < 0 ? 0 : firstMin, false, true);
                if (minDelay != maxDelay) {
                    String last = DrawUtil.formatDelay((maxDelay - travelled), false, true);
                    if (!last.equals(text)) {
                        text += " - " + last;
                    }
                }
            }
        }
        return text;
    }

    public String getLocationName() {
        return location;
    }

    public int getStyle() {
        return 0;
    }

    public short getCommand() {
        return (short) 1;
    }

    /**
     * Only comparison kind 2 orders items, by sortIndex through size; every other kind reports
     * them as equal.
     */
    public int compareItem(Object item, int type) {
        switch (type) {
        case 2:
            return size() - ((Sized) item).size();
        default:
            return 0;
        }
    }

    public int size() {
        return sortIndex;
    }

    /**
     * Without delay data (minDelay -1), shows the distance from the GPS position to the first
     * point, or an empty string when there is no fix or the message is an area, which has no points.
     */
    public String getRouteDelayText() {
        if (minDelay >= 0) {
            return getDelayText();
        } else {
            if (Lightpilot.locator.hasFix() && !isAreaType()) {
                int d = getFirstPoint().
                        roundedDistanceTo(Lightpilot.locator.position);
                return DrawUtil.formatDistanceUnits(d, false);
            } else {
                return "";
            }
        }
    }

    public boolean equals(Object o) {
        if (o instanceof TrafficMessage) {
            return ((TrafficMessage)o).messageId == messageId;
        } else {
            return false;
        }
    }

    /**
     * For the 6 seconds after lastUpdate the result alternates each whole second and is true on
     * even seconds: 2.5 s after gives true and 3.5 s gives false. After that window it stays true.
     */
    public boolean isBlinking() {
        long now = System.currentTimeMillis();
        if (lastUpdate + 6 * 1000L > now) {
            return ((now - lastUpdate) / 1000L) % 2L == 0;
        } else {
            return true;
        }
    }

    /**
     * Within the same window, returns the milliseconds into the current second with 0 moved to
     * 1000, so the value runs from 1 to 1000; outside the window it returns 0.
     */
    public long getBlinkPhase() {
        long now = System.currentTimeMillis();
        if (lastUpdate + 6 * 1000L > now) {
            long offset = (now - lastUpdate) % 1000L;
            return offset < 1 ? offset + 1000L : offset;
        } else {
            return 0;
        }
    }
}
