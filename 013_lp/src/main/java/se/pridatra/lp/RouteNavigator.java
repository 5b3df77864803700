/*
 * Keeps a vehicle on a server-supplied route. Each GPS fix passed to updatePosition is snapped
 * onto the route polyline, which moves the point, link and maneuver indices that the distance and
 * guidance getters read. A small state machine decides how each fix is handled: it is matched near
 * the current point, rematched over a wider window by updateRouteMatch, or, after repeated misses,
 * used to start an automatic reroute. Route, POI/camera, traffic and map requests go out through
 * ServerRequest, and their results come back through onDataReceived, handleEvent, setMaps and
 * setMap. requestLock guards the request handles, the object's own monitor guards route swaps, and
 * mapLock guards the tile window that is trimmed behind and extended ahead of the position.
 * navigationView is assigned only in requestRoute.
 */
package se.pridatra.lp;

import se.pridatra.lp.com.GpsListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.Fonts;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.PopupPanel;
import se.pridatra.lp.gui.ProgressScreen;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.poi.PoiRequest;
import se.pridatra.lp.route.Maneuver;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteLink;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Element;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.NavigationState;
import se.pridatra.lp.util.TextBlock;

public class RouteNavigator implements GpsListener
{
	/**
	 * The numeric values are not in progress order (WAITING is 2, OK is 3), so all code here
	 * compares states by equality and never by range.
	 */
	public static final int STATE_STOPPED = 0; 		// Navigation stopped
	public static final int STATE_SEARCHING = 1;  	// Requesting route
	public static final int STATE_OK = 3;     		// Displaying navigation guidance
	public static final int STATE_WAITING = 2;        // New route received, not yet matched
	public static final int STATE_NO_PATH = 4;			// Not matching route
	public static final int STATE_ARRIVED = 5;

	/**
	 * Written through setState, except in onDataReceived, which sets WAITING directly; the view
	 * hears of that on the next updatePosition through routeChanged.
	 */
	private int state = STATE_STOPPED;

	/**
	 * While set, updatePosition never starts an automatic reroute; requestRoute clears it.
	 */
	public boolean paused = false;

	private Route route = null;
	/**
	 * Set when a new route is installed and consumed by the next updatePosition, which then
	 * notifies the view and starts POI and traffic requests with their retry counters reset.
	 */
	private boolean routeChanged = false;

	/**
	 * routeIndex is a maneuver index, segmentIndex a link index and pointIndex a polyline point
	 * index. The matched position lies pointOffset before point pointIndex, so the route distance
	 * is that point's distance minus pointOffset.
	 */
	private int routeIndex = 0;
	private int segmentIndex = 0; 	// index of the current route link
	private int pointIndex = 0;
	private int pointOffset = 0;

	/**
	 * Recomputed from fix accuracy on every valid fix; these start values only matter until the
	 * first one.
	 */
	private int searchRadius = 40;
	private int minSearchRadius = 40;

	private boolean rerouteEnabled = true;
	/**
	 * Counts consecutive fixes in STATE_NO_PATH; a reroute is requested once it reaches
	 * checkInterval.
	 */
	private int offRouteCount = 0;
	private int minCheckInterval = 3;

	/**
	 * Raised to 7 by fixes of quality 4 and to 240 by handleEvent, then lowered by one per fix
	 * down to minCheckInterval.
	 */
	private int checkInterval = minCheckInterval;

	/**
	 * While WAITING, a best match farther than this turns the state into NO_PATH. It is reset to
	 * 2000 for each new route and tightened as the vehicle approaches.
	 */
	private int rerouteThreshold = 1000;

	/**
	 * Snapped position on the route, updated in place and returned by getPosition.
	 */
	private GpsFix position = new GpsFix();

	/**
	 * Gap between the raw fix and the snapped position from the last updateRouteMatch, reported as
	 * distance to target while off route.
	 */
	private int distanceFromRoute = 0;

	/**
	 * 0 means a request may be sent now, -1 means one is in flight, and any other value is the
	 * time of the last failure, after which a retry waits out the delay in requestPoi.
	 */
	private long poiRequestTime = 0;
	private int poiRequestCount = 0;
	/**
	 * Distance before the end of the POI range at which the next POI request is sent;
	 * onDataReceived shrinks it.
	 */
	private final int defaultStopDelay = 5000;
	private int stopDelay = defaultStopDelay;

	private long searchRequestTime = 0;
	private int searchRequestCount = 0;

	/**
	 * Handles of outstanding requests, read and replaced only under requestLock so that cancel and
	 * create do not interleave.
	 */
	private ServerRequest routeRequest = null;
	private ServerRequest poiRequest = null;
	private ServerRequest searchRequest = null;
	private Object requestLock = new Object();

	/**
	 * Guards the maps array and the indices below it. Tiles before mapStartIndex have been
	 * released, tiles from mapEndIndex on are not yet delivered, and mapMatchIndex is the tile
	 * holding the last position, or -1.
	 */
	private Object mapLock = new Object();
	private int mapSearchStart = 0;
	private int mapMatchIndex = -1;
	private int mapStartIndex = 0;
	/**
	 * When the matched tile index plus this exceeds mapEndIndex, more tiles are requested.
	 */
	private int mapPreloadAhead = 10;

	private int mapEndIndex = 0;
	private boolean mapsReady = false;

	private MapTile[] maps = null;

	private long mapRequestTime = 0;
	private int mapRequestCount = 0;

	/**
	 * Speed-camera popup currently shown; a new one, with a sound, is created only when this is
	 * null.
	 */
	private PopupPanel infoDialog = null;

	/**
	 * Static, so shared by all instances; holds the last POI result that carried cameras.
	 */
	public static BaseItem cameraData = null;
	public boolean cameraAlert = false;
	public String warningText = null;

