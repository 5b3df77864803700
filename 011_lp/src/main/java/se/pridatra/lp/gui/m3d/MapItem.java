/*
 * Stores a world coordinate, a kind code and a payload, and paints them on a Map3DView. Both paint
 * passes project the item through the view and draw only visible points, with the kind choosing
 * how the payload is drawn. The comparison orders items by the distance field.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.map.MapMarker;
import se.pridatra.lp.route.RouteItem;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Point;
import se.pridatra.lp.util.ProgressBar;
import se.pridatra.lp.util.Sortable;

public final class MapItem
extends MapElement
implements Sortable
{
	public MapItem(int kind, Coordinate world, Object data) {
		this.kind = kind;
		this.source = world;
		this.payload = data;
	}

	public Coordinate source = null;

	public Object payload = null;

	public int kind = 0;

	/**
	 * Never returns 0. Example: this at 300 and other at 100 gives 100-300 < 0, so -1, which puts
	 * the farther item first.
	 */
	public int compareDistance(Object other, int criteria) {
		return ((MapItem)other).distance-distance < 0 ? -1 : 1;
	}

	public void paintMain(Graphics g,	Map3DView parent, int depth) {
		Point p = parent.project(this);
		if (p != null && p.isVisible()) {
			switch (kind) {
			case 0:
				TurnInstruction.drawIcon(g, p, false,false, -1);
				break;
			case 1: {
				// Here the source must be a RouteItem. Its index marks the last waypoint, which
				// gets a false flag, and waypoints before the route's current index.
				int index = ((RouteItem)source).index;
				TurnInstruction.drawIcon(g, p,
					index != Lightpilot.navigator.getRoute().getWaypoints().size()-1,
					index < Lightpilot.navigator.getRoute().getCurrentIndex(),
					index);
				break;
			}
			case 3: { // POI
				Place poi = (Place)payload;
				// POIs at a distance of 500 or more are not drawn.
				if (distance < 500) {
					poi.drawAt(g, p);
				}
				break;
			}
			case 2:
				TurnInstruction.drawWaypointMarker(g, p);
				break;
			case 4:
				((ProgressBar)payload).draw(g, p.x, p.y, 3);
				break;
			case 5:
				MapMarker item = (MapMarker)payload;
				item.active = true;
				item.paint(g, p.x, p.y);
				break;
			default:
				break;
			}
		}
	}

	public void paintOverlay(
		Graphics g,
		Map3DView parent,
		int depth)
	{
		// Only markers and POIs have an overlay; the other kinds draw nothing here.
		switch (kind) {
		case 5: {
			Point p = parent.project(this);
			if (p != null && p.isVisible()) {
				((MapMarker)payload).paintOverlay(g, p.x, p.y);
			}
			break;
		}
		case 3: { // POI
			Point p = parent.project(this);
			if (p != null && p.isVisible()) {
				Place poi = (Place)payload;
				if (distance < 500) {
					poi.drawHighlight(g, p);
				}
			}
			break;
		}
		}
	}
}
