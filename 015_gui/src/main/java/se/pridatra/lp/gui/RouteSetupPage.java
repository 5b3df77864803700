package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Config;
import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ItemList;

public class RouteSetupPage extends BaseScreen implements Runnable {
	private Favourite target = null;

	private ChoiceBox routeTypeChoice = null;

	private ChoiceBox poiChoice = null;

	private String title = null; // cached formatted version of target name

	/**
	 * The title row is 22 pixels high, or the bold font height plus 4 if that is taller. titleY
	 * centres the title in it: with bold height 14, listTop is 48 and titleY is (48+27-14)/2 = 30.
	 */
	private int listTop = 26 + Math.max(22, Fonts.bold.height + 4);

	private int titleY = (listTop + 26 + 1 - Fonts.bold.height) / 2;

	private boolean routeRequested = false;

	private String allPoisLabel = "<Alle>";

    private Button okButton;

	/**
	 * applyTarget must run before the screen is shown, because paintContent dereferences target.
	 */
	public static void openWithTarget(Favourite target) {
		RouteSetupPage setup = (RouteSetupPage) Lightpilot.getScreen(4);
		setup.applyTarget(target);
		Lightpilot.showScreen(4, false);
	}

	public RouteSetupPage(Display display){
		super(display, 4, 4);
		title = "Route";

		menuItems = new MenuItem[2];
		menuItems[0] = MenuItem.create("W\u00e4hlen", (short) 22, 1);
		menuItems[1] = MenuItem.create("Ok", (short) 2, 2);

		routeTypeChoice = new ChoiceBox(this, "Einstellung", true);
		// The order of these items is the display order. Type 6 is left out. Line 410 maps the
		// chosen name back by searching types -1 to 9, so every name here must be unique.
		Vector v = new Vector();
        v.addElement(Route.getTypeName(0));
        v.addElement(Route.getTypeName(1));
        v.addElement(Route.getTypeName(2));
        v.addElement(Route.getTypeName(3));
        v.addElement(Route.getTypeName(4));
        v.addElement(Route.getTypeName(5));
        v.addElement(Route.getTypeName(7));
        v.addElement(Route.getTypeName(-1));

        routeTypeChoice.setItems(v, 0, (short) 1);


		addWidget(routeTypeChoice);

		poiChoice = new ChoiceBox(this, "POIs entlang der Route", true);
		addWidget(poiChoice);

		setFocus(0);
        if (!Lightpilot.hasSoftKeys) {
            okButton = new Button(this, "Ok", (short) 2);
            addWidget(okButton);
        }
	}

	/**
	 * Index 0 maps to category -1 and index 1 maps to 0, with real categories after them. Category
	 * 1000 is hidden when hideSpecialPois is set.
	 */
	public void prepare() {
		Vector pois = PoiCategory.getAll();
		int count = pois.size();
		Vector v = new Vector(count + 2);
		v.addElement("<Keine>");
		v.addElement(allPoisLabel);
		int index = 1;
		if (Config.poiCategory == -1) {
			index = 0;
		}
		PoiCategory poi;
		for (int i = 0; i < count; i++) {
			poi = (PoiCategory) pois.elementAt(i);
			if (poi.id != 1000 || !Config.hideSpecialPois) {
				v.addElement(poi);
				if (poi.id == Config.poiCategory) {
					index = v.size() - 1;
				}
			}
		}
		poiChoice.setItems(v, index, (short) 801, true);

		// A saved category that was not found in the list falls back to 0.
		if (index == 1 && Config.poiCategory != 0) {
			Config.poiCategory = 0;
		}

        setDefaultButton(okButton);
    }

	public void layout() {
		int top = listTop + Fonts.normal.height;
		routeTypeChoice.setBounds(6, top, screenWidth - 2 * 6, Fonts.choiceHeight);
		top += Fonts.choiceHeight + 2 + Fonts.normal.height;
		poiChoice.setBounds(6, top, screenWidth - 2 * 6, Fonts.choiceHeight);
		top += Fonts.choiceHeight + 3;
		if (!Lightpilot.hasSoftKeys) {
            final int buttonWidth = screenWidth / 3;
            final int buttonHeight = Fonts.buttonHeight;
            final int margin = 30;
            // The button sits 30 pixels above the bottom, but never higher than 3 pixels below the
            // POI choice.
            okButton.setBounds((screenWidth - buttonWidth) / 2, Math.max(screenHeight - buttonHeight - margin, top + 3), buttonWidth, buttonHeight);
        }
	}

