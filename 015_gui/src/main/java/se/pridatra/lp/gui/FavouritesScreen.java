/*
 * Shows the favourites held in one shared FavouriteStore as a list with two levels: the root has a
 * row per folder name, a history row when the store has history, and the favourites without a
 * folder, while an open folder lists only its members under a heading row. refreshList() rebuilds
 * all rows from the store and sets the menu commands. handleCommand() turns menu choices, keys and
 * dialog answers into opening, deleting, sorting and showing favourites. Renames come back through
 * onTextInput(), and sync replies come back through deliverData() and onResult().
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ItemList;
import se.pridatra.lp.widget.ListListener;

public class FavouritesScreen
    extends BaseScreen
    implements ListListener
{
	/**
	 * Shared by every instance; the first constructor call creates and loads it, and
	 * reloadFavourites() replaces it.
	 */
	public static FavouriteStore store = null;

	private ItemList       list = null;
    /**
     * List model last built by refreshList(); inside a folder it is also added to the list as the
     * heading row.
     */
    private PoiList        currentModel = null;
    /**
     * 0 or 1, set by commands 35 and 34 and passed to PoiList.sort().
     */
    private int            sortMode = 0;
    /**
     * Cleared at the end of the first refreshList(); while it is set, a store that did not load
     * starts a sync.
     */
    private boolean        firstLoad = true;
    /**
     * Folder row to select again when the root is rebuilt; it is set on leaving a folder or when a
     * folder row was selected before a refresh.
     */
    private FolderItem     lastFolder = null;
    /**
     * Open folder, or null at the root.
     */
    private FolderItem     currentFolder = null;
    /**
     * Both this and favouriteCommand use command id 1; handleCommand(39) puts one of them in slot
     * 0, "Karte zeigen" when the heading row is selected.
     */
    private MenuItem       selectCommand = null;
    private MenuItem       favouriteCommand =  null;
    /**
     * Sync request still awaiting its reply; onResult() and deliverData() clear it.
     */
    private RemoteRequest  pendingRequest = null;
    
    public FavouritesScreen(Display parent)
    {
        super(parent, 3, 2);

        // Slots 0 to 2 stay empty until refreshList() finds rows, slots 3 to 5 are not filled
        // here, and slot 6 holds the sync command (id 11).
        this.commands = new MenuItem[7];
        this.commands[0] = null;
        this.commands[1] = null;
        this.commands[2] = null;
        this.commands[6] = MenuItem.create("Synchronisieren", (short) 11, 3);
        this.selectCommand = MenuItem.create("Wählen", (short) 1, 1);
        this.favouriteCommand = MenuItem.create("Karte zeigen", (short) 1, 1);

        this.list = new ItemList(this, true);
        this.list.wrapAround = true;
        addItem(this.list);
        selectIndex(0);

        // Only the first screen loads the store; a failed load is just logged and the store object
        // is kept as it is.
        if (store == null)
        {
            store = new FavouriteStore();
            
            try
            {
                store.load();
            }
            catch (Exception e)
            {
                Lightpilot.logError("Favourites", e);
            }
        }
    }

    public void layoutItems()
    {
        // The list starts at y 27 and takes the rest of the height less one pixel.
        this.list.setBounds(0, 27, width, height - 28);
    }

    public void addDestination(Favourite origin)
    {
        // Append failures are only logged, so callers get no sign of them.
        try
        {
            store.append(origin);
        }
        catch (IOException e)
        {
 		    Lightpilot.logError("addDestination", e);
        }
    }
    
    /**
     * Every element must be a Favourite, or the cast fails.
     */
    public void addAllDestinations(Vector list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            addDestination((Favourite) list.elementAt(i));
        }
    }

    public void saveList()
    {
    	try
        {
            this.store.save();
        }
        catch (Exception e)
        {
            Lightpilot.logError("saveDestinationList", e);
        }
    }    

    public void resetAndRenumberList()
    {
        try
        {
            this.store.renumber();
        }
        catch (Exception e)
        {
 		    Lightpilot.logError("resetAndRenumberDestinationList", e);
        }
    }
    
    public void addToCache(Favourite item)
    {
        try
        {
            this.store.cache(item);
        }
        catch (IOException e)
        {
 		    Lightpilot.logError("addToCache", e);
        }
    }
    
    // Without an open folder the main folder (2) is shown
    private int currentFolderType()
    {
        return currentFolder == null ? 2 : currentFolder.kind;
    }

    /**
     * Rebuilds every row from the store while keeping the chosen favourite selected, then updates
     * the commands and on the first call may start a sync. It is called after changes to the
     * store, the open folder or the sort order.
     */
    public void refreshList()
    {
        Favourite selected = null;
        Object selObject = list.getSelected();
        
        if (selObject instanceof Favourite)
        {
            selected = (Favourite) selObject;
        }
        
        // A selected folder row is remembered only if no folder is pending yet, so the root
        // rebuild can select it again.
        if (selObject instanceof FolderItem && lastFolder == null)
        {
            lastFolder = (FolderItem) selObject;
        }

        list.clear();
        int total = this.store.count();
        int historyCount = this.store.historyCount();
        
        if (currentFolder == null)
        {
	        // Adds one row per distinct folder name in order of first appearance; findItem() can
	        // match by name because FolderItem.equals() accepts a String. Example: folders A,
	        // none, A, B give a row A with count 2 and a row B with count 1.
	        for (int i = 0; i < total; i++)
	        {
	            Favourite item = this.store.get(i);

	            if (item.folder != null)
	            {
	                FolderItem folder = (FolderItem) list.findItem(item.folder);
	                
	                if (folder == null)
	                {
	                    list.addItem(new FolderItem(this, item.folder));
	                    
	                    // lastFolder.equals() gets a String here, so it compares folder names, not
	                    // row objects.
	                    if (lastFolder != null && lastFolder.equals(item.folder))
	                    {
	                        list.selectIndex(list.size() - 1);
	                    }
	                }
	                else
	                {
	                    folder.count++;
	                }
	            }
	        }
        
            if (historyCount > 0)
            {
                // The history row (kind 3) carries the history count rather than a count of
                // favourites.
                list.addItem(new FolderItem(this, 3, historyCount));
            }
        }
        
        // Counts only the folder rows added so far.
        list.visibleCount = list.size();
        PoiList current;
        int type = this.currentFolderType();
        
        // The history folder shows store.favourites as one list of type 5 under a heading,
        // unfiltered and unsorted.
        if (type == 3)
        {
            current = currentModel = new PoiList(5, this.store.favourites);
            currentModel.heading = this.currentFolder.toString(); 
            list.addItem(currentModel);
            list.invalidate();
        }
        else
        {
            Vector filtered = new Vector();

            for (int i = 0; i < total; i++)
	        {
	            Favourite item = this.store.get(i);
	            
	            // At the root the wanted name is null, so only favourites without a folder pass;
	            // inside a folder only those with its exact name pass.
	            if (StringUtil.equalsSafe((Object) item.folder, (this.currentFolder == null ? null : (Object) this.currentFolder.name)))
	            {
	                filtered.addElement(item);
	            }
	        }

            // The received folder (kind 4) gets list type 6, and every other folder gets type 4.
            current = currentModel = new PoiList(type == 4 ? 6 : 4, filtered);

            // At the root no heading row is added, so the favourites follow the folder rows
            // directly.
            if (this.currentFolder != null)
            {
                currentModel.heading = this.currentFolder.toString(); 
                list.addItem(currentModel);
                list.invalidate();
            }

            current.sort(this.sortMode);
        }
        
	    for (int i = 0; i < current.size(); i++)
	    {
	        list.addItem(current.get(i));
	    }

	    // Reselects the favourite that was chosen before the rebuild, so renaming or sorting keeps
	    // the cursor on it.
	    if (selected != null)
	    {
	        list.select(selected);
	    }
        
        this.title = (this.currentFolder == null ? "Favoriten" : this.currentFolder.toString());
        StringUtil.setTitle(display, this.title);
        
        // If the old selection is gone, the first row is selected instead.
        if (list.getSelectedIndex() == -1 && list.size() > 0)
        {
            list.selectIndex(0);
        }
        
        // An empty list leaves only the sync command in slot 6.
        if (list.size() == 0)
        {
            this.commands[0] = null;
			this.commands[1] = null;
			this.commands[2] = null;
            this.commands[3] = null;
            this.commands[4] = null;
            this.commands[5] = null;
        }
        else
        {
            this.commands[0] = this.selectCommand;
			// New rename and delete items are created on each refresh, so enabled flags set on the
			// older items don't carry over.
			this.commands[1] = MenuItem.create("Umben.", (short) 9, 3);
			this.commands[2] = MenuItem.create("Löschen", (short) 12, 3);
        }
        
        // Command 39 then sets the enabled flags and the first command for the current selection.
        handleCommand((short) 39);

        // Only the first refresh after construction or reloadFavourites() syncs on its own, and
        // only when the store did not load.
        if (this.firstLoad && store.isLoaded() == false)
        {
            requestData(false);
        }

        this.firstLoad = false;
    }

    public void paintScreen(Graphics gfx)
    {
        super.paintScreen(gfx);
        
        // For an empty list a centred hint is drawn 3 pixels in and 56 down, wrapped to the screen
        // width less 6.
        if (list.size() == 0)
        {
            gfx.setColor(Colors.palette[3]);
            TextLayout layout = new TextLayout("Ihre Favoritenliste ist leer",
                Fonts.body, width - 6);
            layout.centered = true;
            layout.draw(gfx, 3, 56);
        }
    }

    public boolean handleKey(int keyCode, boolean longpress)
    {
        // A short press of this key opens the delete confirmation and returns false without
        // passing the key on to the base screen.
        if (keyCode == 268435206 && !longpress)
        {
            handleCommand((short) 12);
            return false;
        }
        
        return super.handleKey(keyCode, longpress);
    }

    /**
     * The selected row is a Favourite, a FolderItem or the PoiList heading of an open folder; of
     * the three locals only the matching one is set and the other two stay null.
     */
    public void handleCommand(short cmdId)
    {
        Favourite item = null;
        Object selected = list.getSelected();
        
        if (selected instanceof Favourite)
        {
            item = (Favourite) selected;
        }
        
        FolderItem folder = null;

        if (selected instanceof FolderItem)
        {
            folder = (FolderItem) selected;
        }
        
        PoiList current = null;
        
        if (selected instanceof PoiList)
        {
            current = (PoiList) selected;
        }

        switch (cmdId)
        {
            case 0:
            {
                // Leaving a folder keeps it in lastFolder, so the root rebuild selects its row
                // again.
                if (currentFolder != null)
                {
                    lastFolder = currentFolder;
                    currentFolder = null;
                    refreshList();
                    refreshView(false);
                }
                else
                {
                    lastFolder = null;
                    Lightpilot.goBack();
                }
                break;
            }
            case 1:
            case 22:
            {
                if (item != null)
                {
                    lastFolder = null;
                    
                    // The favourite is marked dirty and saved only the first time it is chosen;
                    // later choices skip the save.
                    if (item.dirty == false)
                    {
                        item.dirty = true;
                        saveList();
                    }
                    
                    RouteItemScreen.showPoint(item, false);
                }
                else if (folder != null)
                {
                    currentFolder = folder;
                    refreshList();
                    refreshView(false);
                }
                else if (current != null)
                {
                    // Choosing the heading row shows the whole folder list on screen 3.
                    MapScreen map = (MapScreen) Lightpilot.getScreen(3);
                    map.showList(current);
                }
                break;
            }
            case 9:
            {
                String title = null;
                
                if (item != null)
                {
                    title = item.getName();
                }
                else if (folder != null)
                {
                    title = folder.name;
                }
                
                // The entered name comes back through onTextInput() with mode 9.
                if (title != null)
                {
                    Lightpilot.showTextInput(this, (short) 9, "Umben.", 0, 80, "Ok", "Geben Sie bitte einen Namen ein.",
                        title);
                }
                break;
            }
            case 11:
            {
                requestData(false);
            	break;
            }
            case 12:
            {
                String title = null;
                String message = null;
                
                if (item != null)
                {
                    title = "Ziel löschen";
                    message = StringUtil.format("Möchten Sie das Ziel %1 löschen?", item.getName());
                }
                else if (folder != null && folder.kind == 0)
                {
                    title = "Ordner löschen";
                    message = StringUtil.format("Soll der Ordner %1 gelöscht werden?\n\nDer Inhalt des Ordners wird gelöscht.",
                        folder.toString());
                }

                if (title != null)
                {
                    // Confirming sends command 38 back to this screen; handleCommand has no case
                    // for -1.
                    ConfirmDialog dlg = new ConfirmDialog(title, message, "Ja", "Nein", this,
                        (short) 38, (short) -1, (short) -1, null);
                    Lightpilot.showDialog(dlg);
                }
                break;
            }
            case 38:
            {
                try
                {
                    // The favourite is removed from the map first; inside the history folder it is
                    // then removed from the history, elsewhere from the favourites.
                    if (item != null)
                    {
                        ((MapScreen) Lightpilot.getScreen(3)).removeFromMap(item);
                        
                        if (currentFolder != null && currentFolder.kind == 3)
                        {
                            store.removeFromHistory(item);
                        }
                        else
                        {
                            store.remove(item);
                        }
                        
                        Lightpilot.showMessage("Information", "Das Fahrtziel wurde gelöscht.", null).setTimeout(5000);
                    }
                    else if (folder != null)
                    {
                        // The history row clears the whole history, and a user folder is removed
                        // by its name.
                        if (folder.kind == 3)
                        {
                            store.clearHistory();
                        }
                        else
                        {
                            store.removeFolder(folder.name);
                        }

                        Lightpilot.showMessage("Information", "Der Ordner wurde gelöscht.", null).setTimeout(5000);
                    }
                }
                catch (Exception ioe)
                {
                    Lightpilot.logError("Remove", ioe);
                }
                // The list is refreshed even after a failed removal, so it shows whatever the
                // store now holds.
                refreshList();
                refreshView(false);
                break;
            }
            case 34:
            {
                // Command 34 picks sort mode 1 and command 35 mode 0, and both rebuild and
                // repaint.
                sortMode = 1;
                refreshList();
                display.refresh();
                refreshView(false);
                break;
            }
            case 35:
            {
                sortMode = 0;
                refreshList();
                display.refresh();
                refreshView(false);
                break;
            }
            case 39:
            {
                // Update the menu commands for the current selection
                if (this.commands[2] != null)
                {
                    // The heading row offers the map command, and any other row the select
                    // command.
                    MenuItem firstCommand = current != null ? favouriteCommand : selectCommand;
                    boolean canEdit = folder != null && folder.kind == 0;
                    boolean canRename = item != null || canEdit;
                    boolean canRemove = false;
                    MenuItem selectCommand = this.commands[0];
                    MenuItem removeCommand = this.commands[2];
                    MenuItem renameCommand = this.commands[1];

                    // Repaints only when a flag or the first command actually changes, since
                    // refreshList() calls this command on every rebuild.
                    if (canRemove != removeCommand.enabled || 
                        canEdit != renameCommand.enabled ||  
                        firstCommand != selectCommand)
                    {
                        if (removeCommand != null)
                        {
                            removeCommand.enabled = canRemove;
                            renameCommand.enabled = canEdit;
                        }
                        
                        if (selectCommand != null)
                        {
                            this.commands[0] = firstCommand;
                        }
                        
                        display.refresh();
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts a sync from the store's last sync time and passes whether the store is still
     * unloaded; without toPosition a progress dialog follows it. pendingRequest lets onResult()
     * tell this reply apart from others.
     */
    public RemoteRequest requestData(boolean toPosition)
    {
        pendingRequest = RemoteRequest.createSyncRequest(store.isLoaded() == false, toPosition, store.lastSyncTime(), this);

        if (toPosition == false)
        {
            Lightpilot.showProgress("Daten laden", pendingRequest);
        }
        
        return pendingRequest;
    }

    public void onMessage(int code, Object data)
    {
    }

    /**
     * Merges the synced points into the store and shows the merge message, unless some favourites
     * came back as errors; those are appended locally and shown instead. The list is rebuilt only
     * for a sync without toPosition.
     */
    public void deliverData(boolean toPosition, int clientCount, int serverCount, int syncCount, Favourite[] points, Vector errors)
    {
        try
        {
            String message = store.merge(clientCount, serverCount, syncCount, points);
            
            // errors must hold only Favourite objects, because addAllDestinations() casts each
            // one.
            if (errors.size() > 0)
            {
                addAllDestinations(errors);
                RouteItemScreen.showPoints(errors, false);
            }
            else if (toPosition == false)
            {
                Lightpilot.showMessage("Information", message, null);
            }
        }
        catch (IOException e)
        {
 		    Lightpilot.logError("deliverData", e);
        }

        if (toPosition == false)
        {
            refreshList();
        }
        
        pendingRequest = null;
    }

    public void onResult(int request, int result, Object data)
    {
        // Base handling runs only when no sync is pending, the pending sync failed, or result is
        // 60; success must be a Boolean, or the cast fails.
        if (pendingRequest == null || ((Boolean) pendingRequest.success).booleanValue() == false ||
            result == 60)
        {
            super.onResult(request, result, data);
        }
        
        // Every result is also passed on to the more menu and to local search, and then the
        // pending sync is dropped.
        MoreMenu.sendEvent(result, data);
        LocalSearchScreen.forwardToSearch(result, data);
        pendingRequest = null;
    }

    public void onTextInput(short mode, String text)
    {
        try
        {
            // text must not be null; after trimming, a name made only of spaces becomes empty.
            text = text.trim();
            
            if (mode == 9 && list.size() > 0)
            {
                Object selected = list.getSelected();
                
                if (selected instanceof Favourite)
                {
                    Favourite item = (Favourite) selected;

                    // A remote favourite whose name changes is unbound before it is renamed.
                    if (item.isRemote() && !text.equals(item.getName()))
                    {
                        item.unbind();
                    }
                    
                    item.setName(text);

                    // Remote favourites are saved in place, while local ones are marked state 4
                    // and appended to the store again.
                    if (item.isRemote())
                    {
                        store.flush();
                        store.save();
                        refreshList();
                    }
                    else
                    {
                        item.state = 4;
                        addDestination(item);
                        refreshList();
                    }
                    
                    Lightpilot.showMessage("Information", "Das Fahrtziel wurde umbenannt.", null).setTimeout(5000);
                }
                else
                {
                    // Any row that is not a Favourite is treated as a folder row and is renamed
                    // only when the name differs.
                    String oldName = ((FolderItem) selected).name;
                    
                    if (!oldName.equals(text))
                    {
                        store.renameFolder(oldName, text);
                        refreshList();
                        refreshView(false);
                    }
                }
            }
        }
        catch (IOException e)
        {
 		    Lightpilot.logError("setText", e);
        }
    }
    
    /**
     * Replaces the shared store with a freshly loaded one and sets firstLoad, so the next
     * refreshList() syncs if the load left the store unloaded.
     */
    public void reloadFavourites()
    {
    	store = new FavouriteStore();
    	
        try
        {
            store.load();
        }
        catch (Exception e)
        {
            Lightpilot.logError("Favourites", e);
        }
    	
    	firstLoad = true;
        
    }
}
