package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ScrollableList;

/**
* Screen for selecting language. Displays a list of the local languages and
* a list of the languages that can be downloaded.
*/
public class LanguageScreen extends BaseScreen {

	private ScrollableList localList = null; // Menu of local languages
	private ScrollableList remoteList = null; // Menu of remote languages
	private ScrollableList activeList = null; // Menu of local/remote languages 

	private String[][] availableLanguages;
	private int listMode = 1; // Determines which list is active: 1 local, -1 remote
	private boolean remoteLoaded = false; // Remote list already initialized
	private boolean hasDownloads = false; // Has downloadable languages
	private int selectedIndex = -1; // Saved index

	public LanguageScreen(GameView display) {
		super(display, 1, 34);
		setWrapAround(true);

		// Create the lists
		localList = ScrollableList.create(this);
		remoteList = ScrollableList.create(this);

		// Determine what list to display as active
		if (listMode == 1) {
			activeList = localList;
		} else if (listMode == -1) {
			activeList = remoteList;
		}
		addWidget(activeList);
		setCaption(TextTable.texts[157]);
		setTitle(TextTable.texts[485]);
	}

	public void onIdle(int extra) {

		FavouritesScreen.refreshIfIdle();

		// Remote
		availableLanguages = Settings.downloadableLanguages; // All downloadable languages
		// The remote list is built once, and only after Settings.downloadableLanguages is
		// non-null. Each entry is read as { code, display name }.
		if (availableLanguages != null && remoteList.getItemCount() == 0 && !remoteLoaded) {
			remoteLoaded = true; // Only loaded once
			for (int i = 0; i < availableLanguages.length; i++) {
				boolean isLocalLanguage = false;
				// Only the code is compared, so a downloadable entry is hidden if any local
				// language has that code, whatever its variant.
				for (int j = 0; j < Language.languages.length; j++) {
					if (Language.languages[j].code.equals(availableLanguages[i][0])) {
						isLocalLanguage = true;
					}
				}
				// Remove local languages from this menu
				if (!isLocalLanguage) {
					remoteList.addItem(new LanguageItem(this, null, availableLanguages[i][1], availableLanguages[i][0]));
					hasDownloads = true;
				}
			}
			if (remoteList.getItemCount() > 0) {
				remoteList.setSelectedIndex(0);
			}
		}

		// Local
		if (localList.getItemCount() == 0 || extra == 1) {
			if (extra == 1) {
				localList = ScrollableList.create(this);
			}
			// The downloads entry goes first, so every language below it sits one index further
			// down.
			if (hasDownloads) {
				localList.addItem(new LanguageItem(this, "languageDownloads_26x26", TextTable.texts[487], true));
			}
			for (int i = 0; i < Language.languages.length; i++) {
				Language lang = Language.languages[i];
				// The current language is marked only when both its code and variant match the
				// settings.
				if (lang.code.equals(Settings.getLanguageCode()) && lang.variant.equals(Settings.getLanguageVariant())) {
					localList.addItem(new LanguageItem(this, "listSelected_26x26", lang, true));
				} else {
					localList.addItem(new LanguageItem(this, null, lang, true));
				}
			}
			// The saved index is restored only on an explicit rebuild. Every other fill starts at
			// the top.
			if (selectedIndex != -1 && extra == 1) {
				localList.setSelectedIndex(selectedIndex);
			} else {
				localList.setSelectedIndex(0);
			}
		}

		if (extra == 2) { // From switching lists
			// Multiplying by -1 toggles between 1 (local) and -1 (remote).
			listMode *= -1; // Will switch lists below
		}

		// Active
		clearWidgets();
		if (listMode == 1) { // Local
			activeList = localList;
			setTitle(TextTable.texts[485]);
		} else if (listMode == -1) { // Remote
			activeList = remoteList;
			setTitle(TextTable.texts[486]);
		}
		addWidget(activeList);
		layoutContent();
	}

