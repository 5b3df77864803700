package se.pridatra.lp.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;

/**
 * Misc static utility functions
 */
public abstract class NavUtils {
    // Cosine table in whole degrees, scaled to +-127.
    static final byte[] sinTable = new byte[] {
        127, 127, 127, 127, 127, 126, 126, 126, 126, 125, 125, 124, 124, 123, 123, 122, 122, 121,
        120, 120, 119, 118, 117, 116, 116, 115, 114, 113, 112, 111, 109, 108, 107, 106, 105, 103, 102, 101, 99, 98,
        97, 95, 94, 92, 91, 89, 87, 86, 84, 82, 81, 79, 77, 76, 74, 72, 70, 68, 66, 64, 63, 61, 59, 57, 55, 53, 51,
        49, 47, 44, 42, 40, 38, 36, 34, 32, 30, 27, 25, 23, 21, 19, 17, 14, 12, 10, 8, 6, 3, 0, 0, -3, -6, -8, -10,
        -12, -14, -17, -19, -21, -23, -25, -27, -30, -32, -34, -36, -38, -40, -42, -44, -47, -49, -51, -53, -55,
        -57, -59, -61, -63, -64, -66, -68, -70, -72, -74, -76, -77, -79, -81, -82, -84, -86, -87, -89, -91, -92,
        -94, -95, -97, -98, -99, -101, -102, -103, -105, -106, -107, -108, -109, -111, -112, -113, -114, -115, -116,
        -116, -117, -118, -119, -120, -120, -121, -122, -122, -123, -123, -124, -124, -125, -125, -126, -126, -126,
        -126, -127, -127, -127, -127, -127, -127, -127, -127, -127, -127, -126, -126, -126, -126, -125, -125, -124,
        -124, -123, -123, -122, -122, -121, -120, -120, -119, -118, -117, -116, -116, -115, -114, -113, -112, -111,
        -109, -108, -107, -106, -105, -103, -102, -101, -99, -98, -97, -95, -94, -92, -91, -89, -87, -86, -84, -82,
        -81, -79, -77, -76, -74, -72, -70, -68, -66, -64, -63, -61, -59, -57, -55, -53, -51, -49, -47, -44, -42,
        -40, -38, -36, -34, -32, -30, -27, -25, -23, -21, -19, -17, -14, -12, -10, -8, -6, -3, 0, 0, 3, 6, 8, 10,
        12, 14, 17, 19, 21, 23, 25, 27, 30, 32, 34, 36, 38, 40, 42, 44, 47, 49, 51, 53, 55, 57, 59, 61, 63, 64, 66,
        68, 70, 72, 74, 76, 77, 79, 81, 82, 84, 86, 87, 89, 91, 92, 94, 95, 97, 98, 99, 101, 102, 103, 105, 106,
        107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119, 120, 120, 121, 122, 122, 123, 123, 124,
        124, 125, 125, 126, 126, 126, 126, 127, 127, 127, 127, 127
    };
    /**
     * Fixed-point factor 180 / baseConstant; angleBetween multiplies the atan2 result by it to get
     * degrees.
     */
    private static long baseTime = FixedPointMath.divide(FixedPointMath.toFixed(180L), FixedPointMath.baseConstant);
    
    
    /**
     * Get text strings from case-statements.
     * 
     * This should always return a message. If the requested message is not found, a
     * default message is returned instead.
     */
    public static String getMessage(int key) {
        String ret;
        // Unknown keys fall through to the default text, so a message is always returned. Keys 20
        // and 21 share one text.
        switch (key) {
            case 11:
                ret = "Rutten är för lång.";
                break;
            case 12:
                ret = "Rutten kan ej beräknas.\n\nDestinationen ligger ej på en giltig väg. "
                        + "Var vänlig kontrollera att destinationen är på en navigerbar väg.";
                break;
            case 13:
                ret = "Rutten kan ej beräknas.\n\nStartpunkten ligger ej nära en giltig väg eller "
                        + "GPS:ens positionsangivelse är felaktig.\n"
                        + "Kontrollera bilens positions eller försök igen senare.";
                break;
            case 14:
                ret = "Rutten kan ej beräknas.\n\nDet finns ingen navigerbar koppling mellan start " +
                        "och destination. Var vänlig kontrollera positionen för nuvarande startpunkt " +
                        "och destination.";
                break;    
            case 15:
                ret = "Rutten kan ej beräknas.\n\nDet finns ingen väg mellan start och destination utan att" +
                        " du passerar vägtullarna i Stockholm. Vänligen välj en annan typ av rutt. T.ex. snabbaste.";
                break;
            case 20:
                ret = "Inga adresser hittades";
                break;
            case 21:
                ret = "Inga adresser hittades";
                break;
            case 22:
                ret = "Hittar ej gatunamn";
                break;
            case 30:
                ret = "Ingen adress hittades.";
                break;
            case 40:
                ret = "Positionen är inte angiven på ett känt format.";
                break;
            case 60:
                ret = "Du har skrivit in en felaktig licensnyckel.\n\n" +
                        "Var god kontrollera att nyckeln matats in exakt som den anges med stora " +
                        "och små bokstäver.";
                break;
            case 72:
                ret = "Denna version är för gammal. Vänligen uppgradera!";
                break;
            case 61:
                ret = "Din prenumeration är avslutad. Förläng din prenumeration genom att välja '%1'.";
                // The %1 is filled here, whereas key 68 returns its %1 for the caller to fill.
                ret = fillOneArg(ret, "Förläng");
                break;
            case 69:
                ret = "Kunde inte förlänga din prenumeration. Felaktig förlängningskod!";
                break;
            case 68:
                ret = "%1 kan skicka detta SMS automatiskt. Vill du tillåta detta?";
                break;
            case 63:
                ret = "Ett problem uppstod vid autentisieringen.\nVänligen försök igen.";
                break;
            case 62:
                ret = "Registrering ej tillåten.\nVar god kontakta helpdesk för mer information.";
                break;
            case 1001:
                ret = "Saknar rättigheter att etablera kontakt med navigationsservern.\n\n" +
                        "Kontrollera dina inställningar för java.";
                break;  
            case 1000:
                ret = "Kunde ej etablera kontakt med navigationsservern.\n\n" +
                        "Kontrollera dina inställningar för Internet eller försök igen vid ett senare tillfälle.";
                break;
            case 71:
                ret = "Servern är oåtkomlig på grund av underhållsarbete.\n\n" +
                        "Var god försök igen senare.";
                break;
            default:
                ret = "Tjänsten är tillfälligt oåtkomlig.\n\nVar god försök igen senare!";
                break;
        }
        return ret;
    }
    
