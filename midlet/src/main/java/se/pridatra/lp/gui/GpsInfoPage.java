package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;

/**
 * GpsInfoPage displays information about the current GPS connection and
 * satellite precision. It also lists the found devices and lets the user
 * select one and connect to it.
 */
public class GpsInfoPage extends Page
{
	private SelectBox gpsList		= null;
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
		menuItems    = new ActionCommand[4];
		// Simulate and cancel are enabled and disabled by updateCommands according to the
		// state of the simulated drive.
		menuItems[3] = ActionCommand.create("Avbryt", (short) 17, 2, false, Command.ITEM);
		menuItems[2] = ActionCommand.create("Simulera", (short) 16, 2, false, Command.ITEM);
		
		// Calculate label room and column between labels and values
		labelWidth = 6 + ListScreen.scrollMetrics.measureWidth("Gps-enhet:");
		valueColumn = ListScreen.scrollMetrics.measureWidth("Hastighet:");
		valueColumn = Math.max(valueColumn, ListScreen.scrollMetrics.measureWidth("Riktning:"));
		valueColumn = Math.max(valueColumn, ListScreen.scrollMetrics.measureWidth("Precision:"));
		// Values are drawn 12 pixels past the widest of the three row labels.
		valueColumn += 12;
		
		menuItems[0] = ActionCommand.create("S\u00F6k", (short) 18, 1);
		menuItems[1] = ActionCommand.create("V\u00E4lj", (short) 22, 1, false, Command.ITEM);
		
