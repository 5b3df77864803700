/*
 * Reads a review score and draws it as a label followed by a row of 26-pixel star icons. rating
 * and scale both count ten units per star. The stars move to their own line when the width can't
 * fit label and stars. The label is built once and cached.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ListScreen;

public class ReviewRating {
	public byte rating;
	public byte scale;
	public short number;
	public String label;

	public ReviewRating(DataInputStream dis) throws IOException {
		rating = dis.readByte();
		scale = dis.readByte();
		number = dis.readShort();
	}
	
	/**
	 * When label and stars don't fit the width, the row is one text line plus 26 for the stars;
	 * otherwise it is the taller of the text line and a star.
	 */
	public int getRowHeight(int width) {
		if (width < getLabelWidth()) {
			return ListScreen.scrollMetrics.lineHeight + 26;
		} else {
			return Math.max(ListScreen.scrollMetrics.lineHeight, 26);
		}
	}
	
	public void paint(Graphics g, int x, int y, int width) {
		int sy = Math.max(ListScreen.scrollMetrics.lineHeight, 26);
		int ty = 1 + sy - ListScreen.scrollMetrics.lineHeight;
		int iy = (sy - 26) / 2;
		String label = getLabel();
		int lw = ListScreen.scrollMetrics.measureWidth(label);
		if (Settings.rightToLeft) {
			ListScreen.scrollMetrics.drawText(g, label, x - lw, y + ty);
		} else {
			ListScreen.scrollMetrics.drawText(g, label, x, y + ty);
		}
		
		int stars = getStarCount();
		// A remainder of 4 or more adds a half star. Rating 34 gives 3 full stars and (34+6)/10 =
		// 4, so star four is half; rating 33 gives no half star.
		int full = rating / 10;
		int half = (rating + 6) / 10;
		
		// Stars go on their own line when the row is too narrow
		if (width < getLabelWidth()) {
			lw = 0;
			iy += ListScreen.scrollMetrics.lineHeight;
		}
		int ix = x + lw;
		if (Settings.rightToLeft) {
			// In right-to-left layouts the stars end at x minus the label width and are drawn left
			// to right from there.
			ix = x - lw - stars * 26;
		}
		for (int i = 0; i < stars; i++) {
			String imgName = "reviewEmpty_26x26";
			if (i < full) {
				imgName = "reviewFull_26x26";
			} else if (i < half) {
				imgName = "reviewHalf_26x26";
			}
			DrawUtil.drawIcon(g, ix, y + iy, imgName, 0);
			ix += 26;
		}
	}

	private String getLabel() {
		if (label == null) {
			label = TextTable.texts[73];
			// A negative number leaves out the count in parentheses.
			label += number > -1 ? (" (" + number + ")") : "";
			label += ": ";
		}
		return label;
	}
	
	private int getLabelWidth() {
		return ListScreen.scrollMetrics.measureWidth(getLabel()) +
			getStarCount() * 26;
	}
	
	private int getStarCount() {
		return scale / 10;
	}
}
