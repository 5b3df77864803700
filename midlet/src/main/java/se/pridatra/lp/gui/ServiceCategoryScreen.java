/*
 * Shows a scrollable checklist of POI categories using a fixed pool of CheckBox rows that are
 * relabelled as the window moves. layout sizes the pool to the page height, and scrollTo maps
 * categories from firstVisibleIndex onto the rows, copying each name and selected flag. Command 40
 * copies the check states back into the visible categories, and command 0 saves all selections and
 * leaves. UP and DOWN on the first or last row move the window, and digit keys jump by first
 * letter. Commands 71 and 72 fetch extra categories from the server, and a successful load in
 * onData rescrolls to the top.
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
import se.pridatra.lp.widget.CheckBox;

public class ServiceCategoryScreen extends Page {
    private CheckBox[] items = null;
    /**
     * Stays -1 until the first scrollTo, so onShow scrolls only on the first showing and keeps the
     * position after that.
     */
    private int firstVisibleIndex = -1;
    private boolean downloading = false;

    public ServiceCategoryScreen(MainCanvas parent) {
        super(parent, 30, 14);
        title = "Valitse palvelukategoriat";
        menuItems = new ActionCommand[3];
        // Slots 0 and 2 are left empty, and slot 1 holds the download command 71.
        menuItems[1] = ActionCommand.create("Lataa", (short) 71, 2, true, Command.ITEM);
    }

    public void layout() {
        // Rows that fit below the 17 px header, each ListScreen.checkBoxHeight plus a 2 px gap. Example: height
        // 100, ListScreen.checkBoxHeight 12 gives (100-29)/14+1 = 6 rows, the last ending at 99.
        int n = (height - 15 - 2 - ListScreen.checkBoxHeight)/(ListScreen.checkBoxHeight+2) + 1;
        items = new CheckBox[n];
        for(int i=0; i < n; i++) {
            CheckBox cb = new CheckBox(this, null, false, width-3);
            // Rows start at y 17, below the header.
            cb.setBounds(3, 17 + (ListScreen.checkBoxHeight+2)*i, width-3, ListScreen.checkBoxHeight);
            addItem(cb);
            items[i] = cb;
        }
    }

    public void onShow() {
        if(firstVisibleIndex == -1) scrollTo(0);
    }

    public void paint(Graphics g) {
        // Draw scrollbar
        g.setColor(Skin.palette[3]);
        int count = PoiCategory.getCategories().size();
        // Thumb length is track length times visible rows over all categories; its top scales
        // firstVisibleIndex the same way.
        int h = (count > 0) ? ((ListScreen.checkBoxHeight+2)*items.length-2) * items.length / count : 0;
        int y = 17 + ((count > 0) ? ((ListScreen.checkBoxHeight+2)*items.length-2) * firstVisibleIndex / count : 0);
        int x = width-2;
        g.setColor(Skin.palette[41]);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x-1, y, x-1, y + h);

        super.paint(g);
    }

    private void scrollTo(int offset) {
        Vector items = PoiCategory.getCategories();
        // Clamps so the last page ends exactly at the last category, when there are enough of them.
        if(offset < items.size() - this.items.length)
            firstVisibleIndex = offset;
        else
            firstVisibleIndex = Math.max(0, items.size() - this.items.length);

        for(int i=0; i < this.items.length; i++) {
            // Rows past the last category are blanked and unchecked.
            if(firstVisibleIndex + i >= items.size()) {
                this.items[i].setLabel("");
                this.items[i].setChecked(false);
                continue;
            }
            PoiCategory c = (PoiCategory)items.elementAt(firstVisibleIndex + i);
            // Expandable categories get two leading spaces.
            this.items[i].setLabel((c.isExpandable() ? "  ":"") + c.getSearchName());
            this.items[i].setChecked(c.selected);
        }

        updateDisplay(false);
    }

    public void onCode(short command) {
        switch(command) {
        case 0:
            PoiCategory.saveSelections();
            Lightpilot.popHistory();
            break;
        case 40:
            Vector items = PoiCategory.getCategories();
            // Only rows that map to a category are read back, so blank rows never touch category
            // data.
            for(int i=0; i < this.items.length && firstVisibleIndex + i < items.size(); i++) {
                PoiCategory c = (PoiCategory)items.elementAt(firstVisibleIndex + i);
                c.selected = this.items[i].isChecked();
            }
            break;
        case 71:
        case 72:
            ServerRequest client = ServerRequest.createExtraCategoryRequest(this);
            // Command 72 fetches without a progress dialog; onEvent and onData then skip
            // the progress calls.
            downloading = (command == 72);
            if(!downloading) Lightpilot.showRequest("Tietoja haetaan", client);
            break;
        }
    }

    public boolean handleKey(int key, boolean repeated) {
        boolean forwardKey = true, consumed = false;
        Vector items = PoiCategory.getCategories();

        // 0-9 key: jump to letter
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Digit keys return false after jumping, reporting the key as not consumed.
            jumpToLetter(key);
            return false;
        }

        switch(key) {
        case Canvas.UP:
            // On the top row, UP moves the window up one category instead of moving focus; at the
            // first category nothing changes.
            if(getFocusIndex() == 0) {
                forwardKey = false;
                if(firstVisibleIndex > 0)
                    scrollTo(firstVisibleIndex - 1);
            }
            consumed = true;
            break;

        case Canvas.DOWN:
            if(getFocusIndex() == this.items.length-1) {
                forwardKey = false;
                // The window stops when its last row shows the last category.
                if(firstVisibleIndex < items.size() - this.items.length)
                    scrollTo(firstVisibleIndex + 1);
            }
            consumed = true;
            break;
        }

        // Keys other than UP and DOWN still reach Page, but this method reports them as not
        // consumed.
        if(forwardKey) super.handleKey(key, repeated);
        return consumed;
    }

    public void onEvent(int total, int len, Object handle) {
        // Progress events are forwarded only when a progress dialog was shown.
        if(!downloading) Lightpilot.dispatchCommand(len, handle);
    }

    public void onData(int result, Object data) {
        if(!downloading) Lightpilot.clearDialog();
        // The dialog is cleared either way, but the list is rescrolled only when the load reports
        // success.
        if(PoiCategory.load((byte[]) data, true)) {
            scrollTo(0);
            setFocus(0);
            updateDisplay(false);
        }
    }

    public void jumpToLetter(int key) {
        // Indexed by digit, giving the first letter of each phone-keypad group. Example: key 5
        // maps to 'j'.
        char[] c =  {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
        // 48 is the character code of '0', which matches Canvas.KEY_NUM0.
        int n = key - 48;
        if(n < 0 || n > 9) return;
        char str = c[n];

        Vector items = PoiCategory.getCategories();
        for(int i=0; i < items.size(); i++) {
            PoiCategory c1 = (PoiCategory)items.elementAt(i);
            char ch_c1 = Character.toLowerCase(c1.getSearchName().charAt(0));
            // Jumps to the first non-expandable category whose lowercased first letter is at or
            // after the key's letter. If none qualifies, the view does not move.
            if(!c1.isExpandable() && ch_c1 >= str) {
                scrollTo(i);
                updateDisplay(true);
                break;
            }
        }
    }
}
