/*
 * Draws the route-guidance screen: a map view plus a guidance area with turn pictograms,
 * distances, remaining time and a traffic summary panel. It also turns keys and menu picks into
 * command ids handled by onEvent. layout() must run before painting, because it sets navInfoTop,
 * guidanceX, headerLeft and the map bounds that paint and paintGuidance read. On screens more than
 * twice as wide as tall, guidance goes in a right-hand column drawn by paintGuidance; otherwise it
 * goes in a bottom band drawn by paint. scrollOffset and prevInfoTop carry over from one paint to
 * the next, so pictogram text and the traffic panel keep their scroll position.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.RouteHints;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.gps.GpsState;
import se.pridatra.lp.gui.m3d.MapRenderer;
import se.pridatra.lp.route.Junction;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.ServiceItem;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficSituation;

public class RouteScreen extends TitledScreen
{
	/**
	 * Set from Lightpilot.navigator in the constructor; it supplies the route, phase, distances,
	 * times and labels for every paint.
	 */
	private Navigator navigator = null;

	/**
	 * Reused by drawRouteRow to wrap the navigator's path labels into one or two centred rows.
	 */
	private PathLabel textBlock = new PathLabel();
	private MapView mapView = null;
	/**
	 * Result of isWideScreen at the last layout(); it picks paintGuidance over the bottom band and
	 * flips the direction of the menu arrow.
	 */
	private boolean guidanceActive = false;
	
	/**
	 * Y where the map ends and the bottom info band begins; the wide layout sets it to height so
	 * the band has no height.
	 */
	private int navInfoTop = 0;
	/**
	 * X where the right-hand column starts in the wide layout; it is also the map width there and
	 * the centre reference for labels drawn over the map.
	 */
	private int guidanceX = 0;	
	/**
	 * Thickness of the gradient divider between map and guidance; the constructor sets it to 0, so
	 * every divider branch is skipped unless it is changed.
	 */
	private int dividerHeight = 7;
	
	/**
	 * Horizontal scroll position returned by the main pictogram as dims[0] and passed back on the
	 * next paint; resetScroll sets it back to 0.
	 */
	private int scrollOffset = 0;
	/**
	 * Scroll index returned by TrafficMessage.drawPanel and fed back next paint; set to 0 whenever
	 * no panel is drawn, so the panel starts from the top next time.
	 */
	private int prevInfoTop = 0;
	
	/**
	 * Top of the header area above the bottom band in the narrow layout, and height in the wide
	 * one.
	 */
	private int headerTop = 0;
	/**
	 * Left edge of the wide-layout info column when guidanceMode is not 0; set to width in the
	 * narrow layout.
	 */
	private int headerLeft = 0;
	
	/**
	 * Panel bounds from the current paint; cleared at the start of paint and left null when no
	 * panel is drawn.
	 */
	private Rect elevBar = null;
	/**
	 * Bounds of the street-name label drawn in phase 3, or null when none was drawn in the current
	 * paint.
	 */
	private Rect prevLabelBounds = null;
	
	/**
	 * True only when width exceeds twice the height: 400x180 gives 400 > 360 and is wide, while
	 * 320x240 is not.
	 */
	public static boolean isWideScreen()
	{
		Theme theme = Lightpilot.theme;
		return(theme.screenWidth > theme.screenHeight * 2);
	}
		
    public RouteScreen(Display display)
    {
        // The title is hidden and the content starts at sharedCounter; visible stays false until
        // the screen is shown.
        super(display, 3, 4);
		titleVisible = false;
		layoutMode = 1;
		contentTop = sharedCounter;
		visible = false;
		
		navigator = Lightpilot.navigator;

		mapView = new MapRenderer();
		// A zero divider means the gradient divider and its arrow are not drawn in paint or
		// paintGuidance.
		dividerHeight = 0;

        addCommand(Strings.text[177], (short)32, Strings.text[153], (short)8);
    }

	/**
	 * Recomputes the split between map and guidance area for the current guidanceMode; onKey calls
	 * it after every mode change, before refreshView. Always returns true.
	 */
	public boolean layout()
	{
		guidanceActive = isWideScreen();
		if(guidanceActive)
		{
			// guidance panel on the right side
			Image headerImage = TextUtil.loadImage(Colors.isNight ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
			// The column starts after the right bar and, if there is a divider, after the divider
			// plus 2 px.
			guidanceX = width - rightBarWidth - (dividerHeight > 0 ? dividerHeight + 2 : 0);
			// The column width is the wider of one icon frame (the strip holds four) and the
			// sample clock text, plus 14 px. For example, guidanceX 440, a 160 px strip (40 per
			// frame) and 50 px text give headerLeft 440 - 64 = 376.
			headerLeft = guidanceX - (Math.max(headerImage.getWidth() / 4, TextUtil.measureText("88:88 am", 1)) + 16 - 2);
			if(Settings.guidanceMode != 0)
			{
				// When guidanceMode is not 0, the map shrinks so the info column fits beside it.
				guidanceX = headerLeft;
			}			
			mapView.setBounds(0, contentTop, guidanceX, height - bottomBarHeight - contentTop);
			// The bottom band is empty here; the whole height is either map or column.
			navInfoTop = height;
			headerTop = height;
		}
		else
		{
			Image headerImage = getHeaderImage();
			navInfoTop = height - bottomBarHeight - dividerHeight;
			// The header holds a text line, the header image and 9 px of padding. For example,
			// navInfoTop 280, line height 16 and a 30 px image give headerTop 280 - 55 = 225.
			headerTop = navInfoTop - 
				(TextUtil.getLineHeight(1) + headerImage.getHeight() + 4 + 4 + 1);
			// Mode 0 keeps the map down to the band (2 px higher with a divider); mode 1 ends the
			// map at headerTop so the icon row below it stays clear; other modes leave navInfoTop
			// as set.
			switch(Settings.guidanceMode)
			{
				case 0:
					if(dividerHeight > 0)
					{
						navInfoTop -= 2;
					}
					break;
				case 1:
					navInfoTop = headerTop;
					break;
				default:
					break;
			}
			mapView.setBounds(0, contentTop, getWidth(), navInfoTop - contentTop);
			headerLeft = width;
		}
		return true;
	}
	
	/**
	 * Builds the per-profile header strip path from "/", the profile name and a day or night
	 * suffix. A profile named "car" in day mode gives "/car_guidanceHeaders.png".
	 */
	private Image getHeaderImage()
	{
		StringBuffer path = new StringBuffer();
		path.append("/").append(Settings.getProfile().profileName).append(
			Colors.isNight ? "_guidanceHeaders_n.png" : "_guidanceHeaders.png");
		return TextUtil.loadImage(path.toString());
	}
	
	private void showMenu()
	{
		// Opens the main menu as a submenu with its first entry selected.
		Lightpilot.show(new SubMenuCommand(this, Strings.text[152], 
			buildMainMenu(), 0, false));
	}

    /**
     * Converts the raw code with TextUtil.getActionFor and then steps guidanceMode. UP and DOWN
     * work in the narrow layout, LEFT and RIGHT in the wide one. Only UP and DOWN return true;
     * every other case returns false.
     */
    public boolean onKey(int code, boolean repeat)
    {
		int key = TextUtil.getActionFor(code);
        switch(key)
        {
			case Canvas.UP:
				if(Settings.guidanceMode == 0)
				{
					// Only mode 0 moves up to 1; UP is consumed even when nothing changes.
					Settings.guidanceMode++;
					layout();
					refreshView(false);
				}
				return(true);
				
			case Canvas.LEFT:
				if(guidanceActive && Settings.guidanceMode == 0)
				{
					Settings.guidanceMode = 1;
					layout();
					refreshView(false);
				}
				// This second refresh runs whether or not the mode changed.
				refreshView(false);
				break;

			case Canvas.RIGHT:
				if(guidanceActive && Settings.guidanceMode != 0)
				{
					Settings.guidanceMode = 0;
					layout();
					refreshView(false);
				}
				break;
				
			case Canvas.DOWN:
				// DOWN never lowers the mode in the wide layout, where RIGHT resets it instead.
				if(Settings.guidanceMode > 0 && !guidanceActive)
				{
					Settings.guidanceMode--;
					layout();
					refreshView(false);
				}
				return(true);
				
			case Canvas.FIRE:
				showMenu();
				break;
				
			case Canvas.KEY_NUM0:
				// Key 0 uses the same path as the exit command in onEvent.
				onEvent((short)0, null);
				return(false);
				
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// number keys select the main menu entries directly
				int index = key - Canvas.KEY_NUM1;
				Vector commands = buildMainMenu();
				if(index < commands.size())
				{
					MenuCommand item = (MenuCommand)commands.elementAt(index);
					// Entries with children open as a submenu at their stored child index; the
					// others fire their command id straight away.
					if(item.children != null)
					{
						Lightpilot.show(new SubMenuCommand(this, item.getLabel(), item.children, item.childIndex, false));
					}
					else
					{
						onEvent(item.commandId, null);
					}
				}
				break;
				
			// This action code opens the menu, the same as FIRE.
			case 268435203:
				showMenu();
				break;
				
			// These two action codes take the same exit path as key 0.
			case 268435204:
			case 268435205:
				onEvent((short)0, null);
				break;
				
			default:
				break;
        }
        return(false);
    }
	
	/**
	 * Builds the main menu from the current state each time it is called, so labels and enabled
	 * flags reflect the route, map rotation and day or night mode. Each label number comes from a
	 * running counter, which keeps it matching the number key that onKey maps to that position.
	 */
	public Vector buildMainMenu()
	{
		Vector commands = new Vector();
		
		Route route = Lightpilot.navigator.getRoute();
		String mapLabel = (mapView.isRotated ? (Strings.text[568]) : 
			(Strings.text[569]));
		String daymodeLabel = (Colors.isNight ? (Strings.text[555]) : 
			(Strings.text[554]));
		Vector subCommands = buildGpsMenu();
		
		int index = 1;
		commands.addElement(new MenuCommand(Strings.text[244], 
			(short)18, "find_28x28", Integer.toString(index++), buildFindNearbyMenu(), 0));
		commands.addElement(new MenuCommand(Strings.text[245], 
			(short)13, Colors.defaultIcon, Integer.toString(index++), buildTextMenu(), 0));
		commands.addElement(new MenuCommand(Strings.text[206], 
			(short)91, "listTraffic_28x28", Integer.toString(index++), ((route != null) && route.hasSummary())));
		// Picks the zoom submenu's initial row from the route type. Rows 0..5 pass levels 0..5 and
		// row 6 passes level 7, so types of 6 and above move down one: type 7 gives row 6 and type
		// 3 gives row 3.
		commands.addElement(new MenuCommand(Strings.text[146], 
			(short)600, Colors.secondaryIcon, Integer.toString(index++), buildZoomMenu(), 
			(route == null ? 0 : (route.getType() >= 6 ? route.getType() - 1 : route.getType()))));

		commands.addElement(new MenuCommand(daymodeLabel, (short)92, Colors.iconTheme, Integer.toString(index++)));		
		commands.addElement(new MenuCommand(mapLabel, (short)67, Colors.defaultIcon, Integer.toString(index++)));		
		commands.addElement(new MenuCommand(Strings.text[441], 
			(short)153, Colors.defaultIcon, Integer.toString(index++)));
		
		// The tips entry appears only when the service list has item 11; when it is missing, the
		// entries after it get lower numbers.
		ServiceItem tipsLink = ServiceListForm.findItemById(11);
		if(tipsLink != null)
		{
			commands.addElement(new MenuCommand(tipsLink.title,
				(short)174, Colors.defaultIcon, Integer.toString(index++)));
		}
		
		commands.addElement(new MenuCommand(Strings.text[237], 
			(short)13, Colors.defaultIcon, Integer.toString(index++), subCommands, 0));
		return(commands);
	}
	
	/**
	 * The three text-guidance entries fire ids 603, 149 and 604, which onEvent handles.
	 */
	private Vector buildTextMenu()
	{
		Vector commands = new Vector();
		int index = 1;
		commands.addElement(new MenuCommand(Strings.text[178], 
			(short)603, Colors.defaultIcon, Integer.toString(index++)));
		commands.addElement(new MenuCommand(Strings.text[242], 
			(short)149, Colors.iconTextMode, Integer.toString(index++)));		
		commands.addElement(new MenuCommand(Strings.text[179],
			(short)604, "textDescription_28x28", Integer.toString(index++)));
		return(commands);
	}
	
    /**
     * Ids 610..616 map in onEvent to list levels 0..5 and 7.
     */
    private Vector buildZoomMenu()
    {
        Vector commands = new Vector();
		commands.addElement(new MenuCommand(Strings.text[285], (short)610, Colors.secondaryIcon, "1"));
		commands.addElement(new MenuCommand(Strings.text[286], (short)611, Colors.secondaryIcon, "2"));
		commands.addElement(new MenuCommand(Strings.text[287], (short)612, Colors.secondaryIcon, "3"));
		commands.addElement(new MenuCommand(Strings.text[288], (short)613, Colors.secondaryIcon, "4"));
		commands.addElement(new MenuCommand(Strings.text[289], (short)614, Colors.secondaryIcon, "5"));
		commands.addElement(new MenuCommand(Strings.text[290], (short)615, Colors.secondaryIcon, "6"));
		commands.addElement(new MenuCommand(Strings.text[291], (short)616, Colors.secondaryIcon, "7"));
		return(commands);
    }
	
	/**
	 * Static so other screens can reuse it. The first two entries change ids with
	 * navigator.isReady(), and the last entry nests the category menu from
	 * MenuCommand.createMenu(4).
	 */
	public static Vector buildFindNearbyMenu()
	{
		Vector commands = new Vector();
		
		Vector categoryCommands = MenuCommand.createMenu(4).children;

		String iconName = "findNearby_40x40";
		if(Lightpilot.navigator.isReady())
		{
			commands.addElement(new MenuCommand(Strings.text[131], 
				(short)160, iconName, "1"));
			commands.addElement(new MenuCommand(Strings.text[130], 
				(short)161, iconName, "2"));
		}
		else
		{
			commands.addElement(new MenuCommand(Strings.text[129], 
				(short)137, iconName, "1"));
			commands.addElement(new MenuCommand(Strings.text[130], 
				(short)138, iconName, "2"));
		}
		
		// A plain String is stored among the MenuCommand elements as a separator, so code reading
		// this vector cannot cast every element.
		commands.addElement("sep");
		commands.addElement(new MenuCommand(Strings.text[124], 
			(short)136, iconName, "3"));
		commands.addElement(new MenuCommand(Strings.text[125], 
			(short)152, iconName, "4"));
		commands.addElement(new MenuCommand(Strings.text[121], 
			(short)158, iconName, "5"));
		commands.addElement(new MenuCommand(Strings.text[237], 
			(short)13, Colors.defaultIcon, "6", categoryCommands, 0));
		return(commands);
	}
	
	/**
	 * The first entry toggles walking: when walking it offers id 602, which clears the flag, and
	 * otherwise id 601, which sets it. The restart entry is added only while the GPS is active.
	 */
	private Vector buildGpsMenu()
	{
		Vector commands = new Vector();
		GpsState gps = Lightpilot.gpsState;
		// Passed as the boolean argument of the walking toggle; it is true whenever the fix state
		// is not 3.
		boolean precisionMode = (gps.fix.fixState != 3);
		
		if(navigator.walking)
		{
			commands.addElement(new MenuCommand(Strings.text[175], 
				(short)602, Colors.iconMapOn, "1", precisionMode));
		}
		else
		{
			commands.addElement(new MenuCommand(Strings.text[174], 
				(short)601, Colors.iconMapOff, "1", precisionMode));
		}
		
		commands.addElement(new MenuCommand(Strings.text[180],
			(short)31, Colors.defaultIcon, "2", true));
		boolean isActive = gps.isActive();
		if(isActive)
		{
			commands.addElement(new MenuCommand(Strings.text[162],
				(short)16, Colors.secondaryIcon, "3", true));
		}
		return(commands);
	}

	/**
	 * Reacts to navigator phase changes; phases other than 3, 4 and 5 are ignored.
	 */
	public void onPhaseChange(int phase)
	{
		switch(phase)
		{
			case 3:
				// Entering phase 3 closes any dialog that is on top.
				if(Lightpilot.currentScreen instanceof DialogFrame)
				{
					Lightpilot.back();
				}
				break;

			case 4:
				if(!navigator.walking)
				{
					// The warning dialog reports back with command id 600 through onEvent.
					if(!Settings.warningShown)
					{
						String title = Strings.text[599];
						String message = Strings.text[600] + "\n" +
							Strings.text[601];
						Lightpilot.show(new DialogFrame(title, message, 
							Strings.text[149], 
							Strings.text[150], 
							this, (short)600, (short)-1, (short)-1, null));
					}
					
					if(!navigator.isReady())
					{
						Lightpilot.server.send((byte)48, (byte)0);
					}
				}
				break;
				
			// Phase 5 sends a server message unless walking, then starts routing control; the
			// second flag is true only in screen mode 4.
			case 5:
				if(!navigator.walking)
				{
					Lightpilot.server.send((byte)36, (byte)0);
				}
				
				RoutingControl.start(true, (Lightpilot.getMode() == 4));
				break;
				
			default:
				break;
		}
	}
	
    public void refreshMap()
    {
        mapView.redraw();
    }
	
	/**
	 * Uses 3D rendering only while navigating in mode 4 and only when the current screen is not
	 * blocked.
	 */
	public void updateMap(boolean forceNomerge)
	{
		boolean on3D = (navigator.isNavigating() && Lightpilot.getMode() == 4);
		if(Lightpilot.currentScreen != null && Lightpilot.currentScreen.blocked)
		{
			on3D = false;
		}
		mapView.setRoute(RouteHints.getRoute(), on3D, forceNomerge);
	}
	
	/**
	 * Draws a filled bar of one line height plus 4 px at contentTop, from limitLeft to the map's
	 * right edge, with a separator line under it. Returns the bar height so callers can stack
	 * content below it.
	 */
	private int drawHeaderBar(Graphics g, String label, int limitLeft)
	{
		int right = mapView.mapWidth;
		// Reserves scroll-bar width only when there is no right bar. For example, mapWidth 240
		// with a 6 px scroll bar gives rightLimit 234.
		int rightLimit = mapView.mapWidth - (rightBarWidth == 0 ? TextUtil.getScrollBarWidth() : 0);
		// A limitLeft of 0 means the bar is full width, with the text starting at
		// TextUtil.getMinWidth(); otherwise it starts after the pictogram.
		int left = (limitLeft == 0 ? TextUtil.getMinWidth() : limitLeft);
		int itemHeight = Theme.font.lineHeight + 4;
		// Cut to fit between left and rightLimit with 8 px to spare, then centred between the two.
		label = Theme.font.truncate(label, rightLimit - left - 8);

		g.setColor(Colors.palette[224]);
		g.fillRect(limitLeft, contentTop, right - limitLeft, itemHeight - 1);
		g.setColor(Colors.palette[222]);
		g.drawLine(limitLeft, contentTop + itemHeight - 1, right, contentTop + itemHeight - 1);
		g.setColor(Colors.palette[223]);
		Theme.font.draw(g, label, (rightLimit + left) / 2, contentTop + 4 - 1);
		return(itemHeight);
	}
	
	/**
	 * Draws the path header and the turn pictograms at the top of the map. A pictogram of -1000
	 * means none. Returns the y below the last pictogram, or below the header when no pictogram is
	 * drawn.
	 */
	private int drawRouteRow(Graphics g, String path, String[] pathLabels,
		int pictogram, TurnInstruction mainTurn, String distanceLabel, TurnInstruction nextTurn, int elevY)
	{
		int right = (mapView.mapWidth - 8);
		int controlsWidth = 0;
		
		if(mainTurn != null || pictogram != -1000)
		{
			controlsWidth = TurnInstruction.getPictogramWidth(distanceLabel, scrollOffset);
		}

		// Path text gets the map width minus 8 px minus whatever the pictogram reserves.
		int pathWidth = right - controlsWidth;
		int drawTop = contentTop;
		int lineBottom = contentTop;

		int offsetLeft = TextUtil.getExtraMargin();
		if(pathLabels == null)
		{
			if(path != null && path.length() > 0)
			{
				// the header shares the row with the pictogram when it fits
				if(Theme.font.stringWidth(path) <= pathWidth &&
					controlsWidth != 0 && offsetLeft <= 0)
				{
					// The header starts after the pictogram column and the pictogram stays at the
					// top; otherwise the header spans the full width and pushes the pictogram
					// down.
					lineBottom += drawHeaderBar(g, path, controlsWidth);
				}
				else
				{
					drawTop += drawHeaderBar(g, path, 0);
					lineBottom = drawTop;
				}
			}
		}
		else
		{
			// Screens 180 px tall or less allow only one label row.
			int maxRows = (Lightpilot.theme.screenHeight <= 180 ? 1 : 2);
			textBlock.layoutPath(pathLabels, pathWidth, maxRows);
			textBlock.draw(g, controlsWidth + 4 + pathWidth / 2, drawTop);
			lineBottom += textBlock.height;
		}

		TextUtil.drawIconAt(g, 24, width - 4, lineBottom + 4, navigator.getHeaderIcon());

		int hintLeft = 0;
		
		// The extra margin applies only when the pictogram still starts at y 0.
		if(drawTop == 0)
		{
			hintLeft = offsetLeft;
		}
		
		if(mainTurn != null || pictogram != -1000)
		{
			if(mainTurn == null)
			{
				TurnInstruction.drawLargePictogram(g, 0, drawTop, hintLeft, pictogram, distanceLabel, scrollOffset);
			}	
			else
			{
				int[] dims = mainTurn.drawPictogram(g, 0, drawTop, hintLeft, false, distanceLabel, scrollOffset);

				// Stores the returned scroll position for the next paint.
				scrollOffset = dims[0];
				drawTop += dims[1];
				// The next-turn pictogram is added, overlapping by 2 px, only when it ends above
				// elevY, the top of the traffic panel.
				if(nextTurn != null && drawTop + TurnInstruction.getPictogramHeight() < elevY)
				{
					drawTop -= 2;
					dims = nextTurn.drawPictogram(g, 0, drawTop, 0, true, null, 0);
					drawTop += dims[1];
				}
			}
		}
		return(drawTop);
	}
	
    /**
     * Draws the narrow layout or hands off to paintGuidance. Order matters: first the band
     * background, then the map, the traffic panel and signal bars, then the phase-specific header
     * and pictograms over the map, and last the icon row and the hint label.
     */
    public void paint(Graphics g)
    {
		int width = getWidth();
		elevBar = null;
		prevLabelBounds = null;

		if(guidanceActive)
		{
			paintGuidance(g);
			return;
		}
		
		g.setColor(Colors.palette[135]);
		g.fillRect(0, navInfoTop, width, height - navInfoTop + 1);
		if(dividerHeight > 0)
		{
			int arrowHeight = dividerHeight / 2;
			TextUtil.drawGradient(g, 0, navInfoTop, width, arrowHeight, 
				137, 136);
			TextUtil.drawGradient(g, 0, navInfoTop + arrowHeight, width, dividerHeight - arrowHeight, 
				136, 137);

			g.setColor(Colors.palette[138]);
			drawMenuArrowDown(g, width / 2, navInfoTop + dividerHeight / 2);
		}
		
		Route activeRoute = navigator.getRoute();
		if(activeRoute == null)
		{
			// With no route, only a background coloured by map level and the header icon are
			// drawn.
			g.setColor(Colors.palette[149 + mapView.getLevel()]);
			g.fillRect(0, contentTop, width, navInfoTop - contentTop);
			TextUtil.drawIconAt(g, 24, width - 4, 
				contentTop + 4, navigator.getHeaderIcon());
			return;
		}
		
		int distanceToNext = navigator.getDistanceToNext();
		int phase = navigator.getPhase();
		Junction nextWpt = navigator.getNextJunction();
		GpsFix fix = null;
		
		GpsState gps = Lightpilot.gpsState;
		int prevLabelEnd = height - bottomBarHeight;
		
		boolean hints = true;
		boolean specialRoute = activeRoute.isSpecialType();
		// special routes show no distance
		String shortDistance = specialRoute ? null : TextUtil.formatDistance(distanceToNext);
		
		// With a blocked screen the map is painted without a fix and hints keeps its initial true.
		if(Lightpilot.currentScreen != null && Lightpilot.currentScreen.blocked)
		{
			mapView.paint(g);
		}
		else
		{
			hints = mapView.paint(g, fix);
		}
		
		if(Settings.guidanceMode == 1 && dividerHeight == 0)
		{
			g.setColor(Colors.palette[140]);
			g.drawLine(0, navInfoTop - 1, width, navInfoTop - 1);
		}

		// The street label and panel sit at least 22 px (or one title line) plus 4 px above the
		// band.
		int labelHeight = Math.max(22, Theme.titleFont.lineHeight + 1);
		int elevationTop = navInfoTop - labelHeight - 4;

		if(phase == 3 && Settings.showStreetName)
		{
			prevLabelBounds = Theme.titleFont.drawCentered(g, navigator.getStreetLabel(),
				width / 2, navInfoTop - 1, true, width - 16);
		}

		TrafficMessage elevationEntry = activeRoute.getSummaryInfo();
		int remainingSeconds = navigator.getRemainingSeconds();
		// round to the nearest minute
		int remainingMinutes = (remainingSeconds + 30) / 60;
		
		// Large default so the next-turn pictogram is never blocked when no panel is drawn.
		int elevListY = 1000000;
		if(elevationEntry == null && remainingMinutes <= 0)
		{
			prevInfoTop = 0;
		}
		else
		{
			elevBar = TrafficMessage.drawPanel(g, 0, elevationTop - 4 - 1,
				prevInfoTop, elevationEntry, remainingMinutes);
			prevInfoTop = elevBar.index;
			elevListY = elevBar.limit;
		}

		if(!specialRoute && Settings.showSignal)
		{
			TextUtil.drawSignalBars(g, gps.fix.signal, mapView.mapWidth, elevationTop - 4 - 1);
		}
		
		switch(phase)
		{
			// Phases 0 and 1 cover the map with a plain fill and return before the icon row and
			// hints are drawn.
			case 0:
			case 1:
				g.setColor(Colors.palette[2]);
				g.fillRect(0, contentTop, width, navInfoTop - contentTop);
				return;

			case 2:
			case 4:
				GpsFix displayed = gps.fix;

				// Closer than 10 shows the street name instead of a distance row.
				if(distanceToNext < 10)
				{
					String label = TextUtil.formatName(navigator.getCurrentStreet());
					String extra = navigator.getStreetLabel();
					if(extra != null) label = label + ": " + extra;
					drawHeaderBar(g, label, 0);
				}
				else
				{
					int speedLimit = navigator.getSpeedLimit();

					// Special routes get their distance back here, because only phase 3 keeps it
					// null.
					if(shortDistance == null) shortDistance = TextUtil.formatDistance(distanceToNext);
					drawRouteRow(g, Strings.text[587], null, speedLimit, null, 
						shortDistance, null, elevListY);
				}
				break;
				
			case 3:
				TurnInstruction leftTurn = RouteHints.getLeftTurn();
				TurnInstruction rightTurn = RouteHints.getRightTurn();
				drawRouteRow(g, nextWpt.label, navigator.getPathLabels(), -1000, leftTurn, shortDistance, rightTurn, elevListY);
				GpsFix fixToDraw = (navigator.walking ? gps.fix : navigator.getCurrentFix());
				break;
				
			default:
				break;
		}
		
		// Three icon frames (3, 0 and 1 from a four-frame strip) sit at 1/6, 1/2 and 5/6 of the
		// width, over the distance, duration and clock-time labels. At width 240 they are centred
		// at 40, 120 and 200.
		if(Settings.guidanceMode != 0)
		{
			Image headerImage = getHeaderImage();
			int iconHeight = headerImage.getHeight();
			int iconWidth = headerImage.getWidth() / 4;

			int left = width / 6;
			int center = width / 2;
			int right = 5 * width / 6;
			// The labels sit one line above the bottom bar and the icons 5 px above them.
			int anchor = prevLabelEnd - TextUtil.getLineHeight(1);
			int iconTop = anchor - iconHeight - 4 - 1;

			TextUtil.drawImageFrame(g, headerImage, 3, iconWidth, 0, 
				left - iconWidth / 2, iconTop, 0);
			TextUtil.drawImageFrame(g, headerImage, 0, iconWidth, 0, 
				center - iconWidth / 2, iconTop, 0);
			TextUtil.drawImageFrame(g, headerImage, 1, iconWidth, 0, 
				right - iconWidth / 2, iconTop, 0);				
			
			int seconds = navigator.getRemainingTime();
			
			String distanceLabel = TextUtil.formatDistance(navigator.getNextDistance());
			String remainingTime = TextUtil.formatTime(seconds);
			String remainingLabel = TextUtil.formatDuration(seconds, true, 1);
			
			TextUtil.drawText(g, distanceLabel, left, anchor, Graphics.HCENTER, true);
			TextUtil.drawText(g, remainingLabel, center, anchor, Graphics.HCENTER, true);
			TextUtil.drawText(g, remainingTime, right, anchor, Graphics.HCENTER, true);
		}
		
        if(hints)
        {
			String hintLabel = RouteHints.getLabel();
			if(hintLabel != null)
			{
				// The hint label is centred half a marker size below the content top.
				int y = contentTop + (mapView.markerSize / 2);
				Theme.titleFont.drawHighlighted(g, hintLabel, true, width / 2, y, 
					162, 161);
			}
        }		
    }
	
	/**
	 * Wide-layout version of paint: the map and its overlays go left of guidanceX, then the info
	 * column to the right is filled. Phases 0 and 1 return before the divider and column are
	 * drawn.
	 */
	private void paintGuidance(Graphics g)
	{
		Route activeRoute = navigator.getRoute();
		GpsState gps = Lightpilot.gpsState;
		if(activeRoute == null)
		{
			g.setColor(Colors.palette[149 + mapView.getLevel()]);
			g.fillRect(0, contentTop, width, navInfoTop - contentTop);
			TextUtil.drawIconAt(g, 24, width - 4, 
				contentTop + 4, navigator.getHeaderIcon());
			return;
		}
		
		int distanceToNext = navigator.getDistanceToNext();
		int phase = navigator.getPhase();
		Junction nextWpt = navigator.getNextJunction();
		GpsFix fix = null;
		
		int rowCount = 1;
		
		// special routes show no distance
		String shortDistance = activeRoute.isSpecialType() ? null : TextUtil.formatDistance(distanceToNext);
		
		boolean showHints = mapView.paint(g, fix);
		int rowEnd = height - bottomBarHeight;

		if(phase == 3 && Settings.showStreetName)
		{
			String extra = navigator.getStreetLabel();
			if(extra != null && extra.length() > 0)
			{
				// The street label is centred over the map, and rowEnd moves up by its height so
				// the panel sits above it.
				Rect extent = Theme.titleFont.drawCentered(g, extra, guidanceX / 2, 
					rowEnd, true, guidanceX - 8);
				rowEnd -= (extent != null ? extent.height : 0);
			}
		}
		
		TrafficMessage elevationEntry = activeRoute.getSummaryInfo();
		int remainingSeconds = navigator.getRemainingSeconds();
		// round to the nearest minute
		int remainingMinutes = (remainingSeconds + 30) / 60;
		
		int elevListY = 100000;
		if(elevationEntry == null && remainingMinutes <= 0)
		{
			prevInfoTop = 0;
		}
		else
		{
			elevBar = TrafficMessage.drawPanel(g, 0, rowEnd - 4 - 1,
				prevInfoTop, elevationEntry, remainingMinutes);
			prevInfoTop = elevBar.index;
			elevListY = elevBar.limit;
		}
		
		switch(phase)
		{
			case 0:
			case 1:
				return;

			case 2:
			case 4:
				GpsFix displayed = gps.fix;

				if(distanceToNext < 10)
				{
					String label = TextUtil.formatName(navigator.getCurrentStreet());
					String extra = navigator.getStreetLabel();
					if(extra != null) label = label + ": " + extra;
					drawHeaderBar(g, label, 0);
				}
				else
				{
					int speedLimit = navigator.getSpeedLimit();

					if(shortDistance == null) shortDistance = TextUtil.formatDistance(distanceToNext);
					drawRouteRow(g, Strings.text[587], null, speedLimit, null, 
						shortDistance, null, elevListY);
				}
				break;

			case 3:
				TurnInstruction leftTurn = RouteHints.getLeftTurn();
				TurnInstruction rightTurn = RouteHints.getRightTurn();
				drawRouteRow(g, nextWpt.label, navigator.getPathLabels(), -1000, leftTurn, shortDistance, rightTurn, elevListY);
				GpsFix fixToDraw = (navigator.walking ? gps.fix : navigator.getCurrentFix());
				break;

			default:
				break;
		}

		if(showHints)
		{
			String hintLabel = RouteHints.getLabel();
			if(hintLabel != null)
			{
				int y = contentTop + (mapView.markerSize / 2);
				Theme.titleFont.drawHighlighted(g, hintLabel, true, guidanceX / 2, y, 
					162, 161);
			}
		}		

		// The vertical divider, when present, spans the full height at guidanceX, with its arrow
		// centred.
		if(dividerHeight > 0)
		{
			TextUtil.drawGradientBar(g, guidanceX, 0, dividerHeight, height, 
				Colors.palette[137], Colors.palette[136]);
			g.setColor(Colors.palette[138]);
			drawMenuArrowUp(g, guidanceX + dividerHeight / 2, height / 2);
		}

		// The column is what is left between guidanceX (plus the divider) and the right bar.
		int infoWidth = (width - guidanceX - rightBarWidth - dividerHeight);
		int infoCenter = guidanceX + dividerHeight + infoWidth / 2;
		
		g.setColor(Colors.palette[135]);
		g.fillRect(guidanceX + (dividerHeight), 0, infoWidth, height);

		if(Settings.guidanceMode != 0)
		{
			Image icons = TextUtil.loadImage(Colors.isNight ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
			int iconHeight = icons.getHeight();
			int iconWidth = icons.getWidth()/4;
			
			int lineHeight = TextUtil.getLineHeight(1);
			int bottom = height - bottomBarHeight;
			int labelCenter = infoCenter;
			int iconLeft = labelCenter - iconWidth / 2;
			
			// the info column is stacked from the bottom upwards
			String signalStrength = TextUtil.formatSignal(navigator.getCurrentFix().signal, false, false);
			int rowY = bottom - (lineHeight + 4);
			TextUtil.drawText(g, signalStrength, labelCenter, rowY, Graphics.HCENTER, true);
			rowY -= (iconHeight + 4);
			TextUtil.drawImageFrame(g, icons, 2, iconWidth, 0, iconLeft, rowY, 0);

			String distanceLabel = TextUtil.formatDistance(navigator.getNextDistance());
			// Only the number is kept, cut at the first space: "1.2 km" becomes "1.2".
			int numberEnd = distanceLabel.indexOf(' ');
			if(numberEnd != -1)
			{
				distanceLabel = distanceLabel.substring(0, numberEnd);
			}
			rowY -= (lineHeight + 8);
			TextUtil.drawText(g, distanceLabel, labelCenter, rowY, Graphics.HCENTER, true);
			rowY -= (iconHeight + 4);
			TextUtil.drawImageFrame(g, icons, 3, iconWidth, 0, iconLeft, rowY, 0);				

			int seconds = navigator.getRemainingTime();
			String timeLabel = TextUtil.formatTime(seconds);
			
			rowY -= (lineHeight + 8);
			TextUtil.drawText(g, timeLabel, labelCenter, rowY, Graphics.HCENTER, true);
			rowY -= (iconHeight + 4);
			TextUtil.drawImageFrame(g, icons, 1, iconWidth, 0, iconLeft, rowY, 0);				

			String remainingLabel = TextUtil.formatDuration(seconds, true, 1);
				
			rowY -= (lineHeight + 8);
			TextUtil.drawText(g, remainingLabel, labelCenter, rowY, Graphics.HCENTER, true);
			TextUtil.drawImageFrame(g, icons, 0, iconWidth, 0, iconLeft, rowY - (iconHeight + 4), 0);				
		}
	}
	
	/**
	 * Places the arrow at the centre of the bottom bar, shifted 8 px left, or else in the right
	 * bar 8 px below the middle; with neither bar nothing is drawn. The icon image is loaded only
	 * for its size.
	 */
	public void paintMenuIcon(Graphics g)
	{
		g.setColor(Colors.palette[256]);
		int left;
		int top;
		if(bottomBarHeight > 0)
		{
			Image icon = TextUtil.loadImage("/menuIcon_menu.png");
			int iconWidth = icon.getWidth();
			left = (width - iconWidth) / 2 - 8;
			top = height - bottomBarHeight / 2;
		}
		else
		{
			if(rightBarWidth <= 0)
			{
				return;
			}
			Image icon = TextUtil.loadImage("/menuIcon_menu.png");
			int iconHeight = icon.getHeight();
			left = width - rightBarWidth / 2;
			top = (height + iconHeight) / 2 + 8;
		}
		if(guidanceActive)
		{
			drawMenuArrowUp(g, left, top);
		}
		else
		{
			drawMenuArrowDown(g, left, top);
		}
	}
	
	/**
	 * Draws a 3x5 px triangle that points left in mode 0 and right otherwise, matching the LEFT
	 * and RIGHT keys in the wide layout.
	 */
	private void drawMenuArrowUp(Graphics g, int x, int y)
	{
		if(Settings.guidanceMode == 0)
		{
			g.drawLine(x - 1, y + 0, x - 1, y + 0);
			g.drawLine(x + 0, y - 1, x + 0, y + 1);
			g.drawLine(x + 1, y - 2, x + 1, y + 2);
		}
		else
		{
			g.drawLine(x - 1, y - 2, x - 1, y + 2);
			g.drawLine(x + 0, y - 1, x + 0, y + 1);
			g.drawLine(x + 1, y - 0, x + 1, y + 0);
		}
	}
	
	/**
	 * Draws a 5x3 px triangle that points up in mode 0 and down otherwise, matching the UP and
	 * DOWN keys in the narrow layout.
	 */
	private void drawMenuArrowDown(Graphics g, int x, int y)
	{
		if(Settings.guidanceMode == 0)
		{
			g.drawLine(x + 0, y - 1, x + 0, y - 1);
			g.drawLine(x - 1, y + 0, x + 1, y + 0);
			g.drawLine(x - 2, y + 1, x + 2, y + 1);
		}
		else
		{
			g.drawLine(x - 2, y - 1, x + 2, y - 1);
			g.drawLine(x - 1, y + 0, x + 1, y + 0);
			g.drawLine(x + 0, y + 1, x + 0, y + 1);
		}
	}
	
    /**
     * Handles command ids from keys, menus and dialogs; ids not listed go to super.onEvent. The
     * current route and its segments are read once at the start and may be null.
     */
    public void onEvent(short id, Object source)
    {
		Route localRoute = navigator.getRoute();
		Vector allSegments = (localRoute != null ? localRoute.getAllSegments() : null);
		
        switch(id)
        {
			case 0:
				// In phase 5 the screen mode is reset at once; in any other phase the request goes
				// through the confirmation dialog.
				if(navigator.getPhase() == 5)
				{
					Lightpilot.setScreenMode(0);
					break;
				}
				onEvent((short)32, source);
				break;
				
			case 8:
				showMenu();
				break;
				
			case 13:
				if(localRoute != null)
				{
					PlaceDetailScreen.showItem(localRoute.getLastSegment(), true, 2, 0);
				}
				break;
				
			case 16:
				Lightpilot.gpsState.restart();
				break;
				
			case 31:
				GpsStatusScreen.show(display);
				break;
				
            case 32:
				// The dialog answers with id 113.
				Lightpilot.show(new DialogFrame(Strings.text[176], Strings.text[339], 
					Strings.text[149], Strings.text[150], 
					this, (short)113, (short)-1, (short)-1, null));
                break;
				
			case 67:
				mapView.resetView();
				refreshView(false);
				break;
				
			case 90:
			{
				ListSelectScreen textListScreen = (ListSelectScreen)Lightpilot.getScreen(9);
				if(localRoute != null)
				{
					RoadSegment textTable = localRoute.table;
					if(textTable != null && textTable.size() > 0)
					{
						// The table is set to index 1 before the list screen shows it; an empty or
						// missing table shows a message instead.
						textTable.setIndex(1);
						textListScreen.setPageModel(textTable, 0);
						Lightpilot.showScreen(9, true);
						break;
					}
					Lightpilot.showMessage(Strings.text[207], Strings.text[348], null);
				}
				break;
			}
				
			case 91:
				if(localRoute != null)
				{
					TrafficSituation messages = localRoute.summary;
					if(messages != null && messages.size() > 0)
					{
						// A single message opens straight in the detail screen; several go to list
						// screen 18.
						if(messages.size() == 1)
						{
							PlaceDetailScreen.showAddress(messages.get(0), true);
							break;
						}
						((ListSelectScreen)Lightpilot.getScreen(18)).setPageListModel(messages);
						Lightpilot.showScreen(18, true);
					}
				}
				break;
				
			case 92:
				Settings.save();
				refreshView(false);
				Lightpilot.gpsState.reload();
				break;
				
			case 113:
				// With a route and satellites, routing restarts and the screen closes. Otherwise
				// the GPS may shut down, the mode resets and the screen closes. In both cases the
				// navigator is deactivated last.
				if(localRoute != null && GpsState.getSatelliteCount() > 0)
				{
					RoutingControl.start(false, true);
					Lightpilot.back();
				}
				else
				{
					if(Settings.autoStart && Settings.restartOnExit)
					{
						GpsState.shutdown();
					}
					Lightpilot.setScreenMode(0);
					Lightpilot.back();
				}
				navigator.setActive(false);
				break;

			case 149:
				TextGuidanceScreen.show(true);
				break;
				
			case 153:
				GpsSettingsScreen.setManualMode(false, true);
				break;
				
			case 158:
				SearchScreen.openSearch(0, 0, null, null, Strings.text[109]);
				break;
				
			case 174:
				ServiceListForm.openItem(ServiceListForm.findItemById(11));
				break;
				
			case 600:
				// Expects a current route, since it reads its detailLevel.
				navigator.showList(allSegments, localRoute.detailLevel, true);
				break;

			case 601:
				navigator.walking = true;
				refreshView(false);
				break;
				
			case 602:
				navigator.walking = false;
				refreshView(false);
				break;
				
			case 603:
				((NavigationScreen)Lightpilot.getScreen(3)).setRouteGuidance(localRoute);
				break;
				
			case 604:
				Lightpilot.showScreen(38, true);
				break;
				
			case 610:
				navigator.showList(allSegments, 0, true);
				break;
				
			case 611:
				navigator.showList(allSegments, 1, true);
				break;
				
			case 612:
				navigator.showList(allSegments, 2, true);
				break;
				
			case 613:
				navigator.showList(allSegments, 3, true);
				break;
				
			case 614:
				navigator.showList(allSegments, 4, true);
				break;
				
			case 615:
				navigator.showList(allSegments, 5, true);
				break;
				
			case 616:
				// The last zoom entry passes level 7, not 6.
				navigator.showList(allSegments, 7, true);
				break;
				
			case 900:
				Lightpilot.setScreenMode(0);
				break;
				
            default:
                super.onEvent(id, source);
                break;
        }
    }

	/**
	 * Only the pictogram scroll position resets; both arguments are ignored.
	 */
	public void resetScroll(int phase, int index)
	{
		scrollOffset = 0;
	}

	public int getCommandId()
	{
		return(0);
	}

	public boolean isTransparent()
	{
		// The superclass call runs, but the result is always false.
		super.isTransparent();
		return(false);
	}
}
