/*
 * Shows saved places as a list that is either grouped into folder entries (top level) or flattened
 * to the places inside one chosen folder, and keeps that list in step with a server copy. Every
 * instance shares one static ItemList, so screen 2 (top level) and screen 40 (one folder) read and
 * edit the same data. onTimer rebuilds the whole list from that shared data each time it runs.
 * Edits save locally and then call openConnection, whose Request later reports back through
 * deliverData or onConnectionFailed. The static needsReload flag makes the next onTimer open a
 * request.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.LocalSearch;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.ListView;

public class FavouritesScreen extends TitledScreen implements ActionListener {

/**
 * Shared by all instances; created and loaded by the first constructor to run, and replaced
 * wholesale by reloadFavourites.
 */
private static ItemList favourites = null;
/**
 * Starts true so the first onTimer asks for favourites; set again after a removal, on event 159
 * and by reloadFavourites, and cleared as soon as a request is opened.
 */
private static boolean needsReload = true;

private ListView list = null;
/**
 * The places shown below the folder entries; event 3 also hands it to the map, and the menu reads
 * its index.
 */
private RoadSegment listData = null;
/**
 * Passed to listData.setIndex on every rebuild; events 34 and 35 switch it between 1 and 0.
 */
private int viewMode = 0;
/**
 * Null on the top-level screen; the screen-40 instance gets it from onEvent just before it is
 * shown.
 */
private FolderItem selectedFolder = null;
/**
 * The request in flight, if any; openConnection may return it again, and deliverData and
 * onConnectionFailed clear it.
 */
private Request pendingConnection = null;

public FavouritesScreen(Display display, int scope) {
	super(display, 3, scope);

	setTitleBar(true);

	list = ListView.create(this);
	list.showInfo = true;
	addWidget(list);

	// Only the first instance loads; a load failure is logged and the list is left as it is.
	if (favourites == null) {
		favourites = new ItemList();
		try { favourites.load(); } catch (Exception e) { Lightpilot.logError("Favourites", e); }
	}
}

// shows the favourites screen
//
public static void showFavourites(int direction) {
	Lightpilot.getScreen(2).setDirection(direction);
	Lightpilot.showScreen(2, true);
}

public static ItemList getFavourites() {
	// The result of getScreen(2) is discarded; favourites stays null until some FavouritesScreen
	// constructor has run.
	Lightpilot.getScreen(2);
	return favourites;
}

public boolean layout() {

	int top = headerHeight + 1;

	// Fills the width and the space between header and footer, leaving one pixel at each end.
	list.setBounds(0, top, this.getWidth(), height - footerHeight - top - 1);

	return true;
}

public void addDestination(PointOfInterest poi) {

	// An IOException is only logged, so the caller cannot tell that the add failed.
	try { favourites.add(poi); } catch (IOException e) { Lightpilot.logError("addDestination", e); }
}

// adds a bunch of destinations to favourites and requests the favourites again
//
public void addDestinations(Vector destinations) {

	for (int i = 0; i < destinations.size(); i++) addDestination((PointOfInterest) destinations.elementAt(i));

	// One background request follows all the adds, rather than one per place; passing false means
	// a pending request is not reused.
	openConnection(true, false);
}

public void saveDestinationList(boolean resetAndRenumber) {

	try {
		if (resetAndRenumber) {
			// Renumbering happens only on request and before the save, so the saved copy holds the
			// new numbers.
			favourites.renumber();
		}
		favourites.save();
	} catch (Exception e) {
		Lightpilot.logError("saveDestinationList", e);
	}

	// Runs even when the save threw, and starts a fresh background request.
	openConnection(true, false);
}

public void resetDestinationList() {

	try { favourites.resetAndRenumber(); } catch (Exception e) { Lightpilot.logError("resetAndRenumberDestinationList", e); }
}

