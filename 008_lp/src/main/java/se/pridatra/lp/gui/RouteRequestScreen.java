package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.ScreenWriter;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ItemList;

public class RouteRequestScreen extends BaseScreen implements Runnable {
    private Destination route = null;
    private ChoiceField routeTypeChoice = null, servicesChoice = null;
    private String message = null;
    /**
     * Header area is at least 22 px below the 15 px title. textY centres the text in it: font
     * height 12 gives contentTop 37 and textY 20.
     */
    private int contentTop = 15 + Math.max(22, font.height+4), textY = (contentTop + 15 + 1 - font.height)/2;
    private boolean gpsRequested = false;

    /**
     * The screen instance is shared, so applyRoute resets its state before each show.
     */
    public static void openForRoute(Destination route) {
        RouteRequestScreen screen =
            (RouteRequestScreen)Lightpilot.getScreen(5);
        screen.applyRoute(route);
        Lightpilot.showScreen(5, false);
    }

    public RouteRequestScreen(MapCanvas parent) {
        super(parent, 4, 5);
        message = "Hae reitti";
        commands = new Command2[2];
        commands[1] = Command2.create("OK", (short) 2, 2);
        routeTypeChoice = new ChoiceField(this, "Reittityyppi", true);
        Vector items = new Vector();
        // Types 0 to 5, then 7, then -1. Type -1 only sets a navigation target when OK is pressed.
        for(int i=0; i < 6; i++)
            items.addElement(Route.name(i));
        items.addElement(Route.name(7));
        items.addElement(Route.name(-1));
        routeTypeChoice.setChoices(items, 0, (short) 1);
        add(routeTypeChoice);
        
        servicesChoice = new ChoiceField(this, "Reitin varrella olevat palvelut", true);
        add(servicesChoice);
        setFocus(0);

        if(!Lightpilot.debug) {
        }
    }
    
    /**
     * List order is "none" (speedLimit -1), "all" (speedLimit 0), then categories. Command 601
     * relies on this order. speedLimit holds the chosen service category here.
     */
    public void onShow() {
        Vector services = PoiCategory.getRouteCategories();
        int n = services.size();
        Vector choices = new Vector(n+2);
        choices.addElement("<Ei mitään>");
        choices.addElement("<Kaikki>");

        int selected = 1;
        if(Settings.speedLimit == -1) selected = 0;

        for(int i=0; i < n; i++) {
            PoiCategory c = (PoiCategory) services.elementAt(i);
            // Category 1000 is hidden while hints are enabled
            if(c.id != 1000 || !Settings.showHints) {
                choices.addElement(c);
                if(c.id == Settings.speedLimit)
                    selected = choices.size()-1;
            }
        }

        servicesChoice.setChoices(choices, selected, (short) 601, true);
        // A stored category that is no longer listed falls back to "all", and the setting is reset
        // to match.
        if(selected == 1 && Settings.speedLimit != 0)
            Settings.speedLimit = 0;
    }

    public void layout() {
        int y = contentTop + smallFont.height;
        routeTypeChoice.setBounds(6, y, width-12, lineGap);
        
        y += 2 + lineGap + smallFont.height;
        servicesChoice.setBounds(6, y, width-12, lineGap);
        
        if(!Lightpilot.debug) {
        }
    }

    private void applyRoute(Destination route) {
        this.route = route;
        // Leaves room for the 20 px route icon, which is drawn left of the text at x 22.
        message = font.wrap(route.getName(), width - 6 - 20);

        // Set the default route type after what's saved in settings.
        ItemList list = routeTypeChoice.list;
        // scaleLevel holds the last route type. If its name is not listed, the current selection
        // stays.
        String type = Route.name(Settings.scaleLevel);
        for(int i=0; i < list.size(); i++) {
            if(list.get(i).equals(type)) {
                routeTypeChoice.select(i);
                break;
            }
        }
        gpsRequested = false;
        routeTypeChoice.enabled = true;
        servicesChoice.enabled = (Settings.scaleLevel != -1);
        commands[1].enabled = true;
    }

