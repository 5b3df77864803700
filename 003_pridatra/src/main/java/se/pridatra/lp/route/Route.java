package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapView;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.StringIO;

/**
 * A {@code Route} object represents a route which is read from an input stream.<br>
 * Besides the route points themselves, the following metrics are calculated
 * while reading:<br>
 * 1. The cumulative distances from the beginning of the route to each
 * {@code RoutePoint} on the route.<br>
 * 2. The signs on segments before a junction that has signs.<br>
 * 3. The cumulative estimated times from the beginning of the route to each
 * {@code RoadSegment}.<br>
 * The indexes of the segments and turns are kept so that they don't have to be
 * searched for every time an operation is performed on all of them.
 */
public class Route {
  /** The points that describe the route geometry. */
  private RoutePoint[] points = null;
  /**
   * An array which contains point indexes within {@code points} for every segment.
   */
  private int[] roadIndexes = null;
  /**
   * An array which contains point indexes within {@code points} for every turn.
   */
  private int[] turnIndexes = null;
  /** The bounding box of this route. */
  public BoundingBox bounds = null;
  /** The type of route requested. */
  public int option = 0;
  /** The version byte read from the route data. */
  public int version = 0;
  /** The estimated time it takes to drive the route. */
  public int totalTime = 0;
  /** The total route distance (in meters). */
  public int totalDistance = 0;
  /** The remaining distance to the last point of the route. */
  public int remainingDistance = 0;
  /** The place given when this route was created. */
  public Place context = null;
  /** The map view of this route. */
  public MapView listener = null;
  /** The POI list associated with this route. */
  public PoiList state = null;
  /** Whether the server has sent extra data on this route or not. */
  public boolean hasExtraData = false;

  /**
   * Creates an empty route.
   * @param where The place this route belongs to.
   * @param opt The requested route variant.
   */
  public Route(Place where, int opt) {
    this.option = opt;
    this.context = where;
  }

  /**
   * Reads a route from an input stream.
   * @param dis The input stream with the data.
   * @param sio A string reader to handle repeated strings.
   * @throws IOException Can be any exception that the input stream throws while
   * reading the route.
   */
  public void read(DataInputStream dis, StringIO sio) throws IOException {
    // Information about the route as a whole.
    this.version = dis.readByte();
    // Unused byte.
    dis.readByte();
    short turnCount = dis.readShort();
    short segmentCount = dis.readShort();
    int pointCount = dis.readInt();
    if (turnCount < 0 || segmentCount <= 0 || pointCount < segmentCount) {
      throw new IOException("Invalid route size");
    }
    // The current array indexes.
    int pointIndex = 0;
    int turnIndex = 0;
    this.turnIndexes = new int[turnCount];
    this.roadIndexes = new int[segmentCount];
    this.points = new RoutePoint[pointCount];
    // The starting coordinates.
    int lat;
    int lng;
    int speed;
    RoadSegment road;
    for (short seg = 0; seg < segmentCount; seg++) {
      // The route segment coordinates.
      lat = dis.readInt();
      lng = dis.readInt();
      // The road name and turn information.
      String name = sio.readByteString(dis);
      int prio = dis.readByte();
      speed = dis.readByte() * 2;
      int turn = dis.read();
      String[] signs = null;
      String sign1 = sio.readByteString(dis);
      String sign2 = sio.readByteString(dis);
      if (sign1 != null || sign2 != null) {
        signs = new String[2];
        signs[0] = sign1;
        signs[1] = sign2;
      }
      // Read turn information specially if this segment has a turn on or not.
      if (turn == 52) {
        road = new RoadSegment(lat, lng, name, prio, speed, signs, seg, turnIndex);
      }
      else {
        road = new TurnSegment(lat, lng, name, prio, speed, signs,
            seg, turnIndex, turn, sio, dis);
        if (turnIndex >= turnCount) {
          throw new IOException("Invalid route turn count");
        }
        this.turnIndexes[turnIndex] = pointIndex;
        turnIndex++;
      }
      if (pointIndex >= pointCount) {
        throw new IOException("Invalid route point count");
      }
      this.points[pointIndex] = road;
      this.roadIndexes[seg] = pointIndex;
      pointIndex++;
      // Count the number of points on this route segment.
      short curPointCount = dis.readShort();
      // Read each point.
      for (int i = 0; i < curPointCount; i++) {
        // Deltas to the previous point.
        lat += this.readDelta(dis);
        lng += this.readDelta(dis);
        if (pointIndex >= pointCount) {
          throw new IOException("Invalid route point count");
        }
        this.points[pointIndex] = new RoutePoint(lat, lng, seg + 1);
        pointIndex++;
      }
      Lightpilot.forwardKey(seg + 1, segmentCount);
    }
    if (pointIndex < pointCount) {
      throw new IOException("Invalid route point count");
    }
    // Read bounding box.
    int sourceLat = dis.readInt();
    int sourceLng = dis.readInt();
    int targetLat = dis.readInt();
    int targetLng = dis.readInt();
    this.bounds = new BoundingBox(sourceLat, sourceLng, targetLat, targetLng);
    // Calculate distances to the route nodes.
    int cumTime;
    int cumDistance = 0;
    GeoPoint previous = this.points[0];
    for (int i = 1; i < pointCount; i++) {
      RoutePoint node = this.points[i];
      cumDistance += previous.distanceTo(node);
      node.cumulativeDistance = cumDistance;
      previous = node;
    }
    this.totalDistance = cumDistance;
    this.remainingDistance = cumDistance;
    // Calculate times to the route segments.
    cumTime = 0;
    RoadSegment prev = (RoadSegment) this.points[this.roadIndexes[0]];
    for (int i = 1; i < segmentCount; i++) {
      road = (RoadSegment) this.points[this.roadIndexes[i]];
      cumTime += 36 * (road.cumulativeDistance -
          prev.cumulativeDistance) / (prev.speed * 10);
      road.cumulativeTime = cumTime;
      prev = road;
      // Associate signage from junctions to previous segments.
      if (road.signs != null) {
        final int MAX_DISTANCE = 2000;
        for (int j = i - 1; j >= 0; j--) {
          RoadSegment split = this.getSegment(j);
          // Stop scanning backwards if a turn or another sign is detected.
          if (split instanceof TurnSegment || split.signs != null) {
            break;
          }
          // Check if in range.
          int range = MAX_DISTANCE - (road.cumulativeDistance - split.cumulativeDistance);
          if (range <= 0) {
            break;
          }
          split.setSigns(road.signs, range);
        }
      }
    }
    this.totalTime = cumTime;
    // Whether the server has sent extra data on this route.
    this.hasExtraData = dis.readBoolean();
  }

