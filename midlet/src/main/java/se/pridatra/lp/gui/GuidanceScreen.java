/*
 * Runs the turn-by-turn guidance view. update() warns when the GPS connection drops, decides when
 * voice announcements fire for the current turn using three distance windows, and passes the raw
 * or snapped position to the map drawer. paint() draws the bottom bar with the turn pictogram,
 * distance and progress, plus one of three middle views chosen by displayMode. updateRoute()
 * resets the one-shot announcement flags when the turn changes and picks a closely following turn
 * to announce with it. Keys and menu commands go to onCode(), which opens screens, pauses or stops
 * navigation and toggles night modes.
 */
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

public class GuidanceScreen extends Page {
	
	/**
	 * displayMode cycles NORMAL, INFO, MAP. LEFT steps backwards and RIGHT or FIRE forwards,
	 * wrapping at both ends.
	 */
	private static int MODE_NORMAL = 0;
	private static int MODE_INFO = 1;
	private static int MODE_MAP = 2;
	
	private RouteNavigator navigator = null;
	private VoiceOutput alarm = null;
	
	private TwoLineLabel multiLineText = new TwoLineLabel();
	
	//
	// The map drawer
	//
	private VectorMapView mapView = null;
	private int displayMode = MODE_NORMAL;
	private boolean showArrows = true;
	
	//
	// Navigation state
	//
	private TextPainter font = null;
	/**
	 * One-shot flags for the current turn: distanceAnnounced covers the long-range call,
	 * routeAnnounced the near call and waypointReached the final call. update() sets them and
	 * updateRoute() resets them.
	 */
	private boolean distanceAnnounced = false;
	private boolean waypointReached = false;
	private boolean routeAnnounced = false;
	
	/**
	 * Set in updateRoute() only when the next turn lies within isInRange() of the current one. It
	 * then changes cue lengths, the spoken phrase and the bottom bar.
	 */
	private Turn targetRoute = null; // The maneuver following the upcoming one
	private int bannerHeight = 0;
	/**
	 * Length of the current segment when targetRoute was chosen, otherwise 0.
	 */
	private int targetDistance = 0;
	/**
	 * Starting at 2 means update() fires the lost-GPS warning only after the position state
	 * actually changes.
	 */
	private int lastGpsState = 2;
	private String title4 = null;
	
	
	//
	// The layout
	//
	public static int separatorY = 0;
	private int timeX = 0;
	private int mapSpacingY = 0; // Height of the small pictogram
	private int mapSpacingX = 0;

	public GuidanceScreen(MainCanvas mc) {
		super(mc, 3, 5);
		this.closable = false;
		this.bannerHeight = 26 + ListScreen.defaultStyle.lineHeight + 8;
		this.visible = false;
        this.navigator = Lightpilot.navigation;  
        this.alarm = Lightpilot.audio;
        
        // Create mapview
        mapView = new MapDrawer3D();
        mapSpacingX = Turn.getSmallPictogramWidth();
        mapSpacingY = Turn.getSmallPictogramHeight();
        
        // Create font
        font = ListScreen.scrollMetrics;
        
	}
	
	
	public void layout() {
		// The bottom bar is the large pictogram's height plus 6 pixels tall, and the map viewport
		// fills from y 26 down to it.
		separatorY = height - Turn.getPictogramHeight() - 6;
		mapView.setViewport(0, 26, width, separatorY - 26);
		// Centre line for right-hand bottom texts. For example, width 240 and a 60-pixel sample
		// time give 210, so centred text of that width ends at the right edge.
		timeX = width - font.measureWidth("12:23 PM") / 2;
	}
	

	public void onShow() {
		
		
	}
	

