/*
 * Builds a vertical list of render items for a fixed pixel width, then measures and draws them.
 * Items sit in one Vector as bare Strings, Integer spacer heights, RichTextItem entries, map items
 * or rating widgets. The add methods append items, and text is wrapped through layoutText and
 * layoutLine. The plain flag stays true only while every item is a bare String, which lets paint
 * draw just the visible rows at a fixed line height. paintItems and getHeight2 must give each item
 * kind the same height, since layoutText and callers rely on measured heights matching what is
 * drawn.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;

public class RichText {

	protected Vector items = new Vector();
	public TextStyle font = null;
	private int width = 0;
	/**
	 * Stays true until any non-String item or styled line is added, because paint then casts every
	 * item to String.
	 */
	public boolean plain = true;
	public boolean warning = false;
	public boolean separator = false;
	public boolean centered = false;
	public boolean speedInfo = false;
	/**
	 * While this is null, link lines in the text add nothing and reserve no space.
	 */
	public ItemDetailScreen linkHandler = null;
	
	public RichText(TextStyle font, int width) {
		this.font = font;
		this.width = width;
	}

	public RichText(String text, TextStyle font, int width) {
		this.font = font;
		this.width = width;		
		addText(text);
	}	

	/** Returns the width in pixels.
	 */
	public int getWidth() {
		return width;
	}	

	/** Adds a single plain line of text. No wrapping.
	 */
	public void addLine(String text) {
		items.addElement(font.truncateToWidth(text, width));	
	}
		
	/** Adds a text truncated to the width, with a particular TextStyle.
	 */
	public void addWrapped(String text, TextStyle style, int indent, boolean breakLine) {
		plain = false;
		items.addElement(new RichTextItem(style.truncateToWidth(
			text, width - indent), style, indent, breakLine));
	}	

	/** Adds an object to the render list.
	 */
	public void addObject(MapItem obj) {
		plain = false;
		items.addElement(obj);
	}		
	
	/** Adds line-wrapped text using the defined logic.
	 */
	public void addText(String text) {		
		layoutText(text, null, -1, 0);
	}

	/** Adds line-wrapped and indented text using the defined logic.
	 */	
	public void addIndentedText(String text, int indent) {
		layoutText(text, null, -1, indent);
	}	

	/** Adds line-wrapped text using the defined logic.
	 */
	public ScreenRect addFormatted(String text, TextStyle style) {		
		return layoutText(text, style, -1, 0);
	}	

	/** Lays out text across multiple lines.
	 */
	public ScreenRect layoutText(String text, TextStyle style, int fgColor, int indent) {
		// Records the height and item count before adding, so the returned rectangle covers only
		// the lines this call appends.
		int startHeight = getHeight2();
		int startIndex = 0;
		int lastIndex = -1;
		int startCount = items.size();

		boolean fit = true;
		int excerptWidth = width - indent;

		// Each newline-ended piece is laid out on its own, and only the first is flagged first,
		// which decides the half-line gap before a bold line. For "ab\ncd" the calls get "ab" as
		// first, then "cd" as last.
		lastIndex = text.indexOf('\n', lastIndex + 1);

		while (lastIndex > -1) {
			layoutLine(text.substring(startIndex, lastIndex), excerptWidth, fit, false, style, fgColor, indent);
			startIndex = lastIndex + 1;
			lastIndex = text.indexOf('\n', lastIndex + 1);
			fit = false;
		}

		if (startIndex == 0) {
			layoutLine(text, excerptWidth, fit, true, style, fgColor, indent);
		} else {
			layoutLine(text.substring(startIndex), excerptWidth, fit, true, style, fgColor, indent);
		}

		int countAfter = items.size();
		int endHeight = getHeight2();
		int rectWidth = excerptWidth;
		
		// If exactly one item was added and it is not a spacer, the rectangle takes that text's
		// width: a 40-pixel label gives width 40 instead of the full excerpt width.
		if (countAfter - 1 == startCount && !(items.lastElement() instanceof Integer)) {
			String s = items.lastElement() instanceof RichTextItem ?
				((RichTextItem)items.lastElement()).getText() :
				(String)items.lastElement(); 			
			rectWidth = (style == null ? font : style).getStringWidth(s);
		}
		
		return new ScreenRect(0, startHeight, rectWidth, endHeight - startHeight);
	}	
	
	/** Adds a spacer.
	 */
	public void addSpacer(int height) {
		items.addElement(new Integer(height));
		plain = false;
	}

	/** Adds a spacer if previous item exists.
	 */
	public void addSpacerIfNeeded(int height) {
		if (items.size() > 0) {
			items.addElement(new Integer(height));
			plain = false;
		}
	}	

	/** Adds an image entry.
	 */
	public int addImage(Image image, int align) {
		int x;
		if (image != null) {
			// Align 1 centers the image, align 4 puts it 10 pixels from the left edge and any
			// other value 10 pixels from the right, with the sides swapped in right-to-left mode.
			// The returned width plus a 10-pixel gap, or 0 for a null image, tells callers how
			// much room it takes.
			if (align == 1)
				x = (width - image.getWidth()) / 2;
			else if (Settings.rightToLeft)
				x = (align == 4 ? width - image.getWidth() - 10 : 10);
			else 
				x = (align == 4 ? 10 : width - image.getWidth() - 10);
			items.addElement(new RichTextItem(image, x));
		}
		plain = false;
		return image == null ? 0 : image.getWidth() + 10;
	}	
	
	/** Adds a widget item.
	 */
	public void addWidget(ReviewRating widget) {
		items.addElement(widget);
		plain = false;
	}	

	/** Adds a decorated TrafficMessage entry.
	 */
	public void addActionItem(TrafficMessage tm, TextStyle style, int indent) {
		items.addElement(new RichTextItem(tm, style, indent, false));
		plain = false;
	}	
	
	/** Adds a decorated TrafficMessage entry with its badge.
	 */
	public void addRightActionItem(TrafficMessage tm, TextStyle style, int indent) {
		items.addElement(new RichTextItem(tm, style, indent, true));
		plain = false;
	}	
	
	/** Adds a warning sign.	 
	 */
	public void addWarning(String s) {
		addText("@" + s);
		plain = false;
		warning = true;		
	}
	
	/** Adds a separator dash.	 
	 */
	public void addSeparator() {
		addText("@SEPARATOR");
		plain = false;
		separator = true;
	}	

	/** Adds a speed info with a colored bar.	 
	 */
	public void addSpeedInfo(int speedTrend) {
		addText("$" + speedTrend);
		speedInfo = true;
		plain = false;
	}	

	/** Adds a plain line.
	 */
	private void addPlainItem(String line, TextStyle style, int fgColor, int indent) {
		// Lines with no style, no indent and the default color stay bare Strings so plain can
		// remain true. Anything else becomes a RichTextItem that ends its line.
		if (style == null && indent == 0 && fgColor == -1) 
			items.addElement(line);
		else {
			plain = false;
			items.addElement(
				new RichTextItem(line, style == null ? font : style, fgColor, indent, true));
		}
	}

	/** Adds a small tag.
	 */
	public void addLink(String line, boolean spaceAfter) {
		plain = false;
		// The one-argument RichTextItem makes a tag item, which is drawn as a label bar.
		items.addElement(new RichTextItem(line));
		if (spaceAfter) addSpacer(5);
	}		
	
	/** If the string is too wide it is divided - a hyphen character ('-') is appended
	 * 	to the line except at line end.
	 */
	private void layoutLine(String line, int width, boolean first, boolean last, 
			TextStyle style, int color, int indent) {
		
		TextStyle layout = style == null ? this.font : style;
		
		// A line starting with "<b>" loses its first three and last four characters and becomes a
		// tag item followed by a 5-pixel spacer. A half-line spacer goes before it unless it opens
		// the text.
		if (line.startsWith("<b>")) {
			if (!first) addSpacer(layout.lineHeight >> 1);
			TextStyle boldStyle = WidgetPanel.buttonStyle;
			String bold = line.substring(3, line.length() - 4);
			int boldColor = Colors.palette[4];
			addLink(bold, true);
			return;
		} else if (line.startsWith("<a href=")) {
			addLinkButton(line, last);
			return;
		} else if (layout.getStringWidth(line) <= width) {
			addPlainItem(line, style, color, indent);
			return;
		}

		int end = line.length();
		int start = 0;
		int next = 0;
		java.lang.String segment = null;
		
		// Slashes are break points only when the line holds no URL, so an address is not split at
		// each path step.
		boolean containsURL = line.indexOf("http://") > -1;
		
		for (int i = 0; i < end; i++) {
			char c = line.charAt(i);
			boolean eol = (i == end - 1);
			boolean breakChar = (c == '/' && !containsURL) || (c == '-') || (c == '\\') 
				|| (c == ';');
			boolean space = (c == ' ');
			if (space || eol || breakChar) {
				// A candidate ends before a space, or just after a break character or the last
				// character, so break characters stay at the end of the earlier line.
				next = (space ? i : i + 1);
				String s = line.substring(start, next);
				// segment keeps the longest prefix from start that still fits, and it is emitted
				// once the next candidate overflows.
				if (layout.getStringWidth(s) > width) {
					if (segment == null) {
						// Segment wider than the line: split it by characters
						StringBuffer sb = new StringBuffer(s.length());
						String part = null;
						for (int j = 0; j < s.length(); j++) {
							sb.append(s.charAt(j));
							String test = sb.toString() + '-';
							if (layout.getStringWidth(test) > width) {
								addPlainItem(part, style, color, indent);
								start += j;
								i--; break;
							}
							part = test;							
						}
					} else {
						// Line overflow
						addPlainItem(segment, style, color, indent);
						start += segment.length();;
						// Skips the single space after the emitted part, and i-- makes the loop
						// test the current character again against the new start.
						if (line.charAt(start) == ' ')
							start++;
						segment = null;
						i--;
					}
				} else {
					// Workable segment
					segment = s;
				}
			}
		}
		
		// Whatever remains after the last break becomes the final line, even when it is empty.
		addPlainItem(line.substring(start), style, color, indent);
	}

	private void addLinkButton(String line, boolean spaceAfter) {
		try {
			// Expects the form <a href="url">label</a>. The URL starts at index 9, right after the
			// opening quote, and the label runs from two past the closing quote to just before the
			// four-character closing tag. The button's returned height is reserved as a spacer,
			// with 5 extra pixels unless this is the last line, and malformed input is only
			// logged.
			int i1 = line.indexOf('"', 9);
			int len = line.length();
			String url = line.substring(9, i1);
			String label = line.substring(i1 + 2, len - 4);
			int h = 0;
			if (linkHandler != null) {
				h = linkHandler.addButton(this, label, url);
				plain = false;
				addSpacer(h + (spaceAfter ? 0 : 5));
			}
		} catch (Exception e) {
			Lightpilot.log("addLinkButton " + line);
		}
	}
	
	/** Draws the item list.
	 */
	public int paintItems(Graphics g, int x, int y) {
		// Returns the total height drawn, measured from the starting y.
		int y0 = y;
		int h = font.lineHeight;
		int count = items.size();
		Object line = null;
		String s = null;
		int x0 = x + width / 2;
		Image image = null;
		// Set by a speed-info line. The next tag item uses it to fill a 5-pixel bar from 10 pixels
		// above the start down to that item, and then it is reset.
		int barColor = -1;
		
		for (int i = 0; i < count; i++) {
			line = items.elementAt(i);

			if (line instanceof String) {
				s = (String)line;
				if (separator && s.equals("@SEPARATOR")) {
					g.drawLine(x + 20, y + 2, x + width - 20, y + 2);
					y += 7;
				} else if (warning && s.length() > 0 && s.charAt(0) == '@') {
					image = DrawUtil.getImage("/largeSpeedWarning.png");
					int iconHeight = image.getHeight();
					int textHeight = DrawUtil.fontHeight(3);
					// The number is drawn centered on the warning icon and moved down by half the
					// difference between the icon height and the text height less 16.
					int delta = iconHeight - (textHeight - 16);
					g.drawImage(image, x0, y, Graphics.HCENTER | Graphics.TOP);
					DrawUtil.drawNumber(g, s.substring(1), x0, y + (delta / 2),
						3, true);
					y += iconHeight + 5;
				} else if (speedInfo && s.length() > 0 && s.charAt(0) == '$') {
					// The text after "$" must be an integer trend code, or parseInt throws
					// NumberFormatException.
					int colorCode = Integer.parseInt(s.substring(1));
					s = TextTable.texts[659] + ": "
						+ TrafficMessage.labelFor(colorCode);
					if (Settings.rightToLeft)
						font.drawText(g, s, x + width - font.getStringWidth(s) - 10, y);
					else
						font.drawText(g, s, x + 10, y);
					barColor = TrafficMessage.colorFor(colorCode);
					y += h;
				} else if (s.length() == 0) {
					// An empty string is a half-line gap.
					y += (h >> 1);
				} else {
					if (centered)
						font.drawTextCentered(g, s, x + (width >> 1), y);
					else if (Settings.rightToLeft)
						font.drawText(g, s, x + width - font.getStringWidth(s), y);
					else
						font.drawText(g, s, x, y);
					y += h;
				}
			} else if (line instanceof Integer) {
				y += ((Integer)line).intValue();
			} else if (line instanceof RichTextItem) {
				RichTextItem li = (RichTextItem)line;
				s = li.getText();
				String s1 = null;
				int backupColor = 0;
				int dx = 0;

				// For styled text, a color of -1 keeps the current color, and any other color is
				// restored after drawing.
				if (li.style != null && s != null) {
					if (li.color != -1) {
						backupColor = g.getColor();
						g.setColor(li.color);
					}					
					
					if (li.content instanceof TrafficMessage) {
						if (li.showBadge && ((TrafficMessage)li.content).badge != null) {
							backupColor = g.getColor();
							dx = TrafficMessage.badgeWidth(font) + 5;
							if (Settings.rightToLeft)
								((TrafficMessage)li.content).paintBadge(g, x + width - 10 - TrafficMessage.badgeWidth(font), y, font);
							else
								((TrafficMessage)li.content).paintBadge(g, x + 10, y, font);
							g.setColor(backupColor);
							y += TrafficMessage.badgeInset(font);
						}
						
						// When badge, indent and text together are wider than the width, the entry
						// is drawn as a label with a colon on one line and the distance text on
						// the next.
						if (li.indent + dx + li.style.getStringWidth(s) > width) {
							s = TextTable.texts[36] + ":";
							s1 = ((TrafficMessage)li.content).getDistanceText();
						}
					}
					if (centered)
						li.style.drawTextCentered(g, s, x + (width >> 1), y);
					else if (Settings.rightToLeft) {
						li.style.drawText(g, s, x + width - li.indent - dx - li.style.getStringWidth(s), y);
						if (s1 != null) {
							y += li.style.lineHeight;						
							li.style.drawText(g, s1, x + width - li.indent - dx - li.style.getStringWidth(s1), y);
						}
					} else {
						li.style.drawText(g, s, x + li.indent + dx, y);
						if (s1 != null) {
							y += li.style.lineHeight;						
							li.style.drawText(g, s1, x + li.indent + dx, y);						
						}
					}
					
					if (li.color != -1)
						g.setColor(backupColor);
					
					if (li.breakAfter)
						y += li.style.lineHeight;
				} else if (li.content instanceof Image) {
					// Image items use indent as the x offset chosen in addImage and do not advance
					// y.
					g.drawImage((Image)li.content, x + li.indent, y, 0);
				} else if (li.isUnindented()) {
					// Tag items draw a bar that reaches 10 pixels past the content on each side.
					backupColor = g.getColor();
					
					if (barColor != -1) {
						g.setColor(barColor);
						int y1 = y0 - 10;
						int y2 = y;
						if (Settings.rightToLeft)
							g.fillRect(x + width - 5 + 10, y1, 5, y2 - y1);
						else
							g.fillRect(x - 10, y1, 5, y2 - y1);
						barColor = -1;
					}
					
					DrawUtil.drawLabelBar(g, (String)li.content, x - 10, y, width + 20);
					g.setColor(backupColor);
					y += DrawUtil.getBarHeight();
				}
			} else if (line instanceof MapItem) {
				int distFrom = ((MapItem)line).getDistance();
				s = TextTable.texts[36] + ": " + DrawUtil.formatDistanceUnits(distFrom, false);
				if (Settings.rightToLeft)
					WidgetPanel.scrollStyle.drawText(g, s, x + width - 10 - WidgetPanel.scrollStyle.getStringWidth(s), y);
				else
					WidgetPanel.scrollStyle.drawText(g, s, x + 10, y);
				y += WidgetPanel.scrollStyle.lineHeight;
			} else if (line instanceof GeoPoint) {
				int distFrom = Lightpilot.locator.position.distanceTo((GeoPoint)line);
				s = TextTable.texts[36] + ": " + DrawUtil.formatDistanceUnits(distFrom, false);
				if (Settings.rightToLeft)
					WidgetPanel.scrollStyle.drawText(g, s, x + width - 10 - WidgetPanel.scrollStyle.getStringWidth(s), y);
				else
					WidgetPanel.scrollStyle.drawText(g, s, x + 10, y);
				y += WidgetPanel.scrollStyle.lineHeight;
			} else if (line instanceof ReviewRating) {
				int w = width - 20;
				if (Settings.rightToLeft)
					((ReviewRating)line).paint(g, x + width - 10, y, w);
				else				
					((ReviewRating)line).paint(g, x + 10, y, w);
				y += ((ReviewRating)line).getRowHeight(w);
			}
		}

		return y - y0;
	}	

	/** Draw the item list.
	 */
	public void paint(Graphics g, int x, int y, int offset, int height) {

		// Plain mode draws only rows that can be visible. With line height 20, offset 45 and
		// height 100, rows 2 up to 9 (capped at the count) are drawn, starting 5 pixels above y.
		if (plain) {
			int lh = font.lineHeight;
			int count = items.size();
			int row1 = offset / lh;
			int row2 = Math.min(count, row1 + (height / lh) + 2);
			y -= offset;
			y += (row1 * lh);

			if (Settings.rightToLeft) {
				for (int i = row1; i < row2; i++) {
					font.drawText(g, (String)items.elementAt(i),
						x + width - font.getStringWidth((String)items.elementAt(i)), y);
					y += lh;
				}
			} else {
				for (int i = row1; i < row2; i++) {
					font.drawText(g, (String)items.elementAt(i),
						x, y);
					y += lh;
				}
			}
		} else {
			// Mixed content has no fixed row height, so every item is painted, shifted up by
			// offset.
			paintItems(g, x, y - offset);
		}
	}

	/** Returns size of line list.
	 */
	public int getCount() {
		return items.size();
	}

	/** Returns an item from the line list.
	 */
	public Object getItem(int index) {
		return items.elementAt(index);
	}

	/** Returns pixel height of the content.
	 */
	public int getHeight2() {
		// Must give each item the height paintItems advances by. A styled item adds height only if
		// it ends its line, plus a second line when it would be split, and tag items add the bar
		// height.
		int h = 0;
		int lh = font.lineHeight;
		int count = items.size();

		if (plain) {
			h = count * lh;
		} else {
			for (int i = 0; i < count; i++) {
				Object line = items.elementAt(i);
				if (line instanceof String) {
					String s = (String)line;
					if (separator && s.equals("@SEPARATOR")) {
						h += 7;
					} else if (warning && s.length() > 0 && s.charAt(0) == '@') {
						Image image = DrawUtil.getImage("/largeSpeedWarning.png");
						h += image.getHeight() + 5;
					} else if (s.length() == 0) {
						h += (lh >> 1);
					} else {
						h += lh;
					}
				} else if (line instanceof Integer) {
					h += ((Integer)line).intValue();
				} else if (line instanceof RichTextItem) {
					RichTextItem li = (RichTextItem)line;
					if (li.breakAfter) {
						h += li.style.lineHeight; 
						int dx = 0;
						if (li.content instanceof TrafficMessage && li.showBadge && 
								((TrafficMessage)li.content).badge != null) {
							h += TrafficMessage.badgeInset(font);
							dx += TrafficMessage.badgeWidth(font) + 5;
						}
						
						if (li.indent + dx + li.style.getStringWidth(li.getText()) > width) {
							h += li.style.lineHeight;
						}
					} else if (li.isUnindented()) { 
						h += DrawUtil.getBarHeight();						
					}
				} else if (line instanceof GeoPoint) {
					h += WidgetPanel.scrollStyle.lineHeight;
				} else if (line instanceof MapItem) {
					h += WidgetPanel.scrollStyle.lineHeight;
				} else if (line instanceof ReviewRating) {
					h += ((ReviewRating)line).getRowHeight(width - 20);
				}
			}
		}

		return h;
	}

	/** Returns the maximum pixel width of text, including indent.
	 */
	public int getMaxWidth() {
		// Only Strings and styled RichTextItems count, and spacers, images and widgets are
		// ignored.
		int max = 0;
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof String) {
				String s = (String)obj;
				w = font.getStringWidth(s);
				if (w > max) max = w;
			} else if (obj instanceof RichTextItem) {
				RichTextItem li = (RichTextItem)obj;
				String s = li.getText();
				if (li.style != null && s != null) {					
					w = li.style.getStringWidth(s) + li.indent;
					if (w > max) max = w;
				}
			}
		}
		
		return max;
	}
	
	/**
	 * Empties and drops the item list, so every other method throws NullPointerException
	 * afterwards and this must be called last.
	 */
	public void clear() {
		if (items != null) {
			Object line = null;
			
			for (int i = 0; i < items.size(); i++) {
				line = items.elementAt(i);
				if (line != null && line instanceof RichTextItem) {
					((RichTextItem)line).clear();
				}
				items.setElementAt(null, i);
			}
			
			items = null;
		}
	}

}
