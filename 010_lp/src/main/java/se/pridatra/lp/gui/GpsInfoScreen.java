/*
 * Shows GPS status: the device name, buttons to switch GPS power and to search for a device, the
 * current position with speed, heading and accuracy, and a status line chosen by the fix type. It
 * also keeps a list of reported positions in record 10. addRepPos adds to the list and sends it
 * through RequestTask, and the two callbacks settle the request. The list is locked on itself so
 * these paths do not interleave. A hidden numpad sequence sets Settings.odometer. The static
 * drawRouteReport adds a trip summary to a caller's TextLayout.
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
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;

public class GpsInfoScreen extends BottomBarScreen {

    /**
     * Widest GPS label plus a 10 px gap; on unwrapped rows it is the x offset of the value column.
     */
    private int gpsLabelWidth = 0;
    /**
     * Static so the static drawRouteReport can align its values. It is recomputed by every
     * constructor and stays 0 until an instance exists.
     */
    private static int routeLabelWidth = 0;

    private Button gpsButton = null;
    private Button searchButton = null;


    private long kmEntry = 0;
    /**
     * Keys that must be typed in this exact order before the three odometer digits are accepted.
     */
    private int codeKeys[] = { '1', '3', '7', '9' };
    private int codeIndex = 0; //0 - 3 code, 4 - 6 km-stand

    private static Font2 font2 = Fonts.regularFont;

    /**
     * Each element is Object[]{GpsPosition, Integer start}, oldest first; the element order must
     * match the record 10 layout.
     */
    private Vector repPosList = new Vector();
    /**
     * Number of queued positions sent in the current request
     */
    private int pendingCount = 0;
    private Vector queue = new Vector();

    public GpsInfoScreen(ScreenHost parent) {
        super(parent, 4, 5);
        scrollable = true;
        extraCommands = new MenuCommand[3];

        // calculate widhts
        gpsLabelWidth = Math.max(gpsLabelWidth, font2.textWidth("Snelheid:"));
        gpsLabelWidth = Math.max(gpsLabelWidth, font2.textWidth("Richting:"));
        gpsLabelWidth = Math.max(gpsLabelWidth, font2.textWidth("Precisie:"));
        gpsLabelWidth += 10;

        // Starts from the first label rather than the old value, so each construction replaces the
        // shared width instead of growing it.
        routeLabelWidth = font2.textWidth("Snelheid:");
        routeLabelWidth = Math.max(routeLabelWidth, font2.textWidth("Gem. snelheid:"));
        routeLabelWidth = Math.max(routeLabelWidth, font2.textWidth("Max. snelheid:"));
        routeLabelWidth = Math.max(routeLabelWidth, font2.textWidth("Rijtijd:"));
        routeLabelWidth = Math.max(routeLabelWidth, font2.textWidth("Afstand:"));
        routeLabelWidth = Math.max(routeLabelWidth, font2.textWidth("Begin kilometerstand:"));
        routeLabelWidth += 10;

        // create buttons
        gpsButton = new Button(this, "", (short) -1);
        addItem(gpsButton);
        // Command 18 is handled in handleCommand by posting event 16.
        searchButton = new Button(this, "Zoeken", (short) 18);
        addItem(searchButton);

        try{
            // Record layout is a short count followed by count pairs of (GpsPosition written with
            // flag true, int start), the same format saveRepPosData writes.
            byte[] b = Lightpilot.readRecord(10);
            if(b != null){
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                int r = dis.readShort();
                for(int i=0;i<r;i++){
                    GpsPosition region = new GpsPosition(dis, true);
                    int start = dis.readInt();
                    Object[] o = new Object[]{region, new Integer(start)};
                    repPosList.addElement(o);
                }
            }
        }catch (Exception e) {
            // Any read error drops the entries already parsed, so the list never holds a half-read
            // record.
            repPosList = new Vector();
            Lightpilot.logError("readRepPosData", e);
        }

        setLeftCommand("Terug", (short) 0, null, (short) -1);
        setTitle("GPS-informatie", "settingsGps_28x28");
    }

    /**
     * Rewrites record 10 from the whole list; callers hold the repPosList lock. addRepPos keeps
     * the list at 26 entries or fewer, so the count fits the short.
     */
    private void saveRepPosData(){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int size = repPosList.size();
            dos.writeShort(size);
            for (int i = 0; i < size; i++) {
                Object[] region = (Object[]) repPosList.elementAt(i);
                GpsPosition gpsPos = (GpsPosition) region[0];
                int startVal = ((Integer) region[1]).intValue();
                gpsPos.write(dos, true);
                dos.writeInt(startVal);
            }
            Lightpilot.writeRecord(10, baos.toByteArray(), true);
        } catch (Exception e) {
            Lightpilot.logError("saveRepPosData", e);
        }
    }

    public boolean layoutContent() {
        return true;
    }

    public void onShow() {
        // Also aborts a partly typed odometer code whenever the screen is shown again.
        codeIndex = 0; //reset enter code

        extraCommands[0] = null;
        extraCommands[1] = null;
        // Show/hide GPS and search button
        Gps gps = Lightpilot.gps;
        // When the on-screen search button exists it takes over the text and command 18, so the
        // menu entry set just before is cleared again.
        if (gps.isSearchAvailable()) {
            String buttonText = (gps.getDeviceName() != null) ? "GPS wijzigen" : "Verbinden met GPS";
            extraCommands[0] = new MenuCommand(buttonText, (short) 18);
            if (searchButton != null) {
                searchButton.visible = true;
                searchButton.setText(buttonText);
                extraCommands[0] = null;
            }
        }else {
            if (searchButton != null) {
                searchButton.visible = false;
            }
        }

        // Power state 2 offers switching on (command 97, port mode 1), state 1 offers switching
        // off (command 98, port mode 2), and any other state hides the button and its menu entry.
        int gpsActive = gps.getPowerState();
        String s = null;
        short command = (short) 0;
        if (gpsActive == 2) {
            s = "GPS aanzetten";
            command = 97;
        } else if(gpsActive == 1){
            s = "GPS uitzetten";
            command = 98;
        }
        if(s != null){
            extraCommands[1] = new MenuCommand(s, command);
            gpsButton.visible = true;
            gpsButton.setText(s);
            gpsButton.setCommand(command);
        }else{
            gpsButton.visible = false;
        }

        refresh();
    }

    public void paint(Graphics g) {
        int layoutWidth = getContentWidth();
        int x = 0;
        // Get GPS status
        Gps gps = Lightpilot.gps;
        GpsPosition gpsPos = gps.position;
        // fixType picks what is drawn: 0, 3 and 4 show position details, and 1, 2 and 3 add a bold
        // status paragraph.
        byte gpsMode = gpsPos.fixType;
        String gpsDeviceName = gps.getDeviceName();

        g.setColor(Colors.palette[3]);
        TextLayout textLayout = new TextLayout(Fonts.regularFont, layoutWidth - 5);
        if (gpsDeviceName == null) {
            gpsDeviceName = "-";
        }

        // Draw GPS equipment name
        if (font2.textWidth("GPS-apparaat:") + 5 + Fonts.boldFont.textWidth(gpsDeviceName) > textLayout.getWidth()) {
            textLayout.addText("GPS-apparaat: ", font2, 0, true);
            textLayout.addText(gpsDeviceName, Fonts.boldFont, 15, true);
        } else {
            textLayout.addText("GPS-apparaat:", font2, 0, false);
            textLayout.addText(gpsDeviceName, Fonts.boldFont, font2.textWidth("GPS-apparaat:") + 5, true);
        }

        // Draw GPS button
        int y = topMargin + 10 + textLayout.getHeight() + 5;
        if (gpsButton.visible == true) {
            // Preferred width is capped just under half the content width, and the button is
            // centred.
            int buttonWidth = gpsButton.getPreferredWidth(layoutWidth / 2 - 5 - 1);
            gpsButton.setBounds((layoutWidth - buttonWidth) / 2, y, buttonWidth, Fonts.buttonHeight);
            textLayout.addSpace(5 + Fonts.buttonHeight);
            y += Fonts.buttonHeight + 5;
        }

        // Search button
        if (searchButton != null && searchButton.visible == true) {
            int buttonWidth = searchButton.getPreferredWidth(layoutWidth / 2 - 5 - 1);
            searchButton.setBounds((layoutWidth - buttonWidth) / 2, y, buttonWidth, Fonts.buttonHeight);
            textLayout.addSpace(5 + Fonts.buttonHeight);
            y += Fonts.buttonHeight + 5;
        }


        // Draw position details for modes 0, 3 and 4
        textLayout.addSpace(10);
        if (gpsMode == 3 || gpsMode == 0 || gpsMode == 4) {
            String lon = gpsPos.getLongitudeText();
            String lat = gpsPos.getLatitudeText();

            // Longitude and latitude share one line only when "lon, lat" fits in bold.
            if (Fonts.boldFont.textWidth(lon + ", " + lat) > textLayout.getWidth()) {
                textLayout.addText(lon, Fonts.boldFont, 15, true);
                textLayout.addText(lat, Fonts.boldFont, 15, true);
            } else {
                textLayout.addText(lon + ", " + lat, Fonts.boldFont, 15, true);
            }

            String speed = Formatter.formatSpeed(gpsPos.speed, true, true);
            // A heading of -1 means unknown and shows "?"; the heading row is then skipped.
            String heading = (gpsPos.heading == -1) ? "?" : Integer.toString(gpsPos.getHeadingDegrees()) + "\u00B0";

            int distance = gpsPos.accuracy;
            int satellites = gpsPos.satellites;
            StringBuffer accuracyText = new StringBuffer(25);
            // Both values 0 leaves the text empty and the row hidden. Distance 0 with 5 satellites
            // gives "-- (5 sat.)"; distance 12 with no satellites gives "12 m".
            if (distance != 0 || satellites != 0) {
                accuracyText.append((distance == 0) ? "--" : (Integer.toString(distance) + " m"));
                if (satellites != 0) {
                    accuracyText.append(" (");
                    accuracyText.append(satellites);
                    accuracyText.append(" sat.)");
                }
            }

            int w1 = Fonts.regularFont.textWidth(speed);
            int w2 = Fonts.regularFont.textWidth(heading);
            int w3 = Fonts.regularFont.textWidth(accuracyText.toString());

            w1 = Math.max(w1, w2);
            w1 = Math.max(w1, w3);

            // Wrap when label column + widest value does not fit. For example label 70, width 200,
            // widest value 140: 70 > 55, so every value drops to its own line indented 15.
            boolean wrap = (gpsLabelWidth > textLayout.getWidth() - 5 - w1);

            textLayout.addSpace(5);
            if (gpsPos.speed != -1) {
                textLayout.addText("Snelheid:", font2, 0, wrap);
                textLayout.addText(speed, Fonts.regularFont, wrap ? 15 : gpsLabelWidth, true);
            }
            if (gpsPos.heading != -1) {
                textLayout.addText("Richting:", font2, 0, wrap);
                textLayout.addText(heading, Fonts.regularFont, wrap ? 15 : gpsLabelWidth, true);
            }
            if (distance > 0 || satellites > 0) {
                textLayout.addText("Precisie:", font2, 0, wrap);
                textLayout.addText(accuracyText.toString(), Fonts.regularFont, wrap ? 15 : gpsLabelWidth, true);
            }
        }

        String status = null;
        // For mode 2, connection state 1 tells "connecting" apart from "not connected".
        if (gpsMode == 2) {
            status = (gps.getConnectionState() == 1) ? "Verbinden met GPS..." : "GPS niet verbonden.";
        } else if (gpsMode == 1) {
            status = "Geen GPS-ontvangst";
        } else if (gpsMode == 3) {
            status = "Navigatie simuleren";
        }
        if (status != null) {
            textLayout.addSpace(5);
            textLayout.addParagraph(status, Fonts.boldFont);
        }

        x = 5;
        y = topMargin + 10 - scrollY;
        // paint returns the text height; contentHeight bounds scrolling, which is applied through
        // scrollY on the text only.
        contentHeight = textLayout.paint(g, x, y) + topMargin + 10;

        super.paint(g);
    }

    /**
     * Adds the route block to the given layout without painting it; the caller paints. Alignment
     * uses the static routeLabelWidth.
     */
    public static void drawRouteReport(TextLayout textLayout) {
        Lightpilot.getPanel(5);

        int maxSpeed = Settings.maxSpeed;
        final int distance = Gps.getTripDistance();
        final int drivingTime = Gps.getTripTime();
        String drivingTimeText = Formatter.formatTime(drivingTime, true, 0);
        String title = "Huidige route";
        // Average speed = 36 * distance / time in the unit formatSpeed receives: distance 5000 and
        // time 1800 give 36*5000/1800 = 100. A time of 0 gives 0 instead of dividing by zero.
        int mildvt = (drivingTime != 0) ? ((36 * distance) / (drivingTime)) : 0;

        // An inactive route is always "Reisrapport", even if paused; the paused title only applies
        // to an active route.
        if (!Settings.routeActive) {
            title = "Reisrapport";
        } else if (Settings.paused) {
            title = "Gepauseerd reisrapport";
        }

        // Draw route details
        final String k1 = "Afstand:";
        final String k2 = "Rijtijd:";
        final String k3 = "Begin kilometerstand:";
        final String k4 = "Gem. snelheid:";
        final String k5 = "Max. snelheid:";
        final String k6 = "Zwakke GPS:";

        String v1 = Formatter.formatDistance(distance, false);
        String v2 = Integer.toString(Settings.startOdometer);
        String v3 = Formatter.formatSpeed(mildvt, true, true);
        String v4 = Formatter.formatSpeed(maxSpeed, true, true);
        String v5 = Formatter.formatTime(Settings.weakGpsTime + Settings.noGpsTime, true, 0);

        // w1 becomes the widest value among the rows actually shown, so hidden rows do not force
        // wrapping.
        int w1 = Fonts.regularFont.textWidth(v1);
        int w2 = Fonts.regularFont.textWidth(drivingTimeText);
        w1 = Math.max(w2, w1);

        // startOdometer -1 means none was entered; the row and its width are then skipped.
        if (Settings.startOdometer != -1) {
            w1 = Math.max(w1, Fonts.regularFont.textWidth(v2));
        }
        if (mildvt != -1) {
            w1 = Math.max(w1, Fonts.regularFont.textWidth(v3));
        }
        w1 = Math.max(w1, Fonts.regularFont.textWidth(v4));
        if (Settings.weakGpsTime + Settings.noGpsTime > 0) {
            w1 = Math.max(w1, Fonts.regularFont.textWidth(v5));
        }

        boolean wrap = (routeLabelWidth > textLayout.getWidth() - 5 - w1);

        textLayout.addSpace(5);
        // Appending the char ':' to the String gives the title followed by a colon.
        textLayout.addText(title + ':', Fonts.boldFont, 0, true);
        // Labels sit 5 px in, under the title; wrapped values go to 15.
        textLayout.addText(k1, font2, 5, wrap);
        textLayout.addText(v1, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);

        textLayout.addText(k2, font2, 5, wrap);
        textLayout.addText(drivingTimeText, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);

        if (Settings.startOdometer != -1) {
            textLayout.addText(k3, font2, 5, wrap);
            textLayout.addText(v2, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);
        }

        textLayout.addSpace(5);
        if (mildvt != -1) {
            textLayout.addText(k4, font2, 5, wrap);
            textLayout.addText(v3, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);
        }

        textLayout.addText(k5, font2, 5, wrap);
        textLayout.addText(v4, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);

        if (Settings.weakGpsTime + Settings.noGpsTime > 0) {
            textLayout.addSpace(5);
            textLayout.addText(k6, font2, 5, wrap);
            textLayout.addText(v5, Fonts.regularFont, wrap ? 15 : routeLabelWidth, true);
        }

    }


    public void handleCommand(short commandId) {
        switch (commandId) {
            case 0: {
                Lightpilot.goBack();
                break;
            }
            // Search or connect to a GPS device, done elsewhere through event 16.
            case 18: {
                Lightpilot.postEvent(16, false);
                break;
            }
            case 22: {
                dispatchKey(8, false);
                break;
            }
            case 97:{
                Lightpilot.gps.port.setMode(1);
                // onShow re-reads the power state, so the button flips between switching on and
                // switching off.
                onShow();
                setBacklight(false);
                break;
            }
            case 98:{
                Lightpilot.gps.port.setMode(2);
                onShow();
                setBacklight(false);
                break;
            }
        }
    }

    /**
     * The hidden code is 1,3,7,9 and then three digits worth 100000, 10000 and 1000. For example
     * 1,3,7,9,0,4,5 sets the odometer to 45000. Every key still reaches super.handleKey
     * afterwards.
     */
    public boolean handleKey(final int key, boolean repeat) {
        switch (key) {
            // This key is consumed here and never reaches code entry or the base class.
            case 268435203: {
                return true;
            }
        }
        // Numpad code entry, skipped when key 8 has an extra command to run
        if (key != 8 || extraCommands == null || extraCommands[0] == null) {
            // A wrong key resets the code without being matched again as its first key, so
            // 1,1,3,7,9 fails. Once all digits are in (codeIndex 7), the next key restarts from 0.
            if (key >= '0' && key <= '9' && codeIndex <= 6) {
                if (codeIndex > 3) {
                    int multi = 0;
                    if (codeIndex == 4) { // reset and multiply first number
                        kmEntry = 0;
                        multi = 100000;
                    } else if (codeIndex == 5) {
                        multi = 10000;
                    } else if (codeIndex == 6) {
                        multi = 1000;
                    }

                    kmEntry += (key - '0') * multi;

                    if (codeIndex == 6) {
                        // An all-zero entry stores Long.MAX_VALUE rather than 0.
                        Settings.odometer = (kmEntry == 0) ? Long.MAX_VALUE : kmEntry;
                        String currentPos = Formatter.getPositionReport();
                        Lightpilot.showInfo("Informatie", currentPos != null ? currentPos : "No position reporting", null);
                    }

                    codeIndex++;
                } else if (codeKeys[codeIndex] == key) {
                    codeIndex++;
                } else {
                    codeIndex = 0;
                }
            } else {
                codeIndex = 0;
            }
        }

        return super.handleKey(key, repeat);
    }

    /**
     * The list is kept bounded by dropping the oldest entry when more than 25 are held. The
     * dropped entry was sent first, so pendingCount shrinks with it. A new request goes out only
     * when none is pending. For example, with no request pending, 3 queued entries are sent and
     * pendingCount becomes 3; an entry added while waiting is appended but not sent.
     */
    public void addRepPos(GpsPosition pos, int Start){
        synchronized (repPosList) {
            Object[] region = new Object[]{pos, new Integer(Start)};
            if (repPosList.size() > 25) {
                repPosList.removeElementAt(0);
                if (pendingCount > 0) {
                    pendingCount--;
                }
            }
            repPosList.addElement(region);
            if (pendingCount == 0) {
                RequestTask.sendRepPositions(repPosList, this);
                pendingCount = repPosList.size();
            }
        }
    }

    /**
     * Clears the pending mark but keeps every entry, so the entries just sent are included again
     * in the next request, then persists the list.
     */
    public void onEventValue(RequestTask task, final int eventId, final int value, final Object object) {
        synchronized (repPosList) {
            pendingCount = 0;
            saveRepPosData();
        }
    }

    public void onEvent(final RequestTask task, final int networkStatus, final Object object) {
        synchronized (repPosList){
            // Sent entries are always the first pendingCount elements, so removing index 0
            // repeatedly drops exactly those and keeps the ones added since.
            for(int i = 0; i < pendingCount; i++){
                repPosList.removeElementAt(0);
            }
            pendingCount = 0;
            saveRepPosData();
        }

    }

    /**
     * Rebuilds buttons and commands only while this screen is current, so updates from elsewhere
     * do not touch a hidden screen.
     */
    public void refreshIfActive() {
        // Refresh screen
        if (Lightpilot.currentScreen == this) {
            onShow();
            setBacklight(false);
        }
    }
}
