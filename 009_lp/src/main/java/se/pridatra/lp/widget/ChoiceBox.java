package se.pridatra.lp.widget;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gui.PopupScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MapUtil;

/**
 * A screen item which is a combination of a static text field and a
 * single-selection pop-up.
 */
public class ChoiceBox extends Widget implements ActionHandler {
    
    
    /**
     * These are the modes returned by currentMode(); create() and fireChange() branch on them.
     */
    private static int MODE_NONE = 0;
    private static int MODE_STANDARD = 1;
    private static int MODE_EXTENDED = 2;
    
    /** The selected value of this field. */
    protected Object value = ""; //no select should be empty string for convenience
    
    /**
     * Caption. If non-null, this choice group has a caption.
     */
    public String caption = null;
    
    /** Whether to show the caption. */
    public boolean showCaption = false;
    
    /**
     * Text to be displayed below the field when it is selected.
     */
    public String footnote = null;
    
    /** The pop-up (lazily created only when needed).*/
    public MenuList popup = null;
    
    /** The inline editor, used by {@link #TYPE_COMBO} fields. */
    public InlineEditor inlineEditor = null;
    
    /**
     * The event id sent to the screen when a pop-up selection is committed.
     */
    private short state = 1;
    
    /**
     * Inline mode. If set, the element is displayed in-line with other
     * elements instead of using a separate drop-box.
     */
    protected boolean inlineMode = false;
    
    /**
     * The kind of choice group. Affects both appearance and (to a certain
     * extent) behavior of the element.
     */
    protected int type = FLAG_ENABLED;
    
    /** Caption color. <code>-1</code> denotes the theme default. */
    public int captionColor = -1;
    
    /** Footnote color. <code>-1</code> denotes the theme default. */
    public int footnoteColor = -1;
    
    /**
     * Bit flags. type keeps FLAG_ENABLED until a typed constructor replaces it with a TYPE_ value.
     */
    public static int FLAG_ENABLED = 0x0100000;
    
    public static int FLAG_FOCUSABLE = 0x0200000;
    
    public static int FLAG_WRAP = 0x0080000;
    
    /** A text entry field. */
    public static int TYPE_TEXT = 0x02;
    
    /** Single-selection list. */
    public static int TYPE_LIST = 0x03;
    
    /** Editable single-selection list. */
    public static int TYPE_COMBO = 0x04;
    
    /** Time of day list in half-hour steps. */
    public static int TYPE_TIME = 0x05;
    
    /**
     * Creates a new choice group in inline mode.
     *
     * @param display The display to which this element will be added.
     * @param caption The caption for the element.
     * @param showCaption Whether to display the caption.
     */
    public ChoiceBox(WidgetScreen display, String caption,
    boolean showCaption) {
        
        super(display);
        this.caption = caption;
        // No popup or inline editor is made here, and type keeps its FLAG_ENABLED default.
        // isVisible() therefore reports false until setItems supplies at least two items.
        inlineMode = true;
        this.showCaption = showCaption;
    }
    
    /**
     * The local starts at MODE_NONE and is replaced at once, so this always returns MODE_STANDARD.
     */
    public static int currentMode() {
        int mode = MODE_NONE;
        if (mode == MODE_NONE) {
            mode = MODE_STANDARD;
        }
        return mode;
    }
    
    /**
     * Returns a MultitapTextField when currentMode() reports MODE_STANDARD, and a plain typed
     * ChoiceBox otherwise.
     */
    public static ChoiceBox create(WidgetScreen display, String caption,
            boolean showCaption, int type) {
        ChoiceBox result = null;
        if (currentMode() == MODE_STANDARD) {
            result = new MultitapTextField(display, caption, showCaption, type);
        }
        if (result == null) {
            result = new ChoiceBox(display, caption, showCaption, type);
        }
        return result;
    }
    
