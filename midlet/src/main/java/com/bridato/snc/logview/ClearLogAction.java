/*
 * Clear command for the log screen: empties the window's line Vector and moves the scroller back
 * to index 0 so no stale position remains.
 */
package com.bridato.snc.logview;

import com.bridato.menu.HorizontalScroller;
import com.bridato.ui.command.Action;

final class ClearLogAction implements Action {

	private final HorizontalScroller logView;

	private final LogWindow window;

	ClearLogAction(LogWindow window, HorizontalScroller logView) {
		this.window = window;
		this.logView = logView;
	}

	public final void run() {
		LogWindow.getLines(this.window).removeAllElements();
		this.logView.setIndex(0);
	}
}
