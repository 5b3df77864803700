/*
 * A one-line value box that is edited in one of three ways: picking from a drop-down
 * ScrollableList, opening an EditorPanel for list style, or typing into the platform text input
 * for other styles. Key and pointer events go through keyPressed, which opens the popup or the
 * editor. A pick from the list comes back as command 1 in handleCommand, which stores the item and
 * forwards the box's own command to the canvas. Typed text comes back through onCommand, which
 * normalizes times first. The open popup is whatever sits in canvas.extraWidget, and handleCommand
 * clears that field to close it.
 */
package se.pridatra.lp.widget;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextWrapper;

public class ChoiceBox extends Widget implements ActionHandler {

	/**
	 * Current value, drawn through toString; it may be a String, an item taken from optionList, a
	 * TextWrapper in right-to-left mode, or the EditorPanel itself for list style.
	 */
	protected Object value = "";

	public String caption = null;

	public boolean showCaption = false;

	public String hint = null;

	public ScrollableList optionList = null;

	public EditorPanel editorPanel = null;

	/**
	 * Command id forwarded to the canvas after an item is picked from the option list; setItems
	 * replaces it.
	 */
	private short command = 1;

	/**
	 * True when the box acts as a drop-down selector and false when selecting it opens the text
	 * editor; paint, keyPressed, pointerEvent and isVisible all branch on it.
	 */
	protected boolean combo = false;

	protected int style = STYLE_DEFAULT;

	/**
	 * When true, paint replaces newlines in the value with spaces so the text stays on one line.
	 */
	private boolean padText = true;

	public short anchor = -1;

	/**
	 * The color of the caption label, or -1 to use the palette color
	 */
	public int captionColor = -1;

	/**
	 * The color of the hint text, or -1 to use the palette color
	 */
	public int hintColor = -1;

	/**
	 * Styles are compared by equality, not combined as bit flags, and the chosen style is passed
	 * unchanged to showTextInput and stripNonDigits.
	 */
	public static int STYLE_DEFAULT = 1048576;

	public static int STYLE_NUMERIC = 2097152;

	public static int STYLE_DECIMAL = 524288;

	public static int STYLE_PHONE = 2;

	public static int STYLE_TEXT = 3;

	public static int STYLE_LIST = 4;

	public static int STYLE_TIME = 5;

	public static int STYLE_PASSWORD = 6;

	/** Phone number that may start with +. */
	public static int STYLE_PHONE_INTL = 7;

	public boolean expanded = false;

	public boolean active = true;

	/** A ChoiceBox on a panel that cannot close keeps its highlight only when set. */
	public boolean highlightable = true;

	/**
	 * When set, setBounds takes room for it on the right, and launchEditor uses command 191, which
	 * makes onCommand also send command 18 to the canvas.
	 */
	protected IconButton scrollBar = null;

	/**
	 * Builds a drop-down box with the default style and no options; the option list is created by
	 * the first setItems call.
	 */
	public ChoiceBox(WidgetPanel panel, String caption, boolean showCaption) {
		super(panel);
		this.caption = caption;
		combo = true;
		this.showCaption = showCaption;
	}

	/**
	 * Returns 1 when the lower-cased platform string contains either of two device identifiers,
	 * otherwise 0; launchEditor compares the result as a mode value.
	 */
	public static int isLegacyDevice() {
		String platform = Lightpilot.platform.toLowerCase();
		if (platform.indexOf("n97") != -1 || platform.indexOf("u8i") != -1)
			return 1;

		return 0;
	}

	/**
	 * On a matching device the multi-tap field is used; the null check then falls back to the
	 * standard box.
	 */
	public static ChoiceBox create(WidgetPanel panel, String caption,
			boolean showCaption, int style) {
		ChoiceBox choice = null;
		if (ChoiceBox.isLegacyDevice() == 1) {
			choice = new MultiTapTextField(panel, caption, showCaption, style);
		}
		// Use the default in "else"
		if (choice == null) {
			choice = new ChoiceBox(panel, caption, showCaption, style);
		}
		return choice;
	}