    /**
     * Creates a new choice group. Inline mode is disabled unless the type
     * is {@link #TYPE_COMBO}.
     *
     * @param display The display to which this element will be added.
     * @param caption The caption for the element.
     * @param showCaption Whether to display the caption.
     * @param type Type flag for the element.
     */
    public ChoiceBox(WidgetScreen display, String caption,
    boolean showCaption, int type) {
        
        super(display);
        this.caption = caption;
        inlineMode = false;
        this.showCaption = showCaption;
        this.type = type;
        
        // TYPE_COMBO forces inline mode and adds the editor as a child. The popup stays null until
        // setItems is called, so the select key opens the editor through layoutInline.
        if (type == TYPE_COMBO) {
            inlineMode = true;
            inlineEditor = new InlineEditor(display, this);
            addChild(inlineEditor);
        } else if (type == TYPE_TIME) {
            inlineMode = false;
            popup = new MenuList(display);
            popup.setOwner(this);
            int selectIndex = 0;
            Vector itemList = null;
            int minElap = Integer.MAX_VALUE;
            Calendar now = Calendar.getInstance();
            Calendar nowPlusElap = Calendar.getInstance();
            
            //Same time each day
            //create new List available in 30 minute interval
            
            int size = ((24 * 60) / 30);
            // 24 * 60 / 30 = 48 half-hour slots; the loops below add exactly that many.
            itemList = new Vector(size);
            // With the compass setting the 48 labels use 12-hour form with no space, "12:00AM",
            // "12:30AM", "01:00AM" through "11:30PM". Otherwise they use 24-hour form, "00:00"
            // through "23:30". onCommand writes typed times in the same formats.
            if (Settings.isCompassAvailable()) {
                
                //12:00 AM
                //12:30 AM
                //01:00 AM
                //........
                //11:00-11:30 AM
                //12:00-12:30 PM
                //01:00-01:30 PM
                //........
                
                //12:00-12:30 AM
                for (int i = 0; i < 60; i += 30) {
                    itemList.addElement("12:" + padTwoDigits(i) + "AM");
                    nowPlusElap.set(Calendar.HOUR, 0);
                    nowPlusElap.set(Calendar.AM_PM, Calendar.AM);
                    nowPlusElap.set(Calendar.MINUTE, i);
                    // Both calendars start at the current instant and only hour, AM/PM and minute
                    // are replaced, so each candidate is today at that slot with the seconds
                    // carried over. The gap stays within about one day, at most some 86,400,000
                    // ms, which fits the int cast.
                    int currentElap = Math.abs((int) (nowPlusElap.getTime().getTime() -
                            now.getTime().getTime()));
                    if (currentElap < minElap) {
                        minElap = currentElap;
                        selectIndex = itemList.size() - 1;
                    }
                }
                
                for (int i = 1; i < 12; i++) {
                    //01:00-11:30 AM
                    for (int j = 0; j < 60; j += 30) {
                        itemList.addElement(padTwoDigits(i) + ":" +
                                padTwoDigits(j) + "AM");
                        nowPlusElap.set(Calendar.HOUR, i);
                        nowPlusElap.set(Calendar.AM_PM, Calendar.AM);
                        nowPlusElap.set(Calendar.MINUTE, j);
                        int currentElap = Math.abs((int) (nowPlusElap.getTime().getTime() -
                                now.getTime().getTime()));
                        if (currentElap < minElap) {
                            minElap = currentElap;
                            selectIndex = itemList.size() - 1;
                        }
                    }
                }
                
                //12:00-12:30 PM
                for (int i = 0; i < 60; i += 30) {
                    itemList.addElement("12:" + padTwoDigits(i) + "PM");
                    nowPlusElap.set(Calendar.HOUR, 0);
                    nowPlusElap.set(Calendar.AM_PM, Calendar.PM);
                    nowPlusElap.set(Calendar.MINUTE, i);
                    int currentElap = Math.abs((int) (nowPlusElap.getTime().getTime() -
                            now.getTime().getTime()));
                    if (currentElap < minElap) {
                        minElap = currentElap;
                        selectIndex = itemList.size() - 1;
                    }
                }
                for (int i = 1; i < 12; i++) {
                    //01:00-11:30 PM
                    for (int j = 0; j < 60; j += 30) {
                        itemList.addElement(padTwoDigits(i) + ":" +
                                padTwoDigits(j) + "PM");
                        nowPlusElap.set(Calendar.HOUR, i);
                        nowPlusElap.set(Calendar.AM_PM, Calendar.PM);
                        nowPlusElap.set(Calendar.MINUTE, j);
                        int currentElap = Math.abs((int) (nowPlusElap.getTime().getTime() -
                                now.getTime().getTime()));
                        if (currentElap < minElap) {
                            minElap = currentElap;
                            selectIndex = itemList.size() - 1;
                        }
                    }
                }
            } else {
                //00:00
                //00:30
                //01:00
                //........
                //23:00
                //23:30
                
                for (int i = 0; i < 24; i++) {
                    for (int j = 0; j < 60; j += 30) {
                        itemList.addElement(padTwoDigits(i) + ":" +
                                padTwoDigits(j));
                        nowPlusElap.set(Calendar.HOUR_OF_DAY, i);
                        nowPlusElap.set(Calendar.MINUTE, j);
                        int currentElap = Math.abs((int) (nowPlusElap.getTime().getTime() -
                                now.getTime().getTime()));
                        // Strict < keeps the earlier slot on a tie. At 14:40 the 14:30 slot,
                        // 600,000 ms away, beats 15:00 at 1,200,000 ms. At 14:15 both are 900,000
                        // ms away and 14:00 stays selected.
                        if (currentElap < minElap) {
                            minElap = currentElap;
                            selectIndex = itemList.size() - 1;
                        }
                    }
                }
            }
            // This must run before selectIndex, which reads the item from the popup created above.
            // setItems first marks index 0 and sets value to the first label; selectIndex then
            // replaces both with the slot nearest the current time.
            setItems(itemList, 0, (short) 1);
            selectIndex(selectIndex);
        }
    }
    