	public RouteNavigator()
	{
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Stopped and arrived are the only states that count as not navigating.
	 */
	public boolean isNavigating()
	{
		return (state == STATE_SEARCHING
		        || state == STATE_OK
		        || state == STATE_NO_PATH
		        || state == STATE_WAITING);
	}

	public Route getRoute()
	{
		return route;
	}

	/**
	 * Runs on every fix, valid or not. Fresh camera data is requested around the fix when the old
	 * data is near its edge or has expired. The camera data is checked first and the route's POIs
	 * only as a fallback. cameraInfo[0] picks the output: 1 shows a popup built from the speed in
	 * [1] and the distance in [2], and 2 sets warningText from the distance in [2].
	 */
	private void updateCameraWarning(GpsFix pos)
	{
		boolean nearCamera = false;
		int[] cameraInfo = null;

		if (Settings.cameraWarnings)
		{
			if (pos.isAccurate())
			{
				boolean maxDist = true;
				if (cameraData != null)
				{
					int d = cameraData.distanceTo((GeoPoint) pos);
					// A distance of 0 is ignored. New camera data is requested when under 500 of its
					// radius remains or the data has expired.
					if (d > 0)
					{
						maxDist = d < 500;
						if (cameraData.warn)
						{
							// cameraAlert is raised only while warn is set and the distance is
							// above 100; when it is raised, the route POIs below are not
							// consulted.
							nearCamera = d > 100;
							cameraInfo = cameraData.checkCameras(pos);
						}
					}
					if (cameraData.expires != 0 && System.currentTimeMillis() > cameraData.expires)
					{
						maxDist = true;
					}
				}
				// With a position, requestPoi asks for category 1000 in a radius of 100 around it,
				// subject to the same rate limit as route POI requests.
				if (maxDist && ServerRequest.isUserValid())
				{
					requestPoi(pos);
				}
			}
		}
		else
			cameraData = null;

		this.cameraAlert = nearCamera;
		if (!nearCamera && cameraInfo == null && route != null && route.pois != null)
		{
			cameraInfo = route.pois.checkCameras(pos);
		}
		if (cameraInfo != null && cameraInfo[0] == 1)
		{
			TextBlock text = new TextBlock(Fonts.normal, PopupPanel.getMaxWidth() - 6 - Fonts.margin);
			text.centered = true;
			text.addText(Format.formatSpeed(cameraInfo[1], false));
			text.addStyledText(Format.format("Fartkamera om %1.",
			                Format.formatDistance(cameraInfo[2])),
			       Fonts.bold);
			text.addSpace(5);
			text.addParagraph(Format.format("För din säkerhet, vänligen sänk hastigheten till %1.",
			                Format.formatSpeed(cameraInfo[1], true)));

			// Sound and popup only on the first code-1 result; later fixes just replace the text
			// of the open popup.
			if (infoDialog == null)
			{
				Lightpilot.sound.play((byte) 41, (byte) 0);
				infoDialog = new MessageDialog("Information", text, Lightpilot.currentScreen);
				Lightpilot.showPopup(infoDialog);
			}
			else
			{
				infoDialog.setText(text, 0);
			}
		}
		else if (infoDialog != null)
		{
			// Closed only if it is still the current screen; the reference is dropped either way,
			// so the next code-1 result creates a new popup and sound.
			if (infoDialog == Lightpilot.currentScreen)
				infoDialog.close((short) 0);
			infoDialog = null;
		}

		if (cameraInfo != null && cameraInfo[0] == 2)
		{
			// The sound plays only on the change from no warning to a warning, not on every fix.
			if (warningText == null)
			{
				Lightpilot.sound.play((byte) 41, (byte) 0);
			}
			warningText = Format.formatDistance(cameraInfo[2]);
		}
		else
			warningText = null;
	}

	public void updatePosition(GpsFix pos)
	{
		updateCameraWarning(pos);
		// No index or state is touched while searching or on an invalid fix; the camera check
		// above has already run.
		if (state == STATE_SEARCHING || !pos.isValid())
		{
			if (navigationView != null)
				navigationView.repaint();
			return;
		}

		int accuracy = pos.accuracy;

		// Example: accuracy 30 gives searchRadius 50 and minSearchRadius min(25, 20) = 20.
		// Accuracy 0 or over 200 gives 220. The auto-reroute +20 is added after minSearchRadius is
		// taken.
		if (accuracy > 200 || accuracy == 0)
		{
			searchRadius = 220;
		}
		else
		{
			searchRadius = accuracy + 20;
		}
		minSearchRadius = Math.min(searchRadius / 2, 20);

		if (Settings.autoReroute)
			searchRadius = searchRadius + 20;

		// Holding the monitor keeps onDataReceived and stopNavigation from swapping or disposing
		// the route during matching.
		synchronized (this)
		{
			if (state == STATE_NO_PATH || state == STATE_WAITING)
			{
				int newState = updateRouteMatch(pos, state);

				if (newState != state)
					setState(newState);
			}
			else if (state == STATE_OK)
			{
				// Local search starts two points behind the current point and walks forward
				// segment by segment, projecting the fix onto each one.
				int foundIndex = 0;

				int searchPoint = pointIndex > 2 ? pointIndex - 2 : 0;
				int maxSplitPoint = route.getPointCount() - 2;

				GeoPoint bestMatch = null;
				int bestDistance = searchRadius;
				boolean partialAccept = false;

				// Example: current point at distance 1200 with offset 30 gives 1230, so the walk
				// stops at the first segment ending at 1310 or beyond.
				int pointEnd = getCurrentPoint().distance + pointOffset;
				// This local shadows the field, which is reached as this.pointIndex; it holds a
				// maneuver index first and then a link index.
				int pointIndex;
				int pointDist;
				int pointAngle;
				boolean goodMatch;
				boolean weakMatch;

				while (true)
				{
					GeoPoint a = route.getPoint(searchPoint);
					RouteNode b = route.getPoint(searchPoint + 1);

					GeoPoint pos2 = projectOntoSegment(a, b, pos);

					pointDist = pos.distanceTo(pos2);
					pointAngle = pos.headingDifference(a.bearing(b));

					goodMatch = pointAngle < 45;
					weakMatch = pointAngle <= 90;

					// A good-heading candidate within searchRadius wins over earlier weak ones
					// even if it is farther away; after that, only closer good candidates replace
					// it. Example: weak at 10, then good at 30 with radius 50, takes the good one;
					// a later weak one at 5 is ignored.
					if ((goodMatch && pointDist < bestDistance)
					    || (!partialAccept && goodMatch && pointDist < searchRadius)
					    || (weakMatch && !partialAccept && pointDist < bestDistance))
					{
						if (goodMatch)
							partialAccept = true;
						bestDistance = pointDist;
						// The match is recorded as the end point of the segment, so the position
						// lies before pointIndex.
						foundIndex = searchPoint + 1;
						bestMatch = pos2;
					}
					// maxSplitPoint is the last segment start, so b never runs past the last route
					// point.
					if (b.distance >= pointEnd + 80 || searchPoint >= maxSplitPoint)
						break;
					searchPoint++;
				}

				if (bestMatch != null)
				{
					position.set(bestMatch);
					position.speed = pos.speed;
					position.course = pos.course;
					position.update();

					boolean updatePosition = true;

					if (this.pointIndex != foundIndex)
					{
						this.pointIndex = foundIndex;
						pointIndex = route.getManeuverIndex(foundIndex);
						if (pointIndex != routeIndex)
						{
							Maneuver m = route.getManeuver(pointIndex - 1);
							// When a newly reached maneuver follows one with a turn under 30
							// degrees that lies within 20 of the position and more than 30 from
							// the route end, and the vehicle is moving, the position is pinned to
							// that earlier maneuver's point with offset 0 and routeIndex set to
							// it.
							if (Math.abs(m.angle) < 30
							    && position.distanceTo(m) < 20
							    && pointIndex > routeIndex
							    && route.getEnd().distance - m.distance > 30
							    && pos.isStopped() == false
							   )
							{
								this.pointIndex = route.getManeuverPoint(pointIndex - 1);
								pointOffset = 0;
								updatePosition = false;
								if (this.routeIndex != pointIndex - 1)
								{
									int tmp = this.routeIndex;
									this.routeIndex = pointIndex - 1;
									navigationView.routeIndexChanged(tmp, this.routeIndex);
								}
							}
							else
							{
								int tmp = this.routeIndex;
								this.routeIndex = pointIndex;
								navigationView.routeIndexChanged(tmp, this.routeIndex);
							}
						}
						// The link index is refreshed only when the point index changed; the inner
						// test is effectively a plain assignment.
						pointIndex = route.getLinkIndex(foundIndex);
						if (pointIndex != this.segmentIndex)
						{
							this.segmentIndex = pointIndex;
						}
					}

					if (updatePosition)
					{
						// Skipped in the pinned case above, where the offset is already 0.
						pointOffset = position.distanceTo(getCurrentPoint());
					}

					// Arrival clears the saved target and returns early, which skips the reroute
					// counters, the map update and the repaint below.
					if (routeIndex == route.getManeuverCount() - 1 && getDistanceToTarget() < 20)
					{
						Settings.targetName = null;
						Settings.targetPosition = null;
						Lightpilot.saveSettings();
						setState(STATE_ARRIVED);
						navigationView.repaint();
						return;
					}

				}
				else		// Not found
				{
					// rt lets the view be told of a maneuver change even when rematching keeps
					// STATE_OK.
					int rt = routeIndex;
					int newState = updateRouteMatch(pos, state);
					if (newState == state)				// Unchanged
					{
						if (rt != routeIndex)
							navigationView.routeIndexChanged(rt, routeIndex);
					}
					else
					{
						setState(newState);				// Changed
					}
				}

				if (state == STATE_OK && route.pois != null && Settings.poiCategory != -1)
				{
					int cz = route.pois.range;
					long expire = route.pois.expires;

					// The left side is the POI range minus the route distance. Example: range
					// 12000, route distance 8000 and stopDelay 5000 give 4000 < 5000, so a request
					// is sent.
					if ((cz - (getCurrentPoint().distance - pointOffset)) < stopDelay || (expire != 0 && System.currentTimeMillis() > expire))
					{
						requestPoi(null);
					}
				}
				if (state == STATE_OK
				    && (route.traffic == null || route.traffic.expires < System.currentTimeMillis())
				    && Settings.trafficEnabled)
				{
					requestTraffic();
				}
			}
			else if (state == STATE_ARRIVED)
			{
			}
		}

		// Quality 4 sets a longer wait before rerouting; every other fix shortens it by one, down
		// to minCheckInterval.
		if (pos.quality == 4)
			checkInterval = 7;
		else if (checkInterval > minCheckInterval)
			checkInterval--;

		if (state == STATE_NO_PATH)
		{
			offRouteCount++;
			// offRouteCount is not reset here, so each further NO_PATH fix may try again unless
			// the progress screen or a confirm dialog is showing.
			if (offRouteCount >= checkInterval && !paused && rerouteEnabled && Settings.autoReroute)
			{
				if (pos.isValid() && Lightpilot.isOnline())
				{
					if (!(Lightpilot.currentScreen instanceof ProgressScreen) && !(Lightpilot.currentScreen instanceof ConfirmDialog))
						requestRoute(getRoute().destination, Settings.routingType, true);
				}
			}
		}
		else
		{
			offRouteCount = 0;
		}

		// Handled after matching, so the first fix on a new route both matches and starts the POI
		// and traffic requests.
		if (routeChanged)
		{
			routeChanged = false;
			if (state == STATE_WAITING)
				navigationView.stateChanged(state);
			if (Settings.poiCategory != -1 && route.pois == null)
			{
				poiRequestTime = 0;
				poiRequestCount = 0;
				requestPoi(null);
			}
			if (route.traffic == null && Settings.trafficEnabled)
			{
				searchRequestTime = 0;
				searchRequestCount = 0;
				requestTraffic();
			}
		}

		if (state == STATE_WAITING || state == STATE_OK || state == STATE_NO_PATH)
		{
			// SEARCHING has already returned and ARRIVED is excluded, so maps and traffic follow
			// only a live route.
			updateMapIndex(pos);
			if (route.traffic != null)
			{
				route.traffic.update(getRouteDistance());
			}
		}

		if (navigationView != null)
			navigationView.repaint();
	}

	/**
	 * Returns where p projects onto the segment a-b, in percent of the segment
	 * length. Longitudes are scaled so both axes use the same unit.
	 */
	public static final int segmentFraction(GeoPoint a, GeoPoint b, GeoPoint p)
	{
		// Integer math on scaled coordinates. The result is below 0 or above 100 when the
		// projection falls outside the segment, and it is 0 when a and b coincide. Example: p at
		// the midpoint gives dot = len2 / 2, so 50.
		int lonCorrectionFactor = Format.lonScale(p.latitude);

		int x1 = a.longitude * lonCorrectionFactor / 127;
		int y1 = a.latitude;
		int x2 = b.longitude * lonCorrectionFactor / 127;
		int y2 = b.latitude;

		int x = p.longitude * lonCorrectionFactor / 127;
		int y = p.latitude;

		int dot = (x - x1) * (x2 - x1) + (y - y1) * (y2 - y1);
		int len2 = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);

		int t = (len2 == 0) ? 0 : ((dot * 100) / len2);

		return t;
	}

