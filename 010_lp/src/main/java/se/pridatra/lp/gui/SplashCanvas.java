/*
 * Canvas that shows one splash image centred on screen, loading the image picked for the canvas
 * size on the first paint and keeping it until clearSplash.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ScreenImageOption;

public class SplashCanvas extends Canvas
{
    /**
     * Static, so every instance shares the loaded image.
     */
    private static Image splashImage = null;

    public void paint(Graphics g)
    {
        try
        {
            int h = getHeight();
            int w = getWidth();

            if (splashImage == null)
            {
                // Loading runs under Lightpilot.lock; a failed load leaves the field null, so the
                // next paint tries again.
                synchronized(Lightpilot.lock)
                {
                    String img = ScreenImageOption.pickSplash(w, h);
                    Lightpilot.log("splash " + w + "x" + h);
                    try
                    {
                        splashImage = Image.createImage(img);
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            if (splashImage != null)
            {
                int x = (w - splashImage.getWidth()) / 2;
                int y = (h - splashImage.getHeight()) / 2;
                // When the image is taller than the screen, its bottom is pinned to the screen
                // bottom; e.g. h 300 and image height 400 turn centred y -50 into -100.
                y = Math.min(y, h - splashImage.getHeight());
                g.drawImage(splashImage, x, y, 0);
            }
        }
        catch (Exception e)
        {
            // Any other failure in paint is logged and the paint ends.
            Lightpilot.logError("splash", e);
        }
    }

    public void clearSplash()
    {
        splashImage = null;
    }
}
