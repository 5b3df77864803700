/*
 * Background thread that moves the log window to its last line every 300 ms, checking the follow
 * flag before each pass and stopping once it is false.
 */
package com.bridato.snc.logview;

import com.bridato.snc.util.ThreadUtils;

final class LogWriterThread extends Thread {

	private final LogWindow window;

	LogWriterThread(LogWindow window) {
		this.window = window;
	}

	public final void run() {
		while (LogWindow.isFollowing(this.window)) {
			LogWindow.scrollToEnd(this.window);
			ThreadUtils.sleep(300L);
		}
	}
}
