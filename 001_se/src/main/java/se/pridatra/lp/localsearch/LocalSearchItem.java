package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.ClipCode;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.OverlayImage;
import se.pridatra.lp.util.ReviewRating;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.SeparatedTokenizer;
import se.pridatra.lp.util.Sized;
import se.pridatra.lp.util.StringIo;

/**
 * Item (result) returned from a local search query.
 */
public class LocalSearchItem extends MapItem {

    /** Description, second line, if any. */
    private String title2;

    /** Route, if any. */
    private RouteLeg owner;

    /** Icon to use when rendering the item (may be null). */
    private OverlayImage icon;

    /** Detail format; 1 means the key holds details to format. */
    public byte detailMode;

    /** Review info, if present. */
    private ReviewRating extra;

    private Vector tags;

    private String text;

    public short priority;

    /**
     * Construct from binary data attached to a route leg.
     * 
     * @param owner The owner
     * @param in Data input stream
     * @param io String reader
     * @param isExtended Read the priority field
     * @param isTrace Detail level of the data
     * @param categories Icons referenced by index from the data
     * @throws IOException On read failure
     */
    public LocalSearchItem(RouteLeg owner, DataInputStream in, StringIo io, boolean isExtended, byte isTrace, OverlayImage[] categories) throws IOException {
        title2 = null;
        this.owner = null;
        icon = null;
        detailMode = 0;
        extra = null;
        tags = null;
        text = null;
        priority = -1;
        setName(io.readByteString(in));

        // The signed byte indexes categories, so only indexes 0 to 127 can be reached.
        icon = categories[in.readByte()];

        detailMode = in.readByte();

        // A true flag on the stream maps to state 0, false to 1.
        state = in.readBoolean() ? (byte) 0 : (byte) 1;

        key = io.readString(in);
        
        this.owner = owner;
        
        kind = 7;

        // Fields are read positionally and must follow the stream layout exactly. isTrace 1 omits
        // this block, 0 also reads a description, and other values read the block without a
        // description.
        if (isTrace != 1) {
            // detail data
            title2 = io.readByteString(in);
            links = io.readByteString(in);
            url = io.readByteString(in);

            orderIndex = in.readInt();

            ServerRequest.bytesTransferred += 4; // Estimate for downloaded bytes
        }
        
        if (isTrace == 0)
        	description = io.readString(in);            
        
        // The address flag is present only when the detail block is.
        if (isTrace != 1 && in.readBoolean()) {
            address = new Address(in, io);
        }

        // Format map marker details. 
        if (detailMode == 1 && key != null) {
        	if (description != null) {
        		description = formatDetails(key) + "\n\n" + description;
        	} else {
        		description = formatDetails(key);
        	}
        }

        int lat = in.readInt();
        int lon = in.readInt();
        selected = in.readByte() == 1;
        
        location = new GeoPoint(lat, lon);

        // A signed short priority and one skipped byte, which together account for the 3 counted
        // bytes.
        if (isExtended) {
            priority = in.readShort();
            in.readByte();
            ServerRequest.bytesTransferred += 3;
        }

        if (in.readBoolean()) {
            extra = new ReviewRating(in);
            ServerRequest.bytesTransferred += 4; // Estimate for downloaded bytes
        }

        tags = SeparatedTokenizer.splitToVector(io.readString(in));

        text = io.readByteString(in);
                
        // A fixed estimate added for every item, on top of the conditional estimates above.
        ServerRequest.bytesTransferred += 13;
    }

    /**
     * Convenient override to allow access to the parent, if this is
     * part of a leg result.
     */
    public GeoPoint getLocation() {
    	// Returns the owner's map item location, not this item's own, so a non-null owner is
    	// required.
    	final MapItem item = owner.mapItem;
    	if (item != null)
    		return item.location;
    	else
    		return null;
    }

    public void drawIcon(Graphics g, int x, int y, int w) {
        g.drawImage(icon.image, x, y, w);
    }

    public void drawAt(Graphics g, ClipCode clip) {
        icon.paint(g, clip);
    }
    
    public void drawSelection(Graphics g, ClipCode clip) {
        icon.paintChain(g, clip);
    }

    public int compareItem(Object o, int type) {
        switch (type) {
        case 0:
            // fall-through
        case 4:
            return super.compareItem(o, type);

        case 1:
            // Sorts by ascending distance.
            return getDistance() - ((LocalSearchItem) o).getDistance();

        case 2:
            return size() - ((Sized) o).size();

        }
        // Unknown sort types compare as equal.
        return 0;
    }
    
    /**
     * Format is "version#speed#alert#directions", the camera key RouteLeg.findCamera reads, where
     * directions are comma-separated heading,delta pairs. For example "1#50#500#90,20,30,180"
     * gives a speed line and one direction line for heading 90; the pair with delta 180 is skipped.
     */
    private String formatDetails(String details) {
    	String res = details;
    	try {
	    	SeparatedTokenizer tok = new SeparatedTokenizer(details, '#');
	    	int version = tok.nextInt();
	    	// Only versions 1 and 2 are formatted; any other input is returned unchanged.
	    	if (version == 1 || version == 2) {
	    		int distance = tok.nextIntOrDefault(0);
	    		tok.nextIntOrDefault(500);
	    		String stops = tok.nextToken();
	    		StringBuffer sb = new StringBuffer();
	    		if (distance != 0) {
	    			sb.append(TextTable.texts[44]);
	    			sb.append(": ");
	    			sb.append(DrawUtil.formatSpeedRounded(distance, true));
	    		}
	    		tok = new SeparatedTokenizer(stops, ',');
	    		while (tok.hasMoreTokens()) {
	    			int lat = tok.nextInt();
	    			int lon = tok.nextInt();
	    			if (lon != 180) {
			    		sb.append("\n");
			    		sb.append(TextTable.texts[43]);
			    		sb.append(": ");
		    			sb.append(DrawUtil.getDirectionName(lat));
	    			}
	    		}
	    		res = sb.toString();
	    	}
    	} catch (Exception ex) {
    		// Never mind, avoid aborting on bad data
    	}
    	// On a parse error the raw details string is returned and partial output is discarded.
    	return res;
    }

    public int getVariant() {
        // Falls back to 0 when no icon is set.
        return icon != null ? icon.getTop() : 0;
    }

    public ReviewRating getExtra() {
        return extra;
    }

    public Vector getTypes() {
        return tags;
    }

    public String getNote() {
        return text;
    }
}