	/**
	 * Finds the nearest vertex within 100 points either side of pointIndex; on ties the later
	 * index wins because of <=. It then tries the segments before and after that vertex. Winning
	 * on the following segment bumps foundIndex, so the result is again the end point of the
	 * matched segment, as in the local search. If neither projection is at least as close, it
	 * snaps to the vertex and takes the bearing of the next segment, or of the previous one at the
	 * window end.
	 */
	private int updateRouteMatch(GpsFix pos, int state)
	{
		int searchPoint = pointIndex > 100 ? pointIndex - 100 : 0;
		int maxSplitPoint = pointIndex + 100 > route.getPointCount() - 1 ? route.getPointCount() - 1 : pointIndex + 100;

		GeoPoint bestMatch = null;
		int foundIndex = 0;
		int distance;
		int bestDistance = Integer.MAX_VALUE;

		for (int i = searchPoint; i <= maxSplitPoint; i++)
		{
			GeoPoint pt = route.getPoint(i);
			distance = pos.distanceTo(pt);
			if (distance <= bestDistance)
			{
				bestMatch = pt;
				bestDistance = distance;
				foundIndex = i;
			}
		}

		int bestAngle = 0;
		boolean ok = false;

		if (foundIndex != searchPoint)
		{
			GeoPoint from = route.getPoint(foundIndex - 1);
			GeoPoint to = bestMatch;

			GeoPoint pos2 = projectOntoSegment(from, to, pos);
			distance = pos.distanceTo(pos2);
			if (distance <= bestDistance)
			{
				bestAngle = from.bearing(to);
				bestDistance = distance;
				ok = true;
				position.set(pos2);
			}
		}
		if (foundIndex != maxSplitPoint)
		{
			GeoPoint from = bestMatch;
			GeoPoint to = route.getPoint(foundIndex + 1);

			GeoPoint pos2 = projectOntoSegment(from, to, pos);
			distance = pos.distanceTo(pos2);
			if (distance <= bestDistance)
			{
				bestDistance = distance;
				foundIndex++;
				bestAngle = from.bearing(to);
				ok = true;
				position.set(pos2);
			}
		}
		if (!ok)
		{
			if (foundIndex != maxSplitPoint)
			{
				bestAngle = bestMatch.bearing(route.getPoint(foundIndex + 1));
				foundIndex++;
			}
			else
			{
				bestAngle = route.getPoint(foundIndex - 1).bearing(bestMatch);
			}

			position.set(bestMatch);
		}

		position.speed = pos.speed;
		position.course = pos.course;
		position.update();

		distanceFromRoute = position.distanceTo(pos);

		// Being off route needs a tighter fit to rejoin: minSearchRadius and 40 degrees instead of
		// searchRadius and 60 degrees. A bearing of -1000 skips the heading test.
		int r = (state == STATE_NO_PATH) ? minSearchRadius : searchRadius;
		int headingThreshold = state == STATE_NO_PATH ? 40 : 60;

		if (bestDistance < r
		    && (bestAngle == -1000 || pos.headingDifference(bestAngle) < headingThreshold))
		{
			pointIndex = foundIndex;
			this.segmentIndex = route.getLinkIndex(pointIndex);
			this.routeIndex = route.getManeuverIndex(pointIndex);
			// Measured from the raw fix, not from the snapped position.
			pointOffset = pos.distanceTo(route.getPoint(pointIndex));
			return STATE_OK;
		}
		else
		{
			// Indices follow the nearest point even on failure, so the next search window centres
			// on it.
			pointIndex = foundIndex;
			segmentIndex = route.getLinkIndex(pointIndex);
			routeIndex = route.getManeuverIndex(pointIndex);
			// Example: threshold 2000, best distance 600 and searchRadius 70 lower it to 670;
			// later 300 lowers it to 370; then drifting past 370 gives NO_PATH.
			if (state == STATE_WAITING && bestDistance < rerouteThreshold)
			{
				if (rerouteThreshold > (bestDistance + searchRadius))
				{
					rerouteThreshold = bestDistance + searchRadius;
				}
				return STATE_WAITING;
			}
			return STATE_NO_PATH;
		}
	}