    /**
     * Helper method that pads the given integer value with a zero if it is
     * less than 10.
     *
     * @param value an integer value less than 60.
     * @return a zero padded number i.e. 5 will be "05" and 60 will be "60"
     */
    public static String padTwoDigits(int value) {
        // Values 0-9 gain a leading zero: 5 gives "05" and 30 gives "30". Appending "" makes the
        // int a String.
        if (value < 10) {
            return "0" + value + "";
        }
        return value + "";
    }
    
    /**
     * Sets the item list for this field.
     *
     * @param items Text to display for each choice.
     * @param selected The index of the selected element.
     * @param state The screen event id to use.
     */
    public void setItems(Vector items, int selected, short state) {
        if (popup == null) {
            popup = new MenuList(display);
            popup.setOwner(this);
        }
        // This id is what handleCommand passes to display.handleEvent when a row is chosen.
        this.state = state;
        popup.setItems(items);
        
        // No nonsense selection from 0 to size-1; instead give programmer easy
        // way to set either -1 or the real selection.
        if (selected != -1) {
            popup.setSelectedIndex(selected);
            // Value always reflects selected state.
            value = popup.getSelectedItem();
        } else {
            // With -1 the popup marks the first row, but value keeps whatever it held before, such
            // as the initial empty string, so no choice is shown.
            popup.setSelectedIndex(0);
        }
    }
    
    /**
     * Sets the item list for this field and sets the type ahead mode.
     *
     * @param items Text to display for each choice.
     * @param selected The index of the selected element.
     * @param state The screen event id to use.
     * @param typeAhead <code>true</code> if type-ahead mode should be used.
     */
    public void setItemsWithFlag(Vector items, int selected,
    short state, boolean typeAhead) {
        
        // setItems must run first because it creates the popup that the next line uses.
        setItems(items, selected, state);
        popup.typeAhead = typeAhead;
    }
    
    /**
     * Sets a lot of stuff for this field.
     *
     * @param items Text to display for each choice.
     * @param markedIndex The first seen element.
     * @param selected The index of the selected element.
     * @param state The screen event id to use.
     * @param typeAhead <code>true</code> if type-ahead mode should be used.
     * @param firstSearchIndex Elements above this index is scrolled out of reach
     * for type ahead.
     */
    public void setItemsFull(Vector items, int markedIndex,
    int selected, short state, boolean typeAhead, int firstSearchIndex) {
        
        // setItems creates the popup if needed, so it must run before the popup fields are set.
        setItems(items, selected, state);
        // select shouldn't affect markedIndex.
        popup.setMarkedIndex(markedIndex);
        popup.typeAhead = typeAhead;
        popup.firstSearchIndex = firstSearchIndex;
    }
    
    /**
     * Sets the selected index.
     *
     * @param index The new selected index.
     */
    public void selectIndex(int index) {
        // Requires an existing popup, from setItems or the TYPE_TIME constructor.
        Object selection = popup.getItem(index);
        // Note that we must select in popup AND memorize, as listeners are
        // notified with the value memorized.
        popup.setSelectedIndex(index);
        value = selection;
    }
    
