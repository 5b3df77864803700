package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.ItemList;

/** This screen allows users to connect to a GPS device. */
public class GpsDeviceScreen extends BaseScreen {
	private ItemList deviceList = null;

	public GpsDeviceScreen(ScreenManager sm) {
		super(sm, 2, 20);
		menuItems = new Command2[] { Command2.create("Verbinden", (short) 1, 1) };
		deviceList = new ItemList(this, true);
		addWidget(deviceList);
	}

	public void onShow() {
		// The title depends on whether a device is already set. The dialog sends 18 on confirm and
		// 0 on cancel.
		title = Lightpilot.gps.getDevice() != null ? "GPS wijzigen" : "Verbinden met GPS";
		deviceList.clear();
		String text = "Zet uw GPS-apparaat aan, controleer of Bluetooth is geactiveerd op uw telefoon en selecteer '%1'.";
		text = NavUtils.fillFirstPlaceholder(text, "Doorgaan");
		Lightpilot.show(new ConfirmDialog(title, text, "Doorgaan", "Annuleren", this, (short) 18, (short) 0, (short) 0, null));
	}

	public void layout() {
		int top = 28 + UiFonts.labelFont.lineHeight + 3;
		deviceList.setBounds(0, top, width, height - top - 1);
	}

	public void paint(Graphics g) {
		if (deviceList.size() > 0) {
			g.setColor(Colors.palette[3]);
			UiFonts.labelFont.drawText(g, "Apparaat selecteren:", 3, 29);
			g.drawLine(0, deviceList.y - 2, width, deviceList.y - 2);
		}
		super.paint(g);
	}

	/** Called when a device is found, or with null when the search ends. */
	public void addDevice(Object device, boolean active) {
		// End-of-search handling only acts while this screen (id 20) is current.
		boolean gps = Lightpilot.currentScreenId() == 20;
		if (device != null) {
			if (device.toString() == null) return;
			deviceList.add(device);
			int count = deviceList.size();
			// The first device found is selected, and any later active device takes over the
			// selection.
			if (active || count == 1) deviceList.setSelected(count - 1);
			refresh(false);
		} else if (deviceList.size() == 0) {
			if (gps) {
				Lightpilot.showMessage("Informatie", "Geen GPS gevonden. Controleer of Bluetooth is geactiveerd.", null);
				Lightpilot.goBack();
			}
		} else {
			// The search ended with devices found, so the search progress screen is removed.
			if (gps) Lightpilot.restoreScreen();
		}
	}

	/** Called on command. */
	public void onCommand(short id) {
		switch (id) {
		case 0:
			Lightpilot.goBack();
			return;
		case 1:
		case 22:
			Lightpilot.show(new ProgressScreen("Verbinden met GPS", null, false, (short) -1, null));
			// Command 30 fires after 5 seconds and leaves the screen, removing the progress screen
			// if it is still on top.
			Lightpilot.timer.schedule(5000L, (short) 30, this);
			Object gpsDevice = deviceList.getSelected();
			Lightpilot.gps.connect(gpsDevice);
			return;
		case 30:
			if (Lightpilot.currentScreen != null && Lightpilot.currentScreen instanceof ProgressScreen) Lightpilot.restoreScreen();
			Lightpilot.goBack();
			return;
		case 18:
			if (Lightpilot.gps.isReady()) {
				Lightpilot.showProgress("Zoeken", (CommService) null);
				Lightpilot.startTask(0, 1);
				refresh(false);
			}
			return;
		}
	}
}
