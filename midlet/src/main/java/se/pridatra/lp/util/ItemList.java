/*
 * Builds a vertical list of rows for a fixed pixel width, then measures and paints them. wrapText
 * splits text on newlines and hands each line to splitLine, which breaks long lines at word
 * boundaries. addSegment then stores each piece as a plain String or a styled ListEntry. While
 * every row is a plain String, fixedRowHeight stays true and paint draws only the rows inside the
 * clip. Any other row clears it, and paint falls back to drawItems, whose row heights
 * contentHeight mirrors.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;

/**
 * Layout of a list of items.
 */
public class ItemList {

	/**
	 * Rows are of mixed types: String, Integer spacing, ListEntry, Image, RouteItem, GeoPoint or
	 * TrafficMessage. drawItems and contentHeight dispatch on the type, so a new row type needs a
	 * branch in both.
	 */
	protected Vector items = new Vector();
	public TextPainter font = null;

	private int width = 0;

	public boolean indented = false;
	/**
	 * Stays true only while every row is a plain String one font line tall; paint and
	 * contentHeight rely on that to treat rows as uniform.
	 */
	public boolean fixedRowHeight = true;
	/**
	 * Once set, any plain String row starting with '@' is drawn as a warning, not only rows added
	 * by addWarning.
	 */
	public boolean hasWarning = false;
	public boolean hasSeparator = false;
	public boolean centered = false;

	public int imageAlign = Graphics.LEFT;

	/**
	 * Create a new item list.
	 *
	 * @param font  Font to use for this list
	 * @param width width of this list, in pixels
	 */
	public ItemList(TextPainter font, int width) {
		this.font = font;
		this.width = width;
	}

	/**
	 * Create a new item list holding the given text.
	 *
	 * @param text  Text to wrap into the list
	 * @param font  Font to use for this list
	 * @param width Width of this list, in pixels
	 */
	public ItemList(String text, TextPainter font, int width) {
		this.font = font;
		this.width = width;
		addWrappedText(text);
	}

	/**
	 * The width of this list.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Overlong text is truncated, not wrapped, and the row stays a plain String, so fixedRowHeight
	 * is kept.
	 */
	public void addTextItem(String item) {
		items.addElement(font.truncateToWidth(item, width));
	}

	public void addStyledText(String item, TextPainter style, int offset, boolean newline) {
		fixedRowHeight = false;
		items.addElement(new ListEntry(this, style.truncateToWidth(item, width - offset), style, offset, newline));
	}

	public void addLabel(RouteItem label) {
		fixedRowHeight = false;
		items.addElement(label);
	}

	public void addPoint(GeoPoint point) {
		fixedRowHeight = false;
		items.addElement(point);
	}

	public void addWrappedText(String item) {
		wrapText(item, null, -1, 0);
	}

	public void addIndentedText(String item, int offset) {
		wrapText(item, null, -1, offset);
	}

	public Rect layoutText(String item, TextPainter font) {
		return wrapText(item, font, -1, 0);
	}

	public Rect wrapText(String item, TextPainter font, int color, int offset) {
		// Heights are measured before and after adding, so the returned Rect covers exactly the
		// new rows.
		int y = contentHeight();
		int rows = items.size();
		int start = 0;
		boolean firstLine = true;
		int w2 = width - offset;

		while (true) {
			int linebreak = item.indexOf('\n', start);

			if (linebreak == -1) {
				break;
			}

			splitLine(item.substring(start, linebreak), w2, firstLine, font, color, offset);
			firstLine = false;
			start = linebreak + 1;
		}

		// Text after the last newline, or the whole text if it has none, is always laid out, so
		// a\nb yields the lines a and b.
		if (start == 0) {
			splitLine(item, w2, firstLine, font, color, offset);
		} else {
			splitLine(item.substring(start), w2, firstLine, font, color, offset);
		}

		int newRows = items.size();
		int newY = contentHeight();

		int w = w2;

		// When the text produced a single row, the Rect width is the measured text width plus 26
		// pixels, using the row's own style if it is a ListEntry; otherwise it is the full
		// available width.
		if ((newRows - 1) == rows) {
			String itemText = null;
			TextPainter measureFont = (font == null) ? this.font : font;

			if (items.lastElement() instanceof ListEntry) {
				itemText = ((ListEntry) items.lastElement()).text;
				measureFont = ((ListEntry) items.lastElement()).style;
			} else {
				itemText = (String) items.lastElement();
			}

			w = 26 + measureFont.measureWidth(itemText);
		}

		return new Rect(0, y, w, newY - y);
	}

	// always add one item for a #len pixels blank line
	public void addSpacing(int len) {
		items.addElement(new Integer(len));
		fixedRowHeight = false;
	}

