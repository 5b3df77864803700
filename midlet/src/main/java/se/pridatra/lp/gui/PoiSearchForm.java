/*
 * Collects category, name, proximity mode, distance and target choices, then sends a POI search to
 * the server. openWithTarget fills the proximity and target lists before switching to screen 12.
 * onShow fills the categories and rebuilds the fields that depend on them. onCode reacts to choice
 * changes (600 proximity, 601 category, 1 distance) by updating visibility and Settings, and on 18
 * it builds a PoiSearchQuery. Results return through onData, which shows a message, opens a single
 * hit directly or switches to the results list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiSearchQuery;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.SelectBox;

public class PoiSearchForm extends Page implements Listener
{
	private SelectBox categoryChoice;
	private SelectBox nameField;
	private SelectBox proximityChoice;
	private SelectBox distanceChoice;
	private SelectBox targetChoice;
	/**
	 * Set only while onShow replays the choice handlers, so those replays skip their own redraws.
	 */
	private boolean updatingChoices;

	/** Target position for POI search */
	private RouteItem targetPoint = null;

	/**
	 * Startup 0 preselects nearest search and allows the target row. Any other value preselects
	 * the route option and hides the target row.
	 */
	public static void openWithTarget(int startup, RouteItem startPoint)
	{
		PoiSearchForm form = (PoiSearchForm) Lightpilot.getScreen(12);
		form.updateTarget(startup, startPoint);
		Lightpilot.switchScreen(12, false);
	}

	public PoiSearchForm(MainCanvas canvas)
	{
		super(canvas, 8, 12);
		title = "S\u00f6k POI";

		// Slot 1 sends code 18 to search and slot 2 sends code 19 to clear the name.
		menuItems = new ActionCommand[3];
		menuItems[1] = ActionCommand.create("S\u00f6k", (short) 18, 2);
		menuItems[2] = ActionCommand.create("Rensa", (short) 19, 3);

		categoryChoice = new SelectBox(this, "Kategori", true);
		addItem(categoryChoice);

		nameField = SelectBox.create(this, "Namn", true, 0);
		addItem(nameField);

		// These three boxes have no built-in label; paint draws the text labels beside them.
		proximityChoice = new SelectBox(this, null, false);
		addItem(proximityChoice);

		distanceChoice = new SelectBox(this, null, false);
		addItem(distanceChoice);

		targetChoice = new SelectBox(this, null, false);
		addItem(targetChoice);
	}

	public void layout()
	{
		// Starts one line height below 14 + 3, so a 12-pixel line height gives 29.
		int ypos = 14 + 3 + scrollMetrics.lineHeight;
		int targetStartCol = 3 + scrollMetrics.measureWidth("till") + 3;
		// Reserves room for the widest distance label plus 21 pixels and the margins. For example,
		// width 240 with a 40-pixel label gives column 173.
		int distanceStartCol = width - 3 - titleStyle.measureWidth("100 yds") - 21 - 3;
		categoryChoice.setBounds(6, ypos, width - 12, spacing);

		ypos += spacing + scrollMetrics.lineHeight + 2;
		nameField.setBounds(6, ypos, width - 12, spacing);

		ypos += spacing + 3;
		proximityChoice.setBounds(6, ypos, distanceStartCol - 9, spacing);
		distanceChoice.setBounds(distanceStartCol, ypos, width - 6 - distanceStartCol, spacing);

		ypos += spacing + 3;
		targetChoice.setBounds(targetStartCol, ypos, width - targetStartCol - 6, spacing);
	}

	public void onShow()
	{
		// Set initial categories
		Vector list = PoiCategory.getSelected();
		// Real categories therefore start at index 2, and index 0 and 1 are the custom and all
		// entries.
		list.insertElementAt("<Anpassa>", 0);
		list.insertElementAt("<Alla>", 1);

		// Set initial category
		int index = 1;
		for (int i = 2; i < list.size(); ++i) {
			if (((PoiCategory) list.elementAt(i)).code == Settings.searchCategory) {
				index = i;
				break;
			}
		}

		categoryChoice.setItemsSearchable(list, index, (short) 601, true);

		// While this flag is set, the handlers skip updateDisplay(false). The category is handled
		// before the distance list is rebuilt.
		updatingChoices = true;
		onCode((short) 601);
		onCode((short) 600);
		updatingChoices = false;
	}

	public void paint(Graphics g)
	{
		g.setColor(Skin.colors[3]);

		// Draw labels
		if (!proximityChoice.visible) {
			// The fixed label stands in for the proximity box when it is hidden, which happens
			// when it has only one option.
			scrollMetrics.drawText(g, "N\u00e4rmaste", 3, proximityChoice.posY + 4);
		}
		if (targetChoice.visible) {
			scrollMetrics.drawText(g, "till", 3, targetChoice.posY + 4);
		}

		super.paint(g);
	}

	private void updateTarget(int startup, RouteItem startPoint)
	{
		targetPoint = startPoint;

		boolean activeRoute = Lightpilot.navigator.isNavigating();

		// Initial choice fields
		Vector list = new Vector();
		list.addElement("N\u00e4rmaste");
		if (activeRoute) {
			list.addElement("L\u00e4ngs rutt");
		}

		// The startup value picks nearest (0) or route (1) as the preselected proximity option.
		proximityChoice.setItems(list, startup == 0 ? 0 : 1, (short) 600);
		// This rebuilds the distance list. It also sets targetChoice.visible, which the last line
		// of this method overrides.
		onCode((short) 600);
		// The box is shown only when a route option exists, which requires an active route.
		proximityChoice.visible = proximityChoice.getItemCount() > 1;

		list = new Vector();
		list.addElement("Nuvarande position");
		if (startPoint != null) {
			list.addElement(startPoint);
		}
		if (activeRoute) {
			list.addElement("Nuvarande destination");
		}

		targetChoice.setItems(list, startPoint == null ? 0 : 1, (short) 602);
		// Set after onCode(600), so a startup other than 0 or a single entry always hides the
		// target row.
		targetChoice.visible = startup == 0 && list.size() > 1;
	}

	public void onCode(short id)
	{
		switch (id) {
		case 0:
			// Back closes an open overlay first and leaves the screen only when none is open.
			if (overlay != null) {
				overlay = null;
				updateDisplay(false);
			} else {
				Lightpilot.goBack();
			}
			break;

		case 600: {
			Vector list = new Vector();

			int index;
			// Each list must stay in the same order and length as the distLimits arrays in case
			// 18, since the selected index picks the value there. The saved index comes from
			// Settings.nearbyDistance or Settings.routeDistance.
			switch (proximityChoice.getSelectedIndex()) {
			case 0: // Closest
				list.addElement("1");
				list.addElement("5");
				list.addElement("10");
				list.addElement("20");
				index = Settings.nearbyDistance;
				// In nearest mode the target row is shown only when there is more than one target
				// to choose.
				targetChoice.visible = targetChoice.getItemCount() > 1;
				break;

			default:
			case 1: // Route
				if (Settings.useImperialUnits) {
					list.addElement("50 yds");
					list.addElement("100 yds");
					list.addElement("1 mi");
					list.addElement("2 mi");
				} else {
					list.addElement("50 m");
					list.addElement("100 m");
					list.addElement("1 km");
					list.addElement("2 km");
				}
				index = Settings.routeDistance;
				targetChoice.visible = false;
				break;
			}
			// The distance box reports id 1, so each change saves its index through case 1.
			distanceChoice.setItems(list, index, (short) 1);
			if (!updatingChoices) updateDisplay(false);
			break;
		}

		case 601: {
			boolean oldEnabled = nameField.visible;
			// Index 0 opens the category settings screen without changing the name field. Index 1
			// shows the name field and saves -1. Any other index shows the field only when the
			// category is selectable.
			if (categoryChoice.getSelectedIndex() == 0) {
				// select, show setting screen
				Lightpilot.switchScreen(14, false);
			} else if (categoryChoice.getSelectedIndex() == 1) {
				nameField.visible = true;
				Settings.searchCategory = -1;
			} else {
				PoiCategory category = (PoiCategory) categoryChoice.getValue();
				nameField.visible = category.selectable;
				Settings.searchCategory = category.code; // save for convenience
			}
			if (oldEnabled != nameField.visible && !updatingChoices) {
				updateDisplay(false);
			}
			break;
		}

		case 19:
			// Clears only the name; the other choices keep their values.
			nameField.setValue("");
			updateDisplay(false);
			break;

		case 1: {
			int orderType = proximityChoice.getSelectedIndex();
			int distIndex = distanceChoice.getSelectedIndex();
			switch (orderType) {
			case 0: // Settings.nearbyDistance = distance column
				Settings.nearbyDistance = distIndex;
				break;
			case 1: // Settings.routeDistance = route column
				Settings.routeDistance = distIndex;
				break;
			}
			break;
		}
		case 18: {
			// A press that commits an open choice list sends no query.
			if (!categoryChoice.commitSelection() && !proximityChoice.commitSelection() &&
				!distanceChoice.commitSelection() && !targetChoice.commitSelection())
			{
				PoiSearchQuery query = new PoiSearchQuery();

				// The all-categories entry sends limit 0, and a real category sends its code.
				query.limit = (categoryChoice.getSelectedIndex() == 1) ? 0 :
					((PoiCategory) categoryChoice.getValue()).code;
				if (nameField.visible) {
					query.pattern = nameField.getText();
				}

				int[] distLimits;
				switch (proximityChoice.getSelectedIndex()) {
				case 0:
					// Nearest search uses an offset from the list by index, so index 2 gives 10.
					query.index = 1;
					distLimits = new int[] { 1, 5, 10, 20 };
					query.offset = distLimits[distanceChoice.getSelectedIndex()];
					break;

				case 1:
					// Route search sends the current node index and a distance in meters. The
					// imperial values are yards and miles converted to meters: 50 yds is about 46
					// m and 2 mi is about 3219 m.
					query.index = 2;
					query.count = Lightpilot.navigator.getNodeIndex();
					distLimits = Settings.useImperialUnits ? new int[] { 46, 91, 1609, 3219 } // yds, mi
						: new int[] { 50, 100, 1000, 2000 }; // meters, km
					query.type = distLimits[distanceChoice.getSelectedIndex()];
					query.offset = 20;
					break;
				}

				// Settings are saved before the name check, so the chosen category and distance
				// persist even when no request is sent.
				Lightpilot.saveSettings();

				if (query.isPlainText()) {
					if (targetChoice.getSelectedIndex() == 0) {
						// Index 0 searches around the GPS position. Otherwise the target is the
						// passed start point or the current route destination, and its location
						// becomes the search position.
						query.position = Lightpilot.gpsReceiver.position;
					} else {
						Object owner = targetChoice.getValue();
						if (owner instanceof RouteItem) {
							query.target = (RouteItem) owner;
						} else { // "Nuvarande destination"
							query.target = Lightpilot.navigator.getRoute().destination;
						}
						query.position = query.target.location;
					}

					ServerRequest request = ServerRequest.createPoiRequest(query, this);
					se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", request);
				} else {
					se.pridatra.lp.Lightpilot.showMessage("Information", "Mata in ett giltigt s\u00f6knamn.", null);
				}
			}
			break;
		}
		} // switch
	}

	public void onEvent(int serverRequestId, int messageId, Object arg)
	{
		// Server messages are passed on unchanged to the global command dispatcher.
		se.pridatra.lp.Lightpilot.dispatchCommand(messageId, arg);
	}

	public void onData(int messageId, Object arg)
	{
		PoiGroup poiList = (PoiGroup) arg;
		int poiCount = poiList.size();

		if (poiCount == 0) {
			se.pridatra.lp.Lightpilot.showMessage("Information", "Inga POI kunde hittas.", null);

		} else {
			// The results screen receives the list in every case, even when a single hit opens its
			// destination directly.
			se.pridatra.lp.Lightpilot.clearDialog();
			((PoiListScreen2) Lightpilot.getScreen(13)).setResults(poiList);

			if (poiCount == 1) {
				DestinationScreen.showDestination(poiList.getItem(0), true);
			} else {
				Lightpilot.switchScreen(13, false);
			}
		}
	}
}
