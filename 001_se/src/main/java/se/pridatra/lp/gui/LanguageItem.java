/*
 * Holds one row of the language screen's lists: a local language, the "downloads" entry, or a
 * downloadable language identified by code. LanguageScreen sets the kind at construction and reads
 * it back through the static accessors, while painting is passed back to the MenuList.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

 /**
 * Class for language items in the language screen.
 */
class LanguageItem implements ListItem2 {

	private final LanguageScreen owner;
	private String iconKey = null;
	private String text = null;
	private Language language = null;
	private boolean download = false;
	private boolean selectable = false;
	private String code = null;

	
	/**
	 * Downloadable-language row: download and selectable stay false, so pressing select opens the
	 * confirmation for the download page.
	 */
	public LanguageItem(LanguageScreen owner, String iconKey, String text, String code) {
		this.owner = owner;	
		this.iconKey = iconKey;
		this.text = text;
		this.code = code;
	}
	
	/**
	 * When download is true, pressing select makes the screen switch to the remote list.
	 */
	public LanguageItem(LanguageScreen owner, String iconKey, String text, boolean download) {
		this.owner = owner;	
		this.iconKey = iconKey;
		this.text = text;
		this.download = download;
	}
	
	/**
	 * Local-language row: text stays null, so the label comes from the language's name.
	 */
	public LanguageItem(LanguageScreen owner, String iconKey, Language language, boolean selectable) {
		this.owner = owner;	
		this.iconKey = iconKey;
		this.language = language;
		this.selectable = selectable;
	}
	
	static boolean isDownload (LanguageItem item) {
		return item.download;
	}
	
	static boolean isSelectable (LanguageItem item) {
		return item.selectable;
	}
	
	static Language getLanguage(LanguageItem item) {
		return item.language;
	}

	public int getExtraWidth() {
		return MenuList.getPreferredHeight(false);
	}
	
	public void paintItem(MenuList menu, Graphics g, boolean mark, int transp, int x, int y, int w,
			int h) {
		menu.paintItem(this, g, mark, false, x, y, w, h);
	}

	public void drawIcon(Graphics g, int x, int y, int size) {
		if (iconKey != null) {
			DrawUtil.drawImage(g, x, y, iconKey, size);
		}
	}

	public String getAltText() {
		return null;
	}

	public short getCommand() {
		return 0;
	}

	public int getItemType() {
		return 2;
	}

	public String getSecondaryText() {
		return null;
	}

	public int getStyle() {
		return 0;
	}

	public boolean hasIcon() {
		return false;
	}

	/**
	 * Returns the label shown in the list: the language name when a language is set, otherwise the
	 * given text.
	 */
	public String toString() {
		if (language != null) {
			return language.name;
		} else {
			return text;
		}
	}
	
	/**
	 * Only the first constructor sets this, so it is null for download and local-language rows.
	 */
	public String getCode() {
		return code;
	}
}
