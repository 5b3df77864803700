/*
 * Reads one route from a binary stream and then answers indexed lookups over it. load fills one
 * point array in stream order, where each named point is followed by its delta-encoded
 * intermediate points, and records in two index arrays where the named points and the turn points
 * sit. It then derives cumulative distances, per-waypoint times and sign distances, so the getters
 * only make sense once load has returned normally.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.Bounds;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.DataStreams;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.PoiList;

/**
 * Represents a computed route.
 */
public class Route {
	private RoutePoint[] nodes = null;
	private int[] namedPointIndices = null;
	private int[] turnIndices = null;
	public Bounds bounds = null;
	public int index = 0;
	public int version = 0;
	public int totalTime = 0; // in seconds
	public int totalLength = 0; // in meters
	public int totalDistance = 0; // in meters
	public Constants owner = null;
	public MapRenderer guide = null;
	public PoiList data = null;
	public boolean complete=false;
	
	public Route(Constants owner, int index) {
		this.index = index;
		this.owner = owner;
	}
	
	/**
	 * The header holds the version, one ignored byte, the turn count, the named-point count and
	 * the total point count; negative counts are rejected before any array is sized.
	 */
	public void load(DataInputStream input, DataStreams streams) throws IOException {
		version = input.readByte();
		input.readByte(); // skipped
		short nTurn = input.readShort();
		short nNamed = input.readShort();
		int size = input.readInt();
		if (nTurn < 0 || nNamed < 0 || size < 0)
			throw new IOException("Invalid route header");
		int pos = 0;
		int posTurn = 0;
		turnIndices = new int[nTurn];
		namedPointIndices = new int[nNamed];
		nodes = new RoutePoint[size];
		
		for (short i = 0; i < nNamed; i++) {
			ExitPoint ep;
			int lon = input.readInt();
			int lat = input.readInt();
			String name = streams.readByteString(input);
			byte type = input.readByte();
			int speed = 2 * input.readByte();
			int ti = input.read();
			String sign1  = streams.readByteString(input);
			String sign2 = streams.readByteString(input);
			String[] sign = null;
			if (sign1 != null || sign2 != null)
				sign = new String[] {sign1, sign2};

			// Code 52 makes a plain named point. Any other code reads the extra turn fields, and
			// kinds 32 and 36 read one or two more shorts for the exit number or the fork index
			// and count.
			if (ti == 52)
				ep = new ExitPoint(lon, lat, name, type, speed, sign, i, posTurn);
			else {
				int distance = 2 * input.readByte();
				int eoffset = 3 * input.read();
				String exitLabel = streams.readByteString(input);
				TurnInstruction turn = null;
				switch(ti & 0xfc) {
					case 32:
						final int exitnum = input.readShort();
						turn = new TurnInstruction(ti, exitnum);
						break;	
					case 36:
						final int fi = input.readShort();
						final int fc = input.readShort();
						turn = new TurnInstruction(ti, fi, fc);							
						break;	
					default:
						turn = new TurnInstruction(ti);
						break;
				}
				
				ep = new TurnPoint(lon, lat, name, type, speed, turn, distance, eoffset, exitLabel, sign, i, posTurn);
				// Positions are checked before each store, so counts that disagree with the data
				// raise an IOException instead of an array error.
				if (posTurn >= nTurn)
					throw new IOException("Invalid route data");
				turnIndices[posTurn++] = pos;
			}
			if (pos >= size)
				throw new IOException("Invalid route data");
			nodes[pos++] = ep;
			namedPointIndices[i] = pos - 1;
			// The intermediate points that follow are deltas from the previous coordinates and get
			// segment i + 1, while the named point has segment i.
			int n = input.readShort();
			if (n > size - pos)
				throw new IOException("Invalid route data");
			for (int j = 0; j < n; j++) {
				lon += readCompactInt(input);
				lat += readCompactInt(input);
				nodes[pos++] = new RoutePoint(lon, lat, i + 1);
			}
			Lightpilot.updateProgress((i + 1), nNamed);
		}
		if (pos != size)
			throw new IOException("Invalid route data");
	
		int l1 = input.readInt();
		int l2 = input.readInt();
		int l3 = input.readInt();
		int l4 = input.readInt();
		bounds = new Bounds(l1, l2, l3, l4);
		
		// Calculate cumulative distances
		int cd = 0;
		// Node 0 keeps a cumulative distance of 0, and this step needs at least one node.
		RoutePoint start = nodes[0];
		for (int i = 1; i < size; i++) {
			RoutePoint point = nodes[i];
			point.cumulativeDistance = (cd += start.distanceTo(point));
			start = point;
		}
		totalLength = cd;
		totalDistance = cd;
		
		// Calculate estimated driving times to the waypoints 
		int time = 0;
		ExitPoint start2 = (ExitPoint)nodes[namedPointIndices[0]];
		// meters and km/h give seconds as 36 * m / (10 * km/h)
		for (int i = 1; i < nNamed; i++) {
			ExitPoint point = (ExitPoint)nodes[namedPointIndices[i]];
			// Each leg uses the speed of the point it starts from, so 1000 m at 50 km/h adds
			// 36*1000/500 = 72 seconds, truncated per leg.
			time += 36*(point.cumulativeDistance - start2.cumulativeDistance)/(start2.speed * 10);
			point.time = time;
			start2 = point;
			
			// Do a sign distance-fix
			if(point.sign==null) continue; // nothing to do
			// set sign and sign distance for previous namepoints
			for(int sn = i-1; sn>=0; sn--) {
				ExitPoint pt = getNamedPoint(sn);
				if(pt instanceof TurnPoint || pt.sign!=null) break;
				int setSignDist = 2000 - (point.cumulativeDistance - pt.cumulativeDistance);
				if(setSignDist<=0) break; // stop if beyond 2000 meters
				pt.setSign(point.sign, setSignDist);
			}
		}
		totalTime = time;
		complete = input.readBoolean();
	}
	
