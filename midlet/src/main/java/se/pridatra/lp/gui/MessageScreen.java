/*
 * Pops up a framed box over the active screen, with an optional title bar, scrollable wrapped text
 * and one or two buttons along the bottom, sized to fit the canvas. Height starts from padding and
 * title and grows as subclasses call growHeight, and as setMessage, addButton or addButtons add
 * content. Each of those recomputes how much text stays visible, so text that would overflow the
 * canvas is clipped and scrolled instead. paint draws frame, shadow, title, subclass extras from
 * paintExtra, scrollbar and clipped text, then hands over to ListScreen for the buttons; handleKey
 * takes up and down for scrolling only while the text overflows.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Button;

public abstract class MessageScreen extends ListScreen {

	/**
	 * One pixel more than a line, for the separator drawn under the title.
	 */
	protected static final int titleHeight = ListScreen.scrollMetrics.lineHeight + 1;
	public static int screenWidth() { return Lightpilot.activeScreen.width - 5; }
	
	private TextBlock text = null;
	private int textHeight = 0;
	private int visibleHeight = 0;
	private int scrollOffset = 0;
	
	private Button firstButton = null;
	private Button secondButton = null;
	
	private int extraHeight = 0;
	public boolean showing = true;
	
	public MessageScreen parent = null;
	
	public MessageScreen(int id, String title) {
		super(id);
		this.title = title;
		
		this.width = screenWidth();
		
		// Starts with 3 pixels of padding, plus the title bar when there is a title.
		if (title == null) {
			this.height = 3;
		} else {
			this.height = titleHeight + 3;
		}
	}
	
	public void scheduleAt(long time) {
		// Cancelling first keeps at most one pending 701 notification for this box.
		Lightpilot.notifier.cancel(this, (short)701);
    	Lightpilot.notifier.schedule(time, (short)701, this);
	}
	
	public void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
	}
	
	public void growHeight(int pixels) {
		height += pixels;
	}
	
	public Button addButton(String caption, short command) {
		// If another button row would pass the canvas height, the text area shrinks instead; text
		// must already be set here. E.g. canvas 320, titleHeight 17, extraHeight 0, lineHeight 20:
		// visible = 320 - 10 - 17 - 0 - 20 - 3 = 270.
		if (height + lineHeight + 3 > Lightpilot.getCanvas().getHeight()) {
			int visibleHeight = Lightpilot.getCanvas().getHeight() - 10 - titleHeight - extraHeight - lineHeight - 3;
			textHeight = text.getHeight() + 3;
			this.visibleHeight = Math.min(visibleHeight, textHeight);
			height = Math.max(this.visibleHeight + extraHeight + titleHeight + 3 + lineHeight + 3, height);
		} else {
			height += lineHeight + 3;
		}
		
		firstButton = new Button(this, caption, command);
		firstButton.setBounds(3, height - lineHeight - 3, width - 6, lineHeight);
		addItem(firstButton);
		return firstButton;
	}
	
	public Button addButtons(String caption1, short command1, String caption2, short command2) {
		if (height + lineHeight + 3 > Lightpilot.getCanvas().getHeight()) {
			int visibleHeight = Lightpilot.getCanvas().getHeight() - 10 - titleHeight - extraHeight - lineHeight - 3;
			textHeight = text.getHeight() + 3;
			this.visibleHeight = Math.min(visibleHeight, textHeight);
			height = Math.max(this.visibleHeight + extraHeight + titleHeight + 3 + lineHeight + 3, height);
		} else {
			height += lineHeight + 3;
		}
		// The two buttons share width minus 9 (3 left, 3 between, 3 right); the second takes the
		// remainder, so width 236 gives 113 and 114.
		int firstWidth = (width - 9) / 2;
		int secondWidth = width - firstWidth - 9;
		
		firstButton = new Button(this, caption1, command1);
		firstButton.setBounds(3, height - lineHeight - 3, firstWidth, lineHeight);
		addItem(firstButton);
		
		secondButton = new Button(this, caption2, command2);
		secondButton.setBounds(width - 3 - secondWidth, height - lineHeight - 3, secondWidth, lineHeight);
		addItem(secondButton);
		return secondButton;
	}
	
	/**
	 * Moves buttons onto the current bottom row after setMessage changes the height.
	 */
	private void layoutButtons() {
		if (firstButton == null) return;
		if (secondButton == null) {
			firstButton.setBounds(3, height - lineHeight - 3, width - 6, lineHeight);
		} else {
			int firstWidth = (width - 9) / 2;
			int secondWidth = width - firstWidth - 9;
			
			firstButton.setBounds(3, height - lineHeight - 3, firstWidth, lineHeight);
			secondButton.setBounds(width - 3 - secondWidth, height - lineHeight - 3, secondWidth, lineHeight);
		}
	}
	
	public void setText(String text, int newline) {
		// Fix newline in string
		int index;
		// Turns each literal backslash-n pair into a real line break.
		while ((index = text.indexOf("\\n")) != -1) {
			text = text.substring(0, index) + "\n" + text.substring(index + 2);
		}
		// Wraps with the font from setFont if one was set, else ListScreen.selectedStyle.
		setMessage(new TextBlock(text, textFont != null ? textFont : ListScreen.selectedStyle, width - 6 - 1), newline);
	}
	
	public void setMessage(TextBlock value, int newline) {
		// newline is reserved space, subtracted from the text area and added to the height; the
		// height only ever grows here, and scrolling restarts at the top.
		int visibleHeight = Lightpilot.getCanvas().getHeight() - 10 - titleHeight - newline - (firstButton != null ? lineHeight + 3 : 0);
		this.text = value;
		this.textHeight = text.getHeight() + 3;
		this.visibleHeight = Math.min(visibleHeight, textHeight);
		this.scrollOffset = 0;
		height = Math.max(this.visibleHeight + newline + titleHeight + 3 + (firstButton != null ? lineHeight + 3 : 0), height);
		
		layoutButtons();
	}
	
	public void paint(Graphics graphics) {

		graphics.setColor(Skin.colors[10]);
		graphics.fillRect(originX, originY, width, height);
		
		graphics.setColor(Skin.colors[16]);
		graphics.drawRect(originX, originY, width, height);
		
		graphics.setColor(Skin.colors[24]);
		graphics.drawLine(originX + width + 1, originY + 1, originX + width + 1, originY + height + 1);
		graphics.drawLine(originX + 1, originY + height + 1, originX + width + 1, originY + height + 1);
		if (title != null) {
			graphics.setColor(Skin.colors[14]);
			graphics.fillRect(originX + 1, originY + 1, width - 1, titleHeight - 1);
			graphics.setColor(Skin.colors[15]);
			// Centred on the active screen's midpoint rather than the box's.
			ListScreen.scrollMetrics.drawCentered(graphics, ListScreen.scrollMetrics.truncateToWidth(title, width - 4), Lightpilot.activeScreen.width / 2, originY + 2);
			graphics.setColor(Skin.colors[16]);
			graphics.drawLine(originX, originY + titleHeight, originX + width, originY + titleHeight);
		}
		
		paintExtra(graphics);
		
		if (text != null) {
			if (textHeight > visibleHeight) {
				graphics.setColor(Skin.colors[41]);
				// Thumb position and length are scaled by visibleHeight / textHeight; e.g. text
				// 400, visible 200, offset 100 gives position 50 and length 100.
				NavigationUtils.drawStripe(graphics, originY + titleHeight + 2, 0, originX + width - 3, visibleHeight * scrollOffset / textHeight, visibleHeight * visibleHeight / textHeight, true);
			}
			
			graphics.setColor(Skin.colors[3]);
			graphics.setClip(originX, originY + titleHeight + 2, width, visibleHeight);
			text.paintScrolled(graphics, originX + 3, originY + titleHeight + 3, scrollOffset, visibleHeight);
			Displayable canvas = Lightpilot.getCanvas();
	        // Resets the clip to the whole canvas so the buttons painted by super are not cut off.
	        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());	
		}
		super.paint(graphics);
	}
	
	public void paintExtra(Graphics graphics) { }
	
	private TextPainter textFont = null;
	
	/**
	 * Sets the font that setText wraps its text in.
	 */
	public void setFont(Font font) {
		// Only text passed to setText afterwards uses this font; text already set is not
		// rewrapped.
		textFont = new TextPainter(font.getFace(), font.getStyle(), font.getSize(), 0, -2);
	}
	
	public boolean handleKey(int key, boolean down) {
		if (text != null && textHeight > visibleHeight) {
			switch (key) {
				case Canvas.UP:
					// At the top, up returns false so the key is left for other handling.
					if (scrollOffset > 0) {
						scrollOffset = Math.max(0, scrollOffset - ListScreen.selectedStyle.lineHeight);
						updateDisplay(true);
					} else return false;
					return true;
				case Canvas.DOWN:
					if (textHeight > visibleHeight) {
						// Scrolling stops at textHeight - visibleHeight; e.g. text 400, visible
						// 200, lines of 20 reach the end after 10 presses.
						scrollOffset = Math.min(scrollOffset + ListScreen.selectedStyle.lineHeight, textHeight - visibleHeight);
						updateDisplay(true);
					} else return false;
					return true;
			}
		}
		return super.handleKey(key, down);
	}
}
