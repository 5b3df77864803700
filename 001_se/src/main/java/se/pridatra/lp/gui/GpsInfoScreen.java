/*
 * Shows GPS status and trip figures, and keeps a queue of position reports to send to a server.
 * The constructor sizes the label columns and reloads the saved queue from record 10. onIdle sets
 * which buttons are visible, and paintContent then places them and lays out the text. addReport
 * queues a position and starts a request when none is pending. The two request callbacks either
 * drop the sent entries or keep them, and then save the queue. The synchronized blocks share the
 * reports vector as their lock.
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
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.TextButton;

public class GpsInfoScreen extends BaseScreen {
	private int reportLabelWidth = 0;
	/**
	 * Static so that the static paintGpsStats can use it; it stays 0 until a GpsInfoScreen has
	 * been built.
	 */
	private static int gpsLabelWidth = 0;

	private TextButton fixStatusField = null;
	private TextButton reportField = null;

	/* Key sequence 1379 followed by three digits sets the report interval */
	private long pinValue = 0;
	/**
	 * Character codes, compared directly with the action values passed to handleAction.
	 */
	private int[] pinDigits = {'1', '3', '7', '9'};

	/**
	 * Counts the keys matched so far: 0 to 3 for the fixed digits, 4 to 6 for the three interval
	 * digits, and 7 once an entry is complete.
	 */
	private int pinIndex = 0;

	private static TextStyle labelFont = Theme.textStyle;

	/**
	 * Each element is an Object[] of {GpsPosition, Integer direction}, oldest first.
	 */
	private Vector reports = new Vector();
	/**
	 * How many entries at the head of reports belong to the request in flight; 0 means no request
	 * is pending.
	 */
	private int unsentCount = 0;


	private Vector unusedList = new Vector();


	public GpsInfoScreen(GameView gameView) {
		super(gameView, 4, 5);
		this.scrollable = true;

		// Label column width is the widest of the label texts with a colon, plus a 10 pixel gap,
		// so every value lines up at one x.
		reportLabelWidth =  Math.max(
				reportLabelWidth,
				labelFont.getStringWidth(TextTable.texts[26] + ':'));
		reportLabelWidth =  Math.max(
				reportLabelWidth,
				labelFont.getStringWidth(TextTable.texts[626] + ':'));
		reportLabelWidth =  Math.max(
				reportLabelWidth,
				labelFont.getStringWidth(TextTable.texts[627] + ':'));
		reportLabelWidth += 10;

		gpsLabelWidth = labelFont.getStringWidth(TextTable.texts[26]+':');
		gpsLabelWidth = Math.max(
				gpsLabelWidth,
				labelFont.getStringWidth(TextTable.texts[27]+':'));
		gpsLabelWidth = Math.max(
				gpsLabelWidth,
				labelFont.getStringWidth(TextTable.texts[29]+':'));
		gpsLabelWidth = Math.max(
				gpsLabelWidth,
				labelFont.getStringWidth(TextTable.texts[18]+':'));
		gpsLabelWidth = Math.max(
				gpsLabelWidth,
				labelFont.getStringWidth(TextTable.texts[19]+':'));
		gpsLabelWidth = Math.max(
				gpsLabelWidth,
				labelFont.getStringWidth(TextTable.texts[455]+':'));
		gpsLabelWidth += 10;


		fixStatusField = new TextButton(this, "", (short)-1);
		addWidget(fixStatusField);

		reportField = new TextButton(this, TextTable.texts[180], (short)18);
		addWidget(reportField);

		// Record layout: a short count, then for each entry a GpsPosition written with flag true
		// and an int direction, the same layout saveReports writes.
		try {
			byte[] repData = Lightpilot.loadRecord(10);
			if (repData != null) {
				ByteArrayInputStream bin = new ByteArrayInputStream(repData);
				DataInputStream din = new DataInputStream(bin);

				int nbr = din.readShort();

				for (int i = 0; i < nbr; i++) {
					GpsPosition p = new GpsPosition(din, true);
					int direction = din.readInt();
					Object[] e = {p, new Integer(direction)};

					reports.addElement(e);
				}
			}
		} catch (Exception e) {
			// Entries read before a failure are discarded too, so a damaged record gives an empty
			// queue rather than a partial one.
			reports = new Vector();
			Lightpilot.logError("readRepPosData", e);
		}


		setMessage(TextTable.texts[157], (short)0, null, (short)-1);
		setTitle(TextTable.texts[31]);
	}

	/**
	 * Rewrites the whole queue into record 10. Errors are only logged, so the stored copy can lag
	 * behind memory.
	 */
	private void saveReports() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);

			int n = reports.size();
			dout.writeShort(n);

			for (int i = 0; i < n; i++) {
				Object[] e = (Object[])(Object[])reports.elementAt(i);
				GpsPosition p = (GpsPosition)e[0];
				int direction = ((Integer)e[1]).intValue();

				p.write(dout, true);
				dout.writeInt(direction);
			}

			Lightpilot.saveRecord(10, bout.toByteArray(), true);
		} catch (Exception e) {
			Lightpilot.logError("saveRepPosData", e);
		}
	}

	/**
	 * @return  True
	 */
	public boolean layoutContent() {
		return true;
	}

	public void onIdle(int delta) {
		// Any idle tick cancels a half-typed key sequence, so the digits must be pressed without
		// pause.
		pinIndex = 0;

		GpsManager gpsMgr = Lightpilot.locator;
		boolean rep = gpsMgr.isReportingEnabled();
		// The report button shows only while reporting is enabled; its label depends on whether
		// the provider name is null.
		if (rep) {
			String lbl = gpsMgr.getProviderName() == null ?
					TextTable.texts[214]
					: TextTable.texts[215];
			if (reportField != null) {
				reportField.visible = true;
				reportField.setText(lbl);
			}
		} else {
			if (reportField != null) {
				reportField.visible = false;
			}
		}

		String lbl = null;
		int action = 0;
		int status = gpsMgr.getFixState();
		// Fix state 2 offers action 97, which sets fix 1, and state 1 offers action 98, which sets
		// fix 2, so the button toggles between the two; any other state hides it.
		if (status == 2) {
			lbl = TextTable.texts[229];
			action = 97;
		} else if (status == 1) {
			lbl = TextTable.texts[230];
			action = 98;
		}

		if (lbl != null) {
			fixStatusField.visible = true;
			fixStatusField.setText(lbl);
			fixStatusField.setActionCode((short)action);
		} else {
			fixStatusField.visible = false;
		}

		selectFirstFocusable();
	}

	public void paintContent(Graphics g) {
		int end = getContentEnd();
		int y = padding+10;

		GpsManager gpsMgr = Lightpilot.locator;
		GpsPosition pos = gpsMgr.position;
		byte fix = pos.fixStatus;
		String gpsFail = gpsMgr.getProviderName();


		g.setColor(Colors.palette[3]);

		RichText text = new RichText(Theme.textStyle, end-5);

		if (gpsFail == null) {
			gpsFail = "-";
		}

		String lbl = TextTable.texts[628];

		// If label and value don't fit on one line, the value goes on its own line indented 15;
		// otherwise it follows the label at label width plus 5.
		if (labelFont.getStringWidth(lbl+':')+5+Theme.valueStyle.getStringWidth(gpsFail)>text.getWidth()) {
			text.addWrapped(lbl + ": ", labelFont, 0, true);
			text.addWrapped(gpsFail, Theme.valueStyle, 15, true);
		} else {
			text.addWrapped(lbl + ':', labelFont, 0, false);
			text.addWrapped(gpsFail, Theme.valueStyle, 5 + labelFont.getStringWidth(lbl+':'), true);
		}
		y += text.getHeight2()+5;

		if (fixStatusField.visible) {
			// Buttons are centred and at most half the content width. The matching spacer reserves
			// their height in the rich text, so the painted text flows below them.
			int bw = fixStatusField.getPreferredWidth(end/2-5-1);

			fixStatusField.setBounds((end-bw)/2, y, bw, Theme.rowHeight);
			y += Theme.rowHeight+5;
			text.addSpacer(5+Theme.rowHeight);
		}

		if (reportField != null && reportField.visible) {
			int bw = reportField.getPreferredWidth(end/2-5-1);

			reportField.setBounds((end-bw)/2, y, bw, Theme.rowHeight);
			y += Theme.rowHeight+5;

			text.addSpacer(5+Theme.rowHeight);
		}

		text.addSpacer(10);

		// Coordinates and the extra rows appear only for fix states 3, 0 and 4.
		if (fix == 3 || fix == 0 || fix == 4) {
			String lat = pos.getLatitudeText();
			String lon = pos.getLongitudeText();

			if (Theme.valueStyle.getStringWidth(lat+", "+lon)+15>text.getWidth()) {
				text.addWrapped(lat, Theme.valueStyle, 15, true);
				text.addWrapped(lon, Theme.valueStyle, 15, true);
			} else {
				text.addWrapped(lat+", "+lon, Theme.valueStyle, 15, true);
			}

			String speedMeasure = DrawUtil.formatSpeed(pos.satellites, true, true);
			String heading = pos.heading == -1 ? "?" : Integer.toString(pos.getScreenAngle())+"\u00b0";
			int errorEst = pos.age;
			int altEst = pos.altitude;
			StringBuffer errorStr = new StringBuffer(25);

			if (errorEst != 0 || altEst != 0) {
				errorStr.append(errorEst == 0 ? "--" : Integer.toString(errorEst)+" m");
				if (altEst != 0) {
					errorStr.append(" (");
					errorStr.append(altEst);
					errorStr.append(" sat.)");
				}
			}

			int sw = 0;

			sw = Math.max(Theme.textStyle.getStringWidth(speedMeasure), sw);
			sw = Math.max(Theme.textStyle.getStringWidth(heading), sw);
			sw = Math.max(Theme.textStyle.getStringWidth(errorStr.toString()), sw);


			// Worked case: text width 200, label column 90, widest value 120 gives 90 > 75, so
			// labels take their own line and values are indented 15.
			boolean narrowLabel = reportLabelWidth>text.getWidth()-5-sw;


			text.addSpacer(5);

			if (pos.satellites != -1) {
				lbl = TextTable.texts[26];
				text.addWrapped(lbl + ':', labelFont, 0, narrowLabel);
				text.addWrapped(speedMeasure, Theme.textStyle, narrowLabel ? 15 : reportLabelWidth, true);
			}

			if (pos.heading != -1) {
				lbl = TextTable.texts[626];
				text.addWrapped(lbl + ':', labelFont, 0, narrowLabel);
				text.addWrapped(heading, Theme.textStyle, narrowLabel ? 15 : reportLabelWidth, true);
			}

			if (errorEst > 0 || altEst > 0) {
				lbl = TextTable.texts[627];
				text.addWrapped(lbl + ':', labelFont, 0, narrowLabel);
				text.addWrapped(errorStr.toString(), Theme.textStyle, narrowLabel ? 15 : reportLabelWidth, true);
			}

		}

		lbl = null;
		if (fix == 2) {
			lbl = gpsMgr.getFixMode() == 1 ?
					TextTable.texts[597]
							: TextTable.texts[624];
		} else if (fix == 1) {
			lbl = TextTable.texts[623];
		} else if (fix == 3) {
			lbl = TextTable.texts[625];
		}

		if (lbl != null) {
			text.addSpacer(5);
			text.addFormatted(lbl, Theme.valueStyle);
		}

		lbl = gpsMgr.getStatusMessage();
		if (lbl != null) {
			text.addSpacer(5);
			text.addText(lbl);
		}

		// paintItems returns the bottom of the painted text, so contentSize covers the whole text
		// height.
		contentSize = text.paintItems(g, 5, padding+10-scrollOffset)+padding+10;

		// While a button is shown, only the caption is set; otherwise the message form with
		// command 0 is used.
		if (reportField.visible || fixStatusField.visible) {
			setCaption(TextTable.texts[157]);
		} else {
			setMessage(TextTable.texts[157], (short)0, null, (short)-1);
		}

		super.paintContent(g);
	}

	/**
	 * Static, so it can append the trip statistics to any RichText; it relies on gpsLabelWidth
	 * being set by the constructor.
	 */
	public static void paintGpsStats(RichText text) {
		Lightpilot.getScreen(5);
		int ms = Settings.maxSpeed;
		int d = GpsManager.getTotalDistance();
		int t = GpsManager.getTotalTime();

		String time = DrawUtil.formatDuration(t, true, 0);


		String provider = TextTable.texts[57];
		// Integer arithmetic: d 1000 and t 100 give 360. A zero time gives 0 instead of dividing
		// by zero.
		int avg = t == 0 ? 0 : ((d*36)/t);

		// Provider label: texts[453] without internal GPS, texts[454] with both internal and
		// external, texts[57] with internal only.
		if (!Settings.internalGps)
			provider = TextTable.texts[453];
		else {
			if (Settings.externalGps)
				provider = TextTable.texts[454];
		}


		String lblDist = TextTable.texts[19]+":";
		String lblTime = TextTable.texts[18]+":";
		String lblProv = TextTable.texts[455]+":";
		String lblSpeed = TextTable.texts[27]+":";
		String lblAvg = TextTable.texts[29]+":";
		String lblDriven = TextTable.texts[635]+":";

		String distance = DrawUtil.formatDistanceUnits(d, false);
		String maxSpeed = DrawUtil.formatSpeed(ms, true, true);
		String avgSpeed = DrawUtil.formatSpeed(avg, true, true);
		String driven = DrawUtil.formatDuration(Settings.storedDriveTime + Settings.sessionDriveTime, true, 0);

		String nbrSat = Integer.toString(Settings.satelliteCount);

		int sw = 0;
		sw = Math.max(Theme.textStyle.getStringWidth(distance), sw);
		sw = Math.max(Theme.textStyle.getStringWidth(time), sw);
		if (Settings.satelliteCount != -1)
			sw = Math.max(Theme.textStyle.getStringWidth(nbrSat), sw);
		if (avg != -1) {
			sw = Math.max(Theme.textStyle.getStringWidth(avgSpeed), sw);
		}

		sw = Math.max(Theme.textStyle.getStringWidth(maxSpeed), sw);
		if (Settings.storedDriveTime + Settings.sessionDriveTime > 0)
			sw = Math.max(Theme.textStyle.getStringWidth(driven), sw);


		boolean narrowLabel = gpsLabelWidth>text.getWidth()-5-sw;

		text.addSpacer(5);
		text.addLink(provider, true);
		text.addWrapped(lblDist, labelFont, 5, narrowLabel);
		text.addWrapped(distance, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);
		text.addWrapped(lblTime, labelFont, 5, narrowLabel);
		text.addWrapped(time, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);

		if (Settings.satelliteCount != -1) {
			text.addWrapped(lblProv, labelFont, 5, narrowLabel);
			text.addWrapped(nbrSat, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);
		}

		text.addSpacer(5);

		if (avg != -1) {
			text.addWrapped(lblSpeed, labelFont, 5, narrowLabel);
			text.addWrapped(avgSpeed, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);
		}

		text.addWrapped(lblAvg, labelFont, 5, narrowLabel);
		text.addWrapped(maxSpeed, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);

		if (Settings.storedDriveTime + Settings.sessionDriveTime > 0) {
			text.addSpacer(5);
			text.addWrapped(lblDriven, labelFont, 5, narrowLabel);
			text.addWrapped(driven, Theme.textStyle, narrowLabel ? 15 : gpsLabelWidth, true);
		}

	}

	public void handleCommand(short action, Object data) {
		switch (action) {
		case 0:
			Lightpilot.popHistory();
			break;
		case 22:
			handleKey(8, false);
			break;
		case 97:
			// After changing the fix, onIdle is rerun so the button text and action match the new
			// state before repainting.
			Lightpilot.locator.device.setFix(1);
			onIdle(1);
			repaint2(false);
			break;
		case 98:
			Lightpilot.locator.device.setFix(2);
			onIdle(1);
			repaint2(false);
			break;
		default:
			super.handleCommand(action, data);
		}
	}

	public boolean handleAction(int action, boolean repeated) {

		// Typing 1,3,7,9 and then 0,1,5 gives 0*100000 + 1*10000 + 5*1000 = 15000. A wrong digit
		// or a non-digit restarts at index 0. Once index reaches 7 the next key also resets it.
		if (action >= '0' && action <= '9' && pinIndex <= 6) {
			if (pinIndex > 3) {
				int m = 0;

				if (pinIndex == 4) {
					pinValue = 0L;
					m = 100000;
				} else if (pinIndex == 5) {
					m = 10000;
				} else if (pinIndex == 6) {
					m = 1000;
				}

				pinValue += (action-'0')*m;
				if (pinIndex == 6) {
					// A value of 0 maps to Long.MAX_VALUE, so the interval never elapses.
					Settings.reportInterval = pinValue == 0 ? Long.MAX_VALUE : pinValue;
					String interval = DrawUtil.getGpsIntervalText();

					Lightpilot.showMessage(TextTable.texts[5], interval == null ? "No position reporting" : interval, null);
				}

				pinIndex++;
			} else if (pinDigits[pinIndex] == action) {
				pinIndex++;
			} else {
				pinIndex = 0;
			}
		} else {
			pinIndex = 0;
		}

		return super.handleAction(action, repeated);
	}

	//report functionality
	public void addReport(GpsPosition pos, int direction) {
		synchronized (reports) {
			Object[] e = {pos, new Integer(direction)};

			// When the queue already holds 26 entries, the oldest is removed before adding, so the
			// size stays at 26. unsentCount shrinks with it, so the later removal count still
			// matches the sent head.
			if (reports.size() > 25) {
				//Drop the oldest report when the queue is full
				reports.removeElementAt(0);
				if (unsentCount > 0) {
					unsentCount--;
				}
			}

			reports.addElement(e);
			// A new request starts only when none is pending; it covers every entry queued at that
			// moment, and reports added later wait for the next one.
			if (unsentCount == 0) {
				ServerRequest.createReportPositionRequest(reports, this);
				unsentCount = reports.size();
			}
		}
	}

	public void onEventWithCode(ServerRequest req, int event, int code, Object item) {

		synchronized (reports) {
			//Reports stay queued; only the pending count is reset
			unsentCount = 0;

			saveReports();
		}

	}

	public void onEvent(ServerRequest req, int event, Object item) {
		synchronized (reports) {
			// Success: the first unsentCount entries are the ones sent, so they are removed from
			// the head and the remaining queue is saved.
			for (int i = 0; i < unsentCount; i++) {
				reports.removeElementAt(0);
			}

			unsentCount = 0;

			saveReports();
		}
	}
}