	/**
	 * Clamps to the nearer endpoint outside the segment; inside, it measures to a point
	 * interpolated on the raw latitude and longitude.
	 */
	public static final int distanceToSegment(GeoPoint a, GeoPoint b, GeoPoint p)
	{
		int t = segmentFraction(a, b, p);

		if (t <= 0)
			return a.distanceTo(p);
		else if (t >= 100)
			return b.distanceTo(p);
		else
			return p.distanceToPoint(a.latitude + ((b.latitude - a.latitude) * t) / 100,
			           a.longitude + ((b.longitude - a.longitude) * t) / 100);
	}

	/**
	 * Returns a or b itself when clamped and a new point otherwise, so callers copy the result
	 * into position rather than keeping it.
	 */
	private GeoPoint projectOntoSegment(GeoPoint a, GeoPoint b, GeoPoint p)
	{
		int t = segmentFraction(a, b, p);

		if (t <= 0)
			return a;
		else if (t >= 100)
			return b;
		else
			return new GeoPoint(a.latitude + ((b.latitude - a.latitude) * t) / 100,
			                    a.longitude + ((b.longitude - a.longitude) * t) / 100);
	}

	public Maneuver getCurrentSegment()
	{
		return route.getManeuver(routeIndex);
	}

	public Maneuver getPreviousSegment()
	{
		// Null at the first maneuver; getDistanceSincePrevious depends on this.
		return routeIndex == 0 ? null : route.getManeuver(routeIndex - 1);
	}

