/*
 * Tracks the vehicle along a route received from a server, snapping each GPS fix onto the route
 * and moving through the states listed on the state field. updatePosition(CompassArrow) runs once
 * per fix: it checks speed cameras, matches the fix against the route while holding the lock on
 * this, and for states 2 to 4 calls updatePosition(GeoPoint) to find the map tile under the
 * position and fetch more tiles. Route, POI and map results come back through the Listener
 * callbacks onNotify and onEvent. mapView is only assigned in requestRoute, so the methods that
 * call it rely on a route having been requested first. The tile fields are guarded by mapLock, and
 * the shared server request is guarded by routeLock.
 */
package se.pridatra.lightpilot;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.CallDialog;
import se.pridatra.lp.gui.MessageScreen;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.map.HatchMap;
import se.pridatra.lp.poi.PoiFilter;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadSegment;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.TurnSegment;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.Place;

/**
 * Controls navigation and displays navigation screen.
 */

public class Navigator implements Listener {

	// 0 idle, 1 waiting for route, 2 route received, 3 on route, 4 off route,
	// 5 arrived
	private int state = 0;
	/**
	 * Cleared at the start of each requestRoute; nothing in this class sets it to true.
	 */
	public boolean requestPending = false;

	private Route route = null;
	private int waypointIndex = 0;
	/**
	 * The segment index, looked up from nodeIndex through route.getSegmentOf.
	 */
	private int pointIndex = 0; // index of current road segment
	/**
	 * The route node ahead of the snapped position, which is the end node of the matched segment.
	 */
	private int nodeIndex = 0;

	/**
	 * Distance from the snapped position to the current node, so the distance travelled along the
	 * route is getCurrentNode().distance - nodeOffset.
	 */
	private int nodeOffset = 0;
	/**
	 * Largest snap distance, recomputed on every fix from the reported level.
	 */
	private int searchAhead = 40;
	/**
	 * Tighter snap distance, used by findNearest to rejoin the route when already off route.
	 */
	private int minSearchAhead = 40;
	/**
	 * Closest approach seen so far while the route is in state 2; reset to 2000 whenever a route
	 * arrives.
	 */
	private int bestDistance = 1000;
	/**
	 * One shared object that is overwritten on each match and handed out as is by
	 * getSnappedPosition.
	 */
	private CompassArrow snapped = new CompassArrow();

	private long mapRequestTime = 0;
	private int poiRequestCount = 0;

	private final int timeoutLimit = 5000; // m
	/**
	 * Remaining POI coverage ahead, below which a new POI request along the route is made; it is
	 * recomputed when a POI list arrives.
	 */
	private int poiThreshold = timeoutLimit;

	/**
	 * Used for both route and map requests, so only one of them is active at a time; access is
	 * guarded by routeLock.
	 */
	private ServerRequest routeRequest = null;
	private Object routeLock = new Object();
	private Object mapLock = new Object();

	/**
	 * Index where the position was last found; each tile search starts here.
	 */
	private int mapCursor = 0;
	private int currentMapIndex = -1;
	/**
	 * Tile slots below this index have already been released.
	 */
	private int mapStart = 0;
	private int mapLookahead = 10;
	/**
	 * Number of leading tile slots that are filled; searches stop at this bound.
	 */
	private int mapCount = 0;
	private boolean mapsLoading = false;
	private HatchMap[] maps = null;
	/**
	 * 0 means a POI request may go out now, -1 means a request is in flight, and any other value
	 * is the time of the last response.
	 */
	private long poiRequestTime = 0;

	private int mapRequestCount = 0;
	private MessageScreen speedCameraDialog = null;
	public static PoiList speedCameraAlert = null;
	public boolean nearSpeedCamera = false;

	private NavigationScreen mapView = null;
	private HatchMap[] mapPool;

	public Navigator() {
		mapPool = new HatchMap[5];
	}

	public int getState() {
		return state;
	}

