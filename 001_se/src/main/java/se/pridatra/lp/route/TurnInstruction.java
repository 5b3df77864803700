package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ClipCode;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.StringIo;

public class TurnInstruction extends RoadNode {
    
    /** Serialized turn code */
    private int turnCode = Integer.MIN_VALUE;

    /** for traffic circles and lane choices */
    public int exitIndex = -1;
    
    /** for lane choices */
    public int exitCount = -1;
    
    /** Optional geometry sections */
    public Vector sections = null;
    
    /** Offset into first section */
    public int firstOffset = 0;
    
    public int lengthOffset;
    
    public int heightOffset;
    
    /** The name of the next road section */
    public String secondRoadName = null;
    
    /** Read a turn instruction with its geometry and offsets from the route stream.
     * @param turnCode turn instruction code
     * @param io string decoder
     * @param in route stream
     */
    TurnInstruction(int lastX, int lastY, String name, int level, int kind,
            int format, String[] roadNames, int distance, int toll, int async, 
            MapItem filterItem, int turnCode,
            StringIo io, DataInputStream in) throws IOException {
      super(lastX, lastY, name, level, kind, format, roadNames, distance, toll, 
              async, filterItem);
      
      // Read in geometry.
      for (int section = in.read(); section > 0; section = in.read()) {
        // firstOffset is read only before the first section. A section count of 0, or -1 at end of
        // stream, ends the list.
        if (sections == null) {
          sections = new Vector();
          firstOffset = in.readShort();
        }
        // Every section decodes its deltas from this turn's own lastX/lastY, not from where the
        // previous section ended.
        sections.addElement(new RouteSection(lastX, lastY, section, in));
      }
      
      // readByte is signed, so lengthOffset is always even and ranges from -256 to 254; for
      // example byte -3 gives -6.
      lengthOffset = in.readByte() * 2;
      
      // read() is unsigned, so heightOffset ranges from 0 to 765 in steps of 3.
      heightOffset = in.read() * 3;
      
      secondRoadName = io.readByteString(in);
      
      this.turnCode = turnCode;

      // The low two bits hold the direction (see getDirection), so the type is always a multiple
      // of 4.
      int code = this.turnCode & 0xfc;
      if (code == 32) {
        exitIndex = in.readShort();
        // Counts the 2 bytes also counted in the default branch, plus 2 for each short read here.
        ServerRequest.bytesTransferred += 4;
      } else if (code == 36) {
        exitIndex = in.readShort();
        exitCount = in.readShort();
        ServerRequest.bytesTransferred += 6;
      } else {
        ServerRequest.bytesTransferred += 2;
      }
    }
    
  /** Create turn instruction without geometry.
   * @param code turn instruction code
   * @param index exit index, -1 if N/A
   */
  public TurnInstruction(int code, int index) {
    super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
    turnCode = code;
    exitIndex = index;
  }
  
  /** Create turn instruction without geometry.
   * @param code turn instruction code
   * @param index exit index, -1 if N/A
   * @param count exit count, -1 if N/A
   */
  public TurnInstruction(int code, int index, int count) {
    super(0, 0, "", 0, 0, 0, null, 0, 0, -1, null);
    turnCode = code;
    exitIndex = index;
    exitCount = count;
  }
  
  /** Shared instance returned by getDefault. */
  public static TurnInstruction defaultInstruction = new TurnInstruction(40, 0);
  
  public static TurnInstruction getDefault() {
    return defaultInstruction;
  }

  /** Turn bits only */
  public int getTurnType() {
    return (turnCode & 0xfc);
  }
  
  /** @return false for turn types 12 and 56. */
  public boolean isTurnable() {
    int t = getTurnType();
    return t != 12 && t != 56;
  }
  
  /** @return false for turn type 60. */
  public boolean isNotArrival() {
    return getTurnType() != 60;
  }
  
  /**
   * Get destination direction of turn
   */
  public int getDirection() {
    return turnCode & 3;
  }
  
