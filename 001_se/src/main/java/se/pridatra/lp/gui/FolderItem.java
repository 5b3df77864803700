/*
 * A list row that stands for a group of favourites. Type 0 is a label folder, 3 holds search
 * results, 4 is the reserved "@@received" label, and types 1 and 2 have fixed titles. MenuList
 * draws the row through paintItem. The icon and secondary text depend on the type: received
 * folders read the owner's total count, and other folders use their own count. equals also accepts
 * a String, so list lookups by label find the row.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

class FolderItem implements ListItem2 {
	public int type = 0;

	public String name = null;

	public int count = 0;

	private final FavouritesScreen owner;

	FolderItem(FavouritesScreen list, int type, int count) {
		this.owner = list;
		this.type = type;
		this.count = count;
	}

	FolderItem(FavouritesScreen list, String name) {
		this.owner = list;
		this.name = name;
		this.count = 1;
		// The reserved label turns an ordinary label folder into the received folder.
		if (name.equals("@@received"))
			this.type = 4;
	}

	public int getExtraWidth() {
		return MenuList.getPreferredHeight(true);
	}

	public void paintItem(final MenuList parent, final Graphics g,
			final boolean selected, final int x, final int y, 
			final int width, final int lineHeight) {
		parent.paintItem(this, g, selected, true, x, y, width, lineHeight);
	}

	public void drawIcon(Graphics g, int x, int y, int size) {
		String iconName = "folder_26x26";
		switch (type) {
		case 4:
			// The unread variant is chosen whenever the owner's total count is positive.
			iconName = owner.getCount() > 0 ? "folderReceivedUnread_26x26" : "folderReceived_26x26";
			break;
		case 3:
			iconName = "folderSearch_26x26";
			break;
		}
		DrawUtil.drawNamedIcon(g, x, y, iconName, size);
	}

	public boolean hasIcon() {
		return false;
	}

	public String toString() {
		switch (type) {
		case 2:
			return TextTable.texts[540];
		case 4:
			return TextTable.texts[541];
		case 3:
			return TextTable.texts[543];
		case 1:
			return TextTable.texts[539];
		}
		return name;
	}

	public String getSecondaryText() {
		// Types 0 and 3 show their own count, for example count 3 gives formatMessage(546, "3").
		// Type 4 shows the owner's total, with text 113 for one and text 114 for more, and falls
		// back to its own count when that total is not positive. Other types show an empty string.
		switch (type) {
		case 0:
		case 3:
			break;
		case 4:
			int cnt = owner.getCount();
			if (cnt == 1)
				return TextTable.texts[113];
			else if (cnt > 0)
				return DrawUtil.replacePlaceholder(TextTable.texts[114], String.valueOf(cnt));
			break;
		default:
			return "";
		}
		if (count == 1)
			return TextTable.texts[545];
		else
			return DrawUtil.formatMessage(546, Integer.toString(count));
	}

	public int getStyle() {
		return 0;
	}

	public short getCommand() {
		return 1;
	}
	
	public boolean equals(Object obj) {
		// A String argument is compared with the folder name. Anything else matches only by
		// identity.
		if (obj instanceof String)
			return DrawUtil.equalsNullSafe(name, obj);
		return this == obj;
	}

	public int getItemType() {
		return 2;
	}

	public String getAltText() { return null; }
}
