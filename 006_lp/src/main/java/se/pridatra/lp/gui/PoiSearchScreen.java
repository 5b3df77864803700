/*
 * Builds a nearby-POI query from the user's choices and sends it to the server. The choices are a
 * category, an optional name and price band, nearest-N or within-radius mode, and a start point:
 * the current position or a destination. onShow fills the category list, then replays commands 801
 * and 800 with updating set, so visibility is fixed before the first paint. layout places each row
 * below the one before it, so a change to costList visibility changes every later position.
 * Command 18 assembles the PoiQuery, and onEvent receives the PoiList answer. The chosen category
 * and value indices persist in Settings between visits.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiQuery;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ChoiceField;

/** This screen allows users to search for POIs by category,
 * either a number of nearest ones or within a certain radius, around the position or a destination. */
public class PoiSearchScreen extends BaseScreen {
	private ChoiceField poiList, numberList, valueList, nameField, targetList, costList;
	/**
	 * True only while onShow replays commands, so the handlers skip their own refresh.
	 */
	private boolean updating;
	private String customLabel;
	/**
	 * When non-null, the category list shows only these POIs and their children, without the two
	 * leading custom entries.
	 */
	private Poi[] presetPois;
	private ActionButton searchButton;

	public void layout() {
		int lh = UiFonts.rowHeight, y = 28 + UiFonts.labelFont.lineHeight;
		int toX = UiFonts.labelFont.stringWidth("naar") + 6;
		// Leaves room at the right for the value combo, sized to its widest text "100 yds" plus 27
		// pixels of margin.
		int comboX = width - UiFonts.bodyFont.stringWidth("100 yds") - 24 - 3, comboW = width - 6 - comboX;

		// layout the fields
		poiList.setBounds(6, y, width - 12, lh);
		y += lh + UiFonts.labelFont.lineHeight + 2;
		nameField.setBounds(6, y, width - 12, lh);
		// The price row takes space only when visible, pushing the mode and target rows down.
		if (costList.visible) {
			y += lh + UiFonts.labelFont.lineHeight + 2;
			costList.setBounds(6, y, width - 12, lh);
		}
		y += lh + 3;
		numberList.setBounds(6, y, comboX - 6 - 3, lh);
		valueList.setBounds(comboX, y, comboW, lh);
		y += lh + 3;
		targetList.setBounds(toX, y, width - toX - 6, lh);

		// layout button
		if (!Lightpilot.buttonHidden) {
			int w = UiFonts.bodyFont.stringWidth(searchButton.label) + 6;
			int minY = targetList.y + targetList.height + 6, maxY = height - UiFonts.buttonHeight - 30;
			// Wide labels get half the screen, others a third; e.g. width 240 with w 96 (above 80)
			// gives 120.
			w = width / (w > width / 3 ? 2 : 3);
			// The button sits near the bottom unless the fields reach lower, and the screen
			// scrolls when the button would overflow.
			y = Math.max(maxY, minY);
			scrollable = y + UiFonts.buttonHeight + 3 > height;
			searchButton.setBounds((width - w) / 2, y, w, UiFonts.buttonHeight);
		}
	}

	public void onShow() {
		Vector vector;
		int type;

		if (presetPois != null) {
			Vector all = Poi.getAll();
			vector = new Vector();
			for (int i = 0; i < all.size(); i++) {
				Poi poi = (Poi) all.elementAt(i);
				for (int j = 0; j < presetPois.length; j++)
					if (poi == presetPois[j] || poi.getParent() == presetPois[j]) {
						vector.addElement(poi);
						break;
					}
			}
			type = Settings.presetPoiCategory;
		} else {
			vector = Poi.getDefaults();
			type = Settings.poiCategory;
		}

		// search for previously selected category
		int selected = -1;
		// Finds the first entry with the saved category, leaving -1 when none matches.
		for (int i = 0; i < vector.size(); i++) {
			if (((Poi)vector.elementAt(i)).category != type) continue;
			selected = i;
			break;
		}

		if (presetPois == null) {
			vector.insertElementAt("<Aanpassen>", 0);
			vector.insertElementAt(customLabel, 1);
			// The two prepended entries shift the index by 2, so an unmatched -1 becomes 1, the
			// custom entry, which is what a saved category of -1 means.
			selected += 2;
		} else if (selected == -1) selected = 0;
		poiList.setItems(vector, selected, (short) 801, true);
		updating = true;
		// Runs the category then the mode handler to set name, price, value and target visibility
		// for the restored state.
		onCommand((short) 801);
		onCommand((short) 800);
		updating = false;
		focus(poiList);
	}

