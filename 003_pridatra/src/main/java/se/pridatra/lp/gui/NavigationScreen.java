package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.PositionSource;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.m3d.MapDrawer3d;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnSegment;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.SpeechEncoder;

/**
 * Screen shown during navigation, with either a map view or an info panel.
 */
public class NavigationScreen extends BaseScreen {
   private Navigator navigator=null;   /// Main navigator object
   private SpeechEncoder router=null;      /// For playing instructions and sounds
   private Balloon signPanel=new Balloon(); /// Warnings panel
   private MapView mapView=null;             /// Map view
   private boolean showMap=true;             /// Whether to show small map view or stats panel
   private boolean rerouting=false;
   private boolean turnAnnounced=false;      /// Set when an approaching turn has been announced
   private boolean waypointAnnounced=false;  /// Set when a waypoint has been announced
   private boolean arrivalAnnounced=false;   /// Set when arrival at the waypoint has been announced
   private TurnSegment nextWaypoint=null; /// Waypoint following the current one, if close
   private int nextWaypointDistance=0;       /// Distance to next waypoint, along current segment
   private boolean autoStartPending=false;   /// Reroute automatically when possible
   /**
    * Starts at 2, the state that raises the no-GPS warning, so a GPS that is already in state 2 at
    * startup does not raise it.
    */
   private int routeState=2; /// Current position state used to notice when GPS is lost
   private int mapTop=0;                     /// Top of map view
   private int mapBottom=0;                  /// Bottom of map view, above the button row
   private int scaleLabelX=0;                /// X position of the next waypoint's distance label

   public NavigationScreen(MapCanvas canvas) {
      super(canvas, 3, 6);
      actions=new MenuCommand[5];
      actions[0]=MenuCommand.create("Rutta om", (short)400, 1);
      actions[1]=MenuCommand.create("Pausa navigation", (short)401, 2);
      actions[2]=MenuCommand.create("Visa \u00f6versikt", (short)403, 2);
      actions[3]=MenuCommand.create("S\u00f6k POI", (short)20, 2);
      actions[4]=MenuCommand.createFull("Avbryt navigation", (short)0, 2, true, 2);
      // 13-pixel title strip, one title-font line for the road name, then 8 pixels for the
      // progress bar, which is drawn at mapTop-6 and is 3 pixels high.
      mapTop=13+titleFont.height+8;

      // hide the menu strip
      commandsVisible=false;
      navigator=Lightpilot.navigator;
      router=Lightpilot.sensorHub;
      mapView=new MapDrawer3d();
   }

   public void layout() {
      Image buttonBg=Skin.getImage(13);
      // The map stops above the button-row image, leaving row mapBottom for the divider line.
      mapBottom=height-buttonBg.getHeight()-1;
      mapView.initialize(0, mapTop, width, mapBottom-mapTop);
      // Half the width of "150 m" in from the right edge, so a centred label of that width ends at
      // the screen edge.
      scaleLabelX=width-boldFont.stringWidth("150 m")/2;
   }

   /**
    * Sets the visibility of the map preview panel.
    * If hidden, a larger info panel is displayed instead. Call
    * {@link WidgetScreen#updateView} to update the view.
    * @param visible whether the map is visible
    */
   public void setMapVisible(boolean visible) {
      showMap=visible;
   }

   /**
    * Key 2 and keys 5/8 toggle in opposite directions: each one either switches between map and
    * info panel, or opens the turn list. Every key returns false.
    */
   public boolean handleKey(int keyCode, boolean longPress) {
      switch(keyCode) {
      case 2:
         // toggle map view
         if(showMap)
            handleCommand((short)404);
         else {
            showMap=true;
            updateView(false);
         }
         break;
      case 5:
      case 8:
         // toggle map view
         if(showMap) {
            showMap=false;
            updateView(false);
         } else
            handleCommand((short)404);
         break;
      case Canvas.KEY_STAR:
         Lightpilot.toggleBacklight();
         return false;
      case Canvas.KEY_NUM0:
         handleCommand((short)0);
         return false;
      case Canvas.KEY_NUM1:
         handleCommand((short)67);
         return false;
      case Canvas.KEY_NUM2:
         handleCommand((short)400);
         return false;
      case Canvas.KEY_NUM5:
         // Key 5 resumes when paused and pauses otherwise.
         if(navigator.requestPending)
            handleCommand((short)402);
         else
            handleCommand((short)401);
         return false;
      case Canvas.KEY_NUM8:
         handleCommand((short)403);
         return false;
      default:
         break;
      }
      return false;
   }