    /**
     * Subclasses can change the appearance of the arrow to suit the editor.
     */
    protected Image getArrowImage() {
        return MapUtil.getCachedImage(
                inlineMode ? "/arrowDownCombobox.png" : "/arrowDownTextField.png");
    }
    
    /**
     * Paint the element on a graphics context. The choice arrow is painted at
     * its side and the text is truncated if necessary.
     */
    public void paint(Graphics g, int x, int y) {
        
        int wAdjusted = width - 2;
        
        int hideSelection = inlineMode && (popup == null || popup.getItemCount() <= 1) ? 1 : 0;
        
        // The boolean gates the footnote and the int gates the highlight. Both start as focus on a
        // screen that can go back.
        boolean areYouSelectedLotsOrAreYouSelectedLittle = focused && display.canGoBack();
        int areYouSelectedEvenALittle = areYouSelectedLotsOrAreYouSelectedLittle ? 1 : 0;
        
        // Non-interactive screens always show the footnote and only
        // highlight active elements.
        if (display.isInteractive() == false) {
            areYouSelectedLotsOrAreYouSelectedLittle = true;
            if (!active) {
                areYouSelectedEvenALittle = 0;
            }
        }
        
        if (inlineMode) {
            if (areYouSelectedEvenALittle == 1) {
                // The highlighted shape is drawn one pixel outside the field on every side, so it
                // grows the outline without moving the text.
                MapUtil.drawChoiceCorner(g, x-1, y-1, width+2,height+2, (height+2)/2, 2,
                        116,
                        113,
                        114,
                        "/selectedChoiceCorner.png");
                g.setColor(Colors.palette[115]);
            } else {
                MapUtil.drawChoiceCorner(g, x, y, width,height, height/2, 1,
                        112,
                        109,
                        110,
                        "/normalChoiceCorner.png");
                g.setColor(Colors.palette[111]);
            }
            
            
        } else {
            int backgroundIndex = 100;
            int fillIndex = 96;
            int textIndex = 97;
            if (areYouSelectedEvenALittle == 1) {
                backgroundIndex = 104;
                fillIndex = 102;
                textIndex = 103;
            }          
                // draw the frame
            if (hideSelection == 1) {
                g.setColor(0xcccccc);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
            } else {
                int r = height / 4;
                MapUtil.drawShadedPanel(g, x, y, width, height, r,
                        backgroundIndex, fillIndex);
            }
            if (areYouSelectedEvenALittle == 1) {
                g.setColor(Colors.palette[105]);
                g.drawRect(x, y, width - 1, height - 1);
                // A second rectangle one pixel further out doubles the highlighted outline.
                g.drawRect(x - 1, y - 1, width + 1, height + 1);
            } else {
                int foregroundColor = Colors.palette[101];
                // A palette entry of -1 means no frame is drawn.
                if (foregroundColor != -1) {
                    g.setColor(foregroundColor);
                    g.drawRect(x, y, width - 1, height - 1);
                }
            }
            g.setColor(Colors.palette[textIndex]);
        }
        int padding = getInnerPadding();
        int textX = x + padding + 1;
        // Example: width 100 and padding 4 leave 91 pixels for text. A 10-pixel arrow later takes
        // 12 more, leaving 79.
        int textWidth = width - (padding * 2) - 1;
        int textY = (y + 2) + ((height - WidgetScreen.boldFont.lineHeight) / 2);
        String displayText = value == null ? null : value.toString();
        // The clip stops two pixels short of the right edge so the text and arrow stay inside the
        // frame.
        g.setClip(x, y, wAdjusted, height);
        if (displayText == null) {
            displayText = "";
        }
        // The arrow appears only when there is something to open: more than one item, or a combo
        // field.
        if ((popup != null && popup.getItemCount() > 1) ||
                type == TYPE_COMBO) {
            
            int arrowY = y + height / 2;
            Image arrow = getArrowImage();
            
            // Right-to-left locales put the arrow at the left edge and right-align the text.
            if (Settings.getLocale().rightToLeft) {
                g.drawImage(arrow, x + padding, arrowY, Graphics.VCENTER|Graphics.LEFT);
            } else {
                g.drawImage(arrow, x + width - padding, arrowY, Graphics.VCENTER|Graphics.RIGHT);
            }
            
            textWidth = textWidth - arrow.getWidth() - 2;
        }         
        
        TextRenderer drawer;
        // Inline fields showing one of the two bracketed StringTable placeholders are drawn with
        // scrollMetrics instead of boldFont.
        if(inlineMode &&
           (displayText.equals("<"+StringTable.strings[21]+">") ||
            displayText.equals("<"+StringTable.strings[22]+">"))
           ) {
            drawer = WidgetScreen.scrollMetrics;
        } else {
            drawer = WidgetScreen.boldFont;
        }
        String truncatedText = drawer.truncateText(
                displayText, textWidth);
        
        if (Settings.getLocale().rightToLeft) {
            drawer.drawText(g,
                    truncatedText,
                    x + width - padding - 1 - drawer.measureWidth(truncatedText),
                    textY);
        } else {
            drawer.drawText(g, truncatedText, textX, textY);
        }

        Displayable display = Lightpilot.getCurrentDisplayable();
        // The caption and footnote lie above and below the field, so the clip is widened to the
        // whole current displayable first.
        g.setClip(0, 0, display.getWidth(), display.getHeight());
        if (showCaption) {
            g.setColor(captionColor != -1 ? captionColor : Colors.palette[98]);
            // The caption sits one scrollMetrics line above the field, right-aligned to its right
            // edge.
            int capPos = y - WidgetScreen.scrollMetrics.lineHeight;
            WidgetScreen.scrollMetrics.drawText(g,
                    caption,
                    x + width - WidgetScreen.scrollMetrics.measureWidth(caption),
                    capPos);
        }
        if (footnote != null && areYouSelectedLotsOrAreYouSelectedLittle) {
            g.setColor(footnoteColor != -1 ? footnoteColor : Colors.palette[99]);
            if (Settings.getLocale().rightToLeft) {
                WidgetScreen.smallFont.drawText(
                        g,
                        footnote,
                        x + width - WidgetScreen.smallFont.measureWidth(footnote),
                        y + height + 2);
            } else {
                // The footnote starts 2 pixels below the field; getPreferredHeight reserves one
                // smallFont line for it.
                WidgetScreen.smallFont.drawText(
                        g, footnote,
                        x,
                        y + height + 2);
            }
        }
    }
    
