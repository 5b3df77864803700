package se.pridatra.lp.util;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.TiledMapScreen;

/**
 * One tile of the tile map (cmd=tiles): a square PNG of the Mercator grid at one scale, in column x
 * and row y of that grid (rows grow northwards). lastUsed is the server's time stamp, then the
 * second the map last drew it; the tile list sorts the most recent first.
 */
public class MapSegment implements ItemComparator
{
	public Image image;
	public int scale;
	public int column;
	public int row;
	public int lastUsed;
	public boolean hasTraffic;
	private int size;

	public MapSegment(int size,int timestamp,int column,int row,int scale,boolean hasTraffic,byte[] png)
	{
		this.size=size;
		this.lastUsed=timestamp;
		this.column=column;
		this.row=row;
		this.scale=scale;
		this.hasTraffic=hasTraffic;
		this.image=Image.createImage(png,0,png.length);
	}

	/**
	 * Side of the tile in pixels.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * The middle of the tile, by the inverse of the map's projection.
	 */
	public GeoPoint getCenter()
	{
		long x=(long)column*size+size/2;
		double northing=Math.toRadians(((double)row*size+size/2)*100.0/scale);
		int lon=(int)(x*10000000L/scale);
		int lat=(int)(100000.0*Math.toDegrees(2.0*DrawUtil.atanApprox(TiledMapScreen.exp(northing))-Math.PI/2));
		return new GeoPoint(lat,lon);
	}

	public void release()
	{
		image=null;
	}

	public int compare(Object item,int field)
	{
		return ((MapSegment)item).lastUsed-lastUsed;
	}
}
