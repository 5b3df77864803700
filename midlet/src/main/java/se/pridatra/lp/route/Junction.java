/*
 * Holds a decoded segment head with its label, turn code, exit number, angle and lane labels;
 * Route.read builds these and later copies labels backward with setLabels. The constructor sets a
 * zero exitNumber to 1, since Route.read divides by it, and release clears the strings after the
 * superclass release.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.RouteItem;

public class Junction extends RouteNode {
	public String label = null;
	public byte turnCode = 0;
	public short exitNumber = 0;
	public short angle = 0;
	public String[] labels = null;
	/**
	 * Default matches the 2000 limit Route.read uses when copying labels back.
	 */
	public short maxLookAhead = 2000;
	public short segmentNumber = 0;
	public int index = 0;
	public RouteItem node = null;
	public int cumulativeCost = 0;
	public int pointIndex = -1;

	Junction(int x, int y, String label, int turnCode, int exitNumber, int angle, String[] labels, int segmentNumber, int instructionIndex, int routePointIndex, RouteItem node) {
		super(x, y, segmentNumber);
		this.label = label;
		this.turnCode = (byte)turnCode;
		this.exitNumber = exitNumber == 0 ? (short)1:(short)exitNumber;
		this.angle = (short)angle;
		this.labels = labels;
		// Holds the instruction counter passed in, not the segment number.
		this.segmentNumber = (short)instructionIndex;
		this.index = routePointIndex;
		this.node = node;
		
		// label must be non-null. Text before %J is kept, then the table word with its first
		// letter uppercased and a space, then the text after %J.
		int symbol = label.indexOf("%J");
		if (symbol > -1) {
			// Replaces the %J placeholder with the capitalized junction word
			StringBuffer buffer = new StringBuffer();
			String junction = StringTable.strings[324];
			buffer.append(label.substring(0, symbol)); 
			buffer.append(Character.toUpperCase(junction.charAt(0)));
			buffer.append(junction.substring(1));
			buffer.append(' ');
			buffer.append(label.substring(symbol + 2));
			
			this.label = buffer.toString();
		}
	}


	public void setLabels(String[] labels, int lookAhead) {
		this.labels = labels;
		this.maxLookAhead = (short)lookAhead;
	}
	

	public void release() {
			super.release();
			label = null;
			if (labels != null) {
				for (int i = 0; i < labels.length; i++) {
					labels[i] = null;
				}
				labels = null;
			}
	}
	
	
}
