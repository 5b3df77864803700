/*
 * Priority queue of PopupAlert objects kept in a Vector. The queue acts as its own comparator and
 * swappable list for QuickSort, so every add re-sorts the whole Vector with the highest priority
 * first. poll takes from the front, and isNewId lets callers skip alerts whose id is already
 * waiting.
 */
package com.bridato.a.popup;

import com.bridato.snc.sort.ItemComparator;
import com.bridato.snc.sort.QuickSort;
import com.bridato.snc.sort.SwappableList;
import java.util.Vector;

public final class PopupQueue implements ItemComparator, SwappableList {
	private Vector items;

	public PopupQueue() {
		items = new Vector();
	}

	public int size() {
		return items.size();
	}

	public Object get(final int i) {
		return items.elementAt(i);
	}

	public void add(final Object e) {
		items.addElement(e);
		// Sorting after each add keeps index 0 the highest priority; with priorities 5 and 1
		// queued, adding 3 gives 5, 3, 1.
		QuickSort.sort(this, this);
	}

	public void set(final Object e, final int i) {
		// Replaces the element at i in place; the empty-list branch covers a list that held only
		// that one element.
		items.removeElementAt(i);
		if (items.size() == 0) {
			items.addElement(e);
		} else {
			items.insertElementAt(e, i);
		}
	}

	public int compare(final Object e1, final Object e2) {
		// Negative when e1 has the higher priority, so an ascending sort puts higher priorities
		// first.
		return ((PopupAlert) e2).getPriority()
				- ((PopupAlert) e1).getPriority();
	}

	public boolean isEmpty() {
		if (items.size() == 0) {
			return true;
		}
		return false;
	}

	// True when no queued alert has the given id.
	boolean isNewId(final String id) {
		for (int i = 0; i < items.size(); ++i) {
			if (((PopupAlert) items.elementAt(i)).matchesId(id)) {
				return false;
			}
		}
		return true;
	}

	public PopupAlert poll() {
		// firstElement throws on an empty Vector, so callers check isEmpty first, as
		// PopupErrorController.showNext does.
		final Object element = items.firstElement();
		items.removeElement(element);
		return (PopupAlert) element;
	}
}
