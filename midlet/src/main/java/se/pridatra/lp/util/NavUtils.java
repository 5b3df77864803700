package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Skin;
import se.pridatra.lp.ConnectionSettings;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ListScreen;

public abstract class NavUtils
{

	static final byte[] sinTable = {
		127, 127, 127, 127, 127, 126, 126, 126, 126, 125, 125, 124, 
		124, 123, 123, 122, 122, 121, 120, 120, 119, 118, 117, 116, 
		116, 115, 114, 113, 112, 111, 109, 108, 107, 106, 105, 103, 
		102, 101, 99, 98, 97, 95, 94, 92, 91, 89, 87, 86, 
		84, 82, 81, 79, 77, 76, 74, 72, 70, 68, 66, 64, 
		63, 61, 59, 57, 55, 53, 51, 49, 47, 44, 42, 40, 
		38, 36, 34, 32, 30, 27, 25, 23, 21, 19, 17, 14, 
		12, 10, 8, 6, 3, 0, 0, -3, -6, -8, -10, -12, 
		-14, -17, -19, -21, -23, -25, -27, -30, -32, -34, -36, -38, 
		-40, -42, -44, -47, -49, -51, -53, -55, -57, -59, -61, -63, 
		-64, -66, -68, -70, -72, -74, -76, -77, -79, -81, -82, -84, 
		-86, -87, -89, -91, -92, -94, -95, -97, -98, -99, -101, -102, 
		-103, -105, -106, -107, -108, -109, -111, -112, -113, -114, -115, -116, 
		-116, -117, -118, -119, -120, -120, -121, -122, -122, -123, -123, -124, 
		-124, -125, -125, -126, -126, -126, -126, -127, -127, -127, -127, -127, 
		-127, -127, -127, -127, -127, -126, -126, -126, -126, -125, -125, -124, 
		-124, -123, -123, -122, -122, -121, -120, -120, -119, -118, -117, -116, 
		-116, -115, -114, -113, -112, -111, -109, -108, -107, -106, -105, -103, 
		-102, -101, -99, -98, -97, -95, -94, -92, -91, -89, -87, -86, 
		-84, -82, -81, -79, -77, -76, -74, -72, -70, -68, -66, -64, 
		-63, -61, -59, -57, -55, -53, -51, -49, -47, -44, -42, -40, 
		-38, -36, -34, -32, -30, -27, -25, -23, -21, -19, -17, -14, 
		-12, -10, -8, -6, -3, 0, 0, 3, 6, 8, 10, 12, 
		14, 17, 19, 21, 23, 25, 27, 30, 32, 34, 36, 38, 
		40, 42, 44, 47, 49, 51, 53, 55, 57, 59, 61, 63, 
		64, 66, 68, 70, 72, 74, 76, 77, 79, 81, 82, 84, 
		86, 87, 89, 91, 92, 94, 95, 97, 98, 99, 101, 102, 
		103, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 
		116, 117, 118, 119, 120, 120, 121, 122, 122, 123, 123, 124, 
		124, 125, 125, 126, 126, 126, 126, 127, 127, 127, 127, 127};
	
	// 180/Pi in fixed point
	private static long halfCircleFixed = FixedMath.divide(FixedMath.fromInt(180), FixedMath.PI_RANGE);

