/*
 * Abstract base for full-screen panels. It draws the title bar and sizes the top padding for it,
 * chooses and caches a background image, routes command codes to other screens and translates key
 * codes. Subclasses supply layoutContent, which setSize calls whenever the content or view height
 * changes. The hint-bar margins are set before that call, so the layout already sees them.
 * Background images and their gradient strips live in static fields shared by every instance: one
 * cache serves cacheMode 0 and a second serves all other modes, so screens that request the same
 * key reuse one loaded image.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ScreenImage;

public abstract class BaseScreen extends WidgetPanel  {

	/**
	 * Selects the background set; 0 uses the first set, any other value the second.
	 */
	public int cacheMode = 0;
	
	/**
	 * If false, the background is not painted.
	 */
	public boolean paintEnabled = true;
	
	/**
	 * The owning view. drawBackground reads its softKeyHeight, so it must be set before a paint
	 * while paintEnabled is true.
	 */
	public GameView parentScreen = null;
	
	public int defaultMenuId = -1;
	
	public String subtitle = null;

	/**
	 * Changed only through setMenuId, which ignores -1. It therefore starts at 0 and then keeps
	 * the last value that was not -1.
	 */
	private int menuId = 0;
	
	public static int sharedIndex = 0;
	/**
	 * Added to the bottom hint-bar height in setSize. Because it is static, one value applies to
	 * every screen.
	 */
	public static int extraHeight = 0;
	
	/**
	 * Cache for cacheMode 0: the key of the loaded image, the image itself and a gradient strip
	 * cropped from it. The key is replaced only when drawBackground asks for a different one.
	 */
	private static String titleCacheKey = null;
	private static Image titleCacheImage = null;
	private static Image titleGradient = null;
	
	/**
	 * Cache for every cacheMode other than 0, handled in the same way as the mode 0 cache.
	 */
	private static String bodyCacheKey = null;
	private static Image bodyCacheImage = null;
	private static Image bodyGradient = null;
	

	protected BaseScreen(GameView parentScreen, int scrollStyle, int cacheMode) {
		super(scrollStyle);

		this.parentScreen = parentScreen;
		// drawTitleBar starts the title at y = 26 and uses padding - 26 as its height, so the
		// title background has zero height until setTitle raises padding.
		padding = 26; // gui title bar size
		text = "Wisepilot";
		this.cacheMode = cacheMode;
		this.pendingScroll = 2;
		setMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
		
	}


	/**
	 * Sets height of content and view area (re-layouts when changed)
	 * @param contentHeight height of content
	 * @param viewHeight height of view (displayable)
	 */
	public final void setSize(int contentHeight, int viewHeight) {
		// Layout runs only when one of the heights actually changes. A repeated call with the same
		// sizes does nothing, and in particular does not reset the scroll.
		if (contentHeight != this.contentHeight || viewHeight != this.viewHeight) {
			this.contentHeight = contentHeight;
			this.viewHeight = viewHeight;
			if (label != null || tooltip != null || hint != null) {
				// setup display modes
				TextStyle font = hintStyle;
				// Worked example: with hintStyle lineHeight 14 and extraHeight 0, the bottom
				// margin is (14 + 5) * 3 / 2 = 57 / 2 = 28 by integer division. The top-bar case
				// gives the same 28 without extraHeight.
				if (GameView.hasMoreContent(this)) {
					// use hint bar at bottom
					this.bottomMargin = font.lineHeight + 5 + extraHeight;
					this.bottomMargin = bottomMargin * 3 / 2;
					this.topMargin = 0;
				} else {
					// use hint bar at top
					this.topMargin = font.lineHeight + 5;
					this.topMargin = topMargin * 3 / 2;
					this.bottomMargin = 0;
				}
			}
			// Any extra widget is dropped before the relayout, so an overlay does not survive a
			// size change.
			this.extraWidget = null;
			// A true result from layoutContent sends the scroll back to the top and re-selects the
			// current widget at its new position.
			if (layoutContent()) {
				// reset scroll
				this.scrollOffset = 0;
				selectWidget(getSelectedWidget());
			}
		}
	}

	/**
	 * Updates screen size and layout of child controls
	 */
	public abstract boolean layoutContent();

	public void refreshLayout() {
		selectFirstFocusable();
	}
	
	public void onIdle(int tickCount) {
	}
	
	public void onShow() {
	}

	/**
	 * Draw standard application title.
	 * @param top gradient start color
	 * @param bottom gradient end color
	 * @param foreground text color
	 * @param icon optional title icon
	 */
	public void drawTitleBar(Graphics g, int top, int bottom, int foreground, Image icon)
	{
		final int margin = 5; // margin
		final int y = 26; // vertical start of title
		// setTitleAndSubtitle makes padding 36 + lineHeight, so h is 10 + lineHeight, plus the
		// subtitle line and the border pixel when those apply.
		final int h = padding - y; // height of title
		// Height of the title text row, with a 5-pixel margin above and below. The title text and
		// the icon are both centred in this row.
		final int fh = buttonStyle.lineHeight + margin * 2;
		final int maxX = getContentEnd();
		final int textMaxW = maxX - 2 * margin;

		if (top == bottom) {
			g.setColor(top);
			g.fillRect(0, y, maxX, h); // background
		} else {
			DrawUtil.fillVerticalGradient(g, 0, y, maxX, h, top, bottom); // background gradient
		}
		// The fading strip is drawn starting at y + h, so it lies just below the title background.
		DrawUtil.drawRepeatedImage(g, "/titleFading.png", 0, y + h, maxX, 0); // fading at bottom
		// A palette entry of -1 means no border line. setTitleAndSubtitle adds one pixel of
		// padding under the same condition, so the line has room.
		int border = Colors.palette[237]; // bottom border line
		if (border != -1) {
			g.setColor(border);
			g.drawLine(0, y + h - 1, maxX, y + h - 1);
		}
		g.setColor(foreground);

		// Right-to-left layout mirrors the bar: the title and subtitle are right-aligned and the
		// icon sits at the left. Otherwise the title is at the left and the icon at the right.
		if (Settings.rightToLeft) {
			String title = buttonStyle.truncateToWidth(text, textMaxW);
			int textX = maxX - margin - 1 - buttonStyle.getStringWidth(title);
			buttonStyle.drawText(g, title, textX, y + 1 + (fh - buttonStyle.lineHeight)/2);
			if (icon != null) {
				int iconHeight = icon.getHeight();
				// The icon is centred in the fh row but never placed above y + 2. Example: fh = 24
				// and an icon 30 high give 26 + 12 - 15 = 23, which is clamped to 28.
				int iconY = Math.max(y + fh / 2 - iconHeight / 2, y + 2);
				g.drawImage(icon, margin + icon.getWidth() / 2, iconY, Graphics.HCENTER | Graphics.TOP);
			}
			if (subtitle != null) {
				int subtitleX = maxX - margin - scrollStyle.getStringWidth(subtitle);
				scrollStyle.drawText(g, subtitle, subtitleX, y + fh);
			}
		} else {
			String title = buttonStyle.truncateToWidth(text, textMaxW);
			int textX = margin + 1;
			buttonStyle.drawText(g, title, textX, y + 1 + (fh - buttonStyle.lineHeight)/2);
			if (icon != null) {
				int iconHeight = icon.getHeight();
				int iconY = Math.max(y + fh / 2 - iconHeight / 2, y + 2);
				g.drawImage(icon, maxX - margin - icon.getWidth() / 2, iconY, Graphics.HCENTER | Graphics.TOP);
			}
			if (subtitle != null) {
				scrollStyle.drawText(g, subtitle, margin, y + fh);
			}
		}
	}

	/**
	 * Set title text and automatically layout components on titlebar.
	 * @param title
	 */
	public void setTitle(String title) {
		setTitleAndSubtitle(title, null);
	}

	
	/**
	 * Set title and subtitle text and automatically layout components.
	 * @param title
	 */
	public void setTitleAndSubtitle(String title, String subtitle) {
		text = title;
		this.subtitle = subtitle;
		// adjust paddings
		padding = 36 + WidgetPanel.buttonStyle.lineHeight; // height of title bar
		if (subtitle != null) {
			padding += WidgetPanel.scrollStyle.lineHeight + 4;
		}
		if (Colors.palette[237] != -1) {
			padding += 1;
		}
	}
	
	public boolean isClosable() {
		// A screen is closable only while no native displayable is current.
		return Lightpilot.currentDisplayable == null;
	}

	public void drawBackground(Graphics g) {
		if (paintEnabled) {
			Image background; // main background
			Image backgroundGradient; // gradient overlay
			
			// The two branches are identical except for the cache they use and the flag passed to
			// pickBackground.
			if (cacheMode == 0) {
				String key = ScreenImage.pickBackground(contentHeight, viewHeight, true);
				// When the wanted key differs from the cached one, the old image is dropped both
				// here and from DrawUtil's store before the new one is loaded.
				if (titleCacheKey != null && !key.equals(titleCacheKey)) {
					Lightpilot.log("unload mm:" + titleCacheKey);
					titleCacheImage = null;
					DrawUtil.removeImage(titleCacheKey);
				}
				// The gradient is cleared on load, so it is cropped again from the new image
				// rather than reused from the old one.
				if (titleCacheImage == null) {
					Lightpilot.log("Get mm:" + key);
					titleCacheKey = key;
					titleCacheImage = DrawUtil.getImage(titleCacheKey);
					titleGradient = null;
				}
				int imageWidth = titleCacheImage.getWidth();
				// The strip is cropped only when the image is narrower than contentHeight, and it
				// is then reused until the image changes.
				if (titleGradient == null && imageWidth < contentHeight) {
					Lightpilot.log("create mmgradient");
					titleGradient = DrawUtil.cropImage(titleCacheImage, 1, 0, 20, titleCacheImage.getHeight(), 2);
				}
				backgroundGradient = titleGradient;
				background = titleCacheImage;
			} else {
				String key = ScreenImage.pickBackground(contentHeight, viewHeight, false);
				if (bodyCacheKey != null && !key.equals(bodyCacheKey)) {
					Lightpilot.log("unload:" + bodyCacheKey);
					bodyCacheImage = null;
					DrawUtil.removeImage(bodyCacheKey);
				}
				if (bodyCacheImage == null) {
					Lightpilot.log("Get:" + key);
					bodyCacheKey = key;
					bodyCacheImage = DrawUtil.getImage(bodyCacheKey);
					bodyGradient = null;
				}
				int imageWidth = bodyCacheImage.getWidth();
				if (bodyGradient == null && imageWidth < contentHeight) {
					Lightpilot.log("create gradient");
					bodyGradient = DrawUtil.cropImage(bodyCacheImage, 1, 0, 20, bodyCacheImage.getHeight(), 2);
				}
				backgroundGradient = bodyGradient;
				background = bodyCacheImage;
			}

			// draw background
			g.setColor(Colors.palette[2]);
			// Fills with palette colour 2 from padding down to the top of the image, which is
			// anchored at the bottom right.
			g.fillRect(0, padding, contentHeight, (viewHeight + 1) - padding - background.getHeight());
			g.drawImage(background, contentHeight - background.getWidth(), viewHeight - bottomMargin + parentScreen.softKeyHeight - background.getHeight(), 0);

			// draw gradient overlay
			if (backgroundGradient != null) {
				// The strip is tiled leftward in 20-pixel steps, right-bottom anchored. Example:
				// contentHeight 240 and an image 176 wide give x = 65, 45, 25 and 5; the next
				// value, -15, stops the loop.
				for (int x = contentHeight - background.getWidth() + 1; x >= 0; x -= 20) {
					g.drawImage(backgroundGradient, x, viewHeight - bottomMargin, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}
	}

	public void setMenuId(int value) {
		// Ignoring -1 lets callers pass the default defaultMenuId without wiping the current id.
		if (value != -1) {
			menuId = value;
		}
	}
	
	public int getMenuId() {
		return this.menuId;
	}

	public void handleCommand(short command, Object param) {
		// Read once and passed on by commands 139, 137, 138, 160, 161 and 48.
		int menuId = getMenuId();
		switch (command) {
		case 18:
			FindMenuScreen.open(cacheMode);
			break;
		case 50:
			Lightpilot.navigateTo(2, false);
			break;
		case 139:
			ContactFormScreen.selectItem(menuId);
			break;			
		case 136:
			RouteSearchScreen.open(1, null, null, TextTable.texts[120]);
			break;
		case 108:
			ServicesScreen.openServices();
			break;			
		case 158:
			RouteSearchScreen.open(0, null, null, TextTable.texts[119]);
			break;			
		case 152:
			RouteSearchScreen.open(0, Lightpilot.navigation.getRoute().destination, null, TextTable.texts[121]);
			break;			
		case 181:
			RouteSearchScreen.open(2, null, null, TextTable.texts[126]);
			break;			
		case 137:
			// The four local-search commands differ only in their numeric argument and text entry;
			// commands 138 and 161 share text entry 143.
			LocalSearchScreen.sendSearchMessage(menuId, 3000, DrawUtil.formatMessage(276, TextTable.texts[142]));
			break;			
		case 138:
			LocalSearchScreen.sendSearchMessage(menuId, 4000, DrawUtil.formatMessage(276, TextTable.texts[143]));
			break;			
		case 160: 
			LocalSearchScreen.sendSearchMessage(menuId, 3500, DrawUtil.formatMessage(276, TextTable.texts[144]));
			break;			
		case 161: 
			LocalSearchScreen.sendSearchMessage(menuId, 4500, DrawUtil.formatMessage(276, TextTable.texts[143]));
			break;
			
		case 49:
			Lightpilot.navigateTo(1, false);
			break;

		case 51:
			DirectorySearchForm.setSearchType(0);
			break;			
		case 52:
			DirectorySearchForm.setSearchType(1);
			break;			
		case 48:
			RoutePlannerScreen.openPlanner(menuId);
			break;			
		case 69:
			repaint2(false);
			break;
			
		default:
			// Any command code not listed above is handled by WidgetPanel.
			super.handleCommand(command, param);
			break;
		}
	}
	
	public boolean handleAction(int action, boolean repeat) {
		switch (action) {
		// Action 2 is turned into command 0, so a subclass's close handling for command 0 runs. It
		// returns false without calling the superclass action handler.
		case 2: // close by "back"
			handleCommand((short) 0, null);
			return false;
		}
		return super.handleAction(action, repeat);
	}

	/**
	 * Translates a code to its mapped value; returns -1 for unmapped codes.
	 * @param keyCode code to translate
	 * @return mapped value or -1
	 */
	public static int mapKeyCode(int keyCode) {
		// Several codes share a result: 2, 40 and 51 give 4; 29 through 33 give 11; 38 and any
		// code not listed give -1.
		switch (keyCode)
		{
		case 0:
			return 3;
		case 1:
			return 6;
		case 2:
		case 40:
		case 51:
			return 4;
		case 3:
			return 7;
		case 4:
			return 8;
		case 5:
			return 10;
		case 6:
			return 12;
		case 7:
			return 15;
		case 8:
			return 5;
		case 11:
			return 9;
		case 13:
			return 13;
		case 21:
			return 18;
		case 29: case 30: case 31:
		case 32: case 33:
			return 11;
		case 35:
			return 16;
		case 36:
			return 17;
		case 37:
			return 14;
		case 38:
			return -1;
		default:
			return -1;
		}
	}
	
	public int getExtraHeight() {
		// Instance accessor for the static value, so every screen returns the same number.
		return extraHeight;
	}


	/**
	 * Draw shadow over specified area.
	 * @param g
	 * @param left
	 * @param top
	 * @param right
	 * @param height
	 */
	public void drawShade(Graphics g, int left, int top, int right, int height) {
		// Tiles the shade image in columns from left until right. Each column starts with a tile
		// whose bottom edge is at top + height and moves up. Example: top 0, height 50 and a tile
		// 20 high give y = 30, 10 and -10; the loop stops at -30. Edge tiles can overhang the
		// area.
		Image shade = DrawUtil.getImage("/popupShade.png");
		int shadeW = shade.getWidth();
		int shadeH = shade.getHeight();
		for (int x = left; x < right; x += shadeW) {
			for (int y = top + height - shadeH; y > top - shadeH; y -= shadeH) {
				g.drawImage(shade, x, y, 0);
			}
		}
	}
}
