package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.IconItem;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.PopupList;

/**
 * To configure for POI search, the screen is instantiated with the
 * appropriate layout constant, and then populated with a list of POI
 * results by the caller.
 */
public class PoiListScreen2 extends BaseScreen {

    private PoiList results = null;
    private PopupList list = null;

    private int lastSortMode = 0;

    public PoiListScreen2(ScreenManager display, int layout) {
        super(display, 2, layout);

        actions = new MenuCommand[3];

        if (layout == 13) {

            actions[0] = MenuCommand.create("Visa karta", (short) 1, 1);
            actions[1] = MenuCommand.create("Sortera efter avst\u00e5nd", (short) 34, 2);
            actions[2] = MenuCommand.create("Sortera efter namn", (short) 35, 2);

        } else {

            actions[0] = MenuCommand.create("V\u00e4lj",
                        (short) 1, 1);
        }

        list = new PopupList(this, true);

        this.addWidget(list);
        setFocus(0);
    }

    public void layout() {
        int top = 14;
        list.setBounds(0, top, width, height - top - 1);
    }

    public void setResults(PoiList poiList) {
        this.results = poiList;

        list.clear();
        // Row 0 is the list itself and is used for "show map", so a POI at list index i sits at
        // row i + 1.
        list.addItem(poiList);
        list.markBoundary();
        for (int i = 0; i < poiList.size(); i++) {
            list.addItem(poiList.getItem(i));
        }

        lastSortMode = 0;
        list.setSelectedIndex(0);

        // Commands are shown only for KIND_EXTRA results.
        commandsVisible = (poiList.kind == Place.KIND_EXTRA);

        if (poiList.kind == Place.KIND_EXTRA) {
            title = "V\u00e4lj POI";
        } else {
            title = "V\u00e4lj";
        }

        Route currentRoute = null;
        Place sample = poiList.getItem(0);


        // Only the first item is checked for hasLimit. When it has one, the active route's state
        // takes the whole list.
        if (sample instanceof Poi && ((Poi) sample).hasLimit() &&
                (currentRoute = Lightpilot.navigator.getRoute()) != null) {
            currentRoute.state = poiList;
        }

        // Only the sort that is not active stays enabled.
        actions[1].enabled = poiList.sortMode == 0;
        actions[2].enabled = !actions[1].enabled;
    }

    public void setResultsFrom(ServiceInfo info) {
        this.results = info;

        IconItem[] items = info.entries;
        list.clear();

        for (int i = 0; i < items.length; i++)
            list.addItem(items[i]);

        list.setSelectedIndex(0);
        title = info.text;
    }


    public void paintWidgets(Graphics g) {
        int status = results.kind;

        // fill background with a green or yellow tint

        if (status != Place.KIND_EXTRA) {
            // The tint shows the kind, except for KIND_EXTRA.
            g.setColor((status == Place.KIND_DEFAULT ? 0xccffcc : 0xffffcc));
            g.fillRect(0, 13, width, height - 13);
        }

        super.paintWidgets(g);
    }

    public void handleCommand(short id) {
        switch (id) {
            case 0:
                Lightpilot.goBack();
                return;


            case 1:
            case 22:

                // In layout 13, row 0 shows the map and other rows open that place. Otherwise the
                // selected item is requested from the service, and the reply comes back in
                // onNotify.
                if (layoutMode == 13) {

                    int idx = list.getSelectedIndex();

                    if (idx == 0) {
                        handleCommand((short) 3);

                    } else {
                        Place p = (Place) list.getSelectedItem();
                        DestinationScreen.showDestination(p, false);
                    }

                } else {
                    ServiceInfo serviceInfo = (ServiceInfo) results;
                    IconItem item = (IconItem) list.getSelectedItem();

                    Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.requestService(
                        serviceInfo.name, serviceInfo.summary,
                        serviceInfo.link, item.link, serviceInfo.kind,
                        this));
                }

                return;


            case 3:

                MapView2 mv = (MapView2) Lightpilot.getScreen(4);
                mv.showPois(results);
                return;

            case 34:
            case 35:

                // Command 34 stores sort mode 1 and 35 stores 0. setResults then rebuilds the list
                // and resets the selection and command state.
                Settings.tripTime = (id == 34 ? 1 : 0);
                Lightpilot.saveSettings();

                results.setSortMode(Settings.tripTime);
                setResults(results);
                Guidance.updateStatusText();
                updateView(false);
                return;


            case 39:

                if (layoutMode == 13) {

                    int idx = list.getSelectedIndex();

                    // change label for center button
                    if (lastSortMode == 0 && idx != 0 ||
                            lastSortMode != 0 && idx == 0) {
                        actions[0] = MenuCommand.create(idx == 0 ? "Visa karta" : "V\u00e4lj", (short) 1, 1);
                        Guidance.updateStatusText();
                    }

                    lastSortMode = idx;
                }

                return;
        }
    }


    public void onNotify(int id, Object param) {
        PoiList poiList = (ServiceInfo) param;
        int count = poiList.size();

        // No hits shows a dialog worded by kind, one hit opens the destination directly, and more
        // fill screen 13.
        if (count == 0) {
            Lightpilot.showDialog("Information", (poiList.kind == Place.KIND_DEFAULT ? "Ingen person hittades." : "Inga f\u00f6retag hittades."), null);

        } else {

            PoiListScreen2 s = (PoiListScreen2) Lightpilot.getScreen(13);
            s.setResults(poiList);

            if (count == 1) {
                DestinationScreen.showDestination(poiList.getItem(0), true);

            } else {
                Lightpilot.switchScreen(13, true);
            }
        }
    }

}