public void addToCache(PointOfInterest dest) {

	try { favourites.addToCache(dest); } catch (IOException e) { Lightpilot.logError("addToCache", e); }
}

private int getFolderType() {

	// With no folder chosen the type is 2, which onTimer treats as neither search results (3) nor
	// received (4), so it lists places whose folder is null.
	return selectedFolder == null ? 2 : selectedFolder.kind;
}

public void onTimer(int reason) {

	if (needsReload) {
		// Reuses a pending request, so a rebuild never stacks a second one.
		openConnection(true, true);
		needsReload = false;
	}

	// The selection is taken before list.clear so it can be restored; the local selectedFolder
	// shadows the field and holds only a folder name.
	Object selectedItem = list.getSelectedItem();
	PointOfInterest selectedPlace = (selectedItem instanceof PointOfInterest) ? (PointOfInterest) selectedItem : null;
	String selectedFolder = (selectedItem instanceof FolderItem) ? ((FolderItem) selectedItem).name : null;

	list.clear();
	int numItems = favourites.size();
	int numSearch = favourites.searchCount();

	// find favourite folder names and number of places within each one
	//
	if (reason == 0) {
		// Reason 0 drops the remembered selection, so the rebuilt list starts from its first
		// entry.
		selectedPlace = null;
		selectedFolder = null;
	}
	// Folder entries appear only at top level, with the search-results folder first when there are
	// results. The rest follow in order of first appearance, found by name because
	// FolderItem.equals accepts a String. For example, places in folders A, B, A give entries A
	// (count 2) and B (count 1).
	if (this.selectedFolder == null) {
		if (numSearch > 0) list.addItem(new FolderItem(this, 3, numSearch));
		for (int i = 0; i < numItems; i++) {
			PointOfInterest item = favourites.get(i);
			String key = item.folder;
			if (key == null) continue;
			FolderItem folder = (FolderItem) list.find(key);
			if (folder == null){
				list.addItem(new FolderItem(this, key));
				// Reselects, by name, the folder that was selected before the rebuild.
				if (key.equals(selectedFolder)) list.select(list.size() - 1);
			}
			else
				folder.count++;
		}
	}
	// fill the list
	list.headerCount = list.size();
	// headerCount at this point counts the folder entries, and the places are then appended after
	// them.
	int type = getFolderType();
	if (type == 3) {
		// The search-results folder shows favourites.searchResults directly instead of filtering
		// the places.
		listData = new RoadSegment(5, favourites.searchResults);
		((RoadSegment) listData).name = this.selectedFolder.toString();
		list.headerCount = list.size();
		listData.setIndex(viewMode);
	} else {
		Vector array = new Vector();
		for (int i = 0; i < numItems; i++) {
			PointOfInterest item = favourites.get(i);
			// The place's folder is compared with the chosen folder's name, or with null at top
			// level, so the top level lists only places without a folder.
			if (TextUtil.equal(item.folder, (this.selectedFolder == null) ? null : this.selectedFolder.name))
				array.addElement(item);
		}
		// The received folder (type 4) builds a segment with kind 6, and every other folder uses
		// kind 4.
		listData = new RoadSegment((type == 4) ? 6 : 4, array);
		if (this.selectedFolder != null) {
			((RoadSegment) listData).name = this.selectedFolder.toString();
			list.headerCount = list.size();
		}
		listData.setIndex(viewMode);
	}
	for (int i = 0; i < listData.size(); i++) list.addItem(listData.get(i));

	// exit screen if no items left in the current folder, otherwise show the list
	//
	if (list.size() == 0 && this.selectedFolder != null) {
		Lightpilot.goBack();
		return;
	}
	if (selectedPlace != null) list.select(selectedPlace);

	// set title
	title = (this.selectedFolder == null) ? Strings.text[524] : this.selectedFolder.toString();
	setTitle(title);
	TextUtil.setTitle(parent, this.title);

	// show the list
	setFocusWidget(list);

	// Falls back to the first entry when neither restore above left anything selected.
	if (list.getSelectedIndex() == -1 && list.size() > 0) list.select(0);

	layout();

	// Only reason 1 arms the timer again; the rebuilds that events request use reason 2.
	if (reason == 1) setTimer(500);
}