	/**
	 * With the low bit clear, one byte holds the value shifted left once, so 10 gives 5 and -6
	 * gives -3. With it set, a second unsigned byte supplies the low eight bits, so 3 then 16
	 * gives 256 + 16 = 272.
	 */
	private int readCompactInt(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if ((b & 1) == 1)
			return ((b & ~1) << 7) | input.read();
		return b >> 1;		
	}
	
	public int getNodeCount() {
		return nodes.length;
	}
	
	public RoutePoint getNode(int index) {
		return nodes[index];
	}
	
	public int getNamedPointCount() {
		return namedPointIndices.length;
	}
	
	public ExitPoint getNamedPoint(int index) {
		return (ExitPoint)nodes[namedPointIndices[index]];
	}
	
	public int getTurnCount() {
		return turnIndices.length;
	}

	public TurnPoint getTurn(int index) {
		return (TurnPoint)nodes[turnIndices[index]];
	}
	
	public TurnPoint getLastTurn() {
		return (TurnPoint)nodes[turnIndices[turnIndices.length-1]];
	}
	
	public int getTurnIndex(int turn) {
		return turnIndices[turn];
	}
	
	/**
	 * A linear search for the named point at the same node as the turn; it returns -1 when none
	 * matches.
	 */
	public int findNamedPointIndex(int turn) {
		int idx = -1;
		for (int i= 0; i < namedPointIndices.length; i++) {
			if (namedPointIndices[i] == turnIndices[turn]) {
				idx = i;
				break;
			}
		}
		return idx;		
	}
	
	public int getSegment(int index) {
		return nodes[index].segment;
	}
	
	public int getNamedPointTurnIndex(int index) {
		return getNodeTurnIndex(namedPointIndices[index]);
	}
	
	/**
	 * Uses the node's segment number as a named-point index.
	 */
	public int getNodeTurnIndex(int index) {
		return getNamedPoint(nodes[index].segment).turnIndex;
	}
	
	/**
	 * Returns a bearing from the turn's node. If the node two ahead lies within 20, it aims three
	 * ahead; otherwise, if the next node lies within 20, it aims two ahead; otherwise it aims at
	 * the next node. The last node gives 0.
	 */
	public int getTurnTime(int turn) {
		final int index = getTurnIndex(turn);
		final int len = nodes.length;
		RoutePoint nodec = nodes[index];
		if (index + 3 < len && nodec.distanceTo(nodes[index + 2]) < 20) {
			return nodes[index].bearingTo(nodes[index + 3]);
		} else if (index + 2 < len && nodec.distanceTo(nodes[index + 1]) < 20) {
			return nodec.bearingTo(nodes[index + 2]);
		} else if (index + 1 < len) {
			return nodec.bearingTo(nodes[index + 1]);
		} else {
			return 0;
		}
	}

	public int getNodeTime(int index) {
		final int len = nodes.length;
		RoutePoint nodec = nodes[index];
		if (index + 3 < len && nodec.distanceTo(nodes[index + 2]) < 20) {
			return nodes[index].bearingTo(nodes[index + 3]);
		} else if (index + 2 < len && nodec.distanceTo(nodes[index + 1]) < 20) {
			return nodec.bearingTo(nodes[index + 2]);
		} else if (index + 1 < len) {
			return nodec.bearingTo(nodes[index + 1]);
		} else {
			return 0;
		}
	}

	/**
	 * Until load runs again, accessors that read the arrays throw NullPointerException.
	 */
	public void clear() {
		nodes = null;
		namedPointIndices = null;
		turnIndices = null;
		bounds = null;
		owner = null;
		guide = null;
		data = null;
	}

}
