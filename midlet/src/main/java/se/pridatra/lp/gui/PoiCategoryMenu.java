/*
 * Lets the user tick point-of-interest categories in a scrolling checkbox list. layout builds as
 * many CheckBox rows as fit, and scrollTo maps the window starting at itemsScroll onto them, so
 * row i shows category itemsScroll+i. Checkbox states reach the categories only through command
 * 40, and command 0 saves the selections and leaves the page. Commands 71 and 72 fetch extra
 * categories from the server. The loading flag they set decides whether onEvent and onData touch
 * dialogs, and a successful load resets the list to the top.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.CheckBox;

/**
 * Checkbox list over PoiCategory.getCategories(). The fixed set of rows is reused and relabelled on every
 * scroll.
 */
public class PoiCategoryMenu extends Page
{
	private CheckBox[]	items		= null;
	/**
	 * Index of the category shown in row 0; it stays -1 until the first onShow.
	 */
	private int	itemsScroll	= -1;

	private boolean			 loading = false;

	public PoiCategoryMenu(MainCanvas display) {
		super(display, 30, 12);
		this.title = "POI Kategorien wählen";

		this.menuItems = new ActionCommand[] {
		    ActionCommand.create("Umschalten", (short)22, 1),
		    ActionCommand.create("Laden", (short)71, 2, true, Command.ITEM),
		    null
        };
	}

	public void layout()
	{
	    int listHeight = this.height - 26 - 2 - ListScreen.checkBoxHeight;
	    int w = width - 3 - ListScreen.stripeWidth;
	    // One row more than the full rows that fit. For example, a height of 200 and a checkbox
	    // height of 18 give listHeight 154 and n = 154/20 + 1 = 8 rows, placed at y = 28, 48 and
	    // so on up to 168.
	    int n = (listHeight / (2+ListScreen.checkBoxHeight))+1;
	    items = new CheckBox[n];

	    for (int i=0; i<n; i++) {
	        CheckBox but = new CheckBox(this, null, false, w);
	        but.setBounds(3, 28+i*(2+ListScreen.checkBoxHeight), w, ListScreen.checkBoxHeight);
	        addItem(but);
	        items[i] = but;
	    }
	}

	public void onShow()
	{
		// Only the first show scrolls to the top; later shows keep the current position.
		if (itemsScroll == -1) {
			scrollTo(0);
		}
	}

	public void paint(final Graphics graphics)
	{
        graphics.setColor(Skin.palette[3]);
        int viewSize = items.length;
        int everSize = PoiCategory.getCategories().size();
        int range = viewSize * (ListScreen.checkBoxHeight + 2) - 2;
        // The thumb length and offset scale with the share of categories visible. With 8 rows of
        // height 18, range is 158; with 40 categories the thumb is 158*8/40 = 31, and at scroll 10
        // it starts at 27 + 39 = 66. With no categories both stay at their base values.
        int scrollBarInside = (everSize > 0) ? range * viewSize / everSize : 0;
        int scrollBarOffs = 27 + ((everSize > 0) ? range * itemsScroll / everSize : 0);

        NavigationUtils.drawStripe(graphics, originY, this.height, width-ListScreen.stripeWidth, scrollBarOffs, scrollBarInside, false);
        super.paint(graphics);
	}

	private void scrollTo(final int start) {
		Vector cats = PoiCategory.getCategories();
		// Clamps the start to cats.size() - items.length, so the window never runs past the last
		// category; with fewer categories than rows it starts at 0 and the rest stay blank.
		if (start < cats.size() - items.length) {
			itemsScroll = start;
		} else {
			itemsScroll = Math.max(0, cats.size() - items.length);
		}

	    for (int i=0; i<items.length; i++) {
	    	if (itemsScroll+i >= cats.size()) {
	    		items[i].setLabel("");
	    		items[i].setChecked(false);
	    		continue;
	    	}
	    	PoiCategory cat = (PoiCategory)cats.elementAt(itemsScroll+i);

	    	// Expandable categories get a two-space prefix.
	    	items[i].setLabel((cat.isExpandable() ? "  " : "")
	    			      + cat.getSearchName());
	    	items[i].setChecked(cat.selected);
	    }

	    updateDisplay(false);
	}

