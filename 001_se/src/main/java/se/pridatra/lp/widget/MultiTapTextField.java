/*
 * A text-entry widget for phone keypads: each digit key cycles through a string of candidate
 * characters, with upper and lower case, and the candidate is written at the caret. keyPressed
 * maps a key code to the candidate string in multiTapChars. It then either inserts a new character
 * or replaces the one just typed, and schedules controller code 903 for 800 ms later. The timer
 * comes back through onCode and handleCommand, and ends or redoes the tap. paint reads caretPos,
 * multiTapChars and multiTapIndex to draw the text, the caret and a popup listing the candidates.
 * Right-to-left text is kept in a TextWrapper and drawn segment by segment.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextWrapper;

/**
 * Implements Listener so the controller can deliver the 903 timer code through onCode; the other
 * two Listener callbacks are empty.
 */
public class MultiTapTextField extends ChoiceBox implements Listener {

	/**
	 * Computed once from getDefaultHashMode, which returns false, so '#' yields " ", '*' yields
	 * null and '0' yields "0+" or "+0" in the key tables below.
	 */
	private static final boolean hashKeyMode = getDefaultHashMode();

	/**
	 * Pen icon position relative to the field's left edge, written by paint and read by
	 * pointerEvent to detect taps on the 26 px wide icon.
	 */
	private int iconOffset = 0;
	/**
	 * Character index of the caret in the text; paint draws no caret while it is -1, and the
	 * constructor sets it to 0.
	 */
	private int caretPos = -1;

	/**
	 * Candidate characters of the key being cycled, or the current mode label after a mode switch;
	 * null when no tap is in progress.
	 */
	private String multiTapChars = null;
	/**
	 * Key code of the previous press; a press equal to it replaces the last character instead of
	 * inserting, and resetMultiTap sets it to 0 so the next press always inserts.
	 */
	private int lastKey = 0;
	/**
	 * Index into multiTapChars of the candidate now in the text; -1 while only the mode label is
	 * shown in the popup.
	 */
	private int multiTapIndex = 0;
	// 0 = "Abc", 1 = "ABC", 2 = "abc", 3 = "123"
	private int multiTapMode = 0;
	/**
	 * When false the mode-switch key is not handled, so the field stays in its initial mode
	 * (STYLE_TIME fields).
	 */
	public boolean multiTapEnabled = true;
	/**
	 * True right after a mode switch; in mode 0 the next character is then upper case. Cursor
	 * moves, a different key and the 903 timer clear it.
	 */
	private boolean multiTapPending = false;

	/**
	 * Width cache for the right-to-left popup; paint reallocates it when the candidate count
	 * changes, and keyPressed empties it on each entry.
	 */
	private int[] charWidths = new int[0];

	/**
	 * In mode 0, makes a character typed after a space upper case.
	 */
	public boolean capitalizeNext = false;

	public short pendingEvent = -1;


	/**
	 * Compares the whole locale string, so only a locale of exactly "fr" (any case) sets this
	 * flag.
	 */
	public static boolean frenchLocale = "fr".equalsIgnoreCase(System.getProperty("microedition.locale"));
	public static boolean germanLocale = "de".equalsIgnoreCase(System.getProperty("microedition.locale"));


	/**
	 * Always returns false, which fixes hashKeyMode to false.
	 */
	private static boolean getDefaultHashMode() {
		return false;
	}

	/**
	 * Numeric, phone and time styles start in mode 3 ("123"); time fields also cannot switch mode.
	 */
	public MultiTapTextField(WidgetPanel parent, String caption, boolean multiLine, int style) {
		super(parent, caption, multiLine, style);
		caretPos = 0;

		if ( style == STYLE_NUMERIC
				 || style == STYLE_PHONE
				 || style == STYLE_TIME ) {

			multiTapMode = 3;
			if ( style == STYLE_TIME ) {
				multiTapEnabled = false;
			}
		}
	}

	/**
	 * Moves the caret to the end of the new value; value must not be null, because toString is
	 * called on it.
	 */
	public void setValue(Object value) {
		this.value = value;
		caretPos = value.toString().length();
	}