	/**
	 * List style uses its EditorPanel as the value, time style fills an option list with half-hour
	 * slots, and every other style is a plain text field with no option list.
	 */
	public ChoiceBox(WidgetPanel panel, String caption, boolean showCaption,
			int style) {
		super(panel);
		this.caption = caption;
		combo = false;
		this.showCaption = showCaption;
		this.style = style;
		if (style == STYLE_LIST) {
			combo = true;
			editorPanel = new EditorPanel(panel, this);
			setValue(editorPanel);
		} else if (style == STYLE_TIME) {
			combo = false;
			optionList = new ScrollableList(panel);
			optionList.setOwner(this);
			int bestIndex = 0;
			int bestDiff = Integer.MAX_VALUE;
			// tmp keeps today's date and only its hour and minute are changed, so each difference
			// compares times of day; a whole day in milliseconds still fits an int. Example: at
			// 14:40 the 14:30 slot is 600000 ms away and 15:00 is 1200000 ms away, so index 29
			// (14:30) wins.
			Calendar now = Calendar.getInstance();
			Calendar tmp = Calendar.getInstance();
			Vector items = new Vector(48);
			// The 12-hour list runs 12:00AM, 12:30AM, 01:00AM to 11:30AM, then 12:00PM to 11:30PM,
			// which is 48 slots in time order; the "12" slots set HOUR to 0 because Calendar
			// treats hour 0 with AM as midnight and with PM as noon.
			if (Settings.use12HourClock) {
				for (int min = 0; min < 60; min += 30) {
					items.addElement("12:" + padTwoDigits(min) + "AM");
					tmp.set(Calendar.HOUR, 0);
					tmp.set(Calendar.AM_PM, Calendar.AM);
					tmp.set(Calendar.MINUTE, min);
					int diff = Math.abs((int) (tmp.getTime().getTime() - now
							.getTime().getTime()));
					// The strict comparison keeps the earlier slot on a tie, so at 14:15 the 14:00
					// slot wins over 14:30.
					if (diff < bestDiff) {
						bestDiff = diff;
						bestIndex = items.size() - 1;
					}
				}
				for (int hour = 1; hour < 12; hour++) {
					for (int min = 0; min < 60; min += 30) {
						items.addElement(padTwoDigits(hour) + ":"
								+ padTwoDigits(min) + "AM");
						tmp.set(Calendar.HOUR, hour);
						tmp.set(Calendar.AM_PM, Calendar.AM);
						tmp.set(Calendar.MINUTE, min);
						int diff = Math.abs((int) (tmp.getTime().getTime() - now
								.getTime().getTime()));
						if (diff < bestDiff) {
							bestDiff = diff;
							bestIndex = items.size() - 1;
						}
					}
				}
				for (int min = 0; min < 60; min += 30) {
					items.addElement("12:" + padTwoDigits(min) + "PM");
					tmp.set(Calendar.HOUR, 0);
					tmp.set(Calendar.AM_PM, Calendar.PM);
					tmp.set(Calendar.MINUTE, min);
					int diff = Math.abs((int) (tmp.getTime().getTime() - now
							.getTime().getTime()));
					if (diff < bestDiff) {
						bestDiff = diff;
						bestIndex = items.size() - 1;
					}
				}
				for (int hour = 1; hour < 12; hour++) {
					for (int min = 0; min < 60; min += 30) {
						items.addElement(padTwoDigits(hour) + ":"
								+ padTwoDigits(min) + "PM");
						tmp.set(Calendar.HOUR, hour);
						tmp.set(Calendar.AM_PM, Calendar.PM);
						tmp.set(Calendar.MINUTE, min);
						int diff = Math.abs((int) (tmp.getTime().getTime() - now
								.getTime().getTime()));
						if (diff < bestDiff) {
							bestDiff = diff;
							bestIndex = items.size() - 1;
						}
					}
				}
			} else {
				for (int hour = 0; hour < 24; hour++) {
					for (int min = 0; min < 60; min += 30) {
						items.addElement(padTwoDigits(hour) + ":"
								+ padTwoDigits(min));
						tmp.set(Calendar.HOUR_OF_DAY, hour);
						tmp.set(Calendar.MINUTE, min);
						int diff = Math.abs((int) (tmp.getTime().getTime() - now
								.getTime().getTime()));
						if (diff < bestDiff) {
							bestDiff = diff;
							bestIndex = items.size() - 1;
						}
					}
				}
			}
			// setItems first takes slot 0 as the value, then selectIndex replaces it with the slot
			// nearest the current time.
			setItems(items, 0, (short) 1);
			selectIndex(bestIndex);
		}
	}

