/*
 * Builds a tree of address names read depth-first from a stream, each name followed by its child
 * count. Level 1 names are translated from country codes through the Country table, so
 * Country.load must have run first. Children of level 6 nodes are read as bare names without
 * counts, so level 7 nodes are leaves. searchStreets, called on the root, walks the country, city
 * and street levels to collect results. As a side effect it adds flagged "<Alla>" children that
 * merge the descendants of multi-child nodes. getStreetNumbers expands the leaf names under a
 * level 6 node into sorted numbers.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;

public class AddressNode implements ItemComparator {
	private Vector children = null;
	private byte depth = 0; // 0 for the root, one more per level
	private AddressNode parent = null;
	private String name = null;
	private boolean flagged = false;
	
	public AddressNode(AddressNode parent, DataInputStream in, StringCodec dataStreams) throws IOException {
		this.parent = parent;
		if (parent != null) {
			this.depth = (byte) (parent.getDepth() + 1);
		}
		this.name = dataStreams.readByteString(in);
		if (depth == 1) {
			Country country = Country.findByCode(name);
			this.name = (country != null ? country.name : name);
		}
		short size = in.readShort();
		if (size != 0) {
			// A negative count means one extra short follows and is skipped; the magnitude is the
			// child count, so -3 skips a short and reads 3 children. The vector gets one spare
			// slot beyond the count.
			if (size < 0) {
				size = (short) (0 - size);
				in.readShort();
			}
			children = new Vector(size + 1);
			for (int i = 0; i < size; i++) {
				if (depth < 6) {
					children.addElement(new AddressNode(this, in, dataStreams));
				}
				else {
					children.addElement(new AddressNode(this, dataStreams.readByteString(in)));
				}
			}
			// Only the root's children are sorted while loading; deeper levels keep stream order.
			if (depth == 0) {
				NavigationUtils.sortLocationVector(children, 0);
			}
		}
	}

	private AddressNode(AddressNode parent, String name) {
		this.parent = parent;
		if (parent != null) {
			this.depth = (byte) (parent.getDepth() + 1);
		}
		this.name = name;
	}

	/**
	 * Returns null unless this is a level 6 node with children. Each child name is a single number
	 * or a "low-high" range expanded in steps of 2, so "3-9" gives 3, 5, 7, 9, and low above high
	 * gives nothing. Unparseable names are logged and skipped. The values are then
	 * insertion-sorted ascending and duplicates dropped.
	 */
	public Vector getStreetNumbers() {
		Vector result = null;
		if (getDepth() == 6 && children != null) {
			Enumeration it = childNames().elements();
			Vector numbers = new Vector();
			while (it.hasMoreElements()) {
				String number = (String) it.nextElement();
				int dash = number.indexOf("-");
				try {
					if (dash < 0) {
						int value = Integer.parseInt(number);						
						numbers.addElement(new Integer(value));
					}
					else {
						try {
							int low = Integer.parseInt(number.substring(0, dash));
							int high = Integer.parseInt(number.substring(dash + 1));
							for (int n = low; n <= high; n += 2) {
								numbers.addElement(new Integer(n));
							}
						}
						catch (NumberFormatException nfx) {
							Lightpilot.logError("getStreetNumbers", nfx);
						}
					}
				}
				catch (NumberFormatException nfx) {
					Lightpilot.logError("getStreetNumbers " + number, nfx);
				}
			}
			int minimalIndex = 0;
			Object minimalNumber = null;
			int count = numbers.size();
			for (int i = 1; i < count; i++) {
				int j = i;
				Integer value = (Integer) numbers.elementAt(i);
				while (j != 0) {
					Integer low = (Integer) numbers.elementAt(j - 1);
					if (value.intValue() - low.intValue() < 0) {
						numbers.setElementAt(numbers.elementAt(j - 1), j);
					}
					else {
						break;
					}
					j--;
				}
				numbers.setElementAt(value, j);
			}
			result = new Vector(count);
			Object previousEntry = null;
			// Once sorted, equal values are adjacent, so comparing each value with the previous
			// one removes every duplicate: 3, 5, 5, 7 becomes 3, 5, 7.
			for (int i = 0; i < count; i++) {
				Integer entry = (Integer) numbers.elementAt(i);
				if (! entry.equals(previousEntry)) {
					result.addElement(entry);
				}
				previousEntry = entry;
			}
		}
		return result;
	}

	/**
	 * Equality is by name and parent, so when a child with this name exists, the existing node is
	 * returned and the new node and flag are discarded. New flagged children go to the front,
	 * others to the end.
	 */
	public AddressNode addChild(String name, boolean flag) {
		AddressNode chld = new AddressNode(this, name);
		chld.setFlagged(flag);
		if (children == null) {
			children = new Vector();
			children.addElement(chld);
		}
		else {
			if (! children.contains(chld)) {
				if (flag) {
					children.insertElementAt(chld, 0);
				}
				else {
					children.addElement(chld);
				}
			}
			else {
				return findChild(name);
			}
		}
		return chld;
	}

	/**
	 * Matches the first child whose name equals the given one exactly, via a freshly built name
	 * list.
	 */
	public AddressNode findChild(String name) {
		if (children != null) {
			int index = childNames().indexOf(name);
			if (index < 0) {
				return null;
			}
			return (AddressNode) children.elementAt(index);
		}
		return null;
	}

	public AddressNode firstChild() {
		return getChild(0);
	}

	public AddressNode getChild(int index) {
		if (children != null) {
			return (AddressNode) children.elementAt(index);
		}
		return null;
	}

	public Vector getChildren() {
		return children;
	}

	public int childCount() {
		if (children != null) {
			return children.size();
		}
		return 0;
	}

	private Vector childNames() {
		Vector names = null;
		if (children != null) {
			names = new Vector();
			Enumeration it = children.elements();
			while (it.hasMoreElements()) {
				String name = ((AddressNode) it.nextElement()).getName();
				names.addElement(name);
			}
		}
		return names;
	}

	public AddressNode getParent() {
		return parent;
	}
	
	public int getDepth() {
		return depth;
	}

	/**
	 * Compares the parent by reference, so same-named nodes under different parents are unequal,
	 * and a node with a null name equals nothing.
	 */
	public boolean equals(Object obj) {
		if (! (obj instanceof AddressNode) || name == null) {
			return false;
		}
		AddressNode other = (AddressNode) obj;
		return name.equals(other.getName()) && parent == other.parent;
	}

	public String getName() {
		return name;
	}

	/**
	 * Ignores field and orders by String.compareTo on names.
	 */
	public int compare(Object obj, int field) {
		AddressNode other = (AddressNode) obj;
		return name.compareTo(other.getName());
	}

	public void sortChildren() {
		if (children != null) {
			NavigationUtils.sortLocationVector(children, 0);
			int size = children.size();
			for (short i = 0; i < size; i++) {
				AddressNode chld = (AddressNode) children.elementAt(i);
				chld.sortChildren();
			}
		}
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Acts only on the root and returns an empty vector at any other depth. Matching is a
	 * lower-case substring test on street names at level 3. A matching street, or one without
	 * children, is added itself. A non-matching street with children adds its non-flagged segments
	 * instead, or its first child when it has only one. Repeated calls reuse the existing "<Alla>"
	 * nodes, because addChild returns the equal child.
	 */
	public Vector searchStreets(String value) {
		Vector results = new Vector();
		value = value.toLowerCase();
		if (depth == 0) {
			// Search for street
			for (int i = 0; i < childCount(); i++) {
				AddressNode countryNode = getChild(i);
				for (int c = 0; c < countryNode.childCount(); c++) {
					AddressNode cityNode = countryNode.getChild(c);
					for (int s = 0; s < cityNode.childCount(); s++) {
						AddressNode streetNode = cityNode.getChild(s);
						String street = streetNode.getName().toLowerCase();
						// segments are listed when the street name itself does not match
						boolean wantsSegments = (street.indexOf(value) == -1 && streetNode.childCount() != 0);
						if (! wantsSegments) {
							results.addElement(streetNode);
						}
						// Copies every corner, number and leaf name under the street's segments
						// into its "<Alla>" node, merging equal names per level. Two segments that
						// both hold corner "X" give one "X" under "<Alla>" holding the numbers of
						// both.
						if (streetNode.childCount() > 1) {
							// This a street with segments create shortcut to all of them
							AddressNode streetShortcutNode = streetNode.addChild("<Alla>", true);
							int sc = streetNode.childCount();
							for (int n = 0; n < sc; n++) {
								AddressNode segmentNode = streetNode.getChild(n);

								if (wantsSegments && ! segmentNode.flagged) {
									results.addElement(segmentNode);
								}
								
								for (int b = 0; b < segmentNode.childCount(); b++) {
									AddressNode cornerNode = segmentNode.getChild(b); 
									AddressNode cornerShortcutNode = streetShortcutNode.addChild(cornerNode.getName(), false);
									for (int m = 0; m < cornerNode.childCount(); m++) {
										AddressNode streetNumberNode = cornerNode.getChild(m);
										AddressNode streetNumberShortcutNode = cornerShortcutNode.addChild(streetNumberNode.getName(), false);
										for (int l = 0; l < streetNumberNode.childCount(); l++) {
											streetNumberShortcutNode.addChild(streetNumberNode.getChild(l).getName(), false);
										}
	
									}
	
								}

							}
							streetShortcutNode.sortChildren();
						}
						else {
							if (wantsSegments) {
								results.addElement(streetNode.firstChild());
							}
						}
					}
				}
			}
			// Search for street number
			for (int i = 0; i < childCount(); i++) {
				AddressNode countryNode = getChild(i);
				for (int c = 0; c < countryNode.childCount(); c++) {
					AddressNode cityNode = countryNode.getChild(c);
					for (int s = 0; s < cityNode.childCount(); s++) {
						AddressNode streetNode = cityNode.getChild(s);
						for (int m = 0; m < streetNode.childCount(); m++) {
							AddressNode segmentNode = streetNode.getChild(m);

							// Runs after the street pass, so the street-level "<Alla>" nodes are
							// segments here too. Any segment with more than one corner gets its
							// own "<Alla>" merging the numbers and leaves of all its corners.
							if (segmentNode.childCount() > 1) {
								// This a segment with corners create shortcut to all of them
								AddressNode segmentShortcutNode = segmentNode.addChild("<Alla>", true);
								int ss = segmentNode.childCount();
								for (int n = 0; n < ss; n++) {
									AddressNode cornerNode = segmentNode.getChild(n);

									for (int b = 0; b < cornerNode.childCount(); b++) {
										AddressNode streetNumberNode = cornerNode.getChild(b); 
										AddressNode streetNumberShortcutNode = segmentShortcutNode.addChild(streetNumberNode.getName(), false);
										for (int l = 0; l < streetNumberNode.childCount(); l++) {
											streetNumberShortcutNode.addChild(streetNumberNode.getChild(l).getName(), false);
										}
									}

								}
								segmentShortcutNode.sortChildren();
							}

						}
					}
				}
			}
		}
		// The results are returned sorted by name.
		NavigationUtils.sortLocationVector(results, 0);
		return results;
	}
	
	public String toString() {
		return name;
	}
}