	private RouteNode getCurrentPoint()
	{
		return route.getPoint(pointIndex);
	}

	/**
	 * RouteIndex is index of the maneuver in route that is currently being
	 * traveled or in is in view.
	 */
	public int getRouteIndex()
	{
		return routeIndex;
	}

	public int getPointIndex()
	{
		return pointIndex;
	}

	public int getPointOffset()
	{
		return pointOffset;
	}

	/**
	 * Distance from the position to the end of link segmentIndex: the link distance minus the
	 * route distance, less the lead for a Maneuver, clamped at 0. Example: link at 2000, route
	 * distance 1700, lead 50 gives 250.
	 */
	public int getDistanceToNext()
	{
		RouteNode m = route.getLink(segmentIndex);

		if (m instanceof Maneuver)
		{
			Maneuver mm = (Maneuver) m;
			return Math.max(mm.distance + pointOffset - getCurrentPoint().distance - mm.lead, 0);
		}
		else
			return Math.max(m.distance + pointOffset - getCurrentPoint().distance, 0);
	}

	private NavigationScreen navigationView = null;

	/**
	 * Every state change except the one in onDataReceived goes through here so that the view is
	 * notified.
	 */
	private void setState(int newState)
	{
		state = newState;
		if (navigationView != null)
			navigationView.stateChanged(newState);
	}

	/**
	 * In STATE_OK this is the distance to the maneuver at routeIndex less its lead; updatePosition
	 * treats it as arrival only at the last maneuver.
	 */
	public int getDistanceToTarget()
	{
		if (state == STATE_OK)
		{
			Maneuver m = getCurrentSegment();
			return Math.max(m.distance + pointOffset - getCurrentPoint().distance - m.lead, 0);
		}
		else if (state == STATE_NO_PATH || state == STATE_WAITING)
			return distanceFromRoute;
		else
			return 0;
	}

	/**
	 * Integer.MAX_VALUE stands for no previous maneuver, so any comparison against a small
	 * distance fails.
	 */
	public int getDistanceSincePrevious()
	{
		RouteNode m = getPreviousSegment();
		if (m != null)
			return getCurrentPoint().distance - m.distance - pointOffset;
		else
			return Integer.MAX_VALUE;
	}

	public int getNextSegmentLength()
	{
		int s = route.getManeuverCount();
		int i = getRouteIndex();
		if (i < s - 1)
		{
			Maneuver nextM = route.getManeuver(i + 1);
			Maneuver m = route.getManeuver(i);
			// Gap between this maneuver and the next, less the next one's lead; 0 at the last
			// maneuver.
			return nextM.distance - m.distance - nextM.lead;
		}
		else
			return 0;
	}

	public Maneuver getNextSegment()
	{
		int s = route.getManeuverCount();
		int i = getRouteIndex();
		if (i < s - 1)
			return route.getManeuver(i + 1);
		else
			return null;
	}

	public int getDistanceLeft()
	{
		if (route != null)
			return route.length - getRouteDistance();
		else
			return 0;
	}

	public int getRouteDistance()
	{
		return getCurrentPoint().distance - pointOffset;
	}

	/**
	 * Starts from the route duration. Past the first link, it swaps the current link's time for
	 * the remaining distance dx scaled by the previous link's speed. Example: dx 500 and speed 50
	 * give 36 * 500 / 500 = 36.
	 */
	public int getAdjustedDistance()
	{
		int d = route.duration;
		if (segmentIndex > 0)
		{
			RouteLink pm = route.getLink(segmentIndex - 1);
			RouteLink m = route.getLink(segmentIndex);
			int dx = m.distance - getCurrentPoint().distance + pointOffset;
			d = d - m.time + (36 * ((dx))) / (pm.speed * 10);
		}
		return d;
	}

	/**
	 * Gets the portion of the route passed, in permille.
	 *
	 * @return Permille of the route passed.
	 */
	public int getProgressPermille()
	{
		if (state == STATE_ARRIVED)
			return 1000;
		// Example: originalLength 10020 and 2500 left give x = 10000 and 1000 - 250 = 750; the
		// result is clamped to 0..1000.
		int x = route.originalLength - 20;
		if (x <= 0)
			x = 1;
		int p = 1000 - 1000 * getDistanceLeft() / x;
		if (p > 1000)
			p = 1000;
		else if (p < 0)
			p = 0;
		return p;
	}

	public GpsFix getPosition()
	{
		return position;
	}

	public int getGpsSpeed()
	{
		GpsFix gps = Lightpilot.gps.fix;
		int s;
		byte acc = gps.quality;
		// Speed is reported only for fix qualities 0, 3 and 4, and as 0 otherwise.
		if (acc == 0 || acc == 3 || acc == 4)
		{
			s = gps.speed;
		}
		else
		{
			s = 0;
		}
		return s;
	}

	/**
	 * Reads the street of the link before segmentIndex, or of link 0 at the start.
	 */
	public String getStreetName()
	{
		if (segmentIndex > 0)
		{
			RouteLink m = route.getLink(segmentIndex - 1);
			return m.street;
		}
		else
			return route.getLink(0).street;
	}

	public int getPointTime()
	{
		if (pointIndex > 0)
		{
			return route.getPointTime(pointIndex - 1);
		}
		else
			return route.getPointTime(0);
	}

	public String[] getTrafficNotices()
	{
		RouteLink m = route.getLink(segmentIndex);
		// Notices are returned only once the distance to the link end is inside the link's
		// noticeRange.
		if (m.notices != null && m.noticeRange > getDistanceToNext())
		{
			return m.notices;
		}
		else
			return null;
	}

