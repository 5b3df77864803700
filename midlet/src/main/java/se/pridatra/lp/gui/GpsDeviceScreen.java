/*
 * Walks the user through choosing a Bluetooth GPS device and connecting to it. onShow clears the
 * list and shows a dialog whose "Doorgaan" sends command 18, which starts the device search. The
 * locator reports each device found through addDevice, then null when the search ends. Connecting
 * (command 1 or 22) shows a progress dialog and schedules command 30 after 5 seconds, and command
 * 30 then closes that dialog and leaves the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.ListBox;

/** This screen allows users to connect to a GPS device. */
public class GpsDeviceScreen extends Page {
	private ListBox deviceList = null;

	public GpsDeviceScreen(MainCanvas sm) {
		super(sm, 2, 20);
		menuItems = new ActionCommand[] { ActionCommand.create("Verbinden", (short) 1, 1) };
		deviceList = new ListBox(this, true);
		addItem(deviceList);
	}

	public void onShow() {
		title = Lightpilot.locator.address != null ? "GPS wijzigen" : "Verbinden met GPS";
		deviceList.clearItems();
		String text = "Zet uw GPS-apparaat aan, controleer of Bluetooth is geactiveerd op uw telefoon en selecteer '%1'.";
		text = NavUtils.fillFirstPlaceholder(text, "Doorgaan");
		Lightpilot.showDialog(new ConfirmDialog(title, text, "Doorgaan", "Annuleren", this, (short) 18, (short) 0, (short) 0, null));
	}

	public void layout() {
		int top = 28 + ListScreen.scrollMetrics.lineHeight + 3;
		deviceList.setBounds(0, top, width, height - top - 1);
	}

	public void paint(Graphics g) {
		if (deviceList.getCount() > 0) {
			g.setColor(Skin.palette[3]);
			ListScreen.scrollMetrics.drawText(g, "Apparaat selecteren:", 3, 29);
			g.drawLine(0, deviceList.posY - 2, width, deviceList.posY - 2);
		}
		super.paint(g);
	}

	/** Called when a device is found, or with null when the search ends. */
	public void addDevice(Object device, boolean active) {
		boolean gps = Lightpilot.getViewType() == 20;
		if (device != null) {
			// Devices whose text is null are skipped.
			if (device.toString() == null) return;
			deviceList.addItem(device);
			int count = deviceList.getCount();
			// Selects the first device found, or any device flagged active.
			if (active || count == 1) deviceList.setSelectedIndex(count - 1);
			updateDisplay(false);
		} else if (deviceList.getCount() == 0) {
			if (gps) {
				Lightpilot.showMessage("Informatie", "Geen GPS gevonden. Controleer of Bluetooth is geactiveerd.", null);
				Lightpilot.popHistory();
			}
		} else {
			if (gps) Lightpilot.clearDialog();
		}
	}

	/** Called on command. */
	public void onCode(short id) {
		switch (id) {
		case 0:
			Lightpilot.popHistory();
			return;
		case 1:
		case 22:
			Lightpilot.showDialog(new ConnectingScreen("Verbinden met GPS", null, false, (short) -1, null));
			// Runs command 30 after 5000 ms, whether or not the connection succeeded.
			Lightpilot.controller.schedule(5000L, (short) 30, this);
			Object gpsDevice = deviceList.getSelectedItem();
			Lightpilot.locator.connect(gpsDevice);
			return;
		case 30:
			if (Lightpilot.currentDialog != null && Lightpilot.currentDialog instanceof ConnectingScreen) Lightpilot.clearDialog();
			Lightpilot.popHistory();
			return;
		case 18:
			if (Lightpilot.locator.startDeviceSearch()) {
				Lightpilot.showRequest("Zoeken", (ServerRequest) null);
				Lightpilot.forwardKey(0, 1);
				updateDisplay(false);
			}
			return;
		}
	}
}
