/*
 * Holds POI search parameters: distance range, flags, name pattern, category, origin and paging;
 * isSimplePattern is true for no pattern, or one of at most 30 characters without * or ?.
 */
package se.pridatra.lp.poi;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

public class PoiFilter {
	
	public int minDistance = 0;
	public int maxDistance = 0;
	public int flags = 0;
	public String pattern = null;
	public RouteItem category = null;
	public GeoPoint origin = null;
	public int offset = 0;
	public int count = 0;
	public int maxResults = -1;
	
	public boolean isSimplePattern() {
		if(pattern != null){
			return pattern.indexOf("*") == -1 && pattern.indexOf("?") == -1 &&
					pattern.length() <= 30;
		} else {
			return true;
		}
	}
	
}
