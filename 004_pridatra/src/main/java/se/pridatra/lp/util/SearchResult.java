/*
 * Parses a stored search reply, a header of version, length and kind followed by a body whose
 * format depends on version. Versions below 2 hold one flat address record with coordinates,
 * turned into a single Constants entry. Later versions hold an address tree that is searched by
 * the caller's street, with a preferred index picked from the matches. entry is null for tree
 * results, and tree and results are null for older versions.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchResult {
	private int version = 0;
	private int length = 0;
	private byte kind = 0;
	private AddressNode tree = null;
	private Constants entry = null;
	private Vector results = null;
	private int selectedIndex = 0;

	public SearchResult(SearchCriteria criteria, DataInputStream in) throws IOException {
		DataStreams dataStreams = new DataStreams();
		version = in.readShort();
		length = in.readShort();
		kind = (byte) in.readByte();
		if (version < 2) {
			SearchCriteria oldCriteria = new SearchCriteria(in, dataStreams);
			int lat = in.readInt();
			int lon = in.readInt();
			String name = oldCriteria.getDisplayName();
			// An empty display name falls back to the street, with ", city" appended only when
			// city is non-empty and differs from it, so street "Storgatan" and city "Lund" give
			// "Storgatan, Lund".
			if (name.equals("")) {
				name = oldCriteria.getStreet();			
				name = (oldCriteria.getCity().equals("") || oldCriteria.getCity().equals(name)) ? name : name + ", " + oldCriteria.getCity();
			}
			entry = new Constants(name, oldCriteria, new GeoPoint(lat, lon));
		}
		else {
			tree = new AddressNode(null, in, dataStreams);
			results = tree.searchStreets(criteria.getStreet());
			String street = criteria.getStreet().toUpperCase();
			for (int i = 0; i < results.size(); i++) {
				AddressNode node = (AddressNode) results.elementAt(i);
				// Picks the last depth-3 node whose name equals the street, ignoring case, but
				// stops at the first match whose parent has that name too. The index stays 0 when
				// nothing matches.
				if (node.getDepth() == 3 && street.equals(node.getName().toUpperCase())) {
					selectedIndex = i;
					if (street.equals(node.getParent().getName().toUpperCase())) {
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

	public Constants getEntry() {
		return entry;
	}

	public int getLength() {
		return length;
	}

	public int getKind() {
		return kind;
	}

	public Vector getResults() {
		return results;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
