/*
 * A button row that draws a main text and two smaller value strings side by side, with the main
 * text on the left in the narrow layout and on the right in the wide one. All rows share static
 * state. initialize() copies two fonts from WidgetPanel and must run before labelWidthFor or
 * paint, because both fonts are null until then. labelWidthFor sets a one-way truncated flag when
 * the first row cannot fit its text. Once the flag is set, every row paints a small label icon in
 * place of its main text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.DrawUtil;

public class DetailRow extends TextButton {

    private static TextStyle iconSheet;
    private static TextStyle textFont;

    private static String durationText = "60 min";
    private static String distanceText = "9999 km";

    private String label;

    public String primaryText;
    public String secondaryText;

    private static boolean truncated = false;
    private static int labelWidth = -1;

    public static void initialize() {
        labelWidth = WidgetPanel.lineHeight;
        truncated = false;

        iconSheet = WidgetPanel.buttonStyle;
        textFont = WidgetPanel.scrollStyle;
    }

    /**
     * Only the first row of a list measures; later rows get the cached width. The reserved width
     * is 50 plus the widths of the sample duration and distance strings. For example, with a width
     * of 240, samples 40 and 50 wide and a text 110 wide, 140 + 110 = 250 > 240, so the rows
     * truncate and the label width becomes at least 32.
     */
    public static int labelWidthFor(int width, String text, boolean firstInList) {
        if (firstInList == false) {
            return labelWidth;
        }

        int requiredWidth = 50 + textFont.getStringWidth(durationText) + textFont.getStringWidth(distanceText);

        // Once set, the flag stays true until initialize() clears it, so a later text that fits
        // does not undo truncation.
        if (truncated == false) {
            if (requiredWidth + iconSheet.getStringWidth(text) > width) {
                truncated = true;
                labelWidth = Math.max(labelWidth, 32);
            }
        }

        return labelWidth;
    }

    public DetailRow(WidgetPanel owner, String text, String label, short commandId) {
        super(owner, text, commandId);
        this.label = label;
    }

    public void setValues(String primaryText, String secondaryText) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public void paint(Graphics g, int x, int y) {

        boolean enabled = focused && Core.isAvailable() && (Core.isReady() || highlighted);

        DrawUtil.drawRowBackground(g, enabled, x, y, width, height);

        if (truncated) {
            DrawUtil.drawLabelIcon(g, x + 10, y + height / 2, label, 6);
        }

        if (text != null) {

            // Nulls become empty strings so they can be measured and drawn; the replacement is
            // stored back into the fields.
            secondaryText = (secondaryText == null) ? "" : secondaryText;
            primaryText = (primaryText == null) ? "" : primaryText;

            // Centres one iconSheet line vertically in the row, one pixel lower.
            int textTop = y + 1 + (height - iconSheet.lineHeight) / 2;

            int mainX;
            int secondaryX;
            int primaryX;

            // In the wide layout the secondary value sits at the left margin and the primary value
            // starts after the duration sample width plus 30. In the narrow layout both values are
            // pushed to the right edge.
            if (Settings.wideLayout) {
                mainX = x + width - 10 - iconSheet.getStringWidth(text);
                secondaryX = x + 10;
                primaryX = x + 30 + textFont.getStringWidth(durationText);
            } else {
                mainX = x + 10;
                secondaryX = x + width - 10 - textFont.getStringWidth(secondaryText);
                primaryX = x + width - 30 - textFont.getStringWidth(durationText) - textFont.getStringWidth(distanceText);
            }

            // Both branches draw the same strings at the same positions and differ only in the two
            // palette arguments.
            if (enabled) {
                if (!truncated) {
                    iconSheet.drawTextAligned(g, text, false, mainX, textTop, 32, 31);
                }
                textFont.drawTextAligned(g, primaryText, false, primaryX, textTop,
                        32, 31);
                textFont.drawTextAligned(g, secondaryText, false, secondaryX, textTop,
                        32, 31);
            } else {

                if (!truncated) {
                    iconSheet.drawTextAligned(g, text, false, mainX, textTop, 27, 26);
                }
                textFont.drawTextAligned(g, primaryText, false, primaryX, textTop,
                        27, 26);
                textFont.drawTextAligned(g, secondaryText, false, secondaryX, textTop,
                        27, 26);
            }
        }
    }
}
