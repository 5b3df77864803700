/*
 * Holds one rectangular map area whose compressed polygon data is kept as raw bytes until parse
 * decodes it. parse builds polygons from a start point relative to the bounds' minimum corner plus
 * variable-length deltas. release drops both the data and the polygons.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.Bounds;
import se.pridatra.lp.util.GeoPoint;

public class MapChunk {
	public Polygon[] polygons = null;
	public short polygonCount = 0;
	public Bounds bounds = null;
	private byte[] data = null;
	
	public MapChunk(DataInputStream in) throws IOException {
		int latStart = in.readInt();
		int lognStart = in.readInt();
		int latStop = in.readInt();
		int lognStop = in.readInt();
		bounds = new Bounds(latStart,lognStart,latStop,lognStop);
		// The length is a short, or -1 followed by an int for larger chunks. For example, a short
		// of 5000 is used directly.
		int length = readLength(in);
		if (length < 0) {
			throw new IOException("Invalid chunk length: " + length);
		}
		data = readBytes(in,length);
	}

	private byte[] readBytes(DataInputStream in,int length) throws IOException {
		int bufferSize = Math.min(length,4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
		byte[] buffer = new byte[bufferSize];
		int remaining = length;
		while (remaining > 0) {
			// A read may return fewer bytes than asked, so this loops; a negative count means the
			// stream ended early.
			int n = in.read(buffer,0,Math.min(remaining,buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer,0,n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Läser ett kompakt kodat tal. Är första byten jämn blir talet byten halverad,
	 * annars skiftas byten (utan lägsta biten) 7 steg och nästa byte läggs till.
	 */
	private int readVarInt(DataInputStream in) throws IOException {
		// The first byte is signed, which allows negative deltas: 6 gives 3 and -4 gives -2. With
		// an odd byte such as 3, the result is (2 << 7) | next, so a next byte of 5 gives 261.
		int v = in.readByte();
		if ((v & 1) == 1) {
			v &= ~1;
			return (v << 7) | in.read();
		} else {
			return v >> 1;
		}
	}
	
	private int readLength(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length == -1) {
			length = in.readInt();
		}
		return length;
	}
	
	public void parse() {
		DataInputStream in = null;
		if (data != null) {
			try {
				in = new DataInputStream(new ByteArrayInputStream(data));
				// Clearing data first makes parse decode at most once. A failure leaves an empty
				// polygon array.
				data = null;
				polygonCount = in.readShort();
				polygons = new Polygon[polygonCount];
				int zeroLat = bounds.minX;
				int zeroLogn = bounds.minY;
				for (int i = 0; i < polygonCount; ++i) {
					byte type = in.readByte();
					byte color = in.readByte();
					int points = readVarInt(in);
					GeoPoint[] ring = new GeoPoint[points];
					int lat = zeroLat + in.readShort();
					int logn = zeroLogn + in.readShort();
					ring[0] = new GeoPoint(lat,logn);
					for (int p = 1; p < points; ++p) {
						lat += readVarInt(in);
						logn += readVarInt(in);
						ring[p] = new GeoPoint(lat,logn);
					}
					// The colour byte is passed as the polygon's type value, and the polygon is
					// filled when the type byte is 2.
					polygons[i] = new Polygon(ring,color,type == 2);
				}
			} catch (Exception e) {
				polygons = new Polygon[0];
				polygonCount = 0;
				e.printStackTrace();
				Lightpilot.logError("hatch",e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						Lightpilot.logError("hatch2",e);
					}
				}
			}
			data = null;
		}
	}
	
	public void release() {
		data = null;
		bounds = null;
		if (polygons != null) {
			for (int i = 0; i < polygons.length; ++i) {
				if (polygons[i] != null) {
					polygons[i].clearPoints();
					polygons[i] = null;
				}
			}
			polygons = null;
		}
	}

}
