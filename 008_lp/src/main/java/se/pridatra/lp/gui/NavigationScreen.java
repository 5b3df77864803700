/*
 * Drives the route-guidance display. update() watches for GPS state changes and fires the spoken
 * turn, approach and arrival alerts, onStateChanged() reacts to navigator state changes, and
 * paint() draws the headline, progress bar, map or info panel and bottom strip. The alert flags
 * and pendingRoute are shared state: onCourseChanged() resets or presets them for each new route
 * point, update() sets them as alerts fire so each alert plays at most once per point, and paint()
 * reads approachAlerted and pendingRoute to show the following manoeuvre. layout() must run before
 * paint(), because it sets panelBottom, the map bounds and labelX. Most key presses are mapped
 * onto the menu's command ids and handled by handleCommand().
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigation;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.m3d.SceneRenderer;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.Route2;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.RouteAdvisor;

/** Main screen that is displayed during route navigation. */
public class NavigationScreen extends BaseScreen
{

    /** Navigator instance */
    private Navigator navigator = null;

    /** Route advisor used to alert user(s) */
    private RouteAdvisor routeAdvisor = null;

    /** Message panel */
    private TextBlock messagePanel = new TextBlock();

    /** Map view */
    private MapView mapView = null;

    /** true = map view, false = info panel */
    private boolean infoVisible = true;

    /** Has route been recalculated? */
    private boolean routeChanged = false;

    /** Has arrival alert been given? */
    private boolean arrivalAlerted = false;

    /** Has approach alert been given? */
    private boolean approachAlerted = false;

    /** Has maneouver alert by route advisor given? */
    private boolean turnAlerted = false;

    /** Following route point displayed in the dashboard when close enough */
    private Route2 pendingRoute = null;

    /** The distance to the pending route point in meters */
    private int distanceMeters = 0;

    /** Route restart should be performed on GPS location update */
    private boolean startPending = false;

    /** Last received GPS state */
    private int gpsState = 2;

    /** Panel vertical position and size */
    private int panelTop = 0;
    private int panelBottom = 0;

    /** Pending distance label middle x-position */
    private int labelX = 0;

    /**
     * Creates the screen.
     * @param   host    Host component
     */
    public NavigationScreen(MapCanvas host)
    {
        // Form id 3 and layout mode 6 go to BaseScreen, which also copies width and height from
        // the host; layout() depends on those sizes.
        super(host, 3, 6);

        // setup commands
        commands = new Command2[6];
        // Each command carries the id that handleCommand() switches on, and several digit keys in
        // handleKey() reach the same ids.
        commands[0] = Command2.create("Uusi reitti", (short) 400, 1);
        // Slot 1 is replaced in handleCommand(): pausing (401) swaps it for a resume command with
        // id 402, and resuming swaps it back.
        commands[1] = Command2.create("Keskeytä opastus", (short) 401, 2);
        commands[2] = Command2.create("Näytä yleiskuva", (short) 403, 2);
        commands[3] = Command2.create("Hae palvelu", (short) 20, 2);
        commands[4] = Command2.createWithType("Lopeta navigointi", (short) 0, 2, true, Command.BACK);

        // compute progress panel top
        panelTop = 15 + FormBase.bigFont.height + 8;
        needsRepaint = false;

        // load required data
        navigator = Lightpilot.navigator;
        // Both references are read once from Lightpilot here, so they must already be set when the
        // screen is constructed.
        routeAdvisor = Lightpilot.routeAdvisor;

        // create map view
        mapView = new SceneRenderer();
    }

    /**
     * {@inheritDoc}
     */
    public void layout()
    {
        // compute progress panel bottom
        final Image skinArrLeft = Skin.getImage(13);
        // panelTop was fixed in the constructor as the 15-pixel top band plus one bigFont line
        // plus 8 pixels (font height 20 gives 43); panelBottom leaves a bottom strip exactly as
        // tall as skin image 13 plus one line.
        panelBottom = height - skinArrLeft.getHeight() - 1;

        // The map occupies only the band between the two panel edges, e.g. panelTop 43 and
        // panelBottom 180 give a height of 137.
        mapView.setBounds(0, panelTop, width, panelBottom - panelTop);

        // labelX is the centre of a "150 m"-wide label flush with the right edge: width 176 and a
        // text width of 30 give 161.
        labelX = width - FormBase.labelFont.stringWidth("150 m") / 2;
    }

