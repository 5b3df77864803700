/*
 * Lets the user tick countries from Country.listed in a list with a fixed number of checkbox rows,
 * reused while scrolling. scrollTo copies names and selection flags from the countries at the
 * scroll offset into the rows. Code 40 copies the ticks back, so ticks must be stored that way
 * before a scroll, or the scroll overwrites them. Back saves the selections and leaves; number
 * keys jump to a letter.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.CheckBox;

public class CountryListScreen extends Page {

	private CheckBox[] items = null;
	private int scrollOffset = -1;

	private Country[] countries = null;
	

	public CountryListScreen(MainCanvas canvas) {

		super(canvas, 30, 16);

		title = "V\u00e4lj l\u00e4nder";

		menuItems = new ActionCommand[2];

	}

	public void layout() {

		// Number of rows that fit below the 15 pixel top; with height 208 and lineHeight 20 this
		// is (208 - 35) / 22 + 1 = 8.
		int lines = (height - 13 - 2 - ListScreen.lineHeight) / (ListScreen.lineHeight + 2) + 1;

		items = new CheckBox[lines];
		for (int i = 0; i < lines; ++i) {

			CheckBox cb = new CheckBox(this, null, false, width - 3);
			cb.setBounds(3, 15 + (ListScreen.lineHeight + 2) * i, width - 3, ListScreen.lineHeight);
			addItem(cb);

			items[i] = cb;

		}
		
	}

	public void onShow() {

		// -1 marks a screen never shown, so the list is loaded and reset only on first display.
		if (scrollOffset == -1) {

			countries = Country.listed;

			scrollTo(0);

		}

	}

	public void paint(Graphics g) {

		g.setColor(Skin.colors[3]);

		// The bar's length and top are scaled by rows over countries. With 8 rows of height 20, 40
		// countries and offset 10, height is 174, length is 34 and top is 15 + 43 + 1 = 59.
		int height = items.length * (ListScreen.lineHeight + 2) - 2;
		int scrollHeight = height * items.length / countries.length;
		int top = 15 + height * scrollOffset / countries.length + 1;
		int scrollX = width - 2;

		g.setColor(Skin.colors[41]);
		g.drawLine(scrollX, top, scrollX, top + scrollHeight);
		g.drawLine(scrollX - 1, top, scrollX - 1, top + scrollHeight);

		super.paint(g);

	}

	private void scrollTo(int position) {

		// The offset is clamped to the country count minus the row count, or to 0 when all
		// countries fit; with 40 countries and 8 rows, scrollTo(35) gives 32.
		if (position < countries.length - items.length) {
			scrollOffset = position;
		} else {
			scrollOffset = Math.max(0, countries.length - items.length);
		}
		for (int i = 0; i < items.length && scrollOffset + i < countries.length; ++i) {
			Country country = countries[scrollOffset + i];
			// Countries with a parent are indented by three spaces.
			items[i].setLabel((country.parent != null ? "   " : "") + country.name);
			items[i].setChecked(country.selected);
		}

		updateDisplay(false);

	}

	public void onCode(short command) {

		switch (command) {

		case 0:
			Country.saveSelections();
			Lightpilot.goBack();
			break;
		case 40:
			for (int i = 0; i < items.length && scrollOffset + i < countries.length; ++i) {
				countries[scrollOffset + i].selected = items[i].isChecked();
			}
			break;

		}

	}

	public boolean handleKey(int key, boolean repeated) {

		boolean handled = false;
		boolean passOn = true;

		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			jumpToLetter(key);
			return false;
		}

		switch (key) {

		case Canvas.UP:
			// Scroll list up
			handled = true;
			// UP on the first row and DOWN on the last scroll the list instead of passing the key
			// on. UP and DOWN are reported as handled either way.
			if (getFocusIndex() == 0) {
				passOn = false;
				if (scrollOffset > 0) {
					scrollTo(scrollOffset - 1);
				}
			}
			break;

		case Canvas.DOWN:
			// Scroll list down
			handled = true;
			if (getFocusIndex() == items.length - 1) {
				passOn = false;
				if (scrollOffset < countries.length - items.length) {
					scrollTo(scrollOffset + 1);
				}
			}
			break;

		}

		if (passOn) {
			super.handleKey(key, repeated);
		}

		return handled;

	}
	
	
	public void jumpToLetter(int key) {
		char[] letters = {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
		
		// Keys 2 to 9 map to the first letter of their keypad group, key 1 to '0' and key 0 to
		// 'z'; key 5 gives 'j'.
		int index = key - Canvas.KEY_NUM0;
		if (index < 0 || index > 9) {
			return;
		}
		final char letter = letters[index];
		
		for (int i = 0; i < countries.length; ++i) {
			Country country = countries[i];
			char first = Character.toLowerCase(country.name.charAt(0));
			// Only top-level countries are matched, taking the first whose lower-cased initial is
			// at or after the letter; if none matches, nothing changes.
			if (country.parent == null && first >= letter) {
				scrollTo(i);
				focusFirst();
				return;
			}
		}
	}

}
