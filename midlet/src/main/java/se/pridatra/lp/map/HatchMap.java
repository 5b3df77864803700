/*
 * Holds one area's hatch polygons in two stages. The constructor reads the bounding box and keeps
 * the encoded polygon block as raw bytes, and parse decodes it once into HatchPolygon objects and
 * drops those bytes. release nulls every reference so the data can be collected.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;

public class HatchMap {

	public HatchPolygon hatches[] = null;
	public short count = 0;
	public BoundingBox bounds = null;
	private byte[] rawDatum = null;

	public HatchMap(DataInputStream datum) throws IOException {
		int minLat = datum.readInt();
		int minLon = datum.readInt();
		int maxLat = datum.readInt();
		int maxLon = datum.readInt();
		bounds = new BoundingBox(minLat, minLon, maxLat, maxLon);
		// A length of -1 escapes to a following int for blocks larger than a short.
		int length = readLength(datum);
		if (length < 0) {
			throw new IOException("Invalid hatch data length: " + length);
		}
		rawDatum = readBytes(datum, length);
	}

	/**
	 * Copies in chunks of at most 4096 bytes until length bytes are read, and throws EOFException
	 * if the stream ends first.
	 */
	private byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] buffer = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * The low bit of the first byte marks a two-byte value. Even: b>>1, e.g. 0x06 gives 3 and 0xFA
	 * gives -3. Odd: the byte with that bit cleared, shifted left 7 and ORed with the next byte,
	 * e.g. 0x03,0x10 gives 256|16 = 272.
	 */
	private int readVarInt(DataInputStream in) throws IOException {
		byte b = in.readByte();
		if ((b & 1) == 1) {
			return ((b & ~1) << 7) | (in.read());
		} else {
			return b >> 1;
		}
	}

	private int readLength(DataInputStream in) throws IOException {
		int l = in.readShort();
		if (l == -1) {
			l = in.readInt();
		}
		return l;
	}

	/**
	 * Does nothing once rawDatum is null, after a parse or release. Clearing it first means a
	 * failed decode is not retried; it leaves an empty array.
	 */
	public void parse() {
		DataInputStream datum = null;
		if(rawDatum != null) {
			try{
				datum = new DataInputStream(new ByteArrayInputStream(rawDatum));
				rawDatum = null;
				count = datum.readShort();
				hatches = new HatchPolygon[count];
				int originLat = bounds.minX;
				int originLon = bounds.minY;
				for (int i = 0; i < count; i++) {
					byte type = datum.readByte();
					byte style = datum.readByte();
					// Point count of this polygon.
					int length = readVarInt(datum);
					GeoPoint polygon[] = new GeoPoint[length];
					// first point is relative to the bounds origin, the rest are deltas
					int lat = datum.readShort() + originLat;
					int lon = datum.readShort() + originLon;
					polygon[0] = new GeoPoint(lat, lon);
					for (int j = 1; j < length; j++) {
						lat += readVarInt(datum);
						lon += readVarInt(datum);
						polygon[j] = new GeoPoint(lat, lon);
					}
					// Type 2 marks a filled polygon; every other type is drawn unfilled.
					hatches[i] = new HatchPolygon(polygon, style, type == 2);
				}
			}catch(Exception err) {
				hatches = new HatchPolygon[0];
				count = 0;
				Lightpilot.logError("hatch", err);
			}finally{
				if(datum != null) {
					try{
						datum.close();
					}catch(Exception err) {
						Lightpilot.logError("hatch2", err);
					}
				}
			}
			rawDatum = null;
		}
	}

	public void release() {
		rawDatum = null;
		bounds = null;
		if(hatches != null) {
			for(int i = 0; i < hatches.length; i++) {
				if(hatches[i] != null) {
					hatches[i].clearPoints();
					hatches[i] = null;
				}
			}
			hatches = null;
		}
	}

}
