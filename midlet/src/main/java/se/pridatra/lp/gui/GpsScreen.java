package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;

/**
 * The gps screen.
 */
public class GpsScreen extends Page
{
	/** The device list. */
	private SelectBox deviceField = null;

	/** Field constants */
	private int labelColumn = 0;
	private int valueColumn = 0;

	/** Selected device index */
	private int selectedIndex = -1;

	/**
	 * Whether a connection to the selected device is being set up.
	 * */
	private boolean simulating = false;

	/**
	 * Create a GpsScreen
	 * @param canvas the canvas for the gui
	 */
	public GpsScreen(MainCanvas canvas)
	{
		super(canvas, 3, 8);
		title = "GPS-tiedot";

		// menuItems
		menuItems = new ActionCommand[4];
		menuItems[3] = ActionCommand.create("Lopeta", (short) 17, 2, false, Command.ITEM);
		menuItems[2] = ActionCommand.create("Simuloi", (short) 16, 2, false, Command.ITEM);

		// The device field begins just right of its label text.
		labelColumn = 6 + ListScreen.scrollMetrics.measureWidth("GPS-yksikkö:");
		valueColumn = ListScreen.scrollMetrics.measureWidth("Nopeus:");
		valueColumn = Math.max(valueColumn, ListScreen.scrollMetrics.measureWidth("Suunta:"));
		valueColumn = Math.max(valueColumn, ListScreen.scrollMetrics.measureWidth("Täsmennys:"));
		// Values start 12 px past the widest of the three row labels.
		valueColumn += 12;

		menuItems[0] = ActionCommand.create("Hae", (short) 18, 1);

		menuItems[1] = ActionCommand.create("Valitse", (short) 22, 1, false, Command.ITEM);

		deviceField = new SelectBox(this, null, false);
		Vector none = new Vector();
		deviceField.setItems(none, -1, (short) 1);
		deviceField.setValue((Settings.deviceAddress == null) ? "Ei löydy" : Settings.deviceName);
		addItem(deviceField);
	}

	/**
	 * Set the layout for this screen. Used when rotating the screen.
	 */
	public void layout()
	{
		if (deviceField != null)
		{
			int yPos = 15 + (2 * ListScreen.defaultStyle.lineHeight) + 3;
			deviceField.setBounds(labelColumn, yPos, width - labelColumn - 3, ListScreen.lineHeight);
		}
	}


	/**
	 * Keeps menuItems 0/1 and 2/3 consistent with the popup and simulation state, and rebuilds the
	 * menu only when something changed.
	 */
	private void updateCommands()
	{
		PositionTracker navigation = Lightpilot.locator;
		boolean simulation = navigation.isDriving();
		boolean commandsChanged = false;

		if (menuItems[1] != null)
		{
			// The select command is enabled only while a popup is open.
			boolean connecting = overlay != null;
			// Command 1 is enabled only while a popup is open, and command 0 only while none is.
			if (connecting != menuItems[1].enabled)
			{
				menuItems[0].enabled = !connecting;
				menuItems[1].enabled = connecting;
				commandsChanged = true;
			}
		}

		// Simulate/stop are offered only with GPS support and either a running navigation or a
		// chosen device.
		if (Lightpilot.locator.isLocating() && (simulation || (Lightpilot.locator.address != null)))
		{
			// True when either command is out of step with the current running state.
			if ((menuItems[2].enabled == simulation) || (menuItems[3].enabled == !simulation))
			{
				// Toggle simulation and stop menuItems
				menuItems[2].enabled = !simulation;
				menuItems[3].enabled = simulation;
				commandsChanged = true;
			}
		}
		else if (menuItems[2].enabled || menuItems[3].enabled)
		{
			// Disable simulation and stop menuItems
			menuItems[2].enabled = false;
			menuItems[3].enabled = false;
			commandsChanged = true;
		}

		if (commandsChanged)
		{
			midlet.refreshCommands();
		}
	}

