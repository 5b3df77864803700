package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.RouteOption;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.TextBlock;

/**
 * A form where the route type and the POIs along the route are selected
 * and navigation to a destination is started.
 */
public class NavigateForm extends BaseScreen
{
    private Constants destination = null;
    private ChoiceField routeTypeList = null;
    private ChoiceField poiFilterList = null;
    private String title = null;
    /**
     * The title area is at least 37 px tall. For example, font height 12 gives titleHeight 37 and
     * textX (37+16-12)/2 = 20.
     */
    private int titleHeight = 15+Math.max(22, font.height+4);
    private int textX = (titleHeight+15+1-font.height)/2;
    private boolean routeRequested = false;
    
    /**
     * This reuses the single shared screen. The destination must be set before showing, because
     * paint draws its icon.
     */
    public static void showFor(Constants d)
    {
        NavigateForm nf = (NavigateForm)Lightpilot.getScreen(5);
        nf.setDestination(d);
        Lightpilot.showScreen(5);
    }
    
    public NavigateForm(MainCanvas mainCanvas)
    {
        super(mainCanvas, 4, 5); 
        
        this.title = "Navigera";

        this.commands = new Command2[2];
        commands[1] = Command2.create("Ok", (short) 2, 2);
                
        routeTypeList = new ChoiceField(this, "Typ av rutt", true);
        routeTypeList.setChoices(RouteOption.getOptions(), 0, (short) 1);
        addWidget(routeTypeList);
        
        poiFilterList = new ChoiceField(this, "POIs l\u00E4ngs rutt", true);
        addWidget(poiFilterList);
        
        setFocus(0);
    }
    
    public void onShow()
    {
        // Construct the POI list.
        Vector cats = PoiCategory.getFeatured();
        int count = cats.size();
        Vector pois = new Vector(2+count);

        // Settings.maxDistance stores the POI filter: -1 selects "<Ingen>" (0), and 0 or any
        // category id starts at "<Alla>" (1). A matching category below then overrides this.
        int index = Math.max(0, Math.min(1, Settings.maxDistance+1));
        
        pois.addElement("<Ingen>"); // 0
        pois.addElement("<Alla>");  // 1
        for (int i=0; i<count; i++)
        {
            PoiCategory p = (PoiCategory)cats.elementAt(i);
            // Category 1000 is left out of the list in night view.
            if (p.id!=1000 || !Settings.nightView)
            {
                pois.addElement(p);
                // Categories follow the two fixed entries.
                if (p.id==Settings.maxDistance)
                    index = i+2;
            }
        }
        
        poiFilterList.setChoices(pois, index, (short) 601, true);
    }
    
    public void layout()
    {
        int y = titleHeight+smallFont.height;
        routeTypeList.setBounds(6, y, width-12, lineHeight);
        y += lineHeight+2+smallFont.height;
        poiFilterList.setBounds(6, y, width-12, lineHeight);
    }
    
    private void setDestination(Constants c)
    {
        destination = c;
        title = font.wrapText(c.getName(), width-6-20);
        
        // Select the route type stored in the settings.
        Vector v = RouteOption.getOptions();
        for (int i=0; i<v.size(); i++)
        {
            RouteOption o = (RouteOption)v.elementAt(i);
            if (o.getType()==Settings.volume)
            {
                routeTypeList.setSelectedIndex(i);
                break;
            }
        }
        
        routeRequested = false;
        routeTypeList.enabled = true;
        // Route type 100 has no POI filter; the same rule is applied in commands 1 and 2.
        poiFilterList.enabled = Settings.volume!=100;
        commands[1].enabled = true;
    }
    
