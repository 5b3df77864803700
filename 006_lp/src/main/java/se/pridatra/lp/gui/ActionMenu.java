package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuItem;

/** A context-dependent menu dialog, shown at the bottom of its parent screen. */
public class ActionMenu extends DialogScreen {
	private BaseScreen parent = null;
	/**
	 * Rows are one pixel taller than the body font because addItem places each row one pixel up,
	 * so neighbouring rows share a border line.
	 */
	private int itemHeight2 = UiFonts.bodyFont.height + 1;
	private int baseOffset = 0;
		
	public ActionMenu(BaseScreen parent) {
		// During construction viewHeight is the running layout cursor: each addItem places its row
		// there and then advances it.
		super(11, null);
		this.parent = parent;
		this.width = parent.width;
		
		if (parent instanceof GuidanceScreen) {
			Navigator navigator = Lightpilot.navigator;
			Route route = navigator.getRoute();
			Gps gps = Lightpilot.gps;
			
			addItem("Route herberekenen", "2", (short) 600);
			if (gps.fix.status != 3) {
				if (navigator.paused) {
					addItem("Navigatie voortzetten", "5", (short) 602);
				} else {
					addItem("Navigatie onderbreken", "5", (short) 601);
				}
			}
			addItem("Overzicht route", "8", (short) 603);
			if (route != null && route.hasTraffic()) {
				addItem("Overzicht files", null, (short) 91);
			}
			if (route != null && route.pois != null) {
				addItem("Lijst POIs", null, (short) 90);
			}
			addItem("In de buurt", null, (short) 20);
			addItem(Skin.dayView? "Dagweergave": "Nachtweergave", "9", (short) 92);
			boolean simulated = gps.isSimulated();
			if (gps.canSimulate() && (simulated || route != null)) {
				if (!simulated) {
					addItem("Simuleren", null, (short) 16);
				}
			}
			addItem("Navigatie beëindigen", "0", (short) 32);
		} else if (parent instanceof PositionScreen) {
			if (Settings.landUnits) {
				addItem("Landeenheden", "2", (short) 53);
			} else {
				addItem("Nautische eenheden", "2", (short) 54);
			}
			addItem("Alt. coördinaten", "5", (short) 55);
			addItem("Overzicht route", "8", (short) 603);
			addItem("Navigatie beëindigen", "0", (short) 32);
		} else if (parent instanceof RouteScreen) {
			RouteScreen dps = (RouteScreen) Lightpilot.getView(3);
			addItem("Zoomen", "2", (short) 21);
			addItem("Instellingen kaart", "5", (short) 41);
			if (dps.showOwnPosition) {
				addItem("Weergave eigen positie uit", "6", (short) 70);
			} else {
				addItem("Huid. pos. weergeven", "6", (short) 503);
			}
			addItem("Positie zoeken", null, (short) 48);
		}
		// baseOffset marks where the rows shared by every parent start; paint draws the separator
		// line there, and the 3 pixels added next leave room for it.
		baseOffset = viewHeight;
		viewHeight += 3;
		addItem("GPS-informatie", null, (short) 30);
		addItem("Instellingen", null, (short) 31);
		// A menu taller than the parent's view is clamped to that view and scrolls; contentHeight
		// keeps the full height of all rows.
		if (viewHeight > parent.viewHeight) {
			smoothScroll = true;
			contentHeight = viewHeight;
			viewHeight = parent.viewHeight;
		}
		setFocusedIndex(0);
	}
	
	/**
	 * Rows go at the current viewHeight, so this only lays out correctly before the constructor
	 * clamps viewHeight.
	 */
	public MenuItem addItem(String label, String badge, short command) {
		MenuItem item = new MenuItem(this, label, badge, command);
		item.setBounds(2, viewHeight - 1, width - 3, itemHeight2);
		addItem(item);
		viewHeight += itemHeight2;
		return item;
	}
	
	public boolean handleKeyPress(int code, boolean firstEvent) {
		switch (code) {
			// These codes close the menu without running any command.
			case 268435204:
			case 268435205:
				Lightpilot.closeDialog();
				return false;
			case 268435203:
				handleKey(8, firstEvent);
				return false;
		}
		
		// If the user enters a digit as a shortcut we close the menu first.
		if (code >= Canvas.KEY_NUM0 &&
				code <= Canvas.KEY_NUM9 &&
				!firstEvent) {
			Lightpilot.closeDialog();
			return parent.handleKeyPress(code, firstEvent);
		}
		
		return super.handleKeyPress(code, firstEvent);
	}
	
	public void onCode(short command) {
		// Command 32 reaches the parent with the menu still open; every other command closes the
		// menu before it runs.
		if (command != 32) {
			Lightpilot.closeDialog();
		}
		switch (command) {
			case 0:
				break;
			case 30:
				Lightpilot.showScreen(6, false);
				break;
			case 31:
				Lightpilot.showScreen(13, false);
				break;
			case 93:
				Lightpilot.showInput(
						(MainMenuScreen) Lightpilot.getView(0),
						(short) 24, "Telefoonnummer opgeven",
						ChoiceField.TYPE_PHONE, 20, "Opbellen", null, "");
				break;
			default:
				// The rest to be processed by our parent
				parent.onCommand(command);
				break;
		}
	}
	
	public void paint(Graphics g) {
		// Position is recomputed on every paint: centred on the parent and bottom-aligned to the
		// parent's view, so it follows any change in the parent's size.
		setPosition((parent.width - width) / 2, parent.viewHeight - viewHeight);
		super.paint(g);
		g.setColor(29);
		// The separator scrolls with the content, so it is offset by scrollOffset.
		int y = originY + baseOffset - scrollOffset;
		g.drawLine(0, y, width, y);
		
		// Draw corner cancel arrows.
		if (MainCanvas.isFlipped()) {
			// Lower right.
			g.drawImage(NavUtils.loadImage("/corner_lr_cross.png"), parent.width,
					parent.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			// y is reused as the menu's top edge, where the cancel corner is drawn when the screen
			// is not flipped.
			y = parent.viewHeight - viewHeight;
			
			// Upper right.
			g.drawImage(NavUtils.loadImage("/corner_ur_cross.png"), parent.width, y,
					Graphics.TOP | Graphics.RIGHT);
		}
	}
}
