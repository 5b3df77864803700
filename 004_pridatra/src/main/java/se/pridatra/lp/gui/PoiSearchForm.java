package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.SearchQuery;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.SelectBox;

/**
 * Form that builds a SearchQuery from its choice fields. Choice changes come back through
 * onCommand as ids 600 (proximity), 601 (category) and 1 (distance).
 */
public class PoiSearchForm extends Page implements Listener
{
	private SelectBox categoryChoice;
	private SelectBox nameField;
	private SelectBox proximityChoice;
	private SelectBox distanceChoice;
	private SelectBox targetChoice;
	private boolean updatingChoices;

	/** Target position for POI search */
	private RouteItem targetPoint = null;

	/**
	 * The target is set before the screen is shown, so the screen opens with the new proximity and
	 * target choices.
	 */
	public static void openWithTarget(int startup, RouteItem startPoint)
	{
		PoiSearchForm form = (PoiSearchForm) Lightpilot.getScreen(12);
		form.updateTarget(startup, startPoint);
		Lightpilot.showScreen(12);
	}

	public PoiSearchForm(MainCanvas canvas)
	{
		super(canvas, 8, 12);
		title = "S\u00f6k POI";

		menuItems = new ActionCommand[3];
		menuItems[1] = ActionCommand.create("S\u00f6k", (short) 18, 2);
		menuItems[2] = ActionCommand.create("Rensa", (short) 19, 3);

		categoryChoice = new SelectBox(this, "Kategori", true);
		addItem(categoryChoice);

		nameField = SelectBox.create(this, "Namn", true, 0);
		addItem(nameField);

		proximityChoice = new SelectBox(this, null, false);
		addItem(proximityChoice);

		distanceChoice = new SelectBox(this, null, false);
		addItem(distanceChoice);

		targetChoice = new SelectBox(this, null, false);
		addItem(targetChoice);
	}

	public void layout()
	{
		int ypos = 14 + 3 + Style.labelFont.lineHeight;
		int targetStartCol = 3 + Style.labelFont.textWidth("till") + 3;
		// The distance column is sized from the text "100 yds", the 21 pixels and the margins; the
		// proximity field takes the width to its left.
		int distanceStartCol = width - 3 - Style.valueFont.textWidth("100 yds") - 21 - 3;
		categoryChoice.setBounds(6, ypos, width - 12, Style.fieldHeight);

		ypos += Style.fieldHeight + Style.labelFont.lineHeight + 2;
		nameField.setBounds(6, ypos, width - 12, Style.fieldHeight);

		ypos += Style.fieldHeight + 3;
		proximityChoice.setBounds(6, ypos, distanceStartCol - 9, Style.fieldHeight);
		distanceChoice.setBounds(distanceStartCol, ypos, width - 6 - distanceStartCol, Style.fieldHeight);

		ypos += Style.fieldHeight + 3;
		targetChoice.setBounds(targetStartCol, ypos, width - targetStartCol - 6, Style.fieldHeight);
	}

	public void onShow()
	{
		// Set initial categories
		Vector list = PoiCategory.getSelected();
		// These two entries push the categories to index 2 and up. onCommand 601 and the search
		// rely on 0 meaning customize and 1 meaning all.
		list.insertElementAt("<Anpassa>", 0);
		list.insertElementAt("<Alla>", 1);

		// Set initial category
		int index = 1;
		for (int i = 2; i < list.size(); ++i) {
			if (((PoiCategory) list.elementAt(i)).id == Settings.yOffset) {
				index = i;
				break;
			}
		}

		categoryChoice.setItems(list, index, (short) 601, true);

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
		if (!proximityChoice.enabled) {
			Style.labelFont.drawText(g, "N\u00e4rmaste", 3, proximityChoice.y + 4);
		}
		if (targetChoice.enabled) {
			Style.labelFont.drawText(g, "till", 3, targetChoice.y + 4);
		}

		super.paint(g);
	}

	private void updateTarget(int startup, RouteItem startPoint)
	{
		targetPoint = startPoint;

		boolean activeRoute = Lightpilot.navigator.hasRoute();

		// Initial choice fields
		Vector list = new Vector();
		list.addElement("N\u00e4rmaste");
		if (activeRoute) {
			list.addElement("L\u00e4ngs rutt");
		}

		// A nonzero startup selects index 1, the along-route entry, which is added only when a
		// route is active.
		proximityChoice.setItems(list, startup == 0 ? 0 : 1, (short) 600);
		// This rebuilds the distance list. It also sets targetChoice.enabled, which the last line
		// of this method overrides.
		onCode((short) 600);
		proximityChoice.enabled = proximityChoice.getItemCount() > 1;

		list = new Vector();
		list.addElement("Nuvarande position");
		if (startPoint != null) {
			list.addElement(startPoint);
		}
		if (activeRoute) {
			list.addElement("Nuvarande destination");
		}

		targetChoice.setItems(list, startPoint == null ? 0 : 1, (short) 602);
		// The target can be chosen only for startup 0 with at least two entries; otherwise the
		// preselected target is fixed.
		targetChoice.enabled = startup == 0 && list.size() > 1;
	}

