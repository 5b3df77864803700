/*
 * Shows the receiver's address, coordinates, speed, course, precision and fix state, rebuilding an
 * ItemList on every paint and placing the two toggle buttons on the fly, since layout does
 * nothing. It also keeps a queue of position fixes, each paired with a zone value, in record 10.
 * addPosition appends to the queue and starts a report request when none is pending; onData drops
 * the sent entries and onEvent keeps them; both save the queue. A hidden key sequence sets the
 * report interval. The static drawStatusLines adds trip statistics to another screen's layout,
 * using label widths measured here.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.LocationTracker;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Button;

/**
 * The GPS status screen displays information about the GPS fix state, the
 * position and various information about the current settings and environment.
 */
public class GpsStatusScreen extends Page {
    /**
     * Widest of the speed, course and precision labels plus 8 px of gap; paint uses it as the x
     * offset of the value column.
     */
    private int altitudeLabelWidth = 0;
    /**
     * Static so drawStatusLines can use it; it stays 0 until a GpsStatusScreen has been
     * constructed.
     */
    private static int infoLabelWidth = 0;
    private Button gpsStatusLabel = null;
    private Button positionFixLabel = null;
    /**
     * Builds up the milliseconds from the three digits typed after the key sequence.
     */
    private long timeoutValue = 0;
    private int[] digitKeys = new int[] { 49, 51, 55, 57 };
    /**
     * Progress through handleKey's sequence: 0 to 3 match digitKeys, 4 to 6 take the interval
     * digits, and 7 means done until a non-matching key resets it.
     */
    private int keyIndex = 0;
    private static TextPainter labelFont = ListScreen.scrollMetrics;

    /**
     * Each entry is an Object[2] holding a CompassBar and an Integer zone. Access from the reporting
     * callbacks synchronizes on this vector.
     */
    private Vector positions = new Vector();
    /**
     * Number of entries at the front of positions that were handed to the request in flight; 0
     * means no request is outstanding.
     */
    private int pendingCount = 0;
    private Vector savedItems = new Vector();

