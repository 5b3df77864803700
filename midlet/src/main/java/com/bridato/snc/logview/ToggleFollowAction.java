/*
 * Flips the window's follow flag and, when it becomes true, starts a new writer thread that keeps
 * scrolling to the end.
 */
package com.bridato.snc.logview;

import com.bridato.ui.command.Action;

final class ToggleFollowAction implements Action {

	private final LogWindow window;

	ToggleFollowAction(LogWindow window) {
		this.window = window;
	}

	public final void run() {

		LogWindow.setFollowing(this.window, !LogWindow.isFollowing(this.window));

		if (LogWindow.isFollowing(this.window)) {
			LogWindow.startWriter(this.window);
		}
	}
}
