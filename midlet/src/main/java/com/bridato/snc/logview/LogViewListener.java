/*
 * Layout for the log screen with a fixed preferred height of 320 at any width. Showing it jumps to
 * the last line. Hiding it turns following off, which ends the writer thread's loop.
 */
package com.bridato.snc.logview;

import com.bridato.menu.ThreeSlotLayout;

final class LogViewListener extends ThreeSlotLayout {

	private final LogWindow window;

	LogViewListener(LogWindow window) {
		this.window = window;
	}

	public final int getPreferredHeight(int width) {
        return 320;
    }

	public final void onShow() {
		LogWindow.scrollToEnd(this.window);
	}

	public final void onHide() {
		LogWindow.setFollowing(this.window, false);
	}
}
