package se.pridatra.lp.util;

import com.nokia.mid.ui.TactileFeedback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.Page;
import se.pridatra.lp.gui.TextPainter;

/*
 * Utility functions.
 */
public abstract class DrawUtil {

	static final float[] cosTable = {
		1.00000f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f,
		0.99452f, 0.99255f, 0.99027f, 0.98769f, 0.98481f, 0.98163f, 0.97815f, 
		0.97437f, 0.97030f, 0.96593f, 0.96126f, 0.95630f, 0.95106f, 0.94552f, 
		0.93969f, 0.93358f, 0.92718f, 0.92050f, 0.91355f, 0.90631f, 0.89879f, 
		0.89101f, 0.88295f, 0.87462f, 0.86603f, 0.85717f, 0.84805f, 0.83867f, 
		0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f, 0.76604f, 
		0.75471f, 0.74314f, 0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.68200f, 
		0.66913f, 0.65606f, 0.64279f, 0.62932f, 0.61566f, 0.60182f, 0.58779f, 
		0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f, 0.50000f, 0.48481f, 
		0.46947f, 0.45399f, 0.43837f, 0.42262f, 0.40674f, 0.39073f, 0.37461f, 
		0.35837f, 0.34202f, 0.32557f, 0.30902f, 0.29237f, 0.27564f, 0.25882f, 
		0.24192f, 0.22495f, 0.20791f, 0.19081f, 0.17365f, 0.15643f, 0.13917f,
		0.12187f, 0.10453f, 0.08716f, 0.06976f, 0.05234f, 0.03490f, 0.01745f,
		0.00000f, -0.01745f, -0.03490f, -0.05234f, -0.06976f, -0.08716f, 
		-0.10453f, -0.12187f, -0.13917f, -0.15643f, -0.17365f, -0.19081f, 
		-0.20791f, -0.22495f, -0.24192f, -0.25882f, -0.27564f, -0.29237f, 
		-0.30902f, -0.32557f, -0.34202f, -0.35837f, -0.37461f, -0.39073f, 
		-0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, -0.48481f, 
		-0.50000f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f,
		-0.58779f, -0.60182f, -0.61566f, -0.62932f, -0.64279f, -0.65606f, 
		-0.66913f, -0.68200f, -0.69466f, -0.70711f, -0.71934f, -0.73135f, 
		-0.74314f, -0.75471f, -0.76604f, -0.77715f, -0.78801f, -0.79864f, 
		-0.80902f, -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f, 
		-0.86603f, -0.87462f, -0.88295f, -0.89101f, -0.89879f, -0.90631f,
		-0.91355f, -0.92050f, -0.92718f, -0.93358f, -0.93969f, -0.94552f, 
		-0.95106f, -0.95630f, -0.96126f, -0.96593f, -0.97030f, -0.97437f, 
		-0.97815f, -0.98163f, -0.98481f, -0.98769f, -0.99027f, -0.99255f, 
		-0.99452f, -0.99619f, -0.99756f, -0.99863f, -0.99939f, -0.99985f,
		-1.00000f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, 
		-0.99452f, -0.99255f, -0.99027f, -0.98769f, -0.98481f, -0.98163f, 
		-0.97815f, -0.97437f, -0.97030f, -0.96593f, -0.96126f, -0.95630f, 
		-0.95106f, -0.94552f, -0.93969f, -0.93358f, -0.92718f, -0.92050f, 
		-0.91355f, -0.90631f, -0.89879f, -0.89101f, -0.88295f, -0.87462f, 
		-0.86603f, -0.85717f, -0.84805f, -0.83867f, -0.82904f, -0.81915f,
		-0.80902f, -0.79864f, -0.78801f, -0.77715f, -0.76604f, -0.75471f, 
		-0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.68200f, 
		-0.66913f, -0.65606f, -0.64279f, -0.62932f, -0.61566f, -0.60182f, 
		-0.58779f, -0.57358f, -0.55919f, -0.54464f, -0.52992f, -0.51504f, 
		-0.50000f, -0.48481f, -0.46947f, -0.45399f, -0.43837f, -0.42262f,
		-0.40674f, -0.39073f, -0.37461f, -0.35837f, -0.34202f, -0.32557f, 
		-0.30902f, -0.29237f, -0.27564f, -0.25882f, -0.24192f, -0.22495f, 
		-0.20791f, -0.19081f, -0.17365f, -0.15643f, -0.13917f, -0.12187f, 
		-0.10453f, -0.08716f, -0.06976f, -0.05234f, -0.03490f, -0.01745f, 
		-0.00000f, 0.01745f, 0.03490f, 0.05234f, 0.06976f, 0.08716f,
		0.10453f, 0.12187f, 0.13917f, 0.15643f, 0.17365f, 0.19081f, 
		0.20791f, 0.22495f, 0.24192f, 0.25882f, 0.27564f, 0.29237f, 
		0.30902f, 0.32557f, 0.34202f, 0.35837f, 0.37461f, 0.39073f, 
		0.40674f, 0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f, 
		0.50000f, 0.51504f, 0.52992f, 0.54464f, 0.55919f, 0.57358f,
		0.58779f, 0.60182f, 0.61566f, 0.62932f, 0.64279f, 0.65606f, 
		0.66913f, 0.68200f, 0.69466f, 0.70711f, 0.71934f, 0.73135f, 
		0.74314f, 0.75471f, 0.76604f, 0.77715f, 0.78801f, 0.79864f, 
		0.80902f, 0.81915f, 0.82904f, 0.83867f, 0.84805f, 0.85717f, 
		0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f,
		0.91355f, 0.92050f, 0.92718f, 0.93358f, 0.93969f, 0.94552f, 
		0.95106f, 0.95630f, 0.96126f, 0.96593f, 0.97030f, 0.97437f, 
		0.97815f, 0.98163f, 0.98481f, 0.98769f, 0.99027f, 0.99255f, 
		0.99452f, 0.99619f, 0.99756f, 0.99863f, 0.99939f, 0.99985f
	};

	private static long clockOffset = 0;
	private static boolean clockSynced = false;
	private static long lastSyncTime = 0;

	// Image cache

	private static final String[] textImageNames = new String[] {
			"/largeTextImage.png", 
			"/smallTextImage.png", 
			"/tinyTextImage.png",
			"/largeSpeedTextImage.png", 
			"/smallSpeedTextImage.png"
			};

	private static final String[] nightTextImageNames = new String[] {
			"/largeTextImage_n.png", 
			"/smallTextImage_n.png", 
			"/tinyTextImage_n.png",
			"/largeSpeedTextImage.png", 
			"/smallSpeedTextImage.png"
			};

	private static TactileFeedback feedback = new TactileFeedback();
	private static boolean touchFeedbackSupported = feedback.isTouchFeedbackSupported();

	private static int[] scratchA = null;
	private static int[] scratchB = null;

	private static Hashtable imageCache = new Hashtable();

	private static Image loadingImage = null;
	private static int iconWidth = 0;

	static class ImageEntry {
		Image image = null;
		long time = 0;
		ImageEntry(Image image) {
			this.image = image;
			this.time = System.currentTimeMillis();
		}
		void touch() {
			this.time = System.currentTimeMillis();
		}
	}

	public static String getMessageText(int type) {
		switch (type) {
		case 11:
			return TextTable.texts[352];
		case 12:
			return TextTable.texts[353];
		case 13:
			return TextTable.texts[354];
		case 14:
			return TextTable.texts[350];
		case 15:
			return TextTable.texts[351];
		case 20:
			return TextTable.texts[355];
		case 21:
			return TextTable.texts[355];
		case 22:
			return TextTable.texts[356];
		case 30:
			return TextTable.texts[384];
		case 40:
			return TextTable.texts[388];
		case 60:
			return TextTable.texts[373];
		case 61:
			String warning = TextTable.texts[374];
			String pay = TextTable.texts[198];
			return warning + "\n\n" + formatMessage(375, pay);
		case 62:
			return TextTable.texts[380];
		case 63:
			return TextTable.texts[379];
		case 68:
			String skt = "+447700900000";
			String text = formatMessage(378, skt);
			String svar = TextTable.texts[376];
			return text + "\n\n" + svar;
		case 69:
			String msg = TextTable.texts[381];
			return msg;
		case 71:
			return TextTable.texts[382];
		case 72:
			return TextTable.texts[383];
		case 1000:
		case 1001:
			if (type == 1000) {
				return TextTable.texts[371];
			}
			String text2 = TextTable.texts[474];
			String text3 = TextTable.texts[368];
			if(text3 != null) {
				text2 = text2 + "\n\n" + text3;
			}
			String text4 = TextTable.texts[369];
			return text2 + "\n\n" + text4;
		case 1002:
			return TextTable.texts[372];
		case 2000:
			System.gc();
			Lightpilot.log("Util out of mem: " + Runtime.getRuntime().freeMemory() / 1024);
			return TextTable.texts[402];
		default:
			return TextTable.texts[365];
		}
	}

