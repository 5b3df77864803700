/*
 * Reads a route from a binary stream into one flat array of nodes. Two index arrays point at the
 * nodes that start each link and each maneuver. From these it derives cumulative distances,
 * per-link time offsets and signpost ranges. load must run before any accessor, and release
 * empties the arrays. buildInstructions turns the links into a cached list of InstructionItem rows
 * stacked top to bottom, and paint draws that list, using the navigator state to pick the
 * highlighted row and the scroll position that selectInstruction clamps.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.Fonts;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Element;
import se.pridatra.lp.util.FieldSplitter;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationState;
import se.pridatra.lp.util.StringIO;

/**
 * The class that holds the description of a route. The route describes a number of '<em>nodes</em>',
 * some of which are '<em>links</em>'. The links are connected by a succession of nodes.
 * Links that carry a maneuver code are '<em>maneuvers</em>'.
 */

public class Route {
	
	/**
	 * All points in stream order: each link node is followed by the plain nodes decoded from its
	 * delta list.
	 */
	private RouteNode[] nodes = null;
	
	/**
	 * linkIndices[k] is the position in nodes of link k, and maneuverIndices[m] the position in
	 * nodes of maneuver m, so both arrays are ascending.
	 */
	private int[] linkIndices = null;
    private int[] maneuverIndices = null;
	
	/**
	 * Rows built for width lastWidth; totalHeight is the sum of their heights in pixels.
	 */
	private Vector instructions = null;
	private int totalHeight = 0;
	
	int maneuverIconWidth = 0;
	int maneuverIconHeight = 0;
	
	int lastWidth = 0;
    private int viewHeight = 0;
	int textWidth = 0;
	/**
	 * scrollOffset is the pixel offset of the view into the list, highlightIndex the link index of
	 * the highlighted row (-1 forces a reselection), and currentIndex the selected row.
	 */
	private int scrollOffset = 0;
	private int highlightIndex = 0;
	private int currentIndex = 0;

    public BoundingBox bounds = null;
	public int routeType = 0;
    public int headerByte = 0;
	public int totalTime = 0;
    public int totalDistance = 0;
    public int routeLength = 0;
	
	public Destination destination = null;
    public BaseItem header = null;
    public boolean flagged = false;
    
    public NavigationState navigationState = null;
    public boolean valid = false;

    public Route(Destination to, int type) {
		this.routeType = type;
		this.destination = to;
	}
	