public Vector createMenuItems() {

	Vector items = new Vector();

	Object selectedItem = list.getSelectedItem();
	FolderItem folder = (selectedItem instanceof FolderItem) ? (FolderItem) selectedItem : null;
	// Only a named folder (kind 0) counts here, so the search and received folders offer no rename
	// or remove.
	boolean isFolder = (folder != null && folder.kind == 0);
	PointOfInterest item = (selectedItem instanceof PointOfInterest) ? (PointOfInterest) selectedItem : null;
	boolean isPlace = (item != null && item.type == 4);
	boolean isSearch = (item != null && item.type == 5);
	boolean isReceived = (item != null && item.type == 6);
	boolean isEditable = isEditable();

	if (list.size() > 0) {
		if (getCommandId() == 0) {
			// Since && binds before ||, the map command appears for any place-like item, or on a
			// screen that is not editable when listData has entries.
			if (isPlace || isSearch || isReceived || !isEditable && (listData != null && listData.size() > 0)) items.addElement(new MenuCommand(Strings.text[138], (short) 3));
			if ((isSearch || isReceived) && isEditable) items.addElement(new MenuCommand(Strings.text[154], (short) 8));
			if ((isSearch || isReceived || isPlace) && isEditable) items.addElement(new MenuCommand(Strings.text[234], (short) 148));
			if (isPlace && isEditable) items.addElement(new MenuCommand(Strings.text[218], (short) 94, "editInfo_28x28"));
			if (isFolder && isEditable) items.addElement(new MenuCommand(Strings.text[160], (short) 9));
			if ((isSearch || isReceived || isPlace || isFolder) && isEditable) items.addElement(new MenuCommand(Strings.text[159], (short) 12));
		}
		// Added for any non-empty list, whatever the command id, and driven by the current view
		// index.
		TextUtil.addItems(items, listData.index);
	}

	return items;
}

public void paint(Graphics g) {

	super.paint(g);

	// An empty list shows a centred message and uses render mode 0. A selected place uses mode 1
	// unless the command id is 1, 2 or 3; everything else uses mode 2.
	if (list.size() == 0) {
		g.setColor(Colors.palette[3]);
		TextBlock label = new TextBlock(Strings.text[525], Theme.font, getWidth() - 8);
		label.centered = true;
		label.draw(g, 4, headerHeight + 30);
		renderMode = 0;
	}
	else {
		// render mode depends on the selected item and the screen mode
		if (list.getSelectedItem() instanceof PointOfInterest) {
			int mode = getCommandId();
			renderMode = (mode != 2 && mode != 1 && mode != 3) ? 1 : 2;
		}
		else
			renderMode = 2;
	}
}

public boolean onKey(int key, boolean longPress) {

	// Only short presses of these two codes are handled here: the first runs the remove event 12,
	// and the second runs action 142 on a selected place that has tags. Every other key, and long
	// presses, go to the superclass.
	if (key == 268435206 && !longPress) onEvent((short) 12, null);
	else
	if (key == 268435207 && !longPress) {
		Object obj = list.getSelectedItem();
		if (obj instanceof PointOfInterest) {
			PointOfInterest dest = (PointOfInterest) obj;
			if (dest.tags != null) dest.onAction((short) 142, null);
		}
	}
	else
		return super.onKey(key, longPress);

	return false;
}

