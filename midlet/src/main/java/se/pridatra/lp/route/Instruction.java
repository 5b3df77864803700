/*
 * One row of the route's instruction list. The constructor works out the pixel height that paint
 * will use, and Route.buildInstructions adds these heights up to set each row's offset. Text width
 * and pictogram size are read from the owning Route, so that Route must have set them before any
 * row is built.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TwoLineLabel;
import se.pridatra.lp.util.TextBlock;

class Instruction {

	private final Route route;
	public String prefix = null;
	public TextBlock text = null;
	public String subtitle = null;
	/**
	 * Link index of this row; Route.paint highlights the row whose index equals its selected link.
	 */
	public int index = -1;
	public Turn turn = null;
	public TwoLineLabel images = null;
	public int height = 0;
	/**
	 * Top of this row within the whole list, set by Route.buildInstructions.
	 */
	public int offset = 0;

	public Instruction(Route route, String time, String text, String subtitle, Turn turn, String[] images, int index) {
		this.route = route;
		this.prefix = time;
		this.text = new TextBlock(text, ListScreen.scrollMetrics, Route.getTextWidth(route) - 3);
		this.subtitle = subtitle;
		this.index = index;
		this.turn = turn;
		height = 3 + this.text.getHeight();
		if (turn != null) {
			height += 2 + Math.max(Route.getPictoHeight(route) + 1, ListScreen.titleStyle.lineHeight + 2);
		} else if (time != null) {
			height += 4 + ListScreen.titleStyle.lineHeight;
		}
		if (images != null) {
			this.images = new TwoLineLabel();
			this.images.setText(images, Route.getTextWidth(route) - 10, Route.getWidth(route) / 2, 2);
			height += this.images.height + 3 + 2;
		}
		if (subtitle != null) {
			height += 3 + ListScreen.scrollMetrics.lineHeight;
		}
		height ++;
	}

	public void paint(Graphics g, int offsetY, boolean currentItem, boolean drawSeparator) {
		int deltaY = 0;
		// Palette entry 64 marks the highlighted row and 3 the others.
		int color = Skin.palette[(currentItem) ? 64 : 3];
		g.setColor(color);
		int cy = offsetY + 3;
		if (turn != null) {
			// The pictogram is centred on the picto row, and the colour is set again afterwards
			// because Turn.paint may set its own.
			turn.paint(g, 3, cy + Route.getPictoHeight(route) / 2, true);
			g.setColor(color);
			if (prefix != null) {
				ListScreen.titleStyle.drawText(g, prefix, 3 + Route.getPictoWidth(route) + 5, cy + 2);
			}
			cy += 2 + Math.max(Route.getPictoHeight(route) + 1, ListScreen.titleStyle.lineHeight + 2);
		} else if (prefix != null) {
			// The prefix starts past the pictogram column even when no pictogram is drawn, so
			// texts line up across rows.
			ListScreen.titleStyle.drawText(g, prefix, 3 + Route.getPictoWidth(route) + 5, cy + 2);
			cy += 4 + ListScreen.titleStyle.lineHeight;
		}
		if (images != null) {
			// Images are drawn one pixel above the row and followed by the same 5 pixels the
			// constructor reserves.
			images.paint(g, cy - 1);
			cy += images.height + 3 + 2;
			g.setColor(color);
		}
		deltaY = text.paintItems(g, 3, cy);
		cy += deltaY;
		if (subtitle != null) {
			cy += 3;
			ListScreen.scrollMetrics.drawText(g, subtitle, 3, cy);
			cy += ListScreen.scrollMetrics.lineHeight;
		}
		if (drawSeparator) {
			g.setColor(Skin.palette[3]);
			// The separator always uses palette entry 3, whatever the row's colour.
			g.drawLine(3, cy, Route.getTextWidth(route) - 3, cy);
		}
	}
}
