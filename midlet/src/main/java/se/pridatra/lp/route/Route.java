/*
 * Holds one parsed route and its list of instructions. read decodes the binary stream into one
 * nodes array, with links and turns holding the node positions of link starts and of turns, then
 * works out cumulative distances, per-link times and sign ranges. buildInstructions turns the
 * turns and road-name changes into Instruction rows cached per width. paint scrolls those rows to
 * the navigator's active turn and draws the visible ones, and moveToPrevious and moveToNext change
 * the same scroll state. Layout values set in buildInstructions are read back by Instruction
 * through the static getters.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.gui.ConnectingScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;

public class Route {

	/**
	 * All points in stream order; link starts are RoadLink or Turn objects, and the points between
	 * them are plain RouteNode objects.
	 */
	private RouteNode[] nodes = null;
	/**
	 * links[i] is the nodes position of link i, and turns[j] is the nodes position of turn j.
	 */
	private int[] links = null;
	private int[] turns = null;

	/**
	 * Cached Instruction list, rebuilt only when the width changes.
	 */
	private Vector instructions = null;

	private int contentHeight = 0;
	private int pictoWidth = 0;
	private int pictoHeight = 0;
	private int width = 0;
	private int visibleHeight = 0;
	private int textWidth = 0;
	/**
	 * scrollOffset is the pixel offset of the list top, selected is the link index last
	 * highlighted (-1 forces a rescroll), and current is the row index scrolled to.
	 */
	private int scrollOffset = 0;
	private int selected = 0;
	private int current = 0;

	public BoundingBox bounds = null;
	public int routeId = 0;
	public int version = 0;
	public int totalTime = 0;
	public int totalDistance = 0;
	public int distance = 0;
	public RouteItem destination = null;
	public MapRenderer view = null;
	public PoiGroup cache = null;
	public boolean complete = false;
	public TrafficMessageList traffic = null;

	public boolean dirty = false;

	public Route(RouteItem destination, int routeId) {
		this.routeId = routeId;
		this.destination = destination;
	}

	/**
	 * Fields are read in stream order: a header, one record per link followed by its packed
	 * points, then the bounds and the completion flag. Any count that does not fit the arrays
	 * throws IOException.
	 */
	public void read(DataInputStream in, StringCodec codec) throws IOException {
		int nodeCount = 0;
		int linkCount = 0;
		int turnIndex = 0;
		int lat = 0;
		int lng = 0;
		int time = 0;
		int limit = 0;
		String name = null;
		byte roadType = 0;
		short speed = 0;
		short width = 0;
		String directions[] = null;
		String dir1 = null;
		String dir2 = null;
		int turnType = 0;
		RoadLink link = null;
		RoadLink lastLink = null;
		version = in.readByte();
		// The second header byte is read and ignored.
		in.readByte();
		int turnCount = in.readShort();
		linkCount = in.readShort();
		nodeCount = in.readInt();
		// Each link adds itself plus at most 32767 points, since pointCount is a short, and this
		// caps nodeCount.
		if (turnCount < 0 || linkCount < 0 || nodeCount < 0
				|| nodeCount > linkCount * 32768L) {
			throw new IOException("Invalid route header");
		}
		int nodeP = 0;
		turnIndex = 0;
		turns = new int[turnCount];
		links = new int[linkCount];
		nodes = new RouteNode[nodeCount];
		for (short linkP = 0; linkP < linkCount; linkP ++) {
			lat = in.readInt();
			lng = in.readInt();
			name = codec.readByteString(in);
			roadType = in.readByte();
			// Speed and width are stored halved in the stream.
			speed = (short) (2 * in.readByte());
			width = (short) (2 * in.readByte());
			turnType = in.read();
			dir1 = codec.readByteString(in);
			dir2 = codec.readByteString(in);
			directions = null;
			// Signs exist only when at least one of the two direction strings is present.
			if (dir1 != null || dir2 != null) {
				directions = new String[2];
				directions[0] = dir1;
				directions[1] = dir2;
			}
			if (nodeP >= nodeCount) {
				throw new IOException("Invalid route node count");
			}
			// Turn type 52 makes a plain link; any other type also reads the Turn fields from the
			// stream and records the node in turns.
			if (turnType == 52) {
				// A plain link gets the number of turns read so far, which is the index of the
				// next turn.
				link = new RoadLink(lat, lng, name, roadType, speed, width, directions, linkP, turnIndex);
			} else {
				if (turnIndex >= turnCount) {
					throw new IOException("Invalid route turn count");
				}
				link = new Turn(lat, lng, name, roadType, speed, width, directions, linkP,
							turnIndex, turnType, codec, in);
				turns[turnIndex] = nodeP;
				turnIndex ++;
			}
			nodes[nodeP] = link;
			links[linkP] = nodeP;
			nodeP ++;
			// Points are stored as deltas from the previous point, starting from the link's own
			// coordinates.
			int pointCount = in.readShort();
			if (pointCount > nodeCount - nodeP) {
				throw new IOException("Invalid route node count");
			}
			for (int nP = 0; nP < pointCount; nP ++) {
				lat += readPackedInt(in);
				lng += readPackedInt(in);
				// Points carry linkP + 1, the index of the link they lead to.
				nodes[nodeP] = new RouteNode(lat, lng, linkP + 1);
				nodeP ++;
			}
			Lightpilot.forwardKey(linkP + 1, linkCount);
		}
		// Every announced node must be filled, so no null is left in nodes.
		if (nodeP != nodeCount) {
			throw new IOException("Invalid route node count");
		}
		int minLat = in.readInt();
		int maxLat = in.readInt();
		int minLng = in.readInt();
		int maxLng = in.readInt();
		bounds = new BoundingBox(minLat, maxLat, minLng, maxLng);
		int fallingDistance = 0;
		// The first node keeps cumulativeDistance 0, and each later node adds its distance from
		// the node before it.
		RouteNode prev = nodes[0];
		for (int nP = 1; nP < nodeCount; nP ++) {
			RouteNode node = nodes[nP];
			fallingDistance += prev.distanceTo(node);
			node.cumulativeDistance = fallingDistance;
			prev = node;
		}
		totalDistance = fallingDistance;
		distance = fallingDistance;
		time = 0;
		lastLink = (RoadLink) nodes[links[0]];
		for (int lP = 1; lP < linkCount; lP ++) {
			link = (RoadLink) nodes[links[lP]];
			// The time to reach a link uses the previous link's speed over the gap: a gap of 1000
			// at speed 50 adds 36000 / 500 = 72. The divisor is never zero because RoadLink stores
			// speed 0 as 1.
			time += (36 * (link.cumulativeDistance - lastLink.cumulativeDistance)) / (lastLink.speed * 10);
			link.time = time;
			lastLink = link;
			// Signs are copied backwards onto plain unsigned links within 2000 before the signed
			// link. The walk stops at a turn, at a link that already has signs, or at the end of
			// that range; for example, a link 500 before gets limit 1500.
			if (link.signs != null) {
				for (int pP = lP - 1; pP >= 0; pP --) {
					RoadLink prevLink = getLink(pP);
					if (prevLink instanceof Turn || prevLink.signs != null) {
						break;
					}
					limit = 2000 - (link.cumulativeDistance - prevLink.cumulativeDistance);
					if (limit <= 0) {
						break;
					}
					prevLink.setSigns(link.signs, limit);
				}
			}
		}
		totalTime = time;
		complete = in.readBoolean();
	}

	/**
	 * An odd first byte gives the high part: its bits above bit 0 are shifted left 7 and ORed with
	 * the next unsigned byte, so 0x03 then 0x10 gives 0x110. An even first byte is shifted right
	 * keeping its sign, so 0x08 gives 4 and 0xFE gives -1.
	 */
	public static int readPackedInt(DataInputStream in) throws IOException {
		byte _x = in.readByte();
		if ((_x & 1) == 1) {
			return ((_x & ~1) << 7) | in.read();
		} else {
			return _x >> 1;
		}
	}

	public int getNodeCount() {
		return nodes.length;
	}

	public RouteNode getNode(int index) {
		return nodes[index];
	}

	public int getLinkCount() {
		return links.length;
	}

	public Turn getTurn(int index) {
		return(Turn) nodes[turns[index]];
	}

	public int getTurnCount() {
		return turns.length;
	}

	public Turn getLastTurn() {
		return(Turn) nodes[turns[turns.length - 1]];
	}

	public int getTurnNodeIndex(int index) {
		return turns[index];
	}

	/**
	 * Linear search for the link whose node is the given turn's node; returns -1 if no link
	 * matches.
	 */
	public int indexOfTurnLink(int index) {
		int pos = -1;
		for (int n = 0; n < links.length; n ++) {
			if (links[n] == turns[index]) {
				pos = n;
				break;
			}
		}
		return pos;
	}

	public RoadLink getLink(int index) {
		return(RoadLink) nodes[links[index]];
	}

	/**
	 * The index stored on the node is its own link index for a link start, and the following
	 * link's index for a point between links.
	 */
	public int getSegment(int index) {
		return nodes[index].roadIndex;
	}

	/**
	 * For a plain link this is the number of turns before it, which is the index of the next turn;
	 * for a turn it is its own turn index.
	 */
	public int getLinkTurnIndex(int index) {
		return getNodeTurnIndex(links[index]);
	}

	public int getNodeTurnIndex(int index) {
		// A point between links resolves through the link it leads to.
		return getLink(nodes[index].roadIndex).turnIndex;
	}

	public int getTurnDirection(int index) {
		int position = getTurnNodeIndex(index);
		int length = nodes.length;
		GeoPoint source = nodes[position];
		if (position + 3 < length
				&& source.distanceTo(nodes[position + 2]) < 20) {
			// Nodes close together, use bearing to the third node ahead
			return nodes[position].bearingRaw(nodes[position + 3]);
		} else if (position + 2 < length
				&& source.distanceTo(nodes[position + 1]) < 20) {
			// Next node close, use bearing to the second node ahead
			return source.bearingRaw(nodes[position + 2]);
		} else if (position + 1 < length) {
			// Use next node
			return source.bearingRaw(nodes[position + 1]);
		}
		// Reached only when the turn is the last node, with nothing ahead to take a bearing to.
		return 0;
	}

	public int getDirection(int index) {
		int length = nodes.length;
		GeoPoint source = nodes[index];
		// Same look-ahead as getTurnDirection, but starting from a node position instead of a turn
		// index.
		if (index + 3 < length && source.distanceTo(nodes[index + 2]) < 20) {
			// Nodes close together, use bearing to the third node ahead
			return nodes[index].bearingRaw(nodes[index + 3]);
		} else if (index + 2 < length
				&& source.distanceTo(nodes[index + 1]) < 20) {
			// Next node close, use bearing to the second node ahead
			return source.bearingRaw(nodes[index + 2]);
		} else if (index + 1 < length) {
			// Use next node
			return source.bearingRaw(nodes[index + 1]);
		}
		return 0;
	}

