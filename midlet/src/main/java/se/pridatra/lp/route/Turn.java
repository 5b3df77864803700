/*
 * A link start that is also a manoeuvre: it reads extra fields from the route stream after the
 * RoadLink data and maps its type code to a pictogram frame and an instruction text. The stored
 * code keeps the type in bits 2 to 7 and a side in bits 0 and 1, which getType and getDirection
 * split apart. Pictograms are 13-frame sheets in small and large sizes, with day and night files
 * chosen from Skin.usingNightPalette; a palette switch evicts the other set's cached images.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.StringCodec;

public class Turn extends RoadLink {

	/**
	 * Holds the full code with its side bits; the constructor always overwrites this start value.
	 */
	private int turnType = -2147483648;
	public int exit = -1;
	public int exitCount = -1;
	public int angle;
	public int lanes;
	public String roadRef = null;

	private static boolean nightMode = false;

	Turn(int lat, int lng, String name, int roadType, int speed, int width,
			String[] signs, int segmentIndex, int segmentTurn, int turnType,
			StringCodec codec, DataInputStream in) throws IOException {
		super(lat, lng, name, roadType, speed, width, signs, segmentIndex,
					segmentTurn);
		// The stream is read in this order right after the link record: signed angle doubled,
		// unsigned lane byte tripled, road reference, then exit for type 32, or exit and exitCount
		// for type 36.
		angle = 2 * in.readByte();
		lanes = 3 * in.read();
		roadRef = codec.readByteString(in);
		this.turnType = turnType;
		// Masks only the parameter, so the field keeps the side bits. Example: 0x25 gives type 36
		// and side 1.
		turnType &= 0xfc;
		if (turnType == 32) {
			exit = in.readShort();
		} else if (turnType == 36) {
			exit = in.readShort();
			exitCount = in.readShort();
		}
	}

	public int getType() {
		return turnType & 0xfc;
	}

	public boolean isTurnable() {
		int turnType = getType();
		// False only for types 12 and 56.
		return turnType != 12 && turnType != 56;
	}

	public boolean isRoad() {
		return getType() != 60;
	}

	public int getDirection() {
		return turnType & 0x03;
	}

	public boolean isMotorwayExit() {
		int turnType = getType();
		return turnType == 20 || turnType == 24;
	}