	/**
	 * Paint content on top of the background.
	 */
	public void paint(Graphics g)
	{
		CompassBar gpsState = Lightpilot.locator.position;
		int y;
		int x;
		int hspace;
		String status = null;
		x = 9;

		// Run on each paint, so the menu follows state changes without a separate listener.
		updateCommands();

		g.setColor(Skin.palette[3]);
		y = 15 + (2 * ListScreen.defaultStyle.lineHeight) + ListScreen.lineHeight + 6;

		ListScreen.scrollMetrics.drawText(g, "GPS-yksikkö:", 3, deviceField.posY + 4);
		// Only status 2 uses the simulating flag to choose its text.
		if (gpsState.state == 2)
		{
			status = simulating ? "Yhdistää gps:ään" : "GPS-yhteyttä ei ole";
		}
		else if (gpsState.state == 1)
		{
			// The flag is cleared once status leaves 2, so a later loss of connection shows the
			// no-connection text.
			simulating = false;
			status = "Ei GPS-kattavuutta";
		}
		else
		{
			simulating = false;
			status = (gpsState.state == 0) ? "GPS on toiminnassa" : "Simuloi reittiä";

			ListScreen.scrollMetrics.drawText(g, gpsState.formatLatitude() + ", " + gpsState.formatLongitude(), x, y);
			y += ListScreen.scrollMetrics.lineHeight + 3;
			hspace = ListScreen.scrollMetrics.lineHeight;
			ListScreen.scrollMetrics.drawText(g, "Nopeus:", x, y);
			ListScreen.scrollMetrics.drawText(g, NavigationUtils.formatSpeed(gpsState.speed, true), valueColumn, y);
			y += hspace;

			ListScreen.scrollMetrics.drawText(g, "Suunta:", x, y);
			ListScreen.scrollMetrics.drawText(g, Integer.toString(gpsState.getNorthDelta()) + '\u00b0', valueColumn, y);

			int altitude = gpsState.precision;
			int satelliteCount = gpsState.satellites;
			// The row is drawn only when altitude or satellite count is nonzero. A zero altitude
			// is shown as "--".
			if ((altitude != 0) || (satelliteCount != 0))
			{
				y += hspace;
				ListScreen.scrollMetrics.drawText(g, "Täsmennys:", x, y);
				StringBuffer sat = new StringBuffer(25);
				sat.append((altitude == 0) ? "--" : (Integer.toString(altitude) + " m"));
				if (satelliteCount != 0)
				{
					sat.append(" (").append(satelliteCount).append(" sat.)");
				}
				ListScreen.scrollMetrics.drawText(g, sat.toString(), valueColumn, y);
			}

		}

		TextBlock info = new TextBlock(status, ListScreen.defaultStyle, width - 6);
		info.paintItems(g, 3, 17);

		super.paint(g);
	}

	/**
	 * Present the specified list of devices in the gui.
	 * @param devices
	 * @param current
	 */
	public void setDevices(Vector devices, int current)
	{
		// An empty list shows one placeholder item. Otherwise a prompt may be inserted at index 0,
		// which shifts the given index by one.
		Vector items = null;
		boolean selectItem = false;

		if (devices.size() == 0)
		{
			items = new Vector();
			items.addElement("Ei löydy");
			current = 0;
			selectItem = false;
		}
		else
		{
			items = devices;
			if (devices.elementAt(0) instanceof String == false)
			{
				// This inserts into the caller's own vector.
				items.insertElementAt("Valitse yksikkö", 0);
			}
			if (current == -1)
			{
				current = 0;
			}
			else
			{
				// Accounts for the prompt at index 0, e.g. device 2 becomes item 3. An index of -1
				// selects the prompt.
				current++;
			}
			selectItem = true;
		}

		deviceField.setItems(items, current, (short) 1);

		// Remembered so that picking the prompt or placeholder can restore it.
		selectedIndex = current;

		boolean isBTGPSView = (Lightpilot.getViewType() == 8);

		// If the GPS is shown close the dialog.
		if (isBTGPSView)
		{
			if (devices.size() == 0)
			{
				Lightpilot.showMessage("Tietoja", "GPS:ää ei löytynyt. Varmista, että bluetooth on aktivoitu.", null);
			}
			else
			{
				Lightpilot.clearDialog();
			}
		}

		// If devices were found change focus to the device list.
		if (selectItem)
		{
			setFocus(0);
			if (isBTGPSView)
			{
				deviceField.keyPressed(8, false);
			}
		}
	}

	/**
	 * Handle all the menuItems on this screen.
	 * @param commandId
	 */
	public void onCode(short commandId)
	{

		switch (commandId)
		{
			case 0:
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else
				{
					Lightpilot.popHistory();
				}
				break;

			case 1:
			{
				Object selection = deviceField.getValue();

				// String items are the prompt or placeholder, not devices, so the previous choice
				// is restored.
				if (selection instanceof String)
				{
					deviceField.selectItem(selectedIndex);
				}
				else
				{
					Lightpilot.locator.connect(selection);
					// Shows the connecting text until the GPS status leaves 2.
					simulating = true;
					updateDisplay(false);

					selectedIndex = deviceField.getSelectedIndex();
				}
			}
			break;

			case 22:
			{
				if (overlay != null)
				{
					overlay.keyPressed(8, false);
				}
			}
			break;

			case 18:
			{
				int error = 0;

				if (Lightpilot.locator.startDeviceSearch())
				{
					simulating = false;
					Lightpilot.showRequest("Haetaan", (ServerRequest) null);
					Lightpilot.forwardKey(0, 1);
					updateDisplay(false);
				}
			}
			break;

			case 16:
				// Go back and start the simulation.
				Lightpilot.popHistory();
				((Canvas) midlet).serviceRepaints();
				Lightpilot.locator.startDriveThread();
				break;

			case 17:
				// Stops the simulation and return.
				Lightpilot.locator.finishDrive();
				Lightpilot.popHistory();
				break;
		}
	}

	/**
	 *
	 * Sets the flag which is used to determine which status to display
	 * while there is no GPS connection: "Connecting to GPS" when set,
	 * "No GPS connection" otherwise.
	 * @param simulating
	 */
	public void setSimulating(boolean simulating)
	{
		// Repaints only on a change and only while screen 8 is current.
		if (this.simulating != simulating)
		{
			this.simulating = simulating;

			if (Lightpilot.getViewType() == 8)
			{
				updateDisplay(false);
			}
		}
	}
}
