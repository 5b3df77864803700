/*
 * Shows the GPS status screen: the position text, coordinates, signal, compass and accuracy rows,
 * plus two buttons that appear only when a GPS source exists or the fix type allows a mode switch.
 * onTimer reads Lightpilot.gps on each tick to set each button's visibility, text and command, and
 * paint then lays out a TextBlock around whichever buttons are visible. A hidden key sequence
 * typed in onKey sets the position report interval. The screen also keeps a list of saved
 * positions, loaded from and written back to record 10, which addSavedPosition uploads one batch
 * at a time through Request.ofList and trims when the request finishes.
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
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gps.GpsState;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;

public class GpsStatusScreen extends TitledScreen
{
    /**
     * Column where values start in the signal, compass and accuracy rows: the widest of those
     * three labels with a colon, plus 8 pixels.
     */
    private int labelWidthShort = 0;
    /**
     * Static so drawGpsStatus can use it, but it is computed only in the constructor, so
     * drawGpsStatus gets 0 until a GpsStatusScreen has been built.
     */
    private static int labelWidth = 0;
    private Button fixInfo = null;
    private Button sourceInfo = null;
    /**
     * Interval in milliseconds, built from the three digits typed after the pinKeys sequence.
     */
    private long pinValue = 0;
    /* Key codes of '1', '3', '7' and '9'; followed by three digits they set the report interval */
    private int [] pinKeys = {49, 51, 55, 57};
    /**
     * Keys matched so far. Values 0 to 3 index the next expected pinKeys entry, 4 to 6 choose
     * which interval digit comes next, and 7 means the sequence is done. onTimer resets it to 0 on
     * every tick.
     */
    private int pinStep = 0;
    
    private static Font labelFont = Theme.font;
    /**
     * Each entry is an Object[] holding a GpsFix and an Integer, oldest at index 0. This Vector is
     * also the lock for every change to itself and to pendingSaves.
     */
    private Vector savedPositions = new Vector();
    /**
     * Number of entries at the front of savedPositions that the running upload covers; 0 means no
     * upload is running.
     */
    private int pendingSaves = 0;
    private Vector unusedList = new Vector();
    
    public GpsStatusScreen(Display d)
    {
        super(d, 4, 5);
        scrollable = true;
        labelWidthShort = Math.max(labelWidthShort, labelFont.stringWidth(Strings.table[26] + ':'));
        labelWidthShort = Math.max(labelWidthShort, labelFont.stringWidth(Strings.table[613] + ':'));
        labelWidthShort = Math.max(labelWidthShort, labelFont.stringWidth(Strings.table[614] + ':'));
        labelWidthShort += 8;
        
        labelWidth = labelFont.stringWidth(Strings.table[26] + ':');
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[27] + ':'));
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[29] + ':'));
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[18] + ':'));
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[19] + ':'));
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[443] + ':'));
        labelWidth = Math.max(labelWidth, labelFont.stringWidth(Strings.table[622] + ':'));
        labelWidth += 8;
        
        // onTimer fills in the text and command; until then the command is -1.
        fixInfo = new Button(this, "", (short)-1);
        add(fixInfo);
        sourceInfo = new Button(this, Strings.table[170], (short)18);
        add(sourceInfo);
    
        /* Try to read saved GPS positions */
        try
        {
            // Record 10 holds a short count, then for each entry a GpsFix read with its flag true
            // followed by an int. This is the same format saveSavedPositions writes.
            byte [] data = Lightpilot.loadRecord(10);
            if (data != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                short numPos = dis.readShort();
                for (int i = 0; i < numPos; i++)
                {
                    GpsFix fix = new GpsFix(dis, true);
                    int index = dis.readInt();
                    Object [] logitem = { fix, new Integer(index) };
                    savedPositions.addElement(logitem);
                }
            }
        }
        catch (Exception e)
        {
            // Any read error, such as a truncated record, throws away the entries read so far
            // instead of keeping a partial list.
            savedPositions = new Vector();
            Lightpilot.logError("readRepPosData", e);
        }
        setSoftkeys(Strings.table[147], (short)0, null, (short)-1);
        setTitle(Strings.table[31]);
    }
    
    /**
     * Writes the whole list back to record 10 in the format the constructor reads. Errors are only
     * logged, so the stored copy can fall behind the list in memory. Both callers hold the
     * savedPositions lock.
     */
    private void saveSavedPositions()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int numPos = savedPositions.size();
            dos.writeShort(numPos);
            for (int i = 0; i < numPos; i++)
            {
                Object [] logitem = (Object [])savedPositions.elementAt(i);
                GpsFix fix = (GpsFix)logitem[0];
                int index = ((Integer)logitem[1]).intValue();
                fix.writeTo(dos, true);
                dos.writeInt(index);
            }
            Lightpilot.saveRecord(10, baos.toByteArray(), true);
        }
        catch (Exception e)
        {
            Lightpilot.logError("saveRepPosData", e);
        }
    }
    
    public boolean layout()
    {
        return true;
    }
    
    /**
     * Fix type 2 shows a button with command 97, which sets mode 1. Fix type 1 shows one with
     * command 98, which sets mode 2. Any other fix type hides the button. The source button shows
     * only while the GPS reports a source.
     */
    public void onTimer(int dt)
    {
        // Because of this reset, the hidden key sequence must be typed between two timer ticks.
        pinStep = 0;
        GpsState v = Lightpilot.gps;
        if (v.hasSource())
        {
            boolean hasPos = v.getPositionText() != null;
            String text = hasPos ? Strings.table[205] : Strings.table[204];
            if (sourceInfo != null)
            {
                sourceInfo.visible = true;
                sourceInfo.setText(text);
            }
        }
        else if (sourceInfo != null)
            sourceInfo.visible = false;
        
        int fixType = v.getFixType();
        String msg = null;
        int cmd = 0;
        if (fixType == 2)
        {
            cmd = 97;
            msg = Strings.table[219];
        }
        else if (fixType == 1)
        {
            cmd = 98;
            msg = Strings.table[220];
        }        
        if (msg != null)
        {
            fixInfo.visible = true;
            fixInfo.setText(msg);
            fixInfo.setCommandId((short)cmd);
        }
        else
            fixInfo.visible = false;

        relayout();
    }
    
    public void paint(Graphics g)
    {
        int width = getWidth();
        GpsState v = Lightpilot.gps;
        // fixState decides what is drawn below: coordinates and detail rows for states 3, 0 and 4,
        // and a status note for states 1, 2 and 3.
        GpsFix fix = v.fix; byte state = fix.fixState;
        final String locString = v.getPositionText();
        g.setColor(Colors.palette[3]);
        TextBlock text = new TextBlock(Theme.font, width - 4);
        int labelw = 0;
        String locationData = locString == null ? "-" : locString;
        // Label and position share one line only if label, a 4-pixel gap and value all fit.
        // Example: 50 + 4 + 120 = 174 is wider than a 156-pixel block on a 160-pixel screen, so
        // the label gets its own line and the value is indented 12.
        if (labelFont.stringWidth(Strings.table[615] + ':') + 4 + Theme.smallFont.stringWidth(locationData) > text.getWidth())
        {
            text.addLine(Strings.table[615] + ": ", labelFont, 0, true);
            text.addLine(locationData, Theme.smallFont, 12, true);                                    
        }
        else
        {
            text.addLine(Strings.table[615] + ':', labelFont, 0, false);
            text.addLine(locationData, Theme.smallFont, labelFont.stringWidth(Strings.table[615] + ':') + 4, true);            
        }
        // The buttons go below the position text. top tracks their y, and the addGap calls reserve
        // the same height in the TextBlock so later rows start below them.
        int top = contentTop + 8 + text.getHeight() + 4;
        
        if (fixInfo.visible)
        {
            // Each button is at most just under half the screen width and is centred.
            int buttonw = fixInfo.measure(width / 2 - 4 - 1);
            fixInfo.setBounds((width - buttonw) / 2, top, buttonw, Theme.buttonHeight);
            text.addGap(4 + Theme.buttonHeight);
            top += Theme.buttonHeight + 4;
        }
        
        if (sourceInfo != null && sourceInfo.visible)
        {
            int buttonw = sourceInfo.measure(width / 2 - 4 - 1);
            sourceInfo.setBounds((width - buttonw) / 2, top, buttonw, Theme.buttonHeight);
            text.addGap(4 + Theme.buttonHeight);
            top += Theme.buttonHeight + 4;
        }      
        
        text.addGap(8);
        
        if (state == 3 || state == 0 || state == 4)
        {
                String latText = fix.getLatitude();
                String lonText = fix.getLongitude();
                // Both coordinates go on one line if they fit after the 12-pixel indent; otherwise
                // each gets its own line.
                if (Theme.smallFont.stringWidth(latText + ", " + lonText) + 12 > text.getWidth())
                {
                    text.addLine(latText, Theme.smallFont, 12, true);
                    text.addLine(lonText, Theme.smallFont, 12, true);
                }
                else
                    text.addLine(latText + ", " + lonText, Theme.smallFont, 12, true);
                
                String sigText = TextUtil.format(fix.signal, true, true);
                // A bearing of -1 means none. The compass row is then skipped, so the "?" only
                // counts in the width measurement.
                String compText = fix.bearing == -1 ? "?" : new StringBuffer().append(Integer.toString(fix.compassAngle())).append("\u00b0").toString();
                int accuracy = fix.accuracy;
                int altitude = fix.altitude;
                StringBuffer accuracyText = new StringBuffer(25);
                // Examples: accuracy 12 and altitude 7 give "12 m (7 sat.)"; accuracy 0 and
                // altitude 7 give "-- (7 sat.)"; both 0 leave the text empty.
                if (accuracy != 0 || altitude != 0)
                {
                    accuracyText.append(accuracy == 0 ? "--" : Integer.toString(accuracy) + " m");
                    if (altitude != 0)    
                    {
                        accuracyText.append(" (");
                        accuracyText.append(altitude);
                        accuracyText.append(" sat.)");                   
                    }
                }
                
                labelw = Math.max(Theme.font.stringWidth(sigText), labelw);
                labelw = Math.max(Theme.font.stringWidth(compText), labelw);
                labelw = Math.max(Theme.font.stringWidth(accuracyText.toString()), labelw);
                
                // labelw is the widest value. If the short label column plus that value does not
                // fit, each label gets its own line and values drop to a 12-pixel indent;
                // otherwise values start at labelWidthShort.
                boolean largeIndent = labelWidthShort > text.getWidth() - 4 - labelw;
                text.addGap(4);
    
                if (fix.signal != -1)
                {
                    text.addLine(Strings.table[26] + ':', labelFont, 0, largeIndent);
                    text.addLine(sigText, Theme.font, largeIndent ? 12 : labelWidthShort, true);
                }
                if (fix.bearing != -1)
                {
                    text.addLine(Strings.table[613] + ':', labelFont, 0, largeIndent);
                    text.addLine(compText, Theme.font, largeIndent ? 12 : labelWidthShort, true);
                }
                // The accuracy row appears only when either value is positive.
                if (accuracy > 0 || altitude > 0)
                {
                    text.addLine(Strings.table[614] + ':', labelFont, 0, largeIndent);
                    text.addLine(accuracyText.toString(), Theme.font, largeIndent ? 12 : labelWidthShort, true);
                }
        }
    
        String stateText = null;
        // A status note goes below the rows; in state 2 its text depends on the GPS mode.
        if (state == 2)
            stateText = v.getMode() == 1 ? Strings.table[584] : Strings.table[611];
        else if (state == 1)
            stateText = Strings.table[610];
        else if (state == 3)
            stateText = Strings.table[612];
        if (stateText != null)
        {
            text.addGap(4);
            text.addText(stateText, Theme.smallFont);
        }
        
        // Drawing is shifted up by scrollY because the screen scrolls. contentHeight is taken from
        // draw's result plus the same top offset.
        contentHeight = text.draw(g, 4, contentTop + 8 - scrollY) + contentTop + 8;
        // With no button visible, the full softkey set comes back with command 0 (back); otherwise
        // only the label is set.
        if ( ! (sourceInfo.visible || fixInfo.visible))
            setSoftkeys(Strings.table[147], (short)0, null, (short)-1);
        else
            setLabel(Strings.table[147]);
        super.paint(g);
    }
    
    /**
     * Appends the satellite and transfer summary to a caller's TextBlock, using GpsState counts
     * and Settings. Its aligned value column comes from the static labelWidth, so a
     * GpsStatusScreen must be constructed first.
     */
    public static void drawGpsStatus(TextBlock text)
    {
        Lightpilot.getView(5);
        int altitude = Settings.altitude;
        int used = GpsState.getUsedCount();
        int num = GpsState.getTotalCount();
        String typeText = TextUtil.formatNumber(num, true, 0);
        
        String statusText = Strings.table[57];
        // Scales used over total satellites: 3 used of 6 gives 36*3/6 = 18. A total of 0 gives 0
        // instead of dividing by zero.
        int satSignal = num == 0 ? 0 : 36 * used / num;
        // If usingGps is off, that text wins; otherwise sendingGps picks its own text, and if
        // neither applies the default stays.
        if (!Settings.usingGps)
                statusText = Strings.table[441];
        else if (Settings.sendingGps)
            statusText = Strings.table[442];
        
        final String usedText = Strings.table[19] + ':';
        final String visibleText = Strings.table[18] + ':';
        final String satText = Strings.table[443] + ':';
        final String strengthText = Strings.table[27] + ':';
        final String heightText = Strings.table[29] + ':';
        final String sentText = Strings.table[622] + ':';
        
        int labelw = 0;
        String usedS = TextUtil.formatCount(used, false);
        String satS = Integer.toString(Settings.satellites); 
        String strengthS = TextUtil.format(satSignal, true, true);
        String heightS = TextUtil.format(altitude, true, true);
        String sentS = TextUtil.formatNumber(Settings.sentCount + Settings.receivedCount, true, 0);
        labelw = Math.max(Theme.font.stringWidth(usedS), labelw);
        labelw = Math.max(Theme.font.stringWidth(typeText), labelw);
        if (Settings.satellites != -1)
            labelw = Math.max(Theme.font.stringWidth(satS), labelw);
        if (satSignal != -1)
            labelw = Math.max(Theme.font.stringWidth(strengthS), labelw);
        labelw = Math.max(Theme.font.stringWidth(heightS), labelw);
        if (Settings.sentCount + Settings.receivedCount > 0)
            labelw = Math.max(Theme.font.stringWidth(sentS), labelw);
            
        // Same rule as in paint, but against the wider labelWidth column.
        boolean largeIndent = labelWidth > text.getWidth() - 4 - labelw;

        text.addGap(4);
        text.addLine(statusText + ':', Theme.smallFont, 0, true);
        text.addLine(usedText, labelFont, 4, largeIndent);
        text.addLine(usedS, Theme.font, largeIndent ? 12 : labelWidth, true);
        text.addLine(visibleText, labelFont, 4, largeIndent);
        text.addLine(typeText, Theme.font, largeIndent ? 12 : labelWidth, true);
        if (Settings.satellites != -1)
        {
            text.addLine(satText, labelFont, 4, largeIndent);
            text.addLine(satS, Theme.font, largeIndent ? 12 : labelWidth, true);            
        }        
    
        text.addGap(4);
        if (satSignal != -1)
        {
            text.addLine(strengthText, labelFont, 4, largeIndent);
            text.addLine(strengthS, Theme.font, largeIndent ? 12 : labelWidth, true);
        }
        text.addLine(heightText, labelFont, 4, largeIndent);
        text.addLine(heightS, Theme.font, largeIndent ? 12 : labelWidth, true);
        
        // The transfer row appears only when sent plus received is positive.
        int bytesTransferred = Settings.sentCount + Settings.receivedCount;
        if (bytesTransferred > 0)
        {
            text.addGap(4);
            text.addLine(sentText, labelFont, 4, largeIndent);
            text.addLine(sentS, Theme.font, largeIndent ? 12 : labelWidth, true);
        }
    }
    
    /**
     * Command 0 goes back, 18 opens view 16 and 22 opens screen 8. Commands 97 and 98 come from
     * the fix button that onTimer sets up.
     */
    public void onEvent(short cmd, Object source)
    {
        switch(cmd) {
        case 0:
            Lightpilot.goBack();
            break;
        case 18:
            Lightpilot.showView(16, false);
            break;
        case 22:
            showScreen(8, false);
            break;
        case 97:
            // The refresh runs at once so the button matches the new mode before the screen is
            // dismissed.
            Lightpilot.gps.control.setMode(1);
            onTimer(1);
            GpsStatusScreen.this.dismiss(false);
            break;
        case 98:
            Lightpilot.gps.control.setMode(2);
            onTimer(1);
            GpsStatusScreen.this.dismiss(false);
            break;         
        }
    }
    
    /**
     * Keys 1, 3, 7, 9 in order, then three digits d1 d2 d3, set the report interval to d1*100000 +
     * d2*10000 + d3*1000 ms. Example: 1 3 7 9 0 3 0 gives 30000 ms. The digits 0 0 0 give 0, which
     * is stored as Long.MAX_VALUE. A wrong key resets the sequence, and every key is also passed
     * to the superclass.
     */
    public boolean onKey(int keycode, boolean longPress)
    {
        if (keycode >= 48 &&
            keycode <= 57 && pinStep <= 6)
        {
            if (pinStep > 3)
            {
                int mult = 0;
                if (pinStep == 4)
                {
                    // The first digit starts a fresh value, so an earlier entry does not carry
                    // over.
                    pinValue = 0;
                    mult = 100000;
                }
                else if (pinStep == 5)
                    mult = 10000;
                else if (pinStep == 6)
                    mult = 1000;
                pinValue += (keycode - 48) * mult;
                // After the third digit the value is applied and shown in an alert. pinStep then
                // becomes 7, so the next digit fails the pinStep <= 6 test and resets.
                if (pinStep == 6)
                {
                    Settings.reportIntervalMs = pinValue == 0 ? Long.MAX_VALUE : pinValue; 
                    String desc = TextUtil.describeReporting();
                    Lightpilot.showAlert(Strings.table[5], desc == null ? "No position reporting" : desc, null);
                }
                pinStep++;
            }
            else if (pinKeys[pinStep] == keycode)
                pinStep++;
            else
                pinStep = 0;
        }
        else
            pinStep = 0;
        return super.onKey(keycode, longPress);   
    }

    /**
     * Queues a fix with its status and starts an upload if none is running. The list holds at most
     * 26 entries: when it already has 26, the oldest is dropped before the new one is added.
     */
    public void addSavedPosition(GpsFix fix, int status)
    {
        synchronized(savedPositions)
        {
            Object [] logitem = { fix, new Integer(status) };
            if (savedPositions.size() > 25)
            {
                savedPositions.removeElementAt(0);
                // The dropped entry was at the front, inside the running batch. The batch count
                // shrinks with it so that onRequestDone does not remove an entry that was never
                // sent.
                if (pendingSaves > 0)
                    pendingSaves--;
            }
            savedPositions.addElement(logitem);
            /* Only one upload at a time; remember how many items it covers */
            if (pendingSaves == 0)
            {
                Request.ofList(savedPositions, this);
                // The batch covers everything in the list right now, including entries restored
                // from record 10. Entries added later wait for the first call after this batch
                // ends.
                pendingSaves = savedPositions.size();                    
            }
        }
    }
    
    /**
     * Clears the batch marker and saves the list without removing any entries, so those entries
     * stay and go out again with the next upload.
     */
    public void onRequestOk(Request request, int group, int index,  Object data)
    {
        synchronized (savedPositions)
        {        
            pendingSaves = 0;
            saveSavedPositions();
        }
    }   
    
    /**
     * Removes the sent batch from the front, keeps entries added meanwhile, then saves. Example: 5
     * entries sent and 2 added during the upload leave those 2.
     */
    public void onRequestDone(Request request, int group, Object data)
    {
        synchronized (savedPositions)
        {
            for (int i = 0; i < pendingSaves; i++)
            {
                savedPositions.removeElementAt(0);
            }
            pendingSaves = 0;
            saveSavedPositions();
        }
    }
    
    public void onResume()
    {
        /* Refresh only when this screen is the current one */
        if (Lightpilot.currentScreen == this)
        {
            onTimer(1);
            dismiss(false);
        }        
    }
}
