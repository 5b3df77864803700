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
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.GeoPosition;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;

/**
 * Shows the GPS device, fix type, position and motion data. It also keeps a queue of reported
 * positions, which is stored in record 10 and sent through Connection.
 */
public class GpsStatusScreen extends TitleBarScreen {

	private int extraLabelWidth = 0;
	private static int labelWidth = 0;

	private LabelItem fixTypeWidget = null;
	private LabelItem statusWidget = null;

	private long pinValue = 0L;
	/**
	 * Key codes to type in this order before the three digits read in onKey. onTick resets the
	 * progress, so the whole sequence must be typed within one tick.
	 */
	private int[] pinSequence = new int[] {'1', '3', '7', '9'};
	private int pinPosition = 0;

	private static TextRenderer labelFont = ListScreen.styleMetrics;

	private Vector reportQueue = new Vector();
	private int unsentCount = 0;
	private Vector backlog = new Vector();

	public GpsStatusScreen (Display parent) {
		super(parent, 4, 5);
		scrollable = true;

		// Widest label of the speed, heading and altitude rows plus 8 pixels. paint uses it as the
		// x offset of the value column.
		extraLabelWidth = Math.max(extraLabelWidth, labelFont.getTextWidth(Strings.strings[24]+":"));
		extraLabelWidth = Math.max(extraLabelWidth, labelFont.getTextWidth(Strings.strings[576]+":"));
		extraLabelWidth = Math.max(extraLabelWidth, labelFont.getTextWidth(Strings.strings[577]+":"));
		extraLabelWidth = extraLabelWidth + 8;

		// Static because the static drawGpsStatus reads it. It stays 0 until a GpsStatusScreen has
		// been constructed.
		labelWidth = labelFont.getTextWidth(Strings.strings[24]+":");
		labelWidth = Math.max(labelWidth, labelFont.getTextWidth(Strings.strings[25]+":"));
		labelWidth = Math.max(labelWidth, labelFont.getTextWidth(Strings.strings[27]+":"));

		labelWidth = Math.max(labelWidth, labelFont.getTextWidth(Strings.strings[16]+":"));
		labelWidth = Math.max(labelWidth, labelFont.getTextWidth(Strings.strings[17]+":"));
		labelWidth = Math.max(labelWidth, labelFont.getTextWidth(Strings.strings[419]+":"));
		labelWidth = labelWidth + 8;

		fixTypeWidget = new LabelItem(this, "", (short) -1);
		addWidget(fixTypeWidget);

		// status label
		statusWidget = new LabelItem(this, Strings.strings[159], (short) 18);
		addWidget(statusWidget);

		// restore queue of pending positions
		try {
			// Record layout: short count, then per entry a GeoPosition written with flag true and
			// an int sequence number. saveRepPosData writes the same layout.
			byte[] repPosData = Lightpilot.readRecord(10);
			if(repPosData != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(repPosData);
				DataInputStream dis = new DataInputStream(bais);
				int size = dis.readShort();
				for(int i=0; i<size; i++) {
					GeoPosition p = new GeoPosition(dis, true);
					int s = dis.readInt();
					Object[] data = new Object[] {p, new Integer(s)};
					reportQueue.addElement(data);
				}
			}
		} catch (Exception e) {
			// On any read error the whole queue is dropped, including entries already parsed.
			reportQueue = new Vector();
			Lightpilot.logError("readRepPosData", e);
		}


		setCommands(Strings.strings[137], (short) 0, null, (short) -1);
		setTitle(Strings.strings[29]);
	}

