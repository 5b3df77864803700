/*
 * Shows a value in a bordered field and lets the user change it. The inline variant uses a
 * PopupList overlay; the other variant uses a dialog opened with Lightpilot.showPopup. setOptions
 * has to run before selectIndex, getSelectedIndex or an inline FIRE, because only it creates the
 * PopupList, with this widget as its child. FIRE in that list calls onCode(1), which copies the
 * selection into value, closes the overlay, repaints and passes the command given to setOptions to
 * the owning screen.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.MessageScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;

public class DropDown extends Widget implements ActionHandler {

	private Object value = "";

	private String label = null;

	private boolean showLabel = false;

	public PopupList popup = null;

	private short command = 1;

	public boolean inline = false;

	/**
	 * Passed unchanged to Lightpilot.showPopup; only the non-inline constructor sets it.
	 */
	private int dialogMode = 0;

	/**
	 * Creates a new drop down whose options are shown in a popup list.
	 * 
	 * @param canvas
	 *            the screen that owns the widget
	 * @param label
	 *            the label drawn above the field
	 */
	public DropDown(ListScreen canvas, String label, boolean showLabel) {
		super(canvas);
		this.label = label;
		// This constructor makes the inline variant, where FIRE opens the popup list instead of a
		// dialog.
		this.inline = true;
		this.showLabel = showLabel;
	}

	public DropDown(ListScreen canvas, String label, boolean showLabel,
			int dialogMode) {
		super(canvas);
		this.label = label;
		// Non-inline drop-downs open the dialog on FIRE or a digit key, and the popup list on
		// RIGHT.
		this.inline = false;
		this.showLabel = showLabel;
		this.dialogMode = dialogMode;
	}

	public void setOptions(Vector options, int selectedIndex, short command) {
		// The popup is created once and reused, so later calls only replace its items and command.
		if (popup == null) {
			popup = new PopupList(owner);
			popup.setChild(this);
		}
		this.command = command;
		popup.setItems(options);

		// With an index, value becomes the item at that index. With -1 the list selects its first
		// row but value keeps its previous content, which starts as an empty string.
		if (selectedIndex != -1) {
			popup.setSelectedIndex(selectedIndex);
			Object item = popup.getSelectedItem();
			if (item != null) {
				this.value = item;
			}
		} else {
			popup.setSelectedIndex(0);
		}
	}

	public void setOptions(Vector options, int selectedIndex, short command,
			boolean fastMode) {
		setOptions(options, selectedIndex, command);
		popup.numericSearch = fastMode;
	}

	public int getItemCount() {
		return (popup == null) ? 0 : popup.getCount();
	}

	/**
	 * getItem throws for an index outside the list before the selection or value changes.
	 */
	public void selectIndex(int index) {
		Object object = popup.getItem(index);
		popup.setSelectedIndex(index);
		value = object;
	}

	public void paint(Graphics g, int x, int y) {
		int extra = 2;

		// An inline field with fewer than two options gets a fixed gray fill instead of the skin
		// color, matching the missing arrow.
		g.setColor((!inline || (popup != null && popup.getCount() > 1)) ? Skin.colors[32]
				: 0xCCCCCC);

		// Paints the background.
		g.fillRect(x + 1, y + 1, width - 2, height - 2);

		// Paints the border.
		g.setColor(Skin.colors[(active) ? 54 : 53]);
		g.drawRect(x, y, width - 1, height - 1);
		// The active field gets a second rectangle one pixel outside the first, so its border is
		// two pixels thick.
		if (active) {
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		}

		// Paints the text.
		g.setColor(Skin.colors[33]);
		x += 4;
		y += 4;
		int cw = width - extra;
		int ch = height;
		// The clip starts at the unshifted origin and is two pixels narrower than the field, so
		// long values are cut before the right border.
		g.setClip(x - 4, y - 4, cw, ch);

		String title = value.toString();
		TextPainter font = null;
		// The two placeholder values are drawn in the selectedStyle font, but only in inline mode.
		if (inline && (title.equals("<Alla>") || title.equals("<Ingen>"))) {
			font = ListScreen.selectedStyle;
		} else {
			font = ListScreen.scrollMetrics;
		}

		font.drawText(g, title, x, y);

		Displayable c = Lightpilot.getCanvas();
		// Restores a clip over the whole canvas so the label, drawn above the field, is not cut
		// off.
		g.setClip(0, 0, c.getWidth(), c.getHeight());

		// Paints the arrows.
		if (popup != null && popup.getCount() > ((inline) ? 1 : 1)) {
			// Since x was shifted by 4, the arrow
			// ends 4 px left of the field's right end.
			int ax = x + width - 8;
			int ay = y - 4 + height / 2;
			g.drawImage(Skin.getImage((inline) ? 12 : 11), ax, ay, Graphics.VCENTER | Graphics.RIGHT);
		}

		if (showLabel) {
			g.setColor(Skin.colors[3]);
			TextPainter label = ListScreen.selectedStyle;
			// ly equals the field's top minus the label's line height plus one, which places the
			// label just above the field; x - 7 is 3 pixels left of the field's left edge.
			int ly = y - 4 - label.lineHeight + 1;
			label.drawText(g, this.label, x - 7, ly);
		}
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void onCommand(short cmd, String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String getText() {
		return value.toString();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getSelectedIndex() {
		return popup.getSelectedIndex();
	}

	// Fits the popup list on the screen and makes it the active widget.
	private void openPopup() {
		ListScreen display = Lightpilot.activeScreen;
		int screenWidth = display.width;
		int screenHeight = display.height;

		int tx = this.posX;
		int ty = this.posY;
		int tw = width;
		int th = popup.getContentHeight();
		boolean autoFit = false;

		// A MessageScreen owner's origin is added to turn the widget position into a screen
		// position.
		if (owner instanceof MessageScreen) {
			MessageScreen msgCanvas = (MessageScreen) owner;
			tx += msgCanvas.originX;
			ty += msgCanvas.originY;
		}

		// A list that does not fit below its field is moved up to end at the screen bottom; a list
		// taller than the screen fills it from the top and is flagged to scroll. With screen
		// height 320, ty 250 and th 100, ty becomes 220.
		if (th > screenHeight - ty) {
			if (th > screenHeight) {
				th = screenHeight;
				ty = 0;
				autoFit = true;
			} else {
				ty = screenHeight - th;
			}
		}

		// The popup can be wider than the field: it grows to its widest item, shifts left to stay
		// on screen, or takes the full width if even that is too little. With screen width 240, tx
		// 150, field width 80 and measured width 120, tx becomes 120 and the width 120.
		int pw = popup.measureWidth(autoFit);
		if (pw > tw) {
			if (pw > screenWidth - tx) {
				if (pw > screenWidth) {
					tx = 0;
					tw = screenWidth;
				} else {
					tx = screenWidth - pw;
					tw = pw;
				}
			} else {
				tw = pw;
			}
		}

		popup.setBounds(tx, ty, tw, th);

		// Selects the row equal to the current value; an unmatched value keeps the previous
		// selection, and a null value re-applies the current index so it scrolls under the new
		// bounds.
		if (value != null) {
			popup.selectItem(value);
		} else {
			popup.setSelectedIndex(popup.getSelectedIndex());
		}

		// A list with nothing selected falls back to its first row.
		if (popup.getSelectedIndex() == -1) {
			popup.setSelectedIndex(0);
		}

		// Setting the popup as the screen overlay is what opens it; onCode and commitIfOpen clear
		// it again.
		owner.overlay = popup;
		owner.updateDisplay(false);
	}

	public boolean keyPressed(int keyCode, boolean repeat) {
		// FIRE is consumed even when an inline list with one option does nothing.
		if (keyCode == Canvas.FIRE) {
			if (inline) {
				if (popup.getCount() > 1) {
					openPopup();
				}
			} else {
				Lightpilot.showPopup(this, (short) 0, label,
						dialogMode, 80, "Ok", getText());
			}
			return true;
		} else if (keyCode == Canvas.RIGHT) {
			// RIGHT opens the list only for non-inline drop-downs with more than one option;
			// otherwise the method returns false.
			if (popup != null && popup.getCount() > 1 && !inline) {
				openPopup();
				return true;
			}
		} else if (!inline && (keyCode >= Canvas.KEY_NUM0)
				&& (keyCode <= Canvas.KEY_NUM9)) {
			// A digit closes any open overlay and opens the dialog; inline drop-downs let digits
			// pass.
			owner.overlay = null;
			Lightpilot.showPopup(this, (short) 0, label,
					dialogMode, 80, "Ok", getText());
			return true;
		}
		return false;
	}

	public void onCode(short commandId) {
		// Only command 1 is handled, which PopupList sends on FIRE.
		if (commandId == 1) {
			value = popup.getSelectedItem();
			owner.overlay = null;
			owner.updateDisplay(false);
			((Canvas) Lightpilot.getCanvas()).serviceRepaints();
			// Repaints are serviced first, so the screen is drawn without the popup before the
			// owner handles the command given to setOptions.
			owner.onCode(command);
		}
	}

	/**
	 * Commits the popup's current selection as FIRE would, but only while this popup is the screen
	 * overlay; returns whether it did.
	 */
	public boolean commitIfOpen() {
		if (popup != null && owner.overlay == popup) {
			onCode((short) 1);
			return true;
		}
		return false;
	}

	public boolean isVisible() {
		// Inline drop-downs count as hidden unless they have at least two options.
		return visible && (!inline || popup != null && popup.getCount() >= 2);
	}
}
