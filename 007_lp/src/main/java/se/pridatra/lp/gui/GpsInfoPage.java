package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Constants;
import se.pridatra.lp.GpsManager;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Waypoint;
import se.pridatra.lp.widget.FormField;

/**
 * GpsInfoPage displays information about the current GPS connection and
 * satellite precision. It also lists the found devices and lets the user
 * select one and connect to it.
 */
public class GpsInfoPage extends BaseScreen
{
	private FormField gpsList		= null;
	private int labelWidth = 0;
	private int valueColumn = 0;
	private int selectedIndex = -1;
	private boolean connecting = false;
	
	
	/**
	 * Create the GPS information screen.
	 */
	public GpsInfoPage(MainCanvas main)
	{
		super(main, 3, 8);
		
		title = "GPS-information";
		
		// Command list
		commands    = new MenuCommand[4];
		// Simulate and cancel are enabled and disabled by updateCommands according to the
		// connection state.
		commands[3] = MenuCommand.create("Avbryt", (short) 17, 2, false, 8);
		commands[2] = MenuCommand.create("Simulera", (short) 16, 2, false, 8);
		
		// Calculate label room and column between labels and values
		labelWidth = 6 + WidgetScreen.titleFont.measureWidth("Gps-enhet:");
		valueColumn = WidgetScreen.titleFont.measureWidth("Hastighet:");
		valueColumn = Math.max(valueColumn, WidgetScreen.titleFont.measureWidth("Riktning:"));
		valueColumn = Math.max(valueColumn, WidgetScreen.titleFont.measureWidth("Precision:"));
		// Values are drawn 12 pixels past the widest of the three row labels.
		valueColumn += 12;
		
		commands[0] = MenuCommand.create("S\u00F6k", (short) 18, 1);
		commands[1] = MenuCommand.create("V\u00E4lj", (short) 22, 1, false, 8);
		
		gpsList = new FormField(this, null, false);
		Vector l = new Vector();
		gpsList.setChoices(l, -1, (short) 1);
		gpsList.setText(Constants.gpsDevice == null ? "Ingen enhet funnen." : Constants.gpsDeviceName);
		addWidget(gpsList);
	}
	
	/**
	 * Set default bounds for all widgets on this screen.
	 */
	public void layoutFields()
	{
		if (gpsList != null) {
			int y = 15 + WidgetScreen.boldFont.lineHeight * 2 + 3;
			gpsList.setBounds(labelWidth, y, width - labelWidth - 3, WidgetScreen.lineHeight);
		}
	}
	
	/**
	 * Update the GPS commands to match the current connection status.
	 */
	private void updateCommands()
	{
		GpsManager gps = Lightpilot.gps;
		boolean connected = gps.isConnected();
		boolean commandsChanged = false;
		
		if (commands[1] != null) {
			// Select is enabled only while an overlay is open, and search only while none is.
			boolean active = overlay != null;
			if (active != commands[1].enabled) {
				commands[0].enabled = !active;
				commands[1].enabled = active;
				commandsChanged = true;
			}
		}

		// Update connect command if the connection state has changed
		if (gps.isAvailable() && (connected || Lightpilot.positionTracker.getLastPosition() != null)) {
			if ((commands[2].enabled == connected) || (commands[3].enabled == !connected)) {
				commands[2].enabled = !connected;
				commands[3].enabled = connected;
				commandsChanged = true;
			}
		}
		else if (commands[2].enabled || commands[3].enabled) {
			commands[2].enabled = false;
			commands[3].enabled = false;
			commandsChanged = true;
		}
		
		// The refresh happens only on a real change, because this runs on every paint.
		if (commandsChanged) {
			canvas.refresh();
		}
	}
	
	/**
	 * Draw the GPS selection screen and information.
	 */
	public void paint(Graphics g)
	{
		Waypoint pos = Lightpilot.gps.position;
		
		int x = 3 + 6;
		String gpsText = null;
		
		// Update commands
		updateCommands();
		
		// Gps-enhet:
		g.setColor(Resources.colors[3]);
		// Data rows start below the device list.
		int y = 15 + WidgetScreen.boldFont.lineHeight * 2 + WidgetScreen.lineHeight + 6;
		WidgetScreen.titleFont.drawText(g, "Gps-enhet:", 3, gpsList.y + 4);
		
		// Any source other than 2 clears the connecting flag once a state is reported.
		if (pos.source == 2) {
			gpsText = connecting ? "Ansluter till gps..." : "Ingen GPS \u00E4r ansluten.";
		}
		else if (pos.source == 1) {
			connecting = false;
			gpsText = "Ingen GPS-t\u00E4ckning.";
		}
		else {
			connecting = false;
			gpsText = pos.source == 0 ? "GPS \u00E4r aktiv." : "Simulerar positioner l\u00E4ngs rutten";

			TextRenderer currentFont = WidgetScreen.titleFont;
			
			
			// Latitude and longitude
			currentFont.drawText(g, pos.getLatitude() + ", " + pos.getLongitude(), x, y);
			y += WidgetScreen.titleFont.lineHeight + 3;
			
			// speed
			currentFont.drawText(g, "Hastighet:", x, y);
			currentFont.drawText(g, StringUtil.formatSpeed(pos.speed, true), valueColumn, y);
			y += currentFont.lineHeight;
			
			// direction
			currentFont.drawText(g, "Riktning:", x, y);
			currentFont.drawText(g, Integer.toString(pos.getHeading()) + "\u00B0", valueColumn, y);

			// precision
			int precision = pos.accuracy;
			int satellites = pos.satellites;
			
			// The precision row appears only when accuracy or satellite count is nonzero. A zero
			// accuracy is shown as "--".
			if ((precision != 0) || (satellites != 0)) {
				y += currentFont.lineHeight;
				currentFont.drawText(g, "Precision:", x, y);
				StringBuffer precText = new StringBuffer(25);
				precText.append(precision == 0 ? "--" : (Integer.toString(precision) + " m"));
				if (satellites != 0) {
					precText.append(" (");
					precText.append(satellites);
					precText.append(" sat.)");
				}
				currentFont.drawText(g, precText.toString(), valueColumn, y);
			}
		}
		
		TextBlock text  = new TextBlock(gpsText, WidgetScreen.boldFont, width - 6);
		text.draw(g, 3, 17);
		
		super.paint(g);
	}
	
