/*
 * An abstract widget holding a Vector of items and a selected index, where -1 means nothing is
 * selected. The navigation methods and selectItem all change the selection through
 * setSelectedIndex, which clamps the index and notifies the screen with code 39. The protected
 * owner field is a separate parent widget set by setOwner.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.ListScreen;

public abstract class ItemList extends Widget {
    private Vector items = new Vector();

    private int selectedIndex = -1;

    protected Widget owner = null;

    protected boolean wrapAround = false;

    /** Creates a new instance of ItemList */
    public ItemList(ListScreen owner) {
        super(owner);
    }

    public void setOwner(Widget owner) {
        this.owner = owner;
    }

    public void setItems(Vector items) {
        // Clamps the old selection to the new list, so index 5 with a 3-item list becomes 2.
        selectedIndex = Math.min(selectedIndex, items.size() - 1);
        this.items = items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void addItem(Object item) {
        items.addElement(item);
    }

    public void clear() {
        items.removeAllElements();
        selectedIndex = -1;
    }

    /**
     * With no selection this picks the first item. At index 0 it moves to the last item only when
     * wrapAround is set. It returns false when the list is empty or nothing moved.
     */
    public boolean selectPrevious() {
        if (items.size() > 0) {
            if (selectedIndex == -1) {
                setSelectedIndex(0);
                return true;
            } else if (selectedIndex > 0) {
                setSelectedIndex(selectedIndex - 1);
                return true;
            } else if (wrapAround) {
                setSelectedIndex(items.size() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * With no selection, -1 is below the last index, so the first item is selected. With 3 items
     * at index 2 and no wrap, it returns false.
     */
    public boolean selectNext() {
        if (items.size() > 0) {
            if (selectedIndex < items.size() - 1) {
                setSelectedIndex(selectedIndex + 1);
                return true;
            } else if (wrapAround) {
                setSelectedIndex(0);
                return true;
            }
        }
        return false;
    }

    public void setSelectedIndex(int index) {
        // An index past the end selects the last item. The notification below is sent even when
        // the index does not change.
        if (index < items.size()) {
            selectedIndex = index;
        } else {
            selectedIndex = items.size() - 1;
        }
        // The screen (Widget's owner; this class's owner is the parent widget)
        super.owner.onCode((short) 39);
    }

    public void selectItem(Object item) {
        int index = items.indexOf(item);
        if (index != -1) {
            setSelectedIndex(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getSelectedItem() {
        if (selectedIndex != -1 && items.size() > 0) {
            return items.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    public Object getItem(int index) {
        return items.elementAt(index);
    }

    /**
     * Returns the stored element equal to the argument rather than the argument itself, or null if
     * no element matches.
     */
    public Object findItem(Object item) {
        for (int i = 0; i < items.size(); i++) {
            Object compare = items.elementAt(i);
            if (compare.equals(item))
                return compare;
        }
        return null;
    }
}
