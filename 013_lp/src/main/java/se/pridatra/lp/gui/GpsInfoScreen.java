/*
 * Shows the GPS receiver's name, the current position, speed, heading and accuracy in a scrolling
 * text block, followed by travel report statistics when reporting is enabled. onShow decides which
 * soft keys and on-screen buttons appear from the tracker's online and handler state, and paint
 * rebuilds the whole layout each time and records the content height for scrolling. The screen
 * also keeps a queue of report positions, each a fix paired with an int code, stored in record 10.
 * addRepPosition appends to the queue and sends a batch when none is pending, and the two report
 * callbacks either drop the sent entries or keep them, then save the queue. A four-key code typed
 * on the keypad, followed by three digits, sets the report interval.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gps.LocationGpsDriver;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ButtonWidget;

public class GpsInfoScreen extends BaseScreen 
{
	/**
	 * Column at which values start in wide layout: the widest of the three position labels plus 6
	 * px.
	 */
	private int labelWidth = 0;
	/**
	 * Static because the static drawReportStats reads it; it holds 0 until a GpsInfoScreen
	 * constructor has run.
	 */
	private static int statLabelWidth = 0;
	
	private ButtonWidget gpsToggleButton = null;
	private ButtonWidget searchButton = null;
	private ButtonWidget unusedButton = null;
	
	/**
	 * Accumulates the three value digits entered after the key code.
	 */
	private long coordinateInput = 0L;
	/**
	 * Key codes for '1', '3', '7' and '9', which must be typed in this order to unlock value
	 * entry.
	 */
	private int[] digitKeys = new int[] {49, 51, 55, 57};
	/**
	 * Values 0 to 3 track progress through the code, 4 to 6 the value digits, and 7 means done; at
	 * 7 the next digit key resets this to 0 without counting it.
	 */
	private int digitIndex = 0;
	
	private static Font smallFont = Fonts.labelFont;

	/**
	 * Each element is an Object[] of {GpsFix, Integer code}; the vector also serves as the lock
	 * for itself and for pendingCount.
	 */
	private Vector repPositions = new Vector();
	/**
	 * Number of entries at the front of the queue that belong to the batch in flight; 0 means no
	 * batch is outstanding.
	 */
	private int pendingCount = 0;
	private Vector spareList = new Vector();
	
	public GpsInfoScreen(GameCanvas c)
	{
		super(c, 4, 6);
		
		this.title = "GPS-information";

		scrollable = true;
		
		// Three soft-key slots; onShow fills slots 0 and 1.
		commands = new MenuCommand[3];

		labelWidth = Math.max(labelWidth, smallFont.stringWidth("Hastighet:"));
		labelWidth = Math.max(labelWidth, smallFont.stringWidth("Riktning:"));
		labelWidth = Math.max(labelWidth, smallFont.stringWidth("Precision:"));
		labelWidth += 6;
		
		statLabelWidth = smallFont.stringWidth("Hastighet:");
		statLabelWidth = Math.max(statLabelWidth, smallFont.stringWidth("Medelhast:"));
		statLabelWidth = Math.max(statLabelWidth, smallFont.stringWidth("Maxhast:"));
		statLabelWidth = Math.max(statLabelWidth, smallFont.stringWidth("Tid:"));
		statLabelWidth = Math.max(statLabelWidth, smallFont.stringWidth("Str\u00e4cka:"));
		statLabelWidth = Math.max(statLabelWidth, smallFont.stringWidth("M\u00e4tarst. start:"));		
		statLabelWidth += 6;
		
		// When screen buttons are hidden both fields stay null, which is why every later use
		// checks them first.
		if( !Lightpilot.hideScreenButtons )
		{
			gpsToggleButton = new ButtonWidget(this, "", (short) -1);
			addWidget(gpsToggleButton);
			
			searchButton = new ButtonWidget(this, "S\u00f6k", (short) 18);
			addWidget(searchButton);
		}
		
		try
		{
			// The record layout is a short count, then for each item a GpsFix and an int code, in
			// the same order saveRepPositions writes them.
			byte[] savedData = Lightpilot.readRecord(10);
			
			if( savedData != null )
			{
				ByteArrayInputStream bs = new ByteArrayInputStream(savedData);
				DataInputStream ds = new DataInputStream(bs);
				int itemCount = ds.readShort();
				
				for( int i = 0; i < itemCount; i++ )
				{
					GpsFix pos = new GpsFix(ds, true);
					int repCode = ds.readInt();
					Object[] repData = new Object[] {pos, new Integer(repCode)};
					repPositions.addElement(repData);
				}
			}
		}
		catch( Exception ex )
		{
			// Any read failure, including truncated data, discards the whole list rather than
			// keeping the items read so far.
			repPositions = new Vector();
			Lightpilot.logError("readRepPosData", ex);
		}
	}
	
	private void saveRepPositions()
	{
		try
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			int savedCount = repPositions.size();
			
			// The count is written as a 16-bit short; addRepPosition keeps the queue small, so it
			// fits.
			ds.writeShort(savedCount);
			
			for( int i = 0; i < savedCount; i++ )
			{
				Object[] repData = (Object[]) repPositions.elementAt(i);
				
				GpsFix pos = (GpsFix) repData[0];
				int repCode = ((Integer) repData[1]).intValue();
				
				pos.write(ds, true);
				ds.writeInt(repCode);
			}
			
			Lightpilot.writeRecord(10, bs.toByteArray(), true);
		}
		catch( Exception ex )
		{
			Lightpilot.logError("saveRepPosData", ex);
		}
	}
	
	public boolean layout()
	{
		int menuY = height + 3;
		
		return true;
	}
	
	public void onShow()
	{
		// Restarts the key code each time the screen is shown.
		digitIndex = 0;
		
		// Both slots are cleared first so a command from an earlier state does not linger when its
		// condition no longer holds.
		commands[0] = commands[1] = null;
		
		GpsTracker gps = Lightpilot.gpsTracker;
		
		if( gps.isOnline() )
		{
			String handlerName = gps.getHandlerName();
			boolean handlerAvailable = (handlerName != null);
			String label = (handlerAvailable ? "Byt GPS" : "Anslut GPS");
			
			commands[0] = MenuCommand.create(label, (short) 18, 1);
			
			// The on-screen button takes the label, the soft key then only selects
			if( searchButton != null )
			{
				searchButton.visible = true;
				searchButton.setLabel(label);
				commands[0] = null;
				// Once the button shows the connect label, the soft key becomes "Välj" (command
				// 22), which onCommand maps to activating the selected widget.
				commands[0] = MenuCommand.create("V\u00e4lj", (short) 22, 1);
			}
		}
		else if( searchButton != null)
		{
			searchButton.visible = false;
		}
		
		// In handler state 1 the driver is a LocationGpsDriver: when forced off it offers turning
		// on (97), otherwise it offers turning off (98) unless the fix type is 2; with no label,
		// slot 1 stays empty and the button is hidden.
		if( gps.getHandlerState() == 1 )
		{
			LocationGpsDriver driver = (LocationGpsDriver) gps.driver;
			String label = null;
            int command = 0;
			
			if( driver.isForcedOff() )
			{
				label = "Sl\u00e5 p\u00e5 GPS";
				command = 97;
			}
			else if( gps.lastPosition.fixType != 2 )
			{
				label = "Sl\u00e5 av GPS";
				command = 98;
			}
			
			if( label != null )
				commands[1] = MenuCommand.create(label, (short) command, 1);
			
			if( gpsToggleButton != null )
			{
				gpsToggleButton.visible = (label != null);
				gpsToggleButton.setLabel(label);
				gpsToggleButton.setCommand((short) command);
			}
		}
		else if( gpsToggleButton != null )
		{
			gpsToggleButton.visible = false;
		}
	}
	
	public void paint(Graphics g) 
	{
		GpsTracker gps = Lightpilot.gpsTracker;
		GpsFix lastPos = gps.lastPosition;
		byte fixType = lastPos.fixType;
		String gpsName = gps.getHandlerName();
		g.setColor(Palette.colors[3]);
		
		// The width leaves room for the 3 px left margin that draw uses.
		TextBlock tb = new TextBlock(Fonts.labelFont, width - 3);

		// The handler name can take up the full length of the display, or even several lines
		boolean nameSameLine = true;
		
		if( gpsName == null )
			gpsName = "-";

		// The name shares the label's line when the label width plus 3 plus the name width fits;
		// otherwise the label takes its own line and the name is indented 9 px.
		if( smallFont.stringWidth("Gps-enhet:") + 3 + Fonts.valueFont.stringWidth(gpsName) > tb.getWidth() )
			nameSameLine = false;
		
		if( nameSameLine )
		{
			tb.addWrappedText("Gps-enhet:", smallFont, 0, false);
			tb.addWrappedText(gpsName, Fonts.valueFont, smallFont.stringWidth("Gps-enhet:") + 3, true);
		}
		else
		{
			tb.addWrappedText("Gps-enhet: ", smallFont, 0, true);
			tb.addWrappedText(gpsName, Fonts.valueFont, 9, true);
		}
		
		// Text is drawn from y = 29, so buttons go just below the name block; the matching
		// addSpace calls reserve the same height so the following text flows under them.
		int linesY = 29 + tb.getHeight() + 3;

		if( (gpsToggleButton != null) && gpsToggleButton.visible )
		{
			// Preferred width is capped at half the screen minus the margins, and the button is
			// right-aligned 4 px from the edge.
			int buttonW = gpsToggleButton.getPreferredWidth(width / 2 - 3 - 1);
			gpsToggleButton.setBounds(width - buttonW - 3 - 1, linesY, buttonW, Fonts.buttonHeight);
			tb.addSpace(3 + Fonts.buttonHeight);
			linesY += Fonts.buttonHeight + 3;
		}
		
		if( (searchButton != null) && searchButton.visible )
		{
			int buttonW = searchButton.getPreferredWidth(width / 2 - 3 - 1);
			searchButton.setBounds(width - buttonW - 3 - 1, linesY, buttonW, Fonts.buttonHeight);
			tb.addSpace(3 + Fonts.buttonHeight);
			linesY += Fonts.buttonHeight + 3;
		}
		
		tb.addSpace(6);
		
		// Position
		if( (fixType == 3) || (fixType == 0) || (fixType == 4) )
		{
			String latStr = lastPos.formatLatitude();
			String lonStr = lastPos.formatLongitude();

			// Latitude and longitude share one line, joined by ", ", when they fit; otherwise each
			// gets its own indented line.
			if( Fonts.valueFont.stringWidth(latStr + ", "+ lonStr) > tb.getWidth() )
			{
				tb.addWrappedText(latStr, Fonts.valueFont, 9, true);
				tb.addWrappedText(lonStr, Fonts.valueFont, 9, true);
			}
			else
			{
				tb.addWrappedText(latStr + ", "+ lonStr, Fonts.valueFont, 9, true);
			}

			// Other info
			String speedStr = Format.formatSpeed(lastPos.speed, true);
			String headingStr = (lastPos.heading == -1) ? "?" : 
				Integer.toString(lastPos.getHeading()) + "\u00b0";
				
			int hdop = lastPos.accuracy;
			int satCount = lastPos.satellites;
			StringBuffer textBuffer = new StringBuffer(25);
			
			// The precision text is "N m", or "--" when only a satellite count is known, followed
			// by " (k sat.)"; for example, hdop 0 with 5 satellites gives "-- (5 sat.)", and hdop
			// 8 with 0 satellites gives "8 m".
			if( (hdop != 0) || (satCount != 0) )
				textBuffer.append((hdop == 0) ? "--" : Integer.toString(hdop) + " m");

			if( satCount != 0 )
			{
				textBuffer.append(" (");
				textBuffer.append(satCount);
				textBuffer.append(" sat.)");
			}

			int requiredWidth = 0;
			
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(speedStr), requiredWidth);
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(headingStr), requiredWidth);
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(textBuffer.toString()), requiredWidth);
			
			// Tight mode applies when the label column plus the widest value does not fit; each
			// label then ends its line and the value goes below it, indented 9 px, instead of
			// sitting at labelWidth.
			boolean tightMode = labelWidth > (tb.getWidth() - 3 - requiredWidth);
			
			tb.addSpace(3);

			if( lastPos.speed != -1 )
			{
				tb.addWrappedText("Hastighet:", smallFont, 0, tightMode);
				tb.addWrappedText(speedStr, Fonts.labelFont, (tightMode ? 9 : labelWidth), true);
			}
			
			if( lastPos.heading != -1 )
			{
				tb.addWrappedText("Riktning:", smallFont, 0, tightMode);
				tb.addWrappedText(headingStr, Fonts.labelFont, (tightMode ? 9 : labelWidth), true);
			}
			
			if( (hdop > 0) || (satCount > 0) )
			{
				tb.addWrappedText("Precision:", smallFont, 0, tightMode);
				tb.addWrappedText(textBuffer.toString(), Fonts.labelFont, (tightMode ? 9 : labelWidth), true);
			}
		}
		
		String statusText = null;
		
		if( fixType == 2 )
		{
			// For fix type 2 the text depends on whether the tracker's satellite count is exactly
			// 1.
			if( gps.getSatelliteCount() == 1 )
				statusText = "Ansluter till gps...";
			else
				statusText = "Ingen GPS \u00e4r ansluten.";
		}
		else if( fixType == 1 )
		{
			statusText = "Ingen GPS-t\u00e4ckning.";
		}
		else if( fixType == 3 )
		{
			statusText = "Simulerar positioner l\u00e4ngs rutten";
		}

		if( statusText != null )
		{
			tb.addSpace(3);
			tb.addText(statusText, Fonts.valueFont);
		}

		if( Settings.reportingEnabled )
			drawReportStats(tb);
		
		// The value draw returns, plus a 3 px bottom margin, becomes fullHeight, the content
		// extent used for scrolling.
		fullHeight = tb.draw(g, 3, 29 - scrollOffset);
		fullHeight += 3;
		
		// Drawn after the text so the widgets appear on top of it.
		super.paint(g);
	}
	
	/**
	 * Static, so it can append the statistics to any TextBlock; it lays out a title line followed
	 * by rows indented 3 px.
	 */
	public static void drawReportStats(TextBlock tb)
	{
		Lightpilot.getScreen(6);
		
		// Settings.maxSpeed is the value formatted in the "Maxhast:" row.
		int totalLen = Settings.maxSpeed;
		int len = GpsTracker.computeTotalDistance();
		int time = GpsTracker.elapsedSeconds();
		String timeStr = Format.formatTime(time, true);
		String titleStr = "Nuvarande reserapport";
		
		// A zero elapsed time gives 0 instead of a division by zero; for example, len 1000 and
		// time 100 give 36 * 1000 / 100 = 360.
		int speed = (time == 0) ? 0 : 36 * len / time;
		
		if( !Settings.reportingEnabled )
			titleStr = "Reserapport";
		else if( Settings.reportingPaused )
			titleStr = "Pausa reserapport";
			
		String lengthLabel = "Str\u00e4cka:";
		String timeLabel = "Tid:";
		String startLabel = "M\u00e4tarst. start:";
		String speedLabel = "Medelhast:";
		String maxLabel = "Maxhast:";
		String warningLabel = "Svag GPS:";

        int requiredWidth = 0;
		String lenStr = Format.formatDistance(len, false);
		String startStr = Integer.toString(Settings.odometerStart);
		String speedStr = Format.formatSpeed(speed, true);
		String maxSpeedStr = Format.formatSpeed(totalLen, true);
		String weakTime = Format.formatTime(Settings.weakSignalTime + Settings.lostSignalTime , true);
		
		requiredWidth = Math.max(Fonts.labelFont.stringWidth(lenStr), requiredWidth);
		requiredWidth = Math.max(Fonts.labelFont.stringWidth(timeStr), requiredWidth);
		
		// An odometerStart of -1 means no start reading, so its row is skipped and kept out of the
		// width calculation.
		if( Settings.odometerStart != -1 )
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(startStr), requiredWidth);
		
		if( speed != -1 )
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(speedStr), requiredWidth);
		requiredWidth = Math.max(Fonts.labelFont.stringWidth(maxSpeedStr), requiredWidth);
		
		// The weak-signal row shows the sum of the weak and lost signal times, and only when that
		// sum is positive.
		if( Settings.weakSignalTime + Settings.lostSignalTime > 0 )
			requiredWidth = Math.max(Fonts.labelFont.stringWidth(weakTime), requiredWidth);

		// Same tight-mode rule as in paint, using the statistics label column.
		boolean tightMode = statLabelWidth > (tb.getWidth() - 3 - requiredWidth);

		tb.addSpace(3);

		tb.addWrappedText(titleStr + ':', Fonts.valueFont, 0, true);
		
		tb.addWrappedText(lengthLabel, smallFont, 3, tightMode);
		tb.addWrappedText(lenStr, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		
		tb.addWrappedText(timeLabel, smallFont, 3, tightMode);
		tb.addWrappedText(timeStr, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		
		if( Settings.odometerStart != - 1 )
		{
			tb.addWrappedText(startLabel, smallFont, 3, tightMode);
			tb.addWrappedText(startStr, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		}
		
		tb.addSpace(3);
		
		if( speed != -1 )
		{
			tb.addWrappedText(speedLabel, smallFont, 3, tightMode);
			tb.addWrappedText(speedStr, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		}
		
		tb.addWrappedText(maxLabel, smallFont, 3, tightMode);
		tb.addWrappedText(maxSpeedStr, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		
		if( Settings.weakSignalTime + Settings.lostSignalTime > 0 )
		{
			tb.addSpace(3);
			tb.addWrappedText(warningLabel, smallFont, 3, tightMode);
			tb.addWrappedText(weakTime, Fonts.labelFont, (tightMode ? 9 : statLabelWidth), true);
		}
	}
	
	public void onCommand(short command) 
	{
		switch( command )
		{
		// After 97 or 98 flip the driver's forced-off flag, onShow rebuilds the commands and
		// buttons, the soft keys are refreshed, and the screen is repainted.
		case 0:
			Lightpilot.goBack();
			break;
		case 18:
			Lightpilot.showScreen(20, false);
			break;
		case 22:
			handleAction(8, false);
			break;
		case 97:
			((LocationGpsDriver) Lightpilot.gpsTracker.driver).setForcedOff(false);
			onShow();
			canvas.requestCommandUpdate();
			invalidate(false);
			break;
		case 98:
			((LocationGpsDriver) Lightpilot.gpsTracker.driver).setForcedOff(true);
			onShow();
			canvas.requestCommandUpdate();
			invalidate(false);
			break;
		}
	}
	
	public boolean keyPressed(int key, boolean holding) 
	{
		// The code is tracked for every key except key 8 while soft key 0 exists; that key neither
		// advances nor resets it. Example: 1, 3, 7, 9, then 0, 1, 5 gives 0 + 10000 + 5000 =
		// 15000.
		if( (key != 8) || (commands == null) || (commands[0] == null) )
		{
			// A four-key code followed by three digits sets the report interval
			if( (key >= 48) && (key <= 57) && (digitIndex <= 6) )
			{
				// Code entered, the following digits form the value
				if( digitIndex > 3 )
				{
					int multiplier = 0;
					
					// Rewrite old data
					if( digitIndex == 4 )
					{
						coordinateInput = 0;
						multiplier = 100000;
					}
					else if( digitIndex == 5 )
						multiplier = 10000;
					else if( digitIndex == 6 )
						multiplier = 1000;
					
					coordinateInput += (key - 48) * multiplier;
					
					if( digitIndex == 6 )
					{
						// An all-zero value stores Long.MAX_VALUE instead of 0.
						Settings.reportInterval = (coordinateInput == 0) ? Long.MAX_VALUE : coordinateInput;
						String handlerText = Format.getReportingStatus();
						Lightpilot.showMessage("Information", (handlerText == null) ? "No position reporting" : handlerText, null);
					}
					
					digitIndex++;
				}
				// Advance by one if pressed digit was correct
				else if( digitKeys[digitIndex] == key )
				{
					digitIndex++;
				}
				// Start over....
				else
				{
					digitIndex = 0;
				}
			}
			else
				digitIndex = 0;
				
		}
		
		// Digit keys still reach the default handling after code tracking.
		return super.keyPressed(key, holding);
	}
	
	public void addRepPosition(GpsFix position, int sendErr)
	{
		// This method and both report callbacks lock the same vector, so the queue and
		// pendingCount always change together.
		synchronized( repPositions )
		{
			Object[] repData = new Object[] {position, new Integer(sendErr)};
			
			// Drop the oldest stored item when full
			if( repPositions.size() > 25 )
			{
				repPositions.removeElementAt(0);
				if( pendingCount > 0 )
					pendingCount--;
			}
			
			repPositions.addElement(repData);
			
			// Send only when no batch is pending
			if( pendingCount == 0 )
			{
				// All current entries become the batch in flight; entries added while it is
				// pending wait for the next call after a callback clears pendingCount.
				ServerRequest.sendPositionReports(repPositions, this);
				pendingCount = repPositions.size();
			}
		}
	}
	
	/**
	 * The batch is not removed here, so its entries are sent again with the next batch; the queue
	 * is saved as it stands.
	 */
	public void onReportSaved(int size, int quality, Object data) 
	{
		synchronized( repPositions )
		{		
			pendingCount = 0;
			saveRepPositions();
		}
	}
	
	/**
	 * Removes only the sent batch from the front, keeping entries added since, then saves the
	 * queue.
	 */
	public void onReportSent(int size, Object data) 
	{
		synchronized( repPositions )
		{
			for( int i = 0; i < pendingCount; i++ )
				repPositions.removeElementAt(0);
			
			pendingCount = 0;
			saveRepPositions();
		}
	}
	
	public void refreshIfCurrent()
	{
		// When another screen is current, nothing happens; onShow will rebuild the state when this
		// screen is shown.
		if( Lightpilot.currentScreen == this )
		{
			onShow();
			canvas.requestCommandUpdate();
			invalidate(false);
		}
	}

}