  /**
   * Reads a single delta value.
   * @param dis The input stream to read the delta from.
   * @return The delta value.
   * @throws IOException Can be any exception that the input stream throws while
   * reading the delta.
   */
  private int readDelta(DataInputStream dis) throws IOException {
    byte val =  dis.readByte();
    return (val & 1) == 1 ? (val & ~1) << 7 | dis.read() : val >> 1;
  }

  /**
   * Gets the number of route points in this route object.
   * @return The number of route points in this object.
   */
  public int getNodeCount() {
    return this.points.length;
  }

  /**
   * Gets a route point in this route object at a given index.
   * @param i The index of the route point in this object.
   * @return The route point in this object at the given index.
   */
  public RoutePoint getNode(int i) {
    return this.points[i];
  }

  /**
   * Returns the number of segments in this route object.
   * @return The number of segments in this object.
   */
  public int getSegmentCount() {
    return this.roadIndexes.length;
  }

  /**
   * Returns a segment in this route object at a given index.
   * @param i The index of the segment in this object.
   * @return The segment in this object at the given index.
   */
  public RoadSegment getSegment(int i) {
    return (RoadSegment) this.points[this.roadIndexes[i]];
  }

  /**
   * Returns the number of turns in this route object.
   * @return The number of turns in this object.
   */
  public int getTurnCount() {
    return this.turnIndexes.length;
  }

  /**
   * Returns a turn in this route object at a given index.
   * @param i The index of the turn in this object.
   * @return The turn in this object at the given index.
   */
  public TurnSegment getTurn(int i) {
    return (TurnSegment) this.points[this.turnIndexes[i]];
  }

  /**
   * Returns the last turn in this route object.
   * @return The last turn in this object.
   */
  public TurnSegment getLastTurn() {
    return (TurnSegment) this.points[this.turnIndexes[this.turnIndexes.length - 1]];
  }

  /**
   * Returns the {@code points} array index of the node with a given turn index.
   * @param turnNodeIndex The turn index to look for.
   * @return The point array index of the node with the given turn index.
   */
  public int getTurnNodeIndex(int turnNodeIndex) {
    return this.turnIndexes[turnNodeIndex];
  }

