/*
 * Shows the saved destinations as a two-level list. The top level has one row per distinct folder
 * name, a recent-searches row when there are any, and the destinations with no folder. Opening a
 * folder lists only that folder's destinations, under a header row. The destination store is a
 * static field loaded once, and onShow rebuilds the whole list from it on each call. Edits,
 * deletes, renames and sorts go through onCode or onCommand, which change the store and call
 * onShow again, while deliverData merges a server sync back into the store.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ListBox;

public class FavouritesScreen extends Page implements ActionHandler {
	/**
	 * Static, so every instance and the rest of the program share one store; only the first
	 * constructor call or reset creates and loads it.
	 */
	public static DestinationStore destinations = null;
	
	private ListBox list = null;
	/**
	 * The group of destinations being listed; inside a folder it is also added as the header row,
	 * at the top level it only supplies the rows.
	 */
	private PoiGroup currentItems = null;
	
	/**
	 * Passed to setSortMode on each rebuild of a normal folder or the top level; codes 34 and 35
	 * set it to 1 and 0, and the recent-searches group is not sorted by it.
	 */
	private int sortOrder = 0;
	/**
	 * True until the first onShow finishes and again after reset, so the automatic sync runs at
	 * most once per load.
	 */
	private boolean firstRun = true;
	
	/** Holds the selected folder to be selected when returning to the screen. */
	private FolderItem pendingFolder = null;
	/**
	 * Folder being viewed, or null at the top level; folderType maps null to 2.
	 */
	private FolderItem currentFolder = null;
	
	/**
	 * Both left commands carry code 1; onCode(39) swaps in mapCommand while a group header row is
	 * selected.
	 */
	private ActionCommand selectCommand = null;
	private ActionCommand mapCommand = null;
	
	/**
	 * Pending sync request; deliverData and onEvent clear it, and onEvent checks it to decide
	 * whether the base class handles the event.
	 */
	private ServerRequest dataRequest = null;
	
	public FavouritesScreen(MainCanvas midlet) {
		super(midlet, 3, 2);
		
		// Slots 0 to 2 hold select, rename and delete once the list has rows; slot 6 holds the
		// sync command, which fires code 11.
		menuItems = new ActionCommand[7];
		menuItems[0] = null;
		menuItems[1] = null;
		menuItems[2] = null;
		
		int rightCmd = 1;
	
		menuItems[6] = ActionCommand.create("Synkronisera", (short) 11, 3);
		
		selectCommand = ActionCommand.create("V\u00e4lj", (short) 1, rightCmd);
		mapCommand = ActionCommand.create("Karta", (short) 1, rightCmd);
		
		list = new ListBox(this, true);
		list.typeAhead = true;
		addItem(list);
		
		setFocus(0);
		
		// Only the first instance loads the store; later instances reuse it, and a failed load is
		// logged and leaves the store as constructed.
		if (destinations == null) {
			destinations = new DestinationStore();
			try {
				destinations.load();
			} catch (Exception e) {
				Lightpilot.logError("Favourites", e);
			}
		}
	}
	
	@Override
	public void layout() {
		// The list starts 27 pixels down and stops one pixel above the bottom edge.
		final int topPad = 27;
		list.setBounds(0, topPad, width, height - topPad - 1);
	}
	
	/**
	 * Store errors are logged and not rethrown, so callers cannot tell whether the destination was
	 * stored.
	 */
	public void addDestination(RouteItem dest) {
		try {
			destinations.addDestination(dest);
		} catch (IOException ioe) {
			Lightpilot.logError("addDestination", ioe);
		}
	}
	
	public void addDestinations(Vector dests) {
		for (int i = 0; i < dests.size(); ++i) {
			this.addDestination((RouteItem) dests.elementAt(i));
		}
	}
	
	public void saveDestinationList() {
		try {
			destinations.save();
		} catch (Exception e) {
			Lightpilot.logError("saveDestinationList", e);
		}
	}
	
	/** 
	 * Resets the stored destinations and assigns them new ids.
	 */
	public void resetAndRenumberDestinationList() {
		try {
			destinations.assignNewIds();
		} catch (Exception e) {
			Lightpilot.logError("resetAndRenumberDestinationList", e);
		}
	}
	
	/**
	 * Puts the item into the recent list, which appears at the top level as the type 3 folder row.
	 */
	public void addToCache(RouteItem item) {
		try {
			destinations.addRecent(item);
		} catch (IOException ioe) {
			Lightpilot.logError("addToCache", ioe);
		}
	}
	
	/** Type of the folder being shown; 2 is the top level. */
	private int folderType() {
		return currentFolder == null ? 2 : currentFolder.type;
	}
	
	@Override
	public void onShow() {
		// The selection is captured before clearing so it can be restored after the rebuild; a
		// selected folder row is remembered unless one is already pending, so it is reselected
		// later.
		final Object sel = list.getSelectedItem();
		final RouteItem selItem = (sel instanceof RouteItem) ? (RouteItem) sel : null;
		if (sel instanceof FolderItem
				&& pendingFolder == null)
		{
			pendingFolder = (FolderItem) sel;
		}
		list.clearItems();
		int count = destinations.count();
		int cacheCount = destinations.recentCount();
		
		// If we're where the folders is shown (=top-level),
		// create and add a list of unique folders.
		if (currentFolder == null) {
			String folder;
			// One row per distinct folder name, in order of first appearance, looked up by the
			// name string; e.g. three destinations in one folder give one row whose count goes 1,
			// 2, 3.
			for (int i = 0; i < count; ++i) {
				folder = destinations.getDestination(i).folder;
				if (folder != null) {
					FolderItem fldIt = (FolderItem) list.findItem(folder);
					if (fldIt == null) {
						list.addItem(new FolderItem(this, folder));
						// pendingFolder.equals(folder) compares the folder name, so the row just
						// added is selected when it matches the remembered folder.
						if (pendingFolder != null && pendingFolder.equals(folder)) {
							list.setSelectedIndex(list.getCount() - 1);
						}
					} else {
						++fldIt.count;
					}
				}
			}
			
			// Add cache folder if not empty.
			if (cacheCount > 0) {
				list.addItem(new FolderItem(this, 3, cacheCount));
			}
		}
		
		final int fType = folderType();
		// Recent searches use a type 5 group over the store's recent list and always get a header
		// row.
		if (fType == 3) {
			currentItems = new PoiGroup(5, destinations.recentDestinations);
			currentItems.name = currentFolder.toString();
			list.addItem(currentItems);
			list.markLast();
		} else {
			// Collect the destinations of the current folder.
			Vector destinationsByFolder = new Vector();
			// At the top level currentFolder is null, so this picks the destinations with no
			// folder; inside a folder it picks those whose folder equals the folder's name.
			for (int i = 0; i < count; ++i) {
				RouteItem item = destinations.getDestination(i);
				if (NavigationUtils.isEqualOrBothNull((Object) item.folder, (currentFolder == null) ? (Object) null : (Object) currentFolder.name)) {
					destinationsByFolder.addElement(item);
				}
			}

			// The received-destinations folder (type 4) gets group type 6; all other folders get
			// type 4.
			int type = fType == 4
					? 6
					: 4;
			currentItems = new PoiGroup(type, destinationsByFolder);
			
			if (currentFolder != null) {
				currentItems.name = currentFolder.toString();
				list.addItem(currentItems);
				list.markLast();
			}
			
			currentItems.setSortMode(sortOrder);
		}
		
		// Set to the number of rows above the destinations: the folder rows, or the folder's header.
		list.cursor = list.getCount();
		// E.g. at the top level with two folder rows the cursor is 2, and the destinations follow
		// from index 2.
		for (int i = 0; i < currentItems.size(); ++i) {
			list.addItem(currentItems.getItem(i));
		}
		
		// Reselects the destination that was selected before the rebuild.
		if (selItem != null) {
			list.selectItem(selItem);
		}
		
		title = currentFolder == null ? "Favoriter" : currentFolder.toString();
		// Falls back to the first row when nothing ended up selected.
		if (list.getSelectedIndex() == -1
				&& list.getCount() > 0) {
			list.setSelectedIndex(0);
		}
		
		// If no items are shown, clear all actions.
		if (list.getCount() == 0) {
			menuItems[0] = null;
			menuItems[1] = null;
			menuItems[2] = null;
			menuItems[3] = null;
			menuItems[4] = null;
			menuItems[5] = null;
		} else {
			menuItems[0] = this.selectCommand;
			// Rename and delete are created anew on every show with code 3; the onCode(39) call
			// below then adjusts their state.
			menuItems[1] = ActionCommand.create("D\u00f6p om", (short) 9, 3);
			menuItems[2] = ActionCommand.create("Radera", (short) 12, 3);
		}

		// Code 39 matches the left command and the rename state to the current selection.
		this.onCode((short) 39);
		
		// Syncs automatically only on the first show, and only when the store reports no local
		// modifications.
		if (firstRun && !destinations.isModified()) {
			fetchData(false);
		}
		
		firstRun = false;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		// With no rows, the empty-list message is drawn centred over the list area.
		if (list.getCount() == 0) {
			g.setColor(Skin.palette[3]);
			TextBlock text = new TextBlock("Din favoritlista \u00e4r tom", ListScreen.scrollMetrics, width - 6);
			text.centered = true;
			text.paintItems(g, 3, 56);
		}
	}
	
	@Override
	public boolean handleKey(int key, boolean longPress) {
		// A short press of this key opens the delete confirmation instead of the default handling
		// and returns false.
		if (key == 268435206
				&& !longPress) {
			this.onCode((short) 12);
			return false;
		}
		return super.handleKey(key, longPress);
	}
	
	/**
	 * Dispatches command codes from menus, keys, dialogs and onShow; the selection is read once at
	 * entry as a destination, a folder row or a group header row, and at most one of these is
	 * non-null.
	 */
	public void onCode(short event) {
		final Object sel = list.getSelectedItem();
		final RouteItem selItem = (sel instanceof RouteItem) ? (RouteItem) sel : null;
		final FolderItem selFolder = (sel instanceof FolderItem) ? (FolderItem) sel : null;
		final PoiGroup selDest = (sel instanceof PoiGroup) ? (PoiGroup) sel : null;
		
		switch (event) {
			// Back: inside a folder, returns to the top level and remembers the folder so its row
			// is reselected; at the top level, leaves the screen.
			case 0:
				if (currentFolder != null) {
					pendingFolder = currentFolder;
					currentFolder = null;
					onShow();
					updateDisplay(false);
				} else {
					pendingFolder = null;
					Lightpilot.popHistory();
				}
				break;
			// Select: a destination is re-enabled and saved if needed, then opened; a folder row
			// is entered; a group header row shows its items on the map view.
			case 1:
			case 22:
				if (selItem != null) {
					pendingFolder = null;
					if (!selItem.enabled) {
						selItem.enabled = true;
						saveDestinationList();
					}
					DestinationScreen.showDestination(selItem, false);
				} else if (selFolder != null) {
					currentFolder = selFolder;
					onShow();
					updateDisplay(false);
				} else if (selDest != null) {
					((MapScreen) Lightpilot.getView(3)).showItemList(selDest);
				}
				break;
			// Rename opens a text input whose result comes back to onCommand with code 9; other
			// rows are ignored.
			case 9:
				String name = null;
				if (selItem != null) {
					name = selItem.getName();
				} else if (selFolder != null) {
					name = selFolder.name;
				}
				if (name != null) {
					Lightpilot.showTextInput(this, (short) 9, "D\u00f6p om",
							0, 80, "Ok", "Ange ett namn.", name);
				}
				break;
			case 11:
				fetchData(false);
				break;
			// Delete first asks for confirmation, only for destinations and user folders (type 0);
			// the dialog is given code 38, which performs the removal.
			case 12:
				String delMsg = null, delTitle = null;
				if (selItem != null) {
					delTitle = "Ta bort destination";
					delMsg = NavigationUtils.fillFirstArg("Vill du ta bort destinationen %1?", selItem.getName());
				} else if (selFolder != null
						&& selFolder.type == 0) {
					delTitle = "Ta bort mapp";
					delMsg = NavigationUtils.fillFirstArg("Vill du ta bort mappen %1?\n\nAlla destinationer i mappen kommer tas bort.",
							selFolder.toString());
				}
				if (delTitle != null) {
					Lightpilot.showDialog(new ConfirmDialog(delTitle, delMsg, "Ja", "Nej",
							this, (short) 38, (short) -1, (short) -1, null));
				}
				break;
			// A sort change rebuilds the list and refreshes the commands.
			case 34:
				sortOrder = 1;
				onShow();
				midlet.refreshCommands();
				updateDisplay(false);
				break;
			case 35:
				sortOrder = 0;
				onShow();
				midlet.refreshCommands();
				updateDisplay(false);
				break;
			// A destination is deselected on the map, then removed from the recent list when
			// inside the recent folder, otherwise from the saved destinations. A folder row clears
			// the recent list or removes every destination in that folder. The list is rebuilt
			// even if the removal throws.
			case 38:
				try {
					if (selItem != null) {
						((MapScreen) Lightpilot.getView(3)).deselect(selItem);
						
						if (currentFolder != null
								&& currentFolder.type == 3) {
							destinations.removeRecent(selItem);
						} else {
							destinations.removeDestination(selItem);
						}
						
						Lightpilot.showMessage("Information", "Destinationen har blivit raderad.", null).scheduleAt(5000L);
					} else if (selFolder != null) {
						if (selFolder.type == 3) {
							destinations.clearRecent();
						} else {
							destinations.removeByName(selFolder.name);
						}
						
						Lightpilot.showMessage("Information", "Mappen har blivit raderad.", null).scheduleAt(5000L);
					}
				} catch (Exception e) {
					Lightpilot.logError("Remove", e);
				}
				onShow();
				updateDisplay(false);
				break;
			// Runs only while the action slots are filled. It picks mapCommand for a group header
			// row and selectCommand otherwise, and enables rename only for a user folder row. It
			// calls refreshCommands only when one of these differs, so an unchanged selection does
			// not refresh the action bar.
			case 39:
				if (menuItems[2] != null) {
					ActionCommand newActionLeftCmd = selDest != null
							? mapCommand
							: selectCommand;
					boolean enableRename = selFolder != null && selFolder.type == 0;
					int canDelete = selItem == null && !enableRename ? 0 : 1;
					boolean enableDelete = false;
					if (menuItems[0] != newActionLeftCmd
							|| menuItems[2].enabled != enableDelete
							|| menuItems[1].enabled != enableRename) {
						menuItems[2].enabled = enableDelete;
						menuItems[1].enabled = enableRename;
						if (menuItems[0] != null) {
							menuItems[0] = newActionLeftCmd;
						}
						midlet.refreshCommands(); //update action bar
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The first argument is true when the store has no local modifications, and the screen is
	 * passed along with the visible destinations; the progress view is shown only when not silent.
	 */
	public ServerRequest fetchData(boolean silent) {
		dataRequest = ServerRequest.createDestSyncRequest(!destinations.isModified(), silent,
				destinations.getVisibleDestinations(), this);
		
		if (!silent) {
			Lightpilot.showRequest("H\u00e4mtar data", dataRequest);
		}
		return dataRequest;
	}
	
	public void onData(int responseCode, Object data) {
	}
	
	/**
	 * Received new destinations are added to the store and listed; otherwise the merge summary is
	 * shown unless silent. Only non-silent syncs rebuild the list, and the request is cleared
	 * either way.
	 */
	public void deliverData(boolean silent, int sentDestCount, int deletes, int updates,
			RouteItem[] destinationsFromServer, Vector newDestinations)
	{
		try {
			final String msg = destinations.mergeFromServer(sentDestCount, deletes, updates,
					destinationsFromServer);
			if (newDestinations.size() > 0) {
				this.addDestinations(newDestinations);
				DestinationScreen.showList(newDestinations, false);
			} else if (!silent) {
				Lightpilot.showMessage("Information", msg, null);
			}
		} catch (IOException ioe) {
			Lightpilot.logError("deliverData", ioe);
		}
		if (!silent) {
			onShow();
		}
		dataRequest = null;
	}
	
	@Override
	public void onEvent(int event, int data1, Object data2) {
		// The base class sees the event only when there is no request or its payload is false; the
		// services and route search screens always receive it, and the request is then cleared.
		if (dataRequest == null
				|| ( ! (Boolean) dataRequest.payload)) {
			super.onEvent(event, data1, data2);
		}
		ServicesScreen.updateFromTask(data1, data2);
		RouteSearchScreen.dispatchData(data1, data2);
		dataRequest = null;
	}
	
	/**
	 * Handles the result of the code 9 text input, trimmed, as the new name for the selected row.
	 */
	public void onCommand(short msg, String s) {
		try {
			s = s.trim();
			if (msg == 9
					&& list.getCount() > 0) {
				final Object o = list.getSelectedItem();
				if (o instanceof RouteItem) {
					final RouteItem dest = (RouteItem) o;
					// A stored destination (hasCount) gets a new timestamp only if its name
					// actually changes, and is then re-sorted and saved; any other destination
					// gets icon type 4 and is added to the store.
					if (dest.hasCount() && !s.equals(dest.getName())) {
						dest.updateTimestamp();
					}
					dest.setName(s);
					if (dest.hasCount()) {
						destinations.sortAll();
						destinations.save();
						onShow();
					} else {
						dest.iconType = 4;
						this.addDestination(dest);
						onShow();
					}
					Lightpilot.showMessage("Information", "Destinationen har blivit omd\u00f6pt.", null).scheduleAt(5000L);
				} else {
					// Any non-destination row is treated as a folder row; renaming moves every
					// destination from the old folder name to the new one, and an unchanged name
					// does nothing.
					final String oldName = ((FolderItem) o).name;
					if ( ! oldName.equals(s)) {
						// Renames all destinations in old folder.
						destinations.renameDestination(oldName, s);
						
						onShow();
						updateDisplay(false);
					}
				}
			}
		} catch (IOException ioe) { Lightpilot.logError("setText", ioe); }
	}
	
	/**
	 * Replaces the shared store with a freshly loaded one and sets firstRun, so the next onShow
	 * syncs again if the store is unmodified.
	 */
	public void reset() {
		destinations = new DestinationStore();
		try {
			destinations.load();
		} catch (Exception e) {
			Lightpilot.logError("Favourites", e);
		}
		firstRun = true;
	}
}
