/*
 * Paints one menu row: a bold label, an optional radio icon, and a right-hand hint or submenu
 * arrow, and scrolls an overlong label back and forth while the row is selected. FIRE or RIGHT
 * either opens the item's submenu through the owning SubMenu or ChoiceScreen or passes actionCode
 * to display.handleEvent. The marquee's timing starts from lastTick, which focusGained resets, and
 * each marquee paint schedules another event so the animation keeps going. The static width
 * helpers measure MenuCommands for layout with the same bold font and padding that paint uses.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ChoiceScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.SubMenu;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.Colors;

/**
 * A widget item in a menu list with marquee text scrolling.
 */
public class MenuItem extends Widget {

	public String key;
	public String text;
	public short actionCode;
	public String rightText;
	public boolean enabled = true;
	public boolean confirmOnFire = true;
	/**
	 * Start time of the marquee cycle, so a label scrolls from its beginning each time the item
	 * gains focus.
	 */
	private long lastTick = 0;
	/**
	 * When non-null, FIRE or RIGHT opens a submenu instead of firing actionCode.
	 */
	public Vector subItems;
	public String subMenuTitle;
	public int subMenuIndex;
	/**
	 * Set only by setChecked; once true, paint draws a radio icon and shifts the text right by 24
	 * px.
	 */
	private boolean checkable = false;
	private boolean checked = false;
	public boolean dirty = false;

	/** Create a menu item. */
	public MenuItem(WidgetScreen display, String key, String text, String rightText, short actionCode, boolean enabled, Vector subItems, int subMenuIndex, String subMenuTitle) {
		super(display);
		this.key = key;
		this.text = text;
		this.rightText = rightText;
		this.actionCode = actionCode;
		this.enabled = enabled;
		this.subItems = subItems;
		this.subMenuIndex = subMenuIndex;
		this.subMenuTitle = subMenuTitle;
		// A submenu with no hint gets ">", which paint draws as an arrow image rather than as
		// text.
		if (rightText == null && subItems != null) {
			this.rightText = ">";
		}
	}

	/** Set whether this item is checked. */
	public void setChecked(boolean checked) {
		// Any call makes the item checkable for good, even setChecked(false).
		this.checkable = true;
		this.checked = checked;
	}

	/** Get the minimum height for a menu item. */
	public static int getMinHeight() {
		// Bold line height plus 4 px padding above and below.
		return WidgetScreen.boldFont.lineHeight + 4 + 4;
	}

	/** Measure the width of the right-hand text. */
	private int measureRightText(String rt) {
		if (rt == null) return 0;
		// The arrow is measured by its image width because paint draws the image, not the
		// character.
		if (rt.equals(">")) {
			return MapUtil.getCachedImage("/menuArrowSide.png").getWidth();
		}
		return WidgetScreen.smallFont.textWidth(rt);
	}

	/** Paint the menu item, with marquee scrolling if selected and text overflows. */
	public void paint(Graphics g, int x, int y) {
		boolean selected = focused && (active || display.isInteractive());
		// compactLabels clears the field itself, so the hint stays gone after compactLabels is
		// turned off; the submenu arrow is kept.
		if (WidgetScreen.compactLabels && !">".equals(rightText)) {
			rightText = null;
		}
		if (selected) {
			MapUtil.drawFocusGlow(g,x, y, width, height, 251, 252);
			g.setColor(Colors.palette[253]);
		} else {
			g.setColor(Colors.palette[250]);
		}
		TextRenderer bold = WidgetScreen.boldFont;
		TextRenderer small = WidgetScreen.smallFont;
		int rtWidth = measureRightText(rightText);
		// Space left for the label. For example, width 200, a 30 px hint and selected gives 200 -
		// 8 - 2 - 38 - 8 = 144.
		int maxWidth = width - 8 - 2 - (rtWidth == 0 ? 0 : rtWidth + 8) - (selected ? 8 : 0);
		int textX = x + 8;
		int textY = y + 1 + (height - bold.lineHeight) / 2;
		int textWidth = bold.textWidth(text);
		if (checkable) {
			String icon = "/wiRadio.png";
			if (selected && checked) {
				icon = "/wiRadioCheckedSelected.png";
			} else if (selected) {
				icon = "/wiRadioSelected.png";
			} else if (checked) {
				icon = "/wiRadioChecked.png";
			}
			// Anchor 6 is VCENTER|LEFT, centring the icon on the row's midline.
			g.drawImage(MapUtil.getCachedImage(icon), x + 8, y + height / 2, 6);
			textX += 16 + 8;
			maxWidth -= 16 + 8;
		}
		// Scrolls only when selected and the label overflows; otherwise the label is truncated to
		// maxWidth.
		if (selected && textWidth > maxWidth) {
			// Clips to the text area so the moving label does not overwrite the hint;
			// clipToDisplay undoes this afterwards.
			g.setClip(textX, y, maxWidth + 8 - 1, height);
			if (Settings.getLocale().rightToLeft) {
				// In right-to-left layouts the label starts right-aligned with its head off to the
				// left, and adding the offset moves it right to show that head.
				bold.drawText(g,text, x + width - 8 - 2 - textWidth + getMarqueeOffset(textWidth, maxWidth), textY);
			} else {
				bold.drawText(g,text, textX - getMarqueeOffset(textWidth, maxWidth), textY);
			}
			display.clipToDisplay(g);
		} else {
			if (Settings.getLocale().rightToLeft) {
				String truncated = bold.truncate(text, maxWidth);
				bold.drawText(g, truncated, x + width - 8 - 2 - bold.textWidth(truncated), textY);
			} else {
				bold.drawText(g, bold.truncate(text, maxWidth), textX, textY);
			}
		}
		// The arrow sits at the trailing edge: the right edge with anchor 10 (VCENTER|RIGHT), or
		// the left edge in right-to-left layouts.
		if (">".equals(rightText)) {
			Image img = MapUtil.getCachedImage(selected ? "/menuArrowSide_selected.png" : "/menuArrowSide.png");
			if (Settings.getLocale().rightToLeft) {
				g.drawImage(img, x + 4, y + height / 2, 6);
			} else {
				g.drawImage(img, x + width - 4, y + height / 2, 10);
			}
		} else if (rightText != null) {
			if (Settings.getLocale().rightToLeft) {
				small.drawText(g,rightText, x + 8 - 4, textY + (bold.lineHeight - small.lineHeight) / 2);
			} else {
				// The small font is centred vertically against the bold line.
				small.drawText(g,rightText, x + width - rtWidth - 4, textY + (bold.lineHeight - small.lineHeight) / 2);
			}
		}
	}

