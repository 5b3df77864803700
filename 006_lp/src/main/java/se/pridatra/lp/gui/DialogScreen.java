/*
 * Shows a bordered dialog box, sized from the root screen width, with an optional title bar, an
 * optional scrolling text area and a row of one or two action buttons along the bottom. The height
 * starts from the header and grows as text and buttons are added. showBlock and addButton both cap
 * the text area's visible height so header, text and buttons fit on the physical screen, and each
 * call re-places the buttons against the new height. paint draws the frame and header, lets
 * subclasses draw through drawContent, then paints the added widgets. onShow drops the buttons and
 * text area, so they must be added again every time the dialog is shown.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.TextArea;

public abstract class DialogScreen extends ItemListScreen
{
	/**
	 * One body-font line plus a 1 px separator, used for the title bar and in every height
	 * calculation below.
	 */
	protected static final int headerHeight = bodyFont.height + 1;
	private ActionButton primaryButton = null;
	private ActionButton secondaryButton = null;
	private int buttonRowHeight = 0;
	private int contentOffset = 0;
	private TextArea textArea = null;
	
	public DialogScreen chained = null;
	
	/**
	 * Margin kept above and below the dialog when the text area is capped to the screen height.
	 */
	private static int screenPadding = 5;

	public static int maxWidth()
	{
		// Leaves 10 px of the root screen's width outside the dialog.
		return Lightpilot.rootScreen.width - 10;
	}
	
	public DialogScreen(int screenId, String title)
	{
		super(screenId + 1);
		this.title = title;
		this.width = maxWidth();
		// The 3 px base covers the bottom border, so a dialog without a title only reserves the
		// frame.
		if (title == null)
		{
			this.height = 3;
		}
		else
		{
			this.height = headerHeight + 3;
		}
	}

	public void startTimer(long delay)
	{
		// Cancels first so at most one tick with id 901 is pending for this dialog; repeated calls
		// restart the delay.
		Lightpilot.timer.cancel(this, (short) 901);
		Lightpilot.timer.schedule(delay, (short) 901, this);
	}

	public void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	public void addHeight(int amount)
	{
		height += amount;
	}

	public ActionButton addButton(String primary, short primaryCommand)
	{
		// Stored before any later showBlock call, which subtracts buttonRowHeight so that text
		// added after the buttons still leaves room for them.
		buttonRowHeight = buttonHeight + 3;
		// If the new row would push the dialog past the screen height, the text area's visible
		// height is reduced instead. The Math.max means the dialog never shrinks here, and this
		// branch does not add the row height separately.
		if (height + buttonRowHeight > Lightpilot.screenManager().getHeight() && textArea != null)
		{
			int maxTextHeight = Lightpilot.screenManager().getHeight() - screenPadding * 2 - headerHeight - contentOffset - buttonRowHeight;
			textArea.visibleHeight = Math.min(maxTextHeight, textArea.contentHeight);
			height = Math.max(textArea.visibleHeight + contentOffset + headerHeight + 3 + buttonRowHeight, height);
		}
		else
		{
			height += buttonRowHeight;
		}
		primaryButton = new ActionButton(this, primary, primaryCommand);
		addWidget(primaryButton);
		layoutButtons();
		return primaryButton;
	}

	public ActionButton addButton(String primary, short primaryCommand, String secondary, short secondaryCommand)
	{
		// Same sizing as the single-button overload; only the widget creation differs.
		buttonRowHeight = buttonHeight + 3;
		if (height + buttonRowHeight > Lightpilot.screenManager().getHeight() && textArea != null)
		{
			int maxTextHeight = Lightpilot.screenManager().getHeight() - screenPadding * 2 - headerHeight - contentOffset - buttonRowHeight;
			textArea.visibleHeight = Math.min(maxTextHeight, textArea.contentHeight);
			height = Math.max(textArea.visibleHeight + contentOffset + headerHeight + 3 + buttonRowHeight, height);
		}
		else
		{
			height += buttonRowHeight;
		}
		primaryButton = new ActionButton(this, primary, primaryCommand);
		secondaryButton = new ActionButton(this, secondary, secondaryCommand);
		addWidget(primaryButton);
		addWidget(secondaryButton);
		layoutButtons();
		// Returns the secondary button, not the primary one.
		return secondaryButton;
	}

	private void layoutButtons()
	{
		// Nothing to place until addButton has been called; showBlock calls this before any
		// buttons may exist.
		if (primaryButton == null)
		{
			return;
		}
		if (secondaryButton != null)
		{
			// Display two buttons
			final int primaryButtonWidth = (width - 3*3) / 2;
			final int secondaryButtonWidth = width - primaryButtonWidth - 3*3; 
			// Buttons sit 3 px above the bottom edge, so this must run after every height change.
			primaryButton  .setBounds(3, height - buttonHeight - 3, primaryButtonWidth,   buttonHeight);
			secondaryButton.setBounds(width - 3 - secondaryButtonWidth, height - buttonHeight - 3, secondaryButtonWidth, buttonHeight);
		}
		else
		{
			// Display a single button
			primaryButton.setBounds(3, height - buttonHeight - 3, width - 6, buttonHeight);
		}
	}
	
	public final int textWidth()
	{
		// The 3 px left margin, item padding and 2 px are subtracted so wrapped lines fit inside
		// the text area.
		return width - 3 - itemPadding - 2;
	}

	public void showText(String text, int offset)
	{
		int i;
		// Turn escaped "\n" sequences into real line breaks.
		while ((i = text.indexOf("\\n")) != -1)
		{
			// Each pass replaces the first two-character backslash-n sequence, so "a\\nb" becomes
			// "a", newline, "b".
			text = text.substring(0, i) + '\n' + text.substring(i + 2);
		}
		showBlock(new TextBlock(text, regularFont, textWidth()), offset);
	}

	public void showBlock(TextBlock textBlock, int offset)
	{
		// The text area is created once per showing and reused by later calls until onShow clears
		// it.
		if (textArea == null)
		{
			textArea = new TextArea(this);
			textArea.width = width;
			addWidget(textArea);
		}
		textArea.top = headerHeight + 2;
		// Room left on screen after padding, header, offset and any button row already added.
		int maxTextHeight = Lightpilot.screenManager().getHeight() - screenPadding * 2 - headerHeight - offset - buttonRowHeight;
		int minTextHeight = regularFont.height * 3;
		textArea.setContent(textBlock, false);
		textArea.visibleHeight = Math.min(maxTextHeight, textArea.contentHeight);
		// Content shorter than three lines still gets three lines of space. Example with a 10 px
		// font: minimum 30, content 12 gives extra 18, the text moves down 9 px and the dialog
		// grows by the full 18, centring the text vertically.
		if (textArea.visibleHeight < minTextHeight)
		{
			int extra = minTextHeight - textArea.visibleHeight;
			offset += extra;
			textArea.top += extra / 2;
		}
		// The dialog only grows here, so a later, shorter block keeps the earlier height.
		height = Math.max(textArea.visibleHeight + offset + headerHeight + 3 + buttonRowHeight, height);
		layoutButtons();
	}

	public void paint(Graphics g)
	{
		// Clear background
		g.setColor(Colors.palette[10]);
		g.fillRect(originX, originY, width, height);
		g.setColor(Colors.palette[17]);
		g.drawRect(originX, originY, width, height);
		g.setColor(Colors.palette[25]);
		// These two lines, one pixel right of and below the frame, draw a drop shadow along the
		// right and bottom edges.
		g.drawLine(originX + width + 1, originY + 1, originX + width + 1, originY + height + 1);
		g.drawLine(originX + 1, originY + height + 1, originX + width + 1, originY + height + 1);

		if (title != null)
		{
			// Header
			g.setColor(Colors.palette[15]);
			g.fillRect(originX + 1, originY + 1, width - 1, headerHeight - 1);
			g.setColor(Colors.palette[16]);
			// The title is centred on the root screen's horizontal midpoint rather than on
			// originX.
			bodyFont.drawCentered(g, bodyFont.truncate(title, width - 4), Lightpilot.rootScreen.width / 2, originY + 2);
			g.setColor(Colors.palette[17]);
			g.drawLine(originX, originY + headerHeight, originX + width, originY + headerHeight);
		}

		drawContent(g);

		if (smoothScroll)
		{
			// Clip to the area below the header.
			g.setClip(originX, originY + headerHeight + 1, width, height - headerHeight - 1);
			super.paint(g);
			ScreenManager d = Lightpilot.screenManager();
			g.setClip(0, 0, d.getWidth(), d.getHeight());
		}
		else
		{
			super.paint(g);
		}
	}

	public void drawContent(Graphics g)
	{
		// render by subclasses
	}
	
	protected void drawCorner(Graphics g)
	{
		ScreenManager d = Lightpilot.screenManager();
		if (d.showCorner)
		{
			if (ScreenManager.isLandscape())
			{
				int y = d.getHeight();
				// On view 5 in unflipped landscape, the corner sits above that screen's bottom bar
				// instead of at the screen bottom.
				if (Lightpilot.currentScreenId() == 5 && !ScreenManager.isFlipped())
				{
					y = GuidanceScreen.bottomBarY;
				}
				Image cornerImage = NavUtils.loadImage("/corner_lr_cross.png");
				g.drawImage(cornerImage, d.getWidth(), y, Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			{
				Image cornerImage = NavUtils.loadImage("/corner_ur_cross.png");
				g.drawImage(cornerImage, d.getWidth(), 26, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	public void onShow()
	{
		// Clears state from the previous showing; subclasses must call addButton and showText
		// again after this.
		primaryButton   = null;
		secondaryButton = null;
		if (textArea != null) textArea.clear();
		textArea = null;
	}
}