public void onEvent(short type, Object obj) {

	// The selection is resolved once, and at most one of item, folder and segment is non-null.
	Object selectedItem = list.getSelectedItem();
	PointOfInterest item = (selectedItem instanceof PointOfInterest) ? (PointOfInterest) selectedItem : null;
	FolderItem folder = (selectedItem instanceof FolderItem) ? (FolderItem) selectedItem : null;
	RoadSegment segment = (selectedItem instanceof RoadSegment) ? (RoadSegment) selectedItem : null;

	switch (type) {

	case 0:
		Lightpilot.goBack();
		// Only the variant-2 screen marks the data for a reload on leaving.
		if (variant == 2) needsReload = true;
		break;

	case 1:
	case 22:
		if (item != null) {
			// A hidden place is made visible and saved before its menu action runs.
			if (!item.visible) {
				item.visible = true;
				saveDestinationList(false);
			}
			item.onMenuClick(variant, getCommandId(), false, null);
		}
		else
		if (folder != null) {
			FavouritesScreen dest = (FavouritesScreen) Lightpilot.getScreen(40);
			// The folder is set on the screen-40 instance before it is shown, so that its onTimer
			// lists just this folder.
			dest.selectedFolder = folder;
			Lightpilot.showScreen(40, true);
		}
		else
		if (segment != null) ((NavigationScreen) Lightpilot.getScreen(3)).setRoute(segment);
		break;

	case 3:
		// hand the current list over to the map screen
		NavigationScreen map = (NavigationScreen) Lightpilot.getScreen(3);
		map.setRoute(listData);
		break;

	case 8:
	case 94:
	case 148:
		if (item != null) item.onAction(type, null);
		break;

	case 9:
		{
			String name = null;
			if (item != null)
				name = item.getTitle();
			else
			if (folder != null) name = folder.name;
			// The answer comes back through setText with type 9.
			if (name != null) Lightpilot.showTextInput(this, (short) 9, Strings.text[160], 0, 80, Strings.text[151], Strings.text[351], name);
		}
		break;

	case 12:
		{
			String message = null;
			String title = null;
			// A place handles its own removal. Only a named folder gets a confirm dialog, and
			// confirming it sends event 38.
			if (item != null) item.onAction((short) 12, null);
			else
			if (folder != null && folder.kind == 0) {
				title = Strings.text[608];
				message = TextUtil.format(609, folder.toString());
			}
			if (title != null) Lightpilot.showDialog(new DialogFrame(title, message, Strings.text[149], Strings.text[150], this, (short) 38, (short) -1, (short) -1, null));
		}
		break;

	case 13:
		if (item != null) {
			item.onAction(type, null);
		}
		break;

	case 34:
		viewMode = 1;
		onTimer(2);
		redraw(false);
		break;

	case 35:
		viewMode = 0;
		onTimer(2);
		redraw(false);
		break;

	case 38:
		{
			String message = null;
			try {
				if (folder != null) {
					// The search-results folder is emptied, and any other folder is removed by
					// name. A reload and a rebuild follow even if this threw, but the success
					// message appears only when it did not throw.
					if (folder.kind == 3)
						favourites.clearSearchResults();
					else
						favourites.removeFolder(folder.name);
					message = Strings.text[389];
				}
			}
			catch (Exception e) {
				Lightpilot.logError("Remove", e);
			}
			needsReload = true;
			onTimer(2);
			redraw(false);
			if (message != null) Lightpilot.showMessage(Strings.text[5], message, null).setTimeout(5000L);
		}
		break;

	case 159:
		needsReload = true;
		onTimer(2);
		redraw(false);
		break;

	default:
		super.onEvent(type, obj);
		break;
	}
}

public Request openConnection(boolean background, boolean reusePending) {

	// With reusePending set, a request already in flight is returned instead of starting another.
	if (reusePending && pendingConnection != null) return pendingConnection;

	// Passes whether the list is uncached, both revision numbers and the background flag, and
	// names this screen as the receiver.
	pendingConnection = Request.openFavourites(!favourites.isCached(), favourites.serverRevision, background, favourites.localRevision(), this);
	// Only a foreground request shows a progress dialog tied to it.
	if (!background) Lightpilot.showProgress(Strings.text[260], pendingConnection);

	return pendingConnection;
}

