package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.ResourceNames;
import se.pridatra.lp.util.UiUtil;

/**
 * Base class for screens with a custom title bar and background.
 * Also handles menu events directly.
 */
public abstract class BaseScreen extends ListScreen {

	/**
	 * Creates a list screen with title and background.
	 * @param parent Parent screen.
	 * @param capacity Initial capacity.
	 * @param gradient Background mode.
	 */
	protected BaseScreen(Display parent, int capacity, int gradient) {
		// leftPad starts at 26, the same as startY in paintTitle, so the title bar has zero height
		// until setTitles is called.
		super(capacity);
		this.parent = parent;
		leftPad = 26;
		title = "NaviGate";
		gradientMode = gradient;
		scrollStep = 2;
		// Command event 0 is the same id that onKey sends for key 2.
		setCommands(Strings.texts[137], (short)0,
			Strings.texts[143], (short)66);
	}

	/**
	 * Background mode. 0 selects the map background images.
	 */
	public int gradientMode = 0;
	/**
	 * Indicates if the background should be drawn.
	 */
	public boolean showGradient = true;
	/**
	 * The parent screen.
	 */
	public Display parent = null;
	/**
	 * Index of the selected item, or -1 if not set.
	 */
	public int selection = -1;
	/**
	 * Subtitle, drawn below the title.
	 */
	public String subtitle = null;
	/**
	 * Extra argument passed to screens opened from this one.
	 */
	private int argument = 0;

	/**
	 * Shared sequence counter.
	 */
	public static int sequence = 0;

	/**
	 * Extra offset to be added to the right padding.
	 */
	public static int extraOffset = 0;

	/**
	 * Sets the size, and recalculates the layout if it changed.
	 */
	public final void setSize(int w, int h) {
		// Nothing is recalculated when the size is unchanged.
		if (w != width || h != height) {
			width = w;
			height = h;
			// With no button labels, rightPad and bottomPad keep their previous values.
			if (leftLabel != null || middleLabel != null || rightLabel != null) {
				TextRenderer fs = ListScreen.labelStyle;
				// Button labels either at the right side or at the bottom.
				if (Display.hasSideLabels(this)) {
					// extraOffset is only added when the labels are at the side.
					rightPad = fs.lineHeight + 4 + extraOffset;
					bottomPad = 0;
				} else {
					bottomPad = fs.lineHeight + 4;
					rightPad = 0;
				}
			}
			// Scroll is reset, then the focused widget is selected again (removeWidget selects it).
			if (isDirty()) {
				scrollOffset = 0;
				removeWidget(getFocused());
			}
		}
	}

	/**
	 * Tells if the scroll position and title should be reset on resize.
	 *
	 * @return True if a reset is needed.
	 */
	public abstract boolean isDirty();

	/**
	 * Focuses the first focusable item.
	 */
	public void onEnter() {
		focusFirstFocusable();
	}

	/**
	 * Does nothing by default.
	 */
	public void onTick(int tickCount) {
	}

	/**
	 * Does nothing by default.
	 */
	public void onHide() {
	}

	/**
	 * Paints the title bar: a background, the title, an optional icon
	 * and an optional subtitle.
	 * @param g The graphics context.
	 * @param top Top color for background.
	 * @param bottom Bottom color for background.
	 * @param text Color for title text.
	 * @param logo Icon drawn at the right, or null.
	 */
	public void paintTitle(Graphics g,
			int top, int bottom, int text, Image logo)
	{
		int startY = 26;
		// With a single-line title, childHeight = 8 + lineHeight (+1 with a separator). With a
		// lineHeight of 14 that is 22 or 23.
		int childHeight = leftPad-startY;
		int w = getInnerHeight();
		// Header area, including title and any icon.
		final int h = ListScreen.hintStyle.lineHeight+8;
		int extra = w - 8;
		// Equal colors give a solid fill instead of a gradient.
		if (top == bottom) {
			g.setColor(top);
			g.fillRect(0, startY, w, childHeight);
		} else {
			UiUtil.fillVerticalGradient(g, 0, startY, w, childHeight, top, bottom);
		}
		UiUtil.drawTiledImage(g, "/titleFading.png", 0, startY+childHeight, w, 0);

		// The separator and the extra pixel added to leftPad in setTitles both depend on palette
		// entry 224 not being -1.
		top = Colors.palette[224];
		if (top != -1) {
			g.setColor(top);
			g.drawLine(0, startY+childHeight-1, w, startY+childHeight-1);
		}

		// Draw title and icon.
		g.setColor(text);
		// This centers the text in the h-high header, one pixel low. With a lineHeight of 14, h is
		// 22 and top is startY+5.
		top = 1+startY+(h-ListScreen.hintStyle.lineHeight)/2;
		ListScreen.hintStyle.drawText(g, ListScreen.hintStyle.truncate(title, extra), 5, top);
		if (logo != null) {
			// The icon is centered so that its right edge sits about 4 pixels from w.
			g.drawImage(
				logo,
				w-4-logo.getWidth()/2,
				startY+h/2,
				Graphics.VCENTER|Graphics.HCENTER);
		}
		if (subtitle != null) {
			// The space below the header is reserved by setTitles as the subtitle's lineHeight
			// plus 3.
			ListScreen.styleMetrics.drawText(g, subtitle, 4, startY+h);
		}
	}

