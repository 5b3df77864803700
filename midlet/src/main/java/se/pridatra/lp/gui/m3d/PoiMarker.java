/*
 * Places a point of interest or a plain route point in the 3D map so MapDrawer3D can project it,
 * then draws it at the projected screen position. Markers built from a Poi take its location and
 * type 3; the other constructor leaves poi null and keeps the given type. compare supplies the
 * ordering through y, and draw picks the marker's look from poi and type.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Ordered;
import se.pridatra.lp.util.Pointer;

/**
 * A Vec3 subclass, so the drawer can project it. Ordered compares by y.
 */
public final class PoiMarker extends Vec3 implements Ordered {
    public GeoPoint position = null;
    public Poi         poi   = null;    
    /**
     * Read only when poi is null: 0 draws a flag, any other value a waypoint.
     */
    private int        type  = 0;

    //--------------------------------------------------------------------------
    public PoiMarker(Poi poi) {
        super();
        this.position = poi.location;
        this.poi = poi;
        this.type = 3;
    }

    //--------------------------------------------------------------------------
    public PoiMarker(GeoPoint position, int type) {
        super();
        this.position = position;
        this.type = type;
    }

    //--------------------------------------------------------------------------
    public int compare(Object o) {
        PoiMarker m = (PoiMarker)o;
        // Returns -1 when this marker's y is larger than the other's, else 1; it never returns 0,
        // so equal y values still get an order.
        return (m.y - y < 0) ? -1 : 1;
    } // compare    

    //--------------------------------------------------------------------------
    public void draw(Graphics g, MapDrawer3D drawer) {
        Pointer loc = drawer.project(this);

        // Nothing is drawn when projection fails or lands outside the view.
        if(loc != null && loc.isInside()) {
            if(poi != null) {
                // Category 370 is drawn as its outlined name instead of an icon, at any y; other
                // POIs draw their icon only while y is below 500.
                if(poi.categoryId == 370) {
                	ListScreen.titleStyle.drawOutlinedText(g, poi.getName(), true, loc.x, loc.y, 
                			79,
                			78);
                }
                else if(y < 500) {
                	poi.paint(g, loc.x, loc.y, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if(type == 0) {
                    Turn.drawFlag(g, loc);
                }
                else {
                    Turn.drawWaypoint(g, loc);
                }
            }
        }
    }
} // PoiMarker
