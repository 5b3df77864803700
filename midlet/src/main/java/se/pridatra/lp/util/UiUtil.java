/*
 * Static helpers shared by the screens: a path-keyed image cache, rounded-box, gradient and marker
 * drawing on MIDP Graphics, bitmap-font text drawing, unit-aware text formatting, table- and
 * series-based math, and calls out to SMS, dialling and URL opening. Many drawing helpers get
 * their images through loadCachedImage, which loads a resource once under the cache lock and
 * stamps each hit, so evictStaleImages can later drop entries that have not been used for a few
 * seconds. Text is drawn by cutting glyphs from a per-font PNG strip, using the offset table and
 * glyph set for the same font index, and measureText repeats drawText's spacing rules so that
 * centred text lines up. Formatting reads unit and clock choices from Settings and localized text
 * from StringTable on each call, so results follow any change made between calls. Angles go
 * through a 360-entry cosine table indexed by whole degrees, while atan, ln and exp use argument
 * reduction followed by a series.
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
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.Page;

/**
 * Every member is static; the class is abstract and declares no constructor.
 */
public abstract class UiUtil
{
	/**
	 * Cosine of each whole degree from 0 to 359, indexed by the degree, to five decimals.
	 * cosDegrees, sinDegrees, lookupCosAbs and drawSineShade read it directly, so any index must
	 * already lie in 0..359.
	 */
	static final float[] cosTable = { 1.00000f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f, 0.99452f, 0.99255f, 0.99027f, 0.98769f,
			0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.97030f, 0.96593f, 0.96126f, 0.95630f, 0.95106f, 0.94552f,
			0.93969f, 0.93358f, 0.92718f, 0.92050f, 0.91355f, 0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f,
			0.86603f, 0.85717f, 0.84805f, 0.83867f, 0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f,
			0.76604f, 0.75471f, 0.74314f, 0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.68200f, 0.66913f, 0.65606f,
			0.64279f, 0.62932f, 0.61566f, 0.60182f, 0.58779f, 0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f,
			0.50000f, 0.48481f, 0.46947f, 0.45399f, 0.43837f, 0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f,
			0.34202f, 0.32557f, 0.30902f, 0.29237f, 0.27564f, 0.25882f, 0.24192f, 0.22495f, 0.20791f, 0.19081f,
			0.17365f, 0.15643f, 0.13917f, 0.12187f, 0.10453f, 0.08716f, 0.06976f, 0.05234f, 0.03490f, 0.01745f,
			0.00000f, -0.01745f, -0.03490f, -0.05234f, -0.06976f, -0.08716f, -0.10453f, -0.12187f, -0.13917f, -0.15643f,
			-0.17365f, -0.19081f, -0.20791f, -0.22495f, -0.24192f, -0.25882f, -0.27564f, -0.29237f, -0.30902f, -0.32557f,
			-0.34202f, -0.35837f, -0.37461f, -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, -0.48481f,
			-0.50000f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f, -0.58779f, -0.60182f, -0.61566f, -0.62932f,
			-0.64279f, -0.65606f, -0.66913f, -0.68200f, -0.69466f, -0.70711f, -0.71934f, -0.73135f, -0.74314f, -0.75471f,
			-0.76604f, -0.77715f, -0.78801f, -0.79864f, -0.80902f, -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f,
			-0.86603f, -0.87462f, -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.92050f, -0.92718f, -0.93358f,
			-0.93969f, -0.94552f, -0.95106f, -0.95630f, -0.96126f, -0.96593f, -0.97030f, -0.97437f, -0.97815f, -0.98163f,
			-0.98481f, -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f, -0.99756f, -0.99863f, -0.99939f, -0.99985f,
			-1.00000f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, -0.99255f, -0.99027f, -0.98769f,
			-0.98481f, -0.98163f, -0.97815f, -0.97437f, -0.97030f, -0.96593f, -0.96126f, -0.95630f, -0.95106f, -0.94552f,
			-0.93969f, -0.93358f, -0.92718f, -0.92050f, -0.91355f, -0.90631f, -0.89879f, -0.89101f, -0.88295f, -0.87462f,
			-0.86603f, -0.85717f, -0.84805f, -0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f, -0.78801f, -0.77715f,
			-0.76604f, -0.75471f, -0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.68200f, -0.66913f, -0.65606f,
			-0.64279f, -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f, -0.54464f, -0.52992f, -0.51504f,
			-0.50000f, -0.48481f, -0.46947f, -0.45399f, -0.43837f, -0.42262f, -0.40674f, -0.39073f, -0.37461f, -0.35837f,
			-0.34202f, -0.32557f, -0.30902f, -0.29237f, -0.27564f, -0.25882f, -0.24192f, -0.22495f, -0.20791f, -0.19081f,
			-0.17365f, -0.15643f, -0.13917f, -0.12187f, -0.10453f, -0.08716f, -0.06976f, -0.05234f, -0.03490f, -0.01745f,
			-0.00000f, 0.01745f, 0.03490f, 0.05234f, 0.06976f, 0.08716f, 0.10453f, 0.12187f, 0.13917f, 0.15643f,
			0.17365f, 0.19081f, 0.20791f, 0.22495f, 0.24192f, 0.25882f, 0.27564f, 0.29237f, 0.30902f, 0.32557f,
			0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f, 0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f,
			0.50000f, 0.51504f, 0.52992f, 0.54464f, 0.55919f, 0.57358f, 0.58779f, 0.60182f, 0.61566f, 0.62932f,
			0.64279f, 0.65606f, 0.66913f, 0.68200f, 0.69466f, 0.70711f, 0.71934f, 0.73135f, 0.74314f, 0.75471f,
			0.76604f, 0.77715f, 0.78801f, 0.79864f, 0.80902f, 0.81915f, 0.82904f, 0.83867f, 0.84805f, 0.85717f,
			0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f, 0.91355f, 0.92050f, 0.92718f, 0.93358f,
			0.93969f, 0.94552f, 0.95106f, 0.95630f, 0.96126f, 0.96593f, 0.97030f, 0.97437f, 0.97815f, 0.98163f,
			0.98481f, 0.98769f, 0.99027f, 0.99255f, 0.99452f, 0.99619f, 0.99756f, 0.99863f, 0.99939f, 0.99985f,
	};

	/**
	 * Milliseconds added to the device clock by formatCurrentTime, read through getTimeOffset.
	 */
	private static long timeOffset = 0;

	private static boolean initialized = false;

	private static long lastStatusTime = 0;

	/**
	 * Glyph strip for each font index 0..4, in the same order as getGlyphOffsets and getGlyphSet.
	 * getFontHeight always reads from this array.
	 */
	private static final String[] textImagePaths =
	{ "/largeTextImage.png", "/smallTextImage.png", "/tinyTextImage.png", "/largeSpeedTextImage.png",
			"/smallSpeedTextImage.png" };

	/**
	 * Night-mode strips for the same font indexes; the two speed fonts use the same files as in
	 * day mode. measureText takes its height from the day strip while drawText uses the strip for
	 * the current mode, so each night strip needs the same height as its day strip for centring to
	 * match.
	 */
	private static final String[] textImageNightPaths =
	{ "/largeTextImage_n.png", "/smallTextImage_n.png", "/tinyTextImage_n.png", "/largeSpeedTextImage.png",
			"/smallSpeedTextImage.png" };

	/**
	 * Maps a resource path, or "F#<colour>#<path>" for a tinted copy, to a CachedImage. Hashtable
	 * calls are synchronized one by one; the synchronized blocks below are what make
	 * check-then-load a single step.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * Scratch slot that holds a freshly loaded image between the load and its use, and is cleared
	 * straight afterwards.
	 */
	private static Image currentImage = null;

	/**
	 * Width of the guidance box, worked out on the first drawGuidanceIcon call and kept from then
	 * on, so later changes to the font or the icon strip do not resize the box.
	 */
	private static int cachedIconWidth = 0;

	/**
	 * X start of each glyph in the tiny strip, in getGlyphSet order, plus one end entry, so glyph
	 * k spans offsets[k] to offsets[k+1]: 25 entries for the 24 glyphs.
	 */
	private static final int[] tinyGlyphOffsets =
	{ 0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 79, 81, 88, 98, 104, 106, 113, 119, 125, 131, 137, 141, 144, 150, };

	/**
	 * Same layout for the small strip: '0' spans 0..11, so it is 11 px wide, and '1' spans 11..18,
	 * 7 px.
	 */
	private static final int[] smallGlyphOffsets =
	{ 0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 120, 130, 137, 139, 146, 153, 159, 166, 173, 177, 181, 188, };

	private static final int[] largeGlyphOffsets =
	{ 0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 123, 138, 148, 151, 163, 173, 182, 192, 202, 208, 214,
			224, };

	/**
	 * Offsets for the speed fonts have 13 entries because their glyph set holds only the 12
	 * characters "0123456789.-".
	 */
	private static final int[] smallSpeedGlyphOffsets =
	{ 0, 6, 9, 15, 21, 28, 34, 40, 46, 52, 58, 59, 63 };

	private static final int[] largeSpeedGlyphOffsets =
	{ 0, 22, 34, 56, 78, 101, 123, 146, 168, 190, 212, 216, 229, };

