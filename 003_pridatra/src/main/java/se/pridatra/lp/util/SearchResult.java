/*
 * Parses a search reply whose header (version, maxResults, flags) decides its shape. Below version
 * 2 it holds one Place built from an address and two int coordinates. Otherwise it holds a
 * PlaceNode tree searched for the query address's district, with a preselected index into the
 * matches.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchResult {

  private int version = 0;
  private int  maxResults = 0;
  private byte flags = 0;
  private PlaceNode tree = null;
  private Place entry = null;
  private Vector matches = null;
  private int selectedIndex = 0;

  public SearchResult(Address naddr, DataInputStream in) throws IOException {
    StringIO stringIO = new StringIO();
    version = in.readShort();
    maxResults = in.readShort();
    flags = in.readByte();
    if( version < 2 ) {
      Address addr = new Address(in, stringIO);
      int lat = in.readInt();
      int lon = in.readInt();
      // An empty display name falls back to the district. ", " and the region are appended when
      // the region is non-empty and differs, e.g. district "A" and region "B" give "A, B".
      String displayName = addr.getDisplayName();
      if( displayName.equals("") ) {
        displayName = addr.getDistrict();
        if( !addr.getRegion().equals("") && !addr.getRegion().equals(displayName) )
          displayName += ", "+addr.getRegion();
      }
      entry = new Place(displayName, addr, new GeoPoint(lat, lon));
    }
    else {
      tree = new PlaceNode(null, in, stringIO);
      matches = tree.search(naddr.getDistrict());
      String searchMark = naddr.getDistrict().toUpperCase();
      // selectedIndex ends at the last depth-3 match whose name equals the district, ignoring
      // case. A match whose parent also has that name stops the loop at that match. With no match,
      // selectedIndex stays 0.
      for( int i = 0; i < matches.size(); i++ ) {
        PlaceNode node = (PlaceNode)matches.elementAt(i);
        if( node.getDepth() == 3 && searchMark.equals(node.getName().toUpperCase()) ) {
          selectedIndex = i;
          if( searchMark.equals(node.getParent().getName().toUpperCase()) ) {
            selectedIndex = i;
            break;
          }
        }
      }
    }
  }

  public int getVersion() {
    return version;
  }

  public Place getEntry() {
    return entry;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public int getFlags() {
    return flags;
  }

  public Vector getMatches() {
    return matches;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }
}