	public void load(DataInputStream dis, StringIO sio) throws IOException {

        // Header of two bytes, two shorts and an int, which are the 10 bytes added to bytesRead
        // below.
        headerByte = dis.readByte();
        dis.readByte();
		
        short maneuverCount = dis.readShort();
		short linkCount = dis.readShort();
		
		int nodeCount = dis.readInt();
		int nodeIndex = 0;
		int maneuverIndex = 0;
		
		// The counts are checked before the arrays are sized. There must be at least one link, no
		// more maneuvers than links, and no fewer nodes than links.
		if (maneuverCount < 0 || linkCount <= 0 || maneuverCount > linkCount || nodeCount < linkCount)
			throw new IOException("Invalid route data");
		
		maneuverIndices = new int[maneuverCount];
		linkIndices = new int[linkCount];
		nodes = new RouteNode[nodeCount];
		
        ServerRequest.bytesRead+=10;
		
		// Each link record holds its point, name, name type, two halved speeds, a code, two
		// signpost strings and then a count of delta-coded nodes. Its fixed-size fields
		// (4+4+1+1+1+1+2) are the 14 bytes counted per link.
		for (short linkIndex = 0; linkIndex<linkCount; linkIndex++) {
            int x = dis.readInt();
			int y = dis.readInt();
			String name = sio.readByteString(dis);
			byte nameType = dis.readByte();
			
			// Speeds are sent halved, so a byte of 45 gives 90.
			int speed = dis.readByte() * 2;
            int altSpeed = dis.readByte() * 2;
			int code = dis.read();
						
			String ref0 = sio.readByteString(dis);
			String ref1 = sio.readByteString(dis);
			String ref[] = null;
			// The refs array is created only when at least one signpost string is present, so a
			// null refs means no signposts.
			if (ref0 != null || ref1 != null) {
				ref = new String[2];
				ref[0] = ref0;
				ref[1] = ref1;
			}
						
			RouteLink link = null;
			// Code 52 marks a plain link. Any other code makes a Maneuver, which reads its own
			// further data from the stream and has its node position recorded in maneuverIndices.
			if (code == 52) {
				link = new RouteLink(x, y, name, nameType, speed, altSpeed, ref,linkIndex,maneuverIndex);
			}
			else {
				if (maneuverIndex >= maneuverCount)
					throw new IOException("Invalid route data");
				Maneuver maneuver = new Maneuver(x, y, name, nameType, speed, altSpeed, ref, linkIndex, maneuverIndex, code, sio, dis);
				maneuverIndices[maneuverIndex] = nodeIndex;
				maneuverIndex++;
				link = maneuver;
			}

			// The bounds checks on nodeIndex stop inconsistent counts from writing past the
			// arrays.
			if (nodeIndex >= nodeCount)
				throw new IOException("Invalid route data");
			nodes[nodeIndex] = link;
			linkIndices[linkIndex] = nodeIndex;
			nodeIndex++;
			
			short nodesInLink = dis.readShort();
			if (nodesInLink > nodeCount - nodeIndex)
				throw new IOException("Invalid route data");
						
			// Intermediate nodes are absolute points rebuilt by summing deltas onto the link's
			// point, and each is tagged with linkIndex + 1.
			for (int nodeIndexInLink = 0; nodeIndexInLink<nodesInLink; nodeIndexInLink++) {
				x += readDelta(dis);
				y += readDelta(dis);
				nodes[nodeIndex] = new RouteNode(x, y, linkIndex + 1);
                nodeIndex++;
			}

			ServerRequest.bytesRead+=14;
            
            Lightpilot.setProgress(1+linkIndex, linkCount);
		}
		
		// Every declared node must have been filled, so the later loops read nodes without null
		// checks.
		if (nodeIndex != nodeCount)
			throw new IOException("Invalid route data");
		
        // After the nodes come four ints for the bounding box and one boolean flag, the 17 bytes
        // counted at the end.
        int left = dis.readInt();
        int top = dis.readInt();
        int right = dis.readInt();
        int bottom = dis.readInt();
        bounds = new BoundingBox(left, top, right, bottom);
		
		int length = 0;
			
		// Each node's distance is the running sum of point-to-point distances from the first node;
		// steps of 100 and 250 give 100 and 350. The first node's distance is not set here.
		GeoPoint previousNode = nodes[0];
		for (int i = 1; i<nodeCount; i++) {
			RouteNode node = nodes[i];
            int dist = previousNode.distanceTo(node);
            length += dist;
            
            node.distance = length;

			previousNode = node;
		}

		this.totalDistance = this.routeLength = length;
				
		int totalTimeInSeconds = 0;
		
		RouteLink previousLink = (RouteLink) nodes[linkIndices[0]];
		// Time per link uses the previous link's speed and the distance to the current link: 36 *
		// d / (speed * 10) with integer division, so d 1000 and speed 90 give 36000 / 900 = 40.
		// RouteLink stores a zero speed as 1, which keeps the divisor non-zero.
		for (int i = 1; i<linkCount; i++) {
			RouteLink link = (RouteLink) nodes[linkIndices[i]];
            int linkDist = link.distance - previousLink.distance;
            int speed = previousLink.speed;
            totalTimeInSeconds += 36 * linkDist / (speed * 10);
            
            // signposts are also shown on the preceding plain links within 2000 of this link
            if (link.refs != null) {
                // The walk back stops at a maneuver, at a link that already has signposts, or once
                // the gap reaches 2000. It stores the remaining range, so links at 5000 and 3800
                // leave 800.
                for (int prevIndex = i - 1; prevIndex>=0; prevIndex--) {
                    RouteLink prevLink = (RouteLink)getLink(prevIndex);
                    if (prevLink instanceof Maneuver)
                        break;
                    if (prevLink.refs != null)
                        break;
                    int usefulDist = 2000 - (link.distance - prevLink.distance);
                    if (usefulDist<=0)
                        break;
                    prevLink.setRefs(link.refs, usefulDist);
                }
            }
						
			// timeOffset is the summed time up to this link; the first link keeps its default.
			link.timeOffset = totalTimeInSeconds;
			previousLink = link;
		}
		
        this.totalTime = totalTimeInSeconds;
				
		flagged = dis.readBoolean();
				
		ServerRequest.bytesRead+=17;
    }
	
	
	/**
	 * Decodes a delta of one or two bytes, told apart by the low bit of the first, signed byte.
	 * With one byte the value is that byte shifted right by one, so 6 gives 3 and -4 gives -2.
	 * With two bytes the first byte, without its low bit, is shifted left by 7 and ORed with the
	 * next unsigned byte, so 3 then 16 give 256 | 16 = 272.
	 */
	private int readDelta(DataInputStream dis) throws IOException {
		int b = dis.readByte();
		if ((b & 1) == 1) { // 2-byte packet
            ServerRequest.bytesRead+=2;
            return ((b & ~1) << 7 ) | dis.read();
        }
        // 1-byte packet
		ServerRequest.bytesRead++;
        return b >> 1;
	}

