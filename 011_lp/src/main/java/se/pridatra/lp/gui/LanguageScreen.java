package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Util;
import se.pridatra.lp.widget.ListWidget;

/**
 * Screen for selecting the application language.
 */
public class LanguageScreen extends TitleBarScreen
{
	// -----------------------------------------------------------------------
	// Member attributes
	// -----------------------------------------------------------------------

	/** The list of languages. */
	private ListWidget langList = null;

	/** The list of downloadable languages. */
	private ListWidget downloadList = null;

	/** Active list for drawing. */
	private ListWidget activeList = null;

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
	public LanguageScreen(final Display dis)
	{
		super(dis, 1, 34);

		setWrap(true);

		// Create widgets
		langList = ListWidget.create(this);
		downloadList = ListWidget.create(this);

		// Set the default list
		if (sortDirection == 1) {activeList = langList;}
		else if (sortDirection == -1) {activeList = downloadList;}

		// Add list
		addWidget(activeList);

		// Title bar
		setLeftLabel(Resources.texts[137]);
		setTitle(Resources.texts[447]);
	}


	/**
	 * Called when this screen becomes visible.
	 */
	public void onTick(final int mode)
	{
		// Starts or reuses the favourites connection when no search is running.
		FavouritesScreen.returnIfSearchIdle();

		// Each row holds a code at index 0 and a display name at index 1.
		languages = Settings.languageList;

		// Fill list one time
		if (languages != null && downloadList.size() == 0 && !listBuilt)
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
		if (langList.size() == 0 || mode == 1)
		{
			// Re-create the widget
			if (mode == 1) {langList = ListWidget.create(this);}

			// Add and select downloadable languages
			if (hasNewDownloads)
			{
				langList.addItem(new LanguageItem(this, "languageDownloads_22x22", Resources.texts[449], true));
				// The downloads header takes row 0, so a remembered index moves down by one.
				if (pendingSelection != -1) {++pendingSelection;}
			}

			// Build language list
			for (int i = 0; i < Language.languages.length; ++i)
			{
				final Language l = Language.languages[i];
				// The current language is marked with the selected icon.
				if (l.code.equals(Settings.getLanguageCode())) {langList.addItem(new LanguageItem(this, "listSelected_22x22", l, true));}
				else {langList.addItem(new LanguageItem(this, null, l, true));}
			}

			// Refresh..., set selection and update size
			if (pendingSelection != -1 && mode == 1) {langList.setSelectedIndex(pendingSelection);}
		}

		// Change sort direction
		if (mode == 2) {sortDirection *= -1;}

		// Remove all widgets and set correct active list
		rebuildLayout();

		if (sortDirection == 1)
		{
			activeList = langList;
			setTitle(Resources.texts[447]);
		}
		else if (sortDirection == -1)
		{
			activeList = downloadList;
			setTitle(Resources.texts[448]);
		}

		// Readd active list (updated)
		addWidget(activeList);

		// Recalculate layout
		isDirty();
	}


	/* (non-Javadoc)
	 * @see se.pridatra.lp.gui.TitleBarScreen#isDirty()
	 */
	public boolean isDirty()
	{
		final int w = getWidth();
		final int y = topOffset + 1;
		final int h = height - y - 1 - bottomPad;
		activeList.setBounds(0, y, w, h);
		return true;
	}


	/**
	 * Handle key events not bound to commands.
	 *
	 * @param code the key code
	 * @param repeat true if this is a repeat event
	 * @return the result of the default key handling.
	 */
	public boolean onKey(final int code, final boolean repeat)
	{
		boolean handled = false;
		switch (code)
		{
		default:
			handled = super.onKey(code, repeat);
		}
		return handled;
	}


	/**
	 * Callback.
	 *
	 * @param e the event
	 * @param p any payload
	 */
	public void handleEvent(final short e, final Object p)
	{
		switch (e)
		{
		case 0:
			if (sortDirection == -1)
			{
				// Flip back
				onTick(2);
				refresh(false);
			}
			else {Lightpilot.goBack();}
			break;

		case 1:
			final LanguageItem item = (LanguageItem) activeList.getMarkedItem();
			// The header row flips to the download list. Installed rows ask for confirmation only
			// when the language differs. Download rows confirm through event 85.
			if (LanguageItem.isDownload(item))
			{
				// Show language download list
				onTick(2);
				refresh(false);
			}
			else if (LanguageItem.isNew(item))
			{
				if (LanguageItem.getLanguage(item).code != Settings.getLanguageCode()) {Lightpilot.showDialog(new AlertDialog(Resources.texts[450], Resources.texts[451], Resources.texts[2],
						Resources.texts[147], this, (short) 176, (short) 7, (short) 7, null));}
				else {refresh(false);}
			}
			else {Lightpilot.showDialog(new AlertDialog(Resources.texts[152], Resources.texts[516], Resources.texts[2],
					Resources.texts[147], this, (short) 85, (short) 7, (short) 7, null));}
			break;

		case 85:
			openDownloadPage(((LanguageItem) activeList.getMarkedItem()).getDetailText());
			break;

		case 176:
			final Language l = LanguageItem.getLanguage((LanguageItem) activeList.getMarkedItem());
			// The new code is stored before the application exits.
			Settings.setLanguageCode(l.code);

			// Exit app
			final Lightpilot mm = Lightpilot.instance;
			// destroyApp is called explicitly because MIDP does not call it after notifyDestroyed.
			mm.destroyApp(true);
			mm.notifyDestroyed();
			break;

		case 22:
			handleKeyPress(8, false);
			break;

		case 134:
			onTick(1);
			pendingSelection = activeList.getMarkedIndex();
			refresh(false);
			break;

		case 8:
			if (popup != null)
			{
				// Back closes an open popup first. Only without a popup does it leave the screen.
				popup = null;
				refresh(false);
				return;
			}
			else {Lightpilot.goBack();}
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
		Util.openUrl(sb.toString());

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
