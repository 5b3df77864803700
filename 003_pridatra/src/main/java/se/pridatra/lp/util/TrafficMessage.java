/*
 * Decodes one traffic message from a binary stream in its constructor. It also offers display
 * helpers for the category name, icon, validity text and type filtering. A one-character tag
 * selects whether the location is a single point, a list of points or a bounding box.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;

public class TrafficMessage
{
    public int messageId = 0;
    public String roadName = null;
    public String message = null;
    public int type = 0;
    
    public char locationType = 'P';
	public long expiry = 0;
	public Image icon = null;
	public TypedPoint locations[] = null;
	public BoundingBox area = null;
    
    /**
     * The stream holds the id, then the road name and message only on a full update, then type,
     * expiry, location tag and location data. Reads must follow that order.
     */
    public TrafficMessage(DataInputStream input, long latest, boolean fullUpdate)
        throws IOException
    {
    	StringIO stringIO = new StringIO();
    	messageId = input.readInt();
    	
    	if (fullUpdate)
    	{
	    	roadName = stringIO.readString(input);
	    	message = stringIO.readString(input);
    	}
    	
    	type = input.read();
		expiry = input.readInt();
		
		// Zero means no expiry. Otherwise the value counts seconds after latest, so 60 with latest
		// 1000000 gives 1060000 milliseconds.
		if (expiry != 0)
			expiry = latest + (expiry * 1000);
		
		locationType = (char) input.readByte();
		
    	switch (locationType)
    	{
    	case 'P':
    		locations = new TypedPoint[1];
    		int x = input.readInt();
    		int y = input.readInt();
    		byte pointType = input.readByte();
    		locations[0] = new TypedPoint(x, y, pointType);
    		break;
    	case 'L':
    		// The point count is one unsigned byte, so a list holds 0 to 255 points.
    		int length = input.read();
    		
    		if (length < 0)
    			throw new IOException("Unexpected end of stream");
    		
    		locations = new TypedPoint[length];
    		
    		for (int i = 0; i < length; i++)
    		{
	    		x = input.readInt();
	    		y = input.readInt();
	    		pointType = input.readByte();
	    		locations[i] =  new TypedPoint(x, y, pointType);
    		}
    		break;
    	case 'A':
    		// Read in minLat, minLon, maxLat, maxLon order, matching the BoundingBox constructor.
    		int minLat = input.readInt();
    		int minLon = input.readInt();
    		int maxLat = input.readInt();
    		int maxLon = input.readInt();
    		area = new BoundingBox(minLat, minLon, maxLat, maxLon);
    		break;
    	default:
            // An unknown tag is only logged, and locations and area stay null.
            Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);
    	}
    }
	
    public String getTypeName()
    {
        String name;
    	switch (type)
        {
	        case 1: name = "V\u00e4garbete"; break;
	        case 2: name = "Olycka"; break;
	        case 3: name = "Trafikstockning"; break;
	        case 4: name = "V\u00e4glag"; break;
	        case 5: name = "Viltvarning"; break;
	        case 6: name = "Signalfel"; break;
	        default: name = "Trafikmeddelande"; break;
        }
        
        return name;
    }
    
    public Image getIcon()
    {
    	// Loaded once from a resource named after the type and cached for later calls.
    	if (icon == null)
    	{
    		String fileName = null;
	    	switch (type)
	        {
	    	case 1: fileName = "trafficRoadwork.png"; break;
	    	case 2: fileName = "trafficAccident.png"; break;
	    	case 3: fileName = "trafficQueue.png"; break;
	    	case 4: fileName = "trafficRoadCondition.png"; break;
	    	case 5: fileName = "trafficAnimal.png"; break;
	    	case 6: fileName = "trafficSignal.png"; break;
	        default: fileName = "trafficOther.png"; break;
	        }
	    	
			icon = NavUtils.loadImage("/" + fileName);
    	}
    	
    	return icon;
    }
    
    public String getValidityText()
    {
    	if (expiry == 0)
    		return null;
    	
    	Date expiryDate = new Date(expiry);
    	Calendar calExpiry = Calendar.getInstance();
    	calExpiry.setTime(expiryDate);
    	
    	// 172800000 ms is 48 hours. Inside that window the weekday decides: the same day shows
    	// only the clock, and the next day shows the tomorrow form, including Calendar's wrap from
    	// 7 to 1. Anything else shows the full date and time.
    	if (expiry - System.currentTimeMillis() < 172800000L)
    	{
    		Calendar calNow = Calendar.getInstance();
    		int currentDay = calNow.get(Calendar.DAY_OF_WEEK);
    		int expiryDay = calExpiry.get(Calendar.DAY_OF_WEEK);
    		if (currentDay == expiryDay)
    			return NavUtils.fillOneArg("Giltigt till %1.", NavUtils.formatClock(calExpiry));
    		if (currentDay + 1 == expiryDay
    			|| currentDay == 7 && expiryDay == 1)
    			return NavUtils.fillOneArg("Giltigt till imorgon %1.", NavUtils.formatClock(calExpiry));
    	}
    	
    	return NavUtils.fillOneArg("Giltigt till %1.", NavUtils.formatDateTime(calExpiry));
    }
    
    public boolean isAreaLocation()
    {
    	return locationType == 'A';
    }
    
    public boolean matchesMask(int typeMask)
    {
    	// Tests the bit numbered by type, so type 2 matches mask 4.
    	return (typeMask & (1 << type)) > 0;
    }
}
