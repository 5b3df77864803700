package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Point;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.SortableItem;

/** This is a marker to draw other items that need to be sorted. */
public final class Marker3D extends Node3D implements SortableItem {
	/** Marker position. */
	public Point position = null;
	/** Object associated with the marker. */
	public Object payload = null;
	/** Marker type. */
	public int kind = 0;

	/** Creates a marker. */
	public Marker3D(int kind, Point position, Object payload) {
		this.kind = kind;
		this.position = position;
		this.payload = payload;
	}

	/**
	 * This never returns 0, so markers with equal depth still get an order.
	 */
	public int compare(Object listItem, int listIndex) {
		return ((Marker3D) listItem).depth - depth < 0 ? -1 : 1;
	}

	/** Draws the marker. */
	public void draw(Graphics g, Map3DView map) {
		ScreenPoint sp = map.project(this);
		// Markers that do not project, or that project off-screen, are skipped.
		if (sp == null || !sp.isVisible()) return;
		switch (kind) {
		case 0: RouteStep.drawEndpoint(g, sp); break;
		case 1: case 2: RouteStep.drawStep(g, sp); break;
		// Kind 3 needs a Destination payload, drawn only at depth below 500. Kind 4 needs an
		// Address payload.
		case 3:
			Destination dest = (Destination) payload;
			if (depth < 500) dest.draw(g, sp.screenX, sp.screenY, 3);
			break;
		case 4:
			Address addr = (Address) payload;
			addr.draw(g, sp.screenX, sp.screenY, 3);
			break;
		}
	}
}