	/** Cache of loaded images, keyed by path. */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * Get the error message to show to the user when a custom HTTP error code is returned.
	 * @param errorCode The HTTP script error code to show a message for.
	 * @return The error message.
	 */
	public static String getErrorMessage(int errorCode) {
		String errorMessage ;
		
		switch(errorCode) {
				/*
				 * Routing errors.
				 */ 		
			case 11 :
				// Route too long
				errorMessage = "Route is te lang.";						
				break ;
			case 12 :
				// Destination incorrect
				errorMessage = "Route kan niet worden berekend.\n\nDe bestemming ligt niet op een geldige weg. Controleer of uw bestemming op een navigeerbare weg ligt.";						
				break ;
			case 13 :
				// Start incorrect
				errorMessage = "Route kan niet worden berekend.\n\nHet startpunt bevindt zich niet bij een geldige weg of de GPS-positie is onnauwkeurig.\nControleer de positie van het voertuig of probeer het later opnieuw.";						
				break ;
			case 14 :
				// Start disconnected
				errorMessage = "Route kan niet worden berekend.\n\nEr is geen navigeerbare verbinding tussen startpunt en bestemming. Controleer de locaties van uw startpunt en bestemming.";						
				break ;				
			case 15 :
				// Destination disconnected
				errorMessage = "Route kan niet worden berekend.\n\nEr is geen navigeerbare verbinding tussen startpunt en bestemming. Controleer de locaties van uw startpunt en bestemming.";						
				break ;				
				 
				 /*
				  * Complete addresses
				  */
			case 20 :
				// Municipality / zip code/ street combination failed
				errorMessage = "Geen adres gevonden.\n\nControleer uw spelling. Tip: zoek op postcode of voer slechts de eerste letters van een straat en stad in. Bijv. Amst in plaats van Amsterdam en Satur in plaats van Saturnusstraat.";
				break;
			case 21:
				// House number not found
				errorMessage = "Geen adres gevonden.\n\nControleer uw spelling. Tip: zoek op postcode of voer slechts de eerste letters van een straat en stad in. Bijv. Amst in plaats van Amsterdam en Satur in plaats van Saturnusstraat.";
				break;
			case 22:
				// Municipality / street combination failed
				errorMessage = "Straatnaam niet gevonden.\n\nControleer uw spelling. Tip:  voer slechts de eerste letters van een straat in. Bijv. Satur in plaats van Saturnusstraat.";
				break;
			case 30:
				// No location matching simple input string
				errorMessage = "Geen adres gevonden.";
				break;
				
				/*
				 * Bad request errors.
				 */
			case 40:
				// Couldn't parse the location input string
				errorMessage = "De positie is niet aangegeven in een bekend formaat.";
				break ;
			
				/*
				 * Authentication errors.
				 */			 
			case 60 :			
				// License details incorrect
				errorMessage = "Uw licentiegegevens zijn onjuist.\n\nN.B. U kunt op uw telefoon slechts één licentie per keer gebruiken.";			 
				break ;
			case 61 :			
				// No active license
				errorMessage = "U heeft geen actieve licentie voor NaviMobiel.\n\nBel met 0600000000 om uw licentie te activeren.";			 
				break ;			
			case 62 :			
				// Registration not allowed
				errorMessage = "Registratie niet toegestaan.\nNeem contact op met de helpdesk voor meer informatie.";			 
				break ;			
			case 63 :
				// Verification failed
				errorMessage = "De verificatie is niet gelukt.\nProbeer het opnieuw.";			 
				break ;
			case 68 :
				// Invoke client SMS send
				String msisdn = "5555";
				errorMessage = "Er wordt nu een SMS verstuurd naar "+msisdn+" om uw licentie voor NaviMobiel te activeren.\n\nDeze SMS is gratis.";			 
				errorMessage = NavUtils.fillFirstPlaceholder(errorMessage, msisdn);
				break ;
			case 69 :
				// Incorrect renewal code
				errorMessage = "Kan het abonnement niet verlengen. Incorrecte verlengingscode";			 				
				break ;
				
				/*
				 * Server errors.
				 */ 			 
			case 71 :			
				// Server down, please try later
				errorMessage = "Server is onbereikbaar wegens onderhoud.\n\nProbeer het later opnieuw.";			 
				break ;
			case 72 :			
				// Version no longer supported
				errorMessage = "Deze versie wordt niet meer ondersteund. U hebt een upgrade nodig.";			 
				break ;
				
				/*
				 * Internal errors.
				 */ 
			case 1000:
				// Comm module retry failed
			case 1001:
				// Comm module dial up networking
				errorMessage = "Netwerk communicatie fout. \n\nProbeer het later nog een keer.";
				if (errorCode == 1001) {
					errorMessage = "Uw Internetinstellingen zijn niet correct voor NaviMobiel.";
					final String errorDetail = ConnectionSettings.hint;
					if (errorDetail != null) {
						errorMessage += "\n\n" + errorDetail;
					}
					errorMessage += "\n\nMeer informatie over het configureren van internet voor NaviMobiel op uw mobiele telefoon vindt u op www.navimobiel.example.";
				}
				break;
			case 1002:
				// Communication with the server refused
				errorMessage = "Communicatie met navigatieserver geweigerd.\n\nControleer uw Java-instellingen.";
				break;
			case 2000:
				// Out of memory
				errorMessage = "Onvoldoende geheugen voor Java";
				break ;
			default :
				errorMessage = "Dienst tijdelijk niet beschikbaar.\n\nProbeer het later opnieuw."; 
		}
		
		return errorMessage;
	}

	private static Image loadingImage = null;

