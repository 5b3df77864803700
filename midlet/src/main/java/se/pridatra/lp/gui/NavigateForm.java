/*
 * Shows one RouteItem destination with choices for route type and POI filter, and starts
 * navigation when Ok is pressed. showFor puts the destination into the shared screen instance
 * before switching to it. Both choices are written into Settings as they change. For route type
 * 100, Ok opens NavigationStatusScreen directly. Other types first check the distance, may show a
 * one-time warning, then request a route, or disable Ok and wait. While waiting, paint() checks
 * the GPS state on each repaint and requests the route once, guarded by routeRequested.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.RouteOption;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;

/**
 * A form where the route type and the POIs along the route are selected
 * and navigation to a destination is started.
 */
public class NavigateForm extends Page
{
    private RouteItem destination = null;
    private SelectBox routeTypeList = null;
    private SelectBox poiFilterList = null;
    private String title = null;
    /**
     * For example, a text line height of 20 gives 15+max(22, 24) = 39 pixels for the header.
     */
    private int titleHeight = 15+Math.max(22, titleStyle.lineHeight+4);
    /**
     * This is the last coordinate passed to drawText for the title. With titleHeight 39 and line
     * height 20 it is (39+15+1-20)/2 = 17.
     */
    private int textX = (titleHeight+15+1-titleStyle.lineHeight)/2;
    /**
     * Keeps paint() from requesting the same route again on every repaint. setDestination resets
     * it for each new destination.
     */
    private boolean routeRequested = false;
    
    public static void showFor(RouteItem d)
    {
        // The destination must be set before the switch so that the title and route type are ready
        // when the screen is shown.
        NavigateForm nf = (NavigateForm)Lightpilot.getScreen(5);
        nf.setDestination(d);
        Lightpilot.switchScreen(5, false);
    }
    
    public NavigateForm(MainCanvas mainCanvas)
    {
        super(mainCanvas, 4, 5); 
        
        this.title = "Navigera";

        // Slot 1 holds Ok, whose enabled flag also marks whether the form is waiting for a GPS
        // position.
        this.menuItems = new ActionCommand[2];
        menuItems[1] = ActionCommand.create("Ok", (short) 2, 2);
                
        routeTypeList = new SelectBox(this, "Typ av rutt", true);
        // Command code 1 matches the onCode case that shows or hides the POI list when the route
        // type changes.
        routeTypeList.setItems(RouteOption.getOptions(), 0, (short) 1);
        addItem(routeTypeList);
        
        poiFilterList = new SelectBox(this, "POIs l\u00E4ngs rutt", true);
        addItem(poiFilterList);
        
        setFocus(0);
    }
    
    /**
     * The list is rebuilt on every show, so it follows the current categories and the speed camera
     * setting.
     */
    public void onShow()
    {
        // Construct the POI list.
        Vector cats = PoiCategory.getDefaultCategories();
        int count = cats.size();
        Vector pois = new Vector(2+count);

        // Settings.routePoiCategory stores the POI filter: -1 selects "<Ingen>" (0), and 0 or any
        // category id starts at "<Alla>" (1). A matching category below then overrides this.
        int index = Math.max(0, Math.min(1, Settings.routePoiCategory+1));
        
        pois.addElement("<Ingen>"); // 0
        pois.addElement("<Alla>");  // 1
        for (int i=0; i<count; i++)
        {
            PoiCategory p = (PoiCategory)cats.elementAt(i);
            // Category code 1000 is left out while Settings.speedCameraWarning is on. A stored
            // filter on that code then falls back to the default index.
            if (p.code!=1000 || !Settings.speedCameraWarning)
            {
                pois.addElement(p);
                // Categories follow the two fixed entries.
                if (p.code==Settings.routePoiCategory)
                    index = pois.size()-1;
            }
        }
        
        // Command code 601 matches the onCode case that turns the chosen index back into
        // Settings.routePoiCategory.
        poiFilterList.setItemsSearchable(pois, index, (short) 601, true);
    }
    
    public void layout()
    {
        // Each list sits one label line of scrollMetrics height below the item above it.
        int y = titleHeight+scrollMetrics.lineHeight;
        routeTypeList.setBounds(6, y, width-12, lineHeight);
        y += lineHeight+2+scrollMetrics.lineHeight;
        poiFilterList.setBounds(6, y, width-12, lineHeight);
    }
    
    private void setDestination(RouteItem c)
    {
        destination = c;
        // The width-26 limit leaves room for the destination icon that paint() draws left of the
        // title.
        title = titleStyle.truncateToWidth(c.getName(), width-6-20);
        
        // Select the route type stored in the settings.
        Vector v = RouteOption.getOptions();
        // If no option matches Settings.routeType, the list keeps its current selection.
        for (int i=0; i<v.size(); i++)
        {
            RouteOption o = (RouteOption)v.elementAt(i);
            if (o.getType()==Settings.routeType)
            {
                routeTypeList.selectItem(i);
                break;
            }
        }
        
        // Resets the waiting state from an earlier destination: both lists are shown again and Ok
        // is enabled. The POI list stays hidden for route type 100.
        routeRequested = false;
        routeTypeList.visible = true;
        poiFilterList.visible = Settings.routeType!=100;
        menuItems[1].enabled = true;
    }
    
