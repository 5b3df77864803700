/*
 * Draws the active navigation view: a map plus a guidance area with the next manoeuvre, distances,
 * times and warnings. It also handles the keys, menus and commands used while navigating.
 * layoutContent chooses between a narrow layout, with guidance below the map, and a wide layout,
 * with a panel to its right, and stores the resulting edges in fields that paint and
 * paintIconGuidance read. It must therefore run again whenever Settings.guidanceLayout changes, as
 * handleKey does. Painting reads route state from the navigator and Guidance on each frame, and
 * menu entries carry command ids that come back through handleCommand.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Guidance;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.gui.m3d.Map3DView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteMarker;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.util.ActionItem;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.LayoutLabel;
import se.pridatra.lp.util.TrafficList;

/**
 * Guidance screen showing the map together with the route instructions.
 */
public class NavigationScreen2 extends BottomBarScreen {
	/**
	 * Taken from Lightpilot in the constructor; route, status, distance and pause state for
	 * painting and commands are read through it.
	 */
	private Navigator navigator = null;
	
	// Used to draw instruction text
	private LabelBox listRenderer = new LabelBox();
	
	// Map view handling
	private MapView mapView = null;
	
	// Wide screen layout with the guidance panel on the right
	private boolean guidanceMode = false;
	/**
	 * Narrow layout: the y coordinate where the guidance area starts and the map ends. The wide
	 * layout sets it to viewHeight.
	 */
	private int guidanceTop = 0;
	/**
	 * Wide layout: the x coordinate where the right-hand panel starts. The map width is set to
	 * this value.
	 */
	private int guidanceLeft = 0;
	/**
	 * Thickness of the handle strip between map and guidance area. The constructor resets it to 0,
	 * so the strip branches and the 2-pixel gap in layoutContent are skipped.
	 */
	private int guidanceStripWidth = 7;
	
	// Current drawing offset for long markers
	private int routeOffsetX = 0;
	
	// Scroll offset of the action item info
	private int scrollOffset = 0;
	
	// Top of the header area in text mode
	private int headerY = 0;
	
	/**
	 * Right edge available for text: the full width in the narrow layout, or the left edge of the
	 * icon column in the wide layout.
	 */
	private int textRight = 0;
	
	/**
	 * Layout returned by ActionItem.layout during the last paint. It is cleared at the start of
	 * each paint and stays null when there is neither an action item nor a positive ETA.
	 */
	private LayoutLabel distanceInfo = null;
	/**
	 * Name box drawn by the narrow paint. It is cleared at the start of each paint and set only
	 * when status is 3 and Settings.showEta is on.
	 */
	private LayoutLabel arrowInfo = null;
	
	/**
	 * Constructor.
	 *
	 * @param host the screen host
	 */
	public NavigationScreen2(ScreenHost host) {
		super(host, 3, 4);
		visible = false;
		scrollStep = 1;
		topMargin = maxItems;
		barVisible = false;
		
		navigator = Lightpilot.navigator;
		mapView = new Map3DView();
		
		// Overrides the field initializer, so neither layout reserves space for the handle strip.
		guidanceStripWidth = 0;
		// Command 32 opens the end-navigation confirmation in handleCommand. Command 66 matches no
		// case there, so it falls through to super.handleCommand.
		setLeftCommand("Stoppen", (short)32, "Opties", (short)66);
	}
	
	/**
	 * Check whether the screen is more than twice as wide as it is high.
	 */
	public static boolean isWideScreen() {
		Fonts display = Lightpilot.display;
		// Wide only when the width exceeds twice the height. For example, 400x180 gives 400 > 360,
		// which is wide, while 320x160 gives 320 > 320, which is false, so exactly twice counts as
		// narrow.
		return display.screenWidth > display.screenHeight * 2;
	}
	
