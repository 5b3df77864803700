/*
 * Describes one GPS receiver in a selection list: a label returned by toString, an address, and a
 * current flag for the receiver matching the configured device address. updateState fills
 * displayName and current, so it has to run before getSubtext gives a useful value.
 */
package se.pridatra.lp.gps;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListItem;

public class GpsEntry implements ListItem {
    protected String label;
    public String displayName;
    public String address = null;
    public boolean current = false;

    protected GpsEntry() {
    }

    public GpsEntry(String label, String address) {
        this.label = label;
        this.address = address;
    }

    /**
     * A match at index 0 of the address does not count. A null address throws.
     */
    public boolean matchesGpsUrl() {
        return Settings.deviceAddress != null && Settings.deviceAddress.indexOf(address) > 0;
    }

    public boolean isInternalGps() {
        return GpsSource.INTERNAL_ADDRESS.equals(address);
    }

    public void paint(Graphics g, int x, int y, int method) {
        // Icon 15 marks the internal receiver and icon 14 any other.
        NavigationUtils.drawSpriteByName(g, "/icons.png", isInternalGps() ? 15 : 14, 16, 0, x, y, method);
    }

    public boolean isExpandable() {
        return false;
    }

    public String getSubtext() {
        // The current entry shows a fixed label; any other shows its address, or null for the
        // internal receiver.
        return current ? "Nuvarande GPS" : displayName;
    }

    public boolean isHighlighted() {
        return !current;
    }

    public void updateState() {
        try {
            if (address != null && address.equals(GpsSource.INTERNAL_ADDRESS)) {
                displayName = null;
            } else {
                displayName = address;
            }
            // With a device address configured, a null address makes matchesGpsUrl throw; the
            // catch then clears the label, so toString returns null.
            current = matchesGpsUrl();
        } catch (Exception e) {
            label = null;
        }
    }

    public String toString() {
        return label;
    }
}
