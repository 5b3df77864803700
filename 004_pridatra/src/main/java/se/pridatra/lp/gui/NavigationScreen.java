/*
 * Drives the turn-by-turn driving view. updateState polls the shared navigation state and position
 * tracker, decides when turn announcements are spoken, and switches periodic updating on or off.
 * paint draws the progress bar, turn icon, distance, header, map or trip figures and status line
 * from that same state. Announcement timing comes from three distance windows (checkSpeedWarning,
 * checkApproach, checkTurnAhead) and the per-turn flags warned, deviated and wrongRoute, which
 * updateRouteState resets as the route position moves on. Route events arrive through
 * handleCommand, keys map onto onCommand codes, and a reroute either runs at once or waits in
 * rerouteWaiting until updateState sees a GPS fix.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.NavigationState;
import se.pridatra.lightpilot.PositionTracker;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteOption;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.route.TurnPoint;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.SoundBank;
import se.pridatra.lp.util.Utils;

public class NavigationScreen extends BaseScreen {
   private NavigationState navigation = null;
   private SoundBank soundBank = null;
   private RouteLabel routeLabel = new RouteLabel();
   private MapRenderer infoPanel = null;
   /**
    * When true the map fills the middle panel; when false drawInfoPanel shows trip figures there
    * instead. Keys 2, 5 and 8 toggle it.
    */
   private boolean infoVisible = true;
   private boolean pending = false;
   /**
    * Set once any announcement for the current turn has played, which blocks the early
    * distance-window announcement; updateRouteState may also preset it.
    */
   private boolean warned = false;
   /**
    * Set after an approach or turn-ahead announcement. It blocks further approach announcements
    * and lets paint show the following step.
    */
   private boolean deviated = false;
   /**
    * Set when the turn-ahead stage is reached, so that stage fires only once per turn.
    */
   private boolean wrongRoute = false;
   /**
    * Following turn chained with the current one. updateRouteState picks it only when it lies
    * within isWithinRange, and stepDistance holds its distance.
    */
   private TurnInstruction nextStep = null;
   private int stepDistance = 0;
   /**
    * Set by a wrong-way event while automatic rerouting is on; updateState performs the deferred
    * reroute once conditions allow.
    */
   private boolean rerouteWaiting = false;
   /**
    * Last position state seen, compared in updateState so the no-GPS warning fires only on a
    * change.
    */
   private int gpsStatus = 2;
   /**
    * Vertical bounds of the middle panel, between the header and the bottom bar image.
    */
   private int panelTop = 0;
   private int panelBottom = 0;
   /**
    * Centre x of the following-step distance label in the bottom bar.
    */
   private int labelX = 0;
   /**
    * Whether periodic updates are wanted. setUpdating wakes the thread only when this changes from
    * false to true.
    */
   private boolean updating = false;
   private Thread updateThread = null;

   public NavigationScreen(MainCanvas canvas) {
      super(canvas, 3, 6);
      this.commands = new Command2[5];
      this.commands[0] = Command2.create("Rutta om", (short)400, 1);
      this.commands[1] = Command2.create("Pausa navigation", (short)401, 2);
      this.commands[2] = Command2.create("Visa \u00f6versikt", (short)403, 2);
      this.commands[3] = Command2.create("S\u00f6k POI", (short)20, 2);
      this.commands[4] = Command2.createFlagged("Avbryt navigation", (short)0, 2, true, 2);
      // The panel starts below the 15-pixel top offset used throughout paint, one large-font line
      // for the header, and an 8-pixel strip for the progress bar drawn at panelTop - 6.
      this.panelTop = 15 + largeFont.height + 8;
      this.active = false;
      this.navigation = Lightpilot.navigationState;
      this.soundBank = Lightpilot.soundBank;
      this.infoPanel = new MapRenderer();
   }

   public void layout() {
      Image bar = Skin.getImage(13);
      // This leaves room for the bar image plus one separator row; paint draws the line at
      // panelBottom and the image at panelBottom + 1.
      this.panelBottom = this.height - bar.getHeight() - 1;
      this.infoPanel.setViewport(0, this.panelTop, this.width, this.panelBottom - this.panelTop);
      // Centres a label as wide as the sample text so that its right edge meets the screen edge.
      // For example, width 176 and a sample width of 30 give labelX 161.
      this.labelX = this.width - smallFont.stringWidth("150 m") / 2;
   }

   public void setInfoVisible(boolean visible) {
      this.infoVisible = visible;
   }

   public boolean onKey(int key, boolean repeated) {
      switch(key) {
      // Key 2 opens the instruction list while the map is shown, otherwise it brings the map back.
      // Keys 5 and 8 do the reverse and hide the map first.
      case 2:
         if (this.infoVisible) {
            this.onCommand((short)404);
         } else {
            this.infoVisible = true;
            this.setFullscreen(false);
         }
         break;
      case 5:
      case 8:
         if (this.infoVisible) {
            this.infoVisible = false;
            this.setFullscreen(false);
         } else {
            this.onCommand((short)404);
         }
         break;
      case 48:
         this.onCommand((short)0);
         return false;
      case 49:
         this.onCommand((short)67);
         return false;
      case 50:
         this.onCommand((short)400);
         return false;
      case 51:
         return false;
      case 52:
         return false;
      // Key 53 toggles pause by sending resume (402) or pause (401).
      case 53:
         if (this.navigation.paused) {
            this.onCommand((short)402);
         } else {
            this.onCommand((short)401);
         }

         return false;
      case 56:
         this.onCommand((short)403);
      }

      return false;
   }

   public void handleCommand(int event) {
      // This is cleared on every event, so a pending reroute survives only if this event is
      // another wrong-way report with auto reroute on.
      this.rerouteWaiting = false;
      switch(event) {
      case 3:
         // Passing 0 and 1 takes the else branch of updateRouteState, which resets per-turn
         // tracking. Any open confirm dialog, such as the wrong-way question, is then closed.
         this.updateRouteState(0, 1);
         if (Lightpilot.currentPopup instanceof ConfirmDialog) {
            Lightpilot.dismiss();
         }
         break;
      case 4:
         if (!this.navigation.paused) {
            // With auto reroute on, the recalculation is left to updateState, which waits for a
            // fix and no progress popup. Otherwise the user is asked, and the dialog carries
            // command 400 back to onCommand.
            if (Settings.autoReroute) {
               this.rerouteWaiting = true;
            } else {
               Lightpilot.show(new ConfirmDialog("Fel v\u00e4g", "Du k\u00f6r fel v\u00e4g.\nVill du r\u00e4kna om din rutt?", "Ja", "Nej", this, (short)400, null));
            }

            this.soundBank.playSound((byte)51, (byte)0);
         }
         break;
      case 5:
         if (!this.navigation.paused) {
            this.soundBank.playSound((byte)48, (byte)0);
         }

         // Screen types 6 and 7 open the summary in its from-map mode.
         int screenType = Lightpilot.getScreenType();
         boolean fromMap = screenType == 6 || screenType == 7;
         Lightpilot.show(new RouteSummary(true, fromMap));
      }

   }

   public void updateState() {
      Compass position = Lightpilot.positionTracker.currentPosition;
      int state = this.navigation.getState();
      this.navigation.getRoute();
      // The no-GPS warning fires only on a change to position state 2 that does not come from
      // state 3, and only in navigation states 2, 3 or 4. The new state is remembered in every
      // case.
      if (this.gpsStatus != position.state) {
         if (position.state == 2 && this.gpsStatus != 3 && (state == 4 || state == 2 || state == 3)) {
            this.soundBank.playSound((byte)51, (byte)0);
            Lightpilot.showMessage("Information", "Varning: Ingen GPS ansluten.", null).setTimeout(10000L);
         }

         this.gpsStatus = position.state;
      }

      if (state == 4) {
         // The deferred reroute runs only in state 4, unpaused, with no progress popup already up
         // and a position fix.
         if (!this.navigation.paused && this.rerouteWaiting && !(Lightpilot.currentPopup instanceof ProgressPopup) && position.hasFix()) {
            this.reroute();
         }
      } else if (state == 3) {
         int distance = this.navigation.getDistanceToTurn();
         TurnPoint turnPoint = this.navigation.getCurrentTurn();
         int speed = this.navigation.getSpeed();
         TurnInstruction turn = turnPoint.turn;
         // speedFactor scales an announcement length by speed. At speed 20 it is 20 * 13 / 100 =
         // 2, so a length of 3 moves each window 6 units earlier.
         int speedFactor = speed * 13 / 100;
         int turnAhead = this.checkTurnAhead(distance, speed, speedFactor, turn);
         int approach = this.checkApproach(distance, speed, speedFactor, turn);
         int early = this.checkSpeedWarning(distance, speedFactor, turn);
         // Windows are tested nearest first (turn-ahead, then approach, then early warning), so at
         // most one announcement plays per update.
         if (turnAhead != -1) {
            if (!this.wrongRoute) {
               // The flags are set even when nothing is spoken (paused, kind 44, or isNotFerry
               // false), so the announcement is not replayed late.
               if (turn != null && turn.getKind() != 44 && turn.isNotFerry() && !this.navigation.paused) {
                  // A following step that is absent or of kind 44 is not chained; otherwise both
                  // turns are announced together.
                  if (this.nextStep == null || this.nextStep.getKind() == 44) {
                     // A non-directional turn is spoken here only if no approach announcement has
                     // played yet.
                     if (turn.isDirectional() || !this.deviated) {
                        this.soundBank.announceTurn(turn);
                     }
                  } else {
                     this.soundBank.announceTurnPair(turn, this.nextStep);
                  }
               }

               this.warned = true;
               this.wrongRoute = true;
               this.deviated = true;
            }
         } else if (approach != -1 && !this.deviated) {
            if (turn.isNotFerry() && !this.navigation.paused) {
               if (this.nextStep == null || this.nextStep.getKind() == 44) {
                  this.soundBank.announceTurnAt(turn, approach);
               } else {
                  this.soundBank.announceTurnPairAt(turn, approach, this.nextStep);
               }
            }

            this.warned = true;
            this.deviated = true;
         } else if (early != -1 && !this.warned) {
            this.warned = true;
            if (turn.isNotFerry() && !this.navigation.paused) {
               this.soundBank.announceTurnAt(turn, early);
            }
         }
      }

      // Updates stop in states 0 and 5 or while paused, and run in every other state.
      if (state == 0 || state == 5 || this.navigation.paused) {
         this.setUpdating(false);
      } else {
         this.setUpdating(true);
      }

   }

   public void paint(Graphics graphics) {
      Image bar = Skin.getImage(13);
      graphics.setColor(Skin.colors[3]);
      graphics.drawLine(0, this.panelTop - 1, this.width, this.panelTop - 1);
      graphics.drawLine(0, this.panelBottom, this.width, this.panelBottom);
      graphics.setColor(Skin.colors[2]);
      // Fills the header band from y 15 to just above the separator at panelTop - 1, and then the
      // bottom bar area below panelBottom.
      graphics.fillRect(0, 15, this.width, this.panelTop - 1 - 15);
      graphics.fillRect(0, this.panelBottom + 1, this.width, this.height - this.panelBottom);
      graphics.drawImage(bar, 0, this.panelBottom + 1, 0);
      // Without a route, only the empty middle panel is drawn.
      if (this.navigation.getRoute() == null) {
         graphics.setColor(Skin.colors[2]);
         graphics.fillRect(0, this.panelTop, this.width, this.panelBottom - this.panelTop);
         return;
      }

      int distance = this.navigation.getDistanceToTurn();
      int state = this.navigation.getState();
      TurnPoint turnPoint = this.navigation.getCurrentTurn();
      Compass position = null;
      String distanceText;
      // Under 10 units from the turn, a fixed word replaces the number.
      if (distance < 10) {
         distanceText = "Nu";
      } else {
         distanceText = Utils.formatDistance(distance);
      }

      String headerText = "";
      int progress = 0;
      switch(state) {
      case 0:
      case 1:
         graphics.setColor(Skin.colors[2]);
         graphics.fillRect(0, this.panelTop, this.width, this.panelBottom - this.panelTop);
         return;
      // In states 2 and 4, close to the turn point the text shows the distance back to the route
      // and the header shows the street name. Otherwise an arrow points along the bearing.
      case 2:
      case 4:
         progress = this.navigation.getProgress();
         position = Lightpilot.positionTracker.currentPosition;
         if (distance < 10) {
            distanceText = Utils.formatShortDistance(this.navigation.getDistanceToRoute());
            headerText = this.navigation.getStreetName();
         } else {
            headerText = "F\u00f6lj visaren";
            int bearing = this.navigation.getBearing();
            Utils.drawArrow(graphics, 23, this.panelBottom + 21, 17, bearing);
         }
         break;
      case 3:
         progress = this.navigation.getProgress();
         headerText = turnPoint.streetName;
         position = this.navigation.getPosition();
         graphics.setColor(Skin.colors[97]);
         turnPoint.turn.draw(graphics, 1, this.panelBottom + bar.getHeight() / 2, 0);
         // The following step is drawn only after an announcement has covered the current turn,
         // and its distance only when above 10.
         if (this.nextStep != null && this.deviated) {
            if (this.stepDistance > 10) {
               smallFont.drawCentered(graphics, Utils.formatDistance(this.stepDistance), this.labelX, this.panelBottom + 22);
            }

            this.nextStep.draw(graphics, this.labelX - 15, this.panelBottom + 12, 1);
         }
         break;
      // State 5 shows a full progress bar, a zero distance and a kind-44 instruction icon.
      case 5:
         headerText = "Destinationen n\u00e5dd";
         distanceText = Utils.formatDistance(0);
         progress = 1000;
         position = Lightpilot.positionTracker.currentPosition;
         graphics.setColor(Skin.colors[97]);
         (new TurnInstruction(44)).draw(graphics, 1, this.panelBottom + bar.getHeight() / 2, 0);
      }

      RouteSegment segment = null;
      if (state == 3) {
         segment = this.navigation.getCurrentSegment();
      }

      if (this.infoVisible) {
         this.infoPanel.drawMap(graphics, position);
         // The street box is centred 4 pixels above the panel bottom and sized to the truncated
         // name plus padding. An empty name draws nothing.
         if (state == 3 && Settings.showStreetName) {
            String street = smallFont.truncate(this.navigation.getStreetName(), this.width - 12);
            if (street.length() > 0) {
               int boxWidth = smallFont.stringWidth(street) + 4;
               int boxHeight = smallFont.height + 1;
               int boxY = this.panelBottom - boxHeight - 4;
               int boxX = (this.width - boxWidth) / 2;
               Utils.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, 88, 90, 91);
               graphics.setColor(Skin.colors[89]);
               smallFont.drawString(graphics, street, boxX + 3, boxY + 2);
            }
         }
      } else {
         graphics.setColor(Skin.colors[2]);
         graphics.fillRect(0, this.panelTop, this.width, this.panelBottom - this.panelTop);
         this.drawInfoPanel(graphics, this.width);
      }

      // Progress runs from 0 to 1000 over width - 18 pixels, leaving room for the 18-pixel car. At
      // width 176 and progress 500, carX = 500 * 158 / 1000 = 79, so the track runs left of x 79
      // and right of x 97.
      int carX = progress * (this.width - 18) / 1000;
      graphics.setColor(3355545);
      graphics.fillRect(1, this.panelTop - 6, carX - 1, 3);
      graphics.setColor(10066380);
      graphics.fillRect(carX + 18, this.panelTop - 6, this.width - carX - 19, 3);
      // Anchor 33 is HCENTER | BOTTOM, so the car is centred on carX + 9 with its bottom at
      // panelTop - 2.
      graphics.drawImage(Utils.loadImage("/pic/progressCar.png"), carX + 9, this.panelTop - 2, 33);
      graphics.setColor(Skin.colors[97]);
      largeFont.drawString(graphics, distanceText, bar.getWidth(), this.panelBottom + 2);
      graphics.setColor(Skin.colors[3]);
      int maxWidth = this.width - 4;
      // A header that fits is drawn in the large font; otherwise it switches to the medium font,
      // truncated to width - 4.
      if (largeFont.stringWidth(headerText) < maxWidth) {
         largeFont.drawCentered(graphics, headerText, this.width / 2, 16);
      } else {
         headerText = mediumFont.truncate(headerText, maxWidth);
         mediumFont.drawCentered(graphics, headerText, this.width / 2, 16);
      }

      PositionTracker tracker = Lightpilot.positionTracker;
      String status = null;
      // Only one status line shows: pause takes priority over a lost signal, which takes priority
      // over position state 3.
      if (this.navigation.paused) {
         status = "Navigation pausad";
      } else if (tracker.isSignalLost()) {
         status = "Ingen GPS Signal";
      } else if (tracker.currentPosition.state == 3) {
         status = "Simulerar position";
      }

      if (status != null) {
         captionFont.drawHighlighted(graphics, status, true, this.width / 2, this.height - captionFont.height + 1, 96, 3);
      }

      // The route label appears only in state 3, just under the header line.
      if (segment != null) {
         this.routeLabel.setRoute(segment, this.width - 12, this.width / 2);
         this.routeLabel.paint(graphics, 15 + largeFont.height);
      }
   }

   private void drawInfoPanel(Graphics graphics, int panelWidth) {
      int remainingTime = this.navigation.getRemainingTime();
      int averageSpeed = Lightpilot.positionTracker.getAverageSpeed();
      String distanceText = Utils.formatDistance(this.navigation.getRemainingDistance());
      String totalText = Utils.formatDistance(this.navigation.getRoute().totalDistance);
      String driveTimeText = Utils.formatDuration(remainingTime);
      String speedText = Utils.formatSpeed(this.navigation.getPosition().speed, true);
      String etaText = Utils.formatEta(remainingTime);
      String averageSpeedText;
      if (averageSpeed == -1) {
         averageSpeedText = "";
      } else {
         averageSpeedText = Utils.formatSpeed(averageSpeed, true);
      }

      // Values share one column placed so that the widest expected value ends 3 pixels from the
      // right edge. Rows stack upward from the panel bottom, with an extra 3 pixels between
      // groups.
      int labelLeft = 3;
      int valueLeft = panelWidth - mediumFont.stringWidth("1000.0 km") - 3;
      int lineHeight = mediumFont.height - 1;
      int y = this.panelBottom - 3 - lineHeight;
      graphics.setColor(Skin.colors[3]);
      smallFont.drawString(graphics, "Hastighet:", labelLeft, y);
      mediumFont.drawString(graphics, speedText, valueLeft, y);
      y -= lineHeight + 3;
      smallFont.drawString(graphics, "ETA:", labelLeft, y);
      mediumFont.drawString(graphics, etaText, valueLeft, y);
      y -= lineHeight;
      smallFont.drawString(graphics, "K\u00f6rtid:", labelLeft, y);
      mediumFont.drawString(graphics, driveTimeText, valueLeft, y);
      y -= lineHeight + 3;
      smallFont.drawString(graphics, "Totalt:", labelLeft, y);
      mediumFont.drawString(graphics, totalText, valueLeft, y);
      y -= lineHeight;
      smallFont.drawString(graphics, "Avst\u00e5nd:", labelLeft, y);
      mediumFont.drawString(graphics, distanceText, valueLeft, y);
      // The route-type caption sits at the top of the panel, centred in the panel width.
      int centerX = this.left + panelWidth / 2;
      y = this.panelTop + 3;
      captionFont.drawCentered(graphics, "Typ av rutt:", centerX, y);
      y += captionFont.height - 2;
      mediumFont.drawCentered(graphics, RouteOption.getLabel(this.navigation.getRoute().index), centerX, y);
   }

   public void updateRouteState(int current, int previous) {
      // When current exceeds previous, the approach stage counts as done, and so does the
      // turn-ahead stage if the turn is already inside that window. This avoids an immediate burst
      // of announcements.
      if (current > previous) {
         int distance = this.navigation.getDistanceToTurn();
         int speed = this.navigation.getSpeed();
         this.pending = false;
         this.deviated = true;
         this.wrongRoute = this.checkTurnAhead(distance, speed, speed * 13 / 100, this.navigation.getCurrentTurn().turn) != -1;
      } else {
         this.pending = false;
         this.deviated = false;
         this.wrongRoute = false;
         int pointIndex = this.navigation.getPointIndex();
         Route route = this.navigation.getRoute();
         // Otherwise every stage resets, except that warned starts true when the named point
         // before the current one has a roadType below 71, which skips the early announcement for
         // this turn.
         this.warned = route.getNamedPoint(route.findNamedPointIndex(pointIndex) - 1).roadType < 71;
      }

      // nextStep is re-chosen only within isWithinRange. For example, a keep-highway turn 150 away
      // qualifies, while an ordinary turn needs to be under 80.
      this.nextStep = null;
      this.stepDistance = 0;
      TurnPoint following = this.navigation.getNextTurn();
      if (following != null) {
         TurnInstruction turn = following.turn;
         int distance = this.navigation.getNextTurnDistance();
         if (turn != null && this.isWithinRange(turn, distance)) {
            this.nextStep = turn;
            this.stepDistance = distance;
         }
      }

   }

   /**
    * The limits are 200 for keep-highway turns, 150 for kind 32 and 80 otherwise, including a null
    * turn.
    */
   private boolean isWithinRange(TurnInstruction turn, int distance) {
      if (turn != null) {
         if (turn.isKeepHighway()) {
            return distance < 200;
         }

         if (turn.getKind() == 32) {
            return distance < 150;
         }
      }

      return distance < 80;
   }

   private int checkSpeedWarning(int distance, int speedFactor, TurnInstruction turn) {
      // Subtracts the spoken length scaled by speedFactor, so speech ends near the window. Returns
      // remaining when inside a window, or -1.
      int remaining = distance - this.soundBank.getAnnouncementLength(turn, true, false) * speedFactor;
      if (Settings.imperialUnits) {
         // metres to yards
         int yards = remaining * 1094 / 1000;
         // For example, remaining 1620 gives 1620 * 1094 / 1000 = 1772 yards, which lies inside
         // 1760 to 1859, so 1620 is returned.
         return yards >= 1760 && yards < 1860 ? remaining : -1;
      } else {
         // The metric windows are 1500 to 1599 and 1000 to 1099. Only the first one reached
         // speaks, because updateState then sets warned.
         return remaining >= 1500 && remaining < 1600 || remaining >= 1000 && remaining < 1100 ? remaining : -1;
      }
   }

   private int checkApproach(int distance, int speed, int speedFactor, TurnInstruction turn) {
      int length = this.soundBank.getAnnouncementLength(turn, true, false);
      // When a following step exists, the length of its chained announcement is used instead.
      if (this.nextStep != null) {
         length = this.soundBank.getAnnouncementLength(this.nextStep, false, true);
      }

      int remaining = distance - length * speedFactor;
      // The window widens with speed: remaining must be under 700 and at most (1000 + 45 * speed)
      // / 10, which is 190 at speed 20.
      if (remaining < 700) {
         return remaining * 10 <= 1000 + speed * 45 ? remaining : -1;
      } else {
         return -1;
      }
   }

   private int checkTurnAhead(int distance, int speed, int speedFactor, TurnInstruction turn) {
      int length = this.soundBank.getAnnouncementLength(turn, false, false);
      if (this.nextStep != null) {
         length = this.soundBank.getAnnouncementLength(this.nextStep, false, true);
      }

      int remaining = distance - length * speedFactor;
      // A tighter window: remaining must be under 100 and at most (100 + 4 * speed) / 10, which is
      // 18 at speed 20. Distance 16 with length 3 and speedFactor 2 leaves 10, which qualifies.
      if (remaining < 100) {
         return remaining * 10 <= 100 + speed * 4 ? remaining : -1;
      } else {
         return -1;
      }
   }

   public void onCommand(short command) {
      switch(command) {
      case 0:
         // In state 5 command 0 leaves straight away; otherwise a confirm dialog sends command 32
         // back to this screen.
         if (this.navigation.getState() == 5) {
            Lightpilot.returnToScreen(0);
         } else {
            Lightpilot.show(new ConfirmDialog("Avbryt navigation", "Vill du avbryta den p\u00e5g\u00e5ende navigationen?", "Ja", "Nej", this, (short)32, null));
         }
         break;
      case 20:
         PoiSearchScreen.open(1, null);
         break;
      case 30:
         Lightpilot.showScreen(8);
         break;
      case 31:
         Lightpilot.showScreen(15);
         break;
      case 32:
         // With more than one leg a summary is shown first. Either way, navigation stops after the
         // screen change.
         if (this.navigation.getLegCount() > 1) {
            Lightpilot.show(new RouteSummary(false, true));
         } else {
            Lightpilot.returnToScreen(0);
            Lightpilot.dismiss();
         }

         this.navigation.stop();
         break;
      case 67:
         this.infoPanel.toggleLockZoom();
         this.setFullscreen(false);
         break;
      case 400:
         this.reroute();
         break;
      case 401:
         this.navigation.paused = true;
         // Pause and resume swap the second command entry so the menu offers the opposite action,
         // then refresh the canvas commands.
         this.commands[1] = Command2.create("\u00c5teruppta navigation", (short)402, 2);
         this.display.updateCommands();
         this.setFullscreen(false);
         break;
      case 402:
         this.navigation.paused = false;
         // Resuming in state 4 with auto reroute on recalculates at once from the route owner.
         if (this.navigation.getState() == 4 && Settings.autoReroute) {
            this.navigation.startRoute(this.navigation.getRoute().owner, Settings.routeMode, true);
         }

         this.commands[1] = Command2.create("Pausa navigation", (short)401, 2);
         this.display.updateCommands();
         this.setFullscreen(false);
         break;
      case 403:
         // Screens 4 and 7 are cast to concrete classes, so those ids must map to MapScreen and
         // InstructionsScreen.
         MapScreen mapScreen = (MapScreen)Lightpilot.getScreen(4);
         mapScreen.showRoute(this.navigation.getRoute());
         break;
      case 404:
         InstructionsScreen instructions = (InstructionsScreen)Lightpilot.getScreen(7);
         instructions.loadRoute(this.navigation.getRoute());
         Lightpilot.showScreen(7);
         break;
      case 700:
         Lightpilot.returnToScreen(0);
      }

   }

   public void reroute() {
      // The deferred flag is cleared first so updateState does not start a second recalculation.
      this.rerouteWaiting = false;
      NavigationState state = Lightpilot.navigationState;
      state.startRoute(state.getRoute().owner, Settings.routeMode, true);
   }

   public void setUpdating(boolean enabled) {
      // The wake decision is made before updating changes, so only a false-to-true change with a
      // thread present notifies. notify needs the thread object's monitor, hence the synchronized
      // block.
      boolean wake = this.updateThread != null && enabled && !this.updating;
      this.updating = enabled;
      if (wake) {
         synchronized(this.updateThread) {
            this.updateThread.notify();
         }
      }

   }
}
