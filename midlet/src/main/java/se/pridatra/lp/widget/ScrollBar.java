/*
 * Shows an ItemList inside a fixed-height area and scrolls it vertically. The content is painted
 * shifted by offset and clipped, with a scroll track drawn when the content is taller than the
 * widget. setContent must be called first: until then paint draws nothing and UP/DOWN return
 * false. UP/DOWN move the offset by one text line and snap to either end when less than half a
 * line would remain. release disposes the content and returns the widget to that empty state.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.Colors;

/**
 * Scroll indicator for the widget system.
 */
public class ScrollBar extends Widget {

	private ItemList content = null;
	public int totalHeight = 0;
	public int offset = 0;
	public short pendingKey = -1;
	/**
	 * One line of the scroll font, read when the widget is built.
	 */
	private int stepSize = ListScreen.scrollMetrics.lineHeight;
	public boolean scrollable = false;

	/** Create a scrollbar overlay. */
	public ScrollBar(ListScreen display) {
		super(display);
	}

	/** Set the content this scroller manages. */
	public void setContent(ItemList content, boolean resetOffset) {
		this.content = content;
		// Adds 8 px above and below, matching the 8 px inset at which paint draws the content.
		this.totalHeight = content.contentHeight() + 8 + 8;
		// Keeps an existing offset within 0 to totalHeight - height. When the content fits, that
		// bound is negative and the offset becomes 0.
		offset = resetOffset ? 0 : Math.max(0, Math.min(offset, totalHeight - height));
		scrollable = totalHeight > height;
	}

	/** Paint the scroll indicator and content. */
	public void paint(Graphics g, int x, int y) {
		if (content != null) {
			// The track is drawn only for dialogs or when no dialog is open.
			if (totalHeight > height && (owner instanceof DialogScreen || Lightpilot.currentDialog == null)) {
				int bh = height - 1;
				// Bar length and position scale with the visible share: bh 99 and totalHeight 300
				// give barSize 32, and offset 100 gives barOffset 33.
				int barSize = bh * bh / totalHeight;
				int barOffset = bh * offset / totalHeight;
				int barX = x;
				if (!Settings.getLocale().rightToLeft) {
					barX += width - ListScreen.scrollBarWidth - 1;
				}
				if (owner instanceof DialogScreen) {
					DrawUtil.drawScrollTrack(g, y, bh, barX, barOffset, barSize, 20, 21, 22, 23);
				} else {
					DrawUtil.drawScrollTrack(g, y, bh, barX, barOffset, barSize, 80, 81, 82, 83);
				}
			}

			g.setColor(Colors.palette[owner instanceof DialogScreen ? 10 : 3]);
			// Clips to the widget while painting content, then resets the clip to the whole
			// canvas.
			g.setClip(x, y, width, height);
			content.paint(g, x + 8, y + 8, offset, height);
			Displayable disp = Lightpilot.currentCanvas();
			g.setClip(0, 0, disp.getWidth(), disp.getHeight());
		}
	}

	/** Check if this scroller is visible. */
	public boolean isVisible() {
		return visible && totalHeight > height;
	}

	/** Handle key events for scrolling. */
	public boolean keyPressed(int keyCode, boolean repeat) {
		int scrollRange;
		switch (keyCode) {
			case GameCanvas.UP:
				// Returning false lets the caller handle UP when there is nothing left to scroll.
				if (content == null || totalHeight <= height || offset <= 0) {
					return false;
				}
				offset = Math.max(0, offset - stepSize);
				// Snaps to the top when less than half a step remains: with step 16, offset 20
				// becomes 4, then 0.
				if (offset < stepSize / 2) {
					offset = 0;
				}
				refresh();
				return true;

			case GameCanvas.DOWN:
				scrollRange = totalHeight - height;
				if (content == null || totalHeight <= height || offset >= scrollRange) {
					return false;
				}
				offset = Math.min(offset + stepSize, scrollRange);
				// Same snap at the bottom end, so the last partial step is never left dangling.
				if (scrollRange - offset < stepSize / 2) {
					offset = scrollRange;
				}
				refresh();
				return true;

			default:
				return false;
		}
	}

	/** Release resources. */
	public void release() {
		if (content != null) {
			content.dispose();
		}
		// A null content makes paint draw nothing and makes the key handlers return false.
		content = null;
	}
}
