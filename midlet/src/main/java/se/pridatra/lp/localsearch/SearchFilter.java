/*
 * Holds the parameters of one search request; isSimple reports whether the query is short and has
 * no wildcard characters.
 */
package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

/**
 * Parameters of a search request.
 */
public class SearchFilter {

    public int limit = -1;
    public int offset = 0;
    public String query = null;
    public RouteItem category = null;
    public int categoryId = -1;
    public String label = null;
    public GeoPoint position = null;
    public int radius = 0;
    public String keyword = null;

    /**
     * A null query counts as simple; "cafe*" does not, and neither does any query longer than 30
     * characters.
     */
    public boolean isSimple() {
        if (this.query != null) {
            return this.query.indexOf("*") == -1 && this.query.indexOf("?") == -1 && this.query.length() <= 30;
        }
        return true;
    }
}
