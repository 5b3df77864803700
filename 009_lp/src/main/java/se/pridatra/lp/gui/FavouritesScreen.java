/*
 * Shows the saved destinations as a menu list, grouped into folders by each item's area, with one
 * extra folder for recent search results, and keeps that store in sync with a server. The
 * DestinationList lives in a static field, so every instance shares it; the first constructor
 * loads it and reloadFavourites replaces it. onFrame rebuilds the visible list from the store each
 * time: the top level shows folders plus the items with no area, and an opened folder shows only
 * its own items. handleEvent and onAction change the store, save it and call onFrame again, while
 * createRequest starts a sync whose answer arrives in deliverData or showMessage.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.Category;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.MenuList;

public class FavouritesScreen extends TitledScreen implements ActionHandler {
    private MenuList list = null;
    /**
     * Passed to CameraSite.setIndex on every rebuild; event 34 sets it to 1 and event 35 back to
     * 0.
     */
    private int viewMode = 0;
    /**
     * Folder whose contents are listed; null means the top level with its folder entries.
     */
    private FolderItem selectedFolder = null;
    /**
     * Item set built by the last onFrame; its entries are appended to the list, collectCommands
     * reads its currentIndex, and event 3 hands it whole to the map screen.
     */
    private CameraSite items3 = null;
    /**
     * Static, so all instances and the static helpers read and write the same store.
     */
    private static DestinationList favourites = null;
    /**
     * Starts true so the first onFrame of any instance starts a background sync; set again after
     * removals, event 159 and reloadFavourites.
     */
    private static boolean needsReload = true;
    /**
     * Request still in flight; createRequest with reset set returns it instead of starting
     * another, and deliverData and showMessage clear it.
     */
    private ServerRequest pendingRequest = null;

    public FavouritesScreen(GameScreen display, int itemId) {
        super(display, 3, itemId);
        setWrapAround(true);
        list = MenuList.create(this);
        list.typeAhead = true;
        addItem(list);
        // Only the first instance loads the store; a failed load is reported and the empty,
        // unloaded list is kept.
        if (favourites == null) {
            favourites = new DestinationList();
            try {
                favourites.load();
            } catch (Exception e) {
                Lightpilot.a("Favourites", e);
            }
        }
    }

    public static void show(int mode) {
        Lightpilot.e(2).g(mode);
        Lightpilot.a(2, true);
    }

    public static DestinationList getFavourites() {
        Lightpilot.e(2);
        return favourites;
    }

    public boolean shouldRebuild() {
        // Places the list one pixel below the top inset and fills the height minus both insets and
        // one more pixel; with leftInset 20, rightInset 30 and height 200 the list gets y 21 and
        // height 148.
        int y = leftInset + 1;
        list.setBounds(0, y, getContentWidth(), height - rightInset - y - 1);
        return true;
    }

    public void addDestination(PlaceItem item) {
        try {
            favourites.add(item);
        } catch (IOException e) {
            Lightpilot.a("addDestination", e);
        }
    }

    /**
     * An IOException on one item is reported by addDestination and the loop goes on with the next;
     * one background sync follows that does not reuse a pending request.
     */
    public void addDestinations(Vector itemsVector) {
        for (int i = 0; i < itemsVector.size(); i++) {
            addDestination((PlaceItem) itemsVector.elementAt(i));
        }
        createRequest(true, false);
    }

    public void saveDestinationList(boolean includeTimes) {
        try {
            // includeTimes only decides whether the list is sorted before it is written; the sync
            // below starts even when saving failed.
            if (includeTimes) {
                favourites.sort();
            }
            favourites.save();
        } catch (Exception e) {
            Lightpilot.a("saveDestinationList", e);
        }
        createRequest(true, false);
    }

    public void resetAndRenumberDestinationList() {
        try {
            // Unlike saving, renumbering starts no server request.
            favourites.assignIds();
        } catch (Exception e) {
            Lightpilot.a("resetAndRenumberDestinationList", e);
        }
    }

    public void addToCache(PlaceItem item) {
        try {
            favourites.addRecent(item);
        } catch (IOException e) {
            Lightpilot.a("addToCache", e);
        }
    }

    private int getFolderType() {
        // The top level counts as type 2, so onFrame takes the normal branch and, because the
        // folder name is null, picks the items whose area is null.
        return this.selectedFolder == null ? 2 : this.selectedFolder.type;
    }

    public void onFrame(int type) {
        // The sync starts before the counts are read, with reset set so a request already in
        // flight is reused.
        if (needsReload) {
            createRequest(true, true);
            needsReload = false;
        }
        // The selection is taken before clear() so the same item or folder can be selected again
        // after the rebuild.
        Object prev = list.getSelectedItem();
        PlaceItem prevItem = prev instanceof PlaceItem ? (PlaceItem) prev : null;
        String prevAreaName = prev instanceof FolderItem ? ((FolderItem) prev).name : null;
        list.clear();

        int numItems = favourites.count();
        int numRecents = favourites.recentCount();

        // Type 0 forgets the old selection, so the first entry ends up selected.
        if (type == 0) {
            prevAreaName = null;
            prevItem = null;
        }
        if (selectedFolder == null) {

            // Add search results folder:
            if (numRecents > 0) {
                // The recents folder comes first and only when at least one recent item exists.
                list.addItem(new FolderItem(this, 3, numRecents));
            }

            // Add custom folders:
            for (int i = 0; i < numItems; i++) {
                String area = favourites.getItem(i).area;
                if (area != null) {
                    // Each area gets one folder: the constructor starts the count at 1 and later
                    // items of the same area only raise it, so areas A, B, A give folders A (2)
                    // and B (1).
                    FolderItem folder = (FolderItem) list.findItem(area);
                    if (folder == null) {
                        list.addItem(new FolderItem(this, area));
                        if (area.equals(prevAreaName)) {
                            // Reselects a folder that was selected before the rebuild.
                            list.setSelectedIndex(list.getItemCount() - 1);
                        }
                    } else {
                        folder.count++;
                    }
                }
            }
        }
        // Marks where the item entries start, after the folder entries.
        list.firstSearchIndex = list.getItemCount();

        // Add items:
        int folder_type = getFolderType();
        if (folder_type == 3) {
            // The recents folder lists recentItems with kind 5 instead of filtering the stored
            // items.
            items3 = new CameraSite(5, favourites.recentItems);
            items3.label = selectedFolder.toString();

            // Set search mode index:
            list.firstSearchIndex = list.getItemCount();

            // Restore display index:
            items3.setIndex(viewMode);
        } else {

            // Build a list of items with the same group as the folder:
            Vector subList = new Vector();
            for (int i = 0; i < numItems; i++) {
                PlaceItem item = favourites.getItem(i);
                // equalsNullSafe lets a null folder name match items whose area is null, which is
                // how the top level gets its loose items.
                if (MapUtil.equalsNullSafe(item.area, selectedFolder == null ? null : selectedFolder.name)) {
                    subList.addElement(item);
                }
            }
            // Items in the received folder (type 4) get kind 6, every other folder kind 4.
            items3 = new CameraSite(folder_type == 4 ? 6 : 4, subList);

            if (selectedFolder != null) {
                items3.label = selectedFolder.toString();

                // Set search mode index:
                list.firstSearchIndex = list.getItemCount();
            }
            // Restore display index:
            items3.setIndex(viewMode);
        }
        for (int i = 0; i < items3.size(); i++) {
            list.addItem(items3.get(i));
        }
        // When an opened folder has no entries left, Lightpilot.f is called and the title,
        // selection and bounds below are not updated.
        if (list.getItemCount() == 0 && this.selectedFolder != null) {
            Lightpilot.f();
            return;
        }

        if (prevItem != null) {
            list.selectElement(prevItem);
        }
        title = this.selectedFolder == null ? StringTable.strings[494] : this.selectedFolder.toString();
        setTitle(title);
        MapUtil.fillPlaceholder(panel, title);
        removeItem(list);
        int selIndex = list.getSelectedIndex();

        // Select first item:
        if (selIndex == -1 && list.getItemCount() > 0) {
            list.setSelectedIndex(0);
        }
        shouldRebuild();
        if (type == 1) {
            beginWait(500);
        }
    }

    /**
     * Offers commands by the type of the selected entry: a PlaceItem of type 4, 5 or 6 can be
     * removed, updated or saved, and a folder of type 0 can be renamed or removed. For example an
     * interactive type 4 item gets commands 3, 148, 94 and 12. The edit commands appear only for
     * item id 0; the language menu is added for any non-empty list.
     */
    public Vector collectCommands() {
        
    Vector v = new Vector();
    Object obj = list.getSelectedItem();
    FolderItem folderItem =  obj instanceof FolderItem ? (FolderItem) obj : null;
    // Type 0 folders are the named ones built from an area other than the received folder.
    boolean isFolderReceived = folderItem != null && folderItem.type == 0;
    PlaceItem placeItem = obj instanceof PlaceItem ? (PlaceItem) obj : null;
    boolean canDelete = placeItem != null && placeItem.type == 4;
    boolean canUpdate = placeItem != null && placeItem.type == 5;
    boolean canSave = placeItem != null && placeItem.type == 6;
    boolean interactive = isInteractive();
    if (list.getItemCount() > 0) {
      if (getItemId() == 0) {

        // When not interactive, command 3 is offered for any non-empty item set, whatever is
        // selected.
        if (canDelete || canUpdate || canSave || !interactive && items3 != null && items3.size() > 0) {
          v.addElement(new MenuCommand(StringTable.strings[130], (short)3));
        }
        if ((canUpdate || canSave) && interactive) {
          v.addElement(new MenuCommand(StringTable.strings[146], (short)8));
        }
        if ((canUpdate || canSave || canDelete) && interactive) {
          v.addElement(new MenuCommand(StringTable.strings[226], (short)148));
        }
        if (canDelete && interactive) {
          v.addElement(new MenuCommand(StringTable.strings[210], (short)94, "editInfo_28x28"));
        }

        // Rename and remove actions:
        if (isFolderReceived && interactive) {
          v.addElement(new MenuCommand(StringTable.strings[152], (short)9));
        }
        if ((canUpdate || canSave || canDelete || isFolderReceived) && interactive) {
          v.addElement(new MenuCommand(StringTable.strings[151], (short)12));
        }
      }
      MapUtil.addLanguageMenu(v, items3.currentIndex);
    }

    return v;
  }

  public void paintItems(Graphics g) {
    super.paintItems(g);
    // An empty list shows a centred message 30 pixels below the top inset with a 4-pixel margin
    // and sets mode 0; otherwise mode is 1 only for a selected PlaceItem under item ids other than
    // 1, 2 and 3.
    if (list.getItemCount() == 0) {
      g.setColor(Colors.palette[3]);
      ItemList message = new ItemList(StringTable.strings[495], scrollMetrics, getContentWidth() - 8);
      message.centered = true;
      message.drawItems(g, 4, leftInset + 30);
      mode = 0;
    } else {
      mode = list.getSelectedItem() instanceof PlaceItem && getItemId() != 2 && getItemId() != 1 && getItemId() != 3 ? 1 : 2;
    }
  }

  public boolean handleKey(int keyCode, boolean keyDown) {
    // Both special keys act on release and return false; the first one runs the removal path of
    // event 12, the second runs action 142 on an item that has extraInfo.
    if (keyCode == 268435206 && !keyDown) {
      handleEvent((short)12, null);
      return false;
    }
    if (keyCode == 268435207 && !keyDown) {
      Object obj = list.getSelectedItem();
      if (obj instanceof PlaceItem) {
        PlaceItem item = (PlaceItem) obj;
        if (item.extraInfo != null) {
          item.runAction((short)142, null);
        }
      }
      return false;
    }
    return super.handleKey(keyCode, keyDown);
  }

  public void handleEvent(short event, Object param) {
        switch (event) {
            case 0:
                Lightpilot.f();
                // A sync is forced on the next onFrame only when mode2 is 2.
                if (mode2 == 2) {
                    needsReload = true;
                }
                return;
            case 1:
            case 22:
                PlaceItem item =
                        (list.getSelectedItem() instanceof PlaceItem) ? (PlaceItem) list.getSelectedItem() : null;
                FolderItem folder = list.getSelectedItem() instanceof FolderItem ? (FolderItem) list.getSelectedItem() : null;
                CameraSite route = list.getSelectedItem() instanceof CameraSite ? (CameraSite) list.getSelectedItem() : null;
                if (item != null) {
                    // The first open marks the item and saves, and that save also starts a
                    // background sync.
                    if (!item.opened) {
                        item.opened = true;
                        saveDestinationList(false);
                    }
                    item.open(mode2, getItemId(), false, null);
                    return;
                }
                if (folder != null) {
                    ((FavouritesScreen) Lightpilot.e(40)).selectedFolder = folder;
                    Lightpilot.a(40, true);
                    return;
                }
                if (route != null) {
                    ((MapScreen) Lightpilot.e(3)).setRoute(route);
                }
                return;
            case 3:
                ((MapScreen) Lightpilot.e(3)).setRoute(items3);
                return;
            case 8:
            case 94:
            case 148:
                item =
                        (list.getSelectedItem() instanceof PlaceItem) ? (PlaceItem) list.getSelectedItem() : null;
                if (item != null) {
                    item.runAction(event, null);
                }
                return;
            case 9:
                item = (list.getSelectedItem() instanceof PlaceItem) ? (PlaceItem) list.getSelectedItem() : null;
                folder = list.getSelectedItem() instanceof FolderItem ? (FolderItem) list.getSelectedItem() : null;
                String prevName = null;
                if (item != null) {
                    prevName = item.getName();
                } else if (folder != null) {
                    prevName = folder.name;
                }
                if (prevName != null) {
                    // The entered text comes back through onAction with action 9, which renames
                    // either the item or the folder.
                    Lightpilot.a(this, (short) 9, StringTable.strings[152], 0, 80, StringTable.strings[143], StringTable.strings[339], prevName);
                }
                return;
            case 12:
                item = (list.getSelectedItem() instanceof PlaceItem) ? (PlaceItem) list.getSelectedItem() : null;
                folder = list.getSelectedItem() instanceof FolderItem ? (FolderItem) list.getSelectedItem() : null;
                if (item != null) {
                    item.runAction((short)12, null);
                } else if (folder != null && folder.type == 0) {
                    String title = null;
                    String text = null;
                    switch (folder.type) {
                        case 0:
                            title = StringTable.strings[578];
                            text = MapUtil.formatLocalized(579, folder.toString());
                            break;
                    }
                    if (title != null) {
                        Lightpilot.a(new DialogScreen(title, text, StringTable.strings[141], StringTable.strings[142], this, (short)38, (short)-1, (short)-1, null));
                    }
                }
                return;
            case 13:
                item = (list.getSelectedItem() instanceof PlaceItem) ? (PlaceItem) list.getSelectedItem() : null;
                if (item != null) {
                    item.runAction(event, null);
                }
                return;
            case 34:
                viewMode = 1;
                onFrame(2);
                refreshDisplay(false);
                return;
            case 35:
                viewMode = 0;
                onFrame(2);
                refreshDisplay(false);
                return;
            // Recents are cleared, named folders are deleted by name; the confirmation message is
            // set only when no exception was thrown.
            case 38:
                String message = null;
                folder = list.getSelectedItem() instanceof FolderItem ? (FolderItem) list.getSelectedItem() : null;
                try {
                    if (folder != null) {
                        if (folder.type == 3) {
                            favourites.clearRecent();
                        } else {
                            favourites.deleteByName(folder.name);
                        }
                        message = StringTable.strings[376];
                    }
                } catch (Exception e) {
                    Lightpilot.a("Remove", e);
                }
                // The sync flag is set even when the removal failed, so the list is rebuilt from
                // whatever the store now holds.
                needsReload = true;
                onFrame(2);
                refreshDisplay(false);
                if (message != null) {
                    Lightpilot.a(StringTable.strings[3], message, (CallHandler) null).registerTimer(5000L);
                }

                return;
            case 159:
                needsReload = true;
                onFrame(2);
                refreshDisplay(false);
                return;
            default:
                break;
        }
        super.handleEvent(event, param);
    }

    public ServerRequest createRequest(boolean background, boolean reset) {
        // With reset set, a request already in flight is returned; otherwise a new one replaces
        // pendingRequest.
        if (reset && pendingRequest != null) {
            return pendingRequest;
        }
        // The first argument is true when the local list has no unsaved changes.
        pendingRequest = ServerRequest.createDestSyncRequest(!favourites.isModified(), favourites.fileName,
                background, favourites.getVisible(), this);
        // Only a foreground request is also passed to Lightpilot.a with string 250.
        if (!background) {
            Lightpilot.a(StringTable.strings[250], pendingRequest);
        }
        return pendingRequest;
    }

    public void onResult(ServerRequest request, int progress, Object object) {
    }

    public void deliverData(boolean quiet, boolean overwrite, String folderName, int querySize, int resultSize, int firstResult,
                            PlaceItem[] deserialized, Vector items) {
        // Kept because addDestinations below starts a new request that replaces pendingRequest.
        ServerRequest delivered = pendingRequest;
        try {
            // The store is updated first; new items are then added and paged through, or
            // Lightpilot.j is called when nothing came back and quiet is false.
            favourites.update(overwrite, folderName, querySize, resultSize, firstResult, deserialized);
            if (items.size() > 0) {
                addDestinations(items);
                ItemPagerScreen.showItems(items, false, 0, getItemId());
            } else if (!quiet) {
                Lightpilot.j();
            }
        } catch (IOException e) {
            Lightpilot.a("deliverData", e);
        }
        // The list is rebuilt only when this screen's mode2 is the current one; otherwise event
        // 134 is sent instead.
        if (Lightpilot.c() == mode2) {
            onFrame(2);
        } else {
            Lightpilot.D.handleEvent((short)134, null);
        }
        // Cleared even when update threw, so the next createRequest makes a new request; a request
        // opened meanwhile (by addDestinations) is kept.
        if (pendingRequest == delivered) {
            pendingRequest = null;
        }
    }

    public void showMessage(ServerRequest request, int type, int message, Object info) {
        // The message is skipped when the pending request's Boolean attachment is true, unless it
        // is message 60; event 135 is sent and the request cleared in every case.
        if (pendingRequest == null || !((Boolean)pendingRequest.attachment).booleanValue() || message == 60) {
            super.showMessage(request, type, message, info);
        }
        Lightpilot.D.handleEvent((short)135, null);
        pendingRequest = null;
    }

    public void onAction(short action, String value) {
        try {
            // Only action 9, the rename answer, is handled, and only while the list has entries.
            value = value.trim();
            PlaceItem item;
            if (action == 9 && list.getItemCount() > 0) {
                Object obj = list.getSelectedItem();
                item = obj instanceof PlaceItem ? (PlaceItem) obj : null;
                if (item != null) {
                    // A saved item whose name really changed gets its time updated before the
                    // rename.
                    if (item.isSaved() && !value.equals(item.getName())) {
                        item.updateTime();
                    }
                    item.setName(value);
                    if (item.isSaved()) {
                        favourites.sort();
                        favourites.save();
                        onFrame(2);
                    } else {
                        // An unsaved item becomes type 4 and is added to the favourites under its
                        // new name.
                        item.type = 4;
                        addDestination(item);
                        onFrame(2);
                    }
                    Lightpilot.a(StringTable.strings[3], StringTable.strings[374], (CallHandler) null).registerTimer(5000L);
                } else {
                    // Any selected entry that is not a PlaceItem is treated as a folder; the
                    // rename runs only when the name changed.
                    FolderItem folder = (FolderItem) obj;
                    String oldValue = folder.name;
                    if (!oldValue.equals(value)) {
                        favourites.renameItem(oldValue, value);
                        onFrame(2);
                        refreshDisplay(false);
                    }
                }
            }
        } catch (IOException e) {
            Lightpilot.a("setText", e);
        }
    }

    public void reloadFavourites() {
        // Replaces the shared store for every instance; the next onFrame then syncs it.
        favourites = new DestinationList();
        try {
            favourites.load();
        } catch (Exception e) {
            Lightpilot.a("Favourites", e);
        }
        needsReload = true;
    }

    public static boolean refreshIfIdle() {
        // Starts a foreground sync, reusing any pending request, only when Category.highlighted is
        // null, and reports whether it did.
        if (Category.highlighted == null) {
            ((FavouritesScreen) Lightpilot.e(2)).createRequest(false, true);
            return true;
        } else {
            return false;
        }
    }

}
