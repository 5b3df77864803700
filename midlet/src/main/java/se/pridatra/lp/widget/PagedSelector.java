/*
 * Draws a one-line selector that shows the selected item's text between a left and a right button,
 * and changes the selection from key presses. The items and the selection live in
 * SelectableListWidget: paint reads them on every call, and keyPressed changes them before asking
 * the owner to redraw.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;

public class PagedSelector extends SelectableListWidget {
	public PagedSelector(ListScreen owner) {
		super(owner);
	}


	public void paint(Graphics g, int x, int y) {
		int navbWidth = 30;
		Object sel = getSelectedItem();
		// The title is empty while nothing is selected.
		String title = sel == null ? "" : sel.toString(); //$NON-NLS-1$
		// Vertical position for the arrow dots, 6 px above the centre.
		int ypos = y + height / 2 - 6;

		g.setColor(Skin.palette[57]);
		// The middle box spans the width minus both 30 px buttons and 3 px more. At width 176 it
		// is 113 px wide and starts 1 px right of the left button.
		g.fillRect(x + navbWidth + 1, y, width - (3 + 2 * navbWidth), height - 1);
		g.setColor(Skin.palette[58]);
		ListScreen.titleStyle.drawCentered(g, title, x + width / 2,
				y + 4);

		g.setColor(Skin.palette[56]);
		g.drawRect(x + navbWidth + 1, y, width - (3 + 2 * navbWidth), height - 1);

		// Draw left button:
		boolean prev = getSelectedIndex() > 0;
		NavigationUtils.drawButton(g, active, x, y, navbWidth, height);
		// Dots appear only when there is an item to move to. Each row is drawn twice: first in a
		// shadow colour offset by 1 px, then in the main colour on top.
		if (prev) {
			g.setColor(Skin.palette[23]);
				NavigationUtils.drawDotRow(g, x + 11, ypos + 1, false,
						5);
				g.setColor(Skin.palette[21]);
				NavigationUtils.drawDotRow(g, x + 10, ypos, false, 5);
		}
		// Draw right button:
		boolean next = getSelectedIndex() < getCount()-1;
		NavigationUtils.drawButton(g, active, x + width - navbWidth, y, navbWidth, height);
		if (next) {
			g.setColor(Skin.palette[23]);
			NavigationUtils.drawDotRow(g, x + width - 9, ypos + 1, true,
					5);
			g.setColor(Skin.palette[21]);
			NavigationUtils.drawDotRow(g, x + width - 10, ypos, true, 5);
		}
	}

	public boolean keyPressed(int keyCode, boolean longPress) {
		switch (keyCode) {
			case Canvas.RIGHT:
				this.selectNext();
				break;
			case Canvas.LEFT:
				this.selectPrevious();
				break;
			// FIRE steps forward and wraps from the last item to the first whatever wrapAround
			// says. With no items it changes nothing.
			case Canvas.FIRE:
				int avail = getCount();
				if (avail > 0) {
					int i = getSelectedIndex();
					if (i < avail - 1) i++;
					else i = 0;
					setSelectedIndex(i);
				}
				break;
			default:
				return false;
		}
		// Every handled key redraws, even when the selection did not move.
		refresh();
		return true;
	}
}