   public void onStateChanged(int state) {
      // Any state change cancels a pending automatic reroute. State 4 may set it again below.
      autoStartPending=false;
      switch(state) {
      case 3:
         onRouteChanged(0, 1);
         if(Lightpilot.overlay instanceof RouteMenu)
            Lightpilot.clearOverlay();
         break;

      case 4:
         if(!navigator.requestPending) {
            // With Settings.soundOn the reroute starts by itself. Otherwise the user is asked, and
            // "Ja" sends command 400. The sound plays in both cases.
            if(Settings.soundOn)
               autoStartPending=true;
            else
               Lightpilot.setOverlay(new RouteMenu(
                     "Fel v\u00e4g", "Du k\u00f6r fel v\u00e4g.\nVill du r\u00e4kna om din rutt?", "Ja", "Nej",
                     this, (short)400, null));
            // make some noise
            router.playSound((byte)39, (byte)0);
         }
         break;

      case 5:
         // show summary, and play sound
         {
            if(!navigator.requestPending)
               router.playSound((byte)36, (byte)0);
            int screenId=Lightpilot.getCurrentScreenId();
            // Screens 6 and 7 tell the summary that it was opened from navigation.
            boolean fromNav=screenId==6 || screenId==7;
            Lightpilot.setOverlay(new RouteSummaryScreen(true, fromNav));
            break;
         }

      default:
         break;
      }
   }

   public void updateNavigation() {
      // check if position state changed to/from gps lost
      CompassArrow pos=Lightpilot.gpsReceiver.position;
      int state=navigator.getState();
      navigator.getRoute();
      // Acts only on a change of pos.state, and routeState is updated afterwards, so the no-GPS
      // warning fires once per switch into state 2. It never fires when coming from state 3 or
      // outside states 2, 3 and 4.
      if(routeState!=pos.state) {
         if(pos.state==2 && routeState!=3 &&
               (state==4 || state==2 || state==3)) {
            router.playSound((byte)39, (byte)0);
            Lightpilot.showDialog("Information", "Varning: Ingen GPS ansluten.", null).scheduleAt(10000L);
         }
         routeState=pos.state;
      }

      // react to state changes
      if(state==4) {
         // no automatic reroute while a guidance overlay is shown
         if(!navigator.requestPending && autoStartPending && !(Lightpilot.overlay instanceof Guidance) && pos.isVisible())
            startNavigation();
      } else if(state==3) {
         int dist=navigator.getRemainingDistance();
         TurnSegment turn=navigator.getCurrentWaypoint();
         // check for warnings when navigating
         int speed=navigator.getSpeed();
         // Lead distance per instruction flag: each check subtracts offset times the flag count,
         // so longer spoken instructions trigger earlier. For example, speed 100 gives 13, and
         // with 3 flags the trigger moves 39 earlier.
         int offset=(speed*13)/100;
         int nearWarning=checkNearWarning(dist, speed, offset, turn);
         int turnWarning=checkTurnWarning(dist, speed, offset, turn);
         int approachWarning=checkApproachWarning(dist, offset, turn);

         // choose among remaining warnings
         if(nearWarning!=-1) {
            if(!arrivalAnnounced) {
               if(turn!=null && turn.getTurnType()!=44 && turn.isNotFerry() && !navigator.requestPending) {
                  // at next waypoint...
                  if(nextWaypoint!=null && nextWaypoint.getTurnType()!=44)
                     // ... another one comes immediately after, combine instructions
                     router.playTransition(turn, nextWaypoint);
                  else if(turn.isNavigable() || !waypointAnnounced)
                     router.playManeuver(turn);
               }
               // All three flags are set even when nothing was played (ferry, paused or type 44),
               // so the warning is not retried.
               turnAnnounced=true;
               arrivalAnnounced=true;
               waypointAnnounced=true;
            }
         } else if(turnWarning!=-1 && !waypointAnnounced) {
            if(turn.isNotFerry() && !navigator.requestPending) {
               if(nextWaypoint!=null && nextWaypoint.getTurnType()!=44)
                  // two turns up next
                  router.playInstructionPair(turn, turnWarning, nextWaypoint);
               else
                  // one turn is good enough
                  router.playInstruction(turn, turnWarning);
            }
            // turnAnnounced is set too, so a later approach window cannot fire after the turn
            // warning.
            turnAnnounced=true;
            waypointAnnounced=true;
         } else if(approachWarning!=-1 && !turnAnnounced) {
            // announce an approaching turn
            turnAnnounced=true;
            // The flag is set before and regardless of playback, so each approach window is
            // announced at most once.
            if(turn.isNotFerry() && !navigator.requestPending)
               router.playInstruction(turn, approachWarning);
         }
      }
   }