	public static Image getTintedImage(String name, int c2) {
		String usageStr = "F#" + c2 + "#" + name;
		ImageEntry entry = (ImageEntry) imageCache.get(usageStr);
		Image icon = null;
		if (entry == null) {
			synchronized (imageCache) {
				// check again, if first check failed
				if ((entry = (ImageEntry) imageCache.get(usageStr)) == null) {
					loadingImage = getImage(name);
					int w = loadingImage.getWidth();
					int h = loadingImage.getHeight();
					icon = Image.createImage(w, h);
					Graphics g = icon.getGraphics();
					g.setColor(c2);
					g.fillRect(0, 0, w , h);
					g.drawRegion(loadingImage, 0, 0, w, h, Sprite.TRANS_MIRROR, 0, 0, 0);
					loadingImage = null;
					imageCache.put(usageStr, new ImageEntry(icon));
				} else {
					icon = entry.image;
				}
			}
		} else {
			entry.touch();
			icon = entry.image;
		}
		return icon;
	}

	public static Image getImage(String fileName) {
		ImageEntry entry = (ImageEntry) imageCache.get(fileName);
		Image icon = null;
		if (entry == null) {
			synchronized (imageCache) {
				// check again, if first check failed
				if ((entry = (ImageEntry) imageCache.get(fileName)) == null) {
					try {
						synchronized (Lightpilot.recordLock) {
							loadingImage = Image.createImage(fileName);
						}
						icon = loadingImage;
						loadingImage = null;
						imageCache.put(fileName, new ImageEntry(icon));
					} catch (Throwable t) {
						Lightpilot.logError("getImage " + fileName, t);
					}
				} else {
					icon = entry.image;
				}
			}
		} else {
			entry.touch();
			icon = entry.image;
		}
		return icon;
	}

	public static void evictOldImages() {
		synchronized (imageCache) {
			Enumeration enumKey = imageCache.keys();
			long maxAge = System.currentTimeMillis() - 7 * 1000; // 7 seconds
			while (enumKey.hasMoreElements()) {
				Object val = enumKey.nextElement();
				ImageEntry entry = (ImageEntry) imageCache.get(val);
				if (entry.time < maxAge) {
					entry.image = null;
					imageCache.remove(val);
					entry = null;
				}
			}
		}
	}

	public static void removeImage(String fileName) {
		imageCache.remove(fileName);
	}

	public static int drawGuidanceIcon(Graphics g, int speed, int rightX, int bottomY) {
		Image finger = getImage(Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
		int height = finger.getHeight();
		int lineWidth = 1;
		int iconSize = finger.getWidth() / 4;
		int pad = 5;
		if(iconWidth == 0) {
			iconWidth = Math.max(measureNumber("188", 1), iconSize) + lineWidth + 2 * pad;
		}
		String speedStr = formatSpeed(speed, false, false);
		int textHeight = fontHeight(1);
		int bodyHeight = Math.max(height, 26);
		int width = iconWidth;
		int h = bodyHeight + textHeight + 3 * pad + 2 * lineWidth;
		int y = bottomY - h;
		int x = rightX - width;
		int ctr = x + (width + 1 + lineWidth) / 2;
		Image c = getImage(Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png");
		int ch = c.getHeight() / 2;
		drawImageRegion(g, c, 0, 0, ch, ch, x, y, 0);
		drawImageRegion(g, c, 0, ch, ch, ch, x, y + h - ch, 0);
		g.setColor(Colors.palette[142]);
		g.fillRect(x + lineWidth, y + ch, ch, h - 2 * ch);
		g.fillRect(x + ch, y + lineWidth, width - ch, h - 2 * lineWidth);
		g.setColor(Colors.palette[140]);
		for (int i = 0; i < lineWidth; i++) {
			g.drawLine(x + ch, y + i, x + width, y + i);
			g.drawLine(x + ch, y + h - 1 - i, x + width, y + h - 1 - i);
			g.drawLine(x + i, y + ch, x + i, y + h - ch);
		}
		drawImageColumn(g, finger, 2, iconSize, 0, ctr - iconSize / 2, y + lineWidth + pad + (bodyHeight - height) / 2, 0);
		drawNumber(g, speedStr, ctr, y + h - lineWidth - textHeight - pad, 1, true);
		return y;
	}

	public static void drawFramedBox(Graphics g, int rx, int ty, int width, int h, int ph, int lwidth, int c1, int c2, int c3, String cornerIcon) {
		Image c = DrawUtil.getImage(cornerIcon);
		int ch = c.getHeight() / 2;
		drawImageRegion(g, c, ch, 0, ch, ch, rx + width - ch, ty, 0);
		drawImageRegion(g, c, ch, ch, ch, ch, rx + width - ch, ty + h - ch, 0);
		g.setColor(Colors.palette[c2]);
		if(c2 == c3) {
			g.fillRect(rx, ty + ch, width - lwidth, h - 2 * ch);
			g.fillRect(rx, ty + lwidth, width - ch, ch - lwidth);
			g.fillRect(rx, ty + h - ch, width - ch, ch - lwidth);
		} else {
			g.fillRect(rx, ty + ch, width - lwidth, ph - ch);
			g.fillRect(rx, ty + lwidth, width - ch, ch - lwidth);
			g.setColor(Colors.palette[c3]);
			g.fillRect(rx, ty + ph, width - lwidth, h - ph - ch);
			g.fillRect(rx, ty + h - ch, width - ch, ch - lwidth);
		}
		g.setColor(Colors.palette[c1]);
		for (int i = 0; i < lwidth; i++) {
			g.drawLine(rx, ty + i, rx + width - ch, ty + i);
			g.drawLine(rx, ty + h - 1 - i, rx + width - ch, ty + h - 1 - i);
			g.drawLine(rx + width - 1 - i, ty + ch, rx + width - 1 - i, ty + h - ch);
		}
	}

	public static void drawGradientSplit(Graphics g, int x, int y, int w, int h,
			int c1, int cmid1, int cmid2) {
		int h3 = h / 3;
		if (Colors.palette[cmid1] != -1) {
			drawGradient(g, x, y, w, h3, c1, cmid1);
			drawGradient(g, x, y + h3, w, h - h3, cmid1, cmid2);
		} else {
			drawGradient(g, x, y, w, h, c1, cmid2);
		}
	}

	public static void drawGradient(Graphics g, int x, int y, int w, int h,
			int col1, int col2) {
		fillVerticalGradient(g, x, y, w, h, Colors.palette[col1],
				Colors.palette[col2]);
	}

	public static void fillVerticalGradient(Graphics g, int x1, int y1,
			int width, int height, int c1, int c2) {
		// Base Points
		int x2 = x1 + width;
		int last = Math.max(height - 1, 1);
		// Determine Colour Variations
		int red1 = (c1 & 0xFF0000) >> 16;
		int green1 = (c1 & 0x00FF00) >> 8;
		int blue1 = (c1 & 0x0000FF);
		int redMax = ((c2 & 0xFF0000) >> 16) - red1;
		int greenMax = ((c2 & 0x00FF00) >> 8) - green1;
		int blueMax = (c2 & 0x0000FF) - blue1;
		// Fill rectangle with lines
		for (int i = 0; i < height; ++i) {
			g.setColor(red1 + (redMax * i / last) << 16
					| green1 + (greenMax * i / last) << 8
					| blue1 + (blueMax * i / last));
			g.drawLine(x1, y1 + i, x2, y1 + i);
		}
	}

	public static void drawRoundedGradient(Graphics g, int rx, int ty, int width, int height, int radi, int c1, int c2) {
		int col1 = Colors.palette[c1];
		int col2 = Colors.palette[c2];
		int x2 = rx + width - 1;
		int y2 = ty + height - 1;
		int steps = radi - 1;
		int red1 = (col1 & 0xFF0000) >> 16;
		int green1 = (col1 & 0x00FF00) >> 8;
		int blue1 = (col1 & 0x0000FF);
		int redMax = ((col2 & 0xFF0000) >> 16) - red1;
		int greenMax = ((col2 & 0x00FF00) >> 8) - green1;
		int blueMax = (col2 & 0x0000FF) - blue1;
		for (int i = 0; i < radi; ++i) {
			int col = red1 + (redMax * i / steps) << 16 | green1 + (greenMax * i / steps) << 8 | blue1 + (blueMax * i / steps);
			g.setColor(col);
			g.drawLine(rx + i, ty + i, x2, ty + i);
			g.drawLine(rx + i, ty + i, rx + i, y2);
		}
		g.setColor(col2);
		g.fillRect(rx + radi, ty + radi, width - radi, height - radi);
	}

	public static void drawCurvedBand(Graphics g, int rx, int ty, int width, int h, int c1, int c2) {
		int y1 = ty;
		int y2 = ty + h;
		int ww = ((width + 1) / 2);
		int m = ww - 1;
		int x = rx + ww - 1;
		int red1 = (c1 & 0xFF0000) >> 16;
		int green1 = (c1 & 0x00FF00) >> 8;
		int blue1 = (c1 & 0x0000FF);
		int redMax = ((c2 & 0xFF0000) >> 16) - red1;
		int greenMax = ((c2 & 0x00FF00) >> 8) - green1;
		int blueMax = (c2 & 0x0000FF) - blue1;
		for (int i = 0; i < ww; ++i) {
			int ivar = (int) (1000 * cosTable[90 * i / m]);
			int col = (red1 + (redMax * ivar / 1000)) << 16 | (green1 + (greenMax * ivar / 1000)) << 8 | (blue1 + (blueMax * ivar / 1000));
			g.setColor(col);
			g.drawLine(x + i, y1, x + i, y2);
			if (i > 0) {
				g.drawLine(x - i, y1, x - i, y2);
			}
		}
	}

	public static void drawBorderedBox(Graphics g, int x, int y, int w, int h,
			int col1, int col2, int col3) {
		// Fill
		g.setColor(Colors.palette[col2]);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		// Border
		int x1 = x;
		int y1 = y;
		int x2 = x + w;
		int y2 = y + h;
		g.setColor(Colors.palette[col1]);
		// Outer Edge
		g.drawLine(x1, y1 + 1, x1, y2 - 1);
		g.drawLine(x1 + 1, y1, x2 - 1, y1);
		g.drawLine(x2, y1 + 1, x2, y2 - 1);
		g.drawLine(x1 + 1, y2, x2 - 1, y2);
		// Inner Edge
		g.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1);
		g.drawLine(x1 + 1, y2 - 1, x1 + 1, y2 - 1);
		g.drawLine(x2 - 1, y1 + 1, x2 - 1, y1 + 1);
		g.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1);
		if (col3 != -1 && Colors.palette[col3] != -1) {
			// Draw Block Shadow - Right
			g.setColor(Colors.palette[col3]);
			g.drawLine(x2 + 1, y1 + 2, x2 + 1, y2);
			// Bottom
			g.drawLine(x1 + 2, y2 + 1, x2, y2 + 1);
			g.drawLine(x2, y2, x2, y2);
		}
	}

