package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.Theme;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.localsearch.SearchSession;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.DestinationList;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Util;
import se.pridatra.lp.widget.ConnectionListener;
import se.pridatra.lp.widget.ListWidget;

/**
 * User favourites screen.
 *
 */
public class FavouritesScreen extends TitleBarScreen implements ConnectionListener
{
	// -----------------------------------------------------------------------
	// Static methods
	// -----------------------------------------------------------------------

	/**
	 * Switch to the favourites screen.
	 */
	public static void showScreen(final int mode)
	{
		// The mode is set before the switch so that it is already in place when the screen becomes
		// visible.
		Lightpilot.getScreen(2).setStartMode(mode);
		Lightpilot.switchScreen(2, true);
	}


	// -----------------------------------------------------------------------
	// Member attributes
	// -----------------------------------------------------------------------

	/** The database of favourites. */
	private static FavouritesStore favourites = null;

	/** When to refresh the favourites on first access */
	private static boolean needsRefresh = true;

	/** The list object on screen. */
	private ListWidget list = null;

	/** Result list view object */
	private DestinationList resultList = null;

	/** Mode = sorting etc. */
	private int mode = 0;

	/** Current folder */
	private FavouriteFolder selectedFolder = null;

	/** The connection in progress. */
	private Connection pendingConnection = null;


	// -----------------------------------------------------------------------
	// Member functions
	// -----------------------------------------------------------------------

	/**
	 * Construct me.
	 */
	public FavouritesScreen(final Display dis, final int fadeType)
	{
		super(dis, 3, fadeType);

		setWrap(true);

		// Create widgets
		list = ListWidget.create(this);
		list.typeAhead = true;
		addWidget(list);

		// The store is static and shared by every FavouritesScreen instance, including the one
		// used for a single folder. Only the first constructor creates and loads it. A failed load
		// is only logged, and the store object is kept.
		if (favourites == null)
		{
			favourites = new FavouritesStore();
			try {favourites.load();}
			catch (Exception e    ) {Lightpilot.logError("Favourites", e);}
		}
	}


	/**
	 * Get the favourites database.
	 */
	public static FavouritesStore getFavourites()
	{
		// Obtains screen 2 only for its side effect. The field stays null until some
		// FavouritesScreen has been constructed, or until reloadFavourites runs.
		Lightpilot.getScreen(2);
		return favourites;
	}


	/**
	 * Update the layout dependent info for the
	 * listview.
	 *
	 * It is in fact done here as we need the size of this screen
	 */
	public boolean isDirty()
	{
		// Puts the list one pixel below the title bar and ends it one pixel above the bottom
		// padding. With height 320, topOffset 40 and bottomPad 30, y is 41 and h is 320 - 30 - 41
		// - 1 = 248.
		final int w = getWidth();
		final int y = topOffset + 1;
		final int h = height - bottomPad - y - 1;
		list.setBounds(0, y, w, h);
		return true;
	}


	/**
	 * Add a destination to the list.
	 *
	 * @param t - the destination to add
	 */
	public void addDestination(final Destination t)
	{
		try
		{
			favourites.add(t);
		}
		catch (IOException e) {Lightpilot.logError("addDestination", e);}
	}


	/**
	 * Add all destinations from these vectors to the list.
	 * @param v The list of vectors to add to the favourites list.
	 */
	public void addDestinations(final Vector v)
	{
		// A failed add is logged and the loop goes on. A single new background connection is then
		// opened for the whole batch.
		for (int i = 0; i < v.size(); ++i) {addDestination((Destination) v.elementAt(i));}
		openConnection(true, false);
	}


	/**
	 * Commit the destination list.
	 * @param sort If true, sort the list before committing it
	 */
	public void saveDestinationList(final boolean sort)
	{
		try
		{
			// Sorting comes before saving, so the stored order is the sorted one. The connection
			// is opened even when sorting or saving throws.
			if (sort) {favourites.sort();}
			favourites.save();
		}
		catch (Exception e) {Lightpilot.logError("saveDestinationList", e);}
		openConnection(true, false);
	}


	/**
	 * Reset and renumber the destination list.
	 */
	public void resetDestinations()
	{
		try {favourites.renumber();}
		catch (Exception e) {Lightpilot.logError("resetAndRenumberDestinationList", e);}
	}


