/*
 * Paints a centered splash image, loading it once into static fields on the first paint and
 * reusing it on every later repaint. If the screen is wider than the image, Utils.scaleImage
 * builds a narrow strip from it, and that strip is tiled inward from both screen edges before the
 * image is drawn on top. Bands above and below the image are filled with two skin colors. Any
 * exception during painting is printed and not passed on.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.Utils;

/**
 * Splash screen. On screens wider than the logo the sides are
 * filled by tiling a strip taken from the logo.
 */
public class SplashCanvas extends Canvas
{
	private static Image logoImage = null;
	private static int logoWidth = 0;
	private static Image scaledLogo = null;

	public void paint(Graphics g)
	{
		try {
			int h = ((Displayable) this).getHeight(), w = ((Displayable) this).getWidth();

			if (logoImage == null) {
				// Loading holds the shared Lightpilot.lock. The strip is built only once, on this
				// first paint, so a later change to a wider screen gets no side fill.
				synchronized (Lightpilot.lock) {
					logoImage = Image.createImage("/pic/splash.png");
					logoWidth = logoImage.getWidth();
				}
				if (w > logoWidth) {
					scaledLogo = Utils.scaleImage(logoImage, 1, 0, 9, logoImage.getHeight(), 0);
				}
			}
			final int height = logoImage.getHeight();
			final int top = (h - height) / 2;
			// Adding 1 rounds an odd margin up on the left: w=240 with a 239-pixel image gives
			// left=1.
			final int left = (1 + w - logoWidth) / 2;
			if (h > height) {
				g.setColor(Skin.colors[0]);
				g.fillRect(0, 0, w, top);

				g.setColor(Skin.colors[1]);
				g.fillRect(0, top + height, w, h - top - height);
			}
			if (scaledLogo != null) {
				int scaledWidth = scaledLogo.getWidth();
				// Each pass draws one strip from the left edge and its mirror from the right edge
				// until the offset passes left. For example, left=20 with a 9-pixel strip draws at
				// offsets 0, 9 and 18, and the image then covers the overlap.
				for (int offset = 0; offset <= left; offset += scaledWidth) {
					g.drawImage(scaledLogo, offset, top, Graphics.TOP | Graphics.LEFT);
					g.drawImage(scaledLogo, w - offset, top, Graphics.TOP | Graphics.RIGHT);
				}
			}
			g.drawImage(logoImage, left, top, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