	/**
	 * Persists the full queue. Errors are only logged. Callers hold the reportQueue lock, so the
	 * queue does not change while it is written.
	 */
	private void saveRepPosData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int size = reportQueue.size();
	        dos.writeShort(size);
	        for(int i=0; i<size; i++) {
	        	Object[] data = (Object[]) reportQueue.elementAt(i);
	        	GeoPosition pos = (GeoPosition)data[0];
	        	int seq = ((Integer)data[1]).intValue();
	        	pos.writeTo(dos, true);
	        	dos.writeInt(seq);
	        }
	        Lightpilot.writeRecord(10, baos.toByteArray(), true);
		} catch (Exception e) {
			Lightpilot.logError("saveRepPosData", e);
		}
	}

	public boolean isDirty() {
		return true;
	}

	/**
	 * Resetting pinPosition here limits the key sequence to one tick.
	 */
	public void onTick (int ticks) {
		pinPosition = 0;
		Gps gps = Lightpilot.gps;
		if (gps.hasFix()) {
			String statusText;
			boolean hasApi = gps.getDeviceName() != null;
			statusText = hasApi ? Strings.strings[194] : Strings.strings[193];
			if (statusWidget != null) {
				statusWidget.visible = true;
				statusWidget.setText(statusText);
			}
		}
		else
			if (statusWidget != null) statusWidget.visible = false;

		int fix = gps.getFixType();
		String labelText = null;
		int command = 0;
		// Fix type 2 offers command 97 and fix type 1 offers command 98. Any other type hides the
		// widget.
		if (fix == 2) {
			labelText = Strings.strings[208];
			command = 97;
		}
		else if (fix == 1) {
			labelText = Strings.strings[209];
			command = 98;
		}
		if (labelText != null) {

			fixTypeWidget.visible = true;
			fixTypeWidget.setText(labelText);
			fixTypeWidget.setCommandId((short) command);
		}
		else
			fixTypeWidget.visible = false;

		refreshLayout();
	}

	public void paint (Graphics g) {
		int w = getContentWidth();
		Gps gps = Lightpilot.gps;
		GeoPosition pos = gps.position;
		byte locType = pos.type;
		String deviceName = gps.getDeviceName();
		int y = topOffset + 8;

		g.setColor(Colors.palette[3]);

		TextBlock textBlock = new TextBlock(ListScreen.styleMetrics, w-4);
		if (deviceName == null)
            deviceName = "-";

		// If the label, a 4 pixel gap and the device name do not fit on one row, the name goes on
		// its own line indented 12.
		if (labelFont.getTextWidth(Strings.strings[578]+":") + 4 + ListScreen.hintStyle.getTextWidth(deviceName) > textBlock.getWidth()) {
			textBlock.addLine(Strings.strings[578]+": ", labelFont, 0, true);
			textBlock.addLine(deviceName, ListScreen.hintStyle, 12, true);
		} else {
			textBlock.addLine(Strings.strings[578]+":", labelFont, 0, false);
			textBlock.addLine(deviceName, ListScreen.hintStyle, labelFont.getTextWidth(Strings.strings[578]+":") + 4, true);
		}

		y = y + textBlock.getHeight() + 4;

			// The widgets are placed outside the text block. An equal gap is added to the block so
			// the text below them does not overlap.
			if (fixTypeWidget.visible) {
				int p = fixTypeWidget.getPreferredWidth(w / 2 - 4 - 1);
				fixTypeWidget.setBounds((w - p) / 2, y, p, ListScreen.gapWidth);
				textBlock.addGap(ListScreen.gapWidth + 4);
				y = y + (ListScreen.gapWidth + 4);
			}

			if (statusWidget != null)
				if (statusWidget.visible) {
					int p = statusWidget.getPreferredWidth(w / 2 - 4 - 1);
					statusWidget.setBounds((w - p) / 2, y, p, ListScreen.gapWidth);
					textBlock.addGap(ListScreen.gapWidth + 4);
					y = y + (ListScreen.gapWidth + 4);
				}

			textBlock.addGap(8);


		// Coordinates and motion rows are shown only for location types 3, 0 and 4.
		if (locType == 3 || locType == 0 || locType == 4) {

				String latText = pos.getLatitudeText();
				String lonText = pos.getLongitudeText();
				// Latitude and longitude share one line only when both fit together with the 12
				// pixel indent.
				if (ListScreen.hintStyle.getTextWidth(latText+", "+lonText) + 12 > textBlock.getWidth()) {
					textBlock.addLine(latText, ListScreen.hintStyle, 12, true);
					textBlock.addLine(lonText, ListScreen.hintStyle, 12, true);
				}
				else
					textBlock.addLine(latText+", "+lonText, ListScreen.hintStyle, 12, true);


				String speedText = UiUtil.formatSpeed(pos.speed, true, true);
				String headingText = null;
				if (pos.heading == -1) headingText = "?";
				else headingText = Integer.toString(pos.getHeadingDegrees())+'\u00b0';

				int altitude = pos.altitude;
				int sats = pos.satellites;

				StringBuffer altText = new StringBuffer(25);

				// A value of 0 counts as unknown. For example, altitude 0 with 5 satellites gives
				// "-- (5 sat.)", and altitude 120 with 0 satellites gives "120 m".
				boolean haveAltitude = altitude != 0;
				boolean haveSatellites = sats != 0;

				if (haveAltitude || haveSatellites){
					altText.append(haveAltitude ? Integer.toString(altitude)+" m" : "--");

					if (haveSatellites) {
						altText.append(" (");
						altText.append(sats);

						altText.append(" sat.)");
					}
				}

				int rw = 0;
				rw = Math.max(ListScreen.styleMetrics.getTextWidth(speedText), rw);
				rw = Math.max(ListScreen.styleMetrics.getTextWidth(headingText), rw);
				rw = Math.max(ListScreen.styleMetrics.getTextWidth(altText.toString()), rw);
				// Stacked layout is used when the label column plus the widest value do not fit.
				// For example, with width 200, extraLabelWidth 90 and rw 120: 90 > 200-4-120 = 76,
				// so each value goes under its label, indented 12.
				boolean alignl = extraLabelWidth > textBlock.getWidth() - 4 - rw;

				textBlock.addGap(4);

				// Speed and heading of -1 mean unknown, and their rows are left out.
				if (pos.speed != -1) {
					textBlock.addLine(Strings.strings[24]+":", labelFont, 0, alignl);
					textBlock.addLine(speedText, ListScreen.styleMetrics, alignl ? 12 : extraLabelWidth, true);
				}
				if (pos.heading != -1) {
					textBlock.addLine(Strings.strings[576]+":", labelFont, 0, alignl);
					textBlock.addLine(headingText, ListScreen.styleMetrics, alignl ? 12 : extraLabelWidth, true);
				}
				// The row appears only when altitude or satellite count is positive.
				if (altitude > 0 || sats > 0) {
					textBlock.addLine(Strings.strings[577]+":", labelFont, 0, alignl);
					textBlock.addLine(altText.toString(), ListScreen.styleMetrics, alignl ? 12 : extraLabelWidth, true);
				}
			}


			String lastUpdateText = null;

			if (locType == 2)  {
				lastUpdateText = gps.getMode() == 1 ? Strings.strings[547] : Strings.strings[574];
			}
			else if (locType == 1)
				lastUpdateText = Strings.strings[573];
			else if (locType == 3) {
				lastUpdateText = Strings.strings[575];
			}

			if (lastUpdateText != null) {
			textBlock.addGap(4);
			textBlock.addText(lastUpdateText, ListScreen.hintStyle);
			}

			contentHeight = textBlock.draw(g, 4, topOffset + 8 - scrollOffset) + topOffset + 8;

        if(!statusWidget.visible && !fixTypeWidget.visible)
        	this.setCommands(Strings.strings[137], (short) 0, null, (short) -1);
        else
        	this.setLeftLabel(Strings.strings[137]);

		super.paint(g);
	}


	/**
	 * Appends the trip summary to the caller's text block. The column offset comes from the static
	 * labelWidth set in the constructor.
	 */
	public static void drawGpsStatus (TextBlock textBlock) {
		Lightpilot.getScreen(5);
		int limit = Settings.speedLimit;
		int dist = Gps.getTotal();
		int time = Gps.getCount();
		String timeText = UiUtil.formatDuration(time, true, 0);
		String speedHeader = Strings.strings[55];
		// The time == 0 guard avoids division by zero. For example, dist 1000 and time 100 give
		// 36*1000/100 = 360. 36 * dist stays within int only up to dist = 59,652,323.
		int avg = time == 0 ? 0 : 36 * dist / time;
		// The disabled header takes precedence over the tracking-only header.
		if (!Settings.gpsEnabled)
			speedHeader = Strings.strings[417];
		else if (Settings.trackingOnly)
			speedHeader = Strings.strings[418];
		String distLabel = Strings.strings[17] + ":";
		String durationLabel = Strings.strings[16] + ":";
		String targetLabel = Strings.strings[419] + ":";
		String avgLabel = Strings.strings[25] + ":";
		String limitLabel = Strings.strings[27] + ":";
		String countLabel = Strings.strings[585] + ":";

		String distText = UiUtil.formatDistanceShort(dist, false);
		String targetText = Integer.toString(Settings.targetId);
		String avgText = UiUtil.formatSpeed(avg, true, true);
		String topText = UiUtil.formatSpeed(limit, true, true);
		String countText = UiUtil.formatDuration(Settings.storedCount + Settings.queuedCount, true, 0);

		int rw = 0;
		rw = Math.max(ListScreen.styleMetrics.getTextWidth(distText), rw);
		rw = Math.max(ListScreen.styleMetrics.getTextWidth(timeText), rw);
		if (Settings.targetId != -1)
			rw = Math.max(ListScreen.styleMetrics.getTextWidth(targetText), rw);

		if (avg != -1)
			rw = Math.max(ListScreen.styleMetrics.getTextWidth(avgText), rw);
		rw = Math.max(ListScreen.styleMetrics.getTextWidth(topText), rw);
		if (Settings.storedCount + Settings.queuedCount > 0)
			rw = Math.max(ListScreen.styleMetrics.getTextWidth(countText), rw);

		// Same column-or-stacked rule as in paint, but using labelWidth.
		boolean alignl =  labelWidth > textBlock.getWidth() - 4 - rw;

		textBlock.addGap(4);
		textBlock.addLine(speedHeader + ":", ListScreen.hintStyle, 0, true);
		textBlock.addLine(distLabel, labelFont, 4, alignl);
		textBlock.addLine(distText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		textBlock.addLine(durationLabel, labelFont, 4, alignl);
		textBlock.addLine(timeText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		if (Settings.targetId != -1) {
			textBlock.addLine(targetLabel, labelFont, 4, alignl);
			textBlock.addLine(targetText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		}
		textBlock.addGap(4);
		if (avg != -1) {
			textBlock.addLine(avgLabel, labelFont, 4, alignl);
			textBlock.addLine(avgText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		}
		textBlock.addLine(limitLabel, labelFont, 4, alignl);
		textBlock.addLine(topText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		if (Settings.storedCount + Settings.queuedCount > 0){
			textBlock.addGap(4);
			textBlock.addLine(countLabel, labelFont, 4, alignl);
			textBlock.addLine(countText, ListScreen.styleMetrics, alignl ? 12 : labelWidth, true);
		}
	}


	public void handleEvent (short command, Object source) {
		switch (command) {
			case 18:
				Lightpilot.openPage(16, false);
				break;
			case 22:
				handleKeyPress(8, false);
				break;
			// After the tracker state changes, onTick and refresh run at once so the fix widget
			// shows the new offer without waiting for the next tick.
			case 97:
				Lightpilot.gps.tracker.setState(1);
				onTick(1);
				refresh(false);
				break;
			case 98:
				Lightpilot.gps.tracker.setState(2);
				onTick(1);
				refresh(false);
				break;
			case 0:
                Lightpilot.closeScreen();
				break;
		}
	}

	/**
	 * After '1','3','7','9', the next three digits d1 d2 d3 build d1*100000 + d2*10000 + d3*1000.
	 * For example, 1 3 7 9 0 2 5 gives 25000. Any non-digit, a wrong key or an eighth key starts
	 * over. The key is always passed on to super as well.
	 */
	public boolean onKey (int keyCode, boolean longPress) {
		if ((keyCode < '0') || (keyCode > '9') || (pinPosition > 6))
			pinPosition = 0;
		else if (pinPosition > 3) {
			// parse PIN value
			int sv = 0;
			if (pinPosition == 4) { pinValue = 0; sv = 100000; }
			else if (pinPosition == 5) sv = 10000;
			else if (pinPosition == 6) sv = 1000;
			pinValue = pinValue + (keyCode - '0') * sv;
			if (pinPosition == 6) {
				// Three zeros store Long.MAX_VALUE instead of 0.
				Settings.pinTimeout = (pinValue == 0L) ? Long.MAX_VALUE : pinValue;
                String descr = UiUtil.gpsIntervalText();
                if(descr == null)
                    descr = "No position reporting";
                Lightpilot.showAlert(Strings.strings[3], descr, null);
			}
			pinPosition = pinPosition + 1;
		}
		else if (pinSequence[pinPosition] == keyCode)
				pinPosition = pinPosition + 1;
		else
			pinPosition = 0;


		return super.onKey(keyCode, longPress);
	}

	/**
	 * Once the queue holds more than 25 entries, the oldest is dropped first, so it never exceeds
	 * 26. A send starts only when none is pending. unsentCount records how many head entries that
	 * send covers. Entries added meanwhile go out on a later addPosition call.
	 */
	public void addPosition(GeoPosition pos, int seq){
		synchronized(reportQueue) {
			// add position at the end of the queue, remove old ones if we get too far behind.
			Object[] data = new Object[] {pos, new Integer(seq) };
			if(reportQueue.size() > 25) {
				reportQueue.removeElementAt(0);
				if(unsentCount > 0)
					unsentCount--;
			}

			reportQueue.addElement(data);
			if(unsentCount == 0) {
				Connection.send(reportQueue, this);
				unsentCount = reportQueue.size();
			}
		}
	}

	/**
	 * Clears the pending marker but keeps every entry, so the same entries are included in the
	 * next send.
	 */
	public void onCallbackWithValue(Connection connection, int event, int data, Object tag) {
		synchronized(reportQueue) {
			unsentCount = 0;
			saveRepPosData();
		}
	}


	/**
	 * Removes the entries covered by the finished send from the head, then persists what remains.
	 */
	public void onCallback(Connection connection, int event, Object tag) {
		synchronized(reportQueue) {
			for(int i=0; i<unsentCount; i++)
					reportQueue.removeElementAt(0);

			unsentCount = 0;
			saveRepPosData();
		}
	}

    /**
     * Refreshes only when this screen is the current one.
     */
    public void leaveIfCurrent () {
        if (Lightpilot.currentScreen == this) {
            onTick(1);
            refresh(false);
        }
    }
}
