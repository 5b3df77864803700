/*
 * Builds and searches a tree of place names read depth-first from a stream, with the root at depth
 * 0; depth-1 names are country codes replaced by country names. search, run on the root, collects
 * depth-3 nodes whose names contain a pattern. As a side effect it adds "<Alla>" nodes that merge
 * the subtrees of a node's children into one branch, and these stay in the tree. Nodes are
 * identified by name and parent object, which lets addChild avoid duplicate siblings.
 * getStreetNumbers turns the leaf names under a depth-6 node into sorted numbers.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;

/**
 * Used when presenting hierarchical geo-data structure to the user or in search
 */
public class PlaceNode implements ItemComparator {
  private Vector children = null;
  private byte depth = 0;
  private PlaceNode parent = null;
  private String name = null;
  private boolean selected = false;

  public PlaceNode(PlaceNode parent, DataInputStream in, StringCodec stringIO) throws IOException {
    this.parent = parent;
    if( parent != null )
      depth = (byte)(parent.getDepth()+1);
    name = stringIO.readByteString(in);
    // Country.findByCode needs loadCountries to have run; an unknown code keeps the raw name.
    if( depth == 1 ) {
      Country country = Country.findByCode(name);
      if( country != null )
        name = country.name;
    }
    short numChildren = in.readShort();
    if( numChildren != 0 ) {
      // A negative count stands for its absolute value and is followed by one extra short, which
      // is read and ignored.
      if( numChildren < 0 ) {
        numChildren = (short)(0-numChildren);
        in.readShort();
      }
      children = new Vector(numChildren+1);
      for( int i = 0; i < numChildren; i++ ) {
        // Below depth 6 the children are bare name strings with no child count, so the stream must
        // stop nesting at that depth.
        if( depth < 6 )
          children.addElement(new PlaceNode(this, in, stringIO));
        else
          children.addElement(new PlaceNode(this, stringIO.readByteString(in)));
      }

      // Only the root's children are sorted while reading; deeper levels keep stream order until
      // sortTree runs.
      if( depth == 0 )
        NavigationUtils.sortLocationVector(children, 0);
    }
  }

  private PlaceNode(PlaceNode parent, String name) {
    this.parent = parent;
    if( parent != null )
      depth = (byte)(parent.getDepth()+1);
    this.name = name;
  }

  public Vector getStreetNumbers() {
    if( getDepth() == 6 && children != null ) {
      Enumeration houseNumbers = getChildNames().elements();
      Vector numbers = new Vector();
      while( houseNumbers.hasMoreElements() ) {
        String houseNumber = (String)houseNumbers.nextElement();
        // A name like "3-9" is a range expanded in steps of 2 to 3, 5, 7, 9, and a reversed range
        // gives nothing. A name that is neither a number nor a range, such as "12A", is logged and
        // skipped.
        int delimiter = houseNumber.indexOf("-");
        try {
          if( delimiter < 0 )
            numbers.addElement(new Integer(Integer.parseInt(houseNumber)));
          else {
            try {
              int start = Integer.parseInt(houseNumber.substring(0, delimiter));
              int end = Integer.parseInt(houseNumber.substring(delimiter+1));
              for( int n = start; n <= end; n += 2 )
                numbers.addElement(new Integer(n));
            }
            catch( NumberFormatException e ) {
              Lightpilot.logError("getStreetNumbers", e);
            }
          }
        }
        catch( NumberFormatException e ) {
          Lightpilot.logError("getStreetNumbers "+houseNumber, e);
        }
      }
      Object tmp = null;
      int size = numbers.size();
      // Insertion sort into ascending order lets the next loop drop duplicates by comparing each
      // number with the previous one. For example, "4" and "2-6" give 2, 4, 4, 6 and then 2, 4, 6.
      for( int j = 1; j < size; j++ ) {
        int i = j;
        Integer key = (Integer)numbers.elementAt(j);
        while( i != 0 && key.intValue()-((Integer)numbers.elementAt(i-1)).intValue() < 0 ) {
          numbers.setElementAt(numbers.elementAt(i-1), i);
          --i;
        }
        numbers.setElementAt(key, i);
      }
      Vector cleaned = new Vector(size);
      Integer last = null;
      for( int i = 0; i < size; i++ ) {
        Integer number = (Integer)numbers.elementAt(i);
        if( !number.equals(last) )
          cleaned.addElement(number);
        last = number;
      }
      return cleaned;
    }
    return null;
  }

