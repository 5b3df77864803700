/*
 * Holds one maneuver of a route and turns it into stream data, icon, text and on-screen boxes. The
 * package-private constructor reads the fields that follow the base item data (lanes, road values,
 * alternate road name, exit numbers), and the public ones build standalone instances. The packed
 * type is split into maneuver and side, and these two values drive the icon choice, the tint, the
 * localized wording and the exit counting. The static drawing helpers share the corner-box layout.
 * The static state holds the waypoint marker offsets, set on the first marker draw, and a shared
 * default turn built when the class loads.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.util.Point;

public class TurnInstruction extends RouteItem {
    /**
     * Packed value: the maneuver sits above the lowest two bits and the side in them. It is set to
     * Integer.MIN_VALUE first, and each constructor then overwrites it.
     */
    private int m_type;
    /**
     * Stays -1 unless the constructor reads it or a constructor is given it. For fork type 36 it
     * is a zero-based position among m_exitTotal exits, and getTurnText adds 1 before showing it.
     */
    public int m_exitNumber;
    public int m_exitTotal;
    /**
     * Null when the stream holds no lanes; otherwise holds one Lane per nonzero marker byte, in
     * stream order.
     */
    public Vector m_lanes;
    public int m_laneOffset;
    /**
     * Read as a signed byte doubled, so a byte of -3 gives -6.
     */
    public int m_roadY;
    /**
     * Read as an unsigned byte tripled, so a byte of 10 gives 30.
     */
    public int m_roadT;
    public String m_altRoadName;
    /**
     * Base resource names indexed by getIconIndex; the order of the entries must match the indexes
     * that method returns.
     */
    private static final String[] m_iconNames;
    /**
     * Both offsets start at the sentinel 1000 and are replaced on the first drawWaypointMarker
     * call.
     */
    public static int m_waypointX;
    public static int m_waypointY;
    public static TurnInstruction m_defaultTurn;

    /**
     * Reads in this order: a lane list ended by a zero byte, the road Y byte, the road T byte, the
     * alternate road name, then zero, one or two shorts chosen by the maneuver.
     * Connection.byteCount grows by 2 for the two single bytes plus 2 for each short read here.
     */
    TurnInstruction(final int x, final int y, final String name, final int distance, final int duration, final int speed, final String[] names, final int heading, final int flags, final int index, final Place place, final int type, final DataReader dataReader, final DataInputStream dataInputStream) throws IOException {
        super(x, y, name, distance, duration, speed, names, heading, flags, index, place);
        this.m_type = Integer.MIN_VALUE;
        this.m_exitNumber = -1;
        this.m_exitTotal = -1;
        this.m_lanes = null;
        this.m_laneOffset = 0;
        this.m_altRoadName = null;
        // read() returns -1 at end of stream, so both a zero byte and end of stream end the lane
        // list.
        for (int read = dataInputStream.read(); read > 0; read = dataInputStream.read()) {
            if (this.m_lanes == null) {
                this.m_lanes = new Vector();
                // The lane offset is read only after the first nonzero marker, so the stream runs
                // marker, offset, lane data, marker, lane data, and so on, then 0.
                this.m_laneOffset = dataInputStream.readShort();
            }
            this.m_lanes.addElement(new Lane(x, y, read, dataInputStream));
        }
        this.m_roadY = dataInputStream.readByte() * 2;
        this.m_roadT = dataInputStream.read() * 3;
        this.m_altRoadName = dataReader.readString(dataInputStream);
        this.m_type = type;
        // Masking drops the side bits, so a packed type of 34 (32 plus side 2) takes the case 32
        // branch.
        switch (type & 0xFC) {
            case 32: {
                this.m_exitNumber = dataInputStream.readShort();
                // 4 counts the road Y and road T bytes plus the one exit-number short.
                final int count = Connection.byteCount;
                Connection.byteCount = count + 4;
                return;
            }
            case 36: {
                this.m_exitNumber = dataInputStream.readShort();
                this.m_exitTotal = dataInputStream.readShort();
                // 6 counts the two single bytes plus the exit-number and exit-total shorts.
                final int count = Connection.byteCount;
                Connection.byteCount = count + 6;
                return;
            }
            default: {
                // Only the two single road bytes were read on this path.
                final int count = Connection.byteCount;
                Connection.byteCount = count + 2;
                return;
            }
        }
    }

    /**
     * Builds an instruction with no position, stream data or lanes, and a base index of -1.
     * m_exitTotal stays -1, so type 36 gets no icon from getIconIndex when built this way.
     */
    public TurnInstruction(final int type, final int exitNumber) {
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
        this.m_type = Integer.MIN_VALUE;
        this.m_exitNumber = -1;
        this.m_exitTotal = -1;
        this.m_lanes = null;
        this.m_laneOffset = 0;
        this.m_altRoadName = null;
        this.m_type = type;
        this.m_exitNumber = exitNumber;
    }

    /**
     * Supplies the exit total as well, which fork type 36 needs for its icon choice, its tint and
     * its wording.
     */
    public TurnInstruction(final int type, final int exitNumber, final int exitTotal) {
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
        this.m_type = Integer.MIN_VALUE;
        this.m_exitNumber = -1;
        this.m_exitTotal = -1;
        this.m_lanes = null;
        this.m_laneOffset = 0;
        this.m_altRoadName = null;
        this.m_type = type;
        this.m_exitNumber = exitNumber;
        this.m_exitTotal = exitTotal;
    }

    /**
     * Returns the one shared instance from the static initializer, so every caller gets the same
     * object.
     */
    public static TurnInstruction getDefaultTurn() {
        return TurnInstruction.m_defaultTurn;
    }

    // The upper six bits of the type hold the maneuver, the lower two bits the side.
    public int getType() {
        return this.m_type & 0xFC;
    }

    /**
     * Only maneuver types 12 and 56 return false. The side bits do not matter here.
     */
    public boolean isTurn() {
        final int type = this.getType();
        return type != 12 && type != 56;
    }

    /**
     * Only maneuver type 60 makes this false; every other value, including unknown ones, returns
     * true.
     */
    public boolean isNotOff() {
        return this.getType() != 60;
    }

    /**
     * Yields 0 to 3. Side 1 tints the icon in drawTurnIcon (except for forks), and side 2 picks
     * the first string of each pair in getTurnText.
     */
    public int getSide() {
        return this.m_type & 0x3;
    }

    /**
     * Types 20 and 24 also share icon index 3.
     */
    public boolean isSlight() {
        final int type = this.getType();
        return type == 20 || type == 24;
    }

    /**
     * Index 0, small, night mode gives "/turnRightSN.png"; large in day mode gives
     * "/turnRightLD.png". Colors.nightMode is read on every call.
     */
    private static String iconPath(final int index, final boolean small) {
        final StringBuffer sb = new StringBuffer();
        sb.append('/');
        sb.append(TurnInstruction.m_iconNames[index]);
        sb.append(small ? 'S' : 'L');
        sb.append(Colors.nightMode ? 'N' : 'D');
        sb.append(".png");
        return sb.toString();
    }

    /**
     * Sizes a box around a 55 px compass arrow with the text below it, widens it to minWidth, and
     * returns the drawn width and height. Example: text 70 px wide gives max(55,70)+4*2+2 = 80,
     * and a minWidth of 90 raises it to 90.
     */
    public static int[] drawPictogram(final Graphics graphics, final int x, final int y, final int topMargin, final int direction, final String text, final int minWidth) {
        final int iconHeight = 55;
        final int iconWidth = 55;
        final int padding = 4;
        final int border = 2;
        final int font = 0;
        final int textWidth = UiUtil.measureText(text, font);
        final int width = Math.max(iconWidth, textWidth) + padding * 2 + border;
        final int height = iconHeight + padding * 2 + UiUtil.getFontHeight(font) + border + topMargin;
        final String cornerImage = Colors.nightMode ? "/largePictogramCorner_n.png" : "/largePictogramCorner.png";
        final int max = Math.max(minWidth, width);
        drawCorner(graphics, x, y, max, height, 2, 122, 121, cornerImage);
        // The arrow is centred in the width minus the right border, at radius 2+27 = 29.
        UiUtil.drawCompassArrow(graphics, x + (max - border) / 2, y + topMargin + iconHeight / 2 + padding, 2 + iconHeight / 2, direction);
        UiUtil.drawText(graphics, text, x + (max - border - textWidth) / 2, y + topMargin + iconHeight + padding * 2, font, false);
        return new int[] { max, height };
    }

    /**
     * Places the bottom-right quarter of the corner image at the box's lower-right corner, fills
     * the rest with two rectangles, and draws borderWidth lines along the bottom and right edges.
     * Example: an image 20 px high gives half = 10, so the quarter from (10,10) of size 10×10
     * lands at (x+width-10, y+height-10).
     */
    private static void drawCorner(final Graphics graphics, final int x, final int y, final int width, final int height, final int borderWidth, final int borderColor, final int fillColor, final String imageName) {
        final Image loadCachedImage = UiUtil.loadCachedImage(imageName);
        final int half = loadCachedImage.getHeight() / 2;
        UiUtil.drawRegionBlit(graphics, loadCachedImage, half, half, half, half, x + width - half, y + height - half, 0);
        graphics.setColor(Colors.palette[fillColor]);
        // The upper rectangle stops borderWidth short of the right edge and half short of the
        // bottom; the strip below it stops half short of the right edge, which leaves room for the
        // corner image.
        graphics.fillRect(x, y, width - borderWidth, height - half);
        graphics.fillRect(x, y + height - half, width - half, half - borderWidth);
        graphics.setColor(Colors.palette[borderColor]);
        for (int i = 0; i < borderWidth; ++i) {
            graphics.drawLine(x, y + height - 1 - i, x + width - half, y + height - 1 - i);
            graphics.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height - half);
        }
    }

    /**
     * Uses the same width formula as the large layout (padding 4, border 2, font 0) and counts
     * null text as 0 px wide, so with null text and minWidth 0 it gives 55+8+2 = 65.
     */
    public static int getPictogramWidth(final String text, final int minWidth) {
        final int iconWidth = 55;
        int measureText;
        if (text == null) {
            measureText = 0;
        }
        else {
            measureText = UiUtil.measureText(text, 0);
        }
        return Math.max(minWidth, Math.max(iconWidth, measureText) + 4 * 2 + 2);
    }

    /**
     * 47 equals the height drawLargePictogram yields for the small layout with no text and a zero
     * top margin: 40+3*2+1.
     */
    public static int getMinHeight() {
        return 47;
    }

    /**
     * The small flag switches the icon size, font, border and padding at once. A text line plus 2
     * px is added to the height only when text is non-null. The returned pair is the width and
     * height actually drawn.
     */
    public int[] drawLargePictogram(final Graphics graphics, final int x, final int y, final int topMargin, final boolean small, final String text, final int minWidth) {
        final int iconHeight = small ? 40 : 55;
        final int iconWidth = small ? 40 : 55;
        final int font = small ? 1 : 0;
        final int border = small ? 1 : 2;
        final int padding = small ? 3 : 4;
        int measureText;
        if (text == null) {
            measureText = 0;
        }
        else {
            measureText = UiUtil.measureText(text, font);
        }
        final int width = Math.max(iconWidth, measureText) + padding * 2 + border;
        int height = iconHeight + padding * 2 + border + topMargin;
        // Gives names such as "/smallPictogramCorner_n.png" in night mode or
        // "/largePictogramCorner.png" in day mode.
        final String cornerImage = (small ? "/small" : "/large") + "PictogramCorner" + (Colors.nightMode ? "_n.png" : ".png");
        final int max = Math.max(minWidth, width);
        if (text != null) {
            height += UiUtil.getFontHeight(font) + 2;
        }
        drawCorner(graphics, x, y, max, height, border, 122, 121, cornerImage);
        // drawTurnIcon draws with anchor 6 (LEFT | VCENTER), so x is the left edge of a centred
        // icon and y is the icon's vertical middle. The tint uses palette 121, the same colour as
        // the fill.
        this.drawTurnIcon(graphics, x + (max - border - iconWidth) / 2, y + topMargin + padding + iconHeight / 2, small, Colors.palette[121]);
        if (text != null) {
            UiUtil.drawText(graphics, text, x + (max - border - measureText) / 2, y + iconHeight + topMargin + padding * 2, font, false);
        }
        return new int[] { max, height };
    }

    /**
     * Draws nothing for maneuvers with no icon index. Forks are tinted when the exit lies in the
     * lower half, for example total 4 tints exits 0 and 1; other maneuvers are tinted when the
     * side is 1. Type 32 also writes its exit number over the icon, centred on its horizontal
     * middle.
     */
    public void drawTurnIcon(final Graphics graphics, final int x, final int y, final boolean small, final int tintColor) {
        final int iconIndex = this.getIconIndex();
        if (iconIndex == -1) {
            return;
        }
        boolean tinted;
        if (this.getType() == 36) {
            tinted = (this.m_exitNumber < this.m_exitTotal / 2);
        }
        else {
            tinted = (this.getSide() == 1);
        }
        final String iconPath = iconPath(iconIndex, small);
        Image image;
        if (tinted) {
            image = UiUtil.getTintedImage(iconPath, tintColor);
        }
        else {
            image = UiUtil.loadCachedImage(iconPath);
        }
        graphics.drawImage(image, x, y, 6);
        if (this.getType() == 32) {
            final int iconWidth = small ? 40 : 55;
            final int font = small ? 2 : 0;
            final int offset = small ? 4 : 5;
            final int textX = x + iconWidth / 2;
            // Moves the text up by half of the font height minus a small offset, so the number
            // sits near the icon's vertical middle.
            final int textY = y - (UiUtil.getFontHeight(font) - offset) / 2;
            UiUtil.drawText(graphics, Integer.toString(this.m_exitNumber), textX, textY, font, true);
        }
    }

    /**
     * Returns an index into m_iconNames, or -1 for type 52 and unknown types, and then no icon is
     * drawn. Fork type 36 maps only for totals 3 and 4 with an exit in range: total 3 gives exits
     * 0 and 2 index 7 and exit 1 index 8.
     */
    private int getIconIndex() {
        switch (this.getType()) {
            case 4: {
                return 0;
            }
            case 8: {
                return 1;
            }
            case 12: {
                return 4;
            }
            case 16: {
                return 2;
            }
            case 20:
            case 24: {
                return 3;
            }
            case 28: {
                return 5;
            }
            case 32: {
                return 6;
            }
            case 36: {
                switch (this.m_exitTotal) {
                    case 3: {
                        if (this.m_exitNumber == 1) {
                            return 8;
                        }
                        if (this.m_exitNumber == 0 || this.m_exitNumber == 2) {
                            return 7;
                        }
                        break;
                    }
                    case 4: {
                        if (this.m_exitNumber == 0 || this.m_exitNumber == 3) {
                            return 9;
                        }
                        if (this.m_exitNumber == 1 || this.m_exitNumber == 2) {
                            return 10;
                        }
                        break;
                    }
                }
                break;
            }
            case 40: {
                return 13;
            }
            case 44: {
                return 12;
            }
            case 56:
            case 60: {
                return 11;
            }
        }
        return -1;
    }

    /**
     * For the paired maneuvers, side 2 picks the first string of the pair and any other side picks
     * the second. Types 32 and 36 build their text from message templates, and type 52 gives an
     * empty string.
     */
    public String getTurnText() {
        final int type = this.getType();
        final boolean sideTwo = this.getSide() == 2;
        switch (type) {
            case 4: {
                if (sideTwo) {
                    return Strings.texts[287];
                }
                return Strings.texts[288];
            }
            case 8: {
                if (sideTwo) {
                    return Strings.texts[289];
                }
                return Strings.texts[290];
            }
            case 12: {
                return Strings.texts[294];
            }
            case 16: {
                if (sideTwo) {
                    return Strings.texts[295];
                }
                return Strings.texts[296];
            }
            case 20: {
                if (sideTwo) {
                    return Strings.texts[297];
                }
                return Strings.texts[298];
            }
            case 24: {
                if (sideTwo) {
                    return Strings.texts[299];
                }
                return Strings.texts[300];
            }
            case 28: {
                return Strings.texts[285];
            }
            case 32: {
                return UiUtil.formatMessage1(291, UiUtil.dayName(this.m_exitNumber));
            }
            case 36: {
                // Count the exit from the nearer end of the fork.
                final int ordinal = this.m_exitNumber + 1;
                int adjust;
                if (sideTwo) {
                    adjust = 0;
                }
                else {
                    adjust = 1;
                }
                // Decides which end to count the exit from. Total 3, exit 1: ordinal 2. Side 2
                // gives half = 1, so it counts back and shows 3-1 = 2. Any other side gives half =
                // 2, so it counts forward and shows 2 with message 293.
                final int half = (this.m_exitTotal + adjust) / 2;
                boolean countBack;
                if (ordinal > half) {
                    countBack = true;
                }
                else {
                    countBack = false;
                }
                int messageId = 293;
                if (countBack) {
                    messageId = 292;
                }
                int exitNumber;
                if (countBack) {
                    // Counting back, the last exit is shown as 1: total 4, exit 3 gives 1.
                    exitNumber = this.m_exitTotal - this.m_exitNumber;
                }
                else {
                    exitNumber = this.m_exitNumber + 1;
                }
                return UiUtil.formatMessage1(messageId, UiUtil.dayName(exitNumber));
            }
            case 40: {
                return Strings.texts[286];
            }
            case 44: {
                return Strings.texts[303];
            }
            case 52: {
                return "";
            }
            case 56: {
                return Strings.texts[301];
            }
            case 60: {
                return Strings.texts[302];
            }
            default: {
                return "Unknown turn instruction";
            }
        }
    }

    /**
     * Capitalises the first letter of the turn text and joins the road names with text 305. The
     * alternate name is added only when a main road name exists and the alternate name is
     * non-empty and different from it. A full stop is added unless the result is empty or already
     * ends with one.
     */
    public String getDescription() {
        final StringBuffer sb = new StringBuffer();
        final String turnText = this.getTurnText();
        if (turnText.length() > 0) {
            sb.append(turnText.substring(0, 1).toUpperCase());
            sb.append(turnText.substring(1));
        }
        final String roadName = this.m_roadName;
        if (roadName != null && !roadName.equals("")) {
            sb.append(" ");
            sb.append(Strings.texts[305]);
            sb.append(" ");
            sb.append(roadName);
            if (this.m_altRoadName != null && !this.m_altRoadName.equals("") && !this.m_altRoadName.equals(roadName)) {
                sb.append(" ");
                sb.append(Strings.texts[305]);
                sb.append(" ");
                sb.append(this.m_altRoadName);
            }
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '.') {
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * Gives null for the last item. Otherwise the distance is the difference of the next item's
     * m_distance and this one's, for example 1500 and 1200 give 300. Route type 7 selects message
     * 309 instead of 307.
     */
    public String getDistanceText(final Route route) {
        if (this.m_index < route.getItemCount() - 1) {
            final int distance = route.getItem(this.m_index + 1).m_distance - this.m_distance;
            final int altText = (route.m_routeType != 7) ? 0 : 1;
            String s;
            if (altText != 0) {
                s = UiUtil.formatMessage1(309, UiUtil.formatDistance(distance));
            }
            else {
                s = UiUtil.formatMessage1(307, UiUtil.formatDistance(distance));
            }
            return s + ".";
        }
        return null;
    }

    /**
     * Draws the flag one pixel left of and one pixel below the given point.
     */
    public static void drawIcon(final Graphics graphics, final Point point, final boolean isVia, final boolean passed, final int viaIndex) {
        drawFlag(graphics, point.x - 1, point.y + 1, isVia, passed, viaIndex, 36);
    }

    public static void drawFlag(final Graphics graphics, final int x, final int y, final boolean isVia, final boolean passed, final int viaIndex, final int anchor) {
        // A non-via point gets the destination flag, and the flag then ignores viaIndex and
        // passed.
        UiUtil.drawIcon(graphics, x, y, getFlagName(!isVia, viaIndex, passed), anchor);
    }

    /**
     * Via indexes 0 to 8 map to flags 1 to 9, and passed picks the "old" variants. Any other
     * index, passed or not, falls through to "viaFlag9_22x22".
     */
    private static String getFlagName(final boolean destination, final int index, final boolean passed) {
        String s;
        if (destination) {
            s = "destinationFlag_22x22";
        }
        else if (index == 0 && passed) {
            s = "oldViaFlag1_22x22";
        }
        else if (index == 1 && passed) {
            s = "oldViaFlag2_22x22";
        }
        else if (index == 2 && passed) {
            s = "oldViaFlag3_22x22";
        }
        else if (index == 3 && passed) {
            s = "oldViaFlag4_22x22";
        }
        else if (index == 4 && passed) {
            s = "oldViaFlag5_22x22";
        }
        else if (index == 5 && passed) {
            s = "oldViaFlag6_22x22";
        }
        else if (index == 6 && passed) {
            s = "oldViaFlag7_22x22";
        }
        else if (index == 7 && passed) {
            s = "oldViaFlag8_22x22";
        }
        else if (index == 8 && passed) {
            s = "oldViaFlag9_22x22";
        }
        else if (index == 0) {
            s = "viaFlag1_22x22";
        }
        else if (index == 1) {
            s = "viaFlag2_22x22";
        }
        else if (index == 2) {
            s = "viaFlag3_22x22";
        }
        else if (index == 3) {
            s = "viaFlag4_22x22";
        }
        else if (index == 4) {
            s = "viaFlag5_22x22";
        }
        else if (index == 5) {
            s = "viaFlag6_22x22";
        }
        else if (index == 6) {
            s = "viaFlag7_22x22";
        }
        else if (index == 7) {
            s = "viaFlag8_22x22";
        }
        else {
            s = "viaFlag9_22x22";
        }
        return s;
    }

    public static void drawWaypointMarker(final Graphics graphics, final Point point) {
        final Image loadCachedImage = UiUtil.loadCachedImage("/waypoint.png");
        // Anchor 33 is BOTTOM | HCENTER, so the image stands on a point one pixel below the given
        // point.
        graphics.drawImage(loadCachedImage, point.x, point.y + 1, 33);
        // 1000 marks the marker offsets as not yet computed.
        if (TurnInstruction.m_waypointX == 1000) {
            TurnInstruction.m_waypointX = 0;
            TurnInstruction.m_waypointY = -loadCachedImage.getHeight() * 14 / 19;
        }
    }

    /**
     * Clears only the alternate road name beyond what the base reset does; the type, exits and
     * lanes are kept.
     */
    public void reset() {
        super.reset();
        this.m_altRoadName = null;
    }

    static {
        m_iconNames = new String[] { "turnRight", "bearRight", "keepRight", "exitRight", "mergeRight", "uTurn", "trafficCircle", "fork3_1", "fork3_2", "fork4_1", "fork4_2", "ferry", "destination", "continue" };
        TurnInstruction.m_waypointX = 1000;
        TurnInstruction.m_waypointY = 1000;
        // Type 40 with exit 0 maps to icon index 13 ("continue") and text 286.
        TurnInstruction.m_defaultTurn = new TurnInstruction(40, 0);
    }
}
