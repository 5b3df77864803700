/*
 * Wraps a Bluetooth device and caches its friendly name from construction on. isListed tests
 * whether the device's address appears in the saved device address setting.
 */
package se.pridatra.lightpilot;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import se.pridatra.lp.Settings;

public class BluetoothPeer {

	private String friendlyName;
	public RemoteDevice device;

	public BluetoothPeer(RemoteDevice device) throws IOException {
		this.device = device;
		this.friendlyName = device.getFriendlyName(false);
	}

	public boolean isListed() {
		String btName = device.getBluetoothAddress();
		return Settings.deviceAddress != null && Settings.deviceAddress.indexOf(btName) > 0;
	}

	public String toString() {
		if (friendlyName == null) {
			try {
				friendlyName = device.getFriendlyName(false);
			} catch (Exception ex) {
				// A failing name lookup shows as a question mark instead of throwing.
				friendlyName = "?";
			}
		}
		return friendlyName;
	}

}
