/*
 * Adds a named waypoint's label, speed, sign, turn position and arrival time to a route position.
 */
package se.pridatra.lp.route;

/**
 * RoutePoint with information about a named place or road.
 */
public class ExitPoint extends RoutePoint {
	public String name = null;
	public byte signType = 0;
	public short speed = 0;
	public String[] sign = null;
	public short signDistance = 2000;
	public short turnIndex = 0;
	public int time = 0;
	
	ExitPoint(int longitude, int latitude, String name, int signType, int speed, String[] sign, int segment, int turnIndex) {
		super(longitude, latitude, segment);
		this.name = name;
		this.signType = (byte)signType;
		// A speed of 0 becomes 1, which keeps Route's time division from dividing by zero.
		this.speed = speed == 0 ? 1 : (short)speed;
		this.sign = sign;
		this.turnIndex = (short)turnIndex;
		// Replace %J with "Avfart".
		int j = name.indexOf("%J");
		if (j > -1) {
			StringBuffer sb = new StringBuffer();
			String nj = "Avfart";
			sb.append(name.substring(0, j));
			sb.append(Character.toUpperCase(nj.charAt(0)));
			sb.append(nj.substring(1));
			sb.append(' ');
			sb.append(name.substring(j+2));
			this.name = sb.toString();
		}		
	}
	/**
	 * Route calls this to copy a later sign back onto earlier points, with dist being what remains
	 * of 2000.
	 */
	public void setSign(String[] sign, int dist) {
		this.sign = sign;
		this.signDistance = (short)dist;
	}
}
