/*
 * A folder row in the favourites list: either a user folder named after its destinations' folder
 * string or one of the fixed kinds, chosen by the type code. The type code picks the icon, the
 * title and whether a count line is shown. equals lets a row be matched against a plain
 * folder-name string.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListItem;

class FolderItem implements ListItem {
	// 0 user folder, 1 new folder, 2 main folder, 3 old searches, 4 received destinations
	public int type = 0;
	public String name = null;
	public int count = 0;
	private final FavouritesScreen owner;
	
	/**
	 * Used for fixed folders without a name, such as the recent-searches row with its count.
	 */
	FolderItem(FavouritesScreen owner, int type, int count) {
		this.owner = owner;
		this.type = type;
		this.count = count;
	}
	
	FolderItem(FavouritesScreen owner, String name) {
		this.owner = owner;
		this.name = name;
		count = 1;
		if (name.equals("@@received")) {
			type = 4;
		}
	}
	
	/**
	 * Icon 12 for recent searches, 13 for received destinations, 11 for every other type.
	 */
	public void paint(Graphics g, int nlines, int ypos, int width) {
		int iconId = 11;
		switch (type) {
			case 3:
				iconId = 12;
				break;
			case 4:
				iconId = 13;
				break;
		}
		NavigationUtils.drawSpriteByName(g, "/icons.png", iconId, 16, 0, nlines, ypos, width);
	}
	
	public boolean isExpandable() {
		return false;
	}
	
	public String toString() {
		final String folderName;
		switch (type) {
			case 1:
				folderName = "Ny mapp";
				break;
			case 2:
				folderName = "Huvudmappen";
				break;
			case 3:
				folderName = "Gamla s\u00f6kningar";
				break;
			case 4:
				folderName = "Mottagna destinationer";
				break;
			default:
				folderName = name;
		}
		return folderName;
	}
	
	/**
	 * E.g. count 1 gives "1 favorit" and count 4 gives "4 favoriter"; types 1 and 2 show no
	 * subtext.
	 */
	public String getSubtext() {
		final String subText;
		switch (type) {
			case 0:
			case 3:
			case 4:
				subText = count == 1 ? "1 favorit"
						: NavigationUtils.fillFirstArg("%1 favoriter", Integer.toString(count));
				break;
			default:
				subText = "";
		}
		return subText;
	}
	
	public boolean isHighlighted() {
		return false;
	}
	
	/**
	 * A String matches when it equals the folder name, so a row can be found by folder name; any
	 * other object matches only this same row.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return NavigationUtils.isEqualOrBothNull(name, obj);
		} else {
			return this == obj;
		}
	}
}
