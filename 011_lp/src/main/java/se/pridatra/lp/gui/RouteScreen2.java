package se.pridatra.lp.gui;

import se.pridatra.lp.Resources;
import se.pridatra.lp.route.RouteRecord;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.DestinationList;
import se.pridatra.lp.util.MapFrame;
import se.pridatra.lp.util.RouteStep;

/**
 * Route display screen.
 *
 */
public abstract class RouteScreen2 extends TitleBarScreen
{
	/** Designates the route overview mode. */
	protected byte viewMode = 0;


	// -----------------------------------------------------------------------
	// Member attributes.
	// -----------------------------------------------------------------------

	/** Active flag. */
	public boolean active = false;

	/** Scale of the map view. */
	public float scale = 8534.0F;

	/** The route frame this screen is currently showing. */
	public MapFrame currentRoute = null;

	/** The items of the route. */
	public DestinationList routeItems = null;

	/** True to show map if we have a route. */
	public boolean showMap = true;

	/** Maximum route distance. */
	public static float maxRouteDistance = 75600.0F;

	/** Distance threshold. */
	public static float threshold = 22.7F;


	// -----------------------------------------------------------------------
	// Member methods.
	// -----------------------------------------------------------------------

	/**
	 * Construct me.
	 *
	 * @param dis the Display
	 */
	public RouteScreen2(final Display dis, final int parent)
	{
		// The title is set here, after the base constructor, so subclasses start with it.
		super(dis, parent, 3);
		title = Resources.texts[126];
	}


	/**
	 * Abstract method to return the scale (float) for route drawing
	 *
	 * @return scale (float) for route drawing
	 */
	public abstract float getDistanceScale();


	/**
	 * Set a route to browse.
	 */
	public abstract void setRoute(final DestinationList routeItems);


	/**
	 * Show the given route step.
	 */
	public abstract void setStep(final RouteStep currentStep, final Destination nextPoi);


	/**
	 * Add this point to the route.
	 */
	public abstract void addWaypoint(final Destination p);


	/**
	 * Set the waypoint supplied as the current destination.
	 * @param item       Item to add or remove as a waypoint.
	 * @param activate   Activation flag.
	 */
	public abstract void setWaypoint(final Destination item, final boolean activate);


	/**
	 * Set information about current route.
	 */
	public abstract void setRouteRecord(final RouteRecord current);


	/**
	 * Recompute the route.
	 */
	public abstract void reload();


	/**
	 * Construct a frame object suitable for displaying this route.
	 */
	public abstract MapFrame getFrameFor(float remainingDistance);

	/**
	 * Maximum distance for which a route can be displayed.
	 */
	public float getMaxDistance()
	{
		// The value is static, so changing it affects every route screen.
		return maxRouteDistance;
	}


	/**
	 * Set the distance threshold.
	 * @param distance
	 */
	public abstract void setDistance(final float distance);


	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void onShow()
	{
	}


	/**
	 * @return true if there is no route to show
	 */
	public abstract boolean isEmpty();


	/**
	 * @return The size of one tile when drawing the background map.
	 */
	protected int getTileSize()
	{
		// Integer division, squared. For example, 240 by 320 gives 320 / 30 = 10, so the result is
		// 100. Screens under 30 pixels on both sides give 0.
		final int size = Math.max(width, height) / 30;
		return size * size;
	}
}
