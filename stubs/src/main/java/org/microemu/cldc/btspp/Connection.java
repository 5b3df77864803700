// Joins MicroEmulator to BlueCove (served, javax.bluetooth): MicroEmulator's Connector opens
// "btspp://..." URLs through a class of this name, and BlueCove's own connector does the work.
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return MicroeditionConnector.open(name);
	}
}