   public void paintWidgets(Graphics g) {
      Image buttonRow=Skin.getImage(13);
      g.setColor(Skin.colors[3]);
      // draw map dividers that are common to map and info panel
      g.drawLine(0, mapTop-1, width, mapTop-1);
      g.drawLine(0, mapBottom, width, mapBottom);
      // clean up area above and below map area
      g.setColor(Skin.colors[2]);
      // Fills rows 13 to mapTop-2, stopping above the divider at mapTop-1.
      g.fillRect(0, 13, width, mapTop-1-13);
      g.fillRect(0, mapBottom+1, width, height-mapBottom);
      g.drawImage(buttonRow, 0, mapBottom+1, 0);

      // Without a route, only the frame, button row and a blank map area are drawn.
      if(navigator.getRoute()==null) {
         g.setColor(Skin.colors[2]);
         g.fillRect(0, mapTop, width, mapBottom-mapTop);
         return;
      }

      int done=navigator.getRemainingDistance();
      int state=navigator.getState();
      TurnSegment turn=navigator.getCurrentWaypoint();
      CompassArrow pos=null;
      // Under 10 units left, the distance label reads "Nu".
      String distText=done<10?"Nu":NavUtils.formatDistance(done);
      String nameCue=""; // current road name or heading text
      int offset=0;

      switch(state) {
      case 0:
      case 1:
         g.setColor(Skin.colors[2]);
         g.fillRect(0, mapTop, width, mapBottom-mapTop);
         return;

      case 2:
      case 4:
         {
            // Progress is on a 0 to 1000 scale, as the fixed 1000 for state 5 and the progress-bar
            // formula below show.
            offset=navigator.getProgress();
            pos=Lightpilot.gpsReceiver.position;

            if(done<10) {
               // show heading when close
               distText=NavUtils.compassPoint(navigator.getSegmentType());
               nameCue=navigator.getRoadName();
               break;
            }
            // show 'follow marker' when far
            nameCue="F\u00f6lj visaren";
            int heading=navigator.getBearingOffset();
            // draw direction indicator
            NavUtils.drawArrow(g, 23, mapBottom+21, 17, heading);
            break;
         }

      case 3:
         offset=navigator.getProgress();
         nameCue=turn.name;
         pos=navigator.getSnappedPosition();

         // draw current turn icon
         g.setColor(Skin.colors[100]);
         // In state 3 the current waypoint is used without a null check.
         turn.draw(g, 1, mapBottom+buttonRow.getHeight()/2, false);
         // draw next turn on scale if it is close enough
         if(nextWaypoint!=null && waypointAnnounced) {
            if(nextWaypointDistance>10)
               boldFont.drawCentered(g, NavUtils.formatDistance(nextWaypointDistance), scaleLabelX, mapBottom+22);
            nextWaypoint.draw(g, scaleLabelX-15, mapBottom+12, true);
         }
         break;

      case 5:
         nameCue="Destinationen n\u00e5dd";
         distText=NavUtils.formatDistance(0);
         offset=1000;
         pos=Lightpilot.gpsReceiver.position;
         // draw last turn icon
         g.setColor(Skin.colors[100]);
         navigator.getRoute().getLastTurn().draw(g, 1, mapBottom+buttonRow.getHeight()/2, false);
         break;

      default:
         break;
      }

      String[] warnings=null;
      if(state==3)
         warnings=navigator.getWarnings();

      if(showMap) {
         mapView.paintMap(g, pos);

         // The road-name box is drawn only while navigating and when Settings.vibrate is set.
         // Empty names draw nothing.
         if(state==3 && Settings.vibrate) {
            // place current road name at the bottom of the map view
            String name=boldFont.truncate(navigator.getRoadName(), width-12);
            if(name.length()>0) {
               int boxWidth=boldFont.stringWidth(name)+4;
               int boxHeight=boldFont.height+1;
               int y=mapBottom-boxHeight-4;
               int x=(width-boxWidth)/2;
               NavUtils.drawBevelBox(g, x, y, boxWidth, boxHeight, 91, 93, 94);
               g.setColor(Skin.colors[92]);
               boldFont.drawText(g, name, x+3, y+2);
            }
         }
      } else {
         g.setColor(Skin.colors[2]);
         g.fillRect(0, mapTop, width, mapBottom-mapTop);
         drawInfoPanel(g, width);
      }

      // draw progress bar at the top of the map
      int progressX=offset*(width-18)/1000;
      g.setColor(Skin.colors[64]);
      g.fillRect(1, mapTop-6, progressX-1, 3);
      g.setColor(Skin.colors[65]);
      g.fillRect(progressX+18, mapTop-6, width-progressX-19, 3);
      g.drawImage(NavUtils.loadImage("/progressCar.png"), progressX+9, mapTop-2, Graphics.HCENTER|Graphics.BOTTOM);

      // draw distance label
      g.setColor(Skin.colors[100]);
      titleFont.drawText(g, distText, buttonRow.getWidth(), mapBottom+2);

      // draw road/heading text
      int nameWidth=width-4;
      g.setColor(Skin.colors[3]);
      if(titleFont.stringWidth(nameCue)<nameWidth)
         titleFont.drawCentered(g, nameCue, width/2, 14);
      else {
         String name=bodyFont.truncate(nameCue, nameWidth);
         bodyFont.drawCentered(g, name, width/2, 14);
      }
      // draw status message, if any
      PositionSource source=Lightpilot.gpsReceiver;
      String message=null;
      // Only one status message is shown: pause first, then the hasFix test, then simulated
      // position.
      if(navigator.requestPending)
         message="Navigation pausad";
      else if(source.hasFix())
         message="Ingen GPS Signal";
      else if(source.position.state==3)
         message="Simulerar position";
      if(message!=null)
         headerFont.drawBanner(g, message, true, width/2, height-headerFont.height+1, 99, 3);

      // draw warnings, if any
      if(warnings!=null) {
         // Screens 160 pixels high or less get a one-line warning panel, and larger ones two
         // lines.
         int lines=Lightpilot.activeScreen.height<=160?1:2;
         signPanel.layoutText(warnings, width-12, width/2, lines);
         signPanel.paint(g, 13+titleFont.height);
      }
   }

