/*
 * Builds a POI search form from DropDown widgets: category, name, distance mode, radius or count,
 * and origin. showSearch fills the distance and destination options and then switches to screen
 * 12. onShow then fills the categories and runs commands 601 and 600 so the dependent fields
 * match, while updatingFields holds back repaints. Command 18 turns the selections into a
 * PoiFilter and sends a server request with this screen as listener, and onNotify routes the
 * results to a dialog, the destination screen or list screen 13. Chosen indices are kept in
 * Settings fields so the form reopens with the same choices.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiFilter;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.DropDown;

public class PoiSearchScreen extends BaseScreen {

  private DropDown categoryField;
  private DropDown nameField;
  private DropDown distanceField;
  private DropDown radiusField;
  private DropDown destinationField;
  /**
   * True while onShow runs commands 601 and 600, so they skip updateView.
   */
  private boolean updatingFields;
  /**
   * Optional place offered as the second destination option; set by setupFields.
   */
  private Place origin = null;

  /** Called by other screens to display this screen. */
  public static void showSearch(int preselect, Place origin) {
    // Screen 12 is cast to this class. setupFields runs before the switch so that onShow finds the
    // distance options already filled.
    PoiSearchScreen screen = (PoiSearchScreen) Lightpilot.getScreen(12);
    screen.setupFields(preselect, origin);
    Lightpilot.switchScreen(12, false);
  }

  public PoiSearchScreen(MapCanvas canvas) {
    super(canvas, 8, 12);
    title = "S\u00f6k POI";

    actions = new MenuCommand[3];
    actions[1] = MenuCommand.create("S\u00f6k", (short) 18, 2);
    actions[2] = MenuCommand.create("Rensa", (short) 19, 3);

    categoryField = new DropDown(this, "Kategori", true);
    addWidget(categoryField);
    nameField = new DropDown(this, "Namn", true, 0);
    addWidget(nameField);
    // These three fields have no label; paintWidgets draws their captions itself.
    distanceField = new DropDown(this, null, false);
    addWidget(distanceField);
    radiusField = new DropDown(this, null, false);
    addWidget(radiusField);
    destinationField = new DropDown(this, null, false);
    addWidget(destinationField);
    if (!Lightpilot.isP990) {
    }
  }

  public void layout() {
    // Rows stack downward from below the title, and distance and radius share one row. Example:
    // width 240 with a "100 yds" width of 50 gives radiusX 163, so the distance field is 154 wide
    // and the radius field 71.
    int by = 15 + Theme.boldFont.height;
    int labelW = Theme.boldFont.stringWidth("till") + 6;
    int radiusX = width - Theme.bodyFont.stringWidth("100 yds") - 24 - 3;
    categoryField.setBounds(6, by, width - 12, Theme.margin);
    by += Theme.margin + Theme.boldFont.height + 2;
    nameField.setBounds(6, by, width - 12, Theme.margin);
    by += Theme.margin + 3;
    distanceField.setBounds(6, by, radiusX - 9, Theme.margin);
    radiusField.setBounds(radiusX, by, width - 6 - radiusX, Theme.margin);
    by += Theme.margin + 3;
    // The destination field starts after the caption "till", which paintWidgets draws.
    destinationField.setBounds(labelW, by, width - labelW - 6, Theme.margin);
    if (!Lightpilot.isP990) {
    }
  }

  public void onShow() {
    Vector models = PoiCategory.getSelected();
    // Index 0 opens category customisation and index 1 means all, so real categories start at
    // index 2; commands 601 and 18 rely on this order.
    models.insertElementAt("<Anpassa>", 0); // opens the category selector
    models.insertElementAt("<Alla>", 1);
    int preselect = 1; // if none of the categories are found
    for (int i = 2; i < models.size(); i++) {
      // Settings.gridSize holds the last chosen category id, or -1 for all. When no category
      // matches, "all" stays selected.
      if (((PoiCategory) models.elementAt(i)).id == Settings.gridSize) {
        preselect = i;
        break;
      }
    }
    categoryField.setOptions(models, preselect, (short) 601, true);
    // update the dependent fields without repainting
    updatingFields = true;
    handleCommand((short) 601);
    handleCommand((short) 600);
    updatingFields = false;
  }

  public void paintWidgets(Graphics g) {
    g.setColor(Skin.colors[3]);
    // The distance caption is drawn only when the distance field is not selectable, which happens
    // when there is no route option.
    if (!distanceField.selectable) Theme.boldFont.drawString(g, "N\u00e4rmaste", 3, distanceField.y + 4);
    if (destinationField.selectable) Theme.boldFont.drawString(g, "till", 3, destinationField.y + 4);
    super.paintWidgets(g);
  }

  /** Fills the distance and destination fields. */
  private void setupFields(int preselect, Place origin) {
    this.origin = origin;
    // "Längs rutt" is offered only while the navigator has a route.
    boolean onRoute = Lightpilot.navigator.hasRoute();
    Vector models = new Vector();
    models.addElement("N\u00e4rmaste");
    if (onRoute) models.addElement("L\u00e4ngs rutt");
    // A preselect of 0 selects nearest; any other value selects index 1.
    distanceField.setOptions(models, (preselect == 0) ? 0 : 1, (short) 600);
    // Rebuilds the radius options for the chosen mode right away.
    handleCommand((short) 600);
    distanceField.selectable = (distanceField.getItemCount() > 1);
    models = new Vector();
    models.addElement("Nuvarande position");
    if (origin != null) models.addElement(origin);
    if (onRoute) models.addElement("Nuvarande destination");
    destinationField.setOptions(models, (origin == null) ? 0 : 1, (short) 602);
    // This overrides the value command 600 just set from the old options. Destination is
    // selectable only for preselect 0 with more than one origin option.
    destinationField.selectable = (preselect == 0) && (models.size() > 1);
  }

  public void handleCommand(short cmd) {
    switch (cmd) {
    case 0: // back
      // Back first closes an open widget and leaves the screen only when none is open.
      if (activeWidget != null) {
        activeWidget = null;
        updateView(false);
      } else Lightpilot.goBack();
      break;
    case 1: // radius changed
      // The radius index is stored per mode, tripDistance for nearest and tripCount for along
      // route; command 600 reads it back as the default index.
      int units = radiusField.getSelectedIndex();
      switch (distanceField.getSelectedIndex()) {
      case 0:
        Settings.tripDistance = units;
        break;
      case 1:
        Settings.tripCount = units;
        break;
      }
      break;
    case 601: // category changed
      boolean selectable = nameField.selectable;
      // Index 0 switches to screen 14. Index 1 clears the category filter by storing -1.
      if (categoryField.getSelectedIndex() == 0) {
        Lightpilot.switchScreen(14, false);
      } else if (categoryField.getSelectedIndex() == 1) {
        nameField.selectable = true;
        Settings.gridSize = -1;
      } else {
        PoiCategory category = (PoiCategory) categoryField.getValue();
        // Name entry is enabled only when the category's shown flag is set.
        nameField.selectable = category.shown;
        Settings.gridSize = category.id;
      }
      // Repaints only when name-field availability changed and onShow is not running.
      if ((selectable != nameField.selectable) && !updatingFields) updateView(false);
      break;
    case 600: // distance mode changed
      Vector radiuses = new Vector();
      int menuIndex = distanceField.getSelectedIndex();
      int defIndex;
      // Nearest: the choices are result counts 1, 5, 10 and 50, the same table command 18 maps
      // indices through.
      if (menuIndex == 0) { // nearest: result counts
        radiuses.addElement("1");
        radiuses.addElement("5");
        radiuses.addElement("10");
        radiuses.addElement("50");
        defIndex = Settings.tripDistance;
        destinationField.selectable = (destinationField.getItemCount() > 1);
      } else { // along route: distances
        // Settings.showHints picks the yard and mile labels; command 18 maps them to metres.
        if (Settings.showHints) {
          radiuses.addElement("50 yds");
          radiuses.addElement("100 yds");
          radiuses.addElement("1 mi");
          radiuses.addElement("2 mi");
        } else {
          radiuses.addElement("50 m");
          radiuses.addElement("100 m");
          radiuses.addElement("1 km");
          radiuses.addElement("2 km");
        }
        defIndex = Settings.tripCount;
        // Destination selection is turned off for along-route searches.
        destinationField.selectable = false;
      }
      radiusField.setOptions(radiuses, defIndex, (short) 1);
      if (!updatingFields) updateView(false);
      break;
    case 18: // Do search
      // If any drop-down is open, this press only commits the first open one, and the search waits
      // for another press.
      if (categoryField.commitIfOpen() || distanceField.commitIfOpen() || radiusField.commitIfOpen() || destinationField.commitIfOpen()) {
        return;
      }
      PoiFilter pf = new PoiFilter();
      // Category "all" (index 1) puts 0 in maxDistance; otherwise the chosen category id goes
      // there.
      pf.maxDistance = (categoryField.getSelectedIndex() == 1) ? 0 : ((PoiCategory) categoryField.getValue()).id;
      if (nameField.selectable) pf.pattern = nameField.getText();
      // handle distance/count
      switch (distanceField.getSelectedIndex()) {
      case 0: // nearest
        pf.maxResults = 1;
        // Example: radius index 2 gives minDistance 10 with maxResults 1.
        pf.minDistance = new int [] { 1, 5, 10, 50 } [radiusField.getSelectedIndex()];
        break;
      case 1: // along route
        int [] values;
        if (Settings.showHints) {
          // Yard and mile options in whole metres, for example 1 mi gives 1609 and 100 yds gives
          // 91.
          values = new int [] { 46, 91, 1609, 3219 };
        } else {
          values = new int [] { 50, 100, 1000, 2000 };
        }
        pf.maxResults = 2;
        // count carries the navigator's current route offset, and offset carries the chosen
        // distance in metres.
        pf.count = Lightpilot.navigator.getRouteOffset();
        pf.offset = values[radiusField.getSelectedIndex()];
        pf.minDistance = 50;
        break;
      }
      // Saves the Settings changes from commands 1 and 601 before the request.
      Lightpilot.saveSettings();
      // The request is sent only when isSimplePattern passes; otherwise a dialog asks for a valid
      // search name.
      if (pf.isSimplePattern()) {
        if (destinationField.getSelectedIndex() == 0) {
          // Index 0 searches around the GPS position. Any other index uses the chosen Place, or
          // the route destination when the option is a string.
          pf.origin = Lightpilot.gpsReceiver.position;
        } else {
          Object value = destinationField.getValue();
          if (value instanceof Place) pf.category = (Place) value;
          else pf.category = Lightpilot.navigator.getRoute().destination;
          pf.origin = pf.category.position;
        }
        Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createPoiRequest(pf, this));
      } else Lightpilot.showDialog("Information", "Mata in ett giltigt s\u00f6knamn.", null);
      break;
    case 19: // clear
      // Clearing resets only the name text, not the drop-downs.
      nameField.setValue("");
      updateView(false);
      break;
    }
  }

  public void onNotify(int eventType, Object param) {
    // param is the PoiList from the request. Screen 13 receives any non-empty list; a single hit
    // opens its destination directly, while several switch to the list.
    PoiList list = (PoiList) param;
    int count = list.size();
    if (count == 0) {
      Lightpilot.showDialog("Information", "Inga POI kunde hittas.", null);
    } else {
      ((PoiListScreen2) Lightpilot.getScreen(13)).setResults(list);
      if (count == 1) {
        DestinationScreen.showDestination(list.getItem(0), true);
      } else {
        Lightpilot.switchScreen(13, true);
      }
    }
  }
}