	public boolean isNavigating() {
		return state == 1
				|| state == 3
				|| state == 4
				|| state == 2;
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * When Settings.newFeature is set and position.isStopped() is true, a cached camera alert
	 * supplies the limit: a new search runs only once the alert is 500 or more away. Otherwise the
	 * route's POI list is tried. limit[0] is a speed and limit[1] a distance. The dialog is
	 * created once and then refreshed in place, and it is dismissed when no limit applies.
	 */
	private void checkSpeedCameras(CompassArrow position) {
		boolean speedCamera = false;
		int[] limit = null;

		if (Settings.newFeature) {
			if (position.isStopped()) {
				boolean search = true;
				if (speedCameraAlert != null) {
					int distance = speedCameraAlert.distanceTo(position);
					if (distance > 0) {
						search = distance < 500;
						if (speedCameraAlert.hasLabel) {
							// The near-camera flag is only set while the labelled camera is still
							// more than 100 away.
							speedCamera = distance > 100;
							limit = speedCameraAlert.findNearby(position);
						}
					}
				}
				if (search) {
					requestPois(position);
				}
			}
		} else {
			speedCameraAlert = null;
		}

		nearSpeedCamera = speedCamera;

		// The route's POI list is consulted only when the cached alert gave no limit.
		if (!nearSpeedCamera && limit == null && route != null
				&& route.state != null) {
			limit = route.state.findNearby(position);
		}

		if (limit != null) {
			MessageBuilder b = new MessageBuilder(WidgetScreen.boldFont,
					MessageScreen.screenWidth() - 6 - 1);
			b.centered = true;
			b.append(NavUtils.formatSpeed(limit[0], false));
			b.append(NavUtils.fillOneArg("Fartkamera om %1.",
					NavUtils.formatDistance(limit[1])), WidgetScreen.bodyFont);
			b.appendSpacing(5);
			b.appendParagraph(NavUtils.fillOneArg(
					"F\u00f6r din s\u00e4kerhet, v\u00e4nligen s\u00e4nk hastigheten till %1.",
					NavUtils.formatSpeed(limit[0], true)));

			if (speedCameraDialog == null) {
				// Sent only when the dialog is first created, not on each refresh.
				Lightpilot.sensorHub.sendCommand((byte) 41, (byte) 0);

				speedCameraDialog = new CallDialog("Information", b, Lightpilot.overlay);
				Lightpilot.setOverlay(speedCameraDialog);
			} else {
				speedCameraDialog.setMessage(b, 0);
			}
		} else if (speedCameraDialog != null) {
			// The dialog is only closed if it is still the shown overlay; the reference is dropped
			// in either case.
			if (speedCameraDialog == Lightpilot.overlay) {
				speedCameraDialog.handleCommand((short) 0);
			}
			speedCameraDialog = null;
		}
	}

	/**
	 * Called every time the position changes. Matches the current position
	 * with the closest part of the route, and provides the current route
	 * position.
	 */
	public void updatePosition(CompassArrow position) {
		checkSpeedCameras(position);

		// While waiting for a route there is nothing to match against, so only the camera check
		// runs.
		if (state == 1) {
			return;
		}
		if (!position.isVisible()) {
			return;
		}

		// Example: a level of 50 gives searchAhead 70 and minSearchAhead min(35, 20) = 20. A level
		// of 10 gives 30 and 15. The sound bonus is added after minSearchAhead is taken, so it
		// only widens searchAhead.
		if (position.getLevel() <= 200 && position.getLevel() != 0) {
			// Filter on reported precision
			searchAhead = 20 + position.getLevel();
		} else {
			// For some bad positions, the level is set to 0. Use 220 instead.
			searchAhead = 220; // m
		}

		// Modulate position search radius
		minSearchAhead = Math.min(searchAhead / 2, 20);
		if (Settings.soundOn) {
			searchAhead += 20;
		}

		// The same monitor is held by onNotify, clearRoute and getRemainingDistance while they
		// replace the route or read snapped.
		synchronized (this) {
			if (state == 4
					|| state == 2) {
				// Received or off route: a wide search around nodeIndex decides between states 2,
				// 3 and 4.
				int newState = findNearest(position, state);
				if (newState != state) {
					setState(newState);
				}
			} else if (state == 3) {
				// Find the closest route segment near the current node

				int newIndex = 0;
				GeoPoint closestPoint = null;

				int nearestDistance = searchAhead;
				boolean bearingMatch = false;
				int nIndex = nodeIndex;
				// The scan starts two nodes behind the current one, so a fix that falls back
				// slightly can still match.
				if (nIndex > 2) {
					nIndex -= 2;
				} else {
					nIndex = 0;
				}
				int nodeWidth = 80;

				// The scan ends at the first node whose distance lies at least 80 beyond this
				// mark, or at the last segment.
				int nodeEnd = getCurrentNode().distance + nodeOffset;
				while (true) {
					RoutePoint p1 = route.getNode(nIndex);
					RoutePoint p2 = route.getNode(nIndex + 1);
					GeoPoint p = projectOntoSegment(p1, p2, position);
					int d = position.distanceTo(p);
					int b = p1.rawBearingTo(p2);
					int a = position.angleBetween(b);
					boolean matchBearing = (a < 45);
					// Nothing beyond searchAhead is accepted. Once a segment within 45 degrees of
					// the heading has been taken, only closer segments that also match the bearing
					// replace it. Before that, a bearing match within searchAhead wins even if it
					// is farther, and any closer segment is taken.
					if ((bearingMatch && matchBearing && d < nearestDistance)
							|| (!bearingMatch && matchBearing && d < searchAhead)
							|| (!bearingMatch && d < nearestDistance)) {
						nearestDistance = d;
						closestPoint = p;
						newIndex = nIndex + 1;
						if (matchBearing) {
							bearingMatch = true;
						}
					}
					if (p2.distance >= nodeEnd + nodeWidth || nIndex >= route.getNodeCount() - 2) {
						break;
					}
					nIndex++;
				}

				if (closestPoint != null) {
					snapped.copyFrom(closestPoint);
					snapped.speed = position.speed;
					snapped.heading = position.heading;
					boolean updateOffset = true;
					if (nodeIndex != newIndex) {
						nodeIndex = newIndex;
						int wp = route.getRouteIndexOf(nodeIndex);
						if (wp != waypointIndex) {
							// wp - 1 is the turn just passed if the node moved forward by one
							// turn.
							TurnSegment turn = route.getTurn(wp - 1);

							// If the snapped point is within 20 of that turn, its pictureOffset is
							// small, the move is forward and the turn lies more than 30 before the
							// last turn, the waypoint is held at the turn and the node is pinned
							// to the turn node with zero offset. Otherwise the waypoint advances
							// to wp.
							if ((Math.abs(turn.pictureOffset) < 30)
									&& (snapped.distanceTo(turn) < 20)
									&& (wp > waypointIndex)
									&& (route.getLastTurn().distance - turn.distance > 30) // Don't mind bouncing around the destination
									&& position.state != 3) {
								nodeIndex = route.getTurnNodeIndex(wp - 1);
								nodeOffset = 0;
								updateOffset = false;
								if (waypointIndex != wp - 1) {
									int oldIndex = waypointIndex;
									waypointIndex = wp - 1;
									mapView.onRouteChanged(oldIndex, waypointIndex);
								}
							} else {
								int oldIndex = waypointIndex;
								waypointIndex = wp;
								mapView.onRouteChanged(oldIndex, waypointIndex);
							}
						}
						int s = route.getSegmentOf(newIndex);
						if (s != pointIndex) {
							pointIndex = s;
						}
					}
					// Skipped when the node was pinned to a turn, so the zero offset set there
					// stays.
					if (updateOffset) {
						nodeOffset = snapped.distanceTo(getCurrentNode());
					}
					// The destination counts as reached on the last turn within 20 of it. The
					// early return skips the tile update and the final view refresh, which is done
					// here instead.
					if (waypointIndex == route.getTurnCount() - 1 && getRemainingDistance() < 20) {
						// Arrived at the destination
						setState(5);
						mapView.updateNavigation();
						return;
					}
				} else {
					// We are off-route.
					int oldIndex = waypointIndex;
					if (findNearest(position, state) == 4) {
						setState(4);
					} else if (oldIndex != waypointIndex) {
						mapView.onRouteChanged(oldIndex, waypointIndex);
					}
				}

				if (state == 3
						&& route.state != null && Settings.timeoutMs != -1) {
					// route.state.selectedIndex is treated as the route distance that the POI list
					// covers. When less than poiThreshold of that coverage remains ahead of the
					// distance travelled, more POIs are requested.
					int max = route.state.selectedIndex;
					int rem = getCurrentNode().distance - nodeOffset;
					int length = route.totalDistance;

					if (max - rem < poiThreshold) {
						requestPois(null);
					}
				}
			} else if (state == 5) {
				// After arrival, the fix is snapped onto the last four segments if one lies within
				// 20; otherwise the raw position is kept.
				int startIndex = route.getNodeCount();
				if (startIndex < 5) {
					startIndex = 0;
				} else {
					startIndex -= 5;
				}
				int endIndex = route.getNodeCount() - 2;
				int nearestDistance = 20;

				snapped.copyFrom(position);
				snapped.speed = position.speed;
				snapped.heading = position.heading;

				for (int i = startIndex; i <= endIndex; i++) {
					GeoPoint p = projectOntoSegment(route.getNode(i), route.getNode(i + 1),
							position);
					int d = p.distanceTo(position);
					if (d < nearestDistance) {
						nearestDistance = d;
						snapped.copyFrom(p);
					}
				}
			}
		}

		// Tile tracking only runs while a route is being followed or approached.
		if (state == 2 || state == 3 || state == 4) {
			updatePosition((GeoPoint) position);
		}

		// Null until requestRoute has run.
		if (mapView != null) {
			mapView.updateNavigation();
		}
	}

	/**
	 * Returns where p projects onto the line p1 to p2, as a percent: 0 at p1, 100 at p2, and it
	 * can fall outside that range. Longitudes are scaled by NavUtils.sinTableScaled(p.lat)/127
	 * before the dot product, and a zero-length segment gives 0. Example with a factor of 127: p1
	 * (0,0), p2 (0,100), p (10,30) gives un 3000 and ud 10000, so the result is 30.
	 */
	private int percentAlong(GeoPoint p1, GeoPoint p2, GeoPoint p) {
		int w = NavUtils.sinTableScaled(p.lat);
		int x1 = p1.lon * w / 127;
		int x2 = p2.lon * w / 127;
		int y1 = p1.lat;
		int y2 = p2.lat;
		int x = p.lon * w / 127;
		int y = p.lat;

		int un = (y - y1) * (y2 - y1) + (x - x1) * (x2 - x1);
		int ud = (y1 - y2) * (y1 - y2) + (x1 - x2) * (x1 - x2);
		int p0 = 0;
		if (ud != 0) {
			p0 = 100 * un / ud;
		}
		return p0;
	}

	/**
	 * Searches up to 100 nodes either side of nodeIndex. Ties go to the later node because of <=.
	 * The segments before and after the nearest node are then tried, and the end node of the
	 * winning segment becomes the new node. All indexes and snapped are updated whatever the
	 * result, but nodeOffset is only set when the route is rejoined. Returns 3 on a match,
	 * otherwise 2 or 4.
	 */
	private int findNearest(CompassArrow position, int state) {
		// Look backwards and forwards in the route for the nearest point
		int startIndex = nodeIndex > 100 ? nodeIndex - 100 : 0;
		int endIndex = nodeIndex + 100 > route.getNodeCount() - 1 ? route.getNodeCount() - 1
				: nodeIndex + 100;

		// Find the closest point
		int nearestN = 0;
		GeoPoint nearestP = null;
		int nearestD = Integer.MAX_VALUE;
		for (int i = startIndex; i <= endIndex; i++) {
			GeoPoint p = route.getNode(i);
			int d = position.distanceTo(p);
			if (d <= nearestD) {
				nearestD = d;
				nearestN = i;
				nearestP = p;
			}
		}

		// See if match is closer than a point
		int b = 0;
		int newN = 0;
		boolean foundPoint = false;
		if (nearestN != startIndex) {
			// Check route between points, so we don't jump junctions
			GeoPoint p0 = route.getNode(nearestN - 1);
			GeoPoint p = projectOntoSegment(p0, nearestP, position);
			int d = position.distanceTo(p);
			if (d <= nearestD) {
				nearestD = d;
				newN = nearestN;
				b = p0.rawBearingTo(nearestP);
				snapped.copyFrom(p);
				foundPoint = true;
			}
		}
		if (nearestN != endIndex) {
			RoutePoint nextP = route.getNode(nearestN + 1);
			GeoPoint p = projectOntoSegment(nearestP, nextP, position);
			int d = position.distanceTo(p);
			if (d <= nearestD) {
				nearestD = d;
				newN = nearestN + 1;
				b = nearestP.rawBearingTo(nextP);
				snapped.copyFrom(p);
				foundPoint = true;
			}
		}

		// No projection beat the node itself, so the node is used with the segment leaving it, or
		// the segment entering it at the window's end.
		if (!foundPoint) {
			if (nearestN != endIndex) {
				newN = nearestN + 1;
				b = nearestP.rawBearingTo(route.getNode(nearestN + 1));
			} else {
				newN = nearestN;
				b = route.getNode(nearestN - 1).rawBearingTo(nearestP);
			}
			snapped.copyFrom(nearestP);
		}

		snapped.speed = position.speed;
		snapped.heading = position.heading;

		int maxDistance = state == 4 ? minSearchAhead : searchAhead;
		int maxAngleDiff = state == 4 ? 40 : 60;

		// A bearing of -1000 from rawBearingTo skips the angle test.
		if (nearestD < maxDistance && (b == -1000 || position.angleBetween(b) < maxAngleDiff)) {
			// Update table entries
			nodeIndex = newN;
			pointIndex = route.getSegmentOf(nodeIndex);
			waypointIndex = route.getRouteIndexOf(nodeIndex);
			nodeOffset = position.distanceTo(route.getNode(nodeIndex));
			return 3;
		}

		// Update table entries
		nodeIndex = newN;
		pointIndex = route.getSegmentOf(nodeIndex);
		waypointIndex = route.getRouteIndexOf(nodeIndex);

		// A newly received route keeps its state while we are getting closer
		if (state == 2 && nearestD < bestDistance) {
			if (bestDistance > nearestD + searchAhead) {
				bestDistance = nearestD + searchAhead;
			}
			return 2;
		}

		return 4;
	}

	/**
	 * Clamps the percent to the segment ends and otherwise interpolates in unscaled coordinates,
	 * with integer truncation. Example: 30 percent between latitudes 1000 and 2000 gives 1300.
	 */
	private GeoPoint projectOntoSegment(GeoPoint p1, GeoPoint p2, GeoPoint p) {
		int p0 = percentAlong(p1, p2, p);

		if (p0 <= 0) {
			return p1;
		} else if (p0 >= 100) {
			return p2;
		} else {
			return new GeoPoint(
							p1.lat + (p2.lat - p1.lat) * p0 / 100,
							p1.lon + (p2.lon - p1.lon) * p0 / 100);
		}
	}

	public TurnSegment getWaypointSegment() {
		return route.getTurn(waypointIndex);
	}

	public TurnSegment getPreviousWaypoint() {
		return waypointIndex == 0 ? null
				: route.getTurn(waypointIndex - 1);
	}

	private RoutePoint getCurrentNode() {
		return route.getNode(nodeIndex);
	}

	public int getWaypointIndex() {
		return waypointIndex;
	}

	public int getNodeIndex() {
		return nodeIndex;
	}

	public int getNodeOffset() {
		return nodeOffset;
	}

	/**
	 * Route distance to the end of the current segment, less the turn's offset for turn segments,
	 * and never negative. Example: segment distance 1500, node distance 1200 and offset 50 give
	 * 350.
	 */
	public int getDistanceToTurn() {
		RoutePoint segment = route.getSegment(pointIndex);
		if (segment instanceof TurnSegment) {
			TurnSegment turn = (TurnSegment) segment;
			return Math.max(turn.distance + nodeOffset - getCurrentNode().distance - turn.offset, 0);
		} else {
			return Math.max(segment.distance + nodeOffset - getCurrentNode().distance, 0);
		}
	}

	/**
	 * Needs mapView to be set.
	 */
	private void setState(int s) {
		state = s;
		mapView.onStateChanged(s);
	}

	/**
	 * On route this is the distance along the route to the current waypoint's turn. When received
	 * or off route it is the straight-line distance from the raw fix to the snapped point, read
	 * under the lock because snapped is rewritten there. In other states it is 0.
	 */
	public int getRemainingDistance() {
		if (state == 3) {
			TurnSegment turn = getWaypointSegment();
			return Math.max(
					turn.distance + nodeOffset - getCurrentNode().distance - turn.offset, 0);
		} else if (state == 4
				|| state == 2) {
			synchronized (this) {
				return Lightpilot.gpsReceiver.position.distanceTo(snapped);
			}
		} else {
			return 0;
		}
	}

	/**
	 * Route distance travelled since the previous turn; Integer.MAX_VALUE before the first turn.
	 */
	public int getDistanceSincePrevious() {
		RoutePoint turn = getPreviousWaypoint();
		return turn != null ? getCurrentNode().distance - turn.distance
				- nodeOffset
				: Integer.MAX_VALUE;
	}

	/**
	 * Length from the current turn to the next one, less the next turn's offset; 0 at the last
	 * turn.
	 */
	public int getSegmentLength() {
		int lastWaypoint = route.getTurnCount();
		int waypointIndex = getWaypointIndex();
		if (waypointIndex < lastWaypoint - 1) {
			TurnSegment end = route.getTurn(waypointIndex + 1);
			RoutePoint start = route.getTurn(waypointIndex);
			return end.distance - start.distance - end.offset;
		}
		return 0;
	}

	public TurnSegment getNextWaypoint() {
		int lastWaypoint = route.getTurnCount();
		int waypointIndex = getWaypointIndex();
		if (waypointIndex < lastWaypoint - 1) {
			return route.getTurn(waypointIndex + 1);
		} else {
			return null;
		}
	}

	/**
	 * totalDistance minus the distance travelled. Example: total 10000, node distance 4000 and
	 * offset 100 leave 6100.
	 */
	public int getDistanceToEnd() {
		return route != null ? route.totalDistance
				- getCurrentNode().distance + nodeOffset : 0;
	}

	/**
	 * Replaces the current segment's full time with the time to cover what remains of it at the
	 * previous segment's speed. Example: 500 left at a speed of 50 gives 36*500/500 = 36, so the
	 * result is totalTime - segment.time + 36. At pointIndex 0 totalTime is returned unchanged.
	 */
	public int getEta() {
		int remainingTime = route.totalTime;
		if (pointIndex > 0) {
			int prevSpeed = route.getSegment(pointIndex - 1).speed;

			// Get distance to node
			RoadSegment segment = route.getSegment(pointIndex);
			int remainingDistance = segment.distance - getCurrentNode().distance + nodeOffset;

			// Get best time for remaining distance
			int nextNodeTime = 36 * remainingDistance / (prevSpeed * 10);

			remainingTime -= segment.time - nextNodeTime;
		}
		return remainingTime;
	}

	/**
	 * Per mille of route.remainingDistance covered, measured against that distance less 20 and
	 * clamped to 0..1000. Example: remainingDistance 10020 and 2500 to the end give 1000 - 250 =
	 * 750.
	 */
	public int getProgress() {
		if (state == 5) {
			return 1000;
		}

		int progress = 0;
		int dist = route.remainingDistance - 20;
		if (dist <= 0) {
			dist = 1;
		}
		progress = (1000 - 1000 * getDistanceToEnd() / dist);
		if (progress > 1000) {
			progress = 1000;
		} else if (progress < 0) {
			progress = 0;
		}
		return progress;
	}

	public CompassArrow getSnappedPosition() {
		return snapped;
	}

	/**
	 * The GPS speed is only reported when the fix state is 3 or 0.
	 */
	public int getSpeed() {
		CompassArrow pos = Lightpilot.gpsReceiver.position;
		if (pos.state == 3
				|| pos.state == 0) {
			return pos.speed;
		} else {
			return 0;
		}
	}

	public String getRoadName() {
		if (pointIndex > 0) {
			return route.getSegment(pointIndex - 1).name;
		}
		return route.getSegment(0).name;
	}

	/**
	 * Reads the node time entry before the current node, or entry 0 at the start.
	 */
	public int getSegmentType() {
		return nodeIndex > 0 ? route.getNodeTimeAt(nodeIndex - 1)
				: route.getNodeTimeAt(0);
	}

	/**
	 * Warnings are only returned once the next turn is within the road's signRange.
	 */
	public String[] getWarnings() {
		RoadSegment road = route.getSegment(pointIndex);
		if (road.warnings != null
				&& road.signRange > getDistanceToTurn()) {
			return road.warnings;
		}
		return null;
	}

	/**
	 * Bearing from the raw fix to the snapped point, normalised to 0..359 and then made relative
	 * through pos.relativeBearing.
	 */
	public int getBearingOffset() {
		CompassArrow pos = Lightpilot.gpsReceiver.position;
		int y = snapped.lon - pos.lon;
		int x = snapped.lat - pos.lat;
		int b = NavUtils.angleBetween(x, y);
		if (b < 0) {
			b += 360;
		}
		return pos.relativeBearing(b);
	}

	public void stop() {
		clearRoute(false);
	}

	/**
	 * For an alternate-route request the pending server request is left running. In every case the
	 * route is cleared under the lock and all tiles are released.
	 */
	public void clearRoute(boolean simulatingAlternateRoute) {
		synchronized (routeLock) {
			if (routeRequest != null && !simulatingAlternateRoute) {
				routeRequest.cancel();
			}
		}

		Lightpilot.gpsReceiver.stopDriving();
		synchronized (this) {
			setState(0);
			if (route != null) {
				route.clear();
			}
			route = null;
		}

		if (maps != null) {
			for (int i = 0; i < maps.length; i++) {
				if (maps[i] != null) {
					maps[i].release();
					maps[i] = null;
				}
			}
			maps = null;
		}
		mapCount = 0;
		mapsLoading = false;

		System.gc();
	}

	/**
	 * States 2 to 4 keep the current route and indexes, so guidance continues until the new route
	 * arrives; any other state resets them and enters state 1. Any active request, route or map,
	 * is cancelled because they share routeRequest. The alternate form reads maps, so it needs
	 * tiles to be present.
	 */
	public void requestRoute(Place dest, int option, boolean simulatingAlternateRoute) {
		if (mapView == null) {
			mapView = (NavigationScreen) Lightpilot.getScreen(6);
		}

		requestPending = false;

		CompassArrow pos = Lightpilot.gpsReceiver.position;
		if (state != 4
				&& state != 3
				&& state != 2) {
			waypointIndex = 0;
			pointIndex = 0;
			nodeIndex = 0;
			route = null;
			if (state != 1) {
				setState(1);
			}
		}

		Lightpilot.switchScreen(6, false);

		synchronized (routeLock) {
			if (routeRequest != null && routeRequest.isActive()) {
				routeRequest.cancel();
			}

			if (simulatingAlternateRoute) {
				routeRequest = ServerRequest.forRoute(pos, dest, option,
						maps.length - mapStart, maps.length
								- mapCount, this);
			} else {
				routeRequest = ServerRequest.forRoute(pos, dest, option, this);
			}

			Lightpilot.showStatus("H\u00e4mtar rutt", routeRequest);
		}

		System.gc();
	}

	public void onEvent(int type, int eventId, Object source) {
		// Type 5 events are outcomes of POI requests.
		if (type == 5) {
			// Event 51 also drops the route's POI list and turns both POI settings off, which
			// stops further requests since those check the settings.
			if (eventId == 51) {
				poiRequestTime = 0; // 0 -> try again
				if (route != null) {
					route.state = null;
				}
				Lightpilot.dispatchEvent(eventId, source);

				Settings.timeoutMs = -1;
				Settings.newFeature = false;
				Lightpilot.saveSettings();
			} else {
				// Other outcomes restart the backoff from now.
				poiRequestTime = System.currentTimeMillis();
			}
		} else {
			// A failure while waiting for a route abandons it and returns to screen 11.
			if (state == 1) {
				clearRoute(true);
				Lightpilot.goBackTo(11);

				// Force a repaint of the start screen
				((Canvas) Lightpilot.getCanvas()).serviceRepaints();
			}
			Lightpilot.dispatchEvent(eventId, source);
		}
	}

	public void onNotify(int eventId, Object source) {
		if (source instanceof Route) {
			// Event 8 marks an automatic reroute; it is dropped once navigation is idle or
			// arrived.
			boolean autoUpdate = eventId == 8;
			if (autoUpdate && (state == 0 || state == 5)) {
				Lightpilot.clearOverlay();
				return;
			}

			if (autoUpdate && route != null) {
				Route newRoute = (Route) source;
				// Example: old remainingDistance 12000 and new total 9000 give a diff of 3000. The
				// new route keeps 12000 as its progress baseline, and the carried-over POI
				// coverage end moves 3000 closer.
				if (newRoute.option == route.option) {
					int diff = route.remainingDistance - newRoute.totalDistance;
					if (diff > 0) {
						newRoute.remainingDistance = route.remainingDistance;
					}
					PoiList pois = route.state;
					if (route.hasExtraData && pois != null && pois.getCategoryType() == Settings.timeoutMs) {
						newRoute.state = pois;
						// Update the distances
						pois.selectedIndex -= diff;
					}
				}
			}

			synchronized (this) {
				if (route != null) {
					route.clear();
				}
				route = null;
				route = (Route) source;
				waypointIndex = 0;
				nodeIndex = 0;

				bestDistance = 2000;
				nodeOffset = 0;
				// Set directly rather than through setState, because the immediate updatePosition
				// may already move to 3 or 4 and notify the view. The view is only told about
				// state 2 when the route is still in state 2.
				state = 2;
			}

			// Statistics are only reset for a route the user asked for.
			if (!autoUpdate) {
				Lightpilot.gpsReceiver.resetStats();
			}

			updatePosition(Lightpilot.gpsReceiver.position);

			if (state == 2) {
				mapView.onStateChanged(state);
			}
			Lightpilot.clearOverlay();

			if (Settings.timeoutMs != -1 && route.state == null) {
				// Request POI:s along route to show signs
				poiRequestTime = 0;
				poiRequestCount = 0;
				requestPois(null);
			}
		} else {
			poiRequestTime = 0;
			poiRequestCount = 0;
			PoiList list = (PoiList) source;
			if (list.speedCamera != null) {
				speedCameraAlert = list;
			} else if (route != null) {
				route.state = list;
				// Example: coverage end 10000 with 5000 travelled gives min(5000, 1000) = 1000. A
				// coverage end of 30000 gives the cap of 5000.
				if (route.state.selectedIndex > 0) {
					int rem = getCurrentNode().distance - nodeOffset;
					poiThreshold = Math.min(timeoutLimit,
							(route.state.selectedIndex - rem) / 5);
				}
			}
		}
	}

	/**
	 * Waits 10 seconds between attempts for the first 5, then 2 minutes, and stops after 20. A
	 * request in flight (-1) blocks new ones. A null position asks for POIs along the route from
	 * the waypoint before the current one; otherwise POIs from 100 to 1000 around the position are
	 * requested.
	 */
	private void requestPois(CompassArrow position) {
		// Request POI:s along route to show signs
		long now = System.currentTimeMillis();
		long backoff = 10 * 1000; // 10 seconds
		if (poiRequestCount > 20) {
			return;
		} else if (poiRequestCount > 5) {
			backoff = 120 * 1000; // 2 minutes
		}

		if (poiRequestTime == 0
				|| (poiRequestTime != -1 && poiRequestTime + backoff < now)) {
			poiRequestTime = -1;
			poiRequestCount++;
			PoiFilter filter = new PoiFilter();
			if (position == null) {
				filter.offset = 50;
				filter.minDistance = 200;
				filter.maxDistance = Settings.timeoutMs;
				filter.flags = Settings.timeoutMs == 0 && Settings.newFeature ? 1000
						: 0;
				filter.maxResults = 2;
				filter.count = waypointIndex == 0 ? 0 : waypointIndex - 1;
			} else {
				filter.minDistance = 100;
				filter.maxDistance = 1000;
				filter.maxResults = 3;
				filter.origin = position;
			}
			ServerRequest.forPois(filter, this);
		}
	}

	/**
	 * Reallocates the tile array to mapBase slots and resets the cursors. The last mapOffset -
	 * offsetCount tiles of the old array move to the end of the new one. Example: mapBase 30,
	 * mapOffset 10, offsetCount 2 and an old length of 25 copy old[15..22] into new[20..27]. A
	 * mapBase of 0 leaves no usable tiles.
	 */
	public void setMaps(HatchMap curMap, int mapIndex, int mapBase, int mapOffset, int offsetCount) {
		synchronized (mapLock) {
			mapsLoading = true;
			currentMapIndex = -1;
			mapCursor = 0;
			mapStart = 0;
			mapRequestCount = 0;

			if (mapBase > 0) {
				HatchMap[] oldMaps = maps;
				maps = new HatchMap[mapBase];
				if (mapOffset > 0) {
					// Keep the maps already received at the end of the list
					int start = mapBase - mapOffset;
					int oldStart = oldMaps.length - mapOffset;
					for (int i = 0; i < mapOffset - offsetCount; i++) {
						maps[start + i] = oldMaps[oldStart + i];
					}
				}

				if (curMap != null) {
					addMap(curMap, mapIndex, mapOffset, offsetCount);
				} else {
					this.mapCount = mapBase;
				}
			} else {
				this.mapCount = 0;
			}
		}

		mapView.updateView(false);
	}

	/**
	 * Not synchronized itself; setMaps calls it while holding mapLock. Filling the last slot
	 * before the kept tail marks everything up to length - requestOffset as loaded. Example:
	 * length 30 and totalCount 10 make index 19 that slot.
	 */
	public void addMap(HatchMap map, int mapIndex, int totalCount, int requestOffset) {
		mapRequestCount = 0;
		maps[mapIndex] = map;
		if (mapIndex == maps.length - totalCount - 1) { // Last map we are
														// waiting for in the
														// current request
			mapCount = maps.length - requestOffset;
		} else {
			mapCount = mapIndex + 1; // Index of 0 = count of 1
		}
	}

	/**
	 * Uses the same backoff scheme as requestPois, keyed on mapRequestTime. It is skipped while a
	 * route request is active because both use routeRequest.
	 */
	private void requestMaps() {
		long now = System.currentTimeMillis();
		long backoff = 10 * 1000; // 10 seconds
		if (mapRequestCount > 20) {
			return;
		} else if (mapRequestCount > 5) {
			backoff = 120 * 1000; //  2 minutes
		}

		if (mapRequestTime + backoff < now) {
			synchronized (routeLock) {
				if (routeRequest == null || !routeRequest.isActive()) {
					routeRequest = ServerRequest.forMaps(mapCount, this);
					mapRequestCount++;
					mapRequestTime = now;
				}
			}
		}
	}

	/**
	 * Finds the loaded tile that holds the position, searching forward from mapCursor and then
	 * backward to mapStart.
	 */
	public void updatePosition(GeoPoint position) {
		synchronized (mapLock) {
			if (mapsLoading) {
				currentMapIndex = -1;
				for (int i = mapCursor; i < mapCount; i++) { // Start by checking
															 // maps ahead of
															 // the one we found
															 // last time
					if (maps[i] != null && maps[i].bounds.contains(position)) {
						currentMapIndex = i;
						mapCursor = i;
						break;
					}
				}

				if (currentMapIndex == -1) {
					for (int i = mapCursor - 1; i >= mapStart; i--) {
						if (maps[i] != null && maps[i].bounds.contains(position)) {
							currentMapIndex = i;
							mapCursor = i;
							break;
						}
					}
				}

				if (currentMapIndex != -1) {
					// Tiles more than 10 behind are released. Example: mapStart 0 and a current
					// index of 14 clear slots 0 to 3 and leave mapStart at 4.
					if (currentMapIndex - mapStart > 10) {
						for (int x = mapStart; x < currentMapIndex - 10; x++) {
							maps[x] = null;
							mapStart++;
						}
					}

					// More tiles are fetched once the position is within mapLookahead of the last
					// loaded one, or when no tile holds it while on route.
					if (mapCount < maps.length
							&& currentMapIndex + mapLookahead > mapCount) {
						requestMaps();
					}
				} else {
					if (state == 3) {
						if (mapCount < maps.length) {
							requestMaps();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns up to 20 parsed tiles ending with a null. The current tile comes first, then, if it
	 * does not cover the clipping box, tiles forward and then backward from the cursor until the
	 * first one that does not overlap. An exception is logged and the tiles gathered so far are
	 * returned.
	 */
	public HatchMap[] getMapsAt(GeoPoint position, BoundingBox clipping) {
		synchronized (mapLock) {
			HatchMap[] list = new HatchMap[20];
			int j = 0;

			if (mapCount == 0) {
				list[0] = null;
				return list;
			}

			boolean ok = false;
			try {
				if (currentMapIndex != -1) {
					ok = true;
					HatchMap m = maps[currentMapIndex];
					m.parse();
					list[j++] = m;
				}

				if (!ok || !list[0].bounds.contains(clipping)) {
					for (int i = ok ? currentMapIndex + 1 : mapCursor; i < mapCount; i++) {
						HatchMap m = maps[i];
						if (m.bounds.overlaps(clipping)) {
							m.parse();
							list[j++] = m;
						} else {
							break;
						}
					}

					for (int i = mapCursor - 1; i >= mapStart; i--) {
						HatchMap m = maps[i];
						if (m.bounds.overlaps(clipping)) {
							m.parse();
							list[j++] = m;
						} else {
							break;
						}
					}
				}
			} catch (Exception e) {
				Lightpilot.logError("MapManager.getMaps:", e);
			}

			// Terminate list; when all 20 slots are filled, the last one gives way to the null
			list[Math.min(j, list.length - 1)] = null;

			return list;
		}
	}
}