// GUI operations

	public static final int getPictogramHeight() {
		return NavigationUtils.loadImage(getPictogramPath(false)).getHeight();
	}

	public static final int getPictogramWidth() {
		// The sheet holds 13 equal frames side by side, so one frame is a thirteenth of its width.
		return NavigationUtils.loadImage(getPictogramPath(false)).getWidth()
					/ 13;
	}

	public static final int getSmallPictogramHeight() {
		return NavigationUtils.loadImage(getPictogramPath(true)).getHeight();
	}

	public static final int getSmallPictogramWidth() {
		return NavigationUtils.loadImage(getPictogramPath(true)).getWidth() / 13;
	}

	private static String getPictogramPath(boolean small) {
		// When the palette changes, the previous set's sheets are evicted so the cache keeps one
		// set; switching to night drops the day sheets.
		if (nightMode != Skin.usingNightPalette) {
			nightMode = Skin.usingNightPalette;
			if (nightMode) {
				NavigationUtils.evictImage("/smallPictograms.png");
				NavigationUtils.evictImage("/pictograms.png");
			} else {
				NavigationUtils.evictImage("/smallPictograms_n.png");
				NavigationUtils.evictImage("/pictograms_n.png");
			}
		}
		boolean night = Skin.usingNightPalette;
		// Example: small at night gives "/smallPictograms_n.png".
		return (small ? "/smallP" : "/p") + "ictograms"
					+ (night ? "_n" : "") + ".png";
	}

	public void paint(Graphics g, int left, int centerY, boolean toSmallImage) {
		int turnSteps = this.getPictogramIndex();
		// Frame -1 means the type has no pictogram, so nothing is drawn.
		if (turnSteps == -1) {
			return;
		}
		Image pictoImage = null;
		boolean scale = false;
		// Mirror the pictogram for turns to the other side

		if (getType() == 36) {
			// Type 36 flips when exit is below half of exitCount, for example exit 1 of 4; other
			// types flip when the side bits are 1.
			scale = exit < (exitCount / 2);
		} else {
			scale = getDirection() == 1;
		}
		String pictoSheetPath = getPictogramPath(toSmallImage);
		if (scale) {
			// Flipped pictograms come from a recoloured sheet using palette entry 2 for small or
			// 121 for large.
			pictoImage = NavigationUtils.getColoredImage(pictoSheetPath, Skin.palette[toSmallImage ? 2 : 121]);
		} else {
			pictoImage = NavigationUtils.loadImage(pictoSheetPath);
		}
		int width = pictoImage.getWidth() / 13;
		if (scale) {
			// The frame is counted from the far end of the sheet, so frame 2 becomes 10.
			turnSteps = 13 - turnSteps - 1;
		}
		NavigationUtils.drawSprite(g, pictoImage, turnSteps, width, 0, left, centerY, Graphics.VCENTER | Graphics.LEFT);
		// Type 32 prints its exit number centred on the frame's middle.
		if (getType() == 32) {
			String text;
			TextPainter metrics;
			int textTop;
			int textLeft = left + width / 2;
			if (toSmallImage) {
				text = Integer.toString(this.exit);
				metrics = ListScreen.selectedStyle;
				textTop = centerY - metrics.lineHeight / 2 - 1;
			} else {
				text = Integer.toString(this.exit);
				metrics = ListScreen.defaultStyle;
				textTop = centerY - metrics.lineHeight / 2 - 1;
			}
			g.setColor(Skin.palette[3]);
			metrics.drawCentered(g, text, textLeft, textTop);
		}
	}

	/**
	 * Types 20 and 24 share frame 3, and types 56 and 60 share frame 11.
	 */
	private int getPictogramIndex() {
		switch (getType()) {
			case 4:   // 0x04
				return 0;
			case 8:   // 0x08
				return 1;
			case 16:   // 0x10
				return 2;
			case 20:   // 0x14
				return 3;
			case 24:   // 0x18
				return 3;
			case 12:   // 0x0c
				return 4;
			case 28:   // 0x1c
				return 5;
			case 32:   // 0x20
				return 6;
			case 36:   // 0x24
				// Type 36 has frames only for 3 or 4 exits with a matching exit; other values fall
				// through to -1.
				if (exitCount == 3) {
					if (exit == 1)
						return 8;
					if (exit == 0)
						return 7;
					if (exit == 2) {
						return 7;
					}
				} else if (exitCount == 4) {
					if (exit == 0)
						return 9;
					if (exit == 3)
						return 9;
					if (exit == 1)
						return 10;
					if (exit == 2) {
						return 10;
					}
				}
				break;
			case 56:   // 0x38
			case 60:   // 0x3c
				return 11;
			case 44:   // 0x2c
				return 12;
			case 40:   // 0x28
			case 48:   // 0x30
			// Types 40, 48 and 52, like any unlisted type, have no frame.
			case 52:   // 0x34
				return -1;
		}
		return -1;
	}

	public String getDescription() {
		int turnType = getType();
		// Side bits 2 select the first text of each pair.
		boolean scale = getDirection() == 2;
		switch (turnType) {
			case 4:   // 0x04
				return scale ? "sväng höger" : "sväng vänster";
			case 8:   // 0x08
				return scale ? "håll till höger" : "håll till vänster";
			case 12:   // 0x0c
				return "Kör";
			case 16:   // 0x10
				return scale ? "håll till höger" : "håll till vänster";
			case 20:   // 0x14
				return scale ? "Kör av motorvägen till höger" : "Kör av motorvägen till vänster";
			case 24:   // 0x18
				return scale ? "Kör av motorvägen till höger" : "Kör av motorvägen till vänster";
			case 28:   // 0x1c
				return "Gör en u-sväng";
			case 32:   // 0x20
				return NavigationUtils.fillFirstArg("i rondellen ta %1 utfarten", NavigationUtils.getOrdinalWord(exit));
			case 36: {   // 0x24
					// Type 36 counts from the nearer side. exitCount 4 and exit 2 with side 2 give
					// delta 0 and 3 > 2, so the right side with ordinal 4 - 2 = 2. exitCount 3 and
					// exit 1 with another side give delta 1 and 2 > 2 false, so the left side with
					// ordinal 2.
					int delta = (scale) ? 0 : 1;
					boolean right = exit + 1 > (exitCount + delta)/ 2;
					return NavigationUtils.fillFirstArg(right ? "ta %1 vägen från höger" : "ta %1 vägen från vänster",
								NavigationUtils.getOrdinalWord(right ? (exitCount - exit) : (exit + 1)));
				}
			case 40:   // 0x28
				return "Fortsätt";
			case 56:   // 0x38
				return "Kör på färjan";
			case 60:   // 0x3c
				return "Kör av färjan";
			case 44:   // 0x2c
				return "Destination";
			case 52:   // 0x34
				return "";
		}
		// Types not listed, such as 48, fall through to this text.
		return "Unknown turn instruction";
	}

	public static void drawFlag(Graphics g, Pointer point) {
		// The flag's bottom centre sits one pixel below the point.
		g.drawImage(NavigationUtils.loadImage("/smallFlag.png"), point.x, point.y + 1, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public static void drawWaypoint(Graphics g, Pointer point) {
		// The image's top-left corner is placed 9 pixels left of and 18 pixels above the point.
		g.drawImage(NavigationUtils.loadImage("/waypoint.png"), point.x - 9, point.y - 18, 0);
	}

	public void release() {
		super.release();
		// Clears roadRef after the RoadLink fields, since only Turn holds it.
		roadRef = null;
	}
}