    /*-----------------------------------------------------------------------*/
    /**
     * Return a new image: the named image mirrored horizontally and drawn over
     * a background filled with the given color, so transparent pixels take that color.
     */
    public static Image getTintedImage(String name, int color) {
        // The "F#" prefix keeps tinted entries apart from the plain ones that loadImage caches
        // under the bare name.
        String key = "F#" + color + "#" + name;
        Image image = (Image) imageCache.get(key);
        // The key holds both the color and the name, so each color used for a name is cached
        // separately.
        if (image == null) {
            synchronized (imageCache) {
                image = (Image) imageCache.get(key);
                if (image == null) {
                    // loadImage locks imageCache again, which Java's reentrant monitors allow. The
                    // untinted image is cached as well.
                    imageLoading = loadImage(name);
                    int width = imageLoading.getWidth();
                    int height = imageLoading.getHeight();
                    
                    image = Image.createImage(width, height);
                    Graphics g = image.getGraphics();
                    g.setColor(color);
                    g.fillRect(0, 0, width, height);
                    g.drawRegion(imageLoading, 0, 0, width, height, 
                                 javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0, 0, 0);

                    imageLoading = null;
                    imageCache.put(key, image);
                }
            }
        }
        return image;
    }

    /**
     * Cache for images.
     */
    private static Hashtable imageCache = new Hashtable();
    private static Image imageLoading = null;  // image currently being loaded

    /**
     * Get an image from the application package.
     * This method caches all images in RAM for fast re-use.
     */
    public static Image loadImage(String name) {
        // The first lookup is unlocked. The second lookup, under the lock, ensures only one thread
        // decodes a given name. imageLoading is written only while imageCache is held.
        Image im = (Image) imageCache.get(name);
        
        if (im == null) {
            synchronized (imageCache) {
                im = (Image) imageCache.get(name);
                if (im == null) {
                    try {
                        // Locks are taken in the order imageCache, then Lightpilot.tickLock. A
                        // thread holding tickLock while waiting for imageCache would deadlock with
                        // this one.
                        synchronized (Lightpilot.tickLock) {
                            imageLoading = Image.createImage(name);
                        }
                        im = imageLoading;  // move to local var before clearing imageLoading
                        imageLoading = null;
                        imageCache.put(name, im);
                    } catch (Throwable t) {
                        Lightpilot.logError("getImage " + name, t);
                    }
                }
            }
        }
        return im;
    }

