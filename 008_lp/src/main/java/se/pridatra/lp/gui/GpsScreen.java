package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigation;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.ScreenWriter;
import se.pridatra.lp.widget.ChoiceField;

/**
 * The gps screen.
 */
public class GpsScreen extends BaseScreen
{
	/** The device list. */
	private ChoiceField deviceField = null;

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
	public GpsScreen(MapCanvas canvas)
	{
		super(canvas, 3, 8);
		title = "GPS-tiedot";

		// commands
		commands = new Command2[4];
		commands[3] = Command2.create("Lopeta", (short) 17, 2, false, 8);
		commands[2] = Command2.create("Simuloi", (short) 16, 2, false, 8);

		// The device field begins just right of its label text.
		labelColumn = 6 + FormBase.smallFont.stringWidth("GPS-yksikkö:");
		valueColumn = FormBase.smallFont.stringWidth("Nopeus:");
		valueColumn = Math.max(valueColumn, FormBase.smallFont.stringWidth("Suunta:"));
		valueColumn = Math.max(valueColumn, FormBase.smallFont.stringWidth("Täsmennys:"));
		// Values start 12 px past the widest of the three row labels.
		valueColumn += 12;

		commands[0] = Command2.create("Hae", (short) 18, 1);

		commands[1] = Command2.create("Valitse", (short) 22, 1, false, 8);

		deviceField = new ChoiceField(this, null, false);
		Vector none = new Vector();
		deviceField.setItems(none, -1, (short) 1);
		deviceField.setText((Settings.homeAddress == null) ? "Ei löydy" : Settings.workAddress);
		addField(deviceField);
	}

	/**
	 * Set the layout for this screen. Used when rotating the screen.
	 */
	public void layout()
	{
		if (deviceField != null)
		{
			int yPos = 15 + (2 * FormBase.largeFont.height) + 3;
			deviceField.setBounds(labelColumn, yPos, width - labelColumn - 3, FormBase.fieldHeight);
		}
	}


	/**
	 * Keeps commands 0/1 and 2/3 consistent with the popup and simulation state, and rebuilds the
	 * menu only when something changed.
	 */
	private void updateCommands()
	{
		Navigation navigation = Lightpilot.navigation;
		boolean simulation = navigation.isRunning();
		boolean commandsChanged = false;

		if (commands[1] != null)
		{
			// The select command is enabled only while a popup is open.
			boolean connecting = popup != null;
			// Command 1 is enabled only while a popup is open, and command 0 only while none is.
			if (connecting != commands[1].enabled)
			{
				commands[0].enabled = !connecting;
				commands[1].enabled = connecting;
				commandsChanged = true;
			}
		}

		// Simulate/stop are offered only with GPS support and either a running navigation or a
		// chosen device.
		if (Lightpilot.navigation.hasGps() && (simulation || (Lightpilot.gpsDevice.getDevice() != null)))
		{
			// True when either command is out of step with the current running state.
			if ((commands[2].enabled == simulation) || (commands[3].enabled == !simulation))
			{
				// Toggle simulation and stop commands
				commands[2].enabled = !simulation;
				commands[3].enabled = simulation;
				commandsChanged = true;
			}
		}
		else if (commands[2].enabled || commands[3].enabled)
		{
			// Disable simulation and stop commands
			commands[2].enabled = false;
			commands[3].enabled = false;
			commandsChanged = true;
		}

		if (commandsChanged)
		{
			host.updateMenu();
		}
	}

