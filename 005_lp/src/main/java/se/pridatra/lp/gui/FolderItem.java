/*
 * A folder entry that ListView shows alongside places: it holds a place count and picks its icon,
 * label and info text by kind. Because equals also matches a String name, FavouritesScreen finds
 * folders with list.find(name) and increments count once for each further place.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Strings;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Icon;

// folder entry in the favourites list
//
class FolderItem implements Icon {

private final FavouritesScreen owner;

// 0: named folder, 3: search results, 4: received places
public int kind = 0;
public String name = null;
public int count = 0;

/**
 * Used for folders whose count is known in advance, such as the search results.
 */
FolderItem(FavouritesScreen owner, int type, int numItems) {

	this.owner = owner;
	kind = type;
	count = numItems;
}

FolderItem(FavouritesScreen owner, String name) {

	this.owner = owner;
	this.name = name;
	count = 1;

	// A folder with this reserved name becomes the received folder.
	if (name.equals("@@received")) kind = 4;
}

public void paintIcon(Graphics g, int x, int y, int index) {

	String resName = "folder_22x22";

	switch (kind) {
	case 3: resName = "folderSearch_22x22"; break;
	case 2: break;
	case 1: break;
	case 4: resName = "folderReceived_22x22"; break;
	}
	TextUtil.drawImage(g, x, y, resName, index);
}

public boolean isHighlighted() {

	return false;
}

public String toString() {

	String str;

	switch (kind) {
	case 2: str = Strings.text[527]; break;
	case 1: str = Strings.text[526]; break;
	case 3: str = Strings.text[530]; break;
	case 4: str = Strings.text[528]; break;
	// Kinds 1 to 4 show fixed texts; only kind 0, or an unknown kind, shows its name.
	default: str = name; break;
	}
	return str;
}

public String getInfo() {

	String str;

	switch (kind) {
	case 0:
	case 3:
	case 4:
		// For example, count 1 gives text 532, and count 3 gives text 533 formatted with "3".
		if (count == 1)
			str = Strings.text[532];
		else
			str = TextUtil.format(533, Integer.toString(count));
		break;
	case 2:
	case 1:
	default:
		str = "";
	}
	return str;
}

public String getDescription() {

	return null;
}

public int getTextColor() {

	return 0;
}

public short getIconType() {

	return 1;
}

// folder name is assumed to be unique
public boolean equals(Object obj) {

	// A String matches by name; any other object matches only itself.
	if (obj instanceof String) return TextUtil.equal(name, obj);
	return this == obj;
}

public int getLineCount() {

	return 2;
}

}
