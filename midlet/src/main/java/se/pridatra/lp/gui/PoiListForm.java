/*
 * Shows PoiCategory.getCategories() as a scrolling list of checkboxes. A fixed set of CheckBox
 * rows acts as a window that starts at topIndex. scrollTo copies labels and checked states into
 * the rows, and command 40 copies the checkbox states back into the categories. Back saves the
 * selections. Commands 71 and 72 fetch more categories from the server, with or without a progress
 * dialog. onData loads the reply and returns the view to the top.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.widget.CheckBox;

/**
 * A form for selecting POI categories.
 */
public class PoiListForm extends Page implements Listener
{
    /**
     * Row widgets created by layout(); their count sets the window size.
     */
    private CheckBox[] items = null;
    /**
     * Stays -1 until the first onShow, which then scrolls to the top. Later shows keep the current
     * position.
     */
    private int topIndex = -1;
    /**
     * True for a command 72 request, which runs without a dialog, so onEvent and onData skip their
     * dialog calls.
     */
    private boolean busy = false;
    
    public PoiListForm(MainCanvas mainCanvas)
    {
        super(mainCanvas, 30, 14); 
        this.title = "V\u00E4lj POI kategorier";
        menuItems = new ActionCommand[3];
        menuItems[1] = ActionCommand.create("Ladda ner", (short) 71, 
                2, true, Command.ITEM);
                
    }

    public void layout()
    {
        // Rows start at y 17 with a 2 px gap. For example, height 200 and lineHeight 20 give
        // (200-17-20)/22+1 = 8 rows, and the last row ends at 191.
        int n = (height-15-2-lineHeight)/(lineHeight+2)+1;
        items = new CheckBox[n];
        for (int i=0; i<n; i++)
        {
            CheckBox e = new CheckBox(this, null, false, width-3);
            e.setBounds(3, 17+i*(lineHeight+2), width-3, lineHeight);
            addItem(e);
            items[i] = e;
        }
    }
    
    public void onShow()
    {
        if (topIndex==-1)
            scrollTo(0);
    }
    
    public void paint(Graphics g)
    {
        // Draws a two-pixel scroll thumb at the right edge. With 8 rows, a line height of 20 and
        // 30 categories, the track is 174 pixels and the thumb is 174*8/30 = 46. At topIndex 11
        // the thumb starts at 17+174*11/30 = 80.
        g.setColor(Skin.colors[3]);
        
        int items_all = PoiCategory.getCategories().size();
        int y_size = (lineHeight+2)*items.length-2;
        int p_height = y_size*items.length/items_all;
        int p_y = 17+y_size*topIndex/items_all;
        
        int x = width-2;
        g.setColor(Skin.colors[41]);
        g.drawLine(x, p_y, x, p_y+p_height);
        g.drawLine(x-1, p_y, x-1, p_y+p_height);
        
        super.paint(g);
    }
    
    /**
     * Scrolls down to given index in the category list.
     * @param index The index
     */
    private void scrollTo(int index)
    {
        Vector categories = PoiCategory.getCategories();
        // Clamps the window so its last row is the last category, or to the top when there are
        // fewer categories than rows. For example, 30 categories and 8
        // rows cap topIndex at 22.
        if (index<categories.size()-items.length)
            topIndex = index;
        else
            topIndex = Math.max(0, categories.size()-items.length);
        
        for (int i=0; i<items.length; i++)
        {
            // Rows past the end of the list are blanked and unchecked, so no label from an earlier
            // window remains.
            if (topIndex+i>=categories.size())
            {
                items[i].setLabel("");
                items[i].setChecked(false);
                continue;
            }
            PoiCategory cat = (PoiCategory)categories.elementAt(topIndex+i);
            // Subcategories are indented by two spaces.
            items[i].setLabel((cat.getParent() != null? "  ":"")+cat.getSearchName());
            items[i].setChecked(cat.selected);
        }
        updateDisplay(false);
    }

