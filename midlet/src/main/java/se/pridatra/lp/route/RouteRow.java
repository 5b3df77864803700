/*
 * RouteRow measures a route list row once in its constructor and paints it in draw. The
 * constructor wraps the text to the owner's width, less padding, the scroll bar and an optional
 * turn icon, then adds up the block heights into height. Draw walks the same blocks in the same
 * order, advancing offset by the same amounts, and uses height only for the selection gradient.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.BalloonLabel;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextBlock;

/**
 * One list row. The heights summed in the constructor must match the steps in draw().
 */
class RouteRow {
	public String label;
	public TextBlock text;
	public String note;
	public int rowIndex;
	public TurnInstruction turn;
	public BalloonLabel subRows;
	public int height, offset;
	public int scale;
	/**
	 * The owner supplies the row width through Route.getWidth, for text wrapping, the selection
	 * gradient and the separator line.
	 */
	private final Route owner;

	public RouteRow(Route routeOwner, String label_, String text_, String note_, TurnInstruction turn_, String subRows_[], int rowIndex_) {
		this.owner = routeOwner;
		this.label = null;
		this.text = null;
		this.note = null;
		this.rowIndex = -1;
		this.turn = null;
		this.subRows = null;
		this.height = this.offset = 0;
		this.scale = 7;

		// This padding must equal the one in draw, or the measured height and the painted layout
		// drift apart.
		int padding = 5;
		// A turn icon takes 55 + 2*scale + padding, which is 74 with scale 7.
		int textWidth = Route.getWidth(routeOwner) - 2 * padding - ListScreen.scrollBarWidth - (turn_ != null ? 55 + this.scale * 2 + padding : 0);

		this.label = label_;
		this.text = new TextBlock(text_, ListScreen.scrollMetrics, textWidth);
		this.note = note_;
		this.rowIndex = rowIndex_;
		this.turn = turn_;

		this.height = 0;
		if (this.label != null)
			this.height += ListScreen.titleStyle.lineHeight + padding;
		else
			this.height += padding;

		if (subRows_ != null) {
			this.subRows = new BalloonLabel();
			this.subRows.setText(subRows_, textWidth, 2);
			this.height += this.subRows.boxHeight + padding;
		}

		// Example with no label, sub-rows, note or turn, and text 20 pixels high: 5, then 5 + 20 +
		// 5, minus 5 gives 30, and the final step makes it 41.
		this.height += this.text.getHeight() + padding;
		if (this.note != null)
			this.height += ListScreen.scrollMetrics.lineHeight + padding;
		// Removes the padding added after the last block.
		this.height -= padding;

		// A row with a turn is at least as tall as its 69-pixel icon box.
		if (this.turn != null)
			this.height = Math.max(55 + this.scale * 2, this.height);
		// Adds the separator line and the top and bottom padding.
		this.height += 1 + padding * 2;
	}

	public void draw(Graphics g, int offset, boolean selected, boolean useSeparator) {
		int top = offset;
		int padding = 5;
		// This is the same left offset that was subtracted from the text width: 79 with scale 7
		// when a turn icon is present.
		int textLeft = padding + (this.turn != null ? 55 + 2 * this.scale + padding : 0);
		int bgColor = Colors.palette[selected ? 47 : 3];
		int turnSize = 55;
		g.setColor(bgColor);

		// Only a selected row paints its background here, over the full measured height.
		if (selected)
			DrawUtil.drawGradient(g, 0, offset, Route.getWidth(this.owner), this.height, 44, 45);

		offset += padding;

		if (this.turn != null) {
			DrawUtil.drawButtonBox(g, padding, offset, turnSize + 2 * this.scale, turnSize + 2 * this.scale, 1, 128, 127, "/smallPictogramCorner.png");
			this.turn.drawIcon(g, padding + this.scale, offset + turnSize / 2 + this.scale, true, Colors.palette[127]);
			// Restores bgColor after the icon drawing so the text blocks below use it.
			g.setColor(bgColor);
		}

		if (this.label != null) {
			ListScreen.titleStyle.drawText(g, this.label, textLeft, offset);
			offset += ListScreen.titleStyle.lineHeight + padding;
		} else
			offset += padding;

		if (this.subRows != null) {
			this.subRows.drawBalloon(g, textLeft + (this.subRows.boxWidth / 2), offset - 2);
			offset += this.subRows.boxHeight + padding;
			g.setColor(bgColor);
		}

		offset += this.text.paintItems(g, textLeft, offset) + padding;

		if (this.note != null) {
			ListScreen.scrollMetrics.drawText(g, this.note, textLeft, offset);
			offset += ListScreen.scrollMetrics.lineHeight + padding;
		}

		// Keeps the separator below the icon box: top + 10 + 69 with scale 7.
		if (this.turn != null)
			offset = Math.max(offset, top + padding * 2 + turnSize + this.scale * 2);

		if (useSeparator) {
			g.setColor(Colors.palette[62]);
			g.drawLine(0, offset, Route.getWidth(this.owner), offset);
		}
	}
}