	/**
	 * The standard base64 alphabet: the static block puts A-Z at 0-25, a-z at 26-51, 0-9 at 52-61,
	 * '+' at 62 and '/' at 63.
	 */
	private static char[] base64Alphabet = new char[64];
	static
	{
		int counter = 0;
		for (char c = 'A'; c <= 'Z'; c++)
		{
			base64Alphabet[counter++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++)
		{
			base64Alphabet[counter++] = c;
		}
		for (char c = '0'; c <= '9'; c++)
		{
			base64Alphabet[counter++] = c;
		}
		base64Alphabet[counter++] = '+';
		base64Alphabet[counter++] = '/';
	}

	/**
	 * A cached image with its last-use time. The time is set when the entry is created and again
	 * by touch() on every cache hit, and evictStaleImages compares it with the clock.
	 */
	private static class CachedImage
	{
		Image image = null;
		long time = 0;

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
	 * Maps a numeric code to localized message text; any code not listed gets entry 343. Codes 20
	 * and 21 share a text, and codes 61, 68 and 1001 join several entries with blank lines between
	 * them.
	 */
	public static String getMessageText(final int eCode)
	{
		String msg;
		String s;

		switch (eCode)
		{
			case 11:
				msg = StringTable.strings[330];
				break;
			case 12:
				msg = StringTable.strings[331];
				break;
			case 13:
				msg = StringTable.strings[332];
				break;
			case 14:
				msg = StringTable.strings[328];
				break;
			case 15:
				msg = StringTable.strings[329];
				break;
			case 20:
				msg = StringTable.strings[333];
				break;
			case 21:
				msg = StringTable.strings[333];
				break;
			case 22:
				msg = StringTable.strings[334];
				break;
			case 30:
				msg = StringTable.strings[361];
				break;
			case 40:
				msg = StringTable.strings[365];
				break;
			case 60:
				msg = StringTable.strings[350];
				break;
			case 61:
				s = StringTable.strings[351];
				// Entry 352 has its %1 replaced by entry 180 before it is added as a second
				// paragraph.
				s += "\n\n" + formatMessage1(352, StringTable.strings[180]);
				msg = s;
				break;
			case 62:
				msg = StringTable.strings[357];
				break;
			case 63:
				msg = StringTable.strings[356];
				break;
			case 68:
				s = formatMessage1(355, "+15555550100");
				s += "\n\n" + StringTable.strings[353];
				msg = s;
				break;
			case 69:
				msg = StringTable.strings[358];
				break;
			case 71:
				msg = StringTable.strings[359];
				break;
			case 72:
				msg = StringTable.strings[360];
				break;
			case 1000:
			case 1001:
			{
				if (eCode == 1000)
				{
					s = StringTable.strings[348];
				}
				else
				{
					String s1 = StringTable.strings[443];
					String s2 = StringTable.strings[346];
					// The middle paragraph is added only when its table entry exists, so a null
					// entry leaves two paragraphs instead of three.
					if (s2 != null)
					{
						s1 += "\n\n" + s2;
					}
					s = s1 + "\n\n" + StringTable.strings[347];
				}
				msg = s;
				break;
			}
			case 1002:
				msg = StringTable.strings[349];
				break;
			case 2000:
				// Collecting garbage first lets the logged free-memory figure, in kilobytes,
				// include whatever could be reclaimed.
				java.lang.System.gc();
				long free = java.lang.Runtime.getRuntime().freeMemory() / 1024;
				Lightpilot.log(("Util out of mem: " + free));
				msg = StringTable.strings[379];
				break;

			default:
				msg = StringTable.strings[343];
				break;
		}
		return msg;
	}

	/**
	 * Returns the image at path drawn over a solid colour, cached under a key that includes the
	 * colour, so one path can have several tinted copies. The plain image is also cached under its
	 * path by the loadCachedImage call inside.
	 */
	public static Image getTintedImage(final String path, int argb)
	{

		// For argb 255 and path "/a.png" the key is "F#255#/a.png"; the "F#" prefix keeps it apart
		// from plain path keys, and removeCachedImage does not reach it.
		String key = "F#" + argb + "#" + path;
		CachedImage cImg = (CachedImage) imageCache.get(key);
		Image img = null;
		// A first unlocked lookup serves hits cheaply; on a miss the lookup is repeated under the
		// lock so that two threads cannot both build and store a copy.
		if (cImg == null)
		{
			synchronized (imageCache)
			{
				cImg = (CachedImage) imageCache.get(key);
				if (cImg == null)
				{
					// If the source fails to load, loadCachedImage returns null and the getWidth
					// call below throws NullPointerException.
					currentImage = loadCachedImage(path);

					int w = currentImage.getWidth();
					int h = currentImage.getHeight();

					// Mirrored copy of the image drawn over a solid background
					img = Image.createImage(w, h);
					Graphics g = img.getGraphics();
					// MIDP setColor ignores the top byte, so any alpha in argb has no effect;
					// transparent pixels of the source show this fill.
					g.setColor(argb);
					g.fillRect(0, 0, w, h);

					g.drawRegion(currentImage, 0, 0, w, h,
							Sprite.TRANS_MIRROR, 0, 0, 0);

					currentImage = null;
					imageCache.put(key, new CachedImage(img));
				}
				else
				{
					img = cImg.image;
				}
			}
		}
		else
		{
			cImg.touch();
			img = cImg.image;
		}

		return img;
	}

	/**
	 * Loads an image without reading or filling the cache, so each call decodes the resource
	 * again. Any Throwable, including running out of memory, is logged and gives null.
	 */
	public static Image loadImageUncached(final String path)
	{
		Image image = null;

		try
		{
			// Image decoding is serialized with the rest of the program on Lightpilot.syncLock.
			synchronized (Lightpilot.syncLock)
			{
				currentImage = Image.createImage(path);
			}
			image = currentImage;
			currentImage = null;
		}
		catch (Throwable t)
		{
			Lightpilot.logError("getImageWithoutCache " + path, t);
		}

		return image;
	}

	/**
	 * Returns the cached image for path, loading and storing it on a miss. A failed load is
	 * logged, returns null and stores nothing, so the next call tries again. Hits refresh the
	 * entry's time so it survives eviction.
	 */
	public static Image loadCachedImage(final String path)
	{
		CachedImage cImg = (CachedImage) imageCache.get(path);
		Image img = null;
		if (cImg == null)
		{
			// Same double lookup as getTintedImage: the second get under the lock sees an entry
			// another thread stored while this one was waiting.
			synchronized (imageCache)
			{
				cImg = (CachedImage) imageCache.get(path);
				if (cImg == null)
				{
					try
					{
						synchronized (Lightpilot.syncLock)
						{
							currentImage = Image.createImage(path);
						}
						img = currentImage;
						currentImage = null;
						imageCache.put(path, new CachedImage(img));
					}
					catch (Throwable t)
					{
						Lightpilot.logError("getImage " + path, t);
					}
				}
				else
				{
					img = cImg.image;
				}
			}
		}
		else
		{
			cImg.touch();
			img = cImg.image;
		}

		return img;
	}

	/**
	 * Drops every cache entry whose last use is more than 7 seconds old; for example an entry
	 * touched at 10,000 ms is removed by a call at 18,000 ms, whose cutoff is 11,000. A dropped
	 * path is loaded from resources again on its next use.
	 */
	public static void evictStaleImages()
	{
		synchronized (imageCache)
		{
			Enumeration keys = imageCache.keys();
			Object key;
			CachedImage cImg;
			long minutesAgo = System.currentTimeMillis() - 7 * 1000;
			while (keys.hasMoreElements())
			{
				key = keys.nextElement();
				cImg = (CachedImage) imageCache.get(key);
				if (cImg.time < minutesAgo)
				{
					cImg.image = null;
					imageCache.remove(key);

				}
			}
		}
	}

	/**
	 * Removes only the plain entry for path; tinted copies stay. Hashtable.remove is synchronized
	 * by itself.
	 */
	public static void removeCachedImage(final String path)
	{
		imageCache.remove(path);
	}

	/**
	 * Draws the guidance box with icon and speed text ending at the given right and bottom edges.
	 * Returns the top coordinate of the box.
	 */
	public static int drawGuidanceIcon(final Graphics g, final int speed, final int right, final int bottom)
	{
		// The icon strip holds four equal frames side by side; frame 2 is drawn below.
		final String arrowPath = Colors.nightMode ? ("/guidanceIcons_n.png") : "/guidanceIcons.png";
		final Image iconImg = loadCachedImage(arrowPath);

		final int iconH = iconImg.getHeight();
		final int border = 1;
		final int iconNrs = 4;
		final int iconW = iconImg.getWidth() / iconNrs;
		int pad = 4;

		// The width is the wider of the text "188" in the small font and one icon frame, plus the
		// border and padding on both sides.
		if (cachedIconWidth == 0)
		{
			cachedIconWidth = Math.max(measureText("188", 1), iconW) + border
					+ pad * 2;
		}

		final String speedText = formatSpeed(speed, false, false);

		final int txtH = getFontHeight(1);
		// The icon cell is at least 22 px tall, so a shorter icon is centred vertically in it.
		final int celH = Math.max(iconH, 22);
		final int corW = cachedIconWidth;
		// Box height is icon cell, text height, three paddings (above icon, between, below text)
		// and top and bottom border; with iconH 20 and txtH 12 that is 22 + 12 + 12 + 2 = 48, so
		// bottom 200 gives top 152.
		final int cornerHeight = celH + txtH + pad * 3 + border * 2;

		final int top = bottom - cornerHeight;
		final int left = right - corW;
		// Centre of the area right of the border; for corW 40 and border 1 it is left + 21.
		final int centerX = left + (corW + border + 1) / 2;

		String cornerArrowPath = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";

		final Image cornerArrowImg = loadCachedImage(cornerArrowPath);
		// The corner image stacks two quadrants vertically: top-left at (0,0) and bottom-left at
		// (0, cornerSize). Only the left corners are drawn, so the box is rounded on the left and
		// square at the right edge.
		final int cornerSize = cornerArrowImg.getHeight() / 2;
		drawRegionBlit(g, cornerArrowImg, 0, 0, cornerSize, cornerSize, left, top, 0);
		drawRegionBlit(g, cornerArrowImg, 0, cornerSize, cornerSize, cornerSize, left, top + cornerHeight
				- cornerSize, 0);

		g.setColor(Colors.palette[135]);
		// Two overlapping fills: a narrow column between the left corners and the main body right
		// of them, leaving the corner pixels to the image.
		g.fillRect(left + border, top + cornerSize, cornerSize, cornerHeight - cornerSize * 2);
		g.fillRect(left + cornerSize, top + border, corW - cornerSize, cornerHeight - border * 2);

		g.setColor(Colors.palette[133]);
		// Border lines run along the top, bottom and left; the right side has none.
		for (int i = 0; i < border; i++)
		{
			g.drawLine(left + cornerSize, top + i, left + corW, top + i);
			g.drawLine(left + cornerSize, top + cornerHeight - 1 - i, left + corW, top + cornerHeight - 1
					- i);
			g.drawLine(left + i, top + cornerSize, left + i, top + cornerHeight - cornerSize);
		}
		drawFrameRegion(g, iconImg, 2, iconW, 0, centerX - iconW / 2, top + border + pad + ((celH - iconH) / 2), 0);
		// drawText places y at the top of the glyphs, so the text sits one padding above the
		// bottom border.
		drawText(g, speedText, centerX, (top + cornerHeight - border - txtH - pad), 1, true);

		return top;
	}

	/**
	 * Like drawCornerBox, but only the right-hand corners are drawn, taken from the right half of
	 * the corner image, so the left side is square and open, with borders on the top, bottom and
	 * right only. splitY is measured from y and is ignored when both fill colours are equal.
	 */
	public static void drawFramedPanel(final Graphics g, final int x, final int y, final int w, final int h,
			final int splitY, final int border, final int borderColor, final int topColor, final int bottomColor,
			final String cornerPath)
	{
		final Image cornerImg = loadCachedImage(cornerPath);
		final int corner = cornerImg.getHeight() / 2;

		drawRegionBlit(g, cornerImg, corner, 0, corner, corner, x + w - corner, y, 0);
		drawRegionBlit(g, cornerImg, corner, corner, corner, corner, x + w - corner, y + h - corner, 0);

		g.setColor(Colors.palette[topColor]);

		if (topColor == bottomColor)
		{
			g.fillRect(x, y + corner, w - border, h - corner * 2);
			g.fillRect(x, y + border, w - corner, corner - border);
			g.fillRect(x, y + h - corner, w - corner, corner - border);
		}
		else
		{
			// Top colour fills from below the top corner down to y + splitY; the bottom colour
			// continues from there to the bottom corner.
			g.fillRect(x, y + corner, w - border, splitY - corner);
			g.fillRect(x, y + border, w - corner, corner - border);
			g.setColor(Colors.palette[bottomColor]);
			g.fillRect(x, y + splitY, w - border, h - splitY - corner);
			g.fillRect(x, y + h - corner, w - corner, corner - border);
		}

		g.setColor(Colors.palette[borderColor]);
		for (int i = 0; i < border; i++)
		{
			g.drawLine(x, y + i, x + w - corner, y + i);
			g.drawLine(x, y + h - 1 - i, x + w - corner, y + h - 1 - i);
			g.drawLine(x + w - 1 - i, y + corner, x + w - 1 - i, y + h - corner);
		}
	}

	public static int pad(int value)
	{
		return value;
	}

	/**
	 * Splits the panel at one third when the middle palette entry is not -1: top colour to middle
	 * over the first third, then middle to bottom. For pnlH 30 the bands cover rows 0..9 and
	 * 10..29. A middle entry of -1 gives one band from top to bottom.
	 */
	public static void drawGradientPanel(final Graphics g, int pnlX, int pnlY, int pnlW,
			int pnlH, int topColor, int midColor, int bottomColor)
	{

		final int g2 = pnlH / 3;
		if (Colors.palette[midColor] != -1)
		{
			drawGradientBand(g, pnlX, pnlY, pnlW, g2, topColor, midColor);
			drawGradientBand(g, pnlX, pnlY + g2, pnlW, pnlH - g2, midColor,
					bottomColor);
		}
		else
		{
			drawGradientBand(g, pnlX, pnlY, pnlW, pnlH, topColor, bottomColor);
		}
	}

	/**
	 * Resolves the two palette keys to colours and passes them on.
	 */
	public static void drawGradientBand(final Graphics g, int x, final int y, final int w,
			final int h, int argbKey, int argbKey2)
	{
		fillVerticalGradient(g, x, y, w, h, Colors.palette[argbKey],
				Colors.palette[argbKey2]);
	}

	/**
	 * clipMinY is used as the left x and clipMinX as the top y. Row i gets the start colour plus
	 * i/(h-1) of the difference per channel, so the first row is the start colour and the last the
	 * end colour.
	 */
	public static void fillVerticalGradient(final Graphics g, final int clipMinY, final int clipMinX,
			final int pnlW, final int pnlH, final int startColor, final int endColor)
	{

		// Lines run from x to x + w inclusive, so the band is w + 1 pixels wide.
		final int cornerArrowHeight = clipMinY + pnlW;
		// Clamping to 1 keeps a one-row band from dividing by zero.
		final int handleH = Math.max(pnlH - 1, 1);

		final int sR = startColor >> 16 & 0xFF;
		final int sG = startColor >> 8 & 0xFF;
		final int sB = startColor & 0xFF;

		final int dR = (endColor >> 16 & 0xFF) - sR;
		final int dG = (endColor >> 8 & 0xFF) - sG;
		final int dB = (endColor & 0xFF) - sB;

		for (int i = 0; i < pnlH; ++i)
		{
			// The shifts bind more weakly than + and /, so each channel is interpolated before it
			// is moved into place. With a red of 0 to 200 over h = 5, rows get red 0, 50, 100,
			// 150, 200.
			g.setColor(sR + i * dR / handleH << 16 | sG + i * dG / handleH << 8 | sB + i * dB / handleH);
			g.drawLine(clipMinY, clipMinX + i, cornerArrowHeight, clipMinX + i);
		}
	}

	/**
	 * Fills a w by h area with nested L shapes: step i draws a row from (x+i, y+i) to the right
	 * edge and a column from there to the bottom edge, blending from the first palette entry to
	 * the second. The rest is then filled with the second colour. The step count must be at least
	 * 2, since it minus one is the divisor.
	 */
	public static void drawShadedDisc(final Graphics g, final int clipMinY, final int clipMinX, final int dim2W, final int dim2H,
			final int cornerArrowArrowWidth, final int startColor, final int arg5)
	{
		// Despite their names, both values are full packed colours from the palette, split into
		// channels below.
		final int startR = Colors.palette[startColor];
		final int startG = Colors.palette[arg5];

		final int maxXCoord = clipMinY + dim2W - 1;
		final int maxYCoord = clipMinX + dim2H - 1;
		final int maxDistance = cornerArrowArrowWidth - 1;

		final int sR = (startR >> 16) & 0xFF;
		final int sG = (startR >> 8) & 0xFF;
		final int sB = (startR) & 0xFF;

		final int dR = ((startG >> 16) & 0xFF) - sR;
		final int dG = ((startG >> 8) & 0xFF) - sG;
		final int dB = ((startG) & 0xFF) - sB;

		for (int i = 0; i < cornerArrowArrowWidth; i++)
		{
			g.setColor(((sR + (dR * i / maxDistance)) << 16)
					| ((sG + (dG * i / maxDistance)) << 8)
					| (sB + (dB * i / maxDistance)));

			g.drawLine(clipMinY + i, clipMinX + i, maxXCoord, clipMinX + i);
			g.drawLine(clipMinY + i, clipMinX + i, clipMinY + i, maxYCoord);
		}

		g.setColor(startG);
		g.fillRect(clipMinY + cornerArrowArrowWidth, clipMinX + cornerArrowArrowWidth, dim2W - cornerArrowArrowWidth, dim2H - cornerArrowArrowWidth);
	}

	/**
	 * Draws vertical lines mirrored about a centre column, coloured by the cosine of the distance
	 * from the centre: the centre gets arg5 and the outer columns get startColor. Both colours are
	 * packed RGB, not palette keys. The width must be at least 3, or maxXDistance becomes 0 and
	 * the division fails.
	 */
	public static void drawSineShade(final Graphics g, final int clipMinY, final int clipMinX, final int dim2W,
			final int dim2H, final int startColor, final int arg5)
	{
		final int maxYCoord = clipMinX + dim2H;
		final int step = dim2W + 1;
		final int i1 = step / 2;
		final int maxXDistance = i1 - 1;
		// For w = 9: step 10, half-width 5, maxXDistance 4 and centre x + 4, so columns x+4±i
		// cover x..x+8.
		final int startXCoord = clipMinY + i1 - 1;

		final int sR = (startColor >> 16) & 0xFF;
		final int sG = (startColor >> 8) & 0xFF;
		final int sB = (startColor) & 0xFF;

		final int dR = ((arg5 >> 16) & 0xFF) - sR;
		final int dG = ((arg5 >> 8) & 0xFF) - sG;
		final int dB = (arg5 & 0xFF) - sB;

		int ampl1000;
		float yOfx;
		int count = 90;

		for (int i = 0; i < i1; i++)
		{
			// Table index runs from 0 at the centre to 90 at the edge; for w = 9 the steps 0..4
			// read degrees 0, 22, 45, 67 and 90, whose cosines are 1, 0.927, 0.707, 0.391 and 0.
			yOfx = cosTable[(count * i) / maxXDistance];
			ampl1000 = (int) (1000 * yOfx);
			g.setColor(((sR + (dR * ampl1000 / 1000)) << 16)
					| ((sG + (dG * ampl1000 / 1000)) << 8)
					| (sB + (dB * ampl1000 / 1000)));
			g.drawLine(startXCoord + i, clipMinX, startXCoord + i, maxYCoord);
			// Column 0 is the centre itself, drawn only once.
			if (i > 0)
			{
				g.drawLine(startXCoord - i, clipMinX, startXCoord - i, maxYCoord);
			}
		}

	}

	/**
	 * Draws a box w+1 by h+1 pixels with a one-pixel border whose four corner pixels are left out,
	 * giving a rounded look. The fill is inset by one pixel and the inner corner dots are drawn in
	 * the border colour.
	 */
	public static void drawBevel(final Graphics g, final int x, final int y, final int w,
			final int h, final int borderColor, final int fillColor, final int shadowColor)
	{
		g.setColor(Colors.palette[fillColor]);

		g.fillRect(x + 1, y + 1, w - 1, h - 1);

		g.setColor(Colors.palette[borderColor]);

		g.drawLine(x, y + 1, x, y + h - 1);
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x + w, y + 1, x + w, y + h - 1);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);

		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);

