// Stand-in for the sensors behind JSR-256: MicroEmulator's Connector opens "sensor:<quantity>"
// (the URLs of javax.microedition.sensor.SensorManager) through a class of this name. Each reading
// is the integer in the system property sensor.<quantity>.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements SensorConnection, ClosedConnection {

	private String quantity;
	private boolean closed = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		quantity = name.substring(name.indexOf(':') + 1);
		int semicolon = quantity.indexOf(';');
		if (semicolon >= 0) {
			quantity = quantity.substring(0, semicolon);
		}
		if (System.getProperty("sensor." + quantity) == null) {
			throw new IOException("no sensor " + quantity);
		}
		return this;
	}

	/** One channel: bufferSize readings taken now. */
	public Data[] getData(int bufferSize) throws IOException {
		if (closed) {
			throw new IOException("sensor closed");
		}
		String reading = System.getProperty("sensor." + quantity);
		if (reading == null) {
			throw new IOException("sensor " + quantity + " gone");
		}
		final int[] values = new int[Math.max(1, bufferSize)];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(reading.trim());
		}
		return new Data[] { new Data() {
			public int[] getIntValues() {
				return values;
			}
		} };
	}

	public void close() {
		closed = true;
	}
}
