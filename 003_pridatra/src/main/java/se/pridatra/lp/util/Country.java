/*
 * Loads the country table from a bundled resource into static arrays, persists each country's
 * selection in record slot 6, and serves lookups, filters and flag drawing for list screens.
 * loadCountries must run before any other static method, since they all walk the static countries
 * array. Countries form a two-level grouping: an entry with bit 0x20 clear opens a section.
 * Following entries with that bit set take it as parent and draw its flag.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.ListItem;

public class Country implements ListItem {
  public String code = null;
  public byte flagIndex = 0;
  public String name = null;
  public boolean selected = true, hidden = false, hasCities = false, hasRegions = false, hasFlag = false;
  public byte rank = 0, priority = 0;
  public Country parent = null;

  private static Country[] countries = null;
  public static Country[] listed = null;

  /**
   * Reads two shorts (defined count, listed count), then per country a code, flag index, name,
   * flag byte and rank byte. Flag bits are selected 0x40, hidden 1, hasCities 4, hasRegions 8 and
   * hasFlag 0x10. An entry is listed only when bit 2 is clear, so the header's listed count must
   * equal the number of such entries.
   */
  public static void loadCountries(Lightpilot lightpilot) throws IOException {
    synchronized( Lightpilot.tickLock ) {
      DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/countries.txt"));
      StringIO stringIO = new StringIO();
      short numDefined = in.readShort();
      short numListed = in.readShort();
      Country section = null;
      int listedIndex = 0;
      countries = new Country[numDefined];
      listed = new Country[numListed];
      for( int i = 0; i < numDefined; i++ ) {
        Country country = new Country();
        countries[i] = country;
        country.code = stringIO.readByteString(in);
        country.flagIndex = in.readByte();
        country.name = stringIO.readByteString(in);
        int flags = in.read();
        country.selected = (flags&0x40)>0;
        country.hidden = (flags&1)>0;
        country.hasCities = (flags&4)>0;
        country.hasRegions = (flags&8)>0;
        country.hasFlag = (flags&0x10)>0;
        int ranks = in.read();
        // The low nibble is the rank and the high nibble the priority, so a byte 0x31 gives rank 1
        // and priority 3.
        country.rank = (byte)(ranks&0xF);
        country.priority = (byte)((ranks&0xF0)>>4);
        if( (flags&2) == 0 )
          listed[listedIndex++] = country;
        if( (flags&0x20) == 0 )
          section = country;
        else
          country.parent = section;
      }
      in.close();
    }

    // Saved selections override the resource's selected bits only when the stored count equals the
    // current number of countries, so a record written for a differently sized table is ignored.
    byte[] record = Lightpilot.readRecord(6);
    if( record != null ) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      int size = countries.length;
      if( in.readInt() == size )
        for( int i = 0; i < size; i++ )
          countries[i].selected = in.readBoolean();
    }
  }

  /**
   * Writes the country count and then one boolean per country, the layout loadCountries reads
   * back. The record is still written if building it threw.
   */
  public static void saveSelections() {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(data);
    try {
      out.writeInt(countries.length);
      for( int countryPos = 0; countryPos < countries.length; countryPos++ )
        out.writeBoolean(countries[countryPos].selected);
    }
    catch( Exception e ) {
      Lightpilot.logError("saveSelections", e);
    }
    Lightpilot.writeRecord(6, data.toByteArray(), true);
  }

  public static Vector getSelected() {
    Vector selected = new Vector();
    for( int i = 0; i < countries.length; i++ ) {
      Country c = countries[i];
      if( c.selected )
        selected.addElement(c);
    }
    return selected;
  }

  /**
   * true keeps countries with a nonzero priority, false those with a nonzero rank.
   */
  public static Vector filterByGroup(boolean priority) {
    Vector filtered = new Vector();
    for( int i = 0; i < countries.length; i++ ) {
      Country c = countries[i];
      if( (priority && c.priority != 0) || (c.rank != 0 && !priority) ) {
        filtered.addElement(c);
      }
    }
    return filtered;
  }

  public static Country findByCode(String code) {
    for( int i = 0; i < countries.length; i++ ) {
      Country c = countries[i];
      if( c.code.equals(code) )
        return c;
    }
    return null;
  }

  public static Country findByName(String name) {
    for( int i = 0; i < countries.length; i++ ) {
      Country c = countries[i];
      if( c.name.equals(name) )
        return c;
    }
    return null;
  }

  /**
   * flags.png is a strip of 15x10 cells picked by flagIndex, e.g. index 3 starts at x 45. A
   * country with a parent draws the parent's flag instead.
   */
  public void drawFlag(Graphics g, int x, int y, int anchor) {
    if( parent == null )
      g.drawRegion(NavUtils.loadImage("/flags.png"), flagIndex*15, 0, 15, 10, 0, x, y, anchor);
    else
      parent.drawFlag(g, x, y, anchor);
  }

  public boolean hasParent() {
    return parent != null;
  }

  public String toString() {
    return name;
  }

  public String getName() {
    return name;
  }

  public boolean isLeaf() {
    return false;
  }
}