    /**
     * Draw a compass at the specified position, pointing at the specified direction.
     * @param g
     * @param radius Compass radius in pixels
     * @param angle Angle in degrees
     * @param xCenter X coordinate of the center of the compass
     * @param yCenter Y coordinate of the center of the compass
     */
    public static final void drawCompass(Graphics g, int radius, int angle, int xCenter, int yCenter) {
        // the tip reaches twice the radius
        int x2 = xCenter + (radius * sinDegrees(angle) * 2) / 127;
        // Screen y grows downward, so the vertical term is subtracted. sinDegrees returns the
        // table's cosine, so angle 0 points right and 90 points up, matching compassPoint, where
        // about 90 is Norr.
        int y2 = yCenter - (radius * cosDegrees(angle) * 2) / 127;
        // The rear corners lie at one radius, 143 degrees either side of the tip. Integer division
        // by 127 truncates toward zero.
        int x4 = xCenter + (radius * sinDegrees(angle + 143)) / 127;
        int y4 = yCenter - (radius * cosDegrees(angle + 143)) / 127;
        int x6 = xCenter + (radius * sinDegrees(angle - 143)) / 127;
        int y6 = yCenter - (radius * cosDegrees(angle - 143)) / 127;

        g.setColor(Skin.colors[74]);
        drawThickLine(g, x2, y2, x4, y4);
        drawThickLine(g, x4, y4, x6, y6);
        drawThickLine(g, x6, y6, x2, y2);
    }
    
    /**
     * Draw a row of n dots going down in a zigzag.
     * @param g
     * @param x
     * @param y
     * @param normal_dir direction of the zigzag
     * @param n number of dots
     * @return  length of the row
     */
    public static int drawDotRow(Graphics g, int x, int y, boolean normal_dir, int n) {
        // Width is n rounded up to even, plus one. For n = 5 this gives 7, and xtmp runs
        // 0,1,2,1,0. With normal_dir set, the dots sit at x-7, x-5, x-3, x-5, x-7, each 2 pixels
        // below the last.
        int length = ((n + 1) / 2) * 2 + 1;
        
        for (int i = 0; i < n; i ++) {
            int xtmp = (i > n / 2) ? n - i - 1 : i;
            g.fillRect(normal_dir ? x + xtmp * 2 - length : x + length - xtmp * 2 - 3,
                       1 + y + 2 * i,
                       2, 2);
        }
        
        return length;
    }
    

    /**
     * Draw a panel
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;

        g.setColor(Skin.colors[29]);
        // The fill stops one pixel short of the right edge, where the x2 border and the 3-pixel
        // corner diagonals meet. The left end stays square.
        g.fillRect(x, y + 1, w - 1, h - 1);
        g.drawLine(x2 - 1, y + 3, x2 - 1, y2 - 3);
        
        g.setColor(Skin.colors[28]);
        g.drawLine(x, y, x2 - 3, y);
        g.drawLine(x, y2, x2 - 3, y2);
        g.drawLine(x2, y + 3, x2, y2 - 3);

        g.drawLine(x2 - 3, y, x2, y + 3);
        g.drawLine(x2 - 3, y2, x2, y2 - 3);
    }

    /**
     * Render a beveled box.
     */
    public static void drawBevelBox(Graphics g, int sx, int sy, int width, int height, int edge, int fill, int shade) {
        // fill
        g.setColor(Skin.colors[fill]);
        // The edge lines skip the four outer corners and single points fill the inner corner
        // pixels, which rounds the corners. With the shadow, the box covers width + 2 by height +
        // 2 pixels.
        g.fillRect(sx + 1, sy + 1, width - 1, height - 1);

        // outer edge
        g.setColor(Skin.colors[edge]);
        g.drawLine(sx + 0, sy + 1,            sx + 0,            sy + height - 1); // y-
        g.drawLine(sx + 1, sy + 0,            sx + width - 1,    sy + 0         ); // x-
        g.drawLine(sx + width,  sy + 1,            sx + width,        sy + height - 1); // y+
        g.drawLine(sx + 1, sy + height,             sx + 1 + width - 2, sy + height        ); // x+

        g.drawLine(sx + 1, sy + 1,            sx +1,            sy + 1        );
        g.drawLine(sx + 1, sy + height - 1,   sx + 1,           sy + height - 1);
        g.drawLine(sx + width - 1, sy + 1,    sx + width - 1,   sy + 1        );
        g.drawLine(sx + width - 1, sy + height - 1, sx + width - 1, sy + height - 1);

        // shadow
        g.setColor(Skin.colors[shade]);
        g.drawLine(sx + width + 1, sy + 2,   sx + width + 1,       sy + height    ); // right side shadow
        g.drawLine(sx + 2,         sy + height + 1,    sx + width + 0,    sy + height + 1); // bottom side
        g.drawLine(sx + width,     sy + height,    sx + width,        sy + height    ); // bottom right corner
    }
    
