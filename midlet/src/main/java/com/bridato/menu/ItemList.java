package com.bridato.menu;

import com.bridato.ui.EmptyWidget;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;

import java.util.Vector;

/**
 * Each item sits in its own ColumnLayout row, and the rows are nested inside one another.
 */
public final class ItemList extends WidgetGroup {

	private Vector items = new Vector();
	private ColumnLayout layout;

	private Vector selected = new Vector();

	public ItemList() {
		layout = new ColumnLayout();
		// Child 0 always holds the outermost row.
		setChild(0, layout);
	}

	public final void layoutChildren() {
		layout.setLocation(0,0);
		layout.setSize(this.getWidth(), this.getHeight());
	}

	/**setItemAt(Widget itemView, int index)
		Widget itemView: Widget which shows the item
		int index: Index of the item in the list

		Postconditions
			itemList contains itemView at position index
	*/

	public final void setItemAt(Widget itemView, int index) {
		// Grows the vector so index is valid; the new gaps hold null, e.g. size 2 and index 4 give
		// size 5 with slots 2 and 3 null.
		if (items.size() <= index) {
			items.setSize(index + 1);
		}
		items.setElementAt(itemView, index);

		// Each row holds the rows of the earlier items as child 0 and its own item as child 1.
		ColumnLayout parent = new ColumnLayout();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) == null) { /* empty slot */
				continue;
			}
			// The rows built so far are wrapped in a fresh row, and the item goes into slot 1 of
			// the wrapped row.
			ColumnLayout child = parent;
			parent = new ColumnLayout();
			parent.addChild(child);

			child.setChild(1, (Widget)items.elementAt(i));
			// Rows are rebuilt from scratch on every call, so earlier selections are applied again
			// here.
			if (selected.contains(new Integer(i))) {
				child.deselectItem(1);
			}
		}
		// The whole row chain is replaced, so a row from an earlier getRootLayout() call is no
		// longer the one shown.
		layout = parent;
		setChild(0, layout);

		layoutChildren();
	}

	public final void paintChildren(PaintContext aContext) {
		layout.paintChildren(aContext);
	}

	public final void show() {
		visible = true;
		setCurrent(layout);
	}

	/**
	 * Takes an item index rather than a group child index; a missing or empty slot gives the
	 * shared EmptyWidget.
	 */
	public final Widget getChild(int index) {
		if (index < items.size() && items.elementAt(index) != null) {
			return (Widget) items.elementAt(index);
		} else {
			return EmptyWidget.getInstance();
		}
	}

	// Walks down the nested rows until the one holding the item at the given index.
	private ColumnLayout findRowOf(int index) {
		Widget liw = getChild(index);
		ColumnLayout result = layout;
		// Rows are matched by identity from the outermost row inward, so a widget set at two
		// indexes matches the outer row.
		while (result.getChild(1) != liw) {
			if (!result.getChild(0).isEmpty()) {
				result = (ColumnLayout) result.getChild(0);
			}
		}
		return result;
	}

	public final void deselectItem(int index) {
		findRowOf(index).deselectItem(0);
		// Indexes are boxed, and contains() and removeElement() compare by equals(), so a new
		// Integer finds the stored one.
		if (selected.contains(new Integer(index))) {
			selected.removeElement(new Integer(index));
		}
	}

	public final void selectItem(int index) {
		findRowOf(index).deselectItem(1);
		// The check keeps each index in the vector at most once.
		if (!selected.contains(new Integer(index))) {
			selected.addElement(new Integer(index));
		}
	}

	public final Widget getRootLayout() {
		return layout;
	}

	public final void onTap(int pointerX, int pointerY) {
		layout.onTap(pointerX, pointerY);
	}

	public final Widget childAt(int pointerX, int pointerY) {
		return layout.childAt(pointerX, pointerY);
	}

}
