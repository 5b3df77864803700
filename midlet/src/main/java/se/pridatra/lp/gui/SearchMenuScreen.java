/*
 * Builds a list of search entries, each an IconMenuItem carrying a command code. Commands other
 * than 22 and 0 are forwarded to the view chosen by openFor. The list is rebuilt on every show.
 * Person and company entries appear only when Country.getByRank finds countries, and favourites
 * only when a target screen is set. Focus returns to the item whose code matches the one focused
 * before.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.IconMenuItem;

/**
 * Menu screen for starting search procedures.
 * 
 */
public class SearchMenuScreen extends Page {
	private Vector menuList = new Vector();
	/**
	 * Zero until openFor sets it; favourites stays hidden while it is zero.
	 */
	private int targetScreen = 0;
	
	public SearchMenuScreen(MainCanvas parent) {
		super(parent, 10, 36);
		scrolling = true;
		title = "Zoeken";
		menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };
	}
	
	/**
	 * The target screen receives every command the menu does not handle itself.
	 */
	public static void openFor(int targetScreen) {
		SearchMenuScreen target = (SearchMenuScreen) Lightpilot
			.getView(36);
		target.targetScreen = targetScreen;
		
		Lightpilot.navigateTo(36, true);
	}
	
	public void onShow() {
		// Compose item list
		IconMenuItem selItem = (IconMenuItem)
			getFocusedItem();
		// With nothing focused, -1 matches no item, so focus is left as it is.
		short buffer = selItem == null ? (short) -1
			: selItem.actionCode;
		
		menuList.removeAllElements();
		clearItems();
		
		menuList.addElement(new IconMenuItem(this,
				-1, "Adres", null, (short) 49));
		menuList.addElement(new IconMenuItem(this,
				-1, "In mijn nabijheid", null, (short) 158));
		
		// Person and company entries need a country with that directory.
		if (Country.getByRank(true).size() > 0)
			menuList.addElement(new IconMenuItem(this,
					-1, "Persoon", null, (short) 51));
		
		if (Country.getByRank(false).size() > 0)
			menuList.addElement(new IconMenuItem(this,
					-1, "Bedrijf", null, (short) 52));
		
		menuList.addElement(new IconMenuItem(this,
				-1, "Kruispunt zoeken", null, (short) 139));
		
		menuList.addElement(new IconMenuItem(this,
				-1, "Positie", null, (short) 48));
		
		if (targetScreen != 0)
			menuList.addElement(new IconMenuItem(this,
					-1, "Favorieten", null, (short) 50));
		
		// layout runs over menuList, which is already filled, so the items get their bounds before
		// they are added.
		layout();
		for (int i = 0; i < menuList.size(); ++i)
			addItem((IconMenuItem) menuList.elementAt(i));
		
		// If two items share a code, the later one gets focus.
		for (int i = 0; i < menuList.size(); ++i)
			if (((IconMenuItem) menuList.elementAt(i)).actionCode == buffer)
				setFocus(i);
	}
	
	public void layout() {
		// The rows are stacked one pixel apart below the title band.
		int y = 26;
		for (int i = 0; i < menuList.size(); ++i) {
			((IconMenuItem) menuList.elementAt(i)).setBounds(0, y, width, IconMenuItem.getRowHeight());
			y += IconMenuItem.getRowHeight() + 1;
		}
		// contentHeight includes the 1-pixel gap after the last row.
		contentHeight = y;
	}
	
	public void onCode(short cmd) {
		switch (cmd) {
			// Command 22 is turned into key code 8 on this page.
			case 22:
				dispatchKey(8, false);
				break;
			case 0:
				Lightpilot.popHistory();
				break;
			default:
				// Propagate to target screen
				Lightpilot.getView(targetScreen).onCode(cmd);
				break;
		}
	}
}