	/**
	 * Add to the in memory cache of favourites.
	 */
	public void addToCache(final Destination item)
	{
		try {favourites.addToCache(item);}
		catch (IOException e) {Lightpilot.logError("addToCache", e);}
	}


	/**
	 * What type of folder is shown - helper method
	 */
	private int getFolderType()
	{
		// With no folder selected, the root view is treated as folder type 2.
		return selectedFolder == null ? 2 : selectedFolder.type;
	}


	/**
	 * Called when this screen becomes visible.
	 */
	public void onTick(final int action)
	{
		// The flag is static, so only the first tick after construction or a reload starts a
		// connection. A pending connection is reused.
		if (needsRefresh)
		{
			openConnection(true, true);
			needsRefresh = false;
		}

		// Remember the old marked item
		final Object oldMarkedItem = list.getMarkedItem();
		// list.reset drops every row. The marked destination is kept by reference and a marked
		// folder by its label, so the selection can be restored.
		Destination oldItem = oldMarkedItem instanceof Destination ? (Destination) oldMarkedItem : null;
		String oldFolder = oldMarkedItem instanceof FavouriteFolder ? ((FavouriteFolder) oldMarkedItem).label : null;

		// Refresh the list
		list.reset();
		final int size = favourites.size();
		final int folderCount = favourites.folderCount();
		if (action == 0)
		{
			// Forget the old selection when reloading the screen
			oldItem = null;
			oldFolder = null;
		}

		// Add all folders, if needed
		if (selectedFolder == null)
		{
			// At root, a type 3 folder row comes first, then one row per distinct label. findItem
			// gets a String, and FavouriteFolder.equals compares a String with its label. A new
			// folder starts at count 1 and each further item adds one.
			if (folderCount > 0) {list.addItem(new FavouriteFolder(this, 3, folderCount));}

			for (int i = 0; i < size; ++i)
			{
				final String group = favourites.get(i).folder;
				if (group != null)
				{
					final FavouriteFolder f = (FavouriteFolder) list.findItem(group);
					if (f == null)
					{
						list.addItem(new FavouriteFolder(this, group));
						if (group.equals(oldFolder)) {list.setSelectedIndex(list.size() - 1);}
					}
					else {++f.count;}
				}
			}
		}
		// headerCount is the number of folder rows, counted before any destination row is
		// appended.
		list.headerCount = list.size();

		// Create result view
		final int folderType = getFolderType();
		if (folderType == 3)
		{
			// Show a search list view
			resultList = new DestinationList(5, favourites.folders);
			((DestinationList) resultList).title = selectedFolder.toString();
			list.headerCount = list.size();
			resultList.setSortMode(mode);
		}
		else
		{
			// Collects the items whose folder equals the selected label. At root the comparison is
			// against null.
			final Vector folder = new Vector();
			for (int i = 0; i < size; ++i)
			{
				final Destination item = favourites.get(i);
				if (Util.objectsEqual(item.folder, selectedFolder == null ? null : selectedFolder.label)) {folder.addElement(item);}
			}
			resultList = new DestinationList(folderType == 4 ? 6 : 4, folder);
			if (selectedFolder != null)
			{
				((DestinationList) resultList).title = selectedFolder.toString();
				list.headerCount = list.size();
			}
			resultList.setSortMode(mode);
		}

		// Join lists
		for (int i = 0; i < resultList.size(); ++i) {list.addItem(resultList.getItem(i));}
		// A folder that has become empty is left instead of shown. At root an empty list stays,
		// and paint draws the empty text.
		if (list.size() == 0 && selectedFolder != null) {Lightpilot.goBack();}
		else
		{
			if (oldItem != null) {list.selectItem(oldItem);}

			// Replace title
			title = selectedFolder == null ? Resources.texts[487] : selectedFolder.toString();
			setTitle(title);
			Util.replaceToken1(parent, title);

			// Repaint
			repaintWidget(list);
			// Makes sure some row is marked whenever the list has rows.
			if(list.getMarkedIndex() == -1 && list.size() > 0) {list.setSelectedIndex(0);}

			// Redo layout
			isDirty();
			if (action == 1) {ensureVisible(500);}
		}
	}