    public void paint(Graphics g) {
        paintFrame(g, contentTop - 1);
        route.paint(g, 3, 18, 0);
        g.setColor(Skin.palette[3]);
        font.drawText(g, message, 22, textY);

        GpsState state;

        state = Lightpilot.gps.state;
        ScreenWriter sw;
        // commands[1] is disabled only while waiting for the GPS after OK.
        if(commands[1].enabled) {
            if(state.status == 2) {
                int y = contentTop + 6 + (lineGap+smallFont.height)*2 - 1;
                sw = new ScreenWriter("Ei GPS-laitetta", font, width - 6);
                sw.centered = true;
                sw.draw(g, 3, y);
            }
        } else {
            String s = state.isWeak() ?
                "GPS-paikannuksen tarkkuus on heikko, haetaan tarkempaa sijaintia." :
                "GPS-paikannus ei onnistu, haetaan satelliitteja";
            sw = new ScreenWriter(s, font, width - 6);
            sw.centered = true;
            sw.draw(g, 3, contentTop + 1);
            // Starts the route once the fix is ready. gpsRequested stops repeated paints from
            // starting it again, and callSerially runs it outside paint.
            if(state.isReady() &&
               state.status != 2 &&
               !gpsRequested) {
                gpsRequested = true;
                Lightpilot.ui.display.callSerially(this);
            }
        }
        
        super.paint(g);
    }

    public void run() {
        Lightpilot.router.startRoute(route, Settings.scaleLevel, false);
    }
    
    public void handleCommand(short command) {
        switch(command) {
        case 0:
            if(popup != null) {
                popup = null;
                refresh(false);
            } else
                Lightpilot.back();
            break;
        case 1:
            // Route type -1 has no route, so its service choice is disabled.
            boolean enable = !routeTypeChoice.getSelected().equals(Route.name(-1));
            if(servicesChoice.enabled != enable) {
                servicesChoice.enabled = enable;
                refresh(false);
            }
            break;
        case 2:
            if(routeTypeChoice.isEmpty() ||
               servicesChoice.isEmpty()) return;

            String type = (String) routeTypeChoice.getSelected();
            int level = Settings.scaleLevel;
            // Maps the chosen name back to a type in -1..9. If no name matches, the saved type is
            // kept.
            for(int i=-1; i < 10; i++)
                if(Route.name(i).equals(type)) {
                    level = i;
                    break;
                }

            if(Settings.scaleLevel != level) {
                Settings.scaleLevel = level;
                Lightpilot.saveSettings();
            }

            if(level == -1) {
                NavInfoScreen.setTarget(route);
                break;
            }

            // Already close to the destination: there's no need to get a route.
            GpsState state = Lightpilot.gps.state;
            if(state.distanceTo(route.locationId) < 50) {
                Lightpilot.showMessage("Tietoja", "Olet jo määränpäässä", null);
                return;
            }

            // The shortest-route notice is shown only the first time, tracked by showTraffic. The
            // route is not started then, and OK must be pressed again.
            if(level == 2 && !Settings.showTraffic) {
                Settings.showTraffic = true;
                Lightpilot.saveSettings();
                MessageAlert a = new MessageAlert
                    ("Tietoja",
                     "Huomaa, että \"lyhin\" reittityyppi tarjoaa lyhimmän mahdollisen reitin määräpaikkaan.\n\nJärjestelmä ei ota huomioon teiden kuntoa tai nopeusrajoituksia!",
                     null);
                a.commands = new Command2[] { Command2.create("OK", (short) 2, 1) };
                Lightpilot.showAlert(a);
                break;
            }

            if(state.isReady()) {
                gpsRequested = true;
                Lightpilot.router.startRoute(route, level, false);
            } else {
                // The user may be waiting for the GPS to start, disable options
                commands[1].enabled = false;
                GpsWait.start();
                routeTypeChoice.enabled = false;
                servicesChoice.enabled = false;
                setFocus(0);
                refresh(false);
            }
            break;

        case 601: // Select route service
            int k = servicesChoice.getSelectedIndex();
            if(k == 0)
                Settings.speedLimit = -1;
            else if(k == 1)
                Settings.speedLimit = 0;
            else {
                PoiCategory c = (PoiCategory)servicesChoice.getSelected();
                Settings.speedLimit = c.id;
            }
            Lightpilot.saveSettings();
            break;
        }
    }
}
