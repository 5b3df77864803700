/*
 * Shows a snapshot of route and GPS values: current speed, remaining distance, and optionally
 * altitude and accuracy. The static open() copies these values into static fields. It then either
 * hands over to the GPS tracking screen (when recording) or switches to this screen's id. onFrame
 * sets the title and calls paintItems with a null Graphics, which rebuilds the label/value list
 * into the ScrollBar without drawing; shouldRebuild places that view and the optional action
 * button. Key 8 or 48, and any unhandled action, leaves the screen, either by pushing screen 0 or
 * by popping one or two screens.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ScrollBar;

/**
 * Screen showing speed, distance and GPS details of the current route.
 */
public class RouteInfoScreen extends BaseScreen {

    /**
     * These static values are written only by open(), so the screen shows the figures from the
     * last open call rather than live ones.
     */
    private static boolean returnToMap;
    private static boolean isStartMode;

    private static PlaceItem routeSummary;
    private static String destinationName;
    private static int remainingDistance;
    private static int currentSpeed;
    private static int accuracy;
    private static int altitude;

    private ScrollBar routeInfoView = null;
    private boolean showExtraFields = true;
    private TextRenderer labelFont = WidgetScreen.scrollMetrics;
    private Button actionButton = null;
    
    public static void open(boolean startMode, boolean returnToMap) {
        isStartMode = startMode;
        RouteInfoScreen.returnToMap = returnToMap;

        Route route = Lightpilot.navigation.getRoute();
        // The route's last element; its name prefills the tracking form when recording is on.
        routeSummary = Lightpilot.navigation.getRoute().lastElement();

        altitude = GpsReceiver.getAltitude();
        accuracy = GpsReceiver.accuracy;

        destinationName = Route.getTypeName(route.type);

        currentSpeed = GpsReceiver.getSpeed();
        remainingDistance = route.remainingDistance;
        // Start mode shows the route's full remaining distance; otherwise the distance already
        // travelled is subtracted, so 12000 with 3500 travelled gives 8500.
        if(!startMode) {
            remainingDistance -= Lightpilot.navigation.getTraveledDistance();
        }

        // The recording flag is read before stopTracking runs, so the branch below follows the
        // state at entry.
        boolean recording = Settings.recording;
        if(Settings.recording && Settings.connected) {
            GpsReceiver.stopTracking();
        }
        // When recording, screen 21 is prefilled and tracking is set, and this screen is not
        // switched to. Otherwise the app switches to 17, the same id this class passes to its
        // superclass.
        if(recording) {
            ((GpsScreen)Lightpilot.getScreen(21)).prefill(routeSummary.getName());
            GpsScreen.setTracking(true, false);
        }
        else {
            Lightpilot.switchScreen(17, false);
        }
    }

    public RouteInfoScreen(Display2 owner) {
        super(owner, 2, 17);
        enabled = false;

        routeInfoView = new ScrollBar(this);
        addItem(routeInfoView);
        // The altitude and accuracy rows are left out when the locale code is "de".
        showExtraFields = !Settings.getLocaleCode().equals("de");

        setTitle("");
        setCenterCommand(StringTable.strings[143], (short) 0);
    }

    public boolean shouldRebuild() {
        // Layout works upward from height - rightInset. The button gets a preferred width given
        // width / 3, is centred, and sits 8 pixels plus its own height above the bottom, with a
        // further 4-pixel gap above it. The view fills from leftInset down to what is left. With
        // height 300, rightInset 20 and selectedLine 24, the button sits at y 248 and the view
        // ends at 244.
        int endY = height - rightInset;
        if(actionButton != null) {
            int buttonWidth = actionButton.getPreferredWidth(width / 3);
            endY -= 8 + WidgetScreen.selectedLine;
            actionButton.setBounds((width - buttonWidth) / 2, endY, buttonWidth, WidgetScreen.selectedLine);
            endY -= 4;
        }
        routeInfoView.setBounds(0, leftInset, width, endY - leftInset);
        return true;
    }

    public void onFrame(int deltaTime) {
        // The title is chosen from the mode on every frame. paintItems(null) only rebuilds the
        // list, and focus then goes to the first enabled item.
        title = isStartMode ? StringTable.strings[51] : StringTable.strings[168];
        paintItems(null);
        focusFirstEnabled();
    }

    public Vector collectCommands() {
        Vector commands = new Vector();
        // Adds at most one command: the recording one when recording is on, otherwise the other
        // one only while satellites are seen.
        if(Settings.recording) {
            commands.addElement(new MenuCommand(StringTable.strings[201], (short) 87));
        }
        else if(GpsReceiver.getSatelliteCount() > 0) {
            commands.addElement(new MenuCommand(StringTable.strings[204], (short) 88));
        }
        return commands;
    }