	/**
	 * Construct a list of menu items applicable for this screen.
	 */
	public Vector collectMenuItems()
	{
		final Vector v = new Vector();
		final Object marked = list.getMarkedItem();
		final FavouriteFolder folder = marked instanceof FavouriteFolder ? (FavouriteFolder) marked : null;
		// Only label folders (type 0) count as a folder for rename and delete.
		final boolean isFolder = folder != null && folder.type == 0;
		final Destination destination = marked instanceof Destination ? (Destination) marked : null;
		final boolean isRoute = destination != null && destination.mode == 4;
		final boolean isSearchResultItem = destination != null && destination.mode == 5;
		final boolean isReceivedItem = destination != null && destination.mode == 6;
		final boolean write = isEditable();

		if (list.size() > 0)
		{
			if (getViewMode() == 0)
			{
				// && binds tighter than ||. The last term is therefore "read only and results not
				// empty", and it adds the command for any marked item.
				if (isRoute || isSearchResultItem || isReceivedItem || !write && resultList != null && resultList.size() > 0) {v.addElement(new MenuCommand(Resources.texts[128], (short) 3));}
				if ((isSearchResultItem || isReceivedItem) && write) {v.addElement(new MenuCommand(Resources.texts[144], (short) 8));}
				if ((isSearchResultItem || isReceivedItem || isRoute) && write) {v.addElement(new MenuCommand(Resources.texts[223], (short) 148));}
				if (isRoute && write) {v.addElement(new MenuCommand(Resources.texts[207], (short) 94, "editInfo_28x28"));}
				if (isFolder && write) {v.addElement(new MenuCommand(Resources.texts[149], (short) 9));}
				if ((isSearchResultItem || isReceivedItem || isRoute || isFolder) && write) {v.addElement(new MenuCommand(Resources.texts[148], (short) 12));}
			}
			// The list is filled only by onTick, which always sets resultList first. When the list
			// has rows, resultList is therefore non-null.
			Util.addMenuItems(v, resultList.menuStyle);
		}

		return v;
	}


	/**
	 * Draw the list.
	 * @param g graphics context
	 */
	public void paint(final Graphics g)
	{
		super.paint(g);

		if (list.size() == 0)
		{
			// List is empty
			g.setColor(Theme.palette[3]);
			// The text gets a 4 pixel margin on each side and is drawn 30 pixels below the title
			// bar.
			TextBlock pt = new TextBlock(Resources.texts[488], ListScreen.styleMetrics, getWidth() - 8);
			pt.centered = true;
			pt.draw(g, 4, topOffset + 30);

			paintState = 0;
		}
		else
		{
			final Object o = list.getMarkedItem();
			if (o instanceof Destination)
			{
				final int mode = getViewMode();
				if (mode == 2 || mode == 1 || mode == 3) {paintState = 2;}
				else {paintState = 1;}
			}
			else {paintState = 2;}      // show pointer regardless
		}
	}


	/**
	 * Handle key events not bound to commands.
	 *
	 * @param code the key code
	 * @param repeat true if this is a repeat event.
	 * @return false when the key was handled here.
	 */
	public boolean onKey(final int code, final boolean repeat)
	{
		switch (code)
		{
		// Only the first press is handled here, and returning false marks it as handled. Repeats
		// fall through to the default handling.
		case 268435206:
			if (!repeat)
			{
				handleEvent((short) 12, null);
				return false;
			}
			break;

		case 268435207:
			if (!repeat)
			{
				final Object marked = list.getMarkedItem();
				if (marked instanceof Destination)
				{
					final Destination dest = (Destination) marked;
					if (dest.phoneNumbers != null) {dest.doCommand((short) 142, null);}
				}
				// Returns false, marking the key as handled, even when the marked item is no
				// destination or has no phone numbers.
				return false;
			}
			break;
		}
		return super.onKey(code, repeat);
	}