  /**
   * Siblings match by name, since equals compares name and parent. An existing same-named child is
   * returned instead, with its selected flag left unchanged. New selected children go to the
   * front, others to the end.
   */
  public PlaceNode addChild(String name, boolean select) {
    PlaceNode child = new PlaceNode(this, name);
    child.setSelected(select);
    if( children == null ) {
      children = new Vector();
      children.addElement(child);
    }
    else if( children.contains(child) )
      return getChildByName(name);
    else if( select )
      children.insertElementAt(child, 0);
    else
      children.addElement(child);
    return child;
  }

  public PlaceNode getChildByName(String name) {
    if( children != null ) {
      // Positions in the name list match positions in children, so the first child with that name
      // is returned.
      int pos = getChildNames().indexOf(name);
      if( pos < 0 )
        return null;
      return (PlaceNode)children.elementAt(pos);
    }
    return null;
  }

  public PlaceNode getFirstChild() {
    return getChildAt(0);
  }

  /**
   * A node without children returns null; a position outside existing children throws
   * ArrayIndexOutOfBoundsException.
   */
  public PlaceNode getChildAt(int pos) {
    if( children != null )
      return (PlaceNode)children.elementAt(pos);
    return null;
  }

  public Vector getChildren() {
    return children;
  }

  public int getChildCount() {
    if( children != null )
      return children.size();
    return 0;
  }

  private Vector getChildNames() {
    Vector names = null;
    if( children != null ) {
      names = new Vector();
      Enumeration e = children.elements();
      while( e.hasMoreElements() )
        names.addElement(((PlaceNode)e.nextElement()).getName());
    }
    return names;
  }

  public PlaceNode getParent() {
    return parent;
  }

  public int getDepth() {
    return depth;
  }

  public boolean equals(Object other) {
    if( (other instanceof PlaceNode) && name != null ) {
      PlaceNode node = (PlaceNode)other;
      // Parents are compared by identity, so same-named nodes under different parents differ. A
      // node with a null name equals nothing.
      return name.equals(node.getName()) && parent == node.parent;
    }
    return false;
  }

  public String getName() {
    return name;
  }

  /**
   * Orders by name only; the field argument is ignored.
   */
  public int compare(Object other, int field) {
    PlaceNode otherNode = (PlaceNode)other;
    return name.compareTo(otherNode.getName());
  }

  public void sortTree() {
    if( children == null )
      return;
    NavigationUtils.sortLocationVector(children, 0);
    int numChildren = children.size();
    for( short i = 0; i < numChildren; i++ )
      ((PlaceNode)children.elementAt(i)).sortTree();
  }

  public void setSelected(boolean select) {
    selected = select;
  }

