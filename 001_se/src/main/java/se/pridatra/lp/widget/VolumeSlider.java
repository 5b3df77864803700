/*
 * Shows and edits the shared Settings.volume, 0 to 100, as a horizontal slider. The slider has
 * speaker icons at both ends, a two-colour track, a tiled bar and a thumb image. LEFT and RIGHT
 * keys, plus two raw key codes, step the volume by 10. A pointer press beside the thumb also steps
 * by 10, and a press on the thumb starts a drag that maps pixel movement onto volume. isOnThumb
 * and compareToThumb repeat paint's thumb formula in widget-relative coordinates, where 36 is the
 * 10-pixel margin plus the 26-pixel icon.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

public class VolumeSlider extends Widget {
	private String label;
	private boolean dragging;
	private int dragStartX;
	private byte dragStartVolume;
	private int thumbWidth;
	private int barHeight;

	public VolumeSlider(WidgetPanel panel) {
		super(panel);
	}

	public void paint(Graphics g, int pX, int pY) {
		final boolean active = focused && canvas.isFocusVisible() && (canvas.highlightsFocus() || highlighted);
		// Centres the 26-pixel images on half of barHeight.
		final int rowY = pY + (barHeight / 2) - 13;
		// The track width is the widget width minus two 26-pixel icons and two 10-pixel margins.
		final int WIDGET_WIDTH = width - 52 - 20;
		
		g.setColor(Colors.palette[3]);
		if (active) {
			DrawUtil.drawBorderedBox(g, pX, pY, width, height, 69, 70, -1);
			g.setColor(Colors.palette[47]);
		}
		
		DrawUtil.drawNamedImage(g, pX + 10, rowY, "soundNoSound_26x26", Graphics.TOP | Graphics.LEFT);
		DrawUtil.drawNamedImage(g, pX + width - 10, rowY, "soundLoudSound_26x26", Graphics.TOP | Graphics.RIGHT);
		
		// Example: a track of 200 at volume 50 gives 180 * 50 / 100 = 90 pixels.
		final int VOLUME_WIDTH = (int)((WIDGET_WIDTH - 20) * Settings.volume * 1f / 100f);
		final int ROUND_TAB_X = pX + 10 + 26;
		final int TAB_WIDTH = 9;
		final int TAB_PADDING_LEFT = 11;
		final int TAB_PADDING_RIGHT = 11;
		
		// Slot 272 paints the filled part, with a round left cap and a bar up to VOLUME_WIDTH.
		// Slot 273 paints the rest, with a round right cap.
		g.setColor(Colors.palette[272]);
		g.fillArc(ROUND_TAB_X + TAB_PADDING_LEFT, rowY + 13 - (TAB_WIDTH / 2), TAB_WIDTH, TAB_WIDTH, 0, 360);
		
		g.fillRect(ROUND_TAB_X + TAB_PADDING_LEFT + (TAB_WIDTH / 2), rowY + 13 - (TAB_WIDTH / 2), VOLUME_WIDTH - (TAB_WIDTH / 2) - TAB_PADDING_LEFT, TAB_WIDTH);
		
		g.setColor(Colors.palette[273]);
		g.fillArc(ROUND_TAB_X + WIDGET_WIDTH - TAB_PADDING_RIGHT - TAB_WIDTH, rowY + 13 - (TAB_WIDTH / 2), TAB_WIDTH, TAB_WIDTH, 0, 360);
		g.fillRect(ROUND_TAB_X + VOLUME_WIDTH, rowY + 13 - (TAB_WIDTH / 2), WIDGET_WIDTH - VOLUME_WIDTH - (TAB_WIDTH / 2) - TAB_PADDING_RIGHT, TAB_WIDTH);
		
		DrawUtil.drawNamedImage(g, pX + 10 + 13, rowY, "soundProgressbarLeft_26x26", Graphics.TOP | Graphics.LEFT);

		// Only the clip's x and width are saved, and they are put back after the middle tiles are
		// clipped so that the last tile cannot overrun the right cap.
		int originalClipX = g.getClipX();
		int originalClipW = g.getClipWidth();
		
		g.clipRect(pX + 10 + 13 + 26, g.getClipY(), WIDGET_WIDTH - 26, g.getClipHeight());
		// Example: 200 / 26 gives 7 tiles, and the clip hides the part past the track.
		int tilesN = WIDGET_WIDTH / 26;
		for (int i = 0; i < tilesN; i++) {
			DrawUtil.drawNamedImage(g, pX + 10 + 13 + (26*(1+i)), rowY, "soundProgressbarMiddle_26x26", Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(originalClipX, g.getClipY(), originalClipW, g.getClipHeight());
		
		DrawUtil.drawNamedImage(g, pX + 10 + 13 + WIDGET_WIDTH, rowY, "soundProgressbarRight_26x26", Graphics.TOP | Graphics.LEFT);
		
		if (active) {
			// The thumb travels over the track minus 83% of its width and is shifted left by 17%.
			// Example: thumb 40, track 200, volume 50 gives pX + 36 + 83 - 6 = pX + 113.
			DrawUtil.drawNamedImage(g, pX + 10 + 26 + (int)((WIDGET_WIDTH - (thumbWidth*83/100)) * (Settings.volume / 100f)) - (thumbWidth*17/100), pY, "soundSliderSelected", Graphics.TOP | Graphics.LEFT);
		} else {
			DrawUtil.drawNamedImage(g, pX + 10 + 26 + (int)((WIDGET_WIDTH - (thumbWidth*83/100)) * (Settings.volume / 100f)) - (thumbWidth*17/100), pY, "soundSlider", Graphics.TOP | Graphics.LEFT);
		}
		
		if (label != null) {
			g.setColor(Colors.palette[101]);
			// The label is drawn one line above pY, outside the widget's own box. In right-to-left
			// mode it is right-aligned 10 pixels in.
			int y = pY - WidgetPanel.scrollStyle.lineHeight;
			if (Settings.rightToLeft) {
				WidgetPanel.scrollStyle.drawText(g, label,
					pX + width - WidgetPanel.scrollStyle.getStringWidth(label) - 10, y);
			} else {
				WidgetPanel.scrollStyle.drawText(g, label, pX + 10, y);
			}
		}
	}
	
	public int getBarHeight() {
		return barHeight;
	}

	public void setVolume(int volume) {
		// Clamps before the byte cast. Examples: 95 + 10 stores 100, and 5 - 10 stores 0.
		Settings.volume = (byte)(volume < 0 ? 0 : (volume > 100 ? 100 : volume));
	}

	public boolean keyPressed(int keyCode, boolean repeated) {
		// Any other key returns false, so it stays with the caller.
		if (keyCode == Canvas.LEFT || keyCode == 268435209) {
			setVolume(Settings.volume - 10);
			repaint();
		} else if (keyCode == Canvas.RIGHT || keyCode == 268435208) {
			setVolume(Settings.volume + 10);
			repaint();
		} else {
			return false;
		}
		return true;
	}

	public void pointerEvent(int x, int y, int type) {
		final int slideTrackWidth = width - 52 - 20;

		boolean wasFocused = focused;
		// The first touch takes focus and repaints before the event is handled.
		if (!focused) {
			canvas.setFocus(this);
			repaint();
		}
		if (type == 0) {
			// Check slider position vs pointer
			DrawUtil.directFeedback();
			// The starting x and volume are stored so that each move is measured from the press
			// point, not added up step by step.
			if (isOnThumb(x, y)) {
				dragging = true;
				dragStartX = x;
				dragStartVolume = Settings.volume;
			} else {
				// If pointer at right of slider, move slider to right
				int pos = compareToThumb(x);
				if (pos > 0) {
					setVolume(Settings.volume + 10);
					repaint();
				// If pointer at left of slider, move slider to left
				} else if (pos < 0) {
					setVolume(Settings.volume - 10);
					repaint();
				}
			}
		// If pointer was captured, move slider
		} else if (type == 1) {
			if (dragging) {
				float pointerDelta = x - dragStartX;
				// Dividing by the same span that paint moves the thumb across keeps the thumb
				// under the pointer. Example: a span of 167 and 50 pixels of movement add 29.
				setVolume((int)(dragStartVolume + ((pointerDelta * 100f) / (slideTrackWidth - (thumbWidth*83/100)))));
				repaint();
			}
		// If pointer was released, end slider-moving
		} else if (type == 2) {
			// Release ends the drag. Later moves are ignored until a press lands on the thumb
			// again.
			dragging = false;
		} else {
			if (!wasFocused) {
				repaint();
			}
		}
	}

	private boolean isOnThumb(int x, int y) {
		final int slideTrackWidth = width - 52 - 20;
		// Same position formula as paint, without the widget's x. The hit box is inclusive on all
		// four edges.
		int pX = 36 + (int)((slideTrackWidth - (thumbWidth*83/100)) * (Settings.volume / 100f)) - (thumbWidth*17/100);
		final int pY = 0;
		if (x >= pX && x <= pX + thumbWidth && y >= pY && y <= pY + barHeight) {
			return true;
		}
		return false;
	}

	private int compareToThumb(int x) {
		final int slideTrackWidth = width - 52 - 20;
		int pX = 36 + (int)((slideTrackWidth - (thumbWidth*83/100)) * (Settings.volume / 100f)) - (thumbWidth*17/100);
		// Only reached when isOnThumb failed. A press beside the thumb vertically but within its x
		// span returns 0, so nothing changes.
		if (x <= pX) {
			return -1;
		} else if (x >= pX + thumbWidth) {
			return 1;
		}
		return 0;
	}
}
