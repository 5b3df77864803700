/*
 * Lets the user choose a route option and a POI category for one target, then starts route
 * calculation for it. openWithTarget takes the shared page of view 4, fills it through applyTarget
 * and then navigates to it. onShow rebuilds the POI list from the default categories and
 * Settings.routePoiCategory. onCode stores the choices in Settings and then shows the target's
 * position, shows a message or dialog, calculates the route, or locks the page to wait for a GPS
 * fix. While the page is locked, paint schedules run through callSerially once a fix is visible,
 * and routeRequested keeps that from being queued twice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.SelectableListWidget;

public class RouteSetupPage extends Page implements Runnable {
	private RouteItem target = null;

	private SelectBox routeTypeChoice = null;

	private SelectBox poiChoice = null;

	private String title = null; // cached formatted version of target name

	/**
	 * 26 plus the larger of 22 and the title line height plus 4; a line height of 20 gives 26 + 24
	 * = 50.
	 */
	private int listTop = 26 + Math.max(22, ListScreen.titleStyle.lineHeight + 4);

	/**
	 * Centres the title between y 26 and listTop: with listTop 50 and line height 20, (50 + 27 -
	 * 20) / 2 = 28.
	 */
	private int titleY = (listTop + 26 + 1 - ListScreen.titleStyle.lineHeight) / 2;

	/**
	 * Set before run is called or scheduled so that repeated repaints queue only one route
	 * request; applyTarget clears it.
	 */
	private boolean routeRequested = false;

	/**
	 * onCode case 801 matches this text to store id 0.
	 */
	private String allPoisLabel = "<Alle>";

    private Button okButton;

	/**
	 * applyTarget must run before the screen is shown, because paint dereferences target.
	 */
	public static void openWithTarget(RouteItem target) {
		// The cast requires view 4 to hold this page.
		RouteSetupPage setup = (RouteSetupPage) Lightpilot.getView(4);
		setup.applyTarget(target);
		Lightpilot.navigateTo(4, false);
	}

	public RouteSetupPage(MainCanvas display){
		super(display, 4, 4);
		title = "Route";

		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("W\u00e4hlen", (short) 22, 1);
		menuItems[1] = ActionCommand.create("Ok", (short) 2, 2);

		routeTypeChoice = new SelectBox(this, "Einstellung", true);
		Vector v = new Vector();
        v.addElement(Route.getOptionName(0));
        v.addElement(Route.getOptionName(1));
        v.addElement(Route.getOptionName(2));
        v.addElement(Route.getOptionName(3));
        v.addElement(Route.getOptionName(4));
        v.addElement(Route.getOptionName(5));
        // onCode maps choices back by their text, so the order here only sets the display order.
        v.addElement(Route.getOptionName(7));
        v.addElement(Route.getOptionName(-1));

        // The short 1 matches the onCode case that shows or hides the POI box.
        routeTypeChoice.setItems(v, 0, (short) 1);


		addItem(routeTypeChoice);

		poiChoice = new SelectBox(this, "POIs entlang der Route", true);
		addItem(poiChoice);

		setFocus(0);
        if (!Lightpilot.touchMode) {
            okButton = new Button(this, "Ok", (short) 2);
            addItem(okButton);
        }
	}

	public void onShow() {
		Vector pois = PoiCategory.getDefaultCategories();
		int count = pois.size();
		// Entry 0 is "<Keine>" (id -1), entry 1 is the all label (id 0), and categories follow.
		// For example, a setting that matches the second category kept gives index 3.
		Vector v = new Vector(count + 2);
		v.addElement("<Keine>");
		v.addElement(allPoisLabel);
		int index = 1;
		if (Settings.routePoiCategory == -1) {
			index = 0;
		}
		PoiCategory poi;
		for (int i = 0; i < count; i++) {
			poi = (PoiCategory) pois.elementAt(i);
			// The category with code 1000 is left out while Settings.speedCameraWarning is set.
			if (poi.code != 1000 || !Settings.speedCameraWarning) {
				v.addElement(poi);
				if (poi.code == Settings.routePoiCategory) {
					index = v.size() - 1;
				}
			}
		}
		poiChoice.setItemsSearchable(v, index, (short) 801, true);

		// Index 1 means either that "all" was stored or that no listed category matched. In both
		// cases the stored value becomes 0, which matches the shown selection.
		if (index == 1 && Settings.routePoiCategory != 0) {
			Settings.routePoiCategory = 0;
		}

        focusItem(okButton);
    }

	public void layout() {
		// Each box sits below a label line of scrollMetrics height. The button is centred 30 px
		// above the bottom but never less than 3 px below the POI box; a width of 240 gives an 80
		// px button at x 80.
		int top = listTop + ListScreen.scrollMetrics.lineHeight;
		routeTypeChoice.setBounds(6, top, width - 2 * 6, ListScreen.spacing);
		top += ListScreen.spacing + 2 + ListScreen.scrollMetrics.lineHeight;
		poiChoice.setBounds(6, top, width - 2 * 6, ListScreen.spacing);
		top += ListScreen.spacing + 3;
		if (!Lightpilot.touchMode) {
            final int buttonWidth = width / 3;
            final int buttonHeight = ListScreen.lineHeight;
            final int margin = 30;
            okButton.setBounds((width - buttonWidth) / 2, Math.max(height - buttonHeight - margin, top + 3), buttonWidth, buttonHeight);
        }
	}

	private void applyTarget(RouteItem target) {
		this.target = target;
		// Leaves 3 px margins and 20 px for the target drawing at x 3, since the title is drawn
		// from x 22.
		title = ListScreen.titleStyle.truncateToWidth(target.getName(), width - 2 * 3
				- 20);

		SelectBox choice;

		choice = routeTypeChoice;
		SelectableListWidget items = choice.list;
		String currentName = Route.getOptionName(Settings.routeType);
		// Selects the entry named after Settings.routeType; if no entry matches, the selection
		// stays as it was.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).equals(currentName)) {
				choice.selectItem(i);
				break;
			}
		}

		// Undoes the locked state that onCode case 2 sets while waiting for a fix, so a reused
		// page starts usable.
		routeRequested = false;
		routeTypeChoice.visible = true;
		// POI box hidden for option -1, the same rule as onCode case 1.
		poiChoice.visible = Settings.routeType != -1;
		menuItems[0].enabled = true;
		menuItems[1].enabled = true;
        if (!Lightpilot.touchMode) {
            okButton.visible = true;
        }
    }

	public void paint(Graphics g) {
		CompassBar gpsFix = Lightpilot.locator.position;
		
		drawHeaderBar(g, listTop - 1);
		target.paint(g, 3, 29, 0);

		g.setColor(Skin.palette[3]);
		ListScreen.titleStyle.drawText(g, title, 22, titleY);

		// A disabled Ok command marks the locked wait state.
		if (menuItems[1].enabled) {
			if (gpsFix.state == 2) {
				// Places the note below both boxes and their labels.
				int top = listTop + (ListScreen.spacing + ListScreen.scrollMetrics.lineHeight)
						* 2 + 6;
				TextBlock text = new TextBlock(
						"Kein GPS", ListScreen.titleStyle,
						width - 2 * 3);
				text.centered = true;
				text.paintItems(g, 3, top - 1);
			}
		} else {
			String msg;
			if (gpsFix.isReady()) {
				msg = "Kein GPS-Signal, warten...";
			} else {
				msg = "Kein GPS-Signal, warten...";
			}
			TextBlock text = new TextBlock(msg, ListScreen.titleStyle, width - 2
					* 3);
			text.centered = true;
			text.paintItems(g, 3, listTop + 1);
			// Runs only once the fix is visible and its state is not 2; run then executes later on
			// the display thread.
			if (gpsFix.isVisible() && gpsFix.state != 2
					&& !routeRequested) {
				routeRequested = true;
				Lightpilot.instance.display.callSerially(this);
			}
		}

		super.paint(g);
	}

	public void run() {
		// Uses the route type that onCode case 2 saved.
		Lightpilot.navigation.requestRoute(target, Settings.routeType, false);
	}

	public void onCode(short cmdId) {
		switch (cmdId) {
		case 0:
			// Back closes an open overlay first and leaves the page only when there is none.
			if (overlay != null) {
				overlay = null;
				updateDisplay(false);
				return;
			}
			Lightpilot.popHistory();
			return;
		case 1:
			boolean enabled = !routeTypeChoice.getValue().equals(
					Route.getOptionName(-1));
			if (poiChoice.visible != enabled) {
				poiChoice.visible = enabled;
				updateDisplay(false);
			}
			return;
		case 801:
			int id;
			// Reverses the onShow mapping: entry 0 gives -1, the all label gives 0, and other
			// entries give the category code.
			if (poiChoice.getSelectedIndex() == 0) {
				id = -1;
			} else if (poiChoice.getText().equals(allPoisLabel)) {
				id = 0;
			} else {
				id = ((PoiCategory) poiChoice
						.getValue()).code;
			}
			Settings.routePoiCategory = id;
			Lightpilot.saveSettings();
			return;
		case 2:
			// Ok is ignored while a choice list is open as an overlay.
			if (overlay == routeTypeChoice.list || overlay == poiChoice.list) {
				return;
			}
			String routeTypeName = (String) routeTypeChoice.getValue();
			int routeType = Settings.routeType;
			// Tries option numbers -1 to 9 for a name match; without a match the stored type is
			// kept.
			for (int i = -1; i < 10; i++) {
				if (Route.getOptionName(i).equals(routeTypeName)) {
					routeType = i;
					break;
				}
			}
			if (Settings.routeType != routeType) {
				Settings.routeType = routeType;
				Lightpilot.saveSettings();
			}
			// Option -1 shows the target's position instead of calculating a route.
			if (routeType == -1) {
				PositionInfoScreen.showTarget(target);
				return;
			}
			CompassBar gpsFix = Lightpilot.locator.position;
			// No route is calculated when distanceTo gives less than 50.
			if (gpsFix.distanceTo(target.location) < 50) {
				Lightpilot.showMessage("Information", "Sie sind bereits am Ziel angekommen.", null);
				return;
			}
			// The warning is shown only once. The dialog's Ok sends code 2 again, and because the
			// flag is now set, that second pass goes on to calculate the route.
			if (routeType == 2 && !Settings.shortestRouteWarned) {
				Settings.shortestRouteWarned = true;
				Lightpilot.saveSettings();
				Lightpilot.showDialog(new ConfirmDialog("Information", "Beachten Sie bitte,dass die Routentype \"k\u00fcrzeste\" die k\u00fcrzest m\u00f6gliche Strecke zu Ihrem Ziel angibt.\n\nIt Ohne R\u00fccksicht auf Strassenzustand oder zugelassener Geschwindigkeit.", "Ok", "Abbrechen", this, (short) 2, (short) 7, (short) 7, null));
				return;
			}
			// With a valid fix the route is calculated at once. Otherwise the controls are locked
			// and paint starts the calculation when a fix arrives.
			if (gpsFix.isVisible()) {
				routeRequested = true;
				run();
				break;
			}
			// Without a fix, the commands and widgets are locked and hidden, and paint shows the
			// waiting text instead.
			menuItems[0].enabled = false;
			menuItems[1].enabled = false;
			midlet.refreshCommands();
			routeTypeChoice.visible = false;
			poiChoice.visible = false;
            if (!Lightpilot.touchMode) {
                okButton.visible = false;
            }
			setFocus(0);
			updateDisplay(false);
			return;
		case 22:
			// The "Wählen" command forwards key 8 to the focused widget handling.
			dispatchKey(8, false);
			return;
		}
	}
}
