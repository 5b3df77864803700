/*
 * Extends a route junction with the data needed to show and announce one turn. The stream
 * constructor reads via points, distance, offset, a second road name and optional exit numbers, in
 * a fixed byte order, after the junction fields supplied by the caller. turnCode2 drives
 * everything else: its bits above the low two give the type and the low two bits give the variant.
 * Type and variant together select an icon, a flip and an instruction text. Static helpers draw
 * framed pictograms with a shadow, via or destination flags, and waypoint markers.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TextUtil;

public class TurnInstruction extends Junction {

    /**
     * Low two bits hold the variant (1 flips the icon, 2 selects left-hand texts); masking with
     * 0xFC gives the type, e.g. 0x26 is type 0x24, variant 2.
     */
    private int turnCode2 = Integer.MIN_VALUE;
    /**
     * Read from the stream only for types 32 and 36; for type 36 it is a zero-based branch number
     * that getIconIndex and getInstructionText compare against exitCount.
     */
    public int exitIndex = -1;
    public int exitCount = -1;
    public Vector viaPoints = null;
    public int viaCount = 0;
    /**
     * Signed byte doubled, so the stored range is -256..254.
     */
    public int distance;
    /**
     * Unsigned byte tripled (0..765); read() returns -1 at end of stream, which gives -3.
     */
    public int offset;
    public String secondName = null;
    /**
     * Indexed by getIconIndex; getIconName adds a size letter and a day/night letter to each
     * entry.
     */
    private static final String[] turnIconNames = {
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

    /**
     * The value 1000 marks both offsets as not yet computed; drawWaypoint replaces them on its
     * first call.
     */
    public static int waypointOffsetX = 1000;
    public static int waypointOffsetY = 1000;

    /**
     * Type 40 with no variant, so it draws icon 13 ("continue") and shows Strings.texts[304].
     */
    public static TurnInstruction defaultTurn = new TurnInstruction(40, 0);

    /**
     * The junction fields come from the caller; this reads only the trailing turn data, so the
     * order of reads below must match the stream layout exactly.
     */
    TurnInstruction(int tileX, int tileY, String tileName,
            int roadId, int nodeId, int hash,
            String[] mayNotToStr, int mayNotToCode,
            int turnCode, int distance, PointOfInterest poi,
            int turnCode2, DataReader reader, DataInputStream input) throws IOException {
        super(tileX, tileY, tileName, roadId, nodeId, hash, mayNotToStr,
                mayNotToCode, turnCode, distance, poi);
        int waypointCode = input.read();

        // Each via point starts with a positive code byte; a zero byte, or -1 at end of stream,
        // ends the list.
        while (waypointCode > 0) {
            // The via count short comes only before the first via point, so it is read once, when
            // the list is created.
            if (viaPoints == null) {
                viaPoints = new Vector();
                viaCount = input.readShort();
            }

            viaPoints.addElement(new ViaPoint(tileX, tileY, waypointCode, input));
            waypointCode = input.read();
        }

        this.distance = input.readByte() * 2;
        this.offset = input.read() * 3;

        this.secondName = reader.readString(input);
        this.turnCode2 = turnCode2;

        int type = turnCode2 & 0xFC;

        // Request.bytesRead gets 2 for the distance and offset bytes plus 2 per exit short read,
        // e.g. 6 for type 36; via points and the string are not counted here.
        if (type == 32) {
            exitIndex = input.readShort();
            Request.bytesRead += 4;
        } else if (type == 36) {
            exitIndex = input.readShort();
            exitCount = input.readShort();
            Request.bytesRead += 6;
        } else {
            Request.bytesRead += 2;
        }
    }

    /**
     * Builds an instruction with no stream data: junction fields zeroed, junction distance -1 and
     * exitCount left at -1.
     */
    public TurnInstruction(int turnCode2, int exitIndex) {
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
        this.turnCode2 = turnCode2;
        this.exitIndex = exitIndex;
    }

    public TurnInstruction(int turnCode2, int exitIndex, int exitCount) {
        super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
        this.turnCode2 = turnCode2;
        this.exitIndex = exitIndex;
        this.exitCount = exitCount;
    }

    public static TurnInstruction getDefault() {
        return defaultTurn;
    }

    public int getType() {
        return turnCode2 & 0xFC;
    }

    public boolean isSimpleTurn() {
        int type = getType();
        // Types 0xC and 0x38 are the only ones reported as not simple.
        return type != 0xC && type != 0x38;
    }

    public boolean isNotCircle() {
        // Type 0x3C draws the same icon (index 11) as 0x38, but only 0x3C makes this false.
        return getType() != 0x3C;
    }

    public int getVariant() {
        return turnCode2 & 3;
    }

    public boolean isExit() {
        int type = getType();
        // Types 20 and 24 both use icon 3 and differ only in their instruction text.
        return type == 20 || type == 24;
    }

    /**
     * For example, index 0, small, day mode gives "/turnRightSD.png"; large in night mode gives
     * "/turnRightLN.png". The index must lie within turnIconNames.
     */
    private static String getIconName(int index, boolean small) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('/');
        buffer.append(turnIconNames[index]);
        buffer.append(small ? 'S' : 'L');
        buffer.append(Colors.nightMode ? 'N' : 'D');
        buffer.append(".png");
        return buffer.toString();
    }

    /**
     * Uses the same frame layout as the large drawPictogram, but fills a circle of textColor where
     * the turn icon would be. Example: text 30 pixels wide gives w = max(55,30)+8+2 = 65 and h =
     * 55+8+fontHeight(0)+2+textY. Returns {width, height}, where width is at least minWidth.
     */
    public static int[] drawLargePictogram(Graphics g, int x0, int y0, int textY, int textColor, String text, int minWidth) {
        final int SIGN_DIM = 0x37;

        int textSize = 0;

        final int textWidth = TextUtil.textWidth(text, textSize);

        final int margin=4;

        final int shadowThickness=2;

        final int w = Math.max(SIGN_DIM, textWidth) + margin*2 + shadowThickness;
        final int h = SIGN_DIM + margin*2 + TextUtil.fontHeight(textSize) + shadowThickness + textY;

        final String cornerImgName;
        if (Colors.nightMode) {
            cornerImgName = "/largePictogramCorner_n.png";
        } else {
            cornerImgName = "/largePictogramCorner.png";
        }

        final int _w=Math.max(minWidth, w);

        // In drawPictogramFrame, palette 0x7f fills the body and palette 0x80 draws the shadow
        // lines.
        drawPictogramFrame(g, x0, y0, _w, h, shadowThickness, 0x80, 0x7f, cornerImgName);

        TextUtil.fillCircle(g,
                x0+(_w-shadowThickness)/2,
                y0+textY+SIGN_DIM/2+margin,
                shadowThickness + SIGN_DIM/2,
                textColor);

        TextUtil.drawText(g, text,
                x0+(_w-shadowThickness-textWidth)/2,
                y0+textY+SIGN_DIM+margin*2,
                textSize,
                false);

        return new int[] {_w, h};
    }

    /**
     * The corner image is treated as a 2x2 grid of cornerSize squares; only its bottom-right
     * square is drawn, at the frame's bottom-right corner. The body is filled without that corner,
     * and sd shadow lines then run along the bottom and right edges.
     */
    private static void drawPictogramFrame(Graphics g, int x0, int y0, int w, int h, int sd, int bw, int bh, String fileName) {
        final Image corner = TextUtil.getImage(fileName);
        final int cornerSize = corner.getHeight()/2;

        TextUtil.drawImageRegion(g, corner,
                cornerSize, cornerSize, cornerSize, cornerSize,
                x0+w-cornerSize,
                y0+h-cornerSize,
                0);

        g.setColor(Colors.palette[bh]);
        // The first rectangle leaves an sd-wide strip on the right for shadow and stops above the
        // corner row; the second covers the bottom row left of the corner, cornerSize-sd high, so
        // the bottom shadow lines stay uncovered.
        g.fillRect(x0, y0, w-sd, h-cornerSize);
        g.fillRect(x0, y0+h-cornerSize, w-cornerSize, cornerSize - sd);

        g.setColor(Colors.palette[bw]);
        // Line i is i pixels in from the bottom and right edges; each stops where the corner image
        // begins.
        for (int i=0; i<sd; i++) {
            g.drawLine(x0, y0 + h - 1 - i,
                    x0 + w - cornerSize, y0 + h - 1 - i);
            g.drawLine(x0 + w - 1 - i, y0,
                    x0 + w - 1 - i, y0 + h - cornerSize);
        }
    }

    public static int getPictogramWidth(String text, int minWidth) {
        int textWidth=(null==text) ? 0 : TextUtil.textWidth(text, 0);
        // Matches the width drawPictogram computes for a large sign; with null text and minWidth 0
        // this is 55+8+2 = 65.
        return Math.max(minWidth, Math.max(LARGE_SIGN_SIZE, textWidth) + LARGE_SIGN_MARGIN*2 + SHADOW_THICKNESS);
    }

    public static int getPictogramHeight() {
        // Fixed value, independent of text and size.
        return 47;
    }

    private static final int LARGE_SIGN_SIZE = 0x37;
    private static final int SMALL_SIGN_SIZE = 0x28;
    private static final int LARGE_FONT_SIZE = 0x0;
    private static final int SMALL_FONT_SIZE = 0x1;
    private static final int LARGE_SIGN_MARGIN = 0x4;
    private static final int SMALL_SIGN_MARGIN = 0x3;
    private static final int SHADOW_THICKNESS = 2;

    /**
     * Example, small with null text: w = 40+3*2+1 = 47 and h = 47+textY; a text adds
     * fontHeight(1)+2 to the height. Returns {width, height}, where width is at least minWidth.
     */
    public int[] drawPictogram(Graphics g, int x0, int y0, int textY, boolean small, String text, int minWidth) {

        int signSize = small ? SMALL_SIGN_SIZE : LARGE_SIGN_SIZE;
        int fontSize = small ? SMALL_FONT_SIZE : LARGE_FONT_SIZE;
        int signMargin = small? SMALL_SIGN_MARGIN : LARGE_SIGN_MARGIN;
        int shadowThickness = small? 1 : SHADOW_THICKNESS;

        final int textWidth = (null==text) ? 0 : TextUtil.textWidth(text, fontSize);

        final int w = Math.max(signSize, textWidth) + signMargin*2 + shadowThickness;
        final int h = signSize + signMargin*2 + shadowThickness
                + textY
                + ((null==text)? 0 : TextUtil.fontHeight(fontSize) + 2);

        final String size = small ? "/small" : "/large";
        // For example "/smallPictogramCorner_n.png" for a small sign in night mode.
        final String cornerImgName= size + "PictogramCorner" + (Colors.nightMode ? "_n.png" : ".png");

        final int _w=Math.max(minWidth, w);

        drawPictogramFrame(g, x0, y0, _w, h, shadowThickness, 0x80, 0x7f, cornerImgName);

        // Centred horizontally within the frame minus its shadow; drawIcon anchors at
        // LEFT|VCENTER, so y is the middle of the sign area.
        drawIcon(g,
                x0+(_w-shadowThickness-signSize)/2,
                y0+textY+signMargin+signSize/2,
                small,
                Colors.palette[0x7f]);

        if (null!=text) {
            TextUtil.drawText(g, text,
                    x0+(_w-shadowThickness-textWidth)/2,
                    y0+signSize+textY+signMargin*2,
                    fontSize,
                    false);
        }

        return new int[] {_w, h};
    }

    /**
     * Draws nothing when the type has no icon.
     */
    public void drawIcon(Graphics g, int x0, int y0, boolean small, int color) {
        int iconIndex = getIconIndex();

        if (iconIndex==-1) {
            return;
        }

        boolean flip;

        // For forks, branches in the lower half are mirrored: with 4 exits, index 1 flips (1<2)
        // and index 2 does not; with 3 exits, index 1 does not flip (1<1 is false).
        if (getType()==0x24) {
            flip=exitIndex<(exitCount/2);
        } else {
            flip=getVariant()==1;
        }

        String iconName = getIconName(iconIndex, small);
        g.drawImage((flip) ? TextUtil.getFlippedImage(iconName, color) : TextUtil.getImage(iconName), x0, y0, Graphics.LEFT | Graphics.VCENTER);

        // Roundabout icons carry the exit number, centred horizontally on the sign; small signs
        // use font 2.
        if (getType()==0x20) {
            final int signSize = small ? SMALL_SIGN_SIZE : LARGE_SIGN_SIZE;
            final int fontSize = small ? 2 : LARGE_FONT_SIZE;
            final int textX = x0+signSize/2;
            final int textHeight = TextUtil.fontHeight(fontSize);
            final int marginY = small ? 4 : 5;
            final int textY = y0-(textHeight-marginY)/2;
            TextUtil.drawText(g, Integer.toString(exitIndex), textX, textY, fontSize, true);
        }
    }

    /**
     * Returns -1 for unmapped types (e.g. 0x34) and for forks with an exitCount other than 3 or 4
     * or an out-of-range index.
     */
    private int getIconIndex() {
        int type = getType();

        switch (type) {
            case 0x4:
                return 0;

            case 0x8:
                return 1;

            case 0xC:
                return 4;

            case 0x10:
                return 2;

            case 0x20:
                return 6;

            case 0x24:
                // Outer branches use the "_1" fork icon and inner branches use "_2".
                switch (exitCount) {
                    case 3:
                        switch (exitIndex) {
                            case 0:
                            case 2:
                                return 7;
                            case 1:
                                return 8;
                            default:
                                return -1;
                        }
                    case 4:
                        switch (exitIndex) {
                            case 0:
                            case 3:
                                return 9;
                            case 1:
                            case 2:
                                return 10;
                            default:
                                return -1;
                        }
                    default:
                        return -1;
                }
            case 0x14:
            case 0x18:
                return 3;

            case 0x1C:
                return 5;

            case 0x28:
                return 13;

            case 0x2C:
                return 12;

            case 0x3C:
            case 0x38:
                return 11;

            default:
                return -1;
        }
    }

    public String getInstructionText() {
        int type = getType();
        // Any variant other than 2 selects the right-hand text.
        boolean left = getVariant() == 2;

        switch (type) {
            case 0x4:
                return left ? Strings.texts[305] : Strings.texts[306];

            case 0x8:
                return left ? Strings.texts[307] : Strings.texts[308];

            case 20:
                return left ? Strings.texts[315] : Strings.texts[316];

            case 24:
                return left ? Strings.texts[317] : Strings.texts[318];

            case 0xC:
                return Strings.texts[312];

            case 16:
                return left ? Strings.texts[313] : Strings.texts[314];

            case 28:
                return Strings.texts[303];

            case 32:
                return TextUtil.formatText(309,
                        TextUtil.ordinal(exitIndex));

            case 36:
                // Decides whether to count from the far side. Example with 4 exits: right gives a
                // threshold of (4+1)/2 = 2, so index 2 counts down to ordinal 2 with text 310,
                // while index 1 counts up to ordinal 2 with text 311. With 3 exits, index 1 counts
                // down (ordinal 2) for left and up (ordinal 2) for right.
                boolean countdown = exitIndex+1>(exitCount+(left?0:1))/2;
                return TextUtil.formatText(
                        countdown?310:311,
                        TextUtil.ordinal(countdown?
                                exitCount-exitIndex:
                                exitIndex+1));

            case 40:
                return Strings.texts[304];

            case 56:
                return Strings.texts[319];

            case 60:
                return Strings.texts[320];

            case 44:
                return Strings.texts[321];

            case 52:
                return "";

            default:
                return "Unknown turn instruction";
        }
    }

    /**
     * Capitalises the first letter of the instruction, then joins the label and a different second
     * name with the connector text 323, and ends with a period unless one is already there.
     * Example: "turn right" with label "A1" gives "Turn right <323> A1.".
     */
    public String getFullText() {
        StringBuffer buffer = new StringBuffer();
        String instr=getInstructionText();
        // Type 52 gives an empty instruction, so the text then begins with the label part.
        if (instr.length() > 0) {
            buffer.append(instr.substring(0,1).toUpperCase());
            buffer.append(instr.substring(1));
        }
        if (this.label!=null && !this.label.equals("")) {
            buffer.append(" ");
            buffer.append(Strings.texts[323]);
            buffer.append(" ");
            buffer.append(this.label);
            if (this.secondName!=null &&
                    !this.secondName.equals("") &&
                    !this.secondName.equals(this.label)) {
                buffer.append(" ");
                buffer.append(Strings.texts[323]);
                buffer.append(" ");
                buffer.append(this.secondName);
            }
        }
        if (buffer.length() > 0 && buffer.charAt(buffer.length()-1)!='.') {
            buffer.append(".");
        }
        return buffer.toString();
    }

    /**
     * Distance to the next turn is the difference of distanceFromStart values, e.g. 1500-1200 =
     * 300; returns null for the last turn. Route type 7 selects text 327 instead of 325.
     */
    public String getDistanceText(Route route) {
        if (segmentNumber<route.getTurnCount()-1) {
            int distToNext = route.getTurn(segmentNumber+1).distanceFromStart - distanceFromStart;
            boolean imperial = route.type==7;
            return TextUtil.formatText(imperial?327:325,
                    TextUtil.formatDistance(distToNext))+".";
        } else {
            return null;
        }
    }

    public static void drawVia(Graphics g, ScreenPoint point, boolean old, boolean destination, int viaIndex) {
        // Passes old as drawFlag's passed and destination as its old, so old=false always yields
        // the destination flag; the point is moved 1 pixel left and 1 down, anchored bottom-left.
        drawFlag(g, point.x - 1, point.y + 1, old, destination, viaIndex, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawFlag(Graphics g, int x0, int y0, boolean passed, boolean old, int viaIndex, int anchor) {
        TextUtil.drawNamedIcon(g, x0, y0, getFlagName(!passed, viaIndex, old), anchor);
    }

    /**
     * viaIndex 0..8 selects flags 1..9, in the old set when old is true; any other index,
     * including negatives, gives the non-old "viaFlag9_22x22".
     */
    private static String getFlagName(boolean fresh, int viaIndex, boolean old) {
        if (fresh) {
            return "destinationFlag_22x22";
        }

        if (viaIndex == 0 && old) {
            return "oldViaFlag1_22x22";
        } else if (viaIndex == 1 && old) {
            return "oldViaFlag2_22x22";
        } else if (viaIndex == 2 && old) {
            return "oldViaFlag3_22x22";
        } else if (viaIndex == 3 && old) {
            return "oldViaFlag4_22x22";
        } else if (viaIndex == 4 && old) {
            return "oldViaFlag5_22x22";
        } else if (viaIndex == 5 && old) {
            return "oldViaFlag6_22x22";
        } else if (viaIndex == 6 && old) {
            return "oldViaFlag7_22x22";
        } else if (viaIndex == 7 && old) {
            return "oldViaFlag8_22x22";
        } else if (viaIndex == 8 && old) {
            return "oldViaFlag9_22x22";
        } else if (viaIndex == 0) {
            return "viaFlag1_22x22";
        } else if (viaIndex == 1) {
            return "viaFlag2_22x22";
        } else if (viaIndex == 2) {
            return "viaFlag3_22x22";
        } else if (viaIndex == 3) {
            return "viaFlag4_22x22";
        } else if (viaIndex == 4) {
            return "viaFlag5_22x22";
        } else if (viaIndex == 5) {
            return "viaFlag6_22x22";
        } else if (viaIndex == 6) {
            return "viaFlag7_22x22";
        } else if (viaIndex == 7) {
            return "viaFlag8_22x22";
        } else {
            return "viaFlag9_22x22";
        }
    }

    /**
     * Bottom-centres the image one pixel below the point.
     */
    public static void drawWaypoint(Graphics g, ScreenPoint point) {
        Image waypoint = TextUtil.getImage("/waypoint.png");
        g.drawImage(waypoint, point.x, point.y + 1, Graphics.BOTTOM | Graphics.HCENTER);

        // Computed only on the first call, from the image height: a height of 38 gives -(38*14)/19
        // = -28.
        if (waypointOffsetX == 1000) {
            waypointOffsetX = 0;
            waypointOffsetY = -(waypoint.getHeight() * 14) / 19;
        }
    }

    public void release() {
        // Clears the second name in addition to the junction's own release.
        super.release();
        this.secondName = null;
    }
}
