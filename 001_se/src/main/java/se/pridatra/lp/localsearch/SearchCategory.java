/*
 * Parses a binary category table into static state: a version int, then a one-byte count of shared
 * icons, then a one-byte count of top-level categories, each read with its own child list. A
 * category with id 1923 is kept as root. load must run before categories or root are used; each
 * call replaces categories, but root changes only when that id appears.
 */
package se.pridatra.lp.localsearch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.util.OverlayImage;
import se.pridatra.lp.util.StringIo;

public class SearchCategory {
    
	public static int version;
	
	public static SearchCategory[] categories;
	
	public static SearchCategory root = null;
	
	public int id;
	
	private String name;
	
	public OverlayImage icon;
	
	public boolean hasMaps;
	
	public boolean hasPlaces;
	
	public boolean hasRoutes;
	
	public boolean hasTrails;
    
	public SearchCategory[] children;
    
	public static void load(byte[] data) throws IOException {
		int i, len;
		SearchCategory item;
		DataInputStream in;
		StringIo io;
		
		in = new DataInputStream(new ByteArrayInputStream(data));
		io = new StringIo(false);
		
		version = in.readInt();
		
		// read() gives one unsigned byte (0 to 255), or -1 at end of stream, which makes the array
		// allocation throw.
		len = in.read();
		
		OverlayImage[] images = new OverlayImage[len];
		for (i = 0; i < len; i++) {
			images[i] = new OverlayImage(in, images);
		}
		
		len = in.read();
		
		categories = new SearchCategory[len];
		for (i = 0; i < len; i++) {
			categories[i] = new SearchCategory(in, io, images, true);
			if (categories[i].id == 1923) {
				root = categories[i];
			}
		}
	}
	
	private SearchCategory(DataInputStream in, StringIo io, OverlayImage[] images, boolean recurse) throws IOException {
		id = in.readShort();
		name = io.readByteString(in);
		int flags = in.read();
		// Each bit sets one flag; for example 0x05 sets hasPlaces and hasMaps.
		hasPlaces = (flags & 0x01) > 0;
		hasRoutes = (flags & 0x02) > 0;
		hasMaps = (flags & 0x04) > 0;
		hasTrails = (flags & 0x08) > 0;
		icon = images[in.read()];
		// Children are built with recurse false, so the tree is at most two levels deep and child
		// records carry no child count.
		if (recurse) {
			int len = in.read();
			if (len > 0) {
				children = new SearchCategory[len];
				for (int i = 0; i < len; i++) {
					SearchCategory child = new SearchCategory(in, io, images, false);
					children[i] = child; 
				}
			}
		}
	}
	
	public String toString() {
		return name;
	}
}