	/**
	 * Sets the menu label.
	 * @param newTitle The new title to display.
	 */
	public void setTitle(String newTitle)
	{
		setTitles(newTitle, null);
	}

	/**
	 * Sets the menu label and an optional subtitle.
	 * @param newTitle The new title to display.
	 * @param newSubtitle An optional subtitle.
	 */
	public void setTitles(String newTitle, String newSubtitle) {
		title = newTitle;
		subtitle = newSubtitle;
		// With a hintStyle lineHeight of 14, leftPad is 48. A subtitle with a lineHeight of 12
		// adds 15, giving 63, and a separator adds 1 more, giving 64.
		leftPad = 26+8+ListScreen.hintStyle.lineHeight;
		if (newSubtitle != null) {
			leftPad += ListScreen.styleMetrics.lineHeight+3;
		}
		if (Colors.palette[224] != -1) {
			leftPad++;
		}
	}

	/**
	 * A screen can only close while Lightpilot.pending is null.
	 */
	public boolean canClose() {
		return Lightpilot.pending == null;
	}

	/**
	 * Paints the background below the title bar: a filled area, the
	 * background image and a repeated gradient strip to its left.
	 * @param g The graphics context.
	 */
	public void paintBackground2(Graphics g) {
		if (showGradient) {
			// -- Load background image and gradient.
			String name;
			Image grad, img = null;
			// The two static slots are shared by every screen: mode 0 uses the top slot and any
			// other mode uses the bottom slot.
			if (gradientMode == 0) {
				name = ResourceNames.backgroundImage(width, height, true);
				// When the size picks a different resource, the old image is dropped from the
				// cache before the new one is loaded.
				if (topImageName != null && ! name.equals(topImageName)) {
					Lightpilot.log("unload mm:"+topImageName);
					topImage = null;
					UiUtil.removeCachedImage(topImageName);
				}
				if (topImage == null) {
					Lightpilot.log("Get mm:"+name);
					topImageName = name;
					topImage = UiUtil.loadCachedImage(topImageName);
					// The strip is cut from the image, so it must be rebuilt whenever the image is
					// reloaded.
					topGradient = null;
				}
				int iw = topImage.getWidth();
				// The strip is only needed when the image is narrower than the screen.
				if (topGradient == null && iw < width) {
					Lightpilot.log("create mmgradient");
					topGradient = UiUtil.createSubImage(topImage,1,0,20,topImage.getHeight(),2);
				}
				grad = topGradient;
				img = topImage;
			} else {
				name = ResourceNames.backgroundImage(width, height, false);
				if (bottomImageName != null && ! name.equals(bottomImageName)) {
					Lightpilot.log("unload:"+bottomImageName);
					bottomImage = null;
					UiUtil.removeCachedImage(bottomImageName);
				}
				if (bottomImage == null) {
					Lightpilot.log("Get:"+name);
					bottomImageName = name;
					bottomImage = UiUtil.loadCachedImage(bottomImageName);
					bottomGradient = null;
				}
				int iw = bottomImage.getWidth();
				if (bottomGradient == null && iw < width) {
					Lightpilot.log("create gradient");
					bottomGradient = UiUtil.createSubImage(bottomImage,1,0,20,bottomImage.getHeight(),2);
				}
				grad = bottomGradient;
				img = bottomImage;
			}

			// -- Draw background, image and gradient.

			int top = Colors.palette[2];
			g.setColor(top);
			// The fill runs from leftPad down to the image's top edge. With height 320, leftPad 48
			// and an image 200 high, it is 73 rows.
			g.fillRect(0, leftPad, width, 1+height - leftPad-img.getHeight());
			// Right-aligns the image. top is reused as its left x.
			top = width - img.getWidth();
			g.drawImage(img,top,parent.offsetY+height-rightPad-img.getHeight(),0);
			if (grad != null) {
				// Anchor 40 is BOTTOM|RIGHT. Tiles step 20 pixels left from one pixel into the
				// image until x drops below 0, so the last tile covers the screen's left edge.
				for (top+=1; top>=0; top-=20) {
					g.drawImage(grad,top,height-rightPad,40);
				}
			}
		}
	}

