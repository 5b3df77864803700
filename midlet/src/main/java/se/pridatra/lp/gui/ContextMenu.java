/*
 * Builds a pop-up menu over the current view: the rows offered depend on the parent's view type
 * and on navigation, GPS and map state, followed by a separator and three rows shared by every
 * parent. Each row is a TextRow carrying a short code. When a row is chosen, onCode handles a few
 * codes itself and passes every other code to the parent view. Digit keys close the menu and reach
 * the parent's own key handling. openSubmenu can later replace the rows in place, and paint
 * anchors the menu to the bottom of the parent.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.widget.TextRow;

/**
 * Context menu with common actions, shown on top of the current view.
 */
public class ContextMenu extends DialogScreen {

	// The view displayed behind the menu.
	private Page parent = null;
	/**
	 * Each row is one title-font line tall plus one pixel of spacing.
	 */
	private int rowHeight = ListScreen.titleStyle.lineHeight + 1;
	/**
	 * Height at which the shared rows begin; paint draws the separator line at this offset.
	 */
	private int savedY = 0;

	public ContextMenu(Page parent) {
		super(12, null);
		this.parent = parent;
		// The menu takes the parent's width, and addItem grows height row by row from the value
		// the superclass sets.
		width = parent.width;
		if(parent instanceof GuidanceScreen) {
			se.pridatra.lp.RouteNavigator navigator = se.pridatra.lp.Lightpilot.navigation;
			se.pridatra.lp.route.Route route = navigator.getRoute();
			se.pridatra.lp.gps.PositionTracker locator = se.pridatra.lp.Lightpilot.locator;
			addItem("Rutta om", "2", (short)600);
			// State 3 is the state GpsInfoScreen reports as simulating along the route, and
			// pausing or resuming is not offered in it.
			if(locator.position.state != 3) {
				if(navigator.busy) {
					addItem("Återuppta navigation", "5", (short)602);
				} else {
					addItem("Pausa navigation", "5", (short)601);
				}
			}
			addItem("Visa översikt", "8", (short)603);
			addItem("Visa resplan", null, (short)149);
			if(route != null && route.hasContent())
				addItem("Lista trafik", null, (short)91);
			if(route != null && route.cache != null)
				addItem("Lista POI", null, (short)90);
			addItem("Sök i närheten", null, (short)20);
			addItem(se.pridatra.lp.Skin.usingNightPalette ? "Dagfärger" : "Nattfärger", "9", (short)92);
			boolean realtime = locator.isDriving();
			// Because realtime is false inside the inner test, Simulera is offered only while
			// locating without driving and with a route present.
			if(locator.isLocating() && (realtime || route != null)) {
				if(!realtime)
					addItem("Simulera", null, (short)16);
			}
			addItem("Avbryt navigation", "0", (short)32);
		} else if(parent instanceof PositionInfoScreen) {
			if(se.pridatra.lp.Settings.nauticalUnits)
				addItem("Landenheter", "2", (short)53);
			else
				addItem("Nautiska enheter", "2", (short)54);
			addItem("Alt. koordinater", "5", (short)55);
			addItem("Visa översikt", "8", (short)603);
			addItem("Avbryt navigation", "0", (short)32);
		} else if(parent instanceof MapScreen) {
			MapScreen map = (MapScreen)se.pridatra.lp.Lightpilot.getView(3);
			addItem("Zoom", "2", (short)21);
			addItem("Visa", "5", (short)41);
			if(map.followMode) {
				addItem("Bilföljning av", "6", (short)70);
			} else {
				addItem("Visa nuv. pos.", "6", (short)503);
			}
			addItem("Sök position", null, (short)48);
		}
		// The shared rows start after a 3-pixel gap that holds the separator line.
		savedY = height;
		height += 3;
		addItem("GPS-information", null, (short)30);
		addItem("Inställningar", null, (short)31);
		addItem("Ring samtal", null, (short)93);
		// When the menu is taller than the view behind it, the full height is kept as scrolling
		// content and the visible height is clipped to the parent.
		if(height > parent.height) {
			scrolling = true;
			contentHeight = height;
			height = parent.height;
		}
		setFocus(0);
	}

	public TextRow addItem(String text, String rightText, short code) {
		TextRow tr = new TextRow(this, text, rightText, code);
		// Rows stack downward: a row is placed at height - 1 and height then grows by rowHeight,
		// so at height 3 with rowHeight 15 the row lands at y 2 and height becomes 18.
		tr.setBounds(2, height - 1, width - 3, rowHeight);
		addItem(tr);
		height += rowHeight;
		return tr;
	}

	public boolean handleKey(int code, boolean repeat) {
		if(code == 268435204 || code == 268435205) {
			se.pridatra.lp.Lightpilot.clearDialog();
			return false;
		} else if(code == 268435203) {
			dispatchKey(8, repeat);
			return false;
		} else if(code >= '0' && code <= '9' && !repeat) {
			se.pridatra.lp.Lightpilot.clearDialog();
			return parent.handleKey(code, repeat);
		}
		return super.handleKey(code, repeat);
	}

	public void onCode(short code) {
		// For code 32 the menu stays up while the parent handles it; every other code closes the
		// menu before it is acted on.
		if(code != 32)
			se.pridatra.lp.Lightpilot.clearDialog();
		switch(code) {
			case 0:
				break;
			case 30:
				se.pridatra.lp.Lightpilot.navigateTo(6, false);
				break;
			case 31:
				se.pridatra.lp.Lightpilot.navigateTo(13, false);
				break;
			case 93:
				se.pridatra.lp.Lightpilot.showTextInput((MainMenu)se.pridatra.lp.Lightpilot.getView(0),
						(short)24, "Ange tfn-nummer", se.pridatra.lp.widget.SelectBox.PHONE_NUMBER, 20, "Ring", null, "");
				break;
			default:
				parent.onCode(code);
		}
	}

	public void paint(Graphics g) {
		// The position is recomputed on each paint: centred horizontally and aligned to the
		// parent's bottom edge.
		setPosition((parent.width - width) / 2, parent.height - height);
		super.paint(g);
		g.setColor(29);
		// The separator follows the scroll, so it moves with the rows when the content is taller
		// than the visible height.
		int y = originY + savedY - scrollOffset;
		g.drawLine(0, y, width, y);
		if(MainCanvas.isPortrait()) {
			Image img = se.pridatra.lp.util.NavigationUtils.loadImage("/corner_lr_cross.png");
			g.drawImage(img, parent.width, parent.height, Graphics.RIGHT | Graphics.BOTTOM);
		}
		else
		{
			Image img = se.pridatra.lp.util.NavigationUtils.loadImage("/corner_ur_cross.png");
			int canvasHeight = parent.height - height;
			g.drawImage(img, parent.width, canvasHeight, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Shows the sub-items of a menu row (011's MenuItem) in place of this menu's rows, the row at
	 * selected focused; a chosen row reaches the parent as the menu's own rows do.
	 */
	public void openSubmenu(java.util.Vector items, int selected, String title, se.pridatra.lp.widget.MenuItem item) {
		clearItems();
		height = 3;
		for(int i = 0; i < items.size(); i++) {
			if(items.elementAt(i) instanceof MenuCommand) {
				MenuCommand mc = (MenuCommand)items.elementAt(i);
				addItem(mc.getLabel(), mc.subtitle, mc.commandId);
			}
		}
		// The separator now sits below the last row, and the height is clipped to the parent
		// exactly as in the constructor.
		savedY = height;
		scrolling = height > parent.height;
		contentHeight = height;
		height = Math.min(height, parent.height);
		setFocus(selected);
		updateDisplay(true);
	}
}
