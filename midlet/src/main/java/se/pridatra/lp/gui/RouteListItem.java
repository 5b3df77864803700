/*
 * Row model for one route stop, built by RouteListScreen.rebuildList each time the list is
 * rebuilt. The constructor reads any recorded time once, so a row reflects the route state at that
 * moment. The text methods pick a recorded time for stops before the next stop index, live
 * navigation figures while the list is unedited, dots while an edited list awaits the server, and
 * the values onResult stores.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Item;

/**
 * Single row in {@link RouteListScreen}.
 */
class RouteListItem implements Item {

    RouteItem item;
    /**
     * -1 until RouteListScreen.onResult sets it from the server answer; -1 in either field makes
     * the texts show dots.
     */
    public int arrivalMinutes;
    public int departureMinutes;
    public int index;
    private boolean last;
    private boolean showTime;
    /**
     * False for stops not yet in the active route; drawIcon then adds an overlay.
     */
    boolean plain;
    private Calendar time;
    boolean planned;
    boolean actual;
    private boolean hideTime;
    private final RouteEditScreen owner;

    /**
     * Fields get defaults and are then overwritten. loadTimes must run last because it reads item
     * and index.
     */
    RouteListItem(RouteEditScreen rListScreen, RouteItem place_, int idx_, boolean endFlag_, boolean newFlag_, boolean disableTimeDisplay) {
        this.owner = rListScreen;
        this.item = null;
        this.arrivalMinutes = -1;
        this.departureMinutes = -1;
        this.index = -1;
        this.last = false;
        this.showTime = true;
        this.plain = true;
        this.time = null;
        this.planned = false;
        this.actual = false;
        this.hideTime = false;
        this.item = place_;
        this.index = idx_;
        this.last = endFlag_;
        this.plain = newFlag_;
        this.hideTime = disableTimeDisplay;
        this.loadTimes();
    }

    private void loadTimes() {
        // Arrival time is checked before departure time, so a recorded arrival wins and sets
        // actual; otherwise a departure sets planned.
        if (this.index >= Lightpilot.navigation.getRoute().getNextStopIndex()) {
            // only stops before the route offset carry a recorded time
            return;
        } else if (Lightpilot.navigation.getRoute().arrivalTimes.containsKey(this.item)) {
            // actual time
            this.time = Calendar.getInstance();
            this.time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().arrivalTimes.get(this.item)).longValue()));
            this.actual = true;
        } else if (Lightpilot.navigation.getRoute().departureTimes.containsKey(this.item)) {
            // planned time
            this.time = Calendar.getInstance();
            this.time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().departureTimes.get(this.item)).longValue()));
            this.planned = true;
        }
    }

    /**
     * Called from RouteListScreen.onResult with the address returned for this stop; a null address
     * changes nothing.
     */
    public void attachInfo(Address addess_) {
        // An address already set is never replaced. The name is replaced only when it equals
        // StringTable.strings[33].
        if (item.detail == null && addess_ != null) {
            item.detail = addess_;
            if (StringTable.strings[33].equals(item.getName())) {
                item.setName(addess_.getDisplayName());
            }
        }
    }

    public String toString() {
        return item.toString();
    }

    /**
     * Implemented from {@link Item}.
     */
    public boolean isSelectable() {
        return item.isExpandable();
    }

    /**
     * Implemented from {@link Item}.
     *
     * @return 0 for stops at or after the route offset, 2 for earlier ones
     */
    public int getVisibilityIndex() {
        return (index >= Lightpilot.navigation.getRoute().getNextStopIndex()) ? 0 : 2;
    }

    public short getIconCode() {
        return item.iconType;
    }

    public void setShowTime(boolean show_) {
        this.showTime = show_;
    }

    public String getDisplayText() {
        String line = "";
        if (this.actual) {
            line = MapUtil.formatLocalized(497, MapUtil.formatTime(this.time));
        } else if (this.planned) {
            line = MapUtil.formatLocalized(498, MapUtil.formatTime(this.time));
        } else {
            line = StringTable.strings[19] + ": ";
            // Live distance applies only while the list is unedited and no server result has
            // cleared showTime.
            if (this.showTime && !this.hideTime) {
                line += MapUtil.formatDistanceShort(Math.abs(Lightpilot.navigation.getDistanceTo(index)), false);
            } else if (this.arrivalMinutes == -1 || this.departureMinutes == -1) {
                // no server info yet => displaying dots
                line += "...";
            } else {
                line += MapUtil.formatDistanceShort(arrivalMinutes, false) + ' ';
            }
        }
        return line;
    }

    public String getDistanceText() {
        String line = null;
        // Rows with a recorded time have no second line and return null.
        if (!this.actual && !this.planned) {
            line = StringTable.strings[18] + ": ";
            if (this.showTime && !this.hideTime) {
                // Same three-way choice as getDisplayText, using duration instead of distance.
                line += MapUtil.formatDuration(Math.abs(Lightpilot.navigation.getDurationTo(index)), false, 1);
            } else if (this.arrivalMinutes == -1 || this.departureMinutes == -1) {
                line += "...";
            } else {
                line += MapUtil.formatDuration(this.departureMinutes, false, 0);
            }
        }
        return line;
    }

    public void drawIcon(Graphics g, int x_, int y_, int arrowSize_) {
        // The flag drawing receives whether more stops follow, whether a time is recorded, and the
        // row's index.
        TurnInstruction.drawFlagAt(g, x_, y_, !this.last, this.actual || this.planned, this.index, arrowSize_);
        if (!this.plain) {
            MapUtil.drawIconPlain(g, x_, y_, "newFlagOverlay_22x22", arrowSize_);
        }
    }

    public int getSubtype() {
        return 1;
    }
}