   private void drawInfoPanel(Graphics g, int width) {
      int timeLeft=navigator.getEta();
      int speed=Lightpilot.gpsReceiver.getAverageSpeed();
      String distStr=NavUtils.formatDistance(navigator.getDistanceToEnd());
      String totalStr=NavUtils.formatDistance(navigator.getRoute().remainingDistance);
      String remainStr=NavUtils.formatDuration(timeLeft);
      String speedStr=NavUtils.formatSpeed(navigator.getSnappedPosition().count, true);
      String etaStr=NavUtils.formatTimeFromNow(timeLeft);
      String vStr=speed==-1?"":NavUtils.formatSpeed(speed, true);
      // Values are aligned at a column wide enough for "1000.0 km". Rows are drawn upward from
      // just above mapBottom, with 3 extra pixels between groups.
      int x1=3, x2=width-bodyFont.stringWidth("1000.0 km")-3, dy=bodyFont.height-1, y=mapBottom-3-dy;
      // draw info from the bottom up
      g.setColor(Skin.colors[3]);

      boldFont.drawText(g, "Hastighet:", x1, y);
      bodyFont.drawText(g, speedStr, x2, y);
      y-=dy+3;

      boldFont.drawText(g, "ETA:", x1, y);
      bodyFont.drawText(g, etaStr, x2, y);
      y-=dy;

      boldFont.drawText(g, "K\u00f6rtid:", x1, y);
      bodyFont.drawText(g, remainStr, x2, y);
      y-=dy+3;

      boldFont.drawText(g, "Totalt:", x1, y);
      bodyFont.drawText(g, totalStr, x2, y);
      y-=dy;

      boldFont.drawText(g, "Avst\u00e5nd:", x1, y);
      bodyFont.drawText(g, distStr, x2, y);
   }

