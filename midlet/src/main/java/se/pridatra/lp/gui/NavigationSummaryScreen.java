/*
 * Builds a one-off summary of a finished or stopped drive: destination, route type, drive time,
 * driven distance, and average and top speed. Every row is laid out once in the constructor into a
 * TextBlock, with labels on the left and values in a shared column. Closing clears the dialog and,
 * when asked, opens view 0.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;

public class NavigationSummaryScreen extends DialogScreen {
    private boolean returnToMenu;
    private TextPainter font = ListScreen.scrollMetrics;

    public NavigationSummaryScreen(boolean arrived, boolean returnToMenu) {
        super(1, arrived ? "Perillä" : "Lopeta navigointi");
        this.returnToMenu = returnToMenu;

        // Two different literals never compare equal, so testBunny is true and the speed rows are
        // included.
        boolean testBunny = !"fi".equals("de");

        // The value column starts after the widest label plus 6 pixels.
        int labelWidth = Math.max(font.measureWidth("Reittityyppi"), 0);
        labelWidth = Math.max(font.measureWidth("Ajoaika"), labelWidth);
        labelWidth = Math.max(font.measureWidth("Ajomatka"), labelWidth);
        labelWidth = Math.max(font.measureWidth("Määränpää"), labelWidth);
        if (testBunny) {
            labelWidth = Math.max(font.measureWidth("Keskinopeus"), labelWidth);
            labelWidth = Math.max(font.measureWidth("Huippunop."), labelWidth);
        }
        labelWidth += 6;

        Route route = Lightpilot.navigation.getRoute();
        TextBlock writer = new TextBlock(ListScreen.scrollMetrics, width-6);
        // Example: width 240 and labelWidth 90 give maxLen 146, the room a value has on its
        // label's row.
        int maxLen = width - labelWidth - 3 - 1;

        if (arrived) {
            writer.layoutText("Olet määränpäässä");
            writer.addSpacing(5);
        }

        String omaahs = "Määränpää";
        String cheeks = route.destination.getName();
        // A value narrower than maxLen shares the label's row at labelWidth; a wider one is placed
        // at x 9, and only then is the label's flag set.
        boolean withBrunch = ListScreen.scrollMetrics.measureWidth(cheeks) < maxLen;
        writer.addSegment(omaahs + ":", font, 0, !withBrunch);
        writer.addSegment(cheeks, ListScreen.scrollMetrics, withBrunch ? labelWidth : 9, true);
        writer.addSpacing(5);

        String reittityypit = Route.getOptionName(route.routeId);
        boolean narrowScreenEtc = ListScreen.scrollMetrics.measureWidth(reittityypit) < maxLen;
        writer.addSegment("Reittityyppi:", font, 0, !narrowScreenEtc);
        writer.addSegment(reittityypit, ListScreen.scrollMetrics, narrowScreenEtc ? labelWidth : 9, true);

        writer.addSegment("Ajoaika:", font, 0, false);
        writer.addSegment(NavigationUtils.formatDuration(PositionTracker.getDriveSeconds(), false), ListScreen.scrollMetrics, labelWidth, true);

        writer.addSegment("Ajomatka:", font, 0, false);
        int distance = route.distance;
        // When navigation is stopped before arrival, the route distance is reduced by the
        // navigator's remaining distance.
        if (!arrived) distance -= Lightpilot.navigation.getRemainingRoute();
        // Example: a route distance of 12000 with 4500 remaining shows 7500.
        writer.addSegment(NavigationUtils.formatDistanceDetailed(distance, false), ListScreen.scrollMetrics, labelWidth, true);

        if (testBunny) {
            writer.addSpacing(5);
            int avg = PositionTracker.getAverageSpeed();
            // -1 means no average is available, so that row is left out; the top speed row is
            // added regardless.
            if (avg > -1) {
                writer.addSegment("Keskinopeus:", font, 0, false);
                writer.addSegment(NavigationUtils.formatSpeed(avg, true), ListScreen.scrollMetrics, labelWidth, true);
            }
            writer.addSegment("Huippunop.:", font, 0, false);
            writer.addSegment(NavigationUtils.formatSpeed(PositionTracker.maxSpeed, true), ListScreen.scrollMetrics, labelWidth, true);
        }

        addMessageBox(writer, 0);
        if (Lightpilot.isFullScreen()) addButton("OK", (short) 0);
    }

    public void onCode(short command) {
        // Every command closes the screen the same way as key 8.
        handleKey(8, false);
    }

    public boolean handleKey(int key, boolean repeat) {
        // Key 8 and key 48, the 0 key, both close; returnToMenu then opens view 0.
        if (key == 8 || key == 48) {
            Lightpilot.clearDialog();
            if (returnToMenu) Lightpilot.openView(0);
            return false;
        }
        return super.handleKey(key, repeat);
    }
}
