/*
 * Builds, once in the constructor, a dialog with a label/value TextBlock. It lists the
 * destination, route type, drive time and total distance from the navigator's current route and
 * PositionTracker, then average and maximum speed when imperialUnits is true. Key 8, and any
 * command, closes the dialog and, if askEndNay was passed, also stops the navigator.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.NavigationUtils;

/**
 * Dialog shown at end of navigation.
 */
public class RouteSummary extends DialogScreen {

    public RouteSummary(boolean destinationReached, boolean askEndNay) {
        super(1, destinationReached ? "Destinationen nådd" :
                                      "Avbryt navigation");
        this.endNavigation = askEndNay;
        // The two literals always differ, so this is always true and the speed rows are always
        // laid out.
        boolean imperialUnits = !"sv".equals("de");

        // Find largest width:
        int labelWidth = 0, str = 0;

        // this.font is already set here, because field initializers run after super() and before
        // the rest of the constructor body.
        str = this.font.measureWidth("Typ av rutt");
        labelWidth = Math.max(str, labelWidth);

        str = this.font.measureWidth("Körtid");
        labelWidth = Math.max(str, labelWidth);

        str = this.font.measureWidth("Körsträcka");
        labelWidth = Math.max(str, labelWidth);

        str = this.font.measureWidth("Destination");
        labelWidth = Math.max(str, labelWidth);

        if (imperialUnits) {
            str = this.font.measureWidth("Medelhast");
            labelWidth = Math.max(str, labelWidth);

            str = this.font.measureWidth("Maxhast");
            labelWidth = Math.max(str, labelWidth);
        }

        // Values start 6px past the widest label.
        labelWidth += 1 + 5;

        Route r = Lightpilot.navigator.getRoute();
        PositionTracker gps = Lightpilot.gpsReceiver;
        int contentWidth = this.width - (1 + 5);
        TextBlock textBlock = new TextBlock(ListScreen.scrollMetrics,
                contentWidth);
        // targetWidth is the room for a value on its label's line. For example, width 176 with
        // labelWidth 70 gives 176-70-3-1 = 102.
        int targetWidth = this.width - labelWidth - (1 + 2) - 1;

        // Header
        if (destinationReached) {
            textBlock.layoutText("Du har nått din destination.");
            textBlock.addSpacing(1 + 4);
        }

        // Destination
        String destName = r.destination.getName();
        boolean b2 = ListScreen.scrollMetrics.measureWidth(destName) < targetWidth;
        textBlock.addSegment("Destination:", this.font, 0,
                !b2); // no wrapping if fits
        // A value that fits starts at labelWidth on the label's line; otherwise it is indented
        // only 9px.
        textBlock.addSegment(destName, ListScreen.scrollMetrics, (b2) ? labelWidth : 9,
                true);
        textBlock.addSpacing(1 + 4);

        // Routetype
        String routeType = Route.getOptionName(r.routeId);
        boolean b3 = ListScreen.scrollMetrics.measureWidth(routeType) < targetWidth;
        textBlock.addSegment("Typ av rutt:", this.font, 0,
                !b3); // no wrapping if fits
        textBlock.addSegment(routeType, ListScreen.scrollMetrics, (b3) ? labelWidth : 9,
                true);

        // Time and distance are placed beside their labels without a width check.
        textBlock.addSegment("Körtid:", this.font, 0, false);
        textBlock.addSegment(
                NavigationUtils.formatDuration(PositionTracker.getDriveSeconds(), false),
                ListScreen.scrollMetrics, labelWidth, true);

        textBlock.addSegment("Körsträcka:", this.font, 0, false);
        textBlock.addSegment(NavigationUtils.formatDistanceDetailed(r.totalDistance, false),
                ListScreen.scrollMetrics, labelWidth, true);

        if (imperialUnits) {
            textBlock.addSpacing(1 + 4);

            // Speed
            int avg = PositionTracker.getAverageSpeed();

            // An average of -1 means none is available, and the row is left out.
            if (avg > -1) {
                textBlock.addSegment("Medelhast:", this.font, 0, false);
                textBlock.addSegment(NavigationUtils.formatSpeed(avg, true),
                        ListScreen.scrollMetrics, labelWidth, true);
            }

            textBlock.addSegment("Maxhast:", this.font, 0, false);
            textBlock.addSegment(NavigationUtils.formatSpeed(PositionTracker.maxSpeed, true),
                    ListScreen.scrollMetrics, labelWidth, true);
        }

        this.addMessageBox(textBlock, 0);
    }


    public void onCode(short cmdId) {
        // Every command id is handled like key 8.
        this.handleKey(8, false);
    }


    public boolean handleKey(int key, boolean repeat) {
        if (key == 8) {
            // The dialog is closed through se.pridatra.lp.Lightpilot, a different class from the
            // imported se.pridatra.lightpilot.Lightpilot. Keys other than 8 go to the dialog base
            // class.
            se.pridatra.lp.Lightpilot.clearDialog();

            if (this.endNavigation) {
                Lightpilot.navigator.stop(false);
            }
            return false;
        }

        return super.handleKey(key, repeat);
    }
    private boolean endNavigation;
    private TextPainter font = ListScreen.scrollMetrics;
}
