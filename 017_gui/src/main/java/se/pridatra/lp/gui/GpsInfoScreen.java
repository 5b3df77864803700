/*
 * Shows GPS status as text: the device name, coordinates, speed, direction and precision for some
 * fix values, a status line for others, and optionally a trip report summary. Every paint rebuilds
 * the whole layout in a fresh TextWriter, draws it, and sets contentHeight from the drawn height
 * so scrolling follows the content. updateCommands rebuilds the soft commands from the GPS
 * manager's state, and handleCommand calls it again after toggling the device. The screen also
 * owns a list of report positions persisted in record 10: the constructor loads it,
 * addReportPosition appends and hands it to ReportSender, and the sent and acknowledged callbacks
 * update it under a lock and save it. A hidden digit sequence typed on this screen sets the report
 * interval.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Theme;
import se.pridatra.lp.com.ReportSender;
import se.pridatra.lp.gps.GpsDevice;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.TextWriter;
import se.pridatra.lp.widget.Button;

public class GpsInfoScreen extends Screen {

    /**
     * Widest of the three position labels plus 6 pixels; values in the position block are drawn at
     * this x offset when they fit on the label's line.
     */
    private int valueColumnWidth = 0;
    /**
     * Static and set only in the constructor, yet read by the static drawReportSummary; it stays 0
     * until an instance has been built.
     */
    private static int labelColumnWidth = 0;
    
    private Button searchButton = null;
    private Button popup = null;

    /**
     * Digits of the hidden sequence: typedValue gathers the three-digit entry, digitKeys are the
     * character codes of '1', '3', '7' and '9' that must come first, and keyStep counts how far
     * the sequence has got.
     */
    private long typedValue = 0;
    private int[] digitKeys = new int[] {
        49, 51, 55, 57
    };
    private int keyStep = 0;
    
    private static Font labelFont = Fonts.normal;
    
    /* Report positions data */
    private Vector reportPositions = new Vector();
    /**
     * Number of entries at the head of reportPositions handed to the last ReportSender.send and
     * not yet answered; 0 means nothing is in flight and the next addition triggers a send.
     */
    private int pendingCount = 0;
    private Vector reportQueue = new Vector();

    public GpsInfoScreen(Device parent) {
        super(parent, 3, 6);
        
        title = "GPS-information";
        scrollable = true;
        commands = new Command[3];
        
        valueColumnWidth = Math.max(valueColumnWidth, labelFont.stringWidth("Hastighet:"));
        valueColumnWidth = Math.max(valueColumnWidth, labelFont.stringWidth("Riktning:"));
        valueColumnWidth = Math.max(valueColumnWidth, labelFont.stringWidth("Precision:"));
        valueColumnWidth += 6;
        
        labelColumnWidth = labelFont.stringWidth("Hastighet:");
        labelColumnWidth = Math.max(labelColumnWidth, labelFont.stringWidth("Medelhast:"));
        labelColumnWidth = Math.max(labelColumnWidth, labelFont.stringWidth("Maxhast:"));
        labelColumnWidth = Math.max(labelColumnWidth, labelFont.stringWidth("Körtid:"));
        labelColumnWidth = Math.max(labelColumnWidth, labelFont.stringWidth("Körsträcka:"));
        labelColumnWidth = Math.max(labelColumnWidth, labelFont.stringWidth("Mätarst. start:"));
        labelColumnWidth += 6;
        
        if (Lightpilot.compactUi == false) {
            searchButton = new Button(this, "Sök", (short) 18);
            addWidget(searchButton);
        }
        
        /* Read report positions data */
        try {
            // Record layout is a short count followed by, per entry, a GpsPosition written with
            // flag true and an int size; saveReportPositions writes the same layout. Any read
            // failure discards everything read and starts from an empty list.
            byte[] raw_data = Lightpilot.readRecord(10);
            if (raw_data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(raw_data);
                DataInputStream dis = new DataInputStream(bais);
            
                short count = dis.readShort();
                for (int i = 0; i < count; ++i) {
                    GpsPosition pos = new GpsPosition(dis, true);
                    int size = dis.readInt();
                    Object[] elem = new Object[] { pos, new Integer(size) };
                    reportPositions.addElement(elem);
                }
            }
        } catch (Exception ex) {
            reportPositions = new Vector();
            Lightpilot.logError("readRepPosData", ex);
        }
    }

    /**
     * Rewrites record 10 in full from the current list; the callbacks call it while holding the
     * reportPositions lock.
     */
    private void saveReportPositions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
        
            int count = reportPositions.size();
            dos.writeShort(count);
            for (int i = 0; i < count; ++i) {
                Object[] elem = (Object[]) reportPositions.elementAt(i);
                GpsPosition pos = (GpsPosition) elem[0];
                int size = ((Integer) elem[1]).intValue();
                
                pos.write(dos, true);
                dos.writeInt(size);
            }
            Lightpilot.writeRecord(10, baos.toByteArray(), true);
        } catch (Exception ex) {
            Lightpilot.logError("saveRepPosData", ex);
        }
    }
  
    public void refreshLayout() {
        int y0 = height + 3;
    }
    
    public void updateCommands() {
        // Any change of commands restarts the hidden digit sequence.
        keyStep = 0;
        
        commands[0] = null;
        commands[1] = null;
        
        if (Lightpilot.gps.canSelectDevice()) {
            String label = (Lightpilot.gps.getDeviceName() != null) ? "Byt GPS" : "Anslut GPS";   
            commands[0] = Command.create(label, (short) 18, 1);
            
            // With the on-screen button present (non-compact UI), the button carries the connect
            // or change label and the soft command becomes "Välj" with code 22, which
            // handleCommand turns into a press of key 8.
            if (searchButton != null) {
                searchButton.visible = true;
                searchButton.setLabel(label);
                commands[0] = null;
                commands[0] = Command.create("Välj", (short)22, 1);
            }
        } else {
            if (searchButton != null) {
                searchButton.visible = false;
            }
        }

        /* Turn GPS on/off command */

        if (Lightpilot.gps.getType() == 1) { 

            GpsDevice device = (GpsDevice) Lightpilot.gps.provider;
            if(device.isDisabled()) 
                commands[1] = Command.create("Slå på GPS", 
                                   (short) 97,
                                   1);
            else
                commands[1] = Command.create("Slå av GPS", 
                                   (short) 98,
                                   1);
        }
    }
  
    
    public void paint(Graphics g) {
        GpsManager gps = Lightpilot.gps;
        GpsPosition gps_pos = gps.position;
        byte fix = gps_pos.fix;
        String gps_device_name = gps.getDeviceName();
        
        // Despite its name, this holds whether a device can be selected; the device line is shown
        // when that is true or a name is known, with "-" standing in for a missing name.
        boolean is_connected = Lightpilot.gps.canSelectDevice();
        TextWriter tw;
    
        g.setColor(Theme.colors[3]);
    
        tw = new TextWriter(Fonts.normal, width - 3);

        if ( (is_connected) || (gps_device_name != null) ) {
            if (gps_device_name == null) {
                gps_device_name = "-";
            }
            int fullLabelWidth = labelFont.stringWidth("Gps-enhet:") + 3 +
                Fonts.bold.stringWidth(gps_device_name);
      
            // When label and name do not fit side by side, the name goes on its own line indented
            // 9 pixels.
            if (fullLabelWidth > tw.getWidth()) {
                tw.addText("Gps-enhet: ", labelFont, 0, true);
                tw.addText(gps_device_name, Fonts.bold, 9, true);
            } else {
                tw.addText("Gps-enhet:", labelFont, 0, false);
                tw.addText(gps_device_name, Fonts.bold, 
                             labelFont.stringWidth("Gps-enhet:") + 3, true);
            }
        }
    
        // The button is placed under the device line, measured from the same top offset of 29 that
        // the text is drawn from, and addSpace reserves its height plus 9 so the following text
        // starts below it.
        if (this.popup == null && searchButton != null && searchButton.visible) {
            // Button width is half the screen minus 4, or the label width plus 6 if that is
            // larger.
            int buttonWidth = Math.max(width / 2 - 3 - 1,
                        Fonts.normal.stringWidth(searchButton.getLabel()) + 6);
            int y0 = 29 + tw.getHeight() + 3;
            searchButton.setBounds(width - buttonWidth - 3 - 1,
                           y0, buttonWidth, Fonts.buttonHeight);
            tw.addSpace(9 + Fonts.buttonHeight);
        } else {
            if (tw.getLineCount() > 0)
                tw.addSpace(6);
        }
    
        // Coordinates and motion values are shown only for fix values 3, 0 and 4; the status text
        // below covers 1, 2 and 3.
        if (fix == 3 ||
            fix == 0 ||
            fix == 4) {
            String lat_text = gps_pos.getLatitudeText();
            String lon_text = gps_pos.getLongitudeText();
        
            int fullText = Fonts.bold.stringWidth(
                                    lat_text + ", " + lon_text);
      
            if (fullText > tw.getWidth()) {
                tw.addText(lat_text, Fonts.bold, 9, true);
                tw.addText(lon_text, Fonts.bold, 9, true);
            } else {
                tw.addText(lat_text + ", " + lon_text, Fonts.bold, 9, true);
            }
        
            String speedStr = Formatter.formatSpeed(gps_pos.speed, true);
      
            // A course of -1 is shown as "?" and, further down, its row is left out.
            String directionStr = (gps_pos.course == -1)
                                   ? "?" 
                                   : Integer.toString(gps_pos.getCourseDegrees()) + "°";
      
            int accuracy = gps_pos.accuracy;
            int numSats  = gps_pos.satellites;

            // Build full accuracy string
            StringBuffer full_accuracy_text = new StringBuffer(25);
      
            // Examples: accuracy 12 with 7 satellites gives "12 m (7 sat.)", accuracy 0 with 5
            // gives "-- (5 sat.)", and both 0 leave it empty so the precision row is skipped.
            if(accuracy != 0 || numSats != 0) {
                full_accuracy_text.append(
                        accuracy == 0 ? "--" : (Integer.toString(accuracy) + " m")
                );
                if(numSats != 0) {
                    full_accuracy_text.append(" (");
                    full_accuracy_text.append(numSats);
                    full_accuracy_text.append(" sat.)");
                }
            }

            int maxValueWidth = 0;
      
            maxValueWidth = Math.max(
                                    Fonts.normal.stringWidth(speedStr),
                                    maxValueWidth
                            );
            maxValueWidth = Math.max(
                                     Fonts.normal.stringWidth(directionStr),
                                     maxValueWidth
                            );
            maxValueWidth = Math.max(       
                                     Fonts.normal.stringWidth(full_accuracy_text.toString()),
                                     maxValueWidth
                            );

            // Example: text width 120, widest value 60 and valueColumnWidth 70 give 70 > 120 - 3 -
            // 60 = 57, so every value moves to its own line indented 9 instead of sitting beside
            // its label.
            boolean multilineValues =
              (valueColumnWidth > (tw.getWidth() - 3 - maxValueWidth));

            tw.addSpace(3);

            if(gps_pos.speed != -1) {
                tw.addText("Hastighet:", labelFont, 0, multilineValues);
                tw.addText(speedStr, Fonts.normal, multilineValues ? 9 : valueColumnWidth, true);
            }
      
            if(gps_pos.course != -1) {
                tw.addText("Riktning:", labelFont, 0, multilineValues);
                tw.addText(directionStr, Fonts.normal, multilineValues ? 9 : valueColumnWidth, true);
            }
      
            if(accuracy > 0 || numSats > 0) {
                tw.addText("Precision:", labelFont, 0, multilineValues);
                tw.addText(full_accuracy_text.toString(), Fonts.normal, multilineValues ? 9 : valueColumnWidth, true);
            }
        }
    
        String statusText = null;
        if(fix == 2) {
            // For fix 2 the text depends on whether the manager's status is 1; fix 0 and 4 add no
            // status line.
            statusText = (gps.getStatus() == 1)
                           ? "Ansluter till gps..." : "Ingen GPS är ansluten.";
        } else if (fix == 1) {
            statusText = "Ingen GPS-täckning.";
        } else if (fix == 3) {
            statusText = "Simulerar positioner längs rutten";
        }
    
        if(statusText != null) {
            tw.addSpace(3);
            tw.addWrappedText(statusText, Fonts.bold);
        }

        /* Draw the trip report summary if enabled. */

        if (Settings.tripReportEnabled) {
            drawReportSummary(tw);
        }

        // Text is laid out at x 3 and y 29 shifted up by scrollOffset; the drawn height plus 3
        // becomes contentHeight. The base class paints after the text.
        contentHeight = tw.draw(g, 3, 29 - scrollOffset) + 3;
        super.paint(g);
    }

    /**
     * Static, so any TextWriter can receive the summary; all values come from Settings and
     * GpsManager statics, and the layout uses the static labelColumnWidth.
     */
    public static void drawReportSummary(TextWriter tw) {
        Lightpilot.getScreen(6);

        int maxSpeed = Settings.maxSpeed;
        int dist = GpsManager.getTripDistance();
        int duration = GpsManager.getTripTime();
        String durationStr = Formatter.formatTime(duration, true);

        String title1 = "Nuvarande reserapport";
        // Integer arithmetic: dist 5000 over duration 1800 gives 36 * 5000 / 1800 = 100, and
        // duration 0 gives 0 instead of dividing by zero. The product 36 * dist exceeds the int
        // range once dist passes 59,652,323.
        int avg_speed = (duration == 0) ? 0 : 36 * dist / duration;

        // The title depends on whether reports are enabled and then on whether they are paused;
        // paint only calls this when enabled.
        if (Settings.tripReportEnabled == false) {
            title1 = "Reserapport";
        } else {
            if (Settings.tripReportPaused) {
                title1 = "Pausa reserapport";
            }
        }
        String distTitle = "Körsträcka:";
        String durationTitle = "Körtid:";
        String startTitle = "Mätarst. start:";
        String avgTitle = "Medelhast:";
        String maxTitle = "Maxhast:";
        String statusTitle = "Svag  GPS:";

        int maxValueWidth = 0;

        String distStr = Formatter.formatDistance(dist, false);

        String startStr = Integer.toString(Settings.odometerStart);

        String avgStr = Formatter.formatSpeed(avg_speed, true);
        String maxStr = Formatter.formatSpeed(maxSpeed, true);

        String statusStr = Formatter.formatTime(Settings.weakGpsTime + Settings.lostGpsTime, true);
            
        maxValueWidth = Math.max(
                                 Fonts.normal.stringWidth(distStr),
                                 maxValueWidth
                        );

        maxValueWidth = Math.max(       
                                 Fonts.normal.stringWidth(durationStr),
                                 maxValueWidth
                        );

        // An odometerStart of -1 leaves the start reading out of both the width measurement and
        // the output.
        if (Settings.odometerStart != -1) {
            maxValueWidth = Math.max(       
                                     Fonts.normal.stringWidth(startStr),
                                     maxValueWidth
                            );
        }

        if (avg_speed != -1) {
            maxValueWidth = Math.max(       
                                     Fonts.normal.stringWidth(avgStr),
                                     maxValueWidth
                            );
        }
            
        maxValueWidth = Math.max(       
                                 Fonts.normal.stringWidth(maxStr),
                                 maxValueWidth
                        );

        // The weak-GPS row appears only when weak and lost GPS time together exceed zero.
        if ((Settings.weakGpsTime + Settings.lostGpsTime) > 0) {
            maxValueWidth = Math.max(       
                                     Fonts.normal.stringWidth(statusStr),
                                     maxValueWidth);
        }

        // Same fit test as in paint, but against labelColumnWidth, which is sized for the report
        // labels.
        boolean multilineValues =
            (labelColumnWidth > (tw.getWidth() - 3 - maxValueWidth));

        /* Print header and body */

        tw.addSpace(3);
            
        tw.addText(title1 + ':', Fonts.bold, 0, true);
            
        // Report labels are indented 3 pixels under the bold title; values go beside them at
        // labelColumnWidth or on their own line indented 9.
        tw.addText(distTitle, labelFont, 3, multilineValues);
        tw.addText(distStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);
            
        tw.addText(durationTitle, labelFont, 3, multilineValues);
        tw.addText(durationStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);

        if (Settings.odometerStart != -1) {
            tw.addText(startTitle, labelFont, 3, multilineValues);
            tw.addText(startStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);
        }

        tw.addSpace(3);
        
        if (avg_speed != -1) {
            tw.addText(avgTitle, labelFont, 3, multilineValues);
            tw.addText(avgStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);
        }
            
        tw.addText(maxTitle, labelFont, 3, multilineValues);
        tw.addText(maxStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);

        if ((Settings.weakGpsTime + Settings.lostGpsTime) > 0) {
            tw.addSpace(3);
            tw.addText(statusTitle, labelFont, 3, multilineValues);
            tw.addText(statusStr, Fonts.normal, multilineValues ? 9 : labelColumnWidth, true);
        }
    }
  
    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:   Lightpilot.goBack(); break;
            case 18: 
                Lightpilot.showScreen(20, false); 
                break;
            case 22:  pressKey(8, false); break;
            case 97:
                // The local GpsDevice named device is distinct from this.device, the screen's
                // Device, whose commands are refreshed after the toggle so the new label shows.
                GpsDevice device = (GpsDevice) Lightpilot.gps.provider;
                device.setDisabled(false);
                updateCommands();
                this.device.refreshCommands();
                redraw(false);
                break;
            case 98:
                device = (GpsDevice) Lightpilot.gps.provider;
                device.setDisabled(true);
                updateCommands();
                this.device.refreshCommands();
                redraw(false);
                break;
        }
    }
    
    public boolean handleKey(int key_code, boolean repeat) {
        // Key 8 while a first command exists skips the sequence logic and leaves keyStep
        // unchanged; every key still reaches super.handleKey.
        if (key_code != 8 || commands == null || commands[0] == null) {
            // Key sequence 1-3-7-9 followed by three digits sets the report interval
            if ((key_code >= '0' && key_code <= '9') && keyStep <= 6) {
                // Steps 0 to 3 must match digitKeys; steps 4 to 6 take three digits weighted
                // 100000, 10000 and 1000. Example: 1, 3, 7, 9, 0, 3, 0 gives 30000; 0, 0, 0 stores
                // Long.MAX_VALUE. keyStep then reaches 7, so the next digit fails the keyStep <= 6
                // test and resets it.
                if (keyStep > 3) {
                    int mult = 0;
                    if (keyStep == 4) {
                        typedValue = 0;
                        mult = 100000;
                    } else if (keyStep == 5) {
                        mult = 10000;
                    } else if (keyStep == 6) {
                        mult = 1000;
                    }
                    typedValue += (key_code - '0') * mult;
                    if (keyStep == 6) {
                        Settings.reportInterval = (typedValue == 0) ? Long.MAX_VALUE : typedValue;
                        String reportInfo = Formatter.getReportStatus();
                        Lightpilot.showMessage("Information", 
                                     (reportInfo != null) ? reportInfo : "No position reporting", 
                                     null);
                    }
                    ++keyStep;
                } else {
                    if (digitKeys[keyStep] == key_code) {
                        ++keyStep;
                    } else {
                        keyStep = 0;
                    }
                }
            } else {
                keyStep = 0;
            }
        }
        return super.handleKey(key_code, repeat);
    }

    /**
     * The same lock guards the list and pendingCount against the sender callbacks.
     */
    public void addReportPosition(GpsPosition pos, int size) {
        synchronized (reportPositions) {
            Object[] elem = new Object[] { pos, new Integer(size) };
            // A size above 25 before adding drops the oldest entry, so the list holds at most 26.
            // The dropped entry sits at the head, among any pending ones, so pendingCount shrinks
            // with it.
            if (reportPositions.size() > 25) {
                reportPositions.removeElementAt(0);
                if (pendingCount > 0) {
                    pendingCount--;
                }
            }
            reportPositions.addElement(elem);
            // Only one send is in flight at a time; when none is, the whole current list is handed
            // over and all of it counts as pending.
            if (pendingCount == 0) {
                ReportSender.send(reportPositions, this);
                pendingCount = reportPositions.size();
            }
        }
    }
    
    /**
     * Clears the pending mark without removing anything, so these entries are included again in
     * the next send, which the next addReportPosition starts.
     */
    public void onReportsSent(int num, int codeRes, Object data) {
        synchronized (reportPositions) {
            pendingCount = 0;
            saveReportPositions();
        }
    }

    /**
     * New entries are only appended at the tail, so the first pendingCount entries are exactly the
     * ones sent; they are removed before the list is saved.
     */
    public void onReportsAcknowledged(int num, Object data) {
        synchronized (reportPositions) {
            for (int i = 0; i < pendingCount; ++i) {
                reportPositions.removeElementAt(0);
            }
            pendingCount = 0;
            saveReportPositions();
        }
    }
    
    /**
     * Does nothing unless this screen is the one currently shown.
     */
    public void refreshIfCurrent() {
        if (Lightpilot.currentScreen == this) {
            // Trigger refresh
            updateCommands();
            device.refreshCommands();
            redraw(false);
        }
    }
}
