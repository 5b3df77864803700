package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.StringCodec;

/**
 * A turn point on the route, such as a turn, a motorway exit, a ferry or the
 * destination.
 * @see Route
 */
public class TurnSegment extends RoadSegment {
  /** The turn direction code as retrieved from the server. */
  private int turnCode = Integer.MIN_VALUE;
  /**
   * The 0-indexed exit position where the exit is to be taken. 0 is the first
   * exit. A value of -1 means that no exit index was read.
   */
  public int exitIndex = -1;
  /** The number of exits, or -1 if not read. */
  public int exitCount = -1;
  /** The picture offset read for this turn. */
  public int pictureOffset;
  /** The picture spacing read for this turn. */
  public int pictureSpacing;
  /**
   * The road name read for this turn, or {@code null} if there is none.
   */
  public String roadName = null;

  /**
   * Creates a turn segment at a turning point of the route.
   * @param latitude The turn's latitude.
   * @param longitude The turn's longitude.
   * @param name The name of the road that this turn points to.
   * @param roadClass The road class index for this turn.
   * @param spd The driving speed on the road that this turn points to.
   * @param signs The road signs on the roads to go to after this junction.
   * @param seg The index of this turn in the internal segment array.
   * @param routeIndex The index of this turn in the turn array.
   * @param code The server code of this turn.
   * @param sio String reader to use for reading road names.
   * @param dis Input values to read extra turn data from.
   * @throws IOException Can throw any exception that the input stream throws
   * while reading extra turn data.
   */
  TurnSegment(int latitude, int longitude, String name, int roadClass, int spd,
      String[] signs, int seg, int routeIndex, int code, StringCodec sio,
      DataInputStream dis) throws IOException {
    super(latitude, longitude, name, roadClass, spd, signs, seg, routeIndex);
    this.pictureOffset = dis.readByte() * 2;
    this.pictureSpacing = dis.read() * 3;
    this.roadName = sio.readByteString(dis);
    this.turnCode = code;
    // Read the exit index, and for intersections the exit count.
    int turn = this.getTurnType();
    if (turn == 32) {
      this.exitIndex = dis.readShort();
    }
    else if (turn == 36) {
      this.exitIndex = dis.readShort();
      this.exitCount = dis.readShort();
    }
  }

  public int getTurnType() {
    return this.turnCode & 0xFC;
  }

  /**
   * @return {@code false} if this turn is of type 12 or 56, {@code true}
   * otherwise.
   */
  public boolean isNavigable() {
    int turn = this.getTurnType();
    return turn != 12 && turn != 56;
  }

  /** @return {@code false} if this turn leaves a ferry, {@code true} otherwise. */
  public boolean isNotFerry() {
    return this.getTurnType() != 60;
  }

  /**
   * Gets the side bits of the turn code.
   * @return The side of this turn; 2 means right.
   */
  public int getSide() {
    return this.turnCode & 0x3;
  }

  /**
   * Checks if this turn exits a motorway.
   * @return {@code true} if this turn exits a motorway, {@code false} otherwise.
   */
  public boolean isMotorwayExit() {
    int turn = this.getTurnType();
    return turn == 20 || turn == 24;
  }

  /**
   * Draws this turn pictogram onto a given display graphics object at a given
   * screen position.
   * @param gfx The graphics object to plot this turn onto.
   * @param x The x position to plot the pictogram.
   * @param y The y position to plot the pictogram.
   * @param dot Whether to use the small pictograms.
   */
  public void draw(Graphics gfx, int x, int y, boolean dot) {
    int index = this.getPictogramIndex();
    // Dont draw INVALID pictograms.
    if (index == -1) {
      return;
    }
    // See if pictograms should appear mirrored.
    boolean mirror = this.getTurnType() == 36 ? this.exitIndex < (this.exitCount / 2) : this.getSide() == 1;
    String fileName = dot ? "/smallPictograms.png" : "/pictograms.png";
    Image pics = mirror ? NavigationUtils.getColoredImage(fileName, Skin.colors[dot ? 2 : 99]) : NavigationUtils.loadImage(fileName);
    int size = pics.getWidth() / 13;
    // Use the mirrored pictogram cell.
    if (mirror) {
      index = 13 - index - 1;
    }
    // Draw the pictogram cell.
    gfx.drawRegion(pics, index * size, 0, size, pics.getHeight(), 0, x, y,
        Graphics.VCENTER | Graphics.LEFT);
    // Draw the exit number on roundabout pictograms.
    if (this.getTurnType() == 32) {
      TextPainter font = null;
      int drawY;
      int drawX;
      if (dot) {
        font = ListScreen.titleStyle;
        drawY = y - font.lineHeight / 2 - 1;
        drawX = x + 15;
      }
      else {
        font = ListScreen.titleStyle;
        drawY = y - font.lineHeight / 2 - 1;
        drawX = x + size / 2;
      }
      gfx.setColor(Skin.colors[3]);
      font.drawCentered(gfx, Integer.toString(this.exitIndex), drawX, drawY);
    }
  }

