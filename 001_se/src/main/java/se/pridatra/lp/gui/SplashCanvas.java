/*
 * Full-screen canvas that draws one splash image, picked by ScreenImage for the current size and
 * centred. The image sits in a static field, so it is loaded on first paint and shared until
 * releaseImage clears it and a later paint reloads it.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ScreenImage;

/**
 * Simple splash screen shown while loading application.
 * Draws a centered image chosen for the screen size.
 */
public class SplashCanvas extends Canvas
{
   private static Image splashImage = null;

    /**
     * Create new splash screen.
     */
   public SplashCanvas()
    {
        setFullScreenMode(true);
    }

   public void paint(Graphics g)
    {
      try {
         int h = getHeight();
         int w = getWidth();

         // A failed load leaves the image null, so nothing is drawn and the next paint tries
         // again.
         if (splashImage == null) {
            synchronized (Lightpilot.recordLock) {
               String filename = ScreenImage.pickSplash(w, h);
               Lightpilot.log("splash "+w+"x"+h);
               try {
                  splashImage = Image.createImage(filename);
               } catch (IOException e) {
                  // Ignore
               }
            }
         }

         if (splashImage != null) {
            int x = (w - splashImage.getWidth()) / 2;
            // The smaller offset centres a short image but bottom-aligns a tall one. With h 300
            // and an image height of 400, the offsets are -50 and -100, so y is -100.
            int y = Math.min((h - splashImage.getHeight()) / 2, h - splashImage.getHeight());
            g.drawImage(splashImage, x, y, 0);
         }
      } catch (Exception e) {
         Lightpilot.logError("splash", e);
      }
    }

   /**
    * Release held image resource.
    */
   public void releaseImage()
   {
      splashImage = null;
   }
}
