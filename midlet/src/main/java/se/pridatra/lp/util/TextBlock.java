/*
 * Lays out text into a vertical list of mixed items: String rows, Integer spacings, TextSegments,
 * Images, GeoPoints and TrafficMessages. layout splits text on newlines, and wrapText breaks each
 * line at delimiters. addWrapped breaks any still-too-wide word character by character. paintItems
 * and getHeight walk the same list and must advance y identically. paintScrolled indexes rows
 * directly only while simpleMode holds. release empties the list for good, so the block must not
 * be used afterwards.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

/**
 * This class is a collection of strings that will wrap their contents to
 * one line each, mixed with spacings, images and other painted items.
 */
public class TextBlock
{
	/**
	 * Item order is paint order; the runtime type of each element selects how it is drawn and
	 * measured.
	 */
	private Vector items = new Vector();
	
	public TextPainter font = null;
	private int width = 0;
	private boolean indented = false;
	/**
	 * Stays true only while every item is a plain String row. paintScrolled and getHeight rely on
	 * this to index rows by one line height.
	 */
	public boolean simpleMode = true;
	public boolean hasWarning = false;
	public boolean centered = false;
	
	public TextBlock(TextPainter newFont, int newWidth)
	{
		font = newFont;
		width = newWidth;
	}

	public TextBlock(String text, TextPainter newFont, int newWidth)
	{
		font = newFont;
		width = newWidth;
		layoutText(text);
	}

