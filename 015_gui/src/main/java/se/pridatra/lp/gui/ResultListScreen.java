/*
 * Shows one of three kinds of result in a scrolling item list: POI or address sets, route steps,
 * or traffic reports. The screenId given at construction picks the command labels and what the
 * primary command does. Each show method clears and refills the list. Result sets and traffic info
 * put the whole collection in row 0, ahead of a separator and the entries. Command 39 tracks moves
 * of the selection to and from row 0, so the primary command switches between showing the map and
 * picking an item.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.ColorUtil;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.RouteResult;
import se.pridatra.lp.util.RouteStep;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.widget.ItemList;

public class ResultListScreen extends BaseScreen {
	private PoiList currentResult = null;
	private TrafficInfo trafficInfo = null;
	private ItemList itemList = null;
	private int lastSelection = 0;
	private BaseScreen selectionHandler = null;

public ResultListScreen (Display display, int screenId) {
	super(display,2,screenId);

	// Three command slots are always allocated, but only screen 10 fills the two sort commands;
	// the other screens set just slot 0.
	commands=new Command2[3];
	if (screenId==10) {
		commands[0]=Command2.create("Karte zeigen",(short)1,1);
		commands[1]=Command2.create("Nach Distanz sortieren",(short)34,2);
		commands[2]=Command2.create("Alphabetisch sortieren",(short)35,2);
	} else if (screenId==16 || screenId==11) {
		commands[0]=Command2.create("Wählen",(short)1,1);
	} else {
		commands[0]=Command2.create("Karte zeigen",(short)1,1);
	}
	itemList=new ItemList(this,true);
	addComponent(itemList);
	setFocusIndex(0);
}

public void updateLayout() {
	final int ypos=27;
	// The list starts at y 27, under the title area, and leaves one pixel free at the bottom.
	itemList.setBounds(0,ypos,width,height-ypos-1);
}

public void showResultSet (PoiList resultSet) {
	currentResult=resultSet;
	itemList.clear();
	// The set itself is row 0, so POI i becomes row i+1; e.g. a preselected third POI (i=2) is
	// selected at index 3.
	itemList.addItem(resultSet);
	itemList.addSeparator();
	itemList.showDistances=(resultSet.sortOrder==0);
	itemList.drawMode=1;
	int selection=0;
	for (int i=0;i<resultSet.size();i++) {
		final Favourite poi=resultSet.get(i);
		itemList.addItem(poi);
		if (resultSet.selected==poi) selection=i+1;
	}
	lastSelection=0;
	itemList.setSelectedIndex(selection);
	// The flag matches paint, which skips its own fill when the color lookup returns 0xffffffff.
	defaultBackground=(ColorUtil.getBackgroundColor(resultSet.category,resultSet.type)==0xffffffff);
	switch (resultSet.type) {
		case 0:
		case 1:
			title="Wähle";
			break;
		case 2:
			title="POI wählen";
			break;
		case 3:
			title="Adresse wählen";
			break;
	}
	
	// Only the first element is checked; when it is a POI along the route, the whole set is
	// attached to the active route.
	final Favourite favourite=resultSet.get(0);
	if (favourite instanceof Poi) {
		if (((Poi)favourite).isAlongRoute()) {
			final Route route=Lightpilot.navigator.getRoute();
			if (route!=null) {
				route.poiList=resultSet;
			}
		}
	}
	// Exactly one of the two sort commands ends up checked, and it follows the set's current
	// sortOrder.
	commands[1].checked=(resultSet.sortOrder==0);
	commands[2].checked=(!commands[1].checked);
}

public void showRouteResult (RouteResult routeResult) {
	currentResult=routeResult;
	final RouteStep routeSteps[]=routeResult.steps;
	itemList.clear();
	// Route steps start at row 0 with no header row, so command 1 on screen 16 can read the
	// selected step directly.
	for (int i=0;i<routeSteps.length;i++) itemList.addItem(routeSteps[i]);
	itemList.setSelectedIndex(0);
	title=routeResult.title;
}

public void showTrafficInfo (TrafficInfo trafficInfo) {
	this.trafficInfo=trafficInfo;
	itemList.clear();
	itemList.addItem(trafficInfo);
	itemList.addSeparator();
	for (int i=0;i<trafficInfo.size();i++) itemList.addItem(trafficInfo.get(i));
	lastSelection=0;
	itemList.setSelectedIndex(0);
	title="Verkehrsanzeige";
}

public void paint (Graphics g) {
	if (currentResult!=null) {
		final int color=ColorUtil.getBackgroundColor(currentResult.category,currentResult.type);
		// The category background fills everything below the 26 px title band, unless the lookup
		// returns 0xffffffff.
		if (color!=0xffffffff) {
			g.setColor(color);
			g.fillRect(0,26,this.width,this.height-26);
		}
	}
	super.paint(g);
}

public void onCommand (short cmd) {
	switch (cmd) {
		case 1:
		case 22:
			// Commands 1 and 22 share this branch; what happens depends on which screen this
			// instance was built as.
			if (screenId==10) {
				// row 0 stands for the whole list
				if (itemList.getSelectedIndex()==0) onCommand((short)3);
				else PointView.showPoint((Favourite)itemList.getSelectedItem(),false);
			} else if (screenId==16) {
				final RouteResult routeResult=(RouteResult)currentResult;
				final RouteStep routeStep=(RouteStep)itemList.getSelectedItem();
				// Screen 16 asks the server for the selected step of this route, reusing the
				// route's ids, range and type, with screen 15 receiving the result.
				Lightpilot.startRequest("Daten laden",RemoteRequest.createRouteRequest(routeResult.routeId,routeResult.fromIndex,routeResult.toIndex,routeStep.id,routeResult.type,routeResult.category,Lightpilot.getScreen(15)));
			} else if (screenId==11) {
				// Screen 11 hands the picked item to whichever search screen is set as
				// selectionHandler, then goes back; with neither type it only goes back.
				if (selectionHandler instanceof AddressSearchScreen) ((AddressSearchScreen)selectionHandler).selectResult((Favourite)itemList.getSelectedItem());
				else if (selectionHandler instanceof DirectorySearchScreen) ((DirectorySearchScreen)selectionHandler).selectResult((Favourite)itemList.getSelectedItem());
				Lightpilot.back();
			} else {
				// On other screens, row 0 shows all items on the map through command 3, and other
				// rows open the entry as an Address.
				if (itemList.getSelectedIndex()==0) onCommand((short)3);
				else PointView.showEntry((Address)itemList.getSelectedItem(),false);
			}
			break;
		case 34:
		case 35:
			// The choice is saved to settings, the set is sorted, and showResultSet rebuilds the
			// rows, selection and checkmarks from the re-sorted set.
			Config.sortOrder=(cmd==34?1:0);
			Lightpilot.saveSettings();
			currentResult.sort(Config.sortOrder);
			itemList.showDistances=(currentResult.sortOrder==0);
			showResultSet(currentResult);
			menuBar.update();
			repaint(false);
			break;
		case 39:
		{
			// Only screens 10 and 22 relabel on selection change.
			if (screenId!=10 && screenId!=22) break;
			final int selection=itemList.getSelectedIndex();
			// The label is rebuilt only when the selection crosses the row 0 boundary; e.g. moving
			// from 0 to 2 turns it into "Wählen", and moving from 2 to 3 changes nothing.
			if ((lastSelection==0&&selection!=0) || (lastSelection!=0&&selection==0)) {
				commands[0]=Command2.create((selection==0?"Karte zeigen":"Wählen"),(short)1,1);
				menuBar.update();
			}
			lastSelection=selection;
			break;
		}
		case 3:
			// Screen 10 shows the result set on map screen 3; any other screen shows the traffic
			// items there.
			if (screenId==10) ((MapScreen)Lightpilot.getScreen(3)).showResults(currentResult);
			else ((MapScreen)Lightpilot.getScreen(3)).showItems(trafficInfo.getItems(),null);
			break;
		case 0:
			Lightpilot.back();
			break;
	}
}

}
