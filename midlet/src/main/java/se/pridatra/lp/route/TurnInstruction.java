package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ClipPoint;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.RouteItem;

/**
 * Represents a turn instruction.
 */
public class TurnInstruction extends RouteStep {
    // Flags layout: bits 2-7 hold the instruction type, bits 0-1 the side.

    private int flags = Integer.MIN_VALUE;
    public int exitIndex = -1;
    public int exitCount = -1;
    /**
     * Stays null when the stream holds no lanes; laneHeader is then left at 0.
     */
    public Vector/*Lane*/ lanes2 = null;
    public int laneHeader = 0;
    public int lengthUnits;
    public int widthUnits;
    public String roadName = null;

    /**
     * Order is fixed: getIconIndex returns positions in this array, so inserting or reordering
     * entries changes which icon every type shows.
     */
    private static final String[] iconNames = new String[] {
            "turnRight",
            "bearRight",
            "keepRight",
            "exitRight",
            "mergeRight",
            "uTurn",
            "trafficCircle",
            "fork3_1",
            "fork3_2",
            "fork4_1",
            "fork4_2",
            "ferry",
            "destination",
            "continue"
        };

    public static int waypointBaseX = 1000;

    public static int waypointBaseY = 1000;

    /**
     * Shared instance built from flags 40 (type 40, side 0), which maps to the "continue" icon;
     * its public fields are mutable and seen by every caller of getDefault.
     */
    public static TurnInstruction defaultTurn = new TurnInstruction(40, 0);

    /**
     * Initialize turn instruction from data from the server.
     * 
     * @param flags
     *            Bit field of instruction type and follow side
     * @param in
     *            Input stream reading from server
     */
    TurnInstruction(int lat, int lon, String label, int offset, int segment, int speed, String[] roads, int heading,
            int angle, int index, RouteItem route, int flags, StringIo reader, DataInputStream in) throws IOException {
        super(lat, lon, label, offset, segment, speed, roads, heading, angle, index, route);

        // Reading lanes definitions
        int lanesSize = in.read();
        // Each lane is prefixed by a size byte and a 0 ends the list; read() returning -1 at end
        // of stream also stops the loop.
        while (lanesSize > 0) {
            if (lanes2 == null) {
                lanes2 = new Vector();
                // The header short is present only before the first lane, so it is read once when
                // the vector is created.
                laneHeader = in.readShort();
            }
            lanes2.addElement(new Lane(lat, lon, lanesSize, in));
            lanesSize = in.read();
        }

        // readByte is signed, so lengthUnits ranges from -256 to 254; widthUnits uses unsigned
        // read(), giving 0 to 765.
        lengthUnits = in.readByte() * 2;
        widthUnits = in.read() * 3;

        roadName = reader.readByteString(in);
        this.flags = flags;

        int type = flags & 0xfc;

        // Only types 32 and 36 carry extra shorts, and each one adds 2 bytes to the count on top
        // of the base 2, so type 36 counts 2 + 2 + 2 = 6.
        if (type == 32) {
            exitIndex = in.readShort();
            ServerRequest.bytesTransferred += 4;
        } else if (type == 36) {
            exitIndex = in.readShort();
            exitCount = in.readShort();
            ServerRequest.bytesTransferred += 6;
        } else {
            ServerRequest.bytesTransferred += 2;
        }
    }

    /**
     * Create a partial turn instruction, lacking in position, offset etc.
     * 
     * @param flags
     *            Bit field of instruction type and follow side
     * @param exitIndex
     *            Optional exit index, or -1 if not applicable
     */
    public TurnInstruction(int flags, int exitIndex) {
        // Partial steps get index -1 and no route, so distanceSuffix is not meaningful for them.
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);