    /**
     * The default for subclasses is a four-pixel border between the edge
     * of the frame of this element and the text.
     *
     * @return The padding in pixels. Must be positive.
     */
    protected int getInnerPadding() {
        // Applied on both sides of the text and beside the arrow.
        return 4;
    }
    
    /**
     * Sets the value of the selected element. This only affects the
     * appearance of the choice field - not which item is selected. To change
     * that, use the method {@link #selectIndex}.
     *
     * @param value The new value.
     */
    public void setValue(Object value) {
        // Changes only the shown value; the popup selection and getSelectedIndex() stay as they
        // were.
        this.value = value;
    }
    
    /**
     * Sets the value of the selected element as a String.
     *
     * @see #setValue(Object)
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Split a string by any of the characters in a second string.
     */
    private static Vector splitTokens(String tokenString, String delimString) {
        // Consecutive, leading and trailing delimiters produce no empty tokens. "12::30" with ":."
        // gives "12" and "30", and an empty string gives an empty Vector.
        String buffer = "";
        Vector tokens = new Vector();
        int i, j;
        for (i = 0; i < tokenString.length(); i++) {
            boolean delimiterFound = true;
            for (j = 0; j < delimString.length(); j++) {
                if (tokenString.charAt(i) == delimString.charAt(j)) {
                    if (buffer.length() > 0) {
                        tokens.addElement(buffer);
                    }
                    buffer = "";
                    delimiterFound = false;
                }
            }
            // The character is kept only when it matched none of the delimiters.
            if (delimiterFound) {
                buffer = buffer + tokenString.charAt(i);
            }
        }
        if (buffer.length() > 0) {
            tokens.addElement(buffer);
        }
        return tokens;
    }
    