	public static void drawButtonBox(Graphics g, int x, int y, int w, int h, int lwidth, int borderCol, int col, String cornerImage) {
		drawNinePatch(g, x, y, w, h, h / 2, lwidth, borderCol, col, col, cornerImage);
	}

	public static void drawNinePatch(Graphics g, int rx, int ty, int width, int h, int ch, int lwidth, int c1, int c2, int c3, String cornerIcon) {
		Image c = DrawUtil.getImage(cornerIcon);
		int ch3 = c.getHeight() / 2;
		int ch2 = ch3 * 2;
		int lw2 = lwidth * 2;
		drawImageRegion(g, c, 0, 0, ch3, ch3, rx, ty, 0);
		drawImageRegion(g, c, ch3, 0, ch3, ch3, rx + width - ch3, ty, 0);
		drawImageRegion(g, c, 0, ch3, ch3, ch3, rx, ty + h - ch3, 0);
		drawImageRegion(g, c, ch3, ch3, ch3, ch3, rx + width - ch3, ty + h - ch3, 0);
		g.setColor(Colors.palette[c2]);
		if(c2 == c3) {
			g.fillRect(rx + lwidth, ty + ch3, width - lw2, h - ch2);
			g.fillRect(rx + ch3, ty + lwidth, width - (ch2), ch3 - lwidth);
			g.fillRect(rx + ch3, ty + h - ch3, width - (ch2), ch3 - lwidth);
		} else {
			g.fillRect(rx + lwidth, ty + ch3, width - lw2, ch - ch3);
			g.fillRect(rx + ch3, ty + lwidth, width - (ch2), ch3 - lwidth);
			g.setColor(Colors.palette[c3]);
			g.fillRect(rx + lwidth, ty + ch, width - lw2, h - ch - ch3);
			g.fillRect(rx + ch3, ty + h - ch3, width - (ch2), ch3 - lwidth);
		}
		g.setColor(Colors.palette[c1]);
		for (int i = 0; i < lwidth; i++) {
			g.drawLine(rx + ch3, ty + i, rx + width - ch3, ty + i);
			g.drawLine(rx + ch3, ty + h - 1 - i, rx + width - ch3, ty + h - 1 - i);
			g.drawLine(rx + i, ty + ch3, rx + i, ty + h - ch3);
			g.drawLine(rx + width - 1 - i, ty + ch3, rx + width - 1 - i, ty + h - ch3);
		}
	}

	public static void drawTopBar(Graphics g, int rx, int ty, int width, int h, int c1, int c2, String cornerIcon) {
		final String heavy = cornerIcon;
		Image c = DrawUtil.getImage(heavy);
		int ch3 = c.getHeight() / 2;
		int ch2 = ch3 * 2;
		drawImageRegion(g, c, 0, 0, ch3, ch3, rx, ty, 0);
		drawImageRegion(g, c, ch3, 0, ch3, ch3, rx + width - ch3, ty, 0);
		g.setColor(Colors.palette[c2]);
		g.fillRect(rx + 1, ty + ch3, width - 2, h - ch3 + 1);
		g.fillRect(rx + ch3, ty + 1, width - (ch2), ch3 - 1);
		g.setColor(Colors.palette[c1]);
		g.drawLine(rx + ch3, ty, rx + width - ch3, ty);
		g.drawLine(rx, ty + ch3, rx, ty + h);
		g.drawLine(rx + width - 1, ty + ch3, rx + width - 1, ty + h);
	}

	public static int toT9Digit(int code) {
		switch (code) {
		case 109: return 48;
		case 114: return 49;
		case 116: return 50;
		case 121: return 51;
		case 102: return 52;
		case 103: return 53;
		case 104: return 54;
		case 118: return 55;
		case 98: return 56;
		case 110: return 57;
		}
		return code;
	}

	public static String urlEncode(String s) {
		return encodeUrlBytes(s);
	}

