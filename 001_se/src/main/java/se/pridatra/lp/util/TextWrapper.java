/*
 * Splits a string into alternating runs kept as TextSegment objects. Break segments hold
 * characters that DrawUtil.isArabic accepts plus spaces, and the other segments hold the remaining
 * characters; a single-line wrapper keeps the whole text as one break segment. Every edit rebuilds
 * the full string from the segments, applies the change with StringBuffer and splits again, so
 * segment boundaries can move after any edit. The position queries walk the segment lengths to map
 * a character index to a segment and an offset inside it, or a segment back to an index.
 */
package se.pridatra.lp.util;

import java.util.Vector;

public class TextWrapper {

    /**
     * Ordered TextSegment list whose texts, concatenated, give the full content; edits replace the
     * whole list rather than patching it.
     */
    private Vector segments;
    private boolean singleLine;

    public TextWrapper(boolean oneLine) {
        segments = new Vector();
        singleLine = oneLine;
    }

    /**
     * Empty text yields no segments even in single-line mode, where splitSegments would otherwise
     * produce one empty break segment.
     */
    public TextWrapper(String text, boolean oneLine) {
        singleLine = oneLine;
        if(text.length() > 0) {
            segments = splitSegments(text);
        } else {
            segments = new Vector();
        }
    }

    public String toString() {
        return buildText().toString();
    }

