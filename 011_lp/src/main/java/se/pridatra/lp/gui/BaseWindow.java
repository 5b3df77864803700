/*
 * Draws and sizes a framed popup window over the current screen, with an optional title band, a
 * scrollable text body and bottom buttons. Static helpers derive the title height, width and
 * maximum height from the current screen's pads and the display size. setText feeds setContent,
 * which sizes the body, grows the window and then calls layoutButtons. Two layouts are chosen
 * throughout by whether the current screen's bottomPad is above zero: one slides the window in
 * from the side, the other from the bottom. paint draws the frame, then the children, then the
 * display foreground, and then restores the full-display clip.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.ScrollableContent;

public abstract class BaseWindow
extends ListScreen
{
	/**
	 * Shared by every window and read by the constructor, setContent and paint, so
	 * computeTitleHeight has to run before titled windows are built; otherwise a titled window
	 * starts only 8 px tall and its title band has no height.
	 */
	public static int titleHeight = 0;
	private LabelItem primaryButton = null;
	private LabelItem secondaryButton = null;
	private LabelItem tertiaryButton = null;
	private int extraHeight = 0;
	private int padding = 0;
	protected ScrollableContent contentView = null;
	protected boolean fillBackground = true;
	protected int fillColor = Colors.palette[6];
	public BaseWindow nextScreen = null;
	public String defaultText = Colors.defaultText;
	public boolean dismissable = false;

	public static void computeTitleHeight()
	{
		// Example: a hint line height of 12 gives a title height of 18.
		titleHeight = ListScreen.hintStyle.lineHeight + 4 + 2;
	}

	public static int computeWidth()
	{
		// In the bottomPad-zero layout a further 5 px is taken off, so an inner height of 200
		// gives 190 instead of 195.
		int result = Lightpilot.currentScreen.getInnerHeight() - 5;
		if(Lightpilot.currentScreen.bottomPad == 0)
			result -= 5;
		return result;
	}

	public static int computeMaxHeight()
	{
		int pad = Lightpilot.currentScreen.leftPad;
		// Display height less 4, less the larger of the base offset and the left pad capped at 26,
		// less the right pad; e.g. height 320, base offset 10, left pad 40 and right pad 20 give
		// 320 - 4 - 26 - 20 = 270.
		int result = (((Displayable)Lightpilot.getDisplay()).getHeight() - 4 - Math.max(UiUtil.getBaseOffset(), Math.min(pad, 26))) - Lightpilot.currentScreen.rightPad;
		if(Lightpilot.currentScreen.bottomPad > 0)
			result -= 4;
		return result;
	}

	public BaseWindow(int minWidgetCount, String title)
	{
		super((minWidgetCount + 1));
		this.title = title;
		setWrap(true);
		width = computeWidth();
		// Untitled windows start 3 px tall; titled ones start as the title band plus 8 px, and
		// leftPad takes the title height.
		if(title == null)
		{
			height = 3;
		} else
		{
			height = titleHeight + 8;
			leftPad = titleHeight;
		}
	}

	public void scheduleUpdate(long delay)
	{
		// Cancelling first keeps a single pending 901 task for this window, so repeated calls push
		// the update back instead of stacking it.
		Lightpilot.scheduler.cancel(this, (short)901);
		Lightpilot.scheduler.schedule(delay, (short)901, this);
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void growHeight(int didx)
	{
		height += didx;
	}

	protected void layoutButtons()
	{
		// Buttons are placed from the bottom edge up: the primary/secondary row sits gapWidth + 4
		// px above the bottom, and the tertiary button spans the inner width one row higher. With
		// width 101 the pair gets bw = (101 - 12) / 2 = 44 and bw2 = 101 - 44 - 12 = 45, so the
		// secondary button takes the odd pixel and a 4 px gap remains between the two.
		if(primaryButton != null)
			if(secondaryButton != null)
			{
				if(tertiaryButton != null)
				{
					int bw = width - 4 - 4;
					tertiaryButton.setBounds(4, height - (ListScreen.gapWidth + 4) * 2, bw, ListScreen.gapWidth);
				}
				int bw = (width - 4 - 8) / 2;
				int bw2 = (width - bw) - 4 - 8;
				primaryButton.setBounds(4, height - ListScreen.gapWidth - 4, bw, ListScreen.gapWidth);
				secondaryButton.setBounds(width - 4 - bw2, height - ListScreen.gapWidth - 4, bw2, ListScreen.gapWidth);
				primaryButton.downEnabled = true;
				secondaryButton.upEnabled = true;
			} else
			{
				if(tertiaryButton != null)
					tertiaryButton.setBounds(4, height - (ListScreen.gapWidth + 4) * 2, width - 4 - 4, ListScreen.gapWidth);
				primaryButton.setBounds(4, height - ListScreen.gapWidth - 4, width - 4 - 4, ListScreen.gapWidth);
			}
		else
		if(tertiaryButton != null)
			primaryButton.setBounds(4, height - ListScreen.gapWidth - 4, width - 4 - 4, ListScreen.gapWidth);
	}

	public final int getContentWidth()
	{
		// 8 px is kept on each side, so a 200 px window wraps text to 184 px.
		return width - 8 - 8;
	}

	public void setText(String text, int extraHeight)
	{
		// Each pass replaces the first literal backslash-n pair with a real line break until none
		// remain, e.g. the four characters a, backslash, n, b become a, line break, b; only then
		// is the text wrapped to the content width.
		do
		{
			int i = text.indexOf("\\n");
			if(i != -1)
			{
				text = (new StringBuffer()).append(text.substring(0, i)).append('\n').append(text.substring(i + 2)).toString();
			} else
			{
				setContent(new TextBlock(text, ListScreen.styleMetrics, getContentWidth()), extraHeight);
				return;
			}
		} while(true);
	}

	public void setContent(TextBlock block, int extraHeight)
	{
		// The content view is created and added once; later calls reuse it and only resize it.
		if(contentView == null)
		{
			contentView = new ScrollableContent(this);
			addWidget(contentView);
		}
		contentView.width = width;
		contentView.top = titleHeight + 2;
		// The body is capped so that the title, the caller's extraHeight, this window's own
		// extraHeight and 4 px still fit within computeMaxHeight.
		int maxContentHeight = computeMaxHeight() - titleHeight - extraHeight - this.extraHeight - 4;
		int minHeight = ListScreen.styleMetrics.lineHeight * 3;
		contentView.setContent(block, false);
		contentView.height = Math.min(maxContentHeight, contentView.contentHeight);
		// A body shorter than three lines is padded up to three and centred: with line height 10
		// and 18 px of text, 12 is added to extraHeight and the top moves down 6.
		if(contentView.height < minHeight)
		{
			int offset = minHeight - contentView.height;
			extraHeight += offset;
			contentView.top += offset / 2;
		}
		// The window only grows here and never drops below its present height; buttons are laid
		// out after the height is final because they are positioned from the bottom edge.
		height = Math.max(contentView.height + extraHeight + titleHeight + 4 + this.extraHeight, height);
		layoutButtons();
	}

	public void paint(Graphics g)
	{
		if(fillBackground)
		{
			// The fill skips the title band, which gets its own gradient.
			int titleOffset = title != null ? titleHeight : 0;
			g.setColor(fillColor);
			g.fillRect(x + 1, y + titleOffset, width - 1, height - titleOffset);
		}
		if(title != null)
		{
			int titleBand0 = 12;
			int titleBand1 = 13;
			int titleText = 15;
			int topLine = 14;
			int sideLine = 16;
			// Dialog windows use a second set of palette entries for the same title parts.
			if(this instanceof Dialog)
			{
				titleBand0 = 47;
				titleBand1 = 48;
				titleText = 50;
				topLine = 49;
				sideLine = 51;
			}
			int maxWidth = width - 4 - 4;
			// The bottomPad layout draws top, left and bottom frame lines and leaves the right
			// side open; the other layout draws top, left and right and leaves the bottom open.
			if(Lightpilot.currentScreen.bottomPad > 0)
			{
				UiUtil.drawGradientBand(g, x + 1, y + 1, width - 2, titleHeight - 1, titleBand0, titleBand1);
				g.setColor(Colors.palette[titleText]);
				ListScreen.hintStyle.drawTextTop(g, ListScreen.hintStyle.truncate(title, maxWidth), x + width / 2, y + 2 + (titleHeight - ListScreen.hintStyle.lineHeight) / 2);
				g.setColor(Colors.palette[sideLine]);
				g.drawLine(x + 2, y, x + width - 1, y);
				g.drawLine(x + 1, y + 1, x + 1, y + 1);
				g.drawLine(x, y + 2, x, y + height - 2);
				g.drawLine(x + 2, y + height, x + width - 1, y + height);
				g.drawLine(x + 1, (y + height) - 1, x + 1, (y + height) - 1);
			} else
			{
				UiUtil.drawGradientBand(g, x + 1, y + 1, width - 2, titleHeight - 1, titleBand0, titleBand1);
				g.setColor(Colors.palette[titleText]);
				ListScreen.hintStyle.drawTextTop(g, ListScreen.hintStyle.truncate(title, maxWidth), x + width / 2, y + 2 + (titleHeight - ListScreen.hintStyle.lineHeight) / 2);
				g.setColor(Colors.palette[sideLine]);
				g.drawLine(x + 2, y, x + width - 2, y);
				g.drawLine(x + 1, y + 1, x + 1, y + 1);
				g.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
				g.drawLine(x, y + 2, x, y + height - 1);
				g.drawLine(x + width, y + 2, x + width, y + height - 1);
			}
			g.setColor(Colors.palette[topLine]);
			g.drawLine(x + 1, y + titleHeight, x + width - 1, y + titleHeight);
		}
		// The overlay is drawn with the incoming clip, the children are drawn clipped below the
		// title line, and the clip is reset to the whole display at the end so later painting is
		// not cut off.
		paintOverlay(g);
		clipToScreen(g);
		super.paint(g);
		Display display = Lightpilot.getDisplay();
		display.paintForeground(g);
		if(title != null)
		{
			g.setClip(x + 1, y, width - 1, height);
			UiUtil.drawTiledImage(g, "/titleFading.png", x, y + titleHeight, width, 0);
		}
		g.setClip(0, 0, ((Displayable) (display)).getWidth(), ((Displayable) (display)).getHeight());
	}

	public void clipToScreen(Graphics g)
	{
		if(title != null)
		{
			int topLine = title != null ? titleHeight : 0;
			g.setClip(x, y + topLine + 1, width, height - topLine - 1);
		} else
		{
			g.setClip(x, y + 1, width, height - 1);
		}
	}

	public void paintOverlay(Graphics g)
	{
	}

	public void clearControls()
	{
		primaryButton = null;
		secondaryButton = null;
		if(contentView != null)
			contentView.release();
		// The view is released before its reference is cleared, so a later setContent builds a
		// fresh one.
		contentView = null;
	}

	public void centerOnScreen(float hideProgress)
	{
		// Screen id 4 gets no inset; other screens get 26 px, used only when centring vertically
		// in the bottomPad layout.
		int inset = Lightpilot.getCurrentScreenId() == 4 ? 0 : 26;
		int animationOffset = 0;
		ListScreen sm = Lightpilot.currentScreen;
		int screenWidth = sm.getInnerHeight();
		int screenHeight = sm.height - sm.rightPad;
		if(sm.bottomPad > 0)
		{
			int maxOffsetX = screenWidth;
			// A hideProgress of -1 means no animation; otherwise the offset runs from the full
			// distance at 0 down to none at 1. In the bottom-aligned branch, height 100 and
			// rightPad 20 at progress 0.5 give an offset of 60.
			if(hideProgress != -1F)
				animationOffset = (int)((1.0F - hideProgress) * (float)maxOffsetX);
			setPosition((screenWidth - width) + animationOffset, (screenHeight - height + inset) / 2);
		} else
		{
			int maxOffsetY = height + sm.rightPad;
			if(hideProgress != -1F)
				animationOffset = (int)((1.0F - hideProgress) * (float)maxOffsetY);
			setPosition((screenWidth - width) / 2, (screenHeight - height) + animationOffset);
		}
	}

	public boolean isModal()
	{
		return false;
	}
}
