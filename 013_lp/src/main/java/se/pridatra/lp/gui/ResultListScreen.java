/*
 * Shows a list of destinations, route blocks or traffic items, filled by setQuery, setRoute or
 * setTraffic. The layout mode chosen at construction decides the menu, whether paging buttons
 * exist, whether the list is multi-select, and what selecting a row does. For queries the first
 * row stands for the whole result and opens it on the map, while later rows open details. Mode 16
 * starts a new fetch for the chosen block, and mode 11 hands the chosen destination to the search
 * screen that asked for it. Paging commands fetch another page with this screen as receiver, and
 * onResult feeds that page back through setQuery.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.Block;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Element;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.NavigationState;
import se.pridatra.lp.util.Provider;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ListWidget;

public class ResultListScreen extends BaseScreen
{
    /**
     * This is the current result being shown; paging and the mode 16 action cast it to
     * SearchResult.
     */
    private BaseItem query = null;
    /**
     * Traffic state set by setTraffic; it is read only by the map command outside mode 10.
     */
    private NavigationState trafficData = null;
    private ListWidget listWidget = null;
    private ButtonWidget prevButton = null;
    private ButtonWidget nextButton = null;
    /**
     * Screen that receives the chosen destination in mode 11; only AddressSearch and
     * DirectorySearch are acted on.
     */
    private BaseScreen callbackScreen = null;
    /**
     * Optional bottom-left button; when it is set, layout reserves a row for it and raises the
     * paging row above it.
     */
    private ButtonWidget extraButton;

    public ResultListScreen(GameCanvas canvas, int layoutMode)
    {
        super(canvas, 4, layoutMode);

        // Slot 0 is the primary soft command, rebuilt in paint whenever its label changes; slots 1
        // and 2 are the sort commands whose enabled flags setQuery updates.
        this.menuCommands = new MenuCommand[3];

        boolean multiSelect = true;
        if (layoutMode == 10)
        {
            menuCommands[0] = MenuCommand.create("Karta", (short) 1, 1);
            menuCommands[1] = MenuCommand.create("Sortera efter avst\u00e5nd", (short) 34, 2);
            menuCommands[2] = MenuCommand.create("Sortera efter namn", (short) 35, 2);
        }
        else if (layoutMode == 16 || layoutMode == 11)
        {
            menuCommands[0] = MenuCommand.create("V\u00e4lj", (short) 1, 1);
        }
        else if (layoutMode == 30 || layoutMode == 31)
        {
            // Modes 30 and 31 use a single-choice list and set their own title.
            menuCommands[0] = MenuCommand.create("V\u00e4lj", (short) 1, 1);
            multiSelect = false;

            title = layoutMode == 30 ? "S\u00e9lectionnez une th\u00e9matique" : "S\u00e9lectionnez une activit\u00e9";
        }
        else
        {
            menuCommands[0] = MenuCommand.create("Karta", (short) 1, 1);
        }

        listWidget = new ListWidget(this, multiSelect);
        addWidget(listWidget);
        setFocusIndex(0);

        // Only mode 10 gets paging buttons; in other modes they stay null, and layout and
        // dispatchKey skip them.
        if (layoutMode == 10)
        {
            prevButton = new ButtonWidget(
                    this,
                    "[1] F\u00f6reg.",
                    (short) 117);
            nextButton = new ButtonWidget(
                    this,
                    "N\u00e4sta [3]",
                    (short) 118);
            addWidget(prevButton);
            addWidget(nextButton);
        }
    }

    public boolean layout()
    {
        // The list starts below the 27-pixel title area; h is everything beneath it, reduced for
        // each button row that is shown.
        int topOffset = 27;
        int h = height - topOffset - 1;
        int extraButtonY = height - Fonts.buttonHeight - 3;

        listWidget.framed = false;

        if (extraButton != null)
        {
            listWidget.framed = true;
            // The extra button takes a third of the width inside 3-pixel margins, for example (240
            // - 12) / 3 = 76 on a 240-pixel screen.
            int width = (this.width - 12) / 3;
            extraButton.setBounds(3, extraButtonY, width, Fonts.buttonHeight);
            h -= Fonts.buttonHeight + 6 + 1;
            extraButtonY -= Fonts.buttonHeight + 3;
        }

        if (prevButton != null)
        {
            prevButton.visible = false;
            nextButton.visible = false;

            if (query instanceof SearchResult)
            {
                SearchResult result = (SearchResult) query;
                int currentPage = result.page;
                int pageCount = result.pageCount;

                // Prev shows from page 2 on, and next shows while more pages remain: page 1 of 3
                // shows only next, and page 3 of 3 shows only prev.
                prevButton.visible = currentPage > 1;
                nextButton.visible = pageCount > currentPage;

                if (prevButton.visible || nextButton.visible)
                {
                    // Two buttons, each half the inner width, are pinned to either side; on 240
                    // pixels each is 114 wide, and next starts at 123.
                    int width = (this.width - 12) / 2;
                    prevButton.setBounds(3, extraButtonY, width, Fonts.buttonHeight);
                    nextButton.setBounds(this.width - 3 - width, extraButtonY, width, Fonts.buttonHeight);
                    h -= 6 + Fonts.buttonHeight;

                    // The frame costs one pixel, taken only once even when both button rows are
                    // present.
                    if (!listWidget.framed)
                    {
                        listWidget.framed = true;
                        h -= 1;
                    }
                }
            }
        }

        listWidget.setBounds(0, topOffset, width, h);
        return true;
    }

    public void setQuery(BaseItem query)
    {
        this.query = query;

        // Row 0 is the query itself, used as a header, followed by a separator and then one row
        // per destination.
        listWidget.clear();
        listWidget.addItem(query);
        listWidget.addSeparator();
        listWidget.alphabetic = query.sortMode == 0;
        listWidget.headerRows = 1;

        // Selection stays on the header unless a destination is the same object as query.current,
        // in which case select(i + 1) is used.
        int selection = 0;
        for (int i = 0; i < query.size(); ++i)
        {
            Destination destination = query.get(i);
            listWidget.addItem(destination);

            if (query.current == destination)
            {
                selection = i + 1;
            }
        }

        listWidget.select(selection);

        // A provider with its own colour (any value other than -1) gets the coloured background in
        // paint and turns scrolling off.
        scrollable = Provider.colorFor(query.providerId, query.type) == -1;

        // Types other than 0 to 3 keep the previous title.
        switch (query.type)
        {
            case 0:
                title = "V\u00e4lj";
                break;

            case 2:
                title = "V\u00e4lj POI";
                break;

            case 3:
                title = "V\u00e4lj adress";
                break;

            case 1:
                title = "V\u00e4lj";
                break;
        }

        // If the first result is a POI on the current route, the route keeps these results in
        // poiResults.
        Destination first = query.get(0);
        if (first instanceof Poi && ((Poi) first).isOnRoute())
        {
            Route route = Lightpilot.routeManager.currentRoute();
            if (route != null)
            {
                route.poiResults = query;
            }
        }

        boolean showMenu = true;
        if (query instanceof SearchResult)
        {
            showMenu = ((SearchResult) query).sortable;
        }
        // Sort by distance (id 34, sort mode 1) is offered unless it is already active, and sort
        // by name (id 35, mode 0) likewise. A SearchResult that is not sortable disables both.
        menuCommands[1].enabled = showMenu && query.sortMode != 1;
        menuCommands[2].enabled = showMenu && query.sortMode != 0;

        // Layout runs again because the new query may change which paging buttons show.
        layout();
    }

    public void setRoute(SearchResult result)
    {
        query = result;
        Block[] blocks = result.blocks;

        listWidget.clear();
        // Route blocks fill the list with no header row, so index 0 is the first block.
        for (int i = 0; i < blocks.length; ++i)
        {
            listWidget.addItem(blocks[i]);
        }
        listWidget.select(0);
        title = result.name;

        // The canvas title is changed immediately only while screen 16 is on display.
        if (Lightpilot.getCurrentScreenId() == 16 && title != null)
        {
            Format.setCanvasTitle(canvas, title);
        }
    }

    public void setTraffic(NavigationState state)
    {
        trafficData = state;
        listWidget.clear();
        listWidget.addItem(state);
        listWidget.addSeparator();
        for (int i = 0; i < state.count(); ++i)
        {
            listWidget.addItem(state.get(i));
        }
        listWidget.select(0);
        title = "Lista trafik";
    }

    public void paint(Graphics g)
    {
        // Works out the primary soft-key label from the focus and the selected row. In modes 10
        // and 22 the header row offers Karta only when no query is set or the query has an area;
        // otherwise the label is empty.
        String labelText = "Karta";
        if (getFocusIndex() == 0)
        {
            if (layoutMode == 10 || layoutMode == 22)
            {
                if (listWidget.getSelectedIndex() == 0)
                {
                    labelText = query == null || query.getArea() != null ? "Karta" : "";
                }
                else
                {
                    labelText = "V\u00e4lj";
                }
            }
            else if (layoutMode == 16 || layoutMode == 11 || layoutMode == 30 || layoutMode == 31)
            {
                labelText = "V\u00e4lj";
            }
        }
        else
        {
            labelText = "";
            labelText = "V\u00e4lj";
        }

        // Menu slot 0 is rebuilt only when the label differs, and the canvas is asked to refresh
        // its commands; an empty label disables the command.
        if (!((Command) menuCommands[0]).getLabel().equals(labelText))
        {
            menuCommands[0] = MenuCommand.create(labelText, (short) 1, 1);
            menuCommands[0].enabled = labelText.length() > 0;
            canvas.requestCommandUpdate();
        }

        if (query != null)
        {
            // The provider colour fills everything below the 26-pixel title bar before the widgets
            // paint over it.
            int color = Provider.colorFor(query.providerId, query.type);
            if (color != -1)
            {
                g.setColor(color);
                g.fillRect(0, 26, width, height - 26);
            }
        }

        super.paint(g);
    }

    public void onCommand(short commandId)
    {
        switch (commandId)
        {
            // Primary action: with focus on the list (index 0) the result depends on the mode;
            // with a button focused, key 8 goes to that button instead.
            case 1:
            case 22:
                if (getFocusIndex() == 0)
                {
                    if (layoutMode == 10)
                    {
                        if (listWidget.getSelectedIndex() == 0)
                        {
                            onCommand((short) 3);
                        }
                        else
                        {
                            DetailsScreen.show((Destination) listWidget.getSelectedItem(), false);
                        }
                    }
                    else if (layoutMode == 16)
                    {
                        // Mode 16 builds a new SearchResult from the current one and the selected
                        // block's key, then fetches page 0 with screen 15 as the receiver.
                        SearchResult routes = (SearchResult) query;
                        Block details = (Block) listWidget.getSelectedItem();
                        routes = new SearchResult(routes, details.key);
                        Lightpilot.showProgress("H\u00e4mtar data", ServerRequest.fetchPage(routes, 0, Lightpilot.getScreen(15)));
                    }
                    else if (layoutMode == 11)
                    {
                        // Mode 11 passes the selection back to the calling search screen and then
                        // returns to it.
                        if (this.callbackScreen instanceof AddressSearch)
                        {
                            ((AddressSearch) this.callbackScreen).setDestination((Destination) listWidget.getSelectedItem());
                        }
                        else if (this.callbackScreen instanceof DirectorySearch)
                        {
                            ((DirectorySearch) this.callbackScreen).setDestination((Destination) listWidget.getSelectedItem());
                        }
                        Lightpilot.goBack();
                    }
                    else if (layoutMode == 30 || layoutMode == 31)
                    {
                        ;
                    }
                    else
                    {
                        if (listWidget.getSelectedIndex() == 0)
                        {
                            onCommand((short) 3);
                        }
                        else
                        {
                            DetailsScreen.show((Element) listWidget.getSelectedItem(), false);
                        }
                    }
                }
                else
                {
                    dispatchKey(8, false);
                }
                break;

            case 0:
                Lightpilot.goBack();
                break;

            // Paging requests one page up or down from the current one, so page 2 with id 118
            // fetches page 3; the response arrives in onResult.
            case 117:
            case 118:
                SearchResult queryResult = (SearchResult) query;
                Lightpilot.showProgress(
                        "H\u00e4mtar data",
                        ServerRequest.fetchPage(queryResult, queryResult.page + (commandId == 118 ? 1 : -1), this));
                break;

            case 34:
            case 35:
                // Id 34 saves sort order 1 and id 35 saves 0, so the choice is kept for later
                // results.
                Settings.sortOrder = commandId == 34 ? 1 : 0;
                Lightpilot.saveSettings();

                query.sort(Settings.sortOrder);
                listWidget.alphabetic = this.query.sortMode == 0;
                // setQuery rebuilds the rows in the new order and updates which sort commands are
                // enabled.
                setQuery(query);
                canvas.requestCommandUpdate();
                refresh(false);
                break;

            case 3:
                // In mode 10 the map opens only when the result has an area; other modes show the
                // traffic area instead.
                if (layoutMode == 10)
                {
                    if (query.getArea() != null)
                    {
                        BaseFrame mapFrame = (BaseFrame) Lightpilot.getScreen(3);
                        mapFrame.showItems(query);
                    }
                }
                else
                {
                    BaseFrame mapFrame = (BaseFrame) Lightpilot.getScreen(3);
                    mapFrame.showArea(trafficData.getArea(), null);
                }
                break;
        }
    }

    public boolean dispatchKey(int keycode, boolean isRepeat)
    {
        // Raw codes pass through while an input field is active. Otherwise they are mapped, with 5
        // and 2 forced to 51 and 49, the codes of the '3' and '1' keys named on the paging
        // buttons.
        int action = keycode;
        if (activeInput == null)
        {
            action = Format.mapKey(keycode);
            if (keycode == 5)
            {
                action = 51;
            }
            else if (keycode == 2)
            {
                action = 49;
            }
        }

        // Paging keys act only on a first press, not on repeats, and only when the matching button
        // is shown; all other keys fall through to the base handling.
        if (!isRepeat && action == 51)
        {
            if (nextButton != null && nextButton.visible)
            {
                onCommand((short) 118);
                return false;
            }
        }

        if (!isRepeat && action == 49)
        {
            if (prevButton != null && prevButton.visible)
            {
                onCommand((short) 117);
                return false;
            }
        }

        return super.dispatchKey(keycode, isRepeat);
    }

    /**
     * Receives a fetched page, shows it through setQuery and closes the progress popup.
     */
    public void onResult(int tag, Object data)
    {
        SearchResult result = (SearchResult) data;
        setQuery(result);
        Lightpilot.dismissPopup();
    }
}
