package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.gps.GpsDevice;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;

/**
 * Shows receiver name, current fix, a trip report and a GPS button. Also keeps a persisted queue
 * of position reports for sending.
 */
public class GpsInfoScreen extends BaseScreen {
	private int speedLabelWidth=0;
	private static int tripLabelWidth=0;
	private Button searchWidget=null;
	private Button secondWidget=null;
	private long distanceTotal=0;
	private int codeDigits[] = {'1','3','7','9'};
	private int codeIndex=0;
	private static FontRenderer labelFont = Fonts.labelFont;
	private Vector reportQueue = new Vector();
	private int pendingCount = 0;
	private Vector reports = new Vector();
	public GpsInfoScreen(Display parentDisplay) {
		super(parentDisplay, 3, 6);
		title="GPS-Information";
		scrollable=true;
		commands=new MenuItem[3];
		// Values start at the widest of these labels plus 6 pixels.
		speedLabelWidth = Math.max(speedLabelWidth, labelFont.width("Geschwindigk.:"));
		speedLabelWidth = Math.max(speedLabelWidth, labelFont.width("Richtung:"));
		speedLabelWidth = Math.max(speedLabelWidth, labelFont.width("Genauigkeit:"));
		speedLabelWidth+=6;
		tripLabelWidth = labelFont.width("Geschwindigk.:");
		tripLabelWidth = Math.max(tripLabelWidth, labelFont.width("Durchschnittsgeschw.:"));
		tripLabelWidth = Math.max(tripLabelWidth, labelFont.width("Höchstgeschwindigkeit:"));
		tripLabelWidth = Math.max(tripLabelWidth, labelFont.width("Fahrtzeit:"));
		tripLabelWidth = Math.max(tripLabelWidth, labelFont.width("Distanz:"));
		// tripLabelWidth is static but set only here, so drawTripReport sees 0 until an instance
		// has been constructed.
		tripLabelWidth = Math.max(tripLabelWidth, labelFont.width("Kilometerz\u00e4hler Start:"));tripLabelWidth+=6;

		if(!Lightpilot.hideGpsSearch) {
			searchWidget = new Button(this, "Suchen", (short) 18);
			addWidget(searchWidget);
		}

		// Stored layout is a short count, then for each entry a GpsFix followed by an int count.
		// Any read failure drops the whole queue, so no half-loaded queue is kept.
		try {
			byte data[] = Lightpilot.loadData(10);
			if(data!=null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				short size = dis.readShort();
				for(int i=0;i<size;i++) {
					GpsFix gpsFix = new GpsFix(dis, true);
					int count = dis.readInt();
					Object obj[] = {gpsFix, new Integer(count)};
					reportQueue.addElement(obj);
				}
			}
		}
		catch(Exception ioe) {
			reportQueue=new Vector();
			Lightpilot.logError("readRepPosData", ioe);
		}
	}
	