    public void paint(Graphics g)
    {
        drawHeaderBar(g, titleHeight-1);
        
        destination.paint(g, 3, 18, 0);
        g.setColor(Skin.colors[3]);
        titleStyle.drawText(g, title, 22, textX);

        CompassBar compass = Lightpilot.gpsReceiver.position;
        // With Ok enabled the form is in normal selection mode and only shows a warning when
        // compass.state is 2. Otherwise it is waiting after Ok, and this paint starts the route
        // request once the position becomes usable.
        if (menuItems[1].enabled)
        {
            // Just display warning about no GPS connection.
            if (compass.state==2)
            {
                int y = titleHeight+(lineHeight+scrollMetrics.lineHeight)*2+6-1;
                TextBlock block = null;
                block = new TextBlock("Varning: Ingen GPS ansluten.",
                        titleStyle, width-6);
                block.centered = true;
                block.paintItems(g, 3, y);
            }
        }
        else
        {
            // Still need to get a GPS fix. 
            String msg = null;
            if (compass.isReady())
                msg = "GPS-positionen har d\u00E5lig noggrannhet, avvaktar b\u00E4ttre position...";
            else
                msg = "Ingen GPS-position \u00E4r tillg\u00E4nglig, v\u00E4ntar p\u00E5 giltig position...";

            TextBlock block = new TextBlock(msg, titleStyle, width-6);
            block.centered = true;
            block.paintItems(g, 3, titleHeight+1);
            
            // If we actually have a usable compass, start route computation.
            if (compass.isVisible() && compass.state!=2
                    && !routeRequested)
            {
                routeRequested = true;
                RouteOption opt = (RouteOption)routeTypeList.getValue();
                Lightpilot.navigator.requestRoute(destination, opt.getType(),
                        false);
            }
        }
        
        super.paint(g);
    }
    
    public void onCode(short command)
    {
        switch (command)
        {
        case 0:
            // Back first closes an open list overlay and only leaves the screen when none is open.
            if (overlay!=null)
            {
                overlay = null;
                updateDisplay(false);
            }
            else
                Lightpilot.goBack();
            break;

        case 1:
        {
            RouteOption opt = (RouteOption)routeTypeList.getValue();
            boolean enable = opt.getType()!=100;
            if (poiFilterList.visible!=enable)
            {
                poiFilterList.visible = enable;
                updateDisplay(false);
            }
            break;
        }
        
        case 2:
            // Ok is ignored while either list's dropdown is open as the overlay.
            if (overlay == routeTypeList.list || overlay == poiFilterList.list)
                break;
            
            RouteOption opt = (RouteOption)routeTypeList.getValue();
            int type = opt.getType();
            // Settings are saved only when the route type actually changed.
            if (Settings.routeType!=type)
            {
                Settings.routeType = type;
                Lightpilot.saveSettings();
            }

            if (type==100)
                NavigationStatusScreen.openWithTarget(destination);
            else
            {
                // Check if we already are there...
                CompassBar compass = Lightpilot.gpsReceiver.position;
                int distance = compass.distanceTo(destination.location);
                // A distance under 50, as returned by distanceTo, ends here with a message and
                // starts no route.
                if (distance<50)
                {
                    se.pridatra.lp.Lightpilot.showMessage("Information", 
                            "Du befinner dig redan vid din destination.", 
                            null);
                    break;
                }
                
                // Warn about shortest route
                if (type==2 && 
                        !Settings.shortestRouteWarned)
                {
                    Settings.shortestRouteWarned = true;
                    Lightpilot.saveSettings();
                    ActionScreen ai = new ActionScreen("Information",
                            "Observera att rutt-typen kortaste ger den " +
                            "kortast m\u00F6jliga v\u00E4gen till din destination.\n\n" +
                            "Den tar inte h\u00E4nsyn till varken v\u00E4gkondition eller " +
                            "till\u00E5ten hastighet!",
                            null);
                    ai.menuItems = new ActionCommand[] {
                            ActionCommand.create("Ok", (short) 2, 1)
                    };
                    se.pridatra.lp.Lightpilot.showDialog(ai);
                    break;
                }

                // With a visible position the route is requested now. Otherwise Ok is disabled and
                // the lists hidden, and paint() requests the route later.
                if (compass.isVisible())
                {
                    routeRequested = true;
                    Lightpilot.navigator.requestRoute(destination, opt.getType(),
                            false);
                }
                else
                {
                    // Wait for a usable GPS position before starting.
                    menuItems[1].enabled = false;
                    midlet.refreshCommands();
                    routeTypeList.visible = false;
                    poiFilterList.visible = false;
                    setFocus(0);
                    updateDisplay(false);
                }
            }
            break;
        
        case 601:
        {
            int index = poiFilterList.getSelectedIndex();
            // This is the reverse of the mapping in onShow: index 0 stores -1, index 1 stores 0,
            // and later entries store their category code.
            if (index==0)
                Settings.routePoiCategory = -1;
            else if (index==1)
                Settings.routePoiCategory = 0;
            else
                Settings.routePoiCategory = 
                    ((PoiCategory)poiFilterList.getValue()).code;
            Lightpilot.saveSettings();
            break;
        }
        }
    }
}
