/*
 * Lists either the items of a PoiGroup or the text entries of a RouteLocation in one ListBox, and
 * turns list choices into navigation or server requests. setResults or setDetails fills the list
 * and sets the source that paint and onCode later read, so one of them must run before the first
 * paint. In mode 13, row 0 is the group itself and opens it on the map, while other rows open a
 * destination. In other modes, choosing an entry sends a request whose reply comes back through
 * onData, which reports no hits, opens a single hit directly, or refills view 13 and navigates
 * there.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.TextItem;
import se.pridatra.lp.widget.ListBox;

/**
 * The screen for showing the results from a search query.
 */
public class SearchResultsScreen extends Page
{
    /**
     * The group last shown; paint takes its background from its type, and onCode reads it for the
     * map, for re-sorting and for detail requests.
     */
    private PoiGroup source = null;

    private ListBox list = null;

    /**
     * Row that was selected the last time code 39 arrived; command slot 0 is rebuilt only when the
     * selection moves onto or off row 0.
     */
    private int lastFilter = 0;

    /**
     * Screen 13 gets map and sort menuItems. Any other id gets only a single select command, in
     * slot 0.
     */
    public SearchResultsScreen(MainCanvas m, int id)
    {
        super(m, 2, id);

        menuItems = new ActionCommand[3];

        if(id == 13)
        {
            menuItems[0] = ActionCommand.create("Näytä kartta", (short) 1,
                                     1);

            menuItems[1] = ActionCommand.create("Järjestä: etäisyys", (short) 34,
                                     2);

            menuItems[2] = ActionCommand.create("Järjestä: nimi", (short) 35,
                                     2);
        }
        else
        {
            menuItems[0] = ActionCommand.create("Valitse", (short) 1,
                                     1);
        }

        // The list is the page's only item, so focus index 0 refers to it.
        list = new ListBox(this, true);
        addItem(list);

        setFocus(0);
    }

    public void layout()
    {
        // Leaves 16 pixels for the title, and the list ends one pixel above the bottom; for
        // example, a height of 200 gives a 183-pixel list starting at y 16.
        int top = 16;
        list.setBounds(0, top, width, height - top - 1);
    }

    /** Shows the destinations in this source. */
    public void setResults(PoiGroup bk)
    {
        source = bk;

        list.clearItems();
        // The group itself goes in as row 0, so in mode 13 selecting that row shows the whole
        // group on the map through code 3.
        list.addItem(bk);
        list.markLast();

        for(int i = 0; i < bk.size(); i++)
        {
            list.addItem(bk.getItem(i));
        }

        // Reset together with the selection, so the next code 39 compares against row 0.
        lastFilter = 0;
        list.setSelectedIndex(0);

        visible = (bk.type == 2);

        if(bk.type == 2)
        {
            title = "Valitse palvelu";
        }
        else
        {
            title = "Valitse";
        }

        RouteItem firstDest = bk.getItem(0);

        // Only when the first item is a PoiItem with a distance is the group stored as the cache
        // of the current route, and only if a route exists.
        if(firstDest instanceof PoiItem && ((PoiItem) firstDest).hasDistance())
        {
            Route rt = Lightpilot.navigation.getRoute();

            if(rt != null)
            {
                rt.cache = bk;
            }
        }

        // Sort mode 0 enables the first sort command.
        menuItems[1].enabled = (bk.sortMode == 0);
        // Any non-zero sort mode does the reverse, so exactly one of the two sort commands is
        // enabled at a time.
        menuItems[2].enabled = !menuItems[1].enabled;
    }

    /** Shows the details from this source. */
    public void setDetails(RouteLocation bk)
    {
        // The RouteLocation becomes the source, which the non-13 branch of onCode later casts
        // back.
        source = bk;

        TextItem[] e = bk.entries;

        list.clearItems();

        // Unlike setResults, no header row is added, so row i is entries[i].
        for(int i = 0; i < e.length; i++)
        {
            list.addItem(e[i]);
        }

        list.setSelectedIndex(0);

        title = bk.title;
    }