    public int getNodeCount() {
        return nodes.length;
    }
    
    public RouteNode getNode(int index) {
        return nodes[index];
    }
    
    public int getLinkCount() {
        return linkIndices.length;
    }

    public RouteLink getLink(int i) {
        return (RouteLink)nodes[linkIndices[i]];
    }
    
    public int getManeuverCount() {
        return maneuverIndices.length;
    }
    
    public Maneuver getManeuver(int i) {
        return (Maneuver)nodes[maneuverIndices[i]];
    }

    public Maneuver getLastManeuver() {
        return (Maneuver)nodes[maneuverIndices[maneuverIndices.length-1]];
    }

    public int getManeuverIndex(int i) {
        return maneuverIndices[i];
    }
    
    /**
     * Linear search for the link whose node position equals that of the given maneuver; returns -1
     * when none matches.
     */
    public int findLinkIndex(int maneuverIndex) {
        int result = -1;
        for (int i = 0; i<linkIndices.length; i++) {
            if (linkIndices[i] == maneuverIndices[maneuverIndex]) {
                result = i;
                break;
            }
        }
        return result;
    }
    
    public int getNodeLinkIndex(int nodeIndex) {
        return nodes[nodeIndex].linkIndex;
    }
    
    /**
     * Turns a link index into that link's node position before looking up the ordinal.
     */
    public int getManeuverOrdinalAt(int linkIndex) {
        return getManeuverOrdinal(linkIndices[linkIndex]);
    }
    
    /**
     * The argument is used as a node index: the node's linkIndex selects a link, and that link's
     * ordinal, the number of maneuvers read before it, is returned.
     */
    public int getManeuverOrdinal(int linkIndex) {
        return getLink(nodes[linkIndex].linkIndex).ordinal;
    }

    /**
     * Returns a bearing from maneuver i's node to a node ahead, skipping nodes closer than 20 so a
     * very short first segment does not set the direction. If n+1 is within 20 the target is n+2;
     * if n+2 is within 20 the target is n+3; at the last node the result is 0.
     */
    public int getDistanceAhead(int i) {
		int result = 0;
		int n = getManeuverIndex(i);
		int c = nodes.length;
		GeoPoint n0 = nodes[n];
		if ((n+3 < c) && n0.distanceTo(nodes[n+2]) < 20)
			result = nodes[n].bearingTo(nodes[n+3]);
		else if ((n+2 < c) && n0.distanceTo(nodes[n+1]) < 20)
			result = n0.bearingTo(nodes[n+2]);
		else if (n+1 < c)
			result = n0.bearingTo(nodes[n+1]);
		else
			result = 0;
		return result;
    }
    
