package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.m3d.MapDrawer3D;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.util.VoiceOutput;

/**
 * The navigation screen.
 */
public class NavigationScreen extends Page {
  /**
   * View modes in cycling order. Keys 2, 5 and 8 step through them with wraparound, which relies
   * on the values being 0, 1, 2.
   */
  private static int modeMap = 0;
  private static int modeDetails = 1;
  private static int modeOverview = 2;
  
  // fields
  private RouteNavigator navigator = null;  // the route to navigate
  private VoiceOutput announcer = null; // the announcer
  private TwoLineLabel instructionText = new TwoLineLabel();
  private VectorMapView mapView = null;
  
  private int viewMode = modeMap; // map, details or overview
  private boolean arrowsVisible = true;
  
  private TextPainter smallFont = null; // the small font
  
  private boolean distanceAlerted = false; // have we alerted on the distance
  private boolean rerouteActive = false;
  private boolean deviated = false;
  private Turn pendingRoute = null;
  private int pendingDistance = 0;
  
  /**
   * Starting at 2 means no "Kein GPS" warning is given until the status has first changed away
   * from 2.
   */
  private int lastGpsState = 2; // the last received GPS state
  
  private String statusText = null;
  
  private int headerHeight = 0;
  
  /**
   * Static, so the value is shared and set by layout.
   */
  public static int separatorY = 0;
  private int timeX = 0;
  
  private int distanceBuffer = 0;
  private int iconHeight = 0;
  
  
  /**
   * Creates a new navigation page screen.
   * @param display the display
   */
  public NavigationScreen(MainCanvas display) {
    super(display, 3, 5);
    closable = false;
    
    headerHeight = 26 + ListScreen.defaultStyle.lineHeight + 8;
    visible = false;
    
    navigator = Lightpilot.navigation;
    announcer = Lightpilot.audio;

    mapView = new MapDrawer3D();
    
    // Used to centre the pending step icon under timeX.
    distanceBuffer = Turn.getSmallPictogramWidth();
    iconHeight = Turn.getSmallPictogramHeight();
    
    smallFont = ListScreen.scrollMetrics;
  }
  
  
  /**
   * Positions the widgets.
   */
  public void layout() {
    // The separator sits 6 px above the route step panel; the map fills from y 26 down to it.
    separatorY = height - Turn.getPictogramHeight() - 6;
    mapView.setViewport(0, 26, width, separatorY - 26);
    
    // position some text labels
    timeX = width - (smallFont.measureWidth("12:23 PM") / 2);
  }
  
  
  

  /**
   * Refresh.
   */
  public void onShow() {
  }
  