	public int getHeadingDeviation()
	{
		GpsFix gps = Lightpilot.gps.fix;

		// Bearing from the raw fix to the snapped position, normalised to 0..359, then made
		// relative to the fix heading.
		int dLon = position.longitude - gps.longitude;
		int b = Format.angle(position.latitude - gps.latitude, dLon);
		if (b < 0)
			b = b + 360;
		return gps.relativeBearing(b);
	}

	/**
	 * POI and traffic requests are always cancelled. The route request is cancelled only when
	 * clearRequests is false; handleEvent passes true. All map tiles are then released and the
	 * saved target is cleared and persisted.
	 */
	public void stopNavigation(boolean clearRequests)
	{
		synchronized (requestLock)
		{
			if (routeRequest != null && !clearRequests)
			{
				routeRequest.cancel();
				routeRequest = null;
			}
			if (poiRequest != null)
			{
				poiRequest.cancel();
				poiRequest = null;
			}
			if (searchRequest != null)
			{
				searchRequest.cancel();
				searchRequest = null;
			}
		}
		Lightpilot.gps.clearRoute();
		// The route is dropped under this lock because the position update reads it inside
		// synchronized(this).
		synchronized (this)
		{
			setState(STATE_STOPPED);
			if (route != null)
				route.dispose();
			route = null;
		}
		if (maps != null)
		{
			for (int i = 0; i < maps.length; i++)
			{
				if (maps[i] != null)
				{
					maps[i].release();
					maps[i] = null;
				}
			}
			maps = null;
		}
		mapEndIndex = 0;
		mapsReady = false;
		Settings.targetName = null;
		Settings.targetPosition = null;
		Lightpilot.saveSettings();
		System.gc();
	}

	/**
	 * A fresh request resets the indices and the route and enters SEARCHING. A reroute from OK,
	 * WAITING or NO_PATH keeps the current route, so matching goes on until the new one arrives. A
	 * reroute also sends how many tiles are held after mapStartIndex and how many after
	 * mapEndIndex.
	 */
	public void requestRoute(Destination target, int routingType, boolean reroute)
	{
		if (navigationView == null)
			navigationView = (NavigationScreen) Lightpilot.getScreen(5);

		paused = false;

		GpsFix pos = Lightpilot.gps.fix;

		if (state != STATE_NO_PATH && state != STATE_OK && state != STATE_WAITING)
		{
			routeIndex = 0;
			segmentIndex = 0;
			pointIndex = 0;
			route = null;
			if (state != STATE_SEARCHING)
				setState(STATE_SEARCHING);
		}

		if (!reroute)
			Lightpilot.showScreen(5, false);

		synchronized (requestLock)
		{
			if (routeRequest != null && routeRequest.isActive())
			{
				routeRequest.cancel();
				routeRequest = null;
			}
			if (poiRequest != null)
			{
				poiRequest.cancel();
				poiRequest = null;
			}
			if (searchRequest != null)
			{
				searchRequest.cancel();
				searchRequest = null;
			}

			if (reroute)
				routeRequest = ServerRequest.createRerouteRequest(pos, target, routingType, maps == null ? 0 : maps.length - mapStartIndex, maps == null ? 0 : maps.length - mapEndIndex, this);
			else
				routeRequest = ServerRequest.createRouteRequest(pos, target, routingType, this);
			Lightpilot.showProgress("Hämtar rutt", routeRequest);
		}
		System.gc();
	}

	/**
	 * Failure and status callback. State 5 only touches POI bookkeeping and state 10 only traffic
	 * bookkeeping; both stamp the failure time so the rate limiter waits. subState 51 also drops
	 * the route POIs and turns off the POI category and camera warnings.
	 */
	public void handleEvent(int state, int subState, Object data)
	{
		if (state == 5)
		{
			if (subState == 51)
			{
				poiRequestTime = 0;
				if (route != null)
					route.pois = null;
				Lightpilot.showMessage(subState, data);

				Settings.poiCategory = -1;
				Settings.cameraWarnings = false;
				Lightpilot.saveSettings();
			}
			else
				poiRequestTime = System.currentTimeMillis();
			return;
		}
		else if (state == 10)
		{
			searchRequestTime = System.currentTimeMillis();
			return;
		}
		synchronized (requestLock)
		{
			if (poiRequest != null)
			{
				poiRequest.cancel();
				poiRequest = null;
			}
			if (searchRequest != null)
			{
				searchRequest.cancel();
				searchRequest = null;
			}
		}
		// A failed search stops navigation without touching the route request and changes screen.
		if (this.state == STATE_SEARCHING)
		{
			stopNavigation(true);
			Lightpilot.setScreen(7);
			Format.select(Lightpilot.getSelection());
		}
		if (state == 8)
		{
			// These two substates delay the next automatic reroute by 240 fixes; any other state-8
			// result turns rerouting off until a route arrives.
			if (subState == 1000 || subState == 1003)
			{
				offRouteCount = 0;
				checkInterval = 240;
			}
			else
			{
				rerouteEnabled = false;
			}
		}
		Lightpilot.showMessage(subState, data);
	}

	public void handleStatus(short status)
	{
	}

