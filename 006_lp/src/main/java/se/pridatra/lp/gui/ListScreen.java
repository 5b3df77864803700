package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.poi.PoiTarget;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Collection;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.FileList;
import se.pridatra.lp.util.Item;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.ItemList;

/**
 * A screen that displays the contents of a <code>PoiList</code> 
 * in list form.
 */
public class ListScreen extends BaseScreen {
  /** The current search, or <code>null</code> if none. */
  private PoiList current = null;

  /** The current file list, or <code>null</code> if not applicable. */
  private FileList files = null;
  
  /** The list. */
  private ItemList list = null;
  
  /** Index that was focused when the button labels were last updated. */
  private int sortMode = 0;
  
  /** The caller. */
  private BaseScreen caller = null;
  
  /**
   * Creates a new <code>ListScreen</code>.
   * 
   * @param owner the owner navigator
   * @param type the page type 
   */
  public ListScreen(Navigator owner, int type) {
    super(owner, 2, type);
    
    // Slots 1 and 2 are filled only for type 10, and setSearch sets visible on both of them.
    commands = new Command2[3];
    if (type == 10) {
      commands[0] = Command2.create("Kaart weergeven", (short) 1, 1);
      commands[1] = Command2.create("Sorteren op afstand", (short) 34, 2);
      commands[2] = Command2.create("Sorteren op naam", (short) 35, 2);
    } else if (type == 16 || 
               type == 11) {
      commands[0] = Command2.create("Selecteren", (short) 1, 1);
    } else {
      // Default button
      commands[0] = Command2.create("Kaart weergeven", (short) 1, 1);
    }
    
    // Create the item list
    list = new ItemList(this, true);
    add(list);
    
    setFocusedIndex(0);
  }
  
  /**
   * Performs the layout of this screen before it is to be shown.
   */
  public void layout() {
    int top = 27;
    int w = width;  
    int h = height - top - 1;
    list.setBounds(0, top, w, h);
  }
  
  /**
   * Initializes this screen to show the specified search.
   * 
   * @param l the search to show
   */
  public void setSearch(PoiList l) {
    this.current = l;

    // Clear any existing list
    list.clear();
    list.setSource(l);
    
    list.reset();
    list.alphabetical = (l.sortKey == 0);

    // One header row sits ahead of the items. That is why the selected entry's index is offset by
    // one, and why index 0 means the map action in onCommand.
    list.headerCount = 1;
    
    // The selection stays on the header row when l.selected is not in the list.
    int dx = 0;
    for (int i = 0; i < l.size(); ++i) {
      Destination poi = l.get(i);
      list.addItem(poi);
      if (l.selected == poi) {
        dx = i + 1;
      }
    }
    sortMode = 0;
    list.select(dx);

    // The screen is active only when the area and type have no country colour. Otherwise paint
    // fills the background with that colour.
    active = (Country.colorFor(l.area, l.type) == -1);
    switch (l.type) {
    case 0:
    case 1:
      title = "Selecteren";
      break;
    case 2:
      title = "POI selecteren";
      break;
    case 3:
      title = "Adres kiezen";
      break;
    }
    
    // The list must hold at least one entry.
    Destination d0 = l.get(0);
    if (d0 instanceof PoiTarget && ((PoiTarget) d0).isOnRoute()) {
      // Attach the current POI list to the current route
      Route route = Lightpilot.routes.getCurrent();
      if (route != null) {
        route.pois = l; 
      }
    }
    
    // Only the sort option not currently applied is shown. sortKey 0 means by name, so "Sorteren
    // op afstand" is offered.
    commands[1].visible = (l.sortKey == 0);
    commands[2].visible = !commands[1].visible;
  }
  
  /**
   * Initializes this screen to show the specified collection.
   * 
   * @param l the collection to show
   */
  public void setCollection(Collection l) {
    this.current = l;
    
    Item a[] = l.items;
    
    // Clear any existing list
    list.clear();
      
    // Add all new items
    for (int i = 0; i < a.length; ++i) {
      list.addItem(a[i]);
    }
   
    list.select(0);
    title = l.title;
  }
  
