/*
 * Holds one page of search results read from the server: the images, an icon, text blocks, paging
 * counts and an array of Poi items that share the images. toString and getSubtext show page or
 * count text depending on sortMode. getBounds builds a box around the located pois once and caches
 * it.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.ServerRequest;

public class SearchResult extends PoiGroup
{
  public String title = null;
  public String subtitle = null;
  public String category = null;
  public String heading = null;
  public String caption = null;
  public String description = null;
  public String info = null;
  public String text = null;
  public GeoPoint location = null;
  public String query = null;
  public String address = null;
  public String extra = null;
  public TextItem[] blocks = null;
  public String footer = null;
  public boolean expanded = true;

  private int hash = 0;
  public int resultCount = 0;  // total no. of matching pois
  public int page = 0;
  public int pageCount = 0;


  public SearchResult(String title, String category, String description, int kind, int markerNo)
  {
    super(kind, 0);
    this.title = title;
    this.category = category;
    this.caption = description;
    this.id = markerNo;
  }


  /**
   * Copies only the descriptive fields and the id. The items, blocks and counts are left at their
   * defaults, and location refers to the same GeoPoint object as res.
   */
  public SearchResult(SearchResult res, String query)
  {
    super(res.type, 0);
    this.title = res.title;
    this.subtitle = res.subtitle;
    this.category = res.category;
    this.heading = res.heading;
    this.caption = res.caption;
    this.description = res.description;
    this.info = res.info;
    this.text = res.text;
    this.location = res.location;
    this.id = res.id;
    this.address = res.address;
    this.query = query;
  }


  public void readFrom(DataInputStream buf, StringCodec sio) throws IOException
  {
    // Each read gets a new hash taken from the low 16 bits of the clock, so hashCode changes after
    // every readFrom. Clearing bounds makes getBounds recompute for the new items.
    hash = (int)(System.currentTimeMillis() & 0xFFFF);
    bounds = null;

    int n = buf.read();
    Image[] images = new Image[n];

    for(int i=0; i<n; ++i)
    {
      int imgLength = (int)buf.readShort();
      if(imgLength < 0)
        throw new IOException("Invalid image length");
      byte[] imgData = new byte[imgLength];
      buf.readFully(imgData);
      images[i] = Image.createImage(new ByteArrayInputStream(imgData));

      // Counts the 2-byte length plus the image data.
      ServerRequest.bytesTransferred += 2 + imgData.length;
    }

    // -1 means no icon. Any other value must index one of the images just read.
    int imageIndex = (int)buf.readByte();
    if(imageIndex < -1 || imageIndex >= n)
      throw new IOException("Invalid image index");
    icon = (imageIndex == -1) ? null : images[imageIndex];
    address = sio.readShortString(buf);

    int nPageBlocks = (int)buf.readShort();
    if(nPageBlocks > 0)
    {
      extra = sio.readByteString(buf);
      blocks = new TextItem[nPageBlocks];
      for(int i = 0; i < nPageBlocks; ++i)
      {
        blocks[i] = new TextItem(buf, sio);
      }
    }

    expanded = buf.readBoolean();

    // Mode 2 is set before the counts are read and remains in effect unless expanded switches it
    // to 0 through setSortMode. In mode 2, toString shows the page text.
    sortMode = 2;
    resultCount = (int)buf.readShort();
    page = (int)buf.readShort();
    pageCount = (int)buf.readShort();

    n = (int)buf.readShort();
    if(n < 0)
      throw new IOException("Invalid poi count");
    items = new Poi[n];

    for(int i=0; i<n; ++i)
    {
      Poi poi = new Poi(buf, sio, images);
      items[i] = poi;
    }

    footer = sio.readShortString(buf);

    if(expanded)
      setSortMode(0);
    
    // 13 bytes cover the image count and icon index (1 each), the block count (2), expanded (1),
    // the three paging shorts (6) and the poi count (2).
    ServerRequest.bytesTransferred += 13;
  }


  public int hashCode()
  {
    return hash;
  }


  private String countText()
  {
    String counts = Integer.toString(resultCount);
    String unit;
    
    // Picks the unit word by type. Types other than 0, 1 and 7 use the template without a unit.
    // For 42 results of type 0, it passes "42" and "personer".
    if(type == 1)
      unit = "f\u00f6retag";
    else if(type == 0)
      unit = "personer";
    else if(type == 7)
      unit = category;
    else
      unit = null;
    
    if(unit == null)
      return NavigationUtils.fillFirstArg("%1 hittade", counts);
    else
      return NavigationUtils.fillPlaceholders("%1 %2 hittade", counts, unit);
  }


  private String pageText()
  {
    return NavigationUtils.fillPlaceholders("Sida %1 / %2", Integer.toString(page), Integer.toString(pageCount));
  }


  public String toString()
  {
    if(resultCount > 0)
    {
      if(sortMode == 2)
        return pageText();
      else
        return countText();
    }
    else
      return super.toString();
  }


  public String getSubtext()
  {
    // When the title shows the page, the count text moves to the subtext.
    if(sortMode == 2)
      return countText();
    else
      return super.getSubtext();
  }


  public BoundingBox getBounds()
  {
    if(bounds == null)
    {
      BoundingBox box = new BoundingBox();

      // At most half the items, rounded down, may be highlighted without a position. With 5 items,
      // the third such poi returns null. That null is not cached, so the next call scans again.
      int maxHighlighted = items.length / 2;
      int highlighted = 0, counted = 0;

      for(int i=0, n=items.length; i<n; ++i)
      {
        Poi poi = (Poi)items[i];
        GeoPoint p = poi.location;
        if(p != null)
        {
          box.includePoint(p);
          counted++;
        }
        else if(poi.highlighted)
        {
          // No bounds if more than half the pois are highlighted without a position
          if(++highlighted > maxHighlighted) return null;
        }
      }

      // When no poi has a location, bounds stays null and every call rescans.
      if(counted > 0)
        bounds = box;
    }
    
    return bounds;
  }
}