    public void onCode(short command)
    {
        switch (command)
        {
        case 0:
            // Checkbox changes are already in the category objects through command 40, so they
            // only need saving here.
            PoiCategory.saveSelections();
            Lightpilot.goBack();
            break;

        case 71:
        case 72:
        {
            ServerRequest request = ServerRequest.createExtraCategoryRequest(this);
            // Command 72 is treated as a background request, and command 71 shows a progress
            // dialog for the request.
            busy = (command==72);
            if (!busy)
                se.pridatra.lp.Lightpilot.showRequest("H\u00E4mtar data", request);
            break;
        }
        
        case 40:
        {
            Vector categories = PoiCategory.getCategories();
            // Only rows that map to a real category are copied back, so blank rows past the end
            // change nothing.
            for (int i=0; i<items.length && topIndex+i<categories.size(); i++)
            {
                PoiCategory cat = (PoiCategory)categories.elementAt(topIndex+i);
                cat.selected = items[i].isChecked();
            }
            break;
        }
        }
    }
    
    public boolean handleKey(int code, boolean repeat)
    {
        Vector categories = PoiCategory.getCategories();
        boolean eat = false;
        boolean forward = true;

        // Number keys jump to a letter in the list.
        if (code>=Canvas.KEY_NUM0 && code<=Canvas.KEY_NUM9)
        {
            // Number keys are fully handled here and never passed to the parent.
            jumpToLetter(code);
            return false;
        }

        switch (code)
        {
        case Canvas.UP:
            // At the first row, UP scrolls the window instead of moving the focus, and DOWN at the
            // last row does the same. Both keys report the key as used even at the list ends.
            // Other keys go to the parent and report false.
            if (getFocusIndex()==0)
            {
                forward = false;
                if (topIndex>0)
                    scrollTo(topIndex-1);
            }
            eat = true;
            break;

        case Canvas.DOWN:
            if (getFocusIndex()==items.length-1)
            {
                forward = false;
                if (topIndex<categories.size()-items.length)
                    scrollTo(topIndex+1);
            }
            eat = true;
            break;
        }
        
        if (forward)
            super.handleKey(code, repeat);
        
        return eat;
    }
    
    public void onEvent(int tag, int status, Object details)
    {
        if (!busy)
            se.pridatra.lp.Lightpilot.dispatchCommand(status, details);
    }
    
    public void onData(int tag, Object data)
    {
        if (!busy)
            se.pridatra.lp.Lightpilot.clearDialog();
        // Only when the load succeeds is the view reset to the first category with focus on the
        // first row.
        if (PoiCategory.load((byte[])data, true))
        {
            scrollTo(0);
            setFocus(0);
            updateDisplay(false);
        }
    }
    
    /**
     * Jumps to the first top-level category whose label starts at or after
     * the letter mapped to the given number key.
     * @param code The key code
     */
    public void jumpToLetter(int code)
    {
        // Maps keys to letters in keypad order: key 2 gives 'a', key 3 gives 'd', key 1 gives '0'
        // and key 0 gives 'z'.
        char[] letters = {
                'z','0','a','d','g','j','m','p','t','w'
        };
        // MIDP number key codes equal the character codes '0' to '9', so this gives the key's
        // digit.
        int index=code-'0';
        if (index>=0 && index<=9)
        {
            char lookFor = letters[index];
            Vector categories = PoiCategory.getCategories();
            for (int i=0; i<categories.size(); i++)
            {
                PoiCategory cat = (PoiCategory)categories.elementAt(i);
                char first = Character.toLowerCase(cat.getSearchName().charAt(0));
                // Only top-level categories count. The first one whose lowercased first character
                // is at or after the letter is scrolled to; for key 5 ('j') a name starting with
                // 'k' is enough. If none qualifies, nothing moves.
                if (cat.getParent() != null)
                    continue;
                if (first<lookFor)
                    continue;
                scrollTo(i);
                focusFirst();
                break;
            }
        }
    }
}
