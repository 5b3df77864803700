package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.TextItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.widget.ListBox;

public class ResultListScreen extends Page {
  private PoiGroup source = null;
  private TrafficMessageList trafficData = null;
  private ListBox listWidget = null;
  /** Last selected list index. */
  private int selectedState = 0;
  /** The view that receives the selected item. */
  private Page caller = null;

  public ResultListScreen(MainCanvas canvas, int screen) {
    super(canvas, 2, screen);

    // Menu items:
    menuItems = new ActionCommand[3];

    // Only screen 10 fills menu items 1 and 2. showLocationList and codes 34/35 use them, so they
    // need screen 10.
    if (screen == 10) {
      menuItems[0] = ActionCommand.create("Karta", (short) 1, 1);
      menuItems[1] = ActionCommand.create("Sortera efter avst\u00e5nd", (short) 34, 2);
      menuItems[2] = ActionCommand.create("Sortera efter namn", (short) 35, 2);
    } else if (screen != 16 && screen != 11) {
      menuItems[0] = ActionCommand.create("Karta", (short) 1, 1);
    } else {
      menuItems[0] = ActionCommand.create("V\u00e4lj", (short) 1, 1);
    }

    listWidget = new ListBox(this, true);
    addItem(listWidget);
    setFocus(0); // Focus the first item
  }


  public void layout() {
    int top = 27;
    listWidget.setBounds(0, top, width, height - top - 1);
  }


  /**
   * Shows a list of locations to choose from.
   *
   * @param location a POI list
   */
  public void showLocationList(PoiGroup location) {
    source = location;
    listWidget.clearItems();
    listWidget.addItem(location);
    listWidget.markLast();
    listWidget.typeAhead = location.sortMode == 0;
    listWidget.cursor = 1;
    int cursorPos = 0;
    for (int i = 0; i < location.size(); i++) {
      RouteItem item = location.getItem(i);
      listWidget.addItem(item);
      if (location.selected == item) {
        // List row 0 is an extra first row, so item i sits at row i + 1.
        cursorPos = i + 1;
      }
    }
    // Resetting to 0 lets the next code 39 compare the selection against the first row, so the
    // first menu item reads "Karta" again, as on row 0.
    selectedState = 0;
    if (mode == 10 || mode == 22) menuItems[0] = ActionCommand.create("Karta", (short) 1, 1);
    listWidget.setSelectedIndex(cursorPos);
    // visible is true only when the list has no background color of its own (-1).
    visible = Country.getColor(location.zoomLevel, location.type) == -1;

    switch (location.type) {
      case 0:
      case 1:
        title = "V\u00e4lj";
        break;

      case 2:
        title = "V\u00e4lj POI";
        break;

      case 3:
        title = "V\u00e4lj adress";
        break;
    }

    RouteItem first = location.getItem(0);
    if (first instanceof PoiItem) {
      // Store the list on the active route, if any
      if (((PoiItem) first).hasDistance()) {
        Route route = Lightpilot.navigation.getRoute();
        if (route != null) {
          route.cache = location;
        }
      }
    }

    // sortMode 0 is name order, where type-ahead is on. Only the other sort order is offered, so
    // exactly one of items 1 and 2 is enabled.
    menuItems[1].enabled = location.sortMode == 0;
    menuItems[2].enabled = !menuItems[1].enabled;
  }


  /**
   * Show the turn list.
   */
  public void showCourseList(RouteLocation list) {
    source = list;
    TextItem[] items = list.entries;
    listWidget.clearItems();
    for (int i = 0; i < items.length; i++) {
      listWidget.addItem(items[i]);
    }
    listWidget.setSelectedIndex(0);
    title = list.title;
  }


  /**
   * Show a traffic report.
   */
  public void showTrafficList(TrafficMessageList report) {
    trafficData = report;
    listWidget.clearItems();
    listWidget.addItem(report);
    listWidget.markLast();
    for (int i = 0; i < report.size(); i++) {
      listWidget.addItem(report.getMessage(i));
    }
    selectedState = 0;
    listWidget.setSelectedIndex(0);
    title = "Lista trafik";
  }


  /**
   * Fills the background with the list's color, if it has one, and draws the widgets.
   *
   * @param g the graphics context used for rendering
   */
  public void paint(Graphics g) {
    if (source != null) {
      int color = Country.getColor(source.zoomLevel, source.type);
      // -1 means no color. The fill starts at y 26, below the title area.
      if (color != -1) {
        g.setColor(color);
        g.fillRect(0, 26, width, height - 26);
      }
    }

    super.paint(g);
  }


  /**
   * Handles the action commands coming from the pop-up menu.
   *
   * @param action the menu item code to be processed
   */
  public void onCode(short action) {
    switch (action) {
      case 0:
        Lightpilot.popHistory();
        break;

      case 1:
      case 22:
        if (mode == 10) {
          // Row 0 is the map row, so it opens the map through code 3.
          if (listWidget.getSelectedIndex() == 0) {
            onCode((short) 3);
          } else {
            DestinationScreen.showDestination((RouteItem) listWidget.getSelectedItem(), false);
          }

        } else if (mode == 16) {
          // On screen 16 the source is the RouteLocation set by showCourseList.
          RouteLocation turn = (RouteLocation) source;
          TextItem directions = (TextItem) listWidget.getSelectedItem();

          Lightpilot.showRequest(
              "H\u00e4mtar data",
              ServerRequest.createYwpRequest(
                  turn.name2, turn.label, turn.source, directions.detail, turn.type, turn.zoomLevel, Lightpilot.getView(15)));

        } else if (mode == 11) {
          if (caller instanceof AddressSearchForm) {
            ((AddressSearchForm) caller).onLookupResult((RouteItem) listWidget.getSelectedItem());
          } else if (caller instanceof DirectorySearchForm) {
            ((DirectorySearchForm) caller).onLookupResult((RouteItem) listWidget.getSelectedItem());
          }
          Lightpilot.popHistory();

        } else {
          // A traffic message
          if (listWidget.getSelectedIndex() == 0) {
            onCode((short) 3);
          } else {
            DestinationScreen.showItem(
                (TrafficMessage) listWidget.getSelectedItem(), false);
          }
        }
        break;

      // View the map
      case 3:
        if (mode == 10) {
          ((MapScreen) Lightpilot.getView(3)).showItemList(source);
          break;
        }
        ((MapScreen) Lightpilot.getView(3)).showSelection(trafficData.getBounds(), null);
        break;

      case 34:
      case 35:
        // 34 stores 1 and 35 stores 0. The value is saved and becomes the list's sort mode.
        // Rebuilding the list re-sorts it and swaps which sort item is enabled.
        Settings.sortMode = action == 34 ? 1 : 0;
        Lightpilot.saveSettings();
        source.setSortMode(Settings.sortMode);
        listWidget.typeAhead = source.sortMode == 0;
        showLocationList(source); // Re-sort
        midlet.refreshCommands();
        updateDisplay(false);
        break;

      case 39:
        // Update the Map/Select items
        if (mode == 10 || mode == 22) {
          int state = listWidget.getSelectedIndex();
          // The menu is rebuilt only when the selection moves onto or off row 0. The first item
          // reads "Karta" on row 0 and "Välj" elsewhere.
          if ((selectedState == 0 && state != 0)
              || (selectedState != 0 && state == 0)) {
            menuItems[0] = ActionCommand.create(
                state == 0 ? "Karta" : "V\u00e4lj",
                (short) 1,
                1);
            midlet.refreshCommands();
          }
          selectedState = state;
        }
        break;
    }
  }
}
