package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.Colors;

/**
 * A checkbox widget with an optional text label.
 */
public class CheckBox extends Widget {

	private String label;
	private boolean wrapText;
	private ItemList textBlock;
	private boolean checked = false;
	private short actionCode = -1;

	/** Create a checkbox with the given label and wrap setting. */
	public CheckBox(WidgetScreen display, String label, boolean wrapText) {
		super(display);
		this.label = label;
		this.wrapText = wrapText;
	}

	/**
	 * x and the given width are ignored: the checkbox always spans the content width from posX 0.
	 * The label is rebuilt only when that width differs from the stored one or no label exists yet.
	 */
	public void setBounds(int x, int y, int width, int height) {
		int contentWidth = display.getContentWidth();
		boolean rebuild = contentWidth != this.width || textBlock == null;
		this.posX = 0;
		this.posY = y;
		this.width = contentWidth;
		if (rebuild) {
			setLabel(label);
		}
	}

	/** Set the label text for this checkbox. */
	public void setLabel(String label) {
		this.label = label;
		int lineHeight = WidgetScreen.scrollMetrics.lineHeight;
		// At least 24 px tall, so the 16 px icon fits.
		this.height = Math.max(24, lineHeight);
		// Text width leaves room for the 16 px icon, a 4 px gap and 16 px of margins: width 240
		// gives 204.
		this.textBlock = new ItemList(WidgetScreen.scrollMetrics, width - 16 - 4 - 16);
		if (label != null) {
			if (wrapText) {
				textBlock.addWrappedText(label);
				// Matches the vertical text offset used in paint; height grows only when wrapping
				// produces more than one line.
				int offset = 1 + (this.height - lineHeight) / 2;
				if (textBlock.size() > 1) {
					this.height = offset + textBlock.contentHeight();
				}
			} else {
				textBlock.addTextItem(label);
			}
		}
	}

	/** Check if this checkbox is checked. */
	public boolean getChecked() {
		return checked;
	}

	/** Set the checked state. */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** Paint the checkbox and its label. */
	public void paint(Graphics g, int x, int y) {
		boolean selected = focused && display.canGoBack() && (display.isInteractive() || active);
		int lineHeight = textBlock.font.lineHeight;
		int rowHeight = Math.max(24, lineHeight);
		int iconY = y + (rowHeight - 16) / 2;
		String imageName = "/wiCheckbox.png";
		if (selected && checked) {
			imageName = "/wiCheckboxCheckedSelected.png";
		} else if (selected) {
			imageName = "/wiCheckboxSelected.png";
		} else if (checked) {
			imageName = "/wiCheckboxChecked.png";
		}
		g.setColor(Colors.palette[3]);
		if (selected) {
			MapUtil.drawFocusGlow(g,x, y, width, height, 69, 70);
			g.setColor(Colors.palette[47]);
		}
		g.drawImage(MapUtil.getCachedImage(imageName),x + 8, iconY, 0);
		textBlock.drawItems(g, x + 8 + 16 + 4, y + 1 + (rowHeight - lineHeight) / 2);
	}

	/** Handle key events — FIRE toggles the checkbox. */
	public boolean handleKey(int keyCode, boolean repeat) {
		if (keyCode == GameCanvas.FIRE) {
			checked = !checked;
			requestRepaint();
			// Event 40 is always sent; the actionCode field is not used.
			display.handleEvent((short)40, null);
			return true;
		}
		return false;
	}
}