	/**
	 * Layout components.
	 */
	public boolean layoutContent() {
		// Recomputed on every layout so that the mode follows the current display size.
		guidanceMode = isWideScreen();
		if (guidanceMode) {
			// Wide screen mode (guidance panel on the right)
			Image icons = Formatter.loadImage(Colors.nightMode? "/guidanceIcons_n.png" : "/guidanceIcons.png");

			// With a strip width of 0, the panel edge is simply width minus rightMargin. A
			// non-zero strip would also take its width plus a 2-pixel gap.
			guidanceLeft = width - rightMargin - (guidanceStripWidth > 0? guidanceStripWidth + 2 : 0);
			// Reserves a column as wide as one of the four icon frames or the sample time "88:88
			// am" in font 1, whichever is wider, plus 18. For example, width 400, rightMargin 0, a
			// 160-pixel icon sheet (40 per frame) and text 50 wide give 400 - 68 = 332.
			textRight = guidanceLeft - (Math.max(icons.getWidth() / 4, Formatter.getTextWidth("88:88 am", 1)) + 20 - 2);
			// Layout 0 leaves the map at full width with an empty panel. Any other layout narrows
			// the map to textRight so the icon column shows.
			if (Settings.guidanceLayout != 0) {
				guidanceLeft = textRight;
			}
			
			mapView.setBounds(0, topMargin, guidanceLeft, viewHeight - bottomMargin - topMargin);
			// The wide layout has no bottom guidance area, so both values are pushed to the bottom
			// of the view.
			guidanceTop = viewHeight;
			headerY = viewHeight;

		} else {
			// Narrow screen (guidance panel at the bottom)
			Image headers = Formatter.loadImage(Colors.nightMode? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
				
			guidanceTop = viewHeight - bottomMargin - guidanceStripWidth;
			// Leaves room above the guidance area for one line of font 1, the header icon row and
			// 11 pixels of spacing. For example, viewHeight 300 and bottomMargin 20 give
			// guidanceTop 280; font height 16 and icon height 24 then give headerY 280 - 46 = 234.
			headerY = guidanceTop - (Formatter.getFontHeight(1) + headers.getHeight() + 5 + 5 + 1);
			// Layout 1 raises the map's bottom edge to headerY so the header row painted in paint
			// fits below it. Layout 0 keeps it at guidanceTop, and other values leave guidanceTop
			// unchanged.
			switch (Settings.guidanceLayout) {
				case 0:
					if (guidanceStripWidth > 0) {
						guidanceTop -= 2;
					}
					break;

				case 1:
					guidanceTop = headerY;
					break;
			}
			mapView.setBounds(0, topMargin, getContentWidth(), guidanceTop - topMargin);
			
			textRight = width;
		}

		// Always returns true.
		return true;
	}
	
	/**
	 * Open menu.
	 */
	private void openMenu() {
		// The menu is rebuilt on every open, so the zoom, day/night and route-dependent entries
		// reflect the current state.
		Lightpilot.showPopup(new MenuScreen(this, "Menu", Colors.iconMenu, buildMainMenu(), 0, false));
	}
	
	/**
	 * Handle a key press.
	 *
	 * @param key the key code
	 * @param hold whether the key is held
	 */
	public boolean handleKey(int key, boolean hold) {
		// Keys are mapped to action codes first. The digit keys arrive as their character codes,
		// 48 for '0' through 57 for '9'.
		int action = Formatter.mapKey(key);
		switch (action) {
		// Only steps layout 0 up to 1 and then relayouts. Like action 6, this branch returns true,
		// while most other branches return false.
		case 1:
			if (Settings.guidanceLayout == 0) {
				Settings.guidanceLayout += 1;
				layoutContent();
				setBacklight(false);
			}
			return true;
			
		case 2:
			// Expands the wide panel: it applies only in the wide layout and only while the panel
			// is collapsed.
			if (guidanceMode && Settings.guidanceLayout == 0) {
				Settings.guidanceLayout = 1;
				layoutContent();
				setBacklight(false);
			}
			setBacklight(false);
			break;

		case 5:
			// Collapses the wide panel back to layout 0 so the map takes the full width.
			if (guidanceMode && Settings.guidanceLayout != 0) {
				Settings.guidanceLayout = 0;
				layoutContent();
				setBacklight(false);
			}
			break;
			
		case 6:
			// In the narrow layout, steps the layout down by one. Wide mode ignores this action.
			if (Settings.guidanceLayout > 0 && !guidanceMode) {
				Settings.guidanceLayout -= 1;
				layoutContent();
				setBacklight(false);
			}
			return true;

		case 8:
			openMenu();
			break;
			
		case 48:
			// '0' behaves like button-bar command 0, which either leaves a finished navigation or
			// asks whether to end it.
			handleCommand((short)0);
			return false;
			
		// Digit keys select main menu entries
		case 49:
		case 50: 
		case 51: 
		case 52: 
		case 53: 
		case 54: 
		case 55: 
		case 56: 
		case 57:
			// Maps '1' to slot 0 through '9' to slot 8. The nine main-menu entries are labelled
			// "1" to "9" in the same order, so each digit selects the entry showing that number.
			int slot = action - 49;
			Vector mainMenu = buildMainMenu();
			
			if (slot < mainMenu.size()) {
				MenuCommand mc = (MenuCommand)mainMenu.elementAt(slot);
				// An entry with sub-items opens its submenu as a popup instead of running its own
				// command id.
				if (mc.subItems != null) {
					Lightpilot.showPopup(new MenuScreen(
						this,
						mc.getLabel(),
						mc.iconName,
						mc.subItems,
						mc.flags,
						false));
					break;
				}
				handleCommand(mc.commandId);
			}
			break;

		case 268435203:
			// This mapped code opens the menu; the next two codes end or leave navigation in the
			// same way as '0'.
			showMenu();
			break;

		case 268435204:
		case 268435205:
			handleCommand((short)0);
			break;
	}		
		return false;
	}
	
	/**
	 * Build the main menu.
	 */
	public Vector buildMainMenu() {
		Vector tmp = new Vector();
		Route route = Lightpilot.navigator.getRoute();

		// The label depends on mapView.zoomedIn. Selecting it sends command 67, which resets the
		// map view.
		String zoomLabel = mapView.zoomedIn? "Inzoomen" : "Uitzoomen";
		// Offers the opposite of the current mode. Command 92 toggles the display setting.
		String orientation = Colors.nightMode? "Dagweergave" : "Nachtweergave";

		Vector tmpCalcModes = buildNavigationOptions();
		// Each entry takes the next id as its shortcut label, giving "1" to "9". Inserting or
		// removing an entry shifts the digit keys handled in handleKey.
		int id = 1;
		
		tmp.addElement(new MenuCommand("Zoeken", (short)18, "find_28x28", Integer.toString(id++), buildPoiOptions(), 0));

		// The final argument is true only when a route exists and has traffic. Command 91 then
		// shows that traffic.
		tmp.addElement(new MenuCommand("Overzicht files", (short)91, "listTraffic_28x28", Integer.toString(id++), (route != null) && route.hasTraffic()));
		// The flags for the route-options submenu come from the route status code: 0 without a
		// route, the code minus 1 when it is 6 or more (7 becomes 6), and the code unchanged
		// otherwise.
		tmp.addElement(new MenuCommand("Route herberekenen", (short)600, Colors.iconRoute, Integer.toString(id++), buildRouteOptions(), (route == null)? 0 : (route.getStatusCode() >= 6)? route.getStatusCode() - 1 : route.getStatusCode()));
		tmp.addElement(new MenuCommand("Route op kaart", (short)603, "map_28x28", Integer.toString(id++)));
		tmp.addElement(new MenuCommand("Route als tekst", (short)604, "textDescription_28x28", Integer.toString(id++)));

		tmp.addElement(new MenuCommand("Reisroute weergeven", (short)149, Colors.iconTrip, Integer.toString(id++)));

		tmp.addElement(new MenuCommand(orientation, (short)92, Colors.iconDayNight, Integer.toString(id++)));
		
		tmp.addElement(new MenuCommand(zoomLabel, (short)67, Colors.iconMenu, Integer.toString(id++)));
		// The "Meer opties" submenu holds the POI-list and pause/resume entries from
		// buildNavigationOptions.
		tmp.addElement(new MenuCommand("Meer opties", (short)13, Colors.iconMenu, Integer.toString(id++), tmpCalcModes, 0));

		return tmp;
	}
	
	/**
	 * Build the route options menu.
	 */
	private Vector buildRouteOptions() {
		Vector options = new Vector();
		
		// The ids 610 to 616 map to calculation modes 0 to 5 and then 7 in handleCommand, so
		// "Voetganger" skips mode 6.
		options.addElement(new MenuCommand("Snelste", (short)610, Colors.iconRoute, "1"));
		options.addElement(new MenuCommand("Eenvoudigste", (short)611, Colors.iconRoute, "2"));
		options.addElement(new MenuCommand("Kortste", (short)612, Colors.iconRoute, "3"));
		options.addElement(new MenuCommand("Geen snelwegen", (short)613, Colors.iconRoute, "4"));
		options.addElement(new MenuCommand("Bij voorkeur snelwegen", (short)614, Colors.iconRoute, "5"));
		options.addElement(new MenuCommand("Snelwegen vermijden", (short)615, Colors.iconRoute, "6"));
		options.addElement(new MenuCommand("Voetganger", (short)616, Colors.iconRoute, "7"));
		
		return options;
	}
	
	/**
	 * Build the POI search menu.
	 */
	public static Vector buildPoiOptions() {
		int id = 1;
		Vector options = new Vector();
		
		// Reuses the sub-items of search menu 4 as the final "Meer opties" submenu.
		Vector poiList = MenuCommand.searchMenu(4).subItems;

		// Pedestrians get ids 160 and 161 instead of 137 and 138. None of these ids appears as a
		// case in handleCommand, so here they reach super.handleCommand.
		if (Lightpilot.navigator.isPedestrian()) {
			options.addElement(new MenuCommand("Dichtstbijzijnde geldautomaat", (short)160, "findNearby_28x28", Integer.toString(id++)));
			options.addElement(new MenuCommand("Dichtstbijzijnde eetstop", (short)161, "findNearby_28x28", Integer.toString(id++)));
		} else {
			options.addElement(new MenuCommand("Dichtstbijzijnde tankstop", (short)137, "findNearby_28x28", Integer.toString(id++)));
			options.addElement(new MenuCommand("Dichtstbijzijnde eetstop", (short)138, "findNearby_28x28", Integer.toString(id++)));
		}
		// A plain String separator sits between MenuCommand elements, so code reading this vector
		// cannot cast every element to MenuCommand.
		options.addElement("sep");
		options.addElement(new MenuCommand("Langs route", (short)136, "findNearby_28x28", Integer.toString(id++)));
		options.addElement(new MenuCommand("Nabij bestemming", (short)152, "findNearby_28x28", Integer.toString(id++)));
		options.addElement(new MenuCommand("In mijn nabijheid", (short)158, "findNearby_28x28", Integer.toString(id++)));
		options.addElement(new MenuCommand("Meer opties", (short)13, Colors.iconMenu, Integer.toString(id++), poiList, 0));

		return options;
	}
	
	/**
	 * Build the auxiliary options vector.
	 */
	private Vector buildNavigationOptions() {
		Vector options = new Vector();
		// True when the position source is anything other than 3. It is passed as the last
		// argument of the pause and resume entries.
		boolean capturing = Lightpilot.gps.position.source != 3;
		Route route = navigator.getRoute();
		boolean hasPois = (route != null) && (route.pois != null);
		
		options.addElement(new MenuCommand("Lijst POIs", (short)90, Colors.iconMenu, "1", hasPois));
		// Exactly one of the two entries appears: 601 sets navigator.paused and 602 clears it.
		if (navigator.paused) {
			options.addElement(new MenuCommand("Navigatie voortzetten", (short)602, Colors.iconResume, "2", capturing));
		} else {
			options.addElement(new MenuCommand("Navigatie onderbreken", (short)601, Colors.iconPause, "2", capturing));
		}
		
		return options;
	}
	
	/**
	 * Handle route events.
	 * 
	 * @param code the event code
	 */
	public void onRouteEvent(int code) {
		switch (code) {
		// Code 3 dismisses an open ConfirmPopup, such as the wrong-direction question; any other
		// popup type stays open.
		case 3:
			if (Lightpilot.popup instanceof ConfirmPopup) {
				Lightpilot.closePopup();
			}
			break;
		
		case 4:
			// Code 4, wrong direction, is ignored while paused. Answering "Ja" sends command 600,
			// which recalculates using the route's current calculation mode.
			if (!navigator.paused) {
				if (!Settings.wrongDirectionShown) {
					Lightpilot.showPopup(new ConfirmPopup(
						"Verkeerde richting", 
						"U rijdt in de verkeerde richting\nWilt u de route opnieuw berekenen?",
						"Ja",
						"Nee",
						this,
						(short)600,
						(short)-1,
						(short)-1,
						null));
				}
				// The sound is skipped for pedestrian navigation, but the popup rule above still
				// applies.
				if (!navigator.isPedestrian()) {
					Lightpilot.sound.play((byte)39, (byte)0);
				}
			}
			break;
		
		case 5:
			// Code 5 plays the arrival sound only when not paused, but it starts the arrival
			// screen in both cases. The second argument is true when screen 4 is current.
			if (!navigator.paused) {
				Lightpilot.sound.play((byte)36, (byte)0);
			}
			ArrivalScreen.start(true, Lightpilot.getScreenId() == 4);
			break;
		}
	}
	
	/**
	 * Clear map.
	 */
	public void clearMap() {
		mapView.clear();
	}
	
	/**
	 * Update map with position information.
	 * 
	 * @param forceUpdate passed on to the map view
	 */
	public void updateMap(boolean forceUpdate) {
		// Animation is allowed only while guided with screen 4 current, and never while a modal
		// popup is open.
		boolean allowAnimation = navigator.isGuided() && Lightpilot.getScreenId() == 4;
		if (Lightpilot.popup != null && Lightpilot.popup.modalOpen) {
			allowAnimation = false;
		}

		mapView.update(Guidance.getMapData(), allowAnimation, forceUpdate);
	}
	
	/**
	 * Draw an intermediate line of route instructions.
	 * 
	 * @param g the graphics context
	 * @param text the text
	 * @param leftMargin the left edge of the header bar, or 0 for the default
	 * @return the height used
	 */
	private int drawHeaderText(Graphics g, String text, int leftMargin) {
		int w = mapView.width;
		// Reserves the formatter's right margin only when the screen has no right-hand toolbar
		// margin.
		int screenRight = mapView.width - (rightMargin == 0? Formatter.getRightMargin() : 0);
		// When leftMargin is 0, truncation and centring start at the default text width, while the
		// fill below still starts at x = 0.
		int screenLeft = (leftMargin == 0? Formatter.getDefaultTextWidth() : leftMargin);
		int h = Fonts.font.lineHeight + 5 - 1;
		// Truncates the text to the space between the two edges, less 10 pixels of slack.
		String truncated = Fonts.font.truncateText(text, screenRight - screenLeft - 10);
		
		g.setColor(Colors.palette[202]);
		g.fillRect(leftMargin, topMargin, w - leftMargin, h);
		
		g.setColor(Colors.palette[200]);
		g.drawLine(leftMargin, topMargin + h, w, topMargin + h);
		
		g.setColor(Colors.palette[201]);
		// The x passed is the midpoint between the left and right text limits.
		Fonts.font.drawLeftText(g, truncated, (screenRight + screenLeft) / 2, topMargin + 5 - 1);

		// Adds 1 for the separator line. For example, a line height of 16 gives h = 20 and a
		// return value of 21.
		return h + 1;
	}

	/**
	 * Draw a single instruction and an optional text line or list of text lines above it.
	 * 
	 * @param g the graphics context
	 * @param text the (optional) text above the marker
	 * @param listText the (optional) list of text lines
	 * @param direction the arrow code, or -1000 for none
	 * @param dir the first marker
	 * @param label the (optional) label to draw under it
	 * @param next optional next marker
	 * @param maxHeight the limit for drawing the next marker
	 */
	private int drawInstruction(Graphics g, String text, String[] listText, int direction, RouteMarker dir, String label, 
			RouteMarker next, int maxHeight) {
		int w = mapView.width - 10;
		// When a marker or arrow will be drawn at the left, the label width measured at the
		// current offset is reserved. Otherwise the text uses the whole width.
		int drawX = (dir != null) || (direction != -1000)? 
								RouteMarker.measureText(label, routeOffsetX) 		
								: 
								0;
		int textWidth = w - drawX;
		int y = topMargin;
		int hdrY = topMargin;
		int firstY = Formatter.getTopPadding();
		
		if (listText != null) {
			// Draw instruction and label
			int rows = Lightpilot.display.screenHeight <= 180? 1 : 2;
			listRenderer.setLabels(listText, textWidth, rows);
			listRenderer.drawLabel(g, drawX + 5 + textWidth / 2, hdrY);
			y += listRenderer.height;
		} else if (text != null && text.length() > 0) {
			// The text sits beside the marker only if it fits, a marker is present and there is no
			// top padding. In that case hdrY stays at topMargin and the marker draws at the top,
			// next to the header.
			if (Fonts.font.textWidth(text) <= textWidth && drawX != 0 && firstY <= 0) {
				// Text fits next to the marker
				y += this.drawHeaderText(g, text, drawX);
			} else {
				// Text above the marker
				hdrY += this.drawHeaderText(g, text, 0);
				// Otherwise the header spans the full width and the marker starts below it.
				y = hdrY;
			}
		}

		// The extra top padding applies only when nothing was drawn above the marker and topMargin
		// is 0.
		int hDrawMargin = hdrY == 0? firstY : 0;
		int imgHeight = -1;
		if ((dir != null) || (direction != -1000)) {
			if (dir == null && direction != -1000) {
				RouteMarker.drawDirection(g, 0, hdrY, hDrawMargin, direction, label, routeOffsetX);
			} else if (dir != null) {
				// drawMarker returns the new horizontal offset and the drawn height. The offset is
				// kept so the next paint continues from it until resetOffset clears it.
				int[] ret = dir.drawMarker(g, 0, hdrY, hDrawMargin, false, label, routeOffsetX);
				routeOffsetX = ret[0];
				imgHeight = ret[1];
				hdrY += imgHeight;
				
				// Draw next marker if provided and there is room for it
				if (next != null && hdrY + RouteMarker.getMarkerHeight() < maxHeight) {
					hdrY -= 2;
					int[] ret2 = next.drawMarker(g, 0, hdrY, 0, true, null, 0);
					hdrY += ret2[1];
				}
			}
		}

		// Returns the bottom of the marker stack, or of the header when no marker was drawn.
		return hdrY;
	}
	
	/**
	 * Paint the screen.
	 *
	 * @param g display context
	 */
	public void paint(Graphics g) {
		int w = getContentWidth();
		// Cleared so layouts from an earlier frame are not kept after a paint that does not draw
		// them.
		distanceInfo = null;
		arrowInfo = null;

		if (guidanceMode) {
			// Paint alternate rendering for wide screens
			paintIconGuidance(g);
			return;
		}
		
		// Fill guidance panel background
		g.setColor(Colors.palette[122]);
		// Fills from guidanceTop to one pixel past viewHeight.
		g.fillRect(0, guidanceTop, w, viewHeight - guidanceTop + 1);
		
		if (guidanceStripWidth > 0) {
			// Draw guidance panel palm handle
			int guidanceStripWidth2 = guidanceStripWidth / 2;
			Formatter.fillGradient(g, 0, guidanceTop, w, guidanceStripWidth2, 124, 123);
			Formatter.fillGradient(g, 0, guidanceTop + guidanceStripWidth2, w, guidanceStripWidth - guidanceStripWidth2, 123, 124);

			// Draw icon
			g.setColor(Colors.palette[125]);
			drawExpandIcon(g, w / 2, guidanceTop + (guidanceStripWidth / 2));
		}

		Route route = navigator.getRoute();
		// Without a route, only the header area is filled, in a colour chosen by the map state.
		// The map and guidance text are not drawn.
		if (route == null) {
			// Clear header
			g.setColor(Colors.palette[136 + mapView.getState()]);
			g.fillRect(0, topMargin, w, guidanceTop - topMargin);
			return;
		}
		int distance = navigator.getDistance();
		int status = navigator.getStatus();
		RouteStep step = navigator.getNextStep();
		GpsPosition pos = null;
		GpsReceiver gps = Lightpilot.gps;
		int visMapHeight = viewHeight - bottomMargin;
		boolean drawMap = true;
		// An empty route leaves the distance text null and skips the speed and speed-warning
		// drawing below.
		boolean offRoad = route.isEmpty();
		String formattedDistance = offRoad? null : Formatter.formatDistance(distance);
		
		if (Lightpilot.popup != null && Lightpilot.popup.modalOpen) {
			// While a modal popup is open, the cached map image is drawn instead of a fresh map,
			// and drawMap stays true.
			mapView.drawCached(g);
		} else {
			drawMap = mapView.drawMap(g, pos);
		}

		if (Settings.guidanceLayout == 1 && guidanceStripWidth == 0) {
			g.setColor(Colors.palette[127]);
			g.drawLine(0, guidanceTop - 1, w, guidanceTop - 1);
		}

		// Draw current speed and text warning
		int h = Fonts.largeFont.lineHeight + 1;
		// The speed area ends above guidanceTop by the large font's line height plus 5 pixels.
		int speedBottom = guidanceTop - h - 4;

		if (status == 3) {
			if (Settings.showEta) {
				arrowInfo = Fonts.largeFont.drawTextBox(g, navigator.getNextName(), w / 2, guidanceTop - 1, true, (w - 20));
			}
		}
		
		ActionItem actionItem = route.getActionItem();
		// Rounds to the nearest 60 units: 89 gives (30 + 89) / 60 = 1, and 90 gives 2. An ETA that
		// rounds to 0 hides the layout when there is no action item.
		int eta = (30 + navigator.getEta()) / 60;
		// A large value so that, without an action-item layout, the second-marker height test in
		// drawInstruction, which receives this as maxHeight, does not limit drawing.
		int textWidth = 1000000;
		if (actionItem != null || eta > 0) {
			// The action-item layout sits above the speed area. Its scroll offset is saved and
			// passed back on the next paint.
			distanceInfo = ActionItem.layout(g, 0, speedBottom - 5 - 1, scrollOffset, actionItem, eta);
			scrollOffset = distanceInfo.offset;
			textWidth = distanceInfo.top;
		} else {
			scrollOffset = 0;
		}

		if (!offRoad) {
			// Draw current speed
			if (Settings.showSpeed) {
				// drawSpeed returns a new bottom edge, so the speed warning is placed above the
				// speed.
				speedBottom = Formatter.drawSpeed(g, gps.position.speedText, mapView.width, speedBottom - 5 - 1);
			}
			
			// Draw speed warning
			String speedWarning = Guidance.getSpeedWarning();
			if (speedWarning != null) {
				Formatter.drawSpeed(g, speedWarning, w - 5 - (Formatter.loadImage("/smallSpeedWarning.png").getWidth() / 2), speedBottom - 5 - 1);
			}
		}
		
		switch (status) {
			case 0:
			case 1:
				// Clear the header area
				g.setColor(Colors.palette[2]);
				g.fillRect(0, topMargin, w, guidanceTop - topMargin);
				return;
				
			case 2:
			case 4:
				String header = null;

				// Within 10 of the current point, a text header shows the distance to the next
				// instruction and the street name. Further away, an arrow with "Volg de pijl" is
				// shown instead.
				if (distance < 10) {
					// Add next instruction distance
					header = Formatter.formatDistanceLong(navigator.getNextDistance());
					
					// Add reference to street if any
					String name = navigator.getNextName();
					if (name != null) {
						header += ": " + name;
					}
					
					drawHeaderText(g, header, 0);
				} else {
					int arrow = navigator.getArrowCode();
					// The distance is null when the route is empty, so it is formatted here.
					if (formattedDistance == null) {
						formattedDistance = Formatter.formatDistance(distance);
					}
					drawInstruction(g, "Volg de pijl", null, arrow, null, formattedDistance, null, textWidth);
				}
				break;

			case 3:
				// Show next maneuver, with text label
				RouteMarker dir = Guidance.getFirstMarker();
				RouteMarker next = Guidance.getLastMarker();
				drawInstruction(g, step.name, navigator.getLabels(), -1000, dir, formattedDistance, next, textWidth);

				GpsPosition next2 = navigator.paused? gps.position : navigator.getNextPosition();
				break;
		}
		
		if (Settings.guidanceLayout != 0) {
			// Draw header icons and text
			Image hdrIcons = Formatter.loadImage(Colors.nightMode? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
			int iconHeight = hdrIcons.getHeight();
			int iconWidth = hdrIcons.getWidth() / 4;
			// Three centred columns. For example, w = 240 gives centres at 40, 120 and 200.
			int col1X = w / 6;
			int col2X = w / 2;
			int col3X = 5 * w / 6;
			
			h = Formatter.getFontHeight(1);
			
			// Draw text
			int y = visMapHeight - h;
			int iconTop = y - iconHeight - 5 - 1;
			// Icon frames 3, 0 and 1 head the columns from left to right, each one frame wide from
			// a four-frame sheet.
			Formatter.drawImage(g, hdrIcons, 3, iconWidth, 0, col1X - (iconWidth / 2), iconTop, 0);
			Formatter.drawImage(g, hdrIcons, 0, iconWidth, 0, col2X - (iconWidth / 2), iconTop, 0);
			Formatter.drawImage(g, hdrIcons, 1, iconWidth, 0, col3X - (iconWidth / 2), iconTop, 0);

			int dir = navigator.getDirection();
			String txt1 = Formatter.formatDistance(navigator.getNextInstruction());
			String txt2 = Formatter.formatArrivalTime(dir);
			String txt3 = Formatter.formatTime(dir, true, 1);
			Formatter.drawText(g, txt1, col1X, y, 1, true);
			// The middle column shows formatTime and the right column shows formatArrivalTime,
			// matching the icon frames 0 and 1 above them.
			Formatter.drawText(g, txt3, col2X, y, 1, true);
			Formatter.drawText(g, txt2, col3X, y, 1, true);
		}

		if (drawMap) {
			// Draw possible notice over the map
			String notice = Guidance.getNotice();
			// The notice bubble is centred vertically over the map and is drawn only when drawMap
			// is true.
			if (notice != null) {
				int y = topMargin + (mapView.height / 2);
				Fonts.largeFont.drawBubble(g, notice, true, (w / 2), y, 149, 148);
			}
		}
	}
	
	/**
	 * Paint guidance in a dedicated panel. Only valid when in icon mode.
	 */
	private void paintIconGuidance(Graphics g) {
		int h;
		Route route = navigator.getRoute();
		GpsReceiver gps = Lightpilot.gps;
		
		if (route == null) {
			// Clear header
			g.setColor(Colors.palette[136 + mapView.getState()]);
			// Same clearing as in paint, but across the full width.
			g.fillRect(0, topMargin, width, guidanceTop - topMargin);
			return;
		}
		int distance = navigator.getDistance();
		int status = navigator.getStatus();
		RouteStep step = navigator.getNextStep();
		GpsPosition pos = null;
		String formattedDistance = route.isEmpty()? null : Formatter.formatDistance(distance);
		// Unlike paint, this always draws the map live, even while a modal popup is open.
		boolean drawMap = mapView.drawMap(g, pos);
		
		int bottomY = viewHeight - bottomMargin;
		if (status == 3) {
			if (Settings.showEta) {
				String name = navigator.getNextName();
				if (name != null && name.length() > 0) {
					// The name box is centred over the map. bottomY is raised by its height so the
					// action items and speed warning stack above it.
					LayoutLabel ll = Fonts.largeFont.drawTextBox(g, name, guidanceLeft / 2, bottomY, true, guidanceLeft - 10);
					bottomY -= ll != null? ll.height : 0;
				}
			}
		}
		
		ActionItem actionItem = route.getActionItem();
		int eta = (30 + navigator.getEta()) / 60;
		int textWidth = 100000;
		if (actionItem != null || eta > 0) {
			distanceInfo = ActionItem.layout(g, 0, bottomY - 5 - 1, scrollOffset, actionItem, eta);
			scrollOffset = distanceInfo.offset;
			textWidth = distanceInfo.top;
		} else {
			scrollOffset = 0;
		}

		// Draw speed warning
		String speedWarning = Guidance.getSpeedWarning();
		if (speedWarning != null) {
			// The speed warning is placed inset from the map's right edge, which is also the
			// panel's left edge.
			Formatter.drawSpeed(g, speedWarning, guidanceLeft - 5 - (Formatter.loadImage("/smallSpeedWarning.png").getWidth() / 2), bottomY - 5 - 1);
		}
		
		switch (status) {
			case 0:
			case 1:
				// Status 0 or 1 returns here without clearing anything, unlike paint.
				return;
				
			case 2:
			case 4:
				String header = null;

				if (distance < 10) {
					// Add next instruction distance
					header = Formatter.formatDistanceLong(navigator.getNextDistance());
					
					// Add reference to street if any
					String name = navigator.getNextName();
					if (name != null) {
						header += ": " + name;
					}
					
					drawHeaderText(g, header, 0);
				} else {
					int arrow = navigator.getArrowCode();
					if (formattedDistance == null) {
						formattedDistance = Formatter.formatDistance(distance);
					}
					drawInstruction(g, "Volg de pijl", null, arrow, null, formattedDistance, null, textWidth);
				}
				break;

			case 3:
				// Show next maneuver, with text label
				RouteMarker dir = Guidance.getFirstMarker();
				RouteMarker next = Guidance.getLastMarker();
				drawInstruction(g, step.name, navigator.getLabels(), -1000, dir, formattedDistance, next, textWidth);
				
				GpsPosition next2 = navigator.paused? gps.position : navigator.getNextPosition();
				break;
		}
		
		if (drawMap) {
			// Draw possible notice over the map
			String notice = Guidance.getNotice();
			if (notice != null) {
				int y = topMargin + (mapView.height / 2);
				Fonts.largeFont.drawBubble(g, notice, true, (guidanceLeft / 2), y, 149, 148);
			}
		}
		
		if (guidanceStripWidth > 0) {
			// Draw guidance panel palm handle
			Formatter.drawSplitBar(g, guidanceLeft, 0, guidanceStripWidth, viewHeight, Colors.palette[124], Colors.palette[123]);

			// Draw icon
			g.setColor(Colors.palette[125]);
			drawCollapseIcon(g, guidanceLeft + (guidanceStripWidth / 2), viewHeight / 2);
		}
		
		// Draw text
		int w = width - guidanceLeft - rightMargin - guidanceStripWidth;
		int mid = guidanceLeft + guidanceStripWidth + (w / 2);
		g.setColor(Colors.palette[122]);
		// The panel background is painted after the map and guidance text.
		g.fillRect(guidanceLeft + guidanceStripWidth, 0, w, viewHeight);

		if (Settings.guidanceLayout != 0) {
			// Draw header icons and text
			Image hdrIcons = Formatter.loadImage(Colors.nightMode? "/guidanceIcons_n.png" : "/guidanceIcons.png");
			int iconHeight = hdrIcons.getHeight();
			int iconWidth = hdrIcons.getWidth() / 4;
			h = Formatter.getFontHeight(1);
			// Items stack upward from the bottom. For example, with bottom 300, h = 16 and icon
			// height 40, the speed text is at 279 and its icon at 234, then the distance at 208
			// and 163, and so on.
			int y = viewHeight - bottomMargin;
			
			// Speed
			int iconX = mid - (iconWidth / 2);
			String spd = Formatter.formatSpeedText(navigator.getNextPosition().speedText, false, false);
			y -= (h + 5);
			Formatter.drawText(g, spd, mid, y, 1, true);
			y -= (iconHeight + 5);
			Formatter.drawImage(g, hdrIcons, 2, iconWidth, 0, iconX, y, 0);

			// Distance
			spd = Formatter.formatDistance(navigator.getNextInstruction());
			// Keeps only the part before the first space, so "350 m" becomes "350" to fit the
			// narrow column.
			int iIdx = spd.indexOf(' ');
			if (iIdx != -1) {
				// Keep only the part before the first space
				spd = spd.substring(0, iIdx);
			}
			y -= (h + 10);
			Formatter.drawText(g, spd, mid, y, 1, true);
			y -= (iconHeight + 5);
			Formatter.drawImage(g, hdrIcons, 3, iconWidth, 0, iconX, y, 0);
			
			int dir = navigator.getDirection();
			// The same direction value feeds both the arrival time and the time entry, drawn with
			// icon frames 1 and 0.
			spd = Formatter.formatArrivalTime(dir);
			y -= (h + 10);
			Formatter.drawText(g, spd, mid, y, 1, true);
			y -= (iconHeight + 5);
			Formatter.drawImage(g, hdrIcons, 1, iconWidth, 0, iconX, y, 0);

			spd = Formatter.formatTime(dir, true, 1);
			y -= (h + 10);
			Formatter.drawText(g, spd, mid, y, 1, true);
			y -= (iconHeight + 5);
			Formatter.drawImage(g, hdrIcons, 0, iconWidth, 0, iconX, y, 0);		
		}
	}
	
	/**
	 * Paint the foreground controls (e.g., palm handle).
	 * 
	 * @param g the graphics context
	 */
	public void paintForeground(Graphics g) {
		g.setColor(Colors.palette[234]);
	
		int x;
		int y;
		// With a bottom toolbar, the icon sits 10 pixels left of a centred menu icon. For example,
		// width 240 and icon width 30 give x = 95. It is placed vertically mid-toolbar.
		if (bottomMargin > 0) {
			// Draw toolbar UI
			int toolbarHeight = bottomMargin;
			int menuArrowWidth = Formatter.loadImage("/menuIcon_menu.png").getWidth();
			x = ((width - menuArrowWidth) / 2) - 10;
			y = viewHeight - toolbarHeight / 2;
			
		} else if (rightMargin > 0) {
			// Draw side toolbar UI
			int toolbarWidth = rightMargin;
			int menuArrowHeight = Formatter.loadImage("/menuIcon_menu.png").getHeight();
			x = width - toolbarWidth / 2;
			y = (viewHeight + menuArrowHeight) / 2 + 10;
		
		} else {
			// No UI, bail out
			return;
		}
	
		if (guidanceMode) {
			drawCollapseIcon(g, x, y);
		} else {
			drawExpandIcon(g, x, y);			
		}
	}
	
	/**
	 * Draw the collapse icon for the palm handle.
	 * 
	 * @param g the graphics context
	 * @param x the horizontal center position
	 * @param y the vertical center position
	 */
	private void drawCollapseIcon(Graphics g, int x, int y) {
		// Draws a three-column arrowhead of 1, 3 and 5 pixels. Layout 0 puts the tip on the left;
		// any other layout puts it on the right.
		if (Settings.guidanceLayout == 0) {
			g.drawLine(x - 1, y, x - 1, y);
			g.drawLine(x, y - 1, x, y + 1);
			g.drawLine(x + 1, y - 2, x + 1, y + 2);
		} else {
			g.drawLine(x - 1, y - 2, x - 1, y + 2);
			g.drawLine(x, y - 1, x, y + 1);
			g.drawLine(x + 1, y, x + 1, y);
		}
	}
	
	/**
	 * Draw the expand icon for the palm handle.
	 * 
	 * @param g the graphics context
	 * @param x the horizontal center position
	 * @param y the vertical center position
	 */
	private void drawExpandIcon(Graphics g, int x, int y) {
		// Draws a three-row arrowhead of 1, 3 and 5 pixels. Layout 0 points up; any other layout
		// points down.
		if (Settings.guidanceLayout == 0) {
			g.drawLine(x, y - 1, x, y - 1);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x - 2, y + 1, x + 2, y + 1);
		} else {
			g.drawLine(x - 2, y - 1, x + 2, y - 1);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y + 1, x, y + 1);
		}
	}
	
