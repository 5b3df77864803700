/*
 * Holds one piece of wrapped text together with a break flag that is fixed at construction, while
 * the text itself can be replaced later.
 */
package se.pridatra.lp.util;

public class TextSegment {

    private boolean breaking;
    private String text;

    public TextSegment(String str, boolean isBreakSegment) {
        text = str;
        breaking = isBreakSegment;
    }

    public boolean isBreak() {
        return breaking;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    static boolean isBreakSegment(TextSegment seg) {
        return seg.breaking;
    }
}