  /**
   * Only the root does any work; on other nodes the result is empty. Both the pattern and the
   * names are lowercased, so the substring match ignores case.
   */
  public Vector search(String pattern) {
    Vector result = new Vector();
    pattern = pattern.toLowerCase();
    if( depth == 0 ) {
      // Collect topmatch
      for( int regions = 0; regions < getChildCount(); regions++ ) {
        PlaceNode regionNode = getChildAt(regions);
        for( int dists = 0; dists < regionNode.getChildCount(); dists++ ) {
          PlaceNode node3 = regionNode.getChildAt(dists);
          for( int node4index = 0; node4index < node3.getChildCount(); node4index++ ) {
            PlaceNode node4 = node3.getChildAt(node4index);
            String name = node4.getName().toLowerCase();
            boolean partialMatch = false;
            int index = name.indexOf(pattern);
            // A depth-3 node joins the result when its name contains the pattern or when it has no
            // children. Otherwise its children become candidates: every unselected child, or the
            // single child when there is only one.
            if( index == -1 && node4.getChildCount()!=0 )
              partialMatch = true;
            else
              result.addElement(node4);
            // A node with several children gets an "<Alla>" child at the front, or reuses the one
            // from an earlier search. The depth-5 to depth-7 names under every child are merged
            // into it without duplicates. The count is taken after adding, so "<Alla>" is visited
            // too, but its names are already present.
            if( node4.getChildCount() > 1 ) {
              PlaceNode tmp = node4.addChild("<Alla>", true);
              int cc14 = node4.getChildCount();
              for( int i4 = 0; i4 < cc14; i4++ ) {
                PlaceNode node7 = node4.getChildAt(i4);
                // "<Alla>" is selected, so it is never offered as a candidate here.
                if( partialMatch && !node7.selected )
                  result.addElement(node7);
                int cc5 = node7.getChildCount();
                for( int i5 = 0; i5 < cc5; i5++ ) {
                  PlaceNode node5 = node7.getChildAt(i5);
                  PlaceNode node5ref = tmp.addChild(node5.getName(), false);
                  int cc6 = node5.getChildCount();
                  for( int i6 = 0; i6 < cc6; i6++ ) {
                    PlaceNode node6 = node5.getChildAt(i6);
                    PlaceNode node6ref = node5ref.addChild(node6.getName(), false);
                    int cc7 = node6.getChildCount();
                    for( int i7 = 0; i7 < cc7; i7++ ) {
                      PlaceNode leaf = node6.getChildAt(i7);
                      node6ref.addChild(leaf.getName(), false);
                    }
                  }
                }
              }
              tmp.sortTree();
            }
            else if( partialMatch )
              result.addElement(node4.getFirstChild());
          }
        }
      }
      // Second pass over depth-4 nodes, including the "<Alla>" nodes made above. Each with more
      // than one child gets its own "<Alla>" child merging the depth-6 and depth-7 names of its
      // children.
      for( int i2 = 0; i2 < getChildCount(); i2++ ) {
        PlaceNode node = getChildAt(i2);
        for( int i3 = 0; i3 < node.getChildCount(); i3++ ) {
          PlaceNode node3 = node.getChildAt(i3);
          for( int i4 = 0; i4 < node3.getChildCount(); i4++ ) {
            PlaceNode node4 = node3.getChildAt(i4);
            for( int i5 = 0; i5 < node4.getChildCount(); i5++ ) {
              PlaceNode node5 = node4.getChildAt(i5);
              if( node5.getChildCount() > 1 ) {
                PlaceNode tmp = node5.addChild("<Alla>", true);
                int cc6 = node5.getChildCount();
                for( int i6 = 0; i6 < cc6; i6++ ) {
                  PlaceNode node6 = node5.getChildAt(i6);
                  int cc7 = node6.getChildCount();
                  for( int i7 = 0; i7 < cc7; i7++ ) {
                    PlaceNode node7 = node6.getChildAt(i7);
                    PlaceNode node7ref = tmp.addChild(node7.getName(), false);
                    int cc8 = node7.getChildCount();
                    for( int i8 = 0; i8 < cc8; i8++ ) {
                      PlaceNode node8 = node7.getChildAt(i8);
                      node7ref.addChild(node8.getName(), false);
                    }
                  }
                }
                tmp.sortTree();
              }
            }
          }
        }
      }
    }
    // The result mixes depth-3 and depth-4 nodes and is sorted once at the end.
    NavigationUtils.sortLocationVector(result, 0);
    return result;
  }

  public String toString() {
    return name;
  }
}
