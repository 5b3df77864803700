package com.bridato.ui.dropdown;

import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;

import java.util.Vector;

/**
 * Text measured with one font and broken into lines at spaces to fit a width.
 */
public abstract class WrappingText extends Widget {
    private TextFont measurer = TextFont.createMedium();
    private boolean wrapping = true;

    public abstract String getText();

    public final TextFont getMeasurer() {
        return measurer;
    }

    public final void setMeasurer(TextFont measurer) {
        this.measurer = measurer;
    }

    public final boolean isWrapping() {
        return wrapping;
    }

    /** Whether the text may run onto more lines. */
    public final void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public final Vector wrapText(String text, int width) {
        return wrapText(text, width, measurer);
    }

    /**
     * Breaks at spaces and newlines; a word wider than the width stands on a line of its own.
     * Always gives at least one line.
     */
    public static Vector wrapText(String text, int width, TextFont font) {
        Vector lines = new Vector();
        String rest = text == null ? "" : text;
        while (true) {
            int newline = rest.indexOf('\n');
            String paragraph = newline < 0 ? rest : rest.substring(0, newline);
            StringBuffer line = new StringBuffer();
            int start = 0;
            while (start <= paragraph.length()) {
                int end = paragraph.indexOf(' ', start);
                if (end < 0) {
                    end = paragraph.length();
                }
                String word = paragraph.substring(start, end);
                if (line.length() > 0 && font.getStringWidth(line.toString() + " " + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                start = end + 1;
            }
            lines.addElement(line.toString());
            if (newline < 0) {
                return lines;
            }
            rest = rest.substring(newline + 1);
        }
    }
}
