package com.bridato.menu;

import com.bridato.ui.EmptyWidget;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;

/**
 * Shows one view, scrolled up so that its focused child stays in sight.
 */
public class ScrollContainer extends WidgetGroup {
	private int scroll;

	public ScrollContainer() {
		this(EmptyWidget.getInstance());
	}

	public ScrollContainer(Widget view) {
		setChild(0, view);
	}

	public final void setView(WidgetGroup view) {
		scroll = 0;
		setChild(0, view);
		setCurrent(view);
	}

	public final void resetScroll() {
		scroll = 0;
		layoutChildren();
	}

	public void layoutChildren() {
		Widget view = getChild(0);
		int spacing = view.getPreferredHeight(getWidth());
		view.setSize(getWidth(), spacing > getHeight() ? spacing : getHeight());
		view.setLocation(0, -scroll);
	}

	public int getPreferredHeight(int width) {
		return getChild(0).getPreferredHeight(width);
	}

	public int getPreferredWidth(int height) {
		return getChild(0).getPreferredWidth(height);
	}

	/** Shows and hides the view with the container, so a menu list builds and drops its items. */
	public void onShow() {
		if (getChild(0) instanceof WidgetGroup) {
			((WidgetGroup) getChild(0)).onShow();
		}
		layoutChildren();
	}

	public void onHide() {
		if (getChild(0) instanceof WidgetGroup) {
			((WidgetGroup) getChild(0)).onHide();
		}
	}

	public void show() {
		super.show();
		setCurrent(getChild(0));
	}

	public int mapKeyCode(int keyCode) {
		Widget view = getChild(0);
		int result = view.mapKeyCode(keyCode);
		int max = view.getPreferredHeight(getWidth()) - getHeight();
		// A key the view did not use scrolls by a tenth of the height while there is more to see.
		if (result == 1 && scroll > 0 || result == 6 && scroll < max) {
			scroll += (result == 1 ? -1 : 1) * Math.max(getHeight() / 10, 1);
			scroll = Math.max(0, Math.min(scroll, max));
			result = 0;
		} else if (view instanceof WidgetGroup) {
			Widget focused = ((WidgetGroup) view).getCurrent();
			if (focused.getY() < scroll) {
				scroll = focused.getY();
			} else if (focused.getY() + focused.getHeight() > scroll + getHeight()) {
				scroll = Math.min(focused.getY() + focused.getHeight() - getHeight(), Math.max(max, 0));
			}
		}
		layoutChildren();
		return result;
	}
}