	/**
	 * This clears any waiting state left by Ok at lines 440 to 446. The POI choice stays disabled
	 * for type -1.
	 */
	private void applyTarget(Favourite target) {
		this.target = target;
		title = Fonts.bold.truncate(target.getName(), screenWidth - 2 * 3
				- 20);

		ChoiceBox choice;

		choice = routeTypeChoice;
		ItemList items = choice.items;
		String currentName = Route.getTypeName(Config.routeType);
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).equals(currentName)) {
				choice.setSelectedIndex(i);
				break;
			}
		}

		routeRequested = false;
		routeTypeChoice.enabled = true;
		poiChoice.enabled = Config.routeType != -1;
		menuItems[0].enabled = true;
		menuItems[1].enabled = true;
        if (!Lightpilot.hasSoftKeys) {
            okButton.enabled = true;
        }
    }

	public void paintContent(Graphics g) {
		GpsFix gpsFix = Lightpilot.gpsReceiver.currentFix;
		
		paintBackground(g, listTop - 1);
		target.drawIcon(g, 3, 29, 0);

		g.setColor(Colors.palette[3]);
		Fonts.bold.drawString(g, title, 22, titleY);

		// A disabled Ok means the screen is waiting for a GPS fix.
		if (menuItems[1].enabled) {
			if (gpsFix.status == 2) {
				int top = listTop + (Fonts.choiceHeight + Fonts.normal.height)
						* 2 + 6;
				TextLayout text = new TextLayout(
						"Kein GPS", Fonts.bold,
						screenWidth - 2 * 3);
				text.centered = true;
				text.paint(g, 3, top - 1);
			}
		} else {
			String msg;
			if (gpsFix.hasSatellites()) {
				msg = "Kein GPS-Signal, warten...";
			} else {
				msg = "Kein GPS-Signal, warten...";
			}
			TextLayout text = new TextLayout(msg, Fonts.bold, screenWidth - 2
					* 3);
			text.centered = true;
			text.paint(g, 3, listTop + 1);
			// routeRequested makes sure the calculation is queued once, not on every repaint.
			if (gpsFix.isValid() && gpsFix.status != 2
					&& !routeRequested) {
				routeRequested = true;
				Lightpilot.instance.display.callSerially(this);
			}
		}

		super.paintContent(g);
	}

	public void run() {
		Lightpilot.router.calculateRoute(target, Config.routeType, false);
	}

	public void handleCommand(short cmdId) {
		switch (cmdId) {
		case 0:
			if (activePopup != null) {
				activePopup = null;
				invalidate(false);
				return;
			}
			Lightpilot.goBack();
			return;
		// The POI choice is enabled unless the type -1 entry is selected. It only repaints on a
		// change.
		case 1:
			boolean enabled = !routeTypeChoice.getSelectedValue().equals(
					Route.getTypeName(-1));
			if (poiChoice.enabled != enabled) {
				poiChoice.enabled = enabled;
				invalidate(false);
			}
			return;
		case 801:
			int id;
			if (poiChoice.getSelectedIndex() == 0) {
				id = -1;
			} else if (poiChoice.getSelectedText().equals(allPoisLabel)) {
				id = 0;
			} else {
				id = ((PoiCategory) poiChoice
						.getSelectedValue()).id;
			}
			Config.poiCategory = id;
			Lightpilot.saveSettings();
			return;
		case 2:
			// Ok is ignored while either list is open.
			if (routeTypeChoice.isOpen() || poiChoice.isOpen()) {
				return;
			}
			String routeTypeName = (String) routeTypeChoice.getSelectedValue();
			int routeType = Config.routeType;
			for (int i = -1; i < 10; i++) {
				if (Route.getTypeName(i).equals(routeTypeName)) {
					routeType = i;
					break;
				}
			}
			if (Config.routeType != routeType) {
				Config.routeType = routeType;
				Lightpilot.saveSettings();
			}
			// Type -1 skips the distance and GPS checks.
			if (routeType == -1) {
				DirectRouteScreen.open(target);
				return;
			}
			GpsFix gpsFix = Lightpilot.gpsReceiver.currentFix;
			if (gpsFix.distanceTo(target.position) < 50) {
				Lightpilot.showMessage("Information", "Sie sind bereits am Ziel angekommen.", null);
				return;
			}
			// The flag is saved before the dialog opens. When command 2 comes back, the notice is
			// skipped and routing goes on.
			if (routeType == 2 && !Config.shortestRouteNoticeShown) {
				Config.shortestRouteNoticeShown = true;
				Lightpilot.saveSettings();
				Lightpilot.showDialog(new ConfirmDialog("Information", "Beachten Sie bitte,dass die Routentype \"k\u00fcrzeste\" die k\u00fcrzest m\u00f6gliche Strecke zu Ihrem Ziel angibt.\n\nIt Ohne R\u00fccksicht auf Strassenzustand oder zugelassener Geschwindigkeit.", "Ok", "Abbrechen", this, (short) 2, (short) 7, (short) 7, null));
				return;
			}
			// With a valid fix the route is calculated at once. Otherwise the controls are locked
			// and paintContent starts the calculation when a fix arrives.
			if (gpsFix.isValid()) {
				routeRequested = true;
				run();
				break;
			}
			menuItems[0].enabled = false;
			menuItems[1].enabled = false;
			busyIndicator.start();
			routeTypeChoice.enabled = false;
			poiChoice.enabled = false;
            if (!Lightpilot.hasSoftKeys) {
                okButton.enabled = false;
            }
			setFocus(0);
			invalidate(false);
			return;
		case 22:
			dispatchKey(8, false);
			return;
		}
	}
}
