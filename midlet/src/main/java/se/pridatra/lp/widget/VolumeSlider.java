/*
 * Draws the global Settings.volume as a horizontal slider: sound icons at both ends, a filled bar
 * up to the volume and an empty bar after it, tiled track images, and a thumb at the matching
 * position. The widget keeps no volume of its own. Key presses change Settings.volume directly in
 * steps of 10, clamped to 0..100, and then call refresh so the next paint shows the change.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.Colors;

public class VolumeSlider extends Widget {

	private String label;
	private int thumbSize;
	private int itemHeight;

	public VolumeSlider(ListScreen owner) {
		super(owner);
	}

	public void paint(Graphics g, int x, int y) {
		// The highlight follows active only, not focus.
		boolean selected = active;
		// Centres the 22 px icons on the middle of itemHeight.
		int posY = y + itemHeight / 2 - 11;
		// Track width: the widget width minus two 22 px icons and two 8 px margins, so width 216
		// gives 140.
		int sliderWidth = width - 22 * 2 - 8 * 2;
		g.setColor(Colors.palette[3]);
		if (selected) {
			DrawUtil.drawGradient(g,x, y, width, height, 69, 70);
			g.setColor(Colors.palette[47]);
		}
		MapUtil.drawIconPlain(g,x + 8, posY, "soundNoSound_22x22", Graphics.TOP | Graphics.LEFT);
		MapUtil.drawIconPlain(g,x + width - 8, posY, "soundLoudSound_22x22", Graphics.TOP | Graphics.RIGHT);
		// Maps Settings.volume 0..100 onto sliderWidth-17: sliderWidth 140 at 50 gives 61.
		int sliderOffset = (int)((sliderWidth - 17) * Settings.volume * 1.0f / 100);
		int posX = x + 8 + 22;
		int markerSize = 7;
		g.setColor(Colors.palette[262]);
		int soundRight = 9;
		int soundLeft = 9;
		// Filled part: a round cap at the left, then a bar up to sliderOffset.
		g.fillArc(posX + soundLeft, posY + 11 - markerSize / 2, markerSize, markerSize, 0, 360);
		g.fillRect(posX + soundLeft + (markerSize / 2), posY + 11 - markerSize / 2, sliderOffset - (markerSize / 2) - soundLeft, markerSize);
		g.setColor(Colors.palette[263]);
		// Empty part: a round cap at the right end, then a bar from sliderOffset to it.
		g.fillArc(posX + sliderWidth - soundRight - markerSize, posY + 11 - markerSize / 2, markerSize, markerSize, 0, 360);
		g.fillRect(posX + sliderOffset, posY + 11 - markerSize / 2, sliderWidth - sliderOffset - (markerSize / 2) - soundRight, markerSize);
		MapUtil.drawIconPlain(g,x + 8 + 11, posY, "soundProgressbarLeft_22x22", Graphics.TOP | Graphics.LEFT);
		// Saves the clip's x and width so the tiles can be clipped and the clip restored
		// afterwards.
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		// clipRect intersects with the current clip, so tiles beyond the track are cut off before
		// the right end image.
		g.clipRect(x + 8 + 11 + +22, g.getClipY(), sliderWidth - 22, g.getClipHeight());
		// One tile per 22 px: a 140 px track gives 6 tiles.
		int repeats = sliderWidth / 22;
		for (int i = 0; i < repeats; i++) {
			MapUtil.drawIconPlain(g,x + 8 + 11 + 22 * (1 + i), posY, "soundProgressbarMiddle_22x22", Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, g.getClipY(), clipW, g.getClipHeight());
		MapUtil.drawIconPlain(g,x + 8 + 11 + sliderWidth, posY, "soundProgressbarRight_22x22", Graphics.TOP | Graphics.LEFT);
		if (selected) {
			// Thumb position example: track 140, thumbSize 30 and volume 50 give 30 * 83 / 100 =
			// 24, then (116 * 0.5) = 58, minus 30 * 17 / 100 = 5, which places the thumb at posX +
			// 53.
			MapUtil.drawIconPlain(g,posX + (int)((sliderWidth - thumbSize * 83 / 100) * (Settings.volume / 100f)) - thumbSize * 17 / 100, y, "soundSliderSelected", Graphics.TOP | Graphics.LEFT);
		} else {
			MapUtil.drawIconPlain(g,posX + (int)((sliderWidth - thumbSize * 83 / 100) * (Settings.volume / 100f)) - thumbSize * 17 / 100, y, "soundSlider", Graphics.TOP | Graphics.LEFT);
		}
		if (label != null) {
			g.setColor(Colors.palette[98]);
			// The label is drawn one text line above the widget and right-aligned with an 8 px
			// margin.
			int labelY = y - ListScreen.scrollMetrics.lineHeight;
			ListScreen.scrollMetrics.drawText(g, label, x + width - ListScreen.scrollMetrics.measureWidth(label) - 8, labelY);
		}
	}

	/** Get the preferred height of this slider. */
	public int getItemHeight() {
		return itemHeight;
	}

	/** Set the volume level (0-100). */
	public void setVolume(int level) {
		// Clamps the level to 0..100, which fits in a byte.
		Settings.volume = (byte)(level < 0 ? 0 : (level > 100 ? 100 : level));
	}

	public boolean keyPressed(int key, boolean repeat) {
		switch (key) {
			case GameCanvas.LEFT:
			case 0x0FFFFF09:
				// Example: at volume 5, LEFT gives -5, which setVolume clamps to 0.
				setVolume(Settings.volume - 10);
				refresh();
				return true;

			case GameCanvas.RIGHT:
			case 0x0FFFFF08:
				setVolume(Settings.volume + 10);
				refresh();
				return true;

			default:
				// Other keys are left to the caller.
				return false;
		}
	}
}
