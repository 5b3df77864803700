/*
 * Holds one map marker of kind 0 to 4 with its ground point and payload, and inherits Vec3 so
 * MapDrawer3D can store the marker's camera-space position in it. The drawer sorts markers through
 * compare and then calls draw, which projects the stored position and paints a flag, waypoint, POI
 * or traffic icon.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ItemComparator;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;

public final class RouteMarker extends Vec3 implements ItemComparator {

    // 0=route end-point
    // 1=next turn point
    // 2=turn point
    // 3=POI
    // 4=traffic message
    public int kind;
    public GeoPoint point;
    public Object data;

    //---------------------------------------------------------------

    public RouteMarker(int kind, GeoPoint p, Object data) {
        this.point = null;
        this.data = null;
        this.kind = 0;
        this.kind = kind;
        this.point = p;
        this.data = data;
    }

    /**
     * Orders by depth y, returning −1 when key is nearer than this and 1 otherwise, never 0.
     */
    public int compare(Object key, int search) {
        return ((RouteMarker) key).y - this.y < 0 ? -1 : 1;
    }

    //---------------------------------------------------------------

    public void draw(Graphics g, MapDrawer3D parent) {
        // Skips markers behind the camera or off screen; POIs are drawn only at depth below 500.
        Pointer p = parent.project(this);
        if (p == null) return;
        if (!p.isInside()) return;

        switch (kind) {
            case 0: Turn.drawFlag(g, p); break;
            case 1:
            case 2: Turn.drawWaypoint(g, p); break;
            case 3:
                RouteItem item = (RouteItem)data;
                if (y < 500) {
                    item.paint(g, p.x, p.y, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 4:
                ((TrafficMessage)data).paint(g, p.x, p.y, Graphics.VCENTER | Graphics.HCENTER);
                break;
        }
    }
}