	/**
	 * A null image adds no row but still switches to variable row heights.
	 */
	public void addImage(Image image) {
		if (image != null) {
			items.addElement(image);
		}

		fixedRowHeight = false;
	}

	public void addNamedItem(TrafficMessage item) {
		items.addElement(item);
		fixedRowHeight = false;
	}

	// always add one item for an icon at the given indent; the text rows get indented
	public void addHeading(String item, int indent) {
		indented = true;
		fixedRowHeight = false;
		items.addElement(new ListEntry(this, item, indent));
	}

	/**
	 * The '@' prefix is what drawItems and contentHeight use to recognise a warning row.
	 */
	public void addWarning(String item) {
		addWrappedText("@" + item);
		fixedRowHeight = false;
		hasWarning = true;
	}

	/**
	 * The marker string is matched before the '@' warning test, so a separator is never drawn as a
	 * warning.
	 */
	public void addSeparator() {
		addWrappedText("@SEPARATOR");
		fixedRowHeight = false;
		hasSeparator = true;
	}

	// process individual row/substring
	private void addSegment(String item, TextPainter font, int color, int offset) {
		// Only unstyled, unindented, default-colored text stays a plain String; anything else
		// becomes a ListEntry that ends its line.
		if ((font == null) && (offset == 0) && (color == -1)) {
			items.addElement(item);
		} else {
			fixedRowHeight = false;
			items.addElement(new ListEntry(this, item, (font == null) ? this.font : font, color, offset, true));
		}
	}

	// add as many lines as needed for one item
	private void splitLine(String item, int width, boolean start, TextPainter font, int color,
				int offset) {
		TextPainter currentFont = (font == null) ? this.font : font;

		// The markup is removed by dropping the first 3 and last 4 characters, so the text is
		// expected to end with </b>. Headings after the first line get half a line of spacing
		// above. They switch to the title style and palette color 4, and an offset of 8 is reset
		// to 0.
		if (item.startsWith("<b>")) { // bold headings everywhere
			if (!start) {
				addSpacing(currentFont.lineHeight / 2);
			}

			currentFont = font = ListScreen.titleStyle;
			item = item.substring(3, item.length() - 4);
			color = Colors.palette[4];

			if (offset == 8) {
				offset = 0;
			}
		}

		int itemWidth = currentFont.measureWidth(item);

		if (itemWidth <= width) {
			addSegment(item, font, color, offset);

			return;
		}

		// split item at word boundaries
		int N = item.length();
		int start2 = 0;
		String beforeBreak = null;
		// Slashes are not break points in text containing a URL, so addresses are not split at
		// every path separator.
		boolean isUrl = (item.indexOf("http://") > -1);

		for (int i = 0; i < N; i++) {
			final char cAt = item.charAt(i);
			final boolean atEnd = (i == (N - 1));
			final boolean breakHere = (atEnd || ((cAt == '/') && !isUrl) || (cAt == '-') ||
						(cAt == '\\') || (cAt == ';') || (cAt == ' '));

			if (breakHere) {
				// The candidate row runs from the row start to this break, including the break
				// character unless it is a space.
				String beforeBreak2 = item.substring(start2, (cAt == ' ') ? i : (i + 1));
				int breakPos = currentFont.measureWidth(beforeBreak2);

				if (breakPos > width) {
					if (beforeBreak == null) {
						// the word alone is too wide: break inside it with a hyphen
						final int N2 = beforeBreak2.length();
						StringBuffer sb = new StringBuffer(N2);
						String fitted = null;

						// Grows the prefix one character at a time and measures it with a trailing
						// hyphen. The last prefix that fit is emitted, start2 advances by the j
						// characters it holds, and i-- makes the loop revisit this break with the
						// rest of the word.
						for (int j = 0; j < N2; j++) {
							sb.append(beforeBreak2.charAt(j));

							String test = sb.toString() + '-';
							breakPos = currentFont.measureWidth(test);

							if (breakPos > width) {
								addSegment(fitted, font, color, offset);

								start2 += j;
								i--; // begin new line with character at cursor

								break;
							} else {
								fitted = test;
							}
						}
					} else {
						// Emits the last candidate that fit. Example with a width fitting five
						// characters: in 'aa bb cc' the end check finds the whole text too wide,
						// emits 'aa bb', skips the space and keeps 'cc' for the final segment.
						addSegment(beforeBreak, font, color, offset);

						start2 += beforeBreak.length();
						i--; // begin new row with character at cursor
						beforeBreak = null;

						if (item.charAt(start2) == ' ') {
							start2++;
						}
					}
				} else {
					beforeBreak = beforeBreak2; // defer to check for exceeding row width
				}
			}
		}

		// add remaining word at end of line
		addSegment(item.substring(start2), font, color, offset);
	}