    public void paint(Graphics g)
    {
        int c = source.type;

        if(c != 2)
        {
            // Type 2 keeps the default background; type 0 and any other type fill everything below
            // the 15-pixel title band with one of two fixed colours.
            g.setColor((c ==
                        0)
                       ? 13434828 : 16777164);

            g.fillRect(0, 15, width, height - 15);
        }

        super.paint(g);
    }

    public void onCode(short code)
    {
        switch(code)
        {
            case 0:
                Lightpilot.popHistory();
                break;

            case 1:
            case 22:

                if(mode == 13)
                {
                    // Row 0 is the group header added by setResults, so it is handled as code 3
                    // and shows the whole group on the map.
                    if(list.getSelectedIndex() == 0)
                    {
                        this.onCode((short) 3);
                    }
                    else
                    {
                        DestinationScreen.showDestination((RouteItem) list.getSelectedItem(), false);
                    }
                }
                else
                {
                    // Here the source must be the RouteLocation set by setDetails and the rows
                    // must be TextItems; this screen is passed as the request's receiver.
                    RouteLocation details = (RouteLocation) source;
                    TextItem entry = (TextItem) list.getSelectedItem();
                    // Elsewhere, choosing an entry requests its details, and the reply comes back
                    // through onData.
                    Lightpilot.showRequest("Tietoja haetaan",
                                            ServerRequest.createYwpRequest(details.name2, details.label,
                                                                      details.source, entry.detail,
                                                                      details.type, details.zoomLevel, this));
                }

                break;

            case 3:
                ((MapScreen) Lightpilot.getView(3)).showItemList(
                    source);
                break;

            case 34:
            case 35:
                // Code 34 stores sort mode 1 and code 35 stores mode 0. The setting is saved and
                // applied to the group, then setResults rebuilds the list and flips the two sort
                // commands before the command bar is refreshed; for example, code 34 disables slot
                // 1 and enables slot 2.
                Settings.sortMode = (code == 34) ? 1 : 0;

                Lightpilot.saveSettings();
                source.setSortMode(Settings.sortMode);
                setResults(source);
                midlet.refreshCommands();
                updateDisplay(false);
                break;

            case 39:

                if(mode == 13)
                {
                    int f = list.getSelectedIndex();

                    // Slot 0 is recreated only when the selection crosses row 0. Moving from row 0
                    // to row 3 switches it to the second label, moving from 3 to 5 leaves it
                    // alone, and moving from 5 to 0 restores the first label.
                    if((lastFilter == 0 && f != 0) || (lastFilter != 0 && f == 0))
                    {
                        menuItems[0] = ActionCommand.create((f == 0) ? "Näytä kartta" : "Valitse", (short) 1,
                                                 1);
                        midlet.refreshCommands();
                    }

                    lastFilter = f;
                }

                break;
        }
    }

    public void onData(int requestCode, Object result)
    {
        // The reply is used as a RouteLocation holding the found items; its type chooses between
        // the two not-found messages.
        PoiGroup bk = (RouteLocation) result;

        int numResults = bk.size();

        // if no results then show an alert

        if(numResults == 0)
        {
            Lightpilot.showMessage("Tietoja",
                           (bk.type ==
                            0) ? "Henkilöitä ei löytynyt."
                                            : "Yrityksiä ei löytynyt.", null);
        }

        // if only one result has found, then go there directly

        else
        {
            ((SearchResultsScreen) Lightpilot.getView(13)).setResults(bk);

            // View 13 is filled first, so it already holds the group when a single hit skips the
            // list and opens its destination at once.
            if(numResults == 1)
            {
                DestinationScreen.showDestination(bk.getItem(0), true);
            }
            else
            {
                Lightpilot.navigateTo(13, true);
            }
        }
    }
}