	/** Returns a mirrored copy of the image drawn over the given background color, cached. */
	public static Image getFilledImage(final String path, final int color)
	{
		String cacheKey = "F#"+color+"#"+path;
		
		Image image = (Image)imageCache.get(cacheKey);
		if (image == null) {
			synchronized (imageCache) {
				image = (Image)imageCache.get(cacheKey);
				if (image == null) {
					loadingImage = loadImage(path);
					
					int w = loadingImage.getWidth();
					int h = loadingImage.getHeight();
					image = Image.createImage(w, h);
					Graphics g = image.getGraphics();
					g.setColor(color);
					g.fillRect(0, 0, w, h);
					g.drawRegion(loadingImage, 0, 0, w, h, Sprite.TRANS_MIRROR, 0, 0, 0);
					loadingImage = null;
					imageCache.put(cacheKey, image);
				}
			}
		}
		
		return image;
	}

	/** Loads an image without caching it. */
	public static Image loadImageUncached(String path) {
		Image image;
		image = null;
		try {
			synchronized (Lightpilot.lightsLock) {
				loadingImage = Image.createImage(path);
			}
			image = loadingImage;
			loadingImage = null;
		} catch (Throwable t) {
			Lightpilot.logError("getImageWithoutCache "+path, t);
		}
		return image;
	}
	
	/** Loads an image, caching it by path. */
	public static Image loadImage(String path) {
		Image image;			
		image = (Image) imageCache.get(path);
		if (image == null) {
			synchronized (imageCache) {
				image = (Image) imageCache.get(path);
				if (image == null) {
					try {
						synchronized (Lightpilot.lightsLock) {
							loadingImage = Image.createImage(path);
						}
						image = loadingImage;
						loadingImage = null;
						imageCache.put(path, image);
					} catch (Throwable t) {
						Lightpilot.logError("getImage "+path, t);
					}
				}
			}
		}
		return image ;
	}

	public static void removeCachedImage(String path) {
		imageCache.remove(path);
	}

	public static int drawDotPattern(Graphics g, int x, int y, boolean leftToRight, int totalDots) {
		int totalWidth = ((totalDots + 1) / 2) * 2 + 1;
		for (int i = 0; i < totalDots; i++) {
			int k = i <= totalDots / 2 ? i : totalDots - i - 1;
			int offset = leftToRight ? x + (k * 2) - totalWidth : x + totalWidth - (k * 2) - 3;
			g.fillRect(offset, y + (i * 2) + 1, 2, 2);
		}
		return totalWidth;
	}

	public static void drawShadowBox(Graphics g, int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		// fill
		g.setColor(Skin.palette[30]);
		g.fillRect(x, y + 1, width - 1, height - 1);
		g.drawLine(right - 1, y + 3, right - 1, bottom - 3);
		// shadow
		g.setColor(Skin.palette[29]);
		// top, bottom & right
		g.drawLine(x, y, right - 3, y);
		g.drawLine(x, bottom, right - 3, bottom);
		g.drawLine(right, y + 3, right, bottom - 3);
		// and 90 degree turns
		g.drawLine(right - 3, y, right, y + 3);
		g.drawLine(right - 3, bottom, right, bottom - 3);
	}

	public static void drawBevelBox(Graphics g, int x, int y, int width, int height, int edgeColor, int fillColor, int shadowColor) {
		// fill color
		g.setColor(Skin.palette[fillColor]);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
		// paint edges in border color
		g.setColor(Skin.palette[edgeColor]);
		// top, bottom, left & right
		g.drawLine(x, y + 1, x, y + height - 1);
		g.drawLine(x + 1, y, x + width - 1, y);
		g.drawLine(x + width, y + 1, x + width, y + height - 1);
		g.drawLine(x + 1, y + height, x + width - 1, y + height);

		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
		g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);

