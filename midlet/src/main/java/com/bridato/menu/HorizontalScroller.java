package com.bridato.menu;

import com.bridato.snc.core.list.ItemHolder;
import com.bridato.snc.core.list.ItemStore;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.command.CommandGroupList;
import com.bridato.ui.command.CommandList;

/**
 * Shows the store's items one after another along getHeight(); index is the current item and offset is
 * where it starts.
 */
public final class HorizontalScroller extends Widget {

	private ItemStore adapter;

	private ItemRenderer renderer;

	private int index = 0;
	private int offset = 0;

	private ItemHolder scrollTracker = new ItemHolder();

	private boolean pressed = false;

	private boolean showScrollbar = false;

	public HorizontalScroller(ItemStore adapter, ItemRenderer renderer) {
		this.adapter = adapter;
		this.renderer = renderer;
	}

	public final int getPreferredHeight(int aWidth) {

		// Assumes every item is as long as the current one, e.g. 5 items of extent 20 give 100.
		return getItemCount() * getItemLength();
	}

	public final int mapKeyCode(int requestedKey) {
		int result;
		repaintOnKey(requestedKey);
		switch (requestedKey) {
			case 1:
				// At the first item this returns 1, so the parent can move focus on.
				if (index > 0) {
					offset -= getItemExtent(getItemAtIndex(index - 1));
					index--;
					// The first item always starts at 0, and offset never goes negative.
					if(index == 0){
						offset = 0;

					}  else if(offset < 0){
						offset = 0;
					}
					trimCache();
					result = 0;
				} else {
					result = 1;
				}
				break;
			case 6:
				// At the last item this returns 2, so the parent can move focus on.
				if (index < getItemCount() - 1) {
					// Advances by the current item's extent before index moves.
					offset += getItemLength();

					index++;

					if (index == adapter.size() - 1) {
						// length of the items from the last one upwards, stopping once it fills the view
						int last = adapter.size() - 1;
						int tailLength = 0;
						// Index 0 is never counted. E.g. getHeight() 100 with extents of 40 sums to
						// 120, so offset becomes 100 - 40 = 60 and the last item ends at the
						// view's edge.
						while (last > 0 && tailLength < getHeight()) {
							tailLength += getItemExtent(getItemAtIndex(last));
							last--;
						}
						if (tailLength > getHeight()) {
							offset = getHeight() - getItemLength();
							trimCache();
							result = 0;
							break;
						}
					}

					// Keeps the current item's end within getHeight().
					if(isOverflowing()){
						offset = getHeight() - getItemLength();
					}
					trimCache();
					result = 0;
				} else {
					result = 2;
				}
				break;
			default:
				getCurrentItem();
				// Other keys are consumed here.
				result = 0;
				break;
		}

		return result;
	}

	private boolean isOverflowing() {
		// E.g. offset 90, length 20 and getHeight() 100 give 110 > 100.
		return (offset + getItemLength() > getHeight());
	}

	private Object getItemAtIndex(int offset) {
		return adapter.get(offset);
	}

	public final int getItemLength() {
		return getItemExtent(getCurrentItem());
	}