	/**
	 * Values below 10 get a leading zero, so 7 becomes "07" and 30 stays "30".
	 */
	public static String padTwoDigits(int v) {
		if (v < 10)
			return "0" + v + "";
		else
			return v + "";
	}

	/**
	 * Initialize the list
	 * 
	 * @param items
	 * @param selectedIndex
	 *            if != -1 then this item is selected and taken as the value,
	 *            otherwise the first item is selected
	 */
	public void setItems(Vector items, int selectedIndex, short command) {
		// The list is created lazily on first use and owned by this box, so its commands reach
		// handleCommand.
		if (optionList == null) {
			optionList = new ScrollableList(canvas);
			optionList.setOwner(this);
		}
		this.command = command;
		optionList.setItems(items);
		// With -1 the first row is highlighted but the value is left unchanged, so the box can
		// keep showing text that is not one of the items.
		if (selectedIndex != -1) {
			optionList.setSelectedIndex(selectedIndex);
			value = optionList.getSelectedItem();
		} else
			optionList.setSelectedIndex(0);
	}

	/**
	 * Initialize the list and override default options
	 * 
	 * @see ScrollableList#keyNavigation
	 * @see ScrollableList#searchStart
	 */
	public void setItemsWithOptions(Vector items, int timestamp,
			int selectedIndex, short command, boolean keyNavigation, int searchStart) {
		// setItems runs first so that optionList exists before the extra options are applied to
		// it.
		setItems(items, selectedIndex, command);
		optionList.setSelectedIndex2(timestamp);
		optionList.keyNavigation = keyNavigation;
		optionList.searchStart = searchStart;
	}

	/**
	 * Set the value using the option list of items
	 * 
	 * @param index
	 */
	public void selectIndex(int index) {
		// optionList must already exist and index must be a valid item index.
		Object v = optionList.getItem(index);
		optionList.setSelectedIndex(index);
		this.value = v;
	}

	/**
	 * Get the bitmap used to draw the arrow for scrolling through the items
	 */
	protected Image getArrowImage() {
		return DrawUtil.getImage(combo ? "/arrowDownCombobox.png"
				: "/arrowDownTextField.png");
	}