	/**
	 * Callback for various things.
	 * @param e the event
	 * @param p any payload
	 */
	public void handleEvent(final short e, final Object p)
	{
		final Object o = list.getMarkedItem();
		final Destination d = o instanceof Destination ? (Destination) o : null;
		final FavouriteFolder f = o instanceof FavouriteFolder ? (FavouriteFolder) o : null;
		// This local shadows the list field for the rest of the method. Line 398 still reads the
		// field, because it comes before this declaration.
		final DestinationList list = o instanceof DestinationList ? (DestinationList) o : null;

		switch (e)
		{
		case 0:
			Lightpilot.goBack();
			// goBack runs first. Only when state is 2 is everything reloaded on the next tick.
			if (state == 2) {needsRefresh = true;} // reload everything if exiting
			break;

			// The big thing: ROUTE TO
		case 1:
		case 22:
			if (d != null)
			{
				// A hidden destination is made visible and saved unsorted before its action runs.
				// Saving also opens a background connection.
				if (!d.visible)
				{
					d.visible = true;
					saveDestinationList(false);
				}
				d.performAction(state, getViewMode(), false, null);
			}
			else if (f != null)
			{
				// A folder opens in screen 40, a separate FavouritesScreen. Its selectedFolder is
				// set before the switch, so its first tick builds the folder view.
				final FavouritesScreen fs = (FavouritesScreen) Lightpilot.getScreen(40);
				fs.selectedFolder = f;
				Lightpilot.switchScreen(40, true);
			}
			else if (list != null) {((RouteScreen2) Lightpilot.getScreen(3)).setRoute(list);}
			break;

			// Show route
		case 3:
			((RouteScreen2) Lightpilot.getScreen(3)).setRoute(resultList);
			break;

			// Commands passed to the point object
		case 8:
		case 94:
		case 148:
			if (d != null) {d.doCommand(e, null);}
			break;

			// Rename
		case 9:
			String name = null;
			if (d != null)
			{
				name = d.getName();
			}
			else if (f != null) {name = f.label;}
			if (name != null) {Lightpilot.showTextInput(this, (short) 9, Resources.texts[149], 0, 80, Resources.texts[141], Resources.texts[333], name);}
			break;

			// Delete favourite or folder
		case 12:
			String deleteWhat = null;
			String deletedText = null;
			// A destination handles its own delete. A label folder instead gets a confirmation
			// dialog whose event 38 does the removal.
			if (d != null) {d.doCommand((short) 12, null);}
			else if (f != null && f.type == 0)
			{
				deleteWhat = Resources.texts[571];
				deletedText = Util.formatMessage1(572, f.toString());
			}
			if (deleteWhat != null) {Lightpilot.showDialog(new AlertDialog(deleteWhat, //
					deletedText, Resources.texts[139], Resources.texts[140], this, (short) 38, (short) -1, (short) -1, null));}
			break;

			// Change the sort mode
		case 34:
			// Rebuilds with action 2, so the marked item is kept across the re-sort.
			this.mode = 1;
			onTick(2);
			refresh(false);
			break;
		case 35:
			this.mode = 0;
			onTick(2);
			refresh(false);
			break;

			// Confirmation of a delete
		case 38:
			String deletedInfo = null;
			try
			{
				// Acts on whatever is marked when the dialog is confirmed. A type 3 folder clears
				// the whole store; any other folder is removed by its label.
				if (f != null)
				{
					if (f.type == 3)
					{
						// Drop everything.
						favourites.removeAll();
					}
					else
					{
						// Drop just the folder.
						favourites.removeFolder(f.label);
					}
					// Set only after removal returned, so the info popup appears only on success.
					// The list is refreshed either way.
					deletedInfo = Resources.texts[370];
				}
			}
			catch (Exception ex) {Lightpilot.logError("Remove", ex);}

			// Refresh the list
			needsRefresh = true;
			onTick(2);
			refresh(false);

			// Info message
			if (deletedInfo != null) {Lightpilot.showInfo(Resources.texts[3], deletedInfo, null).setTimeout(5000L);}
			break;

		case 159: {needsRefresh = true;onTick(2);refresh(false);        }break;
		case 13: {if (d != null) {d.doCommand(e, null);}break;}
		default: {super.handleEvent(e, p);}break;
		}
	}


	/**
	 * Open connection to server if query method is server.
	 * @see se.pridatra.lp.com.Connection
	 * @param background true to run without GUI
	 * @param refresh true to reuse a pending connection
	 */
	public Connection openConnection(final boolean background, final boolean refresh)
	{
		// Reuse the pending connection
		if (refresh && pendingConnection != null) {return pendingConnection;}

		// Open new connection
		pendingConnection = Connection.open(!(favourites.isOffline()), favourites.baseUrl, background, favourites.getQueryParams(), this);

		// Only foreground connections get a progress display.
		if (!background) {Lightpilot.showProgress(Resources.texts[244], pendingConnection);}

		return pendingConnection;
	}


	/**
	 * Callback for Connection.
	 */
	public void onCallback(final Connection conn, final int percentDone, final Object payload)
	{
	}


