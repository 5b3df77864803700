package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteOption;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Utils;

/**
 * Dialog shown at end of navigation.
 */
public class RouteSummary extends TitledForm {

    /**
     * destinationReached picks the title and header. askEndNay decides whether closing the dialog
     * also stops navigation.
     */
    public RouteSummary(boolean destinationReached, boolean askEndNay) {
        super(1, destinationReached ? "Destinationen nådd" :
                                      "Avbryt navigation");
        this.endNavigation = askEndNay;
        // Two fixed strings are compared, so this is always true and the speed rows are always
        // measured and shown.
        boolean imperialUnits = !"sv".equals("de");

        // Find largest width:
        int labelWidth = 0, str = 0;

        // labelWidth becomes the widest label; values are placed at this x.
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

        // Adds a 6-pixel gap between the label column and the values.
        labelWidth += 1 + 5;

        Route r = Lightpilot.navigator.getRoute();
        PositionTracker gps = Lightpilot.tracker;
        int contentWidth = this.width - (1 + 5);
        TextBlock textBlock = new TextBlock(WidgetScreen.labelStyle,
                contentWidth);
        // Space right of the label column; a value narrower than this stays on the label's line.
        int targetWidth = this.width - labelWidth - (1 + 2) - 1;

        // Header
        if (destinationReached) {
            textBlock.addParagraph("Du har nått din destination.");
            textBlock.addSpace(1 + 4);
        }

        // Destination
        String destName = r.owner.getName();
        // If the name fits, the value follows on the same line at labelWidth. Otherwise the label
        // ends its line and the value starts on the next line at 9 pixels.
        boolean b2 = WidgetScreen.labelStyle.measureWidth(destName) < targetWidth;
        textBlock.addText("Destination:", this.font, 0,
                !b2); // no wrapping if fits
        textBlock.addText(destName, WidgetScreen.labelStyle, (b2) ? labelWidth : 9,
                true);
        textBlock.addSpace(1 + 4);

        // Routetype
        String routeType = RouteOption.getLabel(r.index);
        boolean b3 = WidgetScreen.labelStyle.measureWidth(routeType) < targetWidth;
        textBlock.addText("Typ av rutt:", this.font, 0,
                !b3); // no wrapping if fits
        textBlock.addText(routeType, WidgetScreen.labelStyle, (b3) ? labelWidth : 9,
                true);

        textBlock.addText("Körtid:", this.font, 0, false);
        textBlock.addText(
                Utils.formatTime(gps.getElapsedSeconds()),
                WidgetScreen.labelStyle, labelWidth, true);

        textBlock.addText("Körsträcka:", this.font, 0, false);
        textBlock.addText(Utils.formatDistance(r.totalDistance, false),
                WidgetScreen.labelStyle, labelWidth, true);

        if (imperialUnits) {
            textBlock.addSpace(1 + 4);

            // Speed
            int avg = gps.getAverageSpeed();

            // A negative average means none is available, and the row is left out.
            if (avg > -1) {
                textBlock.addText("Medelhast:", this.font, 0, false);
                textBlock.addText(Utils.formatSpeed(avg, true),
                        WidgetScreen.labelStyle, labelWidth, true);
            }

            textBlock.addText("Maxhast:", this.font, 0, false);
            textBlock.addText(Utils.formatSpeed(gps.getMaxSpeed(), true),
                    WidgetScreen.labelStyle, labelWidth, true);
        }

        this.setTextBlock(textBlock, 0);
    }


    /**
     * Every command closes the dialog the same way as key 8.
     */
    public void onCommand(short cmdId) {
        this.onKey(8, false);
    }


    public boolean onKey(int key, boolean repeat) {
        if (key == 8) {
            Lightpilot.closeDialog();

            // Navigation is stopped after the dialog is closed, and only when requested.
            if (this.endNavigation) {
                Lightpilot.stopNavigation(0);
            }
            return false;
        }

        return super.onKey(key, repeat);
    }
    private boolean endNavigation;
    private TextStyle font = WidgetScreen.textStyle;
}
