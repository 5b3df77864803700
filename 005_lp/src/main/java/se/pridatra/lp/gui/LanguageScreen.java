/*
 * Lets the user pick an installed language or open a download for one that is not installed.
 * mainList holds an optional download entry followed by the installed languages. downloadList
 * holds the entries of Settings.languages whose language has no installed match. sortDirection
 * picks which of the two is on screen (1 main, -1 download), and onTimer rebuilds and swaps them.
 * Choosing an entry opens a confirm dialog, and both confirm paths end the MIDlet.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.ListView;

public class LanguageScreen extends TitledScreen {

private ListView mainList = null;
private ListView downloadList = null;
private ListView activeList = null;
/**
 * Element 0 of each row is matched against installed language codes, and element 1 is passed to
 * the download entry.
 */
private String[][] languages;

private int sortDirection = 1;
private boolean languagesLoaded = false;
private boolean hasPendingDownload = false;
/**
 * Selection kept across a rebuild from event 134; it moves down by one when the download entry is
 * put in front.
 */
private int selectedIndex2 = -1;

public LanguageScreen(Display display) {
	super(display, 1, 34);

	setTitleBar(true);
	mainList = ListView.create(this);
	downloadList = ListView.create(this);
	if (sortDirection == 1) activeList = mainList; else
	if (sortDirection == -1) activeList = downloadList;
	addWidget(activeList);
	setSubtitle(Strings.text[147]);
	setTitle(Strings.text[473]);
}

public void onTimer(int reason) {

	// Runs on each timer call, whatever the reason; it only requests when no local search results
	// exist.
	FavouritesScreen.openFavouritesIfIdle();


	languages = Settings.languages;
	// Filled at most once, since languagesLoaded stays true even if no entry was added.
	if (languages != null && downloadList.size() == 0 && !languagesLoaded) {
		languagesLoaded = true;
		for (int i = 0; i < languages.length; i++){
			boolean install = false;
			for (int k = 0; k < Config.installed.length; k++) {
				// Only the language is compared here, not the country.
				if(Config.installed[k].language.equals(languages[i][0]) )
					install = true;
			}
			if(!install){
				downloadList.addItem(new LanguageItem(this, null, languages[i][1], languages[i][0]));
				hasPendingDownload = true;
			}
		}
	}

	if (mainList.size() == 0 || reason == 1) {

		// Reason 1 starts from a fresh list, so the entries are not added twice.
		if (reason == 1) mainList = ListView.create(this);

		if (hasPendingDownload){
			mainList.addItem(new LanguageItem(this, "languageDownloads_22x22", Strings.text[475], true));
			if (selectedIndex2 != -1) selectedIndex2++;
		}

		for (int i = 0; i < Config.installed.length; i++){

			Config entry = Config.installed[i];

			// Only the entry for the current language and country gets the selected icon.
			if(entry.language.equals(Settings.getLanguage()) && entry.country.equals(Settings.getCountry())) // match language
				mainList.addItem(new LanguageItem(this, "listSelected_22x22", entry, true));
			else
				mainList.addItem(new LanguageItem(this, null, entry, true));
		}

		if (selectedIndex2 != -1 && reason == 1){
			mainList.select(selectedIndex2);
		}
	}

	// Reason 2 flips the view, for example from 1 to -1, which shows the download list.
	if (reason == 2) sortDirection *= -1;

	// The old list is removed and the active one added, so only one list is ever on screen.
	removeWidgets();
	if (sortDirection == 1) { activeList = mainList; setTitle(Strings.text[473]); }
	else
	if (sortDirection == -1) { activeList = downloadList; setTitle(Strings.text[474]); }
	
	addWidget(activeList);

	layout();
}

public boolean layout() {

	int width = getWidth();

	int top = headerHeight + 1;
	int listHeight = height - top - 1 - footerHeight;

	activeList.setBounds(0, top, width, listHeight);

	return true;
}

public boolean onKey(int key, boolean longPress) {

	switch (key) {
	default:
		return super.onKey(key, longPress);
	}
}

public void onEvent(short type, Object obj) {

	switch (type) {

	case 0:
		// Back from the download list returns to the main list instead of leaving.
		if (sortDirection == -1){
			onTimer(2);
			redraw(false);
		}
		else
			Lightpilot.goBack();
		break;

	case 1:

		LanguageItem item = (LanguageItem) activeList.getSelectedItem();

		// The download entry switches to the download list instead of opening a dialog.
		if (LanguageItem.isDownloadEntry(item)){
			onTimer(2);
			redraw(false);
			break;
		}

		if (LanguageItem.isInstalled(item)) {

			// Choosing the language already in use only redraws.
			if (LanguageItem.getLanguage(item).language.equals(Settings.getLanguage()) && LanguageItem.getLanguage(item).country.equals(Settings.getCountry())){
				redraw(false);
				break;
			}

			// Confirming sends 176, which switches the language. An entry that is not installed
			// asks first, and confirming sends 85, which opens its download.
			Lightpilot.showDialog(new DialogFrame(Strings.text[476], Strings.text[477], Strings.text[4], Strings.text[157], this, (short) 176, (short) 7, (short) 7, null));
		}
		else{
			
			Lightpilot.showDialog(new DialogFrame(Strings.text[163], Strings.text[553], Strings.text[4], Strings.text[157], this, (short) 85, (short) 7, (short) 7, null));
		}

		break;

	case 8:

		if (activePopup != null) {
			activePopup = null;
			redraw(false);
			return;
		}

		Lightpilot.goBack();
		break;

	case 176:
		item = (LanguageItem) activeList.getSelectedItem();
		// The new setting is stored, and then the MIDlet shuts down at once.
		Settings.setLanguage(LanguageItem.getLanguage(item).language, LanguageItem.getLanguage(item).country);

		Lightpilot lp = Lightpilot.instance;
		lp.destroyApp(true);
		((MIDlet)lp).notifyDestroyed();
		break;

	case 85:
		item = (LanguageItem) activeList.getSelectedItem();
		openDownloadPage(item.getLocale());
		break;

	case 134:
		onTimer(1);
		// Read after the rebuild, so the saved index refers to the new list.
		selectedIndex2 = activeList.getSelectedIndex();
		redraw(false);
		break;

	case 22:
		performAction(8, false);
		break;

	default:
		break;
	}
}

public static void openDownloadPage(String locale) {

	// Builds a download address from a fixed base, a fixed id, the locale and a fixed extra
	// parameter, opens it, and then shuts the MIDlet down.
	StringBuffer sb = new StringBuffer();

	sb.append("http://downloads.example");
	sb.append("/wse1/");
	sb.append("Download");
	sb.append("?utid=");
	sb.append(41);

	sb.append(("&lc=" + locale));
		if ("HB209_2010" != null) sb.append(("&cbs=" + "HB209_2010"));

	TextUtil.openUrl(sb.toString());

	Lightpilot lp = Lightpilot.instance;
	lp.destroyApp(true);
	((MIDlet)lp).notifyDestroyed();
}


public void paint(Graphics g) {

	super.paint(g);
}

}
