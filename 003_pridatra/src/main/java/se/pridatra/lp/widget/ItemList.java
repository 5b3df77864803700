/*
 * Keeps an ordered Vector of items and a selected index, where -1 means nothing is selected, as a
 * base for list widgets. Selection changes go through setSelectedIndex, which clamps the index and
 * sends command 39 to the owning screen; clear resets to -1 without that notification.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.WidgetScreen;

public abstract class ItemList extends Widget {

	private Vector items = new Vector();

	private int selectedIndex = -1;

	protected Widget commandTarget = null;

	public ItemList(WidgetScreen canvas) {
		super(canvas);
	}

	public void setCommandTarget(Widget target) {
		this.commandTarget = target;
	}

	/**
	 * Stores the caller's Vector itself, so later addItem and removeItem calls change it in place;
	 * selectedIndex is left as it was.
	 */
	public void setItems(Vector items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public void addItem(Object object) {
		items.addElement(object);
	}

	/**
	 * Keeps the selection on the same element: removing a row before it shifts the index down by
	 * one, and removing the selected row selects the row now at that index, or the new last row.
	 */
	public void removeItem(int index) {
		items.removeElementAt(index);
		if (selectedIndex == index) {
			// With [a, b, c] and c selected, removing index 2 selects min(1, 2) = 1; emptying a
			// one-item list gives min(-1, 0) = -1, which setSelectedIndex stores as no selection.
			setSelectedIndex(Math.min(items.size() - 1, index));
		} else if (selectedIndex > index) {
			setSelectedIndex(selectedIndex - 1);
		}
	}

	public void clear() {
		items.removeAllElements();
		selectedIndex = -1;
	}

	public void movePrevious() {
		if (items.size() > 0) {
			// With no selection, moving back starts at the first item; at index 0 nothing changes.
			if (selectedIndex == -1) {
				setSelectedIndex(0);
			} else if (selectedIndex > 0) {
				setSelectedIndex(selectedIndex - 1);
			}
		}
	}

	public void moveNext() {
		if (items.size() > 0) {
			// From -1 this selects index 0, because -1 is below size - 1; at the last item nothing
			// changes.
			if (selectedIndex < items.size() - 1) {
				setSelectedIndex(selectedIndex + 1);
			}
		}
	}

	public void setSelectedIndex(int index) {
		// Only the upper end is clamped, to size - 1; negative values are stored as given. The
		// notification is sent even when the index does not change.
		if (index < items.size()) {
			selectedIndex = index;
		} else {
			selectedIndex = items.size() - 1;
		}
		canvas.handleCommand((short) 39);
	}

	public void selectItem(Object item) {
		// Vector.indexOf picks the first element equal to item; an item not in the list leaves the
		// selection alone.
		int index = items.indexOf(item);
		if (index != -1) {
			setSelectedIndex(index);
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Object getSelectedItem() {
		if (selectedIndex != -1) {
			return items.elementAt(selectedIndex);
		}
		return null;
	}
	
	public Object getItem(int index) {
		return items.elementAt(index);
	}
}
