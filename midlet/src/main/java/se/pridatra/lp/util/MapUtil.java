/*
 * Provides static helpers for the midlet's screens: an image cache, drawing routines, approximate
 * math, formatting of units and times, URL encoding and platform calls. Most drawing routines load
 * their PNG resources through getCachedImage, so each resource is read once and kept in imageCache
 * until purgeImageCache finds it unused for longer than CachedImage.EXPIRES. Colors are passed as
 * indexes into Colors.palette and texts as indexes into StringTable.strings; both are resolved
 * only at the moment of use. The shared state is imageCache and pendingImage, which change only
 * while imageCache is locked, plus guidanceBoxWidth, which is computed once.
 */
package se.pridatra.lp.util;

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
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.ActionCommand;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.Page;

/** Various utility functions for doing maps and map-related stuff. */
public abstract class MapUtil
{
	/**
	 * Cosine of whole degrees, indexed 0..359.
	 */
	final static float[] cosTable = { 1.0f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f, 0.99452f, 0.99255f, 0.99027f,
			0.98769f, 0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.9703f, 0.96593f, 0.96126f, 0.9563f, 0.95106f, 0.94552f,
			0.93969f, 0.93358f, 0.92718f, 0.9205f, 0.91355f, 0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f, 0.86603f,
			0.85717f, 0.84805f, 0.83867f, 0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f, 0.76604f,
			0.75471f, 0.74314f, 0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.682f, 0.66913f, 0.65606f, 0.64279f, 0.62932f,
			0.61566f, 0.60182f, 0.58779f, 0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f, 0.5f, 0.48481f, 0.46947f,
			0.45399f, 0.43837f, 0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f, 0.34202f, 0.32557f, 0.30902f,
			0.29237f, 0.27564f, 0.25882f, 0.24192f, 0.22495f, 0.20791f, 0.19081f, 0.17365f, 0.15643f, 0.13917f,
			0.12187f, 0.10453f, 0.08716f, 0.06976f, 0.05234f, 0.0349f, 0.01745f, 0.0f, -0.01745f, -0.0349f, -0.05234f,
			-0.06976f, -0.08716f, -0.10453f, -0.12187f, -0.13917f, -0.15643f, -0.17365f, -0.19081f, -0.20791f,
			-0.22495f, -0.24192f, -0.25882f, -0.27564f, -0.29237f, -0.30902f, -0.32557f, -0.34202f, -0.35837f,
			-0.37461f, -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, -0.48481f, -0.5f, -0.51504f,
			-0.52992f, -0.54464f, -0.55919f, -0.57358f, -0.58779f, -0.60182f, -0.61566f, -0.62932f, -0.64279f,
			-0.65606f, -0.66913f, -0.682f, -0.69466f, -0.70711f, -0.71934f, -0.73135f, -0.74314f, -0.75471f, -0.76604f,
			-0.77715f, -0.78801f, -0.79864f, -0.80902f, -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f,
			-0.86603f, -0.87462f, -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.9205f, -0.92718f, -0.93358f,
			-0.93969f, -0.94552f, -0.95106f, -0.9563f, -0.96126f, -0.96593f, -0.9703f, -0.97437f, -0.97815f, -0.98163f,
			-0.98481f, -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f, -0.99756f, -0.99863f, -0.99939f,
			-0.99985f, -1.0f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, -0.99255f, -0.99027f,
			-0.98769f, -0.98481f, -0.98163f, -0.97815f, -0.97437f, -0.9703f, -0.96593f, -0.96126f, -0.9563f, -0.95106f,
			-0.94552f, -0.93969f, -0.93358f, -0.92718f, -0.9205f, -0.91355f, -0.90631f, -0.89879f, -0.89101f, -0.88295f,
			-0.87462f, -0.86603f, -0.85717f, -0.84805f, -0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f,
			-0.78801f, -0.77715f, -0.76604f, -0.75471f, -0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.682f,
			-0.66913f, -0.65606f, -0.64279f, -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f,
			-0.54464f, -0.52992f, -0.51504f, -0.5f, -0.48481f, -0.46947f, -0.45399f, -0.43837f, -0.42262f, -0.40674f,
			-0.39073f, -0.37461f, -0.35837f, -0.34202f, -0.32557f, -0.30902f, -0.29237f, -0.27564f, -0.25882f,
			-0.24192f, -0.22495f, -0.20791f, -0.19081f, -0.17365f, -0.15643f, -0.13917f, -0.12187f, -0.10453f,
			-0.08716f, -0.06976f, -0.05234f, -0.0349f, -0.01745f, -0.0f, 0.01745f, 0.0349f, 0.05234f, 0.06976f,
			0.08716f, 0.10453f, 0.12187f, 0.13917f, 0.15643f, 0.17365f, 0.19081f, 0.20791f, 0.22495f, 0.24192f,
			0.25882f, 0.27564f, 0.29237f, 0.30902f, 0.32557f, 0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f,
			0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f, 0.5f, 0.51504f, 0.52992f, 0.54464f, 0.55919f, 0.57358f,
			0.58779f, 0.60182f, 0.61566f, 0.62932f, 0.64279f, 0.65606f, 0.66913f, 0.682f, 0.69466f, 0.70711f, 0.71934f,
			0.73135f, 0.74314f, 0.75471f, 0.76604f, 0.77715f, 0.78801f, 0.79864f, 0.80902f, 0.81915f, 0.82904f,
			0.83867f, 0.84805f, 0.85717f, 0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f, 0.91355f, 0.9205f,
			0.92718f, 0.93358f, 0.93969f, 0.94552f, 0.95106f, 0.9563f, 0.96126f, 0.96593f, 0.9703f, 0.97437f, 0.97815f,
			0.98163f, 0.98481f, 0.98769f, 0.99027f, 0.99255f, 0.99452f, 0.99619f, 0.99756f, 0.99863f, 0.99939f,
			0.99985f };

	private static long timeOffset = 0L;
	private static boolean loaded = false;
	private static long lastTick = 0;

	/**
	 * Resource paths indexed by font number, in the order getCharOffsets and getCharSet use: 0
	 * large, 1 small, 2 tiny, 3 large speed, 4 small speed.
	 */
	private static final String[] textImages = { "/largeTextImage.png", "/smallTextImage.png", "/tinyTextImage.png",
			"/largeSpeedTextImage.png", "/smallSpeedTextImage.png" };

	/**
	 * Same order as textImages; entries 3 and 4 repeat the day images, so the speed fonts look the
	 * same in night mode.
	 */
	private static final String[] nightTextImages = { "/largeTextImage_n.png", "/smallTextImage_n.png", "/tinyTextImage_n.png",
			"/largeSpeedTextImage.png", "/smallSpeedTextImage.png" };

	/**
	 * Maps a numeric status code to its localized message; any code not listed falls to the
	 * default entry, and codes 20 and 21 share one text.
	 */
	public static String getMessage(int code)
	{
		switch(code)
		{
		case 11:
			return StringTable.strings[330];
		case 12:
			return StringTable.strings[331];
		case 13:
			return StringTable.strings[332];
		case 14:
			return StringTable.strings[328];
		case 15:
			return StringTable.strings[329];
		case 20:
			return StringTable.strings[333];
		case 21:
			return StringTable.strings[333];
		case 22:
			return StringTable.strings[334];
		case 30:
			return StringTable.strings[361];
		case 40:
			return StringTable.strings[365];
		case 60:
			return StringTable.strings[350];
		case 61:
			{
				String s1 = StringTable.strings[351];
				// Joins entry 351 and entry 352, with its %1 filled from entry 180, separated by a
				// blank line.
				return s1 + "\n\n" + formatLocalized(352, StringTable.strings[180]);
			}
		case 62:
			return StringTable.strings[357];
		case 63:
			return StringTable.strings[356];
		case 68:
			// Fills %1 of entry 355 with the fixed literal, then appends entry 353 after a blank
			// line.
			return formatLocalized(355, "+15555550100") + "\n\n" + StringTable.strings[353];
		case 69:
			return StringTable.strings[358];
		case 71:
			return StringTable.strings[359];
		case 72:
			return StringTable.strings[360];
		case 1000:
		case 1001:
			{
				// Code 1000 gives one entry; 1001 joins 443, then 346 only when it is not null,
				// then 347, each after a blank line.
				String text = code == 1000 ? StringTable.strings[348] :
					StringTable.strings[443] + (StringTable.strings[346] != null  ? "\n\n" + StringTable.strings[346] : "") +
					("\n\n" + StringTable.strings[347]);
				return text;
			}
		case 1002:
			return StringTable.strings[349];
		case 2000:
			// Collects garbage before logging, so the free-memory figure (in KB) reflects memory
			// after collection.
			System.gc();
			Lightpilot.log("Util out of mem: " + (Runtime.getRuntime().freeMemory() / 1024));
			return StringTable.strings[379];
		default:
			return StringTable.strings[343];
		}
	}

	/**
	 * Cache keys of the form "F#" + color + "#" + name keep each tint apart from the plain image
	 * and from other tints. A miss is checked again under the imageCache lock, so two threads
	 * never both build the same entry. The new image is filled with tintColor, and the source is
	 * drawn over it mirrored left to right (TRANS_MIRROR). Because MIDP mutable images are opaque,
	 * the source's transparent pixels show the tint color.
	 */
	public static Image getTintedImage(String name, int tintColor)
	{
		String key = "F#" + tintColor + "#" + name;
		MapUtil.CachedImage cached = (MapUtil.CachedImage)imageCache.get(key);
		if(cached == null)
		{
			Image result = null;
			synchronized(imageCache)
			{
				cached = (MapUtil.CachedImage)imageCache.get(key);
				if(cached == null)
				{
					pendingImage = getCachedImage(name);
					int w = pendingImage.getWidth();
					int h = pendingImage.getHeight();
					result = Image.createImage(w, h);
					Graphics g = result.getGraphics();
					g.setColor(tintColor);
					g.fillRect(0, 0, w, h);
					g.drawRegion(pendingImage, 0, 0, w, h, Sprite.TRANS_MIRROR, 0, 0, 0);
					pendingImage = null;
					imageCache.put(key, new MapUtil.CachedImage(result));
				} else
					result = cached.image;
			}
			return result;
		}
		// A hit refreshes the entry's time, so purgeImageCache keeps images that are still in use.
		cached.touch();
		return cached.image;
	}

