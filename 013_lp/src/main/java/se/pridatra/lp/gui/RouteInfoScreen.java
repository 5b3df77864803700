package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.TextArea;

/**
 * Displays the trip information both when a route has been completed and
 * when a user decides to end navigation before reaching the destination.
 */
public class RouteInfoScreen extends BaseScreen {

    /**
     * The values are stored statically by start() before the screen is opened, so they keep the
     * state at the moment navigation ended.
     */
    private static boolean popOnBack;

    private static boolean arrived;
    private static Destination destination;
    private static String routeType;
    private static int remainingDistance;
    private static int elapsedTime;
    private static int maxSpeed;
    private static int averageSpeed;

    private TextArea routeMap = null;
    private boolean showSpeeds = true;
    private Font textFont = Fonts.bodyFont;

    /**
     * Opens this screen with information about the current route and current
     * session.
     *
     * @param arrived true if the destination has been reached.
     */
    public static void start(boolean arrived, boolean popOnBack) {
        RouteInfoScreen.arrived = arrived;
        RouteInfoScreen.popOnBack = popOnBack;
        Route nav = Lightpilot.navigator.currentRoute();
        destination = Lightpilot.navigator.currentRoute().destination;
        averageSpeed = GpsTracker.averageDistance();
        maxSpeed = GpsTracker.maxLength;
        routeType = Route.typeName(nav.type);
        elapsedTime = GpsTracker.sessionSeconds();
        remainingDistance = nav.distance;
        if (!arrived) {
            // If the destination was not reached, the distance left is the route length minus the
            // distance traveled. For example, 12000 - 4500 = 7500.
            remainingDistance -= Lightpilot.navigator.traveledDistance();
        }

        // Show the report screen if a report is active
        boolean showReport = Settings.reportActive;
        // showReport is read before finishSession is called, so the choice below uses the state at
        // entry. The session is only finished while recording.
        if (Settings.reportActive && Settings.recording) {
            GpsTracker.finishSession();
        }

        if (showReport) {
            // Fill in the info if not already set and open the report
            ((ReportMenuScreen)Lightpilot.getScreen(25)).fillInfoIfEmpty(destination.getName());
            ReportMenuScreen.open(true, false);
        } else {
            Lightpilot.openScreen(21, false);
        }
    }

    public RouteInfoScreen(GameCanvas canvas) {
        super(canvas, 2, 21);
        scrollable = false;

        // Commands
        commands = new MenuCommand[2];
        commands[0] = MenuCommand.create("Ok", (short) 0, 1, true, 2);

        routeMap = new TextArea(this);
        addWidget(routeMap);

        // This compares two literals, so speeds are always shown.
        showSpeeds = !"sv".equals("de");
    }

    /**
     * Do layout when the canvas size has been set.
     */
    public boolean layout() {
        routeMap.setBounds(0, 26, width, height-26 /* title height */ - 0 /* bottom border */);
        return true;
    }

    /**
     * Called by the system before showing the screen.
     * Sets the title and the report command and fills in the content.
     */
    public void onShow() {
        title = (arrived) ? "Destinationen nådd" : "Avbryt navigation";

        if (Settings.reportActive) {
            commands[1] = MenuCommand.create("Avsluta reserapport", (short) 87, 2);
        } else if (GpsTracker.computeTotalDistance() > 0) {
            commands[1] = MenuCommand.create("Spara reserapport", (short) 88, 2);
        } else {
            commands[1] = null;
        }

        // A null graphics argument only fills in the content; repaint then draws it.
        paint(null);
        repaint();
    }

