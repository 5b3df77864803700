/*
 * A navigation menu page that rebuilds its icon rows each time it is shown, keeping focus on the
 * row whose action code was focused before. open records which view should receive forwarded
 * commands, then navigates here. The search field starts a local search, and any command the page
 * does not handle goes to that view.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.SelectBox;

public class NavMenuScreen extends Page
{
    private SelectBox searchField = null;
    private Vector menu = new Vector();
    /**
     * Index of the view that gets forwarded commands; 0 also leaves out the last menu row.
     */
    private int activeIndex = 0;
    
    public NavMenuScreen(MainCanvas d)
    {
        super(d, 10, 36);
        scrolling = true;
        title = StringTable.strings[155];
        searchField = SelectBox.create(this, StringTable.strings[155], false, SelectBox.CAPS_WORD);
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2) };
    }
    
    public static void open(int dest) {
        // The cast requires view 36 to be a NavMenuScreen.
        NavMenuScreen nav = (NavMenuScreen)Lightpilot.getView(36); 
        nav.activeIndex = dest;
        Lightpilot.navigateTo(36, true);
    }
    
    public void onShow()
    {
        Object sel = getFocusedItem();
        // Focus is restored by action code, not by index, because rows come and go with the
        // country lists and activeIndex. The code is -1 when the focused item is not an
        // IconMenuItem.
        short selId = !(sel instanceof IconMenuItem) ? (short)-1 : ((IconMenuItem)sel).actionCode;
        menu.removeAllElements(); clearItems();
        menu.addElement(new IconMenuItem(this, 1, StringTable.strings[121], null, (short)158));
        // These two rows appear only when the matching country list is not empty.
        if (Country.getByRank(true).size() > 0)
        menu.addElement(new IconMenuItem(this, 2, StringTable.strings[127], null, (short)51));
        if (Country.getByRank(false).size() > 0)
        menu.addElement(new IconMenuItem(this, 3, StringTable.strings[126], null, (short)52));
        menu.addElement(new IconMenuItem(this, 0, StringTable.strings[118], null, (short)49));
        menu.addElement(new IconMenuItem(this, -1, StringTable.strings[119], null, (short)139));
        menu.addElement(new IconMenuItem(this, -1, StringTable.strings[128], null, (short)48));
        if (activeIndex != 0)
            menu.addElement(new IconMenuItem(this, 4, StringTable.strings[135], null, (short)50));
        layout();

        for (int i = 0; i < menu.size(); i++)
        {
            addItem((IconMenuItem)menu.elementAt(i));
            if (((IconMenuItem)menu.elementAt(i)).actionCode == selId)
            {
                setFocus(i);
            }
        }
    }
    
    /**
     * Rows stack from y 28 with a 1-pixel gap. With a row height of 20, rows start at 28, 49 and
     * 70, and n rows give a contentHeight of 28 + 21n.
     */
    public void layout()
    {
        int y = 28;
        for (int i = 0; i < menu.size(); i++)
        {
            ((IconMenuItem)menu.elementAt(i)).setBounds(0, y, width - 4, IconMenuItem.getRowHeight());
            y += IconMenuItem.getRowHeight() + 1;
        }
        contentHeight = y;
    }

    public void onCode(short cmd)
    {
        switch(cmd) {
        case 0:
            Lightpilot.popHistory();
            break;
        case 18:
            SearchQuery q = new SearchQuery();
            // The search uses the trimmed field text and the locator's current position, and its
            // results go to view 9.
            q.pattern = searchField.getText().trim();
            q.position = Lightpilot.locator.position;
            Lightpilot.showRequest(StringTable.strings[260], ServerRequest.createLocalSearchRequest(q, Lightpilot.getView(9)));
            break;
        case 22:
            dispatchKey(8, false);
            break;
        default:
            /* Forward to active view */
            Lightpilot.getView(activeIndex).onCode(cmd);
            break;
        }
    }
}
