/*
 * Provides a favorites list row for a folder: either a named folder whose count is the number of
 * destinations filed under that name, or a special folder built from a kind and a count. The kind
 * picks the icon, the title and whether a count subtitle appears. equals against a String lets the
 * list find a folder by its name.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.ListItem;

class FolderEntry implements ListItem {
	FolderEntry(FavoritesScreen aOwner, String aName) {
		owner = aOwner;
		name = aName;
		count = 1;
		
		// This reserved folder name turns the row into the received-destinations folder.
		if (aName.equals("@@received")) {
			kind = 4;
		}
	}
	
	FolderEntry(FavoritesScreen aOwner, int aKind, int aCount) {
		owner = aOwner;
		kind = aKind;
		count = aCount;
	}
	
	public boolean isHighlighted() {
		return false;
	}
	
	public void paint(Graphics aGraphics, int aX, int aY, int aWidth) {
		int iconType = 11;
		
		switch (kind) {
		case 3:
			iconType = 12;
			break;
		case 4:
			iconType = 13;
			break;
		}
		
		// The icon is picked from a 16-pixel-wide sprite sheet: 11 for ordinary folders, 12 for
		// kind 3 and 13 for kind 4.
		NavUtils.drawCachedSprite(aGraphics, "/icons.png", iconType, 16, 0, aX, aY, aWidth);
	}
	
	public String toString() {
		switch (kind) {
		case 1:
			return "Nieuwe map";
		case 3:
			return "Oude zoekresultaten";
		case 2:
			return "Hoofdmap";
		case 4:
			return "Ontvangen bestemmingen";
		default:
			return name;
		}
	}
	
	public String getSubtext() {
		switch (kind) {
		case 0:
		case 3:
		case 4:
			// For example, a count of 3 gives "3 favorieten".
			return (count == 1) ? "1 favoriet" : NavUtils.fillFirstPlaceholder("%1 favorieten", Integer.toString(count));
		default:
			return "";
		}
	}
	
	public boolean isExpandable() {
		return false;
	}
	
	public boolean equals(Object aOther) {
		if (aOther instanceof String) {
			// A String is compared with the folder name, which lets ListBox.findItem look up a
			// folder by its name; any other object matches only itself.
			return NavUtils.objectsEqual(name, aOther);
		} else {
			return (this == aOther);
		}
	}
	
	// 0 named folder, 1 new folder, 2 main folder, 3 old search results, 4 received destinations
	public int kind = 0;
	public String name = null;
	public int count = 0;
	
	private final FavoritesScreen owner;
}
