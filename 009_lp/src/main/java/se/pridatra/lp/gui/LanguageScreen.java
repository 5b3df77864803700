/*
 * Lets the user pick the language of the interface from two lists. The primary list holds every
 * installed language, with a check icon on the current locale, and a downloads entry on top when
 * some listed code has no installed match; the secondary list holds those unmatched languages.
 * sortDirection chooses the shown list, and onFrame(2) flips it. A confirmed change stores the new
 * locale and shuts the app down, while a downloadable choice opens a download page and also shuts
 * it down.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.MenuList;

public class LanguageScreen extends TitledScreen {
    private MenuList primaryList = null;
    private MenuList secondaryList = null;
    private MenuList activeList = null;
    /**
     * 1 shows the primary list, -1 the secondary one; onFrame(2) negates it.
     */
    private int sortDirection = 1;
    private String[][] languages;
    private boolean loaded = false;
    private boolean needsDownloads = false;
    /**
     * Selection remembered by event 134 and restored by the next onFrame(1) rebuild.
     */
    private int selectedIndex = -1;

    public LanguageScreen(GameScreen display) {
        super(display, 1, 34);
        setWrapAround(true);
        primaryList = MenuList.create(this);
        secondaryList = MenuList.create(this);

        if (sortDirection == 1) {
            activeList = primaryList;
        } else if (sortDirection == -1) {
            activeList = secondaryList;
        }

        addItem(activeList);
        setLeftCommand(StringTable.strings[139]);
        setTitle(StringTable.strings[454]);
    }

    public void onFrame(int eventType) {
        FavouritesScreen.refreshIfIdle();

        languages = Settings.stringTable;
        // The secondary list is filled once: each row's column 0 is compared with the installed
        // codes and used as the entry's code, column 1 is its title.
        if (languages != null && secondaryList.getItemCount() == 0 && !loaded) {
            loaded = true;
            for (int i = 0; i < languages.length; i++) {
                boolean found = false;
                // Only whether any installed language matches matters; the loop keeps running
                // after a match.
                for (int j = 0; j < Language.languages.length; j++) {
                    if (Language.languages[j].code.equals(languages[i][0])) {
                        found = true;
                    }
                }
                if (!found) {
                    secondaryList.addItem(new LanguageItem(this, null, languages[i][1], languages[i][0]));
                    // Any unmatched language makes the primary list get the downloads entry.
                    needsDownloads = true;
                }
            }
        }

        // The primary list is built once, or again from scratch on eventType 1 so the check icon
        // follows the current locale.
        if (primaryList.getItemCount() == 0 || eventType == 1) {
            if (eventType == 1) {
                primaryList = MenuList.create(this);
            }
            if (needsDownloads) {
                primaryList.addItem(new LanguageItem(this, "languageDownloads_22x22", StringTable.strings[456], true));
            }
            for (int i = 0; i < Language.languages.length; i++) {
                Language lang = Language.languages[i];
                // The check icon needs both the language code and the region to match the
                // settings.
                if (lang.code.equals(Settings.getLocaleCode()) && lang.shortCode.equals(Settings.getLocaleRegion())) {
                    primaryList.addItem(new LanguageItem(this, "listSelected_22x22", lang, true));
                } else {
                    // Every installed language is built with isCurrent true, so the selection
                    // handler treats each of them as installed.
                    primaryList.addItem(new LanguageItem(this, null, lang, true));
                }
            }
            if (selectedIndex != -1 && eventType == 1) {
                primaryList.setSelectedIndex(selectedIndex);
            }
        }
        if (eventType == 2) {
            sortDirection = sortDirection * -1;
        }

        // The screen's items are cleared so only the active list is added back.
        clearItems();
        if (sortDirection == 1) {
            activeList = primaryList;
            setTitle(StringTable.strings[454]);
        } else if (sortDirection == -1) {
            activeList = secondaryList;
            setTitle(StringTable.strings[455]);
        }
        addItem(activeList);
        shouldRebuild();

    }

    public boolean shouldRebuild() {
        int w = getContentWidth();
        int y = leftInset + 1;
        // Fills the height below the top inset, less one pixel at each end and the bottom inset,
        // e.g. inset 20, bottom inset 30 and height 200 give a list 148 high at y 21.
        int h = height - y - 1 - rightInset;
        activeList.setBounds(0, y, w, h);
        return true;
    }

    public boolean handleKey(int keyCode, boolean keyDown) {
        switch (keyCode) {
        default:
            return super.handleKey(keyCode, keyDown);
        }
    }

    public void handleEvent(short event, Object param) {
        switch (event) {
        case 8:
            // Event 8 first closes an open modal widget and only calls Lightpilot.f when none is
            // open.
            if (modalWidget != null) {
                modalWidget = null;
                refreshDisplay(false);
                return;
            } else {
                Lightpilot.f();
            }
            return;
        case 22:
            dispatchKey(8, false);
            return;
        case 0:
            // Back on the secondary list returns to the primary list instead of leaving.
            if (sortDirection == -1) {
                onFrame(2);
                refreshDisplay(false);
                return;
            } else {
                Lightpilot.f();
            }
            return;
        case 1:
            LanguageItem lang = (LanguageItem) activeList.getSelectedItem();
            // The downloads entry switches to the secondary list.
            if (LanguageItem.isPending(lang)) {
                onFrame(2);
                refreshDisplay(false);
                return;
            } else if (LanguageItem.isCurrentLanguage(lang)) {
                // A dialog is shown only when the chosen language differs from the current code or
                // region; answering it sends event 176.
                if (!LanguageItem.getLanguage(lang).code.equals(Settings.getLocaleCode()) || !LanguageItem.getLanguage(lang).shortCode.equals(Settings.getLocaleRegion())) {
                    DialogScreen dialog =
                            new DialogScreen(StringTable.strings[457], StringTable.strings[458], StringTable.strings[2],
                                    StringTable.strings[149], this, (short) 176, (short) 7, (short) 7, null);
                    Lightpilot.a(dialog);
                } else {
                    refreshDisplay(false);
                }
                return;
            } else {
                // Downloadable entries ask first and answer with event 85.
                DialogScreen dialog =
                        new DialogScreen(StringTable.strings[155], StringTable.strings[523], StringTable.strings[2],
                                StringTable.strings[149], this, (short) 85, (short) 7, (short) 7, null);
                Lightpilot.a(dialog);
                return;
            }
        case 176:
            lang = (LanguageItem) activeList.getSelectedItem();
            Settings.setLocale(LanguageItem.getLanguage(lang).code, LanguageItem.getLanguage(lang).shortCode);
            Lightpilot app = Lightpilot.instance;
            // The locale is stored before the app is shut down.
            app.destroyApp(true);
            app.notifyDestroyed();
            return;
        case 85:
            lang = (LanguageItem) activeList.getSelectedItem();
            String region = lang.getCode();
            openDownloadPage(region);

            return;
        case 134:
            onFrame(1);
            // The index is taken after the rebuild, so it is restored by the next onFrame(1).
            selectedIndex = activeList.getSelectedIndex();
            refreshDisplay(false);
            return;
        default:
            break;
        }
    }

    public static void openDownloadPage(String region) {
        StringBuffer url = new StringBuffer();

        url.append("http://downloads.example");
        url.append("/wse1/Download?utid=41");
        // The region code is passed as the lc parameter, and the app shuts down once the page is
        // opened.
        url.append("&lc=" + region);
        if ("HB209_2010" != null) {
            url.append("&cbs=HB209_2010");
        }
        MapUtil.openUrl(url.toString());

        Lightpilot app = Lightpilot.instance;
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    public void paintItems(Graphics g) {
        super.paintItems(g);
    }

}
