package se.pridatra.lp;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public class BluetoothPeer {
	
	public RemoteDevice device;
	private String cachedName;
	
	public BluetoothPeer (RemoteDevice p_device) throws IOException {
		this.device = p_device;
	}
	
	public boolean isAllowed () {
		// Only the device whose address appears in the stored GPS URL (after its scheme) is allowed.
		String addr = device.getBluetoothAddress ();
		return Settings.deviceAddress != null && Settings.deviceAddress.indexOf (addr) > 0;
	}
	
	public String toString () {
		// The friendly name is read once without querying the device; a failure stores "?" and is
		// not retried.
		if (cachedName == null) {
			try {
				cachedName = device.getFriendlyName (false);
			} catch (Exception e) {
				cachedName = "?";
			}
		}
		return cachedName;
	}
}
