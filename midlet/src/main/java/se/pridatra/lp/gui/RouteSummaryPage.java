/*
 * Shows the statistics of a finished or cancelled route and decides where the user goes next.
 * prepareSummary copies the route and tracker values into static fields, restarts the trip if the
 * route started it, and navigates to view 21. onShow picks the title and the second command, then
 * calls paint with null to build the text into the scrollbar without drawing. FIRE, key 0 or the
 * Ok command either open view 0 or pop the history, twice when the view below is of type 6.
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

public class RouteSummaryPage extends Page {
    /**
     * Chooses whether handleKey opens view 0 or pops the history.
     */
    private static boolean returnToMenu;

    private Scrollbar listWidget = null;

    private boolean showSpeeds = true;


    private TextPainter labelFont = ListScreen.scrollMetrics;

    /**
     * Fills the static fields that onShow and paint read, so it must run before screen 21
     * is shown. The router must already hold a route, because it is dereferenced without a check.
     */
    public static void prepareSummary(boolean reached,boolean toMenu){
      RouteSummaryPage.reached=reached;
      RouteSummaryPage.returnToMenu=toMenu;
      Route route=Lightpilot.navigation.getRoute();
      destination=Lightpilot.navigation.getRoute().destination;
      averageSpeed=PositionTracker.getAverageSpeed();
      maxSpeed=PositionTracker.maxSpeed;
      routeTypeName=Route.getOptionName(route.routeId);
      travelTime=PositionTracker.getDriveSeconds();
      // When reached this is the whole route distance; otherwise it is the distance covered, so
      // 12000 minus 4500 remaining gives 7500.
      remainingDistance=route.distance;
      if(!reached){
        remainingDistance-=Lightpilot.navigation.getRemainingRoute();
      }
      // The trip restarts only when it is active and was started by the route.
      if(Settings.tripActive && Settings.tripStartedByRoute){
    	  PositionTracker.startTrip();
      }
      Lightpilot.navigateTo(21,false);
    }

    public RouteSummaryPage(MainCanvas display) {
        super(display, 2, 21);
        closable = false;
        menuItems = new ActionCommand[2];
        // Slot 1 is filled in onShow.
        menuItems[0] = ActionCommand.create("Ok", (short) 0, 1, true, Command.BACK);

        listWidget = new Scrollbar(this);
        addItem(listWidget);
        // speed statistics are switched off for this language build
        showSpeeds = !"de".equals("de");
    }

    public void layout() {
        listWidget.setBounds(0, 26, width, height - 26);
    }

    public void onShow() {
        title = reached ? "Ziel erreicht" : "Navigation abbrechen";
        if (Settings.tripActive) {
            // Code 87 ends the trip and code 88 saves a recorded route; with neither, there is no
            // second command.
            menuItems[1] = ActionCommand.create("Beenden", (short) 87, 2);
        } else if (PositionTracker.getRouteLength() > 0) {
            menuItems[1] = ActionCommand.create("Speichern", (short) 88, 2);
        } else {
            menuItems[1] = null;
        }

        // A null Graphics only rebuilds the content, since paint draws only when g is not null.
        paint((Graphics) null);
        focusFirst();
    }

    private static boolean reached;
    private static String routeTypeName;
    private static RouteItem destination;
    private static int remainingDistance;
    private static int travelTime;
    private static int maxSpeed;
    private static int averageSpeed;

    public void paint(Graphics g) {
        int width = 0;

        boolean showTypeName = false;
        // The label column counts the route type label only when the label and the name fit on one
        // line.
        if (labelFont.measureWidth("Einstellung:") + ListScreen.scrollMetrics.measureWidth(routeTypeName) < this.width - 2 * 3) {
            showTypeName = true;
            width = Math.max(labelFont.measureWidth("Einstellung"), width);
        }
        width = Math.max(labelFont.measureWidth("Fahrtzeit"), width);
        width = Math.max(labelFont.measureWidth("Distanz"), width);
        width = Math.max(labelFont.measureWidth("Ziel"), width);
        if (showSpeeds) {
            width = Math.max(labelFont.measureWidth("Durchschnittsgeschw."), width);
            width = Math.max(labelFont.measureWidth("H\u00f6chstgeschwindigkeit"), width);
        }
        // Adds 3 px on each side; values start at this x.
        width += 2 * 3;

        TextBlock text = new TextBlock(ListScreen.scrollMetrics, this.width - 2 * 3 - ListScreen.stripeWidth);
        // The space left for values; for example, 240 - 100 - 4 = 136, and a name measuring 150
        // then goes on its own line indented by 9.
        int textWidth = this.width - width - 3 - 1;

        if (reached) {
            text.layout("Sie haben Ihr Ziel erreicht.", ListScreen.titleStyle);
            text.addSpacing(5);
        }

        if (destination != null) {
            String name = destination.getName();
            boolean twoLines = ListScreen.scrollMetrics.measureWidth(name) >= textWidth;
            text.addSegment("Ziel:", labelFont, 0, twoLines);
            text.addSegment(name, ListScreen.scrollMetrics, twoLines ? 9 : width, true);
        }
        text.addSpacing(5);

        boolean twoLines = ListScreen.scrollMetrics.measureWidth(routeTypeName) >= textWidth;
        text.addSegment("Einstellung:", labelFont, 0, !showTypeName);
        text.addSegment(routeTypeName, ListScreen.scrollMetrics, twoLines ? 9 : width, true);

        text.addSegment("Fahrtzeit:", labelFont, 0, false);
        text.addSegment(NavigationUtils.formatDuration(travelTime, false), ListScreen.scrollMetrics, width, true);

        text.addSegment("Distanz:", labelFont, 0, false);
        text.addSegment(NavigationUtils.formatDistanceDetailed(remainingDistance, false), ListScreen.scrollMetrics, width, true);

        if (showSpeeds) {
            text.addSpacing(5);

            // A negative average speed is left out.
            if (averageSpeed > -1) {
                text.addSegment("Durchschnittsgeschw.:", labelFont, 0, false);
                text.addSegment(NavigationUtils.formatSpeed(averageSpeed, true), ListScreen.scrollMetrics, width, true);

            }

            text.addSegment("H\u00f6chstgeschwindigkeit:", labelFont, 0, false);
            text.addSegment(NavigationUtils.formatSpeed(maxSpeed, true), ListScreen.scrollMetrics, width, true);
        }

        // Trip statistics are added while a trip is active or a start time is stored.
        if (Settings.tripActive || Settings.tripStartTime != 0) {
            GpsInfoScreen.drawReportStats(text);
        }

        listWidget.setContent(text, false);

        if (g != null) {
            super.paint(g);
        }
    }

    public void onCode(short cmdId) {
        switch (cmdId) {
            // Code 7 is ignored.
            case 7:
                break;
            case 87:
                // Both 87 and 88 open view 25; only 87 starts the trip first.
                PositionTracker.startTrip();
                Lightpilot.navigateTo(25, true);
                break;
            case 88:
                Lightpilot.navigateTo(25, true);
                break;
            default:
                // Every other code, including Ok, acts as FIRE.
                handleKey(Canvas.FIRE, false);
                break;
        }
    }

    public boolean handleKey(int keyCode, boolean repeated) {
        // Keys other than FIRE and key 0 go to the base page; after leaving, false is returned.
        if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM0) {
            return super.handleKey(keyCode, repeated);
        } else if (returnToMenu) {
            Lightpilot.openView(0);
        } else {
            Lightpilot.popHistory();
            // leave the routing screen as well
            if (Lightpilot.getViewType() == 6) {
                Lightpilot.popHistory();
            }
        }
        return false;
    }
}