  /** Determine if turn is branch instruction. */
  public boolean isBranch() {
    int code = this.getTurnType();
    return code == 20 ||
      code == 24;
  }
  
  private static final String[] iconNames = {"turnRight", "bearRight", 
    "keepRight", "exitRight", "mergeRight", "uTurn", "trafficCircle",
    "fork3_1", "fork3_2", "fork4_1", "fork4_2", "ferry", "destination", "continue"};
  
  /** Build a path and name .png icon from icon index and night mode */
  private static String buildIconPath(int turnCode, boolean isSmall) {
    StringBuffer path = new StringBuffer();
    path.append('/');
    // The index comes from getIconIndex and must be 0..13; callers return early on -1.
    path.append(iconNames[turnCode]);
    path.append(isSmall ? 'S' : 'L');
    path.append(Colors.nightMode ? 'N' : 'D');
    path.append(".png");
    return path.toString();
  }
  
  /**
   * Draw a large pictogram box with a colored circle and a road name.
   */
  public static int[] drawLargePictogram(Graphics g, 
          int clipX, int clipY,
          int placeY, int rampColor, String roadName,
          int minWidth) {

    // Background image
    String cornerPath = 
        Colors.nightMode ? 
            "/largePictogramCorner_n.png" : 
            "/largePictogramCorner.png";
    
    // Pictogram specs
    int iconWidth = 85;
    int iconHeight = 85;
    int padding = 4;
    int outline = 2;
    int gap = 2;
    
    // Box decorations
    int font = 0;
    int textWidth = DrawUtil.textWidth(roadName, font);
    // For example, text 100 wide gives 100 + 8 + 2 = 110; a short name still gets the 85 icon
    // width.
    int pictWidth = Math.max(iconWidth, textWidth) + padding * 2 + gap;
    int pictHeight = iconHeight + padding * 2 + DrawUtil.fontHeight(font) 
            + gap + placeY;

    // Draw background
    pictWidth = Math.max(minWidth, pictWidth);
    // 128 and 127 are palette indices for the border and fill colors.
    drawCornerBox(g, clipX, clipY, pictWidth, pictHeight, outline, 128, 
            127, cornerPath);

    // Ramp color
    DrawUtil.drawCircle(g, clipX + (pictWidth - gap) / 2, clipY + placeY
            + iconHeight / 2 + padding, iconHeight / 2 + outline, rampColor);
    
    // Text
    int textX = clipX + (pictWidth - gap - textWidth) / 2;
    int textY = clipY + placeY + iconHeight + padding * 2;
    DrawUtil.drawText(g, roadName, textX, textY, font, false);
    
    return new int[] { pictWidth, pictHeight };
  }
  
  /** 
   * Draw a filled box with a border and a corner image.
   */
  private static void drawCornerBox(Graphics g, int clipX, int clipY, 
          int pictWidth, int pictHeight, int outline, int lineColor, 
          int fillColor, String cornerPath) {
    // Corner image
    Image corner = DrawUtil.getImage(cornerPath);
    // The lower-right quadrant of the corner image is drawn at the box's bottom-right corner.
    int cornerSize = corner.getHeight() / 2;
    DrawUtil.drawImageRegion(g, corner, cornerSize, cornerSize, cornerSize, 
            cornerSize, clipX + pictWidth - cornerSize, clipY + pictHeight - cornerSize, 
            0);
    
    // Filling
    g.setColor(Colors.palette[fillColor]);
    // The two fills leave the bottom-right cornerSize square empty so the corner image shows
    // there.
    g.fillRect(clipX, clipY, pictWidth - outline, pictHeight - cornerSize);
    g.fillRect(clipX, clipY + pictHeight - cornerSize, pictWidth - cornerSize, 
            cornerSize - outline);
    
    // Border
    g.setColor(Colors.palette[lineColor]);
    // One line per outline pixel, stepping inward from the bottom and right edges.
    for (int b = 0; b < outline; b++) {
      g.drawLine(clipX,
              clipY + pictHeight - 1 - b, 
              clipX + pictWidth - cornerSize, 
              clipY + pictHeight - 1 - b);
      g.drawLine(clipX + pictWidth - 1 - b, 
              clipY, 
              clipX + pictWidth - 1 - b, 
              clipY + pictHeight - cornerSize);
    }
  }
  
