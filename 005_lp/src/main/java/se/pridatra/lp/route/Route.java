/*
 * Decodes a route from a binary stream into one flat array of points, in which each segment head
 * (a Junction or TurnInstruction) is followed by the delta-coded points after it, then derives
 * cumulative distance, cost and label look-ahead. Index arrays map segment numbers, instruction
 * numbers and waypoint slots onto positions in that array, so the accessors work only after read
 * has filled them. buildLines turns the segments into a cached list of RouteLine rows for one
 * width, and paint scrolls to the step the navigator focuses and draws the visible rows.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.DelimitedList;
import se.pridatra.lp.util.Path;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.util.TrafficEvent;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficSituation;

public class Route {
	public String name = null;
	public String description = null;
	/**
	 * Every decoded point in route order; each segment head is followed by its intermediate
	 * points.
	 */
	public RoutePoint nodes[] = null;
	/**
	 * segmentIndex[i] is the position in nodes of segment i's head.
	 */
	private int[] segmentIndex = null;
	/**
	 * instructionIndex[k] is the position in nodes of the k-th TurnInstruction; type 52 heads get
	 * no entry.
	 */
	private int[] instructionIndex = null;
	/**
	 * indexMap[l] is the nodes position of the head tied to waypoint slot l; slots are filled from
	 * startIndex upward.
	 */
	private int[] indexMap = null;
	private Vector lines = null;
	/**
	 * Sum of all row heights minus one, set by buildLines.
	 */
	private int totalHeight = 0;
	/**
	 * Width the cached lines were built for; any other width rebuilds them.
	 */
	private int cachedWidth = 0;
	/**
	 * Viewport height from the last paint, used by moveToLine to cap scrolling.
	 */
	private int scrollOffset = 0;
	/**
	 * Segment index of the highlighted row; set to -1 on rebuild so the next paint scrolls again.
	 */
	private int highlightedLine = 0;
	private int currentLine = 0;
	public int type = 0;
	public int level = 0;
	public int totalCost = 0;
	public int totalLength = 0;
	public int lengthLeft = 0;
	/**
	 * Shared waypoint list; entries before startIndex count as already passed.
	 */
	private Vector segments = null;
	private int startIndex = 0;
	public RoadSegment table = null; 
	public boolean closed = false;
	public TrafficSituation summary = null;
	public boolean ready = false;
	public Hashtable attributes;
	public Hashtable extras;
	public int lastLine = -1;
	
	public Route(Vector segments, int type, int startIndex, Hashtable properties, Hashtable extras) {
		this.type = type;
		this.segments = segments;
		this.startIndex = startIndex;
		// Null tables are replaced by empty ones, so attributes and extras are never null after
		// construction.
		this.attributes = properties != null ? properties:new Hashtable();
		this.extras = extras != null ? extras:new Hashtable();
	}
	

	/**
	 * Must run before the accessors that use nodes or the index arrays. Negative header counts
	 * reject the stream, and the segment records together must fill nodes exactly to the declared
	 * length.
	 */
	public void read (DataInputStream stream, DataReader reader) throws IOException {
		
		level = (int)stream.readByte();
		name = reader.readString(stream);
		description = reader.readText(stream);
		int nodeCount = (int)stream.readByte();
    	int instructionCount = (int)stream.readShort();
    	int segmentCount = (int)stream.readShort();
    	int length = stream.readInt();
    	if (nodeCount < 0 || instructionCount < 0 || segmentCount < 0 || length < 0)
    		throw new IOException("Invalid route header");
    	
    	int j = 0;
    	int k = 0;
    	int l = startIndex;
    	
    	indexMap = new int[startIndex + nodeCount];
    	instructionIndex = new int[instructionCount];
    	segmentIndex = new int[segmentCount];
    	nodes = new RoutePoint[length];
    	// Header bytes counted: two single bytes, two shorts and one int make 10.
    	Request.bytesRead += 10;
    	
    	short i;
    	for (i = 0; i < segmentCount; i++) {
	    	int x = stream.readInt();
	    	int y = stream.readInt();
	    	String roadName = reader.readString(stream);
	    	int turnInfo = (int)stream.readByte();
	    	// Exit number and angle are stored halved and doubled here.
	    	int exitNumber = (int)stream.readByte() * 2;
			int trigona = (int)stream.readByte() * 2;
	    	// read() gives the unsigned byte 0 to 255, unlike readByte.
	    	int type = (int)stream.read();
			String[] lanes = null;
			String mainLane = reader.readString(stream);
			String extraLane = reader.readString(stream);
			if(mainLane != null || extraLane != null) {
				lanes = new String[2];
				lanes[0] = mainLane;
				lanes[1] = extraLane;
			}
			// A negative poiIndex means the segment is tied to no waypoint.
			int poiIndex = (int)stream.readByte();
			Junction junction;
			PointOfInterest poi = null;

			// After doubling, a stored -1 becomes -2 and is set back to -1, and a stored 2 becomes
			// 4 and is set to 5.
			if (trigona == -2)
				trigona = -1;
			else if (trigona == 4)
				trigona = 5;

			// Waypoint slot before this segment may consume one, passed on to the head.
			int pointStart = l;
			if (poiIndex >= 0) {
				if (poiIndex + this.startIndex >= this.segments.size() || l >= indexMap.length)
					throw new IOException("Invalid route point reference");
				poi = (PointOfInterest)this.segments.elementAt(poiIndex + this.startIndex);
				indexMap[l] = j;
				l++;
			}
			
	    	if (j >= nodes.length)
	    		throw new IOException("Invalid route length");
	    	// Type 52 builds a plain Junction without an instruction slot; any other type becomes
	    	// a TurnInstruction that reads its own extra fields from the stream.
	    	if (type == 52) {
	    		junction = new Junction(x, y, roadName, turnInfo, exitNumber, trigona, lanes, i, k, pointStart, poi);
				// Last waypoint slot used so far, or startIndex - 1 if none has been consumed yet.
				junction.pointIndex = l - 1;
	    	}
	    	else {
	    		TurnInstruction instruction = new TurnInstruction(x, y, roadName, turnInfo, exitNumber, trigona, lanes, i, k, pointStart, poi, type, reader, stream);
	    		if (k >= instructionIndex.length)
	    			throw new IOException("Invalid instruction count");
	    		
		    	instructionIndex[k] = j;
	    		k++;
				instruction.pointIndex = l - 1;
	    		junction = instruction;
	    	}
	    	nodes[j] = junction;
	    	segmentIndex[i] = j;
	    	j++;
	    	
			// nodeSize points follow, each as x and y deltas from the previous point; the check
			// keeps them inside nodes.
			short nodeSize = (short)stream.readShort();
			if (nodeSize > nodes.length - j)
				throw new IOException("Invalid route length");
			for (int q = 0; q < nodeSize; q++) {
				x += readPackedInt(stream);
				y += readPackedInt(stream);
				nodes[j] = new RoutePoint(x, y, i + 1);
				j++;
			}
			// A fixed 14 bytes are counted per segment record; the packed deltas add their own
			// counts in readPackedInt.
			Request.bytesRead += 14;
			Lightpilot.updateProgress(i + 1, segmentCount);
    	}
    	if (j != nodes.length)
    		throw new IOException("Invalid route length");
    	
    	// Four values that are not used
    	stream.readInt();
    	stream.readInt();
    	stream.readInt();
    	stream.readInt();
    	
    	// Running distance from nodes[0] is stored on each later point.
    	int totalLength = 0;
    	Coordinate previous = nodes[0];
    	for(int p = 1;p<nodes.length;p++) {
    		RoutePoint item = nodes[p];
    		totalLength += previous.distanceTo(item);
    		item.distance = totalLength;
    		previous = item;
    	}
    	this.totalLength = totalLength;
    	this.lengthLeft = totalLength;

    	// Cumulative cost per segment
    	int cost = 0;
    	// Each leg costs 36 times its length divided by 10 times the previous head's exitNumber,
    	// e.g. 1000 apart with exitNumber 50 gives 36000 / 500 = 72; Junction turns a zero
    	// exitNumber into 1, so the divisor is never zero.
    	Junction segment0 = (Junction)nodes[segmentIndex[0]];
    	for (i = 1; i < segmentCount; i++) {
    		Junction segment = (Junction)nodes[segmentIndex[i]];
    		cost += (36 * (segment.distance - segment0.distance)) / (10 * segment0.exitNumber);
    		segment.cumulativeCost = cost;
    		segment0 = segment;
    	
    		// Labels are copied back onto earlier plain junctions within 2000 of this head,
    		// stopping at a TurnInstruction or a junction that already has labels; each gets the
    		// remaining look-ahead, so a junction 500 before gets 1500.
    		if (segment.labels != null) {
    			for (int l2 = i - 1; l2 >= 0; l2--) {
    				Junction prev = getSegment(l2);
    				if (prev instanceof TurnInstruction || prev.labels != null)
    					break;
    				
    				int appliedDistance = 2000 - (segment.distance - prev.distance);
    				if (appliedDistance <= 0)
    					break;
    				
    				prev.setLabels(segment.labels, appliedDistance);
    			}
    		}
    	}
    	this.totalCost = cost;
    	
    	this.closed = stream.readBoolean();

    	// Four skipped ints and the closed flag make 17 bytes.
    	Request.bytesRead += 17;
	}
	
	/**
	 * Decodes a signed value from one or two bytes. With the low bit clear the byte shifted right
	 * by one is the value, so 0x0A gives 5 and 0xFA (-6) gives -3; with it set, the byte without
	 * that bit, shifted left by 7, is ORed with the unsigned next byte, so 0x03 then 0x10 gives
	 * 256 | 16 = 272.
	 */
	public static int readPackedInt(DataInputStream stream) throws IOException {
		int result = 0;
		int encoded = stream.readByte();
		if ((encoded & 1) == 1) {
			Request.bytesRead += 2;
			result = ((encoded & -2) << 7) | stream.read();
		} 
		else {
			Request.bytesRead++;
			result = encoded >> 1;
		}
		return result;
	}


	public PointOfInterest lastSegment() {
		return (PointOfInterest)segments.elementAt(segments.size() - 1);
	}

	/**
	 * Searches only from startIndex, while containsSegment also includes passed entries.
	 */
	public boolean isInRoute(PointOfInterest node) {
		for (int i = startIndex, c = segments.size(); i < c; i++) {
			if (((PointOfInterest)segments.elementAt(i)).equals(node))
				return true;
		}
		return false;
	}

	public boolean containsSegment(PointOfInterest poi) {
		return segments.contains(poi);
	}

	public int countSegments() {
		return segments.size() - startIndex;
	}

	/**
	 * index counts from the first remaining waypoint.
	 */
	public PointOfInterest segmentAt(int index) {
		return (PointOfInterest)segments.elementAt(index + startIndex);
	}

	
	/**
	 * Copies the remaining entries into a new Vector; getAllSegments returns the shared list
	 * itself, passed entries included.
	 */
	public Vector getSegments() {
		Vector v = new Vector();
		for (int i = startIndex, c = segments.size(); i < c; i++) {
			v.addElement(segments.elementAt(i));
		}
		return v;
	}


	public Vector getAllSegments() {
		return segments;
	}

	
	/**
	 * Advances only when node is the very same object as the first remaining waypoint; lookups
	 * counted from the start then shift by one.
	 */
	public void advancePast(PointOfInterest node) {
		if (segmentAt(0) == node)
			startIndex++;
	}
	
	
	/**
	 * Type 7 is also the type buildLines words as scooter text.
	 */
	public boolean isSpecialType() {
		return this.type == 7;
	}
	
	
	public int getItemCount() {
		return nodes.length;
	}
	
	
	public RoutePoint getItem(int index) {
		return nodes[index];
	}
	
	
	public int getSegmentCount() {
		return segmentIndex.length;
	}
	
	
	public Junction getSegment(int index) {
		return (Junction)nodes[segmentIndex[index]];
	}
	
	
	public int getInstructionCount() {
		return instructionIndex.length;
	}
	
	
	public TurnInstruction getInstruction(int index) {
		return (TurnInstruction)nodes[instructionIndex[index]];
	}
	
	public TurnInstruction getLastInstruction() {
		return (TurnInstruction)nodes[instructionIndex[instructionIndex.length-1]];
	}
	
	
	public int getInstructionIndex(int index) {
		return instructionIndex[index];
	}
	
	
	/**
	 * Turns instruction number routeIndex into its segment number by matching node positions; -1
	 * if no segment head sits there.
	 */
	public int findSegmentIndex(int routeIndex) {
		int index = -1;
		for(int i = 0;i<segmentIndex.length;i++) {
			if (segmentIndex[i] == instructionIndex[routeIndex]) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	
	public int getSegmentOf(int index) {
		return nodes[index].segment;
	}
	
	
	/**
	 * Finds the head of the point's segment and returns its segmentNumber, which holds the
	 * instruction counter at decode time.
	 */
	public int getSegmentLimit(int index) {		
		return getSegment(nodes[index].segment).segmentNumber;
	}
	
	
	public int getType() {
		return type;
	}
	
	
	/**
	 * index counts from the first remaining waypoint; getRawSegment takes the slot directly.
	 */
	public Junction getIndexedSegment(int index) {
		return (Junction)nodes[indexMap[startIndex + index]];
	}


	public Junction getRawSegment(int index) {
		return (Junction)nodes[indexMap[index]];
	}
	
	
	public int getMappedIndex(int index) {
		return indexMap[index];
	}
	
	
	public int getMappedIndexFromStart(int index) {
		return indexMap[startIndex + index];
	}
	
	
	/**
	 * Returns a directionTo value from the node of instruction index. Points close by are skipped:
	 * if the node two ahead is within 20 it aims three ahead, else if the next node is within 20
	 * it aims two ahead, else at the next node; at the last node it gives 0.
	 */
	public int distanceToNext(int index) {
		int instr = getInstructionIndex(index);
		int c = nodes.length;
		Coordinate from = nodes[instr];
		int dist = 0;
		
		
			if (instr + 3 < c) {
				if (from.distanceTo(nodes[instr + 2]) < 20) {
					dist = nodes[instr].directionTo(nodes[instr + 3]);
					return dist;
				}
			}
			
			if (instr + 2 < c) {
				if (from.distanceTo(nodes[instr + 1]) < 20) {
					dist = from.directionTo(nodes[instr + 2]);
					return dist;
				}
			}
			
			if (instr + 1 < c) {
				dist = from.directionTo(nodes[instr + 1]);
				return dist;
			}

			return dist;
	}
	
	
	/**
	 * Same look-past rule as distanceToNext, but from any node position; a null node gives 0.
	 */
	public int distanceAfter(int i) {
		int c = nodes.length;
		Coordinate from = nodes[i];
		int dist = 0;
		
		if (from == null)
			return 0;
		
		if (i + 3 < c) {
			if (from.distanceTo(nodes[i + 2]) < 20) {
				dist = from.directionTo(nodes[i + 3]);
				return dist;
			}
		}
		
		if (i + 2 < c) {
			if (from.distanceTo(nodes[i + 1]) < 20) {
				dist = from.directionTo(nodes[i + 2]);
				return dist;
			}
		}
		
		if (i + 1 < c) {
			dist = from.directionTo(nodes[i + 1]);
			return dist;
		}
		
		return dist;
	}
	
	
	public boolean hasSummary() {
		return summary != null && summary.size() > 0;
	}
	
	
	public TrafficMessage getSummaryInfo() {
		return summary != null? summary.nearest:null;
	}
	
	
	/**
	 * Sums traffic amounts: events starting at or after node event count fully, an event in
	 * progress counts the share still ahead and ended ones add nothing. E.g. an event from
	 * distance 1000 to 3000 with amount 60 and position 2000 (after subtracting startPos) adds 60
	 * * 1000 / 2000 = 30.
	 */
	public int getSummaryLength(int event, int startPos) {
		int total = 0;
		if (summary != null) {
			for (TrafficEvent part: summary.events) {
				if (event <= part.start) {
					total += part.amount;
				}
				else if (event <= part.end) {
					int s = nodes[part.start].distance;
					int e = nodes[part.end].distance;
					int pos = nodes[event].distance - startPos;
					total += (part.amount * (e - pos)) / (e - s);
				}
			}
		}
		return total;
	}
	
	
	/**
	 * Each non-null node is released and its slot emptied before the arrays are dropped, so
	 * accessors that use them fail afterwards.
	 */
	public void clear() {
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] != null) {
					nodes[i].release();
					nodes[i] = null;
				}
			}
		}
		
		nodes = null;
		segmentIndex = null;
		instructionIndex = null;
		segments = null;
		table = null;
		summary = null;
	}
	
	
	/**
	 * Includes startIndex and the summary, so the hash changes as waypoints are passed or traffic
	 * data arrives.
	 */
	public int hashCode() {
		return super.hashCode() + (hasSummary() ? summary.hashCode():0) + startIndex;
	}
	
	
	/**
	 * Maps route types to localized names; 6 and any unlisted value give "Unknown".
	 */
	public static String typeName(int routeType) {
		switch(routeType) {
			case 0: return Strings.text[285];
			case 1: return Strings.text[286];
			case 2: return Strings.text[287];
			case 3: return Strings.text[288];
			case 4: return Strings.text[289];
			case 5: return Strings.text[290];
			case 7: return Strings.text[291];
			case -1: return Strings.text[292];
			case 8: return Strings.text[293];
			case 9: return Strings.text[294];
		}
		return "Unknown";
	}
	
	
	/**
	 * Formats the type's description with unit; -1, 6, 8 and unlisted values give "Unknown".
	 */
	public static String describeType(int routeType, String unit) {
		int symbol = 0;
		switch(routeType) {
			case 0: symbol = 276; break; 
			case 1: symbol = 277; break;
			case 2: symbol = 278; break;
			case 3: symbol = 279; break;
			case 4: symbol = 280; break;
			case 5: symbol = 281; break;
			case 7: symbol = 282; break;
			case 9: symbol = 283; break;
			default: return "Unknown";
		}
		return TextUtil.format(symbol, unit);
	}


	public int getStartIndex() {
		return startIndex;
	}
	

	/**
	 * The first row describes instruction 0 by its type, middle segments add one row per
	 * TurnInstruction and one per plain junction whose label parts are all new, and a final row
	 * closes at the last instruction.
	 */
	public Vector buildLines(int width) {
		if (lines != null && cachedWidth == width)
			return lines;
	
		cachedWidth = width;
		lines = new Vector();
		
		Junction segment;
		TurnInstruction instruction;
		String label;
		String text;
		StringBuffer buffer;
		String prefix;
		String tail;
		
		RouteLine line;
		boolean scooter = this.type == 7;
		
		instruction = getInstruction(0);
		// Type 28 uses the instruction's own text with no tail; types 40 and 48 build a heading
		// sentence from direction and label.
		if (instruction.getType() == 28) {
			lines.addElement(new RouteLine(this, null, instruction.getInstructionText(), null, instruction, null, 0));
		}
		else if (instruction.getType() == 40 || instruction.getType() == 48) {
			buffer = new StringBuffer();
			label = instruction.label;
			if (label == null || label.equals("")) {
				label = Strings.text[329];
			}
			
			buffer.append (TextUtil.format((scooter ? 328:326), TextUtil.formatDirection(distanceToNext(0)), label));
			buffer.append(".");
			tail = null;
			
			// A distance tail is added only when there are more than two instructions.
			if (getInstructionCount() > 2) {
				int length = getInstruction(1).distance - instruction.distance;
				tail = TextUtil.format((scooter ? 327:325), TextUtil.formatDistance(length)) + ".";
			}
			lines.addElement(new RouteLine(this, null, buffer.toString(), tail, null, null, 0));			
		}
		else {
			buffer = new StringBuffer();
			buffer.append(instruction.getFullText());	
			tail = null;
			if (getInstructionCount() > 2) {
				tail =  instruction.getDistanceText(this);
			}
			lines.addElement(new RouteLine(this, null, buffer.toString(), tail, instruction, null, 0));
		}
		
		
		//-------- Intermediate instructions -------//
		Vector classes = new Vector();
		// Skips the first and last segments, which have their own rows; the local name segments
		// hides the field here.
		for (int segmentCount = 1, segments = getSegmentCount() - 1; segmentCount < segments; segmentCount++) {
			segment = getSegment(segmentCount);
			if (segment instanceof TurnInstruction) {
				instruction = (TurnInstruction)segment;
				buffer = new StringBuffer();
				
				// Type 44 rows get an empty body.
				if (instruction.getType() != 44) {
					buffer.append(instruction.getFullText());
				}

				prefix = TextUtil.formatDistance(instruction.distance) + ":";
				tail = instruction.getDistanceText(this);
				lines.addElement(new RouteLine(this, prefix, buffer.toString(), tail, instruction, instruction.labels, segmentCount));
				// The instruction's label, split on '/', becomes the classes later junctions are
				// compared against.
				DelimitedList sequence = new DelimitedList(instruction.label, '/');
				classes = new Vector();
				while (sequence.hasMoreTokens())
					classes.addElement(sequence.nextToken().trim());
			}
			
			else {
				label = segment.label;
				// Empty or "ramp" labels add no row.
				if (label == null || label.equals("") || label.toLowerCase().equals("ramp"))
					continue;
				
				DelimitedList sequence = new DelimitedList(label, '/');
				Vector subLabels = new Vector();
				boolean ok = true;
				while (sequence.hasMoreTokens()) {
					label = sequence.nextToken().trim();
					// A junction row is added only if none of its parts is in the current classes;
					// with classes [E4], "E4/E20" is skipped but "E20" is added and becomes the
					// new classes.
					ok = ok && !classes.contains(label);
					subLabels.addElement(label);
				}
				if (ok) {
					classes = subLabels;
					prefix = TextUtil.formatDistance(segment.distance) + ":";
					text = TextUtil.format(322, segment.label);
					lines.addElement(new RouteLine(this, prefix, text, null, TurnInstruction.getDefault(), null, segmentCount));
				}
			}
		}

		prefix = TextUtil.formatDistance(getLastInstruction().distance) + ":";	
		lines.addElement(new RouteLine(this, prefix, Strings.text[321], null, getLastInstruction(), null, getSegmentCount() - 1));
		
		totalHeight = 0;
		// Each row's offset is the sum of the heights above it; heights 50 and 60 give offsets 0
		// and 50 and totalHeight 109.
		for (int lineCount = 0; lineCount < lines.size(); lineCount++) {
			line = ((RouteLine)lines.elementAt(lineCount));
			line.offset = totalHeight;
			totalHeight += line.height;
		}
		totalHeight--;
		
		highlightedLine = -1;
		return lines;
	}
	
	
	/**
	 * Steps back a row at a time until the scroll value changes or the first row is reached, so
	 * rows sharing one clamped scroll value are passed over.
	 */
	public int findPreviousLine(int scroll) {
		int oldScroll = scroll;
		while (currentLine > 0) {
			if ((scroll = moveToLine(oldScroll, currentLine - 1)) != oldScroll)
				break;
		}
		return scroll;
	}
	
	
	public int findNextLine(int scroll) {
		if (currentLine < lines.size() - 1) {
			scroll = moveToLine(scroll, currentLine + 1);
		}
		
		return scroll;
	}
	
	
	/**
	 * Scrolls to the row's top, capped at totalHeight minus the viewport and floored at 0;
	 * totalHeight 500, viewport 200 and offset 400 give 300.
	 */
	private int moveToLine(int scroll, int lineIndex) {
		if (currentLine != lineIndex) {
			currentLine = lineIndex;
			RouteLine line = (RouteLine)lines.elementAt(lineIndex);
			scroll = Math.max(0, Math.min(totalHeight - scrollOffset, line.offset));
			return scroll;
		}
		
		return scroll;
	}
	
	
	/**
	 * Returns the new scroll and totalHeight. Focus state 3 highlights the segment of the focused
	 * instruction and state 5 the last segment; scrolling happens only when that segment changes.
	 */
	public int[] paint(Graphics m, int scroll, int left, int top, int portalWidth, int portalHeight) {
		
		buildLines(portalWidth);
		
		//-------- Current step highlight -------//
			scrollOffset = portalHeight;

			Navigator nav = Lightpilot.navigator;
			int focusPoint = nav.getFocusPoint();
			int focusState = nav.getFocusState();
			int currentStep = -1;
			
			if (focusState == 3) {
				currentStep = findSegmentIndex(focusPoint);
			}
			else if (focusState == 5) {
				currentStep = getSegmentCount() - 1;
			}
			if (currentStep != highlightedLine) {
				if (focusState == 5) {
					highlightedLine = currentStep;
					scroll = moveToLine(scroll, lines.size() - 1);
				}
				else if (focusState == 3) {
					highlightedLine = findSegmentIndex(focusPoint);
					for (int i = 0; i < lines.size(); i++) {
						if (((RouteLine)lines.elementAt(i)).index == highlightedLine) {
							scroll = moveToLine(scroll, i);
							break;
						}
					}
				}
			}
			
			int offset = top - scroll;
				int limit = lines.size();
				RouteLine line;
				int lineHeight;

				for (int l = 0; l < limit; l++) {
					line = (RouteLine)lines.elementAt(l);
					lineHeight = line.height;
					// Rows wholly above the viewport are skipped, and drawing stops once offset
					// passes the bottom.
					if (offset + lineHeight > 0) //Don't paint the invisible sections on top
						line.draw(m, offset, line.index == highlightedLine ? true:false, true);
					offset += lineHeight;
					if (offset > top + portalHeight)
						break;
				}

 		return new int[] { scroll, totalHeight };
	}
	
	
	/**
	 * The locator's current position is added after the remaining route points.
	 */
	public Path buildPathFrom(int startNode) {
		
		Path path = new Path();
		for (int i = startNode, length = nodes.length; i < length; i++) {
			path.add(nodes[i]);
		}
		path.add(Lightpilot.locator.position);
		return path;
	}


	static int getCachedWidth(Route route) {
		return route.cachedWidth;
	}
}
