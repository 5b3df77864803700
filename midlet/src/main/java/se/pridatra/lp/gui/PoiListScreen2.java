/*
 * Lists a group of POI results or route location entries in a popup list and acts on the chosen
 * row. Callers fill the screen with setResults or setResultsFrom before showing it. onCode then
 * either opens the selected destination, shows the whole group on the map, or, outside layout 13,
 * sends a server request whose answer arrives in onData. onData shows a dialog for no hits, opens
 * a single hit directly, or fills screen 13 with the group and switches to it. Sorting is stored
 * in Settings and applied by rebuilding the list.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.TextItem;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.PopupList;

/**
 * To configure for POI search, the screen is instantiated with the
 * appropriate layout constant, and then populated with a list of POI
 * results by the caller.
 */
public class PoiListScreen2 extends Page {

    private PoiGroup results = null;
    private PopupList list = null;

    /**
     * Holds the list index selected at the last code 39. Only whether it is 0 matters for the
     * centre button label.
     */
    private int lastSortMode = 0;

    public PoiListScreen2(MainCanvas display, int layout) {
        super(display, 2, layout);

        menuItems = new ActionCommand[3];

        // Layout 13 is the POI search list with map and sort commands; other layouts get only a
        // select command.
        if (layout == 13) {

            menuItems[0] = ActionCommand.create("Visa karta", (short) 1, 1);
            menuItems[1] = ActionCommand.create("Sortera efter avst\u00e5nd", (short) 34, 2);
            menuItems[2] = ActionCommand.create("Sortera efter namn", (short) 35, 2);

        } else {

            menuItems[0] = ActionCommand.create("V\u00e4lj",
                        (short) 1, 1);
        }

        list = new PopupList(this, true);

        this.addItem(list);
        setFocus(0);
    }

    public void layout() {
        int top = 14;
        list.setBounds(0, top, width, height - top - 1);
    }

    public void setResults(PoiGroup poiList) {
        this.results = poiList;

        list.clear();
        // The group itself becomes row 0, so group item i is shown at list row i + 1.
        list.addItem(poiList);
        list.markBoundary();
        for (int i = 0; i < poiList.size(); i++) {
            list.addItem(poiList.getItem(i));
        }

        lastSortMode = 0;
        menuItems[0] = ActionCommand.create("Visa karta", (short) 1, 1);
        // Each new result set starts on row 0, with the centre command reset to the map command
        // and lastSortMode cleared to match.
        list.setSelectedIndex(0);

        visible = (poiList.type == PoiItem.TYPE_MARKED);

        if (poiList.type == PoiItem.TYPE_MARKED) {
            title = "V\u00e4lj POI";
        } else {
            title = "V\u00e4lj";
        }

        Route currentRoute = null;
        RouteItem sample = poiList.getItem(0);


        // When the first result is a Poi with a limit and a route is active, the whole group is
        // kept in the route's cache. The assignment inside the condition runs only after the first
        // two checks pass.
        if (sample instanceof Poi && ((Poi) sample).hasLimit() &&
                (currentRoute = Lightpilot.navigator.getRoute()) != null) {
            currentRoute.cache = poiList;
        }

        // Enables only the sort command for the order not in use: code 34 while sortMode is 0,
        // otherwise code 35.
        menuItems[1].enabled = poiList.sortMode == 0;
        menuItems[2].enabled = !menuItems[1].enabled;
    }

    public void setResultsFrom(RouteLocation info) {
        // Route location entries fill the list directly, with no group row in front. The object is
        // also kept as results so onCode can read its request fields.
        this.results = info;

        TextItem[] items = info.entries;
        list.clear();

        for (int i = 0; i < items.length; i++)
            list.addItem(items[i]);

        list.setSelectedIndex(0);
        title = info.title;
    }


    public void paint(Graphics g) {
        int status = results.type;

        // fill background with a green or yellow tint

        if (status != PoiItem.TYPE_MARKED) {
            // Green for TYPE_DEFAULT and yellow for any other non-marked type; marked groups get
            // no tint.
            g.setColor((status == PoiItem.TYPE_DEFAULT ? 0xccffcc : 0xffffcc));
            g.fillRect(0, 13, width, height - 13);
        }

        super.paint(g);
    }

    public void onCode(short id) {
        switch (id) {
            case 0:
                Lightpilot.goBack();
                return;


            case 1:
            case 22:

                if (mode == 13) {

                    int idx = list.getSelectedIndex();

                    // Row 0 is the group row added by setResults, so selecting it shows all
                    // results on the map through code 3.
                    if (idx == 0) {
                        onCode((short) 3);

                    } else {
                        RouteItem p = (RouteItem) list.getSelectedItem();
                        DestinationScreen.showDestination(p, false);
                    }

                } else {
                    // Outside layout 13 the results come from setResultsFrom. The selected entry's
                    // detail goes into the request, and the reply arrives in onData.
                    RouteLocation serviceInfo = (RouteLocation) results;
                    TextItem item = (TextItem) list.getSelectedItem();

                    Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createYwpRequest(
                        serviceInfo.name2, serviceInfo.label,
                        serviceInfo.source, item.detail, serviceInfo.type,
                        serviceInfo.zoomLevel, this));
                }

                return;


            case 3:

                MapScreen mv = (MapScreen) Lightpilot.getScreen(4);
                mv.showItemList(results);
                return;

            case 34:
            case 35:

                // Code 34 stores sort mode 1 and code 35 stores 0. setResults then rebuilds the
                // rows after setSortMode, returns selection to row 0 and enables the other sort
                // command.
                Settings.sortMode = (id == 34 ? 1 : 0);
                Lightpilot.saveSettings();

                results.setSortMode(Settings.sortMode);
                setResults(results);
                midlet.refreshCommands();
                updateDisplay(false);
                return;


            case 39:

                if (mode == 13) {

                    int idx = list.getSelectedIndex();

                    // change label for center button
                    if (lastSortMode == 0 && idx != 0 ||
                            lastSortMode != 0 && idx == 0) {
                        // The centre command is recreated only when the selection moves onto or
                        // off row 0. For example, going from row 2 to row 0 turns it into the map
                        // command, while moving from row 2 to row 3 leaves it alone.
                        menuItems[0] = ActionCommand.create(idx == 0 ? "Visa karta" : "V\u00e4lj", (short) 1, 1);
                        midlet.refreshCommands();
                    }

                    lastSortMode = idx;
                }

                return;
        }
    }


    public void onData(int id, Object param) {
        PoiGroup poiList = (PoiGroup) param;
        int count = poiList.size();

        if (count == 0) {
            // An empty reply only shows a message, chosen by whether the group type is
            // TYPE_DEFAULT.
            Lightpilot.showDialog("Information", (poiList.type == PoiItem.TYPE_DEFAULT ? "Ingen person hittades." : "Inga f\u00f6retag hittades."), null);

        } else {

            // The reply fills screen 13 rather than this instance, so results end up in the POI
            // search layout.
            PoiListScreen2 s = (PoiListScreen2) Lightpilot.getScreen(13);
            s.setResults(poiList);

            // A single hit skips the list and opens its destination at once, though screen 13 is
            // still filled first.
            if (count == 1) {
                DestinationScreen.showDestination(poiList.getItem(0), true);

            } else {
                Lightpilot.switchScreen(13, true);
            }
        }
    }

}