	public boolean handleKey(int keyCode, boolean repeated) {
		
		switch (keyCode) {
		
			// In map mode UP and DOWN step through the route's turns and consume the key. In
			// normal mode they pan the map, repainting only when pan() reports a change. The info
			// view ignores them.
			case Canvas.UP:
			case Canvas.DOWN:
				if (displayMode == MODE_MAP) {
					if (keyCode == Canvas.UP)
						navigator.getRoute().moveToPrevious();
					else
						navigator.getRoute().moveToNext();
					updateDisplay(false);
					return true;
				} else if (displayMode == MODE_NORMAL) {
					if (mapView.pan(keyCode == Canvas.UP)) {
						updateDisplay(false);
					}
				}
				break;

			case Canvas.LEFT:
				// Disable the initial large arrows
				showArrows = false;
				displayMode = (displayMode == MODE_NORMAL) ? MODE_MAP : (displayMode - 1);
				updateDisplay(false);
				break;
					
			case Canvas.RIGHT:
			case Canvas.FIRE:
				// Disable the initial large arrows
				showArrows = false;
				displayMode = (displayMode == MODE_MAP) ? MODE_NORMAL : (displayMode + 1);
				updateDisplay(false);
				break;
		
			case Canvas.KEY_NUM0:
				onCode((short) 0); 
				return false;
			case Canvas.KEY_NUM1:
				onCode((short) 67);
				return false;
			case Canvas.KEY_NUM2:
				onCode((short) 600); 
				return false;
			// Ignored while the position state is 3. Otherwise it sends 602 to resume when busy
			// and 601 to pause when running.
			case Canvas.KEY_NUM5:
				if (Lightpilot.locator.position.state != 3) {
					if (navigator.busy) {
						onCode((short) 602);
					} else {
						onCode((short) 601);
					}
				}
				return false;
			case Canvas.KEY_NUM8:
				onCode((short) 603); 
				return false;
			case Canvas.KEY_NUM9:
				onCode((short) 92); 
				return false;	
				
			// Raw key codes: the first opens the context menu and the other two act like key 0.
			case 268435203:
				Lightpilot.showDialog(new ContextMenu(this));
				break;
				
			case 268435204:
			case 268435205:
				onCode((short) 0);
		    	break;
				
		}
		
		return false;
	}
	

	public void handleCommand(int action) {
		switch (action) {
			case 3: // Update route
				// The forward branch of updateRoute() clears all announcement flags; any open
				// confirmation dialog is then closed.
				updateRoute(0, 1);
				if (Lightpilot.currentDialog instanceof ConfirmDialog) {
					Lightpilot.clearDialog();
				}
				break;
			case 4: // Wrong way
				// Nothing is shown or sent while navigation is paused.
				if (!navigator.busy) {
					// The recalculation prompt is skipped when Settings.autoReroute is set, but the
					// sound is still sent.
					if (!Settings.autoReroute)
						Lightpilot.showDialog(new ConfirmDialog(
								"Fel väg",
								"Du kör fel väg.\nVill du räkna om din rutt?",
								"Ja", "Nej", this, (short) 600, (short) -1, (short) -1, null));
					alarm.sendCode((byte) 39, (byte) 0);
				}
				break;
			
			case 5: // Show more info
				if (!navigator.busy) {
					alarm.sendCode((byte) 36, (byte) 0);
				}
				NavigationInfoScreen.start(true, Lightpilot.getViewType() == 5);
				break;
		}
	}
	
	public void dispose() {
		this.mapView.invalidate();
	}

