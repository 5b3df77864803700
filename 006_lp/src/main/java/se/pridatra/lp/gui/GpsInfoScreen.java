/*
 * Shows the GPS receiver's device name, position, speed, heading and precision, status messages
 * and, while a route is active, a trip report, and keeps a stored queue of reported positions for
 * upload. paint rebuilds a TextBlock from the global Gps fix on every call and sets contentHeight
 * from its drawn height. onShow rebuilds the soft commands from the device state and is called
 * again after the device is stopped or started. Report positions are loaded from data slot 10 in
 * the constructor, appended by addReportPosition and sent through CommService. The two upload
 * callbacks then trim or keep them and rewrite slot 10, all under a lock on the reportPositions
 * vector.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.gps.GpsDevice;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionButton;

/** A screen displaying various GPS status information, such as speed and position, to the user. */
public class GpsInfoScreen extends BaseScreen {
	private int labelWidth = 0; // Width of labels
	/**
	 * Static value column offset for the trip report; each constructor sets it and the static
	 * addReportLines reads it, so it stays 0 until a screen has been constructed.
	 */
	private static int valueWidth = 0;
	private ActionButton searchButton = null;
	private ActionButton pendingWidget = null;
	/**
	 * Threshold built from the three digits typed after the key sequence; cleared when the first
	 * of those digits arrives.
	 */
	private long enteredValue = 0;
	/**
	 * Keys that must be typed in this order before the threshold digits; keyIndex counts how many
	 * have matched.
	 */
	private int[] digitKeys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
	/**
	 * 0 to 3 while matching digitKeys, 4 to 6 while reading threshold digits, 7 once complete.
	 */
	private int keyIndex = 0;
	private static Font labelFont = UiFonts.smallFont;
	private Vector reportPositions = new Vector(); // Array with two-element arrays of GpsFix and Integer(distance)
	private int pendingCount = 0; // Number of positions in the upload in progress, 0 if none
	private Vector history = new Vector();
	
	/** Creates a new screen for displaying information about the GPS receiver.
	 * @param manager The screen manager */
	public GpsInfoScreen(ScreenManager manager) {
		super(manager, 3, 6);
		title = "GPS-informatie";
		smoothScroll = true;
		commands = new Command2[3];
		
		// The position label column is the widest of its three labels plus a 6 pixel gap, so all
		// values start at the same x.
		labelWidth = Math.max(labelWidth, labelFont.stringWidth("Snelheid:"));
		labelWidth = Math.max(labelWidth, labelFont.stringWidth("Richting:"));
		labelWidth = Math.max(labelWidth, labelFont.stringWidth("Precisie:"));
		labelWidth += 6;
		
		// Widest trip-report label plus 6 pixels, used by addReportLines as the value column.
		valueWidth = labelFont.stringWidth("Snelheid:");
		valueWidth = Math.max(valueWidth, labelFont.stringWidth("Gem. snelheid:"));
		valueWidth = Math.max(valueWidth, labelFont.stringWidth("Max. snelheid:"));
		valueWidth = Math.max(valueWidth, labelFont.stringWidth("Rijtijd:"));
		valueWidth = Math.max(valueWidth, labelFont.stringWidth("Afstand:"));
		valueWidth = Math.max(valueWidth, labelFont.stringWidth("Begin kilometerstand:"));
		valueWidth += 6;
		
		// The button exists only when POI search is enabled; onShow then shows or hides it.
		if (!Lightpilot.noPoiSearch) {
			searchButton = new ActionButton(this, "Zoeken", (short) 18);
			addWidget(searchButton);
		}
		
		// Stored format is a short count followed, per entry, by a GpsFix read with the flag true
		// and an int distance, matching what saveReportPositions writes.
		try {
			byte[] data = Lightpilot.loadData(10);
			if (data != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				final short recCount = dis.readShort();
				for (int i = 0; i < recCount; i++) {
					GpsFix fix = new GpsFix(dis, true);
					int distance = dis.readInt();
					Object[] entry = new Object[2];
					entry[0] = fix;
					entry[1] = new Integer(distance);
					reportPositions.addElement(entry);
				}
			}
		} catch (Exception e) {
			// Any read failure drops the entries read so far instead of keeping a truncated list.
			reportPositions = new Vector();
			Lightpilot.logError("readRepPosData", e);
		}
	}
	
