/*
 * Paints a bar with left, centre and right labels taken from the owning MenuScreen on every paint,
 * using shadowed text over an optional background fill. Its height comes from the font, the
 * padding and, on touchscreens, an extra border, unless a fixed height has been set. A tap over
 * the right label's width at the right edge closes the owner's menu. It cannot take focus.
 */
package com.bridato.a.menu;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;

final class TitleBar extends Widget {

	private MenuScreen owner;

	private int padding;

	TextFont font;

	Color backgroundColor;

	private Color foregroundColor;
	
	/**
	 * -1 means no fixed height, so computeHeight derives one from the font.
	 */
	private int fixedHeight;

	public TitleBar(final MenuScreen owner) {
		padding = 2;
		// Touchscreens get the larger bold font.
		font = AppProperties.isTrue("touchscreen")
			? TextFont.createBoldMedium()
			: TextFont.createBoldSmall();
		backgroundColor = ColorRegistry.getColor("black");
		foregroundColor = ColorRegistry.getColor("white");
		fixedHeight = -1;
		
		this.owner = owner;
	}

	public void paint(final PaintContext pc) {
		final String left = owner.getLeftLabel();
		final String centre = owner.getCenterLabel();
		final String right = owner.getRightLabel();
		font.applyTo(pc);
		// A transparent background skips the fill, leaving whatever is beneath visible.
		if (!backgroundColor.isTransparent()) {
			pc.setColor(backgroundColor.toRgb());
			pc.fillRect(0, 0, getWidth(), computeHeight());
		}
		DrawUtils.drawShadowedText(pc, foregroundColor, ColorRegistry.getColor("black"),
				font, left, padding, textY());
		DrawUtils.drawShadowedText(pc, foregroundColor, ColorRegistry.getColor("black"),
				font, centre, getWidth() / 2 - font.getStringWidth(centre) / 2, textY());
		DrawUtils.drawShadowedText(pc, foregroundColor, ColorRegistry.getColor("black"),
				font, right, getWidth() - font.getStringWidth(right) - padding, textY());
	}

	private int textY() {
		// Vertically centres the text; a height of 26 and a font 12 high give y=7.
		return computeHeight() / 2 - font.getHeight() / 2;
	}

	public boolean isFocusable() {
		return false;
	}

	public void onTap(final int x, final int y) {
		super.onTap(x, y);
		// The hit zone has the right label's width measured from the right edge, without the
		// padding; with a width of 120 and a label 30 wide, taps at x>90 close the menu.
		if (x > getWidth() - font.getStringWidth(owner.getRightLabel())) {
			owner.closeMenu();
		}
	}

	public int getHeight() {
		// Reports the computed height rather than any size set by a parent layout.
		return computeHeight();
	}

	private int computeHeight() {
		if (fixedHeight == -1) {
			// Padding counts on top and bottom; a 12-pixel font on a touchscreen with no
			// touchborder setting gives 12+4+10=26.
			return font.getHeight() + (padding << 1)
				+ (AppProperties.isTrue("touchscreen")
					? AppProperties.getIntOrDefault("touchborder", 10)
					: 0);
		}
		return fixedHeight;
	}

	public int getPreferredHeight(final int w) {
		return computeHeight();
	}
	
	public void setFixedHeight(int h) {
		this.fixedHeight = h;
	}

}