  /**
   * Handle key pressed.
   * @param code the keycode
   * @param rep is this a repeat
   * @return true if the event was consumed
   */
  public boolean handleKey(int code, boolean rep) {
    // Only the overview zoom reports the key as consumed; every other branch returns false.
    boolean b = false;
    
    switch (code) {
      case Canvas.UP:
      case Canvas.DOWN: // zoom
        // Overview zooms the route drawing and map mode zooms the map view. Details mode ignores
        // zoom keys.
        if (viewMode == modeOverview) {
          if (code == Canvas.UP) {
            navigator.getRoute().moveToPrevious();
          } else {
            navigator.getRoute().moveToNext();
          }
          updateDisplay(false); // repaint
          b = true; // consume event
          break;
        }
        
        if (viewMode == modeMap) {
          // Repaint only when the zoom level actually changed.
          if (mapView.pan(code == Canvas.UP)) { // zoom changed
            updateDisplay(false); // repaint (to redraw arrows)
          }
        }
        break;

      case Canvas.LEFT: // previous view
        // Once hidden, the view-switch arrows are never shown again by this class.
        arrowsVisible = false;
        viewMode = (viewMode == modeMap ? modeOverview : viewMode - 1);
        updateDisplay(false);
        break;
        
      case Canvas.RIGHT:
      case Canvas.FIRE: // next view
        arrowsVisible = false;
        viewMode = (viewMode == modeOverview ? modeMap : viewMode + 1);
        updateDisplay(false);
        break;
        
      case Canvas.KEY_NUM0:   // stop navigation
        onCode((short) 0);
        b = false;
        break;
        
      case Canvas.KEY_NUM1:   // switch map mode
        onCode((short) 67);
        b = false;
        break;
        
      case Canvas.KEY_NUM2:   // recalculate route
        onCode((short) 600);
        b = false;
        break;
        
      case Canvas.KEY_NUM5:   // pause/resume navigation
        // Pause and resume are ignored while the fix status is 3.
        if (Lightpilot.locator.position.state != 3) {
          if (navigator.busy) {
            onCode((short) 602);
          } else {
            onCode((short) 601);
          }
        }
        b = false;
        break;

      case Canvas.KEY_NUM8:   // show route on map
        onCode((short) 603);
        b = false;
        break;
        
      case Canvas.KEY_NUM9:   // switch colors
        onCode((short) 92);
        b = false;
        break;
        
      case 268435203:
        Lightpilot.showDialog(new ContextMenu(this));
        break;
        
      case 268435204:
      case 268435205:
        onCode((short) 0);
        break;
    }
    return b;
  }
  
  
  /**
   * Handles a navigation event.
   * @param event the event type
   */
  public void handleNavEvent(int event) {
    switch (event) {
      // Passing a previous state below the current one takes the non-reroute branch, which clears
      // the reroute flags.
      case 3:
        // if this is a prompt dialog, close it
        updateRouteState(0, 1);
        
        if (Lightpilot.currentDialog instanceof ConfirmDialog) {
          Lightpilot.clearDialog(); // cancel dialog
        }
        break;
        
      case 4:
        // The dialog appears only without auto-recalculation; "Ja" sends command 600. The sound
        // plays in either case.
        if (!navigator.busy) {
          if (!Settings.autoReroute) {
            Lightpilot.showDialog(new ConfirmDialog("Falsche Richtung",
               "Sie fahren in die falsche Richtung.\nStrecke neu berechnen?", "Ja", "Nein",
                  this, (short) 600, (short) -1, (short) -1, null));
          }
          announcer.sendCode((byte) 39, (byte) 0);
        }
        break;
        
      case 5:
        if (!navigator.busy) {
          // play a sound
          announcer.sendCode((byte) 36, (byte) 0);
        }
        // The second argument is true only when screen 5 is current.
        NavigationInfoScreen.start(true, (Lightpilot.getViewType() == 5));
        
        break;
    }
  }
  
  
  /**
   * Stops the background map loading.
   */
  public void stopMap() {
    mapView.invalidate();
  }
  
  
  public void updateNavigation() {
    CompassBar fix = Lightpilot.locator.position;
    
    int state = navigator.getState();
    
    // While paused, every spoken announcement below is suppressed.
    boolean rerouting = navigator.busy;
    
    // detect change in gps state
    if (lastGpsState != fix.state) {
      // no gps
      if (fix.state == 2) {
        // Warn only when the previous status was not 3 and the navigator state is 2, 3 or 4.
        if (lastGpsState != 3 && 
            (state == 4 ||
            state == 2 ||
            state == 3)) {
              
          announcer.sendCode((byte) 39, (byte) 0);
          Lightpilot.showMessage("Information", "Achtung: " +
            "Kein GPS.", null).scheduleAt(10000L);
        }
      }
      // Updating after the check means the warning fires once per status change.
      lastGpsState = fix.state;
    }
    
    // Announcements are evaluated only in state 3.
    if (state != 4 && state == 3) {
      int d = navigator.getRemainingDistance();
      
      Turn s = navigator.getCurrentSegment(); // current route
      
      // get the distance betwen the last and this advice
      int fs = navigator.getSpeed();
      // 1.3% of the advice distance, e.g. fs 2000 gives 26.
      int tolerance = fs * 13 / 1000;
      
      // Priority is deviation, then off-route, then the approach alert. Only one of them runs per
      // update.
      int devDist = checkDeviation(d, fs, tolerance, s);
      int offRouteDist = checkOffRoute(d, fs, tolerance, s);
      int warningDist = checkDistanceAlert(d, tolerance, s);
      if (devDist != -1) {
        // hard reroute
        
        if (!this.deviated) {
          
          // deviated makes the hard reroute announce once until updateRouteState clears it.
          if (s != null && s.getType() != 0x2c && s.isRoad() &&
              !rerouting) {
            
            // speak
            if (pendingRoute != null && pendingRoute.getType() != 0x2c) {
              announcer.announceIfIdle(s, pendingRoute);
            } else if (s.isTurnable() || !this.rerouteActive){
              announcer.announceManeuver(s);
            }
          }
  
          // Setting distanceAlerted here blocks the later approach alert for this step.
          distanceAlerted = true;
          deviated = true;
          rerouteActive = true;
        }
      } else if (offRouteDist != -1 && !rerouteActive) {
        // soft reroute
        
        if (s.isRoad() && !rerouting) {
          // When a pending step of another type than 0x2c exists, it is announced together with
          // the current one.
          if (pendingRoute != null && pendingRoute.getType() != 0x2c) {
            announcer.announceDistanceThen(s, offRouteDist, pendingRoute);
          } else {
            announcer.announceDistance(s, offRouteDist);
          }
        }
        distanceAlerted = true;
        rerouteActive = true;
      } else {
      
        // do we alert about the advices starting to get near
        if (warningDist != -1) {
          // distanceAlerted allows one approach alert per step; updateRouteState resets it.
          if (!distanceAlerted) {
            distanceAlerted = true;
            
            // call announcer
            if (s.isRoad() && !rerouting) {
              announcer.announceDistance(s, warningDist);
            }
          }
        }
      }
    }
    
    
    // Zoom-all applies only on screen 5; without touch input it also needs map mode.
    boolean zoomAll = (navigator.isNavigating() &&
      Lightpilot.getViewType() == 5);
    
    if (!MainCanvas.isWide()) {
      zoomAll = zoomAll && 
        (viewMode == modeMap);
    }
    
    // In state 3 and not paused, the navigator's route fix replaces the raw GPS fix for the map.
    if (state == 3 && !rerouting) {
      fix = navigator.getSnappedPosition();
    }
    
    mapView.setPosition(fix, zoomAll);
  }
    
  
  public void paint(Graphics g) {
    // draw last space, guidance texts
    g.setColor(Skin.palette[3]);
    g.drawLine(0, separatorY, width, separatorY);
    g.setColor(Skin.palette[2]);
    g.fillRect(0, separatorY + 1, width, height - separatorY);
    
    Route route = navigator.getRoute();
    // With no route, only the map area is cleared. The progress bar and texts are skipped.
    if (route == null) {
      // no route loaded
      g.setColor(Skin.palette[2]);
      g.fillRect(0, 26, width, separatorY - 26); // clear above footer
      
      return;
    }
    
    int d = navigator.getRemainingDistance();
    int state = navigator.getState();
    
    // the current route
    Turn s = navigator.getCurrentSegment();
    
    int progress = 0;
    
    CompassBar gpsFix = null;
    
    PositionTracker gps = Lightpilot.locator;
    
    String label = null;
    if (navigator.busy) {
      label = "Navigation unterbrochen";
    } else if (gps.hasValidFix()) {
      label = "Kein GPS-Signal";
    } else if (gps.position.isBusy()) {
      label = "Simulierte GPS-Position";
    }
    
    // set the bottom display
    String s1, s2, s3;
    s1 = s2 = "";
    // Under 10 m the distance reads "Jetzt".
    s3 = (d < 10 ? "Jetzt" : NavigationUtils.formatDistance(d));
    
    switch (state) {
      // States 0 and 1 show only a cleared area and no map or footer texts.
      case 0:
      case 1:
        // fill all info
        g.setColor(Skin.palette[2]);
        g.fillRect(0, 26, width, separatorY - 26);
        return;
        
      case 2:
      case 4:
        progress = navigator.getProgress();
        gpsFix = Lightpilot.locator.position;

        // Within 10 m the destination distance and instruction are shown; otherwise a direction
        // arrow is drawn.
        if (d < 10) {
          
          s3 = NavigationUtils.getCompassDirection(
                  navigator.getLastNodeBearing());
          s2 = navigator.getRoadName();
        } else {
          s2 = "Folgen Sie dem Richtungspfeil.";
        
          // draw turn arrow
          int turn = navigator.getBearingOffset();
          NavigationUtils.drawCompassArrow(g, 23, separatorY + 21, 17, turn);
        }
        
        break;
        
      case 3:
        progress = navigator.getProgress();
        s2 = s.getDescription();
        
        // While paused, the raw GPS fix is shown instead of the route fix.
        gpsFix = (navigator.busy ? Lightpilot.locator.position : navigator.getSnappedPosition());
        
        // draw the turn instruction
        g.setColor(Skin.palette[122]);
        s.paint(g, 1, (separatorY + height) / 2 + 2, false);
        
        g.setColor(Skin.palette[122]);
        
        // During a reroute, the pending step replaces the time and distance. Its distance is shown
        // only above 10 m.
        if (pendingRoute != null && rerouteActive) {
          if (pendingDistance > 10) {
            smallFont.drawCentered(g, NavigationUtils.formatDistance(pendingDistance), timeX, separatorY + iconHeight + 6);
          }
          
          pendingRoute.paint(g, 
            timeX - distanceBuffer / 2,
            separatorY + iconHeight / 2 + 6, 
            true);
          
        } else {
          
          // draw distance/time to destination
          g.setColor(Skin.palette[122]);
          
          String time = NavigationUtils.formatTimeOffset(navigator.getRemainingTime());
          String distance = NavigationUtils.formatDistance(navigator.getRemainingRoute());
          
          int labelY = separatorY + 5;
          smallFont.drawCentered(g, time, timeX, labelY);
          
          // The distance line is skipped when a status label is shown, because the label occupies
          // the bottom.
          if (label == null) { // no status label shown
            labelY += smallFont.lineHeight - 1;
            smallFont.drawCentered(g, distance, timeX, labelY);
          }
        }
        break;

      default:
        break;
    }
    
    String[] instr_lines = null;
    // Instruction lines exist only in state 3; when they are null, the wrapped s2 text is drawn
    // instead.
    if (state == 3) {
      instr_lines = navigator.getWarnings();
    }
    
    if (viewMode == modeMap) {
      mapView.paint(g, gpsFix);
      
      int tip_height = ListScreen.selectedStyle.lineHeight + 1;

      // draw the tip
      int tip_y = separatorY - tip_height - 4;
      
      // show the instruction text
      if (state == 3 && Settings.showRoadName) {
        s1 = ListScreen.selectedStyle.truncateToWidth(navigator.getRoadName(), width - 12);
        ListScreen.selectedStyle.drawBadge(g, s1, width / 2, separatorY - ListScreen.selectedStyle.lineHeight - 5, false);
      }
      
      TrafficMessage adr = route.getTrafficAhead();
      
      if (adr != null) {
        adr.paint(g, 3, tip_y - 3 - 1);
      }
      
    } else if (viewMode == modeDetails) {
      // draw details

      // fill all info
      g.setColor(Skin.palette[2]);
      g.fillRect(0, 26, width, separatorY - 26);
      
      paintDetails(g, width);
      
    } else if (viewMode == modeOverview) {
      

      // fill all info
      g.setColor(Skin.palette[2]);
      g.fillRect(0, 26, width, separatorY - 26);
      
      // Clip to the map area so the route drawing cannot overwrite the header or footer, then
      // restore full-screen clipping.
      g.setClip(0, 26, width, separatorY - 26);
      route.paint(g, originX, 26,
                 width, separatorY - 26);
      g.setClip(0, 0, width, height);
    }
    
    // Progress is in per mille: 500 on a 242 px screen gives prog_x 120.
    int prog_x = progress * (width - 2) / 1000;
    g.setColor(Skin.palette[67]);
    g.fillRect(prog_x + 1, separatorY + 2, width - prog_x - 2, 2);
    g.setColor(Skin.palette[66]);
    // At progress 0 the width is -1, and MIDP fillRect draws nothing.
    g.fillRect(1, separatorY + 2, prog_x-1, 2);
    
    // draw distance
    g.setColor(Skin.palette[122]);
    ListScreen.defaultStyle.drawText(g, s3, Turn.getPictogramWidth() + 5, separatorY + 5);
    
    g.setColor(Skin.palette[3]);
    
    // draw the turn instruction centered
    int y1 = 1;
    
    int ypl = 28;
    if (instr_lines == null && viewMode != modeOverview) {
      y1 = width - 4;
      s1 = ListScreen.scrollMetrics.truncateToWidth(s2, y1);
      ypl += ListScreen.scrollMetrics.drawBadge(g, s1, width / 2, 27, true);
      
      // lines in next instruction on top
      ypl += 2;
    }
    
    if (label != null && viewMode != modeOverview) {
      ListScreen.titleStyle.drawOutlinedText(g, label, true, width / 2, height - ListScreen.titleStyle.lineHeight + 1, 121, 3);
    }
    
    if (instr_lines != null && viewMode != modeOverview) {
      // One line when the canvas height is 180 or less, otherwise two.
      y1 = Lightpilot.currentView.height <= 180 ? 1 : 2; // one line on small screens
      instructionText.setText(instr_lines, width - 12, width / 2, y1);
      instructionText.paint(g, ypl);

      ypl = ypl + instructionText.height + 2;
    }
    
    if (arrowsVisible) {
      // draw the arrows to switch views
      Image arrowsImage = NavigationUtils.loadImage("/guidanceArrows.png");
      int ah = arrowsImage.getHeight();
      int aw = arrowsImage.getWidth();
      y1 = 26 + separatorY;
      // Centres the arrows vertically between y 26 and the separator.
      int ay = (y1 - ah) / 2;
      g.drawRegion(arrowsImage, 
        0, 0, 
        aw / 2, ah, 
        0, 2, ay, Graphics.TOP | Graphics.LEFT
      );
    
      g.drawRegion(arrowsImage, 
        aw / 2, 0,
        aw / 2, ah, 
        0, width - 2, ay, Graphics.TOP | Graphics.RIGHT
      );
    }
  }
  
  
  /**
   * Paints the details.
   * @param g the graphics to paint onto
   * @param pw the page width
   */
  private void paintDetails(Graphics g, int pw) {
    // get data
    int ipt = navigator.getRemainingTime();
    int gpsSpeed = PositionTracker.getAverageSpeed();
    
    String dleft = NavigationUtils.formatDistance(navigator.getRemainingRoute());
    String dto = NavigationUtils.formatDistance(navigator.getRoute().totalDistance);
    String time = NavigationUtils.formatDuration(ipt, false);
    String speed = NavigationUtils.formatSpeed(navigator.getSnappedPosition().speed, true); 
    String eta = NavigationUtils.formatTimeOffset(ipt);
    String gpsSpd = (gpsSpeed == -1 ? "" // no fix
      : NavigationUtils.formatSpeed(gpsSpeed, true));
    
    int rx1 = 3;
    // The value column starts where the widest expected value, "1000.0 km", still fits with a 3 px
    // margin.
    int rx2 = pw - ListScreen.scrollMetrics.measureWidth("1000.0 km") - 3;
    
    // draw all texts with font rel. line heights
    int ls = ListScreen.scrollMetrics.lineHeight - 1;
    // Rows are drawn bottom-up from just above the softkeys; the extra 3 px separate the row
    // groups.
    int ypl = separatorY - 2 - ls
      - MainCanvas.getCornerHeight();
    
    g.setColor(Skin.palette[3]);
    ListScreen.selectedStyle.drawText(g, "Geschwindigk.:",rx1, ypl);
    ListScreen.scrollMetrics.drawText(g, speed, rx2, ypl);
    ypl = ypl - (ls + 3);
    
    ListScreen.selectedStyle.drawText(g, "ETA:", rx1, ypl);
    ListScreen.scrollMetrics.drawText(g, eta, rx2, ypl);
    ypl = ypl - (ls);
    
    ListScreen.selectedStyle.drawText(g, "Fahrtzeit:", rx1, ypl);
    ListScreen.scrollMetrics.drawText(g, time, rx2, ypl);
    ypl = ypl - (ls + 3);
    
    ListScreen.selectedStyle.drawText(g, "Gesamt:", rx1, ypl);
    ListScreen.scrollMetrics.drawText(g, dto, rx2, ypl);
    ypl = ypl - (ls);
    
    ListScreen.selectedStyle.drawText(g, "Entfernung:", rx1, ypl);
    ListScreen.scrollMetrics.drawText(g, dleft, rx2, ypl);
    
    // settings
    rx1 = originX + pw / 2;
    ypl = 26 + ListScreen.scrollMetrics.lineHeight + 6;
    
    ListScreen.titleStyle.drawCentered(g, "Einstellung:", rx1, ypl);
    ypl = ypl + (ListScreen.titleStyle.lineHeight - 2);
    
    ListScreen.scrollMetrics.drawCentered(g, Route.getOptionName(navigator.getRoute().routeId),
      rx1, ypl);
  }
  

  
  /**
   * Updates the route state.
   * @param cs the current state
   * @param ps the previous state
   */
  public void updateRouteState(int ps, int cs) {
    // A previous state above the current one counts as a reroute.
    if (ps > cs) { // reroute
      int d = navigator.getRemainingDistance();
      int fs = navigator.getSpeed();
      // 1.3% of the advice distance, as in updateNavigation.
      int tolerance2 = fs * 13 / 1000;
      Turn s = navigator.getCurrentSegment();
      rerouteActive = true;
      deviated = checkDeviation(d, fs, tolerance2, s) != -1;
    } else {
      rerouteActive = false;
      deviated = false;
      int index = navigator.getCurrentIndex();
      Route route = navigator.getRoute();
      // The approach alert is treated as already given when the previous step is shorter than 71
      // m.
      distanceAlerted = (route.getLink(
        route.indexOfTurnLink(index) - 1).speed < 71);
    }
    // The pending step is cleared before being re-evaluated, so a stale one never survives a state
    // change.
    pendingRoute = null;
    pendingDistance = 0;
    
    // check if we got a pending route advice that is not yet visible
    Turn pr = navigator.getNextSegment();
    if (pr != null) {
      int pd = navigator.getSegmentLength();
      if (isInRange(pr, pd)) {
        pendingRoute = pr;
        pendingDistance = pd;
      }
    }
  }
  
  
  /**
   * Is the pending route item in range?
   * @return true if in range
   */
  private boolean isInRange(Turn pr, int pd) {
    // Major steps show from 200 m and type 32 from 150 m; all others show from 80 m.
    if (pr != null) {
      if (pr.isMotorwayExit()) {
        // display long in advance
        return pd < 200;
        
      } else if (pr.getType() == 32) {
        return pd < 150;
      }
    }
    return pd < 80;
  }
  
  
  /**
   * Checks the distance to determine if to alert.
   * @param d the distance to the next instruction
   * @param s the current route
   * @return the dist to alert on, or -1
   */
  private int checkDistanceAlert(int d, int tolerance, Turn s) {
    // Example: d 1700, tolerance 26, announce length 5 gives ad 1570, which is inside the
    // 1500–1599 window.
    int ad = d - tolerance * 
      announcer.getCueLength(s, true, false);
    
    if (Settings.useImperialUnits) {
      // 1609 m gives 1760 yards, the start of the imperial window. Each window is 100 units wide,
      // so a periodic check still lands inside it.
      int yards = ad * 1094 / 1000;
      return (yards >= 1760 && yards < 1860 ? ad : -1);
    }
    
    // meters
    return ((ad >= 1500 && ad < 1600) || 
      (ad >= 1000 && ad < 1100) ? ad : -1);
  }
  
  
  /**
   * Checks if off-route.
   * @param d the distance to the next instruction
   * @param s the current route step
   * @return the distance to continue driving before rerouting, or -1 if no reroute
   * needed
   */
  private int checkOffRoute(int d, int fs, int tolerance, Turn s) {
    int fd = announcer.getCueLength(s, true, false);
    if (pendingRoute != null) {
      fd = announcer.getCueLength(pendingRoute, false, true);
    }
    int t = fs / 10; // 10%
    int soft = d - tolerance * fd;
    // Example: fs 1000 gives t 100 and a limit of 5500, so soft must be at most 550. Negative
    // values also pass.
    return ((soft < 700 ? (soft * 10 <= 1000 + t * 45 ? soft : -1) : -1));
  }
  
  
  
  
  /**
   * Checks if deviating.
   * @param d the distance to the next instruction
   * @param s the current route step
   * @return the distance to continue driving before rerouting, or -1 if no reroute
   * needed
   */
  private int checkDeviation(int d, int fs, int tolerance, Turn s) {
    int fd = announcer.getCueLength(s, false, false);
    if (pendingRoute != null) {
      fd = announcer.getCueLength(pendingRoute, false, true);
    }
    int t = fs / 10; // 10%
    int hard = d - tolerance * fd;
    // Example: fs 1000 gives t 100 and a limit of 500, so hard must be at most 50.
    return (hard < 100 ? 
      (hard * 10 <= 100 + t * 4 ? hard : -1) :
      -1);
  }
  
  
  /**
   * Handle command.
   * @param cmd the command id
   */
  public void onCode(short cmd) {
    Route r = navigator.getRoute();
    
    switch (cmd) {
      case 0: // stop navigation
        // State 5 leaves directly; otherwise the stop is confirmed first through command 32, then
        // 113.
        if (navigator.getState() == 5) {
          // we are at destination
          Lightpilot.openView(0);
          
        } else {
          onCode((short) 32);
        }
        break;
        
      case 67: // map mode
        mapView.toggleNightMode();
        updateDisplay(false);
        break;
        
      case 90: { // Show POIs
        ResultListScreen rlp = (ResultListScreen)Lightpilot.getView(10);
        if (r != null) {
          PoiGroup rs = navigator.getRoute().cache;
          if (rs != null && rs.size() > 0) {
            rs.setSortMode(1);
            rlp.showLocationList(rs);
            Lightpilot.navigateTo(10, true);
          } else  {
            Lightpilot.showMessage("POIs anzeige", "POI nicht gefunden", null);
          }
        }
        break; }
        
      case 91: { // traffic info
        if (r != null) {
          TrafficMessageList items = r.traffic;
          if (items != null && items.size() > 0) {
            if (items.size() == 1) {
              DestinationScreen.showItem(items.getMessage(0), true);
            } else {
              ResultListScreen rlp2 = (ResultListScreen)Lightpilot.getView(22);
              rlp2.showTrafficList(items);
              Lightpilot.navigateTo(22, true);
            }
          }
        }
        break; }
        
      case 16: // POI
        Lightpilot.locator.startDriveThread();
        break;
        
      case 20: // find a POI along route
        PoiSearchScreen.openSearch(1, null, null, "In der Nähe...");
        break;
        
      case 32: // stop
        Lightpilot.showDialog(new ConfirmDialog("Navigation abbrechen", 
          "Wollen Sie die laufende Navigation beenden?",
          "Ja", "Nein", this, (short) 113, (short) -1, (short) -1, null));
        break;
        
      case 113: // stop
        // While moving with a route, a summary is prepared instead of returning. The navigator is
        // deactivated in both branches.
        if (navigator.getRoute() != null && 
            PositionTracker.getAverageSpeed() > 0) {
          
          NavigationInfoScreen.start(false, true);
          Lightpilot.clearDialog();
          
        } else {
          if (Settings.tripStartedByRoute && Settings.tripActive) {
            PositionTracker.reset();
          }
          
          Lightpilot.openView(0);
          Lightpilot.clearDialog(); // cancel if dialog
        }
        navigator.stop(false); // stop
        break;
      
      case 600: // recalculate the route
        // Recalculates to the same destination using the configured route type.
        navigator.requestRoute(navigator.getRoute().destination,
          Settings.routeType, true);
        
        break;
        
      case 601: // pause navigation
        navigator.busy = true;
        updateDisplay(false);
        break;
        
      case 602: // resume navigation
        navigator.busy = false;
        updateDisplay(false);
        break;
        
      case 603 : { // show route on map
        MapScreen ms3 = (MapScreen)Lightpilot.getView(3);
        ms3.showRoute(navigator.getRoute());
        break; }
        
      case 92: // colors
        Skin.toggleNightMode();
        updateDisplay(false);
        Lightpilot.locator.refresh();
        break;
        
      case 900: // close
        Lightpilot.openView(0);
        break;
    }
  }
}
