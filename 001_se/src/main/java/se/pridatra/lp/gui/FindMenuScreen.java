/*
 * Builds a search menu screen (screen 36) with a text search field above a list of find options,
 * each a ChoiceRow that carries a command id. open stores a screen id in favouritesCount and
 * navigates here. onIdle then rebuilds the rows, adding some only when DirectorySearchScreen
 * reports ready or loaded or when favouritesCount is nonzero, and reselects the row whose command
 * matched the old selection. The search field's action (command 18) sends a text search request.
 * The find-option commands clear the field and, like any other unhandled command, are forwarded to
 * the screen named by favouritesCount.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

public class FindMenuScreen extends BaseScreen {
    private ChoiceBox searchField = null;
    private CellLayout menuItems2 = new CellLayout(false);
    /**
     * Holds a screen id, not a count: it is passed to Lightpilot.getScreen when commands are
     * forwarded, and zero hides the favourites row.
     */
    private int favouritesCount = 0;


    public FindMenuScreen(GameView context) {
        super(context, 10, 36);
        this.scrollable = true;
        setWrapAround(true);
        setTitle(TextTable.texts[165]);
        setCaption(TextTable.texts[157]);

        searchField = ChoiceBox.create(this, TextTable.texts[165], false, ChoiceBox.STYLE_DEFAULT);
        searchField.hint = TextTable.texts[738];
        searchField.expanded = true;
        searchField.actionCommand = 18;
    }


    public static void open(int favouritesScreenId) {
        ((FindMenuScreen) Lightpilot.getScreen(36)).favouritesCount = favouritesScreenId;
        Lightpilot.navigateTo(36, true);
    }


    public void onIdle(int param) {
        // Remember current state
        MenuItem curItem = null;
        Widget selected = getSelectedWidget();
        if ((selected != null) && (selected instanceof ChoiceRow)) {
            curItem = (ChoiceRow) selected;
        }
        // -1 means nothing to restore; every menu command id used here is positive, so -1 matches
        // no row.
        short selectedStyle = curItem == null ? (short) -1 : curItem.commandId;

        // Populate menu
        menuItems2.clear();
        clearWidgets();
        addWidget(searchField);
        menuItems2.addItem(new ChoiceRow(this, "findNearby_100x100", TextTable.texts[131], null, (short) 158, 2));
        if (DirectorySearchScreen.isReady()) {
            menuItems2.addItem(new ChoiceRow(this, "findPerson_100x100", TextTable.texts[137], null, (short) 51, 2));
        }
        if (DirectorySearchScreen.isLoaded()) {
            menuItems2.addItem(new ChoiceRow(this, "findCompany_100x100", TextTable.texts[136], null, (short) 52, 2));
        }
        menuItems2.addItem(new ChoiceRow(this, "findAddress_100x100", TextTable.texts[128], null, (short) 49, 2));
        menuItems2.addItem(new ChoiceRow(this, "findIntersection_100x100", TextTable.texts[129], null, (short) 139, 2));
        menuItems2.addItem(new ChoiceRow(this, "findPosition_100x100", TextTable.texts[138], null, (short) 48, 2));
        if (favouritesCount != 0) {
            menuItems2.addItem(new ChoiceRow(this, "favourites_151x151", TextTable.texts[145], null, (short) 50, 2));
        }

        // Layout runs before the rows are added to the screen; it positions them inside
        // menuItems2, starting below the search field.
        layoutContent();

        menuItems2.addAllTo(this);

        // Try to select the item selected before the selection change
        for (int i = 0; i < menuItems2.size(); i++) {
            MenuItem item = menuItems2.getItem(i);
            if (item.commandId == selectedStyle) {
                selectWidget(item);
            }
        }

        // Only param 0 clears the search text; other values keep what the user typed.
        if ((param == 0) && (searchField != null)) {
            searchField.setText("");
        }
    }


    @Override
	public void paintContent(Graphics g) {
        // Paint separator for text layer
        int y2 = Theme.fieldHeight + 10 + 5 + Theme.labelFont.height - scrollOffset;
        if (y2 > 0) {
            drawShade(g, 0, padding, getContentEnd(), y2);
        }

        // Paint menu items
        super.paintContent(g);

        // Update caption
        if (getSelectedIndex() == 0) {
            setCaptionFlagged(TextTable.texts[157], true);
        } else {
            setCaption(TextTable.texts[157]);
        }
    }


    public boolean layoutContent() {
        int y = 0;
        // Example: with fieldHeight 30 and a label font of height 14, the rows begin at y = 10 +
        // 30 + 5 + 14 = 59.
        y += 10 + Theme.fieldHeight;
        y += 5;

        // Update searchfield
        int searchWidth = getContentEnd();
        y += Theme.labelFont.height;
        searchField.setBounds(10, padding + 10, searchWidth - 20, Theme.fieldHeight);

        // Update menu items
        if (menuItems2.size() > 0) {
            menuItems2.getItem(0).topBorder = true;
        }
        contentSize = menuItems2.layoutItems(this, y);

        return true;
    }


    @Override
	public void handleCommand(short commandId, Object source) {
        switch (commandId) {
        case 0:
            if (goBack()) {
                return;
            }

            Lightpilot.popHistory();
            break;

        case 18:
            // The query is trimmed, so a query of only spaces counts as empty and shows the
            // message instead of being sent.
            String query = searchField.getText().trim();
            if (query.length() < 1) {
                Lightpilot.showMessage(TextTable.texts[449],
                            TextTable.texts[450],
                            null);
                break;
            }
            // Results are addressed to screen 8, and the query is put into the placeholder of
            // texts[278] for the progress message.
            ServerRequest request = ServerRequest.createTextSearchRequest(query, Lightpilot.locator.position, Lightpilot.getScreen(8));
            Lightpilot.sendRequest(DrawUtil.replacePlaceholder(TextTable.texts[278], query), request);
            break;

        case 22:
            handleKey(8, false);
            break;

        case 158:
        case 48:
        case 49:
        case 139:
        case 50:
        case 51:
        case 52:
        // No break: after clearing the field, these commands fall through into default and are
        // forwarded too.
        case 181:
            // Clear search field
            if (searchField != null) {
                searchField.setText("");
            }
        default:
            // call findScreen.handleCommand
            BaseScreen findScreen = Lightpilot.getScreen(favouritesCount);
            findScreen.handleCommand(commandId, null);
            break;

        case 69:
        case 175:
            super.handleCommand(commandId, source);
            break;
        }
    }
}
