package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;

/** Track path */
public class Track {
	
	/** Path name */
	public String name = null;
	
	/** Path code */
	public String code = null;
	
	/** Offset */
	public int offset = 0;
	
	/** Path level */
	public int level = 0;
	
	/** Start time of active period */
	public int startTime = 0;
	
	/** End time of active period */
	public int endTime = 0;
	
	/** Bounds */
	public GeoBounds bounds;
	
	/** Points */
	public GeoPoint[] points;
		
	/** Point location */
	public GeoPoint endPoint;
	
	/** Rotation */
	public byte direction;
	
	/** Extra */
	public String extra;
	
	/** Create from input stream */
	public Track(DataInputStream in, StringIo io) throws IOException {
		// Read name and code
		this.name = io.readByteString(in);
		// The name and code use different string readers, so the stream formats differ.
		this.code = io.readString(in);
		this.offset = in.readInt();
		this.level = in.readShort();
		
		this.startTime = in.readInt();
		this.endTime = in.readInt();
		
		// Read bounding box
		float x1 = in.readInt() / 100000f;
		float y1 = in.readInt() / 100000f;
		float x2 = in.readInt() / 100000f;
		float y2 = in.readInt() / 100000f;
		
		this.bounds = new GeoBounds(x1, y1, x2, y2);
		
		// Read inner points
		int n = in.readShort();
		// At least one point is required, because the first point is always written absolute.
		this.points = new GeoPoint[n];
		
		int lat = in.readInt();
		int lng = in.readInt();
		
		points[0] = new GeoPoint(lat, lng);
		
		for (int i = 1; i < n; i++) {
			// Later points are deltas from the previous one. For example, 100 then +5 and -3 give
			// 100, 105, 102.
			lat += Route.readPackedInt(in);
			lng += Route.readPackedInt(in);
			
			points[i] = new GeoPoint(lat, lng);
		}
		
		// Read index of end point
		this.endPoint = points[in.readShort()];
			
		this.direction = in.readByte();
				
		ServerRequest.bytesTransferred += 4 * 4;
	}
	
	/** Return String representation of offset */
	public String formatOffset() {
		// An explicit sign is always written, and zero gets '+'.
		StringBuffer sb = new StringBuffer(2);
		
		if (this.offset >= 0) {
			sb.append('+');
		}
		else {
			sb.append('-');
		}
	
		sb.append(DrawUtil.formatDistanceUnits(Math.abs(this.offset), false));
		
		return sb.toString();
	}
}
