/*
 * One row of a PopupMenu or MenuScreen. It draws the main text, an optional right-hand text or
 * submenu arrow, and an optional radio image, all mirrored in right-to-left mode. While the row is
 * selected, text that is too long scrolls as a marquee; otherwise it is truncated. FIRE or RIGHT
 * opens the submenu through the owning canvas when subItems is set; otherwise style is sent as a
 * command id to the canvas. gainFocus resets the marquee clock, and getScrollOffset keeps
 * rescheduling command 69 so the scrolling goes on repainting.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

/**
 * Item in a PopupMenu or MenuScreen.
 */
public class MenuItem extends Widget
{
	public String label;

	public String text;
	public short style;
	public String rightText;
	public boolean enabled = true;
	public boolean closeOnSelect = true;
	private long scrollStart = 0;

	public Vector subItems;

	public String title;

	public int index;
	
	private boolean radioMode = false;
	private boolean checked = false;

	public boolean topBorder = false;

	public boolean showing = true;

	public MenuItem(WidgetPanel parentPanel, String label, String text, String rightText, short style, boolean enabled, Vector subItems, int index, String title)
	{
		super(parentPanel);

		this.label = label;
		this.text = text;
		this.rightText = rightText;
		this.style = style;
		this.enabled = enabled;
		this.subItems = subItems;
		this.index = index;
		this.title = title;

		// A row with subitems and no right text gets ">", which paint and getTextWidth draw and
		// measure as the arrow image.
		if (rightText == null && subItems != null)
			this.rightText = ">";
	}

	/** Set a radio-button style checkable state of the menu item. */
	public void setChecked(boolean checked) {
		radioMode = true;
		this.checked = checked;
	}

	public static int getRowHeight()
	{
		// The height is the button line height plus 8, times 1.5, so a 20-pixel line gives a
		// 42-pixel row.
		return (WidgetPanel.buttonStyle.lineHeight + 4 + 4) * 3 / 2;
	}

	private int getTextWidth(String s)
	{
		if (s == null)
			return 0;
		else if (s.equals(">"))
			return DrawUtil.getImage("/menuArrowSide.png").getWidth();
		else
			return WidgetPanel.bodyStyle.getStringWidth(s);
	}