	public void paint(final Graphics g, int x, int y) {
		// The field is drawn highlighted only when it is the active widget and the canvas has
		// focus; the palette indices for background, line and text follow from that.
		boolean doBold = ((Widget) this).active && canvas.isFocused();
		int bgColorIndex = doBold ? 107 : 103;
		int lineColorIndex = doBold ? 105 : 99;
		int fgColorIndex = doBold ? 106 : 100;

		int radius = height / 4;
		int smallRadius = height / 6;
		DrawUtil.drawRoundedGradient(g, x, y, width, height, smallRadius, bgColorIndex, lineColorIndex);

		// The two rectangles, one pixel apart, give a 2 px frame around the focused field.
		if ( doBold ) {
			g.setColor(Colors.palette[108]);
			g.drawRect(x,                y,                   width - 1, height - 1);
			g.drawRect(x - 1,            y - 1,               width + 1, height + 1);
		} else {
			int color1 = Colors.palette[104];
			// A palette entry of -1 means the unfocused field gets no border.
			if ( color1 != -1 ) {
				g.setColor(color1);
				g.drawRect(x,                y,                   width - 1, height - 1);
			}
		}

		g.setColor(Colors.palette[fgColorIndex]);
		int textX = getPadding();

		// Centres one buttonStyle line vertically, shifted down by 2 px.
		int textY = y + 2 + (height - WidgetPanel.buttonStyle.lineHeight) / 2;

		// Both branches of the ternary give 1, so the arrow shows whenever the option list has
		// more than one item.
		boolean displayArrow = (optionList != null && optionList.getItemCount() > (combo ? 1 : 1));
		String displayText = value == null ? "" : value.toString();

		// Passwords are drawn as asterisks, apart from the character still being cycled (see
		// maskText).
		if ( style == STYLE_PASSWORD ) {

			displayText = maskText(displayText);
		}

		// Text width is the field width less 2 px of border, less the arrow plus 2 px, less 29 px
		// on the icon side; for example width 200 with a 10 px arrow leaves 200-2-12-29 = 157.
		int maxTextWidth = width - 2;
		int imageWidth = 0;
		if ( displayArrow ) {

			imageWidth = getArrowImage().getWidth() + 2;

			maxTextWidth -= imageWidth;
		}

		maxTextWidth -= 29;
		// Rightmost pixel the text may reach; the caret scrolling below keeps the left-to-right
		// caret at or before it.
		int maxRight = x + imageWidth + maxTextWidth - 1;

		// Clips drawing to the text area; right-to-left fields start after the arrow, which is
		// drawn on the left there.
		g.setClip(x + ( Settings.rightToLeft ? imageWidth + 1 : 0 ), y, maxTextWidth, height);

		if ( displayText == null ) {

			displayText = "";
		}

		// Left-to-right text starts after the padding; right-to-left text is anchored at maxRight
		// and drawn leftwards.
		int textStartX = Settings.rightToLeft ? maxRight : x + textX + 1;

		TextStyle style1;

		// The two bracketed placeholder entries of a combo are drawn in scrollStyle instead of
		// buttonStyle.
		if ( combo &&
		     (
			     displayText.equals("<" + TextTable.texts[23] + ">") ||
			     displayText.equals("<" + TextTable.texts[24] + ">")) ) {
			style1 = WidgetPanel.scrollStyle;
		} else {
			style1 = WidgetPanel.buttonStyle;
		}

		// The caret is drawn only while focused; a caret past the end, left from longer text, is
		// clamped to the text length first.
		if ( caretPos != -1 && doBold ) {

			if ( caretPos > displayText.length() ) {
				caretPos = displayText.length();
			}

			if ( style != STYLE_PASSWORD && Settings.rightToLeft && value instanceof TextWrapper ) {

				// Right-to-left text is drawn segment by segment from the right edge
				TextWrapper textWrapper = (TextWrapper) value;
				int offsetInSegment = textWrapper.offsetInSegment(caretPos);
				int segmentBeforeCaret = textWrapper.segmentIndexAt(caretPos);

				// First pass: shift the text so that the caret stays visible
				int cX = textStartX;
				int segCount = textWrapper.getSegmentCount();
				for ( int i = 0; i < segCount; i++ ) {

					String segment = textWrapper.getSegmentText(i);
					if ( i != segmentBeforeCaret ) {
						cX -= style1.getStringWidth(segment);
					} else {

						// In a break segment the part before the caret is placed nearer the right
						// edge; in other segments the part after the caret is.
						boolean isBreak = textWrapper.isSegmentBreak(i);

						String beforeCaret = segment.substring(0, offsetInSegment);
						String afterCaret = segment.substring(offsetInSegment, segment.length());

						cX -= style1.getStringWidth(isBreak ? beforeCaret : afterCaret);
						// The 2 px matches the gap kept for the caret line in the drawing pass.
						cX -= 2;

						if ( cX < x + textX + 1 + imageWidth ) {
							textStartX += (x + textX + 1 + imageWidth) - cX;
						}
					}
				}

				// Second pass draws each segment leftwards from textStartX, as adjusted by the
				// first pass; pixelsPast tracks the left edge of what has been drawn.
				int pixelsPast = textStartX;
				boolean writtenCaret = false;
				int segCount2 = textWrapper.getSegmentCount();
				for ( int i = 0; i < segCount2; i++ ) {

					String segment = textWrapper.getSegmentText(i);
					if ( i != segmentBeforeCaret ) {

						pixelsPast -= style1.getStringWidth(segment);
						style1.drawText(g, segment, pixelsPast, textY);

					} else {
						boolean isBreak = textWrapper.isSegmentBreak(i);

						String beforeCaret = segment.substring(0, offsetInSegment);
						String afterCaret = segment.substring(offsetInSegment, segment.length());

						// The part of the caret segment that lies right of the caret is drawn
						// first, then the caret 2 px further left, then the rest of the segment.
						int renderPastCursor = pixelsPast - style1.getStringWidth(isBreak ? beforeCaret : afterCaret);
						style1.drawText(g, isBreak ? beforeCaret : afterCaret, renderPastCursor, textY);

						renderPastCursor -= 2;
						g.drawLine(renderPastCursor, textY - 2, renderPastCursor, textY + style1.lineHeight - 2);
						writtenCaret = true;

						pixelsPast = renderPastCursor - style1.getStringWidth(isBreak ? afterCaret : beforeCaret);
						style1.drawText(g, isBreak ? afterCaret : beforeCaret, pixelsPast, textY);
					}
				}

				// If no segment held the caret, it is drawn at the left end of the text.
				if ( !writtenCaret ) {
					g.drawLine(pixelsPast, textY - 2, pixelsPast, textY + style1.lineHeight - 2);
				}
			} else {
				// maskText puts a space before a visible non-Arabic character in right-to-left
				// passwords, so the start moves right by one space width to compensate.
				if ( style == STYLE_PASSWORD && Settings.rightToLeft ) {
					if ( multiTapChars != null && multiTapIndex != -1 && !DrawUtil.isArabic(multiTapChars.charAt(multiTapIndex)) ) {
						textStartX += style1.getStringWidth(" ");
					}
				}
				// Text is split at the caret; the caret is drawn between the two parts with a 2 px
				// gap after it.
				String text1 = displayText.substring(0, caretPos);
				String text2 = displayText.substring(caretPos);

				// The caret x is the start plus or minus the width of the text before it; for
				// example a start of 10 and a prefix 40 px wide put a left-to-right caret at 50.
				int cX = style1.getStringWidth(text1);
				int pixelsPast = textStartX;
				if ( Settings.rightToLeft ) {
					pixelsPast -= cX;
				} else {
					pixelsPast += cX;
				}

				// Scroll the text so that the caret stays inside the field
				if ( Settings.rightToLeft ) {
					if ( pixelsPast < x + textX + 1 + imageWidth ) {
						int dx = (x + textX + 1 + imageWidth) - pixelsPast;
						pixelsPast += dx;
						textStartX += dx;
					}
				} else if ( pixelsPast > maxRight ) {

					int dx = pixelsPast - maxRight;
					pixelsPast -= dx;
					textStartX -= dx;
				}

				// The caret runs from 2 px above textY to lineHeight - 2 px below it.
				g.drawLine(pixelsPast, textY - 2, pixelsPast, textY + style1.lineHeight - 2);

				if ( Settings.rightToLeft ) {
					style1.drawText(g, text1, textStartX - style1.getStringWidth(text1), textY);
					// The text after the caret starts 2 px beyond the caret line, so the two do
					// not overlap.
					style1.drawText(g, text2, pixelsPast - 2 - style1.getStringWidth(text2), textY);
				} else {
					style1.drawText(g, text1, textStartX, textY);
					style1.drawText(g, text2, pixelsPast + 2, textY);
				}
			}
		} else if ( Settings.rightToLeft ) {
			style1.drawText(g, displayText, textStartX - style1.getStringWidth(displayText), textY);
		} else {
			style1.drawText(g, displayText, textStartX, textY);
		}

		// Restores a full-canvas clip so the arrow, icon, caption, hint and popup outside the text
		// area are drawn.
		Displayable display = Lightpilot.getCanvas();
		g.setClip(0, 0, display.getWidth(), display.getHeight());

		// Icons are placed from the right edge inside the padding. In left-to-right the arrow
		// takes the right end and the pen icon moves left by the arrow width plus 2.
		int imageRight = x + width - textX;
		int imageTop = y + height / 2;
		if ( displayArrow ) {

			Image image = getArrowImage();

			if ( Settings.rightToLeft ) {
				g.drawImage(image, x + textX, imageTop, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(image, imageRight, imageTop, Graphics.TOP | Graphics.RIGHT);
				imageRight -= image.getWidth() + 2;
			}
		}
		// Stored relative to x, since pointerEvent gets coordinates relative to the field.
		iconOffset = imageRight - x;
		DrawUtil.drawIcon(g, imageRight, imageTop, "inputPen_26x26", 10);

		if ( showCaption ) {

			g.setColor(captionColor != -1 ? captionColor : Colors.palette[101]);
			// The caption goes one scrollStyle line above the field, right-aligned in
			// right-to-left.
			int captionY = y - WidgetPanel.scrollStyle.lineHeight;
			if ( Settings.rightToLeft ) {
				WidgetPanel.scrollStyle.drawText(g, caption, x + width - WidgetPanel.scrollStyle.getStringWidth(caption),
				                     captionY);
			} else {
				WidgetPanel.scrollStyle.drawText(g, caption, x, captionY);
			}
		}

		// The hint shows 2 px below the field, and only while the field is focused.
		if ( hint != null && doBold ) {

			g.setColor(hintColor != -1 ? hintColor : Colors.palette[102]);
			if ( Settings.rightToLeft ) {
				WidgetPanel.bodyStyle.drawText(g, hint, x + width - WidgetPanel.bodyStyle.getStringWidth(hint),
				                   y + height + 2);
			} else {
				WidgetPanel.bodyStyle.drawText(g, hint, x, y + height + 2);
			}
		}

		// Popup listing the characters of the current key
		if ( multiTapChars != null && doBold && multiTapChars.length() > 1 ) {

			final TextStyle style2 = WidgetPanel.scrollStyle;

			String left = "";
			String item = "";

			int leftPx    = 0;
			int itemPx    = 0;

			// Right-to-left popup: candidates run from the right edge leftwards, and leftPx sums
			// the widths of those before the current one, which lie to its right.
			if ( Settings.rightToLeft ) {

				int totalPx = 0;
				int rightPx = 0;

				if ( charWidths.length != multiTapChars.length() ) {
					charWidths = new int[multiTapChars.length()];
				}

				for ( int i = 0; i < multiTapChars.length(); i++ ) {
					charWidths[i] = style2.getStringWidth(String.valueOf(multiTapChars.charAt(i)));
					totalPx += charWidths[i];

					if ( i < multiTapIndex ) {
						leftPx += charWidths[i];
					} else if ( i > multiTapIndex ) {
						rightPx += charWidths[i];
					} else {
						itemPx = charWidths[i];
					}
				}

				int boxHgt = style2.lineHeight + 3;
				int boxWdt = totalPx + 4;

				// An expanded field puts the popup below it, aligned to its right edge; otherwise
				// the popup sits just above it, starting 2 px left of the field.
				int left1 = expanded
				        ?       x + width + 2 - boxWdt
				        : x - 2;

				int top1  = expanded
				        ? y + height
				        : y - boxHgt + 1;

				int textY2  = top1 + 3;

				g.setColor(Colors.palette[108]);
				g.fillRect(left1 + 1,
				           top1 + 1,
				           boxWdt - 2,
				           boxHgt - 2);

				// With index -1 (a mode label) no candidate is highlighted; otherwise the current
				// one gets a highlight box and its own colour.
				if ( multiTapIndex != -1 ) {
					g.setColor(Colors.palette[110]);
					g.fillRect(left1 + boxWdt - leftPx - 2 - itemPx,
					           top1 + 1 + 1,
					           itemPx,
					           boxHgt - 3);

					g.setColor(Colors.palette[111]);
					style2.drawText(g,
					                String.valueOf(multiTapChars.charAt(multiTapIndex)),
					                left1 + 1 + boxWdt - leftPx - 3 - itemPx,
					                textY2);
				}

				g.setColor(Colors.palette[109]);

				// Each character is drawn at charX after subtracting its width, starting 3 px
				// inside the box's right edge, so candidate 0 is the rightmost.
				int charX = left1 + 1 + boxWdt - 3;
				for ( int i = 0; i < multiTapChars.length(); i++ ) {

					charX -= charWidths[i];

					if ( i != multiTapIndex ) {
						style2.drawText(g, String.valueOf(multiTapChars.charAt(i)), charX, textY2);
					}
				}
			}
			else
			{

				// Left-to-right popup, split around the current candidate; for "abc2" at index 1:
				// left "a", item "b", right "c2". Each width gets 1 px of spacing.
				if ( multiTapIndex != -1 ) {

					left = multiTapChars.substring(0, multiTapIndex);
					item = multiTapChars.substring(multiTapIndex, multiTapIndex + 1);

					leftPx  = style2.getStringWidth(left) + 1;
					itemPx  = style2.getStringWidth(item) + 1;
				}

				// With index -1, substring(0) makes the whole label the right part, and left and
				// item stay empty.
				String right = multiTapChars.substring(multiTapIndex + 1);

				// The right part adds no width or spacing when it is empty, for example when the
				// last candidate is selected.
				int totalPx = leftPx + itemPx + (right.length() == 0 ? 0 : style2.getStringWidth(right) + 1);

				int boxHgt = style2.lineHeight + 3;
				int boxWdt = totalPx + 4;

				int left1 = expanded
				        ?       x + width + 2 - boxWdt
				        : x - 2;

				int top1  = expanded
				        ? y + height
				        : y - boxHgt + 1;

				int textY2  = top1 + 3;

				g.setColor(Colors.palette[108]);
				g.fillRect(left1 + 1,
				           top1 + 1,
				           boxWdt - 2,
				           boxHgt - 2);

				if ( multiTapIndex != -1 ) {

					g.setColor(Colors.palette[110]);
					g.fillRect(left1 + leftPx + 2,
					           top1 + 1 + 1,
				                     itemPx,
				                     boxHgt - 3);

					g.setColor(Colors.palette[111]);
					style2.drawText(g,
					                      item,
					                      left1 + leftPx + 3,
					                      textY2);
				}

				g.setColor(Colors.palette[109]);
				style2.drawText(g,
				                      left,
				                      left1 + 3,
				                      textY2);

				style2.drawText(g,
				                      right,
				                      left1 + leftPx + itemPx + 3,
				                      textY2);
			}
		}
	}

	/**
	 * Right-to-left text is always wrapped in a TextWrapper, empty for null or "", while
	 * left-to-right stores the string as given, null included. Non-combo fields put the caret at
	 * the end.
	 */
	public void setText(String text) {
		if ( Settings.rightToLeft ) {

			if ( text != null && text.length() > 0 ) {
				value = new TextWrapper(text, style == STYLE_PASSWORD);
			} else {
				value = new TextWrapper(style == STYLE_PASSWORD);
			}
		}
		else
		{
			value = text;
		}

		if ( !combo ) {
			caretPos = text == null ? 0 : text.length();
		}
	}

	/**
	 * Returns a followed by each character of b not found in a; repeats within b are not removed.
	 * For example "abc" and "caä" give "abcä".
	 */
	private String mergeUnique(String a, String b) {
		StringBuffer sb = new StringBuffer();
		sb.append(a);
		int len = b.length();
		for ( int i = 0; i < len; i++ ) {
			char c = b.charAt(i);
			if ( a.indexOf(c) == -1 ) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Merges the table used for the "en" code with the one for Settings.language. A language with
	 * no own entry for the key falls through to the same shared table, so the merge then adds
	 * nothing.
	 */
	private String getKeyChars(final int a) {
		String base = getLocalChars(a, "en");
		String code = Settings.language;
		if (code != null) {
			String extra = getLocalChars(a, code);
			if (extra != null) {
				base = base == null ? extra : mergeUnique(base, extra);
			}
		}
		return base;
	}

	/**
	 * v is a language code. For a known code, the listed keys return their own string; other keys,
	 * and unknown codes, fall through to the shared table for 2 to 9. Anything else returns null.
	 */
	private String getLocalChars(final int a, final String v) {

		if(v.equals("deu")||v.equals("aut")) {

			switch(a) {
				case '2': return "abc\u00e42";
				case '6': return "mno\u00f66";
				case '8': return "tu\u00fcv8";
			}

		} else

		if(v.equals("esp")) {

			switch(a) {
				case '2': return "abc\u00e72";
				case '3': return "def\u00e9\u00e83";
				case '6': return "mno\u00f16";
			}

		} else

		if(v.equals("prt")) {

			switch(a) {
				case '2': return "abc\u00e3\u00e2\u00e72";
				case '3': return "def\u00ea\u00e9\u00e83";
				case '6': return "mno\u00f1\u00f4\u00f56";
			}

		} else

		if(v.equals("nor")) {

			switch(a) {
				case '2': return "abc\u00e5\u00e6\u00e42";
				case '6': return "mno\u00f8\u00f66";
			}

		} else

		if(v.equals("den")) {

			switch(a) {
				case '2': return "abc\u00e5\u00e4\u00e62";
				case '6': return "mno\u00f6\u00f86";
				case '9': return "wxyz9";
			}

		} else

		if(v.equals("ita")) {

			switch(a) {
				case '2': return "abc\u00e02";
				case '3': return "def\u00e8\u00e93";
				case '6': return "mno\u00f2\u00f36";
			}

		} else

		if(v.equals("fra")) {

			switch(a) {
				case '2': return "abc\u00e2\u00e72";
				case '3': return "de\u00e9\u00e8\u00ea\u00ebf3";
				case '4': return "ghi\u00ef\u00ee4";
				case '6': return "mno\u00f46";
				case '8': return "tuv\u00fb\u00fc8";
			}

		} else

		if(v.equals("bul")||v.equals("rus")) {

			switch(a) {
				case '1': return "1.,-";
				case '2': return "\u0430\u0431\u0432\u04332abc";
				case '3': return "\u0434\u0435\u0436\u04373def";
				case '4': return "\u0438\u0439\u043a\u043b4ghi";
				case '5': return "\u043c\u043d\u043e\u043f5jkl";
				case '6': return "\u0440\u0441\u0442\u04436mno";
				case '7': return "\u0444\u0445\u0446\u04477pqrs";
				case '8': return "\u0448\u0449\u044a\u044b8tuv";
				case '9': return "\u044c\u044d\u044e\u044f9wxyz";
			}

		} else

		if(v.equals("grc")) {

			switch(a) {
				case '1': return "1.,-";
				case '2': return "\u03b1\u03b2\u03b3\u03ac2abc"; case '3': return "\u03b4\u03b5\u03b6\u03ad3def";
				case '4': return "\u03b7\u03b8\u03b9\u03ae\u03af4ghi"; case '5': return "\u03ba\u03bb\u03bc5jkl";
				case '6': return "\u03bd\u03be\u03bf\u03cc6mno"; case '7': return "\u03c0\u03c1\u03c2\u03c37pqrs";
				case '8': return "\u03c4\u03c5\u03c6\u03cd8tuv"; case '9': return "\u03c7\u03c8\u03c9\u03ce9wxyz";
			}

		} else

		if(v.equals("pol")) {

			switch(a) {
				case '1': return "1.,-";
				case '2': return "abc\u0105\u0107\u00e4\u00e1\u010d2";
				case '3': return "def\u0119\u010f\u00e9\u011b3"; case '4': return "ghi\u00ed4"; case '5': return "jkl\u0142\u013a\u013e5";
				case '6': return "mno\u0144\u00f3\u00f6\u0148\u00f46"; case '7': return "pqrs\u015b\u0159\u0155\u01617";
				case '8': return "tuv\u00fc\u0165\u00fa\u016f8";
				case '9': return "wxyz\u017a\u017c\u00fd\u017e9";
			}

		} else

		if(v.equals("are")) {
			switch(a) {
				case '1': return "\u0627\u0628\u062a\u062b1.,-"; case '2': return "\u062c\u062d\u062e2abc\u00e5\u00e4"; case '3': return "\u062f\u0630\u0631\u06323def"; case '4': return "\u0633\u0634\u0635\u06364ghi"; case '5': return "\u0637\u0638\u0639\u063a5jkl";
				case '6': return "\u0641\u0642\u06436mno\u00f6"; case '7': return "\u0644\u0645\u06467pqrs"; case '8': return "\u0647\u0648\u064a8tuv\u00fc"; case '9': return "\u0629\u0649\u06229wxyz";
			}

		}

		// Shared table for keys 2 to 9; it is also used for "en" and for keys a language block
		// does not list.
		switch (a) {
			case '2': return "abc\u00e5\u00e42";
			case '3': return "def3";
			case '4': return "ghi4";
			case '5': return "jkl5";
			case '6': return "mno\u00f66";
			case '7': return "pqrs7";
			case '8': return "tuv\u00fc8";
			case '9': return "wxyz9";
		}

		return null;

	}


	/**
	 * Same merge as getKeyChars but on single-character case variants; base is never null, because
	 * getCountryCaseChars always returns at least the character itself.
	 */
	public String getCharsForKey(final int a) {
		String base = getCountryCaseChars(a, "en");
		String code = Settings.language;
		if (code != null) {
			String extra = getCountryCaseChars(a, code);
			if (extra != null) {
				base = mergeUnique(base, extra);
			}
		}
		return base;
	}

	/**
	 * Starts from the key's own character. For the listed letters of a language, it is replaced by
	 * that letter plus its accented or other-script variants.
	 */
	private String getCountryCaseChars(final int a, final String country) {
		String result = "" + (char)a;

		// Logs every lookup, including both calls made by getCharsForKey.
		Lightpilot.log("[BBchars] keyCode: " + a + " country: " + country + " chars: " + result);

		if(country.equals("swe")||country.equals("fin")) {
			switch (a) {
				case 'A': result = "A\u00c5\u00c4"; break;
				case 'O': result = "O\u00d6"; break;
				case 'a': result = "a\u00e5\u00e4"; break;
				case 'o': result = "o\u00f6"; break;
			}
		} else if(country.equals("deu")||country.equals("aut")) {
			switch (a) {
				case 'A': result = "A\u00c4"; break;
				case 'O': result = "O\u00d6"; break;
				case 'U': result = "U\u00dc"; break;
				case 'a': result = "a\u00e4"; break;
				case 'o': result = "o\u00f6"; break;
				case 'u': result = "u\u00fc"; break;
			}

		} else if (country.equals("esp")) {
			Lightpilot.log("esp");
			switch (a) {
				case 'C': result = "C\u00c7"; break;
				case 'E': result = "E\u00c9\u00c8"; break;
				case 'N': result = "N\u00d1"; break;
				case 'c': result = "c\u00e7"; break;
				case 'e': result = "e\u00e9\u00e8"; break;
				case 'n': result = "n\u00f1"; break;
			}

		} else if (country.equals("prt")) {
			switch (a) {
				case 'A': result = "A\u00c3\u00c2"; break;
				case 'C': result = "C\u00c7"; break;
				case 'E': result = "E\u00ca\u00c9\u00c8"; break;
				case 'N': result = "N\u00d1"; break;
				case 'O': result = "O\u00d4\u00d5"; break;
				case 'a': result = "a\u00e3\u00e2"; break;
				case 'c': result = "c\u00e7"; break;
				case 'e': result = "e\u00ea\u00e9\u00e8"; break;
				case 'n': result = "n\u00f1"; break;
				case 'o': result = "o\u00f4\u00f5"; break;
			}

		} else if (country.equals("nor")) {
			switch (a) {
				case 'A': result = "A\u00c5\u00c6\u00c4"; break;
				case 'O': result = "O\u00d8\u00d6"; break;
				case 'a': result = "a\u00e5\u00e6\u00e4"; break;
				case 'o': result = "o\u00f8\u00f6"; break;
			}

		} else if (country.equals("den")) {
			switch (a) {
				case 'A': result = "A\u00c5\u00c4\u00c6"; break;
				case 'O': result = "O\u00d6\u00d8"; break;
				case 'a': result = "a\u00e5\u00e4\u00e6"; break;
				case 'o': result = "o\u00f6\u00f8"; break;
			}

		} else if (country.equals("ita")) {
			switch (a) {
				case 'A': result = "A\u00c0"; break;
				case 'E': result = "E\u00c9\u00c8"; break;
				case 'O': result = "O\u00d2\u00d3"; break;
				case 'a': result = "a\u00e0"; break;
				case 'e': result = "e\u00e9\u00e8"; break;
				case 'o': result = "o\u00f2\u00f3"; break;
			}

		} else if (country.equals("fra")) {
			switch (a) {
				case 'A': result = "A\u00c2"; break;
				case 'C': result = "C\u00c7"; break;
				case 'E': result = "E\u00ca\u00c9\u00c8\u00cb"; break;
				case 'O': result = "O\u00d4"; break;
				case 'U': result = "U\u00db\u00dc"; break;
				case 'a': result = "a\u00e2"; break;
				case 'c': result = "c\u00e7"; break;
				case 'e': result = "e\u00ea\u00e9\u00e8\u00eb"; break;
				case 'o': result = "o\u00f4"; break;
				case 'u': result = "u\u00fb\u00fc"; break;
			}

		} else if (country.equals("pol")) {
			switch (a) {
				case 'A': result = "A\u0104"; break;
				case 'C': result = "C\u0106"; break;
				case 'E': result = "E\u0118"; break;
				case 'L': result = "L\u0141"; break;
				case 'N': result = "N\u0143"; break;
				case 'O': result = "O\u00d3"; break;
				case 'S': result = "S\u015a"; break;
				case 'Z': result = "Z\u0179\u017b"; break;
				case 'a': result = "a\u0105"; break;
				case 'c': result = "c\u0107"; break;
				case 'e': result = "e\u0119"; break;
				case 'l': result = "l\u0142"; break;
				case 'n': result = "n\u0144"; break;
				case 'o': result = "o\u00f3"; break;
				case 's': result = "s\u015b"; break;
				case 'z': result = "z\u017a\u017c"; break;
			}

		} else if(country.equals("bul")) {
			switch (a) {
				case 'A': result = "A\u0410"; break;
				case 'B': result = "B\u0411"; break;
				case 'C': result = "C\u0426"; break;
				case 'D': result = "D\u0414"; break;
				case 'E': result = "E\u0415"; break;
				case 'F': result = "F\u0424"; break;
				case 'G': result = "G\u0413"; break;
				case 'H': result = "H\u0425"; break;
				case 'I': result = "I\u0418"; break;
				case 'J': result = "J\u0419"; break;
				case 'K': result = "K\u041a"; break;
				case 'L': result = "L\u041b"; break;
				case 'M': result = "M\u041c"; break;
				case 'N': result = "N\u041d"; break;
				case 'O': result = "O\u041e"; break;
				case 'P': result = "P\u041f"; break;
				case 'Q': result = "Q\u042f"; break;
				case 'R': result = "R\u0420"; break;
				case 'S': result = "S\u0421"; break;
				case 'T': result = "T\u0422"; break;
				case 'U': result = "U\u0423"; break;
				case 'V': result = "V\u0416"; break;
				case 'W': result = "W\u0412"; break;
				case 'X': result = "X\u042c"; break;
				case 'Y': result = "Y\u042a"; break;
				case 'Z': result = "Z\u0417"; break;
				case 'a': result = "a\u0430"; break;
				case 'b': result = "b\u0431"; break;
				case 'c': result = "c\u0446"; break;
				case 'd': result = "d\u0434"; break;
				case 'e': result = "e\u0435"; break;
				case 'f': result = "f\u0444"; break;
				case 'g': result = "g\u0433"; break;
				case 'h': result = "h\u0445"; break;
				case 'i': result = "i\u0438"; break;
				case 'j': result = "j\u0439"; break;
				case 'k': result = "k\u043a"; break;
				case 'l': result = "l\u043b"; break;
				case 'm': result = "m\u043c"; break;
				case 'n': result = "n\u043d"; break;
				case 'o': result = "o\u043e"; break;
				case 'p': result = "p\u043f"; break;
				case 'q': result = "q\u044f"; break;
				case 'r': result = "r\u0440"; break;
				case 's': result = "s\u0441"; break;
				case 't': result = "t\u0442"; break;
				case 'u': result = "u\u0443"; break;
				case 'v': result = "v\u0436"; break;
				case 'w': result = "w\u0432"; break;
				case 'x': result = "x\u044c"; break;
				case 'y': result = "y\u044a"; break;
				case 'z': result = "z\u0437"; break;
			}

		} else if(country.equals("rus")) {
			// Unlike the other languages, the "rus" entries put the Latin letter last, so the
			// first candidate offered is not the key's own letter.
			switch (a) {
				case 'A': result = "\u0424\u042bA"; break;
				case 'B': result = "\u0422B"; break;
				case 'C': result = "\u041cC"; break;
				case 'D': result = "\u0410D"; break;
				case 'E': result = "\u041aE"; break;
				case 'F': result = "\u041fF"; break;
				case 'G': result = "\u0420G"; break;
				case 'H': result = "\u041eH"; break;
				case 'I': result = "\u0429I"; break;
				case 'J': result = "\u041bJ"; break;
				case 'K': result = "\u0414K"; break;
				case 'L': result = "\u0416\u0417L"; break;
				case 'M': result = "\u0411M"; break;
				case 'N': result = "\u042cN"; break;
				case 'O': result = "\u042dO"; break;
				case 'P': result = "\u0425\u042aP"; break;
				case 'Q': result = "\u0419\u0426Q"; break;
				case 'R': result = "\u0415\u0401R"; break;
				case 'S': result = "\u0412S"; break;
				case 'T': result = "\u041dT"; break;
				case 'U': result = "\u0428U"; break;
				case 'V': result = "\u0418V"; break;
				case 'W': result = "\u0423W"; break;
				case 'X': result = "\u0421X"; break;
				case 'Y': result = "\u0413Y"; break;
				case 'Z': result = "\u042f\u0427Z"; break;
				case 'a': result = "\u0444\u044ba"; break;
				case 'b': result = "\u0442b"; break;
				case 'c': result = "\u043cc"; break;
				case 'd': result = "\u0430d"; break;
				case 'e': result = "\u043ae"; break;
				case 'f': result = "\u043ff"; break;
				case 'g': result = "\u0440g"; break;
				case 'h': result = "\u043eh"; break;
				case 'i': result = "\u0449i"; break;
				case 'j': result = "\u043bj"; break;
				case 'k': result = "\u0434k"; break;
				case 'l': result = "\u0436\u0437l"; break;
				case 'm': result = "\u0431m"; break;
				case 'n': result = "\u044cn"; break;
				case 'o': result = "\u044do"; break;
				case 'p': result = "\u0445\u044ap"; break;
				case 'q': result = "\u0439\u0446q"; break;
				case 'r': result = "\u0435\u0451r"; break;
				case 's': result = "\u0432s"; break;
				case 't': result = "\u043dt"; break;
				case 'u': result = "\u0448u"; break;
				case 'v': result = "\u0438v"; break;
				case 'w': result = "\u0443w"; break;
				case 'x': result = "\u0441x"; break;
				case 'y': result = "\u0433y"; break;
				case 'z': result = "\u044f\u0447z"; break;
			}

		} else if (country.equals("gre")) {
			switch (a) {
				case 'A': result = "A\u0391"; break;
				case 'B': result = "B\u0392"; break;
				case 'C': result = "C\u03a8"; break;
				case 'D': result = "D\u0394"; break;
				case 'E': result = "E\u0395"; break;
				case 'F': result = "F\u03a6"; break;
				case 'G': result = "G\u0393"; break;
				case 'H': result = "H\u0397"; break;
				case 'I': result = "I\u0399"; break;
				case 'J': result = "J\u039e"; break;
				case 'K': result = "K\u039a"; break;
				case 'L': result = "L\u039b"; break;
				case 'M': result = "M\u039c"; break;
				case 'N': result = "N\u039d"; break;
				case 'O': result = "O\u039f"; break;
				case 'P': result = "P\u03a0"; break;
				case 'R': result = "R\u03a1"; break;
				case 'S': result = "S\u03a3"; break;
				case 'T': result = "T\u03a4"; break;
				case 'U': result = "U\u0398"; break;
				case 'V': result = "V\u03a9"; break;
				case 'X': result = "X\u03a7"; break;
				case 'Y': result = "Y\u03a5"; break;
				case 'Z': result = "Z\u0396"; break;
				case 'a': result = "a\u03b1"; break;
				case 'b': result = "b\u03b2"; break;
				case 'c': result = "c\u03c8"; break;
				case 'd': result = "d\u03b4"; break;
				case 'e': result = "e\u03b5"; break;
				case 'f': result = "f\u03c6"; break;
				case 'g': result = "g\u03b3"; break;
				case 'h': result = "h\u03b7"; break;
				case 'i': result = "i\u03b9"; break;
				case 'j': result = "j\u03be"; break;
				case 'k': result = "k\u03ba"; break;
				case 'l': result = "l\u03bb"; break;
				case 'm': result = "m\u03bc"; break;
				case 'n': result = "n\u03bd"; break;
				case 'o': result = "o\u03bf"; break;
				case 'p': result = "p\u03c0"; break;
				case 'r': result = "r\u03c1"; break;
				case 's': result = "s\u03c3"; break;
				case 't': result = "t\u03c4"; break;
				case 'u': result = "u\u03b8"; break;
				case 'v': result = "v\u03c9"; break;
				case 'w': result = "w\u03c2"; break;
				case 'x': result = "x\u03c7"; break;
				case 'y': result = "y\u03c5"; break;
				case 'z': result = "z\u03b6"; break;
			}
		} else if(country.equals("est")) {
			switch (a) {
				case 'A': result = "A\u00c4"; break;
				case 'O': result = "O\u00d6\u00d5"; break;
				case 'U': result = "U\u00dc"; break;
				case 'a': result = "a\u00e4"; break;
				case 'o': result = "o\u00f6\u00f5"; break;
				case 'u': result = "u\u00fc"; break;
			}
		} else if(country.equals("lva")) {
			switch (a) {
				case 'A': result = "A\u0100"; break;
				case 'C': result = "C\u010c"; break;
				case 'E': result = "E\u0112"; break;
				case 'I': result = "I\u012a"; break;
				case 'K': result = "K\u0136"; break;
				case 'L': result = "L\u013b"; break;
				case 'N': result = "N\u0145"; break;
				case 'S': result = "S\u0160"; break;
				case 'U': result = "U\u016a"; break;
				case 'Z': result = "Z\u017d"; break;
				case 'a': result = "a\u0101"; break;
				case 'c': result = "c\u010d"; break;
				case 'e': result = "e\u0113"; break;
				case 'i': result = "i\u012b"; break;
				case 'k': result = "k\u0137"; break;
				case 'l': result = "l\u013c"; break;
				case 'n': result = "n\u0146"; break;
				case 's': result = "s\u0161"; break;
				case 'u': result = "u\u016b"; break;
				case 'z': result = "z\u017e"; break;
			}
		} else if(country.equals("ltu")) {
			switch (a) {
				case 'A': result = "A\u0104"; break;
				case 'C': result = "C\u010c"; break;
				case 'E': result = "E\u0118\u0116"; break;
				case 'I': result = "I\u012e"; break;
				case 'S': result = "S\u0160"; break;
				case 'U': result = "U\u0172\u016a"; break;
				case 'Z': result = "Z\u017d"; break;
				case 'a': result = "a\u0105"; break;
				case 'c': result = "c\u010d"; break;
				case 'e': result = "e\u0119\u0117"; break;
				case 'i': result = "i\u012f"; break;
				case 's': result = "s\u0161"; break;
				case 'u': result = "u\u0173\u016b"; break;
				case 'z': result = "z\u017e"; break;
			}
		}

		return result;
	}

	/**
	 * Always returns true. keyPressed therefore always uses the direct character path below, and
	 * the reset branch in gainFocus is skipped.
	 */
	public static boolean supportsUnicode() {
		int result = 0;
		return true;
	}


	/**
	 * Central place to handle multitap input.
	 * 
	 * @param pressedKey number of pressed key
	 * @param isRepeat whether this key press is a repeat; no character is entered then
	 */
	public boolean keyPressed(final int pressedKey, final boolean isRepeat) {
		// Ordinary key presses do not use the doResetTap behaviour; the 903 timer path in
		// handleCommand does.
		return keyPressed(pressedKey, isRepeat, false);
	}

	/**
	 * @param doResetTap if true, a repeated key selects the digit among its characters
	 *           and the delete key clears the whole text.
	 */
	public boolean keyPressed(int repressedKey, final boolean isRepeat, final boolean doResetTap) {
		// Phone and numeric fields first map the key through toT9Digit, so the tables below see
		// digit characters.
		if (style == STYLE_PHONE || style == STYLE_NUMERIC) {
			repressedKey = DrawUtil.toT9Digit(repressedKey);
		}
		// Mode-switch key code; '*' while hashKeyMode is false, replaced further down by 1000.
		int hashVal = !hashKeyMode ? '*' : '#';
		String oldChars = multiTapChars;

		// Mode 3 digit table: most keys give only their digit, while '1' and '0' keep a few
		// punctuation or space candidates.
		if (multiTapMode == 3) {
			switch (repressedKey) {
				case '#': multiTapChars = !hashKeyMode ? " " : null; break;
				case '*': multiTapChars = hashKeyMode ? "+" : (String) null; break;
				case '0': multiTapChars = hashKeyMode ? "0 " : "0+"; break;
				case '1': multiTapChars = "1.,-:"; break;
				case '2': multiTapChars = "2"; break;
				case '3': multiTapChars = "3"; break;
				case '4': multiTapChars = "4"; break;
				case '5': multiTapChars = "5"; break;
				case '6': multiTapChars = "6"; break;
				case '7': multiTapChars = "7"; break;
				case '8': multiTapChars = "8"; break;
				case '9': multiTapChars = "9"; break;
				default:
					multiTapChars = null;
			}
		} else {
			switch (repressedKey) {
				case '#':
					multiTapChars = !hashKeyMode ? " " : null;
					break;

				case '*':
					multiTapChars = hashKeyMode ? "+" : null;
					break;

				case '0':
					multiTapChars = hashKeyMode ? " 0" : "+0";
					break;

				case '1':
					// Right-to-left fields take the '1' candidates from the language tables; null
					// unless Settings.language supplies an entry, since the shared table has none
					// for '1'.
					if ( Settings.rightToLeft ) {
						multiTapChars = getKeyChars(repressedKey);
					} else {
						multiTapChars = ".,-?!@:;'/()1";
					}
					break;

				default:
					multiTapChars = getKeyChars(repressedKey);
			}
		}

		// Since supportsUnicode returns true, hashVal becomes 1000. Any code in these ranges gets
		// its candidates from getCharsForKey. For example '2' (50) becomes "2", as no case table
		// lists digits, replacing the keypad strings chosen above.
		if ( supportsUnicode() ) {
			hashVal = 1000;
			if ((repressedKey >= 32 && repressedKey <= 255)
							|| repressedKey == 8364
							|| (repressedKey >= 1536 && repressedKey <= 1791)
			) {
				multiTapChars = getCharsForKey(repressedKey);
			}
		}

		// back key
		if ( repressedKey == 8 ) {

			if (anchor != -1) {
				canvas.handleCommand(anchor, null);
				return true;
			}

			multiTapPending = false;

			if ( optionList != null && optionList.getItemCount() > 1 ) {

				openOptionList();
			}

			return true;
		}

		// cursor right
		if ( repressedKey == 5 && !combo ) {

			multiTapPending = false;

			if ( Settings.rightToLeft && value instanceof TextWrapper ) {

				moveCursorPrevLine();
				repaint();
				return true;
			}

			// A tap in progress is ended, so the next press of the same key inserts a new
			// character instead of replacing one.
			if ( oldChars != null ) {
				resetMultiTap();
				repaint();
			}

			if ( caretPos < getText().length() ) {
				caretPos++;
				repaint();
			}
			return true;
		}

		// cursor left
		if ( repressedKey == 2 && !combo ) {

			multiTapPending = false;
			resetMultiTap();

			if ( Settings.rightToLeft && value instanceof TextWrapper ) {

				moveCursorNextLine();
				repaint();
				return true;
			}

			if ( caretPos > 0 ) {
				caretPos--;
				repaint();
				return true;
			}
			return false;
		}

		// switch between the input modes
		if ( repressedKey == hashVal && multiTapEnabled && !combo ) {

			if ( getCaseLabel(multiTapMode).equals(oldChars) ) {

				multiTapMode = multiTapMode == 3 ? 0 : (multiTapMode + 1);
			}

			multiTapPending = true;
			lastKey = repressedKey;
			this.multiTapChars = getCaseLabel(multiTapMode);
			// Index -1 means no candidate is highlighted and no character was written. The cancel
			// stops any pending 903 timer from ending the label early.
			multiTapIndex = -1;

			Lightpilot.controller.cancel(this, (short) 903);
			repaint();
			return true;
		}

		// Without candidates, and for combos or repeated presses, only the delete code is handled;
		// every other key falls out here unhandled.
		if ( combo || this.multiTapChars == null || isRepeat ) {

			/* SPECIAL OPERATIONS */
			if ( repressedKey == 268435206 && !combo && !isRepeat ) {

				multiTapPending = false;

				// With doResetTap the whole text is cleared. Otherwise the character before the
				// caret is removed and the 903 timer is rescheduled for 800 ms.
				if (doResetTap) {

					setText("");
				}
				else if ( caretPos > 0 ) {
					resetMultiTap();

					lastKey = repressedKey;
					if ( Settings.rightToLeft ) {
						// Right-to-left deletion needs a TextWrapper, so a plain value is
						// converted first.
						if ( !(value instanceof TextWrapper) && value != null ) {
							value = new TextWrapper(value.toString(), style == STYLE_PASSWORD);
						}

						caretPos--;
						((TextWrapper) value).deleteCharAt(caretPos);
					} else {

						String valueStr = getText();

						// Example: "abcd" with caret 2 gives "a" + "cd" = "acd", and the caret
						// moves to 1.
						String text3 = valueStr.substring(0, caretPos - 1);
						String text4 = valueStr.substring(caretPos);

						value = text3 + text4;

						caretPos--;
					}
					repaint();

					Lightpilot.controller.cancel(this, (short) 903);
					Lightpilot.controller.schedule(800L, (short) 903, this);
				}

				return false;
			}

			return false;
		}

		/* MULTITAP OPERATIONS */
		boolean addChar = true;

		String text = getText();

		// A repeat of the last key cycles the character just typed instead of adding one; index 3
		// in "abc2" wraps to 0.
		if ( repressedKey == lastKey ) {

			addChar = false;

			int len = multiTapChars.length();

			// With doResetTap the index jumps to the first digit among the candidates; for "abc2"
			// that is index 3. If there is no digit, the index stays as it was.
			if (doResetTap && len > 0) {

				for (int i = 0; i < len; i++) {

					if (Character.isDigit(multiTapChars.charAt(i))) {
						multiTapIndex = i;
						break;
					}
				}
			}
			else {
				multiTapIndex = multiTapIndex >= len - 1 ? 0 : multiTapIndex + 1;
			}
		}
		else
		{
			// A different key starts a new character at candidate 0, which also ends a pending
			// mode label unless the label (index -1) is still showing.
			if ( multiTapIndex != -1 ) {
				multiTapPending = false;
			}
			multiTapIndex = 0;
		}

		lastKey = repressedKey;

		// Upper case in mode 0 at the start of the text, when replacing the first character, or
		// after a mode switch; with capitalizeNext also after a space; in mode 1 always. The space
		// check looks one position further back when replacing, because the caret is already past
		// the cycled character.
		if ( multiTapMode == 0 &&
		     (caretPos == 0 || (caretPos == 1 && !addChar) || multiTapPending) ||
		     (multiTapMode == 0 && capitalizeNext &&
		      caretPos > 0 &&
		      text.charAt(caretPos - (addChar  ? 1 : 2)) == ' ') ||
		     multiTapMode == 1 ) {

			/* upper case at the start of the text, after a space or in caps mode */
			multiTapChars=DrawUtil.toUpperCaseGreek(multiTapChars);
		}

		// Candidates may have changed, so the popup's width cache is dropped and rebuilt on the
		// next paint.
		charWidths = new int[0];

		if ( Settings.rightToLeft ) {

			// Right-to-left entry works only on a TextWrapper, so a null or plain value is
			// converted before inserting.
			if ( value == null ) {
				value = new TextWrapper(style == STYLE_PASSWORD);
			} else if ( !(value instanceof TextWrapper) ) {
				value = new TextWrapper(value.toString(), style == STYLE_PASSWORD);
			}

			if ( addChar ) {
				((TextWrapper) value).insertChar(DrawUtil.fromPresentationForm(multiTapChars.charAt(multiTapIndex)), caretPos);
				caretPos++;
			} else {
				((TextWrapper) value).setCharAt(DrawUtil.fromPresentationForm(multiTapChars.charAt(multiTapIndex)), caretPos - 1);
			}
		} else {
			// When replacing, the prefix stops one short of the caret to drop the previous
			// candidate; for example "ab" with caret 2 becomes "a" + c.
			String text1 = text.substring(0, addChar  ? caretPos : caretPos - 1);
			String text2 = text.substring(caretPos);

			char c = DrawUtil.fromPresentationForm(multiTapChars.charAt(multiTapIndex));
			value = text1 + c + text2;

			if ( addChar ) {
				caretPos++;
			}
		}

		// Keys with one candidate are committed at once. Otherwise any earlier 903 timer is
		// cancelled and a new one set, so only one is pending.
		if ( multiTapChars.length() == 1 ) {

			resetMultiTap();
		} else {

			Lightpilot.controller.cancel(this, (short) 903);
			Lightpilot.controller.schedule(800L, (short) 903, this);
		}

		repaint();

		// Reports the key as unhandled even after a character was entered.
		return false;
	}

	/**
	 * Moves the caret one step visually left in right-to-left text. At the start of a segment it
	 * jumps to the end of the next segment, one less when the character at the caret is a space.
	 */
	private void moveCursorNextLine() {
		TextWrapper tw = (TextWrapper) value;
		boolean charMirrored = tw.isSpaceAt(caretPos);

		int currentSegment = tw.segmentIndexAt(caretPos);
		int segmentOffset = tw.segmentStart(currentSegment);
		if (caretPos == segmentOffset && currentSegment < tw.getSegmentCount() - 1) {
			// Caret is at the segment boundary and a next segment exists.
			caretPos = tw.segmentEnd(currentSegment + 1) - (charMirrored ? 1 : 0);
		} else if ( charMirrored && caretPos < getText().length() ) {

			caretPos++;
		} else if (!charMirrored && tw.offsetInSegment(caretPos) > (currentSegment < tw.getSegmentCount() - 1 ? 0 : 1)) {

			// If current segment is last, stop one char before end
			caretPos--;
		}
	}

	/**
	 * Mirror of moveCursorNextLine: at the end of a segment it jumps to the start of the previous
	 * one, and otherwise it steps against the direction moveCursorNextLine uses.
	 */
	private void moveCursorPrevLine() {
		TextWrapper tw = (TextWrapper) value;
		boolean charMirrored = tw.isSpaceAt(caretPos);

		int currentSegment = tw.segmentIndexAt(caretPos);
		int segmentOffset = tw.segmentEnd(currentSegment);
		if (caretPos == segmentOffset && currentSegment > 0) {
			// Caret is at the segment boundary and a previous segment exists.
			caretPos = tw.segmentStart(currentSegment - 1) - (charMirrored ? 0 : 1);
		} else if ( charMirrored && caretPos > 0 ) {

			caretPos--;
		} else if (!charMirrored && caretPos < getText().length()) {

			caretPos++;
		}
	}

	/**
	 * Code 903 is the tap timer. Any other code is passed to ChoiceBox.
	 */
	public void handleCommand(short commTask, Object commData) {

		// multitap timer
		if ( commTask == 903 ) {

			multiTapPending = false;

			// If more than 800 ms have passed since Lightpilot.lastTick, the last key is replayed
			// with doResetTap set. Otherwise the tap simply ends and the popup goes.
			if ( Lightpilot.lastTick != 0L && System.currentTimeMillis() - Lightpilot.lastTick > 800L ) {

				keyPressed(lastKey, false, true);

				repaint();
			} else if ( this.multiTapChars != null ) {

				resetMultiTap();

				if ( ((Widget) this).active ) {
					repaint();
				}
			}
		} else {
			super.handleCommand(commTask, commData);
		}
	}

	/**
	 * Ends the tap: the popup disappears, and lastKey 0 makes the next press insert instead of
	 * replace.
	 */
	private void resetMultiTap() {
		this.multiTapChars = null;
		multiTapIndex = 0;
		lastKey = 0;
	}

	/**
	 * The branch resets state only when supportsUnicode is false; the focus change itself is left
	 * to the superclass.
	 */
	public void gainFocus(int previousFocus) {

		if ( !supportsUnicode() ) {

			multiTapPending = false;
			multiTapIndex = -1;
		}

		super.gainFocus(previousFocus);
	}

	/**
	 * Drops any tap in progress, so the next press on return starts a new character.
	 */
	public void deactivate() {

		resetMultiTap();

		super.deactivate();
	}

	/**
	 * Labels shown in the popup while switching mode; keyPressed also compares them to oldChars to
	 * tell a second press from the first.
	 */
	private String getCaseLabel(int mode) {

		switch (mode) {
			case 0: return "Abc";
			case 1: return "ABC";
			case 2: return "abc";
			case 3: return "123";
		}
		return null;
	}

	/**
	 * Event type 1 is ignored, and other events act only when this field is the selected widget.
	 * Each such event makes the field active.
	 */
	public void pointerEvent(int posx, int posy, int eventType) {

		if ( eventType != 1 && canvas.getSelectedWidget() == this ) {

			canvas.setActiveWidget(this);

			if ( eventType == 2 ) {

				// A combo treats type 2 like key 8, opening the list.
				if ( combo ) {

					keyPressed(8, false);
				} else {

					// tap on the pen icon
					if (posx < iconOffset && posx > (iconOffset - 26)) {
						super.keyPressed(8, false);
						return;
					}

					// The outer three arrow widths on the arrow side open the option list when it
					// has any items.
					int arrowZone = getArrowImage().getWidth() * 3;
					if ( (Settings.rightToLeft ? posx < arrowZone : posx > width - arrowZone)
							&& optionList != null && optionList.getItemCount() > 0 ) {

						openOptionList();
					} else {

						// Right-to-left taps are mirrored into a distance from the text start;
						// left-to-right ones are shifted 4 px left.
						if ( Settings.rightToLeft ) {
							posx = posX + width - 2
							       - getPadding() - 1 - posx - 9;
						} else {

							posx -= 4;
						}

						int xc = posx;

						String myValue = value.toString();
						int len = myValue == null ? 0 : myValue.length();

						TextStyle textStyle = WidgetPanel.buttonStyle;

						// place the caret at the tapped character
						int i = 0;
						// The caret goes to the first index whose prefix is wider than xc - 3.
						// With prefixes of 0, 8, 16 and 24 px and xc 26, that is 3; a tap past the
						// text puts the caret at the end.
						while ( i < len ) {

							int xp = textStyle.getStringWidth(myValue.substring(0, i));

							if ( xp > xc - 3 ) {
								break;
							}
							i++;
						}

						caretPos = i;
						repaint();
					}
				}
			} else {
				repaint();
			}
		}
	}

	/**
	 * No reaction to listener events other than onCode.
	 */
	public void onEvent(int eventId, int fileSize, Object eventData) {
	}

	public void onData(int eventId, Object eventData) {
	}

	/**
	 * Timer callback (Lightpilot.controller): the 903 commit runs through handleCommand.
	 */
	public void onCode(short code) {
		handleCommand(code, null);
	}

	/**
	 * Returns one character for each input character. Only the one just typed stays readable,
	 * while a tap is in progress; "abc" with the caret at 3 gives "**c".
	 */
	private String maskText(String displayText) {
		int len = displayText.length();
		StringBuffer asterisks = new StringBuffer();

		// only the character being entered stays readable
		for (int i = 0; i < len; i++) {

			if (multiTapChars != null && i == caretPos - 1) {

				// Right-to-left text gets a space before a visible non-Arabic character, which
				// paint offsets by one space width.
				if ( Settings.rightToLeft && !DrawUtil.isArabic(displayText.charAt(i)) ) {

					asterisks.append(' ');
				}

				asterisks.append(displayText.charAt(i));
			} else {

				asterisks.append('*');
			}
		}

		return asterisks.toString();
	}
}
