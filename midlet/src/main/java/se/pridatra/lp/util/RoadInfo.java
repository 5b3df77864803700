/*
 * Reads one road record from a binary stream and maps its type code to an icon id.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class RoadInfo
{
	public short type = 0;
	public boolean flagged = false;
	public String name = null;
	public String refNumber = null;
	public String fromName = null;
	public String toName = null;
	public String altName = null;
	public String extraInfo = null;
	
	/**
	 * Fields must be read in exactly this order and with these widths (byte versus short string),
	 * or every later field shifts.
	 */
	public RoadInfo(DataInputStream dis, StringCodec codec) throws IOException
	{
		type = dis.readShort();
		flagged = dis.readBoolean();
		name = codec.readByteString(dis);
		refNumber = codec.readByteString(dis);
		fromName = codec.readShortString(dis);
		toName = codec.readByteString(dis);
		altName = codec.readByteString(dis);
		extraInfo = codec.readShortString(dis);
	}
	
	public boolean isValidType()
	{
		// Only types 1 to 7 count as valid. getIconId maps 7 and 6 to their own ids and everything
		// else to 9.
		return type > 0 && type <= 7;
	}
	
	public int getIconId()
	{		
		switch (type)
		{
		case 7:
			return 10;
		case 6:
			return 11;
		default:
			return 9;
		}
	}
}
