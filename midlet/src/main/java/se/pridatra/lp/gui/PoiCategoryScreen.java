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
 * Lists categories as a scrolling window of check boxes; firstVisibleIndex is the category index
 * shown in the first row, and -1 until the first scrollTo.
 */
public class PoiCategoryScreen extends Page {
    private CheckBox[] poiRows = null;
    private int firstVisibleIndex = -1;
    private boolean downloading = false;

    public PoiCategoryScreen(MainCanvas maincanvas) {
        super(maincanvas, 30, 12);
        title = "Välj POI kategorier";
        menuItems = new ActionCommand[3];
        menuItems[0] = ActionCommand.create("Byt", (short) 22, 1);
        menuItems[1] = ActionCommand.create("Ladda ner", (short) 71, 2, true, Command.ITEM);
    }

    public void layout() {
        // Rows start at y 28 and repeat every checkBoxHeight + 2 pixels. With height 200 and checkBoxHeight
        // 16, i = 156 and k = 156 / 18 + 1 = 9 rows, the last one ending at 188.
        int i = (height - 26 - 2) - ListScreen.checkBoxHeight;
        // Rows are narrowed by stripeWidth so the stripe drawn in paint fits on the right.
        int j = (width - 3) - ListScreen.stripeWidth;
        int k = i / (ListScreen.checkBoxHeight + 2) + 1;
        poiRows = new CheckBox[k];
        for (int l = 0; l < k; l++) {
            CheckBox checkbox = new CheckBox(this, null, false, j);
            checkbox.setBounds(3, 28 + (ListScreen.checkBoxHeight + 2) * l, j, ListScreen.checkBoxHeight);
            addItem(checkbox);
            poiRows[l] = checkbox;
        }
    }

    public void onShow() {
        if (firstVisibleIndex == -1) {
            scrollTo(0);
        }
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        int i = PoiCategory.getCategories().size();
        // Stripe length and offset are in proportion to the visible share of all categories. With
        // 9 rows of 18 px, j = 160; with 36 categories, k = 40 and a window starting at 9 gives l
        // = 67.
        int j = poiRows.length * (ListScreen.checkBoxHeight + 2) - 2;
        int k = (i > 0) ? (j * (poiRows.length)) / i : 0;
        int l = 27 + ((i > 0) ? (j * (firstVisibleIndex)) / i : 0);
        int i1 = width - ListScreen.stripeWidth;
        NavigationUtils.drawStripe(g, originY, height, i1, l, k, false);
        super.paint(g);
    }

    private void scrollTo(int i) {
        Vector vector = PoiCategory.getCategories();
        // Clamped so the window never runs past the last category. With 20 categories and 9 rows,
        // scrollTo(15) starts at 11. With fewer categories than rows it starts at 0 and the rows
        // past the last one are left blank.
        if (i < vector.size() - poiRows.length) {
            firstVisibleIndex = i;
        } else {
            firstVisibleIndex = Math.max(0, vector.size() - poiRows.length);
        }
        for (int j = 0; j < poiRows.length; j++) {
            if (firstVisibleIndex + j >= vector.size()) {
                poiRows[j].setLabel("");
                poiRows[j].setChecked(false);
                continue;
            }
            PoiCategory poicategory = (PoiCategory) vector.elementAt(firstVisibleIndex + j);
            // Expandable categories are indented by two spaces.
            poiRows[j].setLabel((poicategory.isExpandable() ? "  " : "") + poicategory.getSearchName());
            poiRows[j].setChecked(poicategory.selected);
        }

        updateDisplay(false);
    }

    public void onCode(short code) {
        switch (code) {
            case 0:
                PoiCategory.saveSelections();
                Lightpilot.popHistory();
                break;

            case 22:
                dispatchKey(Canvas.FIRE, false);
                break;

            case 40: {
                Vector vector = PoiCategory.getCategories();
                // Rows are reused while scrolling, so their check states must be written back to
                // the categories at the current offset.
                for (int i = 0; i < poiRows.length && firstVisibleIndex + i < vector.size(); i++) {
                    ((PoiCategory) vector.elementAt(firstVisibleIndex + i)).selected = poiRows[i].isChecked();
                }
                break;
            }

            case 71:
            case 72: {
                ServerRequest request = ServerRequest.createExtraCategoryRequest(this);
                // Code 72 loads without the loading dialog; the flag also stops onEvent and onData
                // from touching dialogs.
                downloading = code == 72;
                if (!downloading) {
                    Lightpilot.showRequest("Hämtar data", request);
                }
                break;
            }

            default:
                break;
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        boolean passOn = true;
        boolean handled = false;
        Vector vector = PoiCategory.getCategories();
        // ASCII digits '0' to '9' jump by keypad letter and are consumed here.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            jumpToLetter(key);
            return false;
        }
        switch (key) {
            default:
                break;

            case Canvas.UP:
                handled = true;
                // On the first row, UP moves the window back one category instead of moving
                // focus.
                if (getFocusIndex() == 0) {
                    passOn = false;
                    if (firstVisibleIndex > 0) {
                        scrollTo(firstVisibleIndex - 1);
                    }
                }
                break;

            case Canvas.DOWN:
                handled = true;
                // On the last row, DOWN moves the window forward instead of moving focus.
                if (getFocusIndex() == poiRows.length - 1) {
                    passOn = false;
                    if (firstVisibleIndex < vector.size() - poiRows.length) {
                        scrollTo(firstVisibleIndex + 1);
                    }
                }
                break;
        }
        if (passOn) {
            super.handleKey(key, repeat);
        }
        return handled;
    }

    public void onEvent(int index, int status, Object result) {
        if (!downloading) {
            Lightpilot.dispatchCommand(status, result);
        }
    }

    public void onData(int index, Object data) {
        if (!downloading) {
            Lightpilot.clearDialog();
        }
        if (PoiCategory.load((byte[]) data, true)) {
            // New data resets the window and focus to the top.
            scrollTo(0);
            setFocus(0);
            updateDisplay(false);
        }
    }

    public void jumpToLetter(int i) {
        // first letter printed on each phone keypad digit
        char ac[] = {
                'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'
        };
        i -= 48;
        if (i < 0 || i > 9) {
            return;
        }
        char c = ac[i];
        Vector vector = PoiCategory.getCategories();
        for (int j = 0; j < vector.size(); j++) {
            PoiCategory poicategory = (PoiCategory) vector.elementAt(j);
            char c1 = Character.toLowerCase(poicategory.getSearchName().charAt(0));
            // Picks the first non-expandable category whose lowercased initial sorts at or after
            // the key's letter. Nothing moves if none does.
            if (!poicategory.isExpandable() && c1 >= c) {
                scrollTo(j);
                setFocus(j - firstVisibleIndex);
                return;
            }
        }

    }
}
