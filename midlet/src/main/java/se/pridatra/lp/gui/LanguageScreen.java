package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListBox;

/**
 * Screen for selecting the application language.
 */
public class LanguageScreen extends Page
{
	// -----------------------------------------------------------------------
	// Member attributes
	// -----------------------------------------------------------------------

	/** The list of languages. */
	private ListBox langList = null;

	/** The list of downloadable languages. */
	private ListBox downloadList = null;

	/** Active list for drawing. */
	private ListBox activeList = null;

	/** All languages (installed and downloadable). */
	private String[][] languages;

	/** Which of the two lists is shown. */
	private int sortDirection = 1;

	/** Flag indicating that the list has been built. */
	private boolean listBuilt = false;

	/** Flag indicating that there are new languages to download. */
	private boolean hasNewDownloads = false;

	/** Index to select when reconstructing the list. */
	private int pendingSelection = -1;


	// -----------------------------------------------------------------------
	// Member functions
	// -----------------------------------------------------------------------

	/**
	 * Construct me.
	 *
	 * @param dis - the display to own me
	 */
	public LanguageScreen(final MainCanvas dis)
	{
		super(dis, 1, 34);

		// Create widgets
		langList = new ListBox(this, false);
		downloadList = new ListBox(this, false);

		// Set the default list
		if (sortDirection == 1) {activeList = langList;}
		else if (sortDirection == -1) {activeList = downloadList;}

		// Add list
		addItem(activeList);

		// Title bar
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create(StringTable.strings[160], (short) 22, 1);
		title = StringTable.strings[447];
	}


	/**
	 * Called when this screen becomes visible (011's show tick, mode 0).
	 */
	public void onShow()
	{
		onTick(0);
	}

	/**
	 * Fills the lists: mode 0 on show, 1 to rebuild the installed list, 2 to switch lists.
	 */
	public void onTick(final int mode)
	{
		// Starts the favourites sync (the start runs no search session that could be busy).
		((FavouritesScreen) Lightpilot.getView(2)).fetchData(true);

		// Each row holds a code at index 0 and a display name at index 1.
		languages = Settings.languageList;

		// Fill list one time
		if (languages != null && downloadList.getCount() == 0 && !listBuilt)
		{
			// Set flag
			listBuilt = true;

			// Build Downloadable languages list
			for (int i = 0; i < languages.length; ++i)
			{
				// Search languages
				boolean found = false;
				for (int j = 0; j < Language.languages.length; ++j)
				{
					if (Language.languages[j].code.equals(languages[i][0])) {found = true;}
				}

				// Add language to downloadlist if not found in language list
				if (found == false)
				{
					downloadList.addItem(new LanguageItem(this, null, languages[i][1], languages[i][0]));
					hasNewDownloads = true;
				}
			}
		}

		// Populate header on first entry or if we are in REFRESH mode
		if (langList.getCount() == 0 || mode == 1)
		{
			// Re-create the widget
			if (mode == 1) {langList = new ListBox(this, false);}

			// Add and select downloadable languages
			if (hasNewDownloads)
			{
				langList.addItem(new LanguageItem(this, "languageDownloads_22x22", StringTable.strings[449], true));
			}

			// Build language list
			for (int i = 0; i < Language.languages.length; ++i)
			{
				final Language l = Language.languages[i];
				// The current language is marked with the selected icon.
				if (l.code.equals(Settings.languageCode)) {langList.addItem(new LanguageItem(this, "listSelected_22x22", l, true));}
				else {langList.addItem(new LanguageItem(this, null, l, true));}
			}

			// Refresh..., set selection and update size
			if (pendingSelection != -1 && mode == 1) {langList.setSelectedIndex(pendingSelection);}
		}

		// Change sort direction
		if (mode == 2) {sortDirection *= -1;}

		// Remove all widgets and set correct active list
		clearItems();

		if (sortDirection == 1)
		{
			activeList = langList;
			title = StringTable.strings[447];
		}
		else if (sortDirection == -1)
		{
			activeList = downloadList;
			title = StringTable.strings[448];
		}

		// Readd active list (updated)
		addItem(activeList);

		// Recalculate layout
		layout();
	}


