/*
 * Paints a splash image centred on the canvas. The image is picked by ImageSpec.pickSplash for the
 * current size and loaded on first paint into a static field shared by all instances, and
 * clearImage drops it. A failed load leaves it null so the next paint tries again; any other
 * exception is logged.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ImageSpec;

/**
 * A simple canvas for painting a splash image during application startup.
 */
public class SplashCanvas extends Canvas {
    private static Image splashImage = null;

    public void paint( Graphics g ) {
        try {
            final int H = getHeight();
            final int W = getWidth();

            // load the splash image
            if( splashImage == null ) {
                synchronized( Lightpilot.lightsLock ) {
                    final String path = ImageSpec.pickSplash( W, H );

                    try {
                        splashImage = Image.createImage( path );
                    } catch( IOException ioe ) {
                    }
                }
            }

            if( splashImage != null ) {
                // center the image on the display
                final int x = (W - splashImage.getWidth()) / 2;
                // E.g. a 240-wide canvas and a 200-wide image give x 20; an image larger than the
                // screen gets a negative offset and is clipped evenly on both sides.
                final int y = (H - splashImage.getHeight()) / 2;
                // Anchor 0 is treated as top-left in MIDP.
                g.drawImage( splashImage, x, y, 0 );
            }
        } catch( Exception exception ) {
            Lightpilot.logError( "splash", exception );
        }
    }

    public void clearImage() {
        splashImage = null;
    }
}
