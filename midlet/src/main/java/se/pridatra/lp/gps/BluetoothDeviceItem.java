/*
 * Wraps one Bluetooth device found during an inquiry as a GPS list entry, whose state is refreshed
 * from the device before the list is shown.
 */
package se.pridatra.lp.gps;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

import se.pridatra.lp.Settings;

public class BluetoothDeviceItem extends GpsEntry {
	public RemoteDevice device;
	public BluetoothDeviceItem(RemoteDevice device) throws IOException {
		super();
		this.device = device;
	}

	public boolean matchesGpsUrl() {
		String address = device.getBluetoothAddress();
		// The stored connection URL matches only when the address occurs after its first
		// character, as it does after a scheme prefix; a null setting never matches.
		return Settings.deviceAddress!=null && Settings.deviceAddress.indexOf(address)>0;
	}
	
	/**
	 * displayName and current are assigned before the friendly-name lookup, so a failing lookup
	 * nulls only the label.
	 */
	public void updateState() {
		try {
			this.displayName = device.getBluetoothAddress();
			
			this.current = matchesGpsUrl();
			
			this.label = device.getFriendlyName(false);
		} catch(Exception e) {
			this.label=null;
		}
	}
}