	public void paint(Graphics g) {
		g.setColor(Colors.palette[3]);
		if (!numberList.visible) UiFonts.labelFont.drawText(g, "Dichtstbijzijnde", 3, numberList.y + 4 - scrollOffset);
		if (targetList.visible) UiFonts.labelFont.drawText(g, "naar", 3, targetList.y + 4 - scrollOffset);
		super.paint(g);
	}

	/** Called on command. */
	public void onCommand(short id) {
		switch (id) {
		// Back closes an open popup first; otherwise it leaves the screen unless it is modal.
		case 0:
			if (popup != null) {
				popup = null;
				refresh(false);
				return;
			}
			if (!isModal()) Lightpilot.goBack();
			return;
		// A value change is stored in the count or distance setting, depending on the current
		// mode.
		case 1:
			int i = valueList.getSelectedIndex();
			switch (numberList.getSelectedIndex()) {
			case 0:
				Settings.poiCountIndex = i;
				return;
			case 1:
				Settings.poiDistanceIndex = i;
				return;
			}
			return;
		case 801:
			boolean showName = nameField.visible;
			int type = 0;
			// Index 0 is "<Aanpassen>" only when no presets are shown.
			if (presetPois == null && poiList.getSelectedIndex() == 0) {
				// the first entry opens a separate screen
				Lightpilot.showScreen(12, false);
			} else if (presetPois == null && poiList.getText().equals(customLabel)) {
				// user wants to use a custom POI
				nameField.visible = true;
				Settings.poiCategory = -1;
			} else {
				Poi poi = (Poi) poiList.getSelected();
				type = poi.category;
				nameField.visible = poi.requiresName;
				if (presetPois == null) Settings.poiCategory = poi.category;
				else Settings.presetPoiCategory = poi.category;
			}
			boolean showCost = costList.visible;
			// A custom POI leaves type at 0, so price bands appear only for categories that match
			// -130.
			costList.visible = Poi.matchesCategory(type, -130);
			if (costList.visible) {
				costList.label = "Costo";
				Vector costs = new Vector();
				costs.addElement("Tutti");
				costs.addElement("< \u20ac30");
				costs.addElement("\u20ac30 - \u20ac50");
				costs.addElement("\u20ac51 - \u20ac70");
				costs.addElement("\u20ac71 - \u20ac90");
				costs.addElement("> \u20ac90");
				// The current selection is kept when the bands are rebuilt.
				costList.setItems(costs, costList.getSelectedIndex(), (short) 804);
			}
			// Relayout is needed only when the price row appears or disappears; repaint waits
			// until onShow finishes.
			if (showCost != costList.visible) layout();
			if ((showName != nameField.visible || showCost != costList.visible) && !updating) refresh(false);
			return;
		case 800:
			Vector v = new Vector();
			int index = 0;
			i = numberList.getSelectedIndex();
			if (i == 0) {
				v.addElement("1");
				v.addElement("5");
				v.addElement("10");
				v.addElement("50");
				index = Settings.poiCountIndex;
				// The target choice is shown only in count mode, and only when there is more than
				// the current position to pick.
				targetList.visible = targetList.getCount() > 1;
			} else {
				if (Settings.imperialUnits) {
					v.addElement("50 yds");
					v.addElement("100 yds");
					v.addElement("1 mi");
					v.addElement("2 mi");
				} else {
					v.addElement("50 m");
					v.addElement("100 m");
					v.addElement("1 km");
					v.addElement("2 km");
				}
				index = Settings.poiDistanceIndex;
				targetList.visible = false;
			}
			// Value changes report command 1, handled above.
			valueList.setItems(v, index, (short) 1);
			if (!updating) refresh(false);
			return;
		case 19:
			nameField.setText("");
			refresh(false);
			return;
		case 22:
			openScreen(8, false);
			return;
		case 18:
			// ignore the search while any list is open
			if (poiList.isOpen() || numberList.isOpen() || valueList.isOpen() || targetList.isOpen()) return;
			PoiQuery query = new PoiQuery();
			
			// POI category
			Object selectedPoi = poiList.getSelected();
			// The prepended String entries search with category 0.
			query.category = selectedPoi instanceof String ? 0 : ((Poi)selectedPoi).category;
			
			// POI name
			if (nameField.visible) query.name = nameField.getText();
			
			// POI search mode
			int[] list;
			switch (numberList.getSelectedIndex()) {
			case 0:
				// limit
				query.mode = 1;
				// These arrays must stay in the same order as the labels built for command 800;
				// yards and miles are given in metres, e.g. 50 yds ≈ 46 m.
				list = new int[] { 1, 5, 10, 50 };
				query.limit = list[valueList.getSelectedIndex()];
				break;
			case 1:
				// distance from current position
				if (Settings.imperialUnits) list = new int[] {
					46, 91, 1609, 3219 // 50 yds, 100 yds, 1 mi, 2 mi
				};
				else list = new int[] {
					50, 100, 1000, 2000
				};
				query.mode = 2;
				query.origin = Lightpilot.navigator.getPosition();
				query.radius = list[valueList.getSelectedIndex()];
				// Radius searches are still capped at 50 results.
				query.limit = 50;
				break;
			}
			
			// verify query object
			Lightpilot.closeMenu();
			if (!query.isValid()) {
				Lightpilot.showMessage("Informatie", "Geef een geldige merknaam op.", null);
				return;
			}
			
			// additional request parameters (destination, etc.)
			i = targetList.getSelectedIndex();
			// Index 0 searches around the last GPS fix. Other entries are either a Destination or
			// stand for the route's destination.
			if (i == 0) {
				// current position
				query.position = Lightpilot.gps.lastFix;
			} else {
				// route or destination
				Object target = targetList.getSelected();
				if (target instanceof Destination) query.destination = (Destination) target;
				else query.destination = Lightpilot.navigator.getRoute().destination;
				query.position = query.destination.position;
			}

			// price ranges
			if (costList.visible) {
				query.costText = costList.getText();
				query.costIndex = costList.getSelectedIndex();
			}

			// send query to server
			Lightpilot.showProgress("Zoekt In de buurt", CommService.search(query, this));
			return;
		}
	}

	/** Handles event notifications. */
	public void onEvent(int id, Object data) {
		// No results shows a message. One result opens its details directly. More are handed to
		// screen 10, which is then shown.
		PoiList v = (PoiList) data;
		int size = v.size();
		if (size == 0) Lightpilot.showMessage("Informatie", "Er zijn geen POI's gevonden.", null);
		else {
			PoiScreen poiScreen = (PoiScreen) Lightpilot.getScreen(10);
			poiScreen.setPois(v);
			if (size == 1) PoiDetails.show(v.get(0), true);
			else Lightpilot.showScreen(10, true);
		}
	}

	/** Opens the nearby search for a destination. */
	public static void showNearby(int category, Destination dest, Poi[] qpois, String header) {
		// Forwards only the category and destination, with the fixed title "In de buurt".
		PoiSearchLauncher.open(category, dest, null, "In de buurt");
	}
}
