/*
 * A language list entry that draws an optional icon and returns a display name. One constructor
 * wraps an installed Language, one holds a title with a locale code for a downloadable language,
 * and one holds a title that marks the downloads entry through downloadPending. toString prefers
 * the Language name over the title. The screen reads the flags and the Language through the static
 * accessors rather than instance methods.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Item;

class LanguageItem implements Item {
    private final LanguageScreen owner;
	private String iconName = null;
    private String title = null;
    private Language language = null;
    /**
     * True only for the entry made with pending set, which leads to the list of downloadable
     * languages.
     */
    private boolean downloadPending = false;
    private boolean isCurrent = false;
    /**
     * Set only by the title-and-code constructor; null for the other two kinds.
     */
    private String localeCode = null;
    
    public LanguageItem(LanguageScreen languageScreen, String iconName, Language language, boolean isCurrent) {
    	this.owner = languageScreen;
        this.iconName = iconName;
        this.language = language;
        this.isCurrent = isCurrent;
    }

    public LanguageItem(LanguageScreen languageScreen, String iconName, String title, String code) {
    	this.owner = languageScreen;
        this.iconName = iconName;
        this.title = title;
        this.localeCode = code;
    }

    public LanguageItem(LanguageScreen languageScreen, String iconName, String title, boolean pending) {
    	this.owner = languageScreen;
        this.iconName = iconName;
        this.title = title;
        this.downloadPending = pending;
    }

    public void draw(Graphics g, int x, int y, int width) {
        // With no icon name nothing is drawn here.
        if (iconName != null) {
            MapUtil.drawIconPlain(g, x, y, iconName, width);
        }
    }

    public int getKind() {
        return 2;
    }

    public short getWeight() {
        return 0;
    }

    public int getStyle() {
        return 0;
    }

    static boolean isPending(LanguageItem lang) {
        return lang.downloadPending;
    }

    static boolean isCurrentLanguage(LanguageItem language) {
        return language.isCurrent;
    }

    static Language getLanguage(LanguageItem language) {
        return language.language;
    }

    public boolean isSelectable() {
        return false;
    }

    public String getCode() {
        return localeCode;
    }

    public String getSubtitle() {
        return null;
    }

    public String getDetail() {
        return null;
    }

    public String toString() {
        // Entries built with a Language show its name; the others show their title.
        if (language != null) {
            return language.name;
        } else {
            return title;
        }
    }

}
