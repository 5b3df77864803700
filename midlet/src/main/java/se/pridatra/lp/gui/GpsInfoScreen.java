/*
 * Shows the GPS position, speed, heading and precision, or a status message, and, while a trip is
 * active, a trip report. It also keeps a queue of position reports for the server. The constructor
 * measures the label columns and reloads the queue from record 10. addReport appends entries and
 * sends the queue when no request is in flight, and onData or onEvent settles that request and
 * rewrites the record through saveReports. The menu offers switching the GPS on or off and
 * connecting a GPS, and a hidden digit sequence typed on this screen sets the report interval.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.widget.Button;

public class GpsInfoScreen extends Page {

	/**
	 * X offset of the value column: the widest of the three position labels plus 6 pixels.
	 */
	private int labelWidth = 0;
	/**
	 * Static because the static drawReportStats uses it as the value column, so it holds the width
	 * set by the most recent constructor run.
	 */
	private static int extendedLabelWidth = 0;
	private Button gpsToggle = null;
	private Button simToggle = null;
	private long typedValue = 0;
	/**
	 * The first four digits of the hidden interval sequence; codeIndex counts how far it has
	 * matched.
	 */
	private int[] codeSequence = new int[] { '1', '3', '7', '9' };
	private int codeIndex = 0;
	private static TextPainter labelFont = ListScreen.scrollMetrics;
	/**
	 * Each entry is an Object[] of a CompassBar position and an Integer speed, oldest first.
	 */
	private Vector reportQueue = new Vector();
	/**
	 * Number of entries at the head of reportQueue that belong to the request in flight; 0 means
	 * no request is pending.
	 */
	private int pendingCount = 0;
	private Vector sentHistory = new Vector();

	public GpsInfoScreen(MainCanvas parent) {
		super(parent, 3, 6);
		title = "GPS-information";
		scrolling = true;
		menuItems = new ActionCommand[3];
		labelWidth = Math.max(labelWidth, labelFont.measureWidth("Hastighet:"));
		labelWidth = Math.max(labelWidth, labelFont.measureWidth("Riktning:"));
		labelWidth = Math.max(labelWidth, labelFont.measureWidth("Precision:"));
		labelWidth += 6;
		extendedLabelWidth = labelFont.measureWidth("Hastighet:");
		extendedLabelWidth = Math.max(extendedLabelWidth, labelFont
				.measureWidth("Medelhast:"));
		extendedLabelWidth = Math.max(extendedLabelWidth, labelFont
				.measureWidth("Maxhast:"));
		extendedLabelWidth = Math.max(extendedLabelWidth, labelFont
				.measureWidth("Körtid:"));
		extendedLabelWidth = Math.max(extendedLabelWidth, labelFont
				.measureWidth("Körsträcka:"));
		extendedLabelWidth = Math.max(extendedLabelWidth, labelFont
				.measureWidth("Mätarst. start:"));
		extendedLabelWidth += 6;
		if(!se.pridatra.lp.Lightpilot.debugEnabled) {
		}
		try {
			// The record holds a short count, then for each entry a CompassBar followed by an int
			// speed, in the same order that saveReports writes.
			byte[] data = se.pridatra.lp.Lightpilot.loadRecord(10);
			if(data != null) {
				java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(data);
				java.io.DataInputStream din = new java.io.DataInputStream(bin);
				short count = din.readShort();
				for(int n = 0; n < count; n++) {
					se.pridatra.lp.util.CompassBar pos = new se.pridatra.lp.util.CompassBar(din, true);
					int speed = din.readInt();
					Object[] report = new Object[] { pos, new Integer(speed) };
					reportQueue.addElement(report);
				}
			}
		} catch(Exception e) {
			// On a corrupt or truncated record the screen starts with an empty queue instead of
			// keeping the part that was read.
			reportQueue = new Vector();
			se.pridatra.lp.Lightpilot.logError("readRepPosData", e);
		}
	}

	private void saveReports() {
		try {
			java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
			int count = reportQueue.size();
			dout.writeShort(count);
			for(int n = 0; n < count; n++) {
				Object[] report = (Object[])reportQueue.elementAt(n);
				se.pridatra.lp.util.CompassBar pos = (se.pridatra.lp.util.CompassBar)report[0];
				int speed = ((Integer)report[1]).intValue();
				pos.write(dout, true);
				dout.writeInt(speed);
			}
			se.pridatra.lp.Lightpilot.saveRecord(10, bout.toByteArray(), true);
		} catch(Exception e) {
			se.pridatra.lp.Lightpilot.logError("saveRepPosData", e);
		}
	}

	public void layout() {
		int h = height + 3;
	}

	public void onShow() {
		if(se.pridatra.lp.Lightpilot.locator.status == 1) {
			if(gpsToggle != null)
				gpsToggle.visible = false;
			// With status 1 the on/off entry is removed, so only the connect entry remains.
			menuItems[0] = null;
		} else {
			codeIndex = 0;
			if(((se.pridatra.lp.gps.LocationTracker)se.pridatra.lp.Lightpilot.
					locator).isForcedOff())
				menuItems[0] = ActionCommand.create("Slå på GPS",
						(short)97, 1);
			else
				menuItems[0] = ActionCommand.create("Slå av GPS",
						(short)98, 1);
		}
		// Code 18 opens view 20, which searches for a Bluetooth GPS and connects it.
		menuItems[1] = ActionCommand.create(se.pridatra.lp.Lightpilot.locator.
				address != null ? "Byt GPS" : "Anslut GPS", (short)18, 1);
	}

	public void paint(Graphics g) {
		se.pridatra.lp.gps.PositionTracker locator = se.pridatra.lp.Lightpilot.locator;
		se.pridatra.lp.util.CompassBar pos = locator.position;
		int status = pos.state;
		String address = locator.address;
		g.setColor(se.pridatra.lp.Skin.palette[3]);
		se.pridatra.lp.util.TextBlock block = new se.pridatra.lp.util.
				TextBlock(ListScreen.scrollMetrics, width - 3);
		// Coordinates are shown for states 3, 0 and 4; if "lat, lon" is wider than the block,
		// latitude and longitude go on separate lines.
		if(status == 3 || status == 0 || status == 4) {
			String latStr = pos.formatLatitude();
			String lonStr = pos.formatLongitude();
			if(ListScreen.titleStyle.measureWidth(latStr
					+ ", " + lonStr) > block.getWidth()) {
				block.addSegment(latStr, ListScreen.titleStyle,
						9, true);
				block.addSegment(lonStr, ListScreen.titleStyle,
						9, true);
			} else {
				block.addSegment(latStr + ", " + lonStr,
						ListScreen.titleStyle, 9,
						true);
			}
			String speed = se.pridatra.lp.util.NavigationUtils.formatSpeed
					(pos.speed, true);
			String direction = Integer.toString(pos.getNorthDelta()) + '°';
			int percent = pos.precision;
			int satelliteCount = pos.satellites;
			StringBuffer precision = new StringBuffer(25);
			// Percent 12 with 7 satellites gives "12 m (7 sat.)", 0 with 5 satellites gives "-- (5
			// sat.)", and both 0 leaves the precision row out.
			if(percent != 0 || satelliteCount != 0) {
				precision.append(percent == 0 ? "--" : Integer.toString
						(percent) + " m");
				if(satelliteCount != 0) {
					precision.append(" (");
					precision.append(satelliteCount);
					precision.append(" sat.)");
				}
			}
			int valueWidth = 0;
			valueWidth = Math.max(ListScreen.scrollMetrics
					.measureWidth(speed), valueWidth);
			valueWidth = Math.max(ListScreen.scrollMetrics
					.measureWidth(direction), valueWidth);
			valueWidth = Math.max(ListScreen.scrollMetrics.measureWidth
					(precision.toString()), valueWidth);
			// If the label column plus the widest value does not fit in the block, multiline is
			// set: labels end their own line and values start on the next line at x 9, rather than
			// at labelWidth on the same line.
			boolean multiline = labelWidth >
					(block.getWidth() - 3 - valueWidth);
			block.addSpacing(3);
			block.addSegment("Hastighet:",
					labelFont , 0, multiline);
			block.addSegment(speed, ListScreen.scrollMetrics,
					multiline ? 9 : labelWidth, true);
			block.addSegment("Riktning:",
					labelFont , 0, multiline);
			block.addSegment(direction, ListScreen.scrollMetrics,
					multiline ? 9 : labelWidth, true);
			if(percent != 0 || satelliteCount != 0) {
				block.addSegment("Precision:",
						labelFont , 0, multiline);
				block.addSegment(precision.toString(),
						ListScreen.scrollMetrics, multiline ? 9
						: labelWidth, true);
			}
		}
		String message = null;
		if(status == 2) {
			// In state 2 a counter of 1 means a connection is in progress; any other value means
			// no GPS is connected.
			message = locator.counter == 1 ? "Ansluter till gps..." :
					"Ingen GPS är ansluten.";
		} else if(status == 1) {
			message = "Ingen GPS-täckning.";
		} else if(status == 3) {
			message = "Simulerar positioner längs rutten";
		}
		if(message != null) {
			block.addSpacing(3);
			block.layout(message, ListScreen.titleStyle);
		}
		if(se.pridatra.lp.Settings.tripActive) {
			drawReportStats(block);
		}
		// Content starts at y 29 shifted by the scroll; the painted height plus a 3-pixel margin
		// becomes the scrolling height.
		contentHeight = 3 + block.paintItems(g, 3, 29 - scrollOffset);
		super.paint(g);
	}

	public static void drawReportStats(se.pridatra.lp.util.TextBlock block) {
		// The returned view is not used here.
		se.pridatra.lp.Lightpilot.getView(6);
		int maxSpeed = se.pridatra.lp.Settings.maxSpeed;
		int routeLength = se.pridatra.lp.gps.PositionTracker.getRouteLength();
		int trackTime = se.pridatra.lp.gps.PositionTracker.getTripSeconds();
		String trackTimeStr = se.pridatra.lp.util.NavigationUtils
				.formatDuration(trackTime, true);
		String title = "Nuvarande reserapport";
		// Average speed is 36 * length / seconds: for example, length 1000 over 100 seconds gives
		// 360, and zero seconds gives 0 instead of dividing by zero.
		int speed = trackTime == 0 ? 0 : 36 * routeLength / trackTime;
		// The title shows whether the report is running, paused or inactive.
		if(!se.pridatra.lp.Settings.tripActive)
			title = "Reserapport";
		else if(se.pridatra.lp.Settings.tripPaused)
			title = "Pausa reserapport";
		String lengthLabel = "Körsträcka:";
		String trackTimeLabel = "Körtid:";
		String initSpeedLabel = "Mätarst. start:";
		String avgSpeedLabel = "Medelhast:";
		String maxSpeedLabel = "Maxhast:";
		String gpsTimeLabel = "Svag  GPS:";
		int valueWidth = 0;
		String lengthStr = se.pridatra.lp.util.NavigationUtils.
				formatDistanceDetailed(routeLength, false);
		String initSpeedStr = Integer.toString(se.pridatra.lp.Settings.
				startOdometer);
		String avgSpeedStr = se.pridatra.lp.util.NavigationUtils.formatSpeed
				(speed, true);
		String maxSpeedStr = se.pridatra.lp.util.NavigationUtils.formatSpeed
				(maxSpeed, true);
		String gpsTimeStr = se.pridatra.lp.util.NavigationUtils.formatDuration
				(se.pridatra.lp.Settings.noGpsTime + se.pridatra.lp.Settings.
				weakGpsTime, true);
		valueWidth = Math.max(ListScreen.scrollMetrics.measureWidth
				(lengthStr), valueWidth);
		valueWidth = Math.max(ListScreen.scrollMetrics.measureWidth
				(trackTimeStr), valueWidth);
		// A startOdometer of -1 means the start reading row is left out of both the width and the
		// rows.
		if(se.pridatra.lp.Settings.startOdometer != -1)
			valueWidth = Math.max(ListScreen.scrollMetrics
					.measureWidth(initSpeedStr), valueWidth);
		if(speed != -1)
			valueWidth = Math.max(ListScreen.scrollMetrics
					.measureWidth(avgSpeedStr), valueWidth);
		valueWidth = Math.max(ListScreen.scrollMetrics.measureWidth
				(maxSpeedStr), valueWidth);
		// No-GPS and weak-GPS time are summed into one row, which is shown only when the total is
		// positive.
		if(se.pridatra.lp.Settings.noGpsTime + se.pridatra.lp.Settings.weakGpsTime > 0)
			valueWidth = Math.max(ListScreen.scrollMetrics.measureWidth
					(gpsTimeStr), valueWidth);
		// Multiline is decided as for the position rows, but against the wider report label
		// column.
		boolean multiline = extendedLabelWidth > (block.getWidth() - 3 -
				valueWidth);
		block.addSpacing(3);
		block.addSegment(title + ':', ListScreen.titleStyle,
				0, true);
		block.addSegment(lengthLabel, labelFont , 3, multiline);
		block.addSegment(lengthStr, ListScreen.scrollMetrics, multiline
				? 9 : extendedLabelWidth, true);
		block.addSegment(trackTimeLabel, labelFont , 3, multiline);
		block.addSegment(trackTimeStr, ListScreen.scrollMetrics,
				multiline ? 9 : extendedLabelWidth, true);
		if(se.pridatra.lp.Settings.startOdometer != -1) {
			block.addSegment(initSpeedLabel, labelFont , 3, multiline);
			block.addSegment(initSpeedStr, ListScreen.scrollMetrics,
					multiline ? 9 : extendedLabelWidth, true);
		}
		block.addSpacing(3);
		if(speed != -1) {
			block.addSegment(avgSpeedLabel, labelFont ,
					3, multiline);
			block.addSegment(avgSpeedStr, ListScreen.scrollMetrics,
					multiline ? 9 : extendedLabelWidth, true);
		}
		block.addSegment(maxSpeedLabel, labelFont , 3, multiline);
		block.addSegment(maxSpeedStr, ListScreen.scrollMetrics,
				multiline ? 9 : extendedLabelWidth, true);
		if(se.pridatra.lp.Settings.noGpsTime + se.pridatra.lp.Settings.weakGpsTime > 0) {
			block.addSpacing(3);
			block.addSegment(gpsTimeLabel, labelFont , 3,
					multiline);
			block.addSegment(gpsTimeStr, ListScreen.scrollMetrics,
					multiline ? 9 : extendedLabelWidth, true);
		}
	}

	public void onCode(short code) {
		switch(code) {
			case 0:
				se.pridatra.lp.Lightpilot.popHistory();
				break;
			case 18:
				se.pridatra.lp.Lightpilot.navigateTo(20, false);
				break;
			case 97:
				((se.pridatra.lp.gps.LocationTracker)se.pridatra.lp.Lightpilot.
						locator).setForcedOff(false);
				// The menu entries are rebuilt for the new forced-off state before the commands
				// are refreshed and the screen is laid out and repainted.
				onShow();
				midlet.refreshCommands();
				layout();
				updateDisplay(false);
				break;
			case 98:
				((se.pridatra.lp.gps.LocationTracker)se.pridatra.lp.Lightpilot.
						locator).setForcedOff(true);
				onShow();
				midlet.refreshCommands();
				layout();
				updateDisplay(false);
				break;
		}
	}

	public boolean handleKey(int code, boolean repeat) {
		// The key sequence 1-3-7-9 followed by three digits sets the position
		// report interval.
		if(code == Canvas.FIRE && menuItems != null && menuItems[0] != null) {
		} else if(code >= '0' && code <= '9' && codeIndex <= 6) {
			// After 1-3-7-9, the next three digits give hundred-thousands, ten-thousands and
			// thousands: for example, 1 3 7 9 0 3 0 sets 30000.
			if(codeIndex > 3) {
				int weight = 0;
				if(codeIndex == 4) {
					typedValue = 0;
					weight = 100000;
				} else if(codeIndex == 5) {
					weight = 10000;
				} else if(codeIndex == 6)
					weight = 1000;
				typedValue += (code - '0') * weight;
				if(codeIndex == 6) {
					// An all-zero entry becomes Long.MAX_VALUE, and the message then reports the
					// interval text, or no reporting when that text is null.
					se.pridatra.lp.Settings.reportIntervalMs = typedValue == 0 ?
							Long.MAX_VALUE : typedValue;
					String text = se.pridatra.lp.util.NavigationUtils.
							getGpsIntervalText();
					se.pridatra.lp.Lightpilot.showMessage("Information",
							text == null ? "No position reporting" : text,
							null);
				}
				// Once the count passes 6, the next digit fails the codeIndex <= 6 test and
				// restarts the sequence.
				codeIndex++;
			} else if(codeSequence[codeIndex] == code) {
				codeIndex++;
			} else {
				// A wrong digit resets the match without testing whether that digit could start a
				// new sequence.
				codeIndex = 0;
			}
		} else {
			codeIndex = 0;
		}
		return super.handleKey(code, repeat);
	}

	public void addReport(se.pridatra.lp.util.CompassBar pos, int speed) {
		synchronized(reportQueue) {
			Object[] report = new Object[] { pos, new Integer(speed) };
			// When more than 25 entries are queued, the oldest is dropped; it belongs to the
			// in-flight batch if one exists, so pendingCount shrinks with it.
			if(reportQueue.size() > 25) {
				reportQueue.removeElementAt(0);
				if(pendingCount > 0)
					pendingCount--;
			}
			reportQueue.addElement(report);
			// Only one request is in flight at a time: it carries the whole queue, and its size is
			// recorded so that only those entries are removed later.
			if(pendingCount == 0) {
				se.pridatra.lp.com.ServerRequest.
						createReportPositionRequest(reportQueue, this);
				pendingCount = reportQueue.size();
			}
		}
	}

	public void onEvent(int code, int data, Object o2) {
		synchronized(reportQueue) {
			// The entries stay queued for the next send; only the in-flight mark is cleared and
			// the queue is saved.
			pendingCount = 0;
			saveReports();
		}
	}

	public void onData(int code, Object data) {
		synchronized(reportQueue) {
			// The sent batch is the head of the queue, so removing pendingCount entries from index
			// 0 keeps anything added during the request.
			for(int i = 0; i < pendingCount; i++)
				reportQueue.removeElementAt(0);
			pendingCount = 0;
			saveReports();
		}
	}
}
