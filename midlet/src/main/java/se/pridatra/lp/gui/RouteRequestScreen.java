/*
 * Requests a route to a chosen RouteItem. openForRoute loads the item into view 5 and navigates
 * there, and the screen offers a route type box and a box for services along the route. onShow
 * rebuilds the service choices from the default POI categories and Settings.routePoiCategory.
 * onCode writes the choices into Settings and then sets a direct target, shows a message, or asks
 * Lightpilot.navigation for a route. If OK is pressed while the position is not visible, OK and
 * both boxes are disabled; paint later posts this Runnable through callSerially once the position
 * is visible, and gpsRequested limits that to one post per wait.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.SelectableListWidget;

public class RouteRequestScreen extends Page implements Runnable {
    private RouteItem route = null;
    private SelectBox routeTypeChoice = null, servicesChoice = null;
    private String message = null;
    /**
     * contentTop is the header height: 15 px plus the larger of 22 and the title line height + 4.
     * textY places the route name inside that band. Example: line height 16 gives contentTop 37
     * and textY (37+16-16)/2 = 18.
     */
    private int contentTop = 15 + Math.max(22, titleStyle.lineHeight+4), textY = (contentTop + 15 + 1 - titleStyle.lineHeight)/2;
    /**
     * Set once the route request has been issued or posted for the current route; applyRoute
     * clears it.
     */
    private boolean gpsRequested = false;

    public static void openForRoute(RouteItem route) {
        RouteRequestScreen screen =
            (RouteRequestScreen)Lightpilot.getView(5);
        // applyRoute runs before navigateTo because paint dereferences route.
        screen.applyRoute(route);
        Lightpilot.navigateTo(5, false);
    }

    public RouteRequestScreen(MainCanvas parent) {
        super(parent, 4, 5);
        message = "Hae reitti";
        // Slot 0 is left null, and slot 1 holds the OK command with code 2.
        menuItems = new ActionCommand[2];
        menuItems[1] = ActionCommand.create("OK", (short) 2, 2);
        routeTypeChoice = new SelectBox(this, "Reittityyppi", true);
        Vector items = new Vector();
        // Options 0 to 5, then 7, then -1 are offered. Case 2 of onCode maps a chosen name back by
        // searching -1 through 9.
        for(int i=0; i < 6; i++)
            items.addElement(Route.getOptionName(i));
        items.addElement(Route.getOptionName(7));
        items.addElement(Route.getOptionName(-1));
        // Command 1, given here, is handled in onCode to show or hide the services box when the
        // route type changes.
        routeTypeChoice.setItems(items, 0, (short) 1);
        addItem(routeTypeChoice);
        
        servicesChoice = new SelectBox(this, "Reitin varrella olevat palvelut", true);
        addItem(servicesChoice);
        setFocus(0);

        if(!Lightpilot.touchMode) {
        }
    }
    
    /**
     * List order is "none" (selectedIndex -1), "all" (selectedIndex 0), then categories. Command 601
     * relies on this order. selectedIndex holds the chosen service category here.
     */
    public void onShow() {
        Vector services = PoiCategory.getDefaultCategories();
        int n = services.size();
        Vector choices = new Vector(n+2);
        choices.addElement("<Ei mitään>");
        choices.addElement("<Kaikki>");

        // The default is "all" at index 1. A setting of -1 selects "none" at index 0, and a
        // matching category code overrides either.
        int selected = 1;
        if(Settings.routePoiCategory == -1) selected = 0;

        for(int i=0; i < n; i++) {
            PoiCategory c = (PoiCategory) services.elementAt(i);
            // Category 1000 is hidden while hints are enabled
            if(c.code != 1000 || !Settings.speedCameraWarning) {
                choices.addElement(c);
                if(c.code == Settings.routePoiCategory)
                    selected = choices.size()-1;
            }
        }

        servicesChoice.setItemsSearchable(choices, selected, (short) 601, true);
        // If no listed category matched and the setting was not -1, it is reset to 0, the value
        // case 601 stores for "all".
        if(selected == 1 && Settings.routePoiCategory != 0)
            Settings.routePoiCategory = 0;
    }

    public void layout() {
        // The first box starts one scrollMetrics line below the header, and the second starts one
        // spacing, one line and 2 px further down.
        int y = contentTop + scrollMetrics.lineHeight;
        routeTypeChoice.setBounds(6, y, width-12, spacing);
        
        y += 2 + spacing + scrollMetrics.lineHeight;
        servicesChoice.setBounds(6, y, width-12, spacing);
        
        if(!Lightpilot.touchMode) {
        }
    }

    private void applyRoute(RouteItem route) {
        this.route = route;
        // The name is truncated so that it fits to the right of route.paint, with the text
        // starting at x 22.
        message = titleStyle.truncateToWidth(route.getName(), width - 6 - 20);

        // Set the default route type after what's saved in settings.
        SelectableListWidget list = routeTypeChoice.list;
        // zoomLevel holds the last route type. If its name is not listed, the current selection
        // stays.
        String type = Route.getOptionName(Settings.routeType);
        // Stops at the first option whose name equals the saved type's name.
        for(int i=0; i < list.getCount(); i++) {
            if(list.getItem(i).equals(type)) {
                routeTypeChoice.selectItem(i);
                break;
            }
        }
        gpsRequested = false;
        routeTypeChoice.visible = true;
        // The services box is hidden for route type -1, the same rule case 1 applies when the
        // selection changes.
        servicesChoice.visible = (Settings.routeType != -1);
        // Re-enables OK in case an earlier wait for the GPS disabled it.
        menuItems[1].enabled = true;
    }

    public void paint(Graphics g) {
        drawHeaderBar(g, contentTop - 1);
        route.paint(g, 3, 18, 0);
        g.setColor(Skin.palette[3]);
        titleStyle.drawText(g, message, 22, textY);

        CompassBar state;

        state = Lightpilot.locator.position;
        TextBlock sw;
        // menuItems[1] is disabled only while waiting for the GPS after OK.
        if(menuItems[1].enabled) {
            // With position state 2, a centred notice is drawn below both select boxes.
            if(state.state == 2) {
                int y = contentTop + 6 + (spacing+scrollMetrics.lineHeight)*2 - 1;
                sw = new TextBlock("Ei GPS-laitetta", titleStyle, width - 6);
                sw.centered = true;
                sw.paintItems(g, 3, y);
            }
        } else {
            String s = state.isReady() ?
                "GPS-paikannuksen tarkkuus on heikko, haetaan tarkempaa sijaintia." :
                "GPS-paikannus ei onnistu, haetaan satelliitteja";
            sw = new TextBlock(s, titleStyle, width - 6);
            sw.centered = true;
            sw.paintItems(g, 3, contentTop + 1);
            // This check runs on every repaint while OK is disabled. gpsRequested ensures run is
            // posted only once, and callSerially moves the route request out of paint.
            if(state.isVisible() &&
               state.state != 2 &&
               !gpsRequested) {
                gpsRequested = true;
                Lightpilot.instance.display.callSerially(this);
            }
        }
        
        super.paint(g);
    }

    public void run() {
        // Uses Settings.routeType, which case 2 saved before disabling OK.
        Lightpilot.navigation.requestRoute(route, Settings.routeType, false);
    }
    
    public void onCode(short command) {
        switch(command) {
        // Command 0 first dismisses an overlay if one is shown, and leaves the screen only when no
        // overlay is showing.
        case 0:
            if(overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else
                Lightpilot.popHistory();
            break;
        case 1:
            // The services box is shown for every route type except -1, and the display is redrawn
            // only when its visibility actually changes.
            boolean enable = !routeTypeChoice.getValue().equals(Route.getOptionName(-1));
            if(servicesChoice.visible != enable) {
                servicesChoice.visible = enable;
                updateDisplay(false);
            }
            break;
        case 2:
            // Both boxes need items before OK does anything.
            if(routeTypeChoice.getItemCount() == 0 ||
               servicesChoice.getItemCount() == 0) return;

            String type = (String) routeTypeChoice.getValue();
            int level = Settings.routeType;
            // Maps the chosen name back to its option number. If no name from -1 to 9 matches,
            // level keeps the saved type.
            for(int i=-1; i < 10; i++)
                if(Route.getOptionName(i).equals(type)) {
                    level = i;
                    break;
                }

            // Settings are saved only when the route type has changed.
            if(Settings.routeType != level) {
                Settings.routeType = level;
                Lightpilot.saveSettings();
            }

            // Option -1 requests no route; the destination goes straight to NavInfoScreen.
            if(level == -1) {
                NavInfoScreen.setTarget(route);
                break;
            }

            // Already close to the destination: there's no need to get a route.
            CompassBar state = Lightpilot.locator.position;
            // A distance below 50 from the current position shows a message and requests nothing.
            if(state.distanceTo(route.location) < 50) {
                Lightpilot.showMessage("Tietoja", "Olet jo määränpäässä", null);
                return;
            }

            // The shortest-route notice is shown only the first time, tracked by fullScreen. The
            // route is not started then, and OK must be pressed again.
            if(level == 2 && !Settings.shortestRouteWarned) {
                // The flag is saved before the dialog is shown, so option 2 shows the notice only
                // once.
                Settings.shortestRouteWarned = true;
                Lightpilot.saveSettings();
                MessageAlert a = new MessageAlert
                    ("Tietoja",
                     "Huomaa, että \"lyhin\" reittityyppi tarjoaa lyhimmän mahdollisen reitin määräpaikkaan.\n\nJärjestelmä ei ota huomioon teiden kuntoa tai nopeusrajoituksia!",
                     null);
                a.menuItems = new ActionCommand[] { ActionCommand.create("OK", (short) 2, 1) };
                Lightpilot.showDialog(a);
                break;
            }

            // With the position visible, the route is requested at once. Otherwise the screen
            // waits, and paint issues the request later through run.
            if(state.isVisible()) {
                gpsRequested = true;
                Lightpilot.navigation.requestRoute(route, level, false);
            } else {
                // The user may be waiting for the GPS to start, disable options
                menuItems[1].enabled = false;
                midlet.refreshCommands();
                routeTypeChoice.visible = false;
                servicesChoice.visible = false;
                // Focus goes back to the first item because both boxes are now hidden.
                setFocus(0);
                updateDisplay(false);
            }
            break;

        case 601: // Select route service
            // Relies on the order built in onShow: index 0 stores -1, index 1 stores 0, and any
            // later index holds a PoiCategory whose code is stored.
            int k = servicesChoice.getSelectedIndex();
            if(k == 0)
                Settings.routePoiCategory = -1;
            else if(k == 1)
                Settings.routePoiCategory = 0;
            else {
                PoiCategory c = (PoiCategory)servicesChoice.getValue();
                Settings.routePoiCategory = c.code;
            }
            Lightpilot.saveSettings();
            break;
        }
    }
}
