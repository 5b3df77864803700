/*
 * Runs the turn-by-turn guidance view. It combines a map view with an optional information panel,
 * which sits below the map on most screens and to its right on screens more than twice as wide as
 * they are high. updateLayout derives the map bounds and panel positions from
 * Settings.guidanceView and the canvas size, and paint or paintWideLayout then draws the map, the
 * maneuver row, the street name and the trip figures at those positions. onUpdate runs on position
 * updates and picks a far, near or immediate turn announcement from the distance to the turn and
 * the speed, recording each in flags that updateRouteState clears or presets when the route
 * advances. Keys and menu entries are routed into onCommand, which pauses, recalculates, opens
 * other screens or ends navigation.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.gui.m3d.PerspectiveMapView;
import se.pridatra.lp.route.RoutePlan;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.util.AlertList;
import se.pridatra.lp.util.Announcer;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.GuidanceText;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.util.TrafficList;

public class GuidanceScreen extends BaseScreen {
    
    /**
     * Cached from the Lightpilot statics in the constructor; the static buildFindOptions and
     * buildMainMenu still read Lightpilot.navigator directly.
     */
    private Navigator navigator = null;
    private Announcer announcer = null;
    /**
     * Reused on every paint by drawRouteRow to wrap the sign texts of the current maneuver.
     */
    private WrappedText wrappedText = new WrappedText();
    private MapView mapView = null;
    /**
     * Set only by updateLayout, so paint and handleKey follow the screen shape seen at the last
     * layout pass.
     */
    private boolean wideLayout = false;
    /**
     * Announcement flags for the current maneuver: warned covers the far announcement,
     * nearTurnWarned the near one and turnWarningActive the immediate one. onUpdate sets them in
     * that escalating order, and updateRouteState clears or presets them.
     */
    private boolean warned = false;
    private boolean nearTurnWarned = false;
    private boolean turnWarningActive = false;
    /**
     * Changed segment from the navigator, kept only when isRouteClose accepts it; while set, the
     * announcement windows use its durations and the voice combines it with the current turn.
     */
    private RouteSegment detourRoute = null;
    /**
     * Last GPS status seen by onUpdate. Starting at 2 means that a first reported status of 2 is
     * not a change and raises no warning.
     */
    private int gpsState = 2;
    private String label = null;
    /**
     * Top edge of the map area; the map bounds, the title bars and the status box are all placed
     * relative to it.
     */
    public int topOffset = BaseScreen.defaultTop;
    /**
     * Computed in updateLayout. panelTop is the panel's top y in the tall layout, and panelLeft is
     * the x where the side column starts in the wide layout.
     */
    private int panelTop = 0;
    private int panelLeft = 0;
    /**
     * Width of the gradient strip between map and panel. The constructor sets it to 0, and every
     * divider drawing and the extra spacing in updateLayout apply only while it is positive.
     */
    private int dividerWidth = 7;
    /**
     * First value returned by RouteSegment.draw, fed back on the next paint; updateRouteState
     * resets it to 0 for each new maneuver.
     */
    private int textOffset = 0;
    /**
     * Offset returned by GuidanceText.draw and passed back on the next paint, so the text keeps
     * scrolling across repaints; it is reset to 0 when there is no guidance text.
     */
    private int scrollOffset = 0;
    private int headerTop = 0;
    private int iconsLeft = 0;
    /**
     * Layouts from the latest paint, cleared at the start of every paint so that they never
     * describe an older frame.
     */
    private TextLayout lastLayout = null;
    private TextLayout lastSubtitle = null;

    
    /**
     * Constructor.
     */
    public GuidanceScreen(HostScreen host) {
        super(host, 3, 4);
        showTitle = false;
        titleMode = 1;
        shadowMode = 0;
        scrollable = false;
        
        // Remember objects for convenience
        navigator = Lightpilot.navigator;
        announcer = Lightpilot.announcer;
        // The map is a perspective view; onHide releases it and updateLayout sets its bounds.
        mapView = new PerspectiveMapView();
        
        // No divider, initial softkey labels
        dividerWidth = 0;
        // The left softkey sends 32, which asks for confirmation before aborting. Command 66 is
        // not a case in onCommand here and falls through to super.onCommand.
        setSoftkeys(
            "Avbryt",
            (short) 32,
            "Val",
            (short) 66
        );
    }
    
    
    /**
     * Returns true if the main screen is more than twice as wide as it is high.
     */
    public static boolean isWideScreen() {
        WidgetListScreen screen = Lightpilot.mainScreen;
        // Strictly greater: a 400x160 canvas gives 400 > 320 and is wide, a 320x160 canvas
        // (exactly 2:1) is not, and 320x240 is tall.
        return screen.canvasWidth > screen.canvasHeight * 2;
    }

    
    /**
     * Recomputes the positions of the map and the guidance panel.
     */
    public boolean updateLayout() {
        
        // Detect layout mode
        wideLayout = isWideScreen();
        
        // In the wide layout the rightmost column holds the trip figures. Its width is the larger
        // of a quarter of the four-frame icon strip and the width of "88:88 am", plus 18. Example:
        // canvas 480, sidebar 40, no divider, giving 440; a strip of 160 gives 40, and a text
        // width of 50 gives 50+18=68, so iconsLeft=372.
        if (wideLayout) {

            // Map on the left, guidance panel on the right
            Image arrows = Format.loadImage(
                Palette.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
            int width = canvasWidth - sideBarWidth - (dividerWidth > 0 ? dividerWidth + 2 : 0);
            panelLeft = width;
            width -= Math.max(arrows.getWidth() / 4, Format.stringWidth("88:88 am", 1)) + 20 - 2;
            iconsLeft = width;
            // While the panel is hidden, panelLeft stays at the full width (440 in the example),
            // so the map reaches the sidebar.
            if (Settings.guidanceView != 0) {
                panelLeft = width;
            }

            // The map height stops at the bottom bar in both cases.
            mapView.setBounds(0, topOffset, panelLeft, canvasHeight - bottomBarHeight - topOffset);
            // Both are set to canvasHeight so that no tall-layout drawing uses them in this mode.
            panelTop = canvasHeight; // Not used in wide layout
            headerTop = canvasHeight; // Not used in wide layout
            
        } else {
            
            // Map on top, guidance panel below
            Image headerFile = Format.loadImage(
                Palette.nightMode ? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
            // headerTop leaves room above panelTop for the header icon, one label line and 11
            // pixels of padding. Example: canvasHeight 320, bottom bar 30, no divider, giving
            // panelTop 290; a font height of 14 and an icon height of 24 give
            // headerTop=290-49=241.
            int height = headerFile.getHeight();
            panelTop = canvasHeight - bottomBarHeight - dividerWidth;
            headerTop = panelTop - (
                Format.fontHeight(1) + height + 5 + 5 + 1);
            // View 0 keeps the map down to the bottom bar, and view 1 raises panelTop to headerTop
            // so the header row gets its own band. Any other value keeps panelTop at the bottom
            // like view 0, but without the divider adjustment.
            switch (Settings.guidanceView) {
                case 0:
                    if (dividerWidth > 0) {
                        panelTop -= 2;
                    }
                    break;
                case 1: 
                    panelTop = headerTop; 
                    break;
                default:
                    break;
            }
            mapView.setBounds(0, topOffset, getContentWidth(), panelTop - topOffset);
            // canvasWidth here means there is no right-hand icon column in the tall layout.
            iconsLeft = canvasWidth;
        }
        return true;
    }
    
    
    /**
     * Opens the guidance menu.
     */
    private void openMenu() {
        // The menu is rebuilt on each open, so the zoom and night-mode labels match the current
        // state.
        Lightpilot.pushScreen(new CommandMenuScreen(
            this, 
            "Meny", 
            Palette.defaultIcon, 
            buildMainMenu(), 0, false));
    }
    
    
    /**
     * GuidanceScreen specific key handling.
     */
    public boolean handleKey(int keyIdx, boolean firstPress) {
        // The switch compares logical key codes from Format.mapKey, not raw indexes; 48 to 57 are
        // the character codes of the digits 0 to 9.
        int key = Format.mapKey(keyIdx);
        switch (key) {
            
            // Show the text panel
            case 1:
                // Only expands from the hidden state (0 to 1) and consumes the key.
                if (Settings.guidanceView == 0) {
                    Settings.guidanceView++;
                    updateLayout();
                    refresh(false);
                }
                return true;
                
            // Opens the panel in the wide layout only; in either layout it repaints and then falls
            // out of the switch to return false.
            case 2:
                if (wideLayout && Settings.guidanceView == 0) {
                    Settings.guidanceView = 1;
                    updateLayout();
                    refresh(false);
                }
                refresh(false);
                break;
                
            case 5:
                // Hides the panel, but only in the wide layout.
                if (wideLayout && Settings.guidanceView != 0) {
                    Settings.guidanceView = 0;
                    updateLayout();
                    refresh(false);
                }
                break;
                
            // Hide the text panel
            case 6:
                // Collapses one step, and only in the tall layout; the wide layout uses key 5
                // instead.
                if (Settings.guidanceView > 0 && !wideLayout) {
                    Settings.guidanceView--;
                    updateLayout();
                    refresh(false);
                }
                return true;
                
            case 8:
                openMenu();
                break;
                
            case 48:
                // Treated as back or cancel: onCommand(0) leaves the mode in state 5 and otherwise
                // asks before aborting.
                onCommand((short) 0);
                return false;
                
            // Digit keys 1-9 select the menu entries directly
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                // Digit '1' (49) selects index 0. buildMainMenu returns nine entries, so every
                // digit maps to one of them: '3' (51) gives index 2, "Rutta om", which has
                // sub-commands and opens as a submenu, while '4' gives "Visa ruttkarta" and runs
                // command 603 at once.
                int idx = key - 49;
                Vector commands = buildMainMenu();
                // The menu is rebuilt on each press, and an index past its end is ignored.
                if (idx < commands.size()) {
                    MenuCommand cmd = (MenuCommand)commands.elementAt(idx);
                    if (cmd.subCommands != null) {
                        Lightpilot.pushScreen(new CommandMenuScreen(
                            this,
                            cmd.getLabel(),
                            cmd.methodName,
                            cmd.subCommands,
                            cmd.flags, false));
                    } else {
                        onCommand(cmd.eventId);
                    }
                }
                break; }
                
            case 268435203:
                goBack();
                break;
                
            case 268435204:
            // Both of these codes cancel, just like the '0' key.
            case 268435205:
                onCommand((short) 0);
                break;
                
            default:
                break;
        }
        return false;
    }
    
    
    /**
     * Builds the MENU command.
     */
    public Vector buildMainMenu() {
        Vector commands = new Vector();
        RoutePlan route = Lightpilot.navigator.getRoute();
        // Numbered "1" to "9" in insertion order, which matches the digit shortcuts in handleKey;
        // inserting an entry shifts every later shortcut.
        int cmdId = 1;
        
        // Zoom label
        String zoomLabel = (mapView.zoomedOut ? "Zooma in" : "Zooma ut");
        
        // Night mode label
        String nightLabel = Palette.nightMode ? "Dagf\u00E4rger" : "Nattf\u00E4rger";

        // Menu command list
        commands.addElement(new MenuCommand(
            "S\u00F6k", 
            (short) 18,
            "find",
            Integer.toString(cmdId++),
            buildFindOptions(), 0));

        // The boolean is false when there is no route or the route has no traffic.
        commands.addElement(new MenuCommand(
            "Lista trafik",
            (short) 91,
            "listTraffic",
            Integer.toString(cmdId++),
            route != null && route.hasTraffic()));
        
        // The last argument picks the entry in buildRouteOptions that matches the current mode.
        // Entry i sends 610+i, which onCommand maps to modes 0 to 5 and 7, so a mode of 6 or more
        // is shifted down by one (mode 7 gives index 6, "Fotgängare"). Without a route it is 0.
        commands.addElement(new MenuCommand(
            "Rutta om",
            (short) 600, 
            Palette.routeIcon,
            Integer.toString(cmdId++),
            buildRouteOptions(),
            route == null ? 0 : route.getRoutingMode() >= 6 ? route.getRoutingMode() - 1 : route.getRoutingMode()));
            
        commands.addElement(new MenuCommand(
            "Visa ruttkarta",
            (short) 603, 
            "map",
            Integer.toString(cmdId++)));
            
        commands.addElement(new MenuCommand(
            "Visa k\u00F6rinstruktioner",
            (short) 604, 
            "textDescription",
            Integer.toString(cmdId++)));
            
        commands.addElement(new MenuCommand(
            "Visa resplan",
            (short) 149, 
            Palette.planIcon,
            Integer.toString(cmdId++)));
            
        commands.addElement(new MenuCommand(
            nightLabel,
            (short) 92, 
            Palette.paletteIcon, 
            Integer.toString(cmdId++)));

        commands.addElement(new MenuCommand(
            zoomLabel,
            (short) 67, 
            Palette.defaultIcon, 
            Integer.toString(cmdId++)));
            
        // Nests the pause, resume and POI entries built from the navigator state at build time.
        commands.addElement(new MenuCommand(
            "Fler val",
            (short) 13,
            Palette.defaultIcon, 
            Integer.toString(cmdId++),
            buildPoiOptions(), 0));
        return commands;
    }

    
    /**
     * Builds the re-route options submenu.
     */
    private Vector buildRouteOptions() {
        // The entries carry events 610 to 616 in list order. That order must stay in step with the
        // index arithmetic in buildMainMenu and the option numbers in onCommand.
        Vector commands = new Vector();
        commands.addElement(new MenuCommand(
            "Snabbaste",
            (short) 610, 
            Palette.routeIcon, 
            "1"));
        commands.addElement(new MenuCommand(
            "Enklaste",
            (short) 611, 
            Palette.routeIcon, 
            "2"));
        commands.addElement(new MenuCommand(
            "Kortaste",
            (short) 612, 
            Palette.routeIcon, 
            "3"));
        commands.addElement(new MenuCommand(
            "Ej motorv\u00E4g",
            (short) 613, 
            Palette.routeIcon, 
            "4"));
        commands.addElement(new MenuCommand(
            "F\u00F6redra motorv\u00E4g",
            (short) 614, 
            Palette.routeIcon, 
            "5"));
        commands.addElement(new MenuCommand(
            "Undvik motorv\u00E4g",
            (short) 615, 
            Palette.routeIcon, 
            "6"));
        commands.addElement(new MenuCommand(
            "Fotg\u00E4ngare",
            (short) 616, 
            Palette.routeIcon, 
            "7"));
        return commands;
    }

    
    /**
     * Builds the search submenu.
     */
    public static Vector buildFindOptions() {
        // Static, so other screens can reuse it; the search entries are borrowed from
        // MenuCommand.buildSearchMenu's sub-commands and nested under the last entry.
        Vector commands = new Vector();
        
        // Reuse the sub-commands of another search menu
        Vector searchSubCommands = 
            MenuCommand.buildSearchMenu(4).subCommands;

        // Find options depend on the navigator mode
        if (Lightpilot.navigator.isPedestrianMode()) {
            commands.addElement(new MenuCommand(
                "N\u00E4rmaste uttagsautomat",
                (short) 160,
                "findNearby", 
                "1"));
            commands.addElement(new MenuCommand(
                "N\u00E4rmaste matst\u00E4lle",
                (short) 161,
                "findNearby", 
                "2"));
        } else {
            commands.addElement(new MenuCommand(
                "N\u00E4rmaste bensinstation",
                (short) 137,
                "findNearby", 
                "1"));
            commands.addElement(new MenuCommand(
                "N\u00E4rmaste matst\u00E4lle",
                (short) 138,
                "findNearby", 
                "2"));
        }
        // A plain String marker, not a MenuCommand, so code walking this Vector cannot assume that
        // every element is a MenuCommand.
        commands.addElement("sep");

        commands.addElement(new MenuCommand(
            "L\u00E4ngs rutten",
            (short) 136, 
            "findNearby", 
            "3"));
        commands.addElement(new MenuCommand(
            "N\u00E4ra destinationen",
            (short) 152, 
            "findNearby", 
            "4"));
        commands.addElement(new MenuCommand(
            "N\u00E4ra mig",
            (short) 158, 
            "findNearby", 
            "5"));
        commands.addElement(new MenuCommand(
            "Fler val",
            (short) 13,
            Palette.defaultIcon, 
            "6",
            searchSubCommands, 0));
        return commands;
    }


    /**
     * Builds the "more options" submenu.
     */
    private Vector buildPoiOptions() {
        Vector commands = new Vector();
        // Status 3 is the one getStatusText reports as "Demo", and the pause and resume entries
        // receive this flag as their boolean.
        boolean notDemo = Lightpilot.gpsManager.current.status != 3;
        RoutePlan route = navigator.getRoute();
        // Only checks for a non-null list; onCommand 90 also handles an empty list with an alert.
        boolean hasPois = route != null && route.pois != null;
        commands.addElement(new MenuCommand(
            "Lista POI", 
            (short) 90, 
            Palette.defaultIcon, 
            "1", 
            hasPois));
        // Exactly one of pause or resume is offered, and both use shortcut "2", so the menu keeps
        // the same shape.
        if (navigator.paused) {
            commands.addElement(new MenuCommand(
                "\u00C5teruppta navigation", 
                (short) 602, 
                Palette.resumeIcon, 
                "2",
                notDemo));
        } else { 
            commands.addElement(new MenuCommand(
                "Pausa navigation", 
                (short) 601, 
                Palette.pauseIcon, 
                "2", 
                notDemo));
        }
        return commands;
    }


    /**
     * Handles navigation events.
     */
    public void handleEvent(int event) {
        switch (event) {
            case 3: {
                // Calls updateRouteState with curNode not past lastNode, so the near and immediate
                // flags are cleared and warned is recomputed. It then closes whatever
                // ConfirmDialog is on top, such as the wrong-way prompt.
                updateRouteState(0, 1);
                if (Lightpilot.currentScreen instanceof ConfirmDialog) {
                    Lightpilot.closeCurrentScreen();
                }
                break; }
                
            // Driving the wrong way
            case 4: {
                // While paused, nothing happens. Otherwise the sound plays even when the prompt is
                // suppressed, and answering "Ja" sends 600, which recalculates with the current
                // routing option.
                if (!navigator.paused) {
                    if (!Settings.suppressWrongWayPrompt) {
                        Lightpilot.pushScreen(new ConfirmDialog(
                            "Fel v\u00E4g",
                            "Du k\u00F6r fel v\u00E4g.\nVill du r\u00E4kna om din rutt?",
                            "Ja",
                            "Nej",
                            this,
                            (short) 600, (short) -1, (short) -1, null));
                    }
                    announcer.playSound((byte) 39, (byte) 0);
                }
                break; }
                
            case 5: {
                // The sound depends on the pause state, but the destination screen is shown in
                // every case; its second argument is true only in mode 4.
                if (!navigator.paused) {
                    announcer.playSound((byte) 36, (byte) 0);
                }
                DestinationReachedScreen.show(
                    true, 
                    Lightpilot.getMode() == 4);
                break; }
                
            default:
                break;
        }
    }
    
    
    /**
     * When hiding release the map.
     */
    public void onHide() {
        mapView.release();
    }
    
    
    /**
     * Plays due voice instructions and updates the map.
     */
    public void onUpdate() {
        // This local shadows the gpsState field, which is reached through this.gpsState below.
        GpsState gpsState = Lightpilot.gpsManager.current;
        int state = navigator.getState();
        boolean paused = navigator.paused;
        
        // Lost or gained GPS fix
        if (this.gpsState != gpsState.status) {
            // Warns only on a change into status 2 from a status other than 3, and only in
            // navigator states 2, 3 or 4; the alert closes after 10000 ms. Example: a change from
            // 1 to 2 warns, but one from 3 to 2 does not.
            if (gpsState.status == 2 && 
                this.gpsState != 3) {
                if (state == 4 ||
                    state == 2 || 
                    state == 3) {
                    announcer.playSound((byte) 39, (byte) 0);
                    Lightpilot.showAlert(
                        "Information", 
                        "Varning: Ingen GPS ansluten.", 
                        null).setTimeout(10000L);
                }
            }
            // The field is updated on every change, so a status that persists does not warn again.
            this.gpsState = gpsState.status;
        }
        
        // See if we should announce a maneuver
        if (state != 4) {
            if (state == 3) {
                
                // Check current segment and its progress along the route
                int remainingDistance = navigator.getDistanceToTurn();
                RouteSegment segment = navigator.getCurrentSegment();
                int speed = navigator.getSpeed();
                // Integer scaling, for example speed 1000 gives 13. Speeds of 76 or less give 0,
                // so the announcement duration then has no effect on the windows below.
                int speedPerTenth = (speed * 13) / 1000;

                // Define announcement intervals
                int approachDistance = checkApproachDistance(
                    remainingDistance, speed, speedPerTenth, segment);
                int warningDistance = checkWarningDistance(
                    remainingDistance, speed, speedPerTenth, segment);
                int turnDistance = checkTurnDistance(
                    remainingDistance, speedPerTenth, segment);
                    
                // Play immediate turn instructions
                if (approachDistance != -1) {
                    // turnWarningActive makes the immediate instruction play once per maneuver.
                    // Segments of road type 44, segments without voice and a paused navigator are
                    // skipped, but the flags are still set so the check does not repeat.
                    if (!turnWarningActive) {
                        if (segment != null && 
                            segment.getRoadType() != 44 && 
                            segment.hasVoice() && !paused) {
                            if (detourRoute != null && 
                                detourRoute.getRoadType() != 44) {
                                announcer.announceTurnWithNext(segment, detourRoute);
                            } else {
                                // Without a detour, an ordinary turn that already had its near
                                // warning is not spoken again at close range unless it is marked
                                // as always announced.
                                if (segment.isAlwaysAnnounced() || !nearTurnWarned) {
                                    announcer.announceTurn(segment);
                                }
                            }
                        }
                        warned = turnWarningActive = nearTurnWarned = true;
                    }
                    
                // Play near-turn instructions
                } else if (warningDistance != -1 && !nearTurnWarned) {
                    if (segment.hasVoice() && !paused) {
                        if (detourRoute != null && 
                            detourRoute.getRoadType() != 44) {
                            announcer.announceDistanceWithNext(segment, warningDistance, detourRoute);
                        } else {
                            announcer.announceDistance(segment, warningDistance);
                        }
                    }
                    // Setting warned here as well prevents the later far window from announcing
                    // after the near one.
                    warned = nearTurnWarned = true;
                    
                // Play far-turn instructions
                } else if (turnDistance != -1 && !warned) {
                    // warned is set before playing, so the far announcement happens at most once
                    // per maneuver, even when muted.
                    warned = true;
                    if (segment.hasVoice() && !paused) {
                        announcer.announceDistance(segment, turnDistance);
                    }
                }
            }
        }
        
        // Update the map
        boolean gpsLine = navigator.showsGpsLine() && Lightpilot.getMode() == 4;
        if (Lightpilot.currentScreen != null && Lightpilot.currentScreen.isOverlay) {
            gpsLine = false;
        }
        GpsState currentGps = gpsState;
        // While guidance is active and not paused, the map follows the position matched to the
        // route instead of the raw fix.
        if (state == 3 && !paused) {
            currentGps = navigator.getMatchedPosition();
        }
        mapView.update(currentGps, gpsLine);
    }
    
    
    /**
     * Draws a title bar at the top of the map. Returns the height of the
     * drawn bar + 1.
     */
    private int drawTitleBar(
        Graphics g, String title, int left
    ) {
        // The bar is filled from left to the map width, and the title is centred between the
        // reserved icon area and right. When left is 0, an icon width is reserved; otherwise the
        // bar starts beside a label of width left. Example: a font height of 16 gives height 21,
        // with 20 filled rows and the rule on the 21st.
        int mapWidth = mapView.viewWidth;
        // When there is no sidebar, the corner width is kept clear at the right edge.
        int right = mapView.viewWidth - (sideBarWidth == 0 ? Format.getCornerWidth() : 0);
        int top = topOffset;
        int iconWidth = left == 0 ? Format.getIconWidth() : left;
        int height = WidgetListScreen.font.height + 5 - 1 + 1;
        String cutTitle = WidgetListScreen.font.truncate(title, right - iconWidth - 10);
        g.setColor(Palette.colors[195]);
        g.fillRect(left, top, mapWidth - left, height - 1);
        g.setColor(Palette.colors[193]);
        g.drawLine(left, top + height - 1, mapWidth, top + height - 1);
        g.setColor(Palette.colors[194]);
        WidgetListScreen.font.drawCentered(
            g, cutTitle, (right + iconWidth) / 2, top + 5 - 1);
        return height;
    }
    
    
    /**
     * Draws the top instruction: sign texts or a road name bar, then the maneuver arrow with its
     * distance label and an optional detour row beneath. Returns the y below the last row drawn.
     */
    private int drawRouteRow(
        Graphics g, 
        String roadName, 
        String[] exitName,
        int exitNumber,
        RouteSegment segment, 
        String distanceLabel,
        RouteSegment changedSegment
    ) {
        int distanceWidth = RouteSegment.getLabelWidth(distanceLabel, textOffset);
        int right = mapView.viewWidth - 10;
        int maxWidth = right - distanceWidth;
        int top = topOffset;
        int padding = Format.getTopInset();
        
        // Draw the sign texts or the road name first
        if (exitName != null) {
            // Small canvases (180 pixels high or less) allow one line of sign text, others two,
            // centred in the space to the right of the distance label.
            int maxLines = 
                Lightpilot.mainScreen.canvasHeight <= 180 ? 1 : 2;
            wrappedText.setText(exitName, maxWidth, maxLines);
            wrappedText.draw(
                g, 
                distanceWidth + 5 + maxWidth / 2, 
                top);
        } else if (roadName != null && roadName.length() > 0) {
            
            // Beside the distance label if it fits there
            if (WidgetListScreen.font.stringWidth(roadName) <= maxWidth && 
                distanceWidth != 0 && 
                padding <= 0) {
                drawTitleBar(g, roadName, distanceWidth);
                
            // Otherwise as a bar of its own above the maneuver line
            } else {
                top += drawTitleBar(g, roadName, 0);
            }
        }
    
        // Draw arrows and distance labels
        int inset = top == 0 ? padding : 0;
        if (segment == null) {
            // Without a segment, a plain arrow is drawn from exitNumber; callers pass the route
            // bearing here.
            RouteSegment.drawPlain(g, 0, top, inset, exitNumber, distanceLabel);
        } else {
            int[] pos = segment.draw(g, 0, top, inset, false, distanceLabel, textOffset);
            textOffset = pos[0];
            top += pos[1];
            if (changedSegment != null) {
                // The detour row overlaps the maneuver row by 2 pixels so that the two rows join.
                top -= 2;
                top += changedSegment.draw(g, 0, top, 0, true, null, 0)[1];
            }
        }
        return top;
    }
    
    
    private String getStatusText() {
        // Priority is paused, then lost signal, then status 4, then status 3. Null means no status
        // box is drawn.
        String status = null;
        GpsManager gpsManager = Lightpilot.gpsManager;
        if (navigator.paused) {
            status = "Navigation pausad";
        } else if (gpsManager.isSignalLost()) {
            status = "Ingen GPS Signal";
        } else if (gpsManager.current.status == 4) {
            status = "Simulerar position";
        } else if (gpsManager.current.status == 3) {
            status = "Demo";
        }
        return status;
    }
    
    
    /**
     * Draws the map, the panel and the turn instructions.
     */
    public void paint(Graphics g) {
        int screenWidth = getContentWidth();
        // Cleared first so that the wide layout and the early returns never leave layouts from an
        // older frame.
        lastLayout = null;
        lastSubtitle = null;
        if (wideLayout) {
            paintWideLayout(g);
            return;
        }
        
        // Draw background
        g.setColor(Palette.colors[122]);
        // The panel background is painted first, and the map is then drawn over its own area.
        g.fillRect(0, panelTop, screenWidth, canvasHeight - panelTop + 1);
        
        // Divider between map and panel
        if (dividerWidth > 0) {
            // The two gradients mirror each other and meet in the middle. Example: a width of 7
            // gives 3 rows fading one way and 4 the other, with the panel arrow centred on the
            // strip.
            int half = dividerWidth / 2;
            Format.fillGradient(g, 
                0, 
                panelTop, 
                screenWidth, 
                half, 124, 123);
            Format.fillGradient(g, 
                0, 
                panelTop + half, 
                screenWidth, 
                dividerWidth - half, 123, 124);
            g.setColor(Palette.colors[125]);
            drawMenuIcon(
                g, 
                screenWidth / 2, 
                panelTop + dividerWidth / 2);
        }
        
        // Clear the map area if there is no route
        RoutePlan route = navigator.getRoute();
        // Without a route, only the map area is cleared, and the panel background painted above
        // stays.
        if (route == null) {
            g.setColor(Palette.colors[2]);
            g.fillRect(
                0, topOffset, screenWidth, panelTop - topOffset);
            return;
        }
        
        // Other vars
        int remainingDistance = navigator.getDistanceToTurn();
        int state = navigator.getState();
        RouteSegment segment = navigator.getCurrentSegment();
        GpsState gpsState = null;
        GpsManager gpsManager = Lightpilot.gpsManager;
        int alertRegion = canvasHeight - bottomBarHeight;
        boolean showStatus = true;

        // Compute distance text
        String distanceLabel = Format.formatDistance(remainingDistance);
         
        // Draw the map
        if (Settings.mapMode == 0) {
            if (Lightpilot.currentScreen != null && Lightpilot.currentScreen.isOverlay) {
                mapView.drawSimple(g);
            } else {
                // The return value of draw decides whether the status box may be shown at the end
                // of paint.
                showStatus = mapView.draw(g, gpsState);
            }
            
            // Draw a line between map and panel
            if (Settings.guidanceView == 1 && dividerWidth == 0) {
                g.setColor(Palette.colors[127]);
                g.drawLine(0, panelTop - 1, screenWidth, panelTop - 1);
            }
             
            // Draw current street name
            int textHeight = WidgetListScreen.scrollMetrics.height + 1;
            int textTop = panelTop - textHeight - 4;
            if (state == 3 && Settings.showStreetName) {
                String streetName = navigator.getStreetName();
                lastSubtitle = WidgetListScreen.scrollMetrics.drawWrapped(
                    g, streetName, screenWidth / 2, panelTop - 1, true, screenWidth - 20);
            }
            
            // Draw road / poi names
            GuidanceText textDesc = route.getGuidanceText();
            if (textDesc != null) {
                // The guidance text sits 6 pixels above textTop, and its returned offset is stored
                // for the next paint so that it scrolls smoothly.
                lastLayout = textDesc.draw(
                    g,
                    0,
                    textTop - 5 - 1,
                    scrollOffset
                );
                scrollOffset = lastLayout.offset;
            } else {
                scrollOffset = 0;
            }
             
            // Draw the current speed
            if (Settings.showSpeed) {
                // Drawn at the map's right edge, on the same baseline as the guidance text.
                Format.drawSpeed(g, gpsManager.current.speed, mapView.viewWidth, textTop - 5 - 1);
            }
        }
        
        // Draw instruction line
        switch (state) {
            // States 0 and 1 blank the map area drawn above and return before the panel and status
            // are drawn.
            case 0:
            case 1:
                g.setColor(Palette.colors[2]);
                g.fillRect(0, topOffset, screenWidth, panelTop - topOffset);
                return;
            case 2:
            case 4: {
                GpsState currentGps = gpsManager.current;
                // Close to the turn (remaining distance under 10), the arrival information and
                // street name replace the arrow row; farther away, a generic "Följ visaren" row
                // points along the route bearing.
                if (remainingDistance < 10) {
                    String text = Format.formatArrivalInfo(navigator.getArrivalInfo());
                    String streetName = navigator.getStreetName();
                    if (streetName != null) {
                        text += ": " + streetName;
                    }
                    drawTitleBar(g, text, 0);
                } else {
                    drawRouteRow(
                        g,
                        "F\u00f6lj visaren",
                        null,
                        navigator.getRouteBearing(),
                        null,
                        distanceLabel,
                        null
                    );
                }
                break; }
            case 3: {
                
                // Show the changed segment only once the near-turn warning was given
                RouteSegment changedSegment = null;
                // The detour row is shown only after the near-turn announcement, matching what has
                // been spoken.
                if (detourRoute != null && nearTurnWarned) {
                    changedSegment = detourRoute;
                }
                
                // Draw active maneuver/detour information
                drawRouteRow(
                    g,
                    segment.roadName,
                    navigator.getSignTexts(),
                    0,
                    segment,
                    distanceLabel,
                    changedSegment
                );
                             
                GpsState currentGps = 
                    navigator.paused ? 
                    gpsManager.current : 
                    navigator.getMatchedPosition();
                break; }
            default:
                break;
        }
         
        // Draw panel headers and labels
        if (Settings.guidanceView != 0) {
            Image headerFile = Format.loadImage(
                Palette.nightMode ? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
            int height = headerFile.getHeight();
            int headerWidth = headerFile.getWidth();
            int width = headerWidth / 4;
            int x0 = screenWidth / 6;
            int x1 = screenWidth / 2;
            int x2 = 5 * screenWidth / 6;
            int labelY = alertRegion - Format.fontHeight(1);
            
            // Draw icons
            Format.drawImageFrame(
                g, headerFile, 3, width, 0, x0 - width / 2, labelY - height - 5 - 1, 0);
            Format.drawImageFrame(
                g, headerFile, 0, width, 0, x1 - width / 2, labelY - height - 5 - 1, 0);
            Format.drawImageFrame(
                g, headerFile, 1, width, 0, x2 - width / 2, labelY - height - 5 - 1, 0);
                
            // Draw labels
            int timeToGo = navigator.getRemainingTime();
            String distance = Format.formatDistance(navigator.getRemainingDistance());
            String duration = Format.formatDuration(timeToGo);
            String arrivalTime = Format.formatArrivalTime(timeToGo, true, 1);
            Format.drawLabel(g, distance, x0, labelY, 1, true);
            Format.drawLabel(g, arrivalTime, x1, labelY, 1, true);
            Format.drawLabel(g, duration, x2, labelY, 1, true);
        }
    
        // Draw status message
        if (showStatus) {
            String status = getStatusText();
            if (status != null) {
                // The box is centred on the visible map, whatever the panel state.
                int my = topOffset + mapView.viewHeight / 2;
                WidgetListScreen.scrollMetrics.drawBoxed(
                    g, status, true, screenWidth / 2, 
                    my, 146, 145);
            }
        }
    }


    /**
     * Draws the side-by-side layout for wide screens.
     */
    private void paintWideLayout(Graphics g) {
        RoutePlan route = navigator.getRoute();
        GpsManager gpsManager = Lightpilot.gpsManager;
        // Unlike paint, a missing route draws nothing at all here, not even a cleared map.
        if (route == null) {
            return;
        }
        
        // Other vars
        int remainingDistance = navigator.getDistanceToTurn();
        int state = navigator.getState();
        RouteSegment segment = navigator.getCurrentSegment();
        GpsState gpsState = null;
        int borderWidth = 1;
        
        String distanceLabel = Format.formatDistance(remainingDistance);
        // The map is drawn first, and all other elements are drawn over it.
        boolean showStatus = mapView.draw(g, gpsState);
        int alertRegion = canvasHeight - bottomBarHeight;

        // Draw current street name
        if (state == 3 && Settings.showStreetName) {
            String subtitle = navigator.getStreetName();
            if (subtitle.length() > 0) {
                TextLayout layout = WidgetListScreen.scrollMetrics.drawWrapped(
                    g, subtitle, panelLeft / 2, alertRegion,
                    true, panelLeft - 10);
                alertRegion -= (layout != null ? layout.height : 0);
            }
        }
        
        // Draw road / poi names
        GuidanceText textDesc = route.getGuidanceText();
        if (textDesc != null) {
            lastLayout = textDesc.draw(
                g,
                0,
                alertRegion - 5 - 1,
                scrollOffset
            );
            scrollOffset = lastLayout.offset;
        } else {
            scrollOffset = 0;
        }
        
        switch (state) {
            case 0:
            case 1:
                // States 0 and 1 return before the status box, the divider and the side column are
                // drawn.
                return;
            case 2:
            case 4: {
                GpsState currentGps = gpsManager.current;
                if (remainingDistance < 10) {
                    String text = Format.formatArrivalInfo(navigator.getArrivalInfo());
                    String streetName = navigator.getStreetName();
                    if (streetName != null) {
                        text += ": " + streetName;
                    }
                    drawTitleBar(g, text, 0);
                } else {
                    drawRouteRow(
                        g,
                        "F\u00f6lj visaren",
                        null,
                        navigator.getRouteBearing(),
                        null,
                        distanceLabel,
                        null
                    );
                }
                break; }
            case 3: {
                
                // Show the changed segment only once the near-turn warning was given
                RouteSegment changedSegment = null;
                if (detourRoute != null && nearTurnWarned) {
                    changedSegment = detourRoute;
                }
                
                // Draw active maneuver/detour information
                drawRouteRow(
                    g,
                    segment.roadName,
                    navigator.getSignTexts(),
                    0,
                    segment,
                    distanceLabel,
                    changedSegment
                );
                             
                GpsState currentGps = 
                    navigator.paused ? 
                    gpsManager.current : 
                    navigator.getMatchedPosition();
                break; }
            default:
                break;
        }
        
        // Draw status message
        if (showStatus) {
            String status = getStatusText();
            if (status != null) {
                int my = topOffset + mapView.viewHeight / 2;
                WidgetListScreen.scrollMetrics.drawBoxed(
                    g, 
                    status, 
                    true, 
                    panelLeft / 2, 
                    my, 
                    146, 
                    145
                );
            }
        }
        
        // Draw dividers
        if (dividerWidth > 0) {
            // A vertical gradient strip at panelLeft, carrying the horizontal panel arrow halfway
            // down.
            Format.fillGradientColors(
                g, panelLeft, 0, dividerWidth, canvasHeight, 
                Palette.colors[124], Palette.colors[123]);
            g.setColor(Palette.colors[125]);
            drawCloseIcon(g, panelLeft + dividerWidth / 2, canvasHeight / 2);
        }
        
        // Column width and centre. Example: canvas 480, panelLeft 372, sidebar 40 and no divider
        // give 68 pixels centred at 406. With the panel hidden, panelLeft is 440 and the column is
        // 0 wide.
        int containerWidth = canvasWidth - panelLeft - sideBarWidth - dividerWidth;
        int x2 = panelLeft + dividerWidth + containerWidth / 2;

        // Draw text region
        g.setColor(Palette.colors[122]);
        g.fillRect(panelLeft + dividerWidth, 0, 
            containerWidth, canvasHeight);
        if (Settings.guidanceView != 0) {
            Image headerFile = Format.loadImage(
                Palette.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
            int height = headerFile.getHeight();
            int width = headerFile.getWidth() / 4;
            int labelHeight = Format.fontHeight(1);
            int mluValue = canvasHeight - bottomBarHeight;
            int mx = x2 - width / 2;
            
            // Labels and icons are stacked from the bottom up
            int speed = navigator.getMatchedPosition().speed;
            String speedText = Format.formatSpeed(speed, false, false);
            mluValue -= labelHeight + 5;
            Format.drawLabel(g, speedText, x2, mluValue, 1, true);
            Format.drawImageFrame(g, headerFile, 2, width, 0, 
                mx, mluValue -= height + 5, 0);
                
            String distance = Format.formatDistance(navigator.getRemainingDistance());
            // If the formatted distance contains a space, only the part before it is kept, so "12
            // km" would show as "12" in the narrow column.
            int space = distance.indexOf(' ');
            if (space != -1) {
                distance = distance.substring(0, space);  
            }
            mluValue -= labelHeight + 10;
            Format.drawLabel(g, distance, x2, mluValue, 1, true);    
            Format.drawImageFrame(g, headerFile, 3, width, 0, 
                mx, mluValue -= height + 5, 0);
                
            int timeToGo = navigator.getRemainingTime();
            String duration = Format.formatDuration(timeToGo);
            mluValue -= labelHeight + 10;
            Format.drawLabel(g, duration, x2, mluValue, 1, true);    
            Format.drawImageFrame(g, headerFile, 1, width, 0, 
                mx, mluValue -= height + 5, 0);
                
            String arrivalTime = 
                Format.formatArrivalTime(timeToGo, true, 1);
            mluValue -= labelHeight + 10;
            Format.drawLabel(g, arrivalTime, x2, mluValue, 1, true);    
            Format.drawImageFrame(g, headerFile, 0, width, 0, 
                mx, mluValue -= height + 5, 0);
        }
    }
    
    
    /**
     * Draws the layout toggle arrow next to the menu button.
     */
    public void paintMenuIcon(Graphics g) {
        g.setColor(Palette.colors[226]);
        int x, y;
        // The arrow sits left of the centred menu image in a bottom bar, or below it in a side
        // bar; without either bar nothing is drawn.
        if (bottomBarHeight > 0) {
            int width = Format.loadImage("/menuIcon_menu.png").getWidth();
            x = (canvasWidth - width) / 2 - 10;
            y = canvasHeight - bottomBarHeight / 2;
        } else if (sideBarWidth > 0) {
            int height = Format.loadImage("/menuIcon_menu.png").getHeight();
            x = canvasWidth - sideBarWidth / 2;
            y = (canvasHeight + height) / 2 + 10;
        } else {
            return;
        }
        // The wide layout uses the horizontal arrow because its panel opens sideways.
        if (wideLayout) {
            drawCloseIcon(g, x, y);
        } else {
            drawMenuIcon(g, x, y);
        }
    }
    
    
    /**
     * Draws a small horizontal arrow pointing toward the panel's next state.
     */
    private void drawCloseIcon(Graphics g, int x, int y) {
        // Columns of 1, 3 and 5 pixels form a triangle: its tip points left while the panel is
        // hidden and right while it is shown.
        if (Settings.guidanceView == 0) {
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
     * Draws a small vertical arrow pointing toward the panel's next state.
     */
    private void drawMenuIcon(Graphics g, int x, int y) {
        // Rows of 1, 3 and 5 pixels: the tip points up while the panel is hidden and down while it
        // is shown.
        if (Settings.guidanceView == 0) {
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
     * Resets the announcement state according to route progress.
     */
    public void updateRouteState(int curNode, int lastNode) {

        // Check if turn instructions should be played / skipped
        if (curNode > lastNode) {
            // After moving past lastNode, the near announcement is treated as given, and the
            // immediate one is too if the vehicle is already inside its window. This keeps the new
            // maneuver from being announced late.
            int remainingDistance = navigator.getDistanceToTurn();
            int speed = navigator.getSpeed();
            nearTurnWarned = true;
            turnWarningActive = checkApproachDistance(
                remainingDistance, speed, speed * 13 / 1000, 
                navigator.getCurrentSegment()) != -1;
        } else {
            // Otherwise the near and immediate flags are cleared. warned is preset true when the
            // segment before the current via point has a turnType under 71, which suppresses the
            // far announcement. This branch reads the route and expects it to be non-null.
            nearTurnWarned = turnWarningActive = false;
            int viaIdx = navigator.getViaIndex();
            RoutePlan route = navigator.getRoute();
            RouteSegment lastSegment = 
                route.getSegment(route.getSegmentIndex(viaIdx) - 1);
            warned = lastSegment.turnType < 71;
        }
        // A new maneuver starts with its text unscrolled.
        textOffset = 0;
        
        // See if detour is close
        detourRoute = null;
        RouteSegment changedSegment = navigator.getChangedSegment();
        if (changedSegment != null && 
            isRouteClose(changedSegment, navigator.getChangedDistance())) {
            detourRoute = changedSegment;
        }
    }
    
    
    /**
     * Returns true if the changed segment is close.
     */
    private boolean isRouteClose(RouteSegment segment, int changedDistance) {
        // Thresholds: 200 for a major road, 150 for road type 32, and 80 otherwise or when the
        // segment is null. Example: a distance of 170 is close on a major road but not on type 32.
        if (segment != null) {
            if (segment.isMajorRoad()) {
                return changedDistance < 200;
            } else if (segment.getRoadType() == 32) {
                return changedDistance < 150;
            }
        }
        return changedDistance < 80;
    }
    
    
    private int checkTurnDistance(int remainingDistance, int speed, 
            RouteSegment segment) {
        // onUpdate passes speedPerTenth as speed. The far window is [1000,1100) or [1500,1600) in
        // metric, or [1760,1860) yards in imperial (metres times 1094/1000), and the result is
        // returned in the unconverted unit. Example: remaining 1620, duration 2 and 13 give 1594,
        // which falls in a window and is returned.
        int turnDistance = remainingDistance - 
            announcer.getAnnounceDuration(segment, true, false) * speed;
        if (Settings.imperialUnits) {
            int yards = (turnDistance * 1094) / 1000;
            return yards < 1760 || yards >= 1860 ? 
                -1 : turnDistance;            
        } else {
            return (turnDistance < 1500 || turnDistance >= 1600) && 
                (turnDistance < 1000 || turnDistance >= 1100) ? 
                -1 : turnDistance;
        }
    }
    
    
    private int checkWarningDistance(int remainingDistance, int speed, 
            int speedPerTenth, RouteSegment segment) {
        
        // Compute distance until the near-turn warning should be sounded
        int turnDistance = 
            announcer.getAnnounceDuration(segment, true, false);
        if (detourRoute != null) {
            turnDistance = announcer.getAnnounceDuration(
                detourRoute, false, true);
        }
        // The near window opens when the adjusted distance is under 700 and ten times it is at
        // most 1000 + (speed/10)*45. Example: speed 500 gives 50 and a limit of 3250, so it fires
        // at 325 or less; at speed 2000 the limit of 1000 is capped by the 700 check.
        turnDistance = remainingDistance - speedPerTenth * turnDistance;
        int speedPerTenSecond = speed / 10;
        if (turnDistance < 700) {
            int distance = 
                1000 + speedPerTenSecond * 45;
            return turnDistance * 10 <= distance ? 
                turnDistance : -1;
        }        
        return -1;
    }
    
    
    private int checkApproachDistance(int remainingDistance, int speed, 
            int speedPerTenth, RouteSegment segment) {
        
        // Compute distance until the immediate turn instruction should be sounded
        int turnDistance = announcer.getAnnounceDuration(segment, false, false);
        // With a detour, the detour's announcement duration replaces the segment's, as in
        // checkWarningDistance.
        if (detourRoute != null) {
            turnDistance = announcer.getAnnounceDuration(detourRoute, false, true);
        }
        turnDistance = remainingDistance - speedPerTenth * turnDistance;
        int speedPerTenSecond = speed / 10;
        // The immediate window is under 100 and ten times the distance at most 100 + (speed/10)*4.
        // Example: speed 500 gives a limit of 300, so it fires at 30 or less; at speed 0 it fires
        // at 10 or less.
        if (turnDistance < 100) {
            int distance = 
                100 + speedPerTenSecond * 4;
            return turnDistance * 10 <= distance ? 
                turnDistance : -1;
        }
        return -1;
    }
    
    
    /**
     * Handle menu commands.
     */
    public void onCommand(short commandId) {
        RoutePlan route = navigator.getRoute();
        Vector waypoints = null;
        // Without a route, waypoints stays null.
        if (route != null) {
            waypoints = route.getWaypoints();
        }
        switch (commandId) {
            
            case 0:
                // In navigator state 5 the screen leaves straight to mode 0; otherwise abort goes
                // through the confirmation dialog (32).
                if (navigator.getState() == 5) {
                    Lightpilot.setMode(0);
                } else {
                    onCommand((short) 32);
                }
                break;
                
            case 13:
                if (route != null) {
                    Launcher.showDestination(route.getDestination(), true, 2);
                }
                break;
                
            case 16:
                Lightpilot.gpsManager.restart();
                break;
            
            // Pause navigation
            case 601:
                navigator.paused = true;
                refresh(false);
                break;
            
            // Restart navigation
            case 602:
                navigator.paused = false;
                refresh(false);
                break;
                
            // Search nearby places around me
            case 158:
                NearbySearch.search(
                    0, null, null, "S\u00F6k n\u00E4ra mig");
                break;
                
            // Show route description
            case 604:
                Lightpilot.openScreen(
                    37,
                    true);
                break;
                
            // Show route map
            case 603:
                RouteInfoScreen screen = (RouteInfoScreen)
                    Lightpilot.getScreen(3);
                screen.setRoute(route);
                break;
                
            // Recalculate with the current routing option
            case 600:
                // Recalculates the same waypoints; the cases below use option numbers that match
                // the entry order in buildRouteOptions, with 616 mapping to 7.
                navigator.recalculate(waypoints, route.routingOption, true);
                break;
                
            // Recalculate with a chosen routing option
            case 611:
                navigator.recalculate(waypoints, 1, true);
                break;
                
            case 610:
                navigator.recalculate(waypoints, 0, true);
                break;
                
            case 612:
                navigator.recalculate(waypoints, 2, true);
                break;

            case 613:
                navigator.recalculate(waypoints, 3, true);
                break;

            case 614:
                navigator.recalculate(waypoints, 4, true);
                break;

            case 615:
                navigator.recalculate(waypoints, 5, true);
                break;

            case 616:
                navigator.recalculate(waypoints, 7, true);
                break;
                
            // Itinerary
            case 149:
                TrafficFeed.show(true);
                break;

            // Traffic list
            case 91:
                if (route != null) {
                    TrafficList trafficList = route.traffic;
                    if (trafficList != null && trafficList.count() > 0) {
                        // A single traffic item opens directly, and several open list screen 18.
                        if (trafficList.count() == 1) {
                            Launcher.showTrafficItem(trafficList.getItem(0), true);
                        } else {
                            ListScreen list = (ListScreen)
                                Lightpilot.getScreen(18);
                            list.setTraffic(trafficList);
                            Lightpilot.openScreen(
                                18, true);
                        }
                    }
                }
                break;

            // Switch palette
            case 92:
                // After toggling, the screen repaints and the GPS manager's listeners are also
                // notified.
                Settings.toggleNightMode();
                refresh(false);
                Lightpilot.gpsManager.notifyListeners();
                break;
                
            // Zoom in / out of the map
            case 67:
                mapView.toggleZoom();
                refresh(false);
                break;
                
            // Invoke poi list
            case 90: {
                ListScreen poiList = (ListScreen)
                    Lightpilot.getScreen(9);
                if (route != null) {
                    AlertList list = route.pois;
                    if (list != null && list.size() > 0) {
                        // Sort mode 1 is set before the list is handed to the POI screen; an empty
                        // or missing list shows an alert instead.
                        list.setSortMode(1);
                        poiList.setPois(list);
                        Lightpilot.openScreen(9, true);
                    } else {
                        Lightpilot.showAlert("Lista POI", "Inga POI kunde hittas.", null);
                    }
                }
                break; }
                
            // Ask before aborting navigation
            case 32:
                // Answering "Ja" sends 113, which performs the abort.
                Lightpilot.pushScreen(new ConfirmDialog(
                    "Avbryt navigation",
                    "Vill du avbryta den p\u00E5g\u00E5ende navigationen?",
                    "Ja",
                    "Nej",
                    this,
                    (short) 113, (short) -1, (short) -1, null));
                break;
                
            // Abort navigation
            case 113:
                // With a route and recorded track points, a summary screen is shown. Otherwise an
                // external GPS may be disconnected if the settings ask for it, and the app returns
                // to mode 0. In both cases the navigator is deactivated afterwards.
                if (route != null && 
                    GpsManager.getTrackPointCount() > 0) {
                    DestinationReachedScreen.show(false, true);
                    Lightpilot.closeCurrentScreen();
                } else {
                    if (Settings.externalGps && Settings.disconnectOnExit) {
                        GpsManager.disconnect();
                    }
                    Lightpilot.setMode(0);
                    Lightpilot.closeCurrentScreen();
                }
                
                navigator.setActive(false);
                break;
                
            case 900:
                // Leaves to mode 0 directly, without confirmation or deactivating the navigator.
                Lightpilot.setMode(0);
                break;
                
            default:
                // Unhandled ids, such as the 66 from the right softkey, go to the base screen.
                super.onCommand(commandId);
                break;
        }
    }
}
