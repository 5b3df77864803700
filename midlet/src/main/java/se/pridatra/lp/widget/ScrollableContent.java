/*
 * A vertically scrolling text panel that paints a TextBlock shifted by a pixel scroll offset,
 * clipped to the widget, with a position marker when the text overflows. UP and DOWN move the
 * offset by one text line, snap to either end when less than half a step remains, and ask the
 * owner to redraw. Dialog owners get their own palette indices. The widget reports itself visible
 * only while its content overflows.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;

public class ScrollableContent extends WidgetBase {
	private TextBlock content = null;

	/**
	 * Text height plus 16 pixels, for the 8-pixel margins above and below.
	 */
	public int contentHeight = 0;
	public int scrollOffset = 0;
	public short pageIndex = -1;
	/**
	 * One scroll-font line, read when the object is created.
	 */
	private int scrollStep = ListScreen.scrollMetrics.lineHeight;
	public ScrollableContent(final ListScreen owner) {
		super(owner);
	}
	/**
	 * content must be non-null. Otherwise the old offset is clamped into 0..contentHeight -
	 * height. For example, height 200, contentHeight 500 and offset 350 give 300.
	 */
	public void setContent(final TextBlock content, final boolean top) {
		this.content = content;
		this.contentHeight = content.getHeight() + 16;
		this.scrollOffset = (top ? 0 : Math.max(0, Math.min(scrollOffset,
				this.contentHeight - this.height)));
	}
	public void paint(Graphics g, int x, int y) {
		if (this.content != null) {
			if (this.contentHeight > this.height && this.owner.canClose()) {
				final int hr = this.height - 1;
				// Marker length and position are proportional to the viewport. With hr 199,
				// contentHeight 500 and offset 300, the marker is 79 pixels long at 119.
				final int markerHeight = hr * hr / this.contentHeight;
				final int markerY = hr * this.scrollOffset / this.contentHeight;
				final int marginX = x + this.width - ListScreen.lineHeight - 1;
				if (this.owner instanceof DialogScreen)
					UiUtil.drawMarkerLine(g, y, hr, marginX, markerY, markerHeight, 17, 18, 19, 20);
				else
					UiUtil.drawMarkerLine(g, y, hr, marginX, markerY, markerHeight, 77, 78, 79, 80);
			}
			g.setColor(Colors.palette[this.owner instanceof DialogScreen ? 7 : 3]);
			g.setClip(x, y, this.width, this.height);
			this.content.paintScrolled(g, x + 8, y + 8, this.scrollOffset, this.height);
			final Displayable displayable = Lightpilot.currentCanvas();
			// Resets the clip to the whole current canvas, not to the clip in force before this
			// paint.
			g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
		}
	}
	public boolean isVisible() {
		return this.visible && contentHeight>height;
	}
	public boolean handleKey(final int keyCode, final boolean repeated) {
		switch (keyCode) {
		case Canvas.UP:
			if (this.content != null && contentHeight > height) {
				if (this.scrollOffset > 0) {
					this.scrollOffset = Math.max(0, this.scrollOffset - this.scrollStep);
					// Within half a step of the top, the offset snaps to 0. For example, with a
					// 16-pixel step, 20 becomes 4 and then 0.
					if (this.scrollOffset < this.scrollStep / 2)
						this.scrollOffset = 0;
					// Returns true only when the offset moved. At either end, or without overflow,
					// the key falls through to false.
					this.owner.updateDisplay(this.owner instanceof DialogScreen);
					return true;
				}
			}
			break;
		case Canvas.DOWN: {
			final int maxOffset = this.contentHeight - this.height;
			if (this.content != null && contentHeight > height) {
				if (this.scrollOffset < maxOffset) {
					this.scrollOffset = Math.min(this.scrollOffset + this.scrollStep, maxOffset);
					// Within half a step of the bottom, the offset snaps to maxOffset.
					if (maxOffset - this.scrollOffset < this.scrollStep / 2)
						this.scrollOffset = maxOffset;
					this.owner.updateDisplay(this.owner instanceof DialogScreen);
					return true;
				}
			}
			break;
		}
		}
		return false;
	}
	/**
	 * Drops the content after releasing it. A later paint draws nothing until setContent is called
	 * again.
	 */
	public void release() {
		if (this.content != null) {
			this.content.release();
		}
		this.content = null;
	}
}