    /**
     * Receives the text entered in the value dialog. Time fields normalize
     * the entered time to the current clock format.
     */
    public void onCommand(short id, String value) {
        // Only time fields are normalized; other types store the text as typed.
        if (getType() == TYPE_TIME) {
            boolean hasAM = false;
            boolean hasPM = false;
            // The suffix check ignores surrounding blanks and case, so "3:30pm" and "3:30PM" both
            // leave "3:30" and set hasPM.
            String stripped = value.trim().toLowerCase();
            if (stripped.endsWith("am")) {
                hasAM = true;
                stripped = stripped.substring(0, stripped.length() - 2);
            } else if (stripped.endsWith("pm")) {
                hasPM = true;
                stripped = stripped.substring(0, stripped.length() - 2);
            }
            // Either ':' or '.' separates hours from minutes, so "9.30" reads like "9:30".
            // Anything that does not split into exactly two pieces is rejected.
            Vector pieces = splitTokens(stripped, ":.");
            if (pieces.size() == 2) {
                int firstNum;
                int secondNum;
                try {
                    firstNum = Integer.parseInt((String) pieces.elementAt(0));
                    secondNum = Integer.parseInt((String) pieces.elementAt(1));
                    if(hasAM || hasPM) {
                        // Check the times are ok
                        if(firstNum < 1 || firstNum > 12 || secondNum > 59) {
                            selectIndex(0);
                            return;
                        }
                        
                        if(Settings.isCompassAvailable()) {
                            // Split the hours and minutes
                            value = padTwoDigits(firstNum) + ":" +
                                    padTwoDigits(secondNum);
                            //Put AM and PM back in
                            if(hasAM) {
                                value += "AM";
                            } else if(hasPM) {
                                value += "PM";
                            }
                        } else {
                            // Modify 12 hour numbers into 24 hour
                            if(hasAM && firstNum == 12) {
                                firstNum = 0;
                            } else if (hasPM && firstNum < 12) {
                                firstNum += 12;
                            }
                            
                            // Split the hours and minutes
                            value = padTwoDigits(firstNum) + ":" +
                                    padTwoDigits(secondNum);
                        }
                        
                        
                    } else {
                        // Check the times are ok
                        if(firstNum > 23|| secondNum > 59) {
                            selectIndex(0);
                            return;
                        }
                        
                        if(Settings.isCompassAvailable()) {
                            // Modify 00:00AM to 12:00AM
                            if (firstNum == 0) {
                                value = "12:" +
                                        padTwoDigits(secondNum) + "AM";
                            } else {
                                // Shows 24-hour input in 12-hour form: "9:30" gives "09:30AM",
                                // "12:00" gives "12:00PM", and "14:05" gives "02:05PM".
                                if (firstNum < 12) {
                                    value = padTwoDigits(firstNum) + ":" +
                                            padTwoDigits(secondNum) + "AM";
                                } else {
                                    value = padTwoDigits(firstNum > 12 ? firstNum - 12 : firstNum) + ":" +
                                            padTwoDigits(secondNum) + "PM";
                                }
                            }
                        } else {
                            // Split the hours and minutes
                            value = padTwoDigits(firstNum) + ":" +
                                    padTwoDigits(secondNum);
                        }
                    }
                } catch (Exception e) {
                    // Catches the NumberFormatException from non-numeric pieces such as "ab:30"
                    // and falls back to the first list item.
                    selectIndex(0);
                    return;
                }
                
            } else {
                selectIndex(0);
                return;
            }
        }
        
        // Since the value dialog now must go back to us before proceeding,
        // we set the value here.
        this.value = value;
        
        // Only the shown value changed here; the popup selection is not moved. layoutPopup looks
        // the value up when the list next opens.
        display.refreshDisplay(false);
        
        
    }
    
    /**
     * Gets the type of the choice group.
     *
     * @return The type of this element.
     */
    public int getType() {
        return type;
    }
    
    /**
     * Gets the currently shown value.
     *
     * @return The value currently showing.
     * @see #getText
     */
    public Object getValue() {
        return value;
    }
    
    /**
     * Utility method for getting the textual representation. This is a
     * convenience method.
     *
     * @return The textual representation of the currently shown value.
     */
    public String getText() {
        // Throws NullPointerException if value was set to null. The initial value is an empty
        // string.
        return value.toString();
    }
    
    /**
     * Returns the selected index. If the pop-up hasn't been created, the
     * index is 0.
     *
     * @return The selected index (0 based).
     * @see #getValue
     */
    public int getSelectedIndex() {
        return popup != null ? popup.getSelectedIndex() : 0;
    }
    
    /**
     * Method to open the list.
     */
    protected void openList() {
        // Combo fields open their inline editor. All other types open the pop-up, which must
        // already exist.
        if (type == TYPE_COMBO) {
            layoutInline();
        } else {
            layoutPopup();
        }
    }
    