	public final void paint(PaintContext aContext) {

		// Pulls index back after the store shrinks; an empty store ends with index and offset at
		// 0.
		if(index >= adapter.size()){
			index = adapter.size() - 1;
			if(isOverflowing()){
				offset = getHeight() - getItemLength();
			}
			if(offset > index * getItemLength()){
				offset = index * getItemLength();
			}
			if(index <0){
				index = 0;
				offset = 0;
			}
		}

		SystemUtil.getInstance().currentTimeMillis();
		// return immediately when no item is there
		if (adapter.size() == 0) {
			return;
		}

		// start drawing
		int backward = -1;
		int backwardVisible = 0;
		int bac = index + backward;
		// Earlier items are painted upward from offset until one ends at or before 0.
		int offy = offset + getItemExtent(getItemAtIndex(bac)) * backward; //top of item anchor top
		while ((bac >= 0) && (((offy + getItemExtent(getItemAtIndex(bac))) > 0) || (backwardVisible < 0))) {
			paintItem(aContext, offy, getItemAtIndex(bac), false);
			bac--;
			offy += getItemExtent(getItemAtIndex(bac)) * backward; //top of item
			if ((offy + getItemExtent(getItemAtIndex(bac))) <= 0) {
				backwardVisible++;
			}
		}

		int forward = 1;
		int forwardVisible = 0;
		int fwd = index + forward;
		// Later items are painted downward from the current item's end until one starts at or past
		// getHeight().
		offy = offset + getItemLength() * forward; //bottom anchor bottom
		while ((fwd < adapter.size()) && ((offy < getHeight()) || (forwardVisible < 0))) {
			paintItem(aContext, offy, getItemAtIndex(fwd), false);
			offy += getItemExtent(getItemAtIndex(fwd));
			if (offy >= getHeight()) { // next item starts below the visible area
				forwardVisible++;
			}
			fwd++;
		}

		// The current item is painted last, so it lies over its neighbours.
		paintItem(aContext, offset, getCurrentItem(), true);

		//Scrollbar
		if (getContentLength() > getHeight()) {
			int color = 0xA2A6A9;
			aContext.setColor(color);
			int itemTop = aContext.getClipY();
			aContext.setClip(getWidth(), itemTop, 4, getHeight());
			aContext.fillRect(getWidth(), itemTop, 4, getHeight());
			int totalLength = getContentLength();
			// E.g. index 2, length 20 and total 200 give 4000 / 180 = 22 percent; getHeight() 100 gives
			// a bar of 50 starting at 50 * 22 / 100 = 11.
			int percentStart = totalLength > getItemLength() ? (getIndex() * getItemLength() * 100) / (totalLength - getItemLength()) : 0;
			int scrollBarLength = (getHeight() * getHeight()) / totalLength;
			int relativeStart = ((getHeight() - scrollBarLength) * percentStart) / 100;
			aContext.setColor(0x4693BF);
			aContext.drawLine(getWidth(), itemTop + relativeStart, getWidth(), itemTop + relativeStart + scrollBarLength);
			aContext.setColor(0x0573AC);
			aContext.fillRect(getWidth() + 1, itemTop + relativeStart, 3, scrollBarLength);
			showScrollbar = true;
		} else {
			showScrollbar = false;
		}
	}

	private int getContentLength() {
		return getPreferredHeight(getWidth());
	}

	private int getItemCount() {
		return adapter.size();
	}

	private Object getCurrentItem() {
		return getItemAtIndex(index);
	}

	/**
	 * Neither offset nor range is adjusted here; paint() only pulls back an index past the end.
	 */
	public final void setIndex(int newIndex) {
		index = newIndex;
	}

	private void paintItem(PaintContext aContext, int offy, Object item, boolean selected) {
		aContext.translate(0, offy);
		if (isVisible() && selected) {
			renderer.paintSelectedItem(item, aContext, getWidth(), getItemExtent(item));
		} else {
			renderer.paintItem(item, aContext, getWidth(), getItemExtent(item));
		}
		aContext.translate(0, -offy);
	}

	private int getItemExtent(Object item) {
		return renderer.getItemExtent(item, getWidth());
	}

	/**
	 * An empty store makes the scroller inactive, so ThreeSlotLayout navigation skips it.
	 */
	public final boolean isFocusable() {
		return super.isFocusable() && (adapter.size() > 0);
	}

	public final Object getSelectedItem() {
		return  getCurrentItem();
	}

	public final int getIndex() {
		return index;
	}

	private void trimCache() {
		int bac = index;
		while (bac < index) {
			adapter.get(bac);
			bac++;
		}
	}

	public final void onTap(int pointerX, int pointerY) {
		int tapY = pointerY;
		if(tapY > getItemLength() * getItemCount() + getOffsetError()){
		}
		// Steps by the current item's length, as if all items were equally long.
		while (tapY > offset + getItemLength() && index < getItemCount() - 1) {
			offset += getItemLength();
			index++;
		}
		while (tapY < offset && index > 0) {
			index--;
			offset -= getItemLength();
		}
	}

	private int getOffsetError() {
		// Distance from where equal-length items would put the current one, e.g. offset 50, length
		// 20, index 2 give 10.
		return (offset - getItemLength() * index);
	}

	public final void onPointerHeld(int pointerX, int aY) {

		int newY = aY;
		// A drag moves offset by aY; it is then clamped to 0 and to getHeight() minus the item length.
		offset += newY;


		if(offset < 0){
			offset = 0;
			return;
		}
		if(isOverflowing()){
			offset = getHeight() - getItemLength();
			return;
		}


		int offsetError = getOffsetError();

		if (offsetError > 0) {
			// An offset past the equal-length position snaps back to it.
			offset = getItemLength() * index;
		}
	}

	public final int getWidth() {
		if (showScrollbar) {
			// Leaves 4 for the scrollbar strip painted in paint().
			return super.getWidth() - 4;
		} else {
			return super.getWidth();
		}
	}

 	public final CommandList getDetails() {
		// An empty store offers an empty command list.
		if (adapter.size()> 0)
			return super.getDetails();
		else
			return CommandGroupList.create();
	}

}