  /** Compute width of large pictogram for a road name. 
   * @param maxWidth width to compare with.
   * @return the larger of maxWidth and the pictogram width. */
  public static int measureLabelWidth(String roadName, int maxWidth) {
    // These constants must match drawLargePictogram, or the measured width will differ from the
    // drawn one.
    int iconWidth = 85;
    int padding = 4;
    int gap = 2;
    int textWidth = roadName == null ? 0 : DrawUtil.textWidth(roadName, 0);
    int pictWidth = Math.max(iconWidth, textWidth) + padding * 2 + gap;
    
    return Math.max(maxWidth, pictWidth);
  }
  
  public static int getNoTurnType() {
    return 62;
  }
  
  /** 
   * Draw a pictogram box with the turn icon and an optional road name.
   */
  public int[] drawPictogram(Graphics g, 
          int clipX, int clipY,
          int placeY, boolean drawSmall, String roadName,
          int minWidth) {
    // Pictogram specs
    int iconWidth = drawSmall ? 55 : 85;
    int iconHeight = drawSmall ? 55 : 85;
    int padding = drawSmall ? 3 : 4;
    int outline = drawSmall ? 1 : 2;
    int font = drawSmall ? 1 : 0;

    int textWidth = roadName == null ? 0 : DrawUtil.textWidth(roadName, font);

    int pictWidth = Math.max(iconWidth, textWidth) + padding * 2 + outline;
    int pictHeight = iconHeight + padding * 2 + outline + placeY;

    String cornerPath = (drawSmall ? "/small" : "/large") + "PictogramCorner" + 
        (Colors.nightMode ? "_n.png" : ".png");
  
    // Draw background
    pictWidth = Math.max(minWidth, pictWidth);
    if (roadName != null) pictHeight += DrawUtil.fontHeight(font) + 2;
    drawCornerBox(g, clipX, clipY, pictWidth, pictHeight, outline, 128, 
            127, cornerPath);
  
    // Pictogram icon
    int turnX = clipX + (pictWidth - outline - iconWidth) / 2;
    // Icons are square, so half the width also centers vertically under the VCENTER anchor.
    int turnY = clipY + placeY + padding + iconWidth / 2;
    drawTurnIcon(g, turnX, turnY, drawSmall, Colors.palette[127]);
    
    // Text
    if (roadName != null) {
      int textX = clipX + (pictWidth - outline - textWidth) / 2;
      int textY = clipY + iconHeight + placeY + padding * 2;
      DrawUtil.drawText(g, roadName, textX, textY, font, false);
    }
    
    return new int[] { pictWidth, pictHeight };
  }
  
  /**
   * Draw the turn icon, tinted with the given color when mirrored.
   */
  public void drawTurnIcon(Graphics g, int offsetX, int offsetY, 
          boolean drawSmall, int controlColor) {
    // Turn code and mirror image
    int turnCode = getIconIndex();
    if (turnCode == -1) return; // Unrecognized turn
    
    // A fork is mirrored when its exit lies in the left half, by integer division: with 3 exits
    // only index 0 is mirrored, with 4 exits indices 0 and 1.
    boolean mirrorIcon = (getTurnType() == 36) ? 
            exitIndex < exitCount / 2
            : (getDirection() == 1);
    
    // Build image path and name
    String path = buildIconPath(turnCode, drawSmall);
    
    // Draw image
    Image icon = mirrorIcon ? 
            DrawUtil.getTintedImage(path, controlColor) : 
              DrawUtil.getImage(path);
    g.drawImage(icon, offsetX, offsetY, Graphics.LEFT | Graphics.VCENTER);
  
    // Draw exit number
    if (getTurnType() == 32) {
      int iconSize = drawSmall ? 55 : 85;
      int fontSize = drawSmall ? 2 : 0;
      int textOffset = drawSmall ? 5 : 9;
      
      // Correct for text height
      int textX = offsetX + iconSize / 2;
      // Moves the text up by half of (font height minus a per-size offset) so the number sits
      // inside the icon.
      int textY = offsetY - (DrawUtil.fontHeight(fontSize) - textOffset) / 2;
      
      DrawUtil.drawText(g, Integer.toString(exitIndex), textX, textY, 
              fontSize, true);
    }
  }
    
