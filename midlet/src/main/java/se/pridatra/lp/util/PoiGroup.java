/*
 * Groups route items into one list entry and keeps them sorted through setSortMode. The items come
 * from one of several binary stream layouts or from an in-memory Vector. Each stream constructor
 * reads a fixed field order, so any change must match the writer exactly. The type field picks the
 * icon in paint and the label in toString and getTypeName. Groups decoded as plain POIs also keep
 * a subset, nearbyPois, which findMatch checks against the compass position, speed and heading to
 * report a matching camera entry.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.localsearch.SearchResultItem;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.widget.ListItem;

public class PoiGroup implements ListItem
{
    // items can be poi items, search result items or plain route items
    public int type = 0; // 0=>persons, 1=>companies, 2=>poi, 3=>search result, 7=>custom
    public String name = null;
    /**
     * Sorted in place by setSortMode, so indices into it change after a sort; stays null in the
     * placeholder constructor.
     */
    protected RouteItem[] items = null;
    public PoiCategory category = null;
    /**
     * Absolute expiry in milliseconds since the epoch, or 0 when the stream gave no expiry.
     */
    public long expiresAt = 0L;
    /**
     * Filled lazily by getBounds and then cached.
     */
    protected BoundingBox bounds = null;
    public RouteItem parent = null;
    public int sortMode = 0;
    /**
     * -1 when the stream carried no group id, which also tells the item readers that the items
     * carry no ids.
     */
    public int id = -1;
    /**
     * Subset of items searched by findMatch; null when no item qualifies.
     */
    private PoiItem[] nearbyPois = null;
    
    /**
     * Set only when the header flags byte is positive; remainingDistance needs it.
     */
    public GeoPoint coordinate = null;
    public int radius = 0;
    public boolean extended = false;
    
    public int zoomLevel = 0;
    public int pageIndex = 0;
    
    /**
     * Set only by the type 3 stream constructor, before sorting, so it follows the object rather
     * than its index.
     */
    public RouteItem selected = null;
    public String sortLabel = null;
    
    protected Image icon = null;
    
    /**
     * Reads a type 2 POI group: item count, group id, a header flags byte, an item-format flags
     * byte, an expiry in seconds, then the items.
     */
    public PoiGroup(RouteItem parent, int categoryId, DataInputStream stream, StringCodec strings) throws IOException
    {
        this.parent = parent;
        category = (categoryId == 0) ? null : PoiCategory.findById(categoryId);
        
        type = 2;
        
        int length = stream.readShort();
        if(length < 0)
            throw new IOException("Invalid item count "+length);
        
        id = stream.readInt();
        boolean withId = (id != -1);
        
        // A positive value means a coordinate and radius follow, and a value above 1 also marks
        // the group extended.
        byte flags = stream.readByte();
        if(flags > 0)
        {
            extended = flags > 1;
            
            // read coordinates and size
            int latitude = stream.readInt();
            int longitude = stream.readInt();
            coordinate = new GeoPoint(latitude, longitude);
            radius = stream.readInt();
        }

        // read information about what's the following contents like
        flags = stream.readByte();
         
        // read expiration time in seconds from now
        expiresAt = stream.readShort();
        // Zero means no expiry; otherwise seconds become an absolute time, e.g. 300 gives now plus
        // 300000 ms.
        if(expiresAt != 0)
            expiresAt = System.currentTimeMillis() + 1000*expiresAt;
        
        // read individual items
        items = new PoiItem[length];
        for(int i=0; i<length; i++)
            items[i] = new PoiItem(this, stream, strings, withId, flags);
        
        setSortMode(Settings.sortMode);
        
        // Without a group category, only items whose own category code falls under code 1000 go
        // into nearbyPois; with such a category the whole items array is shared.
        if(category == null)
        {
            Vector results = new Vector(length);
            
            for(int i=0; i<length; ++i)
            {
                PoiItem poi = (PoiItem)items[i];
                if( PoiCategory.isSubcategoryOf(poi.categoryCode, 1000) )
                    results.addElement(poi);
            }
            
            int size = results.size();
            if(size > 0)
            {
                nearbyPois = new PoiItem[size];
                for(int i=0; i<size; ++i)
                    nearbyPois[i] = (PoiItem)results.elementAt(i);
            }
        }
        else if( PoiCategory.isSubcategoryOf(category.code, 1000) )
        {
            // Shares the same array, so later sorting of items also reorders nearbyPois.
            nearbyPois = (PoiItem[])items;
        }
    }
    
    // create place holder for group loading
    public PoiGroup(int categoryId, int zoomLevel)
    {
        type = categoryId;
        this.zoomLevel = zoomLevel;
    }
    
    /**
     * Copies the Vector as given without sorting; every element must be a RouteItem or the cast
     * throws ClassCastException.
     */
    public PoiGroup(int type, Vector results)
    {
        this.type = type;
        int size = results.size();
        
        items = new RouteItem[size];
        for(int i=0; i<size; i++)
            items[i] = (RouteItem)results.elementAt(i);
    }
    
    
    // decode a result with embedded images
    public PoiGroup(RouteItem parent, DataInputStream input, StringCodec strings) throws IOException
    {
        this.parent = parent;
        
        // load images for the items
        int count = input.read();
        // read() returns one unsigned byte, so at most 255 images; -1 at end of stream is
        // rejected.
        if(count < 0)
            throw new IOException("Invalid image count "+count);
        Image[] images = new Image[count];
        
        for(int i=0; i<count; ++i)
        {
            int imageLength = input.readShort();
            if(imageLength < 0)
                throw new IOException("Invalid image length "+imageLength);
            byte imageData[] = new byte[imageLength];
            // readFully blocks until the whole image is read or throws EOFException, so a short
            // stream fails here rather than decoding a partial image.
            input.readFully(imageData);
            images[i] = Image.createImage(new ByteArrayInputStream(imageData));
        }
        
        byte value = input.readByte();
        // Index -1 means no group icon; any other value must point into images, e.g. with 3 images
        // only 0 to 2 pass.
        if(value != -1 && (value < 0 || value >= count))
            throw new IOException("Invalid image index "+value);
        icon = (value == -1) ? null : images[value];
        
        int length = input.readShort();
        if(length < 0)
            throw new IOException("Invalid item count "+length);
        
        id = input.readInt();
        
        boolean withId = (id != -1);
        
        byte flags = input.readByte();
        if(flags > 0)
        {
            extended = flags > 1;
            
            // read coordinates and size
            int latitude = input.readInt();
            int longitude = input.readInt();
            coordinate = new GeoPoint(latitude, longitude);
            radius = input.readInt();
        }
        
        // read information about what's the following contents like
        flags = input.readByte();
        
        // read expiration time in seconds from now
        expiresAt = input.readShort();
        if(expiresAt != 0)
            expiresAt = System.currentTimeMillis() + 1000*expiresAt;
        
        name = strings.readByteString(input);
        sortLabel = strings.readShortString(input);
        items = new SearchResultItem[length];
        
        type = 7;
        
        boolean foundResultType = true;
        
        // read individual items
        for(int i=0; i<length; ++i)
        {
            // Each item is given the whole decoded images array.
            SearchResultItem item = new SearchResultItem(this, input, strings, withId, flags, images);
            items[i] = item;
            
            foundResultType &= (item.kind == 1);
        }
        
        setSortMode(Settings.sortMode);
    }
    
    
    /**
     * Reads a type 3 search result page with its own StringCodec: count, page index, selected
     * index, sort label, then per item an address, name, subtext and coordinates.
     */
    public PoiGroup(DataInputStream input) throws IOException
    {
        StringCodec strings = new StringCodec();
        
        int length = input.readShort();
        type = 3;
        
        if(length < 0)
            throw new IOException("Invalid item count "+length);
        
        pageIndex = input.readShort();
        int j = input.readShort();
        // The selected index must lie in 0 to length-1, so an empty page always throws here.
        if(j < 0 || j >= length)
            throw new IOException("Invalid selected index "+j);
        
        // read sort label
        sortLabel = strings.readShortString(input);
        
        items = new RouteItem[length];

        for(int i=0; i<length; i++)
        {
            Address address = new Address(input, strings);
            String name = strings.readByteString(input);
            String subtext = strings.readByteString(input);
            int latitude = input.readInt();
            int longitude = input.readInt();
            items[i] = new RouteItem((byte)3, name, address, new GeoPoint(latitude, longitude));
            items[i].displayText = subtext;
        }
         selected = items[j];
         // sortMode is still 0 here, so the page is sorted with mode 0, and selected keeps
         // pointing at the same object afterwards.
         setSortMode(sortMode);
    }
   
    
    public int size()
    {
        return items.length;
    }
    
    public RouteItem getItem(int index)
    {
        return items[index];
    }
    
    
    public int getCategoryId()
    {
        return category == null ? 0 : category.code;
    }
    
    /**
     * Computed once from every item that has a location and then cached; items without a location
     * are skipped, and later changes to items are not reflected.
     */
    public BoundingBox getBounds()
    {
        if(bounds == null)
        {
            bounds = new BoundingBox();
            int length = items.length;
            
            for(int i=0; i<length; i++)
            {
                GeoPoint location = items[i].location;
                if(location != null)
                    bounds.includePoint(location);
            }
        }

        return bounds;
    }
    
    /**
     * Types 0, 1, 3, 4, 5 and 6 pick a frame from the shared sprite sheet, e.g. type 3 uses frame
     * 3; type 2 draws the category icon or a generic one, type 7 its embedded icon if any, and
     * other types draw nothing.
     */
    public void paint(Graphics g, int x, int y, int a)
    {
        int i = 8;
        switch(type)
        {
        case 0: i = 7;
            break;

        case 1: i = 8;
            break;
            
        case 2: 
            if(category != null) category.paint(g, x, y, a);
            else PoiCategory.drawIcon(g, x, y, a);
            return;            
            
        case 3:
            i = 3;
            break;
            
        case 4: i = 9;
            break;

        case 5: i = 4;
            break;
            
        case 6: i = 5;
            break;
            
        case 7:
            if(icon != null) g.drawImage(icon, x, y, a);
            return;

        default:
            return;
        }
        
        NavigationUtils.drawSpriteByName(g, "/icons.png", i, 16, 0, x, y, a);
    }
    
    public void setSortMode(int mode)
    {
        sortMode = mode;
        // Reorders items in place; the stored mode is what getSubtext reports.
        NavigationUtils.sortLocationArray(items, mode);
    }
    
    
    public boolean isExpandable()
    {
        return false;
    }
    
    /**
     * A name wins except for type 7, whose name becomes the noun instead; otherwise the count is
     * combined with the category search name or a fixed word for types 0 and 1, e.g. 12 items of
     * type 1 with no category give "12 företag hittade", and with no noun only the count fills "%1
     * hittade".
     */
    public String toString()
    {
        if(name != null && type != 7)
            return name;
        
        String count = Integer.toString(items == null ? 0 : items.length);
        // This local holds the noun and shadows the field, so the field is reached as this.type.
        String type = null;
        
        if(category != null) type = category.getSearchName();
        else if(this.type == 1) type = "företag";
        else if(this.type == 0) type = "personer";
        else if(this.type == 7) type = name;
        
        if(type == null) return NavigationUtils.fillFirstArg("%1 hittade", count);
        else return NavigationUtils.fillPlaceholders("%1 %2 hittade", count, type);
    }
    
    public String getSubtext()
    {
        // Mode 0 is reported as sorted by name, any other mode as sorted by distance.
        return sortMode==0 ?  "Sorterade efter namn" : "Sorterade efter avstånd";
    }
    
    public boolean isHighlighted()
    {
        return false;
    }
    
    /**
     * Gives how far location still lies inside the circle around coordinate, e.g. radius 5000 and
     * distance 3200 give 1800, while a distance of 6000 gives -1; coordinate must have been read
     * from the stream.
     */
    public int remainingDistance(GeoPoint location)
    {
        int length = radius-location.distanceTo(coordinate);
        return length < 0 ? -1 : length;
    }
    
    /**
     * Returns {camType, speedLimit, distance} for the first nearby POI whose label, split on '#',
     * describes a type 1 or 2 entry that passes the speed, distance and direction checks, or null;
     * e.g. a label "1#50#400#90,45" needs speed/10 above 47, a distance under 400 and a heading
     * that fits centre 90 with arc 45.
     */
    public int[] findMatch(CompassBar compass)
    {
        if(nearbyPois == null) return null;
        
        int longitudeLimit = 2000; // longitude delta limit
        int latitudeLimit = 500; // latitude delta limit
        
        for(int i=0; i<nearbyPois.length; ++i)
        {
            RouteItem item = (RouteItem)nearbyPois[i];
            
            int dLong = item.location.longitude - compass.longitude;
            int dLat = item.location.latitude - compass.latitude;
            
            if(dLat >= latitudeLimit || dLong >= longitudeLimit) continue;
            
            String data = item.label;
            if(data == null) continue;
            
            try
            {
                Tokenizer tokens = new Tokenizer(data, '#');
                int camType = tokens.nextInt();
                if(camType != 1 && camType != 2) continue;
                
                // A missing speed limit defaults to 10 and a missing radar distance to 500.
                int speedLimit = tokens.nextIntOrDefault(10);
                
                // check if current speed limit makes it viable to detect camera
                if(compass.speed/10 <= speedLimit-3) continue;
                
                // check if distance matches
                int distance = compass.distanceTo(item.location);
                int radarLimit = tokens.nextIntOrDefault(500);
                if(distance >= radarLimit) continue;
                
                // check if semicircle fits
                String dirTokens = tokens.nextToken();
                Tokenizer dir = new Tokenizer(dirTokens, ',');
                
                // Each comma-separated pair is a centre and an arc; the first pair whose arc
                // contains the compass heading and whose approach angle lies within min(arc, 90)
                // produces the match.
                while(dir.hasMoreTokens())
                {
                    int center = dir.nextInt();
                    int arc = dir.nextInt();
                    
                    int angle = compass.angleDistance(center);
                    // This continue moves on to the next pair, not the next POI.
                    if(angle >= arc) continue;
                    
                    // check approaching angle
                    angle = compass.angleDistance(compass.bearingTo(item.location));
                    if( angle >= Math.min(arc, 90) ) continue;
                    
                    // camera found
                    int[] match = new int[3];
                    match[0] = camType;
                    match[1] = speedLimit;
                    match[2] = distance;

                    return match;
                }
            }
            catch(Exception e)
            {
                // A malformed label is logged under "cam" and only that POI is skipped.
                Lightpilot.logError("cam", e);
            }
        }
        
        return null;
    }
    
    /**
     * Prefers the name, then capitalised fixed words for types 0 and 1, then the category search
     * name or "POIs".
     */
    public String getTypeName()
    {
        if(name != null) return name;
        
        switch(type)
        {
        case 0:
            return NavigationUtils.capitalize("personer");
        case 1:
            return NavigationUtils.capitalize("företag");
        default:
            return category == null ? "POIs" : category.getSearchName();
        }
    }
    
}
