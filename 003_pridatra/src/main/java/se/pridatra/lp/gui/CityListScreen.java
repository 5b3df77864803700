/*
 * Shows a popup list of place matches so the user can pick one. When a search returns exactly one
 * match, openResults skips the list and hands that place straight to
 * AddressSearchScreen.showSearchResult. Otherwise it fills the shared screen registered as id 9,
 * restores the result's selected index and switches to that screen. Command 0 goes back, and
 * commands 1 and 22 pass the highlighted place to the same result handler.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.PlaceNode;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.PopupList;

public class CityListScreen extends BaseScreen {
  private PopupList list = null;

  public CityListScreen (MapCanvas canvas) {
    super(canvas, 2, 9);
    title = "Välj stad";
    actions = new MenuCommand[1];
    actions[0] = MenuCommand.create("Välj", (short) 1, 1);

    list = new PopupList(this, true);
    addWidget(list);
    setFocus(0);
  }

  public void layout() {
    int listY = 14;
    // The list starts 14 pixels down and takes the rest of the height, less one pixel.
    list.setBounds(0, listY, width, height - listY - 1);
  }

  public static void openResults (SearchResult result) {
    Vector items = result.getMatches();
    // Only a count of exactly one takes the shortcut, so zero matches still opens the list, which
    // is then empty.
    if (items.size() == 1) {
      AddressSearchScreen.showSearchResult((PlaceNode) items.elementAt(0));
    } else {
      // This reuses the instance registered for screen 9 instead of building a new one, so that
      // registration must hold a CityListScreen or the cast fails.
      CityListScreen screen = (CityListScreen) Lightpilot.getScreen(9);
      screen.populateList(result);
      Lightpilot.switchScreen(9, false);
    }
  }

  private void populateList(SearchResult result) {
    // Clearing first keeps entries from an earlier search out of the new list.
    list.clear();
    Vector results = result.getMatches();
    Vector items = new Vector(results.size());
    for (int i = 0; i < results.size(); i++) {
      PlaceNode element = (PlaceNode) results.elementAt(i);
      items.addElement(new CityItem(element));
    }
    list.setItems(items);
    list.setSelectedIndex(result.getSelectedIndex());
  }

  public void handleCommand(short cmdID) {
    switch (cmdID) {
      case 0:
        Lightpilot.goBack();
        break;
      case 1: case 22: {
        // Every list item is a CityItem because populateList is the only code that fills the list.
        PlaceNode selectedItem = ((CityItem) list.getSelectedItem()).place;
        AddressSearchScreen.showSearchResult(selectedItem);
      }
    }
  }

  private class CityItem implements ListItem {
    PlaceNode place;

    CityItem (PlaceNode place) {
      this.place = place;
    }

    public void paint (Graphics g, int x, int y, int flags) {
      g.drawImage(Skin.getImage(2), x, y, flags);
    }

    public boolean isDivider() {
      return false;
    }

    public String toString() {
      String s;
      String name = place.toString();

      // A depth-3 place shows only its own name. Deeper places show the parent name, prefixed by
      // their own name unless that name is empty, "-" or the same as the parent. For example, name
      // "Centrum" under "Lund" gives "Centrum, Lund", while name "-" gives just "Lund".
      if (place.getDepth() == 3) {
        s = name;
      } else {
        s = place.getParent().toString();
        if (!name.equals("") && !name.equals("-") && !name.equals(s))  s = name + ", " + s;
      }
      return s;
    }

    public String getSecondaryText() {
      // The secondary line names the level above the last name on the primary line: the parent for
      // depth 3, otherwise the grandparent.
      return place.getDepth() == 3 ? place.getParent().toString() : place.getParent().getParent().toString();
    }

    public boolean isHeader() {
      return false;
    }
  }
}
