/*
 * Runs the turn-by-turn guidance screen: it reacts to keys and navigation events, decides when to
 * speak announcements, and draws the map, info or route-overview area above a bottom status bar.
 * updateState runs on each update: it reads the navigator and GPS, picks one of three distance
 * tiers (far, warn, close) and feeds a fix to the map panel. onRouteChanged resets the tier flags
 * and finds a nearby upcoming point at each step change, and updateState and paint then read that
 * state. Keys and dialogs turn into short command codes that onCommand dispatches. layout must run
 * before paint, because paint draws everything relative to bottomBarY and centerX.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.gui.m3d.Map3DView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.FileList;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.GuidanceAlerts;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiList;

public class GuidanceScreen extends BaseScreen {
    
    /**
     * Display modes. LEFT and RIGHT/FIRE step through them with mode - 1 and mode + 1, so the
     * values must stay consecutive, from 0 to 2.
     */
    private static int MODE_MAP = 0;
    private static int MODE_INFO = 1;
    private static int MODE_OVERVIEW = 2;
    
    private Navigator navigator = null;
    private GuidanceAlerts guidanceAlerts = null;
    
    /**
     * Reused for every paint; setText is called again each time a turn description is drawn.
     */
    private WrappedText turnTextPanel = new WrappedText();
    private MapPanel mapPanel = null;
    
    private int mode = MODE_MAP;
    private boolean showArrows = true;
    
    private TextFont textFont = null;
    
    /**
     * Announcement tiers for the current step. The close tier sets all three flags, the warn tier
     * sets farWarned and alertAnnounced, and the far tier sets only farWarned. A later tier
     * therefore blocks every earlier one until onRouteChanged resets them.
     */
    private boolean farWarned = false;
    private boolean alertAnnounced = false;
    private boolean routeWarned = false;
    
    /**
     * Set by onRouteChanged when the upcoming point is within isWithinPoiRange. While it is
     * non-null, announcements name both points and the warn and close tiers use its announcement
     * length.
     */
    private RouteStep nearbyPoint = null;
    private int nearbyDistance = 0;
    
    /**
     * Starts at 2, so a first fix whose status is also 2 causes no warning, because nothing has
     * changed.
     */
    private int lastGpsStatus = 2;
    
    /**
     * Null while no badge is shown; updateState plays a sound only when this changes from null to
     * a value.
     */
    private String badgeText = null;
    
    private int panelHeight = 0;
    /**
     * Static, so every instance shares it. It is the y of the line between the content area and
     * the bottom bar, and it is set only by layout.
     */
    public static int bottomBarY = 0;
    /**
     * Centre x of the right-hand text column in the bottom bar.
     */
    private int centerX = 0;
    
    private int nearbyIconWidth = 0;
    private int nearbyIconHeight = 0;
    
    public GuidanceScreen(ScreenManager manager) {
        super(manager, 3, 5);
        showHeader = false;
        
        // 26 matches the top inset used for the content area throughout paint.
        panelHeight = 26 + UiFonts.infoFont.height + 8;
        
        active = false;
        
        navigator = Lightpilot.navigator;    
        guidanceAlerts = Lightpilot.guidanceAlerts;
        
        mapPanel = new Map3DView();
        
        nearbyIconWidth = RouteStep.getSmallIconWidth();
        nearbyIconHeight = RouteStep.getSmallIconHeight();
        
        textFont = UiFonts.bodyFont;
    }

    /**
     * Example: a screenHeight of 320 and a large icon height of 40 give bottomBarY 274, so the map
     * fills y 26 to 274, 248 pixels tall.
     */
    public void layout() {
        bottomBarY = screenHeight - RouteStep.getLargeIconHeight() - 6;
        mapPanel.setBounds(0, 26, screenWidth, bottomBarY - 26);
        
        // The column is centred half a sample time-string width in from the right edge; for
        // example, width 240 and a string width of 60 give centerX 210.
        centerX = screenWidth - textFont.stringWidth("12:23 PM") / 2;
    }

    public void onShow() {
    }

    /**
     * Returns true only when UP/DOWN scroll the overview. Every other key returns false, even when
     * it has acted.
     */
    public boolean handleKeyPress(int keyCode, boolean repeat) {
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.DOWN:
                if (mode == MODE_OVERVIEW) {
                    if (keyCode == Canvas.UP) {
                        navigator.getRoute().scrollUp();                            
                    } else {
                        navigator.getRoute().scrollDown();                            
                    }
                    invalidate(false);
                    return true;
                }
                
                // Let the map panel handle the key when the map is showing
                if (mode == MODE_MAP && mapPanel.zoom(keyCode == Canvas.UP)) {                
                    // Repaints only when zoom reports that it changed something.
                    invalidate(false);
                }
                break;                
            case Canvas.LEFT:
                // Any LEFT, RIGHT or FIRE press hides the arrow hint for good; nothing here sets
                // showArrows back to true.
                showArrows = false;                
                // Steps backward and wraps from map (0) to overview (2); for example, info (1)
                // goes to map (0).
                mode = (mode == MODE_MAP) ? MODE_OVERVIEW : mode - 1;
                invalidate(false);                
                break;                
            case Canvas.RIGHT:
            case Canvas.FIRE:
                showArrows = false;
                // Steps forward and wraps from overview (2) back to map (0).
                mode = (mode == MODE_OVERVIEW) ? MODE_MAP : mode + 1;
                invalidate(false);                
                break;                
            case Canvas.KEY_NUM0:
                // Number keys are mapped to the same command codes that dialogs use; for example,
                // KEY_NUM1 sends 67, which switches the map view.
                onCommand((short) 0);
                return false;
            case Canvas.KEY_NUM1:
                onCommand((short) 67);
                return false;                
            case Canvas.KEY_NUM2:
                onCommand((short) 600);
                return false;                
            case Canvas.KEY_NUM5:
                // Toggles suspension through 601 and 602, but only when the current fix status is
                // not 3.
                if (Lightpilot.gps.currentFix.status != 3) {
                    if (navigator.suspended) {
                        onCommand((short) 602);
                    } else {
                        onCommand((short) 601);
                    }
                }
                return false;                
            case Canvas.KEY_NUM8:
                onCommand((short) 603);
                return false;                
            case Canvas.KEY_NUM9:
                onCommand((short) 92);
                return false;
            // Raw key codes outside the Canvas constants: the first opens the route menu, and the
            // next two act like KEY_NUM0.
            case 268435203:
                Lightpilot.showDialog(new RouteMenu(this));
                break;
            case 268435204:
            case 268435205:
                onCommand((short) 0);
                break;
            default:
                break;
        }
        
        return false;
    }
    
    /**
     * Event 3 is handled as a forward step change from 0 to 1, so every tier flag is re-evaluated.
     * It also closes an open ConfirmDialog, such as the one event 4 shows.
     */
    public void onNavigationEvent(int event) {
        switch (event) {
            case 3:
                onRouteChanged(0, 1);
                if (Lightpilot.currentDialog instanceof ConfirmDialog) {
                    Lightpilot.closeDialog();
                }
                break;
            case 4:
                if (!navigator.suspended) {                
                    if (!Settings.autoRecalculate) {                    
                        // Only when auto-recalculation is off; choosing "Ja" sends command 600
                        // back to onCommand, which recalculates the route.
                        Lightpilot.showDialog(new ConfirmDialog("Verkeerde richting", "U rijdt in de verkeerde richting\nWilt u de route opnieuw berekenen?", "Ja", "Nee", this, (short) 600, (short) -1, (short) -1, null));
                    }
                    // The sound plays whether or not the dialog was shown.
                    guidanceAlerts.playSound((byte) 39, (byte) 0);
                }
                break;
            case 5:
                if (!navigator.suspended) {
                    guidanceAlerts.playSound((byte) 36, (byte) 0);
                }
                // Suspends whether or not the sound played. The second argument is true only when
                // the app mode is 5.
                NavigationControl.suspendRoute(true, Lightpilot.getMode() == 5);
                break;
            default:
                break;
        }
    }

    public void suspend() {
        mapPanel.pause();
    }
    
    /**
     * Called on each update. It handles GPS status changes, voice announcements, the POI badge and
     * the map update, in that order.
     */
    public void updateState() {
        final GpsFix fix = Lightpilot.gps.currentFix;
        // Begins as the real fix and is replaced by the navigator's route fix at status 3 when not
        // suspended, the same rule paint uses.
        GpsFix fakeFix = fix;
        
        final int navigationStatus = navigator.getStatus();
        final boolean suspended = navigator.suspended;
        
        // Check GPS status
        if (lastGpsStatus != fix.status) {
            // GPS signal quality changed
            if (fix.status == 2) {
                // Warns only when the status has just changed to 2, the previous status was not 3,
                // and navigation status is 2, 3 or 4. The message closes after 10000 ms, which is
                // 10 s.
                if (lastGpsStatus != 3 
                        && (navigationStatus == 4 
                            || navigationStatus == 2 
                            || navigationStatus == 3)
                        ) {
                    guidanceAlerts.playSound((byte) 39, (byte) 0);  
                    Lightpilot.showMessage("Informatie", "Waarschuwing: Geen GPS verbonden.", null).setTimeout(10000L);                
                }
            }
            // Recorded on every change, so each change can warn at most once.
            lastGpsStatus = fix.status;
        }
        
        // The condition reduces to status 3, because a status of 3 already rules out 4.
        if (navigationStatus != 4 && navigationStatus == 3) {        
            int distance = navigator.getDistanceToNextPoint();
            final RouteStep nextPoint = navigator.getNextPoint();
            final int speed = navigator.getSpeed();
            // Lead factor: for example, a speed of 500 gives 500 * 13 / 1000 = 6. Each selector
            // multiplies it by an announcement length and subtracts the result, so longer
            // announcements trigger earlier. Speeds below 77 give 0 and no lead.
            final int distanceSpeed = speed * 13 / 1000;
            
            // All three tiers are computed on every update, but only the first match in the order
            // close, warn, far is acted on.
            int closeDistance = selectCloseDistance(distance, speed, distanceSpeed, nextPoint);
            int warnDistance = selectWarnDistance(distance, speed, distanceSpeed, nextPoint);
            int alertDistance = selectAlertDistance(distance, distanceSpeed, nextPoint); 
            
            if (closeDistance != -1) {
                // Close, let driver know what to do
                if (!routeWarned) {
                    // Speaks only for a next point whose turn type is not 44, that has voice and
                    // while not suspended. A lone point is skipped if the warn tier already spoke,
                    // unless the point always announces.
                    if (nextPoint != null && nextPoint.getTurnType() != 44 && nextPoint.hasVoice() && !suspended) {
                        if (nearbyPoint != null && nearbyPoint.getTurnType() != 44) {
                            guidanceAlerts.announce(nextPoint, nearbyPoint);
                        } else if (nextPoint.shouldAlwaysAnnounce() || !alertAnnounced) {
                            guidanceAlerts.announce(nextPoint);
                        }
                    }                                    
                    // All flags are set even when nothing was spoken, so the warn and far tiers
                    // cannot fire later in this step.
                    farWarned = routeWarned = alertAnnounced = true;
                }
            } else if (warnDistance != -1 && !alertAnnounced) {
                // Turn is approaching, warn driver
                if (nextPoint.hasVoice() && !suspended) {
                    if (nearbyPoint != null && nearbyPoint.getTurnType() != 44) {
                        guidanceAlerts.announce(nextPoint, warnDistance, nearbyPoint);
                    } else {
                        guidanceAlerts.announce(nextPoint, warnDistance);
                    }
                }                                    
                // farWarned is set too, so the far tier cannot speak after the warn tier.
                farWarned = alertAnnounced = true;
                
            } else if (alertDistance != -1 && !farWarned) {
                // Turn is far away
                farWarned = true;
                if (nextPoint.hasVoice() && !suspended) {
                    guidanceAlerts.announce(nextPoint, alertDistance);                            
                }
            } 
        }
        
        // Update badge
        String newBadgeText = null;
        // Badge text is cleared whenever the status is not 3 or badges are off, so the sound plays
        // again when a badge reappears.
        if (navigationStatus == 3 && Settings.showPoiBadges) {
            newBadgeText = navigator.getBadgeText();
            if (badgeText == null) {
                // First time the badge is shown
                if (newBadgeText != null) {
                    guidanceAlerts.playSound((byte) 40, (byte) 1);
                }
            }
        }
        badgeText = newBadgeText;
        
        // Make sure it is a good idea to animate the map
        boolean animate = navigator.canAnimate();
        // Animation needs app mode 5 as well as the navigator's permission. On devices that are
        // not high performance, it runs only while the map is visible.
        animate = animate && Lightpilot.getMode() == 5;
        if (ScreenManager.isHighPerformance() == false) {
            animate = animate && mode == MODE_MAP;
        }
        if (navigationStatus == 3 && !suspended) {
            fakeFix = navigator.getRouteFix();
        }
        // Called on every update, with animate false in any case that fails the checks above.
        mapPanel.update(fakeFix, animate);
    }

    /**
     * Draws a circle whose diameter is the text width plus 12; for example, text 20 px wide gives
     * a 32 px circle. The inner fill is inset by 2 px, which leaves a 2 px ring, and the text is
     * centred inside.
     */
    private void drawBadge(Graphics g, int x, int y) {
        int width = UiFonts.bodyFont.stringWidth(badgeText) + 6 * 2;
        int height = width;
        
        g.setColor(0xFF0033);
        g.fillArc(x, y, width, height, 0, 360);
        
        g.setColor(0xFFCC33);
        g.fillArc(x + 2, y + 2, width - 4, height - 4, 0, 360);
        
        g.setColor(0x000000);
        UiFonts.bodyFont.drawCentered(g, badgeText, x + width / 2, y + height / 2 - UiFonts.bodyFont.height / 2 + 2);
    }
    
    /**
     * The bottom bar background is drawn first on every paint. The statuses without a route then
     * blank the content area and return early.
     */
    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        g.drawLine(0, bottomBarY, screenWidth, bottomBarY);
        g.setColor(Colors.palette[2]);
        g.fillRect(0, bottomBarY + 1, screenWidth, screenHeight - bottomBarY);

        final Route route = navigator.getRoute();
        // With no route, only the empty bar and a blank content area are drawn.
        if (route == null) {
            g.setColor(Colors.palette[2]);
            g.fillRect(0, 26, screenWidth, bottomBarY - 26);
            return;
        }
        int distance = navigator.getDistanceToNextPoint();
        final int navigationStatus = navigator.getStatus();
        
        RouteStep nextPoint = navigator.getNextPoint();
        
        GpsFix fix = null;
        final Gps gps = Lightpilot.gps;
        String gpsStatusMessage = null;
        // Only one message is shown, in this priority: suspended, then no signal, then simulated
        // position.
        if (navigator.suspended) {
            gpsStatusMessage = "Navigatie onderbroken";
        } else if (gps.hasNoSignal()) {
            gpsStatusMessage = "Geen GPS-signaal";
        } else if (gps.currentFix.isSimulated()) {
            gpsStatusMessage = "Gesimuleerde positie";
        }
        
        // Distances under 10 are shown as the fixed word instead of a number.
        String nextDistance = "Nu";
        if (distance >= 10) {
            nextDistance = NavUtils.formatDistanceShort(distance);
        } 
       
        String turnName = "";
        
        String[] turnDescription = null;
        int progress = 0;
        
        switch (navigationStatus) {
            // Statuses 0 and 1 return before the map, text or progress bar are drawn.
            case 0:
            case 1: 
                g.setColor(Colors.palette[2]);
                g.fillRect(0, 26, screenWidth, bottomBarY - 26);
                return;                
                
            case 2:
            case 4: {
                progress = navigator.getProgress();
                fix = Lightpilot.gps.currentFix;
                // Below 10, the left text shows the heading and the current road instead of a
                // distance and an arrow.
                if (distance < 10) {
                    nextDistance = NavUtils.formatHeading(navigator.getHeading());
                    turnName = navigator.getRoadName();
                    break;
                }
                turnName = "Volg de pijl";
                int bearing = navigator.getBearing();
                NavUtils.drawArrow(g, 23, bottomBarY + 21, 17, bearing);
                break;
            }
                
            case 3:    
                progress = navigator.getProgress();      
                
                // nextPoint is dereferenced without a check, so status 3 requires getNextPoint to
                // return a point.
                turnName = nextPoint.name;
                // Set up text to display
                fix = (navigator.suspended) ? Lightpilot.gps.currentFix : navigator.getRouteFix();

                g.setColor(Colors.palette[122]);
                // The large turn icon is drawn at the left, vertically centred in the bottom bar.
                nextPoint.draw(g, 1, (bottomBarY + screenHeight) / 2 + 2, false);
                g.setColor(Colors.palette[122]);
                
                // The right column shows the nearby point only after the warn tier has spoken,
                // with its distance when that is over 10. Otherwise it shows the arrival clock
                // time and the remaining distance.
                if (nearbyPoint != null && alertAnnounced) {
                    if (nearbyDistance > 10) {
                        textFont.drawCentered(g, NavUtils.formatDistanceShort(nearbyDistance), centerX, bottomBarY + nearbyIconHeight + 6);
                    }
                    nearbyPoint.draw(g, centerX - nearbyIconWidth / 2, bottomBarY + nearbyIconHeight / 2 + 6, true);
                } else {
                    
                    g.setColor(Colors.palette[122]);
                    
                    String timeLeft = NavUtils.getTimeAfterSeconds(navigator.getRemainingTime());
                    String distanceLeft = NavUtils.formatDistanceShort(navigator.getRemainingDistance());

                    int startY = bottomBarY + 5;
                    textFont.drawCentered(g, timeLeft, centerX, startY);
                    // The remaining distance line is left out whenever a GPS status message is
                    // shown.
                    if (gpsStatusMessage == null) {
                        startY += textFont.height - 1;
                        textFont.drawCentered(g, distanceLeft, centerX, startY);
                    }
                }
                
                break;
            default:
                break;
        }
        
        if (navigationStatus == 3) {
            turnDescription = navigator.getTurnDescription();
        }
                
        if (mode == MODE_MAP) {

            // fix is the route fix, or the live fix when suspended at status 3, and the live fix
            // at statuses 2 and 4.
            mapPanel.paint(g, fix);
            
            final int textHeightPlusInset = UiFonts.labelFont.height + 1;
            // For example, a label font height of 12 gives textHeightPlusInset 13 and footerY =
            // bottomBarY - 17, which places the next address above the road-name label.
            final int footerY = bottomBarY - textHeightPlusInset - 1 - 3;
            
            if (navigationStatus == 3 && Settings.showRoadName) {
                String currentRoad = UiFonts.labelFont.fitText(navigator.getRoadName(), screenWidth - 12);
                UiFonts.labelFont.drawMultiline(g, currentRoad, screenWidth / 2, bottomBarY - UiFonts.labelFont.height - 5, false);
            }

            Address nextAddress = route.getNextAddress();
            if (nextAddress != null) {
                nextAddress.paint(g, 3, footerY - 3 - 1);
            }
            
        } else if (mode == MODE_INFO) {
            g.setColor(Colors.palette[2]);
            g.fillRect(0, 26, screenWidth, bottomBarY - 26);
            
            drawInfoPanel(g, screenWidth);
            
        } else if (mode == MODE_OVERVIEW) {
            g.setColor(Colors.palette[2]);
            g.fillRect(0, 26, screenWidth, bottomBarY - 26);
            // The clip keeps the overview inside the content area, and it is reset to the full
            // screen afterwards for the drawing that follows.
            g.setClip(0, 26, screenWidth, bottomBarY - 26);
            route.paintOverview(g, screenX, 26, screenWidth, bottomBarY - 26);
            g.setClip(0, 0, screenWidth, screenHeight);            
        }
        
        // Progress bar
        int progressWidth = progress * (screenWidth - 2) / 1000;
        g.setColor(Colors.palette[67]);
        g.fillRect(progressWidth + 1, bottomBarY + 2, screenWidth - progressWidth - 2, 2);
        g.setColor(Colors.palette[66]);
        g.fillRect(1, bottomBarY + 2, progressWidth - 1, 2);
        
        g.setColor(Colors.palette[122]);
        UiFonts.infoFont.drawLeft(g, nextDistance, RouteStep.getLargeIconWidth() + 5, bottomBarY + 5);       
            
        g.setColor(Colors.palette[3]);
                
        int startY = 28;
        // True for every status except 3, and at status 3 when getTurnDescription returns null. In
        // that case the turn name is drawn at the top instead.
        boolean hasText = turnDescription == null ? true : false;
       
        if (hasText && mode != MODE_OVERVIEW) {
            int widthToUse = screenWidth - 4; 
            String textToDraw = UiFonts.bodyFont.fitText(turnName, widthToUse);
            
            // startY moves down by the height drawn, so the turn description and the badge stack
            // below the name.
            startY += UiFonts.bodyFont.drawMultiline(g, textToDraw, screenWidth / 2, 27, true);
            startY += 2;
        }
        
        if (gpsStatusMessage != null && mode != MODE_OVERVIEW) {
            // Boxed at the bottom edge of the screen and hidden in overview mode.
            UiFonts.titleFont.drawBoxed(g, gpsStatusMessage, true, screenWidth / 2, screenHeight - UiFonts.titleFont.height + 1, 121, 3);
        }
        
        if (turnDescription != null && mode != MODE_OVERVIEW) {
            int noLines = 2;
            // Screens 180 px tall or shorter get one line of description instead of two.
            if (Lightpilot.canvas.screenHeight <= 180) {
                noLines = 1;
            }
            turnTextPanel.setText(turnDescription, screenWidth - 12, screenWidth / 2, noLines);
            turnTextPanel.paint(g, startY);
            startY += turnTextPanel.height + 2;
        }
     
        if (badgeText != null && mode != MODE_OVERVIEW) {
            // Placed below whichever text was drawn above it.
            drawBadge(g, 3, startY);
        }
        
        if (showArrows) {
            final Image arrows = NavUtils.loadImage("/guidanceArrows.png");
            final int imageHeight = arrows.getHeight();
            final int imageWidth = arrows.getWidth();
            final int imageY = (26 + bottomBarY - imageHeight) / 2;
            
            // The image holds both arrows side by side. Its left half goes at the left edge and
            // its right half is right-aligned at the right edge, both vertically centred in the
            // content area.
            g.drawRegion(arrows, 0, 0, imageWidth / 2, imageHeight, 0, 2, imageY, Graphics.LEFT|Graphics.TOP);
            g.drawRegion(arrows, imageWidth / 2, 0, imageWidth / 2, imageHeight, 0, screenWidth - 2, imageY, Graphics.RIGHT|Graphics.TOP);
        }
        
    }

    /**
     * Rows are drawn from the bottom up, starting one line above the softkey area. Extra spacing
     * separates the speed row and the time pair from the distance pair, and the route type is
     * centred near the top.
     */
    private void drawInfoPanel(Graphics g, int width) {
         
        final int remainingTime = navigator.getRemainingTime();
        final int curSpeed = Gps.getCurrentSpeed();
        
        String remainingDistance = NavUtils.formatDistanceShort(navigator.getRemainingDistance());
        String totalDistance = NavUtils.formatDistanceShort(navigator.getRoute().totalDistance);
        String time = NavUtils.formatDuration(remainingTime, false);
        // The speed shown comes from the route fix.
        String curSpeedStr = NavUtils.formatSpeed(navigator.getRouteFix().speed, true);
        String timeOfDay = NavUtils.getTimeAfterSeconds(remainingTime);
        String gpsSpeedStr;
        if (curSpeed == -1) {
            gpsSpeedStr = "";
        } else {
            gpsSpeedStr = NavUtils.formatSpeed(curSpeed, true);
        }
        
        int spacing = 3;
        int labelX = 3;
        // Values start at a fixed x that leaves room for the width of "1000.0 km", so the value
        // column lines up.
        int valueX = width - UiFonts.bodyFont.stringWidth("1000.0 km") - spacing;
        final int lineHeight = UiFonts.bodyFont.height - 1;
        int y = bottomBarY - 2 - lineHeight - ScreenManager.getSoftkeyHeight();
        
        g.setColor(Colors.palette[3]);
        UiFonts.labelFont.drawLeft(g, "Snelheid:", labelX, y);
        UiFonts.bodyFont.drawLeft(g, curSpeedStr, valueX, y);
        y -= lineHeight + spacing;
            
        UiFonts.labelFont.drawLeft(g, "ETA:", labelX, y);
        UiFonts.bodyFont.drawLeft(g, timeOfDay, valueX, y);
        y -= lineHeight;
         
        UiFonts.labelFont.drawLeft(g, "Rijtijd:", labelX, y);
        UiFonts.bodyFont.drawLeft(g, time, valueX, y);
        y -= lineHeight + spacing;
              
        UiFonts.labelFont.drawLeft(g, "Totaal:", labelX, y);
        UiFonts.bodyFont.drawLeft(g, totalDistance, valueX, y);
        y -= lineHeight;
         
        UiFonts.labelFont.drawLeft(g, "Afstand:", labelX, y);
        UiFonts.bodyFont.drawLeft(g, remainingDistance, valueX, y);
        
        int x = screenX + width / 2;
        y = 26 + UiFonts.bodyFont.height + 6;
        UiFonts.titleFont.drawCentered(g, "Routetype:", x, y);
        y += UiFonts.titleFont.height - 2;
        UiFonts.bodyFont.drawCentered(g, Route.getRouteTypeName(navigator.getRoute().routeType), x, y);
    }
    
    /**
     * Going back keeps alertAnnounced set, so the warn tier stays quiet. It sets routeWarned only
     * when the close tier already applies, so that tier does not speak again, and it leaves
     * farWarned as it was. Going forward clears the warn and close flags.
     */
    public void onRouteChanged(final int oldStep, final int newStep) {
        RouteStep nextPoint;
        int thisStep;
        if (oldStep > newStep) {
            // Backward transition due to backtracking on route
            int nextPointDistance = navigator.getDistanceToNextPoint();
            final int speed = navigator.getSpeed();
            alertAnnounced = true;
            // In this branch thisStep holds the speed lead factor, worked out as in updateState,
            // not a step index.
            thisStep = speed * 13 / 1000;
            
            nextPoint = navigator.getNextPoint();
            
            int closeDistance = selectCloseDistance(nextPointDistance, speed, thisStep, nextPoint);
            routeWarned = (closeDistance != -1);      
        } else {
            routeWarned = alertAnnounced = false;
            thisStep = navigator.getCurrentStep();
            
            // Look at the point just before the start of the current step
            Route route = navigator.getRoute();
            // The far announcement is suppressed when the point just before the new step's start
            // has a type below 71.
            farWarned = route.getPoint(route.getStepStart(thisStep) - 1).type < 71;
        }
        
        // Cleared on every change and set again only if the upcoming point is in range.
        nearbyPoint = null;
        nearbyDistance = 0;
        RouteStep farPoint = navigator.getUpcomingPoint();
        if (farPoint != null) {

            final int distanceToFarPoint = navigator.getUpcomingPointDistance();
            if (isWithinPoiRange(farPoint, distanceToFarPoint)) {
                nearbyPoint = farPoint;
                nearbyDistance = distanceToFarPoint;
            }
        }        
    }

    /**
     * Ranges: 200 for major points, 150 for turn type 32, and 80 otherwise, including null. For
     * example, a non-major point of type 32 at 120 is in range, while any other point at 120 is
     * not.
     */
    private boolean isWithinPoiRange(RouteStep point, int distance) {
        if (point != null && point.isMajor()) {
            return distance < 200;
        } else if (point != null && point.getTurnType() == 32) {        
            return distance < 150;
        } else {
            return (distance < 80);
        }
    }
    
    /**
     * Fires only inside 100-wide windows: 1500 to 1599 or 1000 to 1099, or 1760 to 1859 yards when
     * using miles. Example: distance 1620, length 3 and factor 10 give 1590, which is returned.
     * Once the first window fires, farWarned blocks the second, so the 1000 window speaks only if
     * the first was missed. A window crossed between two updates is skipped.
     */
    private int selectAlertDistance(final int nextPointDistance, final int distanceSpeed, final RouteStep nextPoint) {
        int alertDistance = nextPointDistance;
        alertDistance -= guidanceAlerts.getAnnouncementLength(nextPoint, true, false) * distanceSpeed;
        if (Settings.useMiles) {
            // Metres to yards
            int yards = alertDistance * 1094 / 1000;
            return (yards >= 1760 && yards < 1860) ? alertDistance : -1;
                    
        } else {
            return (alertDistance >= 1500 && alertDistance < 1600 || alertDistance >= 1000 && alertDistance < 1100) ? alertDistance : -1;
        }
    }

    /**
     * Returns the adjusted distance when it is under 700 and at most 100 + 4.5 * (speed / 10). For
     * example, speed 200 gives s = 20 and a limit of 190.
     */
    private int selectWarnDistance(final int nextPointDistance, final int curSpeed, final int distanceSpeed, final RouteStep nextPoint) {
        int alertDistance = guidanceAlerts.getAnnouncementLength(nextPoint, true, false);
        if (nearbyPoint != null) {
            alertDistance = guidanceAlerts.getAnnouncementLength(nearbyPoint, false, true);
        }
        alertDistance = nextPointDistance - alertDistance * distanceSpeed;

        final int s = curSpeed / 10;
        if (alertDistance < 700) {
            if (alertDistance * 10 <= 10 * 100 + s * 45) {
                return alertDistance;
            }
        }
        return -1;
    } 
    
    /**
     * Returns the adjusted distance when it is under 100 and at most 10 + 0.4 * (speed / 10). For
     * example, speed 200 gives a limit of 18. A negative adjusted distance meets both tests.
     */
    private int selectCloseDistance(final int nextPointDistance, final int curSpeed, final int distanceSpeed, final RouteStep nextPoint) {
        int alertDistance = guidanceAlerts.getAnnouncementLength(nextPoint, false, false);
        if (nearbyPoint != null) {
            alertDistance = guidanceAlerts.getAnnouncementLength(nearbyPoint, false, true);
        }
        alertDistance = nextPointDistance - alertDistance * distanceSpeed;
        final int s1 = curSpeed / 10;
        if (alertDistance < 100) {
            if (alertDistance * 10 <= 100 + s1 * 4) {
                return alertDistance;
            }
        }
        return -1;
    } 
    
    public void onCommand(short command) {
        final Route route = navigator.getRoute();
        
        switch (command) {
            case 0: {
                // At navigation status 5 the app switches straight away; otherwise the user is
                // asked to confirm ending navigation through command 32.
                if (navigator.getStatus() == 5) {
                    Lightpilot.switchTo(0);
                    break;
                }
                onCommand((short) 32);
                break;
            } case 16: {
                Lightpilot.gps.showPosition();
                break;
            } case 20: 
                PoiSearchScreen.open(1, null, null, "POI zoeken");
                break;
            case 32: {
                Lightpilot.showDialog(new ConfirmDialog("Navigatie be\u00ebindigen",
                    "Wilt u de huidige navigatie be\u00ebindigen?", "Ja", "Nee",
                    this, (short) 113, (short) -1, (short) -1, null)); 
                break;
            } case 67: 
                mapPanel.switchView();
                invalidate(false);
                break;
            case 90: {
                PoiScreen searchScreen = (PoiScreen) Lightpilot.getScreen(10);            
                if (route != null) {
                    PoiList pois = navigator.getRoute().pois;
                    if (pois != null && pois.size() > 0) {
                        // The list is sorted in place with key 1 before being handed to screen 10.
                        pois.sort(1);
                        searchScreen.setPois(pois);  
                        Lightpilot.showScreen(10, true);
                    } else {
                        Lightpilot.showMessage("Lijst POIs", "Er zijn geen POI's gevonden.", null);
                    }
                }
                break;
            }
            case 91: {
                if (route != null) {
                    FileList photos = route.photos;
                    if (photos != null && photos.size() > 0) {
                        // A single photo opens its details directly, while several open the list
                        // on screen 22.
                        if (photos.size() == 1) {
                            PoiDetails.show(photos.get(0), true);
                        } else {
                            PoiScreen photoScreen = (PoiScreen) Lightpilot.getScreen(22);            
                            photoScreen.setPhotos(photos);
                            Lightpilot.showScreen(22, true);
                        }
                    }
                }
                break;
            }
            case 92: {
                Colors.toggleNightMode();
                invalidate(false);
                // Redrawing and refreshing the GPS follow the palette change so that both use the
                // new colors.
                Lightpilot.gps.refresh();
                break;
            } case 113: {
                // While a route exists and the speed is above 0, ending only suspends the route.
                // Otherwise the app leaves, disconnecting a Bluetooth GPS first if the settings
                // ask for it. The navigator is deactivated in both cases.
                if (navigator.getRoute() != null && Gps.getCurrentSpeed() > 0) {
                    NavigationControl.suspendRoute(false, true);
                    Lightpilot.closeDialog();
                } else {
                    if (Settings.bluetoothGps && Settings.disconnectOnExit) {
                        Gps.disconnect();
                    }
                    
                    Lightpilot.switchTo(0);                    
                    Lightpilot.closeDialog();
                }
                navigator.setActive(false);
                break;
            } case 600: {
                // Recalculates to the same destination with the current route options.
                navigator.recalculate(navigator.getRoute().destination, Settings.routeOptions, true);
                break;
            } case 601:
                navigator.suspended = true;
                invalidate(false);
                break;
            case 602:
                navigator.suspended = false;
                invalidate(false);
                break;
            case 603: 
                ((RouteScreen) Lightpilot.getScreen(3)).setRoute(navigator.getRoute());
                break;
            case 900:
                Lightpilot.switchTo(0);
                break;
            default:
                break;
        }
    }
}