	/**
	 * Draws the frame for the current mode and state, the clipped value text with an optional
	 * arrow, the caption above the box and the hint below it.
	 */
	public void paint(Graphics g, int x, int y) {

		int borderWidth = 1;

		int innerWidth = width - borderWidth * 2;
		boolean disabled = combo ? optionList == null
				|| optionList.getItemCount() <= 1 : false;
		// The highlight needs both the inherited active flag and canvas.isBusy(); on a closable
		// canvas the hint is shown only while highlighted.
		boolean highlighted = super.active && canvas.isBusy();
		boolean showHint = highlighted;

		// When the canvas is not closable the hint is always shown
		if (!canvas.isClosable()) {
			showHint = true;
			// The highlightable flag only has an effect on a canvas that cannot close.
			if (!highlightable) {
				highlighted = false;
			}
		}

		if (combo) {
			if (highlighted) {
				// With i = 2 the highlighted frame starts 1 pixel up and left and is 2 pixels
				// larger, and its corner radius of about half the height makes the ends round.
				int i = 2;
				DrawUtil.drawNinePatch(g, x - i / 2, y - i / 2, width + i,
						height + i, (height + 2) / 2, i,
						119, 116, 117, "/selectedChoiceCorner.png");
				g.setColor(Colors.palette[118]);
			} else {
				DrawUtil.drawNinePatch(g, x, y, width, height, height / 2,
						borderWidth, 115, 112, 113,
						"/normalChoiceCorner.png");
				g.setColor(Colors.palette[114]);
			}
		} else {
			int backgroundDark = 103;
			int backgroundLight = 99;
			int textColor = 100;

			// The highlighted state swaps in a separate set of palette entries for the gradient
			// and the text.
			if (highlighted) {
				backgroundDark = 107;
				backgroundLight = 105;
				textColor = 106;
			}
			if (disabled) {
				g.setColor(0xcccccc);
				g.fillRect(x + borderWidth, y + borderWidth, width - 2
						* borderWidth, height - 2 * borderWidth);
			} else {
				int round = height / 4;
				int bevel = height / 6;
				DrawUtil.drawRoundedGradient(g, x, y, width, height, bevel,
						backgroundDark, backgroundLight);
			}
			// Two rectangles, one at the edge and one a pixel outside it, give the highlighted
			// field a 2-pixel outline.
			if (highlighted) {
				g.setColor(Colors.palette[108]);
				g.drawRect(x, y, width - borderWidth, height - borderWidth);
				g.drawRect(x - borderWidth, y - borderWidth, width
						+ borderWidth, height + borderWidth);
			} else {
				int color = Colors.palette[104];
				// A palette entry of -1 means the unhighlighted field is drawn without a border.
				if (color != -1) {
					g.setColor(color);
					g.drawRect(x, y, width - 1, height - 1);
				}
			}
			g.setColor(Colors.palette[textColor]);
		}
		int padding = getPadding();

		int boxX = x + borderWidth + padding;
		int boxWidth = width - padding * 2 - 1;

		// Centres one text line vertically with a 2-pixel downward nudge; for example height 30
		// and lineHeight 20 give boxY = y + 7.
		int boxY = y + 2 + (height - WidgetPanel.buttonStyle.lineHeight) / 2;
		String value = this.value == null ? null : this.value.toString();
		if (style == STYLE_PASSWORD && value != null)
			value = maskText(value);
		String truncated = null;

		// The clip keeps long text inside the frame; it is reset to the whole display before the
		// caption and hint, which lie outside the box.
		g.setClip(x, y, innerWidth, height);

		if (value == null)
			value = "";

		// The arrow appears when there is more than one option or for list style, and the text
		// width shrinks by the arrow width plus 2 so the text never runs under it.
		if (optionList != null && optionList.getItemCount() > (combo ? 1 : 1)
				|| style == STYLE_LIST) {
			int centerY = y + height / 2;
			Image arrow = getArrowImage();
			if (Settings.rightToLeft)
				g.drawImage(arrow, x + padding, centerY,
						Graphics.VCENTER | Graphics.LEFT);
			else
				g.drawImage(arrow, x + width - padding, centerY,
						Graphics.VCENTER | Graphics.RIGHT);
			boxWidth -= arrow.getWidth() + 2;
		}

		TextStyle textStyle;
		// A combo value equal to either of two bracketed table texts is drawn in the scroll style
		// instead of the button style.
		if (combo
				&& (value.equals("<" + TextTable.texts[23] + ">") || value
						.equals("<" + TextTable.texts[24] + ">"))) {
			textStyle = WidgetPanel.scrollStyle;
		} else {
			textStyle = WidgetPanel.buttonStyle;
		}

		if (padText) {
			value = DrawUtil.replaceNewlines(value, " ");
		}
		truncated = textStyle.truncateToWidth(value, boxWidth);

		// Right-to-left text is right-aligned, ending padding + 1 pixels from the right edge.
		if (Settings.rightToLeft)
			textStyle.drawText(g, truncated,
					x + width - padding - 1 - textStyle.getStringWidth(truncated), boxY);
		else
			textStyle.drawText(g, truncated, boxX, boxY);

		Displayable d = Lightpilot.getCanvas();

		g.setClip(0, 0, d.getWidth(), d.getHeight());

		if (showCaption) {
			g.setColor(captionColor != -1 ? captionColor
					: Colors.palette[101]);

			// The caption sits one scroll-style line above the box, outside the widget's own
			// bounds.
			int cy = y - WidgetPanel.scrollStyle.lineHeight;

			if (Settings.rightToLeft)
				WidgetPanel.scrollStyle.drawText(g, caption,
						x + width - WidgetPanel.scrollStyle.getStringWidth(caption), cy);
			else
				WidgetPanel.scrollStyle.drawText(g, caption, x, cy);
		}

		if (hint != null && showHint) {
			g.setColor(hintColor != -1 ? hintColor
					: Colors.palette[102]);
			if (Settings.rightToLeft)
				WidgetPanel.bodyStyle.drawText(g, hint, x + width
						- WidgetPanel.bodyStyle.getStringWidth(hint), y + height + 2);
			else
				WidgetPanel.bodyStyle.drawText(g, hint, x, y + height + 2);
		}
	}

