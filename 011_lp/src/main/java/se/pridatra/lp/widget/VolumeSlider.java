/*
 * Draws a horizontal volume control for the shared Settings.volume percentage, which runs from 0
 * to 100. The control has quiet and loud icons at the ends, a track split into two colours at the
 * current level, tiled bar images and a thumb image. An optional label is drawn one text line
 * above the item. Two key codes raise or lower the volume by 10, clamped, and each change asks for
 * a repaint.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.UiUtil;

public class VolumeSlider extends WidgetBase {
	private String label;
	private int thumbWidth;
	private int itemHeight;
	public void paint(Graphics g, int x, int y) {
		final boolean selected = this.focused && this.owner.canClose() && (this.owner.isBusy() || this.pressed);
		// Centres the 22-pixel icons vertically within itemHeight.
		final int imageY = y + this.itemHeight / 2 - 11;
		// Track width is the item width minus the two 22-pixel end icons and two 8-pixel margins.
		final int line1Width = this.width - 44 - 16;
		g.setColor(Colors.palette[3]);
		if (selected) {
			UiUtil.drawGradientBand(g, x, y, this.width, this.height, 66, 67);
			g.setColor(Colors.palette[44]);
		}
		UiUtil.drawIcon(g, x + 8, imageY, "soundNoSound_22x22", 4 | 16);
		UiUtil.drawIcon(g, x + this.width - 8, imageY, "soundLoudSound_22x22", 8 | 16);
		// Fill length along the track. For example, a track width of 100 at volume 50 gives (100 -
		// 17) * 50 / 100 = 41.
		final int sliderX = (int) (1.0f * (line1Width - 17) * Settings.volume / 100);
		final int line1X = x + 8 + 22;
		final int dotSize = 7;
		g.setColor(Colors.palette[259]);
		final int offset1X = 9;
		final int offset2X = 9;
		// The left part of the track, in colour 259, is a round cap followed by a bar reaching
		// sliderX. The right part, in colour 260, mirrors it from sliderX to the far cap.
		g.fillArc(line1X + offset1X, imageY + 11 - dotSize / 2, dotSize, dotSize, 0, 360);
		g.fillRect(line1X + offset1X + dotSize / 2, imageY + 11 - dotSize / 2, sliderX - dotSize / 2 - offset1X, dotSize);
		g.setColor(Colors.palette[260]);
		g.fillArc(line1X + line1Width - offset2X - dotSize, imageY + 11 - dotSize / 2, dotSize, dotSize, 0, 360);
		g.fillRect(line1X + sliderX, imageY + 11 - dotSize / 2, line1Width - sliderX - dotSize / 2 - offset2X, dotSize);
		UiUtil.drawIcon(g, x + 8 + 11, imageY, "soundProgressbarLeft_22x22", 4 | 16);
		// Saves the horizontal clip so that it can be restored after the middle tiles are clipped.
		final int reset1 = g.getClipX();
		final int reset2 = g.getClipWidth();
		// clipRect intersects with the current clip, keeping the middle tiles from overrunning the
		// right end piece.
		g.clipRect(x + 8 + 11 + 22, g.getClipY(), line1Width - 22, g.getClipHeight());
		// One tile per full 22 pixels. For example, a track width of 100 gives 4 tiles.
		final int line1Count = line1Width / 22;
		for (int i = 0; i < line1Count; ++i)
			UiUtil.drawIcon(g, x + 8 + 11 + 22 * (1 + i), imageY, "soundProgressbarMiddle_22x22", 4 | 16);
		g.setClip(reset1, g.getClipY(), reset2, g.getClipHeight());
		UiUtil.drawIcon(g, x + 8 + 11 + line1Width, imageY, "soundProgressbarRight_22x22", 4 | 16);
		// The thumb moves over the track width less 83% of its own width and starts 17% of its
		// width to the left. For example, thumbWidth 30, track 100 and volume 50 give line1X + 38
		// - 5.
		if (selected)
			UiUtil.drawIcon(g, line1X + (int)((line1Width - thumbWidth*83/100) * (1.0f * Settings.volume / 100)) - thumbWidth*17/100, y, "soundSliderSelected", 4 | 16);
		else
			UiUtil.drawIcon(g, line1X + (int)((line1Width - thumbWidth*83/100) * (1.0f * Settings.volume / 100)) - thumbWidth*17/100, y, "soundSlider", 4 | 16);
		if (this.label != null) {
			g.setColor(Colors.palette[95]);
			// The label is drawn one style line above the item's top and right-aligned with an
			// 8-pixel margin.
			final int styleY = y - ListScreen.styleMetrics.lineHeight;
			ListScreen.styleMetrics.drawText(g, this.label, x + this.width - ListScreen.styleMetrics.getTextWidth(this.label) - 8, styleY);
		}
	}
	public int getItemHeight() {
		return this.itemHeight;
	}
	public void setVolume(final int x) {
		// Clamping happens before the byte cast, so 95 + 10 is stored as 100 rather than wrapping.
		Settings.volume = (byte) ((x < 0) ? 0 : ((x > 100) ? 100 : x));
	}
	public boolean handleKey(final int input, final boolean repeated) {
		// Either of these codes raises the volume by 10. The next pair lowers it by 10. Any other
		// key is left to the caller.
		if (input == 5 || input == 268435208) {
			this.setVolume(Settings.volume + 10);
			this.requestRepaint();
			return true;
		}
		if (input == 2 || input == 268435209) {
			this.setVolume(Settings.volume - 10);
			this.requestRepaint();
			return true;
		}
		return false;
	}
}
