package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Theme;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.TextFormat;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;

/** Handles the gps-info screen, which has buttons to connect to GPS */
public class GpsInfoScreen extends BaseScreen {
    
    private int labelWidth = 0;
    private static int valueWidth = 0;
    private Button gpsButton = null;
    private Button searchButton = null;
    private long coordinate = 0;
    /**
     * The unlock sequence for the hidden report-interval entry: keys 1, 3, 7 and 9 in that order,
     * then three digits.
     */
    private int[] digitKeys = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
    /**
     * Values 0 to 3 are positions in digitKeys, 4 to 6 are the digits being entered, and 7 means
     * entry is finished until the next key resets it.
     */
    private int digitIndex = 0;
    /**
     * valueWidth and font are static because the static drawStatistics uses them; valueWidth stays
     * 0 until the first GpsInfoScreen is constructed.
     */
    private static Font font = Fonts.labelFont;
    // Reports waiting for upload, each a position and an int value
    private Vector reports = new Vector();
    private int unsentCount = 0;
    private Vector history = new Vector();
    
    /**
     * Creates a new GpsInfo screen.
     *
     * @param parentScreen The host screen for this control.
     */
    public GpsInfoScreen(HostScreen parentScreen) {
        super(parentScreen, 4, 5);
        smoothScroll = true;
        menuItems = new MenuCommand[3];
        // Width of the label column: the widest label plus a 10 px gap before the values.
        labelWidth = Math.max(labelWidth, font.stringWidth("Hastighet:"));
        labelWidth = Math.max(labelWidth, font.stringWidth("Riktning:"));
        labelWidth = Math.max(labelWidth, font.stringWidth("Precision:"));
        labelWidth += 10;
        // Width of the statistics label column, shared through the static field with
        // drawStatistics.
        valueWidth = font.stringWidth("Hastighet:");
        valueWidth = Math.max(valueWidth, font.stringWidth("Medelhast:"));
        valueWidth = Math.max(valueWidth, font.stringWidth("Maxhast:"));
        valueWidth = Math.max(valueWidth, font.stringWidth("Tid:"));
        valueWidth = Math.max(valueWidth, font.stringWidth("Sträcka:"));
        valueWidth = Math.max(valueWidth, font.stringWidth("Mätarst. start:"));
        valueWidth += 10;
        gpsButton = new Button(this, "", (short) -1);
        addWidget(gpsButton);
        searchButton = new Button(this, "Sök", (short) 18);
        addWidget(searchButton);
        
        // Read stored reports
        try {
            // Record 10 holds a short count followed by that many entries, each a GpsPosition and
            // an int; this layout must match saveReports.
            byte[] uploadData = Lightpilot.loadRecord(10);
            if (uploadData != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(uploadData);
                DataInputStream dataIn = new DataInputStream(byteIn);
                short cnt = dataIn.readShort();
                for (int i = 0; i < cnt; i++) {
                    GpsPosition tempGpsData = new GpsPosition(dataIn,
                            true);
                    int tempBattLevel = dataIn.readInt();
                    Object[] uploadItem = new Object[]{
                        tempGpsData,
                        new Integer(tempBattLevel)
                    };
                    reports.addElement(uploadItem);
                }
            }
        } catch (Exception e) {
            // Any read error discards every stored report rather than keeping a partly read list.
            reports = new Vector();
            Lightpilot.logError("readRepPosData", e);
        }
        // Setup the soft-key and the title
        setSoftKey("Backa", (short) 0, null, (short) -1);
        setTitle("GPS-information", "settingsGps");
    }
    
