/*
 * Builds a menu of actions that depend on the type of the parent page, followed by a separator and
 * two common entries, and draws it anchored to the bottom of the parent. addItem stacks rows and
 * grows height as it goes, so the order of calls in the constructor fixes both row order and
 * separator position. Chosen codes either open screens here or go to the parent's onCode. Digit
 * keys close the menu and go straight to the parent.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextRow;

/** A context-dependent menu dialog, shown at the bottom of its parent screen. */
public class ActionMenu extends DialogScreen {
	private Page parent = null;
	private int rowHeight = ListScreen.titleStyle.lineHeight + 1;
	/**
	 * Y offset within the menu where the common items start; paint draws the separator there.
	 */
	private int baseOffset = 0;
		
	public ActionMenu(Page parent) {
		super(11, null);
		this.parent = parent;
		this.width = parent.width;
		
		if (parent instanceof GuidanceScreen) {
			RouteNavigator navigator = Lightpilot.navigation;
			Route route = navigator.getRoute();
			PositionTracker gps = Lightpilot.locator;
			
			addItem("Route herberekenen", "2", (short) 600);
			// Pause or resume is offered unless the position state is 3; navigator.busy picks
			// which one.
			if (gps.position.state != 3) {
				if (navigator.busy) {
					addItem("Navigatie voortzetten", "5", (short) 602);
				} else {
					addItem("Navigatie onderbreken", "5", (short) 601);
				}
			}
			addItem("Overzicht route", "8", (short) 603);
			if (route != null && route.hasContent()) {
				addItem("Overzicht files", null, (short) 91);
			}
			if (route != null && route.cache != null) {
				addItem("Lijst POIs", null, (short) 90);
			}
			addItem("In de buurt", null, (short) 20);
			addItem(Skin.usingNightPalette? "Dagweergave": "Nachtweergave", "9", (short) 92);
			boolean simulated = gps.isDriving();
			// Simuleren is added only while locating, not already driving, and with a route.
			if (gps.isLocating() && (simulated || route != null)) {
				if (!simulated) {
					addItem("Simuleren", null, (short) 16);
				}
			}
			addItem("Navigatie beëindigen", "0", (short) 32);
		} else if (parent instanceof PositionInfoScreen) {
			if (Settings.nauticalUnits) {
				addItem("Landeenheden", "2", (short) 53);
			} else {
				addItem("Nautische eenheden", "2", (short) 54);
			}
			addItem("Alt. coördinaten", "5", (short) 55);
			addItem("Overzicht route", "8", (short) 603);
			addItem("Navigatie beëindigen", "0", (short) 32);
		} else if (parent instanceof MapScreen) {
			MapScreen dps = (MapScreen) Lightpilot.getView(3);
			addItem("Zoomen", "2", (short) 21);
			addItem("Instellingen kaart", "5", (short) 41);
			if (dps.followMode) {
				addItem("Weergave eigen positie uit", "6", (short) 70);
			} else {
				addItem("Huid. pos. weergeven", "6", (short) 503);
			}
			addItem("Positie zoeken", null, (short) 48);
		}
		// Marks the end of the parent-specific rows, then leaves a 3 pixel gap for the separator.
		baseOffset = height;
		height += 3;
		addItem("GPS-informatie", null, (short) 30);
		addItem("Instellingen", null, (short) 31);
		// When taller than the parent, the menu keeps its full height as contentHeight, is cut to
		// the parent height and scrolls.
		if (height > parent.height) {
			scrolling = true;
			contentHeight = height;
			height = parent.height;
		}
		setFocus(0);
	}
	
	public TextRow addItem(String label, String badge, short command) {
		TextRow item = new TextRow(this, label, badge, command);
		// Each row starts one pixel above the current height, so neighbouring borders overlap by
		// one; then height grows by rowHeight.
		item.setBounds(2, height - 1, width - 3, rowHeight);
		addItem(item);
		height += rowHeight;
		return item;
	}
	
	public boolean handleKey(int code, boolean firstEvent) {
		switch (code) {
			// Two soft-key codes close the menu; the third acts as key 8.
			case 268435204:
			case 268435205:
				Lightpilot.clearDialog();
				return false;
			case 268435203:
				handleKey(8, firstEvent);
				return false;
		}
		
		// If the user enters a digit as a shortcut we close the menu first.
		if (code >= Canvas.KEY_NUM0 &&
				code <= Canvas.KEY_NUM9 &&
				!firstEvent) {
			Lightpilot.clearDialog();
			return parent.handleKey(code, firstEvent);
		}
		
		return super.handleKey(code, firstEvent);
	}
	
	public void onCode(short command) {
		// Every code except 32 closes the menu before acting; 32 reaches the parent with the menu
		// still open.
		if (command != 32) {
			Lightpilot.clearDialog();
		}
		switch (command) {
			case 0:
				break;
			case 30:
				Lightpilot.navigateTo(6, false);
				break;
			case 31:
				Lightpilot.navigateTo(13, false);
				break;
			case 93:
				Lightpilot.showTextInput(
						(MainMenu) Lightpilot.getView(0),
						(short) 24, "Telefoonnummer opgeven",
						SelectBox.PHONE_NUMBER, 20, "Opbellen", null, "");
				break;
			default:
				// The rest to be processed by our parent
				parent.onCode(command);
				break;
		}
	}
	
	public void paint(Graphics g) {
		// Re-centred and bottom-aligned on every paint; width was copied from the parent, so x is
		// 0 unless width changed.
		setPosition((parent.width - width) / 2, parent.height - height);
		super.paint(g);
		g.setColor(29);
		// The separator moves with scrollOffset so it stays between the two groups of rows.
		int y = originY + baseOffset - scrollOffset;
		g.drawLine(0, y, width, y);
		
		// Draw corner cancel arrows.
		if (MainCanvas.isPortrait()) {
			// Lower right.
			g.drawImage(NavUtils.loadImage("/corner_lr_cross.png"), parent.width,
					parent.height, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			// In landscape the cancel icon sits at the menu's top right instead of the screen
			// corner.
			y = parent.height - height;
			
			// Upper right.
			g.drawImage(NavUtils.loadImage("/corner_ur_cross.png"), parent.width, y,
					Graphics.TOP | Graphics.RIGHT);
		}
	}
}