// Content related operations

	public boolean hasContent() {
		return traffic != null && traffic.size() > 0;
	}

	public TrafficMessage getTrafficAhead() {
		return traffic != null ? traffic.pending : null;
	}

	/**
	 * Releases each node and drops all references; accessors that index nodes, links or turns
	 * cannot be used afterwards.
	 */
	public void release() {
		if (nodes != null) {
			for (int nP = 0; nP < nodes.length; nP ++) {
				if (nodes[nP] != null) {
					nodes[nP].release();
					nodes[nP] = null;
				}
			}
		}
		nodes = null;
		links = null;
		turns = null;
		bounds = null;
		destination = null;
		view = null;
		cache = null;
		traffic = null;
	}

	public static String getOptionName(int options) {
		switch (options) {
			case 0:
				return "Snabbaste";
			case 1:
				return "Enklaste";
			case 2:
				return "Kortaste";
			case 3:
				return "Ej motorväg";
			case 4:
				return "Föredra motorväg";
			case 5:
				return "Undvik motorväg";
			case 7:
				return "Fotgängare";
			case 8:
				return "Inga vägtullar (Sthlm)";
			case 9:
				return "Undvik trafikincidenter";
			case -1:
				return "Kompassläge";
		}
		// Code 6 and any code not listed above end here.
		return "Unknown";
	}

	@Override
	public int hashCode() {
		// Identity hash, shifted while traffic has content.
		return super.hashCode() + (hasContent() ? traffic.hashCode() : 0);
	}

