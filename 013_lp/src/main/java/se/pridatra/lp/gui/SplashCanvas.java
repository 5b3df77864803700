/*
 * Draws a splash image centered on the canvas, loading it on first paint from a resource chosen by
 * the canvas size. The image sits in a static field shared by all instances until clearSplash
 * drops it. A missing resource leaves it null, so nothing is drawn, and any other exception is
 * logged.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;

/**
 * Show splash image
 */
public class SplashCanvas extends Canvas {
	private static Image splashImage = null;
	
	/**
	 * Paint splash image
	 */
    public void paint(Graphics g) {
    	try {
	    	final int h = getHeight();
	     	final int w = getWidth();
	    	
	     	if (splashImage == null) {
	    		synchronized (Lightpilot.lock) {
	    			String splash = se.pridatra.lp.util.Resources.getSplashName(w, h);
	    			Lightpilot.log("splash " + w + "x" + h);
	    			try {
	    				splashImage = Image.createImage(splash);
	    			} catch (IOException e) {
	    				// No splash image available
	    			}
	    		}
	    	}
	    	
	    	if (splashImage != null) {
		    	// Centers the image: a 240 px canvas with a 200 px image gives x = 20, and a wider
		    	// image gives a negative offset, trimming both sides equally.
		    	final int x = (w - splashImage.getWidth()) / 2;
		    	final int y = (h - splashImage.getHeight()) / 2;
	
		    	g.drawImage(splashImage, x, y, 0);
	    	}
    	} catch (Exception e) {
    		Lightpilot.logError("splash", e);
    	}
    }
    
    /**
     * Clear the memory used by the splash image.
     */
    public void clearSplash() {
    	splashImage = null;
    }
}
