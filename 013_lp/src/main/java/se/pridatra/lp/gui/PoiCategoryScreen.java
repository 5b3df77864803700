package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.C;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.CheckBox;

/**
 * Lists all POI categories and lets the user change which ones should be
 * added to the map. The layout is somewhat different than most other
 * content screens with a scrollbar and number keys.
 */
public class PoiCategoryScreen extends BaseScreen {

    /**
     * One check box per visible row. The boxes are reused while scrolling, and firstVisibleIndex is
     * the category shown in the first box.
     */
    private CheckBox[] poiButtons = null;
    private int firstVisibleIndex = -1;
    private boolean downloading = false;

    /**
     * Creates a new PoiCategoryScreen.
     */
    public PoiCategoryScreen(GameCanvas canvas) {
        super(canvas, 30, 12);

        title = "Välj POI kategorier";

        // Commands
        commands = new MenuCommand[3];
        commands[0] = MenuCommand.create("Byt", (short) 22, 1);
        commands[1] = MenuCommand.create("Ladda ner", (short) 71, 2, true, 8);
    }

    /**
     * Do layout when the canvas size has been set.
     */
    public boolean layout() {
        // Label width but leave 3 pixels margin and reserve some room for scrollbar
        int h = height - 26 - 2 - Fonts.rowHeight;
        // For example, with a height of 208 and a row height of 14, h = 208 - 26 - 2 - 14 = 166,
        // and the count below is 166 / 16 + 1 = 11 buttons.
        int w = width - 3 - Fonts.scrollWidth;

        // Create buttons for a "screenfull"
        int n = h / (Fonts.rowHeight + 2) + 1;
        poiButtons = new CheckBox[n];
        for (int i = 0; i < n; ++i) {
            CheckBox cb = new CheckBox(this, null, false, w);
            cb.setBounds(3, 28+(Fonts.rowHeight+2)*i, w, Fonts.rowHeight);
            addWidget(cb);
            poiButtons[i] = cb;
        }

        return true;
    }

    /**
     * Called by the system when the screen is shown and again after a panel
     * is dismissed. Shows the start of the list if nothing is shown yet.
     */
    public void onShow() {
        if (firstVisibleIndex == -1)
            selectIndex(0);
    }

    /**
     * Draw the screen.
     *
     * @param g the graphic buffer to draw on.
     */
    public void paint(Graphics g) {
        g.setColor(C.palette[3]);

        Vector cats = PoiCategory.getCategories();
        int n = cats.size();
        int h = (Fonts.rowHeight + 2) * poiButtons.length - 2;
        int sh = (n > 0) ? h * poiButtons.length / n : 0;
        // For example, with 8 buttons of row height 14, h = 126. With 40 categories, the thumb is
        // 126 * 8 / 40 = 25 pixels high, and at index 10 it starts at 27 + 31 = 58.
        int sy = 27 + ((n > 0) ? h * firstVisibleIndex / n : 0);
        int sx = width-Fonts.scrollWidth;
        Format.drawScrollbar(g, left, height, sx, sy, sh, false);

        super.paint(g);
    }

    /**
     * Scrolls the list so that the buttons show the categories starting at
     * the specified index.
     *
     * @param i the index to select.
     */
    private void selectIndex(int i) {
        Vector cats = PoiCategory.getCategories();
        // The index is clamped so the last page is full when there are enough categories. For
        // example, with 20 categories and 8 buttons, asking for 15 gives 12.
        if (i < cats.size()-poiButtons.length) {
            firstVisibleIndex = i;
        } else {
            firstVisibleIndex = Math.max(0, cats.size()-poiButtons.length);
        }

        // Show given sublist
        for (int j = 0; j < poiButtons.length; ++j) {
            if (firstVisibleIndex+j >= cats.size()) {
                poiButtons[j].setText("");
                poiButtons[j].setChecked(false);
                continue;
            }
            PoiCategory cat = (PoiCategory)cats.elementAt(firstVisibleIndex+j);
            // The text is indented when isSelected() is true, while the check mark comes from the
            // selected field.
            String s = (cat.isSelected() ? "  " : "") + cat.getName();
            poiButtons[j].setText(s);
            poiButtons[j].setChecked(cat.selected);
        }

        // The boxes are refilled from the categories, so any check changes not copied back by
        // command 40 are replaced when the list scrolls.
        setDirty(false);
    }