	public void onCode(final short command)
	{
		switch (command) {
	        case 22:
	            // The toggle soft key becomes a FIRE key for the focused checkbox.
	            dispatchKey(Canvas.FIRE, false);
            break;

		    case 71:
	        case 72: {

	            ServerRequest request = ServerRequest.createExtraCategoryRequest(this);

	            // With 71, loading is false and the request is shown in a progress dialog. With
	            // 72, loading is true and no dialog is opened, so onEvent and onData skip their
	            // dialog handling.
	            loading = (command == 72);

	            if (!loading) {
                    Lightpilot.showRequest("Daten laden", request);
                }
	            
	            break;
	        }

			case 0:
				PoiCategory.saveSelections();
				Lightpilot.popHistory();
				break;

			case 40: {
				// scrollTo resets every row from cat.selected, so a toggle reaches its category
				// only when this copies the visible rows back. The bound skips blank rows past the
				// end of the list.
				Vector cats = PoiCategory.getCategories();
				for (int i=0; i<items.length && itemsScroll+i < cats.size(); i++) {
					PoiCategory cat = (PoiCategory)cats.elementAt(itemsScroll+i);
					cat.selected = items[i].isChecked();
				}
				break;
		    }
		}
	}

	public boolean handleKey(final int code, final boolean isRepeat)
	{
		Vector cats = PoiCategory.getCategories();
        boolean paint = false;
        boolean callSuper = true;
        // Digit keys return false at once, so no repaint is requested and the base class never
        // sees them.
        if (code >= '0' && code <= '9') { // jump to the letter of the digit key
        	jumpToLetter(code);
        	return false;
        }
        switch (code) {

        case Canvas.UP:
            // On the top row, UP scrolls the window by one instead of moving focus, and does
            // nothing at scroll 0. DOWN does the same at the last row until the window reaches the
            // end.
            if (getFocusIndex() == 0) {
                callSuper = false;
                if (itemsScroll > 0) {
                    scrollTo(itemsScroll - 1);
                }
            }
            paint = true;
            break;

        case Canvas.DOWN:
            if (getFocusIndex() == items.length-1) {
                callSuper = false;
                if (itemsScroll < cats.size() - items.length)
                    scrollTo(itemsScroll + 1);
            }
            paint = true;
            break;

        }
        
        if (callSuper) {
            super.handleKey(code, isRepeat);
        }
        
	    return paint;
	}

	public void onEvent(final int rc, final int aux, final Object button)
	{
        if (!loading) {
            Lightpilot.dispatchCommand(aux, button);
        }
	}

	public void onData(final int rc, final Object payload)
	{
        if (!loading) {
            Lightpilot.clearDialog();
        }

        // Only when load returns true is the list redrawn from the top with focus on row 0.
        if (PoiCategory.load((byte[])payload, true)) {
        	scrollTo(0);
            setFocus(0);
            updateDisplay(false);
        }
	}

	// Scrolls to the first top-level category whose name starts at or after
	// the letter of the pressed digit key. Does nothing if there is none.
	public void jumpToLetter(final int code) {
        // Maps each digit to the first letter on its key, so 2 maps to a, 3 to d and so on up to 9
        // to w. 0 maps to z and 1 to the character 0.
        final char relevantChars[] = new char[] {'z','0','a','d','g','j','m','p','t','w'};
        int index = code - '0';
        if (index < 0 || index > 9)
            return;
        char target = relevantChars[index];
        Vector cats = PoiCategory.getCategories();
        for (int i=0; i<cats.size(); i++) {
            PoiCategory cat = (PoiCategory)cats.elementAt(i);
            char ch = Character.toLowerCase(cat.getSearchName().charAt(0));
            // Expandable entries are skipped. Because scrollTo may clamp the start, focus is set
            // relative to it: with 30 categories and 8 rows, a match at 27 gives itemsScroll 22
            // and focus row 5.
            if (!cat.isExpandable() && ch >= target) {
                scrollTo(i);
                setFocus(i - itemsScroll);
                return;
            }
        }
	}
}
