/*
 * Draws the turn-by-turn guidance view and turns keys, taps and menu choices into commands. The
 * view is a perspective map plus either a bottom info panel (narrow layout) or a right-hand info
 * column (wide layout). layoutContent computes the map bounds and the edge fields that the paint
 * methods and handlePointer read (contentBottom, headerTop, leftEdge, contentRight), so every path
 * that changes Settings.infoPanelMode calls it before repaint2. Painting reads the shared
 * navigation state and draws the map, the traffic box, the instruction block and the info panel,
 * recording touchArea and hitArea for the pointer handler. Menu entries built here carry command
 * ids that come back through handleCommand.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.RouteGuidance;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.gui.m3d.PerspectiveMap;
import se.pridatra.lp.route.RoadNode;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.ScreenRect;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.util.TrafficMessage;

public class GuidanceScreen extends BaseScreen
{
    /**
     * Set from Lightpilot.navigation in the constructor and used by painting and command handling;
     * onIdle and buildMainMenu read the static field directly instead.
     */
    private NavigationState navState = null;

    /** Panel used to draw the turn instruction lines. */
    private BalloonLabel scrollPanel = new BalloonLabel();

    /** Guidance map that fills the rest of the screen. */
    private VectorMapDisplay mapPanel = null;

    /** True when the screen is more than twice as wide as it is high. */
    private boolean wideLayout = false;

    /** Lower limit for map panel. */
    private int contentBottom = 0;

    /** Start position of the info column on wide layout. */
    private int leftEdge = 0;

    /** Width of the dynamic bar between panels. */
    private int dividerWidth = 7;

    /**
     * Offset handed to the pictogram drawing calls. It is replaced by the first value
     * drawPictogram returns and set back to 0 by resetTextOffset.
     */
    private int textOffset = 0;
    /**
     * Value passed to TrafficMessage.draw on each paint and replaced by the width of the rectangle
     * it returns; set to 0 whenever the route has no traffic summary.
     */
    private int scrollPos = 0;

    /** Top of the info panel; touches below it toggle the panel. */
    private int headerTop = 0;

    /** Touches right of this edge toggle the info panel. */
    private int contentRight = 0;

    /** Area of the traffic message box. */
    private ScreenRect touchArea = null;

    /** Area of the street name label drawn on arrival. */
    private ScreenRect hitArea = null;

    public GuidanceScreen(GameView view)
    {
        super(view, 3, 4);
        visible = false;
        // The base class fields set here are read by the layout and paint code as the top offset
        // of the map and of every banner.
        padding = sharedIndex;
        paintEnabled = false;

        navState = Lightpilot.navigation;
        mapPanel = new PerspectiveMap();

        // Overrides the initial 7. With a zero width, layoutContent reserves no divider space, no
        // gradient bar or marker is painted, and paintContent draws a one-pixel separator line
        // instead when the panel is shown.
        dividerWidth = 0;
        setMessage(TextTable.texts[187], (short) 32, TextTable.texts[163], (short) 66);
    }

    /**
     * Measures the active screen, not this instance. The test is strictly greater: contentHeight
     * 320 against viewHeight 150 gives true, while 300 against 150 gives false.
     */
    public static boolean isWideLayout()
    {
        WidgetPanel screen = Lightpilot.activeScreen;
        return screen.contentHeight > screen.viewHeight * 2;
    }

    /**
     * Acts only when idleTime is exactly 1 and a route with a profile exists; a null route or null
     * profile makes the call a no-op.
     */
    public void onIdle(int idleTime)
    {
        Route route = Lightpilot.navigation.getActiveRoute();
        if (route != null && idleTime == 1)
        {
            Departures profile = route.profile;
            if (profile != null)
                profile.clearMarks();
        }
    }

    /**
     * Always returns true. Must run again after any change to infoPanelMode or night mode, because
     * both the bounds and the image sizes used here depend on them.
     */
    public boolean layoutContent()
    {
        wideLayout = isWideLayout();

        int w = getContentEnd();

        if (wideLayout)
        {
            // map on the left, info column on the right
            Image imgPicto = DrawUtil.getImage(Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
            // The icon image holds four frames side by side, so one frame is a quarter of its
            // width; the wide info column later draws frames 0 to 3 from it.
            int iconWidth = imgPicto.getWidth() / 4;

            // Start of the info column. With w 400, topMargin 0 and dividerWidth 0 this gives 400;
            // a positive divider would take its width plus 2 more pixels.
            leftEdge = w - topMargin - (dividerWidth > 0 ? dividerWidth + 2 : 0);

            // The column is as wide as the wider of one icon frame and the sample clock text in
            // font 1, plus 18 pixels. An icon 40 wide and text 50 wide give 68, so contentRight
            // becomes 400 - 68 = 332.
            int timeWidth = Math.max(iconWidth, DrawUtil.stringWidth("88:88 am", 1)) + 20 - 2;
            contentRight = leftEdge - timeWidth;

            // With the panel shown, the map stops where the column starts. With mode 0 the map
            // keeps the full leftEdge and the column area has zero width.
            if (Settings.infoPanelMode != 0)
                leftEdge = contentRight;
            mapPanel.setBounds(0, padding, leftEdge, viewHeight - bottomMargin - padding);
            // In wide layout both limits are the full view height, so handlePointer never
            // separates taps vertically here; only taps right of contentRight toggle the panel.
            contentBottom = viewHeight;
            headerTop = viewHeight;
        }
        else
        {
            Image imgHeaders = loadHeaderImage();

            // Narrow layout: the map may reach down to the bottom margin, less any divider.
            contentBottom = viewHeight - bottomMargin - dividerWidth;

            // The header band is one font-1 line plus the header image height plus 11 pixels. A
            // 16-pixel font and a 30-pixel image give 57, so a contentBottom of 300 puts headerTop
            // at 243.
            headerTop = contentBottom - (DrawUtil.fontHeight(1) + imgHeaders.getHeight() + 5 + 5 + 1);
            // Mode 0 keeps the full map height, losing 2 pixels only when a divider exists. Mode 1
            // ends the map at headerTop so the panel gets its own band. Any other mode keeps the
            // full height while paintContent still draws the panel over the map.
            switch (Settings.infoPanelMode)
            {
            case 0:
                if (dividerWidth > 0)
                    contentBottom -= 2;
                break;

            case 1:
                contentBottom = headerTop;
                break;

            default:
                break;
            }
            // contentRight is set to the full width, so in narrow layout every tap is left of it
            // and only the headerTop test decides whether a tap toggles the panel.
            mapPanel.setBounds(0, padding, getContentEnd(), contentBottom - padding);
            contentRight = w;
        }
        return true;
    }

    /**
     * The file name combines the current theme prefix with the day or night suffix. paintContent
     * treats the image as four equal frames side by side.
     */
    private Image loadHeaderImage()
    {
        return DrawUtil.getImage("/" + Settings.getTheme().prefix
            + (Colors.nightMode ? "_guidanceHeaders_n.png" : "_guidanceHeaders.png"));
    }

    /**
     * Shows the options screen itself and returns null, so the caller gets no popup to display.
     */
    public PopupMenu openMenu()
    {
        showOptionsList();
        return null;
    }

    private void showOptionsList()
    {
        Lightpilot.setScreen(new MenuScreen(this, TextTable.texts[162], buildMainMenu(), 0, false));
    }

    /**
     * The raw action is first mapped through toT9Digit. Cases 1 and 6 return true even when
     * nothing changes; every other path returns false.
     */
    public boolean handleAction(int action, boolean repeat)
    {
        int act = DrawUtil.toT9Digit(action);

        switch (act)
        {
        // Steps the panel from hidden to mode 1 in either layout; once it is shown, this key does
        // nothing more.
        case 1:
            if (Settings.infoPanelMode == 0)
            {
                Settings.infoPanelMode++;
                layoutContent();
                repaint2(false);
            }
            return true;

        // Shows the info column only in wide layout and only when it is hidden; the screen is
        // repainted either way.
        case 2:
            if (wideLayout && Settings.infoPanelMode == 0)
            {
                Settings.infoPanelMode = 1;
                layoutContent();
                repaint2(false);
            }
            repaint2(false);
            break;

        // Hides the info column, but only in wide layout.
        case 5:
            if (wideLayout && Settings.infoPanelMode != 0)
            {
                Settings.infoPanelMode = 0;
                layoutContent();
                repaint2(false);
            }
            break;

        // Steps the panel mode down by one in narrow layout, stopping at 0.
        case 6:
            if (Settings.infoPanelMode > 0 && !wideLayout)
            {
                Settings.infoPanelMode--;
                layoutContent();
                repaint2(false);
            }
            return true;

        case 8:
            showOptionsList();
            break;

        // Command 0 either resets to the first screen or asks for confirmation; see handleCommand.
        case 48:
            handleCommand((short) 0, null);
            return false;

        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        {
            // digit keys select the numbered menu entries directly
            int index = act - 49;
            Vector items = buildMainMenu();
            if (index < items.size())
            {
                MenuCommand mc = (MenuCommand) items.elementAt(index);
                if (mc.submenu != null)
                {
                    Lightpilot.setScreen(new MenuScreen(this, mc.getLabel(), mc.submenu, mc.layout, false));
                    break;
                }
                handleCommand(mc.commandId, null);
            }
            break;
        }

        // These action codes repeat the options-list and command-0 paths used above.
        case 268435203:
            showOptionsList();
            break;

        case 268435204:
        case 268435205:
            handleCommand((short) 0, null);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * The menu is rebuilt on every call, so labels and enabled flags follow the current route, GPS
     * and night-mode state. menuIndex grows by one for each entry, which keeps the shown numbers
     * in step with the digit keys in handleAction.
     */
    public Vector buildMainMenu()
    {
        Vector v = new Vector();
        NavigationState nav = Lightpilot.navigation;
        Route route = nav.getActiveRoute();

        // The label shows the orientation toggle for the map's current north-up state; command 67
        // flips it.
        String title3d = mapPanel.northUp ? TextTable.texts[581] : TextTable.texts[582];
        String colorMode = Colors.nightMode ? TextTable.texts[568] : TextTable.texts[567];
        GpsManager gps = Lightpilot.locator;
        // True whenever lastFix.fixStatus is anything other than 3. It is passed as the trailing
        // flag of the GPS toggle entry.
        boolean disableNav = gps.lastFix.fixStatus != 3;
        int menuIndex = 1;

        v.addElement(new MenuCommand(TextTable.texts[254], (short) 18,
            Colors.navigate, Integer.toString(menuIndex++), buildNavOptions(), 0));

        v.addElement(new MenuCommand(TextTable.texts[255], (short) 13,
            Colors.iconMenu, Integer.toString(menuIndex++), buildDisplayOptions(), 0));

        v.addElement(new MenuCommand(TextTable.texts[216], (short) 91,
            Colors.iconProfile, Integer.toString(menuIndex++), route != null && route.hasProfile()));

        // Route types of 6 and above are reduced by one, so type 7 becomes 6. That is the position
        // of the seventh zoom entry, whose command 616 recalculates with type 7. A missing route
        // gives 0.
        int type = route != null ? route.getType() : 0;
        if (type >= 6)
            type--;

        v.addElement(new MenuCommand(TextTable.texts[156], (short) 600,
            Colors.iconZoom, Integer.toString(menuIndex++), buildZoomOptions(), type));

        // color mode switch
        v.addElement(new MenuCommand(colorMode, (short) 92,
            Colors.iconColors, Integer.toString(menuIndex++)));

        // map orientation
        v.addElement(new MenuCommand(title3d, (short) 67,
            Colors.iconMenu, Integer.toString(menuIndex++)));

        v.addElement(new MenuCommand(TextTable.texts[453], (short) 153,
            Colors.iconMenu, Integer.toString(menuIndex++)));

        // The share items receive one number from the running counter, and later entries continue
        // after it.
        MapItem.addShareItems(v, Integer.toString(menuIndex++));

        // Shows whichever command flips navState.useGps: 602 turns GPS use off while it is on, and
        // 601 turns it on while it is off.
        if (nav.useGps)
            v.addElement(new MenuCommand(TextTable.texts[185], (short) 602,
                Colors.iconGpsOn, Integer.toString(menuIndex++), disableNav));
        else
            v.addElement(new MenuCommand(TextTable.texts[184], (short) 601,
                Colors.iconGpsOff, Integer.toString(menuIndex++), disableNav));

        v.addElement(new MenuCommand(TextTable.texts[190], (short) 31, Colors.iconMenu,
            Integer.toString(menuIndex++), true));

        // Added only when RouteItems has an entry with code 11; command 174 later selects that
        // same entry.
        ServiceEntry se = RouteItems.findItemByCode(11);
        if (se != null)
            v.addElement(new MenuCommand(se.description, (short) 174, Colors.iconMenu, Integer.toString(menuIndex++)));

        // Offered only when the device has a camera that is not already active.
        if (gps.hasCamera() && !gps.isCameraActive())
            v.addElement(new MenuCommand(TextTable.texts[172], (short) 16, Colors.iconZoom,
                Integer.toString(menuIndex++), true));

        return v;
    }

    /**
     * Three display entries numbered 1 to 3, carrying commands 603, 149 and 604.
     */
    private Vector buildDisplayOptions()
    {
        Vector v = new Vector();
        int menuIndex = 1;

        v.addElement(new MenuCommand(TextTable.texts[188], (short) 603,
            Colors.iconMenu, Integer.toString(menuIndex++)));

        v.addElement(new MenuCommand(TextTable.texts[252], (short) 149, Colors.iconOverview, Integer.toString(menuIndex++)));

        v.addElement(new MenuCommand(TextTable.texts[189], (short) 604, Colors.iconChart,
            Integer.toString(menuIndex++)));

        return v;
    }

    /**
     * Seven entries numbered 1 to 7 with commands 610 to 616. handleCommand maps these to route
     * types 0 to 5 and then 7.
     */
    private Vector buildZoomOptions()
    {
        Vector v = new Vector();
        v.addElement(new MenuCommand(TextTable.texts[295], (short) 610,
            Colors.iconZoom, "1"));
        v.addElement(new MenuCommand(TextTable.texts[296], (short) 611,
            Colors.iconZoom, "2"));
        v.addElement(new MenuCommand(TextTable.texts[297], (short) 612,
            Colors.iconZoom, "3"));
        v.addElement(new MenuCommand(TextTable.texts[298], (short) 613,
            Colors.iconZoom, "4"));
        v.addElement(new MenuCommand(TextTable.texts[299], (short) 614,
            Colors.iconZoom, "5"));
        v.addElement(new MenuCommand(TextTable.texts[300], (short) 615,
            Colors.iconZoom, "6"));
        v.addElement(new MenuCommand(TextTable.texts[301], (short) 616,
            Colors.iconZoom, "7"));

        return v;
    }

    /**
     * The first two entries depend on whether navigation is tracking. The plain string "sep" is
     * stored among the MenuCommand objects, so code that walks this list cannot cast every
     * element.
     */
    public static Vector buildNavOptions()
    {
        Vector v = new Vector();

        // The sixth entry nests the submenu of the menu built for id 4.
        Vector map = MenuCommand.buildMenu(4).submenu;

        if (Lightpilot.navigation.isTracking())
        {
            v.addElement(new MenuCommand(TextTable.texts[141], (short) 160, "findNearby_100x100", "1"));
            v.addElement(new MenuCommand(TextTable.texts[140], (short) 161, "findNearby_100x100", "2"));
        }
        else
        {
            v.addElement(new MenuCommand(TextTable.texts[139], (short) 137, "findNearby_100x100", "1"));
            v.addElement(new MenuCommand(TextTable.texts[140], (short) 138, "findNearby_100x100", "2"));
        }

        v.addElement("sep");
        v.addElement(new MenuCommand(TextTable.texts[134], (short) 136, "findNearby_100x100", "3"));
        v.addElement(new MenuCommand(TextTable.texts[135], (short) 152, "findNearby_100x100", "4"));
        v.addElement(new MenuCommand(TextTable.texts[131], (short) 158, "findNearby_100x100", "5"));

        v.addElement(new MenuCommand(TextTable.texts[247], (short) 13, Colors.iconMenu, "6", map, 0));
        return v;
    }

    /**
     * Sources 3 to 5 are handled; any other value is ignored.
     */
    public void onLifecycleEvent(int source)
    {
        switch (source)
        {
        case 3:
            if (Lightpilot.currentDisplayable instanceof MessageDialog)
                Lightpilot.closeCurrentForm();
            break;

        // When GPS is not used and Settings.gpsConfirmed is unset, shows a dialog. The dialog is
        // created with this screen and the id 600, which handleCommand uses to recalculate the
        // route.
        case 4:
            if (!navState.useGps)
            {
                if (!Settings.gpsConfirmed)
                {
                    String title = TextTable.texts[612];
                    String body = new StringBuffer().append(TextTable.texts[613])
                        .append("\n").append(TextTable.texts[614]).toString();

                    MessageDialog msg = new MessageDialog(title, body, TextTable.texts[159],
                        TextTable.texts[160], this, (short) 600, (short) -1, (short) -1, null);
                    Lightpilot.setScreen(msg);
                }
                if (!navState.isTracking())
                    Lightpilot.audio.post((byte) 48, (byte) 0);
            }
            break;

        // Returns to screen 44 when it is in the history; otherwise starts the trip form, passing
        // whether the view type is 4.
        case 5:
            if (!navState.useGps)
                Lightpilot.audio.post((byte) 36, (byte) 0);

            if (Lightpilot.isInHistory(44))
            {
                Lightpilot.backTo(44);
                break;
            }
            TripInfoForm.startTrip(true, Lightpilot.getViewType() == 4);
            break;

        default:
            break;
        }
    }

    /**
     * Only marks the map dirty; the map is redrawn on the next paint.
     */
    public void redrawMap()
    {
        mapPanel.invalidate();
    }

    /**
     * Follow mode is on only while navigation is following and the view type is 4, and it is
     * turned off whenever a modal displayable is on top.
     */
    public void updateMapState(boolean hintEnabled)
    {
        boolean trackingEnabled = navState.isFollowing() && Lightpilot.getViewType() == 4;

        if (Lightpilot.currentDisplayable != null && Lightpilot.currentDisplayable.modal)
            trackingEnabled = false;

        mapPanel.setPosition(RouteGuidance.currentFix(), trackingEnabled, hintEnabled);
    }

    /**
     * Fills a banner across the top of the map from the given left edge to the map width, then
     * draws a separator line under it. The text is truncated to the space between textLeft and
     * right, less 10, and centred there. The return value is the banner height plus one for the
     * line; a button style 20 high gives 24 + 1 = 25. The parameter hides the leftEdge field.
     */
    private int drawSingleLine(Graphics g, String text, int leftEdge)
    {
        int width = mapPanel.width;
        // When there is no right margin, the scrollbar width is kept clear of text.
        int right = mapPanel.width - (topMargin == 0 ? DrawUtil.getScrollbarWidth() : 0);
        int textLeft = leftEdge == 0 ? DrawUtil.getIndent() : leftEdge;

        int h = WidgetPanel.buttonStyle.height + 5 - 1;

        String shown = WidgetPanel.buttonStyle.truncate(text, right - textLeft - 10);

        g.setColor(Colors.palette[224]);
        g.fillRect(leftEdge, padding, width - leftEdge, h);

        g.setColor(Colors.palette[222]);
        g.drawLine(leftEdge, padding + h, width, padding + h);

        g.setColor(Colors.palette[223]);
        WidgetPanel.buttonStyle.drawString(g, shown, (right + textLeft) / 2, padding + 5 - 1);
        return h + 1;
    }

    /**
     * Draws the top instruction area and returns the y just below the last pictogram drawn.
     * iconType -1000 with a null destRoad means there is neither a standalone icon nor a road
     * pictogram, so nothing is reserved beside the text.
     */
    private int drawInstructionBlock(Graphics g, String longName, String[] detailedText, int iconType, TurnInstruction destRoad,
        String currentDistance, TurnInstruction nextRoad, int upperLimit)
    {
        int picWidth = mapPanel.width - 10;

        // nextSep is the width of the distance label that sits left of the text, or 0 when nothing
        // will be drawn there.
        int nextSep = destRoad == null && iconType == -1000 ? 0 : TurnInstruction.measureLabelWidth(currentDistance, textOffset);

        picWidth -= nextSep;
        int ofsY = padding;
        int cy = padding;
        int roadNumOffset = DrawUtil.getLabelOffset();

        if (detailedText != null)
        {
            // Detail text gets one line on views 180 pixels high or less, and two lines otherwise.
            int maxLines = Lightpilot.activeScreen.viewHeight <= 180 ? 1 : 2;
            scrollPanel.setText(detailedText, picWidth, maxLines);
            // The balloon is centred in the space to the right of the distance label.
            scrollPanel.drawBalloon(g, nextSep + 5 + picWidth / 2, ofsY);
            cy += scrollPanel.boxHeight;
        }
        else if (longName != null && longName.length() > 0)
        {
            // The name goes beside the pictogram only if it fits, there is a label to sit next to,
            // and the label offset is not positive. Otherwise it takes a full-width banner and the
            // pictogram moves below it.
            if (WidgetPanel.buttonStyle.stringWidth(longName) <= picWidth && nextSep != 0 && roadNumOffset <= 0)
            {
                // name fits beside the arrow
                cy += drawSingleLine(g, longName, nextSep);
            }
            else
            {
                ofsY += drawSingleLine(g, longName, 0);
                cy = ofsY;
            }
        }

        DrawUtil.drawStatusIcon(g, 24, getContentEnd() - 5, cy + 5, navState.getSignalState());

        // The label offset is applied only when ofsY is still 0, which means padding is 0 and no
        // banner pushed the pictogram down.
        int ofsX = ofsY == 0 ? roadNumOffset : 0;

        if (destRoad == null && iconType != -1000)
            TurnInstruction.drawLargePictogram(g, 0, ofsY, ofsX, iconType, currentDistance, textOffset);
        else if (destRoad != null)
        {
            // drawPictogram returns the updated text offset and the height it used, which advances
            // ofsY.
            int[] newOffsets = destRoad.drawPictogram(g, 0, ofsY, ofsX, false, currentDistance, textOffset);
            textOffset = newOffsets[0];
            ofsY += newOffsets[1];

            // The following turn is drawn only if it fits above upperLimit, the top of the traffic
            // box. It is pulled up 2 pixels so the two pictograms join.
            if (nextRoad != null && ofsY + TurnInstruction.getNoTurnType() < upperLimit)
            {
                ofsY -= 2;
                ofsY += nextRoad.drawPictogram(g, 0, ofsY, 0, true, null, 0)[1];
            }
        }
        return ofsY;
    }

    /**
     * Both hit areas are cleared first, so a box or label that is not drawn this time cannot catch
     * taps.
     */
    public void paintContent(Graphics g)
    {
        int w = getContentEnd();
        touchArea = null;
        hitArea = null;

        if (wideLayout)
        {
            paintWideGuidance(g);
            return;
        }

        // Fills everything below the map, including one extra row.
        g.setColor(Colors.palette[135]);
        g.fillRect(0, contentBottom, w, viewHeight - contentBottom + 1);

        // movable divider between map and info panel
        if (dividerWidth > 0)
        {
            // The divider is two gradients that meet in the middle. A width of 7 gives an anchor
            // of 3: the top 3 rows run from colour 137 to 136 and the bottom 4 rows run back.
            int anchor = dividerWidth / 2;
            DrawUtil.fillGradientVertical(g, 0, contentBottom, w, anchor, 137, 136);
            DrawUtil.fillGradientVertical(g, 0, contentBottom + anchor, w,
                dividerWidth - anchor, 136, 137);
            g.setColor(Colors.palette[138]);
            drawMarkerDown(g, w / 2, contentBottom + dividerWidth / 2);
        }

        Route route = navState.getActiveRoute();
        // Without a route, only the map background in the theme colour and the signal icon are
        // drawn.
        if (route == null)
        {
            g.setColor(Colors.palette[149 + mapPanel.getThemeIndex()]);
            g.fillRect(0, padding, w, contentBottom - padding);
            DrawUtil.drawStatusIcon(g, 24, w - 5, padding + 5, navState.getSignalState());
            return;
        }

        int currentDist = navState.getDistance();
        int instructionType = navState.getState();
        RoadNode destRoad = navState.getNextNode();

        GpsPosition guide = null;
        GpsManager gps = Lightpilot.locator;

        int topRow = viewHeight - bottomMargin;

        boolean showHint = true;
        // When this is true the distance text starts as null, the satellite icon is skipped, and
        // only states 2 and 4 format a distance later.
        boolean atRouteEnd = route.isRoundabout();

        String distanceUnit = atRouteEnd ? null : DrawUtil.formatDistance(currentDist);
        // While a modal displayable is on top the map is drawn plain, and showHint keeps its true
        // value.
        if (Lightpilot.currentDisplayable != null && Lightpilot.currentDisplayable.modal)
            mapPanel.drawPlain(g);
        else
            showHint = mapPanel.draw(g, guide);

        // separate map from info panel if divider is missing
        if (Settings.infoPanelMode == 1 && dividerWidth == 0)
        {
            g.setColor(Colors.palette[140]);
            g.drawLine(0, contentBottom - 1, w, contentBottom - 1);
        }

        // The text band is at least 26 pixels high; textTop is the base from which the traffic box
        // and the satellite icon are placed.
        int textBandHeight = Math.max(26, WidgetPanel.scrollStyle.height + 1);
        int textTop = contentBottom - textBandHeight - 4;

        // The street label's rectangle is kept so that taps on it neither open the menu nor toggle
        // the panel.
        if (instructionType == 3 && Settings.showStreetNames)
            hitArea = WidgetPanel.scrollStyle.drawWrapped(g, navState.getStreetName(), w / 2, contentBottom - 1, true, w - 20);

        TrafficMessage traffic = route.getProfileSummary();
        // The delay is rounded to the nearest multiple of 60: 89 gives 1 and 90 gives 2.
        int etaDelay = (30 + navState.getDelay()) / 60;
        // The large default lets the second pictogram draw freely when there is no traffic box.
        int upperLimit = 1000000;

        if (traffic != null)
        {
            boolean briefViolations = traffic.hasViolations();

            // While lastFix.fixStatus is 2 and the message blinks, timer 69 is cancelled before
            // being scheduled again, so only one is ever pending.
            if (gps.lastFix.fixStatus == 2)
            {
                long blinkInterval = traffic.getBlinkInterval();
                if (blinkInterval > 0L)
                {
                    Lightpilot.controller.cancel(this, (short) 69);
                    Lightpilot.controller.schedule(blinkInterval, (short) 69, this);
                }
            }

            // The returned rectangle serves three purposes: it is the touch target for command 91,
            // its width becomes the next scrollPos, and its top y becomes upperLimit.
            touchArea = TrafficMessage.draw(g, 0, textTop - 5 - 1, scrollPos,
                traffic, etaDelay, briefViolations);
            scrollPos = touchArea.width;
            upperLimit = touchArea.y;
        }
        else
            scrollPos = 0;

        if (!atRouteEnd && Settings.showSatellites)
            DrawUtil.drawGuidanceIcon(g, gps.lastFix.satellites, mapPanel.width, textTop - 5 - 1);

        // States 0 and 1 cover the map just drawn with colour 2 and return early, which skips the
        // info panel and the GPS hint.
        switch (instructionType)
        {
        case 0:
        case 1:
            g.setColor(Colors.palette[2]);
            g.fillRect(0, padding, w, contentBottom - padding);
            return;

        case 2:
        case 4:
        {
            GpsPosition fix = gps.lastFix;
            // Under 10 distance units, only a single text banner with the instruction and the
            // street name is drawn, without a pictogram.
            if (currentDist < 10)
            {
                String current = DrawUtil.formatInstruction(navState.getInstruction());
                String title = navState.getStreetName();
                if (title != null)
                    current += ": " + title;

                drawSingleLine(g, current, 0);
                break;
            }
            int icon = navState.getTurnIcon();

            // The distance is formatted here even when atRouteEnd left it null.
            if (distanceUnit == null)
                distanceUnit = DrawUtil.formatDistance(currentDist);
            drawInstructionBlock(g, TextTable.texts[600], null, icon, null, distanceUnit, null, upperLimit);
            break;
        }

        case 3:
        {
            TurnInstruction current = RouteGuidance.currentRoute();
            TurnInstruction next = RouteGuidance.getHintRoute();

            // State 3 reads the next node's name, so getNextNode must not return null in this
            // state.
            drawInstructionBlock(g, destRoad.name, navState.getInstructionLines(), -1000, current, distanceUnit, next, upperLimit);
            GpsPosition pos = navState.useGps ? gps.lastFix : navState.getPosition();
            break;
        }

        default:
            break;
        }

        // info panel at the bottom
        if (Settings.infoPanelMode != 0)
        {
            // The header image supplies the three icons: frames 3, 0 and 1.
            Image ico = loadHeaderImage();
            int esz = ico.getHeight();
            int isz = ico.getWidth() / 4;

            // The three columns are centred at 1/6, 1/2 and 5/6 of the width; w 240 gives 40, 120
            // and 200.
            int col1 = w / 6;
            int col2 = w / 2;
            int col4 = 5 * w / 6;

            // The text row sits one font height above the bottom margin, and the icons sit the
            // image height plus 6 pixels above that.
            int fy = topRow - DrawUtil.fontHeight(1);
            int cy = fy - esz - 5 - 1;

            DrawUtil.drawImageFrame(g, ico, 3, isz, 0, col1 - isz / 2, cy, 0);
            DrawUtil.drawImageFrame(g, ico, 0, isz, 0, col2 - isz / 2, cy, 0);
            DrawUtil.drawImageFrame(g, ico, 1, isz, 0, col4 - isz / 2, cy, 0);

            // The middle column shows formatClock of the remaining time and the right column shows
            // formatDuration of it.
            int remainingTime = navState.getRemainingTime();
            String col1txt = DrawUtil.formatDistance(navState.getRemainingDistance());
            String col2txt = DrawUtil.formatDuration(remainingTime);
            String col3txt = DrawUtil.formatClock(remainingTime, true, 1);
            DrawUtil.drawText(g, col1txt, col1, fy, 1, true);
            DrawUtil.drawText(g, col3txt, col2, fy, 1, true);
            DrawUtil.drawText(g, col2txt, col4, fy, 1, true);
        }

        if (showHint)
        {
            String hint = RouteGuidance.describeGpsStatus();
            if (hint != null)
            {
                // The GPS hint is centred vertically in the map area.
                int sun = padding + mapPanel.height / 2;
                WidgetPanel.scrollStyle.drawLabel(g, hint, true, w / 2, sun, 164, 163);
            }
        }
    }

    /**
     * Follows the same order as paintContent, but the map lies left of leftEdge. The street label
     * and the traffic box stack upward from topRow, and the divider and info column are painted
     * last, over the map.
     */
    private void paintWideGuidance(Graphics g)
    {
        Route route = navState.getActiveRoute();
        GpsManager gm = Lightpilot.locator;
        int w = getContentEnd();

        if (route == null)
        {
            g.setColor(Colors.palette[149 + mapPanel.getThemeIndex()]);
            g.fillRect(0, padding, w, contentBottom - padding);
            DrawUtil.drawStatusIcon(g, 24, w - 5, padding + 5, navState.getSignalState());
            return;
        }

        int currentDist = navState.getDistance();
        int instructionType = navState.getState();
        RoadNode destRoad = navState.getNextNode();

        GpsPosition guide = null;
        int lineCount = 1;

        String distanceUnit = route.isRoundabout() ? null : DrawUtil.formatDistance(currentDist);

        boolean showHint = mapPanel.draw(g, guide);

        int topRow = viewHeight - bottomMargin;

        if (instructionType == 3 && Settings.showStreetNames)
        {
            String ends = navState.getStreetName();
            if (ends != null && ends.length() > 0)
            {
                // The label is centred in the map region, and topRow moves up by its height so the
                // traffic box sits above it. hitArea is not set in this layout.
                ScreenRect areas = WidgetPanel.scrollStyle.drawWrapped(g, ends, leftEdge / 2, topRow, true, leftEdge - 10);
                topRow -= areas != null ? areas.height : 0;
            }
        }

        TrafficMessage traffic = route.getProfileSummary();
        int etaDelay = (30 + navState.getDelay()) / 60;
        int upperLimit = 100000;

        if (traffic != null)
        {
            boolean briefViolations = traffic.hasViolations();

            if (gm.lastFix.fixStatus == 2)
            {
                long blinkInterval = traffic.getBlinkInterval();
                if (blinkInterval > 0L)
                {
                    Lightpilot.controller.cancel(this, (short) 69);
                    Lightpilot.controller.schedule(blinkInterval, (short) 69, this);
                }
            }

            touchArea = TrafficMessage.draw(g, 0, topRow - 5 - 1, scrollPos,
                traffic, etaDelay, briefViolations);
            scrollPos = touchArea.width;
            upperLimit = touchArea.y;
        }
        else
            scrollPos = 0;

        switch (instructionType)
        {
        case 0:
        case 1:
            // States 0 and 1 return before the divider and the column are painted.
            return;

        case 2:
        case 4:
        {
            GpsPosition fix = gm.lastFix;
            if (currentDist < 10)
            {
                String current = DrawUtil.formatInstruction(navState.getInstruction());
                String title = navState.getStreetName();
                if (title != null)
                    current += ": " + title;

                drawSingleLine(g, current, 0);
                break;
            }
            int icon = navState.getTurnIcon();

            if (distanceUnit == null)
                distanceUnit = DrawUtil.formatDistance(currentDist);
            drawInstructionBlock(g, TextTable.texts[600], null, icon, null, distanceUnit, null, upperLimit);
            break;
        }

        case 3:
        {
            TurnInstruction current = RouteGuidance.currentRoute();
            TurnInstruction next = RouteGuidance.getHintRoute();

            drawInstructionBlock(g, destRoad.name, navState.getInstructionLines(), -1000, current, distanceUnit, next, upperLimit);
            GpsPosition pos = navState.useGps ? gm.lastFix : navState.getPosition();
            break;
        }

        default:
            break;
        }

        if (showHint)
        {
            String hint = RouteGuidance.describeGpsStatus();
            if (hint != null)
            {
                int sun = padding + mapPanel.height / 2;
                WidgetPanel.scrollStyle.drawLabel(g, hint, true, leftEdge / 2, sun, 164, 163);
            }
        }

        if (dividerWidth > 0)
        {
            DrawUtil.fillGradientHorizontal(g, leftEdge, 0, dividerWidth, viewHeight, Colors.palette[137], Colors.palette[136]);
            g.setColor(Colors.palette[138]);
            drawMarkerUp(g, leftEdge + dividerWidth / 2, viewHeight / 2);
        }

        // The column width is w - leftEdge - topMargin - dividerWidth. With w 400, leftEdge 332
        // and both margins 0, that gives 68 and a centre of 366. With mode 0, leftEdge is w -
        // topMargin, so the width is 0.
        int width = w - leftEdge - topMargin - dividerWidth;
        int center = leftEdge + dividerWidth + width / 2;

        g.setColor(Colors.palette[135]);
        // The column background is filled after the map so it hides anything the map drew there.
        g.fillRect(leftEdge + dividerWidth, 0, width, viewHeight);

        // info column, drawn from the bottom up
        if (Settings.infoPanelMode != 0)
        {
            Image sban = DrawUtil.getImage(Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
            int esz = sban.getHeight();
            int isz = sban.getWidth() / 4;

            // The column is built from the bottom up, and each step subtracts a text height or an
            // icon height plus a gap. From the bottom, the order is: position text, frame 2,
            // distance number, frame 3, duration, frame 1, clock, frame 0.
            int bufy = DrawUtil.fontHeight(1);
            int fontHeight = viewHeight - bottomMargin;
            int left = center - isz / 2;

            String satellites = DrawUtil.formatPosition(navState.getPosition().satellites, false, false);
            fontHeight -= bufy + 5;
            DrawUtil.drawText(g, satellites, center, fontHeight, 1, true);

            fontHeight -= esz + 5;
            DrawUtil.drawImageFrame(g, sban, 2, isz, 0, left, fontHeight, 0);

            String speed = DrawUtil.formatDistance(navState.getRemainingDistance());
            // The unit after the first space is dropped, so "12.3 km" shows as "12.3".
            int space = speed.indexOf(' ');
            if (space != -1)
                speed = speed.substring(0, space);

            fontHeight -= bufy + 10;
            DrawUtil.drawText(g, speed, center, fontHeight, 1, true);

            fontHeight -= esz + 5;
            DrawUtil.drawImageFrame(g, sban, 3, isz, 0, left, fontHeight, 0);

            int remainingTime = navState.getRemainingTime();
            String remain = DrawUtil.formatDuration(remainingTime);
            fontHeight -= bufy + 10;
            DrawUtil.drawText(g, remain, center, fontHeight, 1, true);

            fontHeight -= esz + 5;
            DrawUtil.drawImageFrame(g, sban, 1, isz, 0, left, fontHeight, 0);

            remain = DrawUtil.formatClock(remainingTime, true, 1);
            fontHeight -= bufy + 10;
            DrawUtil.drawText(g, remain, center, fontHeight, 1, true);

            DrawUtil.drawImageFrame(g, sban, 0, isz, 0, left, fontHeight - (esz + 5), 0);
        }
    }

    /**
     * Places the marker in the centre of the bottom margin when there is one, otherwise in the
     * centre of the right margin; with neither margin nothing is drawn. The x coordinates are
     * derived from contentHeight as the code stands.
     */
    public void paintOverlay(Graphics g)
    {
        g.setColor(Colors.palette[256]);
        int cx, cy;

        if (bottomMargin > 0)
        {
            cx = contentHeight / 2;
            cy = viewHeight - bottomMargin / 2;
        }
        else
        {
            if (topMargin <= 0)
                return;

            cx = contentHeight - topMargin / 2;
            cy = viewHeight / 2;
        }

        if (wideLayout)
            drawMarkerUp(g, cx, cy);
        else
            drawMarkerDown(g, cx, cy);
    }

    /**
     * A four-column triangle. In mode 0 its tip is at x - 1 and it widens to the right; in other
     * modes its tip is at x + 1 and it widens to the left.
     */
    private void drawMarkerUp(Graphics g, int x, int y)
    {
        if (Settings.infoPanelMode == 0)
        {
            g.drawLine(x - 1, y, x - 1, y);
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x + 1, y - 2, x + 1, y + 2);
            g.drawLine(x + 2, y - 3, x + 2, y + 3);
        }
        else
        {
            g.drawLine(x - 2, y - 3, x - 2, y + 3);
            g.drawLine(x - 1, y - 2, x - 1, y + 2);
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x + 1, y, x + 1, y);
        }
    }

    /**
     * A four-row triangle. In mode 0 its tip is at y - 1 and it widens downward; in other modes
     * the tip is at the bottom.
     */
    private void drawMarkerDown(Graphics g, int x, int y)
    {
        if (Settings.infoPanelMode == 0)
        {
            g.drawLine(x, y - 1, x, y - 1);
            g.drawLine(x - 1, y, x + 1, y);
            g.drawLine(x - 2, y + 1, x + 2, y + 1);
            g.drawLine(x - 3, y + 2, x + 3, y + 2);
        }
        else
        {
            g.drawLine(x - 3, y - 2, x + 3, y - 2);
            g.drawLine(x - 2, y - 1, x + 2, y - 1);
            g.drawLine(x - 1, y, x + 1, y);
            g.drawLine(x, y + 1, x, y + 1);
        }
    }

    /**
     * Type 0 only gives feedback; types 2 and 3 act on the tap.
     */
    public void handlePointer(int x, int y, int type)
    {
        if (type == 0)
            DrawUtil.directFeedback();

        // Three zones are checked in order. The traffic box opens the profile. The map area,
        // excluding the street label, first lets the map show items at map-relative coordinates
        // and opens the menu only if the map declines. Everything else toggles the panel.
        if (type == 3 || type == 2)
        {
            if (touchArea != null && touchArea.contains(x, y))
            {
                handleCommand((short) 91, null);
            }
            else if (x < contentRight && y < headerTop && (hitArea == null || !hitArea.contains(x, y)))
            {
                // taps on the map that it does not handle itself open the menu
                if (x >= mapPanel.originX && y >= mapPanel.originY
                    && x <= mapPanel.originX + mapPanel.width && y <= mapPanel.originY + mapPanel.height
                    && !mapPanel.showItemsAt(x - mapPanel.originX, y - mapPanel.originY))
                {
                    showOptionsList();
                }
            }
            else
            {
                // toggle info panel
                if (Settings.infoPanelMode == 0)
                    Settings.infoPanelMode = 1;
                else
                    Settings.infoPanelMode = 0;
                // Any mode other than 0 is set to 0 here, and 0 becomes 1.
                layoutContent();
                repaint2(false);
            }
        }
    }

    public void handleCommand(short cmd, Object data)
    {
        // path is null when no route is active. Commands 600 and 610 to 616 also read route
        // fields, so they need an active route.
        Route route = navState.getActiveRoute();
        Vector path = route != null ? route.getAllNodes() : null;

        switch (cmd)
        {
        // In state 5 the screen resets straight to the first screen; otherwise a confirmation
        // dialog is shown, and the dialog reports back with command 113.
        case 0:
            if (navState.getState() == 5)
            {
                Lightpilot.resetTo(0);
                break;
            }
            handleCommand((short) 32, data);
            break;

        case 8:
            showOptionsList();
            break;

        case 13:
            if (route != null)
                RouteListScreen.showRoute(route.getTarget(), true, 2, 0);
            break;

        case 16:
            Lightpilot.locator.openCamera();
            break;

        case 31:
            SettingsScreen.open(parentView);
            break;

        case 32:
            Lightpilot.setScreen(new MessageDialog(TextTable.texts[186], TextTable.texts[349], TextTable.texts[159],
                TextTable.texts[160], this, (short) 113, (short) -1, (short) -1, null));
            break;

        case 67:
            mapPanel.toggleNorthUp();
            repaint2(false);
            break;

        // Shows the route summary's points on screen 9. An empty or missing summary shows a
        // message instead, and without a route nothing happens.
        case 90:
        {
            SelectionScreen selections = (SelectionScreen) Lightpilot.getScreen(9);
            if (route != null)
            {
                RouteLeg log = route.summary;
                if (log != null && log.pointCount() > 0)
                {
                    log.setPriority(1);
                    selections.showItems(log, 0);
                    Lightpilot.navigateTo(9, true);
                    break;
                }
                Lightpilot.showMessage(TextTable.texts[217], TextTable.texts[358], null);
            }
            break;
        }

        // Opens the profile pages only when the route has a profile with at least one entry.
        case 91:
            if (route != null)
            {
                Departures routeProfile = route.profile;
                if (routeProfile != null && routeProfile.count() > 0)
                {
                    ((SelectionScreen) Lightpilot.getScreen(18)).showPages(routeProfile);
                    Lightpilot.navigateTo(18, true);
                }
            }
            break;

        case 92:
            Settings.toggleNightMode();
            repaint2(false);
            // The locator display is refreshed after the colour change, since night mode changes
            // the colours in use.
            Lightpilot.locator.refreshDisplay();
            break;

        // With recorded track points the trip form takes over; otherwise GPS is stopped if the
        // settings ask for it and the screen exits. Guiding is switched off in both cases.
        case 113:
            if (route != null && GpsManager.getTrackPointCount() > 0)
            {
                TripInfoForm.startTrip(false, true);
                Lightpilot.closeCurrentForm();
            }
            else
            {
                if (Settings.stopGpsOnExit && Settings.gpsStarted)
                    GpsManager.stopReceiver();
                exitToMap();
            }
            navState.setGuiding(false);
            break;

        case 148:
            ShareScreen.openForType(0);
            break;

        case 149:
            MapOverviewScreen.showOverview(true);
            break;

        case 153:
            RouteEditScreen.showScreen(false, true);
            break;

        case 158:
            LocalSearchScreen.showScreen(0, 0, null, TextTable.texts[119]);
            break;

        case 174:
            RouteItems.select(RouteItems.findItemByCode(11));
            break;

        case 179:
            ShareScreen.openForType(1);
            break;

        case 180:
            ShareScreen.openForType(2);
            break;

        case 193:
            ShareScreen.openForType(3);
            break;

        // Recalculates with the route's own type, keeping its label and its local and loop flags.
        case 600:
            navState.recalculate(path, route.type, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 601:
            navState.useGps = true;
            repaint2(false);
            break;

        case 602:
            navState.useGps = false;
            repaint2(false);
            break;

        case 603:
            ((NavigationScreen) Lightpilot.getScreen(3)).setRoute(route);
            break;

        case 604:
            Lightpilot.navigateTo(38, true);
            break;

        // Commands 610 to 616 pass types 0 to 5 and then 7; type 6 is not offered.
        case 610:
            navState.recalculate(path, 0, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 611:
            navState.recalculate(path, 1, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 612:
            navState.recalculate(path, 2, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 613:
            navState.recalculate(path, 3, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 614:
            navState.recalculate(path, 4, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 615:
            navState.recalculate(path, 5, true, route.label,
                route.isLocal, route.isLoop);
            break;

        case 616:
            navState.recalculate(path, 7, true, route.label,
                route.isLocal, route.isLoop);
            break;

        // Commands not listed here go to the base screen.
        default:
            super.handleCommand(cmd, data);
            break;
        }
    }

    /** Return to the map if it is in the history, otherwise to the first screen. */
    public static void exitToMap()
    {
        // The current form is closed after the history change in both branches.
        if (Lightpilot.isInHistory(44))
            Lightpilot.backTo(44);
        else
            Lightpilot.resetTo(0);

        Lightpilot.closeCurrentForm();
    }

    /**
     * Both arguments are ignored; the only effect is that the next pictogram is drawn from offset
     * 0.
     */
    public void resetTextOffset(int itemCount, int itemsPerPage)
    {
        textOffset = 0;
    }

    public int getMenuId()
    {
        return 0;
    }

    /**
     * Runs the base back handling but reports false regardless of its result.
     */
    public boolean tryBack()
    {
        super.tryBack();
        return false;
    }
}
