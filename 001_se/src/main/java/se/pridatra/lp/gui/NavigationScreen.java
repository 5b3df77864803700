/*
 * Abstract base for the map screen registered as screen 3. Subclasses supply zooming, focusing,
 * route and track display, speed, scale and position prediction. navState limits interaction:
 * state 4 blocks moving, and states 4 and 5 block zooming and rotating. The static isNavigating
 * reports state 4 only while screen 3 is the current view. Other screens pass routes in through
 * setRoute.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.Track;
import se.pridatra.lp.util.TrafficMessage;

public abstract class NavigationScreen extends BaseScreen {
	protected byte navState = 0;
	public boolean hasUpdate = false;
	/**
	 * Initial zoom value of each screen.
	 */
	public float zoomLevel = 8534.0f;
	public GeoPoint currentPosition = null;
	public RouteLeg routeList = null;
	public boolean followingRoute = true;
	public static float defaultScale = 75600;
	public static float defaultSpeed = 22.7f;
		
	public abstract void zoomTo(final GeoBounds boundingBox, final MapItem destination);
	public abstract void focusItem(final MapItem item);
	public abstract void focusItem(final MapItem item, boolean center);
	public abstract void showRouteInfo(final Route route);
	public abstract float getSpeed();
	public abstract void setRoute(RouteLeg route);
	public abstract void setTrack(Track track);
	public abstract void showTraffic(TrafficMessage message);
	public abstract GeoPoint positionAt(float seconds);
	/**
	 * The shared default scale is returned unless a subclass overrides it.
	 */
	public float getScale() { return defaultScale; }
	public abstract void setScale(float scale);
	
	public NavigationScreen(GameView view, int menuId) {
		super(view, menuId, 3);
		titleText = TextTable.texts[146];
	}
	
	public void onResume() { }
	
	protected int getMapSize() {
		// Integer division makes this stepwise. For a 240x320 view, 320/30 is 10, doubled to 20,
		// so the result is 400.
		int sz = Math.max(viewWidth, viewHeight) / 30 * 2;
		return sz * sz;
	}
	
	protected boolean canMove() { return navState != 4; }

	protected boolean canZoom() {
		return navState != 4 && navState != 5;
	}

	protected boolean canRotate() {
		return navState != 4 && navState != 5;
	}
	
	public abstract void updateView();

	public static boolean isNavigating() {
		// Returns false whenever another view type is showing, whatever screen 3's state is.
		if (Lightpilot.getViewType() == 3) {
			NavigationScreen ms = (NavigationScreen) Lightpilot.getScreen(3);
			return ms.navState == 4;
		}
		return false;
	}


}