  /**
   * Initializes this screen to show the specified file list.
   * 
   * @param l the list to show
   */
  public void setFileList(FileList l) {
    this.files = l;
    
    // Clear any existing list
    list.clear();
    list.setSource(l);
    
    list.reset();

    // Add all new items
    for (int i = 0; i < l.size(); ++i) {
      list.addItem(l.get(i));
    }
   
    sortMode = 0;
    list.select(0);
    title = "Overzicht files";
  }

  /**
   * Paints this screen.
   */
  public void paint(Graphics g) {
    if (current != null) {
      int c = Country.colorFor(current.area, current.type);
      if (c != -1) {
        g.setColor(c);
        // The colour fills only the area below the 26 px header.
        g.fillRect(0, 26, width, height - 26); 
      }
    }
    
    super.paint(g);
  }

  /**
   * Handles the specified command.
   * 
   * @param id the command id
   */
  public void onCommand(short id) {
    switch (id) {
    // BACK
    case 0:
      Lightpilot.goBack();
      break;
      
    case 22:
    case 1:
      if (this.margin == 10) {
        if (list.getSelectedIndex() == 0) {
          // Row 0 is the header row, which shows the whole list on the map.
          onCommand((short) 3);
        } else {
          Destination poi = (Destination) list.getSelectedItem();
          PoiDetails.show(poi, false);
        }
      } else if (this.margin == 16) {
        Collection col = (Collection) current;
        Item item = (Item) list.getSelectedItem();
        // The fetched item is delivered to screen 15.
        Lightpilot.startRequest("Gegevens ophalen", 
            CommService.fetchItem(col.provider, col.group, col.collectionId,
                item.id, col.type, col.area, Lightpilot.getScreen(15)));

      } else if (this.margin == 11) {
        if (caller instanceof AddressSearchPage) {
          ((AddressSearchPage) caller).setDestination((Destination) list.getSelectedItem());
        } else if (caller instanceof SearchPage) {
          ((SearchPage) caller).setDestination((Destination) list.getSelectedItem());
        }
        Lightpilot.goBack();
      } else {
        if (list.getSelectedIndex() == 0) {
          onCommand((short) 3);
        } else {
          Address a = (Address) list.getSelectedItem();
          PoiDetails.show(a, false);
        }
      }
      break;
      
    case 34:
    case 35: {
      // Id 34 sorts by distance (order 1) and id 35 by name (order 0).
      Settings.sortOrder = id == 34 ? 1 : 0;
      Lightpilot.saveSettings();
      
      current.sort(Settings.sortOrder);
      list.alphabetical = (current.sortKey == 0);
      
      // The list is rebuilt so the new order, selection and visible sort command take effect.
      setSearch(current);
      
      // Refresh the layout
      owner.layout();
      this.invalidate(false);
      break;
    }

    case 3: {
      RouteScreen page = (RouteScreen) 
        Lightpilot.getScreen(3);
      
      if (this.margin == 10) {
        page.showPois(current);
      } else {
        // This requires that setFileList has been called on this screen.
        page.showRoute(files.getRequest(), null);
      }
      break;
    }
      
    // Update the button labels
    case 39: {
      if (this.margin != 10 && 
          this.margin != 22) {
        break;
      }
      int si = list.getSelectedIndex();
      // The first button is rebuilt only when the selection crosses the header row. Moving from 0
      // to 1 changes its label, while moving from 1 to 2 leaves it as it is.
      if (sortMode == 0 && si != 0 || sortMode != 0 && si == 0) {
        // Toggle
        commands[0] = Command2.create((si == 0 ? 
            "Kaart weergeven" : "Selecteren"), (short) 1, 1);
        owner.layout();
      }
      sortMode = si;
      break;
    }
    
    default:
    }
  }
}
