/*
 * Lets the user pick a route type and a POI category for a chosen destination before a route is
 * requested. openFor gives the route to the view 4 instance and then navigates there. The route
 * type list is built once; the POI list is rebuilt on each show from the default categories and
 * Settings.routePoiCategory. Ok (code 2) saves the chosen type and then either shows the target,
 * warns, requests the route at once, or hides the controls to wait for GPS. In the waiting state,
 * paint starts routing once a position becomes visible, and routingStarted keeps it to one
 * request.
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
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.SelectableListWidget;

public class RouteNavigateScreen extends Page implements Runnable {
    private RouteItem selectedRoute = null;
    private SelectBox routeTypeList = null;
    private SelectBox poiList = null;
    private String routeTitle = null;
    /**
     * The header bar is at least 22 pixels tall, or the title line height + 4. For example,
     * lineHeight 20 gives 26 + 24 = 50.
     */
    private int listY = 26 + Math.max(22, ListScreen.titleStyle.lineHeight + 4);
    /**
     * This centers the title line between y 26 and listY. For example, (50 + 27 - 20) / 2 = 28.
     */
    private int titleY = (listY + 26 + 1 - ListScreen.titleStyle.lineHeight) / 2;
    private Button okButton;
    private boolean routingStarted = false;

    /**
     * Code 801 recognizes the "all" row by comparing against this text.
     */
    private String allLabel = "<Alla>";

    public static void openFor(RouteItem ri) {
        ((RouteNavigateScreen) Lightpilot.getView(4)).setRoute(ri);
        Lightpilot.navigateTo(4, false);
    }

    public RouteNavigateScreen(MainCanvas maincanvas) {
        super(maincanvas, 4, 4);
        this.routeTitle = "Navigera";
        this.menuItems = new ActionCommand[2];
        this.menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
        this.menuItems[1] = ActionCommand.create("Ok", (short) 2, 2);

        this.routeTypeList = new SelectBox(this, "Typ av rutt", true);
        Vector vector = new Vector();
        // Option ids 0 to 5, 7 and -1 are offered, in this order; -1 leads to the target info
        // screen instead of a route.
        vector.addElement(Route.getOptionName(0));
        vector.addElement(Route.getOptionName(1));
        vector.addElement(Route.getOptionName(2));
        vector.addElement(Route.getOptionName(3));
        vector.addElement(Route.getOptionName(4));
        vector.addElement(Route.getOptionName(5));
        vector.addElement(Route.getOptionName(7));
        vector.addElement(Route.getOptionName(-1));
        // A change in this list sends code 1, which onCode uses to show or hide poiList.
        this.routeTypeList.setItems(vector, 0, (short) 1);
        addItem(this.routeTypeList);

        this.poiList = new SelectBox(this, "POIs längs rutt", true);
        addItem(this.poiList);

        setFocus(0);
        // In touch mode there is no Ok button and okButton stays null; layout and setRoute return
        // early here.
        if (Lightpilot.touchMode) return;

        this.okButton = new Button(this, "Ok", (short) 2);
        addItem(okButton);
    }

    public void onShow() {
        // Row 0 "<Ingen>" stands for -1, row 1 allLabel for 0, and categories follow. The
        // preselected row j defaults to 1, is 0 for a setting of -1, and is otherwise the row
        // whose code matches.
        Vector vector = PoiCategory.getDefaultCategories();
        int i = vector.size();
        Vector vector1 = new Vector(i + 2);
        vector1.addElement("<Ingen>");
        vector1.addElement(allLabel);
        int j = 1;
        if (Settings.routePoiCategory == -1) {
            j = 0;
        }
        for (int k = 0; k < i; k++) {
            PoiCategory poicategory = (PoiCategory) vector.elementAt(k);
            // Category code 1000 is left out while Settings.speedCameraWarning is set.
            if ((poicategory.code != 1000) || (!Settings.speedCameraWarning)) {
                vector1.addElement(poicategory);
                if (poicategory.code == Settings.routePoiCategory) {
                    j = vector1.size() - 1;
                }
            }
        }

        poiList.setItemsSearchable(vector1, j, (short) 801, true);
        // A saved category that is no longer listed falls back to "all" (0) in memory; this is not
        // saved here.
        if ((j == 1) && (Settings.routePoiCategory != 0)) {
            Settings.routePoiCategory = 0;
        }

        focusItem(okButton);
    }

    public void layout() {
        // Each select box has a label line above it. The Ok button sits at least 3 pixels below
        // poiList, or else lineHeight + 30 above the bottom.
        int ly = listY + ListScreen.scrollMetrics.lineHeight;
        routeTypeList.setBounds(6, ly, width - 12, ListScreen.spacing);

        ly += 2 + ListScreen.spacing + ListScreen.scrollMetrics.lineHeight;
        poiList.setBounds(6, ly, width - 12, ListScreen.spacing);

        ly += ListScreen.spacing + 3;
        if (Lightpilot.touchMode) return;

        int j1 = width / 3;
        ly = Math.max(height - ListScreen.lineHeight - 30, ly + 3);
        okButton.setBounds((width - j1) / 2, ly, j1, ListScreen.lineHeight);
    }

    private void setRoute(RouteItem rt) {
        selectedRoute = rt;
        // Twenty pixels are kept free for what selectedRoute.paint draws at x 3; the title text
        // starts at x 22.
        routeTitle = ListScreen.titleStyle.truncateToWidth(rt.getName(), width - 6 - 20);
        SelectableListWidget list = routeTypeList.list;
        // The last chosen route type is preselected here.
        String defroute = Route.getOptionName(Settings.routeType);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i).equals(defroute)) {
                routeTypeList.selectItem(i);
                break;
            }
        }

        // Clears the waiting state of an earlier request. poiList is hidden when the saved type is
        // -1.
        routingStarted = false;
        routeTypeList.visible = true;
        poiList.visible = (Settings.routeType != -1);
        menuItems[0].enabled = true;
        menuItems[1].enabled = true;
        if (Lightpilot.touchMode) return;
        okButton.visible = true;
    }

    public void paint(Graphics g) {
        drawHeaderBar(g, listY - 1);
        selectedRoute.paint(g, 3, 29, 0);
        g.setColor(Skin.palette[3]);
        ListScreen.titleStyle.drawText(g, routeTitle, 22, titleY);

        CompassBar compass = Lightpilot.locator.position;
        // When the command is enabled, the normal form is shown, with a "no GPS" note when compass
        // state is 2. When it is disabled (after code 2 without a position), the waiting text
        // replaces the lists. callSerially then runs run() later on the display thread, once a
        // position is visible.
        if (menuItems[1].enabled) {
            if (compass.state == 2) {
                int tby = listY + (ListScreen.spacing + ListScreen.scrollMetrics.lineHeight) * 2 + 6 - 1;
                TextBlock items = null;
                items = new TextBlock("Ingen GPS ansluten", ListScreen.titleStyle, width - 6);
                items.centered = true;
                items.paintItems(g, 3, tby);
            }
        } else {
            String s;
            if (compass.isReady()) {
                s = "GPS-positionen har då"
                        + "lig noggrannhet, avvaktar bättre position...";
            } else {
                s = "Ingen GPS-position ä"
                        + "r tillgänglig, väntar på giltig position...";
            }
            TextBlock items = new TextBlock(s, ListScreen.titleStyle, width - 6);
            items.centered = true;
            items.paintItems(g, 3, listY + 1);
            if (compass.isVisible()) {
                if ((compass.state != 2) && (!routingStarted)) {
                    routingStarted = true;
                    Lightpilot.instance.display.callSerially(this);
                }
            }
        }
        super.paint(g);
    }

    public void run() {
        Lightpilot.navigation.requestRoute(selectedRoute, Settings.routeType, false);
    }

    public void onCode(short code) {
        switch (code) {
        default:
            return;
        case 22:
            dispatchKey(8, false);
            return;

        case 1:
            // poiList is hidden for type -1; the display is redrawn only when visibility actually
            // changes.
            boolean visible = !routeTypeList.getValue().equals(Route.getOptionName(-1));
            if (poiList.visible != visible) {
                poiList.visible = visible;
                updateDisplay(false);
            }
            return;

        case 0:
            // The first code 0 closes an open list overlay; only with none open does the page
            // leave.
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else {
                Lightpilot.popHistory();
                return;
            }
            break;

        case 2:
            // ignore while one of the selection lists is open
            if (overlay == routeTypeList.list || overlay == poiList.list) {
                return;
            }
            // Maps the label back to an id by trying -1 to 9. If none matches, the saved type is
            // kept.
            String s = (String) routeTypeList.getValue();
            int routeType = Settings.routeType;
            int k1;
            for (k1 = -1; k1 < 10; k1++) {
                if (!Route.getOptionName(k1).equals(s)) continue;
                routeType = k1;
                break;
            }

            if (Settings.routeType != routeType) {
                Settings.routeType = routeType;
                Lightpilot.saveSettings();
            }
            if (routeType == -1) {
                PositionInfoScreen.showTarget(selectedRoute);
                return;
            }
            CompassBar compass = Lightpilot.locator.position;
            // A destination closer than 50 gives a message instead of a route request.
            if (compass.distanceTo(selectedRoute.location) < 50) {
                Lightpilot.showMessage("Information", "Du befinner dig redan vid din destination.", null);
                return;
            }
            // The warning for type 2 shows only once: Settings.shortestRouteWarned is set and saved before
            // the dialog, so the next code 2 goes past this check.
            if ((routeType == 2) && (!Settings.shortestRouteWarned)) {
                Settings.shortestRouteWarned = true;
                Lightpilot.saveSettings();
                // The dialog gets this page with codes 2 and 7. Code 7 reaches the default branch
                // and does nothing, while 2 repeats the Ok path past the warning.
                Lightpilot
                        .showDialog(new ConfirmDialog(
                                "Information",
                                "Observera att rutt-typen \"kortaste\" ger den k"
                                        + "ortast möjliga vägen till din destination.\n\nDen tar inte h"
                                        + "änsyn till varken vägkondition eller tillåten hastighet!", "Ok",
                                "Avbryt", this, (short) 2, (short) 7, (short) 7, null));
                return;
            }
            // With a visible position, the route is requested at once rather than through
            // callSerially.
            if (compass.isVisible()) {
                routingStarted = true;
                run();
                return;
            }
            // Without a position, both commands are disabled and the lists hidden; paint then
            // shows the waiting text and starts routing when a position appears.
            menuItems[0].enabled = false;
            menuItems[1].enabled = false;
            midlet.refreshCommands();
            routeTypeList.visible = false;
            poiList.visible = false;
            if (Lightpilot.touchMode) {
                setFocus(0);
                updateDisplay(false);
                return;
            }
            okButton.visible = false;
            setFocus(0);
            updateDisplay(false);
            return;

        case 801:
            // Row 0 saves -1, the "all" row saves 0, and any other row saves that category's code;
            // the setting is stored right away.
            if (poiList.getSelectedIndex() == 0) {
                Settings.routePoiCategory = -1;
            } else if (poiList.getText().equals(allLabel)) {
                Settings.routePoiCategory = 0;
            } else {
                Settings.routePoiCategory = ((PoiCategory) poiList.getValue()).code;
            }
            Lightpilot.saveSettings();
            return;
        }
        return;
    }
}
