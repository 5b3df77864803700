/*
 * Splits a string into segments that alternate between runs of Arabic letters and spaces, flagged
 * blank, and runs of other text; concatenating the segments gives back the original string. Each
 * edit joins the segments into a StringBuffer, changes it at a whole-text offset and splits again,
 * so boundaries are recomputed every time. The offset helpers map such an offset to a segment and
 * a position within it by subtracting segment lengths.
 */
package se.pridatra.lp.util;

import java.util.Vector;

public class WrappedText {
	private Vector segments;
	
	public WrappedText() {
		segments = new Vector(); 
	}

	public String toString() {
		return joinText().toString();		
	}

	public WrappedText(String text) {
		if (text.length() > 0) {
			segments = splitLines(text);
		} else {
			segments = new Vector();
		}
	}

	private StringBuffer joinText() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			b.append(((TextSegment) segments.elementAt(i)).getText());
		}
		return b;
	}

	// -- insert --

	public void insertChar(char c, int offset) {
		// offset may run from 0 to the text length here; in replaceChar and deleteChar it must be
		// below the length, or StringBuffer throws.
		StringBuffer b = joinText();
		b.insert(offset, c);
		
		String newTextStr = b.toString();
		segments = splitLines(newTextStr);		
	}
	
	public void replaceChar(char c, int offset) {
		StringBuffer b = joinText();
		b.setCharAt(offset, c);
		
		String newTextStr = b.toString();
		segments = splitLines(newTextStr);		
	}
	
	public void deleteChar(int offset) {
		StringBuffer b = joinText();
		b.deleteCharAt(offset);
		
		String newTextStr = b.toString();
		segments = splitLines(newTextStr);		
	}
	
	public boolean isBreakAt(int offset) {
		if (segments.isEmpty() || offset < 0) {
			return true;
		}
		int row = lineIndexAt(offset);
		TextSegment ts = (TextSegment) segments.elementAt(row);
		if (ts.isBlank()) {
			return true;
		} else {
			return false;
		}
	}
	
	// -- Utils --
	
	public int lineIndexAt(int offset) {
		if (segments.isEmpty()) {
			return 0;
		}
		int row = 0;
		// The walk stops while the offset still fits the current segment, so an offset exactly at
		// a segment's end maps to that segment. With segments "ab" and "  X", offset 2 gives row 0
		// and offset 3 gives row 1.
		while (offset - ((TextSegment) segments.elementAt(row )).getText().length() > 0) {
			offset = offset - ((TextSegment) segments.elementAt(row )).getText().length();
			row++;
		}
		return row;
	}
	
	public int columnAt(int offset) {
		if (segments.isEmpty())	{
			return 0;
		}
		int row = 0;
		// Returns what is left after the same walk as lineIndexAt: with "ab" and "  X", offset 3
		// gives column 1 and offset 2 gives column 2.
		while ((offset - ((TextSegment) segments.elementAt(row)).getText().length()) > 0) {
			offset = offset - ((TextSegment) segments.elementAt(row)).getText().length();
			row++;
		}
		return offset;
	}
	
	public int lineStartOffset(int row) {
		int offset = 0;
		for (int i = 0; i < row; i++) {
			offset = offset + ((TextSegment) segments.elementAt(i)).getText().length();
		}
		// A blank segment's start is one past the preceding lengths, and a non-blank segment's
		// start is that sum plus its own length. With "ab" and "  X", row 1 gives 3 and row 0
		// gives 2.
		if (((TextSegment) segments.elementAt(row)).isBlank()) {
			return offset + 1;
		} else {
			return offset + ((TextSegment) segments.elementAt(row)).getText().length();
		}
	}
	
	public int lineEndOffset(int row) {
		int offset = 0;
		for (int i = 0; i < row; i++) {
			offset = offset + ((TextSegment) segments.elementAt(i)).getText().length();
		}
		// Mirrors lineStartOffset: with "ab" and "  X", row 1 ends at 5 and row 0 at 1.
		if (((TextSegment) segments.elementAt(row)).isBlank()) {
			return offset + ((TextSegment) segments.elementAt(row)).getText().length();
		} else {
			return offset + 1;
		}
	}
	
	// -- split --
	
	private Vector splitLines(String text) {
		int offset = 0;
		Vector out = new Vector();

		while (offset < text.length()) {

			// Is this the first segment?
			if (out.isEmpty()) {
				// The first segment allows leading spaces
				TextSegment prevSegment = null;
				// Leading spaces form a blank segment, and an Arabic run directly after them is
				// appended to that segment instead of starting a new one.
				int nextSpacesLength = leadingSpaces(text);
				if (nextSpacesLength > 0) {
					offset = offset + nextSpacesLength;

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nextSpacesLength; i++) {
						sb.append(' ');
					}
					prevSegment = new TextSegment(sb.toString(), true);
					out.addElement(prevSegment);
				}

				if (offset < text.length()) {
					if (MapUtil.isArabic(text.charAt(offset))) {
						// skip all arabic letters and spaces until the next non arabic letter
						int nextLineOffset = nextWordStart(text, offset, text.length()-1);
						final String text2 = text.substring(offset, nextLineOffset);
						if (prevSegment != null) {
							prevSegment.setText(prevSegment.getText() + text2);
						} else {
							out.addElement(new TextSegment(text2, true));
						}
						offset = nextLineOffset;
						continue;
					}

					// Spaces just before an Arabic letter are moved out of this segment into the
					// following blank one, so "ab  X", with X an Arabic letter, splits into "ab"
					// and "  X". The bound check keeps spaces at the very end of the text.
					int nextLineOffset;
					// skip all non-arabic letters until the next arabic letter
					nextLineOffset = nextSeparator(text, offset, text.length()-1);
					
					// Avoid a segment ending with space
					while (nextLineOffset < text.length() && text.charAt(nextLineOffset-1) == ' ') {
						nextLineOffset--;
					}
				
					final String text2 = text.substring(offset, nextLineOffset);
					out.addElement(new TextSegment(text2, false));
					offset = nextLineOffset;
				}
				continue;
			}

			// Unlike the first-segment branch, the trim here also strips spaces at the end of the
			// text, and the next pass gives them a blank segment of their own. The trim cannot
			// pass offset, because the blank segment before it ended at a non-space.
			if (TextSegment.isBlankOf((TextSegment) out.lastElement())) {
				// skip all non-arabic letters until the next arabic letter
				int nextLineOffset = nextSeparator(text, offset, text.length()-1);

				// Avoid a segment ending with space
				while (text.charAt(nextLineOffset-1) == ' ') {
					nextLineOffset--;
				}
				final String text2 = text.substring(offset, nextLineOffset);
				out.addElement(new TextSegment(text2, false));
				offset = nextLineOffset;
				continue;
			}

			// skip all arabic letters and spaces until the next non arabic letter
			int nextLineOffset = nextWordStart(text, offset, text.length()-1);
			// Reached only after a non-blank segment, which ends before an Arabic letter or a
			// space, so this run is blank.
			final String text2 = text.substring(offset, nextLineOffset);
			out.addElement(new TextSegment(text2, true));
			offset = nextLineOffset;
		}
		return out;
	}
	
	/**
	 * Returns the index of the first char that is neither arabic nor a space,
	 * or limit + 1 if there is none.
	 */
	private int nextWordStart(String text, int offset, int limit) {
		for (int i = offset ; i <= limit; i++) {
			if (!MapUtil.isArabic(text.charAt(i)) && text.charAt(i) != ' ') {
				return i;
			}
		}
		return limit + 1;
	}
	
	/**
	 * Returns the index of the first arabic char, or limit + 1 if there is none.
	 */
	private int nextSeparator(String text, int offset, int limit) {
		for (int i = offset; i <= limit; i++) {
			if (MapUtil.isArabic(text.charAt(i))) {
				return i;
			}
		}
		return limit + 1;
	}
	
	private int leadingSpaces(String text) {
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i) == ' ') {
				i++;
			} else {
				break;
			}
		}
		return i;
	}

	public String textAt(int idx) {
		TextSegment s = (TextSegment) segments.elementAt(idx);
		return s.getText();
	}

	public int lineCount() {
		return segments.size();
	}

	public boolean isBlankAt(int idx) {
		TextSegment s = (TextSegment) segments.elementAt(idx);
		return s.isBlank();
	}

}