		// Shadow is skipped when its key is -1 or its palette entry is -1; otherwise a one-pixel
		// line goes right and below, and the border's bottom-right pixel is filled in.
		if (shadowColor != -1)
		{
			if (Colors.palette[shadowColor] != -1)
			{
				g.setColor(Colors.palette[shadowColor]);

				g.drawLine(x + w + 1, y + 2, x + w + 1, y + h);
				g.drawLine(x + 2, y + h + 1, x + w, y + h + 1);
				g.drawLine(x + w, y + h, x + w, y + h);
			}
		}
	}

	/**
	 * Single-colour rounded box; with equal top and bottom colours drawCornerBox ignores the split
	 * passed here.
	 */
	public static void drawTintedBox(final Graphics g, final int x, final int y, final int w, final int h,
			final int border, final int borderColor, final int fillColor, final String cornerPath)
	{
		drawCornerBox(g, x, y, w, h, h / 2, border, borderColor, fillColor, fillColor, cornerPath);
	}

	/**
	 * Draws a rounded box whose corners come from an image of four corner quadrants, the image
	 * being twice the corner size on each side. Fills and borders cover only the straight parts,
	 * so the corner image gives the rounding. splitY is measured from y and separates the top and
	 * bottom colours.
	 */
	public static void drawCornerBox(final Graphics g, final int x, final int y, final int w, final int h,
			final int splitY, final int border, final int borderColor, final int topColor, final int bottomColor,
			final String cornerPath)
	{
		final Image cornerImg = loadCachedImage(cornerPath);

		final int corner = cornerImg.getHeight() / 2;
		final int corner2 = corner * 2;
		final int border2 = border * 2;

		// Quadrants: top-left at (0,0), top-right at (corner,0), bottom-left at (0,corner),
		// bottom-right at (corner,corner).
		drawRegionBlit(g, cornerImg, 0, 0, corner, corner, x, y, 0);
		drawRegionBlit(g, cornerImg, corner, 0, corner, corner, x + w - corner, y, 0);
		drawRegionBlit(g, cornerImg, 0, corner, corner, corner, x, y + h - corner, 0);
		drawRegionBlit(g, cornerImg, corner, corner, corner, corner, x + w - corner, y + h - corner, 0);

		g.setColor(Colors.palette[topColor]);

		if (topColor == bottomColor)
		{
			// Middle band spans the width minus both borders between the corner rows, and two
			// strips fill between the corners at top and bottom. For x 10, w 50, corner 4, border
			// 1 the band starts at x 11 and is 48 wide, and the strips start at x 14 and are 42
			// wide.
			g.fillRect(x + border, y + corner, w - border2, h - corner2);
			g.fillRect(x + corner, y + border, w - corner2, corner - border);
			g.fillRect(x + corner, y + h - corner, w - corner2, corner - border);
		}
		else
		{
			g.fillRect(x + border, y + corner, w - border2, splitY - corner);
			g.fillRect(x + corner, y + border, w - corner2, corner - border);

			g.setColor(Colors.palette[bottomColor]);
			g.fillRect(x + border, y + splitY, w - border2, h - splitY - corner);
			g.fillRect(x + corner, y + h - corner, w - corner2, corner - border);
		}

		g.setColor(Colors.palette[borderColor]);
		// Border lines are `border` pixels thick, drawn inward from each straight edge.
		for (int i = 0; i < border; i++)
		{
			g.drawLine(x + corner, y + i, x + w - corner, y + i);
			g.drawLine(x + corner, y + h - 1 - i, x + w - corner, y + h - 1 - i);
			g.drawLine(x + i, y + corner, x + i, y + h - corner);
			g.drawLine(x + w - 1 - i, y + corner, x + w - 1 - i, y + h - corner);
		}
	}

	/**
	 * Box with only the top corners rounded and no bottom border. The fill and the side borders
	 * reach y + h, one row below a box of height h.
	 */
	public static void drawTopBar(final Graphics g, final int x, final int y,
			final int w, final int h, final int borderColor, final int fillColor, final String imagePath)
	{
		final Image cornerImg = loadCachedImage(imagePath);
		final int corner = cornerImg.getHeight() / 2;
		final int corner2 = corner * 2;

		drawRegionBlit(g, cornerImg, 0, 0, corner, corner, x, y, 0);
		drawRegionBlit(g, cornerImg, corner, 0, corner, corner, x + w - corner, y, 0);

		g.setColor(Colors.palette[fillColor]);
		g.fillRect(x + 1, y + corner, w - 2, h - corner + 1);
		g.fillRect(x + corner, y + 1, w - corner2, corner - 1);

		g.setColor(Colors.palette[borderColor]);
		g.drawLine(x + corner, y, x + w - corner, y);
		g.drawLine(x, y + corner, x, y + h);
		g.drawLine(x + w - 1, y + corner, x + w - 1, y + h);
	}

	/**
	 * Draws the line four times shifted right and down by one pixel, giving a 2-px stroke that
	 * grows right and below the given points.
	 */
	public static final void drawThickLine(final Graphics g, final int x1, final int y1, final int x2, final int y2)
	{
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
		g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}

	/**
	 * Draws a vertical track as wide as ListScreen.lineHeight: a background slightly larger than
	 * the track, a thin centre line above and below a gap of 3 px around the marker, and the
	 * marker as a gradient block.
	 */
	public static final void drawMarkerLine(final Graphics g, final int top, final int height, final int x,
			final int offset, int markerH, final int bgColor, final int startColor, final int endColor,
			final int lineColor)
	{
		// The marker is drawn one pixel taller than markerH, and the offset is clamped so it ends
		// no lower than top + height. For top 100, height 200, markerH 19 and offset 190: height
		// 20, offset 180, marker at 280..300.
		markerH++;
		final int markerOffset = Math.min(offset, height - markerH);

		final int pt1 = ListScreen.lineHeight;

		final int markerTop = top + markerOffset;
		final int markerBottom = markerTop + markerH;
		final int lineX = x + (pt1 - 1) / 2;
		g.setColor(bgColor);
		g.fillRect(x - 1, top - 1, pt1 + 2, height + 2);

		g.setColor(Colors.palette[lineColor]);
		if (markerTop - 3 >= top)
		{
			g.drawLine(lineX, top, lineX, markerTop - 3);
		}
		// In that example 300 + 3 exceeds 300, so no line is drawn below the marker.
		if ((top + height) >= (markerBottom + 3))
		{
			g.drawLine(lineX, markerBottom + 3, lineX, top + height);
		}

		drawVerticalGradient(g, x, markerTop, pt1, markerH, startColor, endColor);
	}

	/**
	 * Colour changes from left to right, with each column drawn as a vertical line; clipMinY is
	 * the left x and clipMinX the top y. The first and last columns are shortened by one pixel at
	 * each end to round the block. The width must be at least 2, since it minus one is the
	 * divisor.
	 */
	private static void drawVerticalGradient(final Graphics g, final int clipMinY, final int clipMinX,
			final int mw, final int h, final int startColorKey, final int endColorKey)
	{
		final int startColor = Colors.palette[startColorKey];
		final int endColor = Colors.palette[endColorKey];
		final int maxYCoord = clipMinX + h;
		final int i1 = mw - 1;

		final int startR = (startColor >> 16) & 0xFF;
		final int startG = (startColor >> 8) & 0xFF;
		final int startB = (startColor) & 0xFF;

		final int endR = ((endColor >> 16) & 0xFF) - startR;
		final int endG = ((endColor >> 8) & 0xFF) - startG;
		final int endB = (endColor & 0xFF) - startB;

		for (int i = 0; i < mw; i++)
		{
			g.setColor(((startR + (endR * i / i1)) << 16)
					| ((startG + (endG * i / i1)) << 8)
					| (startB + (endB * i / i1)));
			if (i == 0 || i == mw - 1)
			{
				g.drawLine(clipMinY + i, clipMinX + 1, clipMinY + i, maxYCoord - 1);
			}
			else
			{
				g.drawLine(clipMinY + i, clipMinX, clipMinY + i, maxYCoord);
			}
		}
	}

	/**
	 * Picks one of eight compass-sector names. Cardinal sectors 67..112, 157..202 and 247..292
	 * include their ends, and the diagonal sectors between them exclude theirs. The last name
	 * covers 337..360, 0..22 and any value left above 360 or below 0.
	 */
	public static final String bearingName(int bearing)
	{
		if (bearing < 0)
		{
			// Adds 360 once, so -90 becomes 270 and falls in the 247..292 sector; inputs below
			// -360 stay negative.
			bearing = bearing + 360;
		}
		if (bearing > 22 && bearing < 67)
		{
			return StringTable.strings[319];
		}
		else if (bearing >= 67 && bearing <= 112)
		{
			return StringTable.strings[318];
		}
		else if (bearing > 112 && bearing < 157)
		{
			return StringTable.strings[320];
		}
		else if (bearing >= 157 && bearing <= 202)
		{
			return StringTable.strings[325];
		}
		else if (bearing > 202 && bearing < 247)
		{
			return StringTable.strings[323];
		}
		else if (bearing >= 247 && bearing <= 292)
		{
			return StringTable.strings[321];
		}
		else if (bearing > 292 && bearing < 337)
		{
			return StringTable.strings[322];
		}
		else
		{
			return StringTable.strings[324];
		}
	}

	/**
	 * Insertion sort by compareByKey with the given mode, in ascending order. Elements compared as
	 * equal keep their order, because an element moves back only while it compares strictly less.
	 * Every element must be a Sortable.
	 */
	public static void sortVector(final Vector v, final int modeD)
	{
		final int order = 0;
		Sortable target = null;
		int j;
		final int vSize = v.size();

		for (int i = 1; i < vSize; i++)
		{
			j = i;
			target = (Sortable) v.elementAt(i);
			while (j != 0 && (target.compareByKey(v.elementAt(j - 1), modeD)) < order)
			{
				v.setElementAt(v.elementAt(j - 1), j);
				j--;
			}
			v.setElementAt(target, j);
		}
	}

	/**
	 * Same insertion sort as sortVector on an array.
	 */
	public static void sortArray(final Sortable[] arr, final int modeD)
	{
		final int order = 0;
		Sortable target = null;
		int j;
		final int vSize = arr.length;

		for (int i = 1; i < vSize; i++)
		{
			j = i;
			target = arr[i];
			while (j != 0 && (target.compareByKey(arr[j - 1], modeD)) < order)
			{
				arr[j] = arr[j - 1];
				j--;
			}
			arr[j] = target;
		}
	}

	/**
	 * The selected button is drawn one pixel larger on every side with a 2-px border; both states
	 * split the fill at half height between two palette colours.
	 */
	public static final void drawButton(final Graphics g, final boolean select, final int clipMinY,
			final int clipMinX, final int dim2W, final int dim2H)
	{
		final String arrowPath = select ? "/selectedButtonCorner.png" : "/normalButtonCorner.png";
		if (select)
		{
			drawCornerBox(g, clipMinY - 1, clipMinX - 1, dim2W + 2, dim2H + 2, (dim2H + 2) / 2, 2, 30, 26, 27, arrowPath);
		}
		else
		{
			drawCornerBox(g, clipMinY, clipMinX, dim2W, dim2H, dim2H / 2, 1, 25, 21, 22, arrowPath);
		}
	}

	/**
	 * Draws an arrow with its centre at (dim2W, mw), radius wx and heading h in degrees, using sin
	 * for x and cos for y, both subtracted. Heading 0 points up and 90 points left. The arrow is
	 * two filled triangles sharing the tip and centre, in two shades, then outlined.
	 */
	public static final void drawCompassArrow(final Graphics g, final int dim2W, final int mw, final int wx, final int h)
	{
		final int direction = 143;
		// For h 0 and wx 10 the tip is (cx, cy-10) and the back points at h±143 are (cx+6, cy+7)
		// and (cx-6, cy+7) after truncation. h±143 must stay within what cosDegrees accepts.
		final int pointY = dim2W - (int) (sinDegrees(h) * wx);
		final int pointX = mw - (int) (cosDegrees(h) * wx);
		final int centerY = dim2W - (int) (sinDegrees(h - direction) * wx);
		final int centerX = mw - (int) (cosDegrees(h - direction) * wx);
		final int winCenterY = dim2W;
		final int winCenterX = mw;
		final int endY = dim2W - (int) (sinDegrees(h + direction) * wx);
		final int endX = mw - (int) (cosDegrees(h + direction) * wx);

		g.setColor(Colors.palette[123]);
		g.fillTriangle(pointY, pointX, centerY, centerX, winCenterY, winCenterX);
		g.setColor(Colors.palette[124]);
		g.fillTriangle(pointY, pointX, endY, endX, winCenterY, winCenterX);
		g.setColor(Colors.palette[120]);
		g.drawLine(pointY, pointX, centerY, centerX);
		g.drawLine(centerY, centerX, winCenterY, winCenterX);
		g.drawLine(winCenterY, winCenterX, endY, endX);
		g.drawLine(endY, endX, pointY, pointX);
	}

	/**
	 * Formats a distance in metres, coarser as it grows. Metric: 5432 gives "5.4 km", 730 gives
	 * "700 m", 350 gives "350 m" (rounded down to 50) and 25 gives "20 m". Exactly 1000 is not
	 * above 1000, so it gives "1000 m".
	 */
	public static final String formatDistance(final int dist)
	{
		if (Settings.useImperialUnits)
		{
			final int convConstMiles = 1609;
			// 1609 m per mile, rounded down; more than 10 whole miles prints no decimal.
			final int miles = dist / convConstMiles;
			if (miles > 10)
			{
				return Integer.toString(miles) + " mi";
			}
			else if (miles >= 1)
			{
				final int convConstMiles2 = 161;
				// 161 m per tenth of a mile: 3000 m gives 18 tenths, so "1.8 mi".
				final int tenthMiles = dist / convConstMiles2;

				final int ones = tenthMiles / 10;
				return Integer.toString(ones) + "." + (tenthMiles - ones * 10) + " mi";
			}
			else
			{
				// Metres times 1.094 gives yards, then the same 100, 50 and 10 rounding as the
				// metric branch.
				final int yards = (dist * 1094) / 1000;
				if (yards > 400)
				{
					return Integer.toString(yards / 100) + "00 yds";
				}
				else if (yards > 100)
				{
					return Integer.toString((yards / 50) * 50) + " yds";
				}
				else if (yards >= 10)
				{
					return Integer.toString(yards / 10) + "0 yds";
				}
				else
				{
					return "0 yds";
				}
			}
		}
		else
		{
			if (dist > 10000)
			{
				return Integer.toString(dist / 1000) + " km";
			}
			else if (dist > 1000)
			{
				final int km = dist / 1000;
				final int tenthK = (dist - km * 1000) / 100;
				return Integer.toString(km) + "." + tenthK + " km";
			}
			else if (dist > 400)
			{
				return Integer.toString(dist / 100) + "00 m";
			}
			else if (dist > 100)
			{
				return Integer.toString((dist / 50) * 50) + " m";
			}
			else if (dist >= 10)
			{
				return Integer.toString(dist / 10) + "0 m";
			}
			else
			{
				return "0 m";
			}
		}
	}

	/**
	 * Returns null when the report interval is 0 or less or Long.MAX_VALUE; otherwise minutes from
	 * 60,000 ms up and seconds below it, both rounded down, so 90,000 ms gives "1 min".
	 */
	public static String gpsIntervalText()
	{
		String reportInterval = null;

		if (Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0)
		{
			String s = "GPS position reported to server every: ";
			if (Settings.reportIntervalMs >= 60000)
			{
				reportInterval = s + "" + Settings.reportIntervalMs / 60000 + " min";
			}
			else
			{
				reportInterval = s + "" + Settings.reportIntervalMs / 1000 + " sec";
			}
		}
		return reportInterval;
	}

	/**
	 * Shorter variant of formatDistance that does not round to 100, 50 or 10: below a mile or a
	 * kilometre it prints the plain yards or metres.
	 */
	public static final String formatDistanceShort(final int dist, final boolean isNauticalMiles)
	{
		final StringBuffer sb = new StringBuffer(20);

		if (isNauticalMiles)
		{
			final int nauticalMile = 185;
			// Counts tenths of a nautical mile at 185 m each: 5000 m gives 27, so "2.7 nm". From
			// 1000 tenths up the decimal is dropped, so 200000 m gives "108 nm".
			final int unrounded = dist / nauticalMile;
			sb.append(unrounded / 10);
			if (unrounded < 1000)
			{
				sb.append(".");
				sb.append(unrounded % 10);
			}
			sb.append(" nm");
		}
		else if (Settings.useImperialUnits)
		{
			final int metersPerMile = 1609;
			final int miles = dist / metersPerMile;
			if (miles > 10)
			{
				sb.append(miles);
				sb.append(" mi");
			}
			else if (miles >= 1)
			{
				final int metersPerMileTenth = 161;
				final int tenthMiles = dist / metersPerMileTenth;
				final int ones = tenthMiles / 10;
				final int tenths = tenthMiles - ones * 10;

				sb.append(ones);
				sb.append(".");
				sb.append(tenths);
				sb.append(" mi");
			}
			else
			{
				final int yards = (dist * 1094) / 1000;
				sb.append(yards);
				sb.append(" yds");
			}
		}
		else
		{
			if (dist > 10000)
			{
				sb.append(dist / 1000);
				sb.append(" km");
			}
			else if (dist >= 1000)
			{
				final int km = dist / 1000;
				final int tenthK = (dist - km * 1000) / 100;
				sb.append(km);
				sb.append(".");
				sb.append(tenthK);
				sb.append(" km");
			}
			else
			{
				sb.append(dist);
				sb.append(" m");
			}
		}
		return sb.toString();
	}

	/**
	 * Speed comes in tenths of a unit, and -1 means unknown and gives "-", with the unit still
	 * added when asked. Without tenths the value is rounded to the nearest whole, so 523 gives
	 * "52"; with tenths, values below 100 print one decimal, so 87 gives "8.7".
	 */
	public static String formatSpeed(int currentSpeed, boolean withTenths, boolean withUnit)
	{
		String str;
		if (currentSpeed == -1)
		{
			str = "-";
		}
		else
		{
			if (Settings.useImperialUnits)
			{
				// Multiplying by 62/100 converts to miles per hour, rounding down: 523 becomes
				// 324, shown as "32".
				currentSpeed = (currentSpeed * 62) / 100;
			}
			if (currentSpeed < 100 && withTenths)
			{
				final int ones = (currentSpeed / 10);
				final int tenths = currentSpeed - ones * 10;
				str = ones + "." + tenths;
			}
			else
			{
				str = Integer.toString((currentSpeed + 5) / 10);
			}
		}
		if (withUnit)
		{
			str += Settings.useImperialUnits ? " mph" : " km/h";
		}
		return str;
	}

	/**
	 * Rounds a whole-unit speed to the nearest multiple of 5 after any mph conversion: 52 gives 50
	 * and 53 gives 55.
	 */
	public static String formatSpeedRounded(int speed, boolean abbrev)
	{
		String str;
		if (Settings.useImperialUnits)
		{
			speed = (speed * 62) / 100;
		}
		str = Integer.toString((speed + 2) / 5 * 5);
		if (abbrev)
		{
			str += Settings.useImperialUnits ? " mph" : " km/h";
		}
		return str;
	}

	/**
	 * Splits seconds into hours, minutes within the hour and seconds within the minute. The short
	 * form "M <unit>" is used only under an hour with options not 0 and newWording false.
	 * Otherwise "H:MM", with ":SS" added when options is 0 or the time is under a minute, unless
	 * options is 1.
	 */
	public static final String formatDuration(int secs, boolean newWording, int options)
	{
		final int minutes = secs / 60;
		final int hours = minutes / 60;
		final int seconds = secs - 60 * minutes;
		final int fraction = minutes - 60 * hours;
		final StringBuffer buffer = new StringBuffer(6);
		if (hours == 0 && options != 0 && !newWording)
		{
			buffer.append(fraction);
			buffer.append(" ");
			buffer.append(StringTable.strings[18]);
		}
		else
		{
			buffer.append(hours);
			buffer.append(fraction < 10 ? ":0" : ":");
			buffer.append(fraction);
			// For 3725 s this gives "1:02:05" with options 0 and "1:02" with options 1; 45 s with
			// options 2 and newWording true gives "0:00:45".
			if ((fraction == 0 && hours == 0 || options == 0) && options != 1)
			{
				buffer.append(seconds < 10 ? ":0" : ":");
				buffer.append(seconds);
			}
		}

		return buffer.toString();
	}

	/**
	 * Current time plus timeOffset plus corr seconds, formatted by formatTime; the 1000L keeps the
	 * multiply in long so large corrections cannot overflow int. Returns "" when no Calendar is
	 * available.
	 */
	public static final String formatCurrentTime(final int corr)
	{
		final Calendar c = Calendar.getInstance();
		if (c != null)
		{
			long timeMsecs = c.getTime().getTime();
			final long offset = getTimeOffset();
			timeMsecs += offset;

			timeMsecs += corr * 1000L;

			c.setTime(new Date(timeMsecs));
			return formatTime(c);
		}

		return "";
	}

	public static long getTimeOffset()
	{
		final Calendar cal = Calendar.getInstance();
		if (cal != null)
		{
			long timeMsecs = cal.getTime().getTime();
			return timeOffset;
		}
		return 0;
	}

	/**
	 * Builds year-month-day with month and day zero-padded to two digits; Calendar.MONTH counts
	 * from 0, hence the added 1.
	 */
	public static final String formatDateTime(final Calendar calRef, boolean includeTime)
	{
		String s;
		final int monthsAdjust = 1;
		final int month = calRef.get(Calendar.MONTH) + monthsAdjust;
		final int dayOfMonth = calRef.get(Calendar.DATE);
		final String prefix1 = month < 10 ? "0" : "";
		final String prefix2 = dayOfMonth < 10 ? "0" : "";

		s = calRef.get(Calendar.YEAR) + "-" + prefix1 + month + "-" + prefix2 + dayOfMonth;
		if (includeTime)
		{
			s += " " + formatTime(calRef);
		}
		return s;
	}

	/**
	 * Minutes are zero-padded and hours are not. In 12-hour mode Calendar.HOUR gives 0..11 and 0
	 * is shown as 12, so 00:07 gives "12:07 am" and 13:45 gives "1:45 pm"; 24-hour mode gives
	 * "13:45".
	 */
	public static final String formatTime(Calendar calRef)
	{
		final int minutes = calRef.get(Calendar.MINUTE);

		final StringBuffer sb = new StringBuffer(8);

		final int hours = Settings.use12HourClock ? calRef.get(Calendar.HOUR) : calRef.get(Calendar.HOUR_OF_DAY);
		if (hours == 0 && Settings.use12HourClock)
		{
			sb.append(12);
		}
		else
		{
			sb.append(hours);
		}
		sb.append(minutes < 10 ? ":0" : ":");
		sb.append(minutes);
		if (Settings.use12HourClock)
		{
			final int indexOfHour = calRef.get(Calendar.AM_PM);
			sb.append(indexOfHour == Calendar.AM ? " am" : " pm");
		}
		return sb.toString();
	}

	/**
	 * Uppercases the first character only; an empty string makes charAt(0) throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String str)
	{
		final char firstChar = str.charAt(0);
		final char firstCharCap = Character.toUpperCase(firstChar);
		final String justFirstCharCap = "" + firstCharCap;
		String capitalized = justFirstCharCap + str.substring(1);
		return capitalized;
	}

	/**
	 * Replaces only the first occurrence: replacing "%1" with "3" in "%1 of %1" gives "3 of %1".
	 */
	public static String replaceToken(String str, String from, String to)
	{
		int index = str.indexOf(from);
		if (index != -1)
		{
			return str.substring(0, index) + to
					+ str.substring(index + from.length());
		}
		else
		{
			return str;
		}
	}

	public static String formatMessage1(int i, String s)
	{
		return replaceToken(StringTable.strings[i], "%1", s);
	}

	/**
	 * Fills %1 and then %2 in a string-table entry, one occurrence each.
	 */
	public static String formatMessage2(int i, String s, String s2)
	{
		String s3 = StringTable.strings[i];
		s3 = replaceToken(s3, "%1", s);
		s3 = replaceToken(s3, "%2", s2);
		return s3;
	}

	public static String replaceToken1(String s, String p1)
	{
		return replaceToken(s, "%1", p1);
	}

	public static String replaceTokens2(String s, String p1, String p2)
	{
		s = replaceToken(s, "%1", p1);
		s = replaceToken(s, "%2", p2);
		return s;
	}

	/**
	 * 48..57 are the ASCII codes of '0'..'9'; a digit gives "" and anything else gives null.
	 */
	public static String digitOrNull(int c)
	{
		return (c < 48 || c > 57) ? null : "";
	}

	/**
	 * Uppercases by hand for code points outside ASCII: Cyrillic 0x0430..0x044F minus 32,
	 * 0x0450..0x045F minus 80, Greek alpha..omega minus 32, and Latin Extended-A pairs minus 1,
	 * with accented Greek vowels mapped case by case. Other characters use Character.toUpperCase.
	 */
	public static String toUpperCaseText(final String inString)
	{
		final char[] chars = inString.toCharArray();
		boolean withoutDoubleChars = false;

		for (int i = 0; i < chars.length; i++)
		{
			char key = chars[i];
			char toChar;

			if (key < 128)
			{
				toChar = Character.toUpperCase(key);
			}
			else
			{
				if (key >= 0x0430 && key <= 0x044F)
				{
					toChar = (char) (key - 32);
				}
				else if (key >= 0x0450 && key <= 0x045f)
				{
					toChar = (char) (key - 80);
				}
				else if (key >= 0x03B1 && key <= 0x03C9 && key != 0x03C2)
				{
					toChar = (char) (key - 32);
				}
				else if (key >= 0x0105 && key <= 0x017E && ((key & 1) == 1) != ((key >= 0x0139 && key <= 0x0148) || key >= 0x0179))
				{
					toChar = (char) (key - 1);
				}
				else
				{
					switch (key)
					{
					case 0x03AC:
						toChar = 0x0386;
						break;
					case 0x03AD:
						toChar = 0x0388;
						break;
					case 0x03AE:
						toChar = 0x0389;
						break;
					case 0x03AF:
						toChar = 0x038A;
						break;
					case 0x03C2:
						// Final sigma becomes capital sigma and turns on the duplicate pass below.
						withoutDoubleChars = true;
						toChar = 0x03A3;
						break;
					case 0x03CC:
						toChar = 0x038C;
						break;
					case 0x03CD:
						toChar = 0x038E;
						break;
					case 0x03CE:
						toChar = 0x038F;
						break;
					default:
						toChar = Character.toUpperCase(key);
						break;
					}
				}
			}
			chars[i] = toChar;
		}
		// When a final sigma was seen, the result keeps only the first occurrence of each
		// character in the whole string.
		if (withoutDoubleChars)
		{
			String str = new String(chars);
			String toString = "";
			for (int i = 0; i < str.length(); i++)
			{
				if (toString.indexOf(str.charAt(i)) == -1)
				{
					toString += str.charAt(i);
				}
			}
			return toString;
		}
		return new String(chars);
	}


	/**
	 * Maps Calendar day constants to their names; any other value gets entry 290.
	 */
	public static String dayName(int i)
	{
		switch (i)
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

	/**
	 * Copies the region untransformed into a new immutable image.
	 */
	public static Image createSubImage(Image src, int x, int y, int w, int h,
			int transform)
	{
		return Image.createImage(src, x, y, w, h, 0);
	}

	/**
	 * Loads "/<name>.png", or "/<name>_selected.png" when selected, through the cache and draws it
	 * at the anchor.
	 */
	public static final void drawNamedIcon(final Graphics g, final int x, final int y,
			final String name, final boolean selected, final int anchor)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append(name);
		if (selected)
		{
			sb.append("_selected.png");
		}
		else
		{
			sb.append(".png");
		}
		final Image i = loadCachedImage(sb.toString());
		g.drawImage(i, x, y, anchor);
	}

	public static final void drawIcon(final Graphics g, final int x, final int loc_y, final String n, final int anchor)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append(n);
		sb.append(".png");
		final Image i = loadCachedImage(sb.toString());
		g.drawImage(i, x, loc_y, anchor);
	}

	public static final void drawRegionFromPath(final Graphics g, final String path, final int frameIndex, final int width,
			final int offsetX, final int x, final int y, final int anchor)
	{
		drawFrameRegion(g, loadCachedImage(path), frameIndex, width, offsetX, x, y, anchor);
	}

	/**
	 * The image is a strip of equal-width frames: frame k starts at offsetX + k * width, so width
	 * 20 and frame 2 start at x 40, and the full image height is used.
	 */
	public static final void drawFrameRegion(final Graphics g, final Image image, final int frameIndex, final int width, final int offsetX, final int x, final int y, final int anchor)
	{
		drawRegionBlit(g, image, offsetX + frameIndex * width, 0, width, image.getHeight(), x, y, anchor);
	}

	public static final void drawRegionBlit(final Graphics g, final Image i, final int regionX,
			final int regionY, final int width, final int height, final int x, final int y, final int anchor)
	{
		g.drawRegion(i, regionX, regionY, width, height, Sprite.TRANS_NONE, x, y, anchor);
	}

	public static boolean sendSms(final String message, String address, final int portNr)
	{
		Lightpilot.log("send: " + message + " to " + address + (portNr > 0 ? ":" + portNr : ""));
		boolean success = false;
		MessageConnection conn = null;

		try
		{
			if (portNr > 0)
			{
				address = address + ":" + portNr;
			}
			conn = (MessageConnection) Connector.open("sms://" + address);
			final TextMessage txtMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMessage.setPayloadText(message);
			conn.send(txtMessage);
			success = true;
		}
		catch (Throwable t)
		{
			Lightpilot.logError("Could not send SMS", t);
		}
		finally
		{
			// The connection is closed on success and failure alike, and an error while closing is
			// ignored.
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return success;
	}

	/**
	 * Dials the number through the platform after keeping only digits and a '+' that comes before
	 * any digit, so "+12 (34) 5-6" becomes "tel:+123456". Errors are logged and the call is not
	 * retried.
	 */
	public static void callPhone(String phoneNumber)
	{
		final String key = "tel:";
		try
		{
			int strLen = phoneNumber.length();
			StringBuffer number = new StringBuffer(strLen);
			for (int i = 0; i < strLen; i++)
			{
				char chIdx = phoneNumber.charAt(i);
				if (Character.isDigit(chIdx)
						|| (number.length() == 0 && chIdx == '+'))
				{
					number.append(chIdx);
				}

			}
			final String url = key + number.toString();
			((MIDlet) Lightpilot.instance)
					.platformRequest(url);
		}
		catch (Throwable t)
		{
			Lightpilot.logError("Call", t);
		}

	}

	/**
	 * Hands the URL to the platform; errors are logged and not passed on.
	 */
	public static void openUrl(final String url)
	{
		try
		{
			((MIDlet) Lightpilot.instance)
					.platformRequest(url);
		}
		catch (Throwable t)
		{
			Lightpilot.logError("Open " + url, t);
		}
	}

	/**
	 * Removes spaces, '-', newline, vertical tab (octal 013) and carriage return, keeping
	 * everything else: "070 12-34" gives "0701234".
	 */
	public static String stripPhoneSeparators(String s)
	{
		final int len = s.length();
		final StringBuffer buf = new StringBuffer(len);
		char c;
		for (int i = 0; i < len; i++)
		{
			c = s.charAt(i);
			if (c != ' ' && c != '-' && c != '\n' && c != '\013' && c != '\r')
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Equality that accepts null: two nulls are equal, and a null and a non-null are not.
	 */
	public static final boolean objectsEqual(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static final void drawNothing(final Canvas c)
	{
	}

	public static final void drawNothingWithText(final Canvas c, final String str)
	{
	}

	/**
	 * Draws the user's position: a pedestrian icon or image, a static car icon when the heading is
	 * -1 or useIcon is set, or else an arrow drawn to the heading. In the arrow, heading 0 points
	 * right and 90 points up, since y is subtracted.
	 */
	public static void drawPositionMarker(final Graphics g, final int heading, final int x, final int y,
			final int size, final boolean pedestrian, final boolean useIcon)
	{
		if (pedestrian)
		{
			if (useIcon)
			{
				UiUtil.drawIcon(g, x, y, "pedestrian2_22x22",
						Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				final Image pedestrianImg = loadCachedImage("/pedestrian.png");
				// The image's bottom edge sits an eighth of its height below y.
				g.drawImage(pedestrianImg, x, y + pedestrianImg.getHeight() / 8,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		else if (heading == -1)
		{
			UiUtil.drawIcon(g, x, y, "mapCar_22x22",
					Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (useIcon)
		{
			UiUtil.drawIcon(g, x, y, "car2_22x22",
					Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
			// Tip at 1.5 * size along the heading, back notch at 0.3 * size the opposite way, and
			// wings at heading ±135 at distance size.
			final float pointness = 1.5f;
			final float backPointness = 0.3f;
			final int px = x + (int) (size * cosDegrees(heading) * pointness);
			final int py = y - (int) (size * sinDegrees(heading)
					* pointness);
			final int pxb = x - (int) (size * cosDegrees(heading)
					* backPointness);
			final int pyb = y + (int) (size * sinDegrees(heading)
					* backPointness);
			final int p1x = x + (int) (size * cosDegrees(heading + 135));
			final int p1y = y - (int) (size * sinDegrees(heading + 135));
			int p2x = x + (int) (size * cosDegrees(heading - 135));
			int p2y = y - (int) (size * sinDegrees(heading - 135));

			// At heading 90 the right wing is set as the mirror of the left one about x, so both
			// wings share one y.
			if (heading == 90)
			{
				p2x = x + (x - p1x);
				p2y = p1y;
			}
			g.setColor(Colors.palette[148]);
			g.fillTriangle(px, py, p2x, p2y, pxb, pyb);
			g.setColor(Colors.palette[147]);
			g.fillTriangle(px, py, p1x, p1y, pxb, pyb);
			g.setColor(Colors.palette[149]);
			g.drawLine(px, py, p1x, p1y);
			g.drawLine(p1x, p1y, pxb, pyb);
			g.drawLine(pxb, pyb, p2x, p2y);
			g.drawLine(p2x, p2y, px, py);
		}
	}

	/**
	 * Draws text from a glyph strip, skipping characters outside the font's glyph set without
	 * moving x. A space advances a quarter of the strip height, and a gap of a tenth of it comes
	 * before each glyph unless the previous character was a space or this is the first glyph. font
	 * must be 0..4.
	 */
	public static void drawText(final Graphics g, String text, int x,
			final int y, final int font, final boolean centered)
	{
		final String[] paths = Colors.nightMode ? textImageNightPaths
				: textImagePaths;
		final Image img = loadCachedImage(paths[font]);
		final int h = img.getHeight();
		int k;

		final int[] textOffsetArray = getGlyphOffsets(font);

		final int len = text.length();
		final String scanStr = getGlyphSet(font);
		if (centered)
		{
			// Centring moves x left by half the width measureText reports, so both methods must
			// use the same spacing rules.
			x -= measureText(text, font) / 2;
		}

		final int wordSpaceOffset = h / 4;
		final int letterSpaceOffset = h / 10;
		char prevLetter = ' ';
		for (int i = 0; i < len; i++)
		{
			char fontLetter = text.charAt(i);
			if (fontLetter == ' ')
			{
				x += wordSpaceOffset;
			}
			else
			{
				k = scanStr.indexOf(fontLetter);

				if (k > -1)
				{
					if (prevLetter != ' ')
					{
						x += letterSpaceOffset;
					}
					int srcX = textOffsetArray[k];
					int charWidth = textOffsetArray[k + 1] - srcX;
					drawRegionBlit(g, img, srcX, 0, charWidth, h, x, y, 0);
					x += charWidth;
				}
			}
			prevLetter = fontLetter;
		}
	}

	/**
	 * Returns the width drawText would use. For "1.5" in the small font with a 20 px strip: '1' is
	 * 7, '.' 3 and '5' 11, plus two 2 px gaps, giving 25.
	 */
	public static int measureText(String content, final int font)
	{
		int k;

		final int[] textOffsetArray = getGlyphOffsets(font);

		final int stringLen = content.length();
		int extraLength = 0;

		final int endY = getFontHeight(font);

		final String scanStr = getGlyphSet(font);
		final int wordSpaceOffset = endY / 4;
		final int letterSpaceOffset = endY / 10;
		char prevLetter = ' ';
		char fontLetter;

		for (int i = 0; i < stringLen; i++)
		{
			fontLetter = content.charAt(i);
			if (fontLetter == ' ')
			{
				extraLength += wordSpaceOffset;
			}
			else
			{
				k = scanStr.indexOf(content.charAt(i));
				if (k > -1)
				{
					if (prevLetter != ' ')
					{
						extraLength += letterSpaceOffset;
					}
					extraLength += (textOffsetArray[k + 1] - textOffsetArray[k]);
				}

			}
			prevLetter = fontLetter;
		}

		return extraLength;
	}

	/**
	 * Height of the day strip for the font; this loads the strip into the cache when needed.
	 */
	public static int getFontHeight(final int font)
	{
		final Image fontImage = loadCachedImage(textImagePaths[font]);
		return fontImage.getHeight();
	}

	// Fonts: 0 large, 1 small, 2 tiny, 3 large speed, 4 small speed
	private static int[] getGlyphOffsets(int font)
	{
		// Any font index other than 0..4 returns null, and the callers then throw
		// NullPointerException.
		int[] textOffsetArray = null;

		switch (font)
		{
		case 0:
			textOffsetArray = largeGlyphOffsets;
			break;
		case 1:
			textOffsetArray = smallGlyphOffsets;
			break;
		case 2:
			textOffsetArray = tinyGlyphOffsets;
			break;
		case 3:
			textOffsetArray = largeSpeedGlyphOffsets;
			break;
		case 4:
			textOffsetArray = smallSpeedGlyphOffsets;
			break;
		}

		return textOffsetArray;
	}

	/**
	 * Speed fonts hold only digits, '.' and '-'; the other fonts add ':' and the letters needed
	 * for units and times.
	 */
	private static String getGlyphSet(int font)
	{
		final String scanStr;
		switch (font)
		{
		case 3:
		case 4:
			scanStr = "0123456789.-";
			break;
		default:
			scanStr = "0123456789.:kmhiydspa/-n";
			break;
		}
		return scanStr;
	}

	public static float radToDeg(float rad)
	{
		return 180.0f * rad / (float) Math.PI;
	}

	public static float degToRad(float degrees)
	{
		final float oneDegree = 180;
		return (float) Math.PI * degrees / oneDegree;
	}

	/**
	 * Newton iteration g = (g + v/g) / 2 starting from v/2; for 9 with 3 steps it gives 4.5, 3.25,
	 * 3.0096, 3.00002. Zero returns 0 at once, and value should not be negative.
	 */
	public static float sqrtNewton(float value, int numIter)
	{
		if (value == 0)
		{
			return value;
		}

		final int initDivisor = 2;
		float guess = value / (float) initDivisor;

		for (int i = 0; i < numIter; i++)
		{
			guess = (guess + value / guess) / initDivisor;
		}
		return guess;
	}

	public static double sqrtNewtonDouble(double value, int numIter)
	{
		if (value == 0)
		{
			return value;
		}

		final int initDivisor = 2;
		double guess = value / (double) initDivisor;

		for (int i = 0; i < numIter; i++)
		{
			guess = (guess + value / guess) / initDivisor;
		}
		return guess;
	}

	/**
	 * Radians: cos x = sin(x + pi/2).
	 */
	public static float cosFloat(final float x)
	{
		return sinFloat(x + 1.570795f);
	}

	/**
	 * Uses acos x = atan(-x / sqrt(1 - x*x)) + pi/2 for x in -1..1. At x = 1 the root is 0, the
	 * quotient is -infinity and atanDouble returns -pi/2, giving 0; x = -1 gives pi.
	 */
	public static double acosApprox(double x)
	{
		x = -x / sqrtNewtonDouble(-x * x + 1, 24);
		return atanDouble(x) + (Math.PI / 2);
	}

	/**
	 * Arctangent in radians: odd symmetry, then atan x = pi/2 - atan(1/x) for x above 1, then
	 * reduction by pi/6 steps, and a rational approximation that is accurate near zero.
	 */
	public static double atanDouble(double x)
	{
		boolean signChange = false;
		boolean Invert = false;
		int sp = 0;
		double x2, a;

		if (x < 0.0)
		{
			x = -x;
			signChange = true;
		}

		if (x > 1.0)
		{
			x = 1.0 / x;
			Invert = true;
		}

		// Reduce the argument by steps of pi/6 until it is at most pi/12
		while (x > 0.2617993877991494)
		{
			// Uses atan x = pi/6 + atan((x*sqrt3 - 1) / (x + sqrt3)). For x = 1 two steps give
			// 0.268 and then -0.268, whose approximation is -0.2618, and adding 2 * pi/6 gives
			// pi/4.
			x = (x * 1.7320508075688772 - 1.0) * (1.0 / (x + 1.7320508075688772));
			sp++;
		}

		x2 = x * x;
		a = (0.55913709 / (x2 + 1.4087812) + 0.60310579 - x2 * 0.05160454) * x;

		while (sp > 0)
		{
			a = a + 0.5235987755982988;
			sp--;
		}

		if (Invert)
		{
			a = 1.5707963267948966 - a;
		}

		if (signChange)
		{
			a = -a;
		}

		return a;
	}

	public static float sinFloat(float x)
	{
		// Brings x into -pi..pi, then reflects it into -pi/2..pi/2 using sin(pi - x) = sin x,
		// where the series is accurate.
		while (x > 3.1415927f)
		{
			x -= 6.2831855f;
		}

		while (x < -3.1415927f)
		{
			x += 6.2831855f;
		}

		if (x > 1.570795f)
		{
			x = 3.1415927f - x;
		}
		else if (x < -1.570795f)
		{
			x = -3.1415927f - x;
		}

		final float x2 = x * x;
		final float x3 = x * x2;
		final float x5 = x3 * x2;
		final float x7 = x5 * x2;

		final float x3Value = 6.0f;
		final float x5Value = 120.0f;
		final float x7Value = 5040.0f;
		final float x9Value = 362880.0f;

		// Taylor series up to x^9; at pi/2 it gives about 1.000003.
		return x - (x3 / x3Value) + (x5 / x5Value) - (x7 / x7Value) + (x7 * x2) / x9Value;
	}

	/**
	 * Grows very large near odd multiples of pi/2, where cosFloat approaches zero.
	 */
	public static float tanFloat(final float x)
	{
		return sinFloat(x) / cosFloat(x);
	}

	/**
	 * True when the last position fix is less than 15 minutes (900,000 ms) old.
	 */
	public static boolean isRecentUpdate()
	{
		return Lightpilot.locator.position.timestamp > (System.currentTimeMillis() - 60 * 15 * 1000);
	}

	public static int getDefaultSize()
	{
		return 26;
	}

	public static int getBaseOffset()
	{
		return 0;
	}

	public static int getDefaultOffset()
	{
		return 0;
	}

	public static void noOp()
	{
	}

	/**
	 * Natural log: x at or below 0, or NaN (which fails x > 0), gives NaN; above 1 it uses ln x =
	 * -ln(1/x), so lnSeries only ever sees 0 < x < 1.
	 */
	public static double ln(double x)
	{
		double d1;

		if (!(x > 0))
		{
			return Double.NaN;
		}
		else if (x == 1)
		{
			return 0;
		}
		else if (x > 1)
		{
			d1 = 1. / x;
			return -lnSeries(d1);
		}
		else
		{
			return lnSeries(x);
		}
	}

	/**
	 * Taylor series of e^x with the terms x^1/1! to x^48/48!. A negative argument is computed as
	 * 1/e^|x|, so every term added is positive.
	 */
	public static double exp(double x)
	{
		double result = 1;
		long fact = 1;
		double xPow;
		boolean neg = false;

		if (x == 0)
		{
			return 1;
		}
		if (x < 0)
		{
			neg = true;
			x = -x;
		}

		// xPow holds x^(k-1)/(k-1)! when added; each step multiplies by x/k for the next term.
		xPow = x / fact;
		for (long k = 2; k < 50; k++)
		{
			result += xPow;
			xPow = xPow * x / k;
		}

		if (neg)
		{
			return 1 / result;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Doubles x until it passes 1, halves it once, so y lies in (0.5, 1], and returns ln y -
	 * counter * ln 2. For 0.25: three doublings give 2.0, y is 1.0 and counter 2, so the result is
	 * -2 ln 2.
	 */
	private static double lnSeries(double x)
	{
		if (!(x > 0))
		{
			return Double.NaN;
		}


		int counter = 0;
		while (x > 0 && x <= 1)
		{
			x *= 2;
			counter++;
		}

		double y = x / 2.;
		counter--;
		double result = 0;
		// ln y = 2 * atanh((y-1)/(y+1)), summed over odd powers up to 49; for y in (0.5, 1] the
		// ratio lies in (-1/3, 0], so the terms shrink quickly.
		double run = (y - 1.) / (y + 1.);
		double xPow = run;
		double poly = run * xPow;
		for (long k = 1; k < 50; k += 2)
		{
			result += (xPow / k);
			xPow *= poly;
		}
		result *= 2;

		for (int i = 0; i < counter; i++)
		{
			result += (-0.6931471805599453);
		}

		return result;
	}


	/**
	 * Rounds halves away from zero, since the cast truncates toward zero: 2.5 gives 3, -2.5 gives
	 * -3 and -2.4 gives -2.
	 */
	public static int roundHalfAway(float f)
	{
		return (int) (f + (f < 0 ? -0.5f : 0.5f));
	}

	/**
	 * Adds a parent command with a two-entry submenu whose commands have ids 35 and 34. The first
	 * is checked for titleId 0 and the second for titleId 1, and the submenu opens at index 0 for
	 * titleId 0 and at 1 for any other value.
	 */
	public static void addMenuItems(Vector setMenuObj, int titleId)
	{
		int selectedIndex = titleId == 0 ? 0 : 1;
		Vector contentObj = new Vector();
		MenuCommand menuObj = new MenuCommand(StringTable.strings[248], (short) 35);
		menuObj.setChecked(titleId == 0);
		contentObj.addElement(menuObj);

		menuObj = new MenuCommand(StringTable.strings[247],
				(short) 34);
		menuObj.setChecked(titleId == 1);
		contentObj.addElement(menuObj);

		setMenuObj.addElement(new MenuCommand(StringTable.strings[173], (short) -1, "action_28x28", null,
				contentObj, selectedIndex));

	}

	/**
	 * Builds the help address with the language code, a version made of 41, '_' and the
	 * URL-encoded app version, and a context number for the current view unless helpContext
	 * returns -1, then opens it.
	 */
	public static void openHelpPage()
	{
		final StringBuffer sb = new StringBuffer();

		final int carIndex = Page.helpContext(Lightpilot.getViewType());
		sb.append("http://help.example/tmd1/help.jsp");
		sb.append("?lang=");
		sb.append(Settings.languageCode);
		sb.append("&version=");
		sb.append(41);
		sb.append("_");
		sb.append(UiUtil.urlEncode(Lightpilot.appVersion));
		if (carIndex != -1)
		{
			sb.append("&con=");
			sb.append(carIndex);
		}

		UiUtil.openUrl(sb.toString());
	}

	/**
	 * Repeats the image to the right every image width until rectWidthX is reached, so the last
	 * tile can extend past it: width 50 with 20 px tiles draws at 0, 20 and 40. The tile must be
	 * at least 1 px wide.
	 */
	public static void drawTiledImage(Graphics g, final String iconPath,
			final int rectStartX, int rectStartY, final int rectWidthX,
			final int anchor)
	{
		final Image tileImage = loadCachedImage(iconPath);
		final int tileWidthX = tileImage.getWidth();
		for (int x = 0; x < rectWidthX; x += tileWidthX)
		{
			g.drawImage(tileImage, rectStartX + x, rectStartY, anchor);
		}
	}

	/**
	 * Encodes three bytes into four characters, treating missing bytes as zero, and pads the
	 * output to a multiple of four; empty input gives "".
	 */
	public static String base64Encode(byte[] rawData)
	{
		final int rawDataLength = rawData.length;
		// Number of characters that carry data, ceil(4n/3); positions from here on become '='. For
		// 4 bytes: length 8 and 6 real characters, so two '='; for 5 bytes, 7 real characters and
		// one '='.
		final int characterNeeds = (rawDataLength * 4 + 2) / 3;
		final char[] result = new char[((rawDataLength + 2) / 3) * 4];
		int in = 0, out = 0;

		while (in < rawDataLength)
		{
			final int b0 = rawData[in++] & 0xFF;
			final int b1 = (in < rawDataLength) ? rawData[in++] & 0xFF : 0;
			final int b2 = (in < rawDataLength) ? rawData[in++] & 0xFF : 0;
			final int index0 = b0 >>> 2;
			final int index1 = ((b0 & 3) << 4) | (b1 >>> 4);
			final int index2 = ((b1 & 0xF) << 2) | (b2 >>> 6);
			final int index3 = b2 & 0x3F;
			result[out++] = base64Alphabet[index0];
			result[out++] = base64Alphabet[index1];
			result[out] = out < characterNeeds ? base64Alphabet[index2] : '=';
			out++;
			result[out] = out < characterNeeds ? base64Alphabet[index3] : '=';
			out++;
		}

		return new String(result);
	}

	/**
	 * Decodes '+' as a space and %XX escapes as UTF-8; null returns null, and a parse error is
	 * logged and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		if (str == null)
		{
			return null;
		}
		try
		{
			String encoding = "UTF-8";
			int strLen = str.length();
			StringBuffer decoded = new StringBuffer();
			int indexInStr = 0;
			byte[] b1 = null;
			while (indexInStr < strLen)
			{
				char currChar = str.charAt(indexInStr);
				if (currChar == '+')
				{
					decoded.append(' ');
					indexInStr++;
				}
				else if (currChar == '%')
				{
					if (b1 == null)
					{
						// Sized once, at the first '%', for the most escapes the rest of the
						// string could hold; later runs are shorter.
						b1 = new byte[(strLen - indexInStr) / 3];
					}
					int nrOfBytesExtracted = 0;
					// Consecutive escapes are collected and decoded together, so a multi-byte
					// character written as "%C3%A5" becomes the single character U+00E5.
					while (indexInStr + 2 < strLen && currChar == '%')
					{
						b1[nrOfBytesExtracted++] = (byte) Integer.parseInt(
								str.substring(indexInStr + 1, indexInStr + 3),
								16);
						indexInStr += 3;
						if (indexInStr < strLen)
						{
							currChar = str.charAt(indexInStr);
						}
					}
					if (nrOfBytesExtracted == 0)
					{
						// A '%' too close to the end to hold two hex digits is kept as is
						decoded.append(currChar);
						indexInStr++;
					}
					else
					{
						decoded.append(new String(b1, 0, nrOfBytesExtracted,
								encoding));
					}
				}
				else
				{
					decoded.append(currChar);
					indexInStr++;
				}
			}

			return decoded.toString();
		}
		catch (Exception e)
		{
			Lightpilot.logError("Failed to decode",
					e);
			return str;
		}
	}

	/**
	 * Percent-encodes the string's modified UTF-8 bytes from writeUTF: unreserved characters stay
	 * as they are, space becomes '+' and '#' is dropped. Other characters become one %xx per byte,
	 * taking two or three bytes after a lead byte of 0xC0..0xDF or 0xE0..0xEF. "a b#/" gives
	 * "a+b%2f".
	 */
	private static String percentEncode(String utf8String)
	{
		final StringBuffer sb = new StringBuffer();
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			// writeUTF encodes each UTF-16 char on its own, so lead bytes never reach 0xF0 and the
			// three branches below cover all input. A string over 65535 encoded bytes makes it
			// throw, and the empty result is returned.
			dos.writeUTF(utf8String);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			// Skip the two length bytes written by writeUTF
			bis.read();
			bis.read();
			int data = bis.read();
			while (data >= 0)
			{
				if (data >= 'a' && data <= 'z' || data >= 'A' && data <= 'Z'
						|| data >= '0' && data <= '9' || data == '.'
						|| data == '-' || data == '*' || data == '_')
				{
					sb.append((char) data);
				}
				else if (data == ' ')
				{
					sb.append('+');
				}
				else if (data != '#')
				{
					if (data < 128)
					{
						appendPercentByte(data, sb);
					}
					else if (data < 224)
					{
						appendPercentByte(data, sb);
						appendPercentByte(bis.read(), sb);
					}
					else if (data < 240)
					{
						appendPercentByte(data, sb);
						appendPercentByte(bis.read(), sb);
						appendPercentByte(bis.read(), sb);
					}
				}
				data = bis.read();
			}
		}
		catch (IOException e)
		{
		}

		return sb.toString();
	}

	public static String urlEncode(String str)
	{
		return percentEncode(str);
	}

	/**
	 * Appends one byte as '%' and two lowercase hex digits, padding values under 16, so 10 gives
	 * "%0a".
	 */
	private static void appendPercentByte(int data, StringBuffer sb)
	{
		sb.append('%');
		if (data < 16)
		{
			sb.append('0');
		}
		sb.append(Integer.toHexString(data));
	}

	/**
	 * Cosine of |x| degrees, truncated to a whole degree; |x| must be below 360.
	 */
	public static final float lookupCosAbs(final float x)
	{
		return cosTable[(int) ((x < 0.) ? -x : x)];
	}

	public static final float cosDegrees(final float degrees)
	{
		// The cast truncates toward zero, so -0.5 reads entry 0. One wrap either way maps
		// -359..719 onto the table: -90 reads entry 270.
		final int value = (int) degrees;
		return (value < 0) ? cosTable[value + 360] : ((value >= 360) ? cosTable[value - 360] : cosTable[value]);
	}

	public static final float sinDegrees(final float degrees)
	{
		// sin d = cos(d - 90); for negative d, d + 270 is the same angle moved up by 360 to stay
		// in cosDegrees' range. 30 gives cos(-60), read at entry 300, which is 0.5.
		return cosDegrees((degrees < 0) ? (degrees + 90 * 3) : (degrees - 90));
	}

	public static int atan2Degrees(float y, float x)
	{
		// True when x is zero or too small to change y; the result is then 90, or -90 for negative
		// y. 0,0 gives 90.
		if ((y + x) == y)
		{
			if (y >= 0)
			{
				return 90;
			}
			else
			{
				return -90;
			}
		}
		else
		{
			// atan(y/x) in degrees truncated toward zero, then moved into the left half-plane for
			// x < 0: (1, -1) gives -45 and then 135, and (-1, -1) gives 45 and then -135, so
			// results lie in -180..180.
			int angle = (int) radToDeg((float) atanDouble(y / x));

			if (x < 0)
			{
				if (angle <= 0)
				{
					return angle + 180;
				}
				else
				{
					return angle - 180;
				}
			}
			else
			{
				return angle;
			}
		}
	}

	public static final boolean valuesEqual(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
