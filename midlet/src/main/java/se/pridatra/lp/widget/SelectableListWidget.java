/*
 * Keeps an ordered item list and the index of the selected item, where -1 means none, for
 * list-based widgets. Every selection change passes through setSelectedIndex, which clamps the
 * index and notifies the owner screen with code 39. selectNext and selectPrevious step through the
 * items and wrap to the other end only when wrapAround is set.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.ListScreen;

public abstract class SelectableListWidget extends Widget {
	private Vector items = new Vector();
	private int selectedIndex = -1;
	protected Widget child = null;
	public boolean wrapAround = false;
	
	public SelectableListWidget(ListScreen owner) {
		super(owner);
	}
	
	public void setChild(Widget child) {
		this.child = child;		
	}
	
	/**
	 * The given Vector becomes the list itself, and selectedIndex is not changed.
	 */
	public void setItems(Vector items) {
		this.items = items;
	}
	
	public int getCount() {
		return items.size();
	}
	
	public void addItem(Object item) {
		items.addElement(item);
	}
	
	public void clearItems() {
		items.removeAllElements();
		selectedIndex = -1;
	}
	
	public boolean selectPrevious() {
		if (items.size() > 0) {
			// With nothing selected, moving back selects the first item.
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
	
	public boolean selectNext() {
		if (items.size() > 0) {
			// From -1 this selects index 0, so the first step forward lands on the first item.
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
	
	/**
	 * Only the upper bound is clamped: an index past the end becomes the last item, or -1 when the
	 * list is empty. The owner gets code 39 on every call, even when the index is unchanged.
	 */
	public void setSelectedIndex(int index) {
		if (index < items.size())
			selectedIndex = index;
		else
			selectedIndex = items.size() - 1;
		
		owner.onCode((short) 39);
	}

	public void selectItem(Object item) {
		int sel = items.indexOf(item);
		if (sel != -1)
			setSelectedIndex(sel);
	}
	
	public int getSelectedIndex()  {
		return selectedIndex;
	}
	
	public Object getSelectedItem() {
		if (selectedIndex != -1 && items.size() > 0)
			return items.elementAt(selectedIndex);
		return null;
	}
	public Object getItem(int index) {
		return items.elementAt(index);
	}
	/**
	 * Returns the stored element that equals item by the element's own equals, or null when none
	 * matches.
	 */
	public Object findItem(Object item) {
		Object tmp;
		for(int i = 0; i < items.size(); i++) {
			tmp = items.elementAt(i);
			if(tmp.equals(item))
				return tmp;
		}
		return null;
	}

	/**
	 * Removing the selected item selects the one that takes its place, or the new last item.
	 */
	public void removeItem(int index) {
		items.removeElementAt(index);
		// A selection after the removed item moves down one so it stays on the same item: with
		// item 3 selected, removing item 1 selects 2.
		if (selectedIndex == index)
			setSelectedIndex(Math.min(items.size() - 1, index));
		else if (selectedIndex > index)
			setSelectedIndex(selectedIndex - 1);
	}
}