		gpsList = new SelectBox(this, null, false);
		Vector l = new Vector();
		gpsList.setItems(l, -1, (short) 1);
		gpsList.setValue(Settings.deviceAddress == null ? "Ingen enhet funnen." : Settings.deviceName);
		addItem(gpsList);
	}
	
	/**
	 * Set default bounds for all widgets on this screen.
	 */
	public void layout()
	{
		if (gpsList != null) {
			int y = 15 + ListScreen.titleStyle.lineHeight * 2 + 3;
			gpsList.setBounds(labelWidth, y, width - labelWidth - 3, ListScreen.spacing);
		}
	}
	
	/**
	 * Update the GPS commands to match the current connection status.
	 */
	private void updateCommands()
	{
		PositionTracker gps = Lightpilot.locator;
		boolean connected = gps.isDriving();
		boolean commandsChanged = false;
		
		if (menuItems[1] != null) {
			// Select is enabled only while an overlay is open, and search only while none is.
			boolean active = overlay != null;
			if (active != menuItems[1].enabled) {
				menuItems[0].enabled = !active;
				menuItems[1].enabled = active;
				commandsChanged = true;
			}
		}

		// Update simulate and cancel if the simulated drive has started or stopped
		if (gps.isLocating() && (connected || Lightpilot.navigation.getRoute() != null)) {
			if ((menuItems[2].enabled == connected) || (menuItems[3].enabled == !connected)) {
				menuItems[2].enabled = !connected;
				menuItems[3].enabled = connected;
				commandsChanged = true;
			}
		}
		else if (menuItems[2].enabled || menuItems[3].enabled) {
			menuItems[2].enabled = false;
			menuItems[3].enabled = false;
			commandsChanged = true;
		}
		
		// The refresh happens only on a real change, because this runs on every paint.
		if (commandsChanged) {
			midlet.refreshCommands();
		}
	}
	
	/**
	 * Draw the GPS selection screen and information.
	 */
	public void paint(Graphics g)
	{
		CompassBar pos = Lightpilot.locator.position;
		
		int x = 3 + 6;
		String gpsText = null;
		
		// Update commands
		updateCommands();
		
		// Gps-enhet:
		g.setColor(Skin.palette[3]);
		// Data rows start below the device list.
		int y = 15 + ListScreen.titleStyle.lineHeight * 2 + ListScreen.spacing + 6;
		ListScreen.scrollMetrics.drawText(g, "Gps-enhet:", 3, gpsList.posY + 4);
		
		// Any source other than 2 clears the connecting flag once a state is reported.
		if (pos.state == 2) {
			gpsText = connecting ? "Ansluter till gps..." : "Ingen GPS \u00E4r ansluten.";
		}
		else if (pos.state == 1) {
			connecting = false;
			gpsText = "Ingen GPS-t\u00E4ckning.";
		}
		else {
			connecting = false;
			gpsText = pos.state == 0 ? "GPS \u00E4r aktiv." : "Simulerar positioner l\u00E4ngs rutten";

			TextPainter currentFont = ListScreen.scrollMetrics;
			
			
			// Latitude and longitude
			currentFont.drawText(g, pos.formatLatitude() + ", " + pos.formatLongitude(), x, y);
			y += ListScreen.scrollMetrics.lineHeight + 3;
			
			// speed
			currentFont.drawText(g, "Hastighet:", x, y);
			currentFont.drawText(g, NavigationUtils.formatSpeed(pos.speed, true), valueColumn, y);
			y += currentFont.lineHeight;
			
			// direction
			currentFont.drawText(g, "Riktning:", x, y);
			currentFont.drawText(g, Integer.toString(pos.getNorthDelta()) + "\u00B0", valueColumn, y);

			// precision
			int precision = pos.precision;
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
		
		TextBlock text  = new TextBlock(gpsText, ListScreen.titleStyle, width - 6);
		text.paintItems(g, 3, 17);
		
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

		gpsList.setItems(newDevices, activeDeviceIndex, (short) 1);
		// Remembers the last accepted choice so that picking a header or placeholder can revert to
		// it.
		selectedIndex = activeDeviceIndex;
		
		// The info message, panel clear and key press happen only while this screen is showing.
		boolean selectDefaultDevice = Lightpilot.getViewType() == 8;
		if (selectDefaultDevice) {
			// No devices were found if the list had to be replaced
			if (!updateUI) {
				Lightpilot.showMessage("Information", "Ingen GPS hittades. Kontrollera att Bluetooth \u00E4r p\u00E5slaget", null);
			}
			else {
				Lightpilot.clearDialog();
			}
		}
		
		if (updateUI) {
			// Set focus on the area to scroll (so keys work as they should)
			setFocus(0);
			
			// Send a select key press to the device list
			if (selectDefaultDevice) {
				// Opens the device list as if select had been pressed.
				gpsList.keyPressed(8, false);
			}
		}
	}
	
	public void onCode(short id)
	{
		switch (id) {
			case 22: {
				// Pass a select key press to the open overlay
				if (overlay != null) {
					overlay.keyPressed(8, false);
				}
				break;
			}
			
			case 1: {
				// Connect to the selected device
				Object selection = gpsList.getValue();
				
				// A String item (header or placeholder) is not a device, so the previous selection
				// is restored.
				if (selection instanceof String) {
					gpsList.selectItem(selectedIndex);
				}
				else {
					Lightpilot.locator.connect(selection);
					connecting = true;
					updateDisplay(false);
					selectedIndex = gpsList.getSelectedIndex();
				}
				break;
			}
			
			case 17: {
				Lightpilot.locator.finishDrive();
				Lightpilot.popHistory();
				break;
			}
			
			case 16: {
				Lightpilot.popHistory();
				
				// Wait for the pop to take effect on the canvas
				((Canvas) midlet).serviceRepaints();
				Lightpilot.locator.startDriveThread();
				break;
			}
			
			case 18: {
				// Search for bluetooth devices
				if (Lightpilot.locator.startDeviceSearch()) {
					connecting = false;
					Lightpilot.showRequest("S\u00F6ker", (ServerRequest) null);
					Lightpilot.forwardKey(0, 1);
					updateDisplay(false);
				}
				break;
			}
			
			case 0: {
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				}
				else {
					Lightpilot.popHistory();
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
			if (Lightpilot.getViewType() == 8) {
				updateDisplay(false);
			}
		}
	}
}
