/*
 * A menu row with a label at the left and, at the right, either a value string or, for the ">"
 * marker, an arrow image, with an optional radio image before the label. While selected, an
 * overflowing label scrolls on a timer that starts when the item gains focus. Each marquee
 * computation reschedules code 69 to the owner 100 ms ahead so painting continues. Keys either
 * open the submenu through a ContextMenu owner or send the command code. The static helpers
 * measure a MenuCommand's label and value widths.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.ContextMenu;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.UiUtil;

public class MenuItem extends WidgetBase {
	public String title;
	public String label;
	public short command;
	/**
	 * The string ">" marks a submenu and is drawn as an arrow image rather than text.
	 */
	public String value;
	/**
	 * Set from the canClose constructor argument. FIRE and RIGHT send the command only when this
	 * is true.
	 */
	public boolean enabled;
	public boolean clickable;
	/**
	 * Time of the last focus gain, the zero point of the marquee cycle.
	 */
	private long focusTime;
	public Vector subItems;
	public String subTitle;
	public int subSelection;
	/**
	 * Switched on by setRadioChecked. No method in this class switches it off.
	 */
	private boolean radioMode;
	private boolean checked;
	public boolean highlighted;
	
	public MenuItem(final ListScreen owner, String title, String label, String value, short command, boolean canClose, Vector subItems, int subSelection, String subTitle) {
		super(owner);
		this.enabled = true;
		this.clickable = true;
		this.focusTime = 0L;
		this.radioMode = false;
		this.checked = false;
		this.highlighted = false;
		this.title = title;
		this.label = label;
		this.value = value;
		this.command = command;
		this.enabled = canClose;
		this.subItems = subItems;
		this.subSelection = subSelection;
		this.subTitle = subTitle;
		if (value == null && subItems != null)
			this.value = ">";
	}
	public void setRadioChecked(final boolean checked) {
		this.radioMode = true;
		this.checked = checked;
	}
	/**
	 * One title-font line plus 4 pixels above and below.
	 */
	public static int getRowHeight() {
		return ListScreen.titleStyle.lineHeight + 4 + 4;
	}
	public int getPaddingLeft() {
		return 0;
	}
	private int getTextWidth(String s) {
		if (s == null)
			return 0;
		if (s.equals(">")) {
			// The arrow marker is measured by its image width rather than as text.
			return UiUtil.loadCachedImage("/menuArrowSide.png").getWidth();
		}
		return ListScreen.selectedStyle.measureWidth(s);
	}
	public void paint(Graphics g, int x, int y) {
		// Unlike the other items, this selection test does not check owner.canClose().
		final boolean selected = this.focused && (this.pressed || this.owner.isBusy());
		// Assigns null to the field, so the value stays gone even after hideValues is cleared. The
		// ">" marker is kept.
		if (ListScreen.hideValues && !">".equals(this.value))
			this.value = null;
		if (selected) {
			UiUtil.drawGradientBand(g, x, y, this.width, this.height, 248, 249);
			g.setColor(Colors.palette[250]);
		} else {
			g.setColor(Colors.palette[247]);
		}
		final TextPainter FONT = ListScreen.titleStyle;
		final TextPainter RIGHT_FONT = ListScreen.selectedStyle;
		int rightWidth = this.getTextWidth(this.value);
		final int paddingX = 8;
		final int paddingY = 1;
		// Label space is the width minus left padding, 2 pixels, the value plus a gap, and extra
		// padding when selected. For example, width 200 with a 20-pixel value gives 162, or 154
		// when selected.
		int maxLabelWidth = this.width - paddingX - 2 - (rightWidth != 0 ? (rightWidth + paddingX) : 0) - (selected ? paddingX : 0);
		int labelX = x + paddingX;
		final int labelY = y + paddingY + (this.height - FONT.lineHeight) / 2;
		int labelWidth = FONT.measureWidth(this.label);
		if (this.radioMode) {
			String imageName = "/wiRadio.png";
			if (selected && this.checked)
				imageName = "/wiRadioCheckedSelected.png";
			else if (selected)
				imageName = "/wiRadioSelected.png";
			else if (this.checked)
				imageName = "/wiRadioChecked.png";			
			g.drawImage(UiUtil.loadCachedImage(imageName), x + paddingX, y + this.height / 2, Graphics.VCENTER | Graphics.LEFT);
			// The 16-pixel radio image and a gap push the label right and shrink its space by the
			// same amount.
			labelX += 16 + paddingX;
			maxLabelWidth -= 16 + paddingX;
		}
		if (selected && labelWidth > maxLabelWidth) {
			// The clip reaches paddingX - 1 pixels past the label space. clipToScreen restores it
			// afterwards.
			g.setClip(labelX, y, maxLabelWidth + paddingX - 1, this.height);
			FONT.drawText(g, this.label, labelX - this.getMarqueeOffset(labelWidth, maxLabelWidth), labelY);
			this.owner.clipToScreen(g);
		} else
			FONT.drawText(g, FONT.truncateToWidth(this.label, maxLabelWidth), labelX, labelY);
		if (">".equals(this.value))
			g.drawImage(UiUtil.loadCachedImage(selected ? "/menuArrowSide_selected.png" : "/menuArrowSide.png"), x + this.width - paddingX/2, y + this.height / 2, Graphics.VCENTER | Graphics.RIGHT);
		else if (this.value != null)
			RIGHT_FONT.drawText(g, this.value, x + this.width - rightWidth - paddingX/2, labelY + (FONT.lineHeight - RIGHT_FONT.lineHeight) / 2);
	}
	public boolean handleKey(final int input, final boolean repeated) {
		// A submenu takes precedence over the command. The owner must be a ContextMenu (011's
		// ContextMenu and Dialog popups are both 012's), or the cast fails.
		if (this.subItems != null && (input == Canvas.RIGHT || input == Canvas.FIRE) && this.visible) {
			if (this.owner instanceof ContextMenu)
				((ContextMenu)this.owner).openSubmenu(this.subItems, this.subSelection, this.subTitle, this);
			else
				((ContextMenu)this.owner).openSubmenu(this.subItems, this.subSelection, this.subTitle, this);
			return true;
		}
		// RIGHT fires only when clickable, while FIRE always does. Both need the item visible
		// and enabled.
		if ((input == Canvas.RIGHT && this.clickable || input == Canvas.FIRE) && this.visible && this.enabled) {
			this.owner.onCode(this.command);
			return true;
		}
		return false;
	}
	/**
	 * Label width plus 18 pixels, plus 16 more when modified. For example, a 60-pixel label gives
	 * 78, or 94 when modified.
	 */
	public static int getCommandWidth(final MenuCommand cmd) {
		final String label = cmd.getLabel();
		int width = ListScreen.titleStyle.measureWidth(label);
		width += 2;
		width += 16;
		if (cmd.modified)
			width += 16;
		return width;
	}
	public static int getCommandValueWidth(final MenuCommand cmd) {
		// Here ">" is measured as text with the title font, not by the arrow image width.
		final String value = (cmd.submenu != null ? ">" : cmd.subtitle);
		if (value != null) {
			final int width = ListScreen.titleStyle.measureWidth(value);
			return width + 8;
		}
		return 0;
	}
	public void gainFocus(final int direction) {
		// Restarts the marquee timer on each focus gain.
		this.focusTime = System.currentTimeMillis();
		super.gainFocus(direction);
	}
	protected int getMarqueeOffset(final int labelWidth, final int maxLabelWidth) {
		final int maxOffset = labelWidth - maxLabelWidth;
		// Each cycle is a 1500 ms pause, 30 ms per pixel of overflow, and another 1500 ms pause.
		// With 20 pixels of overflow the cycle is 3600 ms: at 2100 ms the offset is (600 / 30) =
		// 20, and it holds at 20 until the cycle wraps.
		final int key = (int)(System.currentTimeMillis() - this.focusTime) % (1500 + maxOffset * 30 + 1500);
		int offset = 0;
		if (key > 1500)
			offset = Math.min((key - 1500) / 30, maxOffset);
		// Cancelling first keeps at most one pending code 69 for this owner, fired 100 ms from the
		// latest paint.
		Lightpilot.controller.cancel(this.owner, (short)69);
		Lightpilot.controller.schedule(100L, (short)69, this.owner);
		return offset;
	}
}
