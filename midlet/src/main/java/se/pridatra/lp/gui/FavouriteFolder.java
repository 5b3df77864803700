package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.Item;

/**
 * Encapsulate a "favourite folder" in the favourites list.
 */
class FavouriteFolder implements Item
{
	// -----------------------------------------------------------------------
	// Member attributes
	// -----------------------------------------------------------------------

	/** Type code; 0 for a generic label folder. */
	public int type = 0;

	/** For generic labels, this is the label name. */
	public String label = null;

	/** Number of items in folder in the favourites */
	public int count = 0;

	private final FavouritesScreen owner;

	// -----------------------------------------------------------------------
	// Member functions
	// -----------------------------------------------------------------------

	/**
	 * Construct me for a given type.
	 */
	FavouriteFolder(final FavouritesScreen owner, final int type, final int count)
	{
		this.owner = owner;
		this.type = type;
		this.count = count;
	}


	/**
	 * Construct me for a specific label.
	 */
	FavouriteFolder(final FavouritesScreen owner, final String label)
	{
		this.owner = owner;
		this.label = label;
		count = 1;
		// Label "@@received" gets type 4. Every other label stays type 0, and label must be
		// non-null.
		if (label.equals("@@received")) {type = 4;}
	}


	/**
	 * Draw an icon for this folder.
	 */
	public void drawIcon(final Graphics g, final int x, final int y, final int size)
	{
		String name = "folder_22x22";
		switch (type)
		{
		case 3: name = "folderSearch_22x22";        break;
		case 4: name = "folderReceived_22x22";        break;
		}
		UiUtil.drawIcon(g, x, y, name, size);
	}


	/**
	 * This item should be considered options only.
	 */
	public boolean isSelectable()
	{
		// Folders are never selectable rows.
		return false;
	}


	/**
	 * Name of the folder.
	 */
	public String toString()
	{
		switch (type)
		{
		case 1: return StringTable.strings[526];
		case 2: return StringTable.strings[527];
		case 3: return StringTable.strings[530];
		case 4: return StringTable.strings[528];
		}
		return label;
	}


	/**
	 * Secondary label.
	 */
	public String getDisplayText()
	{
		switch (type)
		{
		case 0:
		case 3:
		case 4:
			// A count of 1 uses the singular text, and other counts are formatted into message
			// 496. Types 1 and 2 get an empty subtitle.
			return count == 1 ? StringTable.strings[532] : UiUtil.formatMessage1(533, Integer.toString(count));

		default:
			return "";
		}
	}


	/**
	 * Tertiary label.
	 */
	public String getDistanceText()
	{
		return null;
	}


	/**
	 * Flags of this item.
	 */
	public int getVisibilityIndex()
	{
		return 0;
	}


	/**
	 * What kind of item this is.
	 */
	public short getIconCode()
	{
		return 1;
	}


	public boolean equals(final Object o)
	{
		// Strings are compared with the label, which lets list.findItem look a folder up by its
		// name. Any other object matches only itself.
		if (o instanceof String) {return UiUtil.objectsEqual(label, o);}
		return this == o;
	}


	/**
	 * Return which viewtype to use
	 */
	public int getSubtype()
	{
		return 2;
	}
}
