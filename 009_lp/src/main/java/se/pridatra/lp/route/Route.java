/*
 * Holds one decoded route: the caller's waypoint list plus a flat array of every route node, with
 * segment heads stored as RouteStep objects and steps as TurnInstruction objects. read() parses
 * the binary stream into points and three index arrays that map segment, step and waypoint numbers
 * to positions in points, then fills in cumulative distance and time. startOffset marks how many
 * leading waypoints are already passed, and the waypoint accessors count from it.
 * buildInstructions turns the steps into RouteListEntry rows, cached per width, and
 * drawInstructions paints them, scrolling to follow Lightpilot.navigation. read must run before
 * any point, segment or instruction method, and release() drops the arrays afterwards.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.RecordHeader;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.CameraSite;

// A route with all points and collected stats

public class Route {

    public String title;
    public String description;
    /**
     * Every node in route order: segment heads are RouteStep or TurnInstruction, and the nodes
     * between them are plain RouteNode points.
     */
    public RouteNode[] points;

    /**
     * Position in points of each segment head, in ascending order.
     */
    private int[] segmentIndexes;
    /**
     * Position in points of each TurnInstruction, in route order.
     */
    private int[] stepIndexes;
    /**
     * Position in points of the segment that reaches each waypoint. Slots below startOffset are
     * never written by read().
     */
    private int[] viaIndexes;
    /**
     * Cached RouteListEntry rows; rebuilt only when null or when the width changes.
     */
    private Vector instructions;
    /**
     * Sum of the entry heights minus one, used as the scroll extent.
     */
    private int totalHeight;

    private int viewWidth;

    /**
     * Viewport height from the last drawInstructions call, used to clamp scrolling.
     */
    private int viewOffset;
    /**
     * Segment number of the highlighted entry; -1 after a rebuild, so the next draw selects and
     * scrolls again.
     */
    private int selectedIndex;
    /**
     * Index into instructions of the line the window last scrolled to.
     */
    private int selectedLine;

    public int type;
    public int level;
    public int totalTime;
    public int distance;
    public int remainingDistance;

    /**
     * Waypoint list held by reference, shared with the caller, not copied.
     */
    private Vector elements;
    /**
     * Count of leading waypoints already passed; size, elementAt and the via lookups are relative
     * to it.
     */
    private int startOffset;

    public CameraSite pathStyle;
    public boolean complete;
    public TrafficInfo profile;
    public boolean loaded;
    public Hashtable properties;
    public Hashtable extras;
    public int selectedStep;


    public Route(Vector elements, int type, int startOffset, Hashtable properties, Hashtable extras) {
        title = null;
        description = null;
        points = null;

        segmentIndexes = null;
        stepIndexes = null;
        viaIndexes = null;
        instructions = null;
        totalHeight = 0;

        viewWidth = 0;

        viewOffset = 0;
        selectedIndex = 0;
        selectedLine = 0;

        this.type = 0;
        level = 0;
        totalTime = 0;
        distance = 0;
        remainingDistance = 0;

        this.elements = null;
        this.startOffset = 0;

        pathStyle = null;
        complete = false;
        profile = null;
        loaded = false;
        selectedStep = -1;

        this.type = type;

        this.elements = elements;
        this.startOffset = startOffset;

        // Null tables are replaced by empty ones, so properties and extras are never null after
        // construction.
        this.properties = (properties != null) ? properties : new Hashtable();
        this.extras = (extras != null) ? extras : new Hashtable();
    }

    /**
     * Stream order: level, title, description, four header counts, then segmentCount segment
     * records each followed by its packed sub-points, four ignored ints, and the complete flag.
     * All strings are read through dictionary.
     */
    public void read(DataInputStream in, DataReader dictionary) throws IOException {
        level = in.readByte();
        title = dictionary.readString(in);
        description = dictionary.readNullableString(in);

        int nodeCount = in.readByte();
        int stepCount = in.readShort();
        int segmentCount = in.readShort();
        int pointCount = in.readInt();

        // Each segment head occupies a slot in points, so there must be at least as many points as
        // segments, and at least one segment.
        if ((nodeCount < 0) || (stepCount < 0) || (segmentCount < 1) || (pointCount < segmentCount)) {
            throw new IOException("Invalid route header");
        }

        int via = 0;
        int step = 0;
        int point = 0;

        // The waypoint counter starts at startOffset, so slots for passed waypoints are skipped.
        // The array is sized to make room for them.
        via = startOffset;

        viaIndexes = new int[startOffset + nodeCount];
        stepIndexes = new int[stepCount];
        segmentIndexes = new int[segmentCount];
        points = new RouteNode[pointCount];

        // 10 is the size of the numeric header fields: 1 + 1 + 2 + 2 + 4 bytes.
        ServerRequest.bytesReceived += 10;

        for (int segment = 0; segment < segmentCount; segment++) {
            int lat = in.readInt();
            int lng = in.readInt();

            String text = dictionary.readString(in);
            int kind = in.readByte();
            // Speed and lanes arrive halved and are doubled here; a speed byte of 25 becomes 50.
            int speed = 2 * in.readByte();
            int lanes = 2 * in.readByte();
            int type = in.read();
            String road1 = dictionary.readString(in);
            String road2 = dictionary.readString(in);
            int junctionIndex = in.readByte();

            // After doubling, a lanes byte of -1 gives -2, which is mapped back to -1, and a byte
            // of 2 gives 4, which becomes 5. Other values keep the doubled number.
            if (lanes == -2) {
                lanes = -1;
            } else {
                if (lanes == 4) {
                    lanes = 5;
                }
            }

            String[] names = null;

            // names stays null unless at least one road string is non-null; the backward name pass
            // below relies on that null.
            if ((road1 != null) || (road2 != null)) {
                names = new String[2];
                names[0] = road1;
                names[1] = road2;
            }

            PlaceItem place = null;
            // The counter is taken before this segment's own junction is counted, so the node
            // stores the waypoint count reached before it.
            int oldVia = via;

            // A non-negative junction index means this segment reaches a waypoint: the waypoint is
            // attached to the node, and its slot records this node's position in points.
            if (junctionIndex >= 0) {
                if ((junctionIndex + startOffset >= elements.size()) || (via >= viaIndexes.length)) {
                    throw new IOException("Invalid junction index");
                }

                place = (PlaceItem) elements.elementAt(junctionIndex + startOffset);
                viaIndexes[via] = point;
                via++;
            }

            RouteStep segmentNode = null;

            if (point >= pointCount) {
                throw new IOException("Invalid point count");
            }

            // Only segments of type other than 52 use a stepIndexes slot, so only they are checked
            // against stepCount.
            if ((type != 52) && (step >= stepCount)) {
                throw new IOException("Invalid step count");
            }

            if (type == 52) {
                // stepIndex becomes the last waypoint slot filled so far, which is startOffset - 1
                // when none has been reached yet.
                segmentNode = new RouteStep(lat, lng, text, kind, speed, lanes, names, segment, step, oldVia, place);

                ((RouteStep) segmentNode).stepIndex = (via - 1);
            } else {
                // The stream and dictionary are passed on, so the TurnInstruction reads its own
                // extra fields before subPointCount is read below.
                segmentNode = new TurnInstruction(lat, lng, text, kind, speed, lanes, names, segment, step, oldVia, place, type, dictionary, in);

                stepIndexes[step] = point;
                step++;

                ((TurnInstruction) segmentNode).stepIndex = (via - 1);
            }

            points[point] = segmentNode;

            segmentIndexes[segment] = point;
            point++;

            // Sub-points follow as pairs of packed lat/lng deltas from the previous coordinate.
            // The check keeps them inside the remaining slots.
            int subPointCount = in.readShort();

            if (subPointCount > pointCount - point) {
                throw new IOException("Invalid point count");
            }

            for (int spur = 0; spur < subPointCount; spur++) {
                lat += readPacked(in);
                lng += readPacked(in);

                // Intermediate nodes pass segment + 1 as the third argument, while the segment
                // head passes segment.
                points[point] = new RouteNode(lat, lng, segment + 1);
                point++;
            }

            ServerRequest.bytesReceived += 14;

            Lightpilot.reportProgress(segment + 1, segmentCount);
        }

        // Every slot must be filled exactly; a shortfall would leave null entries that the
        // distance loop would dereference.
        if (point != pointCount) {
            throw new IOException("Invalid point count");
        }

        // Four ints are read and discarded, so the stream is positioned at the complete flag.
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();

        int totalTime = 0;

        int distance = 0;

        // offset becomes the cumulative distance in meters from the first node. points[0].offset
        // is not set here.
        RouteNode previous = points[0];

        for (int index = 1; index < pointCount; index++) {
            RouteNode node = points[index];

            distance += previous.distanceMeters(node);
            node.offset = distance;

            previous = node;
        }

        this.distance = distance;
        remainingDistance = distance;

        int elapsed = 0;

        // Each segment's travel time is its length divided by its speed, accumulated into the next
        // head. For 1000 m at speed 50: 36 * 1000 / 500 = 72. Integer division truncates per
        // segment.
        RouteStep previousSegment = (RouteStep) points[segmentIndexes[0]];

        for (int index = 1; index < segmentCount; index++) {
            RouteStep segment = (RouteStep) points[segmentIndexes[index]];

            elapsed += 36 * (segment.offset - previousSegment.offset) / (10 * previousSegment.speed);

            segment.cumulativeTime = elapsed;

            previousSegment = segment;

            // Road names spread backward to the unnamed plain segments before this one. The spread
            // stops at a TurnInstruction, at an already named segment, or at 2000 m. A candidate
            // 500 m back gets visibility 1500, and all of them share the same names array.
            if (segment.names != null) {
                for (int before = index - 1; before >= 0; before--) {
                    RouteStep candidate = getSegment(before);

                    if ((candidate instanceof TurnInstruction) || (candidate.names != null)) {
                        break;
                    }

                    int maxVisibility = 2000 - (segment.offset - candidate.offset);

                    if (maxVisibility <= 0) {
                        break;
                    }

                    candidate.setNames(segment.names, maxVisibility);
                }
            }
        }

        // Only travel up to the last segment head is timed; the sub-points after it add no time.
        totalTime = elapsed;
        this.totalTime = totalTime;

        complete = in.readBoolean();

        ServerRequest.bytesReceived += 17;
    }

    // Reads a delta stored in one byte, or in two bytes when the lowest bit is set
    public static int readPacked(DataInputStream in) throws IOException {
        // One-byte form: the signed byte shifted right, so 6 gives 3 and -4 gives -2. Two-byte
        // form: the first byte with its flag bit cleared is shifted left 7 and OR'd with the next
        // unsigned byte, so a first byte of 3 gives 256 | low.
        int value = in.readByte();

        if ((value & 1) == 1) {
            ServerRequest.bytesReceived += 2;

            int low = in.read();

            return ((value & -2) << 7) | low;
        }

        ServerRequest.bytesReceived += 1;

        return value >> 1;
    }

    /**
     * Maps a route type to its StringTable name. Type 6 and any value not listed fall through to
     * "Unknown".
     */
    public static String getTypeName(int type) {
        switch (type) {
            case -1:
                return StringTable.strings[280];
            case 9:
                return StringTable.strings[282];
            case 0:
                return StringTable.strings[273];
            case 1:
                return StringTable.strings[274];
            case 2:
                return StringTable.strings[275];
            case 3:
                return StringTable.strings[276];
            case 4:
                return StringTable.strings[277];
            case 5:
                return StringTable.strings[278];
            case 7:
                return StringTable.strings[279];
            case 8:
                return StringTable.strings[281];
            case 6:
        }

        return "Unknown";
    }

    /**
     * Chooses a format key by type and inserts distance. Types 6, 8, -1 and any value not listed
     * return "Unknown" without formatting.
     */
    public static String getTypeLabel(int type, String distance) {
        int key = 0;

        switch (type) {
            case 9:
                key = 271;
                break;
            case 0:
                key = 264;
                break;
            case 1:
                key = 265;
                break;
            case 2:
                key = 266;
                break;
            case 3:
                key = 267;
                break;
            case 4:
                key = 268;
                break;
            case 5:
                key = 269;
                break;
            case 6:
            default:
                return "Unknown";
            case 7:
                key = 270;
        }

        return MapUtil.formatLocalized(key, distance);
    }

    /**
     * Mixes the identity hash with the profile's hash and startOffset, so skipping a waypoint
     * changes the value.
     */
    public int hashCode() {
        return super.hashCode() + (hasProfile() ? profile.hashCode() : 0) + startOffset;
    }

    public int getOffset() {
        return startOffset;
    }

    /**
     * Ignores startOffset and throws when the list is empty.
     */
    public PlaceItem getLastElement() {
        return (PlaceItem) elements.elementAt(elements.size() - 1);
    }

    /**
     * Compares only the remaining waypoints with equals; contains() below also searches the passed
     * ones.
     */
    public boolean containsAfterOffset(PlaceItem item) {
        for (int i = startOffset; i < elements.size(); i++) {
            PlaceItem element = (PlaceItem) elements.elementAt(i);

            if (element.equals(item)) {
                return true;
            }
        }

        return false;
    }

    public boolean contains(PlaceItem item) {
        return elements.contains(item);
    }

    public int size() {
        return elements.size() - startOffset;
    }

    public PlaceItem elementAt(int index) {
        return (PlaceItem) elements.elementAt(index + startOffset);
    }

    /**
     * Returns a new Vector of the remaining waypoints; the PlaceItem objects themselves are
     * shared.
     */
    public Vector subList() {
        Vector list = new Vector();

        for (int i = startOffset; i < elements.size(); i++) {
            list.addElement(elements.elementAt(i));
        }

        return list;
    }

    public Vector getElements() {
        return elements;
    }

    /**
     * Advances only when place is the very same object as the first remaining waypoint. This
     * shifts size, elementAt and getNextSegment by one.
     */
    public void skipFirst(PlaceItem place) {
        if (elementAt(0) == place) {
            startOffset += 1;
        }
    }

    public boolean isFerry() {
        return type == 7;
    }

    public int getNodeCount() {
        return points.length;
    }

    public RouteNode getPoint(int index) {
        return points[index];
    }

    public int getSegmentCount() {
        return segmentIndexes.length;
    }

    /**
     * index is a segment number, translated to a position in points through segmentIndexes.
     */
    public RouteStep getSegment(int index) {
        return (RouteStep) points[segmentIndexes[index]];
    }

    public int getStepCount() {
        return stepIndexes.length;
    }

    public TurnInstruction getStep(int index) {
        return (TurnInstruction) points[stepIndexes[index]];
    }

    /**
     * Throws when the route has no steps.
     */
    public TurnInstruction getLastStep() {
        int lastIndex = stepIndexes.length - 1;

        return (TurnInstruction) points[stepIndexes[lastIndex]];
    }

    /**
     * Returns the position in points of the given step, not a segment number.
     */
    public int getStepSegmentIndex(int index) {
        return stepIndexes[index];
    }

    /**
     * Turns a step number into a segment number by a linear search for the segment at the same
     * position in points. Returns -1 when no segment matches.
     */
    public int findSegmentPosition(int point) {
        int position = -1;

        for (int i = 0; i < segmentIndexes.length; i++) {
            if (segmentIndexes[i] == stepIndexes[point]) {
                position = i;
                break;
            }
        }

        return position;
    }

    public int getPointIndex(int offset) {
        return points[offset].angle;
    }

    public int getSegmentSpeed(int offset) {
        // Uses the node's angle field as a segment number and returns that segment's index field.
        return getSegment(points[offset].angle).index;
    }

    public int getType() {
        return type;
    }

    /**
     * The argument counts from startOffset; the result is the segment node that reaches that
     * remaining waypoint.
     */
    public RouteStep getNextSegment(int startOffset) {
        return (RouteStep) points[viaIndexes[(this.startOffset + startOffset)]];
    }

    public RouteStep getSegmentAt(int via) {
        return (RouteStep) points[viaIndexes[via]];
    }

    public int getSegmentIndexAt(int via) {
        return viaIndexes[via];
    }

    public int getNextSegmentIndex(int index) {
        return viaIndexes[(startOffset + index)];
    }

    /**
     * Returns a bearing from the step's node, not a distance. If the node two ahead is within 20
     * m, it aims at the node three ahead; otherwise, if the next node is within 20 m, at the node
     * two ahead; otherwise at the next node. It returns 0 at the end of the route.
     */
    public int getDistanceToNextTurn(int turn) {
        int index = getStepSegmentIndex(turn);
        int last = points.length;

        RouteNode node = points[index];

        if (index + 3 < last) {
            if (node.distanceMeters(points[(index + 2)]) < 20) {
                return node.bearingTo(points[(index + 3)]);
            }
        }

        if ((index + 2 < last) &&
                (node.distanceMeters(points[(index + 1)]) < 20)) {
            return node.bearingTo(points[(index + 2)]);
        }

        if (index + 1 < last) {
            return node.bearingTo(points[(index + 1)]);
        }

        return 0;
    }

    /**
     * Same 20 m look-past rule as above, but from a raw position in points, and returns 0 for a
     * null node.
     */
    public int getDistanceAhead(int index) {
        int last = points.length;

        RouteNode node = points[index];

        if (node == null) {
            return 0;
        }

        if (index + 3 < last) {
            if (node.distanceMeters(points[(index + 2)]) < 20) {
                return node.bearingTo(points[(index + 3)]);
            }
        }

        if ((index + 2 < last) &&
                (node.distanceMeters(points[(index + 1)]) < 20)) {
            return node.bearingTo(points[(index + 2)]);
        }

        if (index + 1 < last) {
            return node.bearingTo(points[(index + 1)]);
        }

        return 0;
    }

    public boolean hasProfile() {
        return (profile != null) && (profile.size() > 0);
    }

    public TrafficMessage getProfileSummary() {
        return (profile != null) ? profile.currentMessage : null;
    }

    /**
     * Sums flags over the profile entries from point startOffset onward. Entries starting at or
     * after it count fully, and an entry that straddles it counts in proportion to the distance
     * left. Example: flags 30 spanning 1000 to 2000 m, current 1500 m, gives 30 * 500 / 1000 = 15.
     */
    public int getClimbBetween(int startOffset, int endOffset) {
        int result = 0;

        if (profile == null) {
            return 0;
        }

        for (RecordHeader entry : profile.entries) {
            if (startOffset <= entry.offsetX) {
                result += entry.flags;
            } else if (startOffset <= entry.offsetY) {
                int start = points[entry.offsetX].offset;
                int end = points[entry.offsetY].offset;

                int actual = points[startOffset].offset;

                result += entry.flags * (end - actual) / (end - start);
            }
        }

        return result;
    }

    public void release() {
        if (points != null) {
            // Each node gets release() before its slot is cleared.
            for (int i = 0; i < points.length; i++) {
                if (points[i] != null) {
                    points[i].release();
                    points[i] = null;
                }
            }
        }

        points = null;
        segmentIndexes = null;
        stepIndexes = null;
        elements = null;
        pathStyle = null;
        profile = null;
    }

    /**
     * Rebuilt only when there is no cache or the width changed. The first entry depends on step
     * 0's type. Middle entries come from TurnInstructions and from named plain segments that
     * introduce a new road. A closing entry marks the last step.
     */
    public Vector buildInstructions(int width) {
        if ((instructions == null) || (viewWidth != width)) {
            viewWidth = width;
            instructions = new Vector();

            boolean ferry = type == 7;

            TurnInstruction first = getStep(0);
            String text = null;
            String subtitle = null;

            // For type 28, the entry shows only the step's description, with no status or
            // subtitle.
            if (first.getType() == 28) {
                String title = first.getDescription();
                RouteListEntry entry = new RouteListEntry(this, null, title, null, first, null, 0);

                instructions.addElement(entry);
            } else if ((first.getType() == 40) || (first.getType() == 48)) {
                StringBuffer buf = new StringBuffer();

                String name = first.text;
                if ((name == null) || (name.equals(""))) {
                    name = StringTable.strings[317];
                }

                buf.append(MapUtil.formatLocalized2(ferry ? 316 : 314,
                        MapUtil.getCompassLabel(getDistanceToNextTurn(0)), name));
                buf.append(".");
                text = buf.toString();

                // A distance-to-next-step subtitle is added only when there are more than two
                // steps.
                if (getStepCount() > 2) {
                    int distance = getStep(1).offset - first.offset;

                    subtitle = new StringBuffer().append(MapUtil.formatLocalized(ferry ? 315 : 313,
                            MapUtil.formatDistance(distance))).append(".")
                            .toString();
                }
                RouteListEntry entry = new RouteListEntry(this, null, text, subtitle, null, null, 0);

                instructions.addElement(entry);
            } else {
                StringBuffer buff = new StringBuffer();
                buff.append(first.buildSentence());
                text = buff.toString();

                if (getStepCount() > 2) {
                    subtitle = first.buildSubtitle(this);
                }

                RouteListEntry entry = new RouteListEntry(this, null, text, subtitle, first, null, 0);

                instructions.addElement(entry);
            }

            // memory holds the road-name tokens of the last emitted entry. Consecutive plain
            // segments on the same road then add no repeated line.
            Vector memory = new Vector();

            for (int i = 1; i < getSegmentCount() - 1; i++) {
                RouteStep segment = getSegment(i);

                if ((segment instanceof TurnInstruction)) {
                    TurnInstruction turn = (TurnInstruction) segment;

                    StringBuffer buff = new StringBuffer();

                    // Type 44 gets empty text but still gets an entry with status and subtitle.
                    if (turn.getType() != 44) {
                        buff.append(turn.buildSentence());
                    }
                    text = buff.toString();

                    String status = new StringBuffer().append(MapUtil.formatDistance(turn.offset))
                            .append(":").toString();
                    subtitle = turn.buildSubtitle(this);
                    RouteListEntry entry = new RouteListEntry(this, status, text, subtitle, turn, turn.names, i);

                    instructions.addElement(entry);

                    Tokenizer tokens = new Tokenizer(turn.text, '/');

                    memory = new Vector();

                    while (tokens.hasMoreTokens()) {
                        memory.addElement(tokens.nextToken().trim());
                    }
                } else if ((segment.text != null) && (!segment.text.equals(""))) {
                    // Segments named "ramp", in any letter case, never produce an entry.
                    if (!segment.text.toLowerCase().equals("ramp")) {
                        Tokenizer tokens = new Tokenizer(segment.text, '/');

                        boolean register = true;

                        Vector recent = new Vector();

                        while (tokens.hasMoreTokens()) {
                            String name = tokens.nextToken().trim();

                            // A single token already in memory suppresses the entry. With memory
                            // {A, B}, "B / C" is skipped and memory stays; "C" adds an entry and
                            // memory becomes {C}.
                            register = (register) && (!memory.contains(name));

                            recent.addElement(name);
                        }

                        if (register) {
                            memory = recent;
                            String status = new StringBuffer().append(MapUtil.formatDistance(segment.offset))
                                    .append(":").toString();

                            text = MapUtil.formatLocalized(310, segment.text);

                            // A default TurnInstruction is passed so the entry reserves the icon
                            // box.
                            TurnInstruction fill = TurnInstruction.getDefault();

                            RouteListEntry entry = new RouteListEntry(this, status, text, null, fill, null, i);

                            instructions.addElement(entry);
                        }
                    }
                }
            }
            RouteListEntry entry;
            String status = new StringBuffer().append(MapUtil.formatDistance(getLastStep().offset)).append(":")
                    .toString();
            text = StringTable.strings[309];
            // The closing entry's index is the last segment number, so navigation mode 5 selects
            // it.
            entry = new RouteListEntry(this, status, text, null, getLastStep(), null, getSegmentCount() - 1);

            instructions.addElement(entry);

            totalHeight = 0;

            // Offsets are running heights: heights 50, 60 and 40 give offsets 0, 50 and 110, and
            // totalHeight 149.
            for (int i = 0; i < instructions.size(); i++) {
                entry = (RouteListEntry) instructions.elementAt(i);

                entry.offset = totalHeight;
                totalHeight += entry.height;
            }

            totalHeight -= 1;

            selectedIndex = -1;
        }

        return instructions;
    }

    public int previousInstruction(int windowStart) {
        int nextStart = windowStart;

        while (selectedLine > 0) {
            nextStart = moveToInstruction(windowStart, selectedLine - 1);

            if (nextStart != windowStart) {
                break;
            }
        }

        return nextStart;
    }

    /**
     * Moves one line forward, even when the window position stays the same.
     */
    public int nextInstruction(int windowStart) {
        int nextStart = windowStart;

        if (selectedLine < instructions.size() - 1) {
            nextStart = moveToInstruction(windowStart, selectedLine + 1);
        }

        return nextStart;
    }

    /**
     * The new start is the entry offset clamped to [0, totalHeight - viewOffset]. max is applied
     * last, so a list shorter than the view gives 0. Example: totalHeight 500, view 200, offset
     * 400 gives 300. It returns windowStart unchanged when the line is already selected.
     */
    private int moveToInstruction(int windowStart, int line) {
        int nextStart = windowStart;

        if (selectedLine != line) {
            selectedLine = line;

            RouteListEntry entry = (RouteListEntry) instructions.elementAt(line);

            nextStart = Math.max(0, Math.min(totalHeight - viewOffset, entry.offset));
        }

        return nextStart;
    }

    /**
     * Rebuilds if needed, stores the view height, and follows navigation. Mode 3 selects the
     * segment of the current step, mode 5 selects the last entry, and other modes leave the window
     * alone. Returns the possibly moved window start and totalHeight.
     */
    public int[] drawInstructions(Graphics g, int windowStart, int leftMargin, int startY, int width, int height) {
        buildInstructions(width);

        viewOffset = height;

        DeviceInfo navigation = Lightpilot.navigation;

        int position = navigation.getSegmentIndex();
        int navMode = navigation.getNavigationMode();
        int index = -1;

        if (navMode == 3) {
            index = findSegmentPosition(position);
        } else if (navMode == 5) {
            index = getSegmentCount() - 1;
        }

        if (index != selectedIndex) {
            if (navMode == 5) {
                selectedIndex = index;
                windowStart = moveToInstruction(windowStart, instructions.size() - 1);
            } else if (navMode == 3) {
                selectedIndex = findSegmentPosition(position);

                for (int i = 0; i < instructions.size(); i++) {
                    RouteListEntry entry = (RouteListEntry) instructions.elementAt(i);

                    // If no entry carries the selected segment, the window is not moved.
                    if (entry.index == selectedIndex) {
                        windowStart = moveToInstruction(windowStart, i);
                        break;
                    }

                }

            }

        }

        int pos = startY - windowStart;

        for (int i = 0; i < instructions.size(); i++) {
            RouteListEntry entry = (RouteListEntry) instructions.elementAt(i);

            int h = entry.height;

            // Entries wholly above the top edge are skipped; painting stops once past the bottom
            // of the view.
            if (pos + h > 0) {
                entry.paint(g, pos, (entry.index == selectedIndex), true);
            }

            pos += h;

            if (pos > startY + height) {
                break;
            }
        }

        return new int[]{windowStart, totalHeight};
    }

    /**
     * Covers the nodes from index to the end plus the current GPS position.
     */
    public BoundingBox toPath(int index) {
        BoundingBox area = new BoundingBox();

        int last = points.length;

        for (int i = index; i < last; i++) {
            area.include(points[i]);
        }

        area.include(Lightpilot.gpsReceiver.position);

        return area;
    }

    /**
     * Package-level accessor for the width the instructions were last built for.
     */
    static int getViewWidth(Route route) {
        return route.viewWidth;
    }
}