	/** Handle key events. */
	public boolean handleKey(int keyCode, boolean repeat) {
		// This test comes first, so an item with subItems never fires actionCode. A display that
		// is not a SubMenu is cast to ChoiceScreen, and any other type throws ClassCastException.
		if (subItems != null && (keyCode == GameCanvas.RIGHT || keyCode == GameCanvas.FIRE) && this.visible) {
			if (display instanceof SubMenu) {
				((SubMenu)display).showSubmenu(subItems, subMenuIndex, subMenuTitle, this);
			} else {
				((ChoiceScreen)display).showSubmenu(subItems, subMenuIndex, subMenuTitle, this);
			}
			return true;
		} else if (keyCode == GameCanvas.RIGHT && confirmOnFire || keyCode == GameCanvas.FIRE) {
			if (this.visible && this.enabled) {
				display.handleEvent(actionCode, null);
				return true;
			}
		}
		return false;
	}

	/** Get the width needed to display a menu command in a menu item. */
	public static int getCommandWidth(MenuCommand command) {
		String text = command.getLabel();
		// Bold label width plus 18 px, plus 16 more when the command is marked modified.
		return WidgetScreen.boldFont.textWidth(text) + 2 + 16 + (command.modified ? 16 : 0);
	}

	/** Get the width needed for a menu command's hint or submenu marker. */
	public static int getLabelWidth(MenuCommand command) {
		// A submenu command is measured as the ">" character in the bold font plus 8 px.
		String text = command.subCommands != null ? ">" : command.hint;
		if (text != null) {
			return WidgetScreen.boldFont.textWidth(text) + 8;
		}
		return 0;
	}

	/** Called when focus is gained — resets marquee timer. */
	public void focusGained(int direction) {
		lastTick = System.currentTimeMillis();
		super.focusGained(direction);
	}

	/** Calculate animated marquee offset for scrolling long text. */
	protected int getMarqueeOffset(int stringWidth, int maxWidth) {
		final int dwellStart = 1500;
		final int dwellEnd = 1500;
		final int scrollSpeed = 30; // ms per pixel
		// Example: a 200 px label in 150 px gives range 50 and a 4500 ms cycle. At 2100 ms the
		// offset is 600 / 30 = 20, and from 3000 ms to 4500 ms it holds at 50.
		int scrollRange = stringWidth - maxWidth;
		int total = dwellStart + scrollRange * scrollSpeed + dwellEnd;
		int cycle = (int)(System.currentTimeMillis() - lastTick) % total;
		int offset = cycle > dwellStart ? Math.min((cycle - dwellStart) / scrollSpeed, scrollRange) : 0;
		// Each marquee paint notifies the display now and schedules the same event 100 ms later,
		// so repaints continue while the label scrolls.
		Lightpilot.uiState.sendEvent(display, (short)69);
		Lightpilot.uiState.scheduleEvent(100, (short)69, display);
		return offset;
	}

	/** Preferred height; always 0. */
	public int getPreferredHeight() {
		return 0;
	}
}