   public void onRouteChanged(int oldIndex, int newIndex) {
      // A falling index means the current waypoint has already been announced. Arrival is marked
      // done only if the position is already inside the near-warning range.
      if(oldIndex > newIndex) {
         int dist=navigator.getRemainingDistance();
         int speed=navigator.getSpeed();
         rerouting=false;
         waypointAnnounced=true;
         // already within range of the waypoint: don't announce arrival again
         arrivalAnnounced=checkNearWarning(dist, speed, (speed*13)/100, navigator.getCurrentWaypoint())!=-1;
      } else {
         // Moving forward resets every announcement for the new waypoint.
         rerouting=false;
         waypointAnnounced=false;
         arrivalAnnounced=false;
         int index=navigator.getWaypointIndex();
         Route route=navigator.getRoute();
         // approaching turns are only announced when the previous segment is fast
         turnAnnounced=route.getSegment(route.findSegmentIndex(index) - 1).speed < 71;
      }
      // remember the following waypoint if it comes soon after the current one
      nextWaypoint=null;
      nextWaypointDistance=0;
      TurnSegment next=navigator.getNextWaypoint();
      if(next!=null) {
         int distance=navigator.getSegmentLength();
         if(isWaypointInRange(next, distance)) {
            nextWaypoint=next;
            nextWaypointDistance=distance;
         }
      }
   }

   /**
    * Returns whether to show next waypoint for a specific turn segment.
    * @param turn
    * @param distance
    */
   private boolean isWaypointInRange(TurnSegment turn, int distance) {
      // Motorway exits allow 200, turn type 32 allows 150, and anything else, including null,
      // allows 80.
      if(turn!=null) {
         if(turn.isMotorwayExit())
            return distance < 200;
         if(turn.getTurnType()==32)
            return distance < 150;
      }
      return distance < 80;
   }

   /**
    * Checks if the user should be notified that a turn is approaching.
    * Returns the adjusted distance to the turn, or -1 if no announcement is due.
    * @param distance distance in meters
    */
   private int checkApproachWarning(int distance, int offset, TurnSegment turn) {
      // Each window is 100 wide. If the position passes a whole window between two calls, that
      // announcement is skipped.
      int dist=distance-offset*router.computeFlagCount(turn, true, false);
      if(Settings.showHints) {
         // distance in yards, announce at about one mile
         int adjusted=(dist*1094)/1000;
         return (adjusted>=1760 && adjusted<1860)?dist:-1;
      }
      // In metres, there are two windows: 1500–1599 and 1000–1099.
      return ((dist>=1500 && dist<1600) ||
            (dist>=1000 && dist<1100))?dist:-1;
   }