	public static String urlDecode(String s) {
		if (s != null) {
			try {
				String enc = "UTF-8";
				int i = 0;
				int j;
				char c;
				byte[] bytes = null;
				int len = s.length();
				StringBuffer ret = new StringBuffer();
				while (i < len) {
					c = s.charAt(i);
					if (c == '+') {
						ret.append(' ');
						i++;
					} else if (c == '%') {
						if (bytes == null) {
							bytes = new byte[(len - i) / 3];
						}
						j = 0;
						while (i + 2 < len && c == '%') {
							bytes[j++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
							i += 3;
							if (i < len) {
								c = s.charAt(i);
							}
						}
						if (j == 0) {
							ret.append(c);
							i++;
						}
						ret.append(new String(bytes, 0, j, enc));
					} else {
						ret.append(c);
						i++;
					}
				}
				return ret.toString();
			} catch (Exception ex) {
				Lightpilot.logError("Failed to decode", ex);
				return s;
			}
		}
		return null;
	}

	// Percent-encodes the UTF-8 bytes of a string
	private static String encodeUrlBytes(String s) {
		StringBuffer buff = new StringBuffer();
		try {
			// Convert the String to UTF-8 format
			// (use writeUTF since it writes the length first).
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(s);

			/*
			 * UTF-8 codes below 128 equal ASCII, so letters, digits and a few
			 * marks are copied literally and everything else is encoded.
			 */
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

			// skip the "length bytes" from writeUTF above
			int b = bais.read();
			b = bais.read();

			b = bais.read();
			while (b >= 0) {
				if ((b >= 97 && b <= 122) || (b >= 65 && b <= 90) || (b >= 48 && b <= 57) || (b == 46) || (b == 45) || (b == 42) || (b == 95)) {
					buff.append((char) b);
				} else if (b == 32) { // change space into "+"
					buff.append('+');
				} else if (b == 35) {
					// Ignore the #
				} else {
					if (b < 128) {
						appendHexByte(b, buff);
					} else if (b < 224) {
						appendHexByte(b, buff);
						b = bais.read();
						appendHexByte(b, buff);
					} else if (b < 240) {
						appendHexByte(b, buff);
						b = bais.read();
						appendHexByte(b, buff);
						b = bais.read();
						appendHexByte(b, buff);
					}
				}

				b = bais.read();
			}
		} catch (IOException ioex) {
		}
		return buff.toString();
	}

	private static void appendHexByte(int b, StringBuffer buff) {
		buff.append('%');
		if (b < 16) {
			buff.append('0');
		}
		buff.append(Integer.toHexString(b));
	}

	public static final float cosAbs(float theta) {
		return cosTable[(int) (theta < 0 ? -theta : theta)];
	}

	public static final float cosDegrees(float theta) {
		int indx = (int) theta;
		if (indx < 0) {
			indx += 360;
		} else if (indx >= 360) {
			indx -= 360;
		}
		return cosTable[indx];
	}

	public static final float sinDegrees(float theta) {
		return cosDegrees(theta < 0 ? 270 + theta : theta - 90);
	}

	public static int atan2Degrees(float y, float x) {
		if (y + x == y) {
			return (y >= 0) ? 90 : -90;
		} else {
			int a = (int)radToDeg((float)atanApprox((double)(y/x)));
			if(x < 0) {
				return (a <= 0 ? 180 + a : a - 180);
			}
			return a;
		}
	}

	public static final boolean nullSafeEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static final void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
		g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}

	public static final void drawScrollTrack(Graphics g, int start, int itotal, int x, int boxh, int scrollY, int bgCol, int col1, int col2, int lineCol) {
		scrollY = scrollY + 1;
		int scrollTop = Math.min(boxh, itotal - scrollY);
		int bw = ListScreen.scrollBarWidth;
		int yy = start + scrollTop;
		int scrollBottom = yy + scrollY;
		g.setColor(Colors.palette[bgCol]);
		g.fillRect(x - 1, start - 1, bw + 2, itotal + 2);
		g.setColor(Colors.palette[lineCol]);
		if (yy - 3 >= start) {
			g.drawLine(x + (bw - 1) / 2, start, x + (bw - 1) / 2, yy - 3);
		}
		if (start + itotal >= scrollBottom + 3) {
			g.drawLine(x + (bw - 1) / 2, scrollBottom + 3, x + (bw - 1) / 2, start + itotal);
		}
		drawScrollGradient(g, x, yy, bw, scrollY, col1, col2);
	}

	private static void drawScrollGradient(Graphics g, int ux, int uy, int w, int h, int col1, int col2) {
		int c1 = Colors.palette[col1];
		int c2 = Colors.palette[col2];
		int x2 = uy + h;
		int red1 = (c1 & 0xFF0000) >> 16;
		int green1 = (c1 & 0x00FF00) >> 8;
		int blue1 = (c1 & 0x0000FF);
		int redMax = ((c2 & 0xFF0000) >> 16) - red1;
		int greenMax = ((c2 & 0x00FF00) >> 8) - green1;
		int blueMax = (c2 & 0x0000FF) - blue1;
		for (int i = 0; i < w; ++i) {
			int col = red1 + (redMax * i / (w - 1)) << 16 | green1 + (greenMax * i / (w - 1)) << 8 | blue1 + (blueMax * i / (w - 1));
			g.setColor(col);
			if (i == 0 || i == w - 1) {
				g.drawLine(ux + i, uy + 1, ux + i, x2 - 1);
			} else {
				g.drawLine(ux + i, uy, ux + i, x2);
			}
		}
	}

	public static String getDirectionName(int heading) {
		if (heading < 0)
			heading += 360;
		if(heading > 22 && heading < 67) {
			return TextTable.texts[341];
		}
		if(heading >= 67 && heading <= 112) {
			return TextTable.texts[340];
		}
		if(heading > 112 && heading < 157) {
			return TextTable.texts[342];
		}
		if(heading >= 157 && heading <= 202) {
			return TextTable.texts[347];
		} 
		if(heading > 202 && heading < 247) {
			return TextTable.texts[345];
		} 
		if(heading >= 247 && heading <= 292) {
			return TextTable.texts[343];
		}
		if(heading > 292 && heading < 337) {
			return TextTable.texts[344];
		}
		return TextTable.texts[346];
	}

	// Insertion sort
	public static void sortByDistance(Vector a, int l) {
		for (int i = 1; i < a.size(); i++) {
			int j = i;
			Orderable B = (Orderable) a.elementAt(i);
			while ((j != 0) && (B.compareItem(a.elementAt(j - 1), l) < 0)) {
				a.setElementAt(a.elementAt(j - 1), j);
				j--;
			}
			a.setElementAt(B, j);
		}
	}

	public static void sortArrayByDistance(Orderable[] a, int l) {
		for (int i = 1; i < a.length; i++) {
			int j = i;
			Orderable B = a[i];
			while ((j != 0) && (B.compareItem(a[j - 1], l) < 0)) {
				a[j] = a[j - 1];
				j--;
			}
			a[j] = B;
		}
	}

	public static final void drawButton(Graphics g, boolean focus, int rx, int ty, int width, int h) {
		if (focus) {
			rx -= 1;
			ty -= 1;
			width += 2;
			h += 2;
			drawNinePatch(g, rx, ty, width, h, h / 2, 2, 33, 29, 30, "/selectedButtonCorner.png");
		} else {
			drawNinePatch(g, rx, ty, width, h, h / 2, 1, 28, 24, 25, "/normalButtonCorner.png");
		}
	}

	public static final void drawCompass(Graphics g, int ux, int uy, int rr, int head) {
		final int W = 143;
		int ax = ux - (int) (rr * sinDegrees(head));
		int ay = uy - (int) (rr * cosDegrees(head));
		int bx = ux - (int) (rr * sinDegrees(head - W));
		int by = uy - (int) (rr * cosDegrees(head - W));
		int cx = ux;
		int cy = uy;
		int dx = ux - (int) (rr * sinDegrees(head + W));
		int dy = uy - (int) (rr * cosDegrees(head + W));
		g.setColor(Colors.palette[130]);
		g.fillTriangle(ax, ay, bx, by, cx, cy);
		g.setColor(Colors.palette[131]);
		g.fillTriangle(ax, ay, dx, dy, cx, cy);
		g.setColor(Colors.palette[126]);
		// Draw outlines
		g.drawLine(ax, ay, bx, by);
		g.drawLine(bx, by, cx, cy);
		g.drawLine(cx, cy, dx, dy);
		g.drawLine(dx, dy, ax, ay);
	}

	public static final String formatDistance(int dist) {
		if (Settings.useImperialUnits) {
			int miles = dist / 1609;
			if (miles > 10) {
				return Integer.toString(miles) + " mi";
			} else if (miles >= 1) {
				int tenMiles = dist / 161; // miles * 10
				int maj = tenMiles / 10;
				return Integer.toString(maj) + "." + (tenMiles - 10 * maj) + " mi";
			} else {
				int yards = dist * 1094 / 1000;
				if (yards > 400) {
					return Integer.toString(yards / 100) + "00 yds";
				} else if (yards > 100) {
					return Integer.toString(50 * (yards / 50)) + " yds";
				} else if (yards >= 10) {
					return Integer.toString(yards / 10) + "0 yds";
				} else {
					return "0 yds";
				}
			}
		} else {
			if (dist > 10000) {
				return Integer.toString(dist / 1000) + " km";
			} else if (dist > 1000) {
				int km = dist / 1000;
				int tim = (dist - (km * 1000)) / 100;
				return Integer.toString(km) + "." + tim + " km";
			} else if (dist > 400) {
				return Integer.toString(dist / 100) + "00 m";
			} else if (dist > 100) {
				return Integer.toString(50 * (dist / 50)) + " m";
			} else if (dist >= 10) {
				return Integer.toString(dist / 10) + "0 m";
			} else {
				return "0 m";
			}
		}
	}

