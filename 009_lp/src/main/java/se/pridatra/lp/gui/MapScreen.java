/*
 * An abstract base for map screens that holds zoom, the current map point, the route list and a
 * visible flag, and declares the map operations other screens call, such as setRoute. Subclasses
 * supply scale, route, marker and point handling. scaleLimit and minZoom are static, so all map
 * screens share them.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceItem;

public abstract class MapScreen extends TitledScreen {
    public boolean active2 = false;
    public float zoomScale = 8534;
    public GeoPoint map = null;
    public CameraSite routeList = null;
    protected byte state = 0;
    public boolean visible = true;
    /**
     * Static, so a change affects every map screen; getScaleLimit returns it.
     */
    public static float scaleLimit = 75600;
    public float getScaleLimit() {
      return scaleLimit;
    }
    public static float minZoom = 22.7f;
    public abstract float getScale();
    public abstract void setRoute(CameraSite list);
    public abstract void reload();
    public abstract void showRoute(Route route);
    public abstract void addMarker(BoundingBox center, PlaceItem item);
    public abstract void addPoint(PlaceItem point);
    public abstract void selectPoint(PlaceItem point, boolean selected);
    public abstract boolean isRouteActive();
    public abstract GeoPoint getMapAt(float scale);
    protected int getMarkerSize() {
      // Returns the square of one thirtieth of the larger side; a 240 by 320 screen gives 10, so
      // 100.
      int size = Math.max(width, height) / 30;
      return size * size;
    }
    public MapScreen(se.pridatra.lp.gui.GameScreen overlay, int itemId) {
      super(overlay, itemId, 3);
       title=StringTable.strings[128];
     }
    
    public abstract void setScale(float newScale);
    public void onShow() {
    }
  }