    public void paint(Graphics g)
    {
        drawHeader(g, titleHeight-1);
        
        g.drawImage(destination.getIcon(), 3, 18, 0);
        g.setColor(Skin.colors[3]);
        font.drawTextAt(g, title, 22, textX);

        Compass compass = Lightpilot.gps.compass;
        // A disabled Ok command means the form is waiting for a GPS fix, which was set in command
        // 2.
        if (commands[1].enabled)
        {
            // Just display warning about no GPS connection.
            if (compass.state==2)
            {
                int y = titleHeight+(lineHeight+smallFont.height)*2+6-1;
                TextBlock block = null;
                block = new TextBlock("Varning: Ingen GPS ansluten.",
                        font, width-6);
                block.wrap = true;
                block.draw(g, 3, y);
            }
        }
        else
        {
            // Still need to get a GPS fix. 
            String msg = null;
            if (compass.isAvailable())
                msg = "GPS-positionen har d\u00E5lig noggrannhet, avvaktar b\u00E4ttre position...";
            else
                msg = "Ingen GPS-position \u00E4r tillg\u00E4nglig, v\u00E4ntar p\u00E5 giltig position...";

            TextBlock block = new TextBlock(msg, font, width-6);
            block.wrap = true;
            block.draw(g, 3, titleHeight+1);
            
            // If we actually have a usable compass, start route computation.
            if (compass.isUsable() && compass.state!=2
                    && !routeRequested)
            {
                routeRequested = true;
                RouteOption opt = (RouteOption)routeTypeList.getSelected();
                Lightpilot.navigator.navigateTo(destination, opt.getType(),
                        false);
            }
        }
        
        super.paint(g);
    }
    
    public void onCommand(short command)
    {
        switch (command)
        {
        case 0:
            if (overlay!=null)
            {
                overlay = null;
                setFullscreen(false);
            }
            else
                Lightpilot.back();
            break;

        case 1:
        {
            RouteOption opt = (RouteOption)routeTypeList.getSelected();
            boolean enable = opt.getType()!=100;
            if (poiFilterList.enabled!=enable)
            {
                poiFilterList.enabled = enable;
                setFullscreen(false);
            }
            break;
        }
        
        case 2:
            // Ok is ignored while either choice list is open.
            if (routeTypeList.isOpen() || poiFilterList.isOpen())
                break;
            
            RouteOption opt = (RouteOption)routeTypeList.getSelected();
            int type = opt.getType();
            // Settings are saved only when the route type actually changed.
            if (Settings.volume!=type)
            {
                Settings.volume = type;
                Lightpilot.saveSettings();
            }

            if (type==100)
                NavigationScreen2.openWithTarget(destination);
            else
            {
                // Check if we already are there...
                Compass compass = Lightpilot.gps.compass;
                int distance = compass.distanceTo(destination.point);
                // The distance is compared with a threshold of 50; when below it, no route is
                // started.
                if (distance<50)
                {
                    Lightpilot.showDialog("Information", 
                            "Du befinner dig redan vid din destination.", 
                            null);
                    break;
                }
                
                // Warn about shortest route
                if (type==2 && 
                        !Settings.speechEnabled)
                {
                    Settings.speechEnabled = true;
                    Lightpilot.saveSettings();
                    ActionScreen ai = new ActionScreen("Information",
                            "Observera att rutt-typen kortaste ger den " +
                            "kortast m\u00F6jliga v\u00E4gen till din destination.\n\n" +
                            "Den tar inte h\u00E4nsyn till varken v\u00E4gkondition eller " +
                            "till\u00E5ten hastighet!",
                            null);
                    ai.commands = new Command2[] {
                            Command2.create("Ok", (short) 2, 1)
                    };
                    Lightpilot.showForm(ai);
                    break;
                }

                if (compass.isUsable())
                {
                    routeRequested = true;
                    Lightpilot.navigator.navigateTo(destination, opt.getType(),
                            false);
                }
                else
                {
                    // Wait for a usable GPS position before starting.
                    commands[1].enabled = false;
                    PoiListScreen.resetSelection();
                    routeTypeList.enabled = false;
                    poiFilterList.enabled = false;
                    setFocus(0);
                    setFullscreen(false);
                }
            }
            break;
        
        case 601:
        {
            int index = poiFilterList.getSelectedIndex();
            // This is the inverse of the mapping in onShow: index 0 stores -1, index 1 stores 0,
            // and later entries store the category id.
            if (index==0)
                Settings.maxDistance = -1;
            else if (index==1)
                Settings.maxDistance = 0;
            else
                Settings.maxDistance = 
                    ((PoiCategory)poiFilterList.getSelected()).id;
            Lightpilot.saveSettings();
            break;
        }
        }
    }
}
