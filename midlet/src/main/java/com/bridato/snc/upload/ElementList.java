/*
 * A Vector-backed list of AtomElements that offers the indexed size, get and set of SwappableList.
 */
package com.bridato.snc.upload;

import com.bridato.snc.sort.SwappableList;

import java.util.Vector;

public class ElementList extends AtomElement implements SwappableList {



    private Vector elements = new Vector();

    /**
     * Default constructor
     */
    public ElementList() {
        new Vector();
        new Vector();
    }

    public final int size() {
        return elements.size();
    }

    /**
     * An index out of range returns the shared NullAtomElement instead of throwing.
     */
    public final Object get(int index) {
        if (index < elements.size() && index >= 0)
            return (AtomElement) elements.elementAt(index);
        return NullAtomElement.getInstance();
    }

    /**
     * Replaces in place by removing and then inserting at the same index. In a list of one, set(x,
     * 0) empties the list and then appends x.
     */
    public final void set(Object element, int index) {
        elements.removeElementAt(index);

        if (elements.size() == 0)
            elements.addElement(element);
        else
            elements.insertElementAt(element, index);
    }


}
