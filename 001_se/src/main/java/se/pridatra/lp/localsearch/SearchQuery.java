package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;

/**
 * Parameters of a local search query.
 */
public class SearchQuery {

    public int flags;

    public int maxResults;

    /** Main query string. */
    public String text;

    public MapItem area;

    public int distance;

    public String label;

    public GeoPoint position;

    public int offset;

    public String hint;

    public String language;

    public SearchQuery() {
        // maxResults and distance start at -1, not 0.
        maxResults = -1;
        flags = 0;
        distance = -1;
    }

    /**
     * True if the query text has no wildcards and is at most 30 characters.
     */
    public boolean isPlainText() {
        // A null text counts as plain. A 31-character text without wildcards does not.
        if (text != null) {
            return text.indexOf("*") == -1 && text.indexOf("?") == -1 && text.length() <= 30;
        } else
            return true;
    }
}