   private int checkTurnWarning(int distance, int speed, int offset, TurnSegment stepsize) {
      int flags=router.computeFlagCount(stepsize, true, false);
      // the following waypoint is announced together with this one
      if(nextWaypoint!=null)
         flags=router.computeFlagCount(nextWaypoint, false, true);
      int dist=distance-offset*flags;
      // Fires below 700 once dist ≤ 100 + 4.5·speed. For example, speed 50 triggers at 325 or
      // closer.
      if(dist < 700)
         return (dist*10<=1000+speed*45?dist:-1);
      return -1;
   }

   private int checkNearWarning(int distance, int speed, int offset, TurnSegment stepsize) {
      int flags=router.computeFlagCount(stepsize, false, false);
      if(nextWaypoint!=null)
         flags=router.computeFlagCount(nextWaypoint, false, true);
      int dist=distance-offset*flags;
      // Fires below 100 once dist ≤ 10 + 0.4·speed. For example, speed 50 triggers at 30 or
      // closer.
      if(dist<100)
         return (dist*10<=100+speed*4?dist:-1);
      return -1;
   }

   public void handleCommand(short command) {
      switch(command) {
      case 0:
         // At the destination, cancelling leaves without a confirmation dialog.
         if(navigator.getState()==5) {
            Lightpilot.navigateTo(0);
            break;
         }
         Lightpilot.setOverlay(new RouteMenu("Avbryt navigation",
               "Vill du avbryta den p\u00e5g\u00e5ende navigationen?", "Ja", "Nej",
               this, (short)32, null));
         break;

      case 20:
         PoiSearchScreen.showSearch(1, null);
         break;

      case 30:
         Lightpilot.switchScreen(8, false);
         break;

      case 31:
         Lightpilot.switchScreen(15, false);
         break;

      case 32:
         // A summary is shown only once the route has passed node 1. The navigator is stopped
         // after the overlay is chosen in either branch.
         if(navigator.getRoute()!=null && navigator.getNodeIndex()>1) {
            // show route summary
            Lightpilot.setOverlay(new RouteSummaryScreen(false, true));
         } else {
            Lightpilot.navigateTo(0);
            Lightpilot.clearOverlay();
         }
         navigator.stop();
         break;

      case 67:
         mapView.toggleCompact();
         updateView(false);
         break;

      case 400:
         startNavigation();
         break;

      case 401:
         navigator.requestPending=true;
         // The pause item becomes a resume item (402), and the command strip is refreshed so the
         // label changes.
         actions[1]=MenuCommand.create("\u00c5teruppta navigation", (short)402, 2);
         display.updateCommands();
         updateView(false);
         break;

      case 402:
         navigator.requestPending=false;
         // Resuming while off route with Settings.soundOn reroutes at once.
         if(navigator.getState()==4 && Settings.soundOn)
            navigator.requestRoute(navigator.getRoute().context, Settings.offset, true);
         actions[1]=MenuCommand.create("Pausa navigation", (short)401, 2);
         display.updateCommands();
         updateView(false);
         break;

      case 403:
         ((MapView2)Lightpilot.getScreen(4)).showRoute(navigator.getRoute());
         break;

      case 404:
         // goto list of turns
         ((RouteInstructionScreen)Lightpilot.getScreen(7)).buildEntries(navigator.getRoute());
         Lightpilot.switchScreen(7, false);
         break;

      case 700:
         Lightpilot.navigateTo(0);
         break;

      default:
         break;
      }
   }

   public void startNavigation() {
      // Cleared first so that updateNavigation does not start a second reroute.
      autoStartPending=false;
      Navigator nav=Lightpilot.navigator;
      // reroute
      nav.requestRoute(nav.getRoute().context, Settings.offset, true);
   }
}