    /**
     * Saves waiting upload packages.
     */
    private void saveReports() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            
            // Writes the entries in list order, so a later load restores them oldest first.
            int max = reports.size();
            // writeShort keeps only the low 16 bits of the count; addReport holds the list to at
            // most 26 entries.
            dataOut.writeShort(max);
            for (int i = 0; i < max; i++) {
                Object[] uploadItem = (Object[]) reports.elementAt(i);
                GpsPosition tempGpsData = (GpsPosition) uploadItem[0];
                int tempBattLevel = ((Integer) uploadItem[1]).intValue();
                
                tempGpsData.write(dataOut, true);
                dataOut.writeInt(tempBattLevel);
            }
            byte[] data = byteOut.toByteArray();
            Lightpilot.saveRecord(10, data, true);
        } catch (Exception e) {
            // A failed save is only logged; the reports stay in memory.
            Lightpilot.logError("saveRepPosData", e);
        }
    }

    /**
     * Allow back for all gps info screens
     * 
     * @return true
     */
    public boolean isBackAllowed() {
        return true;
    }
    
    /** Update the gps buttons to reflect the internal gps state. */
    public void updateContent() {
        // Restarts the hidden key sequence whenever the content is rebuilt.
        digitIndex = 0;
        menuItems[0] = null;
        menuItems[1] = null;
        // First search button
        GpsManager gps = Lightpilot.gps;
        if (gps.canSelectDevice()) {
            String text = (gps.getDeviceName() != null ? "Byt GPS" : "Anslut GPS");
            // The menu entry only remains when there is no search button; with a button it is
            // cleared again below.
            menuItems[0] = new MenuCommand(text, (short) 18);
            if (searchButton != null) {
                searchButton.visible = true;
                searchButton.setText(text);
                menuItems[0] = null;
            }
        } else if (searchButton != null) {
            searchButton.visible = false;
        }
        // Then the power button
        int gpsState = gps.getPowerState();
        String text = null;
        int command = 0;
        // Power state 2 offers switching on (command 97) and state 1 offers switching off (command
        // 98); any other state hides the power button.
        if (gpsState == 2) {
            text = "Slå på GPS";
            command = 97;
        } else if (gpsState == 1) {
            text = "Slå av GPS";
            command = 98;
        }
        if (text != null) {
            menuItems[1] = new MenuCommand(text, (short) command);
            gpsButton.visible = true;
            gpsButton.setText(text);
            gpsButton.setCommand((short) command);
        } else {
            gpsButton.visible = false;
        }
        // Called last, so focus goes to a button that is visible after the changes above.
        focusSelectable();
    }
    
    /**
     * Paints the content of this screen.
     *
     * @param g The graphics to paint onto.
     */
    public void paintContent(Graphics g) {
        int width = getAvailableWidth();
        GpsManager gps = Lightpilot.gps;
        GpsPosition gpsData = gps.position;
        byte quality = gpsData.status;
        
        String deviceName = gps.getDeviceName();
        g.setColor(Theme.colors[3]);
        
        // GPS input device
        TextLayout area = new TextLayout(Fonts.labelFont, width - 5);
        int maxLabel = 0;
        String shownName = deviceName == null ? "-" : deviceName;
        // Check that the text can fit on the same line
        if (font.stringWidth("Gps-enhet:") + 5 + Fonts.valueFont.stringWidth(shownName) > area.getWidth()) {
            // On the next line
            area.addText("Gps-enhet: ", font, 0, true);
            area.addText(shownName, Fonts.valueFont, 15, true);
        } else {
            area.addText("Gps-enhet:", font, 0, false);
            area.addText(shownName, Fonts.valueFont, font.stringWidth("Gps-enhet:") + 5, true);
        }
        // Buttons are placed at absolute positions below the device name, and the same height is
        // reserved in the text area so the text flows beneath them.
        int pos = topMargin + 10 + area.getHeight() + 5;
        if (gpsButton.visible) {
            // Each button is at most half the width minus 6 px and is centred.
            int finalWidth = gpsButton.measureWidth(width / 2 - 5 - 1);
            gpsButton.setBounds((width - finalWidth) / 2, pos, finalWidth, Fonts.gap);
            area.addSpace(5 + Fonts.gap);
            pos += Fonts.gap + 5;
        }
        if (searchButton != null && searchButton.visible) {
            int finalWidth = searchButton.measureWidth(width / 2 - 5 - 1);
            searchButton.setBounds((width - finalWidth) / 2, pos, finalWidth, Fonts.gap);
            area.addSpace(5 + Fonts.gap);
            pos += Fonts.gap + 5;
        }
        
        // Latitude and longitude...
        area.addSpace(10);
        // Coordinates and motion values are shown only for status 0, 3 or 4.
        if (quality == 3
                || quality == 0
                || quality == 4) {

            String latitude = gpsData.getLatitudeText();
            String longitude = gpsData.getLongitudeText();
            
            // As usual, check if it will fit on one line or not.
            if (Fonts.valueFont.stringWidth(latitude + ", " + longitude) > area.getWidth()) {
                area.addText(latitude, Fonts.valueFont, 15, true);
                area.addText(longitude, Fonts.valueFont, 15, true);
            } else {
                area.addText(latitude + ", " + longitude, Fonts.valueFont, 15, true);
            }
            
            // Speed
            String speed = TextFormat.formatSpeed(gpsData.speed, true, true);
            
            // Heading
            String heading = (gpsData.course == -1 ? "?" : Integer.toString(gpsData.getHeading()) + "°");
            
            // Precision
            int hor = gpsData.accuracy;
            int vert = gpsData.satellites;
            StringBuffer prec = new StringBuffer(25);
            // For example accuracy 12 and 7 satellites give "12 m (7 sat.)"; accuracy 0 with 5
            // satellites gives "-- (5 sat.)"; both 0 leaves the text empty.
            if (hor != 0 || vert != 0) {
                prec.append(hor == 0 ? "--" : Integer.toString(hor) + " m");
                if (vert != 0) {
                    prec.append(" (");
                    prec.append(vert);
                    prec.append(" sat.)");
                }
            }
            
            // We have to check whether we are going to break into two columns
            maxLabel = Math.max(Fonts.labelFont.stringWidth(speed), maxLabel);
            maxLabel = Math.max(Fonts.labelFont.stringWidth(heading), maxLabel);
            maxLabel = Math.max(Fonts.labelFont.stringWidth(prec.toString()), maxLabel);
            // When label column plus widest value does not fit, each value moves to the line below
            // its label, indented 15 px.
            boolean breakLine = (labelWidth > area.getWidth() - 5 - maxLabel);
            
            // Speed and heading
            area.addSpace(5);
            if (gpsData.speed != -1) {
                area.addText("Hastighet:", font, 0, breakLine);
                area.addText(speed, Fonts.labelFont, breakLine ? 15 : labelWidth, true);
            }
            if (gpsData.course != -1) {
                area.addText("Riktning:", font, 0, breakLine);
                area.addText(heading, Fonts.labelFont, breakLine ? 15 : labelWidth, true);
            }
            if (hor > 0 || vert > 0) {
                area.addText("Precision:", font, 0, breakLine);
                area.addText(prec.toString(), Fonts.labelFont, breakLine ? 15 : labelWidth, true);
            }
        }
        
        // Found position, no position or searching...
        String text = null;
        // Status 2 covers both connecting and no device; the connection state tells them apart.
        if (quality == 2) {
            if (gps.getConnectionState() == 1) {
                text = "Ansluter till gps...";
            } else {
                text = "Ingen GPS är ansluten.";
            }
        } else if (quality == 1) {
            text = "Ingen GPS-täckning.";
        } else if (quality == 3) {
            text = "Simulerar positioner längs rutten";
        }
        
        if (text != null) {
            area.addSpace(5);
            area.addWrappedText(text, Fonts.valueFont);
        }
        
        // Paint
        contentHeight = area.paint(g, 5, topMargin + 10 - scrollOffset);
        contentHeight += 10;
        super.paintContent(g);
    }
    
    /**
     * Utility method which draws statistics on screen.
     *
     * @param area The text area on which to draw the statistics.
     */
    public static void drawStatistics(TextLayout area) {
        // Refreshes state before reading the trip figures from Settings and GpsManager.
        Lightpilot.refreshState(5);
        int maxSpeed = Settings.maxSpeed;
        int distance = GpsManager.getTripDistance();
        int time = GpsManager.getTripTime();
        String timeStr = TextFormat.formatTime(time, true, 0);
        String center = "Nuvarande reserapport";
        // Time 0 gives 0 instead of dividing by zero. Integer math truncates: distance 500 and
        // time 60 give 36 * 500 / 60 = 300. The product 36 * distance stays within int only while
        // distance is below 59,652,324.
        int avgSpeed = (time == 0 ? 0 : 36 * distance / time);
        // The heading differs for no active report, a paused report and a running report.
        if (!Settings.reportActive) {
            center = "Reserapport";
        } else if (Settings.reportPaused) {
            center = "Pausa reserapport";
        }
        String distanceLabel = "Sträcka:";
        String timeLabel = "Tid:";
        String startLabel = "Mätarst. start:";
        String avgLabel = "Medelhast:";
        String maxLabel = "Maxhast:";
        String lostGpsLabel = "Svag GPS:";
        
        // Make sure we can draw on one or two lines
        int maxLabel2 = 0;
        String distStr = TextFormat.formatDistance(distance, false);
        String startStr = Integer.toString(Settings.startMileage);
        String avgStr = TextFormat.formatSpeed(avgSpeed, true, true);
        String speedStr = TextFormat.formatSpeed(maxSpeed, true, true);
        String lostGpsStr = TextFormat.formatTime(Settings.weakGpsTime + Settings.lostGpsTime, true, 0);
        maxLabel2 = Math.max(Fonts.labelFont.stringWidth(distStr), maxLabel2);
        maxLabel2 = Math.max(Fonts.labelFont.stringWidth(timeStr), maxLabel2);
        if (Settings.startMileage != -1) {
            maxLabel2 = Math.max(Fonts.labelFont.stringWidth(startStr), maxLabel2);
        }
        if (avgSpeed != -1) {
            maxLabel2 = Math.max(Fonts.labelFont.stringWidth(avgStr), maxLabel2);
        }
        maxLabel2 = Math.max(Fonts.labelFont.stringWidth(speedStr), maxLabel2);
        if (Settings.weakGpsTime + Settings.lostGpsTime > 0) {
            maxLabel2 = Math.max(Fonts.labelFont.stringWidth(lostGpsStr), maxLabel2);
        }
        // Same one-or-two-line rule as paintContent, using the statistics label column width.
        boolean breakLine2 = (valueWidth > area.getWidth() - 5 - maxLabel2);
        
        area.addSpace(5);
        // Statistics labels are indented 5 px under this heading.
        area.addText(center + ':', Fonts.valueFont, 0, true);
        // Total distance
        area.addText(distanceLabel, font, 5, breakLine2);
        area.addText(distStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        // Time
        area.addText(timeLabel, font, 5, breakLine2);
        area.addText(timeStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        if (Settings.startMileage != -1) {
            // Start mileage
            area.addText(startLabel, font, 5, breakLine2);
            area.addText(startStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        }
        area.addSpace(5);
        // Speed
        if (avgSpeed != -1) {
            area.addText(avgLabel, font, 5, breakLine2);
            area.addText(avgStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        }
        area.addText(maxLabel, font, 5, breakLine2);
        area.addText(speedStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        // Weak gps
        if (Settings.weakGpsTime + Settings.lostGpsTime > 0) {
            area.addSpace(5);
            area.addText(lostGpsLabel, font, 5, breakLine2);
            area.addText(lostGpsStr, Fonts.labelFont, breakLine2 ? 15 : valueWidth, true);
        }
    }
    
    /**
     * Event called when the user input a command.
     *
     * @param command The command to handle.
     */
    public void onCommand(short command) {
        switch (command) {
            case 0:
                // Exit screen
                Lightpilot.goBack();
                break;
                
            case 18:
                // Opens screen 16 for choosing a GPS device.
                Lightpilot.showScreen(16, false);
                break;
                
            case 97:
                // State 1 is the one updateContent treats as on; the buttons are rebuilt right
                // after to match it.
                Lightpilot.gps.receiver.setPowerState(1);
                updateContent();
                refreshDisplay(false);
                break;
                
            case 98:
                Lightpilot.gps.receiver.setPowerState(2);
                updateContent();
                refreshDisplay(false);
                break;
                
            case 22:
                // Forwards command 22 as key 8 so it goes through the same key handling.
                dispatchKey(8, false);
                break;
        }
    }
    
    /**
     * Handles key events. The key sequence 1, 3, 7, 9 followed by three
     * digits sets the report interval.
     *
     * @param keyCode The key-code of the pressed key.
     * @param repeat  Whether or not this is a long-pressed.
     * @return true if the event has been consumed, false otherwise.
     */
    public boolean handleKey(int keyCode, boolean repeat) {
        // This key is consumed here and never reaches the base class or the digit sequence.
        if (keyCode == 268435203) {
            return true;
        }
        
        // Key 8 is left alone while the search menu entry exists, so the digit sequence is not
        // reset by it.
        if (keyCode == 8 && menuItems != null && menuItems[0] != null) {
            // Leave the key to the default handling
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && digitIndex <= 6) {
            // Enter the value digit by digit
            if (digitIndex > 3) {
                // The three digits are the hundred-thousands, ten-thousands and thousands places,
                // so values run from 0 to 999000 in steps of 1000; keys 1,3,7,9,0,3,0 give 30000.
                int multiply = 0;
                if (digitIndex == 4) {
                    // Reset value
                    coordinate = 0;
                    multiply = 100000;
                } else if (digitIndex == 5) {
                    multiply = 10000;
                } else if (digitIndex == 6) {
                    multiply = 1000;
                }
                coordinate += (keyCode - Canvas.KEY_NUM0) * multiply;
                
                // Finish
                if (digitIndex == 6) {
                    // An entered 0 becomes Long.MAX_VALUE.
                    Settings.reportInterval = (coordinate == 0 ? Long.MAX_VALUE : coordinate);
                    String info = TextFormat.getReportingInfo();
                    if (info == null) {
                        info = "No position reporting";
                    }
                    Lightpilot.showMessage("Information", info, null);
                }
                digitIndex++;
            } else if (digitKeys[digitIndex] == keyCode) {
                // Correct key
                digitIndex++;
            } else {
                // Restart
                digitIndex = 0;
            }
        } else {
            // Any other key, or any key after the sequence is complete, starts the sequence over.
            digitIndex = 0;
        }
        // Digit keys are still passed to the base handling after being counted.
        return super.handleKey(keyCode, repeat);
    }
    
    /**
     * Add the given coordinate to the report list. If no upload is in progress
     * a new one will be uploaded.
     * 
     * @param data The coordinate for the report.
     * @param batteryLevel The value stored with the report.
     */
    public void addReport(GpsPosition data, int batteryLevel) {
        // Reports are locked on the list itself, the same lock the upload callbacks use.
        synchronized (reports) {
            Object[] uploadItem = new Object[]{
                data,
                new Integer(batteryLevel)
            };
            // Remove any excessive packages
            if (reports.size() > 25) {
                reports.removeElementAt(0);
                if (unsentCount > 0) {
                    unsentCount--;
                }
            }
            reports.addElement(uploadItem);
            // New upload
            if (unsentCount == 0) {
                ServerRequest.sendReports(reports, this);
                unsentCount = reports.size();
            }
        }
    }
    
    /**
     * Called if the reports could not be sent to the server. The reports
     * are kept for a later upload.
     * 
     * @param request The request.
     * @param status The status of the request.
     * @param code The code of the request.
     * @param context The context as passed to the command.
     */
    public void onReportsFailed(ServerRequest request, int status, int code, Object context) {
        synchronized (reports) {
            // Clearing unsentCount lets the next addReport send the whole list again; the list is
            // saved so it survives a restart.
            unsentCount = 0;
            saveReports();
        }
    }
    
    /**
     * Called when the reports have been sent to the server.
     * 
     * @param request The request.
     * @param status The status of the request.
     * @param context The context as passed to the command.
     */
    public void onReportsSent(ServerRequest request, int status, Object context) {
        synchronized (reports) {
            // Remove the sent packages
            for (int i = 0; i < unsentCount; i++) {
                reports.removeElementAt(0);
            }
            unsentCount = 0;
            saveReports();
        }
    }
    
    /**
     * External refresh hook. This method will only refresh the current screen.
     */
    public void refresh() {
        // Nothing happens unless this screen is the one currently shown.
        if (Lightpilot.currentScreen == this) {
            updateContent();
            refreshDisplay(false);
        }
    }
}
