/*
 * Shows a scrollable list of items in one of two styles: compact, with a one-pixel frame, or
 * expanded, with an icon indent, taller rows and a detail area under the focused selection.
 * Selection changes go through setSelectedIndex, which stamps lastMoveTime, recomputes
 * detailHeight and then scrolls through ensureVisible. paint lays rows out from the same
 * itemHeight, markSpacing, detailHeight and scrollOffset fields, and draws a scrollbar when the
 * content overflows. Keys arrive in handleKey, passing first through an optional keypad type-ahead
 * search. Selected text that is too wide scrolls as a marquee timed from lastMoveTime, with a
 * scheduler entry renewed on each paint that uses it.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.util.UiUtil;

public class ListWidget extends ItemList {
    /**
     * Index of the row preceded by a separator gap, or -1 for none; that row and every row after
     * it are pushed down by markSpacing.
     */
    protected int markedIndex = -1;
    protected int markSpacing = 5;
    /**
     * Pixels of content scrolled above the top edge; ensureVisible can set it as low as
     * -edgeMargin.
     */
    protected int scrollOffset = 0;
    protected int itemHeight = 0;
    /**
     * Extra pixels under the selected row for its detail lines; it becomes non-zero only in
     * expanded mode while focused.
     */
    protected int detailHeight = 0;
    protected int textOffset = 3;
    protected int leftPadding = 4;
    protected int edgeMargin = 0;
    private boolean compact = false;

    protected TextRenderer font = null;
    public boolean bottomBorder = false;
    /**
     * Time of the last selection change; the marquee offset is measured from it, so each move
     * restarts the scroll.
     */
    protected long lastMoveTime = 0;
    public boolean typeAhead = false;
    /**
     * Index where type-ahead starts; when it is 0, the search also stops before markedIndex.
     */
    public int firstSearchIndex = 0;
    /**
     * Height of all rows plus both edge margins, the mark gap and the detail area, recomputed on
     * every paint.
     */
    protected int contentHeight = 0;

    /**
     * Create compact list widget
     */
    public ListWidget(ListScreen owner) {
        super(owner);

        this.compact = true;

        this.font = ListScreen.hintStyle;
        // Compact rows are five pixels taller than a text line, and their text starts four pixels
        // below the row top.
        this.itemHeight = font.lineHeight + 5;
        this.textOffset = 4;
    }

    /**
     * Creates an expanded list widget
     */
    public static ListWidget create(ListScreen owner) {
        ListWidget lw = null;

        // The expanded constructor is protected, so this factory is the way to get that style from
        // outside subclasses and the package.
        lw = new ListWidget(owner, 3);

        return lw;
    }

    /**
     * Create expanded list widget
     */
    protected ListWidget(ListScreen owner, int lines) {
        super(owner);

        this.compact = false;

        this.font = ListScreen.hintStyle;
        this.itemHeight = font.lineHeight + 3;
        this.edgeMargin = 0;
        
        int multiLineHeight = 28;

        // Rows shorter than 28 pixels are raised to 28, and the text is pushed down by about half
        // the added height, at least two pixels. With a 15-pixel line, itemHeight is 18,
        // textOffset grows by max(2, 1 + 11 / 2) = 6 to reach 9, and itemHeight becomes 28.
        if(this.itemHeight < multiLineHeight) {
            this.textOffset += Math.max(2, 1 + (multiLineHeight - itemHeight + 1) / 2);
            this.itemHeight = multiLineHeight;
        }
    }

    public void setBounds(int left, int top, int width, int height) {
        // Compact widgets lose a pixel on each side to the frame, so the comparison uses the inner
        // height. When the view grows while scrolled, the offset shrinks by the growth, clamped at
        // 0: an old height of 100, a new one of 130 and an offset of 20 give 0.
        if((compact ? height - 2 : height) > this.height && this.scrollOffset > 0) {
            int diff = (compact ? height - 2 : height) - this.height;
            this.scrollOffset = this.scrollOffset > diff ? this.scrollOffset - diff: 0;
        }
        if(compact)
            super.setBounds(left + 1, top + 1, width - 2, height - 2);
        else
            super.setBounds(left, top, width, height);
    }

    /**
     * Must run before ensureVisible and paint read detailHeight. Compact mode never assigns it, so
     * there it stays 0.
     */
    protected void updateDetailHeight() {
        if(!compact) {
            detailHeight = 0;
            if(focused) {
                Object item = getSelectedItem();
                if(item instanceof ListItem) {
                    ListItem li = (ListItem)item;
                    if(li.getDetailLine1() != null) {
                        // Uses the styleMetrics line height, the same font paint uses for the
                        // detail lines, plus three pixels of gap.
                        detailHeight = ListScreen.styleMetrics.lineHeight + 3;
                        if(li.getDetailLine2() != null) {
                            detailHeight += ListScreen.styleMetrics.lineHeight;
                        }
                    }
                }
            }
        }
    }

    public int getTotalHeight() {
        // Example: five expanded rows of 28 with a mark and no detail give 5 * 28 + 5 = 145;
        // compact mode adds 2 for the frame.
        return getItemCount() * itemHeight + (compact ? 2 : 0) + (markedIndex == -1 ? 0 : markSpacing) + detailHeight;
    }
    
    public int getPreferredWidth(boolean expanded) {
        int max = 0;
        
        int count = getItemCount();
        for(int i = 0; i < count; i++) {
            int w = font.getTextWidth(getItem(i).toString());
            if(w > max)
                max = w;
        }
        
        // Widest item text plus the left padding, the compact frame and, when expanded is true,
        // four more pixels.
        return max + leftPadding + (compact ? 2 : 0) + (expanded ? 4 : 0);
    }
    
    public void setMarkedIndex(int markedIndex) {
        this.markedIndex = markedIndex;
    }

    public void reset() {
        super.reset();
        
        this.markedIndex = -1;
        this.scrollOffset = 0;
    }

    /**
     * With items present but nothing selected, scrolls back to the top before the superclass
     * decides the return value.
     */
    public boolean resetScrollIfUnmarked() {
        if(getItemCount() > 0 && getSelectedIndex() == -1)
            this.scrollOffset = 0;

        return super.resetScrollIfUnmarked();
    }

    private long lastKeyTime = 0;
    private int lastKey = 0;
    private int keyRepeat = 0;

    /**
     * Maps the digit key codes '0' to '9' to a letter by multi-tap: pressing the same key again
     * within 800 ms moves on from the base letter, up to a cap for each key. Pressing 2 three
     * times quickly gives 'a', 'b', 'c'; a fourth press stays 'c' because keyRepeat holds at the
     * cap. A different key, or a pause of 800 ms or more, restarts at the base. Non-digit keys
     * return 0.
     */
    private char keyToChar(int key) {
        int indi = key - '0';
        if(indi < 0 || indi > 9)
            return 0;

        char initValues[] = new char[] { 'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
        char c = initValues[indi];

        long now = System.currentTimeMillis();
        if(key == lastKey && now - lastKeyTime < 800) {
            int max = 2;
            // Keys 0 and 1 never advance; keys 7 and 9 allow one more step than the others.
            if(indi == 0 || indi == 1) max = 0; else
            if(indi == 7 || indi == 9) max = 3;
            
            keyRepeat = Math.min(keyRepeat + 1, max);
            c += keyRepeat;
        } else
            keyRepeat = 0;

        // Recorded on every digit press, including the first, so the next press is compared
        // against it.
        lastKeyTime = now;
        lastKey = key;

        return c;
    }

    /**
     * Selects the first enabled item at or after firstSearchIndex whose lowercased first character
     * is not below the typed letter, which finds the right place only when the items are in
     * alphabetical order. With "Apple", "Banana", "Cherry", key 2 pressed twice gives 'b' and
     * selects index 1. Key 3 gives 'd', nothing matches, and index 2 is selected. Returns false
     * only for non-digit keys.
     */
    private boolean searchByKey(int key) {
        char match = keyToChar(key);
        boolean zero = key == Canvas.KEY_NUM0;
        if(match == 0)
            return false;

        int limit = getItemCount();
        // When the search starts at 0 and a mark is set, the marked row and the rows after it are
        // left out.
        if(firstSearchIndex == 0)
            limit = markedIndex == -1 ? getItemCount() : markedIndex;

        //if zero pressed and marked index is set, position to marked
        if(zero && markedIndex != -1) {
            setSelectedIndex(markedIndex);
            requestRepaint();
            return true;
        }

        for(int i = firstSearchIndex; i < limit; i++) {
            Object e = getItem(i);
            boolean disabled = false;
            
            char match2 = Character.toLowerCase(e.toString().charAt(0));

            if(e instanceof ListItem) {
                disabled = ((ListItem)e).isDisabled();
            }

            if(disabled == false && match2 >= match) {
                setSelectedIndex(i);
                requestRepaint();
                return true;
            }
        }

        // With no match, the last row of the searched range is selected.
        setSelectedIndex(limit - 1);
        requestRepaint();
        return true;
    }

    /**
     * Scrolls just enough to bring the selected row, with its detail area, into view. y1 is the
     * row top, plus the mark gap when the mark is at or above the row, pulled up by edgeMargin for
     * the first row. y2 is the row bottom, with edgeMargin added for the last row. Example: rows
     * of 28, a height of 84, no mark and index 4 give y1 = 112 and y2 = 140, so scrollOffset
     * becomes 56.
     */
    protected void ensureVisible(int selected) {
        // Until setBounds gives a height there is nothing to scroll against.
        if(this.height <= 0)
            return;

        int sy = getSelectedIndex();
        int y1 = sy * itemHeight + (markedIndex != -1 && markedIndex < sy + 1 ? markSpacing : 0) - (sy == 0 ? edgeMargin : 0);
        int y2 = y1 + itemHeight + detailHeight + (selected == getItemCount() - 1 ? edgeMargin : 0);

        if(y1 < scrollOffset) {
            scrollOffset = Math.max(-edgeMargin, y1);
        } else if(y2 > scrollOffset + height) {
            scrollOffset = Math.max(0, y2 - height);
        }
    }

    public void setSelectedIndex(int index) {
        setSelectedIndex(index, true);
    }

    public void setSelectedIndex(int index, boolean scroll) {
        super.setSelectedIndex(index);

        // Restarts the marquee and updates the detail area before ensureVisible, because the
        // bottom edge it computes depends on detailHeight.
        lastMoveTime = System.currentTimeMillis();
        updateDetailHeight();
        
        if(scroll)
            ensureVisible(index);        
    }

    public void gainFocus(int key) {
        super.gainFocus(key);

        int count = getItemCount();
        
        // When the owner wraps, entering with LEFT selects the first row and entering with UP
        // selects the last; a list of one item keeps its selection.
        if(count > 1) {
            if(key == Canvas.LEFT) {
                if(owner.isWrap()) setSelectedIndex(0);
            } else if(key == Canvas.UP) {
                if(owner.isWrap()) setSelectedIndex(count - 1);
            }
        }
    }

    /**
     * Compact lists post event 4 to the current screen; expanded ones only repaint.
     */
    private void dismiss() {
        if(compact) {
            Lightpilot.getScreen().postEvent(4, false, false);
        } else {
            super.requestRepaint();
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        boolean processed = true;

        // While type-ahead is on, it takes the digit keys; all other keys fall through to the
        // switch.
        if(typeAhead && searchByKey(key))
            return true;

        switch(key) {
            case Canvas.UP: {
                // UP and DOWN first give the owner a chance to close; if it does, the key is
                // consumed without moving.
                if(owner.tryClose())
                    return true;
                
                processed = resetScrollIfUnmarked();

                dismiss();

                break;
            } case Canvas.DOWN: {
                if(owner.tryClose())
                    return true;

                processed = selectNext();
                
                dismiss();

                break;
            } case Canvas.RIGHT: {
                Object item = getSelectedItem();
                if(item instanceof ListItem) {
                    // An event type of -1 makes RIGHT return false. Any other type goes to the
                    // command listener when one is set, else to the owner.
                    short evt = ((ListItem)item).getEventType();
                    if(evt != -1) {
                        if(commandListener != null) {
                            commandListener.handleCommand(evt, null);
                        } else {
                            owner.handleEvent(evt, null);
                        }
                        return true;
                    }
                }
                return false;
            } case Canvas.FIRE: {
                if(commandListener != null) {
                    // FIRE always sends command 1, to the listener when one is set, else to the
                    // owner.
                    commandListener.handleCommand((short) 1, null);
                } else {
                    owner.handleEvent((short) 1, null);
                }

                break;
            } default: {
                return false;
            }
        }
        
        // Compact lists report UP, DOWN and FIRE as handled even when the selection could not
        // move.
        return compact ? true : processed;
    }

    /**
     * Draws every row in view with the content shifted up by scrollOffset, then the scrollbar and
     * the frame. Expanded mode indents content four pixels and first recomputes detailHeight, so
     * the row offsets agree with ensureVisible.
     */
    public void paint(Graphics gc, int x, int y) {
        int itemCount = getItemCount();
        int pos = getSelectedIndex();
        // The owner's canClose result gates the focused highlight band, the expanded marquee, the
        // icon colour and the scrollbar.
        boolean selected = owner.canClose();
        int borderWidth = compact ? 1 : 2;

        int realWidth = width;

        //content x, indented in expanded mode
        int px = x;

        if(compact) {
            gc.setColor(Colors.palette[81]);
            gc.fillRect(x - 1, y - 1, width + 2, height + 2);
        } else {
            updateDetailHeight();
            px += 4;
            realWidth -= 4;
        }

        // Scrolling past the end of the content is added to listHeight so the scrollbar stays
        // proportional: content 200, height 100, edgeMargin 0 and scrollOffset 120 give adjusted =
        // 20 and a listHeight of 220.
        contentHeight = edgeMargin * 2 + itemCount * itemHeight + (markedIndex != -1 ? markSpacing : 0) + detailHeight;
        int listHeight = contentHeight;

        int adjusted = scrollOffset - (contentHeight - height - edgeMargin);
        if(adjusted > 0 && itemCount > 0)
            listHeight += adjusted;

        // Overflow reserves ListScreen.minHeight pixels on the right for the scrollbar; without
        // overflow, expanded rows lose four pixels of right margin instead.
        if(listHeight > height) {
            realWidth -= ListScreen.minHeight;
        } else if(!compact) {
            realWidth -= 4;
        }

        if(compact)
            gc.setClip(px, y, width + 1, height);
        else
            gc.setClip(px - 4, y, width, height);

        for(int i = 0; i < itemCount; i++) {
            int py = y + i * itemHeight - scrollOffset;
            
            boolean isSelected = i == pos;
            
            // Rows below the selection are pushed down by the detail area, and rows from
            // markedIndex on by the mark gap.
            if(i > pos)
                py += detailHeight;

            if(i > markedIndex - 1 && markedIndex != -1) {
                py += markSpacing;
                if(i == markedIndex) {
                    gc.setColor(Colors.palette[compact == true ? 88 : 76]);
                    // The separator sits in the middle of the gap: with a markSpacing of 5 it is
                    // three pixels above the marked row.
                    int my = py - (markSpacing + 1) / 2;
                    gc.drawLine(x + 10, my, x + realWidth - 10, my);
                }
            }

            // Rows that lie wholly outside the viewport are skipped; the upper bound still lets a
            // partly hidden row, with its detail area, be drawn.
            if(py >= y - itemHeight - detailHeight && py <= y + height) {
                Object item = getItem(i);
                boolean isMenu = item instanceof ListItem;

                int sy = py + textOffset;
                int sx = px + leftPadding;

                // Compact lists always highlight the selection; expanded ones do so only while
                // focused, and draw the band only when the owner can also close.
                if(isSelected && (focused || compact)) {
                    if(compact) {
                        int totalHeight = itemHeight + detailHeight;
                        UiUtil.drawGradientBand(gc, x, py, width + 1, totalHeight, 85, 86);

                        gc.setColor(Colors.palette[84]);
                        sy += detailHeight / 2;
                    } else {
                        if(focused && selected) {
                            int totalHeight = itemHeight + detailHeight;
                            UiUtil.drawGradientBand(gc, px - 4, py, width + 1, totalHeight, 72, 73);

                            gc.setColor(Colors.palette[70]);
                        } else {
                            gc.setColor(Colors.palette[68]);
                        }
                    }
                } else {
                    gc.setColor(Colors.palette[compact ? 82 : 68]);
                }

                // Expanded ListItems leave 26 pixels for the icon drawn later at px + leftPadding,
                // and disabled items indent 12 more. Item classes 1 and 2 override the text
                // colour.
                if(isMenu) {
                    if(!compact)
                        sx += 26;

                    ListItem mi = (ListItem)item;
                    boolean disabled = mi.isDisabled();

                    if(disabled)
                        sx += 12;

                    if(mi.getItemClass() == 1) {
                        gc.setColor(Colors.palette[focused && selected && isSelected ? 75 : 69]);
                    } else if(mi.getItemClass() == 2) {
                        gc.setColor(Colors.palette[69]);
                    }
                }

                String text = item.toString();
                int textWidth = font.getTextWidth(text);
                // Room for the text from sx to the right edge, less the border and two pixels.
                int followWidth = realWidth - sx + x - borderWidth - 2;

                // Text that is too wide scrolls as a marquee when it is the highlighted selection,
                // clipped to its own column and then clipped back; any other row is truncated to
                // fit. Setting text to null skips the normal draw below.
                if(textWidth > followWidth) {
                    if(isSelected && ((focused && selected) || compact)) {
                        int offset = getMarqueeOffset(textWidth, followWidth - 1);
                        gc.setClip(sx, y, followWidth + 1, height);
                        font.drawText(gc, text, sx - offset, sy);
                        gc.setClip(px, y, realWidth, height);
                        text = null;
                    } else {
                        text = font.truncate(text, followWidth);
                    }
                }

                if(text != null)
                    font.drawText(gc, text, sx, sy);

                if(isMenu && !compact) {
                    ListItem mi = (ListItem)item;

                    if(mi.getItemClass() == 2)
                        gc.setColor(Colors.palette[69]);
                    else
                        gc.setColor(Colors.palette[selected ? 71 : 68]);

                    mi.drawIcon(gc, px + leftPadding, py + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);

                    // The detail lines go under the focused selection, inside the space
                    // updateDetailHeight reserved, truncated to the same width as the title.
                    if(isSelected && focused) {
                        int tsy = py + itemHeight + 2;
                        
                        String p1 = mi.getDetailLine1();
                        String p2 = mi.getDetailLine2();

                        p1 = ListScreen.styleMetrics.truncate(p1, followWidth);
                        p2 = ListScreen.styleMetrics.truncate(p2, followWidth);
                        
                        ListScreen.styleMetrics.drawText(gc, p1, sx, tsy);
                        ListScreen.styleMetrics.drawText(gc, p2, sx, tsy + ListScreen.styleMetrics.lineHeight);
                    }
                }
            }
        }

        Displayable screen = Lightpilot.getScreen();
        // The clip is widened to the whole screen because the scrollbar and the compact frame
        // reach outside the content area.
        gc.setClip(0, 0, screen.getWidth(), screen.getHeight());

        if(listHeight > height && selected) {
            // Bar length and position scale by height / listHeight: a height of 100 and a
            // listHeight of 250 give a 40-pixel bar, and a scrollOffset of 60 with no edge margin
            // places it at 24.
            int barHeight = height * height / listHeight;
            int barPos = height * (scrollOffset + edgeMargin) / listHeight;
            int barx = px + realWidth + ListScreen.minHeight - ListScreen.lineHeight - 1;

            //draw marker
            if(compact) {
                UiUtil.drawMarkerLine(gc, y, height, barx + 1, barPos, barHeight,
                                        77, 78, 79, 80);
            } else {
                UiUtil.drawMarkerLine(gc, y, height, barx, barPos, barHeight,
                                        89, 90, 91, 92);
            }
        }

        if(compact) {
            gc.setColor(Colors.palette[83]);
            // The compact frame is drawn last so that rows and the highlight never cover it.
            gc.drawRect(x - 1, y - 2, width + 2, height + 3);
        } else if(bottomBorder) {
            gc.setColor(Colors.palette[35]);
            gc.drawLine(x, y + height + 1, x + width, y + height + 1);
        }
    }

    /**
     * The scroll cycle holds at 0 for pause, moves one pixel every speed milliseconds until it
     * reaches diff, holds at diff to the end of the cycle, then restarts. With textWidth 200 and
     * followWidth 150, diff is 50 and the cycle is 1500 + 1500 + 1500 = 4500 ms; at 2100 ms the
     * offset is 600 / 30 = 20, and from 3000 ms until 4500 ms it is 50. The local scrollOffset
     * shadows the field.
     */
    protected int getMarqueeOffset(int textWidth, int followWidth) {
        int pause = 1500;
        int diff = textWidth - followWidth;
        int speed = 30;
        
        int elapsed = (int)(System.currentTimeMillis() - lastMoveTime);
        int scrollOffset = elapsed % (pause + diff * speed + pause);
        int result = 0;
        if(scrollOffset > pause)
            result = Math.min((scrollOffset - pause) / speed, diff);

        // Each call cancels any pending type-69 entry for the owner and schedules a new one 100 ms
        // out, so the entry is renewed only while some paint uses the marquee.
        Lightpilot.scheduler.cancel(owner, (short) 69);
        Lightpilot.scheduler.schedule(100L, (short) 69, owner);
        
        return result;
    }
    
    /**
     * Spacing comes from the selected ListItem when there is one, else the default of 2.
     */
    public int getSpacing() {
    	Object item = getSelectedItem();
    	if(item != null && item instanceof ListItem) {
    		return ((ListItem)item).getSpacing();
    	}
    	
    	return 2;
    }
}