	/**
	 * Callback for received data
	 *
	 * @param background true if connection didn't have confirmation
	 * @param freeText only show free text
	 * @param queryID id for the use of Search/Route server
	 * @param interpretations number of interpretations
	 * @param street number of interpretations for street
	 * @param streetNo number of hits for street
	 * @param foundDestinations vector containing the data
	 * @param newDestinations vector containing the new destinations to be added
	 */
	public void onDataReceived(final boolean background, final boolean freeText, final String queryID, final int interpretations, final int street, final int streetNo, final Destination[] foundDestinations, final Vector newDestinations)
	{
		final Connection delivered = pendingConnection;
		try
		{
			// Results are stored before any new destinations are added. An IOException skips the
			// adding, but the screen update below still runs.
			favourites.storeResults(freeText, queryID, interpretations, street, streetNo, foundDestinations);

			if (newDestinations.size() > 0)
			{
				addDestinations(newDestinations);
				Navigator.sortDestinations(newDestinations, false, 0, getViewMode());
			}
			else if (!background)
			{
				// If we have no new destinations show info popup
				Lightpilot.showNoResults();
			}
		}
		catch (IOException ex) {Lightpilot.logError("deliverData", ex);}
		// Rebuilds only while this screen is current. Otherwise the main screen is told through
		// event 134.
		if (Lightpilot.getCurrentState() == state) {onTick(2);}
		else
		{
			// The user has left this screen; notify the main screen
			Lightpilot.mainScreen.handleEvent((short) 134, null);
		}
		if (pendingConnection == delivered) {pendingConnection = null;}
	}


	/**
	 * Callback for some failure scenarios.
	 *
	 * @param conn the connection
	 * @param percentDone how far we have progressed
	 * @param error the error code
	 * @param payload any payload
	 */
	public void onCallbackWithValue(final Connection conn, final int percentDone, final int error, final Object payload)
	{
		// The default failure handling runs only when no connection is pending, when the pending
		// connection's userObject is false, or when the error is 60. The main screen is notified
		// in every case.
		if (pendingConnection == null || !((Boolean) pendingConnection.userObject).booleanValue() || error == 60) {super.onCallbackWithValue(conn, percentDone, error, payload);}
		Lightpilot.mainScreen.handleEvent((short) 135, null);
		pendingConnection = null;
	}


	/**
	 * Handle text events.
	 */
	public void onTextEntered(final short action, final String text)
	{
		try
		{
			final String s = text.trim();
			switch (action)
			{
			case 9:
				if (list.size() > 0)
				{
					final Object marked = list.getMarkedItem();
					if (marked instanceof Destination)
					{
						final Destination favourite = (Destination) marked;

						// Rename favourite
						final boolean isSaved = favourite.isSaved();
						// isSaved is read before the rename, and the saved time changes only when
						// the name really differs. isSaved is checked again afterwards.
						if (isSaved && !s.equals(favourite.getName())) {favourite.updateSavedTime();}
						favourite.setName(s);

						if (favourite.isSaved())
						{
							// Sort, commit and refresh
							favourites.sort();
							favourites.save();
							onTick(2);
						}
						else
						{
							// A place, add destination
							favourite.mode = 4;
							addDestination(favourite);
							onTick(2);
						}
						Lightpilot.showInfo(Resources.texts[3], Resources.texts[368], null).setTimeout(5000L);
					}
					else
					{
						// Rename a folder
						final String oldName = ((FavouriteFolder) marked).label;
						if (!oldName.equals(s))
						{
							favourites.renameFolder(oldName, s);

							// Refresh
							onTick(2);
							refresh(false);
						}
					}
				}
				break;
			}
		}
		catch (IOException e) {Lightpilot.logError("setText", e);}
	}


	/**
	 * Reload this screen
	 */
	public void reloadFavourites()
	{
		// Replaces the store shared by all instances. The next tick on any instance opens a
		// connection.
		favourites = new FavouritesStore();
		try {favourites.load();}
		catch (Exception e) {Lightpilot.logError("Favourites", e);}
		needsRefresh = true;
	}


	/**
	 * If no search is running, reuses or opens the favourites connection
	 * and returns true; otherwise returns false.
	 * @return true if no search running now, otherwise false
	 */
	public static boolean returnIfSearchIdle()
	{
		if (SearchSession.current == null)
		{
			((FavouritesScreen) Lightpilot.getScreen(2)).openConnection(false, true);
			return true;
		}

		return false;
	}
}