	/**
	 * Route results are dropped once stopped or arrived. A reroute of the same route keeps the
	 * larger originalLength. When it is continued, it also keeps the traffic and the POIs, whose
	 * range is shifted by the length difference: original 10000, new 7000 and range 8000 become
	 * range 5000.
	 */
	public void onDataReceived(int responseCode, Object data)
	{
		if (data instanceof Route)
		{
			rerouteEnabled = true;
			boolean reroute = responseCode == 8;
			if (state == STATE_STOPPED || state == STATE_ARRIVED)
			{
				Lightpilot.hideProgress();
				return;
			}

			if (reroute && route != null)
			{
				Route loadedRoute = (Route) data;
				loadedRoute.rerouted = reroute;
				if (loadedRoute.id == route.id)
				{
					int diff = route.originalLength - loadedRoute.length;
					if (diff > 0)
						loadedRoute.originalLength = route.originalLength;
					if (loadedRoute.continued)
					{
						BaseItem cameraZone = route.pois;
						if (cameraZone != null && cameraZone.getCategory() == Settings.poiCategory)
						{
							loadedRoute.pois = cameraZone;
							cameraZone.range -= diff;
						}
						loadedRoute.traffic = route.traffic;
					}
				}
			}

			synchronized (this)
			{
				if (route != null)
					route.dispose();
				route = null;
				route = (Route) data;
				routeIndex = 0;
				pointIndex = 0;
				rerouteThreshold = 2000;
				pointOffset = 0;
				// Set directly rather than through setState; the next updatePosition reports
				// WAITING to the view.
				state = STATE_WAITING;
				routeChanged = true;
			}
			navigationView.reload();
			Lightpilot.hideProgress();
			Lightpilot.gps.refresh();
			if (reroute == false)
			{
				if (Settings.tracking == false)
					GpsTracker.startSession(true);
				GpsTracker.beginTracking();
				Settings.targetName = route.destination.getName();
				Settings.targetPosition = route.destination.position;
				Lightpilot.saveSettings();
			}
		}
		else if (data instanceof BaseItem)
		{
			// Camera results go to cameraData; other results become route POIs. Their range is
			// pushed at least 2000 past the current route distance, and stopDelay becomes a fifth
			// of what remains, capped at 5000. Example: distance 4000 and range 5000 give range
			// 6000 and stopDelay 400.
			poiRequestTime = 0;
			poiRequestCount = 0;
			BaseItem poi = (BaseItem) data;
			if (poi.cameras != null)
				cameraData = poi;
			else if (route != null)
			{
				route.pois = (BaseItem) data;
				if (route.pois.range > 0)
				{
					int d = getCurrentPoint().distance - pointOffset;
					if (d + 2000 > route.pois.range)
						route.pois.range = d + 2000;
					stopDelay = Math.min(defaultStopDelay, (route.pois.range - d) / 5);
				}
			}
			if (navigationView != null)
				navigationView.reload();
		}
		else if (data instanceof NavigationState)
		{
			searchRequestTime = 0;
			searchRequestCount = 0;
			if (route != null)
			{
				NavigationState ns = (NavigationState) data;

				try
				{
					// On refreshed traffic, notices that were in state 0 before keep state 0. The
					// first traffic result may open a confirm dialog that times out after 3000 on
					// a rerouted route and 10000 otherwise.
					NavigationState oldNs = route.traffic;
					int notices = ns.getCount();

					if (oldNs != null)
					{
						for (int i = 0; i < notices; i++)
						{
							Element notice = ns.getElement(i);
							Element oldNotice = oldNs.findElement(notice.id);
							if (oldNotice != null)
							{
								if (oldNotice.state == 0)
								{
									notice.state = 0;
								}
							}
						}
					}
					else
					{
						boolean unGrouped = ns.update(getRouteDistance());
						if (unGrouped == false)
						{
							PopupPanel dialog = null;
							if (notices != 0)
							{
								String msg = Format.format("Det finns för närvarande %1 trafikmeddelanden längs rutten.\n\nVill du se information om dem nu?",
								                           Integer.toString(notices));
								dialog = new ConfirmDialog("Trafikinfo", msg, "Ja", "Nej", Lightpilot.getScreen(5), (short) 91, (short) 7, (short) 7, Lightpilot.currentScreen);
							}

							if (dialog != null)
							{
								long timeout = route.rerouted ? 3000 : 10000;
								dialog.setTimeout(timeout);
								Lightpilot.showPopup(dialog);
							}
						}
					}
				}
				catch (Throwable e)
				{
					Lightpilot.logError("deliverTraffic", e);
				}
				// Stored even when an exception was logged above.
				route.traffic = (NavigationState) data;
			}
		}
	}

	/**
	 * Rate limiter shared in form with requestTraffic: at most 21 attempts until a result resets
	 * the count, 10 seconds apart and then 120 seconds after more than 5. -1 blocks further
	 * attempts until handleEvent or onDataReceived answers. Without a position, it asks along the
	 * route from the current point, with a secondary category 1000 when the category is 0 and
	 * camera warnings are on.
	 */
	private void requestPoi(GpsFix pos)
	{
		long delay = 10000;

		long timeNow = System.currentTimeMillis();
		if (poiRequestCount > 20 || !Lightpilot.isOnline())
			return;
		if (poiRequestCount > 5)
			delay = 120000;
		if (poiRequestTime != 0 && (poiRequestTime == -1 || poiRequestTime + delay >= timeNow))
			return;
		poiRequestTime = -1;
		poiRequestCount++;

		PoiRequest request = new PoiRequest();
		if (pos == null)
		{
			request.ahead = 250;
			request.radius = 200;
			request.category = Settings.poiCategory;
			request.secondaryCategory = Settings.poiCategory == 0 && Settings.cameraWarnings ? 1000 : 0;
			request.type = 2;
			request.pointIndex = getPointIndex();
			request.details = false;
		}
		else
		{
			request.radius = 100;
			request.category = 1000;
			request.type = 3;
			request.position = pos;
		}

		synchronized (requestLock)
		{
			poiRequest = ServerRequest.createLocalSearchRequest(request, this);
		}

	}

	private void requestTraffic()
	{
		long delay = 10000;
		long timeNow = System.currentTimeMillis();
		if (searchRequestCount > 20 || !Lightpilot.isOnline())
			return;
		if (searchRequestCount > 5)
			delay = 120000;
		if (searchRequestTime != 0 && (searchRequestTime == -1 || searchRequestTime + delay >= timeNow))
			return;
		searchRequestTime = -1;
		searchRequestCount++;

		synchronized (requestLock)
		{
			// Traffic is asked for from the current point index onward.
			searchRequest = ServerRequest.createTrafficRequest(new NavigationState(pointIndex, 65535), null, 0, this);
		}
	}

	/**
	 * mapEndIndex normally moves to just past the stored tile. For the tile just before the kept
	 * tail it jumps to maps.length - mapEndOffset, joining the tail kept by setMaps.
	 */
	public void setMap(MapTile map, int mapIndex, int requestLength, int mapEndOffset)
	{
		mapRequestCount = 0;
		maps[mapIndex] = map;
		if (mapIndex == maps.length - requestLength - 1)
		{
			mapEndIndex = maps.length - mapEndOffset;
		}
		else
			mapEndIndex = mapIndex + 1;
	}

