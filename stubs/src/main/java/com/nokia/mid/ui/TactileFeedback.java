// Stand-in for Nokia UI API com.nokia.mid.ui.TactileFeedback (not served by any registry). There
// is no device: each feedback is counted and written to standard output.
package com.nokia.mid.ui;

public class TactileFeedback {

	public static final int FEEDBACK_STYLE_BASIC = 1;

	/** How many feedbacks were given. */
	private int count = 0;

	public boolean isTouchFeedbackSupported() {
		return true;
	}

	public void directFeedback(int style) {
		count++;
		System.out.println("TactileFeedback: style " + style + " (" + count + ")");
	}
}
