package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.MenuList;

public class NavMenuScreen extends TitledScreen
{
    private ChoiceWidget searchField = null;
    private MenuList menu = new MenuList(false);
    private int activeIndex = 0;
    
    public NavMenuScreen(Display d)
    {
        super(d, 10, 36);
        scrollable = true;
        setAutoClose(true);
        setTitle(Strings.table[155]);
        setLabel(Strings.table[147]);
    }
    
    public static void open(int dest) {
        NavMenuScreen nav = (NavMenuScreen)Lightpilot.getView(36); 
        nav.activeIndex = dest;
        Lightpilot.showView(36, true);
    }
    
    public void onTimer(int dt)
    {
        MenuItem sel = (MenuItem)getCurrent();
        short selId = sel == null ? (short)-1 : sel.id;
        menu.clear(); clearItems();
        menu.add(new MenuItem(this, "findNearby_40x40", Strings.table[121], null, (short)158, 2));
        if (AccountScreen.hasAccount())
        menu.add(new MenuItem(this, "findPerson_40x40", Strings.table[127], null, (short)51, 2));
        if (AccountScreen.isLoggedIn())
        menu.add(new MenuItem(this, "findCompany_40x40", Strings.table[126], null, (short)52, 2));
        menu.add(new MenuItem(this,"findAddress_40x40", Strings.table[118], null, (short)49, 2));
        menu.add(new MenuItem(this,"findIntersection_40x40", Strings.table[119], null, (short)139, 2));
        menu.add(new MenuItem(this,"findPosition_40x40", Strings.table[128], null, (short)48, 2));
        if (activeIndex != 0)
            menu.add(new MenuItem(this,"favourites_96x96", Strings.table[135], null, (short)50, 2));
        layout();
        menu.setParent(this);

        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.get(i).id == selId)
            {
                select(i);
            }
        }
    }
    
    public boolean layout()
    {
        contentHeight = menu.layoutIn(this, 0);
        return true;
    }

    public void onEvent(short cmd, Object source)
    {
        switch(cmd) {
        case 0:
            Lightpilot.goBack();
            break;
        case 18:
            Request q = Request.ofText(searchField.getText().trim(),
                Lightpilot.gps.fix, Lightpilot.getView(8));
            Lightpilot.runRequest(Strings.table[260], q);
            break;
        case 22:
            showScreen(8, false);
            break;
        default:
            /* Forward to active view */
            Lightpilot.getView(activeIndex).onEvent(cmd, null);
            break;
        }
    }
}