	public boolean layoutContent() {
		int w = getContentEnd();
		int y = padding+1;
		// The list fills the view from just below the top padding down to the bottom margin.
		int h = (viewHeight-y)-1-bottomMargin;
		activeList.setBounds(0, y, w, h);
		return true;
	}
	
	public boolean handleAction(int keyCode, boolean repeated) {
		switch(keyCode) {
			default:
				return super.handleAction(keyCode, repeated);
		}
	}
	
	public void handleCommand(short commandId, Object widget) {
		switch(commandId) {
			case 0: // Navigate back
				// Back from the remote list returns to the local list instead of leaving the
				// screen.
				if (listMode == -1) { // We are in remote list
					onIdle(2); // Refresh lists and switch.
					startTimer(500); // Timer to draw new active list...
					repaint2(false); 
				} else {  // We are in local list
					Lightpilot.popHistory();
				}
				break;
			case 8: // Back
				if (extraWidget != null) {
					extraWidget = null;
					repaint2(false);
				} else {
					Lightpilot.popHistory();
				}
				break;
			case 22:
				handleKey(8, false);
				break;
			case 134: // From downloads list item
				onIdle(1); // Rebuilds the local list
				// This index is used by the next onIdle(1) rebuild.
				selectedIndex = activeList.getSelectedIndex(); // Save original index
				repaint2(false);
				break;
			case 1: // Select button
				LanguageItem li = (LanguageItem)(activeList.getSelectedItem());
				// The downloads entry opens the remote list.
				if (LanguageItem.isDownload(li)) {
					onIdle(2); // Refresh lists and switch.
					repaint2(false); 
				} else if (LanguageItem.isSelectable(li)) { // Is a local language
					// Is current language?
					if (LanguageItem.getLanguage(li).code.equals(Settings.getLanguageCode())
							&& LanguageItem.getLanguage(li).variant.equals(Settings.getLanguageVariant())) {
						repaint2(false);
					} else { // Change language
						// Confirming this dialog sends command 176, which applies the new
						// language.
						Lightpilot.setScreen(new MessageDialog(
								TextTable.texts[488],
								TextTable.texts[489],
								TextTable.texts[4],
								TextTable.texts[167],
								this,
								(short) 176,
								(short) 7,
								(short) 7,
								null));
					}
				} else {
					// Anything neither downloadable nor selectable is a remote language.
					// Confirming this dialog sends command 85, which opens its download page.
					Lightpilot.setScreen(new MessageDialog(
							TextTable.texts[173],
							TextTable.texts[566],
							TextTable.texts[4],
							TextTable.texts[167],
							this,
							(short) 85,
							(short) 7,
							(short) 7,
							null));
				}
				break;
			case 85: // Open download page
				openDownloadPage(((LanguageItem)(activeList.getSelectedItem())).getCode());
				break;
			case 176: // Switch to language selected on screen
				LanguageItem li2 = (LanguageItem)(activeList.getSelectedItem());
				// The new language is stored before the MIDlet ends, so it is not applied on this
				// run.
				Settings.setLanguage(LanguageItem.getLanguage(li2).code,
						LanguageItem.getLanguage(li2).variant);
				Lightpilot midlet = Lightpilot.instance;
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			default:
				super.handleCommand(commandId, widget);
				break;
		}
	}
	
	/**
	 * Tries to open the downloads page for the specified language.
	 * @param langCode Language code.
	 */
	public static void openDownloadPage(String langCode) {
		StringBuffer addr = new StringBuffer();
		// The URL is built from the configured server host and the language code.
		addr.append("http://" + Lightpilot.getServerHost());
		addr.append("/wse1/Download?utid=69");
		addr.append("&lc=" + langCode);
		addr.append("&cbs=HB209_2010");
		DrawUtil.openUrl(addr.toString());
		Lightpilot midlet = Lightpilot.instance;
		// The MIDlet ends after handing the URL to the platform.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public void paintContent(Graphics g) {
		super.paintContent(g);
	}
}
