package com.bridato.menu;

import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;

/**
 * Holds three fixed child slots, 0, 1 and 2, and moves key focus between them.
 */
public class ThreeSlotLayout extends WidgetGroup {

	/**
	 * These indexes are static and shared by every instance.
	 */
	private static int slotOne = 0;
	private static int slotTwo = 1;
	private static int slotThree = 2;
	private static boolean layoutDone = false;

	public final void layoutChildren() {
		// A slot whose child reports empty is skipped and keeps its earlier geometry.
		if (!getChild(0).isEmpty()) {
			getChild(0).setLocation(0, 0);
			getChild(0).setSize(getWidth(), getChild(0).getPreferredHeight(getWidth()));
		}
		if (!getChild(slotThree).isEmpty()) {
			getChild(slotThree).setLocation(0, getHeight() - getChild(slotThree).getPreferredHeight(getWidth()));
			getChild(slotThree).setSize(getWidth(), getChild(slotThree).getPreferredHeight(getWidth()));
		}
		if (!getChild(slotTwo).isEmpty()) {
			getChild(slotTwo).setLocation(0, getChild(0).getPreferredHeight(getWidth()));
			// E.g. getHeight() 100, slot 0 spacing 20 and slot three spacing 30 give 100 - (20 + 30) =
			// 50.
			getChild(slotTwo).setSize(getWidth(), getHeight() - (getChild(0).getPreferredHeight(getWidth()) + getChild(slotThree).getPreferredHeight(getWidth())));
		}

	}

	public final void paintChildren(PaintContext aContext) {
		paintChild(aContext, getChild(0));
		paintChild(aContext, getChild(slotTwo));
		paintChild(aContext, getChild(slotThree));
	}

	public final int mapKeyCode(int keyCode) {
		/*
		 * Moves down (6) and up (1) go on to the next focusable slot when the
		 * current slot reports leaving its end (2) or its start (1).
		 */

		// Key moves
		if (keyCode == 6) {
			int result = getCurrent().mapKeyCode(keyCode);
			if (result == 2) {
				//We are in moving down mode. We need to move from the current element to the next active one
				int i = currentIndex();
				// Skips inactive slots; an empty HorizontalScroller reports inactive and is passed
				// over.
				while ((i + 1 < childCount()) && (!getChild(i + 1).isFocusable())) {
					i++;
				}
				if (i + 1 < childCount()) {
					setCurrent(getChild(i + 1));
					result = 0;
				} else {
					//no more active element, pass on the out signal
					result = 2;
				}
			} else {
				// Any other result means the slot used the key itself, so 0 is returned.
				result = 0;
			}
			return result;
		} else if (keyCode == 1) {
			int result = getCurrent().mapKeyCode(keyCode);
			if (result == 1) {
				//We are in moving up mode. We need to move from the current element to the next active one
				int i = currentIndex();
				// Same search as for key 6, moving toward slot 0.
				while ((i - 1 >= 0) && (!getChild(i - 1).isFocusable())) {
					i--;
				}
				if (i - 1 >= 0) {
					setCurrent(getChild(i - 1));
					result = 0;
				} else {
					//no more active element, pass on the out signal
					result = 1;
				}
			} else {
				result = 0;
			}
			return result;
		}

		// Other keys
		return getCurrent().mapKeyCode(keyCode);
	}

	public final void setSlotOne(Widget newSlot) {
		setChild(0, newSlot);
	}

	public final void setSlotThree(Widget newSlot) {
		setChild(slotThree, newSlot);
	}

	public final void setSlotTwo(Widget newSlot) {
		setChild(slotTwo, newSlot);
	}

	/**
	 * height is not used; each child is asked with getHeight(), and the largest preferred width wins.
	 */
	public final int getPreferredWidth(int height) {
		int result = 0;
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).getPreferredWidth(getHeight()) > result) {
				result = getChild(i).getPreferredWidth(getHeight());
			}
		}
		return result;
	}

	public int getPreferredHeight(int aWidth) {
		// Sum of the three slots, e.g. 20 + 10 + 30 = 60.
		return getChild(0).getPreferredHeight(aWidth) + getChild(slotTwo).getPreferredHeight(aWidth) + getChild(slotThree).getPreferredHeight(aWidth);
	}

}