	/**
	 * Paint content on top of the background.
	 */
	public void paint(Graphics g)
	{
		GpsState gpsState = Lightpilot.navigation.state;
		int y;
		int x;
		int hspace;
		String status = null;
		x = 9;

		// Run on each paint, so the menu follows state changes without a separate listener.
		updateCommands();

		g.setColor(Skin.colors[3]);
		y = 15 + (2 * FormBase.largeFont.height) + FormBase.fieldHeight + 6;

		FormBase.smallFont.drawText(g, "GPS-yksikkö:", 3, deviceField.top + 4);
		// Only status 2 uses the simulating flag to choose its text.
		if (gpsState.status == 2)
		{
			status = simulating ? "Yhdistää gps:ään" : "GPS-yhteyttä ei ole";
		}
		else if (gpsState.status == 1)
		{
			// The flag is cleared once status leaves 2, so a later loss of connection shows the
			// no-connection text.
			simulating = false;
			status = "Ei GPS-kattavuutta";
		}
		else
		{
			simulating = false;
			status = (gpsState.status == 0) ? "GPS on toiminnassa" : "Simuloi reittiä";

			FormBase.smallFont.drawText(g, gpsState.getLatitude() + ", " + gpsState.getLongitude(), x, y);
			y += FormBase.smallFont.height + 3;
			hspace = FormBase.smallFont.height;
			FormBase.smallFont.drawText(g, "Nopeus:", x, y);
			FormBase.smallFont.drawText(g, Formatter.formatSpeed(gpsState.speed, true), valueColumn, y);
			y += hspace;

			FormBase.smallFont.drawText(g, "Suunta:", x, y);
			FormBase.smallFont.drawText(g, Integer.toString(gpsState.getHeading()) + '\u00b0', valueColumn, y);

			int altitude = gpsState.getAltitude();
			int satelliteCount = gpsState.getSatelliteCount();
			// The row is drawn only when altitude or satellite count is nonzero. A zero altitude
			// is shown as "--".
			if ((altitude != 0) || (satelliteCount != 0))
			{
				y += hspace;
				FormBase.smallFont.drawText(g, "Täsmennys:", x, y);
				StringBuffer sat = new StringBuffer(25);
				sat.append((altitude == 0) ? "--" : (Integer.toString(altitude) + " m"));
				if (satelliteCount != 0)
				{
					sat.append(" (").append(satelliteCount).append(" sat.)");
				}
				FormBase.smallFont.drawText(g, sat.toString(), valueColumn, y);
			}

		}

		ScreenWriter info = new ScreenWriter(status, FormBase.largeFont, width - 6);
		info.draw(g, 3, 17);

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

		boolean isBTGPSView = (Lightpilot.currentScreenId() == 8);

		// If the GPS is shown close the dialog.
		if (isBTGPSView)
		{
			if (devices.size() == 0)
			{
				Lightpilot.showMessage("Tietoja", "GPS:ää ei löytynyt. Varmista, että bluetooth on aktivoitu.", null);
			}
			else
			{
				Lightpilot.closeDialog();
			}
		}

		// If devices were found change focus to the device list.
		if (selectItem)
		{
			setFocus(0);
			if (isBTGPSView)
			{
				deviceField.dispatchKey(8, false);
			}
		}
	}

	/**
	 * Handle all the commands on this screen.
	 * @param commandId
	 */
	public void handleCommand(short commandId)
	{

		switch (commandId)
		{
			case 0:
				if (popup != null)
				{
					popup = null;
					refresh(false);
				}
				else
				{
					Lightpilot.goBack();
				}
				break;

			case 1:
			{
				Object selection = deviceField.getSelected();

				// String items are the prompt or placeholder, not devices, so the previous choice
				// is restored.
				if (selection instanceof String)
				{
					deviceField.setSelectedIndex(selectedIndex);
				}
				else
				{
					Lightpilot.navigation.setDevice(selection);
					// Shows the connecting text until the GPS status leaves 2.
					simulating = true;
					refresh(false);

					selectedIndex = deviceField.getSelectedIndex();
				}
			}
			break;

			case 22:
			{
				if (popup != null)
				{
					popup.dispatchKey(8, false);
				}
			}
			break;

			case 18:
			{
				int error = 0;

				if (Lightpilot.navigation.startRoute())
				{
					simulating = false;
					Lightpilot.showRequest("Haetaan", (InfoClient) null);
					Lightpilot.openScreen(0, 1);
					refresh(false);
				}
			}
			break;

			case 16:
				// Go back and start the simulation.
				Lightpilot.goBack();
				((Canvas) host).serviceRepaints();
				Lightpilot.navigation.toggleSimulation();
				break;

			case 17:
				// Stops the simulation and return.
				Lightpilot.navigation.stop();
				Lightpilot.goBack();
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

			if (Lightpilot.currentScreenId() == 8)
			{
				refresh(false);
			}
		}
	}
}
