/*
 * Paints a menu entry in one of two layouts. When highlighted2 is set, it draws a tile with a
 * large centred image and the label below it. Otherwise it draws a row with an image column beside
 * the label, an optional one-character right text and separator lines. style2 chooses the palette
 * slots and row geometry. The static helpers compute widths that match these layouts, and key
 * presses go to an optional keyHandler before MenuItem's handling.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.DrawUtil;

public class ListItem extends MenuItem {
	/**
	 * Picks palette slots and row layout: 2 and 3 shift the colour indices, 4 draws a search
	 * category's icon, 5 narrows the image column to 59 pixels and uses scrollStyle.
	 */
	private int style2 = 0;
	/**
	 * Chooses tile painting (paintValue) over row painting (paintRow).
	 */
	public boolean highlighted2 = false;
	public boolean wide = false;
	public boolean compact = false;
	/**
	 * When set, it sees each key first, and a true result from navigate skips MenuItem's key
	 * handling.
	 */
	public ItemLayout keyHandler = null;
	/**
	 * Replaces the image name in tile mode, but only when wide is set.
	 */
	private String shortLabel = null;
	public SearchCategory searchResult = null;
	
	public ListItem(WidgetPanel panel, String label, String image, String descriptionText, short action, boolean actionEnabled, Vector listChildren, int listValue, String listDefault, int style) {
		super(panel, label, image, descriptionText, action, actionEnabled, listChildren, listValue, listDefault);
		this.style2 = style;
	}
	
	public ListItem(WidgetPanel panel, String label, String image, String descriptionText, short action, int style) {
		super(panel, label, image, descriptionText, action, true, null, 0, Colors.noIcon);
		this.style2 = style;
	}

	public ListItem(WidgetPanel panel, String label, String shortLabel, String image, String descriptionText, short action, int style) {
		super(panel, label, image, descriptionText, action, true, null, 0, Colors.noIcon);
		this.shortLabel = shortLabel;
		this.style2 = style;
	}
	
	/**
	 * The category's toString is passed in the image position, with action 1; style 4 makes
	 * paintRow draw searchResult's icon instead.
	 */
	public ListItem(WidgetPanel panel, SearchCategory category) {
		super(panel, null, category.toString(), null, (short) 1, true, null, 0, Colors.noIcon);
		searchResult = category;
		style2 = 4;
	}

	/**
	 * Example: style 0 gives bodyWidth 151, so the result is 161 unless buttonStyle.lineHeight + 2
	 * is larger. A style with no branch, such as 1, falls back to max(20, lineHeight + 2).
	 */
	public static int getWidthForStyle(int style) {
		int width = 20;
		int bodyWidth = 0;
		if (style == 3) {
			bodyWidth = 40;
		} else if (style == 2) {
			bodyWidth = 100;
		} else if (style == 0) {
			bodyWidth = 151;
		} else if (style == 4) {
			bodyWidth = 59;
		} else if (style == 5) {
			bodyWidth = 59;
		}
		width = Math.max(width, WidgetPanel.buttonStyle.lineHeight + 2);
		width = Math.max(width, bodyWidth + 10);
		return width;
	}

	/**
	 * Side length of the tile image: 75 for halfSize whatever isWide is, otherwise 133 when wide
	 * and 151 when not.
	 */
	private static int getBaseWidth(boolean halfSize, boolean isWide) {
		if (halfSize) {
			return isWide ? 75 : 75;
		}
		return isWide ? 133 : 151;
	}
	
	public static int getTotalWidth(boolean halfSize, boolean isWide) {
		// Height of the tile's image-plus-text block, which paintValue centres vertically.
		// Example: full size, not wide, bodyStyle lineHeight 20 gives 151 + 20 + 10 = 181.
		return getBaseWidth(halfSize, isWide) + WidgetPanel.bodyStyle.lineHeight + 10;
	}

	/**
	 * Ensures the width is at least a quarter of the given screen width.
	 */
	public static int getEffectiveWidth(boolean halfSize, boolean isWide, int screenWidth) {
		// Example: halfSize gives 75 + 10 = 85, and a 480-pixel screen raises it to 120.
		int effectiveWidth = getBaseWidth(halfSize, isWide) + 10;
		if (effectiveWidth < (screenWidth / 4)) {
			effectiveWidth = screenWidth / 4;
		}
		return effectiveWidth;
	}
	
	public void paint(Graphics g, int pX, int pY) {
		// Clearing the field is lasting: rightText stays null after this paint.
		if (WidgetPanel.flag) {
			rightText = null;
		}
		
		if (highlighted2) {
			paintValue(g, pX, pY);
		} else {
			paintRow(g, pX, pY);
		}
	}

	private void paintValue(Graphics g, int pX, int pY) {
		TextStyle style = WidgetPanel.bodyStyle;
		final int ICON_SIZE = getBaseWidth(compact, wide);
		final int CELL_CENTER = pX + width / 2;
		final int PADDING = 2;
		final int ICON_TOP_PADDING = 5;
		final int ICON_TEXT_MARGIN = PADDING;
		// Centres the block of getTotalWidth height, then drops 5 pixels. Example: height 200 and
		// a total of 181 give pY + 9 + 5 = pY + 14. textY is then pY + 14 + 151 + 2 = pY + 167.
		final int textTop = pY + ((height - getTotalWidth(compact, wide)) / 2) + ICON_TOP_PADDING;
		final int textLeft = pX + PADDING;
		final int textY = textTop + ICON_SIZE + ICON_TEXT_MARGIN;
		final int textWidth = style.getStringWidth(text);
		
		// If the text is wider than the text display area, cut off the text and animate it 
		final int TEXT_AREA_WIDTH = width - (PADDING * 2) + 1;
		final int ANIM_SPEED = 1000;
		final boolean active = focused && canvas.isFocusVisible() && (highlighted || canvas.highlightsFocus());

		// Defaults are 39 and 40 for the frame, 42 for active text and 41 for inactive text.
		// Disabled items use 61 when active and 60 when not.
		int frameBitmap = 39;
		int prefix2 = 40;
		int prefix3 = 42;
		int prefix4 = 41;
		if (style2 == 2) {
			frameBitmap = 44;
			prefix2 = 45;
			prefix3 = 47;
			prefix4 = 46;
		} else if (style2 == 3) {
			frameBitmap = 55;
			prefix2 = 56;
			prefix3 = 58;
			prefix4 = 57;
		}
		
		if (active) {
			// A palette value of -1 at the frame slot leaves the tile unframed while still setting
			// the text colour.
			if (Colors.palette[frameBitmap] != -1) {
				DrawUtil.drawFrame(g, pX, pY, width - 1, height, frameBitmap, prefix2);
			}
			g.setColor(Colors.palette[enabled ? prefix3 : 61]);
		} else {
			g.setColor(Colors.palette[enabled ? prefix4 : 60]);
		}
		
		String imageName = image;
		if (wide && shortLabel != null) { imageName = shortLabel; }
		// For entry style 50, the image switches to the unread variant while the screen at index 2
		// holds any favourites. Its size matches wide.
		if (this.style == 50) {
			if (((FavouritesScreen)Lightpilot.getScreen(2)).getCount() > 0) {
				imageName = wide ? "favouritesUnread_133x133" : "favouritesUnread_151x151";
			}
		}
		DrawUtil.drawLabelImage(g, CELL_CENTER, textTop, imageName, active, Graphics.TOP | Graphics.HCENTER);
		
		if (TEXT_AREA_WIDTH > 0) {
			// Overlong text scrolls by getScrollOffset inside a clip only while focused.
			// Unfocused, it is truncated instead.
			if (textWidth > TEXT_AREA_WIDTH) {
				if (active) {
					g.setClip(textLeft, pY, TEXT_AREA_WIDTH, height);
					if (Settings.rightToLeft) {
						// In right-to-left mode the right edge starts at the padding inset, and
						// the offset is added rather than subtracted, so the scroll mirrors the
						// left-to-right one.
						style.drawText(g, text, pX + width - (PADDING - getScrollOffset(textWidth, TEXT_AREA_WIDTH)) - textWidth, textY);
					} else {
						style.drawText(g, text, textLeft - getScrollOffset(textWidth, TEXT_AREA_WIDTH), textY);
					}
					// Restores the clip so that later drawing is not confined to the text area.
					canvas.resetClip(g);
				} else {
					if (Settings.rightToLeft) {
						String shortenedText = style.truncateToWidth(text, TEXT_AREA_WIDTH);
						style.drawText(g, shortenedText, pX + width - PADDING - style.getStringWidth(shortenedText), textY);
					} else {
						style.drawText(g, style.truncateToWidth(text, TEXT_AREA_WIDTH), textLeft, textY);
					}
				}
			} else {
				style.drawTextCentered(g, text, CELL_CENTER, textY);
			}
		}
	}

	/**
	 * Row layout: the image column sits on the left, or on the right in right-to-left mode, and
	 * the label fills the space beside it. A single-character rightText and the separator lines
	 * are drawn at the row edges.
	 */
	private void paintRow(Graphics g, int pX, int pY) {
		boolean drawImage = true;
		int IMAGE_WIDTH = 100;
		int PADDING = 5;
		int IMAGE_LEFT_MARGIN = PADDING;
		final int ANIM_SPEED = 1000;

		final boolean active = focused && canvas.isFocusVisible() && (highlighted || canvas.highlightsFocus());
		TextStyle style = WidgetPanel.buttonStyle;
		int frameBitmap = 39;
		int prefix2 = 40;
		int prefix3 = 42;
		int prefix4 = 41;
		// Styles 2 and 4 share the alternate palette. Style 5 also doubles the padding and draws
		// its image 20 pixels in. Style 3 drops the image column.
		if (style2 == 2 || style2 == 4) {
			frameBitmap = 44;
			prefix2 = 45;
			prefix3 = 47;
			prefix4 = 46;
		} else if (style2 == 5) {
			frameBitmap = 44;
			prefix2 = 45;
			prefix3 = 47;
			prefix4 = 46;
			
			IMAGE_WIDTH = 59;
			style = WidgetPanel.scrollStyle;
			PADDING = 10;
			IMAGE_LEFT_MARGIN = PADDING * 2;
		} else if (style2 == 3) {
			frameBitmap = 55;
			prefix2 = 56;
			prefix3 = 58;
			prefix4 = 57;
			
			drawImage = false;
		}
		
		// Examples: the default gives pX + 15 + 100 = pX + 115, style 5 gives pX + 30 + 59 = pX +
		// 89, and style 3 gives pX + 10.
		int textLeft = pX + (drawImage ? (PADDING * 3) + IMAGE_WIDTH : (PADDING * 2));
		int textY = pY + ((height - style.lineHeight) / 2) + 1;
		int textWidth = style.getStringWidth(text);
		if (active) {
			DrawUtil.drawFrame(g, pX, pY, width, height, frameBitmap, prefix2);
			g.setColor(Colors.palette[enabled ? prefix3 : 61]);
		} else {
			g.setColor(Colors.palette[enabled ? prefix4 : 60]);
		}
		// The anchors 6 and 10 are Graphics.VCENTER with LEFT or RIGHT. The text start is then
		// recomputed, for padding 5, as pX + 15 + 59 = pX + 74.
		if (style2 == 4) {
			if (Settings.rightToLeft) {
				g.drawImage(searchResult.icon.image, pX + width - IMAGE_LEFT_MARGIN, pY + height/2, 10);
			} else {
				g.drawImage(searchResult.icon.image, pX + IMAGE_LEFT_MARGIN, pY + height/2, 6);
			}
			textLeft = pX + (IMAGE_LEFT_MARGIN * 3) + 59;
		} else if (image != Colors.noIcon && drawImage) {
			if (Settings.rightToLeft) {
				DrawUtil.drawLabelImage(g, pX + width - IMAGE_LEFT_MARGIN - (IMAGE_WIDTH / 2), pY + (height / 2), image, active, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				DrawUtil.drawLabelImage(g, pX + IMAGE_LEFT_MARGIN + (IMAGE_WIDTH / 2), pY + (height / 2), image, active, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		// Example: pX 0, width 400, textLeft 115, focused: 400 - 115 - 2 - 5 - 1 = 277 pixels.
		// Unfocused rows get PADDING more.
		int TEXT_AREA_WIDTH = (pX + width - textLeft - 2 - (active ? PADDING : 0)) - 1;
		// A one-character right text is drawn in bodyStyle, leaving an iconSize gap before the
		// right edge, and the label area then ends PADDING before it. In right-to-left mode the
		// subtraction works out to pX + PADDING + iconSize, which puts it at the left.
		if (rightText != null && rightText.length() == 1) {
			TextStyle rightStyle = WidgetPanel.bodyStyle;
			int rightX = pX + width - rightStyle.getStringWidth(rightText) - PADDING - WidgetPanel.iconSize;
			TEXT_AREA_WIDTH = rightX - textLeft - PADDING;
			if (Settings.rightToLeft) {
				rightX -= (width - rightStyle.getStringWidth(rightText) - (PADDING * 2) - (WidgetPanel.iconSize * 2));
			}
			rightStyle.drawText(g, rightText, rightX, textY + (style.lineHeight - rightStyle.lineHeight) / 2);
		}
		if (TEXT_AREA_WIDTH > 0) {
			// An unfocused row, or text that fits, is truncated and drawn still. Right-to-left
			// mode right-aligns it with the same inset that textLeft has on the left.
			if (!active || textWidth <= TEXT_AREA_WIDTH) {
				String shortenedText = style.truncateToWidth(text, TEXT_AREA_WIDTH);
				if (Settings.rightToLeft) {
					style.drawText(g, shortenedText, pX + width - (textLeft - pX) - style.getStringWidth(shortenedText), textY);
				} else {
					style.drawText(g, shortenedText, textLeft, textY);
				}
			} else {
				if (Settings.rightToLeft) {
					// Mirrors the left-to-right clip about the row's centre.
					g.setClip(pX + width - (textLeft - pX) - TEXT_AREA_WIDTH, pY, TEXT_AREA_WIDTH + PADDING - 1, height);
					style.drawText(g, text, pX + width - (textLeft - pX) - textWidth + getScrollOffset(textWidth, TEXT_AREA_WIDTH), textY);
				} else {
					g.setClip(textLeft, pY, TEXT_AREA_WIDTH + PADDING - 1, height);
					style.drawText(g, text, textLeft - getScrollOffset(textWidth, TEXT_AREA_WIDTH), textY);
				}
				canvas.resetClip(g);
			}
		}
		// Palette slot 62 colours the separators. topBorder draws one pixel above the row, and
		// showing draws at its bottom edge.
		g.setColor(Colors.palette[62]);
		if (topBorder) {
			g.drawLine(pX, pY - 1, pX + width, pY - 1);
		}
		if (showing) {
			g.drawLine(pX, pY + height, pX + width, pY + height);
		}
	}
	
	public boolean keyPressed(int keyCode, boolean repeated) {
		if (keyHandler != null && keyHandler.navigate(this, keyCode, repeated)) { return true; }
		return super.keyPressed(keyCode, repeated);
	}
}
