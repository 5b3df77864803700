/*
 * Shows the POI categories from PoiCategory as a page of checkbox rows over a scrolling window
 * that starts at topIndex, with a thin scrollbar drawn at the right. The rows are reused:
 * scrollTo() refills labels and check states from the category list, ACT_SELECT copies the visible
 * check states back, and ACT_MAIN saves the selections before going back. The download commands
 * request an extra category list with this screen as listener, and onData reloads the categories
 * and returns to the top. layout() must run before onShow, paint or key handling, since all of
 * them use poiRows.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.widget.CheckBox;

public class PoiListScreen extends Page {
	// Widgets
	private CheckBox[] poiRows = null;
	// States
	private int topIndex = -1;
	/**
	 * True for a forced update: no prompt is shown, and events and overlay clearing are skipped.
	 */
	private boolean downloading = false; 
	// Actions
	private static final short ACT_MAIN = 0, ACT_SELECT = 40, ACT_DL = 71, ACT_FORCEUPDATE = 72;
	
	public PoiListScreen(MainCanvas parent) {
		super(parent, 30, 14);
		title = "Välj POI kategorier";
		menuItems = new ActionCommand[3];
		menuItems[1] = ActionCommand.create("Ladda ner", ACT_DL, 2, true, Command.ITEM);
	}
	
	public void layout() {
		// Calculate the list area and click areas and create the widgets
		int size = (height - 13 - 2 - ListScreen.lineHeight) / (ListScreen.lineHeight+2) + 1;
		poiRows = new CheckBox[size];
		for (int i = 0; i < size; i++) {
			poiRows[i] = new CheckBox(this, null, false, width - 3);
			poiRows[i].setBounds(3, 15 + (ListScreen.lineHeight+2) * i, width - 3, ListScreen.lineHeight);
			addItem(poiRows[i]);
		}
	}
	
	public void onShow() {
		if (topIndex == -1) {
			scrollTo(0);
		}
	}
	
	public void paint(Graphics g) {
		g.setColor(Skin.colors[3]);
		// Draw scrollbar
		Vector poiList = PoiCategory.getCategories();
		int count = poiList.size();
		// The track spans all rows, and the thumb length and offset scale rows and topIndex by the
		// category count. Example: 10 rows, lineHeight 16, 40 categories and topIndex 20 give a
		// 178-pixel track, a 44-pixel thumb and a top at y 104. With no categories the thumb has
		// no length.
		int total = poiRows.length * (ListScreen.lineHeight + 2) - 2; 
		int height = (count > 0) ? total * poiRows.length / count : 0;
		int y = 15 + ((count > 0) ? total * topIndex / count : 0);
		int x = width - 2;
		// Line + shadow
		g.setColor(Skin.colors[41]);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x-1, y, x-1, y + height);
		// Paint widgets on top
		super.paint(g);
	}
	
	private void scrollTo(int offset) {
		// Scroll and update list contents
		Vector poiList = PoiCategory.getCategories();
		// topIndex is clamped so the last page is full when there are enough categories.
		if (offset < poiList.size() - poiRows.length) {
			topIndex = offset;
		} else {
			// Example: 25 categories and 10 rows clamp offset 20 to 15; with fewer categories than
			// rows topIndex becomes 0.
			topIndex = Math.max(0, poiList.size() - poiRows.length);
		}
		for (int i = 0; i < poiRows.length; i++) {
			// Fill in each category
			if (topIndex+i >= poiList.size()) {
				// Rows past the end are blanked so no stale category stays on screen.
				poiRows[i].setLabel("");
				poiRows[i].setChecked(false);
				continue;
			}
			PoiCategory row = (PoiCategory)poiList.elementAt(topIndex+i);
			// Categories with a parent get two leading spaces to show nesting.
			poiRows[i].setLabel(((row.getParent() != null) ? "  " : "") + row.getSearchName());
			poiRows[i].setChecked(row.selected);
		}
		updateDisplay(false);
	}

	public void onCode(short command) {
		switch (command) {
			case ACT_MAIN:
				PoiCategory.saveSelections();
				Lightpilot.goBack();
				break;
			case ACT_SELECT:
				Vector poiList = PoiCategory.getCategories();
				// Only the visible rows are copied back, stopping early on a short last page.
				for (int i = 0; i < poiRows.length && topIndex+i < poiList.size(); i++) {
					((PoiCategory)poiList.elementAt(topIndex+i)).selected = poiRows[i].isChecked();
				}
				break;
			case ACT_DL:
			case ACT_FORCEUPDATE:
				ServerRequest request = ServerRequest.createExtraCategoryRequest(this);
				// ACT_FORCEUPDATE runs without the prompt; ACT_DL shows the prompt for the
				// request.
				downloading = command == ACT_FORCEUPDATE;
				if (!downloading) Lightpilot.showDevicePrompt("Hämtar data", request);
				break;
		}
	}
	
	public boolean handleKey(int key, boolean repeat) {
		Vector poiList = PoiCategory.getCategories();
		boolean stopped = false;
		boolean autoFocus = true;
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			// Digit keys jump, and focus is left to jumpToLetter rather than the base handler.
			jumpToLetter(key);
			autoFocus = false;
		} else {
			switch (key) {
				case Canvas.UP:
					if (getFocusIndex() == 0) {
						// On the top row UP scrolls by one instead of moving focus; at topIndex 0
						// focus just stays.
						if (topIndex > 0) scrollTo(topIndex - 1);
						autoFocus = false;
					}
					stopped = true;
					break;
				case Canvas.DOWN:
					if (getFocusIndex() == poiRows.length - 1) {
						// On the bottom row DOWN scrolls by one while categories remain below;
						// otherwise focus stays.
						if (topIndex < poiList.size() - poiRows.length) scrollTo(topIndex + 1);
						autoFocus = false;
					}
					stopped = true;
					break;
			}
		}
		if (autoFocus) super.handleKey(key, repeat);
		// Returns true only for UP and DOWN.
		return stopped;
	}

	public void onEvent(int receiver, int evId, Object evArgs) {
		// Events are only forwarded when not downloading in the background
		if (!downloading) Lightpilot.dispatchEvent(evId, evArgs);
	}
	
	public void onData(int id, Object result) {
		if (!downloading) Lightpilot.clearOverlay();
		// A successful load resets the view to the first category and focuses its row.
		if (PoiCategory.load((byte[])result, true)) {
			scrollTo(0);
			setFocus(0);
			updateDisplay(false);
		}
	}
	
	public void jumpToLetter(int keyCode) {
		char[] keyChars = new char[] { 'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
		int listItems = 10;
		// keyCode - 48 turns KEY_NUM0 to KEY_NUM9 into 0 to 9, which picks the start letter for
		// that key; e.g. key 3 gives d.
		int index = keyCode - 48;
		if (index < 0 || index > listItems - 1) return;
		char ch = keyChars[index];
		// Find category beginning with ch
		Vector poiList = PoiCategory.getCategories();
		int count = poiList.size();
		for (int i = 0; i < count; i++) {
			PoiCategory poi = (PoiCategory)poiList.elementAt(i);
			char curLetter = Character.toLowerCase(poi.getSearchName().charAt(0));
			// Picks the first top-level category whose lowercased initial is at or after ch; if
			// scrollTo clamps, the match may not be the top row, yet focus goes to the first row.
			// With no match the view is unchanged.
			if (poi.getParent() == null && curLetter >= ch) {
				scrollTo(i);
				focusFirst();
				return;
			}
		}
		return;
	}
}
