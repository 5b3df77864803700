/*
 * A button row that wraps text into a RichText block and can show a 59x59 map icon beside it.
 * layout() must be called before paint(). It sets the width, stores whether there is a map in
 * active, builds the wrapped text at a width that leaves room for padding and the icon, and
 * computes the height. paint draws the background only while the row is enabled, then the icon and
 * the text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;

public class TimeRow extends TextButton {
    private RichText text4;

    public TimeRow(WidgetPanel owner, short commandId) {
        super(owner, "", commandId);
    }

    public int layout(String text, int width, boolean hasMap) {
        int padding = 10;
        this.width = width;
        active = hasMap;
        // With a map the text loses 5 paddings plus the icon, so a width of 240 leaves 131.
        // Without a map it loses 4 paddings, so 240 leaves 200.
        int t_w = this.width - (hasMap ? (padding * 5) + 59 : padding * 4);
        text4 = new RichText(WidgetPanel.scrollStyle, t_w);
        text4.addText(text);
        height = computeHeight();
        return height;
    }

    /**
     * The height is a 5-pixel top margin plus the text height. With a map, at least 59 is used for
     * the content and 5 more is added below. A text 30 high gives 69 with a map and 35 without.
     */
    private int computeHeight() {
        int h = 0;
        int textHeight = text4.getHeight2();
        h += 5;
        if (active) {
            h += Math.max(textHeight, 59);
            h += 5;
        } else {
            h += textHeight;
        }
        return h;
    }

    public void paint(Graphics g, int x, int y) {
        int padding = 10;
        int iconPadding = 5;
        int top = y + iconPadding;
        boolean enabled = focused && Core.isAvailable() && (Core.isReady() || highlighted);
        int backgroundColor = 44;
        int backgroundDarkColor = 45;
        int textFontColor0 = 47;
        int textFontColor = 46;
        int textX = x + padding * 2;
        // In the narrow layout the text starts to the right of the map icon
        if (!Settings.wideLayout && active) {
            textX += 59 + padding;
        }

        // When the row is not enabled no background is painted and only the text colour is set.
        if (enabled) {
            DrawUtil.drawCarBackground(g, x, y, width, height, backgroundColor,
                                       backgroundDarkColor);
            g.setColor(Colors.palette[textFontColor0]);
        } else {
            g.setColor(Colors.palette[textFontColor]);
        }

        if (active) {

            // The narrow-layout icon sits at x + 2 * padding, the same place the text would start,
            // which is why the text shifts right.
            if (Settings.wideLayout) {
                DrawUtil.drawMapIcon(g, x + width - 2 * padding - 59, top, "detailsMap_59x59",
                                     enabled, 0);
            } else {
                DrawUtil.drawMapIcon(g, x + 2 * padding, top, "detailsMap_59x59", enabled, 0);
            }
        }

        if (Settings.wideLayout) {
            text4.paintItems(g, textX, top);
        } else {
            text4.paintItems(g, textX, top);
        }
    }

}
