/*
 * Paints a splash image centred on the canvas and loads it once into static fields on first paint.
 * The bands above and below are filled with skin colours, and the side gaps with a narrow strip
 * cropped from the image and repeated from both edges inward. Any exception during loading or
 * drawing is logged instead of thrown.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.NavUtils;

public class SplashCanvas extends Canvas {

  private static Image splashImage = null;
  private static int splashWidth = 0;
  private static Image tileImage = null;

  public void paint(Graphics g) {
    try {
    int h = getHeight();
    int w = getWidth();
    if (splashImage == null) { // prepare image
      synchronized (Lightpilot.tickLock) {
        splashImage = Image.createImage("/splash.png");
        splashWidth = splashImage.getWidth();
      }
      // The side strip is made only when the canvas is wider than the image; otherwise tileImage
      // stays null and no tiling happens.
      if (w > splashWidth) { // tile for filling the sides
        tileImage = NavUtils.cropImage(splashImage, 1, 0, 9, splashImage.getHeight(), 0);
      }
    }
    int sh = splashImage.getHeight();
    int dy0 = (h - sh) / 2;
    // Adding 1 rounds the left offset up; for example, width 240 and image width 201 give dx0 20
    // rather than 19.
    int dx0 = (1+w-splashWidth) / 2;
    if (h > sh) { // fill background
      g.setColor(Skin.colors[0]);
      g.fillRect(0, 0, w, dy0);
      g.setColor(Skin.colors[1]);
      g.fillRect(0, sh + dy0, w, h - dy0 - sh);
    }
    if (tileImage != null) {
      int tw = tileImage.getWidth();
      for (int i = 0; i <= dx0; i += tw) {
        g.drawImage(tileImage, i, dy0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(tileImage, (w - i), dy0, Graphics.RIGHT | Graphics.TOP);
      }
    }
    g.drawImage(splashImage, dx0, dy0, Graphics.LEFT | Graphics.TOP);
    } catch (Exception ex) {
      Lightpilot.logError("splash", ex);
    }
  }
}
