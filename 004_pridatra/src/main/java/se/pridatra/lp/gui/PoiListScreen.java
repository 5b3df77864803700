/*
 * Lists the items of a PoiList in a ListWidget and lets the user open an item's details, show the
 * list on the map or re-sort it. setPoiList rebuilds the widget from the list and has to run
 * before paint, which reads the list's kind. The sortMode field holds the last seen selection
 * index; command 39 uses it to relabel the primary command between showing the map at row 0 and
 * choosing an item on any other row.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Location;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.ListWidget;

public class PoiListScreen extends BaseScreen {
  private PoiList poiList = null;
  private ListWidget listWidget = null;
  private int sortMode = 0;
  
  public PoiListScreen(MainCanvas canvas) {
    super(canvas, 2, 13);

    commands = new Command2[3];
    commands[0] = Command2.create("Visa karta", (short) 1, 1);
    commands[1] = Command2.create("Sortera efter avstånd", (short) 34, 2);
    commands[2] = Command2.create("Sortera efter namn", (short) 35, 2);

    listWidget = new ListWidget(this, true);
    addWidget(listWidget);
    setFocus(0);
  }
  
  public void layout() {
	// Leaves a 16-pixel strip at the top for the title header.
	int headerHeight = 16;
    listWidget.setBounds(0, headerHeight, width, height-headerHeight-1);
  }
  
  public void setPoiList(PoiList poiList2) {
    this.poiList = poiList2;  
    
    listWidget.clear();
    listWidget.setSource(this.poiList);
    listWidget.reset();
    for (int i = 0; i < this.poiList.itemCount(); i++) 
      listWidget.addItem(this.poiList.itemAt(i));

    this.sortMode = 0;
    listWidget.setSelectedIndex(0);
    
    // Only POI lists are marked active and get the POI title.
    active = this.poiList.kind == Location.TYPE_POI;
    if (active) title = "Välj POI";
    else title = "Välj";
 
    // When the first item carries a sort key, the list is stored in the current route's data,
    // provided a route exists.
    Location firstItem = poiList2.itemAt(0);
    if (firstItem instanceof PoiItem && ((PoiItem)firstItem).hasSortKey()) {
    	Route route = Lightpilot.navigation.getRoute();
    	if (route != null) route.data = poiList2;
    }
    
    commands[1].checked = this.poiList.sortMode == 0;
    commands[2].checked = !commands[1].checked;
  }
  
  public void paint(Graphics g) {
	  int poiType = poiList.kind;
	  // Non-POI lists get a tinted background below the header, one fill for search results and
	  // another for every other kind.
	  if (poiType != Location.TYPE_POI) { 
		  g.setColor(poiType == Location.TYPE_SEARCH ? 0xccffcc : 0xffffcc);
		  g.fillRect(0, 15, width, height-15);
	  }
    
	  super.paint(g);
  }
  
  public void onCommand(short command) {
    switch (command) {
    case 1:
      // Row 0 stands for the whole list and shows it on the map via command 3; other rows open
      // their details.
      if (listWidget.getSelectedIndex() == 0) onCommand((short) 3); 
      else DetailsScreen.open((Location)listWidget.getSelectedItem());
      break;
    case 0:
      Lightpilot.goBack();
      break;
    case 35:
    case 34:
		// Command 34 maps to mode 1 and 35 to mode 0; the mode is saved in settings, applied to
		// the list, and the widget is rebuilt from it.
		Settings.colorScheme = command == 34 ? 1 : 0;
	    Lightpilot.refresh();

	    poiList.setSortMode(Settings.colorScheme);
    	setPoiList(poiList);
    	invalidateAll();
    	setFullscreen(false);
    	break;
    case 3:
      ((MapScreen)Lightpilot.getScreen(4)).showRouteList(poiList);
      break;
    case 39:
        int selectedIndex = listWidget.getSelectedIndex();
        // The primary command is rebuilt only when the selection crosses between row 0 and another
        // row, e.g. moving from 0 to 2 switches the label to "Välj", while moving from 2 to 3
        // changes nothing.
        if (sortMode == 0 && selectedIndex != 0 || sortMode != 0 && selectedIndex == 0) {
        	commands[0] = Command2.create(selectedIndex == 0 ? "Visa karta" : "Välj", (short) 1, 1);
        	invalidateAll();
        }
        sortMode = selectedIndex; 
        break;
    }
  }
}