	public void update() {
		
		int distance = 0;
		
		CompassBar pos = Lightpilot.locator.position;
		int state = navigator.getState();
		boolean busy = navigator.busy;
		
		// Check if the GPS connection was lost
		if (lastGpsState != pos.state) {
			
			// Fires only on a change into position state 2, not coming from 3, while the navigator
			// state is 2, 3 or 4. Repeated updates in the same state do not repeat it.
			if (pos.state == 2 && 
					lastGpsState != 3 &&
					(state == 4 ||
							state == 2 ||
							state == 3)) {
				
				alarm.sendCode((byte) 39, (byte) 0);
				Lightpilot.showMessage("Information", 
						"Varning: Ingen GPS ansluten.", null).scheduleAt(10000L);
			}
			lastGpsState = pos.state;
		}
		
		if (state != 4) {
			
			if (state == 3) {
				distance = navigator.getRemainingDistance();
				Turn upcomingRoad = navigator.getCurrentSegment();
				
				int speed = navigator.getSpeed();
					
				// Scales speed for the trigger helpers, which subtract cue length times this
				// value. For example, speed 500 gives 6, so a cue length of 3 moves a trigger
				// point 18 further out.
				int maxDist = speed * 13 / 1000;
				
				int fTrigger = getFarDistance(distance, speed, maxDist, upcomingRoad);
				int nTrigger = getNearDistance(distance, speed, maxDist, upcomingRoad);
				int fixTrigger = getOffsetDistance(distance, maxDist, upcomingRoad);
				
				// Triggers are checked nearest first. The final one speaks once per turn and also
				// sets the other two flags, so no earlier call can follow it. The near call speaks
				// once, and the offset call speaks the long-range distance once. Nothing is spoken
				// while paused, though the flags are still set.
				if (fTrigger != -1) {
					if (!waypointReached) {
						if (upcomingRoad != null && upcomingRoad.getType() != 44) {
							
							if (upcomingRoad.isRoad() && !busy) {
								// With a close following turn, both turns are announced together.
								// Otherwise the final call is made only for turnable turns or when
								// no near call was made yet.
								if (targetRoute != null && targetRoute.getType() != 44) {
									alarm.announceIfIdle(upcomingRoad, targetRoute);
								} else if (upcomingRoad.isTurnable() || !routeAnnounced) {
									alarm.announceManeuver(upcomingRoad);
								}
							}
						}
						distanceAnnounced = true;
						waypointReached = true;
						routeAnnounced = true;
					}
				} else if (nTrigger != -1 && !routeAnnounced) {
					if (upcomingRoad.isRoad() && !busy) {
						if (targetRoute != null && targetRoute.getType() != 44) {
							alarm.announceDistanceThen(upcomingRoad, nTrigger, targetRoute);
						} else {
							alarm.announceDistance(upcomingRoad, nTrigger);
						}
					}
					distanceAnnounced = true;
					routeAnnounced = true;
				} else if (fixTrigger != -1 && !distanceAnnounced) {
					distanceAnnounced = true;
					if (upcomingRoad.isRoad() && !busy) {
						alarm.announceDistance(upcomingRoad, fixTrigger);
					}
				}
			}
		}
		
		// Determine if we show the route
		boolean showRoute = navigator.isNavigating() && (Lightpilot.getViewType() == 5);
		// On narrow screens the route is drawn only in normal mode.
		if (!MainCanvas.isWide())
			showRoute = showRoute && (displayMode == MODE_NORMAL);
		
		// Update the map
		pos = (state == 3 && !busy)
			? navigator.getSnappedPosition()
			: pos;
			
		mapView.setPosition(pos, showRoute);
	}
	