	private static Image topGradient = null;
	private static String topImageName = null;
	private static Image topImage = null;
	private static Image bottomGradient = null;
	private static String bottomImageName = null;
	private static Image bottomImage = null;

	/**
	 * Set the argument.
	 * @param a The argument. If a is -1, nothing is updated.
	 */
	public void setArgument(int a) {
		// -1 keeps the current argument.
		if (a != -1) {
			argument = a;
		}
	}

	/**
	 * @return The argument.
	 */
	public int getArgument() {
		return argument;
	}

	/**
	 * Handles event invoked on user action.
	 * @param eid Id of the event.
	 * @param extra Extra data to associate with the event.
	 */
	public void handleEvent(short eid, Object extra) {
		// The argument is read once and used by all data-taking cases.
		int data = getArgument();
		switch (eid) {
		case 18:
			// The background mode, not the argument, is passed on.
			FindMenuScreen.openFrom(gradientMode);
			break;
		case 48:
			CredentialsScreen.open(data);
			break;
		case 49:
			SearchScreen2.open(data, null);
			break;
		case 50:
			FavouritesScreen.showScreen(getArgument());
			break;
		case 51:
			SearchScreen.showSearch(data, 0);
			break;
		case 52:
			SearchScreen.showSearch(data, 1);
			break;
		case 69:
			refresh(false);
			break;
		case 108:
			ServiceScreen.init();
			break;
		case 136:
			LocalSearchForm.openForm(data,
					1,
					null, null, Strings.texts[100]); break;
		case 137:
			LocalSearchForm.sendLocalSearch(data, 3000,
				UiUtil.formatMessage1(
					250,
					Strings.texts[122])
				); break;
		case 138:
			LocalSearchForm.sendLocalSearch(data, 4000,
				UiUtil.formatMessage1(
					250,
					Strings.texts[123])
				); break;
		case 139:
			RoutePlannerScreen.open(data);
			break;
		case 152:
			// This needs an active route on Lightpilot.navigator.
			LocalSearchForm.openForm(data, 0,
				Lightpilot.navigator.getRoute().getTarget(), null, Strings.texts[101]); break;
		case 158:
			LocalSearchForm.openForm(data, 0, null, null, Strings.texts[99]); break;
		case 160:
			LocalSearchForm.sendLocalSearch(data, 3500,
				UiUtil.formatMessage1(
					250,
					Strings.texts[124])
				); break;
		case 161:
			LocalSearchForm.sendLocalSearch(data, 4500,
				UiUtil.formatMessage1(
					250,
					Strings.texts[123])
				); break;
		case 180:
			LocalSearchForm.openForm(data, 2, null, null, Strings.texts[106]);
			break;
		default:
			// Handle other ids.
			super.handleEvent(eid, extra);
			break;
		}
	}

	public boolean onKey(int key, boolean repeat) {
		if (key == 2) {
			// Key 2 acts like command event 0 and is not passed on to the superclass.
			handleEvent((short)0, null);
			return false;
		}
		return super.onKey(key, repeat);
	}

	/**
	 * Maps from POI category codes to menu icon codes.
	 * @param icon The category code.
	 * @return The menu item icon code, or -1.
	 */
	public static int toIconIndex(int icon) {
		// The parameter is reused as the result. Codes 29 to 33 share icon 11, 2 and 40 share icon
		// 4, and 38 and any unlisted code give -1.
		switch (icon) {
		case 0:
			icon = 3; break;
		case 1:
			icon = 6; break;
		case 2:
		case 40:
			icon = 4; break;
		case 3:
			icon = 7; break;
		case 4:
			icon = 8; break;
		case 5:
			icon = 10; break;
		case 6:
			icon = 12; break;
		case 7:
			icon = 15; break;
		case 8:
			icon = 5; break;
		case 11:
			icon = 9; break;
		case 13:
			icon = 13; break;
		case 21:
			icon = 18; break;
		case 29:
			icon = 11; break;
		case 30:
			icon = 11; break;
		case 31:
			icon = 11; break;
		case 32:
			icon = 11; break;
		case 33:
			icon = 11; break;
		case 35:
			icon = 16; break;
		case 36:
			icon = 17; break;
		case 37:
			icon = 14; break;
		case 38:
			icon = -1; break;
		default:
			icon = -1;
		}
		return icon;
	}

	/**
	 * This returns the static value that is shared by all screens.
	 */
	public int getExtraOffset() {
		return extraOffset;
	}
}
