/*
 * Route planning form with via, time and destination choice boxes plus a start-station chooser.
 * Submitting (18, or 162 after a confirmation) sends a crossing request. onEvent either acts on a
 * single result directly or lists the results on screen 9. Station.fillList fills the station
 * chooser in saveFields. The destination list is rebuilt in loadHistory from the chosen station's
 * recent searches. Commands 134 and 135 arrive from the favourites sync.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextButton;

public class RoutePlannerScreen extends BaseScreen {
	private ChoiceBox fromField, toField, viaField, timeField;
	private TextButton resultsList;
	private boolean needsRefresh = true;
	
	public static void openPlanner(int menu) {
		// Sets the menu id on screen 37 before navigating, so the planner returns to the right
		// menu.
		Lightpilot.getScreen(37).setMenuId(menu);
		Lightpilot.navigateTo(37, true);
	}
	
	public RoutePlannerScreen(GameView view) {
		super(view, 7, 37);
		scrollable = true;
		viaField = ChoiceBox.create(this, TextTable.texts[503], true, ChoiceBox.STYLE_DEFAULT);
		viaField.hint = TextTable.texts[505];
		addWidget(viaField);

		timeField = ChoiceBox.create(this, TextTable.texts[504], true, ChoiceBox.STYLE_DEFAULT);
		timeField.hint = TextTable.texts[506];
		addWidget(timeField);

		toField = ChoiceBox.create(this, TextTable.texts[497], true, ChoiceBox.STYLE_DEFAULT);
		toField.hint = TextTable.texts[499];				
		addWidget(toField);
		// The station chooser is built with its constructor and no hint, unlike the three fields
		// above it.
		fromField = new ChoiceBox(this, TextTable.texts[0], true);
		addWidget(fromField);
		setTitleAndSubtitle(TextTable.texts[157], false);
		setTitle(TextTable.texts[117]);
		setSelectedIndex(0);
	}
	
	/**
	 * Stacks the fields 10 px from the left, advancing y by the field height plus label heights
	 * plus 5 px. The station chooser takes space only when visible. The content becomes scrollable
	 * only if it is taller than the view.
	 */
	public boolean layoutContent() {
		int w = getWidth();
		int listWidth = w - 20;
		int y = contentTop + WidgetPanel.scrollStyle.textHeight + 10;
		viaField.setBounds(10, y, listWidth, WidgetPanel.HEIGHT);
		y += WidgetPanel.HEIGHT + WidgetPanel.scrollStyle.textHeight + WidgetPanel.bodyStyle.textHeight + 5;
		timeField.setBounds(10, y, listWidth, WidgetPanel.HEIGHT);
		y += WidgetPanel.HEIGHT + WidgetPanel.bodyStyle.textHeight + WidgetPanel.scrollStyle.textHeight + 5;
		toField.setBounds(10, y, listWidth, WidgetPanel.HEIGHT);
		y += WidgetPanel.HEIGHT + WidgetPanel.scrollStyle.textHeight + WidgetPanel.bodyStyle.textHeight + 5;
		if (fromField.visible) {
			fromField.setBounds(10, y, listWidth, WidgetPanel.itemHeight);
			y += WidgetPanel.itemHeight + WidgetPanel.scrollStyle.textHeight + 5;
		}			
		if (resultsList != null) {
			int resultsListWidth = resultsList.getPreferredWidth(w / 3);
			// The results button sits at least 50 px above the bottom area but never above the
			// fields. For example, with viewHeight 320, bottomMargin 40 and lineHeight 20 the
			// floor is 210, so a y of 250 stays 250.
			y = Math.max(viewHeight - bottomMargin - WidgetPanel.lineHeight - 50, y);
			resultsList.setBounds((w - resultsListWidth) / 2, y, resultsListWidth, WidgetPanel.lineHeight);
			y = resultsList.originY + WidgetPanel.lineHeight + 10;
		}
		contentHeight = y;
		scrollable = contentHeight > viewHeight - bottomMargin;
		return true;
	}
	
	public Vector collectMenuItems() {
		Vector items = new Vector();
		items.addElement(new MenuCommand(TextTable.texts[165], (short) 18));
		items.addElement(new MenuCommand(TextTable.texts[166], (short) 19));
		return items;
	}
	
	public void handleCommand(short id, Object param) {
		switch (id) {
		case 0:
			// Back first closes an open popup menu, without leaving the screen.
			if (popupMenu != null) {
				popupMenu = null;
				refresh(false);
				break;
			}
			if (!handleBack())
				Lightpilot.popHistory();
			break;
			
		case 18:
			// If a choice popup was open, submitting only closes it.
			if (fromField.dismissPopup()) return;
			if (toField.dismissPopup()) return;
			// Choosing the current location on larger screens asks for confirmation first. The
			// dialog's confirm command is 162.
			if (toField.getText().equals(TextTable.texts[64]) && !DrawUtil.isSmallScreen()) {
				Lightpilot.showDialog(new MessageDialog(TextTable.texts[5], TextTable.texts[430], TextTable.texts[161], TextTable.texts[167],
						this, (short) 162, (short) 7, (short) 7, null));				
			} else 
				handleCommand((short) 162, param);
			break;
			
		case 162:
			String from = Settings.startPoint;
			String to = toField.getText().trim();
			String via = viaField.getText().trim();
			String time = timeField.getText().trim();

			// The current location is sent as "__myCurrentLocation,<lat>,<lon>" using scaled
			// coordinates, and the start point is dropped.
			if (to.equals(TextTable.texts[64])) {
				to = new StringBuffer().append("__myCurrentLocation,").append(Lightpilot.locator.position.getLatitudeScaled()).append(",")
						.append(Lightpilot.locator.position.getLongitudeScaled()).toString();
				from = null;
			}
			// The request is sent only when via is non-empty. Otherwise message 357 is shown.
			if (via.length() > 0) {
				ServerRequest request = ServerRequest.createCrossingRequest(from, to, via, time, this);
				Lightpilot.showFormDefault(TextTable.texts[273], request);
			} else 
				Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[357], null);
			break;
			
		case 19:
			toField.setText("");
			viaField.setText("");
			timeField.setText("");
			refresh(false);
			break;
			
		case 134:
			saveFields();
			refresh(false);
			break;
			
		case 135:
			Lightpilot.popHistory();
			break;
			

		case 26:
			// When the start station changes, it is stored, recorded as recent and saved with the
			// settings. The destination history is then reloaded, and the first, empty entry is
			// selected.
			String id2 = ((Station) fromField.getValue()).key;
			if (!id2.equals(Settings.startPoint)) {
				Settings.startPoint = id2;
				Station.addRecentQuery(id2);
				saveFields();
				Lightpilot.saveSettings();
				refresh(false);
			}
			loadHistory();
			toField.selectIndex(0);
			refresh(false);
			break;
			
		case 166:
			// Index 0 is the empty entry, so focus moves on only after a real destination is
			// picked.
			if (toField.getSelectedIndex() >= 1)
				selectWidget(viaField);
			break;
			
		default:
			super.handleCommand(id, param);
			break;
		}
	}
	
	public void onEvent(ServerRequest request, int event, Object data) {
		// Errors are reported, but the results are still handled. ok only controls the second
		// argument of navigateTo.
		boolean ok = false;
		RouteLeg routeLeg = (RouteLeg) data;
		if (routeLeg.errorCode != 0) {
			String msg = TextTable.texts[364];
			Lightpilot.showMessage(TextTable.texts[5], msg, null);
		} else if (routeLeg.errorMessage != null) {
			Lightpilot.showMessage(TextTable.texts[5], routeLeg.errorMessage, null);
		} else
			ok = true;
		// Exactly one result is acted on directly, without the selection screen.
		if (routeLeg.pointCount() == 1) 
			routeLeg.getPoint(0).handleAction(cacheMode, getMenuId(), false, null);
		else {
			SelectionScreen dls = (SelectionScreen) Lightpilot.getScreen(9);
			dls.showItems(routeLeg, getMenuId());
			Lightpilot.navigateTo(9, ok);
		}		
	}


	public void onIdle(int whatFor) {
		// The fields are refreshed now if stations are already visible or no sync was started.
		// Otherwise command 134 from the sync refreshes them later.
		if (Station.visibleStations != null || !FavouritesScreen.refreshIfIdle())
			saveFields();
		// whatFor 0 clears the three text fields.
		if (whatFor == 0)
			handleCommand((short) 19, null);
		loadHistory();
	}
	
	private void saveFields() {
		boolean wasVisible = fromField.visible;
		// Refilling can change whether the station chooser is visible, which needs a new layout.
		Station.fillList(fromField);
		if (wasVisible != fromField.visible)
			layoutContent();
		// The history is loaded once, on the first save after construction.
		if (needsRefresh) {
			loadHistory();
			needsRefresh = false;
		}
	}
	
	/**
	 * Destination choices are an empty entry, then the current location, then the station's recent
	 * searches. Picking one sends command 166.
	 */
	private void loadHistory() {
		Object fromPoint = fromField.getValue();
		if (fromPoint != null && fromPoint instanceof Station) {
			Enumeration items = ((Station) fromPoint).recentSearches.elements();
			Vector itemVector = new Vector();
			itemVector.addElement("");
			itemVector.addElement(TextTable.texts[64]);
			while (items.hasMoreElements())
				itemVector.addElement(items.nextElement());
			toField.setItems(itemVector, -1, (short) 166);
		}		
	}
	
	public void paintContent(Graphics g) {
		pendingScroll = getPanel().getScrollTarget();
		super.paintContent(g);
	}
	
	public String getTitle() {
		// The title is the key of the selected start station.
		return ((Station) fromField.getValue()).key;
	}
}