	public void clear()
	{
		items.removeAllElements();
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void addText(String text)
	{
		// Plain String rows keep simpleMode, unlike every other add method.
		items.addElement(font.truncateToWidth(text, width));
	}

	public void addSegment(String text, TextPainter secondaryFont, int x, boolean newLine)
	{
		simpleMode = false;
		items.addElement(new TextSegment(this,secondaryFont.truncateToWidth(text, width - x), secondaryFont, x, newLine));
	}

	public void addCoordinate(GeoPoint point)
	{
		simpleMode = false;
		items.addElement(point);
	}
			
	public Rect layout(String str, TextPainter fnt)
	{
		// Measures height before and after, so the returned Rect covers only the rows this call
		// added.
		int startY = getHeight();
		int oldCount = items.size();
		// wrapText compares this against the total item count of the block, not just the rows
		// added by this call.
		int maxRows = 1000;
		int startPos=0, endPos;
		boolean firstLine = true;
		
		while ((endPos = str.indexOf('\n', startPos)) != -1)
		{
			wrapText(str.substring(startPos, endPos), width, maxRows, firstLine, fnt);
			
			startPos = endPos + 1;
			firstLine = false;
		}
		// startPos still 0 means no newline was consumed, so the whole string is wrapped without
		// copying.
		if (startPos == 0)
			wrapText(str, width, maxRows, firstLine, fnt);
		else
			wrapText(str.substring(startPos), width, maxRows, firstLine, fnt);
		
		int newCount = items.size();
		int endY = getHeight();
		
		int actualWidth = width; 
				
		// When exactly one item was added, the Rect shrinks to that row's text width plus 19;
		// otherwise it spans the full width.
		if (newCount - 1 == oldCount)
		{
			String lastItem = null;
			if (items.lastElement() instanceof TextSegment)
				lastItem = ((TextSegment)items.lastElement()).text;
			else
				lastItem = (String)items.lastElement();
			
			actualWidth = 19 + (fnt == null ? font : fnt).measureWidth(lastItem);
		}
		
		return new Rect(0, startY, actualWidth, endY - startY);
	}
	
	public void layoutText(String str)
	{
		layout(str, null);
	}
	
	public void addSpacing(int amount)
	{
		items.addElement(new Integer(amount));
		simpleMode = false;
	}
	
	public void addImage(Image img)
	{
		if (img != null)
			items.addElement(img);
		simpleMode = false;
	}
	
	public void addMessage(TrafficMessage msg)
	{
		items.addElement(msg);
		simpleMode = false;
	}
	
	public void addIndent(int amount)
	{
		indented = true;
		simpleMode = false;
		items.addElement(new TextSegment(this, amount));
	}
	
	public void addWarning(String warningText)
	{
		// The "@" prefix marks the row that paintItems and getHeight treat as a warning sign once
		// hasWarning is set.
		layoutText("@" + warningText);
		simpleMode = false;
		hasWarning = true;
	}
	
	private void addLine(String line, TextPainter painter)
	{
		if (painter == null)
			items.addElement(line);
		else
		{
			simpleMode = false;
			items.addElement(new TextSegment(this, line, painter, 0, true));
		}
	}

	private void addWrapped(String wrappedWord, TextPainter painter)
	{
		TextPainter pntr = painter == null ? font : painter;
		
		// Example: with width 50 and each character 12 wide, a 10-character word splits into rows
		// of 4, 4 and 2 characters.
		if (pntr.measureWidth(wrappedWord) > width)
		{
			int c = wrappedWord.length();
			StringBuffer sb = new StringBuffer();
			String prevAccepted = null;
			for (int i=0; i<c; i++)
			{
				char ch = wrappedWord.charAt(i);
				sb.append(ch);
				String newStr = sb.toString();
				int newWidth = pntr.measureWidth(newStr);
				// The character that overflowed starts the next row, so no character is lost.
				if (newWidth > width)
				{
					addLine(prevAccepted, painter);
					sb = new StringBuffer();
					sb.append(ch);
				}
				else
					prevAccepted = newStr;
			}
			addLine(sb.toString(), painter);
		}
		else
			addLine(wrappedWord, painter);
	}
	
	private void wrapText(String str, int width, int maxRows, boolean firstLine, TextPainter ownPainter)
	{
		if (str == null)
			str = "";
		
		TextPainter localPainter = ownPainter == null ? font : ownPainter;
		
		// Hacked bold title support: if the string starts with <b> and ends with </b> it will be
		// printed in bold using the larger font.
		if (str.startsWith("<b>"))
		{
			if (!firstLine)
				addSpacing(localPainter.lineHeight / 2);
			// Bold rows switch to titleStyle. Except on the first line, half a line height of
			// spacing is added above them.
			ownPainter = ListScreen.titleStyle;
			localPainter = ownPainter;
			// Drops the leading "<b>" and the last four characters, the expected "</b>".
			str = str.substring(3,str.length() - 4);
		}
		
		// Simplest try, works well when the string fits on one row	 
		if (localPainter.measureWidth(str) <= width)
		{
			// The painter passed on is ownPainter, not localPainter, so null still yields a plain
			// String row that keeps simpleMode.
			addLine(str, ownPainter);
			return;
		}

		// The string didn't fit on one line, so we try again with word splitting
		int strLen = str.length();
		int spaceW = localPainter.measureWidth(" ");
		int i, startPos = 0, curWidth = 0;
		String curWord = null;
		StringBuffer totalWord = new StringBuffer();
		char lastDelimiter = 0;
		// Inside URLs, '/' is not a break point.
		boolean httpString = str.indexOf("http://") > -1;

		for (i = 0; i < strLen; i++)
		{
			// No point in continuing, we would add too many lines
			if (maxRows != -1 && items.size() == maxRows - 1)
			{
				curWord = totalWord.toString() + str.substring(i);
				if (ownPainter == null)
					addText(curWord);
				else
					addSegment(curWord, ownPainter, 0, true);					
				return;
			}
			
			char c = str.charAt(i);
			
			boolean lastChar = (i == strLen - 1);
			
			if (c == ' ' || lastChar || (c == '/' && !httpString) || c == '-' || c == '\\' || c == ';')
			{
				// The final character has no delimiter after it, so it is kept in the word.
				curWord = str.substring(startPos, lastChar ? i + 1 : i);
				startPos = i + 1;

				int w = localPainter.measureWidth(curWord);
				int newWidth = (curWidth == 0) ? w : (curWidth + spaceW + w);
				if (newWidth > width)
				{
					// An empty pending line means this word alone is too wide and must be split by
					// characters.
					if (curWidth == 0)
						addWrapped(curWord, ownPainter);
					else
					{
						// A hyphen, slash, backslash or semicolon stays at the end of the flushed
						// row; a space is dropped.
						if (lastDelimiter != ' ')
							totalWord.append(lastDelimiter);
						
						String tmp = totalWord.toString();
						addWrapped(tmp, ownPainter);
						// The word that did not fit starts the next row.
						totalWord = new StringBuffer(curWord);
						
						curWidth = w;
					}
				}
				else
				{
					if (curWidth > 0)
					{
						// Each delimiter is counted as one space width, not measured itself.
						totalWord.append(lastDelimiter);
						curWidth += spaceW;
					}
					
					totalWord.append(curWord);
					curWidth += w;
				}
				lastDelimiter = c;
			}
		}
		
		// Flushes the last pending row, splitting it if still too wide.
		addWrapped(totalWord.toString(), ownPainter);
	}
	
	/**
	 * Returns the height painted. Each item's vertical step must match getHeight.
	 */
	public int paintItems(Graphics g, int leftX, int y)
	{
		int dy = font.lineHeight;
		int count = items.size();
		int startY = y;
		// Indented blocks shift text right by 19 pixels; j2 is the centre used for centered
		// drawing.
		int j = indented ? leftX + 19 : leftX;
		int j2 = j + width / 2;
		int i1;
		for (int i = 0; i < count; i++)
		{
			Object item = items.elementAt(i);
			if (item instanceof String)
			{
				String rowStr = (String)item;
				if (!hasWarning || !rowStr.startsWith("@"))
				{
					if (centered)
						font.drawCentered(g, rowStr, j2, y);
					else
						font.drawText(g, rowStr, j, y);
					
					y += dy;
				}
				else
				{
					// The warning row steps by the sign's height plus 5, matching getHeight.
					Image warnSign = NavigationUtils.loadImage("/speedWarning.png");
					i1 = warnSign.getHeight();
					g.drawImage(warnSign, j2, y, Graphics.HCENTER | Graphics.TOP);
					ListScreen.defaultStyle.drawCentered(g, rowStr.substring(1), j2, y + 1 + (i1 - ListScreen.defaultStyle.lineHeight) / 2);					
					y += i1+5;
				}
			}
			else if (item instanceof Integer)
			{
				y += ((Integer)item).intValue();
			}
			else if (item instanceof TextSegment)
			{
				TextSegment seg = (TextSegment)item;
				
				// Indent segments from addIndent have no font; their offset is passed to
				// drawSpriteByName with the icon sheet, and they do not move y.
				if (seg.font == null)
				{
					NavigationUtils.drawSpriteByName(g, "/icons.png", seg.offset, 16, 0, leftX, y, 0);					
				}
				else
				{
					int oldColor = 0;

					// Button-style segments draw in palette colour 6, and the previous colour is
					// restored afterwards.
					if (seg.font == ListScreen.buttonStyle)
					{
						oldColor = g.getColor();
						g.setColor(Skin.palette[6]);
					}
					
					if (centered)
						seg.font.drawCentered(g, seg.text, j2, y);
					else
						seg.font.drawText(g, seg.text, j + seg.offset, y);
					
					if (seg.font == ListScreen.buttonStyle)
						g.setColor(oldColor);
					// Non-advancing segments leave y alone, so the next item paints on the same
					// row.
					if (seg.advances)
						y += seg.font.lineHeight;
				}
			}
			else if (item instanceof Image)
			{
				// Images do not advance y, and getHeight does not count them either.
				if (centered)
					g.drawImage((Image)item, j2, y, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawImage((Image)item, leftX, y, 0);					
			}
			else if (item instanceof GeoPoint)
			{
				// A stored point is painted as its distance from the locator's current position,
				// recomputed on each paint.
				GeoPoint pt = Lightpilot.locator.position;
				String distText = NavigationUtils.formatDistanceDetailed(pt.distanceTo((GeoPoint)item), false);				
				ListScreen.titleStyle.drawText(g, distText, j, y);
				y += ListScreen.titleStyle.lineHeight;
			}
			else if (item instanceof TrafficMessage)
			{
				ListScreen.titleStyle.drawText(g, ((TrafficMessage)item).getDistanceText(), j, y);
				y += ListScreen.titleStyle.lineHeight;
			}
		}
		return y - startY;
	}

	public void paintScrolled(Graphics g, int leftX, int y, int vertOffset, int viewHeight)
	{
		if (simpleMode)
		{
			int dy = font.lineHeight;
			int count = items.size();
			
			// Example: line height 20, vertOffset 50, viewHeight 100 gives rows 2 up to 9 (or the
			// count), with the first drawn at y - 10.
			int start = vertOffset / dy;
			int end = Math.min(count, start + viewHeight / dy + 2);
			
			int drawY = y - vertOffset + start * dy;

			int drawX = leftX;
			
			for (int i=start; i<end; i++)
			{
				font.drawText(g, (String)items.elementAt(i), drawX, drawY);
				drawY += dy;
			}
		}
		else
			paintItems(g, leftX, y - vertOffset);
	}
	
	public int count()
	{
		return items.size();
	}
	
	public int getHeight()
	{
		int retVal = 0;
		int dy = font.lineHeight;
		int count = items.size();

		// In simple mode every item is one String row, so the height is count times the line
		// height.
		if (simpleMode)
			retVal += count * dy;
		else
		{
			for (int i = 0; i < count; i++)
			{
				Object item = items.elementAt(i);			
				if (item instanceof String)
				{			
					String rowStr = (String)item;
					// Mirrors paintItems: the warning row costs its sign's height plus 5. Images
					// add nothing here, as they add nothing when painted.
					if (!hasWarning || !rowStr.startsWith("@"))
						retVal += dy;
					else				
						retVal += NavigationUtils.loadImage("/speedWarning.png").getHeight() + 5;				
				}
				else if (item instanceof Integer)
					retVal += ((Integer)item).intValue();
				else if (item instanceof TextSegment)
				{
					TextSegment seg = (TextSegment)item;
					if (seg.advances)
						retVal += seg.font.lineHeight;
				}
				else if (item instanceof GeoPoint)
					retVal += ListScreen.titleStyle.lineHeight;
				else if (item instanceof TrafficMessage)
					retVal += ListScreen.titleStyle.lineHeight;
			}
		}
		
		return retVal;
	}

	public void release()
	{
		if (items != null)
		{
			for (int i=0; i<items.size(); i++)
			{
				Object obj = items.elementAt(i);
				if (obj != null && obj instanceof TextSegment)
					((TextSegment)obj).clear();
				// Each slot is nulled before the vector itself is dropped; any later call that
				// touches items then fails.
				items.setElementAt(null, i);
			}
			items = null;
		}
	}
}
