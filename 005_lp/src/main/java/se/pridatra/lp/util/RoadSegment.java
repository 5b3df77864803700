/*
 * Holds a list of PointOfInterest items built from a Vector, from a stream of a node tree, header
 * and SearchResult records (kind 7), or from a stream of route entries (kind 3). Both stream
 * constructors end by calling setIndex, which passes items to TextUtil.sort with the chosen index.
 * getArea builds a bounding box over the items that have a position and caches it. findCamera
 * scans the filtered items against a GPS fix and returns the first one whose '#'-separated label
 * passes the type, speed, distance and heading checks. toString and getLabel build display text
 * from name, kind and string table entries.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.SearchResult;

public class RoadSegment {
	public int kind = 0;
	public String name = null;
	protected PointOfInterest[] items = null;
	public long expiry = 0;
	/**
	 * Stays null until getArea finds at least one positioned item, and is never reset here, so
	 * later changes to items are not reflected once it is set.
	 */
	protected BoundingBox cachedArea = null;
	public PointOfInterest parent = null;
	public int index = 0;
	public int trackId = -1;
	/**
	 * Items with filterState 1, set only by the SearchResult stream constructor: the same array as
	 * items when every item passes, a shorter copy when only some pass, null when none pass;
	 * findCamera scans only this array.
	 */
	private PointOfInterest[] filteredItems = null;
	
	public Position position = null;
	public int radius = 0;

	public boolean isDirectional = false;

	public int lane = 0;
	public int direction = 0;
	public PointOfInterest current = null;
	public String label = null;
	
	/** Root of the tree read with the items */
	protected TreeNode root = null;
	
	public RoadSegment() {
	}
	
	/**
	 * Copies the Vector in its given order with no sort; every element must be a PointOfInterest
	 * or the cast throws ClassCastException.
	 */
	public RoadSegment(int type, Vector results) {
		kind = type;

		int size = results.size();
		items = new PointOfInterest[size];
		for(int i=0; i<size; i++) {
			items[i] = (PointOfInterest) results.elementAt(i);
		}
	}

	/**
	 * Reads in strict wire order: node tree, root index, item count, track id, features, optional
	 * position block, dynamic mask, expiry, name, label, then count SearchResult records; every
	 * TreeNode receives the whole tree array.
	 */
	public RoadSegment(PointOfInterest data,
			           DataInputStream input,
			           DataReader dataReader) throws IOException {
		parent = data;
		
		// read() yields one unsigned byte, so the tree holds at most 255 nodes.
		int treeNodeCount = input.read();
		TreeNode[] tree = new TreeNode[treeNodeCount];
		for(int i=0; i<treeNodeCount; i++) {
			tree[i] = new TreeNode(input, tree);
		}
		byte rootIndex = input.readByte();
		// A root index of -1 means no tree; any other value must index into tree.
		root = rootIndex == -1 ? null : tree[rootIndex];

		short count = input.readShort();
		trackId = input.readInt();
		// A track id of -1 turns off detail reading in every SearchResult.
		boolean showDetails = (trackId != -1);

		byte features = input.readByte();
		// Zero or negative skips the position block; 1 reads it as non-directional, 2 or more also
		// sets isDirectional.
		if(features > 0) {
			isDirectional = features > 1;

			/* Current position */
			int lat = input.readInt();
			int lon = input.readInt();
			position = new Position(lat, lon);
			radius = input.readInt();
			// Three 4-byte ints make up the 12 bytes of the position block.
			Request.bytesRead += 12;
		}

		byte dynamicMask = input.readByte();
		expiry = input.readShort();
		if(expiry != 0) {
			// Expiry arrives as seconds from now: 90 becomes now + 90000 ms; 0 stays 0, meaning no
			// expiry.
			expiry = System.currentTimeMillis() + expiry * 1000L;
		}
		name = dataReader.readCompactString(input);
		label = dataReader.readString(input);
		items = new SearchResult[count];
		kind = 7;
		
		int filtered = 1;
		int filteredCount = 0;
		for(int i=0; i<count; i++) {
			SearchResult item = new SearchResult(this,
					input,
			        dataReader,
			        showDetails,
			        dynamicMask,
			        tree);
			
			items[i] = item;
			// filtered is the AND of every item's pass flag, so it ends at 1 only when all pass
			// (or when count is 0), while filteredCount counts the passing ones.
			int isUnfiltered = item.filterState == 1 ? 1 : 0;
			filtered &= isUnfiltered;
			if(isUnfiltered == 1) {
				filteredCount++;
			}
		}
		
		// Sorting before filteredItems is built means the filtered copy keeps the sorted order.
		setIndex(Settings.listIndex);

		// Don't duplicate array if all items are accepted
		if(filtered == 1) {
			filteredItems = items;
		}
		else if(filteredCount > 0) {
			filteredItems = new PointOfInterest[filteredCount];
			int ptr = 0;
			for(int i=0; i<count; i++) {
				PointOfInterest item = (SearchResult) items[i];
				if(((SearchResult) item).filterState == 1) {
					filteredItems[ptr] = item;
					ptr++;
				}
			}
		}
		
		Request.bytesRead += 10;
	}
	
	/**
	 * Route list format: item count, direction, index of the current item and label, then per item
	 * a Location, popup and text strings and two ints.
	 */
	public RoadSegment(DataInputStream input) throws IOException {
		DataReader dataReader = new DataReader(true, true);
		
		short itemCount = input.readShort();
		kind = 3;
		direction = input.readShort();		
		short currentIndex = input.readShort();		
		label = dataReader.readString(input);
		
		items = new PointOfInterest[itemCount];
		
		for(int i=0; i<itemCount; i++) {
			Location position = new Location(input, dataReader);
			String popup = dataReader.readCompactString(input);
			String text = dataReader.readCompactString(input);
			int speed = input.readInt();
			int time = input.readInt();
			// Speed and time are stored as the two coordinates of a Position, so these positions
			// are not map points.
			items[i] = new PointOfInterest((byte) 3, popup, position, new Position(speed, time));
			items[i].customLabel = text;
		}
		
		// currentIndex must lie in 0..itemCount-1; current is taken before sorting, so it keeps
		// pointing at the same object after setIndex reorders items.
		current = items[currentIndex];
		
		setIndex(index);
		// 6 bytes for the three shorts plus 8 per item for the speed and time ints.
		Request.bytesRead += 6+itemCount*8;
	}
	
	
	public int size() {
		return items.length;
	}
	
	public PointOfInterest get(int i) {
		return items[i];
	}
	
	/**
	 * Returns null while no item has a position, rebuilding on each call until one does.
	 */
	public BoundingBox getArea() {		
		if(cachedArea == null) {
			BoundingBox a = new BoundingBox();
			int count = 0;
			int size = items.length;
			for(int i=0; i<size; i++) {
				Position p = items[i].position;
				if(p != null) {
					a.extend(p);
					count++;
				}
			}
			if(count > 0) {
				cachedArea = a;
			}
		}
		return cachedArea;
	}
	
	public void setIndex(int index) {
		this.index = index;
		TextUtil.sort(items, index);
	}
	
	/**
	 * A name wins except for kind 7, where it is the type word in the count message; e.g. kind 1
	 * with 4 items gives format 45 with "4" and texts[49], while a kind with no type word gives
	 * format 46 with just the count.
	 */
	public String toString() {
		if(name != null && kind != 7) {
			return name; 
		}
		else {
			String count = Integer.toString(items.length);
			String type = null;
			if(kind == 1)
				type = Strings.texts[49];
			else if(kind == 0) 
				type = Strings.texts[48];
			else if(kind == 7)
				type = name;
			
			if(type == null) {
				return TextUtil.format(46, count);
			} else {
				return TextUtil.format(45, count, type);
			}
		}
	}
	
	/**
	 * Meters left inside the radius: radius 500 at distance 320 gives 180, and outside the circle
	 * gives -1; this.position is set only when the stream header has features > 0.
	 */
	public int distanceTo(Position position) {
		int meters = radius - position.distanceTo(this.position);
		return (meters < 0) ? -1 : meters;
	}
	
	/**
	 * Returns {type, maxSpeed, distance} for the first filtered item passing every check, or null.
	 */
	public int[] findCamera(GpsFix gpsReceiver) {
		
		if(filteredItems != null) {
			PointOfInterest item = null;
			float latDiff = 0;
			float lonDiff = 0;
			final int MAX_LAT_DIFF = 500;
			final int MAX_LON_DIFF = 2000;
			
			final int currentSpeed = gpsReceiver.speed;
			
			for(int i=0; i<filteredItems.length; i++) {
				item = filteredItems[i];
				latDiff = item.position.latitude - gpsReceiver.latitude;
				lonDiff = item.position.longitude - gpsReceiver.longitude;
				
				if(latDiff < MAX_LAT_DIFF && lonDiff < MAX_LON_DIFF) {
					String label = item.label;
					if(label != null) {
						try {
							// Label layout is type#maxSpeed#alertDistance#pairs, where pairs is a
							// comma list of heading,tolerance; types other than 1 or 2 are
							// ignored, and speed and distance default to 30 and 500.
							Tokenizer tokens = new Tokenizer(label, '#');
							
							int typeToken = tokens.nextInt();
							if(typeToken == 1 || typeToken == 2) {
								int maxSpeed = tokens.nextInt(30);

								// Only when speed exceeds the limit minus 3
								if((currentSpeed/10)  > maxSpeed-3) {
									int distance = gpsReceiver.distanceTo(item.position);
									// Alert distance from metadata, 500 by default
									if(distance < tokens.nextInt(500)) {
										String exceptions = tokens.nextToken();
										Tokenizer splitter = new Tokenizer(exceptions, ',');
										int exceptionLen = 0;
										int exceptionCircle = 0;
										boolean inDirection = false;
										// Pairs of heading and tolerance
										while(splitter.hasMoreTokens()) {
											exceptionLen = splitter.nextInt();
											exceptionCircle = splitter.nextInt();

											// Heading must be within the tolerance
											if(gpsReceiver.headingDifference(exceptionLen) < exceptionCircle) {
												// Camera must lie ahead within the tolerance, at most 90 degrees
												if(gpsReceiver.headingDifference(gpsReceiver.bearingTo(item.position)) < Math.min(exceptionCircle, 90)) {
													inDirection = true;
													break;
												}
											}
										}

										if(inDirection)
											return new int[] {typeToken, maxSpeed, distance};
									}
								} // end speed check
							}
						}
						catch (Exception e) {
							// A bad label is logged and the scan continues with the next item.
							Lightpilot.logError("cam", e);
						}
					} // end check label exists
				} // end check lat/lon diff
			} // end loop through cameras
		} // end check filtered item list exists
		return null;
	}
	
	/**
	 * Unlike toString, a name wins for every kind; otherwise kinds 0 and 1 use their table words
	 * capitalized, and any other kind uses texts[47].
	 */
	public String getLabel() {
		if(name != null) return name;

		switch(kind) {
		case 0:
			return TextUtil.capitalize(Strings.texts[48]);
		case 1:
			return TextUtil.capitalize(Strings.texts[49]);
		default:
			return Strings.texts[47];
		}
	}
}