	public void paint(Graphics g) {
		
		// Paint bottom bar
		g.setColor(Skin.palette[3]);
		// The bottom bar is drawn first, so the early returns for no route or states 0 and 1 still
		// leave it on screen.
		g.drawLine(0, separatorY, width, separatorY);
		
		g.setColor(Skin.palette[2]);
		g.fillRect(0, separatorY + 1, width, height - separatorY);
		
		Route route = navigator.getRoute();
		
		// -------------------------------------------------------------------------
		// Use an empty view if there's no route
		// -------------------------------------------------------------------------
		
		if (route == null) {
			g.setColor(Skin.palette[2]);
			g.fillRect(0, 26, width, separatorY - 26);
			return;
		}
		
		// -------------------------------------------------------------------------
		// Update the position and initialize data
		// -------------------------------------------------------------------------
		
		int distance = navigator.getRemainingDistance();
		int state = navigator.getState();
		String nextInfo = "";
		int progress = 0;
		Turn target = navigator.getCurrentSegment();
		CompassBar pos = null;
		
		PositionTracker gps = Lightpilot.locator;
		String gpsState = null;
		
		// Pause text takes priority over the two GPS texts. Any non-null status suppresses the
		// remaining-distance line and is drawn at the bottom.
		if (navigator.busy) {
			gpsState = "Navigation pausad";
		} else if (gps.hasValidFix()) {
			gpsState = "Ingen GPS Signal";
		} else if (gps.position.isBusy()) {
			gpsState = "Simulerar position";
		}
		
		// Under 10 the distance reads "Nu". States 2 and 4 replace it with a compass direction at
		// that range.
		String nextDistance = (distance < 10) ? "Nu" : NavigationUtils.formatDistance(distance);
		
		switch (state) {
			case 0:
			case 1:
				g.setColor(Skin.palette[2]);
				g.fillRect(0, 26, width, separatorY - 26);
				return;
			case 3:
				
				progress = navigator.getProgress();
				
				nextInfo = target.getDescription();
				
				pos = (navigator.busy) ? Lightpilot.locator.position : navigator.getSnappedPosition();
				
				g.setColor(Skin.palette[122]);
				target.paint(g, 1, (separatorY + height) / 2 + 2, false);
				
				g.setColor(Skin.palette[122]);
				
				// After the near call, a close following turn is shown on the right with its
				// distance (only above 10). Otherwise the right side shows the remaining time and
				// route distance.
				if (targetRoute != null && routeAnnounced) {
					
					if (targetDistance > 10)
						font.drawCentered(g, NavigationUtils.formatDistance(targetDistance), timeX, separatorY + mapSpacingY + 6);
					
					targetRoute.paint(g, timeX - mapSpacingX / 2, separatorY + mapSpacingY / 2 + 6, true);
				
				} else {
					
					g.setColor(Skin.palette[122]);
					String eta = NavigationUtils.formatTimeOffset(navigator.getRemainingTime());
					String remDist = NavigationUtils.formatDistance(navigator.getRemainingRoute());
						
					int infoY = separatorY + 5;
					font.drawCentered(g, eta, timeX, infoY);
						
					if (gpsState == null) {
						infoY += font.lineHeight - 1;
						font.drawCentered(g, remDist, timeX, infoY);
					}
						
				}
			
				break;
			case 2:
			case 4:

				// States 2 and 4 have no turn to describe. An arrow points by the bearing offset
				// until within 10, when the last node's compass direction and road name are shown
				// instead.
				int gpsBearing = 0;
	
				nextInfo = "Följ visaren";
				
				progress = navigator.getProgress();
				pos = Lightpilot.locator.position;
	
				if (distance < 10) {
					nextDistance = NavigationUtils.getCompassDirection(navigator.getLastNodeBearing());
					nextInfo = navigator.getRoadName();
					
				} else {
					gpsBearing = navigator.getBearingOffset();
					NavigationUtils.drawCompassArrow(g, 22 + 1, separatorY + 1 + 20, 17, gpsBearing);
				}
				
				break;
			default:
				break;
		}
		
		// Warnings exist only while following a route.
		String[] warnings = (state == 3) ? 
				navigator.getWarnings() : null;
		
		int yc = 28;
		
		if (displayMode == MODE_NORMAL) {
			
			// Paint map
			mapView.paint(g, pos);
		
			// Equals the y used for the road-name badge below; the traffic icon is drawn 4 pixels
			// above it.
			int rDis = separatorY - (ListScreen.selectedStyle.lineHeight + 1) - 4;
			
			// Show name of current road
			if (state == 3 && Settings.showRoadName) {
				int maxW = width - 12;
				String road = ListScreen.selectedStyle.truncateToWidth(navigator.getRoadName(), maxW);
				ListScreen.selectedStyle.drawBadge(g, road, width / 2, separatorY - ListScreen.selectedStyle.lineHeight - 5, false);
			}
			
			TrafficMessage img = route.getTrafficAhead();
			if (img != null) {
				img.paint(g, 3, rDis - 3 - 1);
			}
		
		} else if (displayMode == MODE_INFO) {
			
			// Initialize info view
			g.setColor(Skin.palette[2]);
			g.fillRect(0, 26, width, separatorY - 26);
			
			// Draw the trip info view
			paintTripInfo(g, width);

		} else if (displayMode == MODE_MAP) {
			g.setColor(Skin.palette[2]);
			g.fillRect(0, 26, width, separatorY - 26);
			
			// The clip keeps the route overview between the title area and the bottom bar, and is
			// restored to the full screen afterwards.
			g.setClip(0, 26, width, separatorY - 26);
			route.paint(g, originX, 26, width, separatorY - 26);
			g.setClip(0, 0, width, height);

		}
		
		// Paint progress bar
		int progX = ((progress * (width - 2)) / 1000);
		g.setColor(Skin.palette[67]);
		g.fillRect(progX + 1, separatorY + 2, width - progX - 2, 2);
		
		g.setColor(Skin.palette[66]);
		g.fillRect(1, separatorY + 2, progX - 1, 2);
		
		g.setColor(Skin.palette[122]);
		ListScreen.defaultStyle.drawText(g, nextDistance, Turn.getPictogramWidth() + 5, separatorY + 5);
		
		g.setColor(Skin.palette[3]);
		
		{
			
			{
				// The literal 2 is MODE_MAP. The instruction box shows only without warnings and
				// outside that mode.
				boolean box = warnings == null && (displayMode != 2);
				if (box) {
					// Draw only one status line in the box
					int maxW = width - 4;
					nextInfo = ListScreen.scrollMetrics.truncateToWidth(nextInfo, maxW);
					yc += ListScreen.scrollMetrics.drawBadge(g, nextInfo, width / 2, 28 - 1, true);
					yc += 2;
	
				}
			}
			
			if (gpsState != null && displayMode != 2) {
				// Show GPS state information
				ListScreen.titleStyle.drawOutlinedText(g, 
						gpsState, 
						true, 
						width / 2, 
						height - ListScreen.titleStyle.lineHeight + 1, 
						121, 
						3);
			}
	
			// Draw traffic status information
			if (warnings != null && displayMode != 2) {
				// Warnings get two lines, or one when the view is at most 180 pixels high.
				int lines = 2;
				if (Lightpilot.currentView.height <= 180)
					lines = 1;
				multiLineText.setText(warnings, width - 12, width / 2, lines);
				multiLineText.paint(g, yc);
				yc += multiLineText.height + 2;
			}
		
			// Paint large arrows on top of all other content
			if (showArrows) {
				Image arrows = NavigationUtils.loadImage("/guidanceArrows.png");
				int h = arrows.getHeight();
				int w = arrows.getWidth();
				
				int offY = (26 + separatorY - h) / 2;
				
				// Left side
				g.drawRegion(arrows, 0, 0, w / 2, h, 0, 2, offY, Graphics.LEFT | Graphics.TOP);
				
				// Right side
				g.drawRegion(arrows, w / 2, 0, w / 2, h, 0, width - 2, offY, Graphics.RIGHT | Graphics.TOP);
				
			}
		}
	}
	