    /**
     * Places the inline editor.
     */
    protected void layoutInline() {
        WidgetScreen display = Lightpilot.currentScreen;
        
        int availableHeight = display.height -
                display.rightInset;
        int posX = this.posX;
        // Converts to screen coordinates: subtract the scroll offset, then add the pop-up screen's
        // origin when this field sits on a PopupScreen.
        int posY = this.posY - this.display.scrollOffset;
        int width = inlineEditor.getWidth();
        int height = inlineEditor.getHeight();
        int gap = 2;
        
        if (this.display instanceof PopupScreen) {
            WidgetScreen parent =
                    (PopupScreen) this.display;
            posX += parent.screenX;
            posY += parent.screenY;
        }
        
        // Uses the same fit rules as layoutPopup, with the editor's own height.
        if (height >
        availableHeight - posY) {
            if (height >
            availableHeight - 26 -
                    (gap * 2)) {
                // Make a scroll box instead.  The popup is too long to fit
                // regardless of positioning.
                posY = 26 + gap;
                height = availableHeight - 26 -
                        (gap * 2);
            } else {
                posY = availableHeight - height - gap;
            }
        }
        
        inlineEditor.setBounds(posX, posY, width, height);
        
        // Set before the refresh so the repaint already includes the editor.
        this.display.activePopup = inlineEditor;
        this.display.refreshDisplay(false);
    }
    
    /**
     * Calculates the place of the pop-up on the screen. The pop-up is moved
     * up or turned into a scroll box when it doesn't fit below the field, and
     * widened to fit its items within the display width.
     */
    protected void layoutPopup() {
        WidgetScreen display = Lightpilot.currentScreen;
        
        int displayWidth = display.width;
        int availableHeight = display.height -
                display.rightInset;
        int posX = this.posX;
        int posY = this.posY - this.display.scrollOffset;
        int width = this.width;
        int height = popup.getTotalHeight();
        int gap = 2;
        
        int IPHONE_TITLE_BAR_HEIGHT = 26;
        
        boolean forSureNeedsScrollBox = false;
        
        if (this.display instanceof PopupScreen) {
            WidgetScreen parent =
                    (PopupScreen) this.display;
            posX += parent.screenX;
            posY += parent.screenY;
        }
        
        // Example with availableHeight 300 and the field at y 200: a 150-pixel list does not fit
        // below, where 100 pixels are left. It does fit under the 26-pixel top band with its
        // 2-pixel gaps (270), so it moves up to y 148. A 290-pixel list is pinned at y 28 and cut
        // to 270 pixels.
        if (height >
        availableHeight - posY) {
            if (height >
            availableHeight - IPHONE_TITLE_BAR_HEIGHT -
                    (gap * 2)) {
                // Make a scroll box instead.  The popup is too long to fit
                // regardless of positioning.
                forSureNeedsScrollBox = true;
                posY = IPHONE_TITLE_BAR_HEIGHT + gap;
                height = availableHeight - IPHONE_TITLE_BAR_HEIGHT -
                        (gap * 2);
            } else {
                posY = availableHeight - height - gap;
            }
        }
        
        // The needed width depends on whether the list will scroll, so the fit check above must
        // come first.
        int popWidth = popup.getMaxItemWidth(forSureNeedsScrollBox);
        // Example with a 240-pixel display and a 60-pixel field at x 150: a 120-pixel list cannot
        // grow right into the 90 pixels left, so it moves to x 120 and ends at the display edge. A
        // 300-pixel list spans the full width from x 0.
        if (popWidth > width) {
            if (popWidth > displayWidth - posX) {
                if (popWidth > displayWidth) {
                    // Layout over the full width of the display.
                    posX = 0;
                    width = displayWidth;
                } else {
                    // Move to better manageable width with right side of the
                    // pop-up resting on the right side of the display.
                    posX = displayWidth - popWidth;
                    width = popWidth;
                }
            } else {
                // Grow pop-up to the right.
                width = popWidth;
            }
        }
        popup.setBounds(posX, posY, width, height);
        
        // Selection is set after setBounds because centering the selected row needs the pop-up's
        // size.
        if (value != null) {
            popup.selectItem(value);
        }
        else {
            // Scroll selected to center; needs dimensions.
            popup.setSelectedIndex(popup.getSelectedIndex());
        }
        // When no row matches the shown value, for example after free text was entered, the first
        // row is selected.
        if (popup.getSelectedIndex() == -1) {
            popup.setSelectedIndex(0);
        }
        
        this.display.activePopup = popup;
        this.display.refreshDisplay(false);
    }
    
