package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.widget.ScrollableList;

/**
 * Presents a list of map downloads.
 */
public final class DownloadListScreen extends BaseScreen {
    
    private HybridItem[] items;
    private ScrollableList list = ScrollableList.create(this);
    private int selectedCount;
    private long totalBytes;
    private long downloadedBytes;
    
    public DownloadListScreen(GameView display) {
        super(display, 1, 49);
        addWidget(list);
        setTitleAndSubtitle(texts[671], "");
        
        setMessage(texts[157], (short) 0, texts[163], (short) 66);
        
    }
    
    @Override
    public boolean isBusy() {
        return true;
    }
    
    @Override
    public boolean isFocused() {
        return true;
    }
    
    
    /**
     * The parent's back handling still runs, but false is always reported.
     */
    @Override
    public boolean tryBack() {
        super.tryBack();
        return false;
    }
    
    public void setItems(HybridItem[] items, HybridItem selected, long totalBytes) {
        this.items = items;
        this.totalBytes = totalBytes;
        
        this.selectedCount = MapDownloadScreen.countAvailable(items, true);
        
        refreshItems(selected);
    }
    
    @Override
    public boolean layoutContent() {
        list.setBounds(0, padding + 1, getContentEnd(), viewHeight - padding - bottomMargin - 2);
        return true;
    }
    
    public void handleCommand(short cmd, Object payload) {
        switch (cmd) {
        case 0:
            Lightpilot.popHistory();
            break;
            
        case 1:
            final HybridItem selected = (HybridItem) list.getSelectedItem();
            if (selected != null && selected.isPending()) {
                
                // A pending selection leads back only if at least one item is available; otherwise
                // a message is shown.
                if (selectedCount > 0) {
                    Lightpilot.popHistory();
                } else {
                    Lightpilot.showMessage(texts[5], texts[679], null);
                }
            }
            break;
            
        case 12:
            final HybridItem item = (HybridItem) list.getSelectedItem();
            if (item != null && item.isFailed()) {
                item.markLoaded();
                selectedCount = MapDownloadScreen.countAvailable(items, true);
                // Two rows or fewer means the header plus this row, so the screen goes back after
                // refreshing.
                if (list.getItemCount() <= 2) {
                    refreshItems(null);
                    Lightpilot.popHistory();
                } else {
                    refreshItems(null);
                }
            }
            break;
            
        case 15:
            final MapDownloadScreen2 mds = (MapDownloadScreen2) Lightpilot.getScreen(50);
            Vector items = new Vector();
            // Starts at 1 to skip the header row.
            for (int i = 1; i < list.getItemCount(); i++) {
                items.addElement(list.getItem(i));
            }
            mds.loadItems(items);
            Lightpilot.navigateTo(50, true);
            break;
            
        default:
            super.handleCommand(cmd, payload);
            break;
        }
    }
    
    public void clear() {
        items = null;
        list.clear();
    }
    
    public void refreshItems(Object selected) {
        // Clearing and refilling happen under the list's lock, so code that also locks the list
        // never sees it half built.
        synchronized (list) {
            list.clear();
            list.addItem(new HybridItem(texts[678], "hybridMapDownloads_26x26"));
    
            // items must already be set through setItems.
            final int n = items.length;
    
            downloadedBytes = 0;
            for (int i = 0; i < n; i++) {
                final HybridItem hmi = (HybridItem) items[i];
    
                // Only failed items are listed, and downloadedBytes sums only their lengths.
                if (hmi.isFailed()) {
                    list.addItem(hmi);
                    downloadedBytes += hmi.getLength();
                }
            }
            if (selected != null) {
                list.selectItem(selected);
            } else {
                // Index 1 is the first row after the header.
                list.setSelectedIndex(1);
            }
        }

        if (totalBytes != -1 && totalBytes > 0) {
            // Sizes are shown in whole millions of bytes: a total of 5,500,000 with 2,000,000
            // counted shows 2 and 3.
            setTitleAndSubtitle(texts[677], texts[681] +
                                        ":" + (downloadedBytes / 1000000) + " " + texts[111] + " " + texts[682] + ":" + ((totalBytes - downloadedBytes) / 1000000) + " " + texts[111]);
        }
    }

    public boolean hasItems() {
        Lightpilot.log("Size of list: " + list.getItemCount());
        // Greater than 1 because the header row is always present.
        return list.getItemCount() > 1;
    }
    
    public Vector collectMenuItems() {
        Vector ret = new Vector();
        final HybridItem selected = (HybridItem) list.getSelectedItem();
        
        ret.addElement(new MenuCommand(texts[680], (short) 15));
        
        if (selected != null && selected.isFailed()) {
            ret.addElement(new MenuCommand(texts[168], (short) 12));
        }
        
        return ret;
    }
    
}
