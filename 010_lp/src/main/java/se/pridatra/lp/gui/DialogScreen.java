/*
 * Provides the base for framed popup dialogs drawn over the main screen. Static helpers work out
 * the space left on the main screen from its margins and the host display size, and the
 * constructor sizes the dialog to that width and reserves a header when there is a title.
 * setMessage or setContentPanel lays text into a single content widget, grows viewHeight to fit it
 * and then places the buttons along the bottom edge. paint fills the background, draws the titled
 * header and frame, lets subclasses draw through paintExtra, paints the list items and then the
 * host overlay. positionInScreen places the finished dialog against the right side or the bottom,
 * depending on the main screen margins.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ContentWidget;

public abstract class DialogScreen extends ListScreen {

	/**
	 * Shared header height for all dialogs. It stays 0 until setHeaderHeight is called, and the
	 * constructor reads it, so it must be set before a titled dialog is built.
	 */
	static protected int headerHeight2 = 0;
	public static void setHeaderHeight() {
		headerHeight2 = 30;
	}
	/**
	 * Content width less a 5-pixel margin, and 5 more when the main screen has no right margin; a
	 * content width of 240 with rightMargin 0 gives 230.
	 */
	public static int availableWidth() {
		int sw = Lightpilot.mainScreen.getContentWidth() - 5;
		if (Lightpilot.mainScreen.rightMargin == 0)
			sw -= 5;
		return sw;
	}

	/**
	 * Host height minus 4, minus the larger of the bar height and the top margin capped at 26,
	 * minus the bottom margin, and minus 4 more with a right margin. Example: height 320, bar 20,
	 * topMargin 30, bottomMargin 10, no right margin gives 320 - (4 + 26 + 10) = 280.
	 */
	public static int availableHeight() {
		int y = Lightpilot.mainScreen.topMargin, h = ((Displayable) Lightpilot.getHost())
				.getHeight();
		h -= 4 + Math.max(Formatter.getBarHeight(), Math.min(y, 26))
				+ Lightpilot.mainScreen.bottomMargin;
		if (Lightpilot.mainScreen.rightMargin > 0)
			h -= 4;
		return h;
	}

	private Button okButton = null, cancelButton = null;
	private Button extraButton = null;

	private int footerHeight2 = 0;
	private int innerOffset = 0;

	protected ContentWidget contentPanel = null;

	protected boolean filled = true; // Paint background
	protected int backgroundColor = Colors.palette[6];

	public DialogScreen parentScreen = null;

	public String title2 = Colors.NONE;

	public boolean closable = false;

	/**
	 * The list gets one slot more than itemCount. An untitled dialog starts 3 pixels tall; a
	 * titled one starts at header height plus 10, with its top margin set below the header.
	 */
	public DialogScreen(int itemCount, String title) {
		super(itemCount + 1);

		this.title = title;
		setWrapAround(true);

		width = availableWidth();
		if (title == null) {
			viewHeight = 3;
		} else {
			viewHeight = headerHeight2 + 10;
			topMargin = headerHeight2;
		}
	}

	public void scheduleTimer(long delay) {
		Lightpilot.timer.cancel(this, (short) 901);
		Lightpilot.timer.schedule(delay, (short) 901, this);
	}

	public void setPosition(int x, int y) {
		originX = x;
		originY = y;
	}

	public void growHeight(int delta) {
		viewHeight += delta;
	}

	/**
	 * Buttons are placed from the bottom edge, so this must run after viewHeight is final. The
	 * main row sits 5 pixels above the bottom and the extra button one row higher. With both ok
	 * and cancel, ok gets (width - 15) / 2 and cancel the rest, so the three 5-pixel gaps fit;
	 * width 230 gives ok 107 and cancel 108. The join flags are set on the facing sides of the
	 * pair.
	 */
	protected void layoutButtons() {
		if (okButton != null) {
			if (cancelButton != null) {
				if (extraButton != null) {
					int ew = width - 10;
					extraButton.setBounds(5, viewHeight
							- (ListScreen.headerHeight + 5) * 2, ew,
							ListScreen.headerHeight);
				}

				int okw = (width - 15) / 2;
				int cancelw = width - okw - 15;

				okButton.setBounds(5, viewHeight - ListScreen.headerHeight - 5, okw,
						ListScreen.headerHeight);
				cancelButton.setBounds(width - 5 - cancelw, viewHeight
						- ListScreen.headerHeight - 5, cancelw,
						ListScreen.headerHeight);

				okButton.joinRight = true;
				cancelButton.joinLeft = true;
			} else {
				if (extraButton != null) {
					extraButton.setBounds(5, viewHeight
							- (ListScreen.headerHeight + 5) * 2, width - 10,
							ListScreen.headerHeight);
				}

				okButton.setBounds(5, viewHeight - ListScreen.headerHeight - 5,
						width - 10, ListScreen.headerHeight);
			}
		} else if (extraButton != null) {
			okButton.setBounds(5, viewHeight - ListScreen.headerHeight - 5, width - 10,
					ListScreen.headerHeight);
		}
	}

	/**
	 * Leaves 10 pixels of padding on each side of the dialog.
	 */
	public final int getTextWidth() {
		return width - 20;
	}

	public void setMessage(String text, int height) {
		// Turn escaped \n sequences into real line breaks
		while (true) {
			int idx = text.indexOf("\\n");
			if (idx == -1)
				break;
			text = text.substring(0, idx) + '\n' + text.substring(idx + 2);
		}
		// The text is wrapped to getTextWidth, not to the full dialog width.
		setContentPanel(new TextLayout(text, ListScreen.scrollUnits, getTextWidth()), height);
	}

	/**
	 * The content panel is created once and reused; later calls only replace its text. Its height
	 * is the laid-out text height, capped by what is left of availableHeight after the header,
	 * extraHeight, the footer and 5 pixels.
	 */
	public void setContentPanel(final TextLayout layout, int extraHeight) {
		if (contentPanel == null) {
			contentPanel = new ContentWidget(this);
			addWidget(contentPanel);
		}
		contentPanel.width = width;
		contentPanel.y = headerHeight2 + 2;
		int h = availableHeight() - headerHeight2 - extraHeight
				- footerHeight2 - 5;
		int mh = ListScreen.scrollUnits.lineHeight * 3;

		contentPanel.setText(layout, false);
		contentPanel.height = Math.min(h, contentPanel.contentHeight);
		// Content shorter than three lines still gets three lines of space: with lineHeight 15, mh
		// is 45, so 30 pixels of text give delta 15, which goes into extraHeight while the panel
		// moves down 7 to sit centered.
		if (contentPanel.height < mh) {
			int delta = mh - contentPanel.height;
			extraHeight += delta;
			contentPanel.y += delta / 2;
		}

		// viewHeight only ever grows here, so a size set earlier by the constructor or growHeight
		// is kept.
		viewHeight = Math.max(contentPanel.height + extraHeight + headerHeight2 + 5
				+ footerHeight2, viewHeight);

		layoutButtons();
	}

	public void paint(Graphics g) {
		if (filled) {
			// A titled dialog starts its fill below the header, which the gradient covers instead.
			int hh = title != null ? headerHeight2 : 0;

			g.setColor(backgroundColor);
			g.fillRect(originX + 1, originY + hh, width - 1, viewHeight - hh);
		}

		if (title != null) {
			int c1 = 12, c2 = 13;
			int ct = 15;
			int csep = 14;
			int cframe = 16;

			if (this instanceof MenuScreen) {
				c1 = 46;
				c2 = 47;
				ct = 49;
				csep = 48;
				cframe = 50;
			}

			// The title is truncated to leave 53 pixels when a header icon is drawn and 20
			// otherwise. title2 is compared with Colors.NONE by reference.
			final int INM = title2 == Colors.NONE ? 20 : 53;

			// With a right margin, the frame has top, left and bottom edges and no right edge;
			// otherwise it has top, left and right edges and no bottom. This matches
			// positionInScreen, which docks the dialog to the right in the first case and to the
			// bottom in the second.
			if (Lightpilot.mainScreen.rightMargin > 0) {
				Formatter.fillGradient(g, originX + 1, originY + 1, width - 2, headerHeight2 - 1, c1, c2);

				g.setColor(Colors.palette[ct]);
				font.drawText(g, font.truncateText(title, width - INM),
						originX + 10, originY + 2
								+ (headerHeight2 - font.lineHeight) / 2);

				// Frame
				g.setColor(Colors.palette[cframe]);
				g.drawLine(originX + 2, originY, originX + width - 1, originY);
				g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);

				g.drawLine(originX, originY + 2, originX, originY + viewHeight
						- 2);

				g.drawLine(originX + 2, originY + viewHeight, originX + width
						- 1, originY + viewHeight);
				g.drawLine(originX + 1, originY + viewHeight - 1, originX + 1,
						originY + viewHeight - 1);
			} else {
				Formatter.fillGradient(g, originX + 1, originY + 1, width - 2, headerHeight2 - 1, c1, c2);

				g.setColor(Colors.palette[ct]);
				font.drawText(g, font.truncateText(title, width - INM),
						originX + 10, originY + 2
								+ (headerHeight2 - font.lineHeight) / 2);

				// Frame
				g.setColor(Colors.palette[cframe]);
				g.drawLine(originX + 2, originY, originX + width - 2, originY);
				g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);
				g
						.drawLine(originX + width - 1, originY + 1, originX
								+ width - 1, originY + 1);
				g.drawLine(originX, originY + 2, originX, originY + viewHeight
						- 1);
				g.drawLine(originX + width, originY + 2,
						originX + width, originY + viewHeight - 1);
			}

			g.setColor(Colors.palette[csep]);
			g.drawLine(originX + 1, originY + headerHeight2, originX + width - 1, originY
					+ headerHeight2);

			// The icon named by title2 is drawn near the right end of the header, vertically
			// centered.
			if (title2 != Colors.NONE)
				Formatter.drawIcon(g, originX + width - 10 - 14,
						originY + headerHeight2 / 2, title2, false,
						3);
		}

		paintExtra(g);

		// When scrolling, the clip keeps items scrolled past the top from painting over the
		// header. Afterwards the clip is reset to the whole display so later painting is not cut.
		if (scrollable) {
			setClipToScreen(g);
			super.paint(g);

		} else {
			super.paint(g);
		}

		ScreenHost sh = Lightpilot.getHost();
		sh.paintOverlay(g);
		g.setClip(0, 0, ((Displayable) sh).getWidth(), ((Displayable) sh)
				.getHeight());
	}

	/**
	 * The clip starts one pixel below the header separator line, or one pixel below the top edge
	 * when there is no title.
	 */
	public void setClipToScreen(Graphics g) {
		if (title != null) {
			int hh = headerHeight2;
			g.setClip(originX, originY + hh + 1, width, viewHeight - hh - 1);
		} else
			g.setClip(originX, originY + 1, width, viewHeight - 1);
	}

	public void paintExtra(Graphics g) {
	}

	/**
	 * Drops the buttons and disposes the content panel, so the next setMessage or setContentPanel
	 * call creates a fresh panel.
	 */
	public void onShow() {
		okButton = cancelButton = null;
		if (contentPanel != null)
			contentPanel.dispose();
		contentPanel = null;
	}

	public void positionCentered() {
		positionInScreen(-1);
	}

	/**
	 * An hpos of -1 means no offset. In the right-margin case the dialog's right edge lines up
	 * with the content width and it is centered vertically, with 26 added unless the state is 4;
	 * hpos below 1 shifts it right by (1 - hpos) * cw. Otherwise it is centered horizontally (cw
	 * 240, width 230 gives x 5) and rests on the bottom, with hpos below 1 pushing it down by (1 -
	 * hpos) * (viewHeight + bottomMargin).
	 */
	public void positionInScreen(float hpos) {
		int sh = Lightpilot.getState() == 4 ? 0 : 26, sx = 0, sy = 0;

		ListScreen ls = Lightpilot.mainScreen;
		int cw = ls.getContentWidth();
		int ch = ls.viewHeight - ls.bottomMargin;

		if (ls.rightMargin > 0) {
			if (hpos != -1)
				sx = (int) ((1 - hpos) * cw);
			setPosition(cw - width + sx, (ch - viewHeight + sh) / 2);
		} else {
			if (hpos != -1)
				sy = (int) ((1 - hpos) * (viewHeight + ls.bottomMargin));
			setPosition((cw - width) / 2, ch - viewHeight + sy);
		}
	}

	public boolean isModal() {
		return false;
	}

}