// GUI related operations

	public Vector buildInstructions(int availableWidth) {
		// Rebuilt when no list exists or the width changed; otherwise the cached Vector is
		// returned as is.
		if (instructions == null || width != availableWidth) {
			int n;
			String p;
			int stringLength;
			String turnName;
			String instruction;
			String subtitle;
			String direction;
			String directionRef;
			String segmentTurn;
			StringBuffer buffer;
			RoadLink link;
			RoadLink nextLink;
			Turn turn;
			Vector newLink;
			Tokenizer names;
			boolean isNew;
			Instruction initialInstruction;
			Vector known;
			width = availableWidth;
			// textWidth and the pictogram size must be set before any Instruction is built, since
			// its constructor reads them back through the static getters.
			textWidth = width - ListScreen.scrollBarWidth - 2;
			instructions = new Vector();
			pictoWidth = Turn.getSmallPictogramWidth();
			pictoHeight = Turn.getSmallPictogramHeight();
			turn = getTurn(0);
			// The first row depends on turn 0's type. Type 28 uses only its description. Types 40
			// and 48 give a compass heading with no pictogram and use "vägen" for an empty name.
			// Other types give the capitalised description plus the road name and a road reference
			// that differs from it.
			if (turn.getType() == 28) {
				instruction = turn.getDescription();
				initialInstruction = new Instruction(this, null, instruction, null, turn, null, 0);
				instructions.addElement(initialInstruction);
			} else if (turn.getType() == 40 || turn.getType() == 48) {
				buffer = new StringBuffer();
				turnName = turn.name;
				if (turnName == null || turnName.equals("")) {
					turnName = "vägen";
				}
				instruction = NavigationUtils.fillPlaceholders("K\u00f6r %1 p\u00e5 %2",
								NavigationUtils.getCompassDirection(getTurnDirection(0)),
								turnName);
				buffer.append(instruction);
				buffer.append(".");
				instruction = buffer.toString();
				subtitle = null;
				// With more than two turns, the subtitle gives the distance from turn 0 to turn 1.
				if (getTurnCount() > 2) {
					stringLength = getTurn(1).cumulativeDistance - turn.cumulativeDistance;
					subtitle = new StringBuffer()
								.append(NavigationUtils.fillFirstArg("K\u00f6r %1",
											NavigationUtils.formatDistance(stringLength)))
								.append(".").toString();
				}
				initialInstruction = new Instruction(this, null, instruction, subtitle, null, null, 0);
				instructions.addElement(initialInstruction);
			} else {
				buffer = new StringBuffer();
				direction = turn.getDescription();
				buffer.append(direction.substring(0, 1).toUpperCase());
				buffer.append(direction.substring(1));
				turnName = turn.name;
				if (turnName != null && !turnName.equals("")) {
					buffer.append(" ");
					buffer.append("in p\u00e5");
					buffer.append(" ");
					buffer.append(turnName);
					directionRef = turn.roadRef;
					if (directionRef != null && !directionRef.equals("") && !directionRef.equals(turnName)) {
						buffer.append(" ");
						buffer.append("in p\u00e5");
						buffer.append(" ");
						buffer.append(directionRef);
					}
				}
				buffer.append(".");
				instruction = buffer.toString();
				subtitle = null;
				if (getTurnCount() > 2) {
					stringLength = getTurn(1).cumulativeDistance - turn.cumulativeDistance;
					subtitle = new StringBuffer()
								.append(NavigationUtils.fillFirstArg("K\u00f6r %1",
											NavigationUtils.formatDistance(stringLength)))
								.append(".").toString();
				}
				initialInstruction = new Instruction(this, null, instruction, subtitle, turn, null, 0);
				instructions.addElement(initialInstruction);
			}
			known = new Vector();
			// The first and last links are skipped because they get the opening and closing rows.
			for (n = 1; n < getLinkCount() - 1; n ++) {
				link = getLink(n);
				if (link instanceof Turn) {
					turn = (Turn) link;
					buffer = new StringBuffer();
					// Type 44 gets only a full stop as its text.
					if (turn.getType() != 44) {
						direction = turn.getDescription();
						buffer.append(direction.substring(0, 1).toUpperCase());
						buffer.append(direction.substring(1));
						turnName = turn.name;
						if (turnName != null && !turnName.equals("")) {
							buffer.append(" ");
							buffer.append("in p\u00e5");
							buffer.append(" ");
							buffer.append(turnName);
							directionRef = turn.roadRef;
							if (directionRef != null && !directionRef.equals("") && !directionRef.equals(turnName)) {
								buffer.append(" ");
								buffer.append("in p\u00e5");
								buffer.append(" ");
								buffer.append(directionRef);
							}
						}
					}
					buffer.append(".");
					instruction = buffer.toString();
					segmentTurn = new StringBuffer()
									.append(NavigationUtils.formatDistance(turn.cumulativeDistance))
									.append(":").toString();
					// The link after this turn carries the index of the next turn, so the
					// following turn is found even across plain links. For example, turn 3 at link
					// 10, with link 11 plain, gives turn 4.
					nextLink = getTurn(getLinkTurnIndex(n + 1));
					stringLength = nextLink.cumulativeDistance - turn.cumulativeDistance;
					subtitle = new StringBuffer()
								.append(NavigationUtils.fillFirstArg("K\u00f6r %1",
											NavigationUtils.formatDistance(stringLength)))
								.append(".").toString();
					// Each turn row shows its cumulative distance as prefix, the distance to the
					// next turn as subtitle, and its signs as images.
					instructions.addElement(new Instruction(this, segmentTurn, instruction, subtitle, turn, turn.signs, n));
					// The turn's '/'-separated names become the known set that later plain links
					// are compared with.
					names = new Tokenizer(turn.name, '/');
					known = new Vector();
					while (names.hasMoreTokens()) {
						known.addElement(names.nextToken().trim());
					}
				} else {
					// Plain links with no name, or named "ramp" in any letter case, never produce
					// rows.
					if (link.name == null || link.name.equals("") || link.name.toLowerCase().equals("ramp")) {
						continue;
					}
					names = new Tokenizer(link.name, '/');
					newLink = new Vector();
					isNew = true;
					while (names.hasMoreTokens()) {
						p = names.nextToken().trim();
						// A name change is shown only when none of the link's names is known. With
						// known {E4, E20}, "E4/Essingeleden" adds nothing and leaves known as it
						// was.
						isNew = isNew && !known.contains(p);
						newLink.addElement(p);
					}
					if (isNew) {
						known = newLink;
						segmentTurn = new StringBuffer()
										.append(NavigationUtils.formatDistance(link.cumulativeDistance))
										.append(":").toString();
						instruction = NavigationUtils.fillFirstArg("Vägnamn ändras till %1.", link.name);
						instructions.addElement(new Instruction(this, segmentTurn, instruction, null, null, null, n));
					}
				}
			}
			segmentTurn = new StringBuffer()
							.append(NavigationUtils.formatDistance(getLastTurn().cumulativeDistance))
							.append(":").toString();
			// The final row always uses the last turn and the last link index.
			instructions.addElement(
				new Instruction(this, segmentTurn, "Du har nått din destination.", null, getLastTurn(), null, getLinkCount() - 1)
			);
			contentHeight = 0;
			// Offsets are running sums of heights: heights 40, 53 and 30 give offsets 0, 40 and
			// 93, and contentHeight 123.
			for (n = 0; n < instructions.size(); n ++) {
				initialInstruction = (Instruction) instructions.elementAt(n);
				initialInstruction.offset = contentHeight;
				contentHeight += initialInstruction.height;
			}
			// -1 matches no link index, so the next paint scrolls to the active row.
			selected = -1;
		}
		return instructions;
	}

	public void moveToPrevious() {
		// Keeps stepping back until the scroll offset really moves, so rows already on screen near
		// the clamped end are passed over in one step.
		while (current > 0) {
			if (scrollTo(current - 1)) {
				break;
			}
		}
	}

	public void moveToNext() {
		// Moves one row forward even if clamping leaves the offset unchanged.
		if (current < instructions.size() - 1) {
			scrollTo(current + 1);
		}
	}

	/**
	 * Puts the item at the top, clamped so the view does not pass the end of the content, nor its
	 * start when the content is shorter than the view. Returns whether the offset changed.
	 */
	private boolean scrollTo(int index) {
		int lastOffset = scrollOffset;
		if (current != index) {
			current = index;
			Instruction instruction = (Instruction) instructions.elementAt(index);
			// Example: contentHeight 500, visibleHeight 200 and offset 400 give 300.
			scrollOffset = Math.max(0, Math.min(contentHeight - visibleHeight, instruction.offset));
		}
		return scrollOffset != lastOffset;
	}

	public void paint(Graphics g, int x, int y, int width, int visibleHeight) {
		int stripeHeight;
		Instruction instruction;
		int itemHeight;
		buildInstructions(width);
		// Stored for scrollTo, which clamps against it.
		this.visibleHeight = visibleHeight;
		RouteNavigator nav = Lightpilot.navigation;
		// This local current is the navigator's index and hides the scroll field of the same name.
		int current = nav.getCurrentIndex();
		int state = nav.getState();
		int activeElement = -1;
		// State 3 highlights the link of the navigator's current turn and state 5 the last link;
		// other states keep the previous selection.
		if (state == 3) {
			activeElement = indexOfTurnLink(current);
		} else if (state == 5) {
			activeElement = getLinkCount() - 1;
		}
		// Scrolling happens only when the active link changes, so manual moves stay in place until
		// then.
		if (activeElement != selected) {
			if (state == 5) {
				selected = activeElement;
				scrollTo(instructions.size() - 1);
			} else if (state == 3) {
				selected = indexOfTurnLink(current);
				for (int m = 0; m < instructions.size(); m ++) {
					if (((Instruction) instructions.elementAt(m)).index == selected) {
						scrollTo(m);
						break;
					}
				}
			}
		}
		// Stripe size and position scale the view to the content: visibleHeight 102, contentHeight
		// 1000 and scrollOffset 300 give height 100*100/1000 = 10 and offset 1 + 102*300/1000 =
		// 31.
		stripeHeight = (visibleHeight - 2) * (visibleHeight - 2) / contentHeight;
		int offset = 1 + visibleHeight * scrollOffset / contentHeight;
		NavigationUtils.drawStripe(g, y, visibleHeight,
			width - ListScreen.scrollBarWidth - 1, offset, stripeHeight, false);
		int offsetY = y - scrollOffset;
		int length = instructions.size();
		for (int instructionNo = 0; instructionNo < length; instructionNo ++) {
			instruction = (Instruction) instructions.elementAt(instructionNo);
			itemHeight = instruction.height;
			// Rows ending above zero are skipped, drawing stops after the first row reaching past
			// the bottom, and the last row gets no separator.
			if (offsetY + itemHeight > 0) {
				instruction.paint(g, offsetY, instruction.index == selected, instructionNo != length-1);
			}
			offsetY += itemHeight;
			if (offsetY > y + visibleHeight) {
				break;
			}
		}
	}

	/**
	 * Package getters that pass layout values from buildInstructions to Instruction.
	 */
	static int getTextWidth(Route route) {
		return route.textWidth;
	}

	static int getPictoHeight(Route route) {
		return route.pictoHeight;
	}

	static int getWidth(Route route) {
		return route.width;
	}

	static int getPictoWidth(Route route) {
		return route.pictoWidth;
	}

	/**
	 * The stops the route was asked through, in order (the last is destination), and the index of the
	 * next one not yet reached; reached stops keep their arrival time.
	 */
	public Vector stops = new Vector();
	public int nextStop = 0;
	public Hashtable arrivalTimes = new Hashtable();
	public Hashtable departureTimes = new Hashtable();

	public Vector getStops() {
		return stops;
	}

	public int getNextStopIndex() {
		return nextStop;
	}

	/**
	 * Vector.contains compares stops with equals.
	 */
	public boolean contains(Object stop) {
		return stops.contains(stop);
	}

}
