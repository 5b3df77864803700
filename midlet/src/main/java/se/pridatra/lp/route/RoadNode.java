/*
 * Holds one road record of a parsed route: name, type, weight, angle, optional alternate names
 * with their reach, the number of turns read before it and a linked node. Route.load builds one
 * per plain road record, then sets order and cumulativeDistance and may replace the alternates
 * through setAlternates.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.RouteItem;

public class RoadNode extends RouteNode {
	public String name = null;
	public byte type = 0;
	public short weight = 0;
	public short angle = 0;
	public String alternateNames[] = null;
	public short maxDistance = 2000;
	public short level = 0;
	public int nodeIndex = 0;
	public RouteItem linkedNode = null;
	public int cumulativeDistance = 0;
	public int order = -1;

	RoadNode(int y_, int x_, String name_, int type_, int weight_, int angle_, String alternateNames_[], int roadIdx_, int turnIdx_, int pathIdx_, RouteItem linkedNode_) {
		super(y_, x_, roadIdx_);
		
		this.name = name_;
		this.type = (byte)type_;
		// A zero weight becomes 1, so Route.load's time step never divides by zero.
		this.weight = weight_ != 0 ? (short)weight_ : 1;
		this.angle = (short)angle_;
		this.alternateNames = alternateNames_;
		this.level = (short)turnIdx_;
		this.nodeIndex = pathIdx_;
		this.linkedNode = linkedNode_;

		// name_ must not be null. %J is replaced by text 334 with its first letter upper-cased and
		// a space after it, e.g. "X%JY" with text "abc" becomes "XAbc Y".
		int ofs = name_.indexOf("%J");
		if (ofs > -1) {
			StringBuffer nn = new StringBuffer();
			String suffix = TextTable.texts[334];
			nn.append(name_.substring(0, ofs));
			nn.append(Character.toUpperCase(suffix.charAt(0)));
			nn.append(suffix.substring(1));
			nn.append(' ');
			nn.append(name_.substring(ofs + 2));
			this.name = nn.toString();
		}
	}

	public void setAlternates(final String[] altNames, final int refDistance) {
		this.alternateNames = altNames;
		this.maxDistance = (short)refDistance;
	}

	public void release() {
		super.release();
		this.name = null;
		if (this.alternateNames != null) {
			for (int i = 0; i < this.alternateNames.length; ++i)
				this.alternateNames[i] = null;
			this.alternateNames = null;
		}
	}
}
