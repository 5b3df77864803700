package se.pridatra.lp.route;

/**
 * ExitPoint with a turn instruction.
 * <br />
 * Contains all these properties:
 * <ul>
 *  <li/> name (inherited "String")
 *  <li/> signType (inherited "byte")
 *  <li/> speed (inherited "short")
 *  <li/> sign (inherited "String[]")
 *  <li/> signDistance (inherited "short")
 *  <li/> turnIndex (inherited "short")
 *  <li/> time (inherited "int")
 *  <li/> turn (NEW! "TurnInstruction")
 *  <li/> offset (NEW! "int")
 *  <li/> distance (NEW! "int")
 *  <li/> exitLabel (NEW! "String")
 * </ul>
 */
public class TurnPoint extends ExitPoint {
	public TurnInstruction turn = null;
	public int offset;
	public int distance;
	public String exitLabel = null;
		
	TurnPoint(int longitude, int latitude, String name, int signType, int speed, 
				TurnInstruction turn, int offset, int distance, String exitLabel, String[] sign, int segment, int turnIndex)
	{
		// Start with creating parts of TurnPoint that can be found in ExitPoint
		super(longitude, latitude, name, signType, speed, sign, segment, turnIndex);
		// Now instantiate parts of TurnPoint that are NEW to ExitPoint
		this.turn = turn;
		this.offset = offset;
		this.distance = distance;
		this.exitLabel = exitLabel;
	}
}