    /**
     * This method is called for menu commands and also
     * if a popup panel is dismissed with the back button.
     *
     * @param cmd the handle for the command.
     */
    public void onCommand(short cmd) {
        switch (cmd) {

            case 22:
                sendKey(Canvas.FIRE, false);
                break;

            case 40:
                Vector cats = PoiCategory.getCategories();
                for (int i = 0; i < poiButtons.length && firstVisibleIndex+i < cats.size(); ++i) {
                    PoiCategory cat = (PoiCategory)cats.elementAt(firstVisibleIndex+i);
                    // Only the categories on the visible page are updated from their boxes.
                    cat.selected = poiButtons[i].isChecked();
                }
                break;
            case 71:
            case 72:
                // Retrieve categories from server
                ServerRequest request = ServerRequest.createExtraCategoryRequest(this);
                // Command 72 downloads without a progress message, and onEvent and onMessage then
                // skip dispatching and hiding the dialog.
                downloading = (cmd == 72);
                if (!downloading) {
                    Lightpilot.showMessage("Hämtar data", request);
                }
                break;

            case 0:
                // Categories are saved only on this command, before leaving the screen.
                PoiCategory.saveCategories();
                Lightpilot.goBack();
                break;
        }
    }

    public boolean onKey(int key, boolean hold) {
        Vector cats = PoiCategory.getCategories();
        boolean dirty = false;
        boolean handled = true;
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Number keys only jump, and return false without passing the key to super.
            jumpToLetter(key);
            return false;

        } else {
            // Always just assume that the key is handled
            switch (key) {
            case Canvas.UP:
                // At the top row, focus stays put and the list scrolls up one category instead.
                // The DOWN case does the same at the bottom row.
                if (focusIndex() == 0) {
                    handled = false;
                    if (firstVisibleIndex > 0) {
                        selectIndex(firstVisibleIndex-1);
                    }
                }
                dirty = true;
                break;
            case Canvas.DOWN:
                if (focusIndex() == poiButtons.length-1) {
                    handled = false;
                    if (firstVisibleIndex < cats.size()-poiButtons.length) {
                        selectIndex(firstVisibleIndex+1);
                    }
                }
                dirty = true;
                break;
            }
        }

        // Call super and dispatch events etc
        if (handled)
            super.onKey(key, hold);

        return dirty;
    }

    public void onEvent(int code, int key, Object data) {
        if (!downloading) {
            Lightpilot.dispatchEvent(key, data);
        }
    }

    public void onMessage(int msg, Object data) {
        if (!downloading) {
            Lightpilot.hideDialog();
        }

        // Parse content, updating categories
        if (PoiCategory.loadCategories((byte[])data, true)) {
            // A successful load resets the list to the first category and focuses the first box.
            selectIndex(0);
            setFocus(0);
            setDirty(false);
        }
    }

    public void jumpToLetter(int key) {
        char[] letters = new char[] {
                'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'
        };
        // Key 0 maps to 'z' and key 1 to '0'. For example, key 5 gives 'j' and jumps to the first
        // unselected category whose name starts at 'j' or later.
        int i = key-Canvas.KEY_NUM0;
        if (i < 0 || i > 9) { return; }

        char q = letters[i];
        Vector cats = PoiCategory.getCategories();
        for (int j = 0; j < cats.size(); ++j) {
            PoiCategory cat = (PoiCategory)cats.elementAt(j);
            char c = Character.toLowerCase(cat.getName().charAt(0));
            if (!cat.isSelected() && c >= q) {
                selectIndex(j);
                repaint();
                return;
            }
        }
    }
}
