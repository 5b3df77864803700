/*
 * Shows a trip summary page when navigation ends, whether the destination was reached or
 * navigation was cancelled. The static start method copies route and tracker figures into static
 * fields and then calls navigateTo(21). onShow sets the title and the second menu entry from the
 * trip state, then calls paint with null to build the text without drawing. paint lays out label
 * and value rows in a TextBlock that fills the scroll area. FIRE or key 0 leaves the page for the
 * map or goes back through history.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Scrollbar;

public class NavigationInfoScreen extends Page {
    private static boolean mapMode;
    private static boolean reached;
    private static RouteItem destination;
    private static String routeType;
    private static int distance;
    private static int travelTime;
    private static int maxSpeed;
    private static int avgSpeed;

    private Scrollbar routeList = null;
    private boolean showSpeeds = true;
    private TextPainter labelStyle = ListScreen.scrollMetrics;

    public static void start(boolean reachedTo, boolean showMap) {
        reached = reachedTo;
        mapMode = showMap;
        Route route = Lightpilot.navigation.getRoute();
        destination = Lightpilot.navigation.getRoute().destination;
        avgSpeed = PositionTracker.getAverageSpeed();
        maxSpeed = PositionTracker.maxSpeed;
        routeType = Route.getOptionName(route.routeId);
        travelTime = PositionTracker.getDriveSeconds();
        // When the destination was not reached, subtracting the remaining route gives the part
        // driven. For example, 12000 - 4500 = 7500.
        distance = route.distance;
        if (!reached) {
            distance -= Lightpilot.navigation.getRemainingRoute();
        }
        if (Settings.tripActive && Settings.tripStartedByRoute) {
            PositionTracker.startTrip();
        }
        Lightpilot.navigateTo(21, false);
    }

    public NavigationInfoScreen(MainCanvas maincanvas) {
        super(maincanvas, 2, 21);
        closable = false;
        // Slot 1 is filled, or cleared, in onShow.
        menuItems = new ActionCommand[2];
        menuItems[0] = ActionCommand.create("Ok", (short) 0, 1, true, Command.BACK);

        routeList = new Scrollbar(this);
        addItem(routeList);

        showSpeeds = !"sv".equals("de");
    }

    public void layout() {
        // The list fills the page below the 26-pixel header.
        routeList.setBounds(0, 26, width, height - 26 - 0);
    }

    public void onShow() {
        title = (reached ? "Destinationen nådd" : "Avbryt navigation");
        if (Settings.tripActive) {
            // Slot 1 holds code 87 while a trip is active, or 88 when a route length was recorded;
            // otherwise it is empty.
            menuItems[1] = ActionCommand.create("Avsluta reserapport", (short) 87, 2);
        } else if (PositionTracker.getRouteLength() > 0) {
            menuItems[1] = ActionCommand.create("Spara reserapport", (short) 88, 2);
        } else {
            menuItems[1] = null;
        }
        // With a null Graphics, paint only rebuilds routeList's content; super.paint is skipped.
        paint((Graphics) null);
        focusFirst();
    }

    public void paint(Graphics g) {
        boolean typeEmbedded = false;
        int labelWidth2 = 0;
        // The route type shares its label's line only when the label and value together fit within
        // width - 6.
        if (labelStyle.measureWidth("Typ av rutt:") + ListScreen.scrollMetrics.measureWidth(routeType) < width - 6) {
            typeEmbedded = true;
            labelWidth2 = Math.max(labelStyle.measureWidth("Typ av rutt"), labelWidth2);
        }
        labelWidth2 = Math.max(labelStyle.measureWidth("Körtid"), labelWidth2);
        labelWidth2 = Math.max(labelStyle.measureWidth("Körsträcka"), labelWidth2);
        labelWidth2 = Math.max(labelStyle.measureWidth("Destination"), labelWidth2);
        // valueStart is the widest label width plus a 6-pixel gap, and every value is drawn from
        // there. With speeds shown, the speed labels count too.
        int valueStart = labelWidth2;
        if (showSpeeds) {
            labelWidth2 = Math.max(labelStyle.measureWidth("Medelhast"), labelWidth2);
            valueStart = Math.max(labelStyle.measureWidth("Maxhast"), labelWidth2);
        }
        valueStart += 6;
        TextBlock items = new TextBlock(ListScreen.scrollMetrics, width - 6 - ListScreen.stripeWidth);
        // Values narrower than this start at valueStart; wider ones start at x 9 instead.
        int stylesToUse = width - valueStart - 3 - 1;
        if (reached) {
            items.layout("Du har nått din destination.", ListScreen.titleStyle);
            items.addSpacing(5);
        }
        if (destination != null) {
            String text = destination.getName();
            boolean knownWidth = ListScreen.scrollMetrics.measureWidth(text) < stylesToUse;
            items.addSegment("Destination:", labelStyle, 0, !knownWidth);
            items.addSegment(text, ListScreen.scrollMetrics, knownWidth ? valueStart : 9, true);
        }
        items.addSpacing(5);
        boolean knownWidth = ListScreen.scrollMetrics.measureWidth(routeType) < stylesToUse;
        items.addSegment("Typ av rutt:", labelStyle, 0, !typeEmbedded);
        items.addSegment(routeType, ListScreen.scrollMetrics, knownWidth ? valueStart : 9, true);
        items.addSegment("Körtid:", labelStyle, 0, false);
        items.addSegment(NavigationUtils.formatDuration(travelTime, false), ListScreen.scrollMetrics, valueStart, true);
        items.addSegment("Körsträcka:", labelStyle, 0, false);
        items.addSegment(NavigationUtils.formatDistanceDetailed(distance, false), ListScreen.scrollMetrics, valueStart, true);
        if (showSpeeds) {
            items.addSpacing(5);
            // An average of -1 or below leaves out the average row; the max speed row is always
            // written while speeds are shown.
            if (avgSpeed > -1) {
                items.addSegment("Medelhast:", labelStyle, 0, false);
                items.addSegment(NavigationUtils.formatSpeed(avgSpeed, true), ListScreen.scrollMetrics, valueStart, true);
            }
            items.addSegment("Maxhast:", labelStyle, 0, false);
            items.addSegment(NavigationUtils.formatSpeed(maxSpeed, true), ListScreen.scrollMetrics, valueStart, true);
        }
        // Report figures are appended while a trip is active or once a trip start time is
        // recorded.
        if (Settings.tripActive || (Settings.tripStartTime != 0)) {
            GpsInfoScreen.drawReportStats(items);
        }
        routeList.setContent(items, false);
        if (g != null) {
            super.paint(g);
        }
    }

    public void onCode(short code) {
        switch (code) {
        default:
            // Any unlisted code acts like FIRE and leaves the page.
            handleKey(Canvas.FIRE, false);
            return;
        case 87:
            // The logged-in choice ends the report before showing screen 25; the save choice goes
            // straight there. Both hand the report the route's destination (Settings.tripDestination).
            PositionTracker.startTrip();
            Settings.tripDestination = destination;
            Lightpilot.navigateTo(25, true);
            return;
        case 88:
            Settings.tripDestination = destination;
            Lightpilot.navigateTo(25, true);
            return;

        case 7:
            return;
        }
    }

    public boolean handleKey(int code, boolean repeat) {
        if (code == Canvas.FIRE || code == Canvas.KEY_NUM0) {
            // In map mode, view 0 opens. Otherwise one history entry is popped, plus a second one
            // when the view now showing is type 6.
            if (mapMode) {
                Lightpilot.openView(0);
            } else {
                Lightpilot.popHistory();
                if (Lightpilot.getViewType() == 6) {
                    Lightpilot.popHistory();
                }
            }
            return false;
        } else {
            return super.handleKey(code, repeat);
        }
    }

}