	private void saveRepPosData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int size = reportQueue.size();
			// A short is enough because addRepPos keeps the queue at no more than 26 entries.
			dos.writeShort(size);
			for(int i=0;i<size;i++) {
				Object obj[] = (Object[])reportQueue.elementAt(i);
				GpsFix fix = (GpsFix)obj[0];
				int count = ((Integer)obj[1]).intValue();
				fix.write(dos, true);
				dos.writeInt(count);
			}
			Lightpilot.saveData(10, baos.toByteArray(), true);
		}
		catch(Exception ioe) {
			Lightpilot.logError("saveRepPosData", ioe);
		}
	}
	public void update() {
		int y = height+3;
	}
	public void updateCommands() {
		codeIndex=0;
		commands[0]=null;
		commands[1]=null;
		if(Lightpilot.gps.isActive()) {
			boolean changeCandidate = Lightpilot.gps.getDeviceName()!=null;
			String label = changeCandidate?"GPS ändern":"GPS verbinden";
			commands[0] = MenuItem.create(label, (short) 18, 1);
			if(searchWidget!=null) {
				searchWidget.enabled=true;
				searchWidget.setLabel(label);
				// When the button is shown, the first soft command becomes "Wählen". Its command
				// 22 sends key 8.
				commands[0]=null;
				commands[0]=MenuItem.create("Wählen", (short) 22, 1);
			}
		}
		else if(searchWidget!=null) {
			searchWidget.enabled=false;
		}
		if(Lightpilot.gps.getDeviceState() == 1) {
			if(((GpsDevice)Lightpilot.gps.device).isOn()) {
				commands[1] = MenuItem.create("GPS an", (short) 97, 1);
			}
			else {
				commands[1] = MenuItem.create("GPS aus", (short) 98, 1);
			}
		}

	}

	public void paint(Graphics g) {
		GpsManager gps = Lightpilot.gps;
		GpsFix fix = gps.fix;
		int state = fix.state;
		String name = gps.getDeviceName();
		boolean active = Lightpilot.gps.isActive();
		g.setColor(Colors.colors[3]);
		TextLayout layout = new TextLayout(Fonts.labelFont, width-3);
		if(active || name!=null) { 
			if(name==null) {
				name="-";
			}
			int margin = labelFont.width("GPS Empfänger:");
			if(margin+3+Fonts.valueFont.width(name) > layout.getWidth()) {
				layout.addLine("GPS Empfänger: ", labelFont, 0, true);
				layout.addLine(name, Fonts.valueFont, 9, true);
			}
			else {
				layout.addLine("GPS Empfänger:", labelFont, 0, false);
				layout.addLine(name, Fonts.valueFont, labelFont.width("GPS Empfänger:")+3, true);	
			}
		}
		if(secondWidget == null && searchWidget!=null && searchWidget.enabled) {
			// The button is at least half the width less margins, or its label width plus 6 if
			// that is wider.
			int w = Math.max(width/2-3-1, Fonts.labelFont.width(searchWidget.getLabel())+6);
			// 29 is the content's top offset and must match the y passed to layout.draw below.
			int y = 29+layout.getContentHeight()+3;
			searchWidget.setBounds(width-w-3-1, y, w, Fonts.buttonFont);
			layout.addSpace(9+Fonts.buttonFont);

		}
		else if(layout.getLineCount()>0)
			layout.addSpace(6);
		// Coordinates and motion data are shown only for states 3, 0 and 4.
		if(state == 3 || state == 0 || state == 4) {
			String latStr = fix.latitudeText();
			String lonStr = fix.longitudeText();
			if(Fonts.valueFont.width(latStr+", "+lonStr) > layout.getWidth()) {
				layout.addLine(latStr, Fonts.valueFont, 9, true);
				layout.addLine(lonStr, Fonts.valueFont, 9, true);
			}
			else {
				layout.addLine(latStr+", "+lonStr, Fonts.valueFont, 9, true);
			}
			String speedStr = StringUtil.formatSpeed(fix.speed, true);
			String dirStr = (fix.heading==-1)?"?":(Integer.toString(fix.headingDegrees())+'\u00b0');
			int accuracy = fix.accuracy;
			int sats = fix.satellites;
			StringBuffer obs = new StringBuffer(25);
			// With accuracy 0 but 5 satellites, this reads "-- (5 sat.)". With both 0, nothing is
			// shown.
			if(accuracy!=0 || sats!=0) {
				obs.append((accuracy==0)?"--":(Integer.toString(accuracy)+" m"));
				if(sats!=0) {
					obs.append(" (");
					obs.append(sats);
					obs.append(" sat.)");
				}
			}

			int labelWidth = 0;
			labelWidth = Math.max(Fonts.labelFont.width(speedStr), labelWidth);
			labelWidth = Math.max(Fonts.labelFont.width(dirStr), labelWidth);
			labelWidth = Math.max(Fonts.labelFont.width(obs.toString()), labelWidth);
			// If a label plus the widest value does not fit, each value moves to its own line,
			// indented 9.
			boolean widthHack = speedLabelWidth > layout.getWidth()-3-labelWidth;
			layout.addSpace(3);
			if(fix.speed != -1) {
				layout.addLine("Geschwindigk.:", labelFont, 0, widthHack);
				layout.addLine(speedStr, Fonts.labelFont, widthHack?9:speedLabelWidth, true);
			}
			if(fix.heading != -1) {
				layout.addLine("Richtung:", labelFont, 0, widthHack);
				layout.addLine(dirStr, Fonts.labelFont, widthHack?9:speedLabelWidth, true);
			}

			if(accuracy>0 || sats>0) {
				layout.addLine("Genauigkeit:", labelFont, 0, widthHack);
				layout.addLine(obs.toString(), Fonts.labelFont, widthHack?9:speedLabelWidth, true);
			}
		}
		String status = null;
		if(state==2)
			status=(gps.getFixState()==1)?"GPS-Verbindungsaufbau":"GPS nicht angeschlossen";
		else if(state==1)
			status="Kein GPS-Signal";
		else if(state==3)
			status="Navigationssimulation";
		if(status!=null) {
			layout.addSpace(3);
			layout.addStatus(status, Fonts.valueFont);
		}
		if(Config.currentTrip) {
			drawTripReport(layout);
		}
		// contentHeight is the drawn height plus a 3-pixel margin, which limits scrolling.
		contentHeight=layout.draw(g, 3, 29-scrollY)+3;
		
		super.paint(g);
	}
	
	public static void drawTripReport(TextLayout layout) {
		Lightpilot.getScreen(6);
		int maxSpeed = Config.maxSpeed;
		int distance = GpsManager.getDistance();
		int duration = GpsManager.getDuration();
		String timeStr = StringUtil.formatTime(duration, true);
		String title = "Aktueller Fahrtbericht";
		// For example, distance 1000 over duration 360 gives 1000*36/360 = 100. A zero duration
		// gives 0 rather than dividing.
		int avgSpeed = (duration==0)?0:(distance*36/duration);
		if(!Config.currentTrip) 
			title="Fahrbericht";
		else if(Config.tripPaused) 
			title = "Angehaltene Fahrt";
		
		String distanceLabel = "Distanz:";
		String timeLabel = "Fahrtzeit:";
		String odometerLabel = "Kilometerzähler Start:";
		String avgSpeedLabel = "Durchschnittsgeschw.:";
		String maxSpeedLabel = "Höchstgeschwindigkeit:";
		String weakGpsLabel = "GPS schwach \u00a0\u00a0:";
	
		int distanceWidth = 0;
		
		String distanceStr = StringUtil.formatDistance(distance, false);
		String odometerStr = Integer.toString(Config.odometerStart);
		String avgSpeedStr = StringUtil.formatSpeed(avgSpeed, true);
		String maxSpeedStr = StringUtil.formatSpeed(maxSpeed, true);
		String weakGpsStr = StringUtil.formatTime(Config.distanceLogged+Config.distanceCurrent, true);
		
		distanceWidth=Math.max(Fonts.labelFont.width(distanceStr), distanceWidth);
		distanceWidth=Math.max(Fonts.labelFont.width(timeStr), distanceWidth);
		if(Config.odometerStart!=-1)
			distanceWidth=Math.max(Fonts.labelFont.width(odometerStr), distanceWidth);
		if(avgSpeed!=-1)
			distanceWidth=Math.max(Fonts.labelFont.width(avgSpeedStr), distanceWidth);
		distanceWidth=Math.max(Fonts.labelFont.width(maxSpeedStr), distanceWidth);
		if(Config.distanceLogged+Config.distanceCurrent>0)
			distanceWidth=Math.max(Fonts.labelFont.width(weakGpsStr), distanceWidth);
		

		boolean widthHack = tripLabelWidth > layout.getWidth()-3-distanceWidth;
		
		layout.addSpace(3);
		layout.addLine(title+':', Fonts.valueFont, 0, true);
		layout.addLine(distanceLabel, labelFont, 3, widthHack);
		layout.addLine(distanceStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		layout.addLine(timeLabel, labelFont, 3, widthHack);
		layout.addLine(timeStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		if(Config.odometerStart!=-1) {
			layout.addLine(odometerLabel, labelFont, 3, widthHack);
			layout.addLine(odometerStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		}
		layout.addSpace(3);
		if(avgSpeed!=-1) {
			layout.addLine(avgSpeedLabel, labelFont, 3, widthHack);
			layout.addLine(avgSpeedStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		}
		layout.addLine(maxSpeedLabel, labelFont, 3, widthHack);
		layout.addLine(maxSpeedStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		if(Config.distanceLogged+Config.distanceCurrent>0) {
			layout.addSpace(3);
			layout.addLine(weakGpsLabel, labelFont, 3, widthHack);
			layout.addLine(weakGpsStr, Fonts.labelFont, widthHack?9:tripLabelWidth, true);
		}
	}
	
	public void handleCommand(short command) {
		switch(command) {
		case 18:
			Lightpilot.show(20, false);
			break;
		case 22:
			pressKey(8, false);
			break;
		case 97:
			((GpsDevice)Lightpilot.gps.device).setEnabled(false);
			updateCommands();
			parent.update();
			relayout(false);
			break;
		case 98:
			((GpsDevice)Lightpilot.gps.device).setEnabled(true);
			updateCommands();
			parent.update();
			relayout(false);
			break;
		case 0:					
			Lightpilot.goBack();
			break;
		default:
		}
	}
	public boolean handleKey(int key, boolean repeated) {
		// The code sequence is tracked for every key except key 8 while a first soft command
		// exists.
		if(key != 8 || commands == null || commands[0]==null) {
			// key code 1-3-7-9 followed by three digits sets the position reporting value
			if(key>='0' && key<='9' && codeIndex <= 6) {
				// Example: 1 3 7 9 0 2 5 sets 0*100000 + 2*10000 + 5*1000 = 25000. All zeros set
				// Long.MAX_VALUE. A wrong digit resets without being rechecked as a new first
				// digit, and any key after the seventh resets.
				if(codeIndex>3) {
					int faktor = 0;
					if(codeIndex==4) {
						distanceTotal=0;
						faktor=100000;
					}
					else if(codeIndex==5)
						faktor=10000;
					else if(codeIndex==6)
						faktor=1000;
					distanceTotal+=((key-'0')*faktor);
					if(codeIndex==6) {
						Config.positionReporting = distanceTotal==0?Long.MAX_VALUE:distanceTotal;
						String info = StringUtil.currentPosition();
						if(info==null) info="No position reporting";
						Lightpilot.showMessage("Information", info, null);
					}
					codeIndex++;
				}
				else if(codeDigits[codeIndex]==key) {
					codeIndex++;
				}
				else {
					codeIndex=0;
				}
			}
			else codeIndex=0;
		}
		return super.handleKey(key, repeated);
	}
	public void addRepPos(GpsFix fix, int count) {
		// Once the queue has more than 25 entries, the oldest is dropped before adding. A new send
		// starts only when none is pending, and pendingCount records how many head entries it
		// covers.
		synchronized(reportQueue) {
			Object obj[] = {fix, new Integer(count)};
			if(reportQueue.size() > 25) {
				reportQueue.removeElementAt(0);
				if(pendingCount > 0) {
					pendingCount--;
				}
			}
			reportQueue.addElement(obj);
			if(pendingCount == 0) {
				RemoteRequest.send(reportQueue, this);
				pendingCount = reportQueue.size();
			}
		}
	}
	
	/**
	 * Pending entries stay queued, so they are sent again with the next report. The queue is
	 * persisted.
	 */
	public void onSaved(int requestId, int responseCode, Object result) {
		synchronized(reportQueue) {
			pendingCount=0;
			saveRepPosData();
		}
	}
	
	/**
	 * Drops the sent entries from the head of the queue, then persists what remains.
	 */
	public void onRemoved(int requestId, Object result) {
		synchronized(reportQueue) {
			for(int i=0;i<pendingCount;i++) {
				reportQueue.removeElementAt(0);
			}
			pendingCount=0;
			saveRepPosData();
		}
	}
	
	public void refreshIfActive() {
		if(Lightpilot.currentScreen == this) {
			updateCommands();
			parent.update();
			relayout(false);
		}
	}
}