    /**
     * Same bearing rule as getDistanceAhead, but it starts from node index n rather than a
     * maneuver number.
     */
    public int getDistanceFrom(int n) {
		int result = 0;
		int c = nodes.length;
		GeoPoint n0 = nodes[n];
		if ((n+3 < c) && n0.distanceTo(nodes[n+2]) < 20)
			result = nodes[n].bearingTo(nodes[n+3]);
		else if ((n+2 < c) && n0.distanceTo(nodes[n+1]) < 20)
			result = n0.bearingTo(nodes[n+2]);
		else if (n+1 < c)
			result = n0.bearingTo(nodes[n+1]);
		else
			result = 0;
		return result;
    }
    
    public boolean hasNavigation() {
        return (navigationState!=null) && (navigationState.size()>0);
    }
    
    public Element getNavigationElement() {
        return navigationState!=null ? navigationState.element : null;
    }
	
	/**
	 * Disposes every node and drops all arrays. The accessors index these arrays, so none of them
	 * may be called afterwards.
	 */
	public void release() {
		if (nodes!=null) {
			for (int i = 0; i<nodes.length; i++) {
				if (nodes[i]!=null) {
					nodes[i].dispose();
					nodes[i] = null;
				}
			}
		}
		this.nodes = null;
		this.linkIndices = null;
        this.maneuverIndices = null;
        this.bounds = null;
		this.destination = null;
        this.header = null;
        this.navigationState = null;
    }
    

    /**
     * Maps a route option code to its Swedish label. -1 is the compass mode, and 7 is the walking
     * option that buildInstructions checks through routeType; 6 and any unlisted code give
     * "Unknown".
     */
    public static String getOptionName(int option) {
        switch(option) {
            case -1: return "Kompassläge";
            case 0: return "Snabbaste";
            case 1: return "Enklaste";
            case 2: return "Kortaste";
            case 3: return "Ej motorväg";
            case 4: return "Föredra motorväg";
            case 5: return "Undvik motorväg";
            case 7: return "Fotgängare";
            case 8: return "Inga vägtullar (Sthlm)";
            case 9: return "Undvik trafikincidenter";
            default: return "Unknown";
        }
    }

    /**
     * Adds the navigation state's hash when navigation is present, so the value changes with that
     * state.
     */
    public int hashCode() {
        return super.hashCode() + (hasNavigation() ? navigationState.hashCode() : 0);
    }
	
