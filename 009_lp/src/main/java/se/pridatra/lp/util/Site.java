/*
 * A site record that extends CameraSite with descriptive strings, sprite images, attached icons,
 * line styling and a list of Favorite children. readFrom fills it from a stream in one fixed order
 * and resets the cached area. getArea then lazily builds a bounding box over the children's
 * positions.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class Site extends CameraSite {
	public String name2 = null;
	public String shortName = null;
	public String code = null;
	public String address = null;
	public String category = null;
	public String website = null;
	public String notes = null;
	public String summary = null;
	public GeoPoint position2 = null;
	public String alias = null;
	public String imageUrl = null;
	public String iconUrl = null;
	public IconItem[] attachments = null;
	public String mapUrl = null;
	public boolean visible = true;

	/**
	 * Clock-derived value, renewed by each readFrom, that serves as the hash code.
	 */
	private int seed = 0;

	public int scale = 0;
	public int lineWidth = 0;
	public int lineColor = 0;

	public Site(
				String name,
				String code,
				String category,
				int type,
				int flags) {
		this.name2 = name;
		this.code = code;
		this.category = category;
		this.kind = type;
		this.flags = flags;
	}

	/**
	 * Copies only the descriptive fields and shares position2 by reference. Sprites, attachments,
	 * children and styling keep their initial values, and alias takes the given data.
	 */
	public Site(Site site, String data) {
		name2 = site.name2;
		shortName = site.shortName;
		code = site.code;
		address = site.address;
		category = site.category;
		website = site.website;
		notes = site.notes;
		summary = site.summary;
		position2 = site.position2;
		kind = site.kind;
		flags = site.flags;
		imageUrl = site.imageUrl;
		alias = data;
	}

	public void readFrom(DataInputStream in, StringIo reader)
				throws IOException {
		this.seed = (int) (System.currentTimeMillis() & 0xffff);
		// Clearing the cache forces getArea to rebuild from the new children.
		this.cachedArea = null;

		// Read sprites
		int spritecount = in.read();
		Sprite[] sprites = new Sprite[spritecount];

		for (int i = 0; i < spritecount; i++) {
			sprites[i] = new Sprite(in, sprites);
		}

		// Read image index; the signed byte -1 means no sprite
		byte imageIndex = in.readByte();
		// The sprite array is read first so this index can refer into it.
		this.image = (imageIndex == (byte) 0xff) ? null
					: sprites[imageIndex];
		this.imageUrl = reader.readString(in);

		// Read attached icons
		short attachments = in.readShort();

		if (attachments > 0) {
			this.iconUrl = reader.readByteString(in);
			this.attachments = new IconItem[attachments];

			for (int i = 0; i < attachments; i++) {
				this.attachments[i] = new IconItem(in, reader, sprites);
			}
		}

		visible = in.readBoolean();
		// currentIndex starts at 2, and only visible sites are switched with setIndex(0) after the
		// children are read.
		currentIndex = 2;
		scale = in.readShort();
		lineWidth = in.readShort();
		lineColor = in.readShort();

		// Read children
		short childcnt = in.readShort();
		children = new Favorite[childcnt];

		for (int i = 0; i < childcnt; i++) {
			children[i] = new Favorite(this, in, reader, sprites);
		}

		mapUrl = reader.readString(in);

		if (visible) {
			setIndex(0);
		}

		// Counts the fixed-size fields, 13 bytes in all: the sprite count and image index bytes,
		// the attachment count, the visibility flag, three style shorts and the child count.
		ServerRequest.bytesTransferred += ((1 + 1 + 2) + 1 + (2 + 2 + 2) + 2);
	}

	public int hashCode() {
		return seed;
	}

	public BoundingBox getArea() {
		// Returns null once more than half of the children (N/2, rounded down) expect a position
		// but lack one; with 5 children, a third missing one aborts. The box is cached only when
		// at least one child has a position, so otherwise each call rescans.
		if (cachedArea == null) {
			BoundingBox area = new BoundingBox();
			int N = children.length, geometryCount = 0, noGeometryCount = 0;

			for (int i = 0; i < N; i++) {
				final Favorite fav = (Favorite) children[i];
				final GeoPoint pos = fav.position;

				if (pos != null) {
					area.include(pos);

					geometryCount++;
				} else if (fav.expectsPosition) {
					noGeometryCount++;

					if (noGeometryCount > (N / 2)) { // too many unknowns in the set
						return null; // can't reliably tell what area to show
					}
				}
			}

			if (geometryCount > 0) {
				cachedArea = area;
			}
		}

		return cachedArea;
	}
}