	/**
	 * Writes the whole list in the format the constructor reads, replacing slot 10; its only
	 * callers, dispatchEvent and onEvent, hold the reportPositions lock, so the list cannot change
	 * during the loop.
	 */
	private void saveReportPositions() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			int reportCount = reportPositions.size();
			dos.writeShort(reportCount);
			for (int i = 0; i < reportCount; i++) {
				Object[] list = (Object[]) reportPositions.elementAt(i);
				GpsFix fix = (GpsFix) list[0];
				int distance = ((Integer) list[1]).intValue();
				fix.write(dos, true);
				dos.writeInt(distance);
			}
			Lightpilot.saveData(10, bos.toByteArray(), true);
		} catch (Exception e) {
			Lightpilot.logError("saveRepPosData", e);
		}
	}
	
	public void layout() {
		int y = viewHeight + 3;
	}

	/**
	 * Also resets keyIndex, so a half-typed key sequence does not carry over to the next visit.
	 */
	public void onShow() {
		keyIndex = 0;
		commands[0] = null;
		commands[1] = null;
		if (Lightpilot.gps.hasDevice()) {
			String deviceName = Lightpilot.gps.getDeviceName();
			boolean hasDevice = deviceName != null;
			String label = (hasDevice ? "GPS wijzigen" : "Verbinden met GPS");
			// With a search button the device label moves onto that button, and the soft key
			// becomes Selecteren (code 22), which onCommand turns into key code 8.
			commands[0] = Command2.create(label, (short) 18, 1);
			if (searchButton != null) {
				searchButton.visible = true;
				searchButton.setLabel(label);
				commands[0] = null;
				commands[0] = Command2.create("Selecteren", (short) 22, 1);
			}
		} else if (searchButton != null) {
			searchButton.visible = false;
		}
		// The start/stop command is offered only in device state 1, and its label depends on
		// whether the device is stopped.
		if (Lightpilot.gps.getDeviceState() == 1) {
			if (((GpsDevice) Lightpilot.gps.device).isStopped()) {
				commands[1] = Command2.create("GPS aanzetten", (short) 97, 1);
			} else {
				commands[1] = Command2.create("GPS uitzetten", (short) 98, 1);
			}
		}
	}
	
	public void paint(Graphics g) {
		Gps gps = Lightpilot.gps;
		GpsFix fix = gps.fix;
		byte status = fix.status;
		String deviceName = gps.getDeviceName();
		boolean hasDevice = Lightpilot.gps.hasDevice();

		g.setColor(Colors.palette[3]);
		
		TextBlock tb = new TextBlock(UiFonts.smallFont, width - 3);
		int minWidth = 0;
		
		if (hasDevice || deviceName != null) {
			if (deviceName == null) {
				deviceName = "-";
			}
			// If label, 3 pixel gap and name do not fit on one line, the name goes on its own line
			// indented 9 pixels.
			if (labelFont.stringWidth("GPS-apparaat:") + 3 + UiFonts.bodyFont.stringWidth(deviceName) > tb.getWidth()) {
				tb.addLine("GPS-apparaat: ", labelFont, 0, true);
				tb.addLine(deviceName, UiFonts.bodyFont, 9, true);
			} else {
				tb.addLine("GPS-apparaat:", labelFont, 0, false);
				tb.addLine(deviceName, UiFonts.bodyFont, labelFont.stringWidth("GPS-apparaat:") + 3, true);
			}
		}
		// The button is placed here, right-aligned below the device row at the same top offset of
		// 29 that draw uses, and the block reserves its height plus margins so later lines do not
		// overlap it.
		if (pendingWidget == null && searchButton != null && searchButton.visible) {
			// At least half the width less 4 pixels, or wider when the label plus 6 pixels needs
			// more.
			int buttonWidth = Math.max(width / 2 - 4, UiFonts.smallFont.stringWidth(searchButton.getLabel()) + 6);
			int y = 29 + tb.getY() + 3;
			searchButton.setBounds(width - buttonWidth - 3 - 1, y, buttonWidth, UiFonts.buttonHeight);
			tb.addSpacing(6 + UiFonts.buttonHeight + 3);
		} else {
			if (tb.getLineCount() > 0) {
				tb.addSpacing(6);
			}
		}
		
		// Position and motion are shown for statuses 0, 3 and 4; status 3 also gets the simulation
		// message below.
		if (status == 3 ||
				status == 0 ||
				status == 4) {
			String latitude = fix.latitudeText();
			String longitude = fix.longitudeText();
			
			if (UiFonts.bodyFont.stringWidth(latitude + ", " + longitude) > tb.getWidth()) {
				tb.addLine(latitude, UiFonts.bodyFont, 9, true);
				tb.addLine(longitude, UiFonts.bodyFont, 9, true);
			} else {
				tb.addLine(latitude + ", " + longitude, UiFonts.bodyFont, 9, true);
			}
			
			// Decide if we want to display as one or two tabular columns, based on
			// string widths.
			String speed = NavUtils.formatSpeed(fix.speed, true);
			String heading = fix.heading == -1? "?": Integer.toString(fix.headingDegrees()) + '\u00B0';
			int accuracy = fix.accuracyM;
			int satellites = fix.satellites;
			// For example accuracy 12 with 7 satellites gives "12 m (7 sat.)", accuracy 0 with 5
			// satellites gives "-- (5 sat.)", and both 0 leave it empty.
			StringBuffer preciseBuffer = new StringBuffer(25);
			
			if (accuracy != 0 || satellites != 0) {
				preciseBuffer.append(accuracy == 0? "--": Integer.toString(accuracy) + " m");
				if (satellites != 0) {
					preciseBuffer.append(" (");
					preciseBuffer.append(satellites);
					preciseBuffer.append(" sat.)");
				}
			}
			int width2 = Math.max(UiFonts.smallFont.stringWidth(speed), minWidth);
			width2 = Math.max(UiFonts.smallFont.stringWidth(heading), width2);
			width2 = Math.max(UiFonts.smallFont.stringWidth(preciseBuffer.toString()), width2);
			
			// Labels go on their own lines when the label column leaves too little room for the
			// widest value; with a block 170 wide, labelWidth 60 and width2 100, 60 > 67 is false,
			// so labels and values share lines.
			boolean multiLine = labelWidth > tb.getWidth() - 3 - width2;
			
			tb.addSpacing(3);
			// A speed or heading of -1 means unknown, and its row is left out.
			if (fix.speed != -1) {
				tb.addLine("Snelheid:", labelFont, 0, multiLine);
				tb.addLine(speed, UiFonts.smallFont, multiLine? 9: labelWidth, true);
			}
			
			if (fix.heading != -1) {
				tb.addLine("Richting:", labelFont, 0, multiLine);
				tb.addLine(heading, UiFonts.smallFont, multiLine? 9: labelWidth, true);
			}
			
			if (accuracy > 0 || satellites > 0) {
				tb.addLine("Precisie:", labelFont, 0, multiLine);
				tb.addLine(preciseBuffer.toString(), UiFonts.smallFont, multiLine? 9: labelWidth, true);
			}
		}
		String message = null;
		// Status 2 tells connecting (connection state 1) apart from not connected.
		if (status == 2) {
			message = (gps.getConnectionState() == 1?
					"Verbinden met GPS...":
					"GPS niet verbonden.");
		} else if (status == 1) {
			message = "Geen GPS-ontvangst";
		} else if (status == 3) {
			message = "Navigatie simuleren";
		}
		if (message != null) {
			tb.addSpacing(3);
			tb.addCentered(message, UiFonts.bodyFont);
		}
		
		// Add the trip report
		if (Settings.routeActive) {
			addReportLines(tb);
		}
		
		// draw returns the bottom y of the text; adding a 3 pixel margin gives the scrollable
		// height.
		contentHeight = tb.draw(g, 3, 29 - scrollOffset) + 3;
		super.paint(g);
	}

	/**
	 * Appends the trip report to any TextBlock; it relies on the static valueWidth and labelFont,
	 * which a constructor sets first.
	 */
	public static void addReportLines(TextBlock tb) {
		Lightpilot.getScreen(6);
		int maxSpeed = Settings.maxSpeed;
		int distance = Gps.getDistance();
		int duration = Gps.getDuration();
		String durationText = NavUtils.formatDuration(duration, true);
		String reportTitle = "Huidige route";
		
		// Zero duration gives 0; otherwise, for example, distance 1000 and duration 360 give 36000
		// / 360 = 100.
		int avgSpeed = duration == 0? 0: (36 * distance) / duration;
		if (!Settings.routeActive) {
			reportTitle = "Reisrapport";
		} else if (Settings.paused) {
			reportTitle = "Gepauseerd reisrapport";
		}
		String distLabel = "Afstand:";
		String durLabel = "Rijtijd:";
		String startLabel = "Begin kilometerstand:";
		String avgLabel = "Gem. snelheid:";
		String maxLabel = "Max. snelheid:";
		String weakLabel = "Zwakke GPS:";
		int minWidth2 = 0;
		
		String distText = NavUtils.formatDistanceWithUnits(distance, false);
		String startOdom = Integer.toString(Settings.startOdometer);
		String avgSpeedText = NavUtils.formatSpeed(avgSpeed, true);
		String maxSpeedText = NavUtils.formatSpeed(maxSpeed, true);
		String weakGpsText = NavUtils.formatDuration(Settings.weakGpsMs + Settings.weakGpsExtra, true);
		// Only values whose rows are shown count towards width2, so hidden optional rows do not
		// widen the layout.
		int width2 = Math.max(UiFonts.smallFont.stringWidth(distText), minWidth2);
		width2 = Math.max(UiFonts.smallFont.stringWidth(durationText), width2);
		if (Settings.startOdometer != -1) {
			width2 = Math.max(UiFonts.smallFont.stringWidth(startOdom), width2);
		}
		if (avgSpeed != -1) {
			width2 = Math.max(UiFonts.smallFont.stringWidth(avgSpeedText), width2);
		}
		width2 = Math.max(UiFonts.smallFont.stringWidth(maxSpeedText), width2);
		if (Settings.weakGpsMs + Settings.weakGpsExtra > 0) {
			width2 = Math.max(UiFonts.smallFont.stringWidth(weakGpsText), width2);
		}
		
		// Same one- or two-line rule as in paint, measured against valueWidth.
		boolean multiLine = valueWidth > tb.getWidth() - 3 - width2;
		
		tb.addSpacing(3);
		tb.addLine(reportTitle + ':', UiFonts.bodyFont, 0, true);
		
		tb.addLine(distLabel, labelFont, 3, multiLine);
		tb.addLine(distText, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		tb.addLine(durLabel, labelFont, 3, multiLine);
		tb.addLine(durationText, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		// An odometer of -1 means no start reading, so its row is skipped.
		if (Settings.startOdometer != -1) {
			tb.addLine(startLabel, labelFont, 3, multiLine);
			tb.addLine(startOdom, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		}
		
		tb.addSpacing(3);
		if (avgSpeed != -1) {
			tb.addLine(avgLabel, labelFont, 3, multiLine);
			tb.addLine(avgSpeedText, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		}
		tb.addLine(maxLabel, labelFont, 3, multiLine);
		tb.addLine(maxSpeedText, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		// The weak GPS row appears only when the summed times are positive.
		if (Settings.weakGpsMs + Settings.weakGpsExtra > 0) {
			tb.addSpacing(3);
			tb.addLine(weakLabel, labelFont, 3, multiLine);
			tb.addLine(weakGpsText, UiFonts.smallFont, multiLine? 9: valueWidth, true);
		}
	}
	
	/**
	 * Codes 97 and 98 stop or start the device, then rebuild commands, layout and repaint so the
	 * toggle label flips at once.
	 */
	public void onCommand(short command) {
		switch (command) {
			case 97:
				((GpsDevice) Lightpilot.gps.device).setStopped(false);
				onShow();
				manager.layout();
				requestRepaint(false);
				break;
			case 98:
				((GpsDevice) Lightpilot.gps.device).setStopped(true);
				onShow();
				manager.layout();
				requestRepaint(false);
				break;
			case 18:
				Lightpilot.showScreen(20, false);
				break;
			case 0:
				Lightpilot.goBack();
				break;
			case 22: {
				handleKey(8, false);
				break;
			}
		}
	}

	/**
	 * Updates the key sequence state, then passes the key on to the base class.
	 */
	public boolean handleKeyPress(int code, boolean firstEvent) {
		if (code == 8 &&
				commands != null && commands[0] != null) {
			// Left to the base class while there is a command
		} else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			// The key sequence 1, 3, 7, 9 followed by three digits sets the position
			// report threshold.
			if (keyIndex > 6) {
				// After the third digit keyIndex is 7, so the next digit only resets it and does
				// not count as the first key of a new sequence.
				keyIndex = 0;
			} else if (keyIndex > 3) {
				// The digits weigh 100000, 10000 and 1000, so typing 0, 5, 0 gives 50000; all
				// zeros set the threshold to Long.MAX_VALUE.
				int multiplier = 0;
				if (keyIndex == 4) {
					enteredValue = 0;
					multiplier = 100000;
				} else if (keyIndex == 5) {
					multiplier = 10000;
				} else if (keyIndex == 6) {
					multiplier = 1000;
				}
				enteredValue += ((code - Canvas.KEY_NUM0) * multiplier);
				if (keyIndex == 6) {
					Settings.reportThreshold = (enteredValue == 0)? Long.MAX_VALUE: enteredValue;
					String posReportInterval = NavUtils.getGpsIntervalText();
					Lightpilot.showMessage("Informatie", (posReportInterval == null)?
						"No position reporting": posReportInterval, null); 
				}
				keyIndex++;
			} else if (digitKeys[keyIndex] == code) {
				keyIndex++;
			} else {
				// A non-matching digit resets to 0 and is not itself tested as the first key.
				keyIndex = 0;
			}
		} else {
			// Any non-digit key cancels a partial sequence; key 8 while a command exists leaves
			// keyIndex unchanged.
			keyIndex = 0;
		}
		return super.handleKeyPress(code, firstEvent);
	}

	public void addReportPosition(GpsFix fix, int distance) {
		synchronized (reportPositions) {
			Object[] entry = new Object[2];
			entry[0] = fix;
			entry[1] = new Integer(distance);
			
			// Drop the oldest position when the list is full.
			if (reportPositions.size() > 25) {
				reportPositions.removeElementAt(0);
				if (pendingCount > 0) {
					pendingCount--;
				}
			}
			reportPositions.addElement(entry);
			
			// Each request sends the whole list, and pendingCount records how many leading entries
			// it covered.
			if (pendingCount == 0) {
				// Start upload if there was no upload in progress.
				CommService.request(reportPositions, this);
				pendingCount = reportPositions.size();
			}
		}
	}

	public void dispatchEvent(int comId, int status, Object data) {
		synchronized (reportPositions) {
			// Clears the pending mark but keeps every entry, so all are sent again with the next
			// request; then stores the list.
			pendingCount = 0;
			saveReportPositions();
		}
	}

	public void onEvent(int comId, Object data) {
		synchronized (reportPositions) {
			// Removes the first pendingCount entries, the ones the finished request covered, so
			// positions added since stay queued; then stores the list.
			for (int i = 0; i < pendingCount; i++) {
				reportPositions.removeElementAt(0);
			}
			pendingCount = 0;
			saveReportPositions();
		}
	}

	public void refreshIfCurrent() {
		// Does nothing unless this screen is the one displayed.
		if (Lightpilot.currentScreen == this) {
			onShow();
			manager.layout();
			requestRepaint(false);
		}
	}
}