  /**
   * Checks which pictogram to use for displaying this turn.
   * @return The index of the pictogram corresponding to this turn, or -1.
   */
  private int getPictogramIndex() {
    switch (this.getTurnType()) {
      case 4: return 0; // Turn
      case 8: return 1; // Keep
      case 12: return 4; // Drive
      case 16: return 2; // Keep
      case 20: return 3; // Motorway exit
      case 24: return 3; // Motorway exit
      case 28: return 5; // U-turn
      case 32: return 6; // Roundabout
      case 36: {
        if (this.exitCount == 3) {
          if (this.exitIndex == 1) {
            return 8;
          }
          if (this.exitIndex == 0 || this.exitIndex == 2) {
            return 7;
          }
        }
        else if (this.exitCount == 4) {
          if (this.exitIndex == 0 || this.exitIndex == 3) {
            return 9;
          }
          if (this.exitIndex == 1 || this.exitIndex == 2) {
            return 10;
          }
        }
      } break;
      case 44: return 12; // Destination
      case 56: return 11; // Board ferry
      case 60: return 11; // Leave ferry
      default: break;
    }
    return -1;
  }

  /**
   * Retrieves the instruction text to display for this turn object.
   * @return The instruction text in Swedish.
   */
  public String getInstructionText() {
    String sign = null;
    int turnType = this.getTurnType();
    boolean rhd = this.getSide() == 2;
    switch (turnType) {
      case 4: return rhd ? "sväng höger" : "sväng vänster";
      case 8: return rhd ? "håll till höger" : "håll till vänster";
      case 12: return "Kör";
      case 16: return rhd ? "håll till höger" : "håll till vänster";
      case 20: return rhd ? "Kör av motorvägen till höger" : "Kör av motorvägen till vänster";
      case 24: return rhd ? "Kör av motorvägen till höger" : "Kör av motorvägen till vänster";
      case 28: return "Gör en u-sväng";
      case 32: return NavigationUtils.fillFirstArg("i rondellen ta %1 utfarten",
          NavigationUtils.getOrdinalWord(this.exitIndex));
      case 36:
        boolean sameDirection = this.exitIndex + 1 > ((this.exitCount + (rhd ? 0 : 1)) / 2);
        return NavigationUtils.fillFirstArg(sameDirection ? "ta %1 vägen från höger" : "ta %1 vägen från vänster",
            NavigationUtils.getOrdinalWord(sameDirection ? this.exitCount - this.exitIndex : this.exitIndex + 1));
      case 40: return "Fortsätt";
      case 44: return "Destination";
      case 52: return "";
      case 56: return "Kör på färjan";
      case 60: return "Kör av färjan";
      default: sign = "Unknown turn instruction";
    }
    return sign;
  }

  /**
   * Draws the small flag pictogram.
   * @param gc The Graphics object to draw the flag with.
   * @param p The point on the screen to point the flag to.
   */
  public static void drawFlag(Graphics gc, ScreenPoint p) {
    gc.drawImage(NavigationUtils.loadImage("/smallFlag.png"), p.x - 15, p.y - 28, 0);
  }

  /**
   * Draws the waypoint pictogram.
   * @param gc The Graphics object to draw the waypoint with.
   * @param p The point on the screen to point the waypoint to.
   */
  public static void drawWaypoint(Graphics gc, ScreenPoint p) {
    gc.drawImage(NavigationUtils.loadImage("/waypoint.png"), p.x - 9, p.y - 18, 0);
  }
}
