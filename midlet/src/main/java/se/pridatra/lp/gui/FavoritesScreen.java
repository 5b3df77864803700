/*
 * Lists the saved destinations held in the shared static DestinationStore. At top level it shows
 * folder rows, a recent-searches folder and the unfiled destinations; inside a folder it shows
 * only that folder's contents. onShow rebuilds the ListBox from the store on every call and resets
 * the item menu. onCode handles opening, going back, renaming, deleting (confirm, then code 38),
 * sorting and syncing. fetchData sends the visible destinations to the server, deliverData merges
 * the reply, and onEvent forwards result events to the Extras menu and route search. currentFolder
 * holds the open folder, and previousFolder holds the folder to select again after going back.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ListBox;

public class FavoritesScreen extends Page implements ActionHandler {
	public FavoritesScreen(MainCanvas aOwner) {
		super(aOwner, 3, 2);
		
		// ActionCommand group numbers
		final int GRP_POI_ACTIONS = 1;
		final int GRP_COMMON = 3;
		
		// Slots 0 to 2 act on the selected row and are filled by onShow, while slot 6 is always
		// available. Slots 3 to 5 are only ever cleared.
		menuItems = new ActionCommand[7];
		
		// Actions on specific items in the list
		menuItems[0] = null; // Select item / show map
		menuItems[1] = null; // Rename item
		menuItems[2] = null; // Delete item
		
		// Common actions
		menuItems[6] = ActionCommand.create("Synchroniseren", (short) 11, GRP_COMMON);
		
		// Prototypes for the first item slot
		selectCommand = ActionCommand.create("Selecteren", (short) 1, GRP_POI_ACTIONS);
		showMapCommand = ActionCommand.create("Kaart weergeven", (short) 1, GRP_POI_ACTIONS);
		
		favoriteList = new ListBox(this, true);
		favoriteList.typeAhead = true;
		addItem(favoriteList);
		setFocus(0);
		
		// The store is static, so only the first instance loads it. A load failure is logged and
		// the store is still used. reload() replaces the store.
		if (favorites == null) {
			favorites = new DestinationStore();
			
			try {
				favorites.load();
			} catch (Exception loadException) {
				Lightpilot.logError("Favourites", loadException);
			}
		}
	}
	
	public void layout() {
		int y = 27;
		
		// The list starts below the 27-pixel header and stops one pixel above the bottom.
		favoriteList.setBounds(0, y, width, height - y - 1);
	}
	
	/**
	 * An IOException is logged and not rethrown, so callers cannot tell whether the add succeeded.
	 */
	public void addDestination(RouteItem aEntry) {
		try {
			favorites.addDestination(aEntry);
		} catch (IOException saveException) {
			Lightpilot.logError("addDestination", saveException);
		}
	}
	
	/**
	 * Every element must be a RouteItem. A failed add is only logged, so the loop still goes on to
	 * the rest.
	 */
	public void addAll(Vector aEntries) {
		for (int curEntry = 0; curEntry < aEntries.size(); curEntry++) {
			addDestination((RouteItem) aEntries.elementAt(curEntry));
		}
	}
	
	public void saveList() {
		try {
			favorites.save();
		} catch (Exception saveException) {
			Lightpilot.logError("saveDestinationList", saveException);
		}
	}
	
	public void resetList() {
		try {
			favorites.assignNewIds();
		} catch (Exception recordStoreException) {
			Lightpilot.logError("resetAndRenumberDestinationList", recordStoreException);
		}
	}
	
	public void addToCache(RouteItem aDestination) {
		try {
			favorites.addRecent(aDestination);
		} catch (IOException saveException) {
			Lightpilot.logError("addToCache", saveException);
		}
	}
	
	private int currentMode() {
		// 2 stands for top level, matching the main-folder kind in FolderEntry.
		return (currentFolder == null) ? 2 : currentFolder.kind;
	}
	
	public void onShow() {
		// The selection must be read before clearItems below, which empties the list it comes
		// from.
		Object prevItem = favoriteList.getSelectedItem();
		RouteItem prevObject = (prevItem instanceof RouteItem) ? (RouteItem) prevItem : null;
		
		// This is only set when empty, so a folder already stored by going back is not
		// overwritten.
		if (prevItem instanceof FolderEntry) {
			// Remember the selected folder
			if (previousFolder == null) {
				previousFolder = (FolderEntry) prevItem;
			}
		}
		
		int curEntry, curFolder;
		favoriteList.clearItems();
		
		// Retrieve these once, to save time.
		int nEntries = favorites.count();
		int nCacheEntries = favorites.recentCount();
		
		if (currentFolder == null) {
			// Insert all the non-null folders
			for (curEntry = 0; curEntry < nEntries; curEntry++) {
				String folderName = favorites.getDestination(curEntry).folder;
				
				if (folderName == null) {
					continue;
				}
				
				// findItem matches a String against FolderEntry.equals, which compares names. A
				// repeated name only raises the count, so destinations in folders A, B, A give
				// rows A (2) and B (1).
				FolderEntry folder2 = (FolderEntry) favoriteList.findItem(folderName);
				
				if (folder2 == null) {
					folder2 = new FolderEntry(this, folderName);
					favoriteList.addItem(folder2);
					
					// After going back, the folder just left is selected again.
					if ((previousFolder != null) && folderName.equals(previousFolder.name)) {
						favoriteList.setSelectedIndex(favoriteList.getCount() - 1);
					}
				} else {
					folder2.count++;
				}
			}
			
			if (nCacheEntries > 0) {
				favoriteList.addItem(new FolderEntry(this, 3, nCacheEntries));
			}
		}
		
		// This is set to the number of rows added so far, that is the folder rows that come before
		// the destinations.
		favoriteList.cursor = favoriteList.getCount();
		int mode = currentMode();
		
		if (mode == 3) {
			// Show the recent POI list
			currentData = new PoiGroup(5, favorites.recentDestinations);
			currentData.name = currentFolder.toString();
			favoriteList.addItem(currentData);
			favoriteList.markLast();
		} else {
			Vector displayedFavorites = new Vector();
			
			for (curEntry = 0; curEntry < nEntries; curEntry++) {
				RouteItem curDestination = favorites.getDestination(curEntry);
				
				// At top level only destinations with a null folder match; inside a folder only
				// those with its name match.
				if (NavUtils.objectsEqual(curDestination.folder, (currentFolder == null) ? null : currentFolder.name)) {
					displayedFavorites.addElement(curDestination);
				}
			}
			
			// The received folder uses group type 6 and all others use 4. A group row is added
			// only inside a folder, and sorting is applied after filtering.
			currentData = new PoiGroup((mode == 4) ? 6 : 4, displayedFavorites);
			
			if (currentFolder != null) {
				currentData.name = currentFolder.toString();
				favoriteList.addItem(currentData);
				favoriteList.markLast();
			}
			currentData.setSortMode(sortMode);
		}
		
		for (curFolder = 0; curFolder < currentData.size(); curFolder++) {
			favoriteList.addItem(currentData.getItem(curFolder));
		}
		
		// The earlier destination is selected again by object, since its index may have changed.
		if (prevObject != null) {
			favoriteList.selectItem(prevObject);
		}
		
		title = (currentFolder == null) ? "Favorieten" : currentFolder.toString();
		NavUtils.updateTitle(midlet, title);
		
		if (favoriteList.getSelectedIndex() == -1 && favoriteList.getCount() > 0) {
			favoriteList.setSelectedIndex(0);
		}
		
		if (favoriteList.getCount() == 0) {
			// Empty favorites list
			menuItems[0] = null;
			menuItems[1] = null;
			menuItems[2] = null;
			
			menuItems[3] = null;
			menuItems[4] = null;
			
			menuItems[5] = null;
		} else {
			// Actions on the selected item
			menuItems[0] = selectCommand;
			menuItems[1] = ActionCommand.create("Naam wijzigen", (short) 9, 3);
			menuItems[2] = ActionCommand.create("Verwijderen", (short) 12, 3);
		}
		// Set initial enabled state
		onCode((short) 39);
		
		// An automatic sync runs only on the first show and only when the store has no local
		// changes. Clearing firstLoad keeps later shows from syncing again until reload().
		if (firstLoad && !favorites.isModified()) {
			fetchData(false);
		}
		firstLoad = false;
	}
	
	public void paint(Graphics aGraphics) {
		super.paint(aGraphics);
		
		if (favoriteList.getCount() == 0) {
			aGraphics.setColor(Skin.palette[3]);
			
			// The text is wrapped to the width minus a 3-pixel margin on each side and drawn below
			// the list header.
			TextBlock helpBlock = new TextBlock("Uw favorietenlijst is leeg", ListScreen.scrollMetrics, width - 3 * 2);
			
			helpBlock.centered = true;
			helpBlock.paintItems(aGraphics, 3, 24 + 32);
		}
	}
	
	public boolean handleKey(int aKey, boolean aRepeating) {
		// Key code that triggers the delete command
		if (aKey == 268435206 && !aRepeating) {
			onCode((short) 12);
			return false;
		} else {
			return super.handleKey(aKey, aRepeating);
		}
	}
	
	public void onCode(short aAction) {
		Object selectedObject = favoriteList.getSelectedItem();
		RouteItem selectedPoi = (selectedObject instanceof RouteItem) ? (RouteItem) selectedObject : null;
		FolderEntry selectedFolder = (selectedObject instanceof FolderEntry) ? (FolderEntry) selectedObject : null;
		PoiGroup poiListAction = (selectedObject instanceof PoiGroup) ? (PoiGroup) selectedObject : null;
		
		switch (aAction) {
		case 0:
			// Inside a folder, back returns to top level and remembers the folder so it is
			// selected again. At top level it leaves the screen.
			if (currentFolder != null) {
				previousFolder = currentFolder;
				currentFolder = null;
				
				// Return to the folder listing
				onShow();
				updateDisplay(false);
			} else {
				previousFolder = null;
				Lightpilot.popHistory();
			}
			break;
		case 1:
		case 22:
			if (selectedPoi != null) {
				previousFolder = null;
				
				// Open the selected entry in the favorites list
				if (!selectedPoi.enabled) {
					selectedPoi.enabled = true;
					saveList();
				}
				DestinationScreen.showDestination(selectedPoi, false);
			} else if (selectedFolder != null) {
				currentFolder = selectedFolder;
				
				// Open this folder
				onShow();
				updateDisplay(false);
			} else if (poiListAction != null) {
				((MapScreen) Lightpilot.getView(3)).showItemList(poiListAction);
			}
			break;

		case 9:
			String oldName = null;
			
			if (selectedPoi != null) {
				oldName = selectedPoi.getName();
			} else if (selectedFolder != null) {
				oldName = selectedFolder.name;
			}
			
			if (oldName != null) {
				// The answer comes back through onCommand with field id 9.
				Lightpilot.showTextInput(this, (short) 9, "Naam wijzigen", 0, 80, "OK", "Geef een naam op.", oldName);
			}
			break;
		case 12:
			String prompt = null;
			String message = null;
			
			if (selectedPoi != null) {
				prompt = "Bestemming verwijderen";
				message = NavUtils.fillFirstPlaceholder("Wilt u de bestemming %1 verwijderen?", selectedPoi.getName());
			} else if ((selectedFolder != null) && (selectedFolder.kind == 0)) {
				prompt = "Verwijder map";
				message = NavUtils.fillFirstPlaceholder("Wilt u de map %1 verwijderen?\n\nAlle favorieten in de map zullen worden verwijderd.", selectedFolder.toString());
			}
			
			if (prompt != null) {
				Lightpilot.showDialog(new ConfirmDialog(prompt, message, "Ja", "Nee", this, (short) 38, (short) -1, (short) -1, null));
			}
			break;
			
		case 11:
			fetchData(false);
			break;
			
		case 38:
			try {
				String statusMessage;
				
				if (selectedPoi != null) {
					((MapScreen) Lightpilot.getView(3)).deselect(selectedPoi);
					
					// Inside the recent folder a destination is removed from the recent list;
					// everywhere else it is removed from the main store.
					if ((currentFolder != null) && (currentFolder.kind == 3)) {
						favorites.removeRecent(selectedPoi);
					} else {
						favorites.removeDestination(selectedPoi);
					}
					statusMessage = "De bestemming is verwijderd.";
					
					Lightpilot.showMessage("Informatie", statusMessage, null).scheduleAt(5000);
				} else if (selectedFolder != null) {
					// The recent folder is emptied in one step, while a named folder is removed by
					// name together with its contents.
					if (selectedFolder.kind == 3) {
						favorites.clearRecent();
						statusMessage = "De map is verwijderd";
					} else {
						favorites.removeByName(selectedFolder.name);
						statusMessage = "De map is verwijderd";
					}
					
					Lightpilot.showMessage("Informatie", statusMessage, null).scheduleAt(5000);
				}
			} catch (Exception deleteException) {
				Lightpilot.logError("Remove", deleteException);
			}
			
			// Refill view
			onShow();
			updateDisplay(false);
			break;
			
		case 34:
			// Sort mode 1 is set by code 34 and mode 0 by code 35. Both rebuild the list and
			// refresh the commands.
			sortMode = 1;
			
			// Refill view
			onShow();
			midlet.refreshCommands();
			updateDisplay(false);
			break;
		case 35:
			sortMode = 0;
			
			// Refill view
			onShow();
			midlet.refreshCommands();
			updateDisplay(false);
			break;
			
		case 39:
			if (menuItems[2] != null) {
				// Select item / show map
				ActionCommand newCommand = (poiListAction != null) ? showMapCommand : selectCommand;
				
				// Show rename menu item only for favorite folders
				boolean showRenameFolder = (selectedFolder != null) && (selectedFolder.kind == 0);
				
				boolean showDelete = (selectedPoi != null) || showRenameFolder;
				boolean deleteFlag = false;
				
				// Check if we need to change anything
				if ((newCommand != menuItems[0]) || (deleteFlag != menuItems[2].enabled) || (showRenameFolder != menuItems[1].enabled)) {
					if (menuItems[2] != null) {
						menuItems[2].enabled = deleteFlag;
						menuItems[1].enabled = showRenameFolder;
					}
					if (menuItems[0] != null) {
						menuItems[0] = newCommand;
					}
					midlet.refreshCommands();
				}
			}
			break;
		}
	}
	
	public ServerRequest fetchData(boolean aNoWaiting) {
		// The first argument is true when the store has no local changes. With aNoWaiting true no
		// progress dialog is shown, and the caller shows it with the returned request, as
		// ExtrasMenu.open does. The request is kept so onEvent can read its payload.
		pendingRequest = ServerRequest.createDestSyncRequest(!favorites.isModified(), aNoWaiting, favorites.getVisibleDestinations(), this);
		
		if (!aNoWaiting) {
			Lightpilot.showRequest("Gegevens ophalen", pendingRequest);
		}
		return pendingRequest;
	}
	
	public void onData(int aWhat, Object aWhatData) {
	}
	
	/**
	 * The server updates are merged into the store first. When the reply has destinations to go
	 * to, they are added and listed. Otherwise the merge comment is shown only for a waiting sync.
	 * A waiting sync also refreshes the list.
	 */
	public void deliverData(boolean aNoWaiting, int aSyncWhere, int aIdLimit, int aReplaceLimit, RouteItem[] aUpdates, Vector aGotoList) {
		try {
			String comment = favorites.mergeFromServer(aSyncWhere, aIdLimit, aReplaceLimit, aUpdates);
			
			if (aGotoList.size() > 0) {
				// There were one or more destinations to add
				addAll(aGotoList);
				DestinationScreen.showList(aGotoList, false);
			} else if (!aNoWaiting) {
				Lightpilot.showMessage("Informatie", comment, null);
			}
		} catch (IOException fileException) {
			Lightpilot.logError("deliverData", fileException);
		}
		
		if (!aNoWaiting) {
			onShow();
		}
		pendingRequest = null;
	}
	
	public void onEvent(int aWhat, int aHow, Object aWhatData) {
		// The base handler is skipped while a request is pending whose Boolean payload is true,
		// except for event 60, which always passes.
		if ((pendingRequest == null) || !((Boolean) pendingRequest.payload) || (aHow == 60)) {
			super.onEvent(aWhat, aHow, aWhatData);
		}
		// Pass the event on to the Extras menu and the search screen.
		ExtrasMenu.deliverResult(aHow, aWhatData);
		RouteSearchScreen.dispatchData(aHow, aWhatData);
		
		pendingRequest = null;
	}
	
	public void onCommand(short aFieldId, String aString) {
		// The trimmed text is used for both destination and folder renames.
		String newName = aString.trim();
		
		try {
			if ((aFieldId == 9) && (favoriteList.getCount() > 0)) {
				Object obj = favoriteList.getSelectedItem();
				
				if (obj instanceof RouteItem) {
					// Renaming a POI in the favorites. Set user name.
					RouteItem poi = (RouteItem) obj;
					
					// hasCount separates stored destinations from others. A stored destination
					// gets a new timestamp when its name changes, and is then re-sorted and saved.
					// Any other destination becomes icon type 4 and is added to the store.
					if (poi.hasCount() && !newName.equals(poi.getName())) {
						poi.updateTimestamp();
					}
					
					poi.setName(newName);
					
					if (poi.hasCount()) {
						favorites.sortAll();
						favorites.save();
						
						onShow();
					} else {
						poi.iconType = 4;
						addDestination(poi);
						onShow();
					}
					
					Lightpilot.showMessage("Informatie", "De bestemming is hernoemd.", null).scheduleAt(5000);
				} else {
					// Renaming a folder in the favorites.
					String oldName = ((FolderEntry) obj).name;
					
					// Only rename when the name changed.
					if (!oldName.equals(newName)) {
						favorites.renameDestination(oldName, newName);
						
						onShow();
						updateDisplay(false);
					}
				}
			}
		} catch (IOException riException) {
			Lightpilot.logError("setText", riException);
		}
		
	}
	
	public void reload() {
		// Reload the favorite list data.
		favorites = new DestinationStore();
		
		try {
			favorites.load();
		} catch (Exception loadException) {
			Lightpilot.logError("Favourites", loadException);
		}
		firstLoad = true;
	}
	
	private boolean firstLoad = true;
	private int sortMode = 0;
	
	/**
	 * This is static and public, so every instance and any outside code share one store.
	 */
	public static DestinationStore favorites = null;
	private PoiGroup currentData = null;
	private ListBox favoriteList = null;
	
	private ActionCommand selectCommand = null;
	private ActionCommand showMapCommand = null;
	
	private FolderEntry previousFolder = null;
	private FolderEntry currentFolder = null;
	
	private ServerRequest pendingRequest = null;
}
