/*
 * Shows the selected item centered between two 30-pixel buttons. LEFT and RIGHT step through the
 * items, and FIRE moves forward, wrapping from the last item to the first. Each arrow's dots are
 * drawn only when a step in that direction is possible.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;

public class Spinner extends SelectableListWidget {

	public Spinner(ListScreen canvas) {
		super(canvas);
	}

	public void paint(Graphics g, int x, int y) {
		int extraHeight = 30;
		// The middle field starts one pixel right of the left button and is 2 * 30 + 3 = 63 pixels
		// narrower than the widget; at width 200 it spans x + 31 to x + 168, and the right button
		// starts at x + 170.
		int sw = 2 * extraHeight + 3;

		Object selected = getSelectedItem();
		String value = (selected == null) ? "" : selected.toString();
	    // The arrow dots sit 6 pixels above the vertical center.
	    int ty = y + (height / 2) - 6;

		g.setColor(Skin.colors[56]);
		g.fillRect(x + extraHeight + 1, y, width - sw, height - 1);
		g.setColor(Skin.colors[57]);
		ListScreen.scrollMetrics.drawCentered(g, value, (x + width / 2), y + 4);
		g.setColor(Skin.colors[55]);
		g.drawRect(x + extraHeight + 1, y, width - sw, height - 1);

		// Paints the left arrow.
		boolean enabled = getSelectedIndex() > 0;
		NavigationUtils.drawButton(g, active, x, y, extraHeight, height);

		if (enabled) {
			g.setColor(Skin.colors[22]);
			NavigationUtils.drawDotRow(g, x + 11, ty + 1, false, 5);
			g.setColor(Skin.colors[20]);
			NavigationUtils.drawDotRow(g, x + 10, ty, false, 5);
		}

		// Paints the right arrow.
		enabled = getSelectedIndex() < getCount() - 1;
		int rightShiftX = x + width - extraHeight;
		NavigationUtils.drawButton(g, active, rightShiftX, y, extraHeight, height);

		if (enabled) {
			// The right arrow's dots start 20 pixels into its button.
			rightShiftX += 20;
			g.setColor(Skin.colors[22]);
			NavigationUtils.drawDotRow(g, rightShiftX + 1, ty + 1, true, 5);
			g.setColor(Skin.colors[20]);
			NavigationUtils.drawDotRow(g, rightShiftX, ty, true, 5);
		}
	}

	public boolean keyPressed(int keyCode, boolean repeat) {
		if (keyCode == Canvas.RIGHT) {
			selectNext();
		} else if (keyCode == Canvas.LEFT) {
			selectPrevious();
		} else if (keyCode == Canvas.FIRE) {
			int count = getCount();
			if (count > 0) {
				int selected = getSelectedIndex();
				// From the last item FIRE wraps to index 0; on an empty spinner it only repaints.
				if (selected < count - 1) {
					setSelectedIndex(selected + 1);
				} else {
					setSelectedIndex(0);
				}
			}
		} else {
			// Keys other than LEFT, RIGHT and FIRE are not consumed and cause no repaint.
			return false;
		}

		refresh();
		return true;
	}
}