		// shadow, unless transparent
		if (Skin.palette[shadowColor] != -1) {
			g.setColor(Skin.palette[shadowColor]);
			g.drawLine(x + width + 1, y + 2, x + width + 1, y + height);
			g.drawLine(x + 2, y + height + 1, x + width, y + height + 1);
			g.drawLine(x + width, y + height, x + width, y + height);
		}
	}

	/**
	 * Percent-encode a string. Spaces are converted to the + sign (not %20).
	 */
	public static String urlEncode(String source)
	{
		int end = source.length();
		StringBuffer buffer = new StringBuffer(end);

		for (int i = 0; i < end; i++) {
			char ch = source.charAt(i);
			if ((ch >= 'a' && ch <= 'z')
					|| (ch >= 'A' && ch <= 'Z')
					|| (ch >= '0' && ch <= '9') 
					|| (ch == '.' || ch == '-' || ch == '_' || ch == '*')) {
				buffer.append(ch);
			} else if (ch == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%');
				if (ch < 16) buffer.append('0');
				buffer.append(Integer.toHexString(ch).toUpperCase());
			}
		}

		return buffer.toString();
	}

	/**
	 * Cosine using a lookup table. The given angle is in units of 1/100000 degree.
	 */
	public static final int cosLarge(int a)
	{
		if (a < 0) {
			a = -a;
		}

		return sinTable[a / 100000];
	}

	/**
	 * Cosine function using a lookup table. The given angle should be 0-360.
	 */
	public static final int cosDeg(int a)
	{
		if (a < 0) {
			a += 360;
		} else if (a >= 360) {
			a -= 360;
		}

		return sinTable[a];
	}

	/**
	 * Sine function using a lookup table. The given angle should be 0-360.
	 */
	public static final int sinDeg(int a)
	{
		return cosDeg(a < 0? a + 270: a - 90);
	}

	/**
	 * Calculates the bearing in degrees given the sides of the triangle.
	 */
	public static final int computeBearing(int opposite, int adjacent)
	{
		int bearing = (int)FixedMath.toInt(FixedMath.multiply(FixedMath.arcTan2(
				FixedMath.fromInt(opposite), FixedMath.fromInt(adjacent)), halfCircleFixed));

		// both sides negative: lower-left quadrant
		if (opposite < 0 && adjacent < 0) {
			bearing = -360 - bearing;
		}

		return bearing;
	}

	/** Returns whether both objects are null or equal. */
	public static final boolean nullSafeEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	} 

	/** Draws a thick line by drawing 4 lines. */
	public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
		g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}

	/**
	 * Draw a separator block below a line, ListScreen.stripeWidth wide.
	 * lineSpacing and atSelectedLine are not used.
	 */
	public static final void drawSeparator(
			Graphics g,
			int lineHeight,
			int lineSpacing,
			int irontSidePadding,
			int lineY,
			int drawWidth,
			boolean atSelectedLine)
	{
		drawWidth++;
		g.setColor(Skin.palette[42]);
		g.fillRect(irontSidePadding, lineHeight + lineY, ListScreen.stripeWidth, drawWidth);
	}

	/** Returns the Dutch compass direction for an angle in degrees (0 = east, counter-clockwise). */
	public static final String getDirectionName(int degrees) {
		if (degrees < 0) {
			degrees += 360;
		}
		if (degrees > 22 && degrees < 67) {
			return "Noord-oosten";
		}
		if (degrees >= 67 && degrees <= 112) {
			return "Noorden";
		}
		if (degrees > 112 && degrees < 157) {
			return "Noord-westen";
		}
		if (degrees >= 157 && degrees <= 202) {
			return "Westen";
		}
		if (degrees > 202 && degrees < 247) {
			return "Zuid-westen";
		}
		if (degrees >= 247 && degrees <= 292) {
			return "Zuiden";
		}
		if (degrees > 292 && degrees < 337) {
			return "Zuid-oosten";
		}
		return "Oosten";
	}

	public static String getGpsIntervalText() {
		String text = null;
		if (Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0) {
			text = "GPS position reported to server every: ";
			if (Settings.reportIntervalMs >= 60000) {
				text += "" + (Settings.reportIntervalMs / 60000) + " min";
			} else {
				text += "" + (Settings.reportIntervalMs / 1000) + " sec";
			}
		}
		return text;
	}

	/** draw a button */
	public static final void drawButton(final Graphics g, final boolean pressed, final int x, final int y, final int w, final int h) {
		final int x2 = x + w;
		final int y2 = y + h;
		g.setColor(Skin.palette[pressed ? 81 : 18]);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawLine(x + 1, y, x2 - 2, y);
		g.drawLine(x2 - 1, y + 1, x2 - 1, y2 - 2);
		g.drawLine(x2 - 2, y2 - 1, x + 1, y2 - 1);
		g.drawLine(x, y2 - 2, x, y + 1);

		g.setColor(Skin.palette[pressed ? 20 : 19]);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);

		if (!pressed) {
			// gradient edges
			g.setColor(Skin.palette[pressed ? 20 : 24]);
			g.drawLine(x + 1, y + 1, x2 - 2, y + 1);
			g.drawLine(x + 1, y + 2, x + 1, y2 - 2);
			g.setColor(Skin.palette[pressed ? 20 : 25]);
			g.drawLine(x + 2, y2 - 2, x2 - 2, y2 - 2);
			g.drawLine(x2 - 2, y + 2, x2 - 2, y2 - 3);
		}
	}

	/**
	 * Draw pixel-based heading arrow around a base point.
	 */
	public static final void drawHeadingIndicator(
			final Graphics g,
			final int baseX,
			final int baseY,
			final int radius,
			final int degrees0to360) {

		final int spread = 143;

		// points - we need the next point for last drawline
		int x1 = (baseX - (NavUtils.sinDeg(degrees0to360) * radius / 127));
		int y1 = (baseY - (NavUtils.cosDeg(degrees0to360) * radius / 127));
		int x2 = (baseX - (NavUtils.sinDeg(degrees0to360 - spread) * radius / 127));
		int y2 = (baseY - (NavUtils.cosDeg(degrees0to360 - spread) * radius / 127));
		int x3 = baseX;
		int y3 = baseY;
		int x4 = (baseX - (NavUtils.sinDeg(degrees0to360 + spread) * radius / 127));
		int y4 = (baseY - (NavUtils.cosDeg(degrees0to360 + spread) * radius / 127));

		g.setColor(Skin.palette[25]);
		NavUtils.drawThickLine(g, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
		NavUtils.drawThickLine(g, x2 + 1, y2 + 1, x3 + 1, y3 + 1);
		NavUtils.drawThickLine(g, x3 + 1, y3 + 1, x4 + 1, y4 + 1);
		NavUtils.drawThickLine(g, x4 + 1, y4 + 1, x1 + 1, y1 + 1);

		g.setColor(Skin.palette[62]);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(Skin.palette[63]);
		g.fillTriangle(x1, y1, x4, y4, x3, y3);
		g.setColor(Skin.palette[60]);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x4, y4);
		g.drawLine(x4, y4, x1, y1);
	}

	public static final String formatDistanceShort(final int metres)
	{
		String distanceText = null;

		if (Settings.useImperialUnits) {
			// Miles
			final int miles = metres / 1609;
			if (miles > 10) {
				distanceText = Integer.toString(miles)+ " mi" ;
			} else if (miles >= 1) {
				// Miles and tenth parts
				final int miles10parts = (metres / 161);
				final int miles1 = (miles10parts / 10);
				int miles10 = miles10parts - miles1 * 10;
				distanceText = Integer.toString(miles1) + "." + miles10 + " mi" ;
			} else {
				// Yards
				final int yards = metres * 1094 / 1000;
				if (yards > 400) {
					distanceText = Integer.toString(yards / 100) + "00 yds";
				} else if (yards > 100) {
					distanceText = Integer.toString((yards / 50) * 50) + " yds";
				} else if (yards >= 10) {
					distanceText = Integer.toString(yards / 10) + "0 yds";
				} else {
					distanceText = Integer.toString(0) + " yds";
				}
			}
		} else {
			// Km
			if (metres > 10000) {
				distanceText = Integer.toString(metres /  1000) + " km" ;
			} else if (metres > 1000) {
				// Km and tenth parts, rounded down
				final int km = metres / 1000;
				final int km10 = (metres - km * 1000) / 100;
				distanceText = Integer.toString(km) + "." + km10 + " km" ;
			} else if (metres > 400) {
				distanceText = Integer.toString(metres /  100) + "00 m" ;
			} else if (metres > 100) {
				distanceText = Integer.toString(50 * (metres /  50)) + " m" ;
			} else if (metres >= 10) {
				distanceText = Integer.toString(metres /  10) + "0 m" ;
			} else {
				distanceText = Integer.toString(0) + " m" ;
			}
		}

		return distanceText;
	}

	public static final String formatDistanceWithUnits(final int metres, final boolean nautical)
	{
		StringBuffer distanceText = new StringBuffer(20);

		if (nautical) {
			// Nautical miles
			final int nm100 = metres / 185;
			distanceText.append(nm100 / 10);
			if (nm100 < 1000) {
				distanceText.append(".");
				distanceText.append(nm100 % 10);
			}
			distanceText.append(" nm");
		} else if (Settings.useImperialUnits) {
			// Miles
			final int miles = metres / 1609;
			if (miles > 10) {
				distanceText.append(miles);
				distanceText.append(" mi");
			} else if (miles >= 1) {
				// Miles and tenth parts
				final int miles10parts = (metres / 161);
				final int miles1 = (miles10parts / 10);
				int miles10 = miles10parts - miles1 * 10;
				distanceText.append(miles1);
				distanceText.append(".");
				distanceText.append(miles10);
				distanceText.append(" mi");
			} else {
				// Yards
				final int yards = metres * 1094 / 1000;
				distanceText.append(yards);
				distanceText.append(" yds");
			}
		} else {
			// Km
			if (metres > 100000) {
				distanceText.append(metres /  1000);
				distanceText.append(" km");
			} else if (metres >= 1000) {
				// Km and tenth parts, rounded down
				final int km = metres / 1000;
				final int km10 = (metres - km * 1000) / 100;
				distanceText.append(km);
				distanceText.append(".");
				distanceText.append(km10);
				distanceText.append(" km");
			} else {
				distanceText.append(metres);
				distanceText.append(" m");
			}
		}

		return distanceText.toString();
	}

	/**
	 * Format a speed in km/h or mph.
	 * @param speed 				Speed in 0.1 km / h.
	 * @param units 				If true, include a trailing units marker, e.g. " km/h".
	 * @return 						A string representing the speed properly formatted.
	 */
	public static String formatSpeed(int speed, boolean units) {
		String result = null;
		if (speed == -1) {
			// unknown
			result = "?";
		} else {
			if (Settings.useImperialUnits) {
				speed = 62 * speed /100; // km/h -> mph
			}

			result = Integer.toString((speed + 5) /  10);
		}
		if (units) {
			result += Settings.useImperialUnits ? " mph" : " km/h";
		}
		return result;
	}

	/** Format a speed rounded to 0, 5, 10, 15... */
	public static String formatSpeedRounded(int speed, boolean units) {
		if (Settings.useImperialUnits) {
			speed = 62 * speed /100; // km/h -> mph
		}

		String result = Integer.toString(((speed + 2) /  5) * 5);

		if (units) {
			result += Settings.useImperialUnits ? " mph" : " km/h";
		}
		return result;
	}

	public static final String formatDuration(int secs, boolean includeSeconds) {
		int minutes = secs / 60;
		int hours = minutes / 60;
		secs -= minutes * 60;
		minutes -= hours * 60;
		StringBuffer buffer = new StringBuffer(6);
		buffer.append(hours);
		buffer.append(minutes < 10 ? ":0" : ":");
		buffer.append(minutes);
		if (includeSeconds || (minutes == 0 && hours == 0)) {
			buffer.append(secs < 10 ? ":0" : ":");
			buffer.append(secs);
		}
		return buffer.toString();
	}

	/**
	 * Returns the time (now + secs) as string HH:MM.
	 * @param secs Seconds from now.
	 * @return The time (now + secs) as string HH:MM.
	 */
	public static final String getTimeAfterSeconds(int secs) {
		String s = "";

		Calendar calendar = Calendar.getInstance();
		if (calendar != null) {
			calendar.setTime(new Date(calendar.getTime().getTime() + (secs * 1000L)));

			s = NavUtils.formatTime(calendar);
		}

		return s;
	}

	/** Formats a "yyyy-MM-dd HH:mm" format date in the default time zone. */
	public static final String formatDate(Calendar calendar, boolean includeHours)
	{
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		String dayString = day < 10 ? "0" + day : "" + day;
		String monthString = month < 10 ? "0" + month : "" + month;
		String text = calendar.get(Calendar.YEAR) + "-" + monthString + "-" + dayString;
		if (includeHours) {
			text += " " + formatTime(calendar);
		}
		return text;
	}

	/** Formats a "HH:mm" format time in the default time zone. */
	public static final String formatTime(Calendar calendar)
	{
		int mins = calendar.get(Calendar.MINUTE);
		int hours;
		StringBuffer buffer = new StringBuffer(8);
		if (Settings.use12HourClock) {
			hours = calendar.get(Calendar.HOUR);
			if (hours == 0)
				hours = 12;
		} else {
			hours = calendar.get(Calendar.HOUR_OF_DAY);
		}

		buffer.append(hours);
		buffer.append(mins < 10 ? ":0" : ":");
		buffer.append(mins);

		if (Settings.use12HourClock) {
			buffer.append(calendar.get(Calendar.AM_PM) == Calendar.AM? " AM": " PM");
		}

		return buffer.toString();
	}

	public static String capitalize(String text) {
		return "" + Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	public static String replaceFirstOccurrence(String text, String match, String replace)
	{
		// Locate match.
		int matchIndex = text.indexOf(match);
		if (matchIndex != -1) {
			text = text.substring(0, matchIndex) + replace +
					text.substring(matchIndex + match.length());
		}

		// Return the result.
		return text;
	}

	public static String fillFirstPlaceholder(String text, String value) {
		return replaceFirstOccurrence(text, "%1", value);
	}

	public static String fillTwoPlaceholders(String text, String value1, String value2) {
		return replaceFirstOccurrence(replaceFirstOccurrence(text, "%1", value1), "%2", value2);
	}

	public static String emptyIfDigit(int number) {
		return number >= '0' && number <= '9' ? "" : null;
	}

	/**
	 * @param number 1..7; any other value gives "achtste".
	 * @return A text number.
	 */
	public static String ordinalWord(int number) {
		String word = "";
		switch (number) {
		case 1: word = "eerste"; break;
		case 2: word = "tweede"; break;
		case 3: word = "derde"; break;
		case 4: word = "vierde"; break;
		case 5: word = "vijfde"; break;
		case 6: word = "zesde"; break;
		case 7: word = "zevende"; break;
		default: word = "achtste";
		}
		return word;
	}

	/** Returns a region of the image; the transform argument is ignored. */
	public static Image cropImage(Image image, int offsetX, int offsetY, int width, int height, int transform) {
		return Image.createImage(image, offsetX, offsetY, width, height, 0);
	}

	/** Uses the image cache to load the image and draws one frame of it. */ 
	public static final void drawCachedSprite(Graphics g, String cropKey, int default_frame, int frameWidth, int frameWidthOffset, int x, int y, int transform) {
		Image image = loadImage(cropKey);
		drawSpriteFrame(g, image, default_frame, frameWidth, frameWidthOffset, x, y, transform);
	}

	/** Draws one frame of a horizontal strip image; the last argument is used as the anchor. */
	public static final void drawSpriteFrame(Graphics g, Image image, int default_frame, int frameWidth, int frameWidthOffset, int x, int y, int transform) {
		int imageHeight = image.getHeight();
		int sourceX = default_frame * frameWidth +frameWidthOffset;

		g.drawRegion(image, sourceX, 0, frameWidth, imageHeight, 0, x, y, transform);
	}

	public static boolean sendSms(String text, String phone, int port) {
		Lightpilot.log("send: "+text+" to "+phone+(port > 0 ? ":"+port:""));
		MessageConnection connection = null;
		try {
			if (port > 0) {
				phone += (":" + port);
			}
			connection = (MessageConnection) Connector.open("sms://" + phone);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(text);
			connection.send(message);

			return true;
		} catch (Throwable t) {
			Lightpilot.logError("Could not send SMS", t);
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
			}
		}

	}

	/**
	 * Initiates a voice call to the provided phone number. Any characters other than digits and a leading plus (+) sign are discarded.
	 * @param phoneNumber The number to call.
	 */
	public static void callPhone(String phoneNumber)
	{
		try {
			int length = phoneNumber.length();
			StringBuffer digits = new StringBuffer(length);
			for (int i = 0; i < length; i++) {
				char character = phoneNumber.charAt(i);
				if (Character.isDigit(character) || (digits.length() == 0 && character == '+')) {
					digits.append(character);
				}
			}

			String s = "tel:"+digits.toString();
			((MIDlet)Lightpilot.instance).platformRequest(s);
		} catch (Throwable t) {
			Lightpilot.logError("Call", t);
		}
	}

	public static void openUrl(String s) {
		try {
			((MIDlet)Lightpilot.instance).platformRequest(s);
		} catch (Throwable t) {
			Lightpilot.logError("Open "+s, t);
		}
	}

	// Remove spaces, dashes and line breaks.
	public static String removeSpacesAndDashes(String phoneNumber)
	{
		int length = phoneNumber.length();
		StringBuffer buffer = new StringBuffer(length);

		for (int i = 0; i < length; i++) {
			char c = phoneNumber.charAt(i);
			if (c != ' ' && c != '-' && c != '\n' && c != '\u000B' && c != '\r') {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	public static final boolean objectsEqual(Object i1, Object i2) {
		return i1 == null ? i2 == null : i1.equals(i2);
	}

	public static final void serviceRepaintsAsync(final Canvas canvas) {
		new Thread() {
			private final Canvas target = canvas;
			public void run() {
				target.serviceRepaints();
			}
		}.start();
	}

	public static final void doNothing(Canvas c, String s) {  }

	// MATH

	/**
	 * Convert radians to degrees.
	 */
	public static float radToDeg( float radians )
	{
		return radians * 180.0f / 3.141592653589793f;
	}

	/**
	 * Convert degrees to radians.
	 */
	public static float degToRad( float degrees )
	{
		return degrees * 3.141592653589793f / 180.0f;
	}

	/**
	 * Approximates the square root of the specified number with the given
	 * number of Newton iterations. Returns 0 for 0.
	 *
	 * @param number The number to calculate the square root of.
	 * @param maxRecursionDepth The number of iterations.
	 * @return The approximate square root of the specified number.
	 */
	public static float sqrtIterative( float number, int maxRecursionDepth )
	{
		if ( number == 0 ) {
			return number;
		}

		int recursionDepth = 0;
		float min = number / 2;
		for (int recursionDepthx = recursionDepth; recursionDepthx < maxRecursionDepth; recursionDepthx++) {
			min = 1 / 2.0f * (min + number / min);
		}

		return min;
	}

	/**
	 * Approximation of cos( a ).
	 */
	public static float cosApprox( float a )
	{
		return sinApprox( a + 1.570795f );
	}

	/**
	 * Approximation of arccos( a ).
	 */
	public static float arcCosApprox( float a )
	{
		return arcSinApprox( -a / sqrtIterative( -a * a + 1.0f, 12 ) ) + 3.141592653589793f / 2.0f;
	}

	/**
	 * Approximation of atan( a ) using a series expansion.
	 */
	public static float arcSinApprox( float a )
	{
		float aAbs = a < 0? -a: a;
		if ( aAbs > 1.0f ) {
			return (a < 0 ? -1.570795f : 1.570795f) - arcSinApprox( 1.0f / a );
		}
		if ( aAbs > 0.5f ) {
			return 2.0f * arcSinApprox( (sqrtIterative( 1.0f + a * a, 12 ) - 1.0f) / a );
		}

		float a2 = a * a;
		float a3 = a2 * a;
		float a5 = a3 * a2;
		float a7 = a5 * a2;
		return a - a3 / 3.0f + a5 / 5.0f - a7 / 7.0f + a7 * a2 / 9.0f;
	}

	/**
	 * Uses the Taylor series to approximate sin( x ) for the specified value.
	 *
	 * @param a The number to calculate the sin of.
	 * @return The sin of the specified angle (radians).
	 */
	public static float sinApprox( float a )
	{
		// clamp
		while (a > 3.141592653589793f) a -= 2 * 3.141592653589793f;
		while (a < -3.141592653589793f) a += 2 * 3.141592653589793f;
		if ( a > 1.570795f ) {
			a = 3.141592653589793f - a ;
		} else if ( a < -1.570795f ) {
			a = -3.141592653589793f - a;
		}

		float a2 = a * a;
		float a3 = a * a2;
		float a5 = a3 * a2;
		float a7 = a5 * a2;
		return a - a3 / 6.0f + a5 / 120.0f - a7 / 5040.0f + a7 * a2 / 362880.0f;
	}

	/**
	 * Derived from cosApprox( float ) and sinApprox( float ).
	 */
	public static float tanApprox( float a )
	{
		return sinApprox( a ) / cosApprox( a );
	}

	/** Max float */
	public static float maxFloat(float a, float b) {
		return a > b ? a : b;
	}
	
	public static void sortVectorByDistance(Vector vector, int order)
	{
		ItemComparator key = null;
		final int length = vector.size();
		int i, j;
		for (j = 1; j < length; j++) {
			i = j;
			key = (ItemComparator)vector.elementAt(j);
			while ((i != 0) && (key.compare(vector.elementAt(i - 1), order) < 0)) {
				vector.setElementAt(vector.elementAt(i - 1), i);
				i--;
			}
			vector.setElementAt(key, i);
		}
	}

	public static void sortArrayByDistance(ItemComparator[] array, int order) {
		ItemComparator key = null;
		final int length = array.length;
		int i, j;
		for (j = 1; j < length; j++) {
			i = j;
			key = array[j];
			while ((i != 0) && (key.compare(array[i - 1], order) < 0)) {
				array[i] = array[i - 1];
				i--;
			}
			array[i] = key;
		}
	}

	/** Shows the title on the owner display. */
	public static void updateTitle(Displayable owner, String title) {
		owner.setTitle(title);
	}

}
