/*
 * An abstract base for map screens that holds shared map and route state, while subclasses supply
 * position, speed, zoom and routing. FavouritesScreen hands it lists through setRoute.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Strings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.RouteStep;

public abstract class NavigationScreen extends TitledScreen {

protected byte speedMode = 0;

public boolean followPosition = false;
/**
 * Initial map scale, changed through setZoom in subclasses.
 */
public float scale = 8534.0F;
public Coordinate mapData = null;

public RoadSegment routeData = null;
public boolean visible2 = true;

/**
 * Static, so every map screen shares it; getMaxTime returns it unless a subclass overrides that
 * method.
 */
public static float maxTimeSeconds = 75600.0F;
public static float updateIntervalSeconds = 22.7f;

public NavigationScreen(Display display, int variant) {
	super(display, variant, 3);

	title = Strings.text[136];
}

public abstract void refreshData();

public abstract float getSpeed();

public abstract void setDestination(PointOfInterest poi);
public abstract void setDestinationReached(PointOfInterest poi, boolean a);
public abstract void setRouteGuidance(Route route);
public abstract void setRoute(RoadSegment route);
public abstract void setRouteSegment(RouteStep segment, PointOfInterest dest);

public float getMaxTime() { return maxTimeSeconds; }

public abstract Coordinate getPosition(float delta);

public abstract void setZoom(float scale);

protected int getGridCellSize() {

	// The larger screen side divided by 30, in integer steps, then squared: 240 by 320 gives 320 /
	// 30 = 10, then 100.
	int size = Math.max(width, height);
	size /= 30;
	size *= size;

	return size;
}

public void onShow() {
}

public abstract boolean isReady();

}
