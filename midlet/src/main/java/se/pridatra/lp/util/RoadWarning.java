package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map layer the tile server offers (9 bytes of the tiles reply): its map type and the range of
 * scales, from scale up to limit, at which it is drawn.
 */
public class RoadWarning
{
	public int mapType;
	public int scale;
	public int limit;

	public RoadWarning(DataInputStream in) throws IOException
	{
		mapType=in.readByte();
		scale=in.readInt();
		limit=in.readInt();
	}

	public boolean supports(int s)
	{
		return s>=scale && s<=limit;
	}
}
