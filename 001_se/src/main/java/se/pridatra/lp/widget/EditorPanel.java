package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;

/**
 * The popup of a STYLE_LIST ChoiceBox, which also stands as the box's value: the box's options,
 * one row each, in a frame that ChoiceBox.openEditorPanel centres on the panel. FIRE takes the
 * marked row through the box's command 1; the value text is the marked row's text.
 */
public class EditorPanel extends Widget {

	private ChoiceBox owner;

	private TextStyle style = WidgetPanel.buttonStyle;

	/** Longest row text drawn; shrink lowers it until the panel fits. */
	private int maxChars = Integer.MAX_VALUE;

	private int marked = 0;

	public EditorPanel(WidgetPanel panel, ChoiceBox owner) {
		super(panel);
		this.owner = owner;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
	}

	private int getRowCount() {
		return owner.optionList == null ? 0 : owner.optionList.getItemCount();
	}

	private String getRowText(int index) {
		String text = owner.optionList.getItem(index).toString();
		return text.length() > maxChars ? text.substring(0, maxChars) : text;
	}

	public int measureWidth() {
		int width = 0;
		for (int i = 0; i < getRowCount(); i++) {
			width = Math.max(width, style.getStringWidth(getRowText(i)));
		}
		return width + 20;
	}

	public int measureHeight() {
		return Math.max(1, getRowCount()) * (style.lineHeight + 4) + 6;
	}

	/**
	 * Cuts the longest row by one character.
	 */
	public void shrink() {
		int longest = 0;
		for (int i = 0; i < getRowCount(); i++) {
			longest = Math.max(longest, getRowText(i).length());
		}
		maxChars = Math.max(1, longest - 1);
	}

	public void paint(Graphics g, int x, int y) {
		g.setColor(Colors.palette[9]);
		g.fillRect(x, y, width, height);
		g.setColor(Colors.palette[3]);
		g.drawRect(x, y, width - 1, height - 1);
		int rowY = y + 3;
		for (int i = 0; i < getRowCount(); i++) {
			if (i == marked) {
				g.drawRect(x + 2, rowY, width - 5, style.lineHeight + 3);
			}
			style.drawText(g, getRowText(i), x + 10, rowY + 2);
			rowY += style.lineHeight + 4;
		}
	}

	public boolean keyPressed(int keyCode, boolean repeated) {
		int count = getRowCount();
		if (keyCode == Canvas.UP && marked > 0) {
			marked--;
		} else if (keyCode == Canvas.DOWN && marked < count - 1) {
			marked++;
		} else if (keyCode == Canvas.FIRE && count > 0) {
			owner.optionList.setSelectedIndex(marked);
			owner.handleCommand((short) 1, null);
			return true;
		} else {
			return false;
		}
		repaint();
		return true;
	}

	public String toString() {
		return getRowCount() == 0 ? "" : owner.optionList.getItem(marked).toString();
	}
}
