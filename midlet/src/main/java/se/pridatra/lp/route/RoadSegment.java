package se.pridatra.lp.route;

/**
 * A road segment between two turns (or a turn and the destination).
 * @see Route
 */
public class RoadSegment extends RoutePoint {
  /** The name of this road. */
  public String name = null;
  /** The road class. */
  public byte roadClass = 0;
  /** The driving speed for this segment; never 0. */
  public short speed = 0;
  /**
   * The signs on the road just before a junction. A max of 2 signs are supported.
   * Null if there are none.
   */
  public String[] signs = null;
  /** The number of meters where these signs should be shown. */
  public short signRange = 2000;
  /** The cumulative time in seconds from the start of the route to this segment. */
  public int cumulativeTime = 0;
  /** The turn index at the time this segment was read. */
  public short routeIndex = 0;

  /**
   * Creates a route segment.
   * @param latitude The road segment starting latitude.
   * @param longitude The road segment starting longitude.
   * @param roadName The road name of this segment (may be displayed on screen).
   * @param roadclass The road class index for this road.
   * @param spd The driving speed for this segment.
   * @param junctionSigns The signs to show to the user on this segment (if any).
   * @param seg The index in the internal segment array.
   * @param route The turn index for this segment.
   */
  RoadSegment(int latitude, int longitude, String roadName, int roadclass,
      int spd, String[] junctionSigns, int seg, int route) {
    super(latitude, longitude, seg);
    this.name = roadName;
    this.roadClass = (byte) roadclass;
    this.speed = spd == 0 ? 1 : (short) spd;
    this.signs = junctionSigns;
    this.routeIndex = (short) route;

    // Replace the "%J" marker in the road name with the exit word.
    int squiggly = this.name.indexOf("%J");
    if (squiggly > -1) {
      StringBuffer sb = new StringBuffer();
      String substitution = "Avfart";
      sb.append(this.name.substring(0, squiggly));
      sb.append(Character.toUpperCase(substitution.charAt(0)));
      sb.append(substitution.substring(1));
      sb.append(' ');
      sb.append(this.name.substring(squiggly + 2));
      this.name = sb.toString();
    }
  }

  /**
   * Sets the signs for this segment.
   * @param signs The signs that are valid until the next junction.
   * @param range The range where the user can see the road signs (in meters).
   */
  public void setSigns(String[] signs, int range) {
    this.signs = signs;
    this.signRange = (short) range;
  }
}