	public void onCode(short id)
	{
		switch (id) {
		case 0:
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
			// Settings.pointSize or Settings.lineWidth.
			switch (proximityChoice.getSelectedIndex()) {
			case 0: // Closest
				list.addElement("1");
				list.addElement("5");
				list.addElement("10");
				list.addElement("20");
				index = Settings.pointSize;
				targetChoice.enabled = targetChoice.getItemCount() > 1;
				break;

			default:
			case 1: // Route
				if (Settings.reservedFlag) {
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
				index = Settings.lineWidth;
				// Route searches never use a target choice.
				targetChoice.enabled = false;
				break;
			}
			distanceChoice.setItems(list, index, (short) 1);
			if (!updatingChoices) updateDisplay(false);
			break;
		}

		case 601: {
			boolean oldEnabled = nameField.enabled;
			if (categoryChoice.getSelectedIndex() == 0) {
				// select, show setting screen
				Lightpilot.showScreen(14);
			} else if (categoryChoice.getSelectedIndex() == 1) {
				nameField.enabled = true;
				Settings.yOffset = -1;
			} else {
				PoiCategory category = (PoiCategory) categoryChoice.getSelectedItem();
				nameField.enabled = category.searchable;
				Settings.yOffset = category.id; // save for convenience
			}
			// Re-layout only when the name field's enabled state actually changed.
			if (oldEnabled != nameField.enabled && !updatingChoices) {
				updateDisplay(false);
			}
			break;
		}

		case 19:
			nameField.setText("");
			updateDisplay(false);
			break;

		// Saves the distance index per proximity mode so the next onShow restores it.
		case 1: {
			int orderType = proximityChoice.getSelectedIndex();
			int distIndex = distanceChoice.getSelectedIndex();
			switch (orderType) {
			case 0: // Settings.pointSize = distance column
				Settings.pointSize = distIndex;
				break;
			case 1: // Settings.lineWidth = route column
				Settings.lineWidth = distIndex;
				break;
			}
			break;
		}
		case 18: {
			// No query is sent unless every choice field has items.
			if (!categoryChoice.isEmpty() && !proximityChoice.isEmpty() &&
				!distanceChoice.isEmpty() && !targetChoice.isEmpty())
			{
				SearchQuery query = new SearchQuery();

				// Category 0 is sent for "<Alla>"; otherwise the selected category's id.
				query.maxResults = (categoryChoice.getSelectedIndex() == 1) ? 0 :
					((PoiCategory) categoryChoice.getSelectedItem()).id;
				if (nameField.enabled) {
					query.text = nameField.getText();
				}

				int[] distLimits;
				switch (proximityChoice.getSelectedIndex()) {
				case 0:
					query.orderIndex = 1;
					distLimits = new int[] { 1, 5, 10, 20 };
					query.flags = distLimits[distanceChoice.getSelectedIndex()];
					break;

				case 1:
					query.orderIndex = 2;
					query.count = Lightpilot.navigator.getCount();
					distLimits = Settings.reservedFlag ? new int[] { 55, 547, 1609, 3219 } // yds, mi
						: new int[] { 50, 500, 1000, 2000 }; // meters, km
					query.rating = distLimits[distanceChoice.getSelectedIndex()];
					query.flags = 20;
					break;
				}

				Lightpilot.refresh();

				// Only a query passing isPlainText gets a location and is sent; otherwise the user
				// is asked for a valid name.
				if (query.isPlainText()) {
					if (targetChoice.getSelectedIndex() == 0) {
						query.location = Lightpilot.position.coords;
					} else {
						Object owner = targetChoice.getSelectedItem();
						if (owner instanceof RouteItem) {
							query.owner = (RouteItem) owner;
						} else { // "Nuvarande destination"
							query.owner = Lightpilot.navigator.getRouteState().position;
						}
						query.location = query.owner.location;
					}

					ServerRequest request = ServerRequest.poiRequest(query, this);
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
		se.pridatra.lp.Lightpilot.dispatchCommand(messageId, arg);
	}

	public void onResult(int messageId, Object arg)
	{
		PoiGroup poiList = (PoiGroup) arg;
		int poiCount = poiList.itemCount();

		if (poiCount == 0) {
			se.pridatra.lp.Lightpilot.showMessage("Information", "Inga POI kunde hittas.", null);

		} else {
			// The form is closed before results are shown. With exactly one hit the detail screen
			// opens directly, but the list screen still receives the list.
			se.pridatra.lp.Lightpilot.clearDialog();
			((PoiListScreen) Lightpilot.getScreen(13)).setPoiList(poiList);

			if (poiCount == 1) {
				PoiDetailScreen.show(poiList.itemAt(0));
			} else {
				Lightpilot.showScreen(13);
			}
		}
	}
}