    /**
    * Sets widget info visible state.
    * @param    visible    Visible state
    */
    public void setInfoVisible(boolean visible)
    {
        // Only stores the flag; unlike handleKey(), nothing here calls relayout(), so the caller
        // must trigger the redraw.
        infoVisible = visible;
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleKey(int keyCode, boolean repeat)
    {
        // Every branch returns false, so no key is reported as consumed.
        switch (keyCode)
        {
            // infoVisible true means the map is shown: key 2 then opens the route list (404),
            // otherwise it brings the map back.
            case 2:
                if (infoVisible)
                    handleCommand((short) 404);
                else
                {
                    infoVisible = true;
                    relayout(false);
                }
                return false;

            // Keys 5 and 8 mirror key 2: they switch from the map to the info panel, or open the
            // route list when the info panel is already up.
            case 5:
            case 8:
                if (infoVisible)
                {
                    infoVisible = false;
                    relayout(false);
                }
                else
                    handleCommand((short) 404);
                return false;

            // 42 is the MIDP code for the '*' key.
            case 42:
                Lightpilot.handleStarKey();
                return false;

            // Codes 48 to 56 are the MIDP digit keys '0' to '8'; digits 0, 1, 2 and 8 send
            // commands 0, 67, 400 and 403.
            case 48:
                handleCommand((short) 0);
                return false;

            case 49:
                handleCommand((short) 67);
                return false;

            case 50:
                handleCommand((short) 400);
                return false;

            // Key '5' toggles guidance: resume (402) when paused, pause (401) otherwise.
            case 53:
                if (navigator.paused)
                    handleCommand((short) 402);
                else
                    handleCommand((short) 401);
                return false;

            case 56:
                handleCommand((short) 403);
                return false;
        }
        return false;
    }

    /**
     * Called when navigation state is updated.
     * @param   state   Navigation state
     */
    public void onStateChanged(int state)
    {
        // Cleared on every state change, so a deferred restart from state 4 survives only until
        // the next change.
        startPending = false;

        switch (state)
        {
            // onCourseChanged(0, 1) takes its else-branch, clearing the alert flags for the
            // current point; any ConfirmScreen on top, such as the one raised in state 4, is
            // closed.
            case 3:
                // position hasn't been updated so use position last time
                onCourseChanged(0, 1);
                
                if(Lightpilot.currentScreen instanceof ConfirmScreen)
                    Lightpilot.closeScreen();
                break;
            case 4:
                // When not paused, state 4 either defers a route restart to update() (autoZoom on)
                // or asks the user, whose "Kyllä" answer sends command 400.
                if (navigator.paused == false)
                {
                    if (Settings.autoZoom)
                        startPending = true;
                    else
                        Lightpilot.showScreen(new ConfirmScreen("Väärä tie",
                            "Ajat väärää tietä\nHaluatko uuden reitin?",
                            "Kyllä", "Ei", this, (short) 400, null));

                    // play information sound
                    routeAdvisor.playSound((byte)39, (byte)0);
                }
                break;

            // The sound is skipped while paused, but the summary is always shown; its second
            // argument is true only when the active screen id is 6 or 7.
            case 5:
                if (navigator.paused == false)
                    routeAdvisor.playSound((byte)36, (byte)0);

                int ai = Lightpilot.getActiveScreenId();
                boolean rn = (ai == 6 || ai == 7);

                // show summary
                Lightpilot.showScreen(new NavigationSummaryScreen(true, rn));
                break;
        }
    }

    /**
     * Updates GPS state tracking and gives maneouver alerts.
     */
    public void update()
    {
        Navigation nav = Lightpilot.navigation;
        GpsState gpsInfo = nav.gpsInfo;
        int navState = navigator.getState();
        navigator.getRoute();

        // check for GPS state changes
        if (gpsState != gpsInfo.state)
        {
            // The warning appears only on a change into GPS state 2, not coming from state 3,
            // while navigation is in state 2, 3 or 4; the info box closes after 10000 ms.
            if (gpsInfo.state == 2 &&
                gpsState != 3 && (
                    navState == 4 ||
                    navState == 2 ||
                    navState == 3))
            {
                routeAdvisor.playSound((byte)39, (byte)0);
                Lightpilot.showInfo("Tietoja", "Varoitus: ei GPS-yhteyttä", null).closeAfter(10000L);
            }
            // Stored after the check so each change is handled once; because gpsState starts at 2,
            // a GPS state already 2 on the first call gives no warning.
            gpsState = gpsInfo.state;
        }

        // In state 4 the restart deferred by onStateChanged() runs once guidance is unpaused, no
        // BusyScreen is up and the fix is valid; restartRoute() clears startPending, so it runs
        // only once.
        if (navState == 4)
        {
            if (navigator.paused == false && startPending == true &&
                (Lightpilot.currentScreen instanceof BusyScreen) == false &&
                gpsInfo.isValid())
                restartRoute();
        }
        else if (navState == 3)
        {
            int distMeters = navigator.getDistanceToNext();
            Route2 pointRoute = navigator.getNextPoint();
            int alertRadius = navigator.getAlertRadius();
            // 13 % of the alert radius, e.g. a radius of 1000 gives 130, scaled by the advisor's
            // distance factor in the three offset methods.
            int arrivalDist = (alertRadius * 13) / 100;

            // get distance that turn maneouver should be given at
            int turnDist = computeTurnOffset(distMeters, alertRadius,
                arrivalDist, pointRoute);

            // get distance that approach maneouver should be given at
            int approachDist = computeApproachOffset(distMeters, alertRadius,
                arrivalDist, pointRoute);

            // get distance that arrival maneouver should be given at
            int alertDist = computeAlertOffset(distMeters, arrivalDist, pointRoute);

            // Only one alert is chosen per call, in priority turn, then approach, then arrival;
            // each offset method returns -1 outside its window.
            if (turnDist != -1)
            {
                // prepare turn maneouver
                if (turnAlerted == false)
                {
                    if (pointRoute != null &&
                        pointRoute.getType() != 44 &&
                        pointRoute.isAnnounceable() &&
                        navigator.paused == false)
                    {
                        // With a close following point (pendingRoute, chosen in onCourseChanged),
                        // both manoeuvres are announced together; otherwise the point is announced
                        // alone only if it is always announced or no approach alert was given for
                        // it.
                        if (pendingRoute != null &&
                            pendingRoute.getType() != 44)
                            routeAdvisor.announceWithNext(pointRoute, pendingRoute);
                        else if (pointRoute.isAlwaysAnnounced() ||
                            approachAlerted == false)
                            // play route alert
                            routeAdvisor.announce(pointRoute);
                    }
                    // All three flags are set even when nothing was announced (paused, type 44 or
                    // not announceable), so no later, weaker alert fires for this point.
                    arrivalAlerted = true;
                    turnAlerted = true;
                    approachAlerted = true;
                }
            }
            else if (approachDist != -1 && approachAlerted == false)
            {
                // prepare approach maneouver
                if (pointRoute.isAnnounceable() && navigator.paused == false)
                {
                    if (pendingRoute != null &&
                        pendingRoute.getType() != 44)
                        routeAdvisor.announceDistanceWithNext(pointRoute, approachDist, pendingRoute);
                    else
                        routeAdvisor.announceDistance(pointRoute, approachDist);
                }
                // Setting arrivalAlerted here stops the arrival alert from following an approach
                // alert for the same point.
                arrivalAlerted = true;
                approachAlerted = true;
            }
            else if (alertDist != -1 && arrivalAlerted == false)
            {
                // The flag is set before the announceable and paused check, so a skipped arrival
                // alert is not retried on later updates.
                arrivalAlerted = true;

                if (pointRoute.isAnnounceable() && navigator.paused == false)
                    routeAdvisor.announceDistance(pointRoute, alertDist);
            }
        }
    }

    /**
    * Paints the component.
    * @param    g    Graphics context
    */
    public void paint(Graphics g)
    {
        // bottom panel
        final Image skinArrLeft = Skin.getImage(13);
        // Frame lines sit just above panelTop and at panelBottom; the top band from y 15 and the
        // bottom strip are then filled with palette 2.
        g.setColor(Skin.palette[3]);
        g.drawLine(0, panelTop - 1, width, panelTop - 1);
        g.drawLine(0, panelBottom, width, panelBottom);
        g.setColor(Skin.palette[2]);
        g.fillRect(0, 15, width, panelTop - 1 - 15);
        g.fillRect(0, panelBottom + 1, width, height - panelBottom);

        // Image 13 fills the left of the bottom strip, and infoText is drawn just right of it.
        g.drawImage(skinArrLeft, 0, panelBottom + 1, 0);

        // Without a route the middle area is cleared and painting stops before the headline,
        // progress bar and warnings.
        if (navigator.getRoute() == null)
        {
            // no route available
            g.setColor(Skin.palette[2]);
            g.fillRect(0, panelTop, width, panelBottom - panelTop);
            return;
        }

        GpsState gpsInfo = null;
        int distMeters = navigator.getDistanceToNext();
        int navState = navigator.getState();
        Route2 pointRoute = navigator.getNextPoint();

        String headText = "";
        // Distances under 10 m read "Nyt" instead of a number; states 2, 4 and 5 may replace this
        // text.
        String infoText = distMeters < 10 ? "Nyt" :
            Formatter.formatDistance(distMeters);
        int progressPerMille = 0;

        switch (navState)
        {
        case 2:
        case 4:
            {
                // get current progress
                progressPerMille = navigator.getProgress();

                // get current velocity and bearing
                gpsInfo = Lightpilot.navigation.gpsInfo;

                // In states 2 and 4 under 10 m the text switches to the next turn's distance and
                // the navigator's instruction; farther away an arrow shows the bearing offset.
                if (distMeters < 10)
                {
                    infoText = Formatter.formatDistanceShort(navigator.getNextTurnDistance());
                    headText = navigator.getInstruction();
                }
                else
                {
                    headText = "Seuraa osoitinta";

                    int offsetDegrees = navigator.getBearingOffset();
                    final int iconSize = 17;
                    Formatter.drawArrow(
                        g, 23, panelBottom + 21,
                        iconSize, offsetDegrees);
                }
                break;
            }

        // States 0 and 1 clear the middle area and return, so nothing else is painted.
        case 0:
        case 1:
            // nothing to display
            g.setColor(Skin.palette[2]);
            g.fillRect(0, panelTop, width, panelBottom - panelTop);
            return;

        case 3:
            progressPerMille = navigator.getProgress();
            headText = pointRoute.description;
            gpsInfo = navigator.getGpsState();
            g.setColor(Skin.palette[100]);
            pointRoute.drawIcon(g, 1, panelBottom + skinArrLeft.getHeight() / 2, false);

            // The following point appears only after the approach alert; its distance text is
            // drawn only above 10 m, but its icon is drawn even then.
            if (pendingRoute != null && approachAlerted)
            {
                // draw distance to the pending point
                if (distanceMeters > 10)
                {
                    String meterString = Formatter.formatDistance(distanceMeters);
                    FormBase.labelFont.drawCentered(g, meterString, labelX, panelBottom + 22);
                }
                // draw maneouver icon
                pendingRoute.drawIcon(g, labelX - 15, panelBottom + 12, true);
            }
            break;

        case 5:
            headText = "Perillä määränpäässä";
            infoText = Formatter.formatDistance(0);
            progressPerMille = 1000;
            gpsInfo = Lightpilot.navigation.gpsInfo;
            g.setColor(Skin.palette[100]);
            navigator.getRoute().getEndPoint().drawIcon(g, 1, panelBottom + skinArrLeft.getHeight() / 2, false);
            break;
        }

        // retrieve any pending messages
        String[] msgs = null;
        // Messages are fetched only in state 3 and painted last, over everything else.
        if (navState == 3)
            msgs = navigator.getMessages();

        // infoVisible true paints the map; false clears the area and draws the text panel instead.
        if (infoVisible == true)
        {
            // draw map view
            mapView.paint(g, gpsInfo);

            if (navState == 3 &&
                Settings.showIcons)
            {
                // show maneouver text box
                String instr = FormBase.labelFont.truncate(navigator.getInstruction(), width - 12);
                if (instr.length() > 0)
                {
                    int w2 = FormBase.labelFont.stringWidth(instr) + 4;
                    int h2 = FormBase.labelFont.height + 1;
                    // The box sits 4 pixels above panelBottom and is centred: width 176 and w2 100
                    // give x2 38.
                    int y2 = panelBottom - h2 - 4;
                    int x2 = (width - w2) / 2;

                    Formatter.drawBox(g, x2, y2, w2, h2,
                        91, 93,
                        94);
                    g.setColor(Skin.palette[92]);
                    FormBase.labelFont.drawString(g, instr, x2 + 3, y2 + 2);
                }
            }
        }
        else
        {
            // clear map view
            g.setColor(Skin.palette[2]);
            g.fillRect(0, panelTop, width, panelBottom - panelTop);

            // draw info
            drawInfoPanel(g, width);
        }

        // draw status panel
        int progressX = panelTop - 6;
        // progressX is a y position, 6 pixels above panelTop; the bar is split around an 18-pixel
        // gap for the car image, e.g. width 176 at 500 per mille gives innpos 79.
        int innpos = (progressPerMille * (width - 18)) /
            1000;
        g.setColor(Skin.palette[64]);
        g.fillRect(1, progressX, innpos - 1, 3);
        g.setColor(Skin.palette[65]);
        g.fillRect(innpos + 18, progressX, width - innpos - 19, 3);
        // The car image is centred in the gap and its bottom edge sits 4 pixels below the bar's
        // top.
        g.drawImage(Formatter.loadImage("/progressCar.png"), innpos + 9, progressX + 4, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(Skin.palette[100]);
        FormBase.bigFont.drawString(g, infoText, skinArrLeft.getWidth(), panelBottom + 2);

        g.setColor(Skin.palette[3]);
        int maxw = width - 2 * 2;
        // A headline that fits in width - 4 is drawn in bigFont; a longer one falls back to
        // defaultFont, truncated to that width.
        if (FormBase.bigFont.stringWidth(headText) < maxw)
        {
            // display centered
            FormBase.bigFont.drawCentered(g, headText, width / 2, 16);
        }
        else
        {
            String sub = FormBase.defaultFont.truncate(headText, maxw);
            FormBase.defaultFont.drawCentered(g, sub, width / 2, 16);
        }

        // display warning if lost GPS signal
        Navigation nav = Lightpilot.navigation;
        String warning = null;
        // Only one warning shows, in priority paused, no signal, then GPS state 3.
        if (navigator.paused)
            warning = "Opastus keskeytetty";
        else if (nav.hasNoSignal())
            warning = "Ei GPS-signaalia";
        else if (nav.gpsInfo.state == 3)
            warning = "Simuloitu sijainti";
        if (warning != null)
            FormBase.statusFont.drawLabel(g, warning, true,
                width / 2, height - FormBase.statusFont.height + 1, 99,
                3);

        // display messages
        if (msgs != null)
        {
            // Text block mode 1 is used when the main screen is at most 160 pixels tall, mode 2
            // otherwise.
            int mode = 2;
            if (Lightpilot.mainScreen.height <= 160)
                mode = 1;

            messagePanel.setText(msgs, width - 12, width / 2, mode);
            messagePanel.paint(g, 15 + FormBase.bigFont.height);
        }
    }

    /**
     * Draws info panel.
     * @param   g       Graphics context
     * @param   width   Display width
     */
    private void drawInfoPanel(Graphics g, int width)
    {
        // build data strings
        int remTime = navigator.getRemainingTime();
        // getSpeedLimit() returns -1 when no limit is known, which leaves the limit string empty.
        int speedLimit = Lightpilot.navigation.getSpeedLimit();
        String distanceLeft = Formatter.formatDistance(navigator.getRemainingDistance());
        String totalDist =
            Formatter.formatDistance(navigator.getRoute().totalDistance);
        String timeLeft = Formatter.formatDuration(remTime);
        String velocity = Formatter.formatSpeed(navigator.getGpsState().speed, true);
        String arrivalStr = Formatter.formatClockTime(remTime);
        String speedLimitStr = speedLimit == -1 ? "" :
            Formatter.formatSpeed(speedLimit, true);

        // This local labelX hides the field of the same name, which holds the pending-distance
        // label centre.
        int labelX = 3;
        // Values start at a fixed column wide enough for "1000.0 km", so longer values may run
        // past the right edge.
        int valueX = width - FormBase.defaultFont.stringWidth("1000.0 km") - 3;
        int yInc = FormBase.defaultFont.height - 1;
        // Rows are laid out upward from panelBottom, with an extra 3 pixels between the speed row,
        // the two time rows and the two distance rows.
        int y = panelBottom - 3 - yInc;
        g.setColor(Skin.palette[3]);
        FormBase.labelFont.drawString(g, "Nopeus:", labelX, y);
        FormBase.defaultFont.drawString(g, velocity, valueX, y);
        y -= yInc + 3;
        FormBase.labelFont.drawString(g, "Saapumisaika:", labelX, y);
        FormBase.defaultFont.drawString(g, arrivalStr, valueX, y);
        y -= yInc;
        FormBase.labelFont.drawString(g, "Ajoaika:", labelX, y);
        FormBase.defaultFont.drawString(g, timeLeft, valueX, y);
        y -= yInc + 3;
        FormBase.labelFont.drawString(g, "Yhteensä:", labelX, y);
        FormBase.defaultFont.drawString(g, totalDist, valueX, y);
        y -= yInc;
        FormBase.labelFont.drawString(g, "Etäisyys:", labelX, y);
        FormBase.defaultFont.drawString(g, distanceLeft, valueX, y);

        // display route type info
        int x = this.x + width / 2;
        // The route type is centred near the top of the panel, its label one statusFont line above
        // the name.
        y = panelTop + 3;
        FormBase.statusFont.drawCentered(g, "Reittityyppi:", x, y);
        y += FormBase.statusFont.height - 2;
        FormBase.defaultFont.drawCentered(g,
            Route.getTypeName(navigator.getRoute().routeType), x, y);
    }

    /**
     * {@inheritDoc}
     */
    public void onCourseChanged(int oldSize, int newSize)
    {
        // A shrinking size takes the first branch, where the approach alert counts as given and
        // the turn alert only if the turn window is already open; the else-branch resets the flags
        // for a fresh point.
        if (oldSize > newSize)
        {
            // distance to next
            int distMeters = navigator.getDistanceToNext();
            int alertRadius = navigator.getAlertRadius();
            int arrivalDist = (alertRadius * 13) / 100;
            routeChanged = false;
            approachAlerted = true;

            // get distance that event should be given at
            int turnDist = arrivalDist;
            Route2 pointRoute = navigator.getNextPoint();
            // pendingRoute has not been cleared yet here, so computeTurnOffset() still uses the
            // previous following point's distance factor.
            turnDist = computeTurnOffset(distMeters, alertRadius,
                turnDist, pointRoute);

            // A turn window already open means the turn alert counts as given, so it is not played
            // late on arrival at the new point.
            turnAlerted = turnDist != -1;
        }
        else
        {
            routeChanged = false;
            approachAlerted = false;
            turnAlerted = false;

            // The arrival alert counts as given when the route point before the current point
            // index has a code below 71.
            int phase = navigator.getCurrentIndex();
            Route route = navigator.getRoute();
            arrivalAlerted =
                (route.getPoint(route.getPointIndex(phase) - 1).code < 71);
        }

        // ensure variables aren't picked up by turn method
        pendingRoute = null;
        // Cleared so a following point only counts if it is found again just below.
        distanceMeters = 0;

        // update pending route
        Route2 following = navigator.getFollowingPoint();
        if (following != null)
        {
            // get distance
            int meters = navigator.getFollowingPointDistance();
            // A following point is kept only inside the range chosen by isWithinRange(); update()
            // then announces both manoeuvres together.
            if (isWithinRange(following, meters))
            {
                pendingRoute = following;
                distanceMeters = meters;
            }
        }
    }

    /**
     * Is given route within maneouver range?
     * @param   pendingRoute    Pending route
     * @param   routeM          Distance in meters to route
     * @return  true if within range
     */
    private boolean isWithinRange(Route2 pendingRoute, int routeM)
    {
        // Range is 200 m for points with a long alert range, 150 m for type 32 and 80 m otherwise,
        // including a null point.
        if (pendingRoute != null)
        {
            if (pendingRoute.hasLongAlertRange())
                return routeM < 200;
            if (pendingRoute.getType() == 32)
                return routeM < 150;
        }
        return routeM < 80;
    }

    /**
     * Computes alert distance to arrival.
     * @param   posM            Position on route in meter
     * @param   arrDecimeter    Arrival distance
     * @param   pendingRoute    The next route point
     * @return  alert distance
     */
    private int computeAlertOffset(int posM, int arrDecimeter,
        Route2 pendingRoute)
    {
        // compute alert decimeters
        int ret = posM - routeAdvisor.getDistanceFactor(pendingRoute, true, false) *
            arrDecimeter;
        // With showGrid on, the window is 1760 to 1859 yards (ret 1620 m gives 1772 yards);
        // otherwise ret must fall in 1500–1599 or 1000–1099, e.g. 1550 is returned.
        if (Settings.showGrid)
        {
            // meters converted to yards
            int yards = (ret * 1094) / 1000;
            return yards >= 1760 && yards < 1860 ? ret : -1;
        }

        // check that we are at keystone distance
        return (ret >= 1500 && ret < 1600) ||
            (ret >= 1000 && ret < 1100) ? ret : -1;
    }

    /**
     * Computes alert distance of approach to a point.
     * @param   posM            Position on route in meter
     * @param   arrDecimeter    Arrival distance
     * @param   pendingRoute    The next route point
     * @return  alert distance
     */
    private int computeApproachOffset(int posM, int totalDistM,
        int arrDecimeter, Route2 pendingRoute)
    {
        // A following point, when set, supplies the factor instead of the current point.
        int ret = routeAdvisor.getDistanceFactor(pendingRoute, true, false);
        // retrieve pending route info instead if valid
        if (this.pendingRoute != null)
            ret = routeAdvisor.getDistanceFactor(this.pendingRoute, false, true);

        // compute alert decimeters
        ret = posM - ret * arrDecimeter;

        // check that we are at keystone distance
        if (ret < 700)
        {
            // Example: posM 800, factor 2 and arrDecimeter 130 give ret 540; with totalDistM 1000,
            // 5400 ≤ 46000, so 540 is returned.
            int maxOffset = 1000 + totalDistM * 45;
            if (ret * 10 <= maxOffset)
                // distance matches important range
                return ret;
            return -1;
        }

        // not time to announce
        return -1;
    }

    /**
     * Computes alert distance to turn maneouver.
     * @param   posM            Position on route in meter
     * @param   arrDecimeter    Arrival distance
     * @param   pendingRoute    The next route point
     * @return  alert distance
     */
    private int computeTurnOffset(
        int posM, int totalDistM, int arrDecimeter, Route2 pendingRoute)
    {
        // The factor comes from the current point unless a following point is set, as in
        // computeApproachOffset() but with different flags.
        int ret = routeAdvisor.getDistanceFactor(pendingRoute, false,
            false);
        // retrieve pending route info instead if valid
        if (this.pendingRoute != null)
            ret = routeAdvisor.getDistanceFactor(this.pendingRoute, false, true);

        // compute alert decimeters
        ret = posM - ret * arrDecimeter;

        if (ret < 100)
        {
            // Example: posM 200, factor 1 and arrDecimeter 130 give ret 70; with totalDistM 1000,
            // 700 ≤ 4100, so 70 is returned.
            int maxOffset = 100 + totalDistM * 4;
            // return valid code
            if (ret * 10 <= maxOffset)
                return ret;
            return -1;
        }

        // not time to announce
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public void handleCommand(short cmdId)
    {
        switch (cmdId)
        {
        // In state 5 navigation ends directly; otherwise the user must confirm, and "Kyllä" sends
        // command 32.
        case 0:
            {
                if (navigator.getState() == 5)
                    Lightpilot.endNavigation(0);
                else
                    Lightpilot.showScreen(new ConfirmScreen("Lopeta navigointi", "Haluatko lopettaa navigoinnin?",
                        "Kyllä", "Ei", this, (short) 32, null));
                break;
            }

        case 20:
            PoiSearchForm.openWithLocation(1,
                null);
            break;

        case 30:
            Lightpilot.openScreen(8, false);
            break;

        case 31:
            Lightpilot.openScreen(15, false);
            break;

        // A summary is shown when more than one point was passed; otherwise navigation ends and
        // the screen closes.
        case 32:
            if (navigator.getRoute() != null && navigator.getPassedPointCount() > 1)
                Lightpilot.showScreen(new NavigationSummaryScreen(false, true));
            else
            {
                Lightpilot.endNavigation(0);
                Lightpilot.closeScreen();
            }
            // The navigator is stopped in both branches.
            navigator.stop();
            break;

        case 67:
            mapView.toggleView();
            relayout(false);
            break;

        case 400:
            restartRoute();
            break;

        case 401:
            // Pausing swaps command slot 1 for the resume command; host.refresh() redraws the menu
            // and relayout() the screen.
            navigator.paused = true;
            commands[1] = Command2.create(
                "Jatka opastusta", (short) 402, 2);
            host.refresh();
            relayout(false);
            break;

        case 402:
            navigator.paused = false;
            // On resume in state 4 with autoZoom on, the route is recalculated to the same
            // destination.
            if (navigator.getState() == 4 && Settings.autoZoom)
                navigator.calculateRoute(navigator.getRoute().destination, Settings.scaleLevel, true);
            commands[1] = Command2.create(
                "Keskeytä opastus", (short) 401, 2);
            host.refresh();
            relayout(false);
            break;

        // Screen 4 is cast to DestinationDatabase, so whatever is registered under id 4 must be of
        // that type.
        case 403:
            ((DestinationDatabase)Lightpilot.getScreen(
                4)).showRoute(navigator.getRoute());
            break;

        // Screen 7 is given the current route before it is opened.
        case 404:
            ((RouteListScreen)Lightpilot.getScreen(7)).setRoute(navigator.getRoute());
            Lightpilot.openScreen(7, false);
            break;

        case 700:
            Lightpilot.endNavigation(0);
            break;

        default:
            break;
        }
    }

    /** Restarts current route */
    public void restartRoute()
    {
        // Cleared first so update() does not restart a second time.
        startPending = false;

        Navigator navigator = Lightpilot.navigator;
        navigator.calculateRoute(navigator.getRoute().destination, Settings.scaleLevel, true);
    }
}