    /**
     * URL-encodes a string.
     */
    public static String urlEncode(String u) {
        int l = u.length();
        StringBuffer b = new StringBuffer(l);
        for (int i = 0; i < l; i++) {
            char c = u.charAt(i);
            // Letters, digits and . - _ * pass through unchanged, and a space becomes '+', as in
            // form encoding.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                     c == '.' || c == '-' ||  c == '_' ||  c == '*') {
                b.append(c);
            } else if (c == ' ') {
                b.append('+');
            } else {
                // Each char is written as its UTF-16 value in hex, not as UTF-8 bytes, so 'å'
                // becomes %E5. Values under 16 get a leading zero: a newline gives %0A.
                b.append('%');
                if (c < 16) {
                    b.append('0');  // always two hex digits
                }
                b.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return b.toString();
    }

    /**
     * @param degrees * 100000
     */
    public static final int sinTableScaled(int degrees) {
        // Negative angles are mirrored, which suits a cosine table. There is no wrap, so the
        // magnitude must stay inside the table; 4500000 reads index 45.
        if (degrees < 0) {
            degrees = -degrees;
        }
        
        return sinTable[degrees / 100000];
    }
    
    /**
     * Return the table value for an angle in degrees, wrapping one turn.
     */
    public static final int sinDegrees(int degrees) {
        // Only one turn is added or removed, so the angle must lie in [-360, 720); anything
        // further out indexes past the table and throws. The table holds cosines, so this returns
        // 127·cos, e.g. 0 gives 127 and 90 gives 0.
        if (degrees < 0) {
            degrees += 360;
        } else if (degrees >= 360) {
            degrees -= 360;
        }
        return (int)sinTable[degrees];
    }

    /**
     * Return the table value for an angle in degrees shifted by 90 degrees.
     */
    public static final int cosDegrees(int degrees) {
        // The -90 shift (or +270 for negatives, the same angle one turn up) turns the cosine table
        // into 127·sin, e.g. 90 gives 127. Accepted input is [-630, 810).
        if (degrees < 0) {
            degrees += 270;
        } else {
            degrees -= 90;
        }
        return sinDegrees(degrees);
    }

    /**
     * Calculate angle towards a vector (degrees)
     */
    public static final int angleBetween(int y2, int x2) {
        // Arguments are (y, x), as for atan2. baseTime turns the fixed-point result into degrees,
        // which are then rounded.
        int degrees = (int)FixedPointMath.round(FixedPointMath.multiply(FixedPointMath.atan2(FixedPointMath.toFixed(y2), 
                                                                                             FixedPointMath.toFixed(x2)), 
                                                                          baseTime));
        // With both components negative, the result is replaced by -360 minus it, so -135 becomes
        // -225. Results may therefore be negative, which sinDegrees and compassPoint accept down
        // to -360.
        if (y2 < 0 && x2 < 0) {
            // both components negative: adjust the angle
            degrees = -360 - degrees;
        }
        return degrees;
    }

    public static final boolean equal(Object a, Object b) {
        // Two nulls count as equal. A null against a non-null is unequal, and equals is not
        // called.
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Draw a line 2 pixels wide
     */
    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        // The four offset copies form a 2×2 pen, so the line reaches one pixel right of and below
        // the given end points.
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    public static final String compassPoint(int direction) {
        // Figure out location of bug (compass rose)
        if (direction < 0) {
          // Only one turn is added, so input below -360 stays negative and ends up as Öster.
          direction += 360;
        }
        // 90 is Norr and angles grow toward west. Each sector spans 45 degrees around a multiple
        // of 45, with inclusive cardinal bounds and exclusive diagonal bounds. Values at or below
        // 22 or at or above 337 fall through to Öster.
        if (direction > 22 &&direction < 67) {
            return "Nordost";
        } else if (direction >= 67 &&direction <= 112) {
            return "Norr";
        } else if (direction > 112 &&direction < 157) {
            return "Nordväst";
        } else if (direction >= 157 &&direction <= 202) {
            return "Väster";
        } else if (direction > 202 &&direction < 247) {
            return "Sydväst";
        } else if (direction >= 247 &&direction <= 292) {
            return "Söder";
        } else if (direction > 292 &&direction < 337) {
            return "Sydost";
        } else {
            return "Öster";
        }
    }
    
    
    /**
     * Insertion sort for a Vector of Ordered objects
     */ 
    public static void sortVector(Vector v) {
        for (int i = 1, count = v.size(); i < count; i++) {
            Ordered e = (Ordered) v.elementAt(i);
            // The strict < 0 stops at equal elements, so the sort is stable. Every element must be
            // Ordered, or the cast throws. Vectors with zero or one element are left as they are,
            // and cost grows with the square of the size.
            int j = i;
            for (; j != 0 && e.compare(v.elementAt(j - 1)) < 0; --j) {
                    v.setElementAt(v.elementAt(j - 1), j);
            }
            v.setElementAt(e, j);
        }
    }

    /**
     * Insertion sort for an array of Ordered objects
     */ 
    public static void sortArray(Ordered[] v) {
        for (int i = 1, count = v.length; i < count; i++) {
            Ordered e = v[i];
            // Same stable in-place insertion sort; equal elements keep their order.
            int j = i;
            for (; j != 0 && e.compare(v[j - 1]) < 0; --j) {
                    v[j] = v[j - 1];
            }
            v[j] = e;
        }
    }

    public static final void drawButton(Graphics g, boolean pressed, int x1, int y1, int width, int height) {
        int x2 = x1 + width;
        int y2 = y1 + height;
        
        g.setColor(Skin.colors[17]);

        // edge around button
        g.drawLine(x1 + 2, y1,         x2 - 3, y1        );
        g.drawLine(x2 - 1, y1 + 2,     x2 - 1, y2 - 3    );
        g.drawLine(x2 - 3, y2 - 1,     x1 + 2, y2 - 1    );
        g.drawLine(x1,     y2 - 3,     x1,     y1 + 2    );

        // smoothen border
        g.drawLine(x1 + 1, y1 + 1,         x1 + 1,         y1 + 1        );
        g.drawLine(x2 - 2, y1 + 1,   x2 - 2,   y1 + 1        );
        g.drawLine(x2 - 2, y2 - 2,   x2 - 2,   y2 - 2        );
        g.drawLine(x1 + 1, y2 - 2,   x1 + 1,   y2 - 2        );

        // When pressed, the bevel and the fill all use color 19, so the button looks flat.
        g.setColor(Skin.colors[pressed ? 19 : 23]);
        g.drawLine(x1 + 2, y1 + 1, x2 - 3, y1 + 1);     // light top edge 
        g.drawLine(x1 + 2, y1 + 2, x2 - 3, y1 + 2);     // light top edge 
        g.drawLine(x1 + 1, y1 + 2, x1 + 1, y2 - 3);     // light left edge
        g.drawLine(x1 + 2, y1 + 2, x1 + 2, y2 - 3);     // light left edge
        
        g.setColor(Skin.colors[pressed ? 19 : 24]);
        g.drawLine(x1 + 3, y2 - 3, x2 - 2, y2 - 3);     // dark bottom edge
        g.drawLine(x1 + 2, y2 - 2, x2 - 3, y2 - 2);     // lower darker edge
        g.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 3);     // dark smooth
        g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 3);     // right dark right edge
        
        // fill button
        g.setColor(Skin.colors[pressed ? 19 : 18]);
        // The fill is inset 3 pixels on each side to sit inside the bevel. With width or height
        // under 6, nothing is filled.
        g.fillRect(x1 + 3, y1 + 3, width - 6, height - 6);
    }

