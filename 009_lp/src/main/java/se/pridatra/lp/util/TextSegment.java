/*
 * Holds one run of WrappedText; blank is set for leading spaces and for runs of Arabic letters
 * with spaces.
 */
package se.pridatra.lp.util;

public class TextSegment {
	private String text;
	private boolean blank;

	public TextSegment(String t, boolean b) {
		text = t;
		blank = b;
	}

	public boolean isBlank() {
		return blank;
	}

	public String getText() {
		return text;
	}

	public void setText(String t) {
		text = t;
	}

	static boolean isBlankOf(TextSegment s) {
		return s.blank;
	}
}