    /**
     * Creates a new GPS status screen.
     * 
     * @param parent
     *            the parent screen.
     */
    public GpsStatusScreen(MainCanvas parent) {
        super(parent, 4, 5);

        this.scrolling = true;

        // measure the longest labels
        altitudeLabelWidth = Math.max(altitudeLabelWidth, labelFont
                .measureWidth(StringTable.strings[24] + ':'));
        altitudeLabelWidth = Math.max(altitudeLabelWidth, labelFont
                .measureWidth(StringTable.strings[583] + ':'));
        altitudeLabelWidth = Math.max(altitudeLabelWidth, labelFont
                .measureWidth(StringTable.strings[584] + ':'));
        // The extra 8 px separates the longest label from its value.
        altitudeLabelWidth += 8;
        infoLabelWidth = labelFont.measureWidth(StringTable.strings[24] + ':');
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[25] + ':'));
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[27] + ':'));
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[16] + ':'));
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[17] + ':'));
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[425] + ':'));
        infoLabelWidth = Math.max(infoLabelWidth, labelFont
                .measureWidth(StringTable.strings[592] + ':'));
        // Same 8 px gap for the seven labels used by drawStatusLines.
        infoLabelWidth += 8;

        // Starts with no text and action -1; onShow sets its label and its command 97 or 98, or
        // hides it.
        gpsStatusLabel = new Button(this, "", (short) -1);
        addItem(gpsStatusLabel);
        // Command 18 is handled in onCode by navigating to screen 20.
        positionFixLabel = new Button(this, StringTable.strings[162],
                (short) 18);
        addItem(positionFixLabel);

        try {
            // Record 10 holds a short count, then for each entry a CompassBar written with the flag
            // true and an int zone. savePositions writes the same layout, so both must change
            // together.
            byte[] data = Lightpilot.loadRecord(10);
            if (data != null) {
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);
                // A zero or negative count leaves the queue empty.
                short count = din.readShort();
                for (int i = 0; i < count; i++) {
                    CompassBar fix = new CompassBar(din, true);
                    int zone = din.readInt();
                    Object[] item = new Object[2];
                    item[0] = fix;
                    item[1] = new Integer(zone);
                    positions.addElement(item);
                }
            }
        } catch (Exception e) {
            // A read failure discards any entries already parsed, so the queue is never half
            // loaded.
            positions = new Vector();
            Lightpilot.logError("readRepPosData", e);
        }

        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[139], (short) 0,
                2) };

        title = StringTable.strings[29];
    }

    private void savePositions() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            int count = positions.size();
            // Written as a short so the constructor's readShort reads it back.
            dout.writeShort(count);
            for (int i = 0; i < count; i++) {
                Object[] item = (Object[]) positions.elementAt(i);
                CompassBar fix = (CompassBar) item[0];
                int zone = ((Integer) item[1]).intValue();
                fix.write(dout, true);
                dout.writeInt(zone);
            }
            Lightpilot.saveRecord(10, bout.toByteArray(), true);
        } catch (Exception e) {
            Lightpilot.logError("saveRepPosData", e);
        }
    }

    /**
     * Empty because paint positions both buttons, as their y depends on the text measured there.
     */
    public void layout() {
    }

    public void onShow() {
        // Showing the screen restarts the hidden key sequence.
        keyIndex = 0;
        PositionTracker receiver = Lightpilot.locator;
        if (receiver.hasFix()) {
            // Picks one of two labels by whether an address is known.
            String label = (receiver.address != null) ? StringTable.strings[197]
                    : StringTable.strings[196];
            if (positionFixLabel != null) {
                positionFixLabel.visible = true;
                positionFixLabel.setLabel(label);
            }
        } else {
            if (positionFixLabel != null) {
                positionFixLabel.visible = false;
            }
        }
        String label = null;
        int fixModeCode = 0;
        // Fix type 2 (internal GPS switched off) shows a button with command 97, which switches it
        // on. Type 1 shows command 98, which switches it off. Status 1 hides the button.
        int mod = receiver.status == 1 ? 0 : ((LocationTracker) receiver).isForcedOff() ? 2 : 1;
        if (mod == 2) {
            label = StringTable.strings[211];
            fixModeCode = 97;
        } else if (mod == 1) {
            label = StringTable.strings[212];
            fixModeCode = 98;
        }
        // Receiver status 1 gives mod 0, which leaves label null and hides the button.
        if (label != null) {
            gpsStatusLabel.visible = true;
            gpsStatusLabel.setLabel(label);
            gpsStatusLabel.setAction((short) fixModeCode);
        } else {
            gpsStatusLabel.visible = false;
        }
        focusFirst();
    }

    public void paint(Graphics g) {
        // render GPS status text
        int x = width;

        PositionTracker receiver = Lightpilot.locator;
        CompassBar fix = receiver.position;
        int status = fix.state;
        String name = receiver.address;
        g.setColor(Colors.palette[3]);
        ItemList layout = new ItemList(ListScreen.scrollMetrics, x - 4);
        if (name == null) {
            name = "-";
        }
        // If label, 4 px gap and address do not fit on one line, the address goes on its own line
        // indented 12. Example: width 200, label 60 and name 150 gives 214 > 200, so two lines.
        if (labelFont.measureWidth(StringTable.strings[585] + ':') + 4
                + ListScreen.titleStyle.measureWidth(name) > layout.getWidth()) {
            layout
                    .addStyledText(StringTable.strings[585] + ": ", labelFont,
                            0, true);
            layout.addStyledText(name, ListScreen.titleStyle, 12, true);
        } else {
            layout.addStyledText(StringTable.strings[585] + ':', labelFont,
                    0, false);
            layout.addStyledText(name, ListScreen.titleStyle, labelFont
                    .measureWidth(StringTable.strings[585] + ':')
                    + 4, true);
        }

        // y starts below the 26 + 8 header, the address block and 4 px; each visible button is
        // placed at y and the same height is reserved in the text flow so the text below it does
        // not overlap.
        int y = 26 + 8 + layout.contentHeight() + 4;
        if (gpsStatusLabel.visible) {
            // Button width is half the screen less 5, or label width plus 16, whichever is larger.
            // Example: width 240, label 80 gives max(115, 96) = 115, placed at x = (240 - 115) / 2
            // = 62.
            int fw = Math.max(x / 2 - 4 - 1, ListScreen.scrollMetrics.measureWidth(gpsStatusLabel.label) + 2 * 8);
            gpsStatusLabel.setBounds((x - fw) / 2, y, fw,
                    ListScreen.spacing);
            layout.addSpacing(4 + ListScreen.spacing);
            y += ListScreen.spacing + 4;
        }
        if (positionFixLabel != null && positionFixLabel.visible) {
            int fw = Math.max(x / 2 - 4 - 1, ListScreen.scrollMetrics.measureWidth(positionFixLabel.label) + 2 * 8);
            positionFixLabel.setBounds((x - fw) / 2, y, fw,
                    ListScreen.spacing);
            layout.addSpacing(4 + ListScreen.spacing);
            y += ListScreen.spacing + 4;
        }
        layout.addSpacing(8);
        // Coordinates and motion are shown only for states 0, 3 and 4.
        if (status == 3 || status == 0 || status == 4) {
            String latitude = fix.formatLatitude();
            String longitude = fix.formatLongitude();
            // Latitude and longitude share one line only when they fit with the 12 px indent.
            if (ListScreen.titleStyle.measureWidth(latitude + ", " + longitude)
                    + 12 > layout.getWidth()) {
                layout.addStyledText(latitude, ListScreen.titleStyle, 12, true);
                layout.addStyledText(longitude, ListScreen.titleStyle, 12, true);
            } else {
                layout.addStyledText(latitude + ", " + longitude,
                        ListScreen.titleStyle, 12, true);
            }
            String speedText = MapUtil.formatSpeed(fix.speed, true, true);
            String courseText = fix.bearing == -1 ? "?" : Integer
                    .toString(fix.getNorthDelta())
                    + "\u00B0";
            int lockCount = fix.precision;
            int accuracy = fix.satellites;
            StringBuffer hdopText = new StringBuffer(25);
            // Example: precision 0 with 5 satellites gives "-- (5 sat.)"; precision 12 with 0
            // satellites gives "12 m"; both 0 leaves it empty and the row is skipped below.
            if (lockCount != 0 || accuracy != 0) {
                hdopText.append((lockCount == 0) ? "--" : Integer.toString(lockCount)
                        + " m");
                if (accuracy != 0) {
                    hdopText.append(" (");
                    hdopText.append(accuracy);
                    hdopText.append(" sat.)");
                }
            }
            int infoValueWidth = 0;
            infoValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(speedText), infoValueWidth);
            infoValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(courseText), infoValueWidth);
            infoValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(hdopText.toString()), infoValueWidth);
            // When the widest value does not fit beside the label column, each value goes on its
            // own line indented 12 instead of at altitudeLabelWidth.
            boolean multiline = altitudeLabelWidth > (layout.getWidth() - 4 - infoValueWidth);

            layout.addSpacing(4);
            // A speed of -1 leaves out the speed row, as a bearing of -1 does for course.
            if (fix.speed != -1) {
                layout.addStyledText(StringTable.strings[24] + ':', labelFont,
                        0, multiline);
                layout.addStyledText(speedText, ListScreen.scrollMetrics,
                        multiline ? 12 : altitudeLabelWidth, true);
            }
            if (fix.bearing != -1) {
                layout.addStyledText(StringTable.strings[583] + ':', labelFont,
                        0, multiline);
                layout.addStyledText(courseText, ListScreen.scrollMetrics,
                        multiline ? 12 : altitudeLabelWidth, true);
            }
            if (lockCount > 0 || accuracy > 0) {
                layout.addStyledText(StringTable.strings[584] + ':', labelFont,
                        0, multiline);
                layout
                        .addStyledText(hdopText.toString(),
                                ListScreen.scrollMetrics,
                                multiline ? 12 : altitudeLabelWidth, true);
            }
        }
        String status2 = null;
        // Status 2 shows one of two texts depending on whether receiver.counter is 1.
        if (status == 2) {
            status2 = (receiver.counter == 1) ? StringTable.strings[554]
                    : StringTable.strings[581];
        } else if (status == 1) {
            status2 = StringTable.strings[580];
        } else if (status == 3) {
            status2 = StringTable.strings[582];
        }
        if (status2 != null) {
            layout.addSpacing(4);
            layout.layoutText(status2, ListScreen.titleStyle);
        }
        // The text is drawn shifted up by scrollOffset, and contentHeight adds back the header
        // offset for scrolling.
        contentHeight = layout.drawItems(g, 4, 26 + 8 - scrollOffset)
                + 26 + 8;

        // Either way the menu ends up with one command, code 0, which onCode handles by going
        // back.
        if (positionFixLabel.visible || gpsStatusLabel.visible) {
            // reset the left command
            menuItems[0] = ActionCommand.create(StringTable.strings[139], (short) 0, 2);
        } else {
            // set back soft key
            menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[139],
                    (short) 0, 2) };
        }
        // paint the buttons
        super.paint(g);
    }

    /**
     * Adds the GPS and reporting statistics to the given layout.
     */
    public static void drawStatusLines(ItemList layout) {
        // The return value is unused. infoLabelWidth below is set only by this class's
        // constructor; the start's GPS view is 6 (012's GpsInfoScreen, this screen's twin).
        Lightpilot.getView(6);
        // Holds Settings.maxSpeed and is shown formatted as a speed.
        int retryCount = Settings.maxSpeed;
        // get GPS information
        int usedSatellites = PositionTracker.getRouteLength();
        int totalSatellites = PositionTracker.getTripSeconds();
        String idleText = MapUtil.formatDuration(totalSatellites, true, 0);
        // determine recording mode
        String modeText = StringTable.strings[55];
        String altitudeText;
        // 36 times the route value divided by the seconds, with 0 when no time is recorded.
        // Example: 1000 over 100 gives 360.
        int altitude = (totalSatellites == 0) ? 0
                : (36 * usedSatellites / totalSatellites);
        // Mode text depends on whether a trip is active and whether it is paused.
        if (!Settings.tripActive) {
            modeText = StringTable.strings[423];
        } else if (Settings.tripPaused) {
            modeText = StringTable.strings[424];
        }
        String usedSatsLabel = StringTable.strings[17] + ':';
        String rxStatsLabel = StringTable.strings[16] + ':';
        String selectedLabel = StringTable.strings[425] + ':';
        String altitudeLabel = StringTable.strings[25] + ':';
        String retryCountLabel = StringTable.strings[27] + ':';
        String pollLabel = StringTable.strings[592] + ':';
        int labelValueWidth = 0;
        String usedSatsText = MapUtil.formatDistanceShort(usedSatellites, false);
        String posDisplayText = Integer.toString(Settings.startOdometer);
        altitudeText = MapUtil.formatSpeed(altitude, true, true);
        String retryCountText = MapUtil.formatSpeed(retryCount, true, true);
        String pollText = MapUtil.formatDuration(Settings.noGpsTime
                + Settings.weakGpsTime, true, 0);
        labelValueWidth = Math.max(ListScreen.scrollMetrics
                .measureWidth(usedSatsText), labelValueWidth);
        labelValueWidth = Math.max(ListScreen.scrollMetrics
                .measureWidth(idleText), labelValueWidth);
        // A start odometer of -1 hides that row and keeps it out of the width measurement.
        if (Settings.startOdometer != -1) {
            labelValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(posDisplayText), labelValueWidth);
        }
        if (altitude != -1) {
            labelValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(altitudeText), labelValueWidth);
        }
        labelValueWidth = Math.max(ListScreen.scrollMetrics
                .measureWidth(retryCountText), labelValueWidth);
        // The time without or with weak GPS is shown only when the sum is positive.
        if (Settings.noGpsTime + Settings.weakGpsTime > 0) {
            labelValueWidth = Math.max(ListScreen.scrollMetrics
                    .measureWidth(pollText), labelValueWidth);
        }
        // Same rule as in paint but against infoLabelWidth, with labels indented 4.
        boolean multiline = infoLabelWidth > (layout.getWidth() - 4 - labelValueWidth);

        layout.addSpacing(4);
        layout.addStyledText(modeText + ':', ListScreen.titleStyle, 0, true);
        layout.addStyledText(usedSatsLabel, labelFont, 4, multiline);
        layout.addStyledText(usedSatsText, ListScreen.scrollMetrics,
                multiline ? 12 : infoLabelWidth, true);
        layout.addStyledText(rxStatsLabel, labelFont, 4, multiline);
        layout.addStyledText(idleText, ListScreen.scrollMetrics, multiline ? 12 : infoLabelWidth,
                true);
        if (Settings.startOdometer != -1) {
            layout.addStyledText(selectedLabel, labelFont, 4, multiline);
            layout.addStyledText(posDisplayText, ListScreen.scrollMetrics,
                    multiline ? 12 : infoLabelWidth, true);
        }

        layout.addSpacing(4);
        if (altitude != -1) {
            layout
                    .addStyledText(altitudeLabel, labelFont, 4, multiline);
            layout.addStyledText(altitudeText, ListScreen.scrollMetrics,
                    multiline ? 12 : infoLabelWidth, true);
        }

        layout.addStyledText(retryCountLabel, labelFont, 4, multiline);
        layout.addStyledText(retryCountText, ListScreen.scrollMetrics,
                multiline ? 12 : infoLabelWidth, true);
        if (Settings.noGpsTime + Settings.weakGpsTime > 0) {
            layout.addSpacing(4);
            layout.addStyledText(pollLabel, labelFont, 4, multiline);
            layout.addStyledText(pollText, ListScreen.scrollMetrics,
                    multiline ? 12 : infoLabelWidth, true);
        }
    }

    public void onCode(short command) {
        switch (command) {
        case 18:
            Lightpilot.navigateTo(20, false);
            break;
        // 97 and 98 switch the forced-off state, then onShow swaps the button label and action
        // before redrawing.
        case 97:
            ((LocationTracker) Lightpilot.locator).setForcedOff(false);
            onShow();
            updateDisplay(false);
            break;
        case 98:
            ((LocationTracker) Lightpilot.locator).setForcedOff(true);
            onShow();
            updateDisplay(false);
            break;
        case 22:
            dispatchKey(8, false);
            break;
        case 0:
            Lightpilot.popHistory();
            break;
        }
    }

    /**
     * Trace: keys 1, 3, 7, 9 move keyIndex to 4; digits d1 d2 d3 then give d1*100000 + d2*10000 +
     * d3*1000 ms. So 1,3,7,9,0,3,0 sets 30000 ms, and 0,0,0 sets Long.MAX_VALUE. A wrong key
     * resets to 0 without restarting a match, so 1,1,3,7,9 fails.
     */
    public boolean handleKey(int keyCode, boolean longPressed) {
        // the key sequence 1-3-7-9 followed by three digits sets the report
        // interval
        if (keyCode >= 48 && keyCode <= 57
                && keyIndex <= 6) {
            if (keyIndex > 3) {
                int multiplier = 0;
                if (keyIndex == 4) {
                    timeoutValue = 0;
                    multiplier = 100000;
                } else if (keyIndex == 5) {
                    multiplier = 10000;
                } else if (keyIndex == 6) {
                    multiplier = 1000;
                }
                timeoutValue += multiplier * (keyCode - 48);
                // After the third digit keyIndex becomes 7, so the next digit falls outside the
                // range check and resets the sequence.
                if (keyIndex == 6) {
                    Settings.reportIntervalMs = (timeoutValue == 0) ? Long.MAX_VALUE
                            : (timeoutValue);
                    String msg = MapUtil.getGpsReportText();
                    Lightpilot.showMessage(StringTable.strings[3],
                            msg == null ? "No position reporting" : msg, null);
                }
                keyIndex++;
            } else if (digitKeys[keyIndex] == keyCode) {
                keyIndex++;
            } else {
                keyIndex = 0;
            }
        } else {
            keyIndex = 0;
        }
        // Every key still goes to the superclass, whether or not it matched.
        return super.handleKey(keyCode, longPressed);
    }

    /**
     * Appends one fix and starts a report only when nothing is pending; pendingCount then marks
     * every queued entry as sent.
     */
    public void addPosition(CompassBar fix, int timeZone) {
        synchronized (positions) {
            Object[] item = new Object[2];
            item[0] = fix;
            item[1] = new Integer(timeZone);
            // At 26 entries the oldest is dropped, so the queue holds at most 26. If the dropped
            // entry was in flight, pendingCount shrinks to match, so onData does not remove one
            // entry too many.
            if (positions.size() > 25) {
                positions.removeElementAt(0);
                if (pendingCount > 0) {
                    pendingCount--;
                }
            }
            positions.addElement(item);
            // While a request is pending, new fixes only queue up; they are sent with the next
            // addPosition after the request ends.
            if (pendingCount == 0) {
                ServerRequest.createReportPositionRequest(positions, this);
                pendingCount = positions.size();
            }
        }
    }

    public void onEvent(int display, int duration,
            Object source) {
        // keep the positions for a later report and save them
        synchronized (positions) {
            // The entries stay queued and are offered again by the next addPosition; the save
            // keeps them across restarts.
            pendingCount = 0;
            savePositions();
        }
    }

    public void onData(int status, Object result) {
        synchronized (positions) {
            // remove the positions that were sent
            for (int i = 0; i < pendingCount; i++) {
                // Only the pendingCount entries at the front are removed; fixes queued while the
                // request ran stay for the next report.
                positions.removeElementAt(0);
            }
            pendingCount = 0;
            savePositions();
        }
    }

    /**
     * The screen is refreshed if this is the current screen.
     */
    public void refreshIfActive() {
        // Re-runs onShow so the button states follow the receiver before redrawing.
        if (Lightpilot.currentView == this) {
            onShow();
            updateDisplay(false);
        }
    }
}
