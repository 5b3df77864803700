package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ItemComparator;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;

/** This is a marker to draw other items that need to be sorted. */
public final class Marker3D extends Vec3 implements ItemComparator {
	/** Marker position. */
	public GeoPoint position = null;
	/** Object associated with the marker. */
	public Object payload = null;
	/** Marker type. */
	public int kind = 0;

	/** Creates a marker. */
	public Marker3D(int kind, GeoPoint position, Object payload) {
		this.kind = kind;
		this.position = position;
		this.payload = payload;
	}

	/**
	 * This never returns 0, so markers with equal depth still get an order.
	 */
	public int compare(Object listItem, int listIndex) {
		return ((Marker3D) listItem).y - y < 0 ? -1 : 1;
	}

	/** Draws the marker. */
	public void draw(Graphics g, MapDrawer3D map) {
		Pointer sp = map.project(this);
		// Markers that do not project, or that project off-screen, are skipped.
		if (sp == null || !sp.isInside()) return;
		switch (kind) {
		case 0: Turn.drawFlag(g, sp); break;
		case 1: case 2: Turn.drawWaypoint(g, sp); break;
		// Kind 3 needs a RouteItem payload, drawn only at depth below 500. Kind 4 needs a
		// TrafficMessage payload.
		case 3:
			RouteItem dest = (RouteItem) payload;
			if (y < 500) dest.paint(g, sp.x, sp.y, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 4:
			TrafficMessage addr = (TrafficMessage) payload;
			addr.paint(g, sp.x, sp.y, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
	}
}
