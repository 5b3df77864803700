/*
 * Full-screen canvas that draws a splash image picked for the current screen size, loading it on
 * the first paint and keeping it in a static field shared by every instance until clearSplash
 * drops it.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ImageNames;

public class SplashCanvas extends Canvas {

	private static Image splashImage = null;


	public SplashCanvas() {
		setFullScreenMode( true );
	}
	


	public void paint( Graphics g ) {
		try {
			int h = getHeight();
			int w = getWidth();
			if ( splashImage == null ) {
				// Loading runs under Lightpilot.licenseLock; an IOException leaves the image null,
				// so the next paint tries again.
				synchronized ( Lightpilot.licenseLock ) {
					String imgName = ImageNames.getSplashName( w, h );
					Lightpilot.log( "splash " + w + "x" + h );
					try {
						splashImage = Image.createImage( imgName );
					} catch ( IOException ioe ) { /**/ }				
				}
			}
			if ( splashImage != null ) {
				// The image is centred; the min only matters when it is taller than the screen,
				// e.g. h 320 and image height 400 give y -40, clamped to -80 so the bottom edge
				// meets the screen and the top is cut.
				int x = (w - splashImage.getWidth()) / 2;
				int y = (h - splashImage.getHeight()) / 2;
				y = Math.min( y, h - splashImage.getHeight() );
				g.drawImage( splashImage, x, y, 0 );
			}
		} catch ( Exception e ) {
			Lightpilot.logError( "splash", e );
		}
	}
	


	public void clearSplash() {
		splashImage = null;
	}
	
}