	/**
	 * Rows are drawn bottom-up from just above the corner: speed, then after a 3-pixel gap ETA and
	 * driving time, then after another gap total and remaining distance. Values start at a column
	 * that leaves room for "1000.0 km" at the right. The route type is centred near the top.
	 */
	private void paintTripInfo(Graphics g, int width) {
		
		int eta = navigator.getRemainingTime();

		int accuracy = PositionTracker.getAverageSpeed();
		
		// Distance to final waypoint
		String traDist = NavigationUtils.formatDistance(navigator.getRemainingRoute());
		String totDist = NavigationUtils.formatDistance(navigator.getRoute().totalDistance);
		
		// Trip time
		String totTim = NavigationUtils.formatDuration(eta, false);
		// Current speed
		String avSp = NavigationUtils.formatSpeed(navigator.getSnappedPosition().speed, true);
		
		// ETA
		String eTA = NavigationUtils.formatTimeOffset(eta);
		String spd = (accuracy == -1) ? "" : NavigationUtils.formatSpeed(accuracy, true);
		
		int left = 3;
		int right = width - ListScreen.scrollMetrics.measureWidth("1000.0 km") - 3;
		
		// Bottom lines
		int ih = ListScreen.scrollMetrics.lineHeight - 1;
		int yc = separatorY - 2 - ih - MainCanvas.getCornerHeight();

		g.setColor(Skin.palette[3]);
		
		ListScreen.selectedStyle.drawText(g, "Hastighet:", left, yc);
		ListScreen.scrollMetrics.drawText(g, avSp, right, yc);
		
		yc -= ih + 3;
		ListScreen.selectedStyle.drawText(g, "ETA:", left, yc);
		ListScreen.scrollMetrics.drawText(g, eTA, right, yc);
		
		yc -= ih;
		ListScreen.selectedStyle.drawText(g, "Körtid:", left, yc);
		ListScreen.scrollMetrics.drawText(g, totTim, right, yc);
		

		yc -= ih + 3;
		ListScreen.selectedStyle.drawText(g, "Totalt:", left, yc);
		ListScreen.scrollMetrics.drawText(g, totDist, right, yc);

		yc -= ih;
		ListScreen.selectedStyle.drawText(g, "Avstånd:", left, yc);
		ListScreen.scrollMetrics.drawText(g, traDist, right, yc);

		
		yc = 26 + ListScreen.scrollMetrics.lineHeight + 6;
		int cx = originX + (width / 2);
		ListScreen.titleStyle.drawCentered(g, "Typ av rutt:", cx, yc);
		yc += ListScreen.titleStyle.lineHeight - 2;
		
		ListScreen.scrollMetrics.drawCentered(g, Route.getOptionName(navigator.getRoute().routeId), cx, yc);

	}
	