	/**
	 * Draws every row from the top and returns the total height used, adding the same per-row
	 * heights as contentHeight; Image rows add no height in either.
	 */
	public int drawItems(Graphics g, final int X0, final int Y0) {
		int lineHeight = font.lineHeight;
		int rows = items.size();

		int x = X0;
		int y = Y0;

		// Indented lists start text 26 pixels further right and move the centre line xc right by
		// 13.
		int x0 = indented ? (X0 + 26) : X0;
		int w = indented ? 26 : 0;
		int xc = X0 + ((width + w)) / 2;
		int yOfs = ((lineHeight - 11 - 11) / 2) - 2;

		String itemText;

		for (int i = 0; i < rows; i++) {
			final Object row = items.elementAt(i);

			if (row instanceof String) {
				itemText = (String) row;

				if (hasSeparator && itemText.equals("@SEPARATOR")) {
					if (indented) {
						g.drawLine(x + 26, y + 2, x + width, y + 2);
					} else {
						g.drawLine(x + 16, y + 2, x + width - 16, y + 2);
					}

					y += 7;
				} else if (hasWarning && (itemText.length() > 0) && (itemText.charAt(0) == '@')) {
					final int spacing = 5;
					Image warningIcon = MapUtil.getCachedImage("/largeSpeedWarning.png");
					int iconH = warningIcon.getHeight();
					int fontSize = MapUtil.getCharHeight(3) - 11;

					g.drawImage(warningIcon, xc, y, Graphics.TOP | Graphics.HCENTER);
					MapUtil.drawNumberText(g, itemText.substring(1), xc, y + (iconH - fontSize) / 2,
								3, true);

					y += iconH + spacing;
				} else {
					if (itemText.length() == 0) {
						y += (lineHeight / 2);
					} else {
						if (centered) {
							font.drawCentered(g, itemText, xc, y);
						} else if (Settings.getLocale().rightToLeft) {
							font.drawText(g, itemText, x + width - font.measureWidth(itemText) - 8, y);
						} else {
							font.drawText(g, itemText, x0, y);
						}

						y += lineHeight;
					}
				}
			} else if (row instanceof Integer) {
				y += ((Integer) row).intValue();
			} else if (row instanceof ListEntry) {
				ListEntry item = (ListEntry) row;
				int shadow = 0;

				if ((item.style == null) && (item.iconName != null)) {
					MapUtil.drawIconPlain(g, x + item.offset, y + yOfs, item.iconName, 0);
				} else if ((item.style != null) && (item.text != null)) {
					// A row color temporarily replaces the graphics color, and the previous one is
					// restored after drawing so later rows keep theirs; -1 means no change.
					if (item.color != -1) {
						shadow = g.getColor();
						g.setColor(item.color);
					}

					if (centered) {
						item.style.drawCentered(g, item.text, xc, y);
					} else if (Settings.getLocale().rightToLeft) {
						item.style.drawText(g, item.text,
									x + width - item.offset
									- item.style.measureWidth(item.text) - 8, y);
					} else {
						item.style.drawText(g, item.text, x0 + item.offset, y);
					}

					if (item.color != -1) {
						g.setColor(shadow);
					}

					// Entries without newLine leave y unchanged, so the next row is drawn on the
					// same line.
					if (item.newLine) {
						y += item.style.lineHeight;
					}
				}
			} else if (row instanceof Image) {
				if (imageAlign == Graphics.HCENTER) {
					g.drawImage((Image) row, xc, y, Graphics.TOP | Graphics.HCENTER);
				} else if (imageAlign == Graphics.LEFT) {
					g.drawImage((Image) row, x, y, 0);
				} else {
					g.drawImage((Image) row, x + width, y, Graphics.RIGHT | Graphics.TOP);
				}
			} else if (row instanceof RouteItem) {
				itemText = MapUtil.formatDistanceShort(((RouteItem) row).getDistance(), false);

				if (Settings.getLocale().rightToLeft) {
					final int distW = ListScreen.scrollMetrics.measureWidth(itemText);
					final int distX = x + width - 38 - distW;
					ListScreen.scrollMetrics.drawText(g, itemText, distX, y);
				} else {
					// Distance rows start 38 pixels into the row (26 + 8 + 4), or end 38 pixels
					// from the right edge in right-to-left locales.
					ListScreen.scrollMetrics.drawText(g, itemText, x + 26 + 8 + 4, y);
				}

				y += ListScreen.scrollMetrics.lineHeight;
			} else if (row instanceof GeoPoint) {
				itemText =
					MapUtil.formatDistanceShort(
								Lightpilot.locator.position.distanceTo((GeoPoint) row), false);

				if (Settings.getLocale().rightToLeft) {
					final int distW = ListScreen.scrollMetrics.measureWidth(itemText);
					final int distX = x + width - 38 - distW;
					ListScreen.scrollMetrics.drawText(g, itemText, distX, y);
				} else {
					ListScreen.scrollMetrics.drawText(g, itemText, x + 26 + 8 + 4, y);
				}

				y += ListScreen.scrollMetrics.lineHeight;
			} else if (row instanceof TrafficMessage) {
				itemText = ((TrafficMessage) row).getDistanceText();

				if (Settings.getLocale().rightToLeft) {
					final int distW = ListScreen.scrollMetrics.measureWidth(itemText);
					final int distX = x + width - 34 - distW;
					ListScreen.scrollMetrics.drawText(g, itemText, distX, y);
				} else {
					ListScreen.scrollMetrics.drawText(g, itemText, x + 26 + 8, y);
				}

				y += ListScreen.scrollMetrics.lineHeight;
			}
		}

		return (y - Y0);
	}

