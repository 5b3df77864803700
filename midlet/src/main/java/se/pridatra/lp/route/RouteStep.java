/*
 * Head node of one route segment, carrying its road text, kind, speed, lanes, road names and the
 * waypoint it reaches. Route.read creates these for segment heads, uses TurnInstruction for steps,
 * and later fills cumulativeTime and stepIndex. Route.read's backward pass may replace names
 * through setNames.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.RouteItem;

public class RouteStep
        extends RouteNode {
    public String text;
    public byte kind;
    public short speed;
    public short lanes;
    public String[] names;
    /**
     * Distance over which names apply; 2000 unless setNames lowers it.
     */
    public short visibility;
    /**
     * The step counter at creation, stored as a short.
     */
    public short index;
    /**
     * The waypoint counter before this segment's own junction.
     */
    public int waypointIndex;
    public RouteItem junction;
    public int cumulativeTime;
    public int stepIndex;


    RouteStep(int lat, int lng, String text, int kind, int speed, int lanes, String[] names, int segment, int step, int waypointIndex,
              RouteItem junction) {
        super(lat, lng, segment);

        this.text = null;
        this.kind = 0;
        this.speed = 0;
        this.lanes = 0;
        this.names = null;
        visibility = 2000;
        index = 0;
        this.waypointIndex = 0;
        this.junction = null;
        cumulativeTime = 0;
        stepIndex = -1;

        this.text = text;
        this.kind = (byte) kind;
        // A zero speed becomes 1, so Route.read's time division never divides by zero.
        this.speed = (speed == 0) ? 1 : (short) speed;

        this.lanes = ((short) lanes);
        this.names = names;
        index = ((short) step);
        this.waypointIndex = waypointIndex;
        this.junction = junction;

        // text must not be null. Only the first "%J" is replaced, by StringTable entry 312
        // capitalised and followed by a space.
        int i = text.indexOf("%J");

        if (i > -1) {
            StringBuffer buffer = new StringBuffer();

            String str = StringTable.strings[312];

            buffer.append(text.substring(0, i));
            buffer.append(Character.toUpperCase(str.charAt(0)));
            buffer.append(str.substring(1));
            buffer.append(' ');
            buffer.append(text.substring(i + 2));

            this.text = buffer.toString();
        }
    }

    /**
     * The array is stored by reference, so several segments may share one names array.
     */
    public void setNames(String[] names, int visibility) {
        this.names = names;

        this.visibility = ((short) visibility);
    }

    public void release() {
        super.release();

        text = null;

        // The entries are cleared in place, so a names array shared through setNames is emptied
        // for every segment holding it.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                names[i] = null;
            }
            names = null;
        }
    }
}