	public Vector buildInstructions(int itemWidth) {
		
        // The list is rebuilt only on first use or when the width changes. The text width leaves
        // room for Fonts.headerHeight plus 2 pixels.
        if (this.instructions==null || this.lastWidth!=itemWidth) {
			
			this.lastWidth = itemWidth;
			this.textWidth = itemWidth - Fonts.headerHeight - 2;
			
			this.instructions = new Vector();
			
			// first item: driving or walking instruction
			
            this.maneuverIconWidth = Maneuver.getIconWidth();
            this.maneuverIconHeight = Maneuver.getIconHeight();

            boolean isWalking = this.routeType==7;

			Maneuver first = this.getManeuver(0);
			// The first row depends on the first maneuver's code. Code 28 uses its text alone.
			// Codes 40 and 48 build a bearing-and-road sentence, with "vägen" when the road has no
			// name. Any other code capitalises the text and appends the road names. A follow-on
			// distance line is added only when there are more than two maneuvers.
			if (first.getCode() == 28) {
				instructions.addElement(new InstructionItem(this, null, first.getText(), null, first, null, 0));
			}
            else if (first.getCode() == 40
                    || first.getCode() == 48) {
				StringBuffer buffer = new StringBuffer();
				String roadName = first.name;
				if (roadName == null || roadName.equals(""))
					roadName = "vägen";
				buffer.append(Format.format(isWalking?"Gå %1 på %2":"Kör %1 på %2", Format.formatBearing(getDistanceAhead(0)), roadName));
				buffer.append(".");
				String longInstr = null;
				if (this.getManeuverCount()>2) {
					int dist = this.getManeuver(1).distance - first.distance;
                    longInstr = Format.format(isWalking?"Gå %1":"Kör %1", Format.formatDistance(dist))+".";
				}
                instructions.addElement(new InstructionItem(this, null, buffer.toString(), longInstr, null, null, 0));
			}
			else {
				StringBuffer buffer = new StringBuffer();
				String str = first.getText();
				buffer.append(str.substring(0, 1).toUpperCase());
				buffer.append(str.substring(1));
                if (first.name != null && !first.name.equals("")) {
                    buffer.append(" "); buffer.append("in på"); buffer.append(" ");
                    buffer.append(first.name);
                    if (first.alternateName != null && !first.alternateName.equals("") && !first.alternateName.equals(first.name)) {
                        buffer.append(" "); buffer.append("in på"); buffer.append(" ");
                        buffer.append(first.alternateName);
                    }
				}
				buffer.append(".");
				String longText = null;
				if (this.getManeuverCount()>2) {
					int nextInstructionDistance = this.getManeuver(1).distance - first.distance;
					longText = Format.format(isWalking?"Gå %1":"Kör %1", Format.formatDistance(nextInstructionDistance))+".";
				}
                instructions.addElement(new InstructionItem(this, null, buffer.toString(), longText, first, null, 0));
			}
			
			Vector lastRoads = new Vector();
			// The first and last links are skipped because they get their own rows.
			for (int i = 1; i<this.getLinkCount()-1; i++) {
				RouteLink link = this.getLink(i);
				if (link instanceof Maneuver) {
					Maneuver m = (Maneuver)link;
                    StringBuffer buffer = new StringBuffer();
                    // A maneuver with code 44 adds no text, so its row text is just the full stop.
                    if (m.getCode() != 44) {
						String str = m.getText();
						buffer.append(str.substring(0, 1).toUpperCase());
						buffer.append(str.substring(1));
                        if (m.name != null && !m.name.equals("")) {
                            buffer.append(" "); buffer.append("in på"); buffer.append(" ");
                            buffer.append(m.name);
                            if (m.alternateName != null && !m.alternateName.equals("") && !m.alternateName.equals(m.name)) {
                                buffer.append(" "); buffer.append("in på"); buffer.append(" ");
                                buffer.append(m.alternateName);
                            }
                        }
                    }
					buffer.append(".");
					String distMarker = Format.formatDistance(m.distance)+":";
                    // The ordinal stored on link i+1 selects the maneuver used as the next
                    // instruction, and the distance is measured from this maneuver to it.
                    int distToNextInstruction = this.getManeuver(this.getManeuverOrdinalAt(i+1)).distance - m.distance;
                    String distText = Format.format(isWalking?"Gå %1":"Kör %1", Format.formatDistance(distToNextInstruction))+".";
                    instructions.addElement(new InstructionItem(this, distMarker, buffer.toString(), distText, m, m.refs, i));
					// The maneuver's name parts, split on '/', become the set that later road
					// names are compared with.
					FieldSplitter fs = new FieldSplitter(m.name, '/');
					lastRoads = new Vector();
					while (fs.hasMore())
						lastRoads.addElement(fs.next().trim());
				}
				else if (link.name!=null && !(link.name.equals("") || link.name.toLowerCase().equals("ramp"))) {
					// report a road name change only when a name part is new

					FieldSplitter fs = new FieldSplitter(link.name, '/');
					Vector nameList = new Vector();
					// isNewName stays true only when none of the parts appear in lastRoads. After
					// "E4/E20", a link named "E20" adds no row, while one named "Ringvägen" does.
					boolean isNewName = true;
					while (fs.hasMore()) {
						String name = fs.next().trim();
						isNewName = isNewName && !lastRoads.contains(name);
						nameList.addElement(name);
					}
					if (isNewName) {
						lastRoads = nameList;
                        
                        String distMarker = Format.formatDistance(link.distance)+":";
                        String distText = Format.format("Vägnamn ändras till %1.", link.name);
                        InstructionItem ii = new InstructionItem(this, distMarker, distText, null, null, null, i);
                        instructions.addElement(ii);
					}
				}
			}

			// last item: arrival
            String distMarker2 = Format.formatDistance(this.getLastManeuver().distance)+":";
            InstructionItem ii = new InstructionItem(this, distMarker2, "Du har nått din destination.", null, this.getLastManeuver(), null, this.getLinkCount()-1);
            instructions.addElement(ii);
				
            // Each row's top is the sum of the heights above it, which selectInstruction uses as
            // the scroll target.
            this.totalHeight = 0;
            for (int i = 0; i<instructions.size(); i++) {
                ii = (InstructionItem) instructions.elementAt(i);
                ii.top = totalHeight;
                totalHeight+= ii.height;
            }
            // Reset so the next paint sees a changed highlight and scrolls to it.
            highlightIndex = -1;
        }
        
        return instructions;
	}
    
