/*
 * Edits a StringValue with multi-tap phone keys and paints it as one line or as wrapped lines with
 * a cursor and a border. mapKeyCode() handles cursor movement, clear, mode switching, directly
 * mapped keys and character keys. A character key does not change the source at once; it sets
 * pendingKey and pendingChar, which appear inserted at the cursor. That pending character is
 * committed to the source when another key is pressed, in digit mode, or when paint finds that
 * more than a second has passed. Lines are rebuilt from the display text only when that text
 * changes, and cursorIndex is mapped onto them through cumulative line lengths. The detail command
 * opens a TextEntryDialog on the same source.
 */
package com.bridato.keyboard;

import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.a.stringvalue.StringValue;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;
import com.bridato.ui.command.Command2;

import java.util.Vector;

/** A text field widget with multi-tap key entry.
 *  Its detail command opens a text box dialog for editing the value.
 */
public final class TextInputField
extends Widget
{
	private StringValue source;
	private Color activeTextColor;
	private Color unfocusedBorderColor;
	private Color focusedBorderColor;
	private	Color inactiveTextColor;
	private TextFont activeFont;
	private TextFont inactiveFont;
	private int visibleLines;
	/**
	 * Character index into the editor text, kept between 0 and the text length by the navigation
	 * code.
	 */
	private int cursorIndex;
	/**
	 * Index of the topmost painted line; it is moved one line at a time in multi-line mode.
	 */
	private int firstLine;
	/**
	 * Horizontal pixel shift applied to the text in single-line mode so the cursor stays in view.
	 */
	private int scrollX;
	private String inputMode;
	/**
	 * 0 means nothing is pending; -1000 marks a key found in KeyboardMappings, which is inserted
	 * at once.
	 */
	private int pendingKey;
	private long lastKeyTime;
	private char pendingChar;
	/**
	 * The display text that the lines vector was last built from; a mismatch triggers a rebuild.
	 */
	private String cachedText;
	private String placeholder;
	/**
	 * When true and the source is empty, the placeholder is shown in place of the text; any key
	 * press clears it.
	 */
	private boolean showPlaceholder;
	private Vector lines;
	private TextEntryDialog editor;
	private int padding;
	/**
	 * -1 means no length limit; otherwise character input is accepted only while the text is
	 * shorter than this value.
	 */
	private int maxLength;
	private StringConverter lineConverter;

	public TextInputField(StringValue source, String title)
	{
		ColorRegistry.getColor("white");
		ColorRegistry.getColor("lightGrey");
		this.activeTextColor = ColorRegistry.getColor("black");
		this.unfocusedBorderColor = ColorRegistry.getColor("grey");
		this.focusedBorderColor = ColorRegistry.getColor("grey");
		this.inactiveTextColor = ColorRegistry.getColor("black");
		this.activeFont = TextFont.createBoldSmall();
		this.inactiveFont = TextFont.createBoldSmall();
		this.visibleLines = 1;
		this.cursorIndex = 0;
		this.firstLine = 0;
		this.scrollX = 0;
		this.inputMode = KeyMapper.LOWER_CASE_MODE;
		this.pendingKey = 0;
		this.cachedText = "";
		this.placeholder = "";
		this.showPlaceholder = true;
		this.lines = new Vector();
		this.padding = 3;
		this.maxLength = -1;
		this.lineConverter = new CastStringConverter(this);

		// Seeds one empty line so elementAt(0) works before any text exists; the initial
		// cachedText "" matches the empty display text, so getLines keeps this vector.
		lines.addElement("");
		this.source = source;
		// The dialog edits the same source, so accepted text is what this field paints next.
		editor = new TextEntryDialog(title, source);
		addDetail(new Command2("", 8, 0, editor));
	}

	public final void setInputMode(String inputMode)
	{
		this.inputMode = inputMode;
	}

	public final void paint(PaintContext g)
	{
		// Commits an expired multi-tap character before drawing so it becomes part of the source.
		if (this.hasPendingKey() && this.isKeyExpired())
		{
			this.commitPendingKey();
		}
		g.setColor(this.isVisible() ? this.activeTextColor.toRgb() : this.inactiveTextColor.toRgb());
		TextFont font = this.isVisible() ? this.activeFont : this.inactiveFont;
		font.applyTo(g);
		// Shrinks the clip by padding on both sides while the text is drawn; the call after the
		// loop widens it by the same amounts.
		g.setClip(g.getClipX() + this.padding, g.getClipY(), g.getClipWidth() - (this.padding << 1), g.getClipHeight());

		Vector lines = this.getLines();
		// Draws at most visibleLines lines, starting from firstLine.
		for (int i = this.firstLine; i < lines.size() && i < this.firstLine + this.visibleLines; i++)
		{
			String paintedLine = this.lineConverter.convert(lines.elementAt(i).toString());
			int x = this.padding;
			int y = (i - this.firstLine) * this.activeFont.getHeight() + this.padding;
			g.drawString(paintedLine, x - this.scrollX, y, 20);
		}

		g.setClip(g.getClipX() - this.padding, g.getClipY(), g.getClipWidth() + (this.padding << 1), g.getClipHeight());

		// The cursor is drawn while visible unless the placeholder text is what is displayed.
		if (this.isVisible() && (!this.showPlaceholder || this.placeholder.equals("") || !this.getDisplayText().equals(this.placeholder)))
		{
			g.setColor(ColorRegistry.getColor("black").toRgb());
			int currentLine = this.getCurrentLine();
			int cursorX = 0;
			// The offset is measured within the current line; an offset beyond the line length
			// puts the cursor at the line's full width.
			int cursorIndexInLine = this.getCursorOffsetInLine(currentLine);
			if (cursorIndexInLine > 0)
			{
				String lineText = this.lineConverter.convert(this.getLines().elementAt(currentLine));
				cursorX = cursorIndexInLine > lineText.length() ? this.activeFont.getStringWidth(lineText) : this.activeFont.getStringWidth(lineText.substring(0, cursorIndexInLine));
			}
			// The pending char is already inserted at cursorIndex, but cursorIndex is not advanced
			// until commit, so its width is added. For example, with "ab", cursor 2 and pending
			// 'c', the cursor goes right after 'c'.
			cursorX = cursorX + this.padding + this.getPendingCharWidth();
			cursorX -= this.scrollX;
			// Starts one pixel above the row and ends one pixel below it, two pixels taller than
			// the font height in all.
			int y = (currentLine - this.firstLine) * this.activeFont.getHeight() + this.padding - 1;
			g.drawLine(cursorX, y, cursorX, y + this.activeFont.getHeight() + 2);
		}

		// Without an image the field draws an outer border and an inner border inset by one pixel.
		if (!this.hasImage())
		{
			g.setColor(this.isVisible() ? this.focusedBorderColor.toRgb() : this.unfocusedBorderColor.toRgb());
			g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
			int innerX = 1;
			int innerY = 1;
			int innerWidth = this.getWidth() - this.padding;
			int innerHeight = this.getHeight() - this.padding;
			g.drawRect(innerX, innerY, innerWidth, innerHeight);
		}

		// Black top and left inner edges are drawn over the inner border.
		if (!this.hasImage())
		{
			g.setColor(ColorRegistry.getColor("black").toRgb());
			g.drawLine(1, 1, this.getWidth() - this.padding, 1);
			g.drawLine(1, 1, 1, this.getHeight() - this.padding);
		}
	}

	private int getPendingCharWidth()
	{
		return this.hasPendingKey() ? this.activeFont.getCharWidth(this.pendingChar) : 0;
	}

	/**
	 * While a key is pending, the text includes the pending char inserted at the cursor; otherwise
	 * it is the editor text.
	 */
	private String getDisplayText()
	{
		String returnThis;
		if (this.hasPendingKey()) {
			returnThis = getTextWithPendingChar();
		}
		else
		{
			returnThis = getEditorText();
		}
		return returnThis;
	}

	/**
	 * -1000 also counts as pending here.
	 */
	private boolean hasPendingKey()
	{
		return (pendingKey != 0);
	}

	public final int getPreferredHeight(int width)
	{
		// Padding above and below plus one font height per visible line; for example, padding 3, a
		// 12 px font and 1 line give 18.
		return (padding<<1) + visibleLines * activeFont.getHeight();
	}

	/**
	 * Returns 0 normally, or a non-zero code when navigation hits an edge: 1 for key 1 on the
	 * first line, 2 for key 6 on the last line, 3 for key 5 at the text end, 4 for key 2 at the
	 * start. The steps run in a fixed order: commit, navigation, clear or input, then scrolling.
	 */
	public final int mapKeyCode(int keyCode)
	{
		int result = 0;
		// With a slide or Samsung keyboard, mapped keys insert their character directly
		if (System.getProperty("config.slideStatus") != null || AppProperties.isTrue("samsungkeyboard"))
        {
        	if(KeyboardMappings.getInstance().hasKey(keyCode))
        		pendingKey = -1000;
        }			
		
		showPlaceholder = false;

		// A different key, an expired timeout or digit mode ends the current multi-tap cycle. The
		// -1000 path is excluded because it commits on its own further down.
		if ((pendingKey != -1000) && (this.hasPendingKey() && ((keyCode != pendingKey) || this.isKeyExpired() || inputMode.equals(KeyMapper.DIGIT_MODE))))
		{
			this.commitPendingKey();
		}
		if (keyCode == 5)
		{
			this.cursorIndex++;
			// Clamped at the end of the text; result 3 tells the caller the cursor could not move
			// right.
			if (this.cursorIndex > this.getEditorText().length())
			{
				this.cursorIndex = this.getEditorText().length();
				result = 3;
			}
		}
		if (keyCode == 2)
		{
			this.cursorIndex--;
			if (this.cursorIndex < 0)
			{
				this.cursorIndex = 0;
				result = 4;
			}

		}
		if (keyCode == 6)
		{
			if (this.getLines().size() - 1 > this.getCurrentLine())
			{
				int currentLine = this.getCurrentLine();
				int lineEndOffset =        this.getLineEndOffset(currentLine);
				int cursorOffset =         this.getCursorOffsetInLine(currentLine);
				int nextLineLength =       this.lineConverter.convert(this.getLines().elementAt(currentLine + 1)).length();
				// lineEndOffset of the current line is where the next line starts. The column is
				// kept but clamped to the next line's length. For example, with lines "hello " and
				// "world" and the cursor at 2, the new index is 6 + 2 = 8.
				this.cursorIndex =  lineEndOffset + (cursorOffset > nextLineLength ? nextLineLength : cursorOffset);
				if (this.cursorIndex >= this.getEditorText().length())
					this.cursorIndex = this.getEditorText().length();
			}
			else
				result = 2;
		}
		if (keyCode == 1)
		{
			if (this.getCurrentLine() > 0)
			{
				int currentLine = this.getCurrentLine();
				if (currentLine > 0)
				{
					int startLineoffset =      this.getLineEndOffset(currentLine - 2);
					int previousLineLength =   this.lineConverter.convert(this.getLines().elementAt(currentLine - 1)).length() - 1;
					int cursorOffset =         this.getCursorOffsetInLine(currentLine);
					this.cursorIndex =  startLineoffset + (cursorOffset > previousLineLength
							? previousLineLength : cursorOffset);
					if (this.cursorIndex < 0)
						this.cursorIndex = 0;
				}
			}
			else
				result = 1;
		}
		KeyMapper keyMapper = KeyMapper.getInstance();
		if (KeyMapper.isClearKey(keyCode))
		{
			// Clear while a key is pending only drops the pending character; the source is not
			// touched.
			if (this.hasPendingKey())
			{
				this.pendingKey = 0;
			}
			else
			{
				String c = null;
				// Clear at index 0 leaves the text as it is; otherwise it removes the character
				// before the cursor. For example, "abcd" with the cursor at 2 becomes "a" + "cd" =
				// "acd" with the cursor at 1.
				if (this.cursorIndex == 0)
				{
					c = this.getEditorText();
				}
				else if (this.cursorIndex >= this.getEditorText().length())
				{
					c = this.getEditorText().substring(0, this.getEditorText().length() - 1);
				}
				else
				{
					String before = this.getEditorText().substring(0, this.cursorIndex - 1);
					String after = this.getEditorText().substring(this.cursorIndex, this.getEditorText().length());
					c = before + after;
				}
				this.setText2(c);
				if (this.cursorIndex > 0)
				{
					this.cursorIndex--;
				}
				this.pendingChar = 0;
			}
		}
		else if (pendingKey == -1000)
		{
			// The mapped character is inserted at once, without multi-tap
			if (maxLength == -1 || this.getEditorText().length() <= maxLength - 1)
			{
				String c = KeyboardMappings.getInstance().getKey(keyCode);
				this.pendingChar = c.charAt(0);
				// Commits right away, which inserts the character, clears pendingKey and advances
				// the cursor.
				this.commitPendingKey();
			}
			else
			{
				pendingKey = 0;
			}
		}
		else if (keyMapper.isChangeModeKey(keyCode))
		{
			// The mode cycles lower to upper to digit and back to lower; the preview gets ' ' so
			// no character is highlighted.
			if (inputMode.equals(KeyMapper.LOWER_CASE_MODE))
			{
				this.inputMode = KeyMapper.UPPER_CASE_MODE;
				showPreview("ABC", ' ');
			}
			else if (this.inputMode.equals(KeyMapper.UPPER_CASE_MODE))
			{
				this.inputMode = KeyMapper.DIGIT_MODE;
				showPreview("123", ' ');
			}
			else if (this.inputMode.equals(KeyMapper.DIGIT_MODE))
			{
				this.inputMode = KeyMapper.LOWER_CASE_MODE;
				showPreview("abc", ' ');
			}
		}
		else if (keyMapper.hasCharacter(keyCode, inputMode) && (maxLength == -1 || this.getEditorText().length() <= maxLength - 1))
		{
			String c = keyMapper.getCharacter(keyCode, inputMode);
			// Repeating the same key within the timeout steps to the next character on that key;
			// otherwise the first character is taken. In digit mode the earlier commit has already
			// reset pendingKey, so there is no cycling.
			if (this.pendingKey == keyCode)
			{
				this.pendingChar = nextChar(c, pendingChar);
			}
			else
			{
				this.pendingChar = c.charAt(0);
			}
			this.pendingKey = keyCode;
			SystemUtil.getInstance();
			this.lastKeyTime = SystemUtil.currentTimeMillis();
			// Requests a repaint so paint can commit the character once the one-second timeout has
			// passed.
			RepaintManager.getInstance().scheduleRepaint(1000);
			showPreview(c, pendingChar);
		}

		if (this.isSingleLine())
		{
			String row = this.lineConverter.convert(this.getLines().elementAt(0));
			// x is the pixel width of the text before the cursor. Scrolling right keeps the cursor
			// plus the pending char inside the padded width; scrolling left stops the cursor from
			// going past the left edge.
			int x = this.cursorIndex > 0 && this.cursorIndex <= row.length() ? this.activeFont.getStringWidth(row.substring(0, this.cursorIndex)) : 0;
			if (x - this.scrollX > this.getWidth() - ((this.padding<<1) + this.getPendingCharWidth()))
			{
				this.scrollX = x - (this.getWidth() - (this.padding<<1)) + this.getPendingCharWidth();
			}
			else if (x < this.scrollX)
			{
				this.scrollX = x;
			}
		}
		else
		{
			// Moves the visible window by one line when the cursor's line falls outside it.
			if (this.getCurrentLine() < this.firstLine)
			{
				this.firstLine--;
			}
			if (this.getCurrentLine() >= this.firstLine + this.visibleLines)
			{
				this.firstLine++;
			}
		}
		return result;
	}

	private boolean isSingleLine()
	{
		return visibleLines == 1;
	}

	private int getCursorOffsetInLine(int currentLine)
	{
		int startOffsetInLine = this.getLineEndOffset(currentLine - 1);
		return this.cursorIndex - startOffsetInLine;
	}

	private int getLineEndOffset(int currentLine)
	{
		int returnThis = 0;
		Vector lines = this.getLines();
		for (int i = 0; i <= currentLine; i++)
		{
			returnThis = returnThis + this.lineConverter.convert(lines.elementAt(i)).length();
		}
		return returnThis;
	}

	/**
	 * The current line that the cursor is on. If the field just contains one line, zero is returned.
	 *
	 * @return Line number of the line that the cursor is on
	 */
	private int getCurrentLine()
	{
		Vector lines = this.getLines();
		int lineIndex = 0;
		int editorTextLength;
		for (editorTextLength = 0; this.cursorIndex >= editorTextLength && lineIndex < lines.size(); editorTextLength = editorTextLength + this.lineConverter.convert(lines.elementAt(lineIndex++)).length());
		return lineIndex == 0 ? lineIndex : lineIndex - 1;
	}

	/**
	 * Returns the text that has been entered into the field by the user. If it is a multiline text field, that the text is broken into
	 * lines and returned as a vector of lines.
	 *
	 * @return Vector containin all lines of this field
	 */
	private Vector getLines()
	{
		String displayText = getDisplayText();
		// Rebuilt only when the display text changes, so width changes alone do not re-wrap.
		if (!this.cachedText.equals(displayText))
		{
			this.cachedText = displayText;
			if (this.cachedText.equals("") || this.isSingleLine())
			{
				this.lines = new Vector();
				this.lines.addElement(displayText);
			}
			else
			{
				// Wraps to the widget width minus padding on both sides.
				int maxWidth = this.getWidth() - (padding<<1);
				this.lines = wrapText(displayText, maxWidth);
			}
		}
		return this.lines;
	}

	/**
	 * Splits the input line into several lines so that each line has less pixel length than parameter maxWidth.
	 * The returned Vector has Strings as elements.
	 *
	 * @param line Input line
	 * @param maxWidth Maximum length of the lines in pixels
	 */
	private Vector wrapText(String line, int maxWidth)
	{
		// Needs a non-empty line because of charAt(0); getLines handles "" before calling it.
		// wrapIndex follows the latest word boundary. If no boundary exists since startIndex, the
		// line is cut hard at the overflowing character.
		Vector lines = new Vector();
		int width = 0;
		int startIndex = 0;
		int wrapIndex = 0;
		boolean inWord = isNonSpace(line.charAt(0));
		char c;
		for (int i = 0; i < line.length(); i++)
		{
			c = line.charAt(i);
			width += this.activeFont.getCharWidth(c);
			if (inWord)
			{
				if (!isNonSpace(c))
				{
					inWord = false;
					wrapIndex = i;
				}
			}
			else
			{
				wrapIndex = i;
				if (isNonSpace(c))
				{
					inWord = true;
				}
			}
			if (width > maxWidth)
			{
				if (startIndex == wrapIndex)
				{
					wrapIndex = i;
					lines.addElement(line.substring(startIndex, i));
				}
				else
				{
					lines.addElement(line.substring(startIndex, wrapIndex));
				}
				// The new line starts at wrapIndex, so its running width is reset to the width of
				// the characters from wrapIndex through i.
				width = this.activeFont.getStringWidth(line.substring(wrapIndex, i + 1));
				startIndex = wrapIndex;
			}
		}
		lines.addElement(line.substring(startIndex, line.length()));
		return lines;
	}

	private static boolean isNonSpace(char c)
	{
		return c != ' ';
	}

	private static void showPreview(String label, char pendingChar)
	{
		KeyPreview preview = KeyPreview.getInstance();
		preview.show(label, pendingChar);
	}

	/**
	 * Returns the character after charToLookFor, wrapping to the start. If the character is not
	 * found, the first one is returned. For example, with "abc2", 'c' gives '2' and '2' gives 'a'.
	 */
	private static char nextChar(String chars, char charToLookFor)
	{
		int i = 0;
		for (i = 0; i < chars.length(); i++)
		{
			if (chars.charAt(i) == charToLookFor)
			{
				break;
			}
		}
		int nextIndex = i + 1;
		if (nextIndex >= chars.length())
		{
			nextIndex = 0;
		}
		return chars.charAt(nextIndex);
	}

	private boolean isKeyExpired()
	{
		boolean returnThis;
		// Expired once more than 1000 ms have passed since the last character key; a lastKeyTime
		// of 0 counts as expired.
		if (this.lastKeyTime + 1000L < SystemUtil.getInstance().currentTimeMillis())
		{
			returnThis = true;
		}
		else
		{
			returnThis = false;
		}
		return returnThis;
	}

	private void commitPendingKey()
	{
		// Inserts pendingChar at the cursor into the source, then moves the cursor past it.
		this.pendingKey = 0;
		String text = getTextWithPendingChar();
		setText2(text);
		this.cursorIndex++;
	}

	public final void hide()
	{
		super.hide();
	}

	private String getEditorText()
	{
		String editorText;
		// Reading the text while the field is hidden and idle turns the placeholder back on.
		if (!this.isVisible() && this.isKeyExpired())
		{
			this.showPlaceholder = true;
		}
		// The placeholder is used only when the source is empty.
		if (this.showPlaceholder && this.source.getValue().equals(""))
		{
			editorText = this.placeholder;
		}
		else
		{
			editorText = source.getValue();
		}
		return editorText;
	}

	private void setText2(String text)
	{
		source.setValue(text);
	}

	private String getTextWithPendingChar()
	{
		String text = this.getEditorText();
		String returnThis;
		// When the placeholder is displayed, the character goes into the real, empty source at
		// index 0, not into the placeholder text.
		if (text.equals(placeholder))
		{
			text = this.source.getValue();
			this.cursorIndex = 0;
		}
		returnThis = StringUtils.insertAt(text, String.valueOf(this.pendingChar), this.cursorIndex);
		return returnThis;
	}

	public final void show()
	{
		super.show();
		// The cursor and scroll go back to the top unless the display text is unchanged since the
		// last line build and not empty.
		boolean cursorToTop = !(this.getDisplayText().equals(cachedText) && !this.getDisplayText().equals(""));
		if (cursorToTop)
		{
			cursorIndex = 0;
			firstLine = 0;
		}
	}

}
