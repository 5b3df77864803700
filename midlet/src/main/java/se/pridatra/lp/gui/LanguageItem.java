package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListItem;

/**
 * An entry in the language lists.
 */
class LanguageItem implements ListItem
{
	/** Smallicon of this item. */
	private String iconName = null;

	/** The name of the item. */
	private String text = null;

	/** The language this item reflects. */
	private Language language = null;

	/** True if this item should go to the downloads page. */
	private boolean downloadable = false;

	/** Flag set for installed language items. */
	private boolean newDownload = false;

	/** Language code of a downloadable language. */
	private String detail = null;

	private final LanguageScreen owner;

	/**
	 * Construct me for downloadable language items.
	 */
	public LanguageItem(final LanguageScreen owner, final String iconName, final String text, final String detail)
	{
		this.owner = owner;
		this.iconName = iconName;
		this.text = text;
		this.detail = detail;
	}


	/**
	 * Construct me for downloads.
	 */
	public LanguageItem(final LanguageScreen owner, final String iconName, final String text, final boolean downloadable)
	{
		this.owner = owner;
		this.iconName = iconName;
		this.text = text;
		this.downloadable = downloadable;
	}


	/**
	 * Construct me for installed/available languages.
	 */
	public LanguageItem(final LanguageScreen owner, final String iconName, final Language language, final boolean newDownload)
	{
		this.owner = owner;
		this.iconName = iconName;
		this.language = language;
		this.newDownload = newDownload;
	}


	/**
	 * Draw an icon in the left margin.
	 *
	 * @param g graphics context
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param anchor the anchor of x and y
	 */
	public void paint(final Graphics g, final int x, final int y, final int anchor)
	{
		if (iconName != null) {g.drawImage(NavigationUtils.loadImage("/" + iconName + ".png"), x, y, anchor);}
	}


	/**
	 * What type of view to render this item using.
	 */
	public int getViewType()
	{
		return 2;
	}


	/**
	 * What kind of item this is.
	 */
	public short getKind()
	{
		return 0;
	}


	/**
	 * Flags.
	 */
	public int getFlags()
	{
		return 0;
	}


	/**
	 * Should this item be considered for selection at all.
	 */
	public boolean isSelectable()
	{
		// Language rows are never selectable.
		return false;
	}


	/**
	 * Name of the item.
	 */
	public String toString()
	{
		// A language's own name takes precedence over text.
		if (language != null) {return language.name;}
		return text;
	}


	/**
	 * Secondary label; none.
	 */
	public String getSubtext()
	{
		return null;
	}


	/**
	 * Tertiary label; none.
	 */
	public String getDetail()
	{
		return null;
	}


	/**
	 * Language code of a downloadable language.
	 */
	public String getDetailText()
	{
		return detail;
	}


	/**
	 * Rows are not indented as expandable.
	 */
	public boolean isExpandable()
	{
		return false;
	}


	/**
	 * Rows are drawn in the normal colour.
	 */
	public boolean isHighlighted()
	{
		return false;
	}


	/**
	 * Is this instance a downloadable instance.
	 */
	static boolean isDownload(final LanguageItem item)
	{
		return item.downloadable;
	}


	/**
	 * Is this an installed language
	 */
	static boolean isNew(final LanguageItem item)
	{
		return item.newDownload;
	}


	/**
	 * Get language.
	 */
	static Language getLanguage(final LanguageItem item)
	{
		return item.language;
	}
}