        this.flags = flags;
        this.exitIndex = exitIndex;
    }

    /**
     * Create a partial turn instruction, lacking in position, offset etc.
     * 
     * @param flags
     *            Bit field of instruction type and follow side
     * @param exitIndex
     *            Optional exit index, or -1 if not applicable
     * @param exitCount
     *            Optional exit count, or -1 if not applicable
     */
    public TurnInstruction(int flags, int exitIndex, int exitCount) {
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
        this.flags = flags;
        this.exitIndex = exitIndex;
        this.exitCount = exitCount;
    }

    /**
     * Returns the shared default turn instruction.
     * 
     * @return The default turn instruction.
     */
    public static TurnInstruction getDefault() {
        return defaultTurn;
    }

    /**
     * Get the turn instruction type.
     * 
     * @return The type bits of the flags.
     */
    public int getType() {
        return flags & 0xfc;
    }

    /**
     * Checks whether a icon needs to indicate a direction or not.
     * 
     * @return Whether the turn instruction is directional or not.
     */
    public boolean isDirectional() {
        int type = getType();
        // Types 12 and 56 show the same icon regardless of side.
        return type != 12 && type != 56;
    }

    /**
     * Checks whether the last turn instruction isn't a destination instruction.
     * 
     * @return True if the last turn instruction isn't a destination instruction.
     */
    public boolean isNotDestination() {
        return getType() != 60;
    }

    /**
     * Get the side on which the turn instruction should be executed.
     * 
     * @return The side bits of the flags.
     */
    public int getSide() {
        return flags & 3;
    }

    public boolean isExit() {
        int type = getType();
        // Both exit types share icon index 3.
        return (type == 20) || (type == 24);
    }

    /**
     * For example, icon 0, small, day mode gives "/turnRightSD.png"; icon must be a valid index
     * into iconNames.
     */
    private static String iconPath(int icon, boolean small) {
        StringBuffer sb = new StringBuffer();
        sb.append('/');
        sb.append(iconNames[icon]);
        sb.append(small ? 'S' : 'L');
        sb.append(Colors.nightMode ? 'N' : 'D');
        sb.append(".png");
        return sb.toString();
    }

    public static int[] drawLargePictogram(Graphics g, int x, int y, int offset, int width, String value, int numberWidth) {
        final int tileWidth = 55;
        final int tileHeight = 55;
        final int padding = 4;
        final int selectionPadding = 2;
        final int fontSize = 0;

        int textWidth = MapUtil.measureNumberText(value, fontSize);
        // Despite its name this is the box width: text 30 wide gives 4*2 + 2 + max(55, 30) = 65.
        int rowHeight = padding * 2 + selectionPadding + Math.max(tileWidth, textWidth);
        int height = padding * 2 + tileHeight + MapUtil.getCharHeight(fontSize) + selectionPadding + offset;

        String cc;
        if (Colors.nightMode) {
            cc = "/largePictogramCorner_n.png";
        } else {
            cc = "/largePictogramCorner.png";
        }

        // Allow the icon area to grow beyond the extents of the text, for example.
        rowHeight = Math.max(numberWidth, rowHeight);

        drawPictogramCorner(g, x, y, rowHeight, height, selectionPadding, 125, 124, cc);

        // Centres the arrow over the width left of the shadow column.
        MapUtil.drawArrow(g, x + (rowHeight - selectionPadding) / 2, y + offset + tileHeight / 2 + padding, 2 + tileHeight / 2,
                width);
        MapUtil.drawNumberText(g, value, x + (rowHeight - selectionPadding - textWidth) / 2, y + offset + tileHeight + padding * 2,
                fontSize, false);

        return new int[] { rowHeight, height };
    }

    private static void drawPictogramCorner(Graphics g, int x, int y, int width, int height, int shadow, int shadowColor,
            int backgroundColor, String cornerResource) {
        // Create a master corner bend graphics
        Image cornerImage = MapUtil.getCachedImage(cornerResource);
        // The corner image is taken as two corner sizes square; the square starting at
        // (cornerSize, cornerSize) is drawn at the box's bottom-right.
        int cornerSize = cornerImage.getHeight() / 2;

        // Corner bend
        MapUtil.drawImageRegion(g, cornerImage, cornerSize, cornerSize, cornerSize, cornerSize, x + width - cornerSize, y + height - cornerSize, 0);

        // Fill area inside corner bend
        g.setColor(Colors.palette[backgroundColor]);
        // Two rectangles fill the L shape around the corner piece, each leaving room for the
        // shadow strip along the right or bottom edge.
        g.fillRect(x, y, width - shadow, height - cornerSize);
        g.fillRect(x, y + height - cornerSize, width - cornerSize, cornerSize - shadow);

        g.setColor(Colors.palette[shadowColor]);
        for (int i = 0; i < shadow; i++) {
            // Shadow rows along the bottom stop where the corner piece begins, and shadow columns
            // on the right stop above it.
            g.drawLine(x, y + height - 1 - i, x + width - cornerSize, y + height - 1 - i);
            g.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height - cornerSize);
        }
    }

    /**
     * Measure the minimum horizontal space required to draw a pictogram box with
     * the given parameters.
     * 
     * @param name
     *            The label on the picture box, or as on {@link #drawPictogramBox}.
     * @param alignmentWidth
     *            The intended width of the box.
     * @return The <b>minimum</b> width possible for the box, guaranteeing a
     *         non-clipped appearance.
     */
    public static int measureWidth(String name, int alignmentWidth) {

        // Same as drawPictogramBox
        final int normalTileWidth = 55;
        final int padding = 4;
        final int selectionPadding = 2;

        // Mirrors only the large variant of drawPictogramBox (tile 55, font 0); keep these in step
        // if those sizes change.
        int textWidth = name == null ? 0 : MapUtil.measureNumberText(name, 0);
        int rowHeight = padding * 2 + selectionPadding + Math.max(normalTileWidth, textWidth);
        return Math.max(alignmentWidth, rowHeight);
    }

    /**
     * Calculates the expected height of a pictogram box.
     * 
     * @return The expected height of a pictogram box.
     * @see #drawPictogramBox
     */
    public static int getBoxHeight() {
        // Matches a small box with no label and zero offset: 3*2 + 40 + 1 = 47.
        return 47;
    }

    /**
     * Draws a large or small pictogram box with the turn icon and an optional
     * label underneath.
     * 
     * @param g
     *            The graphics object to draw with.
     * @param x
     *            The target X position at which the pictogram should be drawn.
     * @param y
     *            The target Y position at which the pictogram should be drawn.
     * @param offset
     *            The added offset above Y where the pictogram box should be
     *            drawn.
     * @param small
     *            Whether the pictogram should be drawn small or not.
     * @param name
     *            The label on the box, or null to use a single-line box.
     * @param rightWidth
     *            The tightest allowed width of the box.
     * @return array of two ints: 1. the width of the pictogram box, 2. the
     *         height of the pictogram box.
     */
    public int[] drawPictogramBox(Graphics g, int x, int y, int offset, boolean small, String name, int rightWidth) {
        int normalTileWidth = small ? 40 : 55;
        int normalTileHeight = small ? 40 : 55;
        int fontSize = small ? 1 : 0;
        int selectionPadding = small ? 1 : 2;
        int padding = small ? 3 : 4;

        int textWidth = name == null ? 0 : MapUtil.measureNumberText(name, fontSize);
        int rowHeight = padding * 2 + selectionPadding + Math.max(normalTileWidth, textWidth);
        // Large box without label and zero offset: 4*2 + 55 + 2 = 65.
        int height = padding * 2 + normalTileHeight + selectionPadding + offset;
        String pictogram = (small ? "/small" : "/large") + "PictogramCorner" + (Colors.nightMode ? "_n.png" : ".png");

        // Allow the icon area to grow beyond the extents of the text, for example.
        rowHeight = Math.max(rightWidth, rowHeight);

        if (name != null) {
            // A label adds one text line plus 2 pixels below the icon.
            height += MapUtil.getCharHeight(fontSize) + 2;
        }

        drawPictogramCorner(g, x, y, rowHeight, height, selectionPadding, 125, 124, pictogram);

        // drawIcon anchors at LEFT|VCENTER, so this y is the icon's vertical centre; the
        // background colour is passed as the tint.
        drawIcon(g, x + (rowHeight - selectionPadding - normalTileWidth) / 2, y + offset + padding + normalTileHeight / 2,
                small, Colors.palette[124]);
        if (name != null) {
            MapUtil.drawNumberText(g, name, x + (rowHeight - selectionPadding - textWidth) / 2, y + normalTileHeight + offset
                    + padding * 2, fontSize, false);
        }

        return new int[] { rowHeight, height };
    }

    /**
     * Draws a turn icon.
     * 
     * @param g
     *            The graphics object to draw with.
     * @param x
     *            The target X position at which the pictogram should be drawn.
     * @param y
     *            The target Y position at which the pictogram should be drawn.
     * @param small
     *            Whether the pictogram should be drawn small or not.
     * @param hilite
     *            The color used to tint a mirrored icon.
     */
    public void drawIcon(Graphics g, int x, int y, boolean small, int hilite) {
        // Draw turn instruction icon, mirrored depending on the turn side
        int icon = getIconIndex();
        // Types without an icon draw nothing, including type 36 with exit counts other than 3 or
        // 4.
        if (icon == -1) {
            return;
        }

        // Pick mirrored icon based on which turn side to use
        boolean mirrored;
        if (getType() == 36) {
            // Compare exit index with number of exits, translated into a fake exit side not
            // belonging to the road
            mirrored = exitIndex < exitCount / 2;
        } else {
            // Only side 1 takes the tinted image; sides 0, 2 and 3 use the cached one.
            mirrored = getSide() == 1;
        }
        String icon2 = iconPath(icon, small);
        Image img = mirrored ? MapUtil.getTintedImage(icon2, hilite) : MapUtil.getCachedImage(icon2);
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.VCENTER);

        if (getType() == 32) {
            // Draw exit index as part of icon
            int size = small ? 40 : 55;
            int fontSize = small ? 2 : 0;
            int yDelta = small ? 4 : 5;

            x += size / 2;
            // Shifts text up so it sits centred; with a character height of 15 the large icon
            // moves it up (15 - 5) / 2 = 5.
            y -= (MapUtil.getCharHeight(fontSize) - yDelta) / 2;
            MapUtil.drawNumberText(g, Integer.toString(exitIndex), x, y, fontSize, true);
        }
    }

    /**
     * Returns the icon index for the current turn instruction icon.
     */
    private int getIconIndex() {
        // Maps type bits (multiples of 4) to iconNames indices; anything unmatched returns -1.
        switch (getType()) {
        case 4:
            return (0);
        case 8:
            return (1);
        case 12:
            return (4);
        case 16:
            return (2);
        case 20:
            return (3);
        case 24:
            return (3);
        case 28:
            return (5);
        case 32:
            return (6);
        case 36:
            if (exitCount == 3) {
                if (exitIndex == 1) {
                    return 8;
                }
                if ((exitIndex == 0) || (exitIndex == 2)) {
                    return 7;
                }
            } else if (exitCount == 4) {
                if ((exitIndex == 0) || (exitIndex == 3)) {
                    return 9;
                }
                if ((exitIndex == 1) || (exitIndex == 2)) {
                    return 10;
                }
            }
            break;
        case 40:
            return 13;
        case 44:
            return 12;
        case 56:
        case 60:
            return 11;
        }
        return -1;
    }

    public String getDescription() {
        int type = getType();
        boolean secondSide = getSide() == 2;
        switch (type) {
        case 4:
            return secondSide ? StringTable.strings[293] : StringTable.strings[294];
        case 8:
            return secondSide ? StringTable.strings[295] : StringTable.strings[296];
        case 12:
            return StringTable.strings[300];
        case 16:
            return secondSide ? StringTable.strings[301] : StringTable.strings[302];
        case 20:
            return secondSide ? StringTable.strings[303] : StringTable.strings[304];
        case 24:
            return secondSide ? StringTable.strings[305] : StringTable.strings[306];
        case 28:
            return StringTable.strings[291];
        case 32:
            return MapUtil.formatLocalized(297, MapUtil.getDayName(exitIndex));
        case 36: {
            // Exits are numbered from the nearer end starting at 1. With 4 exits, indices 0 and 1
            // give 1 and 2 with string 299, while indices 2 and 3 give 2 and 1 with 298. With 3
            // exits, side 2 moves the middle exit to the 298 form.
            boolean swap = ((exitIndex + 1) > ((exitCount + (secondSide ? 0 : 1)) / 2));
            return MapUtil.formatLocalized(swap ? 298 : 299, MapUtil.getDayName(swap ? (exitCount - exitIndex)
                    : (exitIndex + 1)));
        }
        case 40:
            return StringTable.strings[292];
        case 44:
            return StringTable.strings[309];
        case 52:
            return "";
        case 56:
            return StringTable.strings[307];
        case 60:
            return StringTable.strings[308];
        }
        // This fallback is a literal, not taken from StringTable.
        return "Unknown turn instruction";
    }

    public String buildSentence() {
        StringBuffer sb = new StringBuffer();

        String prefix = getDescription();
        if (prefix.length() > 0) {
            sb.append(prefix.substring(0, 1).toUpperCase());
            sb.append(prefix.substring(1));
        }

        String segmentName = text;

        // The road name is appended only after a non-empty segment name and only when it differs
        // from it.
        if ((segmentName != null) && !segmentName.equals("")) {
            sb.append(" ");
            sb.append(StringTable.strings[311]);
            sb.append(" ");
            sb.append(segmentName);

            if ((roadName != null) && !roadName.equals("") && !roadName.equals(segmentName)) {
                sb.append(" ");
                sb.append(StringTable.strings[311]);
                sb.append(" ");
                sb.append(roadName);
            }
        }

        // Adds the closing full stop unless the last appended text already ends with one.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '.') {
            sb.append(".");
        }

        return sb.toString();
    }

    public String distanceSuffix(Route route) {
        // The last step has no following step, so it returns null; otherwise the distance runs up
        // to the next step's offset.
        if (index < (route.getTurnCount() - 1)) {
            int delta = route.getTurn(index + 1).cumulativeDistance - cumulativeDistance;
            // Route type 7 selects the ferry wording 315 instead of 313.
            boolean ferry = route.routeId == 7;
            return MapUtil.formatLocalized(ferry ? 315 : 313, MapUtil.formatDistance(delta))
                    + ".";
        }
        return null;
    }

    public static void drawFlag(Graphics g, ClipPoint pt, boolean via, boolean selected, int flagIdx) {
        // The flag's bottom-left corner sits one pixel left of and below the point.
        drawFlagAt(g, pt.x - 1, pt.y + 1, via, selected, flagIdx, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawFlagAt(Graphics g, int x, int y, boolean via, boolean selected, int flagIdx, int style) {
        String name = getFlagName(!via, flagIdx, selected);
        MapUtil.drawIconPlain(g, x, y, name, style);
    }

    /**
     * Selected flags with index 0 to 8 use the old set, unselected ones with index 0 to 7 use the
     * normal set, and every other index falls through to viaFlag9; destination ignores index and
     * selection.
     */
    private static String getFlagName(boolean destination, int flagIdx, boolean selected) {
        if (destination) {
            return ("destinationFlag_22x22");
        } else if ((flagIdx == 0) && selected) {
            return ("oldViaFlag1_22x22");
        } else if ((flagIdx == 1) && selected) {
            return ("oldViaFlag2_22x22");
        } else if ((flagIdx == 2) && selected) {
            return ("oldViaFlag3_22x22");
        } else if ((flagIdx == 3) && selected) {
            return ("oldViaFlag4_22x22");
        } else if ((flagIdx == 4) && selected) {
            return ("oldViaFlag5_22x22");
        } else if ((flagIdx == 5) && selected) {
            return ("oldViaFlag6_22x22");
        } else if ((flagIdx == 6) && selected) {
            return ("oldViaFlag7_22x22");
        } else if ((flagIdx == 7) && selected) {
            return ("oldViaFlag8_22x22");
        } else if ((flagIdx == 8) && selected) {
            return ("oldViaFlag9_22x22");
        } else if (flagIdx == 0) {
            return ("viaFlag1_22x22");
        } else if (flagIdx == 1) {
            return ("viaFlag2_22x22");
        } else if (flagIdx == 2) {
            return ("viaFlag3_22x22");
        } else if (flagIdx == 3) {
            return ("viaFlag4_22x22");
        } else if (flagIdx == 4) {
            return ("viaFlag5_22x22");
        } else if (flagIdx == 5) {
            return ("viaFlag6_22x22");
        } else if (flagIdx == 6) {
            return ("viaFlag7_22x22");
        } else if (flagIdx == 7) {
            return ("viaFlag8_22x22");
        }
        return ("viaFlag9_22x22");
    }

    public static void drawWaypoint(Graphics g, ClipPoint pt) {
        final Image i = MapUtil.getCachedImage("/waypoint.png");
        g.drawImage(i, pt.x, pt.y + 1, Graphics.HCENTER | Graphics.BOTTOM);
        // 1000 marks the offsets as not yet set; until the first waypoint is drawn both offsets
        // read 1000.
        if (waypointBaseX == 1000) {
            // Initialize the waypoint icon offsets once
            waypointBaseX = 0;
            // Scales with the icon: a height of 19 gives -14, and 38 gives -28.
            waypointBaseY = -i.getHeight() * 14 / 19;
        }
    }

    public void release() {
        super.release();
        // Drops the road name after the base class has released its own state.
        roadName = null;
    }

}