	public void updateRoute(int oldIndex, int newIndex) {
		
		// A lower new index keeps the near call suppressed and marks the final call done if the
		// far window is already reached, so nothing repeats.
		if (oldIndex > newIndex) {
			
			int prevDist = navigator.getRemainingDistance();
			int speed = navigator.getSpeed();

			routeAnnounced = true;
			
			int farDist = getFarDistance(prevDist, speed, speed * 13 / 1000, navigator.getCurrentSegment());
			waypointReached = (farDist != -1);

		} else {
			
			// A forward move clears the flags but pre-marks the long-range call as done when the
			// link before the current turn has a speed value below 71.
			routeAnnounced = false;
			waypointReached = false;
			
			int pos = navigator.getCurrentIndex();
			
			Route route = navigator.getRoute();
			distanceAnnounced = (route.getLink(route.indexOfTurnLink(pos) - 1).speed < 71);
			
		}
		
		targetRoute = null;
		targetDistance = 0;
		
		Turn nextSegment = navigator.getNextSegment();
		
		if (nextSegment != null) {
			
			int bias = navigator.getSegmentLength(); 
		
			if (isInRange(nextSegment, bias)) {
				targetRoute = nextSegment;
				targetDistance = bias;
			}
			
		}

	}
	
	/**
	 * For example, a next turn 120 away counts if it is a motorway exit (under 200) but not an
	 * ordinary turn (under 80). Type 32 allows under 150, and null uses 80.
	 */
	private boolean isInRange(Turn turn, int distance) {
		
		if (turn != null) {
			if (turn.isMotorwayExit())
				return (distance < 200);
			else if (turn.getType() == 32)
				return (distance < 150);
		}
		
		return (distance < 80);
	}
	
	/**
	 * Fires only inside fixed windows: 1000 to 1099 or 1500 to 1599 metric, or 1760 to 1859 yards
	 * imperial. The unconverted value is returned: for example, 1620 becomes 1772 yards, which is
	 * inside the window, so 1620 is returned.
	 */
	private int getOffsetDistance(int remainingDistance, int maxDist, Turn upcoming) {

		int lastCheck = remainingDistance - 
			alarm.getCueLength(upcoming, true, false) * maxDist;
		
		if (Settings.useImperialUnits) {
			int yards = (lastCheck * 1094) / 1000;
			return (yards >= 1760 && yards < 1860) ? lastCheck : -1;
		} else {
			return (
					(lastCheck >= 1500 && lastCheck < 1600) ||
					(lastCheck >= 1000 && lastCheck < 1100)) 
				? lastCheck : -1;
		}
	}
	
	/**
	 * The window grows with speed: lastCheck * 10 must not exceed 1000 + speed / 10 * 45, and
	 * lastCheck must be below 700. Speed 500 allows up to 325 and speed 0 up to 100. A close
	 * following turn's cue length replaces the current one.
	 */
	private int getNearDistance(int remainingDistance, int speed, int maxDist, Turn upcoming) {

		int lastCheck = alarm.getCueLength(upcoming, true, false);
		 
		if (targetRoute != null) {
			lastCheck = alarm.getCueLength(targetRoute, false, true);
		}
		
		lastCheck = remainingDistance - lastCheck * maxDist;
		
		int speed10 = speed / 10;
			
		if (lastCheck < 700) {
			
			return (lastCheck * 10 <= (1000 + ((speed10 * 45)))) ? lastCheck : -1;
			
		} else {
			return -1;
		}
		
	}
	
	/**
	 * Tighter window: lastCheck * 10 must not exceed 100 + speed / 10 * 4. For example, remaining
	 * 40, cue length 3 and maxDist 6 give 22 against a limit of 30 at speed 500, so it fires.
	 * Negative values pass, so a turn already passed still triggers.
	 */
	private int getFarDistance(int remainingDistance, int speed, int maxDist, Turn upcoming) {

		int lastCheck = alarm.getCueLength(upcoming, false, false);
		
		if (targetRoute != null) {
			lastCheck = alarm.getCueLength(targetRoute, false, true);
		}
		
		lastCheck = remainingDistance - lastCheck * maxDist;
		
		int speed10 = speed / 10;
			
		if (lastCheck < 100) {
			
			return (lastCheck * 10 <= (100 + ((speed10 * 4)))) ? lastCheck : -1;
			
		} else {
			return -1;
		}
		
	}