	public static String getGpsIntervalText() {
		String url = null;
		if (Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0) {
			String status = "GPS position reported to server every: ";
			if (Settings.reportIntervalMs >= 60 * 1000) {
				url = status + "" + (Settings.reportIntervalMs / (60 * 1000)) + " min";
			} else {
				url = status + "" + (Settings.reportIntervalMs / 1000) + " sec";
			}
		}
		return url;
	}

	public static final String formatDistanceUnits(int dist, boolean freeRide) {
		return formatDistanceFull(dist, freeRide, false);
	}

	public static final String formatDistanceFull(int dist, boolean freeRide, boolean metricOnly) {
		StringBuffer dbl = new StringBuffer(20);
		if(freeRide) {
			int nautical = dist  / 185;
			dbl.append(nautical/10);
			if(nautical < 1000) {
				dbl.append(".");
				dbl.append(nautical % 10);
			}
			dbl.append(" nm");
		} else {
			if(metricOnly) {
				return formatDistance(dist);
			}
			if (Settings.useImperialUnits) {
				int miles = dist / 1609;
				if (miles > 10) {
					dbl.append(miles);
					dbl.append(" mi");
				} else if (miles >= 1) {
					int tenMiles = dist / 161; // Miles * 10
					int maj = tenMiles / 10;
					int min = tenMiles - (maj * 10);
					dbl.append(maj);
					dbl.append(".");
					dbl.append(min);
					dbl.append(" mi");
				} else {
					int yards = dist * 1094 / 1000;
					dbl.append(yards);
					dbl.append(" yds");
				}
			} else {
				if (dist > 10000) {
					dbl.append(dist / 1000);
					dbl.append(" km");
				} else if (dist >= 1000) {
					int x = dist / 1000;
					int y = (dist - (x * 1000)) / 100;
					dbl.append(x);
					dbl.append(".");
					dbl.append(y);
					dbl.append(" km");
				} else {
					dbl.append(dist);
					dbl.append(" m");
				}
			}
		}
		return dbl.toString();
	}

	public static String formatSpeed(int spd, boolean unit, boolean decimal) {
		String spdStr;
		if (spd == -1) {
			spdStr = "-";
		} else {
			if (Settings.useImperialUnits) {
				spd = (spd * 62) / 100;
			}
			if (spd < 100 && unit) {
				int tens = spd / 10;
				spdStr = new StringBuffer().append(tens).append( "." ).append( spd-(tens*10) ).toString();
			} else {
				spdStr = Integer.toString((spd + 5) / 10);
			}
		}
		if (decimal) {
			spdStr += (Settings.useImperialUnits ? " mph" : " km/h");
		}
		return spdStr;
	}
	
	public static String formatSpeedRounded(int spd, boolean unit) {
		if (Settings.useImperialUnits) {
			spd = (spd * 62) / 100;
		}
		String spdStr = Integer.toString((spd + 2) / 5 * 5);
		if (unit) {
			spdStr += (Settings.useImperialUnits ? " mph" : " km/h");
		}
		return spdStr;
	}

	public static final String formatDuration(int seconds, boolean hoursOnly, int type) {
		int minutes = seconds / 60;
		int hours = minutes / 60;
		int secs = seconds - minutes * 60;
		minutes = minutes - (hours * 60);
		StringBuffer dbl = new StringBuffer(6);
		if(hours == 0 && type != 0 && !hoursOnly) {
			dbl.append(minutes);
			dbl.append(" ");
			dbl.append(TextTable.texts[20]);
		} else {
			dbl.append(hours);
			dbl.append((minutes < 10) ? ":0" : ":");
			dbl.append(minutes);
			if ((minutes == 0 && hours == 0) || type == 0) {
				if (type == 1)
					return dbl.toString();
				dbl.append((secs < 10) ? ":0" : ":");
				dbl.append(secs);
			}
		}
		return dbl.toString();
	}

	public static final String formatTimeOffset(int seconds) {
		Calendar c = Calendar.getInstance();
		if( c != null ) {
			long ms = c.getTime().getTime();
			long offset = getClockOffset();

			c.setTime( new Date( ms + offset + seconds * 1000L ) );

			// Don't show seconds here
			return formatTime(c);
		} else {
			return "";
		}
	}

	public static long getClockOffset() {
		Calendar c = Calendar.getInstance();
		if( c!=null ) {
			long ms = c.getTime().getTime();
			return clockOffset;
		} else {
			return 0;
		}
	}