public void onConnectionResult(Request connection, int seqNum, Object response) {
}

// receives search results or favourite destination list from server
//
public void deliverData(boolean background, boolean replace, String searchTerm, int count, int numRecords, int startIndex, PointOfInterest[] places, Vector overflow) {

	// Kept so that a newer request opened while handling this one (addDestinations opens one) is
	// not cleared at the end.
	Request delivered = pendingConnection;
	try {
		favourites.update(replace, searchTerm, count, numRecords, startIndex, places);

		// Places in overflow are added as favourites and shown in the detail screen. Otherwise, a
		// foreground request dismisses its progress dialog.
		if (overflow.size() > 0) {
			addDestinations(overflow);
			PlaceDetailScreen.showItemsFrom(overflow, false, 0, getCommandId());
		}
		else
		if (!background)
			Lightpilot.dismissDialog();
	} catch (IOException e) {
		Lightpilot.logError("deliverData", e);
	}
	// Rebuilds when this screen is showing; otherwise event 134 is sent, which LanguageScreen, for
	// one, answers by rebuilding.
	if (Lightpilot.getCurrentScreenId() == variant)
		onTimer(2);
	else
		Lightpilot.eventHandler.onEvent((short) 134, null);

	if (pendingConnection == delivered) pendingConnection = null;
}

public void onConnectionFailed(Request connection, int seqNum, int error, Object payload) {

	// The base handling runs when there is no pending request, when its userData is false, or on
	// error 60. Event 135 is sent and the pending request dropped in every case.
	if (pendingConnection == null || !(Boolean) pendingConnection.userData || error == 60)
		super.onConnectionFailed(connection, seqNum, error, payload);

	Lightpilot.eventHandler.onEvent((short) 135, null);
	pendingConnection = null;
}

public void setText(short type, String input) {

	try {
		String edit = input.trim();
		// Only rename answers (type 9) on a non-empty list are handled.
		if (type != 9 || list.size() <= 0) return;
		Object selectedItem = list.getSelectedItem();
		if (selectedItem instanceof PointOfInterest) {
			PointOfInterest dest = (PointOfInterest) selectedItem;
			// A favourite is marked modified only when its title really changes.
			if (dest.isFavourite() && !edit.equals(dest.getTitle())) dest.markModified();
			dest.setTitle(edit);
			if (dest.isFavourite()) {
				favourites.renumber();
				favourites.save();
				onTimer(2);
			}
			else {
				// A place that is not yet a favourite is turned into a place (type 4) and added.
				dest.type = 4;
				addDestination(dest);
				onTimer(2);
			}
			Lightpilot.showMessage(Strings.text[5], Strings.text[387], null).setTimeout(5000L);
		}
		else {
			// Any other selection is taken to be a folder, and renaming it to its current name
			// does nothing.
			String old = ((FolderItem) selectedItem).name;
			if (old.equals(edit)) return;
			favourites.renameFolder(old, edit);
			onTimer(2);
			redraw(false);
		}
	} catch (IOException e) {
		Lightpilot.logError("setText", e);
	}
}

public void reloadFavourites() {

	// Swaps in a freshly loaded list and makes the next onTimer request the server copy.
	favourites = new ItemList();
	try { favourites.load(); } catch (Exception e) { Lightpilot.logError("Favourites", e); }
	needsReload = true;
}

// requests the favourites as long as no local search results exist
//
public static boolean openFavouritesIfIdle() {

	// Returns false without a request while local search results exist; otherwise it opens a
	// foreground request, reusing one that is pending.
	if (LocalSearch.results != null) return false;
	FavouritesScreen dest = (FavouritesScreen) Lightpilot.getScreen(2);
	dest.openConnection(false, true);

	return true;
}

}