    private StringBuffer buildText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < segments.size(); i++) {
            text.append(((TextSegment)segments.elementAt(i)).getText());
        }
        return text;
    }

    /**
     * The index follows StringBuffer.insert rules, so it may equal the text length to append; an
     * out-of-range index throws before the segments are replaced.
     */
    public void insertChar(char chr, int index) {
        StringBuffer content = buildText();
        content.insert(index, chr);
        segments = splitSegments(content.toString());
    }

    public void setCharAt(char chr, int index) {
        StringBuffer content = buildText();
        content.setCharAt(index, chr);
        segments = splitSegments(content.toString());
    }

    public void deleteCharAt(int index) {
        StringBuffer content = buildText();
        content.deleteCharAt(index);
        segments = splitSegments(content.toString());
    }

    /**
     * A negative index or an empty wrapper counts as a space; otherwise the result is the break
     * flag of the segment segmentIndexAt picks, so an index on a boundary reports the earlier
     * segment.
     */
    public boolean isSpaceAt(int index) {
        if(segments.isEmpty() || (index < 0)) {
            return true;
        }

        return ((TextSegment)segments.elementAt(segmentIndexAt(index))).isBreak();
    }

    /**
     * Subtracts segment lengths while the remainder stays strictly greater than the current
     * length, so a boundary index belongs to the segment that ends there. With lengths 3 and 2,
     * index 3 gives segment 0 and index 4 gives segment 1; an index beyond the total length runs
     * past the last segment and makes elementAt throw.
     */
    public int segmentIndexAt(int index) {
        int segmentIndex = 0;
        if(segments.isEmpty()) {
            return segmentIndex;
        }

        for (int sl = ((TextSegment)segments.elementAt(segmentIndex)).getText().
                length(); index - sl > 0;
                index -= sl,
                sl = ((TextSegment)segments.elementAt(++segmentIndex)).getText().
                length()) {
            ;
        }

        return segmentIndex;
    }

    /**
     * Uses the same walk as segmentIndexAt but returns the remainder: with lengths 3 and 2, index
     * 3 gives offset 3 in segment 0 and index 4 gives offset 1 in segment 1.
     */
    public int offsetInSegment(int index) {
        int segmentIndex = 0;
        if(segments.isEmpty()) {
            return segmentIndex;
        }

        for (int sl = ((TextSegment)segments.elementAt(segmentIndex)).getText().
                length(); index - sl > 0;
                index -= sl,
                sl = ((TextSegment)segments.elementAt(++segmentIndex)).getText().
                length()) {
            ;
        }

        return index;
    }

    /**
     * Sums the lengths of the earlier segments, then adds one for a break segment or the full
     * length otherwise: with a 2-character break segment followed by a 3-character one,
     * segmentEnd(0) is 1 and segmentEnd(1) is 5.
     */
    public int segmentEnd(int segmentIndex) {
        int index = 0;
        for(int i = 0; i < segmentIndex; i++) {
            index += ((TextSegment)segments.elementAt(i)).getText().length();
        }
        if(((TextSegment)segments.elementAt(segmentIndex)).isBreak()) {
            return ++index;
        } else {
            return index += ((TextSegment)segments.elementAt(segmentIndex)).
                    getText().length();
        }

    }

    /**
     * Uses the same sum as segmentEnd with the cases swapped: a break segment adds its full length
     * and any other adds one, so with the same lengths segmentStart(0) is 2 and segmentStart(1) is
     * 3.
     */
    public int segmentStart(int segmentIndex) {
        int index = 0;
        for(int i = 0; i < segmentIndex; i++) {
            index += ((TextSegment)segments.elementAt(i)).getText().length();
        }
        if(((TextSegment)segments.elementAt(segmentIndex)).isBreak()) {
            return index += ((TextSegment)segments.elementAt(segmentIndex)).
                    getText().length();
        } else {

            return ++index;
        }
    }

    /**
     * Builds the segment list for the whole content starting at offset 0. Each pass appends one
     * segment and moves offset to its end, choosing the kind from the previous segment so that
     * kinds alternate.
     */
    private Vector splitSegments(String content) {
        if(singleLine) {
            Vector s = new Vector();
            s.addElement(new TextSegment(content, true));
            return s;
        }

        Vector segments = new Vector();
        TextSegment breakSegment = null;
        int offset = 0;
        while (offset < content.length()) {
            if(segments.isEmpty()) {
                // Only the first pass reaches here, so spaces at the very start become their own
                // break segment, which is extended in place if the next character passes isArabic.
                int leadSpace = countLeadingSpaces(content);

                if(leadSpace > 0) {
                    offset += leadSpace;
                    StringBuffer space = new StringBuffer();
                    for (int j = 0; j < leadSpace; j++) {
                        space = space.append(' ');
                    }

                    breakSegment = new TextSegment(space.toString(), true);
                    segments.addElement(breakSegment);
                }

                if(offset < content.length()) {
                    if(DrawUtil.isArabic(content.charAt(offset))) {
                        int wordStart = findWordStart(content, offset,
                                content.length() - 1);

                        if(breakSegment != null) {
                            breakSegment.setText(breakSegment.
                                    getText().
                                    concat(content.
                                            substring(offset,
                                                      wordStart)));
                        } else {
                            segments.addElement(
                                new TextSegment(content.substring(offset,
                                    wordStart), true));
                        }
                        offset = wordStart;
                    } else {
                        // The non-break run ends at the first isArabic character, and spaces just
                        // before it are handed to the following break segment; trailing spaces at
                        // the end of the text stay in this run. For ab followed by two spaces and
                        // an isArabic character, the run is just ab.
                        int wordStart = findBreak(content, offset,
                                content.length() -
                                1);

                        while(wordStart < content.length() &&
                              content.charAt(wordStart - 1) == ' ') {
                            --wordStart;
                        }
                        segments.addElement(
                            new TextSegment(content.substring(offset,
                                wordStart), false));
                        offset = wordStart;
                    }
                }
            } else if(TextSegment.isBreakSegment(
                    (TextSegment)segments.lastElement())) {

                // After a break segment the next run is non-break and ends at the next isArabic
                // character, again handing the spaces before it to the following break segment.
                int wordStart = findBreak(content, offset,
                                          content.length() - 1);

                while(content.charAt(wordStart - 1) == ' ') {
                    --wordStart;
                }

                segments.addElement(
                    new TextSegment(content.substring(offset,
                                                      wordStart), false));
                offset = wordStart;
            } else {
                // After a non-break segment, the run of isArabic characters and spaces up to the
                // next other character becomes a break segment; the spaces handed over above end
                // up here.
                int wordStart = findWordStart(content, offset,
                                              content.length() - 1);

                segments.addElement(new TextSegment(content.substring(offset,
                        wordStart), true));
                offset = wordStart;
            }
        }

        return segments;
    }

    /**
     * Returns the first index in start..end holding a character that is neither isArabic nor a
     * space, or end + 1 when there is none.
     */
    private int findWordStart(String text, int start, int end) {
        for (int i = start; i <= end; i++) {
            if(!DrawUtil.isArabic(text.charAt(i)) && text.charAt(i) != ' ') {
                return i;
            }
        }
        return end + 1;
    }

    /**
     * Returns the first index in start..end whose character passes isArabic, or end + 1 when there
     * is none.
     */
    private int findBreak(String text, int start, int end) {
        for (int i = start; i <= end; i++) {
            if(DrawUtil.isArabic(text.charAt(i))) {
                return i;
            }
        }
        return end + 1;
    }

    private int countLeadingSpaces(String text) {
        int i;
        for (i = 0; i < text.length() && text.charAt(i) == ' '; i++) {
            ;
        }

        return i;
    }

    public String getSegmentText(int i) {
        return ((TextSegment)segments.elementAt(i)).getText();
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public boolean isSegmentBreak(int i) {
        return ((TextSegment)segments.elementAt(i)).isBreak();
    }

}