	public void paint(Graphics g, int x, int y)
	{
		boolean selected = active && (highlighted || canvas.isBusy());

		// When WidgetPanel.flag is set, any right text other than the arrow is cleared from the
		// field itself, so it stays gone on later paints.
		if (WidgetPanel.flag && ! ">".equals(rightText))
			rightText = null;

		if (selected) {
			DrawUtil.drawGradient(g, x, y, width, height, 261, 262);
			g.setColor(Colors.palette[263]);
		}
		else
			g.setColor(Colors.palette[260]);

		TextStyle font = WidgetPanel.buttonStyle;
		TextStyle rightFont = WidgetPanel.bodyStyle;
		int paddingX = 10;
		int rightWidth = getTextWidth(rightText);

		// The text width subtracts the padding, the right text with its gap, and extra padding
		// when the row is selected. Width 240, right text 30 and selected give 240 - 10 - 2 - 40 -
		// 10 = 178.
		int maxWidth = width - paddingX - 2 - (rightWidth == 0 ? 0 : rightWidth + paddingX) - (selected ? paddingX : 0);
		int tx = x + paddingX;
		int ty = y + 1 + (height - font.lineHeight) / 2;
		int totalWidth = font.getStringWidth(text);

		if (radioMode) {
			String checkmarkImage = "/wiRadio.png";
			if (selected && checked)
				checkmarkImage = "/wiRadioCheckedSelected.png";
			else if (selected)
				checkmarkImage = "/wiRadioSelected.png";
			else if (checked)
				checkmarkImage = "/wiRadioChecked.png";

			g.drawImage(DrawUtil.getImage(checkmarkImage), x + paddingX, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
			// The radio image moves the text 30 pixels inward and narrows it by the same amount.
			tx += 20 + paddingX;
			maxWidth -= 20 + paddingX;
		}
		if (selected && totalWidth > maxWidth)
		{
			// The clip limits the scrolling text to its area. The offset is added in right-to-left
			// mode and subtracted otherwise, and clipToScreen restores the full clip afterwards.
			g.setClip(tx, y, maxWidth + paddingX - 1, height);
			if (Settings.rightToLeft)
				font.drawText(g, text, x + width - paddingX - 2 - totalWidth + getScrollOffset(totalWidth, maxWidth), ty);
			else
				font.drawText(g, text, tx - getScrollOffset(totalWidth, maxWidth), ty);
			canvas.clipToScreen(g);
		}
		else {
			if (Settings.rightToLeft)
				font.drawText(g, font.truncateToWidth(text, maxWidth), x + width - paddingX - 2 - font.getStringWidth(font.truncateToWidth(text, maxWidth)), ty);
			else
				font.drawText(g, font.truncateToWidth(text, maxWidth), tx, ty);
		}

		if (">".equals(rightText)) {
			Image image = DrawUtil.getImage(selected ? "/menuArrowSide_selected.png" : "/menuArrowSide.png");
			if (Settings.rightToLeft)
				g.drawImage(image, x+5, y + height/2, Graphics.VCENTER | Graphics.LEFT);
			else
				g.drawImage(image, x + width - 5, y + height/2, Graphics.VCENTER | Graphics.RIGHT);
		}
		else if (rightText != null) {
			if (Settings.rightToLeft) {
				rightFont.drawText(g, rightText, x+5, ty + (font.lineHeight - rightFont.lineHeight) / 2);
			} else {
				rightFont.drawText(g, rightText, x + width - rightWidth - 5, ty + (font.lineHeight - rightFont.lineHeight) / 2);
			}
		}

		g.setColor(Colors.palette[266]);
		if (topBorder)
			g.drawLine(x, y-1, x+width, y-1);
		g.drawLine(x, y+height, x+width,y+height);
	}

	public void pointerEvent(int x, int y, int state)
	{
		// Disabled rows and state 1 events are ignored entirely.
		if (! enabled || state == 1)
			return;

		boolean hadFocus = active;
		if (! active)
			canvas.selectWidget(this);

		if (state == 0)
			DrawUtil.directFeedback();

		if (state == 3 || state == 2) {
			keyPressed(Canvas.FIRE, false);

			if (! canvas.isBusy())
				repaint();
		}
		else if (! hadFocus)
			repaint();
	}

	public boolean keyPressed(int key, boolean repeat)
	{
		// The submenu takes precedence and opens even when the row is disabled. The canvas must
		// then be a PopupMenu or a MenuScreen for the cast.
		if (subItems != null && (key == Canvas.RIGHT || key == Canvas.FIRE) && visible)
		{
			if (canvas instanceof PopupMenu)
				((PopupMenu)canvas).openSubmenu(subItems, index, title, this);
			else
				((MenuScreen)canvas).openSubmenu(subItems, index, title, this);
		}
		else if ((key == Canvas.RIGHT && closeOnSelect || key == Canvas.FIRE) && visible && enabled)
			canvas.handleCommand(style, null);
		else
			return false;

		return true;
	}

	public int getMinHeight()
	{
		return 0;
	}

	public static int getLabelWidth(MenuCommand cmd) {
		String label = cmd.getLabel();
		// The width is the label plus 22 pixels, plus 20 more for a modified command.
		return WidgetPanel.buttonStyle.getStringWidth(label) + 2 + 20 + (cmd.modified ? 20 : 0);
	}

	public static int getCommandWidth(MenuCommand cmd) {
		// A submenu is measured as the ">" string in the button font, not as the arrow image, plus
		// 10 pixels.
		String subtitle = cmd.submenu != null ? ">" : cmd.subtitle;
		return subtitle != null ? WidgetPanel.buttonStyle.getStringWidth(subtitle) + 10 : 0;
	}

	public void gainFocus(int direction)
	{
		scrollStart = System.currentTimeMillis();
		super.gainFocus(direction);
	}

	protected int getScrollOffset(int totalWidth, int maxWidth)
	{
		int sw = totalWidth - maxWidth;

		int phase = 1500;
		// One cycle is a 1500 ms pause, 30 ms per overflowing pixel, then another 1500 ms pause.
		// With sw 50 the cycle is 4500 ms: at t 2100 the offset is 20, and from t 3000 it holds at
		// 50 until the cycle restarts at 0.
		int t = (int) (System.currentTimeMillis() - scrollStart) % (phase + sw * 30 + phase);
		int x = t > phase ? Math.min((t - phase) / 30, sw) : 0;

		// Cancelling before scheduling leaves a single pending 100 ms tick for command 69, however
		// often paint calls this.
		Lightpilot.controller.cancel(canvas, (short) 69);
		Lightpilot.controller.schedule(100L, (short) 69, canvas);

		return x;
	}
}