    public void paintItems(Graphics g) {
        int columnWidth = 0;
        // The label for string 15 counts toward the column width only when it, with its colon, and
        // destinationName together fit in width - 8.
        if(labelFont.textWidth(StringTable.strings[15] + ":")
                + WidgetScreen.scrollMetrics.textWidth(destinationName) < width - 8) {
            columnWidth = Math.max(labelFont.textWidth(StringTable.strings[15]), columnWidth);
        }
        columnWidth = Math.max(labelFont.textWidth(StringTable.strings[16]), columnWidth);
        columnWidth = Math.max(labelFont.textWidth(StringTable.strings[17]), columnWidth);
        columnWidth = Math.max(labelFont.textWidth(StringTable.strings[6]), columnWidth);

        if(showExtraFields) {
            columnWidth = Math.max(labelFont.textWidth(StringTable.strings[40]), columnWidth);
            columnWidth = Math.max(labelFont.textWidth(StringTable.strings[26]), columnWidth);
        }
        // Values start 16 pixels past the widest label while labels start at 8; a widest label of
        // 60 puts every value at x 76.
        columnWidth += 16;

        ItemList list = new ItemList(WidgetScreen.scrollMetrics, width - 16);
        if(isStartMode) {
            list.wrapText(StringTable.strings[309], WidgetScreen.boldFont, Colors.palette[4], 0);
            list.addSpacing(4);
        }

        // Each row is a label at offset 8 followed by its value at columnWidth, so all values line
        // up in one column.
        list.addStyledText(StringTable.strings[16] + ":", labelFont, 8, false);
        list.addStyledText(MapUtil.formatDuration(currentSpeed, false, 2), WidgetScreen.scrollMetrics, columnWidth, true);

        list.addStyledText(StringTable.strings[17] + ":", labelFont, 8, false);
        list.addStyledText(MapUtil.formatDistanceShort(remainingDistance, false), WidgetScreen.scrollMetrics, columnWidth, true);

        if(showExtraFields) {
            boolean needSpacing = true;
            // An altitude below 0 skips its row and an accuracy of 0 or less skips its row. The
            // altitude row adds the section heading and spacing only once.
            if(altitude > -1) {
                if(needSpacing) {
                    needSpacing = false;
                    list.addSpacing(4);
                    list.wrapText(StringTable.strings[24] + ":", WidgetScreen.boldFont, Colors.palette[4], 0);
                }
                list.addStyledText(StringTable.strings[40] + ":", labelFont, 8, false);
                list.addStyledText(MapUtil.formatSpeed(altitude, true, true), WidgetScreen.scrollMetrics, columnWidth, true);
            }
            if(accuracy > 0) {
                if(needSpacing) {
                    int borderWidth = 0;
                    list.addSpacing(4);
                    list.wrapText(StringTable.strings[24] + ":", WidgetScreen.boldFont, Colors.palette[4], borderWidth);
                }
                list.addStyledText(StringTable.strings[26] + ":", labelFont, 8, false);
                list.addStyledText(MapUtil.formatSpeed(accuracy, true, true), WidgetScreen.scrollMetrics, columnWidth, true);
            }
        }

        // GPS status lines are added while recording or whenever startTime is not zero.
        if(Settings.recording || Settings.startTime != 0) {
            GpsStatusScreen.drawStatusLines(list);
        }

        routeInfoView.setContent(list, false);
        // A null Graphics, as passed from onFrame, rebuilds the content without drawing it.
        if(g != null) {
            super.paintItems(g);
        }
    }
    
    public void handleEvent(short actionCode, Object source) {
        // Action 7 is ignored. Action 87 stops tracking and falls through to 88, which turns
        // tracking off. Any other action leaves the screen as if key 8 were pressed.
        switch(actionCode) {
            case 7:
                break;
            case 87:
                GpsReceiver.stopTracking();
                // fall through
            case 88:
                GpsScreen.setTracking(false, true);
                break;

            default:
                handleKey(8, false);
        }
    }

    public boolean handleKey(int keyCode, boolean pressed) {
        switch(keyCode) {
            case 8:
            case 48:
                // Returning to the map pushes screen 0. Otherwise one screen is popped, and a
                // second one too if the screen now showing has type 5.
                if(returnToMap) {
                    Lightpilot.pushScreen(0);
                }
                else {
                    Lightpilot.popScreen();
                    if(Lightpilot.getScreenType() == 5) {
                        Lightpilot.popScreen();
                    }
                }
                return false;
            default: return super.handleKey(keyCode, pressed);
        }
    }
}