    // Get icon to draw for turn instruction
  private int getIconIndex() {
    switch (getTurnType()) {
    
    case 4:
      return 0;

    case 8:
      return 1;
    
    case 12:
      return 4;
    
    case 16:
      return 2;
    
    case 20:
    case 24:
      return 3;
    
    case 28:
      return 5;
    
      // Traffic circle with exit number
    case 32:
      return 6;
    
      // Fork signs
    case 36:
      // 3 lane fork variants
      if (exitCount == 3) {
        // Exit indices not listed fall through to break and return -1, so no icon is drawn.
        switch (exitIndex) {
        case 0: 
        case 2:
          return 7;
          
        case 1: 
          return 8;
        }
        // 4 lane fork variants
      } else if (exitCount == 4) {
        switch (exitIndex) {
        case 0: 
        case 3:
          return 9;
          
        case 1: 
        case 2:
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
    
    // Unknown or lacking icon
    return -1;
  }
  
  /** Get description for instruction as used in turn description pictograms.
   * @return empty string for turn type 52. 
   * */
  public String getDescription() {
    int t = getTurnType();
    boolean left = getDirection() == 2;
    switch (t) {
    case 4:
      return left ? 
              TextTable.texts[315] 
              : TextTable.texts[316];
      
    case 8: 
      return left ?
              TextTable.texts[317] 
              : TextTable.texts[318];
      
    case 12:
      return TextTable.texts[322];
      
    case 16:
      return left ?
              TextTable.texts[323]
              : TextTable.texts[324];
      
    case 20:
      return left ?
              TextTable.texts[325]
              : TextTable.texts[326];
      
    case 24:
      return left ?
              TextTable.texts[327]
              : TextTable.texts[328];
      
    case 28:
      return TextTable.texts[313];
      
    case 32:
      return DrawUtil.formatMessage(319, 
              DrawUtil.dayName(exitIndex));
      
    case 36:
    {
      // For example, with exitCount 4 and left: index is 4. exitIndex 2 gives 3 > 2, so it counts
      // from the other end (4 - 2 = 2) with message 320. exitIndex 0 gives 1 and message 321.
      int index = exitCount + (left ? 0 : 1);
      boolean alignLeft = exitIndex + 1 > index / 2; 
      String signName = DrawUtil.dayName(alignLeft ? 
          exitCount - exitIndex : exitIndex + 1);
      return DrawUtil.formatMessage(
          (alignLeft ? 320 : 321),
          signName);
    }
      
    case 40:
      return TextTable.texts[314];
      
    case 44:
      return TextTable.texts[331];
      
    case 52:
      return "";
      
    case 56:
      return TextTable.texts[329];
      
    case 60:
      return TextTable.texts[330];
      
    default:
      return "Unknown turn instruction";
    }
  }
  
  /** Get the full description with road names. */
  public String getFullDescription() {
    StringBuffer s = new StringBuffer();
    String d = getDescription();
    if (d.length() > 0) {
      s.append(d.substring(0,1).toUpperCase());
      s.append(d.substring(1));
    }
    
    // Road name
    if (name != null && !name.equals("")) {
      s.append(" ");
      s.append(TextTable.texts[333]);
      s.append(" ");
      s.append(name);
      // 2nd road name
      if (secondRoadName != null && !secondRoadName.equals("") && !secondRoadName.equals(name)) {
        s.append(" ");
        s.append(TextTable.texts[333]);
        s.append(" ");
        s.append(secondRoadName);
      }
    }
    
    // End with dot
    if (s.length() > 0 && s.charAt(s.length() - 1) != '.') {
      s.append(".");
    }
    
    return s.toString();
  }
  
  /** Get the text describing the distance <b>to the next turn</b>.
   * @return null if no text is available.  */
  public String getDistanceText(Route route) {
    // The last turn has no following turn, so it gets no distance text.
    if (level < route.getTurnCount() - 1) {
      // Distance is the difference between the route offsets of the next turn and this one.
      int distance = route.getTurn(level + 1).offset - offset;
          
      // Route type 7 uses the walking distance text
      boolean walking = route.type == 7;
      StringBuffer s = new StringBuffer();
      s.append(DrawUtil.formatMessage(walking ? 
              337 
              : 335, 
              DrawUtil.formatDistance(distance)));
      s.append(".");
      return s.toString();
    }
    return null;
  }
  
  /** 
   * Draw the flag image.
   * Numbered flags only for via points.
   */
  public static void drawFlag(Graphics g, ClipCode waypoint, boolean isVia, 
          boolean isOld, int index) {
    // Shifts the flag one pixel left and down from the waypoint, so the bottom-left-anchored image
    // sits on the point.
    drawFlagAt(g, waypoint.x - 1, waypoint.y + 1, isVia, isOld, index, 
            Graphics.BOTTOM | Graphics.LEFT);
  }
  
  public static void drawFlagAt(Graphics g, int x, int y, boolean isVia, 
          boolean isOld, int index, int anchor) {
    String path = getFlagImageName(! isVia, index, isOld);
    DrawUtil.drawImage(g, x, y, path, anchor);
  }
  
  /** Get file name for flag image */
  private static String getFlagImageName(boolean isDest, int index, boolean isOld) {
    // Destination flags ignore index and isOld.
    if (isDest) return "destinationFlag_26x26";
    
    // Old flags exist only for indices 0..8; other indices fall through to the current names.
    if (index == 0 && isOld) return "oldViaFlag1_26x26";
    if (index == 1 && isOld) return "oldViaFlag2_26x26";
    if (index == 2 && isOld) return "oldViaFlag3_26x26";
    if (index == 3 && isOld) return "oldViaFlag4_26x26";
    if (index == 4 && isOld) return "oldViaFlag5_26x26";
    if (index == 5 && isOld) return "oldViaFlag6_26x26";
    if (index == 6 && isOld) return "oldViaFlag7_26x26";
    if (index == 7 && isOld) return "oldViaFlag8_26x26";
    if (index == 8 && isOld) return "oldViaFlag9_26x26";
    
    if (index == 0) return "viaFlag1_26x26";
    if (index == 1) return "viaFlag2_26x26";
    if (index == 2) return "viaFlag3_26x26";
    if (index == 3) return "viaFlag4_26x26";
    if (index == 4) return "viaFlag5_26x26";
    if (index == 5) return "viaFlag6_26x26";
    if (index == 6) return "viaFlag7_26x26";
    if (index == 7) return "viaFlag8_26x26";
    // Index 8 and any index outside 0..7 all get flag 9.
    return "viaFlag9_26x26";
  }
  
  /**
   * 1000 marks the offsets as not yet computed; drawWaypoint sets them on its first call.
   */
  public static int waypointX = 1000;
  public static int waypointY = 1000;
  
  public static void drawWaypoint(Graphics g, ClipCode start) {
    Image img = DrawUtil.getImage("/waypoint.png");
    g.drawImage(img, start.x, start.y + 1, Graphics.HCENTER | Graphics.BOTTOM);
    
    // Initialize waypoint offsets once
    if (waypointX == 1000) {
      waypointX = 0;
      // The offset depends on the image height; for example a height of 38 gives -28.
      waypointY = - img.getHeight() * 14 / 19;
    }
    
  }

  /** Reset runtime fields to their original received values. */
  public void resetState() {
    super.resetState();
    // The second road name is cleared, not restored from the stream.
    secondRoadName = null;
  }
}