	/**
	 * Update the list of Bluetooth devices.
	 */
	public void setDevices(Vector newDevices, int activeDeviceIndex)
	{
		boolean updateUI = false;
		
		// An empty list becomes a single placeholder at index 0. updateUI stays false, which
		// signals below that nothing was found.
		if (newDevices.size() == 0) {
			newDevices = new Vector();
			newDevices.addElement("Ingen enhet funnen.");
			activeDeviceIndex = 0;
		}
		else {
			Object first = newDevices.elementAt(0);

			// Add the 'select device' item if it doesn't exist already
			if (!(first instanceof String)) {
				// The header is added only if the first item is not already a String, so repeated
				// calls don't add it twice. This modifies the caller's vector.
				newDevices.insertElementAt("V\u00E4lj enhet", 0);
			}

			// If a device was previously selected we put the selector to that
			// one (adjusted due to the added select device item)
			if (activeDeviceIndex == -1) {
				activeDeviceIndex = 0;
			}
			else {
				// Index -1 maps to the header at 0. Other indexes shift by one to skip the header.
				++activeDeviceIndex;
			}

			updateUI = true;
		}

		gpsList.setChoices(newDevices, activeDeviceIndex, (short) 1);
		// Remembers the last accepted choice so that picking a header or placeholder can revert to
		// it.
		selectedIndex = activeDeviceIndex;
		
		// The info message, panel clear and key press happen only while this screen is showing.
		boolean selectDefaultDevice = Lightpilot.getCurrentScreenId() == 8;
		if (selectDefaultDevice) {
			// No devices were found if the list had to be replaced
			if (!updateUI) {
				Lightpilot.showInfo("Information", "Ingen GPS hittades. Kontrollera att Bluetooth \u00E4r p\u00E5slaget", null);
			}
			else {
				Lightpilot.clearPanel();
			}
		}
		
		if (updateUI) {
			// Set focus on the area to scroll (so keys work as they should)
			setFocus(0);
			
			// Send a select key press to the device list
			if (selectDefaultDevice) {
				// Opens the device list as if select had been pressed.
				gpsList.sendKey(8, false);
			}
		}
	}
	
	public void onCommand(short id)
	{
		switch (id) {
			case 22: {
				// Pass a select key press to the open overlay
				if (overlay != null) {
					overlay.sendKey(8, false);
				}
				break;
			}
			
			case 1: {
				// Connect to the selected device
				Object selection = gpsList.getSelectedItem();
				
				// A String item (header or placeholder) is not a device, so the previous selection
				// is restored.
				if (selection instanceof String) {
					gpsList.setSelectedIndex(selectedIndex);
				}
				else {
					Lightpilot.gps.connect(selection);
					connecting = true;
					setDirty(false);
					selectedIndex = gpsList.getSelectedIndex();
				}
				break;
			}
			
			case 17: {
				Lightpilot.gps.disconnect();
				Lightpilot.popScreen();
				break;
			}
			
			case 16: {
				Lightpilot.popScreen();
				
				// Wait for the pop to take effect on the canvas
				((Canvas) canvas).serviceRepaints();
				Lightpilot.gps.startSimulation();
				break;
			}
			
			case 18: {
				// Search for bluetooth devices
				if (Lightpilot.gps.startSearch()) {
					connecting = false;
					Lightpilot.showDevicePrompt("S\u00F6ker", (DataRequest) null);
					Lightpilot.handleKeyEvent(0, 1);
					setDirty(false);
				}
				break;
			}
			
			case 0: {
				if (overlay != null) {
					overlay = null;
					setDirty(false);
				}
				else {
					Lightpilot.popScreen();
				}
				break;
			}
		}
	}
	
	public void setConnecting(boolean connecting)
	{
		if (this.connecting != connecting) {
			this.connecting = connecting;
			// Repaints only when this screen is the current one.
			if (Lightpilot.getCurrentScreenId() == 8) {
				setDirty(false);
			}
		}
	}
}
