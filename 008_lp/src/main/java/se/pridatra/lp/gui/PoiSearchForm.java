/*
 * Builds a point-of-interest search form from five choice fields (category, name, search kind,
 * amount and location) and turns the choices into a PoiQuery. openWithLocation must run
 * setLocation before the shared screen is shown, because that fills the search-kind and location
 * lists. onShow fills the categories and restores the last one from Settings, then runs the
 * category and search-kind handlers with updatingFromCode set so they skip the refresh. onCommand
 * keeps Settings in step with each choice; command 18 sends the query through InfoClient with this
 * form as receiver, and onData then routes the result.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ServiceResult;

public class PoiSearchForm extends BaseScreen
{
  private se.pridatra.lp.widget.ChoiceField categoryField;
  private se.pridatra.lp.widget.ChoiceField nameField;
  private se.pridatra.lp.widget.ChoiceField distanceField;
  private se.pridatra.lp.widget.ChoiceField amountField;
  private se.pridatra.lp.widget.ChoiceField locationField;
  /**
   * True only while onShow runs the field handlers itself; cases 600 and 601 then skip
   * refresh(false).
   */
  private boolean updatingFromCode;
  private Destination location = null;

  /**
   * Takes the shared screen 12 instance, which must be this form for the cast, and loads the
   * location lists before showing it.
   */
  public static void openWithLocation(int defaultKind, Destination destination) {
    PoiSearchForm form = (PoiSearchForm)Lightpilot.getScreen(12);
    form.setLocation(defaultKind, destination);
    Lightpilot.showScreen(12, false);
  }

  public PoiSearchForm(MapCanvas mapcanvas)
  {
    super(mapcanvas, 8, 12);
    title = "Hae palvelu";
    commands = new Command2[3];
    commands[1] = Command2.create("Hae", (short)18, 2);
    commands[2] = Command2.create("Tyhjennä", (short)19, 3);
    categoryField = new se.pridatra.lp.widget.ChoiceField(this, "Kategoria", true);
    add(categoryField);
    nameField = new se.pridatra.lp.widget.ChoiceField(this, "Nimi", true, 0);
    add(nameField);
    distanceField = new se.pridatra.lp.widget.ChoiceField(this, null, false);
    add(distanceField);
    amountField = new se.pridatra.lp.widget.ChoiceField(this, null, false);
    add(amountField);
    locationField = new se.pridatra.lp.widget.ChoiceField(this, null, false);
    add(locationField);
    if (!Lightpilot.touchMode) {
    }
  }

  /**
   * Stacks the rows top to bottom: category, name, then search kind and amount side by side, then
   * location indented past the ":" label that paint draws.
   */
  public void layout()
  {
    int lm = 6;
    int rm = 6;
    int tx = lm + Theme.labelFont.stringWidth(":");
    // The category row starts one label height plus 17 px from the top, which leaves room for its
    // label.
    int y = 8 + 9 + Theme.labelFont.height;
    int hgap = 3;
    int vgap = 0;
    // The amount column is sized to fit the "100 yds" label plus 24 px. For width 240 with a 40 px
    // label: rw = 64, rx = 240 - 64 - 3 = 173, the search-kind field is 164 wide and the amount
    // field 61.
    int rw = Theme.smallFont.stringWidth("100 yds") + 24;
    // left edge of the amount field, right of the distance field
    int rx = width - rw - hgap;
    categoryField.setBounds(lm, y, width - (lm + rm), Theme.rowHeight);
    // The step includes a label height plus 2 so the name field's label fits above it.
    y += Theme.rowHeight + Theme.labelFont.height + 2 + vgap;
    nameField.setBounds(lm, y, width - (lm + rm), Theme.rowHeight);
    y += Theme.rowHeight + hgap + vgap;
    distanceField.setBounds(lm, y, rx - lm - hgap, Theme.rowHeight);
    amountField.setBounds(rx, y, width - rm - rx, Theme.rowHeight);
    y += Theme.rowHeight + hgap + vgap;
    locationField.setBounds(tx, y, width - tx - rm, Theme.rowHeight);
    if (!Lightpilot.touchMode) {
    }
  }

  public void onShow()
  {
    Vector items = se.pridatra.lp.poi.PoiCategory.getCategories();
    // The two pseudo-entries take indices 0 and 1, so real categories start at index 2. This is
    // why the loop starts at 2 and why cases 601 and 18 treat indices 0 and 1 on their own.
    items.insertElementAt("<Muokkaa>", 0);
    items.insertElementAt("<Kaikki>", 1);
    // Falls back to "<Kaikki>" when the stored category id matches no category. Because of this
    // the selection is never 0, so onShow never opens the edit screen.
    int selected = 1;
    for (int i = 2; i < items.size(); i++) {
      se.pridatra.lp.poi.PoiCategory cat = (se.pridatra.lp.poi.PoiCategory)items.elementAt(i);
      if (cat.id == se.pridatra.lp.Settings.distanceOffset) {
        selected = i;
        break;
      }
    }
    categoryField.setItems(items, selected, (short)601, true);
    updatingFromCode = true;
    // Case 601 runs first so the name field's visibility is settled before case 600 rebuilds the
    // amount list.
    onCommand((short)601);
    onCommand((short)600);
    updatingFromCode = false;
  }

  public void paint(Graphics g)
  {
    g.setColor(se.pridatra.lp.Skin.palette[3]);
    // With only one search kind the field is hidden, and its single option is drawn as a plain
    // label in its place.
    if (!distanceField.visible) {
      Theme.labelFont.drawString(g, "Lähimmät", 3, distanceField.top + 4);
    }
    if (locationField.visible) {
      Theme.labelFont.drawString(g, ":", 3, locationField.top + 4);
    }
    // Drawn last so the fields paint over the labels.
    super.paint(g);
  }

  /**
   * Offers "Reitillä" only when a route exists, so the search-kind field is shown only then. The
   * location list holds "Sijainti", the given destination and "Määräpää" (when routed), and
   * selects the destination whenever one is given.
   */
  private void setLocation(int defaultKind, Destination destination)
  {
    this.location = destination;
    boolean routeAvailable = Lightpilot.route.hasRoute();
    Vector items = new Vector();
    items.addElement("Lähimmät");
    if (routeAvailable) items.addElement("Reitillä");
    distanceField.setItems(items, defaultKind == 0 ? 0 : 1, (short)600);
    // Called directly with updatingFromCode false, so this also calls refresh(false).
    onCommand((short)600);
    distanceField.visible = distanceField.getItemCount() > 1;

    items = new Vector();
    items.addElement("Sijainti");
    if (destination != null) items.addElement(destination);
    if (routeAvailable) items.addElement("Määräpää");
    locationField.setItems(items, destination == null ? 0 : 1, (short)602);
    locationField.visible = defaultKind == 0 && items.size() > 1;
  }

  public void onCommand(short id)
  {
    switch (id) {
      // Rebuilds the amount list for the chosen search kind. For nearest search it lists result
      // counts and restores Settings.colorIndexB. For route search it lists distances in yards and
      // miles when showGrid is set, otherwise metres and km, and restores Settings.colorIndexA.
      // Route search hides the location field.
      case 600:
      {
        int     selected = 0;
        Vector items = new Vector();
        int action = distanceField.getSelectedIndex();
        if (action == 0) {
          items.addElement("1");
          items.addElement("5");
          items.addElement("10");
          items.addElement("50");
          selected = se.pridatra.lp.Settings.colorIndexB;
          locationField.visible = locationField.getItemCount() > 1;
        } else {
          if (se.pridatra.lp.Settings.showGrid) {
            items.addElement("50 yds");
            items.addElement("100 yds");
            items.addElement("1 mi");
            items.addElement("2 mi");
          } else {
            items.addElement("50 m");
            items.addElement("100 m");
            items.addElement("1 km");
            items.addElement("2 km");
          }
          selected = se.pridatra.lp.Settings.colorIndexA;
          locationField.visible = false;
        }
        // Changes to the amount field arrive as command 1, which stores the index back into
        // Settings.
        amountField.setItems(items, selected, (short)1);
        if (!updatingFromCode) refresh(false);
        break;
      }
      
      case 601:
      {
        // Remembers the old visibility so the screen is refreshed only when the name field
        // actually appears or disappears.
        boolean repaint = nameField.visible; 
        if (categoryField.getSelectedIndex() == 0) {
          // "<Muokkaa>" opens screen 14 and leaves the stored category id unchanged.
          Lightpilot.showScreen(14, false);
        }
        else if (categoryField.getSelectedIndex() == 1) {
          nameField.visible = true;
          // -1 matches no category id, so the next onShow falls back to "<Kaikki>".
          se.pridatra.lp.Settings.distanceOffset = -1;
        } else {
          se.pridatra.lp.poi.PoiCategory cat = (se.pridatra.lp.poi.PoiCategory)categoryField.getSelectedItem();
          nameField.visible = cat.allowsName;
          se.pridatra.lp.Settings.distanceOffset = cat.id;
        }
        if (repaint != nameField.visible && !updatingFromCode) {
          refresh(false);
        }
        break;
      }
      
      case 1:
      {
        int index = amountField.getSelectedIndex();
        switch (distanceField.getSelectedIndex()) {
          case 0: se.pridatra.lp.Settings.colorIndexB = index; break;
          case 1: se.pridatra.lp.Settings.colorIndexA = index; break;
        }
        break;
      }
      
      case 18:
        // A search request is ignored while any of the four choice fields is expanded. The name
        // field is not checked.
        if (categoryField.isExpanded() || distanceField.isExpanded() || amountField.isExpanded() || locationField.isExpanded()) break;
        
        se.pridatra.lp.poi.PoiQuery query = new se.pridatra.lp.poi.PoiQuery();
        // "<Kaikki>" sends category id 0; otherwise the selected category's id is used.
        query.categoryId = categoryField.getSelectedIndex() == 1 ? 0 : ((se.pridatra.lp.poi.PoiCategory)categoryField.getSelectedItem()).id;
        if (nameField.visible) {
          query.name = nameField.getText();
        }
        
        switch (distanceField.getSelectedIndex()) {
          case 0:
            query.searchType = 1;
            // Both tables are indexed in step with the labels built in case 600. For example,
            // nearest search with amount index 2 ("10") gives maxResults 10, and metric route
            // search with index 2 ("1 km") gives distance 1000.
            int[] items = new int [] { 1, 5, 10, 50 };
            query.maxResults = items[amountField.getSelectedIndex()];
            break;

          case 1:
            query.searchType = 2;
            query.routeId = Lightpilot.route.getRouteId();
            items = new int [] {50, 100, 1000, 2000};
            // This table is used when showGrid selects the yard and mile labels, keeping each
            // entry paired with the label at the same index.
            if (se.pridatra.lp.Settings.showGrid) items = new int [] {46, 91, 1609, 3219};
            query.distance = items[amountField.getSelectedIndex()];
            query.maxResults = 50;
            break;
        }
        // Settings are saved before validation, so the choices persist even when the query is
        // rejected.
        Lightpilot.saveSettings();
        if (query.isValid()) {
          
          // Index 0 searches around the GPS position. Otherwise it uses the chosen Destination, or
          // the route's destination for the "Määräpää" entry, and takes the position from that
          // destination.
          if (locationField.getSelectedIndex() == 0) {
            query.position = Lightpilot.gps.position;            
          } else {
            Object obj = locationField.getSelectedItem();
            if (obj instanceof Destination) {
              query.destination = (Destination)obj;
            } else {
              query.destination = Lightpilot.route.getRouteInfo().destination;
            }
            query.position = query.destination.position;
          }          
          // The reply comes back to this form through onData.
          Lightpilot.showProgress("Palveluja haetaan", se.pridatra.lp.com.InfoClient.searchPoi(query, this));
        } else {
          Lightpilot.showMessage("Tietoja", "Syötä nimi oikein.", null);
        }
        break;
      
      case 19:
        nameField.setText("");
        refresh(false);
        break;
      
      // Back first dismisses an open popup; only when none is open does it close the form.
      case 0:
        if (popup != null) {
          popup = null;
          refresh(false);
          return;
        }
        Lightpilot.closeForm();
        break;
    }
  }

  /**
   * The code argument is ignored. Any non-empty result is stored on screen 13. A single hit is
   * opened directly through ResultListScreen.showResult, and several hits show the list screen.
   */
  public void onData(int code, Object data)
  {
    ServiceResult result = (ServiceResult)data;
    int amount = result.size();
    if (amount == 0) {
      Lightpilot.showMessage("Tietoja", "Palveluja ei löytynyt", null);
    } else {
      ((SearchResultsScreen)Lightpilot.getScreen(13)).setResults(result);
      if (amount == 1) {
        ResultListScreen.showResult(result.getItem(0), true);
      } else {
        Lightpilot.showScreen(13, true);
      }
    }
  }
}
