/*
 * Shows countries and providers in checkbox rows that scroll over a shared array, with child
 * entries indented. The list scrolls one entry at a time when UP or DOWN goes past the first or
 * last row, and jumps when a digit key picks a letter. Checkbox state is kept in the entries:
 * scrollTo copies it into the rows, command 40 copies the visible rows back, and command 0 saves
 * every selection and leaves the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.CheckBox;

/**
 * Country and provider list with a checkbox per row. A fixed pool of rows is reused while
 * scrolling, and each row is refilled from entries[firstVisibleIndex + i].
 */
public class CountryList extends Page
{
    private CheckBox[] rows = null;
    private int firstVisibleIndex = -1;
    private Country[] entries = null;

    public CountryList(MainCanvas canvas)
    {
        super(canvas, 30, 14);
        title = "V\u00e4lj l\u00e4nder";
        menuItems = new ActionCommand[2];
        menuItems[0] = ActionCommand.create("Byt", (short) 22, 1);
    }

    public void layout()
    {
        int rowsY = 28;
        // Rows fill the height under the title, with one extra row added after the integer
        // division. For example, height 320 and 20-pixel check boxes give 272 / 22 + 1 = 13 rows,
        // the first at y = 28 and each one 22 pixels lower.
        int rowsHeight = height - 26 - 2 - ListScreen.checkBoxHeight;
        int rowsWidth = width - 3 - ListScreen.stripeWidth;
        int rowCount = rowsHeight / (ListScreen.checkBoxHeight + 2) + 1;
        rows = new CheckBox[rowCount];
        for (int i = 0; i < rowCount; ++i)
        {
            CheckBox row = new CheckBox(this, null, false, rowsWidth);
            row.setBounds(3, rowsY + i * (ListScreen.checkBoxHeight + 2), rowsWidth, ListScreen.checkBoxHeight);
            addItem(row);
            rows[i] = row;
        }
    }

    public void onShow()
    {
        // Entries are loaded and scrolled to the top only on the first show; later shows keep the
        // current position.
        if (firstVisibleIndex == -1)
        {
            entries = Country.listed;
            scrollTo(0);
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(Skin.palette[3]);

        // The scrollbar shows the visible share of entries along the row track. With 13 rows of
        // height 20 the track is 284 pixels; with 52 entries the bar is 71 pixels and starts at 27
        // + 10 * 284 / 52 = 81 when entry 10 is at the top.
        int trackHeight = rows.length * (ListScreen.checkBoxHeight + 2) - 2;
        int barHeight = rows.length * trackHeight / entries.length;
        int barY = 27 + firstVisibleIndex * trackHeight / entries.length;
        int barX = width - ListScreen.stripeWidth;
        NavigationUtils.drawStripe(g, originY, height, barX, barY + 1, barHeight, false);
        super.paint(g);
    }

    private void scrollTo(int firstVisibleIndex)
    {
        // The offset is clamped to entries.length - rows.length, and to 0, so that no row passes
        // the last entry.
        if (firstVisibleIndex < entries.length - rows.length)
        {
            this.firstVisibleIndex = firstVisibleIndex;
        }
        else
        {
            this.firstVisibleIndex = Math.max(0, entries.length - rows.length);
        }

        // Child entries are indented three spaces, and each row's check mark is reset from the
        // entry's selected flag.
        for (int i = 0; i < rows.length && this.firstVisibleIndex + i < entries.length; ++i)
        {
            Country entry = entries[this.firstVisibleIndex + i];
            rows[i].setLabel((entry.parent != null ? "   " : "") + entry.name);
            rows[i].setChecked(entry.selected);
        }
        updateDisplay(false);
    }

    public void onCode(short commandId)
    {
        switch (commandId)
        {
            case 0:
                Country.saveSelections();
                Lightpilot.popHistory();
                break;
            case 40:
                // Writes the visible rows' check marks back to their entries; without this a
                // scroll would lose them, because scrollTo resets each row from its entry.
                for (int i = 0; i < rows.length && firstVisibleIndex + i < entries.length; ++i)
                {
                    entries[firstVisibleIndex + i].selected = rows[i].isChecked();
                }
                break;
            case 22:
                // Passes the FIRE game action to the focused row.
                dispatchKey(Canvas.FIRE, false);
                break;
        }
    }

    public boolean handleKey(int keycode, boolean isRepeat)
    {
        boolean handled = false;
        boolean doDefaultAction = true;

        // Digit keys only jump; they return false and skip the base handler.
        if (keycode >= '0' && keycode <= '9')
        {
            jumpToLetter(keycode);
            return false;
        }

        switch (keycode)
        {
            case Canvas.UP:
                // UP scrolls the list only when the top row is focused, and DOWN only when the
                // last row is; elsewhere the base handler moves focus.
                if (getFocusIndex() == 0)
                {
                    doDefaultAction = false;
                    if (firstVisibleIndex > 0)
                    {
                        scrollTo(firstVisibleIndex - 1);
                    }
                }
                handled = true;
                break;

            case Canvas.DOWN:
                if (getFocusIndex() == rows.length - 1)
                {
                    doDefaultAction = false;
                    if (firstVisibleIndex < entries.length - rows.length)
                    {
                        scrollTo(firstVisibleIndex + 1);
                    }
                }
                handled = true;
                break;
        }

        if (doDefaultAction)
        {
            super.handleKey(keycode, isRepeat);
        }
        return handled;
    }

    // Each keypad digit jumps to the first top-level entry whose name starts at or after that key's letter.
    public void jumpToLetter(int keycode)
    {
        // The index is the digit pressed, so '5' picks 'j' and the list scrolls to the first
        // top-level entry whose lowercase initial is 'j' or later. Nothing happens when no entry
        // qualifies.
        char[] letters = new char[] {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};

        int index = keycode - '0';
        if (index < 0 || index > 9)
        {
            return;
        }

        char letter = letters[index];

        for (int i = 0; i < entries.length; ++i)
        {
            Country entry = entries[i];
            char entryLetter = Character.toLowerCase(entry.name.charAt(0));

            if (entry.parent == null && entryLetter >= letter)
            {
                scrollTo(i);
                focusFirst();
                return;
            }
        }
    }
}
