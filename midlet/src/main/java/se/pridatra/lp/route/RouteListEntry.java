/*
 * One row of the turn-by-turn list. The constructor measures its height from the same sections
 * that paint draws, in the same order: an optional status line, an optional road flag label, the
 * wrapped text and an optional subtitle. A step icon box sets a minimum height and shifts the text
 * right. Route.buildInstructions creates the rows, then sets offset from the running heights.
 * Changing the layout in one method without the other makes rows overlap or leave gaps.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.FlagLabel;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;

// A single instruction in the turn-by-turn route list

class RouteListEntry {
    public String label;
    public ItemList items;
    public String subtitle;
    public int index;
    public TurnInstruction turn;

    public FlagLabel flagLabel;

    public int height;
    public int offset;

    public int boxPadding;

    private final Route route;

    public RouteListEntry(Route route, String status, String text, String subtitle, TurnInstruction step, String[] road,
                          int index) {
        this.route = route;
        label = null;
        items = null;
        this.subtitle = null;
        this.index = -1;
        turn = null;
        flagLabel = null;
        height = 0;
        offset = 0;
        boxPadding = 6;

        int padding = 4;
        // Text width leaves padding on both sides and ListScreen.scrollBarWidth. A step icon takes a
        // further 40 + 2*6 + 4 = 56.
        int width = Route.getWidth(route) - 2 * padding - ListScreen.scrollBarWidth;

        if (step != null) {
            width -= 40 + boxPadding * 2 + padding;
        }

        label = status;
        items = new ItemList(text, ListScreen.scrollMetrics, width);
        this.subtitle = subtitle;
        this.index = index;
        turn = step;

        // Each section adds its height plus padding, then the last padding is removed. The icon
        // box forces at least 52, and 1 + 8 covers the end line and outer padding. Example: status
        // 16 and text 32 with an icon give 20 + 36 - 4 = 52, then 61.
        height = 0;
        if (status != null) {
            height += ListScreen.titleStyle.lineHeight + padding;
        } else {
            height += padding;
        }
        if (road != null) {
            flagLabel = new FlagLabel();

            flagLabel.setLabel(road, width, 2);

            height += flagLabel.height + padding;
        }

        height += items.contentHeight() + padding;

        if (subtitle != null) {
            height += ListScreen.scrollMetrics.lineHeight + padding;
        }

        height -= padding;

        if (step != null) {
            height = Math.max(40 + boxPadding * 2, height);
        }

        height += 1 + padding * 2;
    }

    public void paint(Graphics g, int top, boolean selected, boolean showEndLine) {
        int startY = top;

        int padding = 4;
        int left = padding;

        if (turn != null) {
            left += 40 + boxPadding * 2 + padding;
        }

        // The background colour is set before any drawing and again after each element that
        // changes the colour, so text is drawn in it.
        int background = Colors.palette[selected ? 47 : 3];

        int height = 40;
        int width = 40;

        g.setColor(background);

        if (selected) {
            DrawUtil.drawGradient(g, 0, top, Route.getWidth(route), this.height, 44, 45);
        }
        int color;
        top += padding;

        if (turn != null) {
            MapUtil.drawLabelFrame(g, padding, top, height + boxPadding * 2,
                    width + boxPadding * 2, 1, 125, 124, "/smallPictogramCorner.png");

            turn.drawIcon(g, padding + boxPadding,
                    top + width / 2 + boxPadding, true, Colors.palette[124]);

            g.setColor(background);
        }

        if (label != null) {
            ListScreen.titleStyle.drawText(g, label, left, top);

            top += ListScreen.titleStyle.lineHeight + padding;
        } else {
            top += padding;
        }

        if (flagLabel != null) {
            flagLabel.paint(g, left + flagLabel.width / 2, top - 2);

            top += flagLabel.height + padding;

            g.setColor(background);
        }

        top += items.drawItems(g, left, top) + padding;

        if (subtitle != null) {
            ListScreen.scrollMetrics.drawText(g, subtitle, left, top);

            top += ListScreen.scrollMetrics.lineHeight + padding;
        }

        // When there is an icon, the end line is pushed below the icon box even if the text is
        // shorter.
        if (turn != null) {
            top = Math.max(top, startY + padding * 2 + width + boxPadding * 2);
        }

        if (showEndLine) {
            color = 62;
            g.setColor(Colors.palette[color]);
            g.drawLine(0, top, Route.getWidth(route), top);
        }
    }
}
