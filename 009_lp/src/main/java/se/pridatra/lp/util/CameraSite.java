/*
 * Holds an array of PlaceItem children, built from a Vector or decoded from one of two stream
 * layouts, and answers queries over them. The folder constructor reads a sprite table, a header
 * and SearchResult children. It also keeps a second array, filtered, with the children whose kind2
 * is 1, and findCamera scans that array against a GPS fix by parsing each label's '#'-separated
 * fields. The other stream constructor reads address entries and records the one chosen by a
 * stream index. Both stream constructors reorder children through setIndex and add their byte
 * counts to ServerRequest.bytesTransferred.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchResult;

/** Contains a set of places read from a stream, such as speed cameras. */
public class CameraSite {
	public int kind = 0;
	public String label = null;
	protected PlaceItem[] children = null;
	public long expiresAt = 0;
	/**
	 * Filled lazily by getArea; it stays null while no child has a coordinate, so that case is
	 * recomputed on every call.
	 */
	protected BoundingBox cachedArea = null;
	public PlaceItem parent = null;
	public int currentIndex = 0;
	/** Link ID of the entries; -1 when absent. */
	public int linkId = -1;
	/**
	 * Null when no child has kind2 1; it is the very same array as children when every child does.
	 */
	private PlaceItem[] filtered = null;
	public GeoPoint position = null;
	public int radius = 0;
	public boolean bidirectional = false;
	public int flags = 0;
	public int speed = 0;
	/** Entry selected by the index given in the stream. */
	public PlaceItem selected = null;
	public String name = null;
	protected Sprite image = null;

	public CameraSite() {
	}

	/**
	 * Every Vector element must be a PlaceItem, or the cast throws ClassCastException.
	 */
	public CameraSite(int kind, Vector children) {
		this.kind = kind;
		int size = children.size();
		this.children = new PlaceItem[size];
		for (int i = 0; i < size; i++) {
			this.children[i] = (PlaceItem) children.elementAt(i);
		}
	}

	/** Constructs folder from stream */
	public CameraSite(final PlaceItem parent, final DataInputStream dis,
			final StringIo reg) throws IOException {
		this.parent = parent;
		// The sprite count is an unsigned byte, so 0..255 sprites; each Sprite is read with the
		// array being filled passed in.
		Sprite[] dotImages = new Sprite[dis.readUnsignedByte()];
		for (int i = 0; i < dotImages.length; i++) {
			dotImages[i] = new Sprite(dis, dotImages);
		}

		byte index = dis.readByte();
		// -1 means no image; any other value outside 0..length-1 rejects the stream, e.g. with 3
		// sprites an index of 3 throws.
		if (index < -1 || index >= dotImages.length) {
			throw new IOException("Invalid image index " + index);
		}
		image = (index == -1) ? null : dotImages[index];
		final short count = dis.readShort();
		if (count < 0) {
			throw new IOException("Invalid count " + count);
		}
		linkId = dis.readInt();
		// Each SearchResult below is told whether a link ID was present, so its own layout depends
		// on this header value.
		boolean hasLinkId = linkId != -1;
		// A positive byte means position and radius follow; a value above 1 also sets
		// bidirectional, so 1 gives one-way and 2 gives bidirectional.
		int hasCoordinates = dis.readByte();
		if (hasCoordinates > 0) {
			bidirectional = hasCoordinates > 1;
			final int y = dis.readInt();
			final int x = dis.readInt();
			position = new GeoPoint(y, x);
			radius = dis.readInt();
			ServerRequest.bytesTransferred += 12;
		}
		byte itemContentFlags = dis.readByte();
		// Read as seconds relative to now, with 0 meaning no expiry; e.g. 300 becomes now plus
		// 300000 ms.
		expiresAt = dis.readShort();
		if (expiresAt != 0) {
			expiresAt = System.currentTimeMillis() + (expiresAt * 1000L);
		}

		label = reg.readByteString(dis);
		name = reg.readString(dis);

		// The runtime type is SearchResult[], which is what lets the cast in the copy loop below
		// hold.
		children = new SearchResult[count];
		// Kind 7 makes toString format the child count with the label instead of returning the
		// label alone.
		kind = 7;
		// Starts true so that a count of 0 makes filtered the empty children array rather than
		// leaving it null.
		boolean filteredAll = true;
		int matchCount = 0;
		for (int i = 0; i < count; i++) {
			final SearchResult x = new SearchResult(this, dis, reg,
					hasLinkId, itemContentFlags, dotImages);
			children[i] = x;
			final boolean medium = x.kind2 == 1;
			filteredAll = filteredAll && medium;
			if (medium) {
				matchCount++;
			}
		}
		// Sorting happens before the filtered copy is built, so the copy keeps the sorted order;
		// when all children match, filtered shares the sorted array itself.
		setIndex(Settings.mapDetail);
		if (filteredAll) {
			filtered = children;
		} else if (matchCount > 0) {
			filtered = new PlaceItem[matchCount];
			int filteredIndex = 0;
			for (int i = 0; i < count; i++) {
				final SearchResult x = (SearchResult) children[i];
				if (x.kind2 == 1) {
					filtered[filteredIndex] = x;
					filteredIndex++;
				}
			}
		}
		ServerRequest.bytesTransferred += 10;
	}