	public void paint(Graphics g, final int X0, final int Y0, final int yOfs, final int clipH) {
		if (fixedRowHeight) {
			int lineHeight = font.lineHeight;
			int rows = items.size();
			// Since all rows are equally tall, the first visible row is yOfs / lineHeight, and two
			// extra rows cover partly visible rows at the top and bottom. With lineHeight 20, yOfs
			// 45 and clipH 100, rows 2 to 8 are drawn, starting at Y0 - 5.
			int row0 = yOfs / lineHeight;
			int rowN = Math.min(rows, row0 + ((clipH / lineHeight) + 2));

			int y = Y0 - yOfs + (row0 * lineHeight);

			// These String casts hold because fixedRowHeight is true only while every row is a
			// String.
			if (Settings.getLocale().rightToLeft) {
				for (int i = row0; i < rowN; i++) {
					font.drawText(g, (String) items.elementAt(i),
								X0 + width - font.measureWidth((String) items.elementAt(i)), y);
					y += lineHeight;
				}
			} else {
				for (int i = row0; i < rowN; i++) {
					font.drawText(g, (String) items.elementAt(i), X0, y);
					y += lineHeight;
				}
			}
		} else {
			drawItems(g, X0, Y0 - yOfs);
		}
	}

	public int size() {
		return items.size();
	}

	public Object itemAt(int i) {
		return items.elementAt(i);
	}

	/**
	 * Calculate the height of this list.
	 * @return The height of this list in pixels
	 */
	public int contentHeight() {
		int height = 0;
		int lineHeight = font.lineHeight;

		// Must stay in step with drawItems: each row type adds the same height here as there, or
		// scrolling and the Rects from wrapText go wrong.
		if (fixedRowHeight) {
			height = items.size() * lineHeight;
		} else {
			for (int i = 0, n = items.size(); i < n; i++) {
				final Object row = items.elementAt(i);

				if (row instanceof String) {
					String s = (String) row;

					if (hasSeparator && s.equals("@SEPARATOR")) {
						height += 7;
					} else if (hasWarning && (s.length() > 0) && (s.charAt(0) == '@')) {
						height += MapUtil.getCachedImage("/largeSpeedWarning.png").getHeight() + 5;
					} else if (s.length() == 0) {
						height += (lineHeight / 2);
					} else {
						height += lineHeight;
					}
				} else if (row instanceof Integer) {
					height += ((Integer) row).intValue();
				} else if (row instanceof ListEntry) {
					ListEntry item = (ListEntry) row;

					if (item.newLine) {
						height += item.style.lineHeight;
					}
				} else if (row instanceof GeoPoint) {
					height += ListScreen.scrollMetrics.lineHeight;
				} else if (row instanceof RouteItem) {
					height += ListScreen.scrollMetrics.lineHeight;
				} else if (row instanceof TrafficMessage) {
					height += ListScreen.scrollMetrics.lineHeight;
				}
			}
		}

		return height;
	}

	public int maxTextWidth() {
		int w = 0;

		// Only plain String rows are measured, with the list font; ListEntry and other rows are
		// ignored.
		for (int i = 0, s = items.size(); i < s; i++) {
			Object row = items.elementAt(i);

			if (row instanceof String) {
				String str = (String) row;
				int w2 = font.measureWidth(str);

				if (w2 > w) {
					w = w2;
				}
			}
		}

		return w;
	}

	/**
	 * Clears each ListEntry, empties every slot and drops the vector; every other method uses
	 * items, so dispose must be the last call.
	 */
	public void dispose() {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);

				if (o != null) {
					if (o instanceof ListEntry) {
						((ListEntry) o).clear();
					}
				}

				items.setElementAt(null, i);
			}

			items = null;
		}
	}
}