  /**
   * Returns the {@code roadIndexes} array index of the node with a given turn
   * node index.<br>
   * This method scans the array of roadIndexes to find the index of the segment
   * that has the turn node.
   * @param turnNodeIndex The turn index whose point index is searched for in
   * {@code roadIndexes}.<br>
   * @return The index of the segment that has the turn at {@code turnNodeIndex},
   * or -1 if not found.
   */
  public int findSegmentIndex(int turnNodeIndex) {
    int result = -1;
    for (int i = 0; i < this.roadIndexes.length; i++) {
      if (this.roadIndexes[i] == this.turnIndexes[turnNodeIndex]) {
        result = i;
        break;
      }
    }
    return result;
  }

  /**
   * Gets the index of the segment that has the node with a given index.
   * @param nodeIndex The index of the node to find the segments of.
   * @return The index of the segment containing the node with the given index.
   */
  public int getSegmentOf(int nodeIndex) {
    return this.points[nodeIndex].segmentIndex;
  }

  /**
   * Returns the turn index stored on the segment that contains the first node
   * of a given segment.
   * @param fromSeg The segment number.
   * @return The turn index of that segment.
   */
  public int getSegmentRemaining(int fromSeg) {
    return this.getRouteIndexOf(this.roadIndexes[fromSeg]);
  }

  /**
   * Returns the turn index stored on the segment that contains a given node.
   * @param cursorIndex The index of the node.
   * @return The turn index of the segment containing the node.
   */
  public int getRouteIndexOf(int cursorIndex) {
    return this.getSegment(this.points[cursorIndex].segmentIndex).routeIndex;
  }

  /**
   * Returns the heading to the turn at the given index points at.
   * @param turnIndex The turn to calculate the arrow direction for.
   * @return An estimate of the azimuth towards the target turn.
   */
  public int getTurnTimeAt(int turnIndex) {
    int nodeIndex = this.getTurnNodeIndex(turnIndex);
    int routeSize = this.points.length;
    GeoPoint current = this.points[nodeIndex];
    // If the point two beyond the turn point is close, use the third point
    // beyond the turn point to deduce the arrow direction.
    if (nodeIndex + 3 < routeSize &&
        current.distanceTo(this.points[nodeIndex + 2]) < 20) {
      return this.points[nodeIndex].rawBearingTo(this.points[nodeIndex + 3]);
    }
    // If the next point is close, point towards the one after it.
    else if (nodeIndex + 2 < routeSize &&
        current.distanceTo(this.points[nodeIndex + 1]) < 20) {
      return current.rawBearingTo(this.points[nodeIndex + 2]);
    }
    // Otherwise point towards the next point.
    else if (nodeIndex + 1 < routeSize) {
      return current.rawBearingTo(this.points[nodeIndex + 1]);
    }
    // Last turn
    else {
      return 0;
    }
  }

  /**
   * Returns the heading to the node with a given index points at.
   * @param nodeIndex The node to calculate the arrow direction for.
   * @return An estimate of the azimuth towards the desired node.
   */
  public int getNodeTimeAt(int nodeIndex) {
    int routeSize = this.points.length;
    GeoPoint current = this.points[nodeIndex];
    if (nodeIndex + 3 < routeSize &&
        current.distanceTo(this.points[nodeIndex + 2]) < 20) {
      return this.points[nodeIndex].rawBearingTo(this.points[nodeIndex + 3]);
    }
    else if (nodeIndex + 2 < routeSize &&
        current.distanceTo(this.points[nodeIndex + 1]) < 20) {
      return current.rawBearingTo(this.points[nodeIndex + 2]);
    }
    else if (nodeIndex + 1 < routeSize) {
      return current.rawBearingTo(this.points[nodeIndex + 1]);
    }
    // Last turn
    else {
      return 0;
    }
  }

  /**
   * Cleans up the memory used by this class. After calling this method, the
   * instance should not be used for anything anymore.
   */
  public void clear() {
    this.points = null;
    this.roadIndexes = null;
    this.turnIndexes = null;
    this.bounds = null;
    this.context = null;
    this.listener = null;
    this.state = null;
  }

  /**
   * Gets the route type name that corresponds to a given option.
   * @param option The route option.
   * @return The human-understandable route planning request name.
   */
  public static String getRouteTypeName(int option) {
    switch (option) {
      case 0: return "Snabbaste";
      case 1: return "Enklaste";
      case 2: return "Kortaste";
      case 3: return "Ej motorväg";
      case 4: return "Föredra motorväg";
      case 5: return "Undvik motorväg";
      case 7: return "Fotgängare";
      case 8: return "Inga vägtullar (Sthlm)";
      case 9: return "Undvik trafikincidenter";
      case -1: return "Kompassläge";
    }
    return "Unknown";
  }
}