	/**
	 * Handle commands.
	 * 
	 * @param cmd the command to handle
	 */
	public void handleCommand(short cmd) {
		Route route = navigator.getRoute();
		// Null when there is no route. The recalculation commands pass it on unchanged.
		Vector points = route != null? route.getPoints() : null;

		switch (cmd) {
		case 158:
			NearbySearchScreen.startSearch(0, null, null, "In mijn nabijheid zoeken");
			break;
			
		case 149:
			RoutePlanScreen.show(true);
			break;
			
		case 16:
			Lightpilot.gps.reset();
			break;

		/*
		 * Calculation modes.
		 */
		case 600:
			// Recalculates using the current route's calculation mode. This is the command sent by
			// the wrong-direction popup and the route menu entry.
			navigator.recalculate(points, route.calcMode, true);
			break;

		case 610:
			navigator.recalculate(points, 0, true);
			break;

		case 611:
			navigator.recalculate(points, 1, true);
			break;
		
		case 612:
			navigator.recalculate(points, 2, true);
			break;
		
		case 613:
			navigator.recalculate(points, 3, true);
			break;
			
		case 614:
			navigator.recalculate(points, 4, true);
			break;
			
		case 615:
			navigator.recalculate(points, 5, true);
			break;
			
		// Pedestrian maps to mode 7, not 6.
		case 616:
			navigator.recalculate(points, 7, true);
			break;
			
		case 90: {
			ListPage poiList = (ListPage)Lightpilot.getScreen(9);
			
			if (route != null) {
				ItemList items = route.pois;
				if (items != null && items.size() > 0) {
					// The POI list is switched to mode 1 before being handed to list screen 9. A
					// message appears only when a route exists but has no POIs.
					items.setMode(1);
					poiList.setItems(items);
					Lightpilot.showScreen(9, true);
					break;
				}
				Lightpilot.showMessage("Lijst POIs", "Er zijn geen POI's gevonden.", null);
			}
			break;
		}

		case 91:
			if (route != null) {
				TrafficList traffic = route.trafficList;
				if (traffic != null && traffic.size() > 0) {
					// A single traffic item opens its detail screen directly. Two or more items go
					// to list screen 18, and an empty list does nothing.
					if (traffic.size() == 1) {
						ItemDetailScreen.showLocation(traffic.get(0), true);
						break;
					}
					((ListPage)Lightpilot.getScreen(18)).setTraffic(traffic);
					Lightpilot.showScreen(18, true);
				}
			}
			break;
			
		case 601:
			navigator.paused = true;
			setBacklight(false);
			break;
		
		case 602:
			navigator.paused = false;
			setBacklight(false);
			break;
		
		case 603:
			((NavigationScreen)Lightpilot.getScreen(3)).show(route);
			break;

		case 604:
			Lightpilot.showScreen(38, true);
			break;

		/*
		 * Button bar.
		 */
		case 0:
			// A navigation with status 5 is left directly for screen 0. Any other status asks for
			// confirmation through command 32.
			if (navigator.getStatus() == 5) {
				Lightpilot.switchTo(0);
				break;
			}
			handleCommand((short)32);
			break;
			
		case 13:
			if (route != null) {
				ItemDetailScreen.showItems(route.getStops(), true, 2);					
			}
			break;
			
		case 32:
			// Answering "Ja" sends command 113.
			Lightpilot.showPopup(new ConfirmPopup(
						"Navigatie beëindigen", 
						"Wilt u de actieve navigatie beëindigen?",
						"Ja",
						"Nee",
						this,
						(short)113,
						(short)-1,
						(short)-1,
						null));
			break;
			
		case 113:
			// With a route and at least one satellite, the arrival summary starts. Otherwise GPS
			// tracking stops only when both settings are on, and the app switches to screen 0.
			if (route != null && GpsReceiver.satelliteCount() > 0) {
				ArrivalScreen.start(false, true);
				Lightpilot.closePopup();
			} else {
				if (Settings.keepGpsOn && Settings.stopGpsOnExit) {
					GpsReceiver.stopTracking();
				}
				Lightpilot.switchTo(0);
				Lightpilot.closePopup();
			}
			// The navigator is reset in both branches, after the screen change.
			navigator.reset(false);
			break;

		case 92:
			Settings.toggleDisplay();
			setBacklight(false);

			// After toggling day and night display, the GPS state is saved.
			Lightpilot.gps.save();
			break;
		
		case 67:
			mapView.reset();
			setBacklight(false);
			break;

		case 900:
			Lightpilot.switchTo(0);
			break;

		default:
			// Any command not matched above, including the menu ids this class does not handle,
			// goes to the superclass.
			super.handleCommand(cmd);
			break;
		}
	}

	/**
	 * Reset the marker drawing offset.
	 */
	public void resetOffset(int x, int y) {
		// The x and y arguments are ignored. The next drawMarker call starts again from offset 0.
		routeOffsetX = 0;
	}
}