	public void onCode(short action) {

		final Route route = navigator.getRoute();
		
		switch (action) {
			case 0:
				
				// In state 5, back goes straight to view 0. Otherwise it asks to cancel navigation
				// via code 32.
				if (navigator.getState() == 5)
					Lightpilot.openView(0);					
				else
					onCode((short) 32);
				
				break;
				
			case 16:
				Lightpilot.locator.startDriveThread();
				break;
				
			case 20: // Search for a point of interest
				PoiSearchScreen.openSearch(1, null, null, "Sök POI");
				break;
	
			case 32:
				Lightpilot.showDialog(new ConfirmDialog(
				    	"Avbryt navigation",
						"Vill du avbryta den pågående navigationen?",
						"Ja", "Nej", this, (short) 113, (short) -1, (short) -1, null));
				break;
				
			case 67:
				mapView.toggleNightMode();
				updateDisplay(false);
				break;
				
			case 90: {
				
				final ResultListScreen list = (ResultListScreen) Lightpilot.getView(10);
				
				if (route != null) {
					PoiGroup cache = navigator.getRoute().cache;
					// A missing or empty POI cache shows a message instead of opening the list.
					if (cache == null || cache.size() <= 0) {
						Lightpilot.showMessage("Lista POI", "Inga POI kunde hittas.", null);
					} else {
						cache.setSortMode(1);
						list.showLocationList(cache);
						Lightpilot.navigateTo(10, true);
					}
				}
				break;
			}
				
			case 91:
				
				if (route != null) {
					TrafficMessageList images = route.traffic;
					if (images != null && images.size() > 0) {
						// A single message opens its destination directly. Several messages open a
						// list.
						if (images.size() == 1) {
							DestinationScreen.showItem(images.getMessage(0), true);
						} else {
							((ResultListScreen) Lightpilot.getView(22)).showTrafficList(images);
							Lightpilot.navigateTo(22, true);
						}
					}
				}
				
				break;

			case 92:
				
				// Switches the skin's colours, unlike 67, which switches the map drawer's mode.
				Skin.toggleNightMode();
				
				updateDisplay(false);
				Lightpilot.locator.refresh();

				break;
				
			case 113:
			
				// Statistics appear only with a route and a positive average speed. Otherwise trip
				// data is reset when the trip was route-started and active, and view 0 opens. The
				// navigator is stopped in both cases.
				if (navigator.getRoute() != null && 
					PositionTracker.getAverageSpeed() > 0) {
					
					// Show statistics before stopping
					NavigationInfoScreen.start(false, true);
					Lightpilot.clearDialog();
	
				} else {
					
					if (Settings.tripStartedByRoute && Settings.tripActive) {
						PositionTracker.reset();
					}
					
					Lightpilot.openView(0);
					Lightpilot.clearDialog();
					
				}
				
				navigator.stop(false);
				
	    		break;
				
			case 600:
				// Recalculate the route
				navigator.requestRoute(navigator.getRoute().destination, Settings.routeType, true);
				break;
				
			case 601:
				// While busy, update() stops announcing and uses the raw position, and paint()
				// shows the pause text.
				navigator.busy = true;
				updateDisplay(false);
				break;
				
			case 602:
				navigator.busy = false;
				updateDisplay(false);
				break;

			case 603:
				((MapScreen) Lightpilot.getView(3)).showRoute(navigator.getRoute());
				break;
				
			case 900:
				Lightpilot.openView(0);
				break;

			case 149: // Itinerary
				RouteEditScreen.showRoute(true);
				break;

		}
	}
	
	

	/**
	 * True shows the map (MODE_NORMAL), false the info panel (MODE_INFO) in its place (the mode the
	 * route text and instruction screens return to). Unlike the key handlers it does not repaint.
	 */
	public void setMapVisible(boolean visible) {
		displayMode = visible ? MODE_NORMAL : MODE_INFO;
	}
}