    /**
     * Fills in the content and draws the screen if a graphics buffer is given.
     *
     * @param g the graphic buffer to draw on, or null to only fill in the content.
     */
    public void paint(Graphics g) {
        // Define the maximum width required for showing field titles
        int w1 = 0;
        // The route type label is counted in the label column only when the label and value fit on
        // one line within width - 6.
        boolean typeOnOneLine = textFont.stringWidth("Typ av rutt:") + Fonts.bodyFont.stringWidth(routeType) < width-6;
        if (typeOnOneLine) {
            w1 = Math.max(textFont.stringWidth("Typ av rutt"), w1);
        }
        w1 = Math.max(textFont.stringWidth("Tid"), w1);
        w1 = Math.max(textFont.stringWidth("Sträcka"), w1);
        w1 = Math.max(textFont.stringWidth("Destination"), w1);
        if (showSpeeds) {
            w1 = Math.max(textFont.stringWidth("Medelhast"), w1);
            w1 = Math.max(textFont.stringWidth("Maxhast"), w1);
        }
        // w1 is the widest label plus 6 pixels, and values start at that column.
        w1 += 6;
        TextBlock block = new TextBlock(Fonts.bodyFont, width-6-Fonts.scrollWidth);
        // A value narrower than bw goes next to its label; a longer one wraps onto the next line
        // indented by 9. For example, width 176 and w1 70 give bw = 102.
        int bw = width-w1-3-1;

        if (arrived) {
            block.addWarning("Du har nått din destination.", Fonts.warningFont);
            block.addSpacing(5);
        }

        if (destination != null) {
            String s = destination.getName();
            boolean shortDest = Fonts.bodyFont.stringWidth(s) < bw;
            block.addWrappedText("Destination:", textFont, 0, !shortDest);
            block.addWrappedText(s, Fonts.bodyFont, shortDest ? w1 : 9, true);
        }

        block.addSpacing(5);
        boolean shortType = Fonts.bodyFont.stringWidth(routeType) < bw;
        block.addWrappedText("Typ av rutt:", textFont, 0, !typeOnOneLine);
        block.addWrappedText(routeType, Fonts.bodyFont, shortType ? w1 : 9, true);

        block.addWrappedText("Tid:", textFont, 0, false);
        String time = Format.formatTime(elapsedTime, false);
        block.addWrappedText(time, Fonts.bodyFont, w1, true);

        block.addWrappedText("Sträcka:", textFont, 0, false);
        String remaining = Format.formatDistance(remainingDistance, false);
        block.addWrappedText(remaining, Fonts.bodyFont, w1, true);

        if (showSpeeds) {
            block.addSpacing(5);
            // Only show average speed if there is something to measure
            if (averageSpeed > -1) {
                block.addWrappedText("Medelhast:", textFont, 0, false);
                String average = Format.formatSpeed(averageSpeed, true);
                block.addWrappedText(average, Fonts.bodyFont, w1, true);
            }
            block.addWrappedText("Maxhast:", textFont, 0, false);
            String max = Format.formatSpeed(maxSpeed, true);
            block.addWrappedText(max, Fonts.bodyFont, w1, true);
        }

        if (Settings.reportActive || Settings.unsavedDistance != 0) {
            GpsInfoScreen.drawReportStats(block);
        }

        routeMap.setContent(block, false);

        if (g != null) {
            super.paint(g);
        }
    }

    /**
     * This method is called for menu commands and also
     * if a popup panel is dismissed with the back button.
     *
     * @param cmd the handle for the command.
     */
    public void onCommand(short cmd) {
        switch (cmd) {
            case 7:
                break;
            case 87:
                // This falls through so that, after the session is finished, the report menu opens
                // as for command 88.
                GpsTracker.finishSession();
            case 88:
                ReportMenuScreen.open(false, true);
                break;
            default:
                // Any other command leaves the screen in the same way as FIRE.
                onKey(Canvas.FIRE, false);
        }
    }

    public boolean onKey(int key, boolean hold) {
        switch (key) {
            case Canvas.FIRE:
            case Canvas.KEY_NUM0:
                if (popOnBack) {
                    Lightpilot.showScreen(0);
                } else {
                    Lightpilot.goBack();
                    // Screen 6 is stepped past, so going back from here never lands on it.
                    if (Lightpilot.currentScreenId() == 6) {
                        Lightpilot.goBack();
                    }
                }
                return false;
            default:
                return super.onKey(key, hold);
        }
    }
}
