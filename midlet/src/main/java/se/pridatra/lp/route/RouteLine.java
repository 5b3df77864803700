/*
 * Lays out and draws one row of the route list: an optional prefix line, optional path labels,
 * wrapped body text and an optional tail, beside a 40-pixel turn icon when a Turn is given. The
 * constructor computes height with the same spacing draw uses, so Route can stack rows by their
 * offsets.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.PathLabel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextBlock;

class RouteLine {
	public String prefix = null;
	public TextBlock body = null;
	public String tail = null;
	public int index = -1;
	public Turn turn = null;
	public PathLabel labelBox = null;
	public int height = 0;
	public int offset = 0;
	public int iconPadding = 6;
	private final Route route;
	
	public RouteLine(Route route, String prefix, String body, String tail, Turn t, String[] labels, int index) {
		super();
		
		this.route = route;
		final int indent = 4;
		final int horizontal = ListScreen.scrollBarWidth;
		// Body wraps to the width left after both indents, the scroll bar and, with an icon, the
		// icon box, its padding and one more indent.
		int fullWidth = Route.getWidth(route) - indent * 2 - horizontal - (t != null ? 40 + iconPadding * 2 + indent:0);
		
		this.prefix = prefix;
		this.body = new TextBlock(body, ListScreen.scrollMetrics, fullWidth);
		this.tail = tail;
		this.index = index;
		int fontHeight = ListScreen.titleStyle.lineHeight;
		
		this.turn = t;
		this.height = 0;
		if (prefix != null) {
			this.height += fontHeight + indent;
		}
		else
			this.height += indent;
		
		if (labels != null) {
			this.labelBox = new PathLabel();
			this.labelBox.layoutPath(labels, fullWidth, 2);
			this.height += this.labelBox.height + indent;
		}
		
		this.height += this.body.getHeight() + indent;
		if (tail != null) {
			this.height += ListScreen.scrollMetrics.lineHeight + indent;
		}
		// The last indent is taken off, then one frame pixel and two indents added; prefix, labels
		// and tail absent with a 30-pixel body give 4 + 34 - 4 + 9 = 39, or max(52, 30) + 9 = 61
		// with an icon.
		this.height -= indent;
		
		if (t != null) {
			this.height = Math.max(40 + iconPadding * 2, height);
		}
		
		this.height += 1 + indent * 2;
	}
	
	
	public void draw(Graphics m, final int y, boolean highlighted, boolean drawFrame) {
		int top = y;
		final int screenWidth = Route.getWidth(route);
		final int indent = 4;
		final int fontHeight = ListScreen.titleStyle.lineHeight;
		
		// Text starts right of the icon box when there is one.
		int textX = indent + (this.turn != null ? 40 + iconPadding * 2 + indent:0);
		int color = Colors.palette[highlighted ? 47:3];
		int iconSize = 40;
		int iconGroup = 40;
		m.setColor(color);
		if (highlighted)
			DrawUtil.drawGradient(m, 0, top, screenWidth, height, 44, 45);
		
		top += indent;
		if (this.turn != null) {
			DrawUtil.drawButtonBox(m, indent, top, iconSize + iconPadding * 2, iconGroup + iconPadding * 2, 1, 128, 127, "/smallPictogramCorner.png");
			turn.paint(m, indent + iconPadding, top + iconGroup / 2 + iconPadding, true);
			m.setColor(color);
		}
		
		if (prefix != null) {
			ListScreen.titleStyle.drawText(m, prefix, textX, top);
			top += fontHeight + indent;
		}
		else {
			top += indent;
		}
		
		if (labelBox != null) {
			labelBox.draw(m, textX + (labelBox.width / 2), top - 2);
			top += labelBox.height + indent;
			m.setColor(color);
		}
		
		top += body.paintItems(m, textX, top) + indent;
		
		if (tail != null) {
			ListScreen.scrollMetrics.drawText(m, tail, textX, top);
			top += ListScreen.scrollMetrics.lineHeight + indent;
		}
		
		if (turn != null) {
			// With an icon, the frame line is pushed below the icon box.
			top = Math.max(top, y + indent * 2 + iconGroup + iconPadding * 2);
		}
		
		if (drawFrame) {
			m.setColor(Colors.palette[62]);
			m.drawLine(0, top, Route.getWidth(route), top);
		}
	}
}