    /**
     * Key handler. Opens the list, starts text entry with a typed character
     * or clears the value.
     */
    public boolean keyPressed(int keyCode, boolean longKey) {
        // name is non-null only for keys digitMarker maps to a character. That character is
        // appended to the current text for text entry.
        String name = MapUtil.digitMarker(keyCode);
        
        // Select key
        if (keyCode == 8) {
            // Inline fields open the list only when they have more than one item or no pop-up
            // exists, the combo case. Other fields start text entry with the current text. The key
            // is consumed either way.
            if (inlineMode == true) {
                if (popup != null) {
                    if (popup.getItemCount() > 1) {
                        openList();
                    }
                } else {
                    openList();
                }
            } else {
                MapUtil.lockedFinished();
                fireChange(getText());
            }
            return true;
        }
        
        // Non-inline fields with more than one item also open the list on this key.
        if (keyCode == 5 &&
                popup != null && popup.getItemCount() > 1 &&
                !inlineMode) {
            openList();
            return true;
        }
        
        if (name != null && inlineMode == false) {
            
            // Before we start displaying a popup we want to de-display the
            // current one if there is one.
            display.activePopup = null;
            fireChange(getText() + name);
            return true;
        }
        
        // Clears only the shown value; the popup selection stays.
        if (keyCode == 268435206 && inlineMode == false) {
            // Erase what's written.
            setValue("");
            display.refreshDisplay(false);
            return true;
        }
        return false;
    }
    
    /**
     * Opens the text entry for this field with the given initial text.
     */
    private void fireChange(String input) {
        // This field is passed as the handler, so the entered text comes back through onCommand.
        int mode = currentMode();
        if (mode == MODE_NONE || mode == MODE_STANDARD
                || display instanceof PopupScreen) {
            Lightpilot.showTextInput(this, (short) 0, caption,
                    type, 160, StringTable.strings[143], null, input);
        }
    }
    
    /**
     * Event handler for popup actions. Called when an item of the pop-up
     * is chosen.
     */
    public void onCode(short command) {
        // Command 1 means a row was chosen; other ids are ignored. The value is set before
        // handleEvent so listeners reading getValue() see the new choice.
        if (command == 1) {
            setValue(popup.getSelectedItem());
            
            // Don't show pop-up anymore.
            display.activePopup = null;
            display.refreshDisplay(false);
            MapUtil.onCanvasNoop(Lightpilot.getCurrentDisplayable());
            
            // Notify any listeners from this choice field.
            display.handleEvent(state, null);
        }
    }
    
    /**
     * Commits this element if the pop-up is currently being shown to
     * the user.
     *
     * @return <code>true</code> if the pop-up was visible, <code>false</code>
     * otherwise.
     */
    public boolean commitIfShowing() {
        // Commits only when this field's own pop-up is the one showing.
        if (popup != null && display.activePopup == popup) {
            handleCommand((short) 1, null);
            return true;
        }
        return false;
    }
    
    /**
     * Override the visibility test method. Inline choice fields without
     * enough items are not made visible to the user.
     *
     * @return <code>true</code> if the element should be shown to the end-user,
     * <code>false</code> if it should be hidden.
     */
    public boolean isVisible() {
        // Non-inline fields show whenever visible is set. Inline ones also need at least two items
        // or must be combos.
        return visible &&
                ((inlineMode == false) || ((popup != null && popup.getItemCount() >= 2)
                || type == TYPE_COMBO));
    }
    
    /**
     * Whether the widget is in inline mode.
     */
    public boolean isInline() {
        return inlineMode;
    }
    
    /**
     * Calculates the preferred element width.
     *
     * @return The preferred width.
     */
    public int getPreferredWidth() {
        // 8 pixels, plus one caption line when the caption is shown.
        return (showCaption ? WidgetScreen.scrollMetrics.lineHeight : 0) + 8;
    }
    
    /**
     * Calculates the preferred element height.
     *
     * @return The preferred height.
     */
    public int getPreferredHeight() {
        return (footnote != null ?
            WidgetScreen.smallFont.lineHeight : 0) +
                8;
    }
    
    /**
     * @return 2 if this choice group has more than one item, 0 otherwise.
     * @see #isVisible()
     */
    public int getSpan() {
        return (popup != null && popup.getItemCount() > 1) ? 2 : 0;
    }
    
}