    /**
     * Draw an arrow shape at the specified position, pointing at the specified direction.
     * @param g
     * @param x1 X coordinate of the rear notch of the arrow
     * @param y1 Y coordinate of the rear notch of the arrow
     * @param radius Arrow length from top to tail.
     * @param angle Angle in degrees
     */
    public static final void drawArrow(Graphics g, int x1, int y1, int radius, int angle) {
        final int ARROW_POINT_WIDTH = 143;  // degrees
        // cosDegrees yields the sine and sinDegrees the cosine, so angle 0 puts the tip straight
        // above (x1, y1) and 90 puts it to the left. With radius 20 and angle 0 the tip is at (x1,
        // y1 - 20).
        int x2 = x1 - (radius * cosDegrees(angle)) / 127;
        int y2 = y1 - (radius * sinDegrees(angle)) / 127;
        // The two wing corners sit at the full radius, 143 degrees either side of the tip, and
        // (x1, y1) is the inner notch, so the outline runs tip, wing, notch, wing.
        int x3 = x1 - (radius * cosDegrees(angle - ARROW_POINT_WIDTH)) / 127;
        int y3 = y1 - (radius * sinDegrees(angle - ARROW_POINT_WIDTH)) / 127;
        int x5 = x1;
        int y5 = y1;
        int x6 = x1 - (radius * cosDegrees(angle + ARROW_POINT_WIDTH)) / 127;
        int y6 = y1 - (radius * sinDegrees(angle + ARROW_POINT_WIDTH)) / 127;

        // Draw shadow
        g.setColor(Skin.colors[24]);
        drawThickLine(g, x2 + 1, y2 + 1, x3 + 1, y3 + 1);
        drawThickLine(g, x3 + 1, y3 + 1, x5 + 1, y5 + 1);
        drawThickLine(g, x5 + 1, y5 + 1, x6 + 1, y6 + 1);
        drawThickLine(g, x6 + 1, y6 + 1, x2 + 1, y2 + 1);

        // Draw light part
        g.setColor(Skin.colors[61]);
        g.fillTriangle(x2, y2, x3, y3, x5, y5);    // 2, 3, 5

        // Draw dark part
        g.setColor(Skin.colors[62]);
        g.fillTriangle(x2, y2, x6, y6, x5, y5); // 2, 6, 5

        // Draw frame
        g.setColor(Skin.colors[59]);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x5, y5);
        g.drawLine(x5, y5, x6, y6);
        g.drawLine(x6, y6, x2, y2);
    }
    
    public static final void drawTick(Graphics g, int left, int top, int spot, int height, int maxspot) {
        // maxspot must be non-zero. With height 100, maxspot 400 and spot 200, the thumb is 25
        // pixels long, starts 50 below top, and is drawn 2 pixels wide just left of left.
        int l = (height * height) / maxspot;        // length of tick (scroll bar)         
        int o = (height * spot) / maxspot;          // offset of tick from top
        g.drawLine(left - 2, top + o, left - 2, top + o + l);
        g.drawLine(left - 2 - 1, top + o, left - 2 - 1, top + o + l);
    }
    /**
     * Formats a distance in meters, rounded; imperial units when Settings.showHints is set.
     * @return Formatted string
     */
    public static final String formatDistance(int meters)
    {
        if (Settings.showHints) {
            int hs = meters / 1609;

            // Over ten whole miles (17699 m and up), only whole miles show. From 1 to 10 miles one
            // decimal shows: 2000 m gives 12 tenths, "1.2 mi".
            if (hs > 10) {
                return Integer.toString(hs) + " mi";
            } else if (hs >= 1) {
                int tenths = meters / 161;    // tenths of a mile
                int whole = tenths / 10;
                return Integer.toString(whole) + "." + (tenths - whole*10)  + " mi";
            } else {
                // This branch only runs under one mile, so meters * 1094 cannot overflow. Yards
                // are truncated to hundreds above 400, to fifties above 100, and to tens from 10:
                // 500 m gives 547, shown as "500 yds". Below 10 yards, and for negative input, the
                // result is "0 yds".
                hs = (int)(meters * 1094 / 1000);   // yards(=m*1,0936)
                if (hs > 400) {
                    return Integer.toString(hs / 100) + "00 yds";
                } else if (hs > 100) {
                    return Integer.toString((hs / 50)*50) + " yds";
                } else if (hs >= 10) {
                    return Integer.toString(hs / 10) + "0 yds";
                } else {
                    return "0 yds";
                }
            }
        } else {	// metric
            // Exactly 1000 m is not over 1000, so it shows as "1000 m"; exactly 10000 m shows as
            // "10.0 km". 1550 m is truncated to "1.5 km", and negative input gives "0 m".
            if (meters > 10000) {
                return Integer.toString(meters / 1000) + " km";
            } else if (meters > 1000) {
                int km = meters / 1000;
                int hm = (meters - km*1000) / 100;  // hektometers
                return Integer.toString(km) + "." + hm  + " km";
            } else if (meters > 400) {
                return Integer.toString(meters / 100) + "00 m";
            } else if (meters > 100) {
                return Integer.toString(50 * (meters / 50)) + " m";
            } else if (meters >= 10) {
                return Integer.toString(meters / 10) + "0 m";
            } else {
                return "0 m";
            }
        }
    }

    /**
     * Formats a distance in meters with its unit.
     * switchUnit selects nautical miles; otherwise imperial units when Settings.showHints is set.
     * @return Formatted string
     */
    public static final String formatDistanceLabeled(int meters, boolean switchUnit) {
        StringBuffer buffer = new StringBuffer(20);
        if (switchUnit) {
            // 185 m is about a tenth of a nautical mile, so 10000 m gives 54, shown as "5.4 nm".
            // From 1000 tenths (185000 m) on, the decimal is dropped, e.g. "100 nm".
            int nmm = meters / 185;   // tenths of a nautical mile
            buffer.append(nmm / 10);
            if (nmm < 1000) {
                buffer.append(".");
                buffer.append(nmm % 10);
            }
            buffer.append(" nm");
        } else if (Settings.showHints) {
            int hs = meters / 1609; // miles

            if (hs > 10) {
                buffer.append(hs);
                buffer.append(" mi");
            } else if (hs >= 1) {
                hs = meters / 161; // tenths of a mile
                int hs0 = hs / 10;
                int hs1 = hs - hs0*10;
                buffer.append(hs0);
                buffer.append(".");
                buffer.append(hs1);
                buffer.append(" mi");
            } else {
                // Unlike formatDistance, yards and meters are printed here without rounding.
                hs = meters * 1094 / 1000;   // yards(=m*1.0936)
                buffer.append(hs);
                buffer.append(" yds");
            }
        } else {    // Metric
            // Above 100 km only whole km show. From 1000 m one truncated decimal shows, so 1000 m
            // gives "1.0 km".
            if (meters > 100000) {
                buffer.append(meters / 1000);
                buffer.append(" km");
            } else if (meters >= 1000) {
                int km = meters / 1000;
                int hm = (meters - km * 1000) / 100;  // hectometers
                buffer.append(km);
                buffer.append(".");
                buffer.append(hm);
                buffer.append(" km");
            } else {
                buffer.append(meters);
                buffer.append(" m");
            }
        }
        return buffer.toString();
    }
    
    /**
     * Formats a speed given in km/h; converted to mph when Settings.showHints is set.
     */
    public static String formatSpeed(int speed, boolean addUnit) {
    	if (Settings.showHints) {
    		speed = speed * 62 / 100;	// miles/h
    	}
        String out = Integer.toString(speed);
        if (addUnit) {
        	if (Settings.showHints) {
        		out = out + " mph";
        	} else {
        		out = out + " km/h";
        	}
        }
        return out;
    }    

    
    /**
     * Formats time in seconds as h:mm.
     * @return Formatted string
     */
    public static final String formatDuration(int time)
    {
        // The time is rounded to the nearest minute, with a minimum of one: 0 s and 29 s both give
        // "0:01", 90 s gives "0:02", 3599 s gives "1:00". Hours are not capped, so 100000 s gives
        // "27:47".
        int min = (time + 30) / 60;  // minutes
        
        // Prevent from showing zero;
        if (min < 1) {
            min = 1;
        }
        
        int h = min / 60;
        int m = min - h*60;

        // Create string
        StringBuffer buffer = new StringBuffer(6);
        buffer.append(h);
        buffer.append((m < 10 ? ":0" : ":"));
        buffer.append(m);
        return buffer.toString();
    }
    
    /**
     * @param delay Seconds into the future
     */
    public static final String formatTimeFromNow(int delay) {
        Calendar cal = Calendar.getInstance();
        // 1000L keeps the product in long; as an int it would overflow once the delay passes about
        // 24 days.
        cal.setTime(new Date(cal.getTime().getTime() + delay * 1000L));
        return formatClock(cal);
    }
    
    
    /**
     * Formats a date-time as yyyy-mm-dd hh:mm
     */
    public static final String formatDateTime(Calendar cal) {
        // Calendar.MONTH counts from zero, add one to get the right month.
        int month = cal.get(Calendar.MONTH) + 1;
        // Month and day are zero-padded to two digits; the year is printed as is.
        String monthStr = (month < 10 ? "0" : "") + month;
        
        // Day of month is correct, no plus 1, starts counting from 1
        int date  = cal.get(Calendar.DATE);
        String dateStr = (date < 10 ? "0" : "") + date;
        
        return cal.get(Calendar.YEAR) + "-" + monthStr + "-" + dateStr + " " + formatClock(cal);
    }
    
    /**
     * Formats clock time as a string
     */
    public static final String formatClock(Calendar cal) {
        StringBuffer buffer = new StringBuffer(8);
        // clock
        int minute = cal.get(Calendar.MINUTE);
        int hour;                           // clock hour
        // Settings.showTraffic selects the 12-hour clock here. Calendar.HOUR runs 0 to 11, so 12:xx
        // (noon or midnight) would read 0 and is shown as 12 instead. Minutes are zero-padded, hours
        // are not.
        if (Settings.showTraffic) {         // 12-hour clock
            hour = cal.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        } else {
            hour = cal.get(Calendar.HOUR_OF_DAY);  // 24-hour clock
        }

        String am_pm = null;
        if (Settings.showTraffic) {          // 12-hour clock
            am_pm = ((cal.get(Calendar.AM_PM) == Calendar.AM) ? " " + AM : " " + PM);
        }
        
        buffer.append(hour);
        buffer.append((minute < 10 ? ":0" : ":"));
        buffer.append(minute);
        if (am_pm != null) {
            buffer.append(am_pm);
        }
        return buffer.toString();
        
    }
    
    private static final String AM = "AM";
    private static final String PM = "PM";

    /**
     * Replace the first occurrence of a token with a string
     */
    private static String replaceToken(String msg, String token, String arg) {
        // Only the first occurrence is replaced. If the token is missing, msg is returned
        // unchanged.
        int p = msg.indexOf(token);
        if (p != -1) {
            return msg.substring(0, p) + arg + msg.substring(p + token.length());
        } else {
            return msg;
        }
    }
    
    /**
     * Replace the %1 token with a string
     */
    public static String fillOneArg(String msg, String a) {
        return replaceToken(msg, "%1", a);
    }
    
    /**
     * Replace the %1 and %2 tokens with strings
     */
    public static String fillTwoArgs(String msg, String a, String b) {
        // Tokens are replaced in order, first occurrence only, so a "%2" inside a is itself
        // replaced by b.
        msg = replaceToken(msg, "%1", a);
        return replaceToken(msg, "%2", b);
    }

    /**
     * Replace the %1, %2 and %3 tokens with strings
     */
    public static String fillThreeArgs(String msg, String a, String b, String c) {
        msg = replaceToken(msg, "%1", a);
        msg = replaceToken(msg, "%2", b);
        return replaceToken(msg, "%3", c);
    }
    
    public static String ordinalName(int pos) {
        String r;
        
        // Any value outside 1 to 7, including 0 and negatives, yields "åttonde".
        switch (pos) {
            case 1: r = "första"; break;
            case 2: r = "andra"; break;
            case 3: r = "tredje"; break;
            case 4: r = "fjärde"; break;
            case 5: r = "femte"; break;
            case 6: r = "sjätte"; break;
            case 7: r = "sjunde"; break;
            default: r = "åttonde"; break;
        }
        
        return r;
    }
    
    /**
     * Crop a region out of an image; the transform argument is ignored.
     */
    public static Image cropImage( 
            Image source, int x, int y, int width, 
            int height, int transform) 
    {        
        // Transform 0 applies no transformation. The region must lie inside source, or createImage
        // throws.
        Image cropped = Image.createImage(source, x, y, width, 
                                            height, 0);
        return cropped; 
    } 
    
    public static void sendSms(String msg, String number, int port) throws IOException {
        String address;
        if (port != 0) {
            address = "sms://" + number + ":" + port;
        } else {
            address = "sms://" + number;
        }
        MessageConnection messageConnection = (MessageConnection) Connector.open(address);
        try {
            TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(msg);
            messageConnection.send(textMessage);
        } finally {
            messageConnection.close();
        }
    }
    
    /**
     * Asks the platform to handle the given URL.
     */
    public static void openUrl(String url) {
        // Failures are logged and not passed to the caller.
        try {
            ((MIDlet) Lightpilot.instance).platformRequest(url);
        } catch (Throwable t) {
            Lightpilot.logError("Open " + url, t);
        }
    }
    
    /**
     * Quick approximate sqrt() using 10 Newton iterations.
     */
    public static float sqrt(float a) {
        float calc;
        float last;

        if (a == 0.0f) {
            return 0.0f;
        }

        // seed to use as "last calculated value"
        calc = a / 2.0f;

        // currently fixed number of 10 iterations
        for (int i = 0; i < 10; i++) {
            // save last
            last = calc;

            // Newton step toward the root of x² - a. For a = 16 the estimates go 8, 5, 4.1,
            // 4.0012.
            calc = (last + (a / last)) / 2.0f;
        }
        return calc;
    }

    /**
     * Compute cosine for float
     */
    public static float cos(float a) {
        // Swap over to using the angle shift 90 degrees
        // cos(a) = sin (a+90deg);
        return sin(a + 1.570795f);
    }

    /**
     * Compute sine for float using taylor series and trig identity
     * taylor series for sin(x), x=0 is:
     * sin(x) = x - x&#94;3/3! + x&#94;5/5! - x&#94;7/7! + ...
     */
    public static float sin(float a) {
        // bring the angle into [-pi, pi]
        while (a > 3.14159f) {
            // Whole turns are removed one at a time, so very large angles take many passes.
            a -= 6.28318f;
        }
        while (a < -3.14159f) {
            a += 6.28318f;
        }

        float step1, step2, step3;
        float square;
        float result;

        square = a * a;
        step1 = a;
        step2 = a * square;
        step3 = step2 * square;

        // The terms use 3! = 6, 5! = 120 and 7! = 5040, and are applied only after reduction, so
        // |x| is at most about π.
        result = step1 - (step2 / 6.0f) + (step3 / 120.0f) - ((step3 * square) / 5040.0f);

        return result;
    }

    /**
     * Compute tan form sine and cosine
     */
    public static float tan(float a) {
        // Float division does not throw; where cos returns exactly 0, the result is infinite.
        return (sin(a) / cos(a));
    }

    public static float max(float a, float b) {
        // On a tie, or when either operand is NaN, b is returned.
        if (a > b) {
            return a;
        } else {
            return b;
        }
    }
}
