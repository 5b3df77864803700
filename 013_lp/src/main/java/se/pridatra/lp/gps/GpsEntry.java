package se.pridatra.lp.gps;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.MapWidget;

/**
 * Selectable GPS device entry compared against the configured GPS address.
 */
public class GpsEntry implements MapWidget {
    protected String label;
    public String displayName;
    public String routeName = null;
    public boolean current = false;

    protected GpsEntry() {
    }

    public GpsEntry(String label, String routeName) {
        this.label = label;
        this.routeName = routeName;
    }

    /**
     * A match at index 0 of the address does not count. A null routeName throws.
     */
    public boolean matchesActiveRoute() {
        return Settings.gpsAddress != null && Settings.gpsAddress.indexOf(routeName) > 0;
    }

    public boolean isRouteSelected() {
        return GpsSource.INTERNAL_ADDRESS.equals(routeName);
    }

    public void paintIcon(Graphics g, int x, int y, int method) {
        Format.drawTile(g, "/icons.png", isRouteSelected() ? 15 : 14, 16, 0, x, y, method);
    }

    public boolean isEnabled() {
        return false;
    }

    public String getDisplayName() {
        return current ? "Nuvarande GPS" : displayName;
    }

    public boolean isNotCurrent() {
        return !current;
    }

    /**
     * The internal address gets no display name. Any exception clears label, so toString then
     * returns null.
     */
    public void updateState() {
        try {
            if (routeName != null && routeName.equals(GpsSource.INTERNAL_ADDRESS)) {
                displayName = null;
            } else {
                displayName = routeName;
            }
            current = matchesActiveRoute();
        } catch (Exception e) {
            label = null;
        }
    }

    public String toString() {
        return label;
    }
}