	/**
	 * Builds a new tile array, keeps oldMapsRemove - mapEndOffset tiles at the same distance from
	 * the end, releases the rest and restarts the search indices. Example: old 30, remove 8,
	 * offset 2 and new 40 copy old[22..27] into new[32..37].
	 */
	public void setMaps(MapTile map, int mapIndex, int maps2Length, int oldMapsRemove, int mapEndOffset)
	{
		synchronized (mapLock)
		{
			mapsReady = true;
			mapMatchIndex = -1;
			mapSearchStart = 0;
			mapStartIndex = 0;
			mapRequestCount = 0;
			if (maps2Length > 0)
			{
				MapTile[] oldMaps = maps;
				maps = new MapTile[maps2Length];

				// Keep the tail of the old map list at the end of the new one
				if (oldMapsRemove > 0)
				{
					int newOffset = maps.length - oldMapsRemove;
					int oldOffset = oldMaps.length - oldMapsRemove;
					for (int i = 0; i < oldMapsRemove - mapEndOffset; i++)
					{
						MapTile m = oldMaps[oldOffset + i];
						this.maps[newOffset + i] = m;
						oldMaps[oldOffset + i] = null;
					}
				}
				if (oldMaps != null)
				{
					for (int i = 0; i < oldMaps.length; i++)
					{
						if (oldMaps[i] != null)
						{
							oldMaps[i].release();
							oldMaps[i] = null;
						}
					}
				}
				if (map != null)
					setMap(map, mapIndex, oldMapsRemove, mapEndOffset);
				else
					mapEndIndex = maps2Length;
			}
			else
				mapEndIndex = 0;
		}
		navigationView.reload();
		Lightpilot.gps.refresh();
	}

	/**
	 * Time-based limiter with no in-flight marker: the routeRequest slot is shared, so no map
	 * request is sent while a route request is active.
	 */
	private void requestMaps()
	{
		long delay = 10000;
		long timeNow = System.currentTimeMillis();
		if (mapRequestCount > 20 || !Lightpilot.isOnline())
			return;
		if (mapRequestCount > 5)
			delay = 120000;
		if (mapRequestTime + delay < timeNow)
		{
			synchronized (requestLock)
			{
				if (routeRequest == null || routeRequest.isActive() == false)
				{
					routeRequest = null;
					routeRequest = ServerRequest.createMapCompletionRequest(mapEndIndex, this);
					mapRequestCount++;
					mapRequestTime = timeNow;
				}
			}
		}
	}

	/**
	 * Searches forward from mapSearchStart, then backward to mapStartIndex, skipping null tiles.
	 * Tiles more than 10 behind the match are released; example: match 25 and start 10 release
	 * 10..14 and move the start to 15. More tiles are requested near mapEndIndex, or when on route
	 * with no tile matching.
	 */
	public void updateMapIndex(GeoPoint pos)
	{
		synchronized (mapLock)
		{
			if (mapsReady)
			{
				mapMatchIndex = -1;
				int n = mapSearchStart;
				for (int i = n; i < mapEndIndex; i++)
				{
					if (maps[i] == null)
						continue;
					if (maps[i].bounds.contains(pos))
					{
						n = mapMatchIndex = i;
						mapSearchStart = n;
						break;
					}
				}
				if (mapMatchIndex == -1)
				{
					for (int i = mapSearchStart - 1; i >= mapStartIndex; i--)
					{
						if (maps[i] == null)
							continue;
						if (maps[i].bounds.contains(pos))
						{
							n = mapMatchIndex = i;
							mapSearchStart = n;
							break;
						}
					}
				}
				if (mapMatchIndex != -1)
				{
					int keepBehind = 10;
					if ((mapMatchIndex - mapStartIndex) > keepBehind)
					{
						for (int k = mapStartIndex; k < mapMatchIndex - keepBehind; k++)
						{
							if (maps[k] != null)
							{
								maps[k].release();
								maps[k] = null;
							}
							mapStartIndex++;
						}
					}
					if (mapEndIndex < maps.length && (mapMatchIndex + mapPreloadAhead) > mapEndIndex)
					{
						requestMaps();
					}
				}
				else
				{
					if (state == STATE_OK && (mapEndIndex < maps.length))
					{
						requestMaps();
					}
				}
			}
		}
	}

	/**
	 * Returns a null-terminated list of at most 19 tiles in a 20-slot array. If the matched tile
	 * intersects the screen, it is returned alone. Otherwise tiles are added forward, then
	 * backward from mapSearchStart, each direction stopping at the first tile that does not
	 * contain the screen. An exception is logged and the tiles gathered so far are returned.
	 */
	public MapTile[] collectMaps(GeoPoint position, BoundingBox screen)
	{
		synchronized (mapLock)
		{
			MapTile[] m = new MapTile[20];
			int ix = 0;

			if (mapEndIndex == 0)
			{
				m[ix] = null;
				return m;
			}

			boolean gotMatch = false;
			try
			{
				if (mapMatchIndex != -1)
				{
					gotMatch = true;
					MapTile map = maps[mapMatchIndex];
					map.load();
					m[ix++] = map;
				}

				if (gotMatch && m[0].bounds.intersects(screen))
				{
					// Map 0 ok, no more maps needed.
				}
				else
				{
					for (int i = gotMatch ? mapMatchIndex + 1 : mapSearchStart; i < mapEndIndex; i++)
					{
						MapTile map = maps[i];
						if (!map.bounds.containsBox(screen))
							break;
						map.load();
						m[ix++] = map;
					}

					for (int i = mapSearchStart - 1; i >= mapStartIndex; i--)
					{
						MapTile map = maps[i];
						if (!map.bounds.containsBox(screen))
							break;
						map.load();
						m[ix++] = map;
					}
				}
			}
			catch (Exception e)
			{
				Lightpilot.logError("MapManager.getMaps:", e);
			}
			m[Math.min(ix, m.length - 1)] = null;
			return m;
		}
	}

	public boolean hasInfoDialog()
	{
		return infoDialog != null;
	}
}
