/*
 * Lets the user pick a route type and a POI category before navigating to a place, and starts the
 * route once the compass has a usable position. openRoute fetches the shared screen, hands it the
 * destination through setRoute, then switches to it, and onShow refills the POI drop-down each
 * time the screen appears. handleCommand stores the user's choices in Settings and then either
 * starts the route, opens RouteHandler, or disables the form to wait. While waiting, paintWidgets
 * shows a status text and queues run on the display thread when a position becomes visible.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.DropDown;
import se.pridatra.lp.widget.ItemList;

public class RouteScreen extends BaseScreen implements Runnable{

	/**
	 * setRoute runs before the switch so that paintWidgets, which dereferences route, already has
	 * a destination; index 5 is used for both the lookup and the switch.
	 */
	public static void openRoute(Place route) {
		RouteScreen routeScreen = (RouteScreen)Lightpilot.getScreen(5);
		routeScreen.setRoute(route);
		Lightpilot.switchScreen(5, false);
	}
	
	private Place route = null;
	
	private DropDown routeTypes = null;
	private DropDown poiList = null;
	
	private String title = null;
	/**
	 * Header band: 13 plus at least 22 or the body font height plus 4; e.g. font height 16 gives
	 * max(22, 20) = 22, so top = 35 and baseY = (35 + 13 + 1 - 16) / 2 = 16.
	 */
	private int top = 13 + Math.max(22, WidgetScreen.bodyFont.height + 4);
	private int baseY = (top + 13 + 1 - WidgetScreen.bodyFont.height) / 2;
	
	/**
	 * Ensures one callSerially request is queued per wait; cleared again in setRoute.
	 */
	private boolean waitingForGps = false;
	
	public RouteScreen(MapCanvas previous) {
		super(previous, 4, 5);
		title = "Navigera";
		
		// Menu actions
		actions = new MenuCommand[2];
		// Only the Ok entry is assigned; its command 2 is handled in handleCommand.
		actions[1] = MenuCommand.create("Ok", (short)2, 2);
		
		routeTypes = new DropDown(this, "Typ av rutt", true);
		Vector options = new Vector();
		options.addElement(Route.getRouteTypeName(0));
		options.addElement(Route.getRouteTypeName(1));
		options.addElement(Route.getRouteTypeName(2));
		options.addElement(Route.getRouteTypeName(3));
		options.addElement(Route.getRouteTypeName(4));
		options.addElement(Route.getRouteTypeName(5));
		// Type 6 is not offered, and -1, which opens RouteHandler instead of navigating, is listed
		// last.
		options.addElement(Route.getRouteTypeName(7));
		options.addElement(Route.getRouteTypeName(8));
		options.addElement(Route.getRouteTypeName(-1));
		// Change command 1 lets handleCommand enable or disable the POI list.
		routeTypes.setOptions(options, 0, (short)1);
		addWidget(routeTypes);
		
		poiList = new DropDown(this, "POIs längs rutt", true);
		addWidget(poiList);
		
		setFocus(0);
		
		if (!Lightpilot.isP990) {
		}
	}
	
	/**
	 * Settings.timeoutMs encodes the POI choice: -1 for "<Ingen>", 0 for "<Alla>", otherwise a
	 * category id, matching case 601 below.
	 */
	public void onShow() {
		Vector pois = PoiCategory.getFeatured();
		int count = pois.size();
		Vector options = new Vector(count + 2);
		int selectedOption = 1;
		options.addElement("<Ingen>");
		options.addElement("<Alla>");
		if (Settings.timeoutMs == -1) {
			selectedOption = 0;
		}
		for (int i = 0; i < count; i++) {
			PoiCategory category = (PoiCategory)pois.elementAt(i);
			// Category 1000 is left out whenever Settings.newFeature is set.
			if (category.id != 1000 || !Settings.newFeature) {
				options.addElement(category);
				if (category.id == Settings.timeoutMs) {
					selectedOption = options.size() - 1;
				}
			}
		}
		poiList.setOptions(options, selectedOption, (short)601, true);
		// A stored id that matched no listed category leaves "<Alla>" selected, so the value is
		// reset to 0 to agree with the display; it is not saved here.
		if (selectedOption == 1 && Settings.timeoutMs != 0) {
			Settings.timeoutMs = 0;
		}
	}
	
	public void layout() {
		int routeY = top + WidgetScreen.boldFont.height;
		routeTypes.setBounds(6, routeY, (width - 12), WidgetScreen.margin);
		routeY += 2 + WidgetScreen.margin + WidgetScreen.boldFont.height;
		poiList.setBounds(6, routeY, (width - 12), WidgetScreen.margin);
		if (!Lightpilot.isP990) {
		}
	}
	
	private void setRoute(Place route) {
		this.route = route;
		// 20 pixels are kept for the route icon drawn at x = 3, with the title text starting at x
		// = 22.
		title = WidgetScreen.bodyFont.truncate(route.getName(), width - 6 - 20);
		ItemList items = routeTypes.items;
		String typeName = Route.getRouteTypeName(Settings.offset);
		// Selects the option whose name matches the last used type in Settings.offset; with no
		// match the selection is left as it is.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).equals(typeName)) {
				routeTypes.selectIndex(i);
				break;
			}
		}
		// Undoes the waiting state set by command 2, re-enabling the form for the new destination.
		waitingForGps = false;
		routeTypes.selectable = true;
		poiList.selectable = (Settings.offset != -1);
		actions[1].enabled = true;
	}
	
	public void paintWidgets(Graphics graphics) {
		drawBackground(graphics, top - 1);
		route.draw(graphics, 3, 16, 0);
		graphics.setColor(Skin.colors[3]);
		WidgetScreen.bodyFont.drawString(graphics, title, 22, baseY);
		CompassArrow compass = Lightpilot.gpsReceiver.compass;
		// actions[1].enabled also marks the mode: enabled is the normal form, disabled means Ok
		// was pressed and no position is visible yet.
		if (actions[1].enabled) {
			if (compass.state == 2) {
				// Below both drop-down rows: two times margin plus bold height, plus 5.
				int warning_y = top + (WidgetScreen.margin + WidgetScreen.boldFont.height) * 2 + 6 - 1;
				String text = "Varning: Ingen GPS ansluten.";
				MessageBuilder message = new MessageBuilder(text, WidgetScreen.bodyFont, width - 6);
				message.centered = true;
				message.drawAt(graphics, 3, warning_y);
			}
		} else {
			String text;
			if (compass.isStopped()) {
				text = "GPS-positionen har dålig noggrannhet, avvaktar bättre position...";
			} else {
				text = "Ingen GPS-position är tillgänglig, väntar på giltig position...";
			}
			MessageBuilder message = new MessageBuilder(text, WidgetScreen.bodyFont, width - 6);
			message.centered = true;
			int warning_y = top + 1;
			message.drawAt(graphics, 3, warning_y);
			// Starting the route is queued with callSerially instead of done inside paint;
			// waitingForGps keeps later repaints from queueing it again.
			if (compass.isVisible() && compass.state != 2 && !waitingForGps) {
				waitingForGps = true;
				Lightpilot.instance.display.callSerially(this);
			}
		}
		super.paintWidgets(graphics);
	}

	public void run() {
		// Settings.offset already holds the chosen type, since command 2 saved it before entering
		// the waiting mode.
		Lightpilot.navigator.startRoute(route, Settings.offset, false);
	}

	public void handleCommand(short command) {
		switch (command) {
			case 1:
				boolean enabled = !routeTypes.getValue().equals(Route.getRouteTypeName(-1));
				if (poiList.selectable != enabled) {
					poiList.selectable = enabled;
					updateView(false);
				}
				break;
			case 0:
				if (activeWidget != null) {
					activeWidget = null;
					updateView(false);
				} else {
					Lightpilot.goBack();
				}
				break;
			// Index 0 maps to -1, index 1 to 0, any later index to its category id; saved at once.
			case 601:
				int index = poiList.getSelectedIndex();
				if (index == 0) {
					Settings.timeoutMs = -1;
				} else if (index == 1) {
					Settings.timeoutMs = 0;
				} else {
					Settings.timeoutMs = ((PoiCategory)poiList.getValue()).id;
				}
				Lightpilot.saveSettings();
				break;
			case 2:
				// Ok while a drop-down is open only commits that drop-down.
				if (routeTypes.commitIfOpen()) return;
				if (poiList.commitIfOpen()) return;
				String name = (String)routeTypes.getValue();
				int type = Settings.offset;
				// Maps the shown name back to a type by searching -1 to 9; if nothing matches, the
				// stored type is kept.
				for (int i = -1; i < 10; i++) {
					if (Route.getRouteTypeName(i).equals(name)) {
						type = i;
						break;
					}
				}
				if (Settings.offset != type) {
					Settings.offset = type;
					Lightpilot.saveSettings();
				}
				if (type == -1) {
					RouteHandler.show(route);
					return;
				}
				CompassArrow compass = Lightpilot.gpsReceiver.compass;
				if (compass.distanceTo(route.position) < 50) {
					Lightpilot.showDialog("Information", "Du befinner dig redan vid din destination.", null);
					return;
				}
				// Settings.useMetric serves as a once-only flag: the first Ok with type 2 sets it,
				// shows the note and returns without starting; the next Ok continues.
				if (type == 2 && !Settings.useMetric) {
					Settings.useMetric = true;
					Lightpilot.saveSettings();
					CallDialog dialog = new CallDialog("Information", "Observera att rutt-typen \"kortaste\" ger den kortast möjliga vägen till din destination.\n\nDen tar inte hänsyn till varken vägkondition eller tillåten hastighet!", null);
					dialog.actions = new MenuCommand[] {
						MenuCommand.create("Ok", (short)2, 1)
					};
					Lightpilot.setOverlay(dialog);
					return;
				}
				// Without a visible position the form is disabled and paintWidgets starts the
				// route later through run.
				if (compass.isVisible()) {
					waitingForGps = true;
					Lightpilot.navigator.startRoute(route, type, false);
				} else {
					actions[1].enabled = false;
					Guidance.clear();
					routeTypes.selectable = false;
					poiList.selectable = false;
					setFocus(0);
					updateView(false);
				}
				break;
		}
	}

}