	/**
	 * Uses the same double-checked lookup as getTintedImage. On a miss the image is loaded from
	 * the application's resources with Image.createImage(name). Any failure is logged and null is
	 * returned without caching anything, so a later call tries the load again.
	 */
	public static Image getCachedImage(String name)
	{
		MapUtil.CachedImage cached = (MapUtil.CachedImage)imageCache.get(name);
		if(cached == null)
		{
			Image result = null;
			synchronized(imageCache)
			{
				cached = (MapUtil.CachedImage)imageCache.get(name);
				if(cached == null)
				{
					try
					{
						// Resource loading is serialized with every other user of
						// Lightpilot.syncLock.
						synchronized(Lightpilot.syncLock)
						{
							pendingImage = Image.createImage(name);
						}
						result = pendingImage;
						pendingImage = null;
						imageCache.put(name, new MapUtil.CachedImage(result));
					} catch(Throwable e)
					{
						// result stays null here and no entry is stored.
						Lightpilot.logError("getImage " + name, e);
					}
				} else
					result = cached.image;
			}
			return result;
		}
		// A hit refreshes the entry's time so that it survives the next purge.
		cached.touch();
		return cached.image;
	}

	/**
	 * Removes every entry not touched within the last EXPIRES milliseconds. For example, at time
	 * 20000 the cutoff is 13000, so an entry touched at 12000 is dropped and one touched at 14000
	 * stays.
	 */
	public static void purgeImageCache()
	{
		synchronized(imageCache)
		{
			Enumeration keys = imageCache.keys();
			long latest = System.currentTimeMillis() - MapUtil.CachedImage.EXPIRES;
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				MapUtil.CachedImage cached = (MapUtil.CachedImage)imageCache.get(key);
				if(cached.time < latest)
				{
					cached.image = null;
					imageCache.remove(key);
					cached = null;
				}
			}
		}
	}

	/**
	 * Only the plain entry is removed; a tinted copy under "F#" + color + "#" + name stays cached.
	 */
	public static void removeCachedImage(String name)
	{
		imageCache.remove(name);
	}

	/**
	 * Draws the box with its bottom-right corner at (right, bottom) and returns the box's top y,
	 * so a caller can stack further items above it. Only the left corners are rounded, using the
	 * top and bottom halves of a corner image. The icon from the strip is centred above the speed
	 * text.
	 */
	public static int drawGuidanceBox(Graphics g, int speed, int right, int bottom)
	{
		Image icons = getCachedImage(Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
		int iconH = icons.getHeight();
		int border = 1;
		// The icon image is a strip of four frames of equal width; frame 2 is drawn below.
		int iconWidth = icons.getWidth() / 4;
		int inset = 4;
		// The width is computed on the first call and reused afterwards. It is the larger of the
		// width of "188" in font 1 and one icon frame, plus border and two insets; for example, 30
		// and 24 give 30 + 1 + 8 = 39.
		if(guidanceBoxWidth == 0)
		{
			int distTxtW = measureNumberText("188", 1);
			guidanceBoxWidth = Math.max(distTxtW, iconWidth) + border + inset * 2;
		}
		String speedText = formatSpeed(speed, false, false);
		int txtH = getCharHeight(1);
		// The icon band is at least 22 pixels high, and a shorter icon is centred in it. For
		// example, iconH 20 and txtH 12 give boxH = 22 + 12 + 12 + 2 = 48.
		int iconBand = Math.max(iconH, 22);
		int boxW = guidanceBoxWidth;
		int boxH = iconBand + txtH + inset * 3 + border * 2;
		int yBox = bottom - boxH;
		int xBox = right - boxW;
		// Horizontal centre shared by the icon and the centred speed text.
		int xIcon = xBox + (boxW + border + 1) / 2;
		Image corner = getCachedImage(Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png");
		// The corner image holds the top corner in its upper half and the bottom corner in its
		// lower half, each cornerH pixels square.
		int cornerH = corner.getHeight() / 2;
		drawImageRegion(g, corner, 0, 0, cornerH, cornerH, xBox, yBox, 0);
		drawImageRegion(g, corner, 0, cornerH, cornerH, cornerH, xBox, yBox + boxH - cornerH, 0);
		g.setColor(Colors.palette[138]);
		// The two fills together cover the body without painting over the rounded corner images.
		g.fillRect(xBox + border, yBox + cornerH, cornerH, boxH - cornerH * 2);
		g.fillRect(xBox + cornerH, yBox + border, boxW - cornerH, boxH - border * 2);
		g.setColor(Colors.palette[136]);
		for(int i = 0; i < border; i++)
		{
			g.drawLine(xBox + cornerH, yBox + i, xBox + boxW, yBox + i);
			g.drawLine(xBox + cornerH, yBox + boxH - 1 - i, xBox + boxW, yBox + boxH - 1 - i);
			g.drawLine(xBox + i, yBox + cornerH, xBox + i, yBox + boxH - cornerH);
		}
		drawImageStrip(g, icons, 2, iconWidth, 0, xIcon - iconWidth / 2, yBox + border + inset + (iconBand - iconH) / 2, 0);
		// The text's baseline box ends inset pixels above the bottom border.
		drawNumberText(g, speedText, xIcon, yBox + boxH - border - txtH - inset, 1, true);
		return yBox;
	}

	/**
	 * Draws a bar that is rounded only on its right side, using the right column of the corner
	 * image; the left edge stays square and gets no border line. When the two fill colors differ,
	 * split is the offset from y at which fillColor1 gives way to fillColor2.
	 */
	public static void drawFramedBar(Graphics g, int x, int y, int w, int h, int split, int border, int strokeColor, int fillColor1, int fillColor2, String baseImage)
	{
		Image corners = getCachedImage(baseImage);
		int mid = corners.getHeight() / 2;
		drawImageRegion(g, corners, mid, 0, mid, mid, x + w - mid, y, 0);
		drawImageRegion(g, corners, mid, mid, mid, mid, x + w - mid, y + h - mid, 0);
		g.setColor(Colors.palette[fillColor1]);
		if(fillColor1 == fillColor2)
		{
			g.fillRect(x, y + mid, w - border, h - mid * 2);
			g.fillRect(x, y + border, w - mid, mid - border);
			g.fillRect(x, y + h - mid, w - mid, mid - border);
		} else
		{
			// The upper fill runs from the end of the top corner down to y + split; the lower fill
			// runs from there to the start of the bottom corner.
			g.fillRect(x, y + mid, w - border, split - mid);
			g.fillRect(x, y + border, w - mid, mid - border);
			g.setColor(Colors.palette[fillColor2]);
			g.fillRect(x, y + split, w - border, h - split - mid);
			g.fillRect(x, y + h - mid, w - mid, mid - border);
		}
		g.setColor(Colors.palette[strokeColor]);
		// Stroke lines run along the top, the bottom and the right side only.
		for(int i = 0; i < border; i++)
		{
			g.drawLine(x, y + i, x + w - mid, y + i);
			g.drawLine(x, y + h - 1 - i, x + w - mid, y + h - 1 - i);
			g.drawLine(x + w - 1 - i, y + mid, x + w - 1 - i, y + h - mid);
		}
	}

	/**
	 * Draws the top third as a gradient from palette entry r to strokeColor, and the rest as a
	 * gradient from strokeColor to fillColor. For example, h = 30 gives bands of 10 and 20 rows. A
	 * palette value of -1 for strokeColor selects a single r-to-fillColor gradient instead.
	 */
	public static void drawSegmentedBar(Graphics g, int x, int y, int w, int h, int r, int strokeColor, int fillColor)
	{
		int s = h / 3;
		if(Colors.palette[strokeColor] != -1)
		{
			drawPaletteBand(g, x, y, w, s, r, strokeColor);
			drawPaletteBand(g, x, y + s, w, h - s, strokeColor, fillColor);
		} else
			drawPaletteBand(g, x, y, w, h, r, fillColor);
	}

	public static void drawPaletteBand(Graphics g, int x, int y, int w, int h, int c0, int c1)
	{
		drawGradientRect(g, x, y, w, h, Colors.palette[c0], Colors.palette[c1]);
	}

	/**
	 * Draws a vertical gradient one row at a time, interpolating each RGB channel linearly so that
	 * row 0 is c0 and row h - 1 is c1. The scale is at least 1, so h = 1 does not divide by zero.
	 * For example, h = 5 with red going from 0 to 200 gives 0, 50, 100, 150, 200. Each row runs
	 * from x through x + w inclusive, and the alpha bits of the inputs are dropped.
	 */
	public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int c0, int c1)
	{
		int x2 = x + w;
		int scale = Math.max(h - 1, 1);
		int r0 = (c0 & 0xff0000) >> 16;
		int g0 = (c0 & 0xff00) >> 8;
		int b0 = (c0 & 0xff);
		int dR = ((c1 & 0xff0000) >> 16) - r0;
		int dG = ((c1 & 0xff00) >> 8) - g0;
		int dB = (c1 & 0xff) - b0;
		for(int i = 0; i < h; i++)
		{
			int r = r0 + dR * i / scale;
			int gr = g0 + dG * i / scale;
			int b = b0 + dB * i / scale;
			g.setColor((r << 16) | (gr << 8) | b);
			g.drawLine(x, y + i, x2, y + i);
		}
	}

	/**
	 * Draws bandPixels nested L-shapes along the top and left edges, each one pixel further in,
	 * blending from c0 on the outside to c1 on the inside, then fills the rest with c1. bandPixels
	 * must be 0 or at least 2, because 1 makes inner zero and the integer division throws
	 * ArithmeticException.
	 */
	public static void drawShadedPanel(Graphics g, int x, int y, int w, int h, int bandPixels, int c0, int c1)
	{
		int col0 = Colors.palette[c0];
		int col1 = Colors.palette[c1];
		int x2 = x + w - 1;
		int y2 = y + h - 1;
		int inner = bandPixels - 1;
		int r0 = (col0 & 0xff0000) >> 16;
		int g0 = (col0 & 0xff00) >> 8;
		int b0 = (col0 & 0xff);
		int dR = ((col1 & 0xff0000) >> 16) - r0;
		int dG = ((col1 & 0xff00) >> 8) - g0;
		int dB = (col1 & 0xff) - b0;
		for(int i = 0; i < bandPixels; i++)
		{
			int r = r0 + dR * i / inner;
			int gr = g0 + dG * i / inner;
			int b = b0 + dB * i / inner;
			g.setColor((r << 16) | (gr << 8) | b);
			g.drawLine(x + i, y + i, x2, y + i);
			g.drawLine(x + i, y + i, x + i, y2);
		}
		g.setColor(col1);
		g.fillRect(x + bandPixels, y + bandPixels, w - bandPixels, h - bandPixels);
	}

	/**
	 * Fills vertical lines outward from the centre column cx. Each line's blend factor is the
	 * cosine of an angle going from 0 at the centre to 90 at the edge, so the centre gets
	 * centerColor and the outermost columns get edgeColor. For example, w = 7 gives angles 0, 30,
	 * 60, 90 and factors 1000, 866, 500, 0. w must be at least 3, since 1 or 2 make M zero.
	 */
	public static void drawVerticalGlow(Graphics g, int x, int y, int w, int h, int edgeColor, int centerColor)
	{
		int halfW = (w + 1) / 2;
		int cx = x + halfW - 1;
		int y2 = y + h;
		int M = halfW - 1;
		int r0 = (edgeColor & 0xff0000) >> 16;
		int g0 = (edgeColor & 0xff00) >> 8;
		int b0 = (edgeColor & 0xff);
		int dR = ((centerColor & 0xff0000) >> 16) - r0;
		int dG = ((centerColor & 0xff00) >> 8) - g0;
		int dB = (centerColor & 0xff) - b0;
		for(int i = 0; i < halfW; i++)
		{
			int f = (int)(1000f * cosTable[90 * i / M]);
			int r = r0 + dR * f / 1000;
			int gr = g0 + dG * f / 1000;
			int b = b0 + dB * f / 1000;
			g.setColor((r << 16) | (gr << 8) | b);
			g.drawLine(cx + i, y, cx + i, y2);
			if(i > 0)
				g.drawLine(cx - i, y, cx - i, y2);
		}
	}

	/**
	 * Fills the interior, then draws an outline one pixel outside it with the corners cut and a
	 * single pixel set inside each corner, giving a slightly rounded frame from x to x + w. A
	 * shadow line is added below and to the right only when the shadow index is not -1 and its
	 * palette value is not -1.
	 */
	public static void drawBevelFrame(Graphics g, int x, int y, int w, int h, int stroke, int fill, int shadow)
	{
		g.setColor(Colors.palette[fill]);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(Colors.palette[stroke]);
		g.drawLine(x, y + 1, x, y + h - 1);
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x + w, y + 1, x + w, y + h - 1);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
		if(shadow != -1 && Colors.palette[shadow] != -1)
		{
			g.setColor(Colors.palette[shadow]);
			g.drawLine(x + w + 1, y + 2, x + w + 1, y + h);
			g.drawLine(x + 2, y + h + 1, x + w, y + h + 1);
			g.drawLine(x + w, y + h, x + w, y + h);
		}
	}

	public static void drawLabelFrame(Graphics g, int x, int y, int w, int h, int border, int strokeColor, int fillColor, String baseImage)
	{
		// Both fill arguments are the same, so drawRoundedTab paints the body in one color and
		// endcap has no visible effect.
		drawRoundedTab(g, x, y, w, h, h / 2, border, strokeColor, fillColor, fillColor, baseImage);
	}

	/**
	 * Draws the four mid-square corners from the quadrants of the corner image, then fills the
	 * body, then draws base lines in fill0 along every side between the corners. When fill1 and
	 * fill2 differ, the body switches from fill1 to fill2 at y + endcap. For example, drawButton
	 * passes base 2 for the selected state, which gives two border lines per side.
	 */
	public static void drawRoundedTab(Graphics g, int x, int y, int w, int h, int endcap, int base, int fill0, int fill1, int fill2, String baseImage)
	{
		Image corners = getCachedImage(baseImage);
		int mid = corners.getHeight() / 2;
		int twoMid = mid * 2;
		int twoRadius = base * 2;
		drawImageRegion(g, corners, 0, 0, mid, mid, x, y, 0);
		drawImageRegion(g, corners, mid, 0, mid, mid, x + w - mid, y, 0);
		drawImageRegion(g, corners, 0, mid, mid, mid, x, y + h - mid, 0);
		drawImageRegion(g, corners, mid, mid, mid, mid, x + w - mid, y + h - mid, 0);
		g.setColor(Colors.palette[fill1]);
		if(fill1 == fill2)
		{
			// The centre block spans the width inside the side borders, vertically between the
			// corners; the two strips fill the space between the corners at the top and bottom.
			g.fillRect(x + base, y + mid, w - twoRadius, h - twoMid);
			g.fillRect(x + mid, y + base, w - twoMid, mid - base);
			g.fillRect(x + mid, y + h - mid, w - twoMid, mid - base);
		} else
		{
			g.fillRect(x + base, y + mid, w - twoRadius, endcap - mid);
			g.fillRect(x + mid, y + base, w - twoMid, mid - base);
			g.setColor(Colors.palette[fill2]);
			g.fillRect(x + base, y + endcap, w - twoRadius, h - endcap - mid);
			g.fillRect(x + mid, y + h - mid, w - twoMid, mid - base);
		}
		g.setColor(Colors.palette[fill0]);
		for(int i = 0; i < base; i++)
		{
			g.drawLine(x + mid, y + i, x + w - mid, y + i);
			g.drawLine(x + mid, y + h - 1 - i, x + w - mid, y + h - 1 - i);
			g.drawLine(x + i, y + mid, x + i, y + h - mid);
			g.drawLine(x + w - 1 - i, y + mid, x + w - 1 - i, y + h - mid);
		}
	}

	/**
	 * Draws rounded corners at the top only. The fill reaches down to y + h inclusive, and the
	 * bottom edge is left without a border line.
	 */
	public static void drawSmallFrame(Graphics g, int x, int y, int w, int h, int base, int fill0, String baseImage)
	{
		Image corners = getCachedImage(baseImage);
		int mid = corners.getHeight() / 2;
		int twoMid = mid * 2;
		drawImageRegion(g, corners, 0, 0, mid, mid, x, y, 0);
		drawImageRegion(g, corners, mid, 0, mid, mid, x + w - mid, y, 0);
		g.setColor(Colors.palette[fill0]);
		g.fillRect(x + 1, y + mid, w - 2, h - mid + 1);
		g.fillRect(x + mid, y + 1, w - twoMid, mid - 1);
		g.setColor(Colors.palette[base]);
		g.drawLine(x + mid, y, x + w - mid, y);
		g.drawLine(x, y + mid, x, y + h);
		g.drawLine(x + w - 1, y + mid, x + w - 1, y + h);
	}

	public static int passThrough(int v)
	{
		return v;
	}

	/**
	 * Public wrapper for the private urlEncode.
	 */
	public static String encodeForUrl(String text)
	{
		return urlEncode(text);
	}

	/**
	 * Turns '+' into a space. Each run of consecutive %XX escapes is gathered into a byte buffer
	 * and decoded as UTF-8 in one piece, so a multi-byte character split over several escapes
	 * comes out as one char; for example, "a+b%41" becomes "a bA". Bad hex digits or a failed
	 * decode are logged, and the input is returned unchanged. null returns null.
	 */
	public static String urlDecode(String s)
	{
		if(s == null)
			return null;
		try
		{
			String encoding = "UTF-8";
			int len = s.length();
			StringBuffer sbuf = new StringBuffer();
			int ch;
			int i = 0;
			byte[] bytes = null;
			while(i < len)
			{
				switch(ch = s.charAt(i))
				{
				case '+':
					sbuf.append(' ');
					i++;
					break;
				case '%':
					if(bytes == null)
						// room for every remaining %XX escape
						bytes = new byte[(len - i) / 3];
					{
						int j = 0;

						// A run continues only while the '%' has two characters after it; a
						// shorter tail ends the run and is left for the next pass to handle.
						while(((i + 2) < len) && (ch == '%'))
						{
							bytes[j++] = (byte)(Integer.parseInt(s.substring(i + 1, i + 3), 16));

							i += 3;
							if(i < len)
								ch = s.charAt(i);
						}

						if(j == 0)
						{
							// a '%' without two following characters is kept as it is
							sbuf.append('%');
							i++;
						} else
							sbuf.append(new String(bytes, 0, j, encoding));
						break;
					}
				default:
					sbuf.append((char)ch);
					i++;
				}
			}

			return sbuf.toString();
		} catch(java.lang.Exception e)
		{
			Lightpilot.logError("Failed to decode", e);
			return s;
		}
	}

	/**
	 * Gets the string's bytes from DataOutputStream.writeUTF, which encodes in modified UTF-8 with
	 * a two-byte length header. Letters, digits and . - * _ are kept, a space becomes '+', '#' is
	 * dropped, and every other byte is written as %xx in lowercase hex. For example, "/" becomes
	 * "%2f". A lead byte below 224 takes one continuation byte, and one below 240 takes two. If
	 * writeUTF throws, for example on text longer than its 65535-byte limit, an empty string is
	 * returned.
	 */
	static private String urlEncode(String str)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			byte[] bytes;
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(str);
				bytes = baos.toByteArray();
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			// read out Java's UTF-8 length header
			bais.read();
			bais.read();
			for(int i = bais.read(); i >= 0; i = bais.read())
			{
				if(i >= 'a' && i <= 'z' || i >= 'A' && i <= 'Z' || i >= '0' && i <= '9' || i == '.' || i == '-' || i == '*' || i == '_')
					buffer.append((char)i);
				else
				{
					switch(i)
					{
					case ' ':
						buffer.append('+');
						break;
					case '#':
						// dropped
						break;
					default:
						if(i < 128)
							appendHexByte(i, buffer);
						else
						{
							if(i < 224)
							{
								appendHexByte(i, buffer);
								appendHexByte(bais.read(), buffer);
								break;
							} else
							{
								if(i < 240)
								{
									appendHexByte(i, buffer);
									appendHexByte(bais.read(), buffer);
									appendHexByte(bais.read(), buffer);
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(IOException ignore)
		{
		}
		return buffer.toString();
	}

	/**
	 * Pads values below 16 with a zero so every escape has two digits; for example, 10 gives
	 * "%0a".
	 */
	private static void appendHexByte(int value, StringBuffer buffer)
	{
		buffer.append('%');
		if(value < 16)
			buffer.append('0');
		buffer.append(Integer.toHexString(value));
	}

	/**
	 * Cosine is even, so the sign is dropped. The magnitude is truncated to whole degrees and must
	 * be below 360 to index the table; for example, -45.7 uses entry 45, which is 0.70711.
	 */
	public final static float cosOfAbs(float angle)
	{
		if(angle < 0)
		{
			angle = 0 - angle;
		}
		return cosTable[(int)angle];
	}

	/**
	 * Truncates toward zero, then wraps by at most one turn, so the whole-degree value must lie
	 * between -360 and 719. For example, -90.5 becomes -90, then 270.
	 */
	public final static float cosDegrees(float angle)
	{
		int angleI = (int)angle;
		if(angleI < 0)
		{
			angleI += 360;
		} else if(angleI >= 360)
		{
			angleI -= 360;
		}
		return cosTable[angleI];
	}

	public final static float sinDegrees(float angle)
	{
		// For example, -30 becomes 240, whose cosine is -0.5 = sin(-30), and 30 becomes -60, then
		// 300, giving 0.5.
		return cosDegrees(angle < 0 ?  // sin(x) == cos(x - 90); negative angles are shifted by 270 instead
				(angle + 270f) : (angle - 90f));
	}

	/**
	 * The test dy + dx == dy holds when dx is zero or too small to change dy in float arithmetic;
	 * such cases return ±90 instead of dividing by it. Otherwise the arctangent of dy/dx is
	 * truncated to degrees and moved by 180 into the left half-plane when dx < 0. For example, dy
	 * = 1, dx = -1 gives -45, then 135, and dy = 0, dx = -1 gives 180.
	 */
	public static int atan2Degrees(float dy, float dx)
	{
		if(dy + dx == dy)
		{
			return (dy >= 0) ? 90 : -90;
		}
		int radDx = (int)radToDeg((float)MapUtil.atanApprox((double)(dy / dx)));
		if(dx < 0)
		{
			if(radDx <= 0)
			{
				radDx += 180;
			} else
			{
				radDx -= 180;
			}
		}
		return radDx;
	}

	public final static boolean sameValue(Object v1, Object v2)
	{
		return (v1 == null ? v2 == null : v1.equals(v2));
	}

	/**
	 * Draws the line four times, shifted one pixel right and down, which gives a stroke two pixels
	 * thick.
	 */
	public final static void drawDoubleLine(Graphics g, int x1, int y1, int x2,
			int y2)
	{
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1+1, y1, x2+1, y2);
		g.drawLine(x1, y1+1, x2, y2+1);
		g.drawLine(x1+1, y1+1, x2+1, y2+1);
	}


	/**
	 * Draws a scroll bar. It clears the background one pixel beyond the bar on every side, draws
	 * the track line above and below the thumb with a 3-pixel gap, and paints the thumb as a
	 * horizontal gradient. The thumb is made one pixel taller, and its offset is clamped so that
	 * it never passes the bottom. For example, height 100, thumbHeight 19 and offset 95 give a
	 * thumb of 20 pixels at offset 80.
	 */
	public final static void drawTopTab(Graphics g, int y, int height, int x, int offset, int thumbHeight, int bgColor, int thumbColor0, int thumbColor1, int lineColor)
	{
		thumbHeight++;
		int thumbOffset = Math.min(offset, height - thumbHeight);
		int barWidth = ListScreen.scrollBarWidth;
		int thumbTop = y + thumbOffset;
		int thumbBottom = thumbTop + thumbHeight;

		int lineX = x + (barWidth - 1) / 2;

		g.setColor(bgColor);
		g.fillRect(x - 1, y - 1, barWidth + 2, height + 2);

		g.setColor(Colors.palette[lineColor]);
		if(thumbTop - 3 >= y)
			g.drawLine(lineX, y, lineX, thumbTop - 3);
		if(y + height >= thumbBottom + 3)
			g.drawLine(lineX, thumbBottom + 3, lineX, y + height);

		drawGradientBand(g, x, thumbTop, barWidth, thumbHeight, thumbColor0, thumbColor1);
   }
	/**
	 * Draws a horizontal gradient column by column between two palette entries. The first and last
	 * columns are one pixel shorter at each end, which rounds the corners. w must be at least 2,
	 * since w = 1 makes the divisor zero.
	 */
	private static void drawGradientBand(Graphics g, int x, int y, int w, int h, int c0, int c1)
	{
		int y2 = y + h;
		int scale = w - 1;
		c0 = Colors.palette[c0];
		c1 = Colors.palette[c1];
		int r0 = (c0 & 0xff0000) >> 16;
		int g0 = (c0 & 0xff00) >> 8;
		int b0 = (c0 & 0xff);
		int dR = ((c1 & 0xff0000) >> 16) - r0;
		int dG = ((c1 & 0xff00) >> 8) - g0;
		int dB = (c1 & 0xff) - b0;
		for(int i = 0; i < w; i++)
		{
			int r = r0 + dR * i / scale;
			int gr = g0 + dG * i / scale;
			int b = b0 + dB * i / scale;
			g.setColor((r << 16) | (gr << 8) | b);
			if(i == 0 || i == w - 1)
				g.drawLine(x + i, y + 1, x + i, y2 - 1);
			else
				g.drawLine(x + i, y, x + i, y2);
		}
	}

	/**
	 * Adds 360 once to a negative heading, then picks one of eight strings by 45-degree sector.
	 * The four cardinal sectors include their bounds, such as 67 through 112, and the diagonal
	 * sectors exclude them. For example, 30 falls in the first branch, while 22, 350 and 0 fall to
	 * the final else.
	 */
	public final static String getDayName(int aggregatedHeading)
	{
		int heading = aggregatedHeading;
		if(heading < 0)
		{
			heading += 360;
		}
		if(heading > 22 && heading < 67)
		{
			return StringTable.strings[319];
		} else if(heading >= 67 && heading <= 112)
		{
			return StringTable.strings[318];
		} else if(heading > 112 && heading < 157)
		{
			return StringTable.strings[320];
		} else if(heading >= 157 && heading <= 202)
		{
			return StringTable.strings[325];
		} else if(heading > 202 && heading < 247)
		{
			return StringTable.strings[323];
		} else if(heading >= 247 && heading <= 292)
		{
			return StringTable.strings[321];
		} else if(heading > 292 && heading < 337)
		{
			return StringTable.strings[322];
		} else
		{
			return StringTable.strings[324];
		}
	}

	public static float radToDeg(float rad)
	{
		return rad * 180f / 3.1415927f;
	}

	public static float degToRad(float deg)
	{
		return deg * 3.1415927f / 180f;
	}

	/**
	 * Newton's iteration for the square root, starting at number / 2. Zero is returned at once to
	 * avoid dividing by zero. For example, 16 with 3 iterations goes 8, 5, 4.1, then about 4.001.
	 */
	public static float sqrtNewton(float number, int iterations)
	{
		if(number == 0)
		{
			return number;
		}
		float x = number/2;
		for(int i = 0; i < iterations; i++)
		{
			x = (x + number/x) / 2;
		}
		return x;
	}

	/**
	 * Same iteration in double precision; acosApprox calls it with 24 iterations.
	 */
	public static double sqrtIterate(double number, int iterations)
	{
		if(number == 0) return number;
		double x = number/2;
		for(int i = 0; i < iterations; i++)
		{
			x = (x + number/x) / 2;
		}
		return x;
	}

	/**
	 * Insertion sort in place. Each element moves left past its neighbours while its compareByKey
	 * against them, called with scale, is negative, so equal elements keep their order. Every
	 * element must be a Sortable, or the cast throws.
	 */
	public static void sortVector(java.util.Vector v, int scale)
	{
		Sortable key = null;
		final int count = v.size();
		int j;
		for (int i = 1; i < count; i++) {
			j = i;
			key = (Sortable)v.elementAt(i);
			while (j != 0 && key.compareByKey(v.elementAt(j-1), scale) < 0)
			{
				// Shift values one up until we find our place
				v.setElementAt(v.elementAt(j-1), j);
				j--;
			}
			v.setElementAt(key, j);
		}
	}

	/**
	 * Same stable insertion sort as sortVector, applied to an array.
	 */
	public static void sortArray(Sortable aObjects[], int scale)
	{
		Sortable key = null;
		final int count = aObjects.length;
		int j;
		for (int i = 1; i < count; i++) {
			j = i;
			key = aObjects[i];
			while (j != 0 && key.compareByKey(aObjects[j-1], scale) < 0)
			{
				// Shift values one up until we find our place
				aObjects[j] = aObjects[j-1];
				j--;
			}
			aObjects[j] = key;
		}
	}

	public final static void drawButton(Graphics g, boolean selected, int x, int y, int w, int h)
	{
		// Both states pass h / 2 as the end-cap, so the body fill changes between its two palette
		// entries at the vertical middle.
		if(selected)
			{
				// the selected button is one pixel larger on every side
				x--; y--; w += 2; h += 2;
				drawRoundedTab(g, x, y, w, h, h / 2, 2, 33, 29, 30, "/selectedButtonCorner.png");
			} else
			{
				drawRoundedTab(g, x, y, w, h, h / 2, 1, 28, 24, 25, "/normalButtonCorner.png");
			}
		}

	/**
	 * Draws a dart: the tip lies length pixels from (cx, cy) along the course, the two back
	 * corners lie at course ± 143 degrees, and the centre forms the notch. Because x subtracts the
	 * sine and y subtracts the cosine, course 0 points straight up and 90 points left. The two
	 * halves are filled in different palette colors, then outlined.
	 */
	public final static void drawArrow(Graphics g, int cx, int cy, int length, int course)
	{
		int angle = 180 - 37;
		int x = cx - (int)(sinDegrees((float)course) * length);
		int y = cy - (int)(cosDegrees((float)course) * length);

		int xa = cx - (int)(sinDegrees((float)(course - angle)) * length);
		int ya = cy - (int)(cosDegrees((float)(course - angle)) * length);

		int xb = cx - (int)(sinDegrees((float)(course + angle)) * length);
		int yb = cy - (int)(cosDegrees((float)(course + angle)) * length);

		int xc = cx;
		int yc = cy;
		g.setColor(Colors.palette[126]);
		g.fillTriangle(x, y, xa, ya, xc, yc);
		g.setColor(Colors.palette[127]);
		g.fillTriangle(x, y, xb, yb, xc, yc);
		g.setColor(Colors.palette[123]);
		g.drawLine(x, y, xa, ya);
		g.drawLine(xa, ya, xc, yc);
		g.drawLine(xc, yc, xb, yb);
		g.drawLine(xb, yb, x, y);
	}

	/** format meters as rounded, short form; miles and yards when Settings.useImperialUnits is set
	 */
	public final static String formatDistance(int distance)
	{
		// Imperial: more than 10 miles shows whole miles (1609 m each); from 1 mile on, tenths
		// come from 161-m steps, so 3000 m gives "1.8 mi". Below 1 mile, metres become yards at
		// 1.094 and are rounded down, so 500 m gives 547 yards and "500 yds".
		if(Settings.useImperialUnits)
		{
			int miles = distance / 1609;
			if(miles > 10)
			{
				return Integer.toString(miles) + " mi";
			}else if(miles >= 1)
			{
				int m10 = distance / 161;
				int m1 = m10 / 10;
				return Integer.toString(m1) + "." + (m10 - m1 * 10) + " mi";
			}else
			{
				int yards = distance * 1094 / 1000;
				if(yards > 400)
				{
					return Integer.toString(yards / 100) + "00 yds";
				}else if(yards > 100)
				{
					return Integer.toString((yards / 50) * 50) + " yds";
				}else if(yards >= 10)
				{
					return Integer.toString(yards / 10) + "0 yds";
				}else
				{
					return "0 yds";
				}
			}
		} else
		{
			// Metric examples: 12345 gives "12 km", 2345 gives "2.3 km", 567 gives "500 m", 234
			// gives "200 m" and 45 gives "40 m". Exactly 1000 is not above 1000, so it takes the
			// hundreds branch and gives "1000 m".
			if(distance > 10000)
			{
				// > 10km
				return Integer.toString(distance / 1000) + " km";
			}else if(distance > 1000)
			{
				// > 1000 m
				int km = distance / 1000;
				int m100 = (distance - km * 1000) / 100;
				return Integer.toString(km) + "." + m100 + " km";
			}else if(distance > 400)
			{
				return Integer.toString(distance / 100) + "00 m";
			}else if(distance > 100)
			{
				return Integer.toString((distance / 50) * 50) + " m";
			}else if(distance >= 10)
			{
				return Integer.toString(distance / 10) + "0 m";
			}else
			{
				return "0 m";
			}
		}
	}
	/**
	 * Returns null when the interval is zero, negative or Long.MAX_VALUE. Otherwise the text is
	 * English and truncates to whole minutes from 60000 ms up, so 90000 gives "1 min".
	 */
	public static String getGpsReportText()
	{
		String gpsReportText = null;
		if(Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0)
		{
			gpsReportText = "GPS position reported to server every: ";
			if(Settings.reportIntervalMs >= 60000)
			{
				// minutes
				gpsReportText += "" + (Settings.reportIntervalMs / 60000) + " min";
			}else
			{
				// Seconds
				gpsReportText += "" + (Settings.reportIntervalMs / 1000) + " sec";
			}
		}
		return gpsReportText;
	}
	/**
	 * Nautical miles are counted in 185-m tenths, with one decimal below 100 nm; 3704 m gives "2.0
	 * nm" and 200000 m gives "108 nm". Yards and sub-kilometre metres are shown exactly. Unlike
	 * formatDistance, 1000 m already gives "1.0 km".
	 */
	public static final String formatDistanceShort(int distance, boolean useNauticalMiles)
	{
		StringBuffer sb = new StringBuffer(20);
		if(useNauticalMiles)
		{
			int nm100 = distance / 185;
			int nm = nm100 / 10;
			sb.append(nm);
			if(nm100 < 1000)
			{
				sb.append(".");
				sb.append(nm100 % 10);
			}
			sb.append(" nm");
		}else
		{
			if(Settings.useImperialUnits)
			{
				int miles = distance / 1609;
				if(miles > 10)
				{
					sb.append(miles);
					sb.append(" mi");
				}else if(miles >= 1)
				{
					int m10 = distance / 161;
					int m1 = m10 / 10;
					sb.append(m1);
					sb.append(".");
					sb.append(m10 - m1 * 10);
					sb.append(" mi");
				}else
				{
					int yards = distance * 1094 / 1000;
					sb.append(yards);
					sb.append(" yds");
				}
			} else
			{
				if(distance > 10000)
				{
					// > 10km
					sb.append(distance / 1000);
					sb.append(" km");
				}else if(distance >= 1000)
				{
					// >= 1000 m
					int km = distance / 1000;
					int m100 = (distance - km * 1000) / 100;
					sb.append(km);
					sb.append(".");
					sb.append(m100);
					sb.append(" km");
				}else
				{
					sb.append(distance);
					sb.append(" m");
				}
			}
		}
		return sb.toString();
	}

	/** format a speed given in tenths of km/h
	 */
	public static String formatSpeed(int decKm, boolean useMph, boolean forceInt)
	{
		String text;
		// -1 is shown as "-".
		if(decKm == -1)
			text = "-";
		else
		{
			// Imperial units convert tenths of km/h to tenths of mph at a factor of 0.62.
			if(Settings.useImperialUnits)
			{
				decKm = (decKm * 62) / 100;
			}
			// useMph selects one decimal below 10.0 in either unit system; otherwise the value is
			// rounded to whole units. For example, 87 with useMph gives "8.7". 755 in metric gives
			// "76", and in imperial it becomes 468, which gives "47".
			if(decKm < 100 && useMph)
			{
				int i = decKm / 10;
				text = i + "." + (decKm - i * 10);
			}else
			{
				text = Integer.toString((decKm + 5) / 10);
			}
		}
		if(forceInt)
			text += Settings.useImperialUnits ? " mph" : " km/h";
		return text;
	}
	/**
	 * Rounds the value, after the optional imperial conversion and without dividing by ten, to the
	 * nearest multiple of 5: 52 gives "50" and 53 gives "55". forceInt appends the unit name.
	 */
	public static String formatSpeedRounded(int decKm, boolean forceInt)
	{
		if(Settings.useImperialUnits)
		{
			decKm = (decKm * 62) / 100;
		}
		String text = Integer.toString((decKm + 2) / 5 * 5);
		if(forceInt)
			text += Settings.useImperialUnits ? " mph" : " km/h";
		return text;
	}
	/**
	 * @param secs
	 * @param hourWords
	 * @param showSeconds - 0 = always, 1 = never, otherwise only below one minute
	 */
	public final static String formatDuration(int secs, boolean hourWords, int showSeconds)
	{
		// Splits secs into hours, minutes and seconds; for example, 3725 gives 1, 2, 5. The "M
		// unit" form is used below one hour when showSeconds is not 0 and hourWords is false; 125
		// gives "2" plus entry 18. Otherwise the form is H:MM, so 3725 with showSeconds 2 gives
		// "1:02" and with 0 gives "1:02:05". 45 with hourWords set gives "0:00:45".
		int minutes = (secs / 60);
		int hours = (minutes / 60);
		int seconds = (secs - (minutes * 60));
		minutes -= (hours * 60);
		StringBuffer sb = new StringBuffer(6);
		if(hours == 0 && showSeconds != 0 && !hourWords)
		{
			sb.append(minutes);
			sb.append(" ");
			sb.append(StringTable.strings[18]);
		} else
		{
			sb.append(hours);
			sb.append((minutes < 10) ? ":0" : ":");
			sb.append(minutes);
			if((minutes == 0 && hours == 0 || showSeconds == 0) && showSeconds != 1)
			{
				sb.append((seconds < 10) ? ":0" : ":");
				sb.append(seconds);
			}
		}
		return sb.toString();
	}

	/**
	 * @param secondsToAdd
	 * @return 24-hour time or AM/PM
	 */
	public final static String getClockText(int secondsToAdd)
	{
		// Adds the offset and secondsToAdd to the current time and formats the result with
		// formatTime. The long literal keeps secondsToAdd * 1000 from overflowing int.
		Calendar cal = Calendar.getInstance();
		if(cal != null)
		{
			long pnow = cal.getTime().getTime();
			long offset = getTimeOffset();
			cal.setTime(new Date(pnow + offset + secondsToAdd * 1000l));
			return formatTime(cal);
		}
		return "";
	}

	/** offset in milliseconds added to the system time by getClockText.
	 */
	public static long getTimeOffset()
	{
		Calendar cal = Calendar.getInstance();
		if(cal != null)
		{
			long pnow = cal.getTime().getTime();
			return timeOffset;
		}
		return 0;
	}

	/**
	 * format a timestamp as yyyy-mm-dd
	 */
	public final static String formatDate(Calendar now, boolean wantTime)
	{
		// Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so month 3
		// and day 7 appear as 03 and 07.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		String date = now.get(Calendar.YEAR)  + "-" +
			(month < 10 ? "0" : "") + month + "-" +
			(day < 10 ? "0" : "") + day;
		if(wantTime)
			date += " " + formatTime(now);
		return date;
	}

	/**
	 * Minutes are zero-padded and hours are not, so 9:05 shows as "9:05", and 21:05 on the 12-hour
	 * clock shows as "9:05 pm".
	 */
	public final static String formatTime(Calendar now)
	{
		int minutes = now.get(Calendar.MINUTE);
		StringBuffer sb = new StringBuffer(8);
		int hours;
		if(Settings.use12HourClock)
		{
			// Calendar.HOUR reports the twelve o'clock hour as 0; it is shown as 12, am and pm.
			hours = now.get(Calendar.HOUR);
			if(hours == 0)
			{
				hours = 12;
			}
		} else
			hours = now.get(Calendar.HOUR_OF_DAY);

		sb.append(hours);
		sb.append((minutes < 10) ? ":0" : ":");
		sb.append(minutes);
		if(Settings.use12HourClock)
		{
			sb.append(now.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
		}
		return sb.toString();
	}
	/**
	 * The name must have at least one character, since charAt(0) is read.
	 */
	public static String capitalize(String name)
	{
		return "" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
	/** substitute the first occurrence of token in string with replacement, returning the result.
	 */
	public static String replaceToken(String string, String token, String replacement)
	{
		// Only the first occurrence changes: replacing "%1" with "3" in "%1 of %1" gives "3 of
		// %1".
		int pos = string.indexOf(token);
		if(pos != -1)
			string = string.substring(0, pos) + replacement + string.substring(pos + token.length());
		return string;
	}
	public static String formatLocalized(int stringIndex, String arg1)
	{
		return replaceToken(StringTable.strings[stringIndex], "%1", arg1);
	}
	/**
	 * %1 is filled before %2, so an arg1 that itself contains "%2" receives arg2 in place of the
	 * template's own %2.
	 */
	public static String formatLocalized2(int stringIndex, String arg1, String arg2)
	{
		return replaceToken(replaceToken(StringTable.strings[stringIndex], "%1", arg1), "%2", arg2);
	}

	public static String fillPlaceholder(String string, String arg1)
	{
		return replaceToken(string, "%1", arg1);
	}

	/**
	 * Same order as formatLocalized2: %1 is filled first, then %2.
	 */
	public static String fillPlaceholders(String string, String arg1, String arg2)
	{
		string = replaceToken(string, "%1", arg1);
		return replaceToken(string, "%2", arg2);
	}

	/**
	 * Returns "" for an ASCII digit and null for anything else, so callers can test the result
	 * against null.
	 */
	public static String digitMarker(int c)
	{
		if( c >= (int)'0' && c <= (int)'9' )
		{
			return "";
		} else
		{
			return null;
		}
	}
	/**
	 * Upper-cases by code range. ASCII uses Character.toUpperCase. U+0430–U+044F shift down by 32
	 * and U+0450–U+045F by 80. Greek α–ω shift down by 32, except the final sigma, which goes
	 * through the switch. In U+0105–U+017E, odd code points are lower case, except from U+0139 to
	 * U+0148 and from U+0179 on, where even ones are; lower case there drops by one. Accented
	 * Greek vowels are mapped one by one, and anything else falls back to Character.toUpperCase.
	 */
	public static String toUpperCaseGreek(String str)
	{
		boolean finalSigma = false;
		char[] chars = str.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			char v = chars[i], u;
			if(v < 128)
			{
				u = Character.toUpperCase(chars[i]);
			}else if(v >= '\u0430' && v <= '\u044f')
			{
				// Russian
				u = (char)(chars[i] - 32);
			}else if(v >= '\u0450' && v <= '\u045f')
			{
				// Russian
				u = (char)(chars[i] - 80);
			} else if(v >= '\u03b1' && v <= '\u03c9' && v != '\u03c2')
			{
				// greek
				u = (char)(chars[i] - 32);
			} else if(v >= '\u0105' && v <= '\u017e' && ((v & 1) == 1) != ((v >= '\u0139' && v <= '\u0148') || v >= '\u0179'))
			{
				// latin
				u = (char)(chars[i] - 1);
			}else
			{
				switch(v)
				{
				case '\u03ac':
					// greek alpha with accent
					u = '\u0386';
					break;
				case '\u03ad':
					// greek epsilon with accent
					u = '\u0388';
					break;
				case '\u03ae':
					// greek eta with accent
					u = '\u0389';
					break;
				case '\u03af':
					// greek iota with accent
					u = '\u038a';
					break;
				case '\u03C2':
					// greek final sigma
					u = '\u03A3';
					finalSigma = true;
					break;
				case '\u03cc':
					// greek omicron with accent
					u = '\u038c';
					break;
				case '\u03cd':
					// greek upsilon with accent
					u = '\u038e';
					break;
				case '\u03ce':
					// greek omega with accent
					u = '\u038f';
					break;
				default:
					u = Character.toUpperCase(chars[i]);
					break;
				}
			}
			chars[i] = u;
		}
		String out;
		if(finalSigma)
		{
			// with a final sigma present, each character is returned only once
			String s = new String(chars), dedup = "";
			for(int i = 0; i < s.length(); i++)
			{
				if(dedup.indexOf(s.charAt(i)) == -1) dedup += s.charAt(i);
			}
			out = dedup;
		} else out = new String(chars);
		return out;
	}

	/** return weekday name (Mon, Tue, etc) for weekday constant
	 */
	public static String getDayNameForIndex(int weekDay)
	{
		// Values outside Calendar.SUNDAY..SATURDAY fall to a separate entry.
		switch(weekDay)
		{
		case Calendar.SUNDAY:
			return StringTable.strings[283];
		case Calendar.MONDAY:
			return StringTable.strings[284];
		case Calendar.TUESDAY:
			return StringTable.strings[285];
		case Calendar.WEDNESDAY:
			return StringTable.strings[286];
		case Calendar.THURSDAY:
			return StringTable.strings[287];
		case Calendar.FRIDAY:
			return StringTable.strings[288];
		case Calendar.SATURDAY:
			return StringTable.strings[289];
		default:
			return StringTable.strings[290];
		}
	}

    public static Image cropImage(Image img, int x, int y, int w, int h,
        int trfm)
	{
		// Copies region (x, y, w, h) of img into a new immutable image without any transform.
		return Image.createImage(img, x, y, w, h, Sprite.TRANS_NONE);
	}
	/**
	 * Maps a resource path, or a tint key "F#" + color + "#" + path, to its CachedImage. Lookups
	 * read it without a lock; inserts and purges lock on it.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Holds the image being built or loaded; it is set and cleared only while imageCache is
	 * locked.
	 */
	private static Image pendingImage = null;
	/**
	 * Pairs a cached image with its last use time, which is set on creation and on every touch.
	 * purgeImageCache drops entries older than EXPIRES (7000 ms).
	 */
	private static final class CachedImage
	{
		Image image;
		long time;
		static final int EXPIRES = 7000;
		CachedImage(Image image)
		{
			this.image = image;
			this.time = System.currentTimeMillis();
		}
		void touch()
		{
			time = System.currentTimeMillis();
		}
	}

	/**
	 * Builds the resource path "/" + icon + ".png", or "_selected.png" when selected; for example,
	 * icon "x" selected gives "/x_selected.png".
	 */
	public final static void drawIcon(Graphics g, int x, int y, String icon, boolean selected, int anchor)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append(icon);
		if(selected)
			sb.append("_selected.png");
		else sb.append(".png");

		g.drawImage(getCachedImage(sb.toString()), x, y, anchor);
	}


	public final static void drawIconPlain(Graphics g, int x, int y, String icon, int anchor)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append(icon);
		sb.append(".png");

		g.drawImage(getCachedImage(sb.toString()), x, y, anchor);
	}

	/**
	 * Draws frame index of the named horizontal strip image, where every frame is width pixels
	 * wide.
	 */
	public final static void tileImage(Graphics g, String name, int index, int width,
			int xOffset, int x, int y, int anchor)
	{
		Image image = getCachedImage(name);
		drawImageStrip(g, image, index, width, xOffset, x, y, anchor);
	}

	/**
	 * The source x is xOffset + index * width, and the full image height is used; index 2 with
	 * width 10 reads from x = 20.
	 */
	public final static void drawImageStrip(Graphics g, Image source,
			int index, int width, int xOffset, int x, int y, int anchor)
	{
		drawImageRegion(g, source, xOffset + index * width, 0, width, source.getHeight(), x, y, anchor);
	}

	public final static void drawImageRegion(Graphics g, Image source, int xSource,
			int ySource, int width, int height, int x, int y, int anchor)
	{
		g.drawRegion(source, xSource, ySource, width, height, Sprite.TRANS_NONE, x, y, anchor);
	}

	public static boolean sendSms(String message, String mobile, int port)
	{
		Lightpilot.log("send: " +  message + " to " + mobile + (port > 0 ? ":" + port : ""));
		boolean successful = false;

		String text = message;
		try
		{

			if(port > 0)
				mobile += ":" + port;
			MessageConnection msgCon = null;
			try
			{
				msgCon = (MessageConnection)Connector
						.open("sms://" + mobile);

				TextMessage txtMsg = (TextMessage)msgCon.newMessage("text");
				txtMsg.setPayloadText(text);

				msgCon.send(txtMsg);
				successful = true;
			}catch(Throwable t)
			{
				Lightpilot.logError("Could not send SMS", t);
			} finally
			{
				if(msgCon != null)
				{
					try
					{
						msgCon.close();
					} catch(IOException e)
					{
					}
				}
			}
		}catch(Throwable t)
		{
			Lightpilot.logError("Could not send SMS", t);
		}

		return successful;
	}

	/**
	 * @param text - telephone number
	 */
	public static void dialNumber(String text)
	{
		try
		{
			// Keeps digits, and a '+' only as the first kept character, so "+1 (2) 3-4" dials
			// "tel:+1234". Failures are logged.
			int len = text.length();
			StringBuffer sb = new StringBuffer(len);
			char c;
			for(int i = 0; i < len; i++)
			{
				c = text.charAt(i);
				if(Character.isDigit(c) || (sb.length() == 0 && c == '+'))
				{
					sb.append(c);
				}
			}
			String url = "tel:" + sb.toString();
			((MIDlet)Lightpilot.instance).platformRequest(url);
		}catch(Throwable t)
		{
			Lightpilot.logError("Call", t);
		}
	}

	/**
	 * Passes the URL to MIDlet.platformRequest; failures are logged and not rethrown.
	 */
	public static void openUrl(String url)
	{
		try
		{
			MIDlet main = (MIDlet)Lightpilot.instance;
			main.platformRequest(url);
		}catch(Throwable t)
		{
			Lightpilot.logError("Open " + url, t);
		}
	}

	/**
	 * Strips formatting characters from a phone number
	 */
	public static String stripPhoneFormat(String text)
	{
		// Removes spaces, hyphens, CR, LF and vertical tabs and keeps every other character, so
		// "12 34-5" becomes "12345" while '+' and parentheses stay.
		final int len = text.length();
		StringBuffer ms = new StringBuffer(len);
		char c;
		for(int i = 0; i < len; i++)
		{
			c = text.charAt(i);
			// line breaks and vertical tabs are dropped as well
			if((c != ' ') && (c != '-') && (c != '\n') && (c != 0xb) && (c != '\r'))
			{
				ms.append(c);
			}
		}
		return ms.toString();
	}
	/**
	 * Same rule as sameValue: two nulls are equal, and otherwise a.equals(b) decides.
	 */
	public static final boolean equalsNullSafe(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public final static void onCanvasNoop(Canvas canvas)
	{
	}
	public final static void onCanvasNoop2(Canvas canvas, String keys)
	{
	}

	/**
	 * Zero until the first drawGuidanceBox call computes the box width; later calls reuse the
	 * value.
	 */
	private static int guidanceBoxWidth = 0;

	/**
	 * @param g
	 * @param course - heading in degrees, -1 when unknown
	 * @param x
	 * @param y
	 * @param length - size of the arrow
	 * @param courseKnown
	 * @param walking
	 */
	public static void drawCarMarker(Graphics g, int course, int x, int y, int length, boolean courseKnown, boolean walking)
	{
		// Picks a drawing by flags. With courseKnown set, pedestrian images are drawn: the small
		// icon centred when walking, otherwise the larger sprite. With course -1 the car icon is
		// drawn. Otherwise walking draws the car2 icon and anything else draws the dart below.
		if(courseKnown)
		{
			if(walking)
			{
				drawIconPlain(g, x, y, "pedestrian2_22x22", Graphics.HCENTER | Graphics.VCENTER);
			}else
			{
				Image walkSprite = getCachedImage("/pedestrian.png");
				// Anchored at the bottom and moved down by an eighth of its height, so its base
				// sits slightly below the position.
				g.drawImage(walkSprite, x, y + walkSprite.getHeight() / 8, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}else if(course == -1)
		{
			drawIconPlain(g, x, y, "mapCar_22x22", Graphics.HCENTER | Graphics.VCENTER);
		}else
		{
			if(walking)
			{
				drawIconPlain(g, x, y, "car2_22x22", Graphics.HCENTER | Graphics.VCENTER);
			}else
			{
				// draw a triangular/arrow shape pointing in the course direction:
				int size = length;
				// The tip lies 1.5 × size along the course, the notch 0.3 × size behind it, and
				// the wings size away at ±135. Here course 0 points right and 90 points up. For
				// example, size 10 at course 0 gives tip (x+15, y), notch (x-3, y) and wings (x-7,
				// y-7) and (x-7, y+7).
				int x0 = x + (int)(size * cosDegrees(course) * 1.5f);
				int y0 = y - (int)(size * sinDegrees(course) * 1.5f);
				int x1 = x - (int)(size * cosDegrees(course) * 0.3f);
				int y1 = y + (int)(size * sinDegrees(course) * 0.3f);
				int x2 = x + (int)(size * cosDegrees(course + 135));
				int y2 = y - (int)(size * sinDegrees(course + 135));
				int x3 = x + (int)(size * cosDegrees(course - 135));
				int y3 = y - (int)(size * sinDegrees(course - 135));
				if(course == 90)
				{
					// at exactly 90 degrees the second corner mirrors the first
					x3 = x + (x - x2);
					y3 = y2;
				}
				g.setColor(Colors.palette[151]);
				g.fillTriangle(x0, y0, x3, y3, x1, y1);
				g.setColor(Colors.palette[150]);
				g.fillTriangle(x0, y0, x2, y2, x1, y1);
				g.setColor(Colors.palette[152]);
				g.drawLine(x0, y0, x2, y2);
				g.drawLine(x2, y2, x1, y1);
				g.drawLine(x1, y1, x3, y3);
				g.drawLine(x3, y3, x0, y0);
			}
		}
	}
	/**
	 * Draws digits and a few letters from a glyph strip image chosen by font and night mode. Each
	 * character is looked up in the font's char set, and its glyph spans charOffsets[idx] to
	 * charOffsets[idx+1]. A space advances h/4, and a gap of h/10 goes before each glyph that
	 * follows a non-space. A character missing from the set draws nothing but still counts as the
	 * last character. When centred, half of measureNumberText's width is subtracted first.
	 */
	public static void drawNumberText(Graphics g, String text, int xCenter, int y, int font, boolean centered)
	{
		final Image image = getCachedImage(Colors.nightMode ? nightTextImages[font] : textImages[font]);
		final int h = image.getHeight();
		final int[] charOffsets = getCharOffsets(font);
		int len = text.length();
		String chars = getCharSet(font);
		if(centered)
		{
			xCenter -= measureNumberText(text, font) / 2;
		}
		int x = xCenter;
		char lastChar = ' ';
		char c;
		for(int i = 0; i < len; i++)
		{
			c = text.charAt(i);
			if(c == ' ')
			{
				x += h / 4;
			} else
			{
				int idx = chars.indexOf(c);
				if(idx > -1)
				{
					if(lastChar != ' ') x += h / 10; // spacing
					int cx = charOffsets[idx];
					int cw = charOffsets[idx + 1] - cx;
					drawImageRegion(g, image, cx, 0, cw, h, x, y, 0);
					x += cw;
				}
			}
			lastChar = c;
		}
	}
	/**
	 * Applies the same spacing rules as drawNumberText without drawing, so centring matches the
	 * drawn width. For example, "10" in font 1 with h = 20 gives 7 + 2 + 11 = 20.
	 */
	public static int measureNumberText(String text, int font)
	{
		final int[] charOffsets = getCharOffsets(font);
		int len = text.length();
		int width = 0;
		int h = getCharHeight(font);
		char c, lastChar = ' ';
		String chars = getCharSet(font);
		for(int i = 0; i < len; i++)
		{
			c = text.charAt(i);
			if(c == ' ')
			{
				width += h / 4;
			} else
			{
				int idx = chars.indexOf(text.charAt(i));
				if(idx > -1)
				{
					if(lastChar != ' ') width += h / 10; // spacing
					width += charOffsets[idx + 1] - charOffsets[idx];
				}
			}
			lastChar = c;
		}
		return width;
	}

	/**
	 * Reads the height from the day image even in night mode.
	 */
	public static int getCharHeight(int font)
	{
		final Image image = getCachedImage(textImages[font]);
		return image.getHeight();
	}
	// glyph x-offsets in the text strips, indexed by position in the char set
	private final static int[] tinyCharOffsets = { 0,
		8, 13, 21, 29, 37, // 01234
			45, 53, 61, 69, 77, // 56789
			79, 81, // .:
			88, 98,
			104, 106,
			113,
			119,
			125, 131,
			137, 141,
			144, 150, 157, 163,
			169, 171,
			179, 183, 193,
			199, 205,
			212, 218, 222,
			228 };

	/**
	 * Glyph i spans entry i to entry i + 1, so the array has one more entry than the 37-character
	 * default set. indexOf returns the first match, so a character listed twice always uses its
	 * first glyph.
	 */
	private final static int[] smallCharOffsets = { 0,
		11, 18, 29, 40, 52, // 01234
			63, 74, 85, 96, 107, // 56789
			110, 113, // .:
			120, 130,
			137, 139,
			146,
			153,
			159, 166,
			173, 177,
			181, 188, 197, 204,
			210, 212,
			220, 226, 237,
			243, 250,
			257, 264, 269,
			276 };
	private final static int[] largeCharOffsets = { 0,
		11, 18, 29, 40, 52, // 01234
		63, 74, 85, 96, 107, // 56789
		110, 113, // .:
		123, 138,
		148, 151,
		163,
		173,
		182, 192,
		202, 208,
		214, 224, 237, 247,
		257, 260,
		272, 281, 296,
		305, 315,
		325, 335, 341,
		350 };
	/**
	 * 13 entries for the 12 characters of "0123456789.-".
	 */
	private final static int[] smallSpeedCharOffsets = { 0,
	    6, 9,
        15, 21, 28, 34, 40, 46, 52, 58,
        59, 63
	};
	private final static int[] largeSpeedCharOffsets = { 0,
	    22, 34,
        56, 78, 101, 123, 146, 168, 190, 212,
        216, 229
	};
	/**
	 * Font must be 0 to 4; any other value returns null, and the text routines then fail on the
	 * array access.
	 */
	private static int[] getCharOffsets(int font)
	{
		switch(font)
		{
		case 0:
			return largeCharOffsets;
		case 1:
			return smallCharOffsets;
		case 2:
			return tinyCharOffsets;
		case 3:
			return largeSpeedCharOffsets;
		case 4:
			return smallSpeedCharOffsets;
		}
		return null;
	}
	private static String getCharSet(int font)
	{
		switch(font)
		{
		case 3:
		case 4:
			return "0123456789.-";
		default:
			return "0123456789.:kmhiydspa/-n???.??????ute";
		}
	}

	public static int getMinimumZoom()
	{
		return 26;
	}
	public static int getDefaultZoom()
	{
		return 0;
	}
	public static int getNoValue()
	{
		return 0;
	}
	public static void reset()
	{
	}
	/**
	 * Uses cos(x) = sin(x + π/2).
	 */
	public static float cosApprox(float val)
	{
		return sinApprox(val + 1.570795f);
	}
	public static float tanApprox(float val)
	{
		// Divides the series value at val by the cosine from cosApprox, giving sin(val) / cos(val).
		return sinApprox(val) / cosApprox(val);
	}
	/**
	 * Reduces the angle to [-π, π] by steps of 2π, reflects it into [-π/2, π/2] using sin(π - x) =
	 * sin(x), then sums the Taylor series up to x⁹. For example, 2.0 becomes 1.1416, which gives
	 * about 0.9093.
	 */
	public static float sinApprox(float val)
	{
		while(val > 3.1415927f) val -= 2 * 3.1415927f;
		while(val < -3.1415927f) val += 2 * 3.1415927f;

		if(val > 1.570795f) val = 3.1415927f - val;
		else if(val < -1.570795f) val = -3.1415927f - val;

		final float x2 = val * val;
		final float x3 = val * x2;
		final float x5 = x3 * x2;
		final float x7 = x5 * x2;
		final float x9 = x7 * x2;
		return val - x3 / 6 + x5 / 120 - x7 / 5040 + x9 / 362880;
	}
	/**
	 * Uses acos(x) = π/2 + atan(-x / √(1 - x²)). At x = 1 the root is 0, so the quotient is
	 * -Infinity, atanApprox gives -π/2 and the result is 0; at x = -1 the result is π.
	 */
	public static double acosApprox(double val)
	{
		return (Math.PI / 2.0) + atanApprox(-val / sqrtIterate(-val * val + 1.0, 24));
	}
	/**
	 * Removes the sign, then replaces values above 1 using atan(x) = π/2 - atan(1/x). Next it
	 * applies atan(x) = π/6 + atan((√3·x - 1)/(x + √3)) until the value is at most π/12, evaluates
	 * a rational approximation, and adds π/6 per step. For example, 1 takes two steps to about
	 * -0.2679, which evaluates to -0.2618, and adding 1.0472 gives 0.7854, which is π/4.
	 */
	public static double atanApprox(double val)
	{
		boolean invert = false, neg = false;
		int k;
		double val2;
		final double Sq3 = 1.7320508075688772;
		final double Pi_Div6 = 0.5235987755982988;
		final double Pi_Div12 = 0.2617993877991494;
		if(val < 0) { neg = true; val = -val; }
		if(val > 1.0) { invert = true; val = 1.0/val; }
		k = 0 ;
		while (val > Pi_Div12) {
		  k++ ;
		  val = (val*Sq3 - 1.0) * (1.0/(val+Sq3));
		}
		val2 = val * val;
		double result = (0.55913709 / (val2 + 1.4087812) + 0.60310579 - val2 * 0.05160454) * val;
		for(; k > 0; k--)
		{
			result += Pi_Div6;
		}
		if(invert)
		{
			result = (Math.PI / 2.0) - result;
		}
		if(neg)
		{
			result = -result;
		}
		return result;

	}
	/**
	 * Returns NaN for zero or negative input and 0 for 1. Values above 1 use ln(x) = -ln(1/x), so
	 * lnSeries always receives a value in (0, 1).
	 */
	public static double lnApprox(double val)
	{
		if(val > 0)
		{
			if(val == 1)
			{
				return 0.0;
			} else if(val > 1)
			{
				return -lnSeries(1.0 / val);
			} else
			{
				return lnSeries(val);
			}
		}
		return Double.NaN;
	}
	/**
	 * Sums the Taylor series 1 + x + x²/2! + … up to the x⁴⁸ term, building each term from the
	 * previous one. A negative exponent returns 1 / exp(|x|). For example, 1 gives about 2.71828.
	 */
	public static double expApprox(double val)
	{
		double accum = 1f;
		boolean negExp = val < 0;
		if(val == 0f) return 1.0;
		if(negExp) val = -val;
		double values = val;
		long i = 1;
		while(++i < 50)
		{
			accum += values;
			values *= val;
			values /= i;
		}
		if(negExp)
			return 1/accum;
		return accum;
	}
	/**
	 * Doubles the value until it exceeds 1, then halves it once, so x = v · 2^-i with v in (0.5,
	 * 1]. ln(v) comes from the series 2·Σ tⁿ/n over odd n below 50, with t = (v - 1)/(v + 1). For
	 * example, 0.25 gives v = 1 and i = 2, so the result is -2·ln 2 ≈ -1.386.
	 */
	private static double lnSeries(double val)
	{
		if(!(val > 0.0))
		{
			return Double.NaN;
		}
		double x2 = 0.0;
		int i = 0;
		while(val > 0.0 && val <= 1.0)
		{
			val = val * 2;
			i++;
		}
		val = val / 2.0;
		i--;
		val = (val - 1f) / (val + 1f);
		double current = val;
		double mult = val * val;
		long n = 1;
		while(n < 50)
		{
			x2 += (current / n);
			current *= mult;
			n+=2;
		}
		x2 = x2 * 2.0;
		for(int j = 0; j < i; j++)
		{
			// subtract ln(2) for every doubling above
			x2 += -0.6931471805599453;
		}
		return x2;
	}

	/**
	 * Draws nothing unless sr is non-null and not cancelled. ServerRequest.bytesTransferred is a
	 * static field, so the count is read from the class, not from sr. Bytes are rounded to the
	 * nearest kilobyte, and the text appears only from 512 bytes on.
	 */
	public static void drawDataUsage(Graphics g, int x, int y, int anchor, ServerRequest sr)
	{
		if(sr != null && sr.isNotCancelled())
		{
			int dataKBytes = (ServerRequest.bytesTransferred + 512) / 1024;
			if(dataKBytes > 0)
			{
				String txt = dataKBytes + " kB";
				g.setColor(Colors.palette[157]);
				g.setFont(ListScreen.selectedStyle.font);
				g.drawString(txt, x, y, anchor);
			}
		}
	}
	public static boolean isGpsFresh() {
		// Fresh means a position timestamp newer than the current time minus 900000 ms (15
		// minutes).
		return (Lightpilot.locator.position.timestamp > (System.currentTimeMillis() - 15 * 60 * 1000));
	}
	
	/**
	 * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
	 */
	public static int roundFloat(float f)
	{
		return (int)(f + (f < 0 ? -0.5f : 0.5f));
	}
	/**
	 * Adds two commands. The first is enabled only when helpPageLoading is 0, and the second only
	 * when it is 1, so any other value leaves both disabled.
	 */
	public static void addLanguageMenu(Vector menuItems, int helpPageLoading)
	{

		int currentLocale = helpPageLoading == 0 ? 0 : 1;
		// 012's menus are flat: the two entries join the menu itself
		ActionCommand mc;
		menuItems.addElement(mc = ActionCommand.create(StringTable.strings[248], (short)35, 2));
		mc.enabled = helpPageLoading == 0;
		menuItems.addElement(mc = ActionCommand.create(StringTable.strings[247], (short)34, 2));
		mc.enabled = helpPageLoading == 1;
	}

	/**
	 * Builds the help query from the language code, "41_" plus the URL-encoded application
	 * version, and the context number only when Page.helpContext does not return -1. It then opens
	 * the result with openUrl.
	 */
	public static void openHelpPage()
	{
		StringBuffer sb = new StringBuffer();
		int con = Page.helpContext(Lightpilot.getViewType());
		sb.append("http://help.example/help.jsp");
		sb.append("?lang=");
		sb.append(Settings.languageCode);
		sb.append("&version=");
		sb.append(41);
		sb.append("_");
		sb.append(MapUtil.encodeForUrl(Lightpilot.appVersion));
		if(con != -1)
		{
			sb.append("&con=");
			sb.append(con);
		}
		openUrl(sb.toString());
	}
	/***
	 * @param c - the Arabic character in unicode presentation form to be converted.
	 * @return - the "raw" arabic unicode character.
	 */
	public static char toArabicPresentation(char c) {
		// Only isolated presentation forms are listed; initial, medial and final forms, like any
		// other character, come back unchanged.
		switch(c) {
		case '\uFE81': return '\u0622'; // ALEF WITH MADDA ABOVE ISOLATED FORM
		case '\uFE8D': return '\u0627'; // ALEF ISOLATED FORM
		case '\uFE8F': return '\u0628'; // BEH ISOLATED FORM
		case '\uFE93': return '\u0629'; // TEH MARBUTA ISOLATED FORM
		case '\uFE95': return '\u062A'; // TEH ISOLATED FORM
		case '\uFE99': return '\u062B'; // THEH ISOLATED FORM
		case '\uFE9D': return '\u062C'; // JEEM ISOLATED FORM
		case '\uFEA1': return '\u062D'; // HAH ISOLATED FORM
		case '\uFEA5': return '\u062E'; // KHAH ISOLATED FORM
		case '\uFEA9': return '\u062F'; // DAL ISOLATED FORM
		case '\uFEAB': return '\u0630'; // THAL ISOLATED FORM
		case '\uFEAD': return '\u0631'; // REH ISOLATED FORM
		case '\uFEAF': return '\u0632'; // ZAIN ISOLATED FORM
		case '\uFEB1': return '\u0633'; // SEEN ISOLATED FORM
		case '\uFEB5': return '\u0634'; // SHEEN ISOLATED FORM
		case '\uFEB9': return '\u0635'; // SAD ISOLATED FORM
		case '\uFEBD': return '\u0636'; // DAD ISOLATED FORM
		case '\uFEC1': return '\u0637'; // TAH ISOLATED FORM
		case '\uFEC5': return '\u0638'; // ZAH ISOLATED FORM
		case '\uFEC9': return '\u0639'; // AIN ISOLATED FORM
		case '\uFECD': return '\u063A'; // GHAIN ISOLATED FORM
		case '\uFED1': return '\u0641'; // FEH ISOLATED FORM
		case '\uFED5': return '\u0642'; // QAF ISOLATED FORM
		case '\uFED9': return '\u0643'; // KAF ISOLATED FORM
		case '\uFEDD': return '\u0644'; // LAM ISOLATED FORM
		case '\uFEE1': return '\u0645'; // MEEM ISOLATED FORM
		case '\uFEE5': return '\u0646'; // NOON ISOLATED FORM
		case '\uFEE9': return '\u0647'; // HEH ISOLATED FORM
		case '\uFEED': return '\u0648'; // WAW ISOLATED FORM
		case '\uFEEF': return '\u0649'; // ALEF MAKSURA ISOLATED FORM
		case '\uFEF1': return '\u064A'; // YEH ISOLATED FORM
		default: return c;
		}
	}

	/**
	 * Covers the Arabic block (U+0600–U+06FF) and Arabic Supplement (U+0750–U+077F); presentation
	 * forms are outside both ranges.
	 */
	public static boolean isArabic(char c) {
		return (c >= (char)0x0600 && c <= (char)0x6FF)
				|| (c >= (char)0x0750 && c <= (char)0x077F);
	}

	/**
	 * count is a width in pixels, not a number of copies: copies are placed every image width
	 * while the offset is below count. For example, width 10 and count 25 draw copies at 0, 10 and
	 * 20.
	 */
	public static void drawRepeatedImage(Graphics g, String image, int x, int y, int count, int anchor)
	{
		Image i = getCachedImage(image);
		int w = i.getWidth();
		for(int xx = 0; xx < count; xx += w)
		{
			g.drawImage(i, x +xx, y, anchor);
		}
	}

}
