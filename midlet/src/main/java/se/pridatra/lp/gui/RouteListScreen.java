/*
 * Shows the selectable countries as a fixed set of checkbox rows that scroll over Country.listed
 * by changing their labels and check states. layout builds the rows, onShow picks the entries on
 * the first visit, and scrollTo fills the rows from firstVisibleIndex. Checks are copied back into
 * the entries on code 40 and saved on code 0 when leaving.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.CheckBox;

/**
 * The route list screen provides means to choose which maps to use.
 */

public class RouteListScreen extends Page {
    /**
     * One checkbox per visible row, reused for whichever entries are in view.
     */
    private CheckBox[] items = null;
    private int firstVisibleIndex = -1;

    private Country[] entries = null;

    public RouteListScreen(MainCanvas mapCanvas) {
        super(mapCanvas, 30, 16);

        title = "Valitse maat";
        menuItems = new ActionCommand[2];
    }

    public void layout() {
        // As many rows as fit below the title. Example: height 200 and checkBoxHeight 18 give
        // (200-15-2-18)/20+1 = 9 rows, 20 pixels apart from y 17.
        int maxItems = (height-15-2-ListScreen.checkBoxHeight)/(ListScreen.checkBoxHeight+2)+1;
        items = new CheckBox[maxItems];
        for (int i = 0; i < maxItems; i++) {
            CheckBox cb = new CheckBox(this, null, false, width-3);
            cb.setBounds(3, 17+(ListScreen.checkBoxHeight+2)*i, width-3, ListScreen.checkBoxHeight);
            addItem(cb);
            items[i] = cb;
        }
    }

    public void onShow() {
        // firstVisibleIndex is -1 only before the first show. After that, the entries and scroll
        // position are kept between visits.
        if (firstVisibleIndex == -1) {
            entries = Country.listed;
            scrollTo(0);
        }
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        // This draws the scrollbar. len is the full list height. The thumb length is
        // len*visible/total, and its offset is len*firstVisibleIndex/total. For example, 8 rows of
        // 20px give len 174. With 40 entries the thumb is 34px, and at index 10 it is offset by
        // 43. entries must be non-empty.
        int len = (items.length*(ListScreen.checkBoxHeight+2)) - 2;
        int innerCount = len*items.length/entries.length;
        int innerHeight = len*firstVisibleIndex/entries.length;
        int upperPos = 17+innerHeight + 1;
        int left = width - 2;
        g.setColor(Skin.palette[41]);
        g.drawLine(left, upperPos, left, upperPos+innerCount);
        g.drawLine(left-1, upperPos, left-1, upperPos+innerCount);

        super.paint(g);
    }

    private void scrollTo(int index) {
        // Keeps the last page full. Example: 40 entries and 9 rows allow a first index up to 31,
        // so scrollTo(35) shows entries 31..39; with fewer entries than rows it stays at 0.
        if (index < (entries.length - items.length)) {
            firstVisibleIndex = index;
        } else {
            firstVisibleIndex = Math.max(0, entries.length - items.length);
        }

        // Rows beyond the end of the list are not updated.
        for (int i = 0; i < items.length && firstVisibleIndex + i < entries.length; i++) {
            Country entry = entries[firstVisibleIndex + i];
            // Entries with a parent are indented three spaces under their top-level entry.
            items[i].setLabel((entry.parent != null ? "   " : "") + entry.name);
            items[i].setChecked(entry.selected);
        }

        updateDisplay(false);
    }

    public void onCode(short command) {
        switch (command) {
            case 40:
                // Copies the visible rows' check states into the entries they show; rows past the
                // end of the list are skipped.
                for (int i = 0; i < items.length && firstVisibleIndex + i < entries.length; i++) {
                    CheckBox cb = items[i];
                    entries[firstVisibleIndex + i].selected = cb.isChecked();
                }
                break;

            case 0:
                // Selections are saved before leaving the screen.
                Country.saveSelections();
                Lightpilot.popHistory();
                break;
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        boolean handled = false;
        boolean passToBase = true;

        // Digit keys only jump and are not passed to the base class.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            jumpToLetter(key);
            return false;
        }

        switch (key) {
            case Canvas.UP:
                // On the top row, Up scrolls the list by one instead of moving focus; on other
                // rows the base class moves focus.
                if (getFocusIndex() == 0) {
                    passToBase = false;
                    if (firstVisibleIndex > 0) scrollTo(firstVisibleIndex-1);
                }
                handled = true;
                break;
            case Canvas.DOWN:
                // On the bottom row, Down scrolls by one while more entries remain below.
                if (getFocusIndex() == items.length-1) {
                    passToBase = false;
                    if (firstVisibleIndex < entries.length - items.length) {
                        scrollTo(firstVisibleIndex+1);
                    }
                }
                handled = true;
                break;
        }

        if (passToBase) super.handleKey(key, repeat);
        // Up and Down report true even when the base class handled them.
        return handled;
    }

    public void jumpToLetter(int key) {
        // Keys map to keypad letter groups: 2 starts at 'a', 3 at 'd', and so on up to 9 at 'w'; 0
        // maps to 'z' and 1 to '0'.
        char[] firsts = {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
        // Digit key codes start at 48, so key 53, the 5 key, gives zone 5 and the letter 'j'.
        int zone = key - 48;
        if (zone < 0 || zone > 9) return; // for if key is `#`

        char firstChar = firsts[zone];
        for (int i = 0; i < entries.length; i++) {
            Country entry = entries[i];
            char c = Character.toLowerCase(entry.name.charAt(0));
            // Only top-level entries are targets; the first whose lowercase initial is at or after
            // the group letter becomes the first row, and if none matches, nothing moves.
            if (entry.parent == null && c >= firstChar) {
                scrollTo(i);
                focusFirst();
                return;
            }
        }
    }
}
