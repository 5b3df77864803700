/*
 * Holds the parameters of one POI search, namely pattern, target, radius and position, together
 * with paging (offset, limit) and a sort order.
 */
package se.pridatra.lp.poi;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

public class PoiSearchQuery
{
    public int index = -1;
    public int count = 0;
    public int offset = 0;
    public int limit = 0;
    public int order = 0;

    public String pattern = null;
    public RouteItem target = null;
    public boolean enabled = true;
    public int radius = -1;
    public String title = null;
    public GeoPoint position = null;
    public int type = 0;

    /**
     * A pattern is plain when it has no '*' or '?' and is at most 30 characters long; "ab?" is not
     * plain, and a null pattern counts as plain.
     */
    public boolean isPlainText()
    {
        if (pattern != null)
        {
            // Check if the pattern is plain text

            return pattern.indexOf("*") == -1 &&
                   pattern.indexOf("?") == -1 &&
                   pattern.length() <= 30;
        }
        return true;
    }
}
