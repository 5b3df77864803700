package se.pridatra.lp.poi;

import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.GeoPoint;

/**
 * Request wrapping a search query.
 */
public class SearchQuery {
	public int orderIndex = -1;
	public int flags = 0;
	public int maxResults = 0;
	public int radius = 0;
	public String text = null;
	public Constants owner = null;
	public GeoPoint location = null;
	public int rating = 0;
	public int count = 0;
	
	/**
	 * A query without text counts as plain text. Otherwise the rule in the check below applies.
	 */
	public boolean isPlainText() {
		if (text != null) {
			/* Ren text: inga wildcards och högst 30 tecken */
			return (text.indexOf("*") == -1) && (text.indexOf("?") == -1) && text.length() <= 30;
		} else {
			return true;
		}
	}
}
