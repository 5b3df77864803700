package com.bridato.ui.menu;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;
import com.bridato.ui.command.Command2;

/**
 * provides a view onto each menu item
 */
public final class MenuItemView extends Widget {

	/**
	 * Chosen once in the constructor from the "touchscreen" property; later property changes do
	 * not affect an existing view.
	 */
	private TextFont font;
	/**
	 * Shared by all menu items, so layout (getPreferredWidth, getPreferredHeight) and text placement all move
	 * together if it changes.
	 */
	private static int padding = 2;
	private Command2 item;

	public MenuItemView(Command2 item) {
		this.font = AppProperties.isTrue("touchscreen") ? TextFont
				.createDefault() : TextFont.createSmall();
		this.item = item;
	}

	public final void paint(PaintContext g) {
		font.applyTo(g);
		if(isVisible()){
		DrawUtils.fillRectWithColor(g, ColorRegistry
				.getColor("menuComponentFocusedBackground"), 1, 1,
				getWidth()-2, getHeight()-2);
		// Text starts 2 * padding from the left and is centred on getHeight() / 2; with getHeight() = 30 and
		// a font height of 14, y = 15 - 7 = 8.
		DrawUtils.drawText(g, ColorRegistry
				.getColor("menuComponentFocusedTextColor"), font, item.getDisplayText(),
				padding * 2, getHeight() / 2 - font.getHeight() / 2);
		}else{
		DrawUtils.drawText(g, ColorRegistry.getColor("menuComponentTextColor"), font, item
				.getDisplayText(), padding * 2, getHeight() / 2 - font.getHeight() / 2);
		}
		if (item.hasChildren()) {
			// The arrow is right-aligned: its box starts one icon width before getWidth() and is
			// getHeight() tall.
			DrawUtils.drawImageCentered(g, chooseArrowIcon(), getWidth()
					- chooseArrowIcon().getWidth(), 0, chooseArrowIcon()
					.getWidth(), getHeight(), true);
		}
	}
	
	private Picture chooseArrowIcon(){
		if(isVisible()){
		   return Picture.loadPicture("/arrow.png");
		}
		return Picture.loadPicture("/arrowfocused.png");
	}

	/**
	 * width is ignored; with text 50 wide and padding 2 this returns 54.
	 */
	public final int getPreferredWidth(int height) {
		return this.font.getStringWidth(item.getDisplayText()) + 2 * padding;
	}

	/**
	 * With a font height of 14 this gives 18, or 28 on touchscreens when "touchborder" is unset
	 * (default 10).
	 */
	public final int getPreferredHeight(int width) {
		int sep = AppProperties.isTrue("touchscreen") ? AppProperties
				.getIntOrDefault("touchborder", 10) : 0;
		return font.getHeight() + padding * 2 + sep;
	}

	public final Command2 getItem() {
		return item;
	}

}
