/*
 * Parses a route from a server stream into one flat array of points, where each road or turn entry
 * is followed by its delta-coded shape points, and keeps index tables into that array for roads,
 * turns and the display slots of linked nodes. After load fills the arrays it computes each
 * point's cumulative offset and a running time per road, and spreads alternate road names back
 * over nearby roads. The same object then serves accessors for navigation, builds cached text rows
 * describing the route, and scrolls and paints them from the shared navigation state. Call load
 * before the point, road and turn accessors, and call none of them after release.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.ImageHeader;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.SeparatedTokenizer;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.TrafficMessage;

public class Route {
	public String title = null;
	public String subtitle = null;
	/**
	 * Every point in route order; road and turn entries sit at the indices held in roadIndices and
	 * turnIndices, with shape points between them.
	 */
	public RouteNode points[] = null;
	/**
	 * Point index of each road record in stream order; turn entries are road records too, so they
	 * appear here as well.
	 */
	private int roadIndices[] = null;
	private int turnIndices[] = null;
	/**
	 * Display slot to point index; load fills slots from startIndex upward, one per road that
	 * carries a linked node, so slots below startIndex stay 0.
	 */
	private int displayOrder[] = null;
	/**
	 * Cached rows from buildRows, rebuilt only when the layout width changes.
	 */
	private Vector rows = null;
	private int totalHeight = 0;
	private int layoutWidth = 0, viewHeight = 0;
	/**
	 * Road index of the highlighted row; buildRows sets -1 so the next paint picks it again.
	 */
	private int selectedRow = 0;
	/**
	 * Row index the scroll position was last aligned to.
	 */
	private int currentRow = 0;

	public int type = 0, kind = 0;
	public int totalTime = 0, totalLength = 0, originalLength = 0;
	public boolean isLoop = false;
	/**
	 * Node list that is not copied; entries before startIndex are skipped by the relative
	 * accessors.
	 */
	private Vector nodes = null;
	private int startIndex = 0;
	public RouteLeg summary = null;
	public boolean closed = false;
	public Departures profile = null;
	public String label = null;
	public boolean isLocal = false, isFixed = false;
	public Hashtable attributes, tags;
	public int lastPosition = -1;

	/**
	 * Keeps the caller's vector itself, so later changes to it show in this route; null attribute
	 * or tag tables become empty ones.
	 */
	public Route(Vector nodes_, int type_, int startIndex_, String label_, boolean isLocal_, Hashtable attributes_, Hashtable tags_, boolean isLoop_) {
		type = type_;
		nodes = nodes_;
		startIndex = startIndex_;
		label = label_;
		isLocal = isLocal_;
		attributes = attributes_ != null ? attributes_ : new Hashtable();
		tags = tags_ != null ? tags_ : new Hashtable();
		isLoop = isLoop_;
	}

	/**
	 * Reads the header, then one record per road with its trailing shape points, and throws
	 * IOException when a count, an index or the final point total doesn't fit. Each part adds a
	 * fixed amount to the shared ServerRequest.bytesTransferred counter.
	 */
	public void load(DataInputStream input, StringIo s) throws IOException {
		kind = input.readByte();
		title = s.readByteString(input);
		subtitle = s.readString(input);

		byte routeType = input.readByte();
		short turnCount = input.readShort();
		short roadCount = input.readShort();
		int pointCount = input.readInt();
		// roadCount must be at least 1, which together with the final total check guarantees
		// points[0] and roadIndices[0] for the offset and time passes.
		if (turnCount < 0 || roadCount < 1 || pointCount < 0 || this.startIndex + routeType < 0)
			throw new IOException("Invalid route data");

		int pointIdx = 0, turnIdx = 0, roadIdx = this.startIndex;
		this.displayOrder = new int[this.startIndex + routeType];
		this.turnIndices = new int[turnCount];
		this.roadIndices = new int[roadCount];
		this.points = new RouteNode[pointCount];
		ServerRequest.bytesTransferred += 10;
		
		for (short i = 0; i < roadCount; i++) {
			int xHi = input.readInt(), yHi = input.readInt();
			String roadName = s.readByteString(input);
			byte type = input.readByte();
			int roadWeight = 2 * input.readByte();
			int roadAngle = 2 * input.readByte();
			// read() yields the unsigned value; code 52 makes a plain RoadNode and any other code
			// a TurnInstruction.
			int nodeTypeCode = input.read();
			String altRoadName1 = s.readByteString(input);
			String altRoadName2 = s.readByteString(input);
			byte userNodeIdx = input.readByte();
			MapItem node = null;
			
			// The angle byte was doubled above; the doubled values -2 and 4 are remapped to -1 and
			// 5.
			if (roadAngle == -2)
				roadAngle = -1;
			else if (roadAngle == 4)
				roadAngle = 5;
			
			String altRoadNames[];
			// The pair is kept if either name is present, so one slot may still be null.
			if (altRoadName1 == null && altRoadName2 == null)
				altRoadNames = null;
			else {
				altRoadNames = new String[2];
				altRoadNames[0] = altRoadName1;
				altRoadNames[1] = altRoadName2;
			}
	
			// nodeIdx is the display slot before any increment, so a linked road records the slot
			// it fills.
			int nodeIdx = roadIdx;
			// A non-negative userNodeIdx links this road to nodes[userNodeIdx + startIndex] and
			// gives it the next display slot.
			if (userNodeIdx >= 0) {
				checkIndex(userNodeIdx + this.startIndex, nodes.size());
				checkIndex(roadIdx, this.displayOrder.length);
				node = (MapItem)nodes.elementAt(userNodeIdx + this.startIndex);
				this.displayOrder[roadIdx] = pointIdx;
				++roadIdx;
			}

			checkIndex(pointIdx, pointCount);
			RoadNode point = null;
			// order is set to roadIdx - 1, the last display slot assigned so far, which for a
			// linked road is its own slot.
			if (nodeTypeCode == 52) {
				point = new RoadNode(xHi, yHi, roadName, type, roadWeight, roadAngle, altRoadNames, i, turnIdx, nodeIdx, node);
				((RoadNode)point).order = roadIdx - 1;
			} else {
				// TurnInstruction reads its extra fields from the same stream, so it must be built
				// at this point in the record.
				point = new TurnInstruction(xHi, yHi, roadName, type, roadWeight, roadAngle, altRoadNames, i, turnIdx, nodeIdx, node, nodeTypeCode, s, input);
				checkIndex(turnIdx, this.turnIndices.length);
				this.turnIndices[turnIdx++] = pointIdx;
				((TurnInstruction)point).order = roadIdx - 1;
			}
			
			this.points[pointIdx] = (RouteNode)point;
			this.roadIndices[i] = pointIdx;
			++pointIdx;
	
			// Shape points are deltas from the previous position, starting at the road entry's
			// coordinates, and each is built with i + 1.
			int nodeCount = input.readShort();
			for (int p = 0; p < nodeCount; ++p) {
				xHi += readVarInt(input);
				yHi += readVarInt(input);
				checkIndex(pointIdx, pointCount);
				this.points[pointIdx] = new RouteNode(xHi, yHi, i + 1);
				++pointIdx;
			}
			ServerRequest.bytesTransferred += 14;
			// Reports progress as i + 1 roads read out of roadCount.
			Lightpilot.forwardClick(i + 1, roadCount);
		}
		if (pointIdx != pointCount)
			throw new IOException("Invalid route data");

		// Four ints are read and discarded so that the closed flag is read from the right
		// position.
		input.readInt();
		input.readInt();
		input.readInt();
		input.readInt();

		// set node distance to start + total distance at each node
		int totalDistance = 0;
		// points[0] is not given an offset in this pass.
		RouteNode lastPoint = this.points[0];
		for (int i = 1; i < pointCount; ++i) {
			RouteNode point = this.points[i];
			totalDistance += lastPoint.roundedDistanceTo(point);
			point.offset = totalDistance;
			lastPoint = point;
		}
		this.totalLength = this.originalLength = totalDistance;

		int totalTime = 0;
		RoadNode lastRoad = (RoadNode)this.points[this.roadIndices[0]];
		for (int i = 1; i < roadCount; ++i) {
			RoadNode road = (RoadNode)this.points[this.roadIndices[i]];
			// Each leg uses the previous road's weight, e.g. an offset gap of 1000 at weight 100
			// adds 36000 / 1000 = 36; integer division truncates each leg before summing.
			totalTime += ((road.offset - lastRoad.offset) * 36) / (lastRoad.weight * 10);
			// cumulativeDistance receives the running time total, not a distance.
			road.cumulativeDistance = totalTime;
			lastRoad = road;
			
			// Alternates spread back to earlier roads within 2000 of offset, stopping at a turn or
			// a road that already has alternates; the range shrinks with the gap, e.g. a gap of
			// 500 gives 1500. Road 0 never donates because the loop starts at 1.
			if (road.alternateNames != null) {
				int prevRoadIdx, roadRange;
				RoadNode prevRoad;
				for (prevRoadIdx = i - 1; prevRoadIdx >= 0; --prevRoadIdx) {
					prevRoad = this.getRoad(prevRoadIdx);
					if (prevRoad instanceof TurnInstruction || prevRoad.alternateNames != null)
						break;
					roadRange = 2000 - (road.offset - prevRoad.offset);
					if (roadRange <= 0)
						break;
					prevRoad.setAlternates(road.alternateNames, roadRange);
				}
			}
		}
		this.totalTime = totalTime;
		
		this.closed = input.readBoolean();
		ServerRequest.bytesTransferred += 17;
	}

	private static void checkIndex(int index, int length) throws IOException {
		if (index < 0 || index >= length)
			throw new IOException("Invalid route data");
	}

	/**
	 * A clear low bit means one byte whose upper seven bits are shifted arithmetically, e.g. 6
	 * gives 3 and -4 gives -2. A set low bit takes those bits shifted left by 7 and ORs in the
	 * next unsigned byte, e.g. 3 then 16 gives 256 + 16 = 272; a negative first byte gives a
	 * negative result.
	 */
	public static int readVarInt(DataInputStream input) throws IOException {
		byte dataType = input.readByte();
		if ((dataType & 1) == 1) {
			ServerRequest.bytesTransferred += 2;
			return ((dataType & ~1) << 7) | input.read();
		} else {
			ServerRequest.bytesTransferred += 1;
			return dataType >> 1;
		}
	}

	/**
	 * Ignores startIndex; an empty node vector makes elementAt throw.
	 */
	public MapItem lastNode() {
		return (MapItem)this.nodes.elementAt(this.nodes.size() - 1);
	}

	/**
	 * Compares with equals, skipping nodes before startIndex.
	 */
	public boolean containsNodeAfterStart(MapItem node) {
		int nodeCount = this.nodes.size();
		for (int i = this.startIndex; i < nodeCount; ++i) {
			if (((MapItem)this.nodes.elementAt(i)).equals(node))
				return true;
		}
		return false;
	}

	/**
	 * Unlike containsNodeAfterStart, this also finds nodes before startIndex.
	 */
	public boolean hasNode(MapItem node) {
		return this.nodes.contains(node);
	}

	public int nodeCount() {
		return this.nodes.size() - this.startIndex;
	}

	public MapItem getNode(int index) {
		return (MapItem)this.nodes.elementAt(index + this.startIndex);
	}

	/**
	 * A new vector of the nodes from startIndex on; changing it leaves the route unchanged.
	 */
	public Vector getNodes() {
		Vector result = new Vector();
		int nodeCount = this.nodes.size();
		for (int i = this.startIndex; i < nodeCount; ++i)
			result.addElement(this.nodes.elementAt(i));
		return result;
	}

	/**
	 * The internal vector, passed nodes included; changes to it affect this route.
	 */
	public Vector getAllNodes() {
		return this.nodes;
	}

	/**
	 * Compares by identity; moving startIndex shifts every relative index, including
	 * getDisplayRoad, and changes hashCode.
	 */
	public void dropFirstNode(MapItem node) {
		if (this.getNode(0) == node)
			++(this.startIndex);
	}

	public boolean isRoundabout() {
		return type == 7;
	}

	/**
	 * The only point accessor that still works after release, returning 0.
	 */
	public int getPointCount() {
		if (this.points == null)
			return 0;
		return this.points.length;
	}

	public RouteNode getPoint(int index) {
		return this.points[index];
	}

	public int getRoadCount() {
		return this.roadIndices.length;
	}

	public RoadNode getRoad(int index) {
		return (RoadNode)this.points[this.roadIndices[index]];
	}

	public int getTurnCount() {
		return this.turnIndices.length;
	}

	public TurnInstruction getTurn(int index) {
		return (TurnInstruction)this.points[this.turnIndices[index]];
	}

	public TurnInstruction getLastTurn() {
		return (TurnInstruction)(this.points[this.turnIndices[this.turnIndices.length - 1]]);
	}

	public int getTurnIndex(int index) {
		return this.turnIndices[index];
	}

	/**
	 * Linear search for the road whose point index equals the turn's; -1 if none matches.
	 */
	public int findRoadForTurn(int turnIdx) {
		int result = -1;
		for (int i = 0; i < this.roadIndices.length; ++i) {
			if (this.roadIndices[i] == this.turnIndices[turnIdx]) {
				result = i;
				break;
			}
		}
		return result;
	}

	public int getPointId(int index) {
		return this.points[index].typeCode;
	}

	/**
	 * Uses the point's typeCode as a road index and returns that road's level, the number of turns
	 * read before it in load.
	 */
	public int getRoadLevel(int index) {
		return this.getRoad(this.points[index].typeCode).level;
	}

	public int getType() {
		return this.type;
	}

	// index relative to the start node
	public RoadNode getDisplayRoad(int index) {
		return (RoadNode)this.points[this.displayOrder[this.startIndex + index]];
	}

	public RoadNode getDisplayRoadAbsolute(int index) {
		return (RoadNode)this.points[this.displayOrder[index]];
	}

	public int getDisplayIndexAbsolute(int index) {
		return this.displayOrder[index];
	}

	// index relative to the start node
	public int getDisplayIndex(int index) {
		return this.displayOrder[this.startIndex + index];
	}

	// skips very short segments right after the turn point
	public int getTurnDistance(int turnIdx) {
		// Returns a heading, not a distance: from the turn toward the point 1, 2 or 3 ahead,
		// skipping a nearer point under 20 away, e.g. with points[+2] 15 away it heads to
		// points[+3]; 0 at the last point.
		int pointIdx = this.getTurnIndex(turnIdx);
		int pointCount = this.points.length;
		RouteNode point = this.points[pointIdx];
		if (pointIdx + 3 < pointCount && point.roundedDistanceTo(this.points[pointIdx + 2]) < 20)
			return this.points[pointIdx].headingTo(this.points[pointIdx + 3]);
		if (pointIdx + 2 < pointCount && point.roundedDistanceTo(this.points[pointIdx + 1]) < 20)
			return point.headingTo(this.points[pointIdx + 2]);
		if (pointIdx + 1 < pointCount)
			return point.headingTo(this.points[pointIdx + 1]);
		return 0;
	}

	/**
	 * Same choice as getTurnDistance for any point index, plus 0 for a null point.
	 */
	public int getPointHeading(int pointIdx) {
		int pointCount = this.points.length;
		RouteNode point = this.points[pointIdx];
		if (point == null)
			return 0;
		if (pointIdx + 3 < pointCount && point.roundedDistanceTo(this.points[pointIdx + 2]) < 20)
			return point.headingTo(this.points[pointIdx + 3]);
		if (pointIdx + 2 < pointCount && point.roundedDistanceTo(this.points[pointIdx + 1]) < 20)
			return point.headingTo(this.points[pointIdx + 2]);
		if (pointIdx + 1 < pointCount)
			return point.headingTo(this.points[pointIdx + 1]);
		return 0;
	}

	public boolean hasProfile() {
		return this.profile != null && this.profile.size() > 0;
	}

	public TrafficMessage getProfileSummary() {
		return this.profile != null ? this.profile.selected : null;
	}

	/**
	 * fromOfs is a point index and each segment's width and height are its start and end point
	 * indices. A segment starting at or after fromOfs adds its full kind; one containing it adds a
	 * share by remaining offset, e.g. kind 30 over offsets 1000 to 2000 at offset 1500 adds 30 *
	 * 500 / 1000 = 15.
	 */
	public int getAscent(int fromOfs, int startOfs) {
		int result = 0;
		if (this.profile != null) {
			for (ImageHeader type : this.profile.segments) {
				if (fromOfs <= type.width)
					result += type.kind;
				else if (fromOfs <= type.height) {
					int seg1 = this.points[type.width].offset, seg2 = this.points[type.height].offset;
					int pointOfs = this.points[fromOfs].offset - startOfs;
					result += (type.kind * (seg2 - pointOfs)) / (seg2 - seg1);
				}
			}
		}
		return result;
	}

	/**
	 * Resets and drops each point, then clears the index arrays, nodes, summary and profile.
	 */
	public void release() {
		if (this.points != null) {
			for (int i = 0; i < this.points.length; ++i) {
				if (this.points[i] != null) {
					this.points[i].resetState();
					this.points[i] = null;
				}
			}
		}

		this.points = null;
		this.roadIndices = null;
		this.turnIndices = null;
		this.nodes = null;
		this.summary = null;
		this.profile = null;
	}

	/**
	 * Type 6 and any id not listed give "Unknown".
	 */
	public static String getTypeName(int typeId) {
		switch (typeId) {
			case 1:
				return TextTable.texts[296];
			case 2:
				return TextTable.texts[297];
			case 3:
				return TextTable.texts[298];
			case 0:
				return TextTable.texts[295];
			case 4:
				return TextTable.texts[299];
			case 5:
				return TextTable.texts[300];
			case 8:
				return TextTable.texts[303];
			case 7:
				return TextTable.texts[301];
			case 9:
				return TextTable.texts[304];
			case -1:
				return TextTable.texts[302];
		}
		return "Unknown";
	}

	/**
	 * Ids 8 and -1, which getTypeName names, give "Unknown" here.
	 */
	public static String getLocalizedTypeName(int typeId, String neighbor) {
		int msgIdx;
		switch (typeId) {
			case 1:
				msgIdx = 287;
				break;
			case 2:
				msgIdx = 288;
				break;
			case 3:
				msgIdx = 289;
				break;
			case 0:
				msgIdx = 286;
				break;
			case 4:
				msgIdx = 290;
				break;
			case 5:
				msgIdx = 291;
				break;
			case 7:
				msgIdx = 292;
				break;
			case 9:
				msgIdx = 293;
				break;
			default:
				return "Unknown";
		}

		return DrawUtil.formatMessage(msgIdx, neighbor);
	}

	/**
	 * Adds the profile hash only when it has entries, and adds startIndex, so the value changes
	 * after dropFirstNode.
	 */
	public int hashCode() {
		return super.hashCode() + (this.hasProfile() ? this.profile.hashCode() : 0) + this.startIndex;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	/**
	 * Needs at least one turn, since turn 0 and the last turn are read. Rows are an opening row,
	 * one per inner road that earns a row, and a closing row.
	 */
	public Vector buildRows(int w) {
		if (this.rows == null || this.layoutWidth != w) {
			this.layoutWidth = w;

			RouteRow row;
			this.rows = new Vector();
			boolean isRoundabout = this.type == 7;
			TurnInstruction turn = this.getTurn(0), nextTurn;
			RoadNode road;

			// Turn type 28 uses its description alone; types 40 and 48 build a sentence from
			// getTurnDistance(0) and the road name, with text 339 for an empty name and message
			// ids chosen by isRoundabout.
			if (turn.getTurnType() == 28)
				this.rows.addElement(new RouteRow(this, null, turn.getDescription(), null, turn, null, 0));
			else if (turn.getTurnType() == 40 || turn.getTurnType() == 48) {
				StringBuffer desc = new StringBuffer();
				String rn = turn.name;
				if (rn == null || rn.equals(""))
					rn = TextTable.texts[339];
				desc.append(DrawUtil.formatMessage2(isRoundabout ? 338 : 336, DrawUtil.formatLength(this.getTurnDistance(0)), rn));
				desc.append(".");

				String text = null;
				// With more than two turns the opening row also gets the distance from turn 0 to
				// turn 1.
				if (this.getTurnCount() > 2) {
					nextTurn = this.getTurn(1);
					int nextDistance = (nextTurn.offset - turn.offset);
					text = new StringBuffer().append(DrawUtil.formatMessage(isRoundabout ? 337 : 335, DrawUtil.formatDistance(nextDistance))).append(".").toString();
				}

				this.rows.addElement(new RouteRow(this, null, desc.toString(), text, null, null, 0));
			} else {
				StringBuffer desc = new StringBuffer();
				desc.append(turn.getFullDescription());

				String text = null;
				if (this.getTurnCount() > 2)
					text = turn.getDistanceText(this);

				this.rows.addElement(new RouteRow(this, null, desc.toString(), text, turn, null, 0));
			}

			String roadName;
			Vector lastRoads = new Vector();
			SeparatedTokenizer tokenizer;

			boolean isNewRoad;
			// Roads 0 and roadCount - 1 are covered by the opening and closing rows.
			for (int i = 1; i < this.getRoadCount() - 1; ++i) {
				road = this.getRoad(i);

				if (road instanceof TurnInstruction) {
					turn = (TurnInstruction)road;
					StringBuffer desc = new StringBuffer();
					if (turn.getTurnType() != 44)
						desc.append(turn.getFullDescription());

					String label = new StringBuffer().append(DrawUtil.formatDistance(turn.offset)).append(":").toString();
					String text = turn.getDistanceText(this);
					this.rows.addElement(new RouteRow(this, label, desc.toString(), text, turn, turn.alternateNames, i));

					// The turn's '/'-separated names become the set that later plain roads are
					// compared with.
					tokenizer = new SeparatedTokenizer(turn.name, '/');
					lastRoads = new Vector();
					while (tokenizer.hasMoreTokens()) {
						roadName = tokenizer.nextToken();
						lastRoads.addElement(roadName.trim());
					}
				} else {
					// Roads without a name, or named "ramp" in any case, get no row.
					if (road.name == null || road.name.equals("") || road.name.toLowerCase().equals("ramp"))
						continue;
					
					tokenizer = new SeparatedTokenizer(road.name, '/');
					Vector roads = new Vector();
					isNewRoad = true;
					while (tokenizer.hasMoreTokens()) {
						roadName = tokenizer.nextToken();
						roadName = roadName.trim();
						// A road is new only if none of its names is in the last set, e.g. after
						// "E4 / E20" a road "E20" adds no row but "Main St" does and becomes the
						// new set.
						isNewRoad = isNewRoad && !lastRoads.contains(roadName);
						roads.addElement(roadName);
					}

					if (isNewRoad) {
						lastRoads = roads;
						String label = new StringBuffer().append(DrawUtil.formatDistance(road.offset)).append(":").toString();
						String text = DrawUtil.formatMessage(332, road.name);

						this.rows.addElement(new RouteRow(this, label, text, null, TurnInstruction.getDefault(), null, i));
					}
				}
			}
			String label = new StringBuffer().append(DrawUtil.formatDistance(this.getLastTurn().offset)).append(":").toString();
			this.rows.addElement(new RouteRow(this, label, TextTable.texts[331], null, this.getLastTurn(), null, this.getRoadCount() - 1));

			this.totalHeight = 0;
			// Each row's offset is the summed height of the rows above it.
			for (int i = 0; i < this.rows.size(); ++i) {
				row = (RouteRow)this.rows.elementAt(i);
				row.offset = this.totalHeight;
				this.totalHeight += row.height;
			}
			--(this.totalHeight);
			
			this.selectedRow = -1;
		}

		return this.rows;
	}

	/**
	 * Moves currentRow up one row at a time until aligning gives a y other than the one passed in;
	 * if none does, it ends at row 0 with y unchanged.
	 */
	public int previousPosition(int y) {
		int newY = y;
		while (this.currentRow > 0) {
			newY = this.alignToRow(y, this.currentRow - 1);
			if (newY != y)
				break;
		}

		return newY;
	}

	public int nextPosition(int y) {
		if (this.currentRow < this.rows.size() - 1)
			y = this.alignToRow(y, this.currentRow + 1);

		return y;
	}

	/**
	 * Moving to another row returns its top capped at totalHeight - viewHeight so the view doesn't
	 * scroll past the end, e.g. 500 - 200 = 300 caps an offset of 400. The same row returns y
	 * unchanged.
	 */
	private int alignToRow(int y, int rowIdx) {
		if (this.currentRow != rowIdx) {
			this.currentRow = rowIdx;
			RouteRow row = (RouteRow)this.rows.elementAt(rowIdx);
			y = (this.totalHeight - this.viewHeight);
			y = Math.min(y, row.offset);
		}
		return y;
	}

	/**
	 * Stores h as the viewHeight that alignToRow uses. Action 3 highlights the current turn's road
	 * and action 5 the last road; the result is the scroll y and the total height.
	 */
	public int[] paint(Graphics g, int y, int startX, int startY, int w, int h) {
		this.buildRows(w);
		this.viewHeight = h;

		NavigationState state = Lightpilot.navigation;
		int turnIdx = state.getCurrentTurn(), action = state.getAction();
		int selected = -1;
		if (action == 3)
			selected = this.findRoadForTurn(turnIdx);
		else if (action == 5)
			selected = this.getRoadCount() - 1;

		// if we have just advanced to a new turning instruction, scroll to it
		if (selected != this.selectedRow) {
			if (action == 5) {
				this.selectedRow = selected;
				y = this.alignToRow(y, this.rows.size() - 1);
			}
			else if (action == 3) {
				// selected is reused as the row counter while the row whose rowIndex matches the
				// highlighted road is found.
				for (this.selectedRow = this.findRoadForTurn(turnIdx), selected = 0; selected < this.rows.size(); ++selected) {
					RouteRow row = (RouteRow)this.rows.elementAt(selected);
					if (row.rowIndex == this.selectedRow) {
						y = this.alignToRow(y, selected);
						break;
					}
				}
			}
		}

		int offset = startY - y;
		int rowCount = this.rows.size();
		for (int i = 0; i < rowCount; ++i) {
			RouteRow row = (RouteRow)this.rows.elementAt(i);
			// selected now holds the row height.
			selected = row.height;

			// Only rows whose bottom lies below the top edge are drawn.
			if (offset + selected > 0)
				row.draw(g, offset, row.rowIndex == this.selectedRow, true);
			offset += selected;

			// Stops once past the bottom edge of the view.
			if (offset > h + startY)
				break;
		}

		return new int[]{y, this.totalHeight};
	}

	/**
	 * Covers the points from fromPoint to the end plus the current locator position.
	 */
	public GeoBounds buildPath(int fromPoint) {
		GeoBounds bounds = new GeoBounds();
		int pointTo = this.points.length;
		for (int i = fromPoint; i < pointTo; ++i)
			bounds.includePoint(this.points[i]);
		bounds.includePoint(Lightpilot.locator.position);
		return bounds;
	}

	// accessors
	static int getLayoutWidth(Route r) {
		return r.layoutWidth;
	}
}
