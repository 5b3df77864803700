/*
 * Shows a filterable list of loaded HybridItem results under a text field and, when a byte limit
 * is set, tracks the size of items already marked failed. setItems has to supply the array before
 * onShow, because filterItems reads its length. Each key press refilters the list from the field
 * text. Selecting an item checks the limit, marks the item failed and hands all items plus the
 * choice to the view with id 49. That view is fetched once and kept until dispose.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

public final class SearchResultsScreen extends Page {

    private HybridItem[] items = null;
    private ListBox resultList = null;
    private SelectBox filterField = SelectBox.create(this, "", false, 0);
    private DownloadListScreen routePlanner = null;
    /**
     * A maxBytes of 0 or -1 turns every limit check off; usedBytes is recomputed on each
     * filterItems call.
     */
    private long maxBytes = 0L, usedBytes = 0L;
    
    public SearchResultsScreen(MainCanvas view) {
        super(view, 2, 48);
        addItem(filterField);
        resultList = new ListBox(this, false);
        addItem(resultList);
        title = TextTable.texts[683];
        // The single menu action has id 1, which onCode handles as the selection of the
        // highlighted item.
        menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[181], (short) 1, 1) };
    }

    /**
     * The list is refiltered from the field text on every key, before the base page handles that
     * key.
     */
    public boolean handleKey(int key, boolean delayed) {
        filterItems(filterField.getText());
        updateDisplay(false);
        return super.handleKey(key, delayed);
    }

    public void setItems(HybridItem[] mapItems, long maxFileSize) {
        items = mapItems;
        maxBytes = maxFileSize;
        MapDownloadScreen.countAvailable(mapItems, true);
    }

    public void onShow() {
        // An empty prefix lists every loaded item, and focus goes to the filter field at index 0.
        filterItems("");
        filterField.setValue("");
        setFocus(0);
    }

    /**
     * The field starts at y 36. With a line height of 20, the list starts at 36 + 1 + 20 + 5 = 62
     * and runs to one pixel above the bottom.
     */
    public void layout() {
        int offY = 26;
        offY += 1;
        offY += 9;
        filterField.setBounds(10, offY, width - 20, ListScreen.lineHeight);
        offY += 1 + ListScreen.lineHeight + 5;
        resultList.setBounds(0, offY, width, height - offY - 1);
    }

    public void onCode(short iden) {
        switch (iden) {
            case 0: {
        	int len = items.length;
		if (routePlanner != null && routePlanner.hasItems()) {
                    Lightpilot.navigateTo(49, true);
		}
		else {
		    Lightpilot.popHistory();
		}
                break;
            }
            case 1: {
                HybridItem item = (HybridItem) resultList.getSelectedItem();
                if (item != null) {
                    // With max 5,000,000, used 4,500,000 and an item of 600,000, the total
                    // 5,100,000 exceeds the limit, so a message appears and the item is not
                    // marked.
                    if (maxBytes != -1L && maxBytes > 0L) {
                        if (usedBytes + item.getLength() > maxBytes) {
                            Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[684], null);
                            setFocus(0);
                            break; // don't add more than max!
                        }
                    }
                    item.markFailed();
		    if (routePlanner == null) {
			routePlanner = (DownloadListScreen) Lightpilot.getView(49);
		    }
		    routePlanner.setItems(items, item, maxBytes);
                    Lightpilot.navigateTo(49, true);
                }
                break;
            }
            default:
                break;
        }
    }

    public void dispose() {
        if (routePlanner != null) {
            routePlanner.clear();
            routePlanner = null;
        }
        items = null;
        resultList.clearItems();
    }

    public void filterItems(String prefix) {
        // Clearing and refilling the list happen under the list's own lock.
        synchronized (resultList) {
            resultList.clearItems();
            Object object = null;
            int count = items.length;
            usedBytes = 0L;
            for (int i = 0; i < count; i++) {
                HybridItem item = items[i];
                // Case-insensitive prefix match on getDisplayName; an empty prefix matches every loaded
                // item. Matching items are listed and not counted. Any other item marked failed
                // adds its length, so the total depends on the prefix.
                if (item.isLoaded() && prefix.length() <= item.getDisplayName().length() &&
                        item.getDisplayName().regionMatches(true, 0, prefix, 0, prefix.length())) {
                    resultList.addItem(item);
                }
                else if (item.isFailed()) {
                    usedBytes += item.getLength();
                }
            }
            // The selection is reset to the first row even when nothing matched.
            resultList.setSelectedIndex(0);
        }
        if (maxBytes != -1L && maxBytes > 0L) {
            // Integer division shows megabytes rounded down: with used 4,500,000 and max
            // 10,000,000 the title shows 4 used and 5 remaining.
            title = (TextTable.texts[683] + " " + TextTable.texts[681] + ":" + (usedBytes / 1000000L) + " " + TextTable.texts[111] + " " + TextTable.texts[682] + ":" + ((maxBytes - usedBytes) / 1000000L) + " " + TextTable.texts[111]);
        }
    }

}
