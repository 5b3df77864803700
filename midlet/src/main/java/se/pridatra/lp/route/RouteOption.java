package se.pridatra.lp.route;

import java.util.Vector;

/**
 * Represents a routing option.
 */

public class RouteOption {
	private static Vector options = null;
	private int type = 0;
	
	public static Vector getOptions(){
		if(options==null){
			options = new Vector(10);
			options.addElement(new RouteOption(0)); // Fastest
			options.addElement(new RouteOption(1)); // Simple
			options.addElement(new RouteOption(2)); // Shortest
			options.addElement(new RouteOption(3)); // No motorway
			options.addElement(new RouteOption(4)); // Prefer motorway
			options.addElement(new RouteOption(5)); // Avoid motorway
			options.addElement(new RouteOption(7)); // Pedestrian
			options.addElement(new RouteOption(8)); // No tolls			
			options.addElement(new RouteOption(100)); // compass guidance mode
		}
		return options;
	}

	/**
	 * Returns the string associated to the route option.
	 */
	public static String getLabel(int i){
		switch (i) {
			case 0: return "Snabbaste";
			case 1: return "Enklaste";
			case 2: return "Kortaste";
			case 3: return "Ej motorväg";
			case 4: return "Föredra motorväg";
			case 5: return "Undvik motorväg";
			case 7: return "Fotgängare";
			case 8: return "Inga vägtullar (Sthlm)";			
			case 9: return "Undvik trafikincidenter";
			case 100: return "Kompassläge"; 
		}
		return "Unknown";
	}

	/** 
	 * Creates RouteOption with the provided type.
	 */	
	public RouteOption(int type){ this.type = type; }
	
	/**
	 * Returns the type.
	 */
	public int getType() { return type; }

	/**
	 * Returns the string associated to the route option.
	 */
	public String toString() { return getLabel(type); }
	
}