    /**
     * Steps back one row at a time until the scroll offset actually moves or row 0 is reached,
     * since several rows near the end can share the clamped offset.
     */
    public void scrollToStart() {
        while ((currentIndex>0) && (!selectInstruction(currentIndex-1)));
    }
    
    public void scrollNext() {
        if (currentIndex < instructions.size()-1) {
            selectInstruction(currentIndex+1);
        }
    }
    
    /**
     * Returns whether the scroll offset changed, not whether the selected row changed.
     */
    private boolean selectInstruction(int i) {
        int previousOffset = this.scrollOffset;
        if (currentIndex != i) {
            currentIndex = i;
            InstructionItem ii = (InstructionItem) instructions.elementAt(i);
            // The offset is clamped so the list does not scroll past its end: a total of 900 with
            // a view of 400 allows at most 500. A list shorter than the view stays at 0.
            scrollOffset = Math.max(0, Math.min(totalHeight - viewHeight, ii.top));
        }
        return scrollOffset != previousOffset;
    }
	
	public void paint(Graphics g, int x, int y, int w, int h) {
			
		Vector li = this.buildInstructions(w);
        
        this.viewHeight = h;
		
		RouteNavigator nav = Lightpilot.navigator;
        int ri = nav.getRouteIndex();
        int state = nav.getState();
        
        // State 3 highlights the link of the navigator's current maneuver and state 5 the last
        // link; any other state clears the highlight. Scrolling happens only when the highlight
        // changes, so manual scrolling holds between paints.
        int newHighlightIndex = -1;
        if (state == 3)
            newHighlightIndex = findLinkIndex(ri);
        else if (state == 5)
            newHighlightIndex = this.getLinkCount()-1;
			
        if (newHighlightIndex != highlightIndex) {
            if (state == 5) {
                this.highlightIndex = newHighlightIndex;
                selectInstruction(instructions.size()-1);
            }
            else if (state == 3) {
                this.highlightIndex = findLinkIndex(ri);
                for (int i = 0; i<instructions.size(); i++) {
                    if (((InstructionItem)instructions.elementAt(i)).index == this.highlightIndex) {
                        selectInstruction(i);
                        break;
                    }
                }
            }
        }
		
		int ww = this.lastWidth - Fonts.headerHeight - 1;
		// The thumb length is (h-2)^2 / totalHeight, and its start is scaled by scrollOffset /
		// totalHeight; h 102 and totalHeight 500 give a thumb 20 high.
		int hh = (h-2)*(h-2)/totalHeight;
		int sy = 1 + h * scrollOffset / totalHeight;
        Format.paintScrollbar(g, y,h, ww, sy, hh, false);
		
		// Rows are drawn from y shifted up by the offset. Drawing stops once a row starts below
		// the view, and the last row gets no divider.
		int py = y - this.scrollOffset;
		int ni = li.size();
		for (int i = 0;i<ni;i++) {
			InstructionItem ii = (InstructionItem) li.elementAt(i);
            int hi = ii.height;
            if (py+hi>0) {
                ii.draw(g, py, ii.index == highlightIndex, i!=ni-1);
            }
            py+= hi;
            if (py > y+h)
                break;
		}

	}
			
}
