// Stand-in for a GPS receiver on a serial port (the "comm:" protocol, which MicroEmulator lacks):
// MicroEmulator's Connector opens "comm:..." URLs through a class of this name. The receiver drives
// along the track of stub/gps/Track from the moment the port is opened and sends its fix as NMEA
// $GPRMC and $GPGGA once a second; what the program writes to it ($STA, $STO) is accepted and dropped.
// A device lists its ports in the system property microedition.commports (e.g. -Dmicroedition.commports=AT5).
package org.microemu.cldc.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

import stub.gps.Track;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Port(Track.load());
	}

	static class Port implements CommConnection {
		private final Track track;
		private final long start = System.currentTimeMillis();
		private int baudRate = 9600;
		private boolean closed = false;

		Port(Track track) {
			this.track = track;
		}

		public int setBaudRate(int baudrate) {
			int old = baudRate;
			baudRate = baudrate;
			return old;
		}

		public int getBaudRate() {
			return baudRate;
		}

		public InputStream openInputStream() {
			return new InputStream() {
				private byte[] pending = new byte[0];
				private int index = 0;
				private long sent = -1;

				public int available() throws IOException {
					return Math.max(0, fill());
				}

				/** The bytes of the fix due now, once a second. */
				private int fill() throws IOException {
					if (closed) throw new IOException("closed");
					if (index < pending.length) return pending.length - index;
					long second = (System.currentTimeMillis() - start) / 1000;
					if (second == sent) return 0;
					Track.Fix fix = track.fixAt(second * 1000);
					if (fix == null) return -1;
					sent = second;
					pending = fix.toNmea(System.currentTimeMillis(), 10f).getBytes(StandardCharsets.US_ASCII);
					index = 0;
					return pending.length;
				}

				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int n;
					while ((n = fill()) == 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							throw new IOException("interrupted");
						}
					}
					if (n < 0) return -1;
					n = Math.min(n, len);
					System.arraycopy(pending, index, b, off, n);
					index += n;
					return n;
				}
			};
		}

		public DataInputStream openDataInputStream() {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() {
			return new ByteArrayOutputStream();
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
			closed = true;
		}
	}
}
