/*
 * Lists the entries of a supplied HybridItem array whose isFailed() is true beneath a fixed header
 * row, and shows their summed size against a total in the title. setItems must run before
 * refreshItems, which rebuilds the list, selection, title and menu commands from the current
 * array. onCode handles menu commands by marking an entry loaded, forwarding the listed entries to
 * view 50, or leaving through the history stack. After a refresh, index 0 of the list is the
 * header, so counts and loops skip it.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.widget.ListBox;

/**
 * Presents a list of map downloads.
 */
public final class DownloadListScreen extends Page {
    
    private HybridItem[] items;
    private ListBox list = new ListBox(this, false);
    /**
     * Result of MapDownloadScreen.countAvailable over items, recomputed whenever an entry is
     * marked loaded.
     */
    private int selectedCount;
    private long totalBytes;
    private long downloadedBytes;
    
    public DownloadListScreen(MainCanvas display) {
        super(display, 1, 49);
        addItem(list);
        title = TextTable.texts[671];
        
        menuItems = new ActionCommand[2];
        
    }
    
    public boolean isBusy() {
        return true;
    }
    
    public boolean isFocused() {
        return true;
    }
    
    
    public boolean tryBack() {
        return false;
    }
    
    public void setItems(HybridItem[] items, HybridItem selected, long totalBytes) {
        this.items = items;
        this.totalBytes = totalBytes;
        
        this.selectedCount = MapDownloadScreen.countAvailable(items, true);
        
        refreshItems(selected);
    }
    
    @Override
    public void layout() {
        // Leaves a 26-pixel band plus one pixel at the top and one pixel below the list.
        list.setBounds(0, 26 + 1, width, height - 26 - 2);
    }
    
    public void onCode(short cmd) {
        switch (cmd) {
        case 0:
            Lightpilot.popHistory();
            break;
            
        // Leaves only for a pending selection, and only when countAvailable found something;
        // otherwise a message is shown.
        case 1:
            final HybridItem selected = (HybridItem) list.getSelectedItem();
            if (selected != null && selected.isPending()) {
                
                if (selectedCount > 0) {
                    Lightpilot.popHistory();
                } else {
                    Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[679], null);
                }
            }
            break;
            
        // Marks a listed entry loaded and rebuilds the list; the count is read before the rebuild,
        // so when the list held just the header and this entry, the screen also closes.
        case 12:
            final HybridItem item = (HybridItem) list.getSelectedItem();
            if (item != null && item.isFailed()) {
                item.markLoaded();
                selectedCount = MapDownloadScreen.countAvailable(items, true);
                if (list.getCount() <= 2) {
                    refreshItems(null);
                    Lightpilot.popHistory();
                } else {
                    refreshItems(null);
                }
            }
            break;
            
        case 15:
            // Copies every row after the header into a new Vector for view 50 before navigating
            // there.
            final MapDownloadScreen2 mds = (MapDownloadScreen2) Lightpilot.getView(50);
            Vector items = new Vector();
            for (int i = 1; i < list.getCount(); i++) {
                items.addElement(list.getItem(i));
            }
            mds.loadItems(items);
            Lightpilot.navigateTo(50, true);
            break;
            
        default:
            break;
        }
    }
    
    public void clear() {
        items = null;
        list.clearItems();
    }
    
    public void refreshItems(Object selected) {
        // Holding the list's lock keeps the clear-and-refill from interleaving with other code
        // that synchronizes on the same list.
        synchronized (list) {
            list.clearItems();
            list.addItem(new HybridItem(TextTable.texts[678], "hybridMapDownloads_26x26"));
    
            final int n = items.length;
    
            downloadedBytes = 0;
            // downloadedBytes ends as the sum of getLength() over the listed entries only.
            for (int i = 0; i < n; i++) {
                final HybridItem hmi = items[i];
    
                if (hmi.isFailed()) {
                    list.addItem(hmi);
                    downloadedBytes += hmi.getLength();
                }
            }
            if (selected != null) {
                list.selectItem(selected);
            } else {
                // Without a requested selection, the first entry under the header is selected.
                list.setSelectedIndex(1);
            }
        }

        // Sizes are shown in whole millions by integer division: a total of 25,600,000 with
        // 3,400,000 listed shows 3 and 22.
        if (totalBytes != -1 && totalBytes > 0) {
            title = TextTable.texts[677] + " " + TextTable.texts[681] +
                                        ":" + (downloadedBytes / 1000000) + " " + TextTable.texts[111] + " " + TextTable.texts[682] + ":" + ((totalBytes - downloadedBytes) / 1000000) + " " + TextTable.texts[111];
        }
        // The menu's commands become the screen's commands.
        Vector menu = collectMenuItems();
        // Slots are filled in order with position i + 1, and slots beyond the menu's size are set
        // to null.
        for (int i = 0; i < menuItems.length; i++)
            menuItems[i] = i < menu.size() ? ActionCommand.create(((MenuCommand) menu.elementAt(i)).getLabel(), ((MenuCommand) menu.elementAt(i)).commandId, i + 1) : null;
    }

    public boolean hasItems() {
        Lightpilot.log("Size of list: " + list.getCount());
        // More than one row means at least one entry besides the header.
        return list.getCount() > 1;
    }
    
    public Vector collectMenuItems() {
        Vector ret = new Vector();
        final HybridItem selected = (HybridItem) list.getSelectedItem();
        
        ret.addElement(new MenuCommand(TextTable.texts[680], (short) 15));
        
        // The command 12 entry appears only for a failed selection, matching the check in onCode.
        if (selected != null && selected.isFailed()) {
            ret.addElement(new MenuCommand(TextTable.texts[168], (short) 12));
        }
        
        return ret;
    }
    
}
