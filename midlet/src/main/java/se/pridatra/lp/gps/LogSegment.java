package se.pridatra.lp.gps;

import java.util.Vector;

/**
 * One segment of the trip log: {latitude, longitude} int pairs, with the segment type written
 * before its points.
 */
public class LogSegment extends Vector {

	public byte type = 0;
}
