// Stand-in for a Bluetooth GPS receiver: a program beside the emulator that offers a serial port
// (btspp, UUID 0x1101) on BlueCove's emulated Bluetooth stack and sends NMEA $GPRMC and $GPGGA
// sentences once a second while driving along the track (stub.gps.Track: -Dgps.track, else the
// sample track.nmea). Not part of the program.
package stub.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Run: java -cp stubs.jar:bluecove-2.1.0.jar:bluecove-emu-2.1.0.jar stub.gps.TrackGpsDevice. It
 * hosts the emulated radio (an RMI registry on port 8090), which the emulator joins with
 * -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost.
 */
public class TrackGpsDevice {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("bluecove.stack") == null) {
			System.setProperty("bluecove.stack", "emulator");
		}
		if (System.getProperty("bluecove.emu.rmiRegistryHost") == null) {
			System.setProperty("bluecove.emu.rmiRegistry", "true");
		}
		final Track track = Track.load();
		final float accuracy = Float.parseFloat(System.getProperty("gps.accuracy", "10"));
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
				.open("btspp://localhost:0000110100001000800000805F9B34FB;name=Track GPS");
		System.out.println("Track GPS " + local.getBluetoothAddress() + " (" + local.getFriendlyName() + ") waiting, "
				+ Math.round(track.duration()) + " s of track");
		final long driveStart = System.currentTimeMillis();
		while (true) {
			final StreamConnection connection = notifier.acceptAndOpen();
			Thread sender = new Thread(() -> send(connection, track, driveStart, accuracy), "Track GPS sender");
			sender.setDaemon(true);
			sender.start();
		}
	}

	/** Sends one fix a second until the receiver goes away. */
	private static void send(StreamConnection connection, Track track, long driveStart, float accuracy) {
		System.out.println("Track GPS connected");
		try {
			OutputStream out = connection.openOutputStream();
			try {
				Track.Fix fix;
				while ((fix = track.fixAt(System.currentTimeMillis() - driveStart)) != null) {
					out.write(fix.toNmea(System.currentTimeMillis(), accuracy).getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Thread.sleep(1000);
				}
				System.out.println("Track GPS: the drive is over");
			} finally {
				out.close();
				connection.close();
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("Track GPS disconnected: " + e);
		}
	}
}