	/* (non-Javadoc)
	 * @see se.pridatra.lp.gui.Page#layout()
	 */
	public void layout()
	{
		final int w = width;
		final int y = 26 + 1;
		final int h = height - y - 1;
		activeList.setBounds(0, y, w, h);
	}


	/**
	 * Handle key events not bound to commands.
	 *
	 * @param code the key code
	 * @param repeat true if this is a repeat event
	 * @return the result of the default key handling.
	 */
	public boolean handleKey(final int code, final boolean repeat)
	{
		boolean handled = false;
		switch (code)
		{
		default:
			handled = super.handleKey(code, repeat);
		}
		return handled;
	}


	/**
	 * Callback.
	 *
	 * @param e the event
	 * @param p any payload
	 */
	public void onCode(final short e)
	{
		switch (e)
		{
		case 0:
			if (sortDirection == -1)
			{
				// Flip back
				onTick(2);
				updateDisplay(false);
			}
			else {Lightpilot.popHistory();}
			break;

		case 1:
			final LanguageItem item = (LanguageItem) activeList.getSelectedItem();
			// The header row flips to the download list. Installed rows ask for confirmation only
			// when the language differs. Download rows confirm through event 85.
			if (LanguageItem.isDownload(item))
			{
				// Show language download list
				onTick(2);
				updateDisplay(false);
			}
			else if (LanguageItem.isNew(item))
			{
				if (!LanguageItem.getLanguage(item).code.equals(Settings.languageCode)) {Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[450], StringTable.strings[451], StringTable.strings[2],
						StringTable.strings[157], this, (short) 176, (short) 7, (short) 7, null));}
				else {updateDisplay(false);}
			}
			else {Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[163], StringTable.strings[516], StringTable.strings[2],
					StringTable.strings[157], this, (short) 85, (short) 7, (short) 7, null));}
			break;

		case 85:
			openDownloadPage(((LanguageItem) activeList.getSelectedItem()).getDetailText());
			break;

		case 176:
			final Language l = LanguageItem.getLanguage((LanguageItem) activeList.getSelectedItem());
			// The new code is stored before the application exits.
			Settings.languageCode = l.code;

			// Exit app
			final Lightpilot mm = Lightpilot.instance;
			// destroyApp is called explicitly because MIDP does not call it after notifyDestroyed.
			mm.destroyApp(true);
			mm.notifyDestroyed();
			break;

		case 22:
			dispatchKey(8, false);
			break;

		case 134:
			onTick(1);
			pendingSelection = activeList.getSelectedIndex();
			updateDisplay(false);
			break;

		case 8:
			if (overlay != null)
			{
				// Back closes an open popup first. Only without a popup does it leave the screen.
				overlay = null;
				updateDisplay(false);
				return;
			}
			else {Lightpilot.popHistory();}
			break;
		}
	}


	/**
	 * Opens default browser to the download page for the language supplied.
	 */
	public static void openDownloadPage(final String lang)
	{
		final StringBuffer sb = new StringBuffer();

		// Url
		sb.append("http://tmd1.example");
		sb.append("/tmd1/Download?utid=41");

		sb.append("&lc=" + lang);

		// The literal is never null, so the cbs parameter is always appended after the lc code.
		if ("PREINSTALL" != null)
		{
			sb.append("&cbs=PREINSTALL");
		}

		// Load URL
		NavigationUtils.openUrl(sb.toString());

		// Close application
		final Lightpilot mm = Lightpilot.instance;
		// The application exits right after the browser request.
		mm.destroyApp(true);
		mm.notifyDestroyed();
	}


	/**
	 * Paint this screen.
	 * @param g graphics context
	 */
	public void paint(final Graphics g)
	{
		super.paint(g);
	}
}
