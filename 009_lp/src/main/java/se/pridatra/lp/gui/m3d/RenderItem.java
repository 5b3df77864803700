/*
 * Holds one item of the 3D map scene: a position inherited from Vector3, a kind code, a source
 * point and a payload object. The kind decides how payload or source is cast and drawn, and each
 * draw first projects the position through RenderContext and skips items whose projection is null
 * or not visible. drawItem draws the item itself, while drawOverlay adds a second layer for kinds
 * 3 and 5 only.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.map.MapLabel;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.ClipPoint;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Sortable;
import se.pridatra.lp.util.TrafficMessage;

public final class RenderItem extends Vector3 implements Sortable {
  public GeoPoint source = null;
  public Object payload = null;
  public int kind = 0;

  public RenderItem(final int kind, final GeoPoint source, final Object payload) {
    this.kind = kind;
    this.source = source;
    this.payload = payload;
  }

  /**
   * Orders by y only: -1 when the other item's y is less than this one's, else 1, so equal values
   * never yield 0.
   */
  public int compareByKey(final Object o, final int reversed) {
    return (((RenderItem) o).y - y) < 0 ? -1 : 1;
  }

  public void drawOverlay(final Graphics g, final RenderContext rc, final int params) {
    ClipPoint cp;
    PlaceItem pi;
    MapLabel bubble;

    switch (kind) {
      case 3:
        cp = rc.project(this);
        if (cp != null && cp.isVisible()) {
          pi = (PlaceItem) payload;
          // Places are drawn only when y is under 500, in both this pass and drawItem.
          if (y < 500) {
            pi.paintSelection(g, cp);
          }
        }
        break;
      case 5:
        cp = rc.project(this);
        if (cp != null && cp.isVisible()) {
          bubble = (MapLabel) payload;
          bubble.drawMarker(g, cp.x, cp.y);
        }
        break;
    }
  }

  public void drawItem(final Graphics g, final RenderContext rc, final int params) {
    int stepIx;
    ClipPoint cp;
    RouteStep step;
    PlaceItem pi;
    MapLabel bubble;
    TrafficMessage tm;

    cp = rc.project(this);
    if (cp != null && cp.isVisible()) {
      switch (kind) {
        case 0:
          TurnInstruction.drawFlag(g, cp, false, false, -1);
          break;
        case 1:
          step = (RouteStep) source;
          stepIx = step.stepIndex;
          // First flag is true for every step but the route's last, second for steps before the
          // route's current index.
          TurnInstruction.drawFlag(g, cp, stepIx != (Lightpilot.navigation.getRoute().getSteps().size() - 1), stepIx < Lightpilot.navigation.getRoute().getCurrentIndex(), stepIx);
          break;
        case 2:
          TurnInstruction.drawWaypoint(g, cp);
          break;
        case 3:
          pi = (PlaceItem) payload;
          if (y < 500) {
            pi.draw(g, cp);
          }
          break;
        case 4:
          tm = (TrafficMessage) payload;
          tm.draw(g, cp.x, cp.y, (3));
          break;
        case 5:
          bubble = (MapLabel) payload;
          // The payload's selected flag is set on every draw and never cleared here.
          bubble.selected = true;
          bubble.drawLabel(g, cp.x, cp.y);
          break;
      }
    }
  }

}
