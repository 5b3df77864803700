/*
 * Lets the user switch POI categories on and off through a fixed set of checkbox rows that act as
 * a sliding window over Poi.getCategories(). scrollTo moves the window and refills the row texts
 * and checks, command 40 copies the row checks back into the visible categories, and command 0
 * stores the selection and leaves. Commands 71 and 72 download the categories; onEvent parses the
 * reply and resets the window to the top.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.CheckBox;

/**
 * Screen for selecting which POI categories are enabled.
 */
public class PoiCategoryScreen extends BaseScreen {

    private CheckBox[] rows = null;
    /**
     * -1 means the rows have never been filled; onShow then fills them from the first category.
     */
    private int firstVisibleIndex = -1;
    /**
     * Set by command 72 so the download shows no progress, hides none and reports no errors.
     */
    private boolean quiet = false;

    /** Initialize the POI categories */
    public PoiCategoryScreen(ScreenManager sm) {
        super(sm, 30, 12);
        title = "POI-categorie\u00ebn selecteren";
        menuItems = new Command2[3];
        menuItems[0] = Command2.create("In- en uitschakelen", (short) 22,
                1);
        menuItems[1] = Command2.createPlaced("Downloaden", (short) 71,
                2, true, 8);
    }

    public void layout() {
        // The row count leaves out the header and one item height. With viewHeight 200 and
        // itemHeight 18: bh = 154 and 154 / 20 + 1 = 8 rows, placed at y = 28, 48, ...
        int bh = viewHeight - 26 - 2 - itemHeight;
        int w = width - 3 - itemPadding;
        int rows = bh / (itemHeight + 2) + 1;
        this.rows = new CheckBox[rows];
        for (int i = 0; i < rows; i++) {
            CheckBox check = new CheckBox(this, null, false, w);
            check.setBounds(3, 28 + i * (itemHeight + 2), w,
                    itemHeight);
            addItem(check);
            this.rows[i] = check;
        }
    }

    public void onShow() {
        if (firstVisibleIndex == -1)
            scrollTo(0);
    }

    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        Vector poiTypes = Poi.getCategories();
        int barHeight = rows.length * (itemHeight + 2) - 2;
        int size = poiTypes.size();
        // Scrollbar in proportion to the list. With 8 rows of height 18 the bar space is 158; for
        // 40 categories length = 158 * 8 / 40 = 31, and firstVisibleIndex 10 gives firstY = 27 +
        // 39 = 66. With no categories, zero is used to avoid a division by zero.
        int length = (size > 0) ? barHeight * rows.length / size : 0;
        int firstY = 27 + ((size > 0) ? barHeight * firstVisibleIndex / size : 0);
        int x = width - itemPadding;
        NavUtils.drawSeparator(g, originY, 
                viewHeight, x, firstY, length, false);
        super.paint(g);
    }

    private void scrollTo(int index) {
        Vector poiTypes = Poi.getCategories();
        // Clamps the start so the last page is full when there are enough categories; 45
        // categories, 9 rows and index 40 give 36. With fewer categories than rows the start is 0
        // and the rows below the last category stay empty.
        if (index < poiTypes.size() - rows.length)
            firstVisibleIndex = index;
        else
            firstVisibleIndex = Math.max(0, poiTypes.size() - rows.length);
        for (int i = 0; i < rows.length; i++) {
            if (firstVisibleIndex + i >= poiTypes.size()) {
                rows[i].setText("");
                rows[i].setChecked(false);
                continue;
            }
            Poi cmp = (Poi) poiTypes
            .elementAt(firstVisibleIndex + i);
            // Sub-categories are indented with two spaces.
            rows[i].setText(
                    (cmp.isSubCategory() ? "  " : "") + (cmp.getName()));
            rows[i].setChecked(cmp.enabled);
        }
        setFullscreen(false);
    }

    public void onCommand(short cmd) {
        switch (cmd) {
        case 22:
            handleKey(8, false);
            break;
        case 71:
        case 72:
            CommService srv = CommService.requestPoiCategories(this);
            // Command 72 downloads without showing progress
            quiet = (cmd == 72);
            if (!quiet)
                Lightpilot.showProgress("Gegevens ophalen", srv);
            break;
        case 40:
            Vector poiTypes = Poi.getCategories();
            // Only the rows in the current window are written back, and rows past the end of the
            // list are skipped.
            for (int i = 0; i < rows.length && firstVisibleIndex + i < poiTypes.size(); i++) {
                Poi poi = (Poi) poiTypes.elementAt(firstVisibleIndex + i);
                poi.enabled = rows[i].isChecked();
            }
            break;
        case 0:
            Poi.storeSelection();
            Lightpilot.goBack();
            break;
        }
    }

    public boolean handleKeyPress(int key, boolean isDown) {
        boolean handled = false;
        boolean consume = true;
        Vector poiTypes = Poi.getCategories();
        if (key >= '0' && key <= '9') {
            handleDigitKey(key);
            return false;
        }
        switch (key) {
        case Canvas.UP:
            // UP on the top row moves the window up by one and skips the inherited handler, so the
            // focus stays on row 0. On any other row the inherited handler moves the focus. Only
            // UP and DOWN return true.
            if (getFocusedIndex() == 0) {
                consume = false;
                if (firstVisibleIndex > 0)
                    scrollTo(firstVisibleIndex - 1);
            }
            handled = true;
            break;
        case Canvas.DOWN:
            // DOWN on the bottom row mirrors UP: the window moves down until it shows the last
            // category.
            if (getFocusedIndex() == rows.length - 1) {
                consume = false;
                if (firstVisibleIndex < poiTypes.size() - rows.length)
                    scrollTo(firstVisibleIndex + 1);
            }
            handled = true;
            break;
        }
        if (consume)
            super.handleKeyPress(key, isDown);
        return handled;
    }

    public void dispatchEvent(int event, int linkCategory, Object data) {
        if (!quiet)
            Lightpilot.showError(linkCategory, data);
    }

    public void onEvent(int cmd, Object data) {
        if (!quiet)
            Lightpilot.hideProgress();
        // Once parsing succeeds, the view returns to the first category and the focus to row 0.
        if (Poi.parseCategories((byte[])(data), true)) {
            scrollTo(0);
            setFocusedIndex(0);
            setFullscreen(false);
        }
    }

    /**
     * Jumps to the first category whose name starts at or after the letter of
     * the pressed digit key.
     */
    public void handleDigitKey(int key) {
        // Maps each digit to the first letter on its key: '2' gives 'a', '5' gives 'j', '1' gives
        // '0' and '0' gives 'z'. The loop then picks the first top-level category in list order
        // whose lowercase initial is at or after that letter; when none matches, nothing changes.
        final char[] NUMTITLES = {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't',
                                  'w'};
        int num = key - '0';
        if (num < 0 || num > 9)
            return;
        char c = NUMTITLES[num];
        Vector poiTypes = Poi.getCategories();
        for (int i = 0; i < poiTypes.size(); i++) {
            Poi poi = (Poi) poiTypes.elementAt(i);
            char ch = Character.toLowerCase(poi.getName().charAt(0));
            if (!poi.isSubCategory() && ch >= c) {
                scrollTo(i);
                // Focuses the first focusable row of the new window, which is not the matched
                // category's row when scrollTo has clamped the start.
                focusFirstSelectable();
                break;
            }
        }
    }
}
