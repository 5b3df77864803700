/*
 * Paints a menu row in one of two layouts: an icon centred above a label, or a row with the icon
 * at the left, the label after it and an optional value at the right. The style number picks a set
 * of palette indices for the selection gradient and the text colours, and the static helpers turn
 * style and size flags into pixel heights using the list's text metrics. Long labels scroll with
 * the inherited marquee offset while selected and are truncated otherwise. Keys go first to an
 * optional listener and then to the inherited MenuItem handling.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.util.UiUtil;

public class DetailMenuItem extends MenuItem {
	/**
	 * Style 2 and style 3 select their own palette sets and icon sizes. Any other value uses the
	 * default set.
	 */
	private int style = 0;
	/**
	 * When true, paint uses the icon-above-label layout of paintExpanded.
	 */
	public boolean compact = false;
	/**
	 * When true and secondaryText is non-null, that text replaces the title as the icon name. It
	 * is also passed as the largeCompact flag to the height helpers.
	 */
	public boolean secondaryVisible = false;
	/**
	 * Passed as the compact argument of getBaseHeight in paintExpanded.
	 */
	public boolean large = false;
	/**
	 * When set, it gets the first chance to consume each key press.
	 */
	public WidgetLayout listener = null;
	private String secondaryText = null;
	/**
	 * The item is enabled, has no submenu and uses Colors.empty as its subtitle, so the inherited
	 * value is not replaced by ">".
	 */
	public DetailMenuItem(ListScreen owner, String title, String secondaryText, String label, String value, short command, int style) {
		super(owner, title, label, value, command, true, null, 0, Colors.empty);
		this.secondaryText = secondaryText;
		this.style = style;
	}
	public DetailMenuItem(ListScreen owner, String title, String label, String value, short command, int style) {
		super(owner, title, label, value, command, true, null, 0, Colors.empty);
		this.style = style;
	}
	/**
	 * canClose becomes the inherited enabled flag. A non-null subItems with a null value makes the
	 * inherited value ">".
	 */
	public DetailMenuItem(ListScreen owner, String title, String label, String value, short command, boolean canClose, Vector subItems, int subSelection, String subTitle, int style) {
		super(owner, title, label, value, command, canClose, subItems, subSelection, subTitle);
		this.style = style;
	}
	/**
	 * Returns the larger of 20, the hint line height plus 2, and the style's icon size plus 8. For
	 * example, style 2 gives 48 and style 3 gives 36 unless the hint font is taller. Styles other
	 * than 0, 2 and 3 fall back to max(20, hint line + 2).
	 */
	public static int getTypeHeight(final int style) {
		int ret = 20;
		int itemHeight = 0;
		if (style==3) itemHeight = 28;
		else
		if (style==2) itemHeight = 40;
		else
		if (style==0) itemHeight = 96;
		ret = Math.max(ret, ListScreen.hintStyle.lineHeight + 2);
		ret = Math.max(ret, itemHeight + 8);
		return ret;
	}
	private static int getBaseHeight(final boolean compact, final boolean largeCompact) {
		// Compact gives 36 either way. Non-compact gives 83 with largeCompact and 96 without.
		return compact ? (largeCompact ? 36 : 36) : (largeCompact ? 83 : 96);
	}
	public static int getTotalHeight(final boolean compact, final boolean largeCompact) {
		// Adds one body text line and 8 pixels. For example, compact with a 14-pixel body line
		// gives 36 + 14 + 8 = 58.
		return getBaseHeight(compact, largeCompact) + ListScreen.bodyStyle.lineHeight + 8;
	}
	public static int getMinHeight(final boolean compact, final boolean largeCompact, final int screenHeight) {
		// Raised to a quarter of the screen height when smaller. On a 320-pixel screen, compact
		// gives 44, which is lifted to 80, while non-compact without largeCompact keeps 104.
		final int ret = getBaseHeight(compact, largeCompact) + 8;
		if (ret < screenHeight / 4)
			return screenHeight / 4;
		return ret;
	}
	public void paint(Graphics g, int x, int y) {
		// The stored value is kept; it is only left undrawn while hideValues is set.
		// A set compact flag selects the icon-above-label painter; otherwise the row painter is
		// used.
		if (this.compact)
			this.paintExpanded(g, x, y);
		else
			this.paintCompact(g, x, y);
	}
	private void paintExpanded(Graphics g, final int x, final int y) {
		final TextRenderer FONT = ListScreen.bodyStyle;
		// large is passed as the compact flag and secondaryVisible as largeCompact, matching
		// getTotalHeight below.
		final int baseHeight = getBaseHeight(this.large, this.secondaryVisible);
		final int centerX = x + this.width / 2;
		final int PADDING = 2;
		final int offset1X = PADDING;
		// Centres the icon-plus-label block vertically in the item, shifted down 4. The value is
		// relative to y.
		final int iconY = (this.height - getTotalHeight(this.large, this.secondaryVisible)) / 2 + 4;
		final int labelY = y + iconY + baseHeight + 2;
		// This is the full label width and is compared against the space that is actually
		// available.
		final int maxLabelWidth = FONT.getTextWidth(this.label);
		final int shortLabelWidth = 1000;
		final boolean selected = this.focused && this.owner.canClose() && (this.pressed || this.owner.isBusy());
		int back1=36,back2=37,textSelected=39,textNormal=38;
		if (this.style==2) {
			back1=41;back2=42;textSelected=44;textNormal=43;
		}
		else
		if (this.style==3) {
			back1=52;back2=53;textSelected=55;textNormal=54;
		}
		if (selected) {
			// A palette entry of -1 for the first gradient colour suppresses the background band.
			// The text colour is still set.
			if (Colors.palette[back1]!=-1)
				UiUtil.drawGradientBand(g, x, y, this.width - 1, this.height, back1, back2);
			g.setColor(Colors.palette[this.enabled ? textSelected : (58)]);
		} else {
			g.setColor(Colors.palette[this.enabled ? textNormal : (57)]);
		}
		UiUtil.drawNamedIcon(g, centerX, y + iconY, this.secondaryVisible && secondaryText!=null ? secondaryText : this.title, selected, Graphics.TOP | Graphics.HCENTER);
		// The label area is the item width minus 2 pixels of padding on each side, plus 1.
		final int labelWidth = this.width - offset1X * 2 + 1;
		if (labelWidth > 0) {
			// An overflowing label scrolls inside a clip while selected and is truncated while not
			// selected. A label that fits is drawn from centerX.
			if (maxLabelWidth > labelWidth) {
				if (selected) {
					g.setClip(x + offset1X, y, labelWidth, this.height);
					FONT.drawText(g, this.label, x + offset1X - this.getMarqueeOffset(maxLabelWidth, labelWidth), labelY);
					// Restores the clip that setClip replaced, so later items are not cut to this
					// label area.
					this.owner.clipToScreen(g);
				} else
					FONT.drawText(g, FONT.truncate(this.label, labelWidth), x + offset1X, labelY);
			} else
				FONT.drawTextTop(g, this.label, centerX, labelY);
		}
	}
	private void paintCompact(Graphics g, final int x, final int y) {
		final boolean hasIcon = true;
		// Size of the icon slot: 28 for style 3 and 40 otherwise. The label offset follows from
		// it, for example x + 12 + 28 for style 3.
		final int itemHeight = this.style==3 ? 28 : 40;
		final int PADDING = 4;
		// left edge of the label text
		final int offset1X = x + (hasIcon ? PADDING*3+itemHeight : PADDING*2);
		// Centres one hint-font line in the row, 1 pixel lower.
		final int labelY = y + (this.height - ListScreen.hintStyle.lineHeight) / 2 + 1;
		final int maxLabelWidth = ListScreen.hintStyle.getTextWidth(this.label);
		final int shortLabelWidth = 1000;
		final boolean selected = this.focused && this.owner.canClose() && (this.pressed || this.owner.isBusy());
		int back1=36,back2=37,textSelected=39,textNormal=38;
		if (this.style==2) {
			back1=41;back2=42;textSelected=44;textNormal=43;
		}
		else
		if (this.style==3) {
			back1=52;back2=53;textSelected=55;textNormal=54;
		}
		if (selected) {
			UiUtil.drawGradientBand(g, x, y, this.width, this.height, back1, back2);
			g.setColor(Colors.palette[this.enabled ? textSelected : (58)]);
		} else {
			g.setColor(Colors.palette[this.enabled ? textNormal : (57)]);
		}
		// This is a reference comparison, so only a title that is the Colors.empty object itself
		// suppresses the icon.
		if (this.title != Colors.empty && hasIcon) {
			UiUtil.drawNamedIcon(g, x + PADDING + itemHeight / 2, y + this.height / 2, this.title, selected, Graphics.VCENTER | Graphics.HCENTER);
		}
		// Without a drawn value, the label runs to 3 pixels before the right edge, losing another
		// PADDING when selected.
		int labelWidth = x + this.width - offset1X - 2 - (selected ? PADDING : 0) - 1;
		if (this.value != null && !ListScreen.hideValues) {
			final TextRenderer FONT = ListScreen.bodyStyle;
			final TextRenderer HINT_FONT = ListScreen.hintStyle;
			final int styleWidth = FONT.getTextWidth(this.value);
			// The value is right-aligned, leaving PADDING plus ListScreen.minHeight pixels at the
			// right edge. The label width is then cut to end PADDING before it.
			final int styleX = x + this.width - styleWidth - PADDING - ListScreen.minHeight;
			// Aligns the body font's line vertically within the hint font's line.
			final int styleY = labelY + (HINT_FONT.lineHeight - FONT.lineHeight) / 2;
			FONT.drawText(g, this.value, styleX, styleY);
			labelWidth = styleX - offset1X - PADDING;
		}
		if (labelWidth > 0) {
			if (selected && maxLabelWidth > labelWidth) {
				// The clip reaches PADDING - 1 pixels past labelWidth. The owner clip is restored
				// right after drawing.
				g.setClip(offset1X, y, labelWidth + PADDING - 1, this.height);
				ListScreen.hintStyle.drawText(g, this.label, offset1X - this.getMarqueeOffset(maxLabelWidth, labelWidth), labelY);
				this.owner.clipToScreen(g);
			} else
				ListScreen.hintStyle.drawText(g, ListScreen.hintStyle.truncate(this.label, labelWidth), offset1X, labelY);
		}
	}
	public boolean handleKey(final int input, final boolean repeated) {
		// A true return from navigate consumes the key, and MenuItem never sees it.
		if (this.listener != null && listener.navigate(this, input, repeated))
			return true;
		return super.handleKey(input, repeated);
	}
}