	/** Construct object from stream. */
	public CameraSite(final DataInputStream dis) throws IOException {
		// Address entries: a count, a speed, the index of the selected entry and a name, then per
		// entry an address, a label, extra text and latitude and longitude.
		StringIo reg = new StringIo(true, true);
		int count = dis.readShort();
		kind = 3;
		speed = dis.readShort();
		int searchIndex = dis.readShort();
		// searchIndex must fall inside 0..count-1, so a stream with count 0 is always rejected.
		if (count < 0 || searchIndex < 0 || searchIndex >= count) {
			throw new IOException("Invalid index " + searchIndex);
		}
		name = reg.readString(dis);
		children = new PlaceItem[count];
		for (int i = 0; i < count; i++) {
			Address addr = new Address(dis, reg);
			String label = reg.readByteString(dis);
			String extra = reg.readByteString(dis);
			int lat = dis.readInt();
			int lon = dis.readInt();
			children[i] = new PlaceItem((byte) 3, label, addr,
					new GeoPoint(lat, lon));
			children[i].customLabel = extra;
		}
		// selected is taken before setIndex reorders the array, so it refers to the entry object
		// and not to a position.
		selected = children[searchIndex];
		setIndex(currentIndex);
		// Worked example: count 2 adds 6 + 2 * 8 = 22 bytes.
		ServerRequest.bytesTransferred += 6 + count * (1 + 1 + 2 + 4);
	}

	public int size() {
		return children.length;
	}

	public PlaceItem get(int idx) {
		return children[idx];
	}

	/** Return bounding box of all entries. */
	public BoundingBox getArea() {
		// Boxes only children with a coordinate and returns null when there are none.
		if (cachedArea == null) {
			BoundingBox box = new BoundingBox();
			int cnt = 0;
			final int count = children.length;
			for (int i = 0; i < count; i++) {
				final PlaceItem entry = children[i];
				final GeoPoint p = entry.coordinate;
				if (p != null) {
					box.addPoint(p);
					cnt++;
				}
			}
			if (cnt > 0) {
				cachedArea = box;
			}
		}
		return cachedArea;
	}

	/** Stores the index and sorts the entries with it. */
	public void setIndex(int newIndex) {
		this.currentIndex = newIndex;
		MapUtil.sortArray(children, newIndex);
	}

	public String toString() {
		// Any kind other than 7 returns its label if it has one; kind 7 always builds the count
		// text with the label as the noun.
		if (label != null && kind != 7)
			return label;
		String text = Integer.toString(children.length);
		String what = null;
		if (kind == 1) {
			what = StringTable.strings[47];
		} else if (kind == 0) {
			what = StringTable.strings[46];
		} else if (kind == 7) {
			what = label;
		}
		// Kinds other than 0, 1 and 7 use the one-argument format 44 with only the count.
		if (what == null) {
			return MapUtil.formatLocalized(44, text);
		} else {
			return MapUtil.formatLocalized2(43, text, what);
		}
	}

	/**
	 * @return Remaining camera distance or -1 if p isn't within the warning
	 *         radius.
	 */
	public int remainingDistance(final GeoPoint p) {
		// Example: radius 800 at 300 m gives 500; at 900 m the result is -100, which is returned
		// as -1.
		final int dist = radius - p.distanceMeters(position);
		return (dist < 0) ? -1 : dist;
	}

	/** Finds a camera matching the given fix; returns kind, speed and distance, or null. */
	public int[] findCamera(GpsFix fix) {
		// No entries had kind2 1, so there is nothing to match.
		if (filtered == null)
			return null;
		final int maxY = 500;
		final int maxX = 2000;
		matching: for (int i = 0; i < filtered.length; i++) {
			PlaceItem site = filtered[i];
			float dy = site.coordinate.latitude - fix.latitude;
			float dx = site.coordinate.longitude - fix.longitude;
			// A coarse check on the signed coordinate differences, done before any label parsing.
			if (dy < maxY && dx < maxX) {
				String label = site.label;
				if (label != null) {
					try {
						// The label is read as '#'-separated fields: kind, camera speed (default
						// 30), distance limit (default 500), then comma-separated pairs of heading
						// and tolerance.
						Tokenizer tk = new Tokenizer(label, '#');
						int kind = tk.nextInt();
						if (kind == 1 || kind == 2) {
							final int camSpeed = tk.nextIntOr(30);
							// Example with camSpeed 50: speedKmh 480 gives 48 > 47 and continues;
							// 470 gives 47 and stops.
							if (((fix.speedKmh / 10) > camSpeed - 3)) {
								final int dist = fix.distanceMeters(site.coordinate);
								if (dist < tk.nextIntOr(500)) {
									String direction = tk.nextToken();
									Tokenizer dk = new Tokenizer(direction,
											',');
									while (dk.hasMoreTokens()) {
										final int a1 = dk.nextInt();
										final int a2 = dk.nextInt();
										// The fix heading must lie within a2 of a1, and the
										// bearing to the camera within min(a2, 90) of the heading,
										// so the camera has to lie ahead.
										if (fix.absAngleDelta(a1) < a2
												&& fix.absAngleDelta(fix.bearingTo(site.coordinate)) < Math
														.min(a2, 90)) {
											// The first matching entry and pair wins; the result
											// is {kind, speed, distance in meters}.
											return new int[] { kind, camSpeed,
													dist };
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// A label that fails to parse is logged and the scan goes on with the next
						// entry.
						Lightpilot.logError("cam", e);
					}
				}
			}
		}
		return null;
	}

	/** Localized name of folder kind. */
	public String getKindName() {
		// A label overrides every kind here, unlike toString, which treats kind 7 differently.
		if (label != null)
			return label;
		switch (kind) {
		case 0:
			return MapUtil.capitalize(StringTable.strings[46]);
		case 1:
			return MapUtil.capitalize(StringTable.strings[47]);
		default:
			return StringTable.strings[45];
		}
	}

}