	protected int getPadding() {
		// The result is 6 pixels, used on both sides of the text.
		return (4 * 3) / 2;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setText(String value) {
		this.value = value;
	}

	/**
	 * Splits on any separator character and drops empty tokens, so "12::30" gives ["12", "30"] and
	 * "9.15" gives ["9", "15"].
	 */
	private static Vector tokenize(String line, String separators) {
		String token = "";
		Vector result = new Vector();
		for (int i = 0; i < line.length(); i++) {
			boolean skip = true;
			for (int j = 0; j < separators.length(); j++) {
				if (line.charAt(i) == separators.charAt(j)) {
					skip = false;
					if (token.length() > 0) {
						result.addElement(token);
					}
					token = "";
				}
			}
			if (skip) {
				token = token + line.charAt(i);
			}
		}
		if (token.length() > 0) {
			result.addElement(token);
		}
		return result;
	}

	/**
	 * Receives text from the text input; for time style the text is parsed and rewritten in the
	 * format of the current clock setting, and any invalid input instead resets the selection to
	 * slot 0 and returns without storing the text.
	 */
	public void onCommand(short command, String text) {
		if (getMode() == STYLE_TIME) {
			boolean am = false;
			boolean pm = false;
			String value = text.trim().toLowerCase();
			if (value.endsWith("am")) {
				am = true;
				value = value.substring(0, value.length() - 2);
			} else if (value.endsWith("pm")) {
				pm = true;
				value = value.substring(0, value.length() - 2);
			}
			Vector tokens = tokenize(value, ":.");
			if (tokens.size() == 2) {
				try {
					int hour = Integer.parseInt((String) tokens.elementAt(0));
					int min = Integer.parseInt((String) tokens.elementAt(1));
					if (am || pm) {
						if (hour < 1 || hour > 12 || min > 59) {
							selectIndex(0);
							return;
						}
						if (Settings.use12HourClock) {
							text = padTwoDigits(hour) + ":" + padTwoDigits(min);
							if (am) {
								text += "AM";
							} else if (pm) {
								text += "PM";
							}
						} else {
							// Twelve-hour input becomes 24-hour: "12:15am" gives "00:15" and
							// "7:05pm" gives "19:05".
							if (am && hour == 12) {
								hour = 0;
							} else if (pm && hour != 12) {
								hour += 12;
							}
							text = padTwoDigits(hour) + ":" + padTwoDigits(min);
						}
					} else {
						if (hour > 23 || min > 59) {
							selectIndex(0);
							return;
						}
						// Twenty-four-hour input becomes 12-hour: "0:10" gives "12:10AM", "13:45"
						// gives "01:45PM" and "12:00" gives "12:00PM".
						if (Settings.use12HourClock) {
							if (hour == 0) {
								text = "12:" + padTwoDigits(min) + "AM";
							} else if (hour < 12) {
								text = padTwoDigits(hour) + ":"
										+ padTwoDigits(min) + "AM";
							} else {
								text = padTwoDigits(hour > 12 ? hour - 12 : hour) + ":"
										+ padTwoDigits(min) + "PM";
							}
						} else {
							text = padTwoDigits(hour) + ":" + padTwoDigits(min);
						}
					}
				} catch (Exception e) {
					selectIndex(0);
					return;
				}
			} else {
				selectIndex(0);
				return;
			}
		}
		// A normalized time is stored as typed, so it can be a time that has no matching list
		// slot, such as "09:15".
		if (Settings.rightToLeft)
			if (text != null && text.length() > 0)
				this.value = new TextWrapper(text, false);
			else
				this.value = new TextWrapper(false);
		else
			this.value = text;
		canvas.repaint2(false);
		// Command 191 comes from launchEditor when a scroll bar is attached.
		if (command == 191) {
			canvas.handleCommand((short) 18, null);
		}
	}

	public int getMode() {
		return style;
	}

	public Object getValue() {
		return value;
	}

	public String getText() {
		return value.toString();
	}

	public int getSelectedIndex() {
		// Returns 0 when there is no option list.
		return optionList != null ? optionList.getSelectedIndex() : 0;
	}

	protected void openPopup() {
		if (style == STYLE_LIST) {
			openEditorPanel();
		} else {
			openOptionList();
		}
	}

	/**
	 * Centres the editor panel on screen, using contentHeight as the width limit; if the panel is
	 * too wide it switches to the body style and then shrinks it step by step until measureWidth
	 * fits. Example: a limit of 240 and a panel 200 wide give x = 20.
	 */
	protected void openEditorPanel() {
		WidgetPanel p = Lightpilot.activeScreen;
		int viewHeight = p.viewHeight - p.bottomMargin;

		int maxWidth = p.contentHeight;
		int defaultWidth = editorPanel.measureWidth();
		int listWidth = defaultWidth;

		int saveAppWidth = maxWidth;
		int saveAppHeight = p.viewHeight;
		int x;
		int y;
		int margin = 2;
		if (defaultWidth > maxWidth) {

			// Too wide: switch style and shrink until it fits
			editorPanel.setStyle(WidgetPanel.bodyStyle);
			defaultWidth = editorPanel.measureWidth();
			while (defaultWidth > maxWidth) {
				editorPanel.shrink();
				defaultWidth = editorPanel.measureWidth();
			}
		}
		listWidth = defaultWidth;
		int listHeight = editorPanel.measureHeight();
		y = (saveAppHeight - listHeight) / 2;
		x = (saveAppWidth - listWidth) / 2;
		editorPanel.setBounds(x, y, listWidth, listHeight);
		// Storing the panel in extraWidget is what shows it as the popup.
		canvas.extraWidget = editorPanel;
		canvas.repaint2(false);
	}

	/**
	 * Places the list over the box at its on-screen position. If it does not fit below, it is
	 * moved up to end 2 pixels above the bottom. Example: view height 300, y 200 and list height
	 * 150 give y = 148. A list taller than 270 (300 - 26 - 4) is pinned at y = 28 and cut to 270
	 * pixels high.
	 */
	protected void openOptionList() {
		WidgetPanel p = Lightpilot.activeScreen;
		int saveAppWidth = p.contentHeight;
		int saveAppHeight = p.viewHeight;
		saveAppHeight -= p.bottomMargin;
		int x, y;
		int listWidth, listHeight;
		x = posX;
		y = posY - ((WidgetPanel) canvas).scrollOffset;
		listWidth = width;
		listHeight = optionList.computeContentHeight();
		int margin = 2;

		boolean adjusted_height = false;

		// A titled panel adds its own offset
		if (canvas instanceof TitledPanel) {
			TitledPanel titledPanel = (TitledPanel) canvas;
			x += titledPanel.originX;
			y += titledPanel.originY;
		}

		// Doesn't fit below, try to fit it above
		int header = 26;
		if (listHeight > saveAppHeight - y) {

			// Won't fit above either
			if (listHeight > saveAppHeight - header - margin * 2) {
				y = header + margin;
				listHeight = saveAppHeight - header - margin * 2;
				adjusted_height = true;
			} else {
				y = saveAppHeight - listHeight - margin;
			}
		}

		// A list that needs more width widens; if it would overflow the right edge it is shifted
		// left to end there. Example: view width 240, x 100 and preferred width 180 give x = 60.
		// If it is wider than the view it spans the full width from x = 0.
		int defaultWidth = optionList.getPreferredWidth(adjusted_height);
		if (defaultWidth > listWidth) {
			if (defaultWidth > saveAppWidth - x) {
				if (defaultWidth > saveAppWidth) {
					x = 0;
					listWidth = saveAppWidth;
				} else {
					listWidth = defaultWidth;
					x = saveAppWidth - defaultWidth;
				}
			} else {
				listWidth = defaultWidth;
			}
		}
		optionList.setBounds(x, y, listWidth, listHeight);
		// The highlight follows the current value, and falls back to row 0 when the value is not
		// found.
		if (value != null)
			optionList.selectItem(value);
		else
			optionList.setSelectedIndex(optionList.getSelectedIndex());
		if (optionList.getSelectedIndex() == -1)
			optionList.setSelectedIndex(0);
		canvas.extraWidget = optionList;
		canvas.repaint2(false);
	}

	/**
	 * Types 2 and 3 act as a select; type 0 only gives feedback. x is compared with width, so it
	 * is measured from the widget's left edge.
	 */
	public void pointerEvent(int x, int y, int type) {
		boolean originallyFocused = super.active;
		if (!super.active) {
			canvas.selectWidget(this);
		}
		if (type == 0)
			DrawUtil.directFeedback();

		if (type == 3 || type == 2) {
			if (combo) {
				keyPressed(8, false);
				return;
			}
			// Taps near the arrow open the option list
			int arrowSize = getArrowImage().getWidth() * 3;

			if (x > width - arrowSize
					&& (optionList != null && optionList.getItemCount() > 0)) {
				openPopup();
			} else
				keyPressed(8, false);
		} else if (!originallyFocused) {
			// Repaints only when the tap just moved focus here and was not a select.
			repaint();
		}
	}

	public boolean keyPressed(int keyCode, boolean repeated) {
		String digit = DrawUtil.digitSuffix(keyCode);
		if (keyCode == 8) {
			// A combo box opens its popup only when it has more than one option, or when it has no
			// option list, as in list style.
			if (combo) {
				if (optionList != null) {
					if (optionList.getItemCount() > 1) {
						openPopup();
					}
				} else {
					openPopup();
				}
			} else {
				DrawUtil.directFeedback();

				launchEditor(getText());
				return true;
			}
			return true;
		}

		// Key code 5 opens the option list of a text-style box that has options, such as the time
		// field.
		if (keyCode == 5 && optionList != null
				&& optionList.getItemCount() > 1 && !combo) {
			openPopup();
			return true;
		} else if (!combo && digit != null) {
			// Any open popup is closed before the editor starts with the digit appended to the
			// current text.
			canvas.extraWidget = null;
			launchEditor(getText() + digit);
			return true;
		}

		// This key code clears a text-style field.
		if (keyCode == 268435206 && !combo) {
			setText("");
			canvas.repaint2(false);
			return true;
		}
		return false;
	}

	private void launchEditor(String text) {
		int mode = ChoiceBox.isLegacyDevice();

		// The command fired by the editor depends on whether a scroll bar is attached
		short id;
		if (scrollBar != null) {
			id = (short) 191;
		} else {
			id = (short) 190;
		}

		if (canvas instanceof TitledPanel) {
			if (mode == 2) {
				mode = 0;
			}
		}
		// On devices where isLegacyDevice returns 1, characters are removed from the text
		// according to the style before the editor opens.
		if (mode == 1)
			text = DrawUtil.stripNonDigits(text, style);

		Lightpilot.showTextInput(this,
							 id,
							 caption,
							 style,
							 160,
							 TextTable.texts[161],
							 null,
							 text);
	}

	/**
	 * Command 1 comes from the owned option list. The value is stored before the stored command is
	 * forwarded, so the canvas handler already sees the new selection.
	 */
	public void handleCommand(short command, Object param) {
		if (command == 1) {
			setValue(optionList.getSelectedItem());
			canvas.extraWidget = null;
			canvas.repaint2(false);

			Lightpilot.getCanvas().repaint(false, false);

			canvas.handleCommand(this.command, null);
		}
	}

	/**
	 * Select the current item on OK
	 * 
	 * @return true if the option list was open
	 */
	public boolean dismissPopup() {
		// Acts only when the option list, not the editor panel, is the open popup.
		if (optionList != null && canvas.extraWidget == optionList) {

			handleCommand((short) 1, null);
			return true;
		}
		return false;
	}

	public boolean isVisible() {
		// Combo boxes with fewer than two options are hidden unless they use list style; text
		// styles depend only on the visible flag.
		return visible
				&& (!combo || (optionList != null && optionList.getItemCount() >= 2) || style == STYLE_LIST);
	}

	public boolean isComboMode() {
		return combo;
	}

	public int getMinWidth() {
		return (showCaption ? WidgetPanel.scrollStyle.lineHeight : 0) + 10;
	}

	public int getMinHeight() {
		return (hint != null ? WidgetPanel.bodyStyle.lineHeight : 0) + 10;
	}

	public int getItemType() {
		// Returns 2 when there is more than one option, otherwise 0.
		return optionList != null && optionList.getItemCount() > 1 ? 2
				: 0;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		// Example: with width 200 and a bar 20 wide, the box becomes 175 wide and the bar is
		// placed at x + 180.
		if (scrollBar != null) {
			// Reserve room for the scroll bar on the right
			int barWidth = scrollBar.getPreferredWidth(height);
			this.width -= barWidth + 5;
			scrollBar.setBounds(x + this.width + 5, y, barWidth, height);
		}
	}

	/**
	 * Returns one asterisk per character, so the length of the value stays visible.
	 */
	private String maskText(String value) {
		int len = value.length();
		StringBuffer mask = new StringBuffer();
		for (int i = 0; i < len; i++)
			mask.append('*');

		return mask.toString();
	}

	/** @see #padText */
	public void setPadText(boolean padText) {
		this.padText = padText;
	}
}
