package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.DetailEntry;
import se.pridatra.lp.util.DetailResult;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ServiceResult;
import se.pridatra.lp.widget.ListWidget;

/**
 * The screen for showing the results from a search query.
 */
public class SearchResultsScreen extends BaseScreen
{
    private ServiceResult source = null;

    private ListWidget list = null;

    private int lastFilter = 0;

    /**
     * Screen 13 gets map and sort commands. Any other id gets only a single select command, in
     * slot 0.
     */
    public SearchResultsScreen(MapCanvas m, int id)
    {
        super(m, 2, id);

        commands = new Command2[3];

        if(id == 13)
        {
            commands[0] = Command2.create("Näytä kartta", (short) 1,
                                     1);

            commands[1] = Command2.create("Järjestä: etäisyys", (short) 34,
                                     2);

            commands[2] = Command2.create("Järjestä: nimi", (short) 35,
                                     2);
        }
        else
        {
            commands[0] = Command2.create("Valitse", (short) 1,
                                     1);
        }

        list = new ListWidget(this, true);
        addWidget(list);

        setScrollMode(0);
    }

    public void layout()
    {
        int top = 16;
        list.setBounds(0, top, width, height - top - 1);
    }

    /** Shows the destinations in this source. */
    public void setResults(ServiceResult bk)
    {
        source = bk;

        list.clear();
        list.setSource(bk);
        list.layoutItems();

        for(int i = 0; i < bk.size(); i++)
        {
            list.addDestination(bk.getItem(i));
        }

        lastFilter = 0;
        list.select(0);

        // Only service results request a repaint.
        needsRepaint = (bk.category == Destination.CATEGORY_SERVICE);

        if(bk.category == Destination.CATEGORY_SERVICE)
        {
            title = "Valitse palvelu";
        }
        else
        {
            title = "Valitse";
        }

        // Nearby POI results are kept on the active route, if there is one.
        Destination firstDest = bk.getItem(0);

        if(firstDest instanceof Poi && ((Poi) firstDest).isNearby())
        {
            Route rt = Lightpilot.navigator.getRoute();

            if(rt != null)
            {
                rt.nearbyResults = bk;
            }
        }

        // Sort order 0 checks the first sort command.
        commands[1].checked = (bk.sortOrder == 0);
        commands[2].checked = !commands[1].checked;
    }

    /** Shows the details from this source. */
    public void setDetails(DetailResult bk)
    {
        source = bk;

        DetailEntry[] e = bk.entries;

        list.clear();

        for(int i = 0; i < e.length; i++)
        {
            list.addEntry(e[i]);
        }

        list.select(0);

        title = bk.name;
    }

    public void paint(Graphics g)
    {
        int c = source.category;

        if(c != Destination.CATEGORY_SERVICE)
        {
            g.setColor((c ==
                        Destination.CATEGORY_PERSON)
                       ? 13434828 : 16777164);

            g.fillRect(0, 15, width, height - 15);
        }

        super.paint(g);
    }

    public void onCommand(short code)
    {
        switch(code)
        {
            case 0:
                Lightpilot.goBack();
                break;

            case 1:
            case 22:

                if(screenId == 13)
                {
                    // On screen 13 the first row shows all results on the map instead of opening
                    // one.
                    if(list.getSelectedIndex() == 0)
                    {
                        this.onCommand((short) 3);
                    }
                    else
                    {
                        DestinationScreen.show((Destination) list.getSelectedItem(), false);
                    }
                }
                else
                {
                    DetailResult details = (DetailResult) source;
                    DetailEntry entry = (DetailEntry) list.getSelectedItem();
                    // Elsewhere, choosing an entry requests its details, and the reply comes back
                    // through onResult.
                    Lightpilot.showProgress("Tietoja haetaan",
                                            InfoClient.requestDetails(details.query, details.area,
                                                                      details.page, entry.id,
                                                                      details.category, this));
                }

                break;

            case 3:
                ((DestinationDatabase) Lightpilot.getScreen(4)).showResults(
                    source);
                break;

            case 34:
            case 35:
                // Code 34 stores 1 and 35 stores 0. Reloading the results also moves the selection
                // back to the first row.
                Settings.sortOrder = (code == 34) ? 1 : 0;

                Lightpilot.saveSettings();
                source.sort(Settings.sortOrder);
                setResults(source);
                MenuUpdater.update();
                refresh(false);
                break;

            case 39:

                if(screenId == 13)
                {
                    int f = list.getSelectedIndex();

                    // The command label is rebuilt only when the selection crosses between row 0
                    // and any other row.
                    if((lastFilter == 0 && f != 0) || (lastFilter != 0 && f == 0))
                    {
                        commands[0] = Command2.create((f == 0) ? "Näytä kartta" : "Valitse", (short) 1,
                                                 1);
                        MenuUpdater.update();
                    }

                    lastFilter = f;
                }

                break;
        }
    }

    public void onResult(int requestCode, Object result)
    {
        // With no results a message appears, worded by category. Otherwise screen 13 is loaded
        // first, then a single result opens directly.
        ServiceResult bk = (DetailResult) result;

        int numResults = bk.size();

        // if no results then show an alert

        if(numResults == 0)
        {
            Lightpilot.showMessage("Tietoja",
                           (bk.category ==
                            Destination.CATEGORY_PERSON) ? "Henkilöitä ei löytynyt."
                                            : "Yrityksiä ei löytynyt.", null);
        }

        // if only one result has found, then go there directly

        else
        {
            ((SearchResultsScreen) Lightpilot.getScreen(13)).setResults(bk);

            if(numResults == 1)
            {
                DestinationScreen.show(bk.getItem(0), true);
            }
            else
            {
                Lightpilot.showScreen(13, true);
            }
        }
    }
}