	public static final String formatDate(Calendar cal, boolean addTime) {
		// Convert month how humans count them
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DATE);
		String monthStr = (((m < 10) ? "0" : "") + m);
		String dateStr = ((d < 10) ? "0" : "") + d;
		String dt = null;
		dt = cal.get(Calendar.YEAR) + "-" + monthStr + "-" + dateStr;
		if (addTime) {
			dt += " " + formatTime(cal);
		}
		return dt;
	}

	public static final String formatTime(Calendar cal) {
		int min = cal.get(Calendar.MINUTE);
		int hr = 0;
		StringBuffer tim = new StringBuffer(8);
		if (Settings.use12HourClock) {
			hr = cal.get(Calendar.HOUR);
			if (hr == 0) {
				hr = 12;
			}
		} else {
			hr = cal.get(Calendar.HOUR_OF_DAY);
		}
		if (hr < 10) {
			tim.append("0");
		}
		tim.append(hr);
		tim.append((min < 10) ? ":0" : ":");
		tim.append(min);
		if (Settings.use12HourClock) {
			tim.append((cal.get(Calendar.AM_PM) == Calendar.AM) ? " am" : " pm");
		}
		return tim.toString();
	}

	public static String capitalize(String text) {
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	public static String replaceFirst(String source, String fromStr, String toStr) {
		int idx = source.indexOf( fromStr );
		if( idx != -1 ) {
			return source.substring( 0, idx ) + toStr + source.substring( idx + fromStr.length() );
		} else {
			return source;
		}
	}

	public static String formatMessage(int indx, String value1) {
		return replaceFirst( TextTable.texts[ indx ], "%1", value1 );
	}

	public static String formatMessage2(int indx, String value1, String value2) {
		return replaceFirst( replaceFirst( TextTable.texts[ indx ], "%1", value1 ), "%2", value2 );
	}

	public static String replacePlaceholder(String base, String value1) {
		return replaceFirst( base, "%1", value1 );
	}
	
	public static String replacePlaceholders(String base, String value1, String value2) {
		return replaceFirst( replaceFirst( base, "%1", value1 ), "%2", value2 );
	}

	public static String digitSuffix(int d) {
		if (d >= 48 && d <= 57) {
			return "";
		}
		return null;
	}

	public static String toUpperCaseGreek(String value) {
		char a[] = value.toCharArray();
		boolean sigma = false;
		for (int i = 0; i < a.length; i++) {
			char b = a[i];
			char A;
			if (b < 128) {
				A = Character.toUpperCase(b);
			} else if (b >= 1072 && b <= 1103) {
				A = (char) (b - 32);
			} else if (b >= 1104 && b <= 1119) {
				A = (char) (b - 80);
			} else if (b >= 945 && b <= 969 && b != 962) {
				A = (char) (b - 32);
			} else if (b >= 261 && b <= 382 && ((b & 1) == 1) != ((b >= 313 && b <= 328) || b >= 377)) {
				A = (char) (b - 1);
			} else {
				switch (b) {
				case 940: // ά
					A = 902;
					break;
				case 941: // έ
					A = 904;
					break;
				case 942: // ή
					A = 905;
					break;
				case 943: // ί
					A = 906;
					break;
				case 962: // ς
					A = 931;
					sigma = true;
					break;
				case 972: // ό
					A = 908;
					break;
				case 973: // ύ
					A = 910;
					break;
				case 974: // ώ
					A = 911;
					break;
				default:
					A = Character.toUpperCase(b);
				}
			}
			a[i] = A;
		}
		if (sigma) {
			// drop every repeated character
			String result = new String(a);
			String result2 = "";
			for (int i = 0; i < result.length(); i++) {
				if (result2.indexOf(result.charAt(i)) == -1) {
					result2 = result2 + result.charAt(i);
				}
			}
			return result2;
		} else {
			return new String(a);
		}
	}

	public static String twoDigits(int a) {
		String x = "" + a;
		if (x.length() < 2) {
			x = "0" + x; // "from one digit to two"
		} else if (x.length() > 2) {
			x = x.substring(2);
		}
		return x;
	}

	public static String dayName(int day) {
		switch (day) {
		case Calendar.SUNDAY: return TextTable.texts[305];
		case Calendar.MONDAY: return TextTable.texts[306];
		case Calendar.TUESDAY: return TextTable.texts[307];
		case Calendar.WEDNESDAY: return TextTable.texts[308];
		case Calendar.THURSDAY: return TextTable.texts[309];
		case Calendar.FRIDAY: return TextTable.texts[310];
		case Calendar.SATURDAY: return TextTable.texts[311];
		default: return TextTable.texts[312];
		}
	}

	public static Image cropImage(Image src, int x, int y, int w, int h,
			int rotate) {
		return Image.createImage(src, x, y, w, h, Sprite.TRANS_NONE);
	}

	public static final void drawIconSelected(Graphics g, int rx, int ty, 
			String name, boolean selected, int anchor) {
		StringBuffer gi = new StringBuffer();
		gi.append("/"); // Images are in JAR root folder
		gi.append(name);
		if (selected) {
			gi.append("_selected.png");
		} else {
			gi.append(".png");
		}
		g.drawImage(getImage(gi.toString()), rx, ty, anchor);
	}

	public static final void drawIcon(Graphics g, int rx, int ty, 
			String name, int anchor) {
		StringBuffer gi = new StringBuffer();
		gi.append("/"); // Images are in JAR root folder
		gi.append(name);
		gi.append(".png");
		g.drawImage(getImage(gi.toString()), rx, ty, anchor);
	}

	public static final void drawImageColumn(Graphics g, Image image, int index,
			int cellWidth, int rx, int ty, int width, int transform) {
		drawImageRegion(g, image, rx + index * cellWidth, 
				0, cellWidth, image.getHeight(), ty, width, transform);
	}

	public static final void drawImageRegion(Graphics g, 
			Image image, int xSource, int ySource, int width, int height, 
			int x, int y, int anchor) {
		g.drawRegion(image, xSource, ySource, width, height, Sprite.TRANS_NONE, x, y,
				anchor);
	}

	public static boolean sendSms(String from, String message, int port) {
		Lightpilot.log("send: " + from + " to " + message +
				(port > 0 ? (":" + port) : ""));
		if(port > 0) {
			message += ":" + port;
		}
		return sendSmsRaw(message, from);
	}

	private static boolean sendSmsRaw(String destination, String message) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector
			.open("sms://" + destination);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(message);
			conn.send(msg);
			return true;
		} catch (Throwable t) {
			Lightpilot.logError( "Could not send SMS", t );
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void dial(String number) {
		try {
			int l = number.length();
			StringBuffer sb = new StringBuffer( l );
			for (int i = 0; i < l; i++) {
				char ch = number.charAt(i);
				if (Character.isDigit(ch) || (sb.length() == 0 && ch == '+')) {
					sb.append(ch);
				}
			}
			String tel = "tel:" + sb.toString();
			((MIDlet) Lightpilot.instance).platformRequest(tel);
		} catch (Throwable t) {
			Lightpilot.logError("Call", t);
		}
	}

	public static void openUrl(String url) {
		try {
			((MIDlet) Lightpilot.instance).platformRequest(url);
		} catch (Throwable t) {
			Lightpilot.logError("Open " + url, t);
		}
	}

	public static String stripSeparators(String val) {
		int l = val.length();
		StringBuffer sb = new StringBuffer(l);
		for (int i = 0; i < l; i++) {
			char ch = val.charAt(i);
			if (ch != ' ' && ch != '-' && ch != '\n' && ch != '\u000B' && ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String stripSeparatorsAlt(String val) {
		int l = val.length();
		final StringBuffer sb = new StringBuffer(l);
		for (int i = 0; i < l; i++) {
			char ch = val.charAt(i);
			if (ch != ' ' && ch != '-' && ch != '\n' && ch != '\u000B' && ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static final boolean equalsNullSafe(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static final void prepareCanvas(Canvas canvas) {
	}

	public static final void setCanvasTitle(Canvas canvas, String title) {
		canvas.setTitle(title);
	}

	public static void drawCarIcon(Graphics g, int direction, int drawX,
			int drawY, int r, boolean isWalk, boolean feetMode) {
		if (isWalk) {
			if (feetMode) {
				drawIcon(g, drawX, drawY, "pedestrian2_26x26",
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				Image img = getImage(Colors.nightMode ? "/pedestrian_n.png" : "/pedestrian.png");
				g.drawImage(img, drawX, drawY + img.getHeight()/8,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		} else {
			if (direction == -1) {
				drawIcon(g, drawX, drawY, "mapCar_26x26",
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				if (feetMode) {
					drawIcon(g, drawX, drawY, "car2_26x26",
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					int x = drawX + (int) (r * cosDegrees(direction) * 1.5f);
					int y = drawY - (int) (r * sinDegrees(direction) * 1.5f);
					int x1 = drawX - (int) (r * cosDegrees(direction) * 0.3f);
					int y1 = drawY + (int) (r * sinDegrees(direction) * 0.3f);
					int x2 = drawX + (int) (r * cosDegrees(direction + 90 + 45));
					int y2 = drawY - (int) (r * sinDegrees(direction + 90 + 45));
					int x3 = drawX + (int) (r * cosDegrees(direction - 90 - 45));
					int y3 = drawY - (int) (r * sinDegrees(direction - 90 - 45));
					if (direction == 90) {
						x3 = drawX + (drawX - x2);
						y3 = y2;
					}

					g.setColor(Colors.palette[155]);
					g.fillTriangle(x, y, x3, y3, x1, y1);
					g.setColor(Colors.palette[154]);
					g.fillTriangle(x, y, x2, y2, x1, y1);

					// Draw outlines
					g.setColor(Colors.palette[156]);
					g.drawLine(x, y, x2, y2);
					g.drawLine(x2, y2, x1, y1);
					g.drawLine(x1, y1, x3, y3);
					g.drawLine(x3, y3, x, y);
				}
			}

		}
	}

	public static void drawNumber(Graphics g, String speed, int x, int y,
			int fontIndx, boolean centerAlign) {
		Image icons = DrawUtil.getImage(Colors.nightMode ? nightTextImageNames[fontIndx] : textImageNames[fontIndx]);
		int ihgt = icons.getHeight();
		int[] iconOffsets = fontOffsets(fontIndx);
		int l = speed.length();
		char prevCharacter = ' ';
		String chars = fontChars(fontIndx);
		// Center align if aligned to center of current coord
		int ww = 0;
		if (centerAlign) {
			ww = measureNumber(speed, fontIndx);
			x -= ww / 2;
		}
		int offset = ihgt / 4;
		int diff = ihgt / 10;
		for (int i = 0; i < l; i++) {
			char ch = speed.charAt(i);
			if (ch == ' ') {
				x += offset;
			} else {
				int posN = chars.indexOf(speed.charAt(i));
				if (posN > -1) {
					if (prevCharacter != ' ') {
						x += diff;
					}
					int offsetX = iconOffsets[posN];
					drawImageRegion(g, icons, offsetX, 0, iconOffsets[posN + 1]
							- offsetX, ihgt, x, y, 0);
					x += iconOffsets[posN + 1] - iconOffsets[posN];
				}
			}
			prevCharacter = ch;
		}
	}

	public static int measureNumber(String speed, int fontIndx) {
		int[] iconOffsets = fontOffsets(fontIndx);
		int l = speed.length();
		int tw = 0;
		int h = fontHeight(fontIndx);
		char prevCharacter = ' ';
		String chars = fontChars(fontIndx);
		for (int i = 0; i < l; i++) {
			char ch = speed.charAt(i);
			if (ch == ' ') {
				tw += h / 4;
			} else {
				int posN = chars.indexOf(speed.charAt(i));
				final boolean needMinimumSpace = prevCharacter != ' ';
				if (posN > -1) {
					if (needMinimumSpace) {
						tw += h / 10;
					}
					tw += iconOffsets[posN + 1] - iconOffsets[posN];
				}
			}
			prevCharacter = ch;
		}
		return tw;
	}

	public static int fontHeight(final int fontIndx) {
		return getImage(textImageNames[fontIndx]).getHeight();
	}

	private static int[] fontOffsets(int f) {
		switch (f) {
		case 0: return fontOffsets0;
		case 1: return fontOffsets1;
		case 2: return fontOffsets2;
		case 3: return fontOffsets3;
		case 4: return fontOffsets4;
		}
		return null;
	}

	private static String fontChars(int f) {
		switch (f) {
		case 3: // fall through
		case 4: return "0123456789.-";
		default: return "0123456789.:kmhiydspa/-n???.??????ute";
		}
	}
	
	private static final int[] fontOffsets2 = {
			0, 
			11, 
			18, 
			29, 
			40, 
			52, 
			63, 
			74,
			85,
			96,
			107,		
			110,
			113,
			122,
			137,
			146, 
			149,
			161, 
			170, 
			178, 
			187,
			196,
			201,
			206, 
			215, 
			226, 
			235,
			244,			
			247,
			258,
			266,
			280, 
			287,
			296,
			305,
			314,
			320, 
			329
	};
	
	private static final int[] fontOffsets1 = {
			0, 
			15, 
			25, 
			40, 
			55, 
			71, 
			87, 
			102, 
			117,
			132,
			147,		
			151,
			155,
			166,
			183,
			194, 
			197, 
			211, 
			223, 
			234, 
			246,
			258,
			265,
			272, 
			283, 
			298, 
			309,
			320,			
			323,
			337, 
			347, 
			364, 
			373,
			386,
			399, 
			410,
			417, 
			428 
	};

	private static final int[] fontOffsets0 = {
			0, 
			20, 
			34, 
			54, 
			74, 
			96, 
			117, 
			137,
			157,
			177,
			197,		
			203,
			209,
			226,
			253,
			270, 
			275, 
			296, 
			314, 
			331, 
			349,
			367,
			377,
			387, 
			404, 
			427, 
			445,
			463,			
			468,
			488,
			504, 
			530, 
			545,
			565,
			585, 
			602,
			613, 
			631 
	};

	private static final int[] fontOffsets4 = {
			0, 
			8, 
			13, 
			21, 
			29, 
			38, 
			46, 
			54,
			62,
			70,
			78,		
			80,
			85
	};
	
	private static final int[] fontOffsets3 = {
			0, 
			33, 
			52, 
			85, 
			118, 
			153, 
			186, 
			220,
			253,
			286,
			319,		
			325,
			344
	};

	public final static float radToDeg(float x) {
		return (180f * x / 3.14159265358979f);
	}

	public final static float degToRad(float x) {
		return (3.14159265358979f * x / 180f);
	}

	public final static float sqrtNewtonFloat(float arg, int iterations) {
		if(arg == 0f) {
			return arg;
		}
		float x = arg / 2;
		for(int i = 0; i < iterations; i++) {
			x = ( x + ( arg / x ) ) / 2;
		}
		return x;
	}

	public final static double sqrtNewton(double arg, int iterations) {
		if(arg == 0d) {
			return arg;
		}
		double x = arg / 2;
		for(int i = 0; i < iterations; i++) {
			x = ( x + ( arg / x ) ) / 2;
		}
		return x;
	}

	public final static float cosRadians(float arg) {
		return sinRadians(arg + 1.570795f); // ~ +pi/2);
	}

	/**
	* Arccosine function
	* Implemented as acos=atan(-x/sqrt(-x*x+1))+Pi/2
	*
	* @param   arg   Double value in the range -1.0 to 1.0
	* @return  Arccosine
	*/
	public final static double acosApprox(double arg) {
		return atanApprox(-arg/sqrtNewton(-arg*arg+1,24)) + Math.PI/2;
	}

	/**
	 * Arctangent, approximated after reducing the argument
	 * in steps of pi/6.
	 *
	 * @param   arg   Double value
	 * @return  Arctangent
	 */
	public final static double atanApprox (double arg) {
        final double PI_OVER_2_F = 1.5707963267948966d;
        final double PI_OVER_6_F = 0.5235987755982988d;
        final double PI_OVER_12_F = 0.2617993877991494d;
        final double SQRT_3_F = 1.7320508075688772d;
        boolean negate = false;
        boolean complementary = false;
        int octants = 0;
        
        if(arg < 0d) {
            arg = -arg;
            negate = true;
        }
        if(arg > 1d) {
            arg = 1.0d / arg;
            complementary = true;
        }
        //reduce it
        while (arg > PI_OVER_12_F) {
           arg = ( (arg * SQRT_3_F) -1.0d) * (1.0d / (arg + SQRT_3_F));
           octants++;
        }
        
        //approximate it
        double x2 = arg * arg;
        double y = (0.55913709d / (x2 + 1.4087812d) + 0.60310579d - x2 * 0.05160454d) * arg;
                
        //scale it
        while (octants > 0) {
        	y += PI_OVER_6_F;
        	octants--;
        }
        if (complementary) y = PI_OVER_2_F - y;
        if (negate) y = - y; 
        
        return y;
	}
	
	public final static float sinRadians(float theta) {
		// Limit to the range -PI .. PI by adding multiples of 2*PI
		while(theta > 3.1415927f) theta -= 6.2831855f;
		while(theta < -3.1415927f) theta += 6.2831855f;

		// use sin(theta) = sin(PI - theta) to fold into -PI/2 .. PI/2
		if (theta > 1.570795f) // PI/2 = 1.57079
		{ 
			theta = 3.1415927f - theta;
		} else if (theta < -1.570795f) { 
			theta = -3.1415927f - theta;
		}
		float theta2 = theta*theta;
		return theta - (theta*theta2)/6 + (theta*theta2*theta2)/120
		- (theta*theta2*theta2*theta2)/5040
		+ (theta*theta2*theta2*theta2*theta2)/362880;
	}

	public final static float tanDegrees(float deg) {
		return sinRadians(degToRad(deg))/cosRadians(degToRad(deg));
	}

	public static boolean isSmallScreen() {
		if(Lightpilot.lastInteraction > System.currentTimeMillis() - 900000L) {
			return true;
		}
		return false; 
	}
	
	public final static int getZero() {
		return 0;
	}
	
	public final static int getNull() {
		int i = 0;
		return 23;
	}

	public final static int getTwentyOne() {
		int i = 0;
		return 21;
	}
	
	public static void directFeedback() {
		if(touchFeedbackSupported) {
			feedback.directFeedback(TactileFeedback.FEEDBACK_STYLE_BASIC);
			Lightpilot.log("touchFeedback");
		}
	}
	
	/**
	 * Returns the natural logarithm of arg.
	 * Arguments above 1 use log(arg) = -log(1/arg);
	 * arguments that are not positive yield NaN.
	 * 
	 * @param   arg   Double value
	 * @return  Natural logarithm of arg
	 */
	public static double logApprox(double arg) {
		if (!(arg > 0)) { // negative 0 are NaN
			return Double.NaN;
		}
		if (arg == 1.0d) {
			return 0.0d;
		}
		else if (arg > 1) {
			return -lnApprox(1d / arg);
		}
		else {
			return lnApprox(arg);
		}
	}

	/**
	 * Returns e^arg.
	 * 
	 * Implemented using the series
	 * exp(x) = 1 + x/1! + x^2/2! + .... + x^(n-1)/(n-1)! 
	 * 
	 * @param   arg   Double value
	 * @return  Exponential of arg
	 */	
	public static double expApprox(double arg) {
		if (arg == 0.0d) {
			return 1.0d;
		}
		
		double res = 1d;
		long factorial = 1l;
		
    	final boolean neg = arg < 0;
    	if (neg) {
    		arg = -arg;
    	}
		
		double div = arg / factorial;  
		
		for (long n = 2 ; n < 50 ; n++)
		{
			res += div;
			div = div * arg / n;
		}	
		
		if (neg) {
			return 1d / res;
		}
		
		return res;
	}

	/**
	 * Returns log(arg) for 0 < arg <= 1.
	 * 
	 * The argument is scaled by powers of two and the rest is computed
	 * with the series ln(x) = 2 * (z + z^3/3 + z^5/5 + ...), z = (x-1)/(x+1).
	 * 
	 * @param   arg   Double value
	 * @return  log(arg)
	 */	
	private static double lnApprox (double arg) {
        final double LN_2_F = 0.6931471805599453d;
        if (!(arg > 0)) {
        	return Double.NaN;
        }
            
        double y = 0.0d;
            
        //scale it
        int i = 0;  
        while(arg > 0 && arg <= 1){
        	arg *= 2.0d;
            i++;
         }
        
        final double x = arg / 2.0d;
        i--;
        final double z = (x - 1.0d) / (x + 1.0d);
        double term = z;
        final double z2 = term * z;
        for (long n = 1; n < 50; n += 2) {
            y += term / n;
            term *= z2;
        }
        y = y * 2.0d;
        
        for (int j =0; j< i; j++) {
            y += LN_2_F * -1;
        }
        
        return y;
	}

	public static void drawDownloadSize(Graphics g, int x, int y, int anchor, ServerRequest conn) {
		if (conn != null && conn.isAlive()) {
			int kb = (ServerRequest.bytesTransferred + 512) / 1024;
			if (kb > 0) {
				String text = kb + " kB";
				ListScreen.defaultStyle.drawOutlinedText(g, text, anchor != 0, x, y, 162, 161);
			}
		}
	}

 	 public static int roundHalfAway(float a) {
 		return (int)(a + (a < 0f ? -0.5f : 0.5f));
 	 }
	    	
 	 public static void buildModeMenu(Vector data, int mode, boolean car) {
 		int x = 0;
 		Vector carCommands = new Vector();
 		if(car) {
 			MenuCommand carCommand = new MenuCommand(
 				TextTable.texts[268], (short) 187);
 			carCommand.setChecked( mode == 4 );
 			x = 0;
 	 		carCommands.addElement( carCommand );
 		}
 		MenuCommand walkCommand = new MenuCommand(
 			TextTable.texts[267], (short) 35);
		walkCommand.setChecked( mode == 0 );
 		carCommands.addElement( walkCommand );
 		x = mode == 0 ? carCommands.size() - 1 : x;
 		MenuCommand freeRideCommand = new MenuCommand(
 				TextTable.texts[266], (short) 34);
 			freeRideCommand.setChecked( mode == 1 );
 			carCommands.addElement( freeRideCommand );
 			x = mode == 1 ? carCommands.size() - 1 : x;
 		data.addElement(new MenuCommand(
 			TextTable.texts[191], 
 			(short) -1, 
 			"action_40x40", null, carCommands, x ));
 	}
 	 
	public static void openHelpPage() {
		StringBuffer buf = new StringBuffer();
		int code = Page.helpContext( Lightpilot.getViewType() );
		buf.append("http://help.example/wse1/help.jsp");
		buf.append("?lang=").append(Settings.language);
		buf.append("&version=").append(69).append("_").append(DrawUtil.urlEncode(Lightpilot.appVersion));
		if(code != -1) {
			buf.append("&con=").append(code);
		}
		DrawUtil.openUrl(buf.toString());
	}

	public static void drawRepeatedImage(Graphics g, 
			final String fileName,
			int x,
			int y,
			int width,
			int anchor) {
		final Image image = DrawUtil.getImage(fileName);
		final int tileWidth = image.getWidth(); 
		for(int i = 0; i < width; i += tileWidth) {
			g.drawImage(image, x + i, y, anchor);
		}
	}
	public static int getBarHeight() {
		return ListScreen.scrollMetrics.lineHeight + 5;
	}
	public static void drawLabelBar(Graphics g, String text, int x, int y, int w) {
		g.setColor(Colors.palette[5]);
		g.fillRect(x, y, w, getBarHeight());
		g.setColor(Colors.palette[4]);
		TextPainter s = ListScreen.scrollMetrics;
		if(Settings.rightToLeft) {
			s.drawText(g, text, w - x - 10 - s.measureWidth(text), y + 5);
		} else {
			s.drawText(g, text, x + 10, y + 5);
		}
	}
	
	public static boolean isArabic(char c) {
		if((c >= '\u0600' && c <= '\u06ff') || 
				(c >= '\u0750' && c <= '\u077f')) {
			return true;
		}
		return false;
	}
	
	public static char fromPresentationForm(char c) {
		switch(c) {
		case '\ufe81': return '\u0622';
		case '\ufe8d': return '\u0627';
		case '\ufe8f': return '\u0628';
		case '\ufe93': return '\u0629';
		case '\ufe95': return '\u062A';
		case '\ufe99': return '\u062B';
		case '\ufe9d': return '\u062C';
		case '\ufea1': return '\u062D';
		case '\ufea5': return '\u062E';
		case '\ufea9': return '\u062F';
		case '\ufeab': return '\u0630';
		case '\ufead': return '\u0631';
		case '\ufeaf': return '\u0632';
		case '\ufeb1': return '\u0633';
		case '\ufeb5': return '\u0634';
		case '\ufeb9': return '\u0635';
		case '\ufebd': return '\u0636';
		case '\ufec1': return '\u0637';
		case '\ufec5': return '\u0638';
		case '\ufec9': return '\u0639';
		case '\ufecd': return '\u063A';
		case '\ufed1': return '\u0641';
		case '\ufed5': return '\u0642';
		case '\ufed9': return '\u0643';
		case '\ufedd': return '\u0644';
		case '\ufee1': return '\u0645';
		case '\ufee5': return '\u0646';
		case '\ufee9': return '\u0647';
		case '\ufeed': return '\u0648';
		case '\ufeef': return '\u0649';
		case '\ufef1': return '\u064A';
		}
		return c;
	}
	
	public static String replaceNewlines(String v, String newline) {
		if(v != null && v.trim().length() > 1) {
			final String text = v.trim();
			final int len = text.length();
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < len; i++) {
				final char ch = text.charAt(i);
				if(ch != '\n') {
					sb.append(ch);
				} else {
					sb.append(newline);
				}
			}
			return sb.toString();
		}
		return v;
	}
	public static String stripNonDigits(String v, int style) {
		if(v != null && v.trim().length() > 1 && (
				style == 7 || // ChoiceBox.STYLE_PHONE_INTL
				style == 2)) { // ChoiceBox.STYLE_PHONE
			final String text = v.trim();
			final int len = text.length();
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < len; i++) {
				final char ch = text.charAt(i);
				if(Character.isDigit(ch) || (
						style == 7 && 
						ch == '+')) {
					sb.append(ch);
				}
			}
			return sb.toString();
		}
		return v;
	}
	public static String[] listFileRoots()
	{
		Vector fsRoots = new Vector();
		// Examine the available file systems
		try
		{
			Enumeration e = FileSystemRegistry.listRoots();
			while ( e.hasMoreElements() )
			{
				String fsRoot = (String)e.nextElement();
				
				FileConnection currFc = null;
				try
				{
					currFc = (FileConnection)Connector.open( "file:///" + fsRoot );
					if ( currFc.exists() )
					{
						if(':' == fsRoot.charAt(1)) {
							fsRoots.addElement(fsRoot.toLowerCase());
							fsRoots.addElement(fsRoot.toUpperCase());
						} else {
							fsRoots.addElement(fsRoot);
						}
					}
				}
				catch ( Exception fileCloseEx )
				{
					Lightpilot.log( "Error checking fs root existance." );
				}
				finally
				{
					if ( currFc != null )
					{
						try
						{
							currFc.close();
						}
						catch ( IOException closeEx )
						{
						}
					}
				}
			}
		} catch ( Exception reqEx )
		{
			Lightpilot.logError( "Error listing file system root", reqEx );
		}
		String[] s = new String[fsRoots.size()];
		for ( int indx = 0; indx < fsRoots.size(); indx++ )
		{
			s[indx] = (String)fsRoots.elementAt( indx );
		}
		return s;
	}

	public static boolean isPhoneNumber(final String text) {
		boolean ok = true;
		final int l = text.length();
		for (int i = 0; i < l; i++) {
			final char ch2 = text.charAt(i);
			if (!Character.isDigit(ch2)) {
				ok = false;
				if (ch2 == '+' && i == 0) {
					ok = true;
				}
			}
		}
		if (l <= 3) {
			ok = false;
		}
		return ok;
	}
}
