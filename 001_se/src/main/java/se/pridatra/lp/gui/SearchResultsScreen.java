package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.ScrollableList;

public final class SearchResultsScreen extends BaseScreen {

    private HybridItem[] items = null;
    private ScrollableList resultList = null;
    private ChoiceBox filterField = new MultiTapTextField(this, "", false, ChoiceBox.DEFAULT_INPUT_MODE) {
        
        private final SearchResultsScreen screen;

        {
            screen = SearchResultsScreen.this;
        }

        // The list is re-filtered with the full field text whenever the field reports a key as not
        // handled.
        public boolean keyPressed(int key, boolean delayed) {
            boolean b = super.keyPressed(key, delayed);
            if (!b) {
                screen.filterItems(getText());
                screen.refresh(false);
            }
            return b;
        }

    };
    private DownloadListScreen routePlanner = null;
    /**
     * A maxBytes of 0 or -1 means no size limit. usedBytes is the total length of items marked
     * failed, recounted by every filterItems call.
     */
    private long maxBytes = 0L, usedBytes = 0L;
    
    public SearchResultsScreen(GameView view) {
        super(view, 2, 48);
        filterField.active = false;
        addWidget(filterField);
        resultList = ScrollableList.create(this);
        addWidget(resultList);
        setTitle(TextTable.texts[683], "");
        setSoftKeys(TextTable.texts[157], (short) 0, TextTable.texts[181], (short) 1);
    }

    public void setItems(HybridItem[] mapItems, long maxFileSize) {
        items = mapItems;
        maxBytes = maxFileSize;
        MapDownloadScreen.countAvailable(mapItems, true);
    }

    public void onIdle(int iden) {
        filterItems("");
        filterField.setText("");
        setFocus(filterField);
    }

    public boolean layoutContent() {
        int offY = titleHeight;
        offY += 1;
        offY += 9;
        filterField.setBounds(10, offY, getWidth() - 20, WidgetPanel.screenWidth);
        offY += 1 + WidgetPanel.screenWidth + 5;
        resultList.setBounds(0, offY, getWidth(), height - offY - footerHeight - 1);
        return true;
    }

    public void handleCommand(short iden, Object argument) {
        switch (iden) {
            case 0: {
        	int len = items.length;
		// Back goes to the download list when it already holds items, otherwise to the previous
		// screen.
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
                    if (maxBytes != -1L && maxBytes > 0L) {
                        // Refuses an item that would push the total past the limit: 95000000 used
                        // plus a 6000000 item exceeds 100000000.
                        if (usedBytes + item.getLength() > maxBytes) {
                            Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[684], null);
                            setFocus(filterField);
                            break; // don't add more than max!
                        }
                    }
                    // Marking the item makes filterItems count its length into usedBytes.
                    item.markFailed();
		    if (routePlanner == null) {
			// The screen is fetched once and kept until dispose.
			routePlanner = (DownloadListScreen) Lightpilot.getScreen(49);
		    }
		    routePlanner.setItems(items, item, maxBytes);
                    Lightpilot.navigateTo(49, true);
                }
                break;
            }
            default:
                super.handleCommand(iden, argument);
        }
    }

    public void dispose() {
        if (routePlanner != null) {
            routePlanner.clear();
            routePlanner = null;
        }
        items = null;
        resultList.clear();
    }

    public void filterItems(String prefix) {
        synchronized (resultList) {
            resultList.clear();
            Object object = null;
            int count = items.length;
            usedBytes = 0L;
            for (int i = 0; i < count; i++) {
                HybridItem item = items[i];
                // Case-insensitive prefix match on getName2; an empty prefix matches every loaded
                // item. Matching items are listed and not counted. Any other item marked failed
                // adds its length, so the total depends on the prefix.
                if (item.isLoaded() && prefix.length() <= item.getName2().length() &&
                        item.getName2().regionMatches(true, 0, prefix, 0, prefix.length())) {
                    resultList.addItem(item);
                }
                else if (item.isFailed()) {
                    usedBytes += item.getLength();
                }
            }
            resultList.setSelectedIndex(0);
        }
        if (maxBytes != -1L && maxBytes > 0L) {
            // Sizes are shown in whole millions of bytes, truncated, so 2500000 shows as 2.
            setTitle(TextTable.texts[683], TextTable.texts[681] + ":" + (usedBytes / 1000000L) + " " + TextTable.texts[111] + " " + TextTable.texts[682] + ":" + ((maxBytes - usedBytes) / 1000000L) + " " + TextTable.texts[111]);
        }
    }

}
