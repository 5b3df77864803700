/*
 * Shows saved map items grouped into folders by their label, backed by one static Destinations
 * store that every instance shares; this class is fetched as screens 2, 40 and 51, and the folder
 * or edit mode is set on the target instance before navigating to it. onIdle rebuilds the whole
 * list from the store: folder rows at the top level, then the items of the open folder wrapped in
 * a RouteLeg. Commands change the store, set needsReload and call onIdle(2) followed by refresh.
 * Server sync goes through getOrCreateRequest, and its results return in deliverData or
 * onEventWithCode, which clear pendingRequest.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ScrollableList;

public class FavouritesScreen extends BaseScreen implements ActionHandler {
	private RouteLeg currentItems;
	/**
	 * Shared by every instance. It is created and loaded by the first constructor and replaced by
	 * reset.
	 */
	private static Destinations favourites = null;
	/**
	 * Starts true, so the first onIdle also starts a sync. Removing, command 159, reset, and
	 * leaving the instance in cache mode 2 set it again.
	 */
	private static boolean needsReload = true;
	/**
	 * Priority passed to each RouteLeg built in onIdle. Commands 34 and 35 set it to 1 and 0.
	 */
	private static int displayMode = 0;
	private ScrollableList list = null;
	/**
	 * Null means the top level. Commands 1/22 and 188 assign it on another instance just before
	 * navigating there.
	 */
	private FolderItem folder;
	/**
	 * The sync request in progress. getOrCreateRequest reuses it when resuming, and delivery or an
	 * error event clears it.
	 */
	private ServerRequest pendingRequest = null;

	public static void openFolder(int menu) {
		Lightpilot.getScreen(2).setMenuId(menu);
		Lightpilot.navigateTo(2, true);
	}
	
	public FavouritesScreen(GameView view, int menuId) {
		super(view, 3, menuId);
		currentItems = null;
		folder = null;
		pendingRequest = null;
		setWrapAround(true);
		list = ScrollableList.create(this);
		list.keyNavigation = true;
		addWidget(list);
		// Only the first instance loads the store. A load failure is logged, and the newly created
		// store is kept.
		if (favourites == null) {
			favourites = new Destinations();
			try {
				favourites.load();
			} catch (Exception e) {
				Lightpilot.logError("Favourites", e);
			}
		}
	}
	
	/**
	 * The instance in cache mode 51 is the edit view that command 188 opens.
	 */
	private boolean isEditing() { return cacheMode == 51; }
	
	public static Destinations getFavourites() {
		// favourites is assigned only in the constructor or reset, so it stays null until some
		// FavouritesScreen exists.
		Lightpilot.getScreen(2);
		return favourites;
	}
	
	public boolean layoutContent() {
		int y = contentTop + 1;
		// The list spans the full width, from one pixel below contentTop to one pixel above the
		// bottom margin.
		list.setBounds(0, y, getWidth(), viewHeight - bottomMargin - y - 1);
		return true;
	}
	
	public void addDestination(MapItem dest) {
		try {
			favourites.addItem(dest);
		} catch (IOException e) {
			Lightpilot.logError("addDestination", e);
		}		
	}
	
	public void addDestinations(Vector items) {
		for (int i = 0; i < items.size(); i++)
			addDestination((MapItem) items.elementAt(i));
		// A new asking sync replaces any pending request, because resume is false.
		getOrCreateRequest(true, false);
	}
	
	public void saveDestinations(boolean clear, boolean refresh) {
		try {
			if (clear)
				favourites.clear();
			favourites.save();
		} catch (Exception e) {
			Lightpilot.logError("saveDestinationList", e);
		}
		// Saving happens before the optional sync, so the request is built from the saved
		// contents.
		if (refresh)
			getOrCreateRequest(true, false);
	}
	
	public void resetAndRenumber() {
		try {
			favourites.renumber();
		} catch (Exception e) {
			Lightpilot.logError("resetAndRenumberDestinationList", e);
		}		

	}
	
	public void addToCache(MapItem dest) {
		try {
			favourites.cacheItem(dest);			
		} catch (IOException e) {
			Lightpilot.logError("addToCache", e);
		}		
	}
	
	private int getFolderType() {
		// The top level counts as type 2. Rows are grouped by label only there.
		return folder == null ? 2 : folder.type;		
	}	
	
	public int getCount() {
		return favourites.totalCount;
	}

	/**
	 * whatFor 0 starts fresh with no restored selection. Other values reselect the previously
	 * chosen item or folder after the list is rebuilt.
	 */
	public void onIdle(int whatFor) {
		MapItem currentItem;
		// Resumes the pending sync if there is one. Otherwise it starts an asking sync, and no
		// progress form is shown.
		if (needsReload) {
			getOrCreateRequest(true, true);
			needsReload = false;
		}
		// The selection is captured before clear(), because clearing loses it.
		Object obj = list.getSelectedItem();
		currentItem = obj instanceof MapItem ? (MapItem) obj : null;
		String currentFolder = obj instanceof FolderItem ? ((FolderItem) obj).name : null;
		list.clear();
		int favCount = favourites.count();
		int searchCount = favourites.searchCount();
		if (whatFor == 0) {
			currentItem = null;
			currentFolder = null;
		}			
		if (folder == null) {
			// The search-results folder, if it has entries, is always the first row.
			if (searchCount > 0)
				list.addItem(new FolderItem(this, 3, searchCount));
			// Add one folder per label and count the items in it
			for (int i = 0; i < favCount; i++) {
				String label = favourites.getAt(i).label;
				if (label != null) {
					// findItem(label) finds an existing folder row because FolderItem.equals
					// compares a String with its name. For labels A, B, A this gives folder A with
					// count 2 and folder B with count 1. Items with a null label get no folder.
					FolderItem folderItem = (FolderItem) list.findItem(label);
					if (folderItem == null) {
						list.addItem(new FolderItem(this, label));
						if (label.equals(currentFolder))
							list.setSelectedIndex(list.getItemCount() - 1);
					} else
						folderItem.count++;
				}
			}
		}
		// searchStart marks the index of the first row that is not a folder.
		list.searchStart = list.getItemCount();
		int folderType = getFolderType();
		if (folderType == 3) {
			// The search folder shows every entry in the store, not a label subset.
			currentItems = new RouteLeg(5, favourites.entries);
			((RouteLeg) currentItems).name = folder.toString();
			list.searchStart = list.getItemCount();
			currentItems.setPriority(displayMode);
		} else {
			Vector entries = new Vector();
			// Collects the items whose label matches the open folder's name. At the top level the
			// comparison is against null.
			for (int i = 0; i < favCount; i++) {
				MapItem current = favourites.getAt(i);
				if (DrawUtil.equalsNullSafe(current.label, (folder == null ? null : folder.name)))
					entries.addElement(current);
			}
			// Rows from the received folder (type 4) use RouteLeg kind 6. All other folders use
			// kind 4.
			currentItems = new RouteLeg(folderType == 4 ? 6 : 4, entries);
			if (folder != null) {
				((RouteLeg) currentItems).name = folder.toString();
				list.searchStart = list.getItemCount();
			}
			currentItems.setPriority(displayMode);
		}
		for (int i = 0; i < currentItems.pointCount(); i++)
			list.addItem(currentItems.getPoint(i));
		// An empty subfolder returns to the previous screen. The title update below is skipped in
		// that case.
		if (list.getItemCount() == 0 && folder != null) {
			// Folder is empty: go back
			Lightpilot.popHistory();
			return;
		}
		if (currentItem != null)
			list.selectItem(currentItem);
		
		// Update title etc
		if (isEditing())
			titleText = TextTable.texts[112];
		else
			titleText = folder == null ? TextTable.texts[537] : folder.toString();
		setTitle(titleText);
		DrawUtil.replacePlaceholder(parentScreen, titleText);
		selectWidget(list);
		// When nothing is selected, the first row is chosen so that the menus have a target.
		if (list.getSelectedIndex() == -1 && list.getItemCount() > 0)
			list.setSelectedIndex(0);
		layoutContent();
	}
	
	public boolean isBusy() {
		// The edit instance always reports busy, which enables the edit commands in
		// collectMenuItems.
		if (isEditing())
			return true;
		return super.isBusy();
	}
	
	@SuppressWarnings("unchecked")
	public Vector collectMenuItems() {
		Vector items = new Vector();
		Object obj = list.getSelectedItem();
		FolderItem folderItem = obj instanceof FolderItem ? (FolderItem) obj : null;
		boolean selectedIsFolder = folderItem != null && folderItem.type == 0;
		MapItem currentItem = obj instanceof MapItem ? (MapItem) obj : null;
		boolean selectedIsDestination = currentItem != null && currentItem.kind == 4;			
		boolean selectedIsSearch = currentItem != null && currentItem.kind == 5;			
		boolean selectedIsReceived = currentItem != null && currentItem.kind == 6;			
		boolean busy = isBusy();
		if (list.getItemCount() > 0) {
			if (getMenuId() == 0) {
				if ((selectedIsDestination || selectedIsSearch || selectedIsReceived || (!busy && currentItems != null && currentItems.pointCount() > 0)) && !isEditing())
					items.addElement(new MenuCommand(TextTable.texts[148], (short) 3));
				if (selectedIsSearch && busy && !isEditing())
					items.addElement(new MenuCommand(TextTable.texts[164], (short) 8));
				if ((selectedIsSearch || selectedIsReceived || selectedIsDestination) && busy && !isEditing())
					MapItem.addShareItems(items, null);
				if ((selectedIsDestination || selectedIsReceived) && busy)
					items.addElement(new MenuCommand(TextTable.texts[228], (short) 94, Colors.accent));
				if (selectedIsFolder && busy)
					items.addElement(new MenuCommand(TextTable.texts[170], (short) 9));
				if ((selectedIsSearch || selectedIsReceived || selectedIsDestination || selectedIsFolder) && busy)
					items.addElement(new MenuCommand(TextTable.texts[169], (short) 12));
				if (!isEditing())
					items.addElement(new MenuCommand(TextTable.texts[112], (short) 188));
			}
			DrawUtil.sortItems(items, currentItems.sortOrder, false);
		}
		return items;
	}
	
	public void paintContent(Graphics g) {
		super.paintContent(g);
		// With no rows, a centred hint is drawn 5 px in from each side and 30 px below contentTop,
		// and pendingScroll is reset.
		if (list.getItemCount() == 0) {
			g.setColor(Colors.palette[3]);
			RichText text = new RichText(TextTable.texts[538], WidgetPanel.scrollStyle, getWidth() - 10);
			text.centered = true;
			text.paintItems(g, 5, contentTop + 30);
			pendingScroll = 0;
		}
	}
	
	public boolean handleAction(int action, boolean repeat) {
		// One action code maps to removal (12). The other runs action 142 on a map item that has
		// links. Both are ignored on key repeat and return false.
		if (action == 268435206 && !repeat) {
			handleCommand((short) 12, null);
			return false;
		} else if (action == 268435207 && !repeat) {
			Object selected = list.getSelectedItem();
			if (selected instanceof MapItem) {
				MapItem mapItem = (MapItem) selected;
				if (mapItem.links != null)
					mapItem.runAction((short) 142, null);
			}
			return false;
		} else
			return super.handleAction(action, repeat);
	}
	
	public void handleCommand(short command, Object param) {
		// The selected row is resolved to a MapItem, a FolderItem or a RouteLeg. At most one of
		// these is non-null.
		Object obj = list.getSelectedItem();
		MapItem currentItem = obj instanceof MapItem ? (MapItem) obj : null;
		FolderItem folderItem = obj instanceof FolderItem ? (FolderItem) obj : null;
		RouteLeg routeLeg = obj instanceof RouteLeg ? (RouteLeg) obj : null;
		switch (command) {
		case 0:		
			Lightpilot.popHistory();
			if (cacheMode == 2)
				needsReload = true;
			break;
			
		case 22:
		case 1:
			// Opening does nothing in edit mode. An item handles itself, a folder opens screen 40
			// with that folder, and a route goes to the navigation screen.
			if (!isEditing()) {
				if (currentItem != null)
					currentItem.handleAction(cacheMode, getMenuId(), false, null);
				else if (folderItem != null) {
					FavouritesScreen fs = (FavouritesScreen) Lightpilot.getScreen(40);
					fs.folder = folderItem;
					fs.setMenuId(getMenuId());
					Lightpilot.navigateTo(40, true);
				} else if (routeLeg != null) {
					NavigationScreen ns = (NavigationScreen) Lightpilot.getScreen(3);
					ns.setRoute(routeLeg);			
				}
			}
			break;
			
		case 3:
			NavigationScreen ns = (NavigationScreen) Lightpilot.getScreen(3);
			ns.setRoute(currentItems);
			break;
			
		case 13:
			if (currentItem != null)
				currentItem.runAction(command, null);
			break;
			
		case 193:
		case 180:
		case 179:
		case 148:
		case 8:
		case 94:
			if (currentItem != null)
				currentItem.runAction(command, null);
			break;	
			
		// Changing the display mode rebuilds the rows with the new RouteLeg priority, keeping the
		// selection.
		case 34:
			displayMode = 1;
			onIdle(2);
			refresh(false);
			break;
			
		case 35:
			displayMode = 0;
			onIdle(2);
			refresh(false);
			break;
			
		case 188:
			FavouritesScreen fs = (FavouritesScreen) Lightpilot.getScreen(51);
			fs.folder = folder;
			fs.setMenuId(getMenuId());
			Lightpilot.navigateTo(51, true);
			break;
			
		// Opens a text popup prefilled with the current name. The entered text returns through
		// onCommand with id 9.
		case 9:
			String title = null;
			if (currentItem != null) {
				title = currentItem.getName();
			} else if (folderItem != null) {
				title = folderItem.name;
			}
			if (title != null)
				Lightpilot.showPopup(this, (short) 9, (short) 9, TextTable.texts[170], 0, 80, TextTable.texts[161], TextTable.texts[361], title);
			break;
			
		// Runs when the removal dialog from case 12 is confirmed. Because needsReload is set
		// first, the onIdle(2) call here also starts a sync.
		case 38:
			String activityRemove = null;
			try {
				if (folderItem != null) {
					if (folderItem.type == 3)
						favourites.clearSearch();
					else
						favourites.removeByName(folderItem.name);
					activityRemove = TextTable.texts[399];
				}
			} catch (Exception e) {
					Lightpilot.logError("Remove", e);
			}
			needsReload = true;
			onIdle(2);
			refresh(false);
			if (activityRemove != null)
				Lightpilot.showMessage(TextTable.texts[5], activityRemove, null).postDelayed(5000);
			break;
			
		case 159:
			needsReload = true;
			onIdle(2);
			refresh(false);		
			break;
			
		// An item removes itself through its own action 12. A plain label folder (type 0) first
		// asks for confirmation, whose confirm command is 38.
		case 12:
			String name = null;
			String message = null;
			if (currentItem != null) {
				currentItem.runAction((short) 12, null);
			} else if (folderItem != null && folderItem.type == 0) {
				name = TextTable.texts[621];
				message = DrawUtil.formatMessage(622, folderItem.toString());
			}
			if (name != null)
				Lightpilot.showDialog(new MessageDialog(name, message, TextTable.texts[159], TextTable.texts[160], this, (short) 38, 
						(short) -1, (short) -1, null));
			break;

		default:
			super.handleCommand(command, param);
			break;
		}
	}
	
	/**
	 * With resume set and a request pending, that request is returned as is, and its form is shown
	 * only when ask is false and no form is already open. Otherwise a new request is built from
	 * the current store contents, and its progress form is shown right away unless ask is true.
	 */
	public ServerRequest getOrCreateRequest(boolean ask, boolean resume) {
		if (resume && pendingRequest != null) {
			if (!ask && !Lightpilot.isFormShown())
				Lightpilot.showFormDefault(TextTable.texts[270], pendingRequest);
			return pendingRequest;
		}
		pendingRequest = ServerRequest.createDestSyncRequest(!favourites.isEmpty(), favourites.baseUrl, ask, favourites.asVector(), this);
		if (!ask)
			Lightpilot.showFormDefault(TextTable.texts[270], pendingRequest);
		return pendingRequest;
	}

	public void onEvent(ServerRequest request, int event, Object data) { }

	public void deliverData(boolean cancelled, boolean ask, String baseUrl, int currentUploadIndex, int totalUploadCount, int started, MapItem[] receivedItems, Vector modifiedItems) {
		// The request is remembered here because addDestinations below can replace pendingRequest
		// with a new sync.
		ServerRequest delivered = pendingRequest;
		try {
			favourites.store(ask, baseUrl, currentUploadIndex, totalUploadCount, started, receivedItems);
			// Items the server modified are added back and trigger another sync. Otherwise the
			// form closes, unless the user cancelled.
			if (modifiedItems.size() > 0)
				addDestinations(modifiedItems);
			else if (!cancelled)
				Lightpilot.closeCurrentForm();
		} catch (IOException e) {
			Lightpilot.logError("deliverData", e);
		}
		
		// If this screen is the one shown, its list is rebuilt. Otherwise the active screen is
		// told through command 134; the route planner refreshes its fields on that command.
		if (Lightpilot.getViewType() == cacheMode)
			onIdle(2);
		else
			Lightpilot.activeScreen.handleCommand((short) 134, null);
		// The field is cleared only if no newer request replaced it during delivery.
		if (pendingRequest == delivered) this.pendingRequest = null;		
	}	
	
	public void onEventWithCode(ServerRequest req, int eventType, int eventCode, Object data) {
		// Default error handling is skipped for requests whose userData is true, except for event
		// code 60. The active screen then gets command 135, which the route planner treats as "go
		// back".
		if (pendingRequest == null || !(Boolean) pendingRequest.userData || eventCode == 60) 
			super.onEventWithCode(req, eventType, eventCode, data);
		Lightpilot.activeScreen.handleCommand((short) 135, null);
		this.pendingRequest = null;		
	}

	public void onCommand(short id, String text) {
		try {
			String newTitle = text.trim();
			if (id == 9 && list.getItemCount() > 0) {
				// Rename the selected destination or folder
				Object obj = list.getSelectedItem();
				if (obj instanceof MapItem) {
					MapItem toRename = (MapItem) obj;
					// A remote item is touched only when its name really changes. The whole store
					// is then cleared and saved, instead of the single item being re-added.
					if (toRename.isRemote() && !newTitle.equals(toRename.getName()))
						toRename.touch();
					toRename.setName(newTitle);
					if (toRename.isRemote()) {
						favourites.clear();
						favourites.save();
						onIdle(2);
					} else {
						// A renamed local item becomes kind 4 and is stored again.
						toRename.kind = 4;
						addDestination(toRename);
						onIdle(2);
					}
					Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[397], null).postDelayed(5000);
				} else {
					String oldName = ((FolderItem) obj).name;
					// A folder is renamed only when the new name differs, which avoids a rebuild
					// when nothing changed.
					if (!oldName.equals(newTitle)) {
						favourites.renameItem(oldName, newTitle);
						onIdle(2);
						refresh(false);
					}
				}
			}
		} catch (IOException e) {
			Lightpilot.logError("setText", e);
		}
	}
	
	/**
	 * Replaces the shared store for every instance. needsReload makes the next onIdle start a
	 * sync.
	 */
	public void reset() {
		favourites = new Destinations();
		try {
			favourites.load();
		} catch (Exception e) {
			Lightpilot.logError("Favourites", e);
		}		
		needsReload = true;
	}
	
	/**
	 * Returns false, and does nothing, when both search categories and visible stations are
	 * loaded. Otherwise it resumes or starts a non-asking sync on screen 2, which shows its form,
	 * and returns true.
	 */
	public static boolean refreshIfIdle() {
		if (SearchCategory.categories != null && Station.visibleStations != null)
			return false;
		FavouritesScreen favourites = (FavouritesScreen) Lightpilot.getScreen(2);
		favourites.getOrCreateRequest(false, true);
		return true;
	}
}
