/*
 * Holds the parameters of one local search, with the pattern and target, radius and position, and
 * the result index and count.
 */
package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

public class SearchQuery
{
    public int index = -1;
    public int count = 0;

    public String pattern = null;
    public RouteItem target = null;
    public boolean enabled = true;
    public int radius = -1;
    public String title = null;
    public GeoPoint position = null;
    public int type = 0;

    /**
     * A pattern is plain when it has no '*' or '?' and is at most 30 characters long; "caf*" is
     * not plain, and a null pattern counts as plain.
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
        else return true;
    }
}
