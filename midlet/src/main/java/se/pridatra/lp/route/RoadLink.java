/*
 * A route node that starts a link, carrying road name, type, speed, width, direction signs and the
 * index of the next turn. Route.read fills in time and copies sign arrays backwards through
 * setSigns.
 */
package se.pridatra.lp.route;

public class RoadLink extends RouteNode {

	public String name = null;
	public byte roadType = 0;
	public short speed = 0;
	public short width = 0;
	public String[] signs = null;
	public short limit = 2000;
	public short turnIndex = 0;
	public int time = 0;

	RoadLink(int lat, int lng, String name, int roadType, int speed, int width,
			String[] signs, int segmentIndex, int segmentTurn) {
		super(lat, lng, segmentIndex);
		this.name = name;
		this.roadType = (byte) roadType;
		// A zero speed becomes 1 because Route.read divides by it when timing links.
		this.speed = (speed == 0) ? (short) 1 : (short) speed;
		this.width = (short) width;
		this.signs = signs;
		this.turnIndex = (short) segmentTurn;
		// Name must not be null. Only the first "%J" is replaced; for example "%J151" becomes
		// "Avfart 151".
		int i = name.indexOf("%J");
		if (i > -1) {
			StringBuffer buffer = new StringBuffer();
			String s = "Avfart";
			buffer.append(name.substring(0, i));
			buffer.append(Character.toUpperCase(s.charAt(0)));
			buffer.append(s.substring(1));
			buffer.append(' ');
			buffer.append(name.substring(i + 2));
			this.name = buffer.toString();
		}
	}

	public void setSigns(String[] signs, int limit) {
		this.signs = signs;
		// Route.read passes another link's array here, so several links can share one array.
		this.limit = (short) limit;
	}

	public void release() {
		super.release();
		name = null;
		// Because the array may be shared through setSigns, clearing its entries also empties it
		// for those links.
		if (signs != null) {
			for (int p = 0; p < signs.length; p ++) {
				signs[p] = null;
			}
			signs = null;
		}
	}
}
