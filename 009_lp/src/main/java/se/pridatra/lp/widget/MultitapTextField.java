/*
 * Implements a keypad text field. Number keys map to strings of candidate characters, pressing the
 * same key again cycles through them and overwrites the last character, and a timer command
 * accepts the pending character. processKey is the hub: it picks keyChars from the input mode and
 * from the language tables (keysFor, getKeyChars, mergeChars), then edits value and caretPos.
 * paint reads the same fields to draw the text, the caret and a tooltip listing the candidates.
 * value is a plain String in left-to-right locales and a WrappedText in right-to-left ones, and
 * both processKey and paint branch on that. keyChars, cycleIndex and lastKeyCode form the shared
 * multitap state, which resetMultitap clears on timeout, on focus loss, on some caret moves and
 * after keys with a single candidate.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.WrappedText;

/**
 * ChoiceBox subclass, displaying a text-entry widget controlled by the
 * phone's keypad. The user types text using multiple taps, i.e. repeatedly
 * pressing the same key to cycle through the characters associated with it.
 * The characters offered depend on the current input language, and
 * right-to-left text is supported.
 */
public class MultitapTextField extends ChoiceBox
implements se.pridatra.lp.com.ActionListener {

	/**
	 * True on Sony Ericsson Java platforms with a version above 8.45.
	 */
	private static final boolean useNokiaMode = isSonyEricssonPlatform();
	
	/**
	 * Reads the platform property and parses its characters from index 3 up to index 6 (or the
	 * end) as a float. For example, if those characters are "8.5", then 8.5 > 8.45 gives true. A
	 * missing or too-short property throws in substring and unparsable text throws in parseFloat.
	 * Both cases land in the catch, which logs the error and returns false.
	 */
	private static boolean isSonyEricssonPlatform()
	{
		String sePlatformValue = System.getProperty("com.sonyericsson.java.platform");
		try
		{
			float seVersion = 
				Float.parseFloat(sePlatformValue.substring(3, Math.min(sePlatformValue.length(), 6)));
			return seVersion > 8.45f; 
		}
		catch(Exception e)
		{
			Lightpilot.logError("useNokiaMode", e);
			return false;
		}
	}

	private int charIndex = 0;
	/**
	 * -1 means no caret, and paint then draws the text without one. The constructor sets it to 0
	 * and edits keep it between 0 and the text length. paint clamps it if the text has shrunk
	 * since.
	 */
	private int caretPos = -1;
	/** The possible characters that can be selected as the next
	 * character, as a String. */
	private String keyChars = null;
	/** The code of the last pressed key. Used to cycle through the
	 * possible characters in a multitap scenario. */
	private int lastKeyCode = 0;
	/**
	 * Index into keyChars of the character currently shown. It is -1 while keyChars holds a mode
	 * label or after focus is gained, and paint then highlights nothing.
	 */
	private int cycleIndex = 0;
	/**
	 * 0 - "Abc"
	 * 1 - "ABC"
	 * 2 - "abc"
	 * 3 - "123"
	 */
	private int inputMode = 0;
	/**
	 * Only the mode-switch branch of processKey checks this flag; when it is false, that key no
	 * longer changes inputMode.
	 */
	public boolean multitapEnabled = true;
	/**
	 * Set when the mode key is pressed, and while it is true in mode 0 the next typed character is
	 * uppercased. Caret moves, deletes, a new key after a cycled one and the 903 timer command all
	 * clear it.
	 */
	private boolean multitapPending = false;
	/**
	 * Per-character widths of keyChars, reused between right-to-left paints and reallocated only
	 * when the length of keyChars changes.
	 */
	private int[] charWidths = new int[0];
	/**
	 * In mode 0, uppercases a character typed right after a space.
	 */
	public boolean capitalizeAfterSpace = false;
	public short timerId = -1;
	/**
	 * Each flag is true only when the locale property equals the two-letter code exactly, ignoring
	 * case.
	 */
	public static boolean isFrench = "fr".equalsIgnoreCase(System.getProperty("microedition.locale"));
	public static boolean isGerman = "de".equalsIgnoreCase(System.getProperty("microedition.locale"));

	/**
	 * List, text and time styles start in numeric mode 3, and the time style also turns off the
	 * mode-switch key. caretPos starts at the beginning of the empty field.
	 */
	public MultitapTextField( WidgetScreen screen, String caption, boolean showText, int style) {
		super(screen, caption, showText, style);
		caretPos = 0;
		if (style == TYPE_LIST || style == TYPE_TEXT || style == TYPE_TIME) {
			inputMode = 3;
			if (style == TYPE_TIME) {
				multitapEnabled = false;
			}
		}
	}

	/**
	 * Moves the caret to the end of the new text. value must be non-null because its toString is
	 * called. Unlike setValue(String), this overload never wraps the value into WrappedText and
	 * ignores inlineMode.
	 */
	public void setValue(Object value) {
		this.value = value;
		caretPos = value.toString().length();
	}

	/**
	 * Draws the framed box, then the text clipped to the box, then the dropdown arrow, caption and
	 * footnote, and last, while focused, a tooltip of the candidate characters. Focus here also
	 * requires TextInput to be active, and in that case different palette entries are used for
	 * frame and text.
	 */
	public void paint(Graphics g, int x, int y) {
		int frameIdx1 = 100;
		int frameIdx2 = 96;
		int fontColor = 97;
		boolean hasFocus = focused && TextInput.isActive();
		if (hasFocus) {
			frameIdx1 = 104;
			frameIdx2 = 102;
			fontColor = 103;
		}
		// Corner rounding scales with height: a 20-pixel box uses 5.
		int round = height / 4;
		MapUtil.drawShadedPanel(g, x, y, width, height, round, frameIdx1, frameIdx2);
		if (hasFocus) {
			g.setColor(Colors.palette[105]);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		} else {
			int frameColor = Colors.palette[101];
			if (frameColor != -1) {
				g.setColor(frameColor);
				g.drawRect(x, y, width - 1, height - 1);
			}
		}
		g.setColor(Colors.palette[fontColor]);
		int padding = this.getInnerPadding();
		int textY = y + 2 + (height - WidgetScreen.boldFont.lineHeight) /  2;
		boolean hasArrow = popup != null && popup.getItemCount() > (inlineMode ? 1 : 1);
		String text = value == null ? "" : value.toString();
		int paddingLeftRight = 0;
		// The arrow's width plus a 2-pixel gap is reserved so the text doesn't run under the
		// arrow.
		if (hasArrow) paddingLeftRight += getArrowImage().getWidth() + 2;
		int clipWidth = width - 2 - paddingLeftRight;
		// textX is the rightmost text pixel. Left-to-right text scrolls so the caret never passes
		// it, and right-to-left text starts there and grows leftwards.
		int textX = x + paddingLeftRight + clipWidth - 1;
		// Clip the paintable area, so long texts don't get rendered outside the
		// edit box.
		int indent = Settings.getLocale().rightToLeft ? paddingLeftRight : 0;
		// In right-to-left locales the arrow sits on the left, so the clip starts after it.
		g.setClip(x+indent, y, clipWidth, height);
		if (text == null) text = "";
		int startX = Settings.getLocale().rightToLeft? textX : x + padding + 1;
	    // Inline-mode placeholders, made of a string-table entry in angle brackets, use the scroll
	    // font instead of the bold one.
	    TextRenderer textFont = inlineMode && (text.equals("<"+StringTable.strings[21]+">") || text.equals("<"+StringTable.strings[22]+">"))
	    	? WidgetScreen.scrollMetrics : WidgetScreen.boldFont;
	    // No caret is drawn without focus or when caretPos is -1. Right-to-left text is
	    // right-aligned by subtracting its width from startX.
	    if (caretPos == -1 || !hasFocus) {
	    	if (Settings.getLocale().rightToLeft) {
	    		textFont.drawText(g, text, startX - textFont.measureWidth(text), textY);
	    	} else {
	    		textFont.drawText(g, text, startX, textY);
	    	}
	    } else {
	    	// Editable text, with caret.
	    	if (caretPos > text.length()) {
	    		caretPos = text.length();
	    	}
	    	// For right-to-left wrapped text, lines are laid out right to left from startX, each
	    	// one's width subtracted before it is drawn. Only the caret's line is split at its
	    	// column, leaving a 2-pixel gap for the caret. On a blank line the left part is drawn
	    	// first; otherwise the right part is.
	    	if (Settings.getLocale().rightToLeft && value instanceof WrappedText) {
	    		int column = ((WrappedText) value).columnAt(caretPos);
	    		int lineIndex = ((WrappedText) value).lineIndexAt(caretPos);
	    		int lineY = textY;
	    		int caretX = startX;
	    		boolean foundLine = false;
	    		for (int i = 0, len = ((WrappedText) value).lineCount(); i < len; i++) {
	    		    String lineText = ((WrappedText) value).textAt(i);
	    		    if (i != lineIndex) {
	    		    	caretX -= textFont.measureWidth(lineText);
	    				textFont.drawText(g, lineText, caretX, lineY);
	    				continue;
	    		    }
	    		    boolean lineIsBreak = ((WrappedText) value).isBlankAt(i);
	    		    String leftText = lineText.substring(0, column);
	    		    String rightText = lineText.substring(column, lineText.length());
	    		    caretX -= textFont. measureWidth(lineIsBreak ? leftText : rightText);
	    			textFont.drawText(g, lineIsBreak ? leftText : rightText, caretX, lineY);
	    			caretX -= 2;
	    		    g.drawLine(caretX, lineY - 2, caretX, lineY + textFont.lineHeight - 2);
		    		caretX -= textFont.measureWidth(lineIsBreak ? rightText : leftText);
		    		foundLine = true;
	    			textFont.drawText(g, lineIsBreak ? rightText : leftText, caretX, lineY);
	    		}
	    		// If no line matched the caret's line index, the caret is drawn at the leftmost x
	    		// reached after all lines.
	    		if (!foundLine) {
	    			g.drawLine(caretX, lineY - 2, caretX, lineY + textFont.lineHeight - 2);
	    		}
	    		
	    	} else {
	    		// Single-line case: the caret sits leftWidth pixels from startX, and when that
	    		// passes the box edge, text and caret shift together by the overflow. Example for
	    		// left-to-right: startX 10, leftWidth 120 and textX 100 give caretX 130 and offset
	    		// 30, so caretX becomes 100 and startX becomes -20, hiding the first 30 pixels
	    		// behind the clip.
	    		String leftText = text.substring(0, caretPos);
	    		String rightText = text.substring(caretPos);
	    		int leftWidth = textFont.measureWidth(leftText);
	    		int caretX = Settings.getLocale().rightToLeft ? startX - leftWidth : startX + leftWidth;
	    		if (Settings.getLocale().rightToLeft) {
	    			// Right-to-left mirror of the same rule: the caret is kept at or to the right
	    			// of the inner left edge past the arrow.
	    			if (caretX < x + padding + 1 + paddingLeftRight) {
	    				int offset = x + padding + 1 + paddingLeftRight - caretX; 
	        			caretX += offset;
	        			startX += offset;
	    			}
	    		} else {
		    		if (caretX > textX) {
		    			int offset = caretX - textX; 
		    			caretX -= offset;
		    			startX -= offset;
		    		}
	    		}
	    		// The caret is a vertical line one line height tall, starting 2 pixels above
	    		// textY. The text after it is drawn 2 pixels beyond it so the two don't overlap.
	    		g.drawLine(caretX, textY - 2, caretX, textY + textFont.lineHeight - 2);
	    		if (Settings.getLocale().rightToLeft) {
	    			textFont.drawText(g, leftText, startX - textFont.measureWidth(leftText), textY);
	    			textFont.drawText(g, rightText, caretX - 2 - textFont.measureWidth(rightText), textY);
	    		} else {
	    			textFont.drawText(g, leftText, startX, textY);
	    			textFont.drawText(g, rightText, caretX + 2, textY);
	    		}
	    	}
	    }
		
		// Restores a full-screen clip, because the arrow, caption, footnote and tooltip lie
		// outside the text clip.
		Displayable disp = Lightpilot.getDisplayable();
		g.setClip(0, 0, disp.getWidth(), disp.getHeight());

		int arrowMidX = x + width - padding;
		int arrowMidY = y + height / 2;
		if (hasArrow) {
			Image img = getArrowImage();
			if (Settings.getLocale().rightToLeft) {
				g.drawImage(img, x + padding, arrowMidY, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
			} else {
				g.drawImage(img, arrowMidX, arrowMidY, javax.microedition.lcdui.Graphics.RIGHT|javax.microedition.lcdui.Graphics.TOP);
			}
			arrowMidX -= img.getWidth() + 2;
		}
		// The caption is drawn right-aligned just above the box, in captionColor unless that is
		// -1.
		if (showCaption) {
			g.setColor(captionColor != -1 ? captionColor :
				Colors.palette[98]);
			int ypos = y - WidgetScreen.scrollMetrics.lineHeight;
			WidgetScreen.scrollMetrics.drawText(g, caption, x + width - WidgetScreen.scrollMetrics.measureWidth(caption), ypos);
		}
		// The footnote appears below the box only while focused, aligned to the reading side of
		// the locale.
		if (footnote != null && hasFocus) {
			g.setColor(footnoteColor != -1 ? footnoteColor :
				Colors.palette[99]);
			if (Settings.getLocale().rightToLeft) {
				WidgetScreen.smallFont.drawText(g, footnote, x + width - WidgetScreen.smallFont.measureWidth(footnote), y + height + 2);
			} else {
				WidgetScreen.smallFont.drawText(g, footnote, x, y + height + 2);
			}
		}

		// The tooltip appears only while focused and with more than one candidate. processKey
		// commits single-character keys at once, so they never need it.
		if (keyChars == null || !hasFocus || keyChars.length() <= 1) {
			return;
		}
		TextRenderer font = WidgetScreen.scrollMetrics;
		String text1 = "";
		String text2 = "";
		int t1 = 0;
		int t2 = 0;
		// Right-to-left tooltip: candidates read from the right, so the highlight's right edge
		// sits tooltipLeft (the width of all earlier candidates) in from the box's right edge.
		if (Settings.getLocale().rightToLeft) {
			if (charWidths.length != keyChars.length()) {
				charWidths = new int[keyChars.length()];
			}
			int total = 0;
			int tooltipLeft = 0, tooltipRight = 0;
			for (int i=0; i<keyChars.length(); i++) {
				charWidths[i] = font.measureWidth("" + keyChars.charAt(i));
				total += charWidths[i];
				if (i < cycleIndex) {
					tooltipLeft += charWidths[i];
				} else if (i > cycleIndex) {
					tooltipRight += charWidths[i];
				} else {
					t2 = charWidths[i];
				}
			}
			// The tooltip box is one line plus 3 pixels high and the sum of the widths plus 4
			// wide. It is placed just above the field and 2 pixels left of it.
			int bh = font.lineHeight + 3;
			int bw = total + 4;
			int bx = x - 2;
			int by = y - bh + 1;
			int by2 = by + 3;
			g.setColor(Colors.palette[105]);
			g.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
			if (cycleIndex != -1) {
				g.setColor(Colors.palette[107]);
				g.fillRect(bx + bw - tooltipLeft - 2 - t2, by + 2, t2, bh - 3);
				g.setColor(Colors.palette[108]);
				font.drawText(g, "" + keyChars.charAt(cycleIndex), bx + 1 + bw - tooltipLeft - 2 - 1 - t2, by2);
			}
			g.setColor(Colors.palette[106]);
			// Each candidate is drawn one width further left than the previous one, skipping the
			// highlighted one that was already drawn.
			int cx = bx + 1 + bw - 2 - 1;
			for (int i=0; i<keyChars.length(); i++) {
				cx -= charWidths[i];
				if (i == cycleIndex) continue;
				font.drawText(g, "" + keyChars.charAt(i), cx, by2);
			}
		} else {
			// Left-to-right tooltip: keyChars is split into the part before, the current character
			// and the part after, each measured with 1 pixel of spacing. Example: keyChars "abc2"
			// with cycleIndex 1 gives "a", "b" and "c2". With cycleIndex -1, text1 and text2 stay
			// empty and substring(0) makes text3 the whole label, so nothing is highlighted.
			if (cycleIndex != -1) {
				text1 = keyChars.substring(0, cycleIndex);
				text2 = keyChars.substring(cycleIndex, cycleIndex + 1);
				t1 = font.measureWidth(text1) + 1;
				t2 = font.measureWidth(text2) + 1;
			}
			String text3 = keyChars.substring(cycleIndex + 1);
			int t3 = text3.length() == 0 ? 0 : font.measureWidth(text3) + 1;
			int total = t1 + t2 + t3;
		    int bh = font.lineHeight + 3;
		    int bw = total + 4;
			int bx = x - 2;
			int by = y - bh + 1;
			int by2 = by + 3;
			g.setColor(Colors.palette[105]);
			g.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
			if (cycleIndex != -1) {
				g.setColor(Colors.palette[107]);
				// The highlight box starts right after text1 and is exactly t2 wide.
				g.fillRect(bx + t1 + 2, by + 2, t2, bh - 3);
				g.setColor(Colors.palette[108]);
				font.drawText(g, text2, bx + t1 + 3, by2);
			}
			g.setColor(Colors.palette[106]);
			font.drawText(g, text1, bx + 3, by2);
			font.drawText(g, text3, bx + t1 + t2 + 3, by2);
		}
	}

	/**
	 * Right-to-left locales store the text as WrappedText, empty when text is null or empty, so
	 * paint and the caret keys can work per line. Other locales store the String itself, which may
	 * be null. The caret jumps to the end only outside inline mode.
	 */
	public void setValue(String text) {
		if (Settings.getLocale().rightToLeft) {
			if (text != null && text.length() > 0) {
				value = new WrappedText(text);
			} else {
				value = new WrappedText();
			}
		} else {
			value = text;
		}
		if (!inlineMode) {
			caretPos = text == null ? 0 : text.length();
		}
	}

	/**
	 * Returns chars1 followed by each character of chars2 that chars1 lacks, keeping the order of
	 * chars2. Example: "def3" and "defg3" give "def3g". chars1 must be non-null.
	 */
	private String mergeChars(String chars1, String chars2) {
		StringBuffer result = new StringBuffer();
		result.append(chars1);
		int len = chars2.length();
		for (int i = 0 ; i < len ; i++) {
			char chr = chars2.charAt(i);
			if (chars1.indexOf(chr) == -1) {
				result.append(chr);
			}
		}
		return result.toString();
	}

	/**
	 * Returns the characters of a numeric key, merged with those of the
	 * current input language.
	 */
	private String keysFor(int keyCode) {
		// The "en" lookup matches no language branch in getKeyChars, so it yields the default
		// table, and the language table then adds its extra characters after the defaults. The
		// result is null when neither table covers the key, and processKey treats null as a key
		// that types nothing.
		String lang = "en";
		String chars = getKeyChars(keyCode, lang);
		lang = TextInput.getLanguage();
		if (lang != null) {
			String other = getKeyChars(keyCode, lang);
			if (other != null) {
				chars = chars == null ? other : mergeChars(chars,  other);
			}
		}
		return chars;
	}



	/**
	 * Each language branch covers only some keys. A key it doesn't list falls through to the
	 * default switch, so "deu" with KEY_NUM3 gives "def3". Keys outside 2 to 9 in the default
	 * table, such as 0 and 1, give null.
	 */
	private String getKeyChars(int keyCode, String lang) {
		if (lang.equals("deu") || lang.equals("aut")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E42";
			case Canvas.KEY_NUM6 : return "mno\u00F66";
			case Canvas.KEY_NUM8 : return "tu\u00FCv8";
			}
		} else if (lang.equals("esp")) {
			switch (keyCode) {
				case Canvas.KEY_NUM2 : return "abc\u00E72";
				case Canvas.KEY_NUM3 : return "def\u00E9\u00E83";
				case Canvas.KEY_NUM6 : return "mno\u00F16";
			}
		} else if (lang.equals("prt")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E3\u00E2\u00E72";
			case Canvas.KEY_NUM3 : return "def\u00EA\u00E9\u00E83";
			case Canvas.KEY_NUM6 : return "mno\u00F1\u00F4\u00F56";
			}
		} else if (lang.equals("nor")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E5\u00E6\u00E42";
			case Canvas.KEY_NUM6 : return "mno\u00F8\u00F66";
			}
		} else if (lang.equals("den")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E5\u00E4\u00E62";
			case Canvas.KEY_NUM6 : return "mno\u00F6\u00F86";
			case Canvas.KEY_NUM9 : return "wxyz9";
			}
		} else if (lang.equals("ita")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E02";
			case Canvas.KEY_NUM3 : return "def\u00E8\u00E93";
			case Canvas.KEY_NUM6 : return "mno\u00F2\u00F36";
			}
		} else if (lang.equals("fra")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E2\u00E72";
			case Canvas.KEY_NUM3 : return "de\u00E9\u00E8\u00EA\u00EBf3";
			case Canvas.KEY_NUM4 : return "ghi\u00EF\u00EE4";
			case Canvas.KEY_NUM6 : return "mno\u00F46";
			case Canvas.KEY_NUM8 : return "tuv\u00FB\u00FC8";
			}
		} else if (lang.equals("pol")) {
			switch (keyCode) {
			case Canvas.KEY_NUM1 : return "1.,-";
			case Canvas.KEY_NUM2 : return "abc\u0105\u0107\u00E4\u00E1\u010D2";
			case Canvas.KEY_NUM3 : return "def\u0119\u010F\u00E9\u011B3";
			case Canvas.KEY_NUM4 : return "ghi\u00ED4";
			case Canvas.KEY_NUM5 : return "jkl\u0142\u013A\u013E5";
			case Canvas.KEY_NUM6 : return "mno\u0144\u00F3\u00F6\u0148\u00F46";
			case Canvas.KEY_NUM7 : return "pqrs\u015B\u0159\u0155\u01617";
			case Canvas.KEY_NUM8 : return "tuv\u00FC\u0165\u00FA\u016F8";
			case Canvas.KEY_NUM9 : return "wxyz\u017A\u017C\u00FD\u017E9";
			}
		} else if (lang.equals("bul")) {
			
			switch(keyCode) {
			case Canvas.KEY_NUM1 : return "1.,-";
			case Canvas.KEY_NUM2 : return "\u0430\u0431\u0432\u0433" + "2abc";
			case Canvas.KEY_NUM3 : return "\u0434\u0435\u0436\u0437" + "3def";
			case Canvas.KEY_NUM4 : return "\u0438\u0439\u043A\u043B" + "4ghi";
			case Canvas.KEY_NUM5 : return "\u043C\u043D\u043E\u043F" + "5jkl";
			case Canvas.KEY_NUM6 : return "\u0440\u0441\u0442\u0443" + "6mno";
			case Canvas.KEY_NUM7 : return "\u0444\u0445\u0446\u0447" + "7pqrs";
			case Canvas.KEY_NUM8 : return "\u0448\u0449\u044A\u044B" + "8tuv";
			case Canvas.KEY_NUM9 : return "\u044C\u044D\u044E\u044F" + "9wxyz";
			}
			
		} else if (lang.equals("grc")) {
			switch(keyCode) {
			case Canvas.KEY_NUM1 : return "1.,-";
			case Canvas.KEY_NUM2 : return "\u03B1\u03B2\u03B3\u03AC" + "2abc";
			case Canvas.KEY_NUM3 : return "\u03B4\u03B5\u03B6\u03AD" + "3def";
			case Canvas.KEY_NUM4 : return "\u03B7\u03B8\u03B9\u03AE\u03AF" + "4ghi";
			case Canvas.KEY_NUM5 : return "\u03BA\u03BB\u03BC" + "5jkl";
			case Canvas.KEY_NUM6 : return "\u03BD\u03BE\u03BF\u03CC" + "6mno";
			case Canvas.KEY_NUM7 : return "\u03C0\u03C1\u03C2\u03C3" + "7pqrs";
			case Canvas.KEY_NUM8 : return "\u03C4\u03C5\u03C6\u03CD" + "8tuv";
			case Canvas.KEY_NUM9 : return "\u03C7\u03C8\u03C9\u03CE" + "9wxyz";
			}
		} else if (lang.equals("are")) {
			switch (keyCode) {
			case Canvas.KEY_NUM2 : return "\u062C\u062D\u062E" + "2abc\u00e5\u00e4";
			case Canvas.KEY_NUM3 : return "\u062F\u0630\u0631\u0632" + "3def";
			case Canvas.KEY_NUM4 : return "\u0633\u0634\u0635\u0636" + "4ghi";
			case Canvas.KEY_NUM5 : return "\u0637\u0638\u0639\u063A" + "5jkl";
			case Canvas.KEY_NUM6 : return "\u0641\u0642\u0643" + "6mno\u00F6";
			case Canvas.KEY_NUM7 : return "\u0644\u0645\u0646" + "7pqrs";
			case Canvas.KEY_NUM8 : return "\u0647\u0648\u064A" + "8tuv\u00FC";
			case Canvas.KEY_NUM9 : return "\u0629\u0649\u0622" + "9wxyz";
			case Canvas.KEY_NUM1 : return "\u0627\u0628\u062A\u062B" + "1.,-";
			}
		}
		switch (keyCode) {
			case Canvas.KEY_NUM2 : return "abc\u00E5\u00E42";
			case Canvas.KEY_NUM3 : return "def3";
			case Canvas.KEY_NUM4 : return "ghi4";
			case Canvas.KEY_NUM5 : return "jkl5";
			case Canvas.KEY_NUM6 : return "mno\u00F66";
			case Canvas.KEY_NUM7 : return "pqrs7";
			case Canvas.KEY_NUM8 : return "tuv\u00FC8";
			case Canvas.KEY_NUM9 : return "wxyz9";
		}
		return null;
	}
	
	/**
	 * Same merging scheme as keysFor, but for typed characters: the character itself, then the
	 * language's variants of it. getAccentedChars never returns null, so mergeChars always gets a
	 * non-null first argument. Example with no language set: 'x' gives "x".
	 */
	public String getLocalizedChars(int keyCode) {
		String lang = "en";
		String chars;
		chars = getAccentedChars(keyCode, lang);
		lang = TextInput.getLanguage();
		if (lang != null) {
			String other = getAccentedChars(keyCode, lang);
			if (other != null)
			{				
				chars = mergeChars(chars,  other);
			}
		}
		return chars;
	}
	
	

	private String getAccentedChars(int keyCode, String lang) {
		Lightpilot.log("BBchars");
		// Return a string with the letter and its accented variants
		String ch = "" + (char)(keyCode);
		if (lang.equals("swe") || lang.equals("fin")) {
			switch (keyCode) {
				case 'A':	ch = "A\u00c5\u00c4"; break;
				case 'O':	ch = "O\u00d6"; break;
				case 'a':	ch = "a\u00e5\u00e4"; break;
				case 'o':	ch = "o\u00f6"; break;
				}
		} else if (lang.equals("deu") || lang.equals("aut")) {
			switch (keyCode) {
			case 'A':	ch = "A\u00c4"; break;
			case 'O':	ch = "O\u00d6"; break;
			case 'U':	ch = "U\u00dc"; break;
			case 'a':	ch = "a\u00e4"; break;
			case 'u':	ch = "u\u00fc"; break;
			case 'o':	ch = "o\u00f6"; break;
			}
		} else if (lang.equals("esp")) {
			Lightpilot.log("esp");
			switch (keyCode) {
			case 'e':	ch = "e\u00E9\u00E8"; break;
			case 'n':	ch = "n\u00F1"; break;
			case 'c':	ch = "c\u00E7"; break;
			case 'E':	ch = "E\u00C9\u00C8"; break;
			case 'N':	ch = "N\u00D1"; break;
			case 'C':	ch = "C\u00C7"; break;
			}
		} else if (lang.equals("prt")) {
			switch (keyCode) {
			case 'E':	ch = "E\u00CA\u00C9\u00C8"; break;
			case 'O':	ch = "O\u00D4\u00D5"; break;
			case 'N':	ch = "N\u00D1"; break;
			case 'A':	ch = "A\u00C3\u00C2"; break;
			case 'C' :	ch = "C\u00C7"; break;
			case 'e':	ch = "e\u00ea\u00e9\u00e8"; break;
			case 'o':	ch = "o\u00f4\u00f5"; break;
			case 'a':	ch = "a\u00e3\u00e2"; break;
			case 'c' :	ch = "c\u00e7"; break;
			case 'n':	ch = "n\u00f1"; break;
			}
		} else if (lang.equals("nor")) {
			switch (keyCode) {
			case 'A':	ch = "A\u00c5\u00c6\u00c4"; break;
			case 'a':	ch = "a\u00e5\u00e6\u00e4"; break;
			case 'O':	ch = "O\u00d8\u00d6"; break;
			case 'o':	ch = "o\u00f8\u00f6"; break;
			}
		} else if (lang.equals("den")) {
			switch (keyCode) {
			case 'A':	ch = "A\u00c5\u00c4\u00c6"; break;
			case 'O':	ch = "O\u00d6\u00d8"; break;
			case 'a':	ch = "a\u00e5\u00e4\u00e6"; break;
			case 'o':	ch = "o\u00f6\u00f8"; break;
			}
		} else if (lang.equals("ita")) {
			switch (keyCode) {
			case 'E':	ch = "E\u00C9\u00C8"; break;
			case 'O':	ch = "O\u00D2\u00D3"; break;
			case 'A':	ch = "A\u00C0"; break;
			case 'e':	ch = "e\u00E9\u00E8"; break;
			case 'o':	ch = "o\u00F2\u00F3"; break;
			case 'a':	ch = "a\u00E0"; break;
			}
		} else if (lang.equals("fra")) {
			switch (keyCode) {
			case 'E':	ch = "E\u00CA\u00C9\u00C8\u00CB"; break;
			case 'U':	ch = "U\u00DB\u00DC"; break;
			case 'O':	ch = "O\u00D4"; break;
			case 'A':	ch = "A\u00C2"; break;
			case 'C' :	ch = "C\u00C7"; break;
			case 'e':	ch = "e\u00ea\u00e9\u00e8\u00eb"; break;
			case 'u':	ch = "u\u00fb\u00fc"; break;
			case 'o':	ch = "o\u00f4"; break;
			case 'a':	ch = "a\u00e2"; break;
			case 'c' :	ch = "c\u00e7"; break;
			}
		} else if (lang.equals("pol")) {
			switch (keyCode) {
			case 'a':	ch = "a\u0105"; break;
			case 'o':	ch = "o\u00f3"; break;
			case 'c' :	ch = "c\u0107"; break;
			case 's':	ch = "s\u015b"; break;
			case 'l':	ch = "l\u0142"; break;
			case 'n':	ch = "n\u0144"; break;
			case 'e':	ch = "e\u0119"; break;
			case 'A':	ch = "A\u0104"; break;
			case 'O':	ch = "O\u00D3"; break;
			case 'C' :	ch = "C\u0106"; break;
			case 'S':	ch = "S\u015A"; break;
			case 'L':	ch = "L\u0141"; break;
			case 'N':	ch = "N\u0143"; break;
			case 'E':	ch = "E\u0118"; break;
			case 'Z':	ch = "Z\u0179\u017B"; break;
			case 'z':	ch = "z\u017a\u017c"; break;
			}
			
		} else if (lang.equals("bul")) {
			
			switch(keyCode) {
				case 'Q':	ch = "Q\u042F"; break;
				case 'W':	ch = "W\u0412"; break;
				case 'E':	ch = "E\u0415"; break;
				case 'R':	ch = "R\u0420"; break;
				case 'T':	ch = "T\u0422"; break;
				case 'Y':	ch = "Y\u042A"; break;
				case 'U':	ch = "U\u0423"; break;
				case 'I':	ch = "I\u0418"; break;
				case 'O':	ch = "O\u041E"; break;
				case 'P':	ch = "P\u041F"; break;
				
				case 'A':	ch = "A\u0410"; break;
				case 'S':	ch = "S\u0421"; break;
				case 'D':	ch = "D\u0414"; break;
				case 'F':	ch = "F\u0424"; break;
				case 'G':	ch = "G\u0413"; break;
				case 'H':	ch = "H\u0425"; break;
				case 'J':	ch = "J\u0419"; break;
				case 'K':	ch = "K\u041A"; break;
				case 'L':	ch = "L\u041B"; break;
				
				case 'Z':	ch = "Z\u0417"; break;
				case 'X':	ch = "X\u042C"; break;
				case 'C':	ch = "C\u0426"; break;
				case 'V':	ch = "V\u0416"; break;
				case 'B':	ch = "B\u0411"; break;
				case 'N':	ch = "N\u041D"; break;
				case 'M':	ch = "M\u041C"; break;
				
				case 'q':	ch = "q\u044F"; break;
				case 'w':	ch = "w\u0432"; break;
				case 'e':	ch = "e\u0435"; break;
				case 'r':	ch = "r\u0440"; break;
				case 't':	ch = "t\u0442"; break;
				case 'y':	ch = "y\u044A"; break;
				case 'u':	ch = "u\u0443"; break;
				case 'i':	ch = "i\u0438"; break;
				case 'o':	ch = "o\u043E"; break;
				case 'p':	ch = "p\u043F"; break;
				
				case 'a':	ch = "a\u0430"; break;
				case 's':	ch = "s\u0441"; break;
				case 'd':	ch = "d\u0434"; break;
				case 'f':	ch = "f\u0444"; break;
				case 'g':	ch = "g\u0433"; break;
				case 'h':	ch = "h\u0445"; break;
				case 'j':	ch = "j\u0439"; break;
				case 'k':	ch = "k\u043A"; break;
				case 'l':	ch = "l\u043B"; break;
				
				case 'z':	ch = "z\u0437"; break;
				case 'x':	ch = "x\u044C"; break;
				case 'c':	ch = "c\u0446"; break;
				case 'v':	ch = "v\u0436"; break;
				case 'b':	ch = "b\u0431"; break;
				case 'n':	ch = "n\u043D"; break;
				case 'm':	ch = "m\u043C"; break;
			}
		} else if (lang.equals("gre")) {
			switch(keyCode) {
				case 'E':	ch = "E\u0395"; break;
				case 'R':	ch = "R\u03A1"; break;
				case 'T':	ch = "T\u03A4"; break;
				case 'Y':	ch = "Y\u03A5"; break;
				case 'U':	ch = "U\u0398"; break;
				case 'I':	ch = "I\u0399"; break;
				case 'O':	ch = "O\u039F"; break;
				case 'P':	ch = "P\u03A0"; break;
				
				case 'A':	ch = "A\u0391"; break;
				case 'S':	ch = "S\u03A3"; break;
				case 'D':	ch = "D\u0394"; break;
				case 'F':	ch = "F\u03A6"; break;
				case 'G':	ch = "G\u0393"; break;
				case 'H':	ch = "H\u0397"; break;
				case 'J':	ch = "J\u039E"; break;
				case 'K':	ch = "K\u039A"; break;
				case 'L':	ch = "L\u039B"; break;
				
				case 'Z':	ch = "Z\u0396"; break;
				case 'X':	ch = "X\u03A7"; break;
				case 'C':	ch = "C\u03A8"; break;
				case 'V':	ch = "V\u03A9"; break;
				case 'B':	ch = "B\u0392"; break;
				case 'N':	ch = "N\u039D"; break;
				case 'M':	ch = "M\u039C"; break;
				
				case 'w':	ch = "w\u03C2"; break;
				case 'e':	ch = "e\u03B5"; break;
				case 'r':	ch = "r\u03C1"; break;
				case 't':	ch = "t\u03C4"; break;
				case 'y':	ch = "y\u03C5"; break;
				case 'u':	ch = "u\u03B8"; break;
				case 'i':	ch = "i\u03B9"; break;
				case 'o':	ch = "o\u03BF"; break;
				case 'p':	ch = "p\u03C0"; break;
				
				case 'a':	ch = "a\u03B1"; break;
				case 's':	ch = "s\u03C3"; break;
				case 'd':	ch = "d\u03B4"; break;
				case 'f':	ch = "f\u03C6"; break;
				case 'g':	ch = "g\u03B3"; break;
				case 'h':	ch = "h\u03B7"; break;
				case 'j':	ch = "j\u03BE"; break;
				case 'k':	ch = "k\u03BA"; break;
				case 'l':	ch = "l\u03BB"; break;
				
				case 'z':	ch = "z\u03B6"; break;
				case 'x':	ch = "x\u03C7"; break;
				case 'c':	ch = "c\u03C8"; break;
				case 'v':	ch = "v\u03C9"; break;
				case 'b':	ch = "b\u03B2"; break;
				case 'n':	ch = "n\u03BD"; break;
				case 'm':	ch = "m\u03BC"; break;
			}
		} else if (lang.equals("est")) {
			switch (keyCode) {
			case 'A':	ch = "A\u00c4"; break;
			case 'O':	ch = "O\u00d6\u00d5"; break;
			case 'U':	ch = "U\u00dc"; break;
			case 'a':	ch = "a\u00e4"; break;
			case 'o':	ch = "o\u00f6\u00f5"; break;
			case 'u':	ch = "u\u00fc"; break;
			}
		} else if (lang.equals("lva")) {
			switch (keyCode) {
			case 'A':	ch = "A\u0100"; break;
			case 'C' :	ch = "C\u010C"; break;
			case 'E':	ch = "E\u0112"; break;
			case 'I':	ch = "I\u012A"; break;
			case 'K':	ch = "K\u0136"; break;
			case 'L':	ch = "L\u013B"; break;
			case 'N':	ch = "N\u0145"; break;
			case 'S':	ch = "S\u0160"; break;
			case 'U':	ch = "U\u016A"; break;
			case 'Z':	ch = "Z\u017D"; break;
			case 'a':	ch = "a\u0101"; break;
			case 'c' :	ch = "c\u010D"; break;
			case 'e':	ch = "e\u0113"; break;
			case 'i':	ch = "i\u012B"; break;
			case 'k':	ch = "k\u0137"; break;
			case 'l':	ch = "l\u013C"; break;
			case 'n':	ch = "n\u0146"; break;
			case 's':	ch = "s\u0161"; break;
			case 'u':	ch = "u\u016B"; break;
			case 'z':	ch = "z\u017E"; break;
			}
		} else if (lang.equals("ltu")) {
			switch (keyCode) {
			case 'A':	ch = "A\u0104"; break;
			case 'C':	ch = "C\u010C"; break;
			case 'E':	ch = "E\u0118\u0116"; break;
			case 'I':	ch = "I\u012E"; break;
			case 'S':	ch = "S\u0160"; break;
			case 'U':	ch = "U\u0172\u016A"; break;
			case 'Z':	ch = "Z\u017D"; break;
			case 'a':	ch = "a\u0105"; break;
			case 'c' :	ch = "c\u010D"; break;
			case 'e':	ch = "e\u0119\u0117"; break;
			case 'i':	ch = "i\u012F"; break;
			case 's':	ch = "s\u0161"; break;
			case 'u':	ch = "u\u0173\u016b"; break;
			case 'z':	ch = "z\u017E"; break;
			}
		}

		return ch;
	}

	private boolean isLocked() {
		return false;
	}
	
	public boolean keyPressed(int keyCode, boolean repeat) {
		// Ordinary key entry, without the seek-to-digit behaviour.
		return processKey(keyCode, repeat, false);
	}

	/** @param  repeat  true if repeated key-press.
	 *  @param  seekDigit when true, a repeated key selects the first digit
	 *         among its characters, and the delete key clears the field.
	 */

	public boolean processKey(int keyCode, boolean repeat, boolean seekDigit) {

		// The mode-switch key is pound when useNokiaMode holds and star otherwise. The candidate
		// sets for 0, star and pound below swap on the same flag, so the mode key's own keyChars
		// is always null.
		int BBEDIT_KEY = Canvas.KEY_POUND;
		if (!useNokiaMode) {
			BBEDIT_KEY = Canvas.KEY_STAR;
		}
		
		// Saved before keyChars is replaced, so the mode-switch branch can tell whether a mode
		// label is already on show.
		String oldKeyChars = keyChars;
		// Numeric mode offers digits only, with the 0 and 1 keys adding a few symbols.
		if (inputMode == 3) {	// entering 123
			switch (keyCode) {
				case Canvas.KEY_NUM0:	keyChars = useNokiaMode ?  "0 " : "0+"; break;
				case Canvas.KEY_NUM1:	keyChars = "1.,-:"; break;
				case Canvas.KEY_NUM2:	keyChars = "2"; break;
				case Canvas.KEY_NUM3:	keyChars = "3"; break;
				case Canvas.KEY_NUM4:	keyChars = "4"; break;
				case Canvas.KEY_NUM5:	keyChars = "5"; break;
				case Canvas.KEY_NUM6:	keyChars = "6"; break;
				case Canvas.KEY_NUM7:	keyChars = "7"; break;
				case Canvas.KEY_NUM8:	keyChars = "8"; break;
				case Canvas.KEY_NUM9:	keyChars = "9"; break;
				case Canvas.KEY_STAR:	keyChars = useNokiaMode ? "+" : null; break;
				case Canvas.KEY_POUND:	keyChars = !useNokiaMode ? " " : null; break;
				default	:	keyChars = null;
			}
		} else {
			switch (keyCode) {
				case Canvas.KEY_NUM0:	keyChars = useNokiaMode ?  " 0" : "+0"; break;
				case Canvas.KEY_STAR:	keyChars = useNokiaMode ? "+" : null; break;
				case Canvas.KEY_POUND:	keyChars = !useNokiaMode ? " " : null; break;
				// In left-to-right locales key 1 gives punctuation; right-to-left locales use the
				// language tables instead.
				case Canvas.KEY_NUM1:	
					if (Settings.getLocale().rightToLeft) {
						keyChars = keysFor(keyCode);
						break;
					} else {
						keyChars = ".,-?!@:;'/()1"; 
						break;
					}
				default	:	keyChars = keysFor(keyCode);
			}
		}
		if (isLocked()) {
			BBEDIT_KEY = 1000;
			if (keyCode >= 32 && keyCode <= 255 || keyCode == 8364
				|| keyCode >= 0x600 && keyCode <= 0x6FF) {
				keyChars = getLocalizedChars(keyCode);
			}
		}
		if (inputMode == 3) {
		}
		// Key code 8 only ends the pending multitap and re-lays the popup when it has more than
		// one item. The key is consumed.
		if (keyCode == 8) {
			multitapPending = false;
			if (popup != null && popup.getItemCount() > 1) {
				layoutPopup();
			}
			return true;

		} else if (keyCode == 5 && !inlineMode) {
			// Key code 5, outside inline mode, moves the caret one step forward. For right-to-left
			// WrappedText the step depends on line edges: at a line start the caret jumps to the
			// previous line's end, otherwise it moves one way on break positions and the other way
			// elsewhere.
			multitapPending = false;
			if (Settings.getLocale().rightToLeft && value instanceof WrappedText) {
				WrappedText text = ((WrappedText) value);
	    		boolean isBreak = text.isBreakAt(caretPos);
	    		int lineIndex = text.lineIndexAt(caretPos);
	    		int lineStart = text.lineStartOffset(lineIndex);
	    		if (caretPos == lineStart && lineIndex > 0) {
	    			caretPos = text.lineEndOffset(lineIndex - 1) - (isBreak ? 0 : 1);
	    		} else if (isBreak && caretPos > 0) {
		    		caretPos--; 
	    		} else if (!isBreak && caretPos < getText().length()) {
		    		caretPos++;
	    		}
				requestRepaint();
				return true;
			}
			// A pending multitap character is accepted before the caret moves, so the next press
			// of the same key inserts instead of replacing.
			if (oldKeyChars != null) {
				resetMultitap();
				requestRepaint();
			}
			if (caretPos < getText().length()) {
				caretPos++;
				requestRepaint();
			}
			return true;
		} else if (keyCode == 2 && !inlineMode) {
			// Key code 2 moves the caret one step back and mirrors the right-to-left line logic of
			// key 5. In plain text it returns false when the caret is already at 0.
			multitapPending = false;
			resetMultitap();
			if (Settings.getLocale().rightToLeft && value instanceof WrappedText) {
				WrappedText text = ((WrappedText) value);
	    		boolean isBreak = text.isBreakAt(caretPos);
	    		int lineIndex = text.lineIndexAt(caretPos);
	    		int lineEnd = text.lineEndOffset(lineIndex);
	    		if (caretPos == lineEnd && lineIndex < text.lineCount() - 1) {
	    			caretPos = text.lineStartOffset(lineIndex + 1) - (isBreak ? 1 : 0);
	    		} else if (isBreak && caretPos < getText().length()) {
		    		caretPos++; 
	    		} else if (!isBreak && text.columnAt(caretPos) > (lineIndex < text.lineCount() - 1 ? 0 : 1)) {
		    		caretPos--;
	    		}
				requestRepaint();
				return true;
			}
			if (caretPos > 0) {
				caretPos--;
				requestRepaint();
				return true;
			}
			return false;
			
		} else if (keyCode == BBEDIT_KEY
			&& multitapEnabled && !inlineMode) {
			// The first press shows the current mode's label without changing mode. A press while
			// that label is still in keyChars advances the mode, wrapping from 3 back to 0.
			// Example: in mode 0, one press shows "Abc" and a second switches to mode 1, "ABC".
			if (getModeLabel(inputMode).equals(oldKeyChars)) {
				inputMode = inputMode == 3 ? 0 : inputMode + 1;
			}
			// cycleIndex -1 keeps the tooltip unhighlighted, and multitapPending makes the next
			// character typed in mode 0 uppercase.
			multitapPending = true;
			lastKeyCode = keyCode;
			keyChars = getModeLabel(inputMode);
			cycleIndex = -1;
			Lightpilot.uiState.schedule(this, (short)903);
			requestRepaint();
			return true;

		} else if (!inlineMode && keyChars != null && !repeat) {
			// Character entry. A different key inserts its first candidate at the caret (prepend).
			// The same key again replaces the character before the caret with the next candidate,
			// wrapping back to 0. Example: with keyChars "abc2", pressing 2 three times shows a,
			// then b, then c in one slot.
			boolean prepend = true;
			String currentText = getText();
			if (keyCode == lastKeyCode) {
				prepend = false;
				int length = keyChars.length();
				// With seekDigit set, a repeat jumps straight to the first digit among the
				// candidates instead of cycling.
				if (seekDigit && length > 0) {
					for (int i=0 ; i<length; i++) {
						if (Character.isDigit(keyChars.charAt(i))) {
							cycleIndex = i;
							break;
						}
					}
				} else {
					cycleIndex = cycleIndex >= length - 1 ? 0 : cycleIndex + 1;
				}
			} else {
				// cycleIndex -1 means the previous press was the mode key. multitapPending is kept
				// in that case so the capitalisation rule below still applies.
				if (cycleIndex != -1) {
					multitapPending = false;
				}
				cycleIndex = 0;
			}
			lastKeyCode = keyCode;
			// Mode 1 always uppercases. Mode 0 uppercases at the field start, when replacing the
			// first character, right after a mode-key press, or after a space when
			// capitalizeAfterSpace is set. The space check looks one character back for an insert
			// and two back for a replacement, skipping the character being replaced.
			if (inputMode == 0 &&
				(caretPos == 0 || (caretPos == 1 && !prepend) || multitapPending)
				|| inputMode == 0 && capitalizeAfterSpace && caretPos > 0
				&& currentText.charAt(caretPos - (prepend ? 1 : 2)) == ' '
				|| inputMode == 1) { // uppercase mode
				keyChars = MapUtil.toUpperCaseGreek(keyChars);
			}
			TextInput.pendingText = null;
			// Right-to-left: value is converted to WrappedText first if needed. The candidate is
			// then inserted at caretPos, or replaces the one at caretPos - 1.
			if (Settings.getLocale().rightToLeft) {
				if (value == null) {
					value = new WrappedText();
				} else if (!(value instanceof WrappedText)) {
					value = new WrappedText(value.toString());
				}
				if (prepend) {
					((WrappedText) value).insertChar(
						MapUtil.toArabicPresentation(keyChars.charAt(cycleIndex)),
						caretPos);
					caretPos++;
				} else {
					((WrappedText) value).replaceChar(
						MapUtil.toArabicPresentation(keyChars.charAt(cycleIndex)),
						caretPos - 1);
				}
			} else {
				// A replacement drops the character at caretPos - 1, which the previous press of
				// the same key left just before the caret.
				String leftText = currentText.substring(0,
					prepend ? caretPos : caretPos - 1);
				String rightText = currentText.substring(caretPos);
				char chr  = MapUtil.toArabicPresentation(keyChars.charAt(cycleIndex));
				value = leftText + chr + rightText;
				if (prepend) {
					caretPos++;
				}
			}

			// A key with a single candidate is committed at once. Resetting lastKeyCode makes a
			// repeat of that key insert a new character instead of replacing.
			if (keyChars.length() == 1) {	// finished pressing the key
				resetMultitap();
			} else {
				// Otherwise command 903 is scheduled through uiState twice, once with an 800L
				// argument, and onCode handles it.
				Lightpilot.uiState.schedule(this, (short)903);
				Lightpilot.uiState.schedule(800L, (short)903, this);
			}
			requestRepaint();

			// Returns false after a character edit, unlike the caret and mode branches, which
			// return true.
			return false;

		} else if (keyCode == 268435206 && !inlineMode && !repeat) {
			// Key code 268435206, outside inline mode and ignoring repeats. With seekDigit the
			// whole field is cleared through the String overload of setValue. Otherwise the
			// character before the caret is removed and the caret steps back; nothing happens at
			// caretPos 0.
			multitapPending = false;
			if (seekDigit) {	// delete all field content
				setValue(""); 
			} else if (caretPos > 0) {
				resetMultitap();
				lastKeyCode = keyCode;
				if (Settings.getLocale().rightToLeft) {
					// A non-null plain value is converted to WrappedText before deletion.
					if (!(value instanceof WrappedText) && value != null) {
						value = new WrappedText(value.toString());
					}
					caretPos--;
					((WrappedText) value).deleteChar(caretPos);
				} else {
					String currentText = getText();
					String leftText = currentText.substring(0, caretPos - 1);
					String rightText = currentText.substring(caretPos);
					value = leftText + rightText;
					caretPos--;
				}

				TextInput.setComposing(false);
				Lightpilot.uiState.schedule(this, (short)903);
				Lightpilot.uiState.schedule(800L, (short)903, this);
			}
			return false;
		}

		return false;
	}

	public void onCode(short command) {
		// Command 903 ends a multitap. If Lightpilot.positionTimeout is set and more than 800 has
		// passed since it, the last key is processed again with seekDigit, which replaces the
		// pending character with that key's first digit. Otherwise a pending character is accepted
		// by clearing the multitap state.
		if (command == 903) {
			multitapPending = false;
			long currentTime = System.currentTimeMillis();
			if (Lightpilot.positionTimeout != 0L
				&& currentTime - Lightpilot.positionTimeout > 800L) {
				processKey(lastKeyCode, false, true);
				requestRepaint();
			}  else if (keyChars != null) { // Timed out, the pending character is accepted.
				resetMultitap();
				if (focused) {
					requestRepaint();
				}
			}
		} else super.onCode(command);
	}
	
	private void resetMultitap() {
		// Setting lastKeyCode to 0 makes the next key press insert rather than replace. A null
		// keyChars also hides the tooltip.
		keyChars = null;
		cycleIndex = 0;
		lastKeyCode = 0;
	}
	
	/** Called when the widget has gained focus.
	 */
	public void focusGained(int direction) {
		if (!isLocked()) {
			multitapPending = false;
			// With cycleIndex at -1, no candidate is highlighted when focus returns.
			cycleIndex = -1;
		}
		super.focusGained(direction);
	}

	/** Called when the widget has lost focus.
	*/
	public void focusLost() {
		// Any pending character is accepted as it stands when focus leaves.
		resetMultitap();
		super.focusLost();
	}

	/**
	 * The labels double as keyChars values, so the tooltip shows the mode name and processKey can
	 * compare against it. Unknown modes give null.
	 */
	private String getModeLabel(int mode) {
		switch (mode) {
			case 1 : return "ABC";
			case 2 : return "abc";
			case 3 : return "123";
			case 0 : return "Abc";
			default: return null;
		}
	}

	/**
	 * Empty listener callback; this field takes no action on it.
	 */
	public void onCommandStart(se.pridatra.lp.com.ServerRequest req, int startSeq, int timeout, Object msg) {
	}

	public void onCommandEnd(se.pridatra.lp.com.ServerRequest req, int endSeq, Object msg) {
	}
	
}
