/*
 * Holds DetailMenuItems, sets itself as each one's listener, and places them on a ListScreen
 * either as a vertical stack or as a grid of four cells with any extra widgets beside or below it.
 * Arrow-key moves between grid widgets go through navigate, which counts only visible widgets.
 * With other than four items, navigate looks targets up in the two tables by visible index. layout
 * must run before navigate, because it sets the wide flag and the column count that navigate
 * reads.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lp.gui.BaseWindow;
import se.pridatra.lp.gui.ListScreen;

public class WidgetLayout {
    private boolean gridMode = false;
    /**
     * Widgets in insertion order; that order decides the grid cells and the table indices.
     */
    private Vector items = new Vector();
    /**
     * Column count for the four-item grid; it stays 0 until grid layout runs.
     */
    private int columns = 0;

    /**
     * Landscape flag, refreshed by every layout call and used to pick the navigation table.
     */
    private boolean wide = false;

    //Navigation targets per visible widget index: { up, down, left, right }
    private static final int[][] navNarrow = new int[][] { { 0, 2, 0, 1 }, { 1, 3, 0, 1 }, { 0, 4, 2, 3 }, { 1, 6, 2, 3 }, { 2, 4, 4, 5 }, { 2, 5, 4, 6 }, { 3, 6, 5, 6 } };
    private static final int[][] navWide = new int[][] { {  0, 4,  0, 1 }, {  1, 4, 0,  2 }, {  2, 6,  1,  3 }, {  3, 6, 2, 3 }, { 1, 4, 4, 5 }, { 1, 5, 4, 6 }, { 2, 6, 5, 6 } };

    public WidgetLayout(boolean grid) {
        this.gridMode = grid;
    }

    public void addItem(DetailMenuItem item) {
        item.listener = this;
        items.addElement(item);
    }

    public int getItemCount() {
        return items.size();
    }

    public DetailMenuItem getItem(int index) {
        return (DetailMenuItem)items.elementAt(index);
    }

    public void addAllTo(ListScreen list) {
        for(int i = 0; i < items.size(); i++) {
            list.addWidget(getItem(i));
        }
    }

    /**
     * Layout widgets in list
     *
     * @param list owning list screen
     * @param t top offset
     * @return bottom y coordinate
     */
    public int layout(ListScreen list, int t) {
        int count = items.size();

        // The list counts as wide when it is wider than it is tall.
        wide = list.width > list.height;

        if(gridMode) {
            final int widgetPadding = 4;
            
            // The local width comes from the inner height and the local height from the inner
            // width, each less the padding on both sides.
            int width = list.getInnerHeight() - widgetPadding * 2;
            int height = list.getInnerWidth() - widgetPadding * 2;

            int th1 = DetailMenuItem.getTotalHeight(false, this.wide);
            int th2 = DetailMenuItem.getTotalHeight(true, this.wide);

            this.columns = 2;

            // The seven-item landscape arrangement: four widgets across the top row and three
            // larger ones centred below.
            if(wide && count == 7) {
                int xx = 0;
                int top = list.leftPad + widgetPadding;

                // The top row gets th1 plus two thirds of the space left after one th1 and one th2
                // row.
                int row1 = th1 + (height - th1 - th2) * 2 / 3;

                //first row
                for(int i = 0; i < 4; i++) {
                    DetailMenuItem item = getItem(i);

                    // Each widget takes an equal share of the width still remaining, so rounding
                    // falls on the later ones: a width of 203 gives 50, 51, 51, 51.
                    int splits = 4 - i;
                    int sw = (width - xx) / splits;

                    item.compact = true;
                    item.secondaryVisible = wide;
                    item.setBounds(xx + widgetPadding, top, sw, row1);

                    xx += sw;
                }

                int sw = width / 4;
                // Three quarter-width widgets centred: a width of 200 gives sw 50 and a left inset
                // of 25.
                int left = (width - sw * 3) / 2;
                int top2 = top + row1;
                int r2h = height - row1;

                for(int i = 0; i < 3; i++) {
                    DetailMenuItem item = getItem(4 + i);

                    item.compact = true;
                    item.large = true;
                    item.secondaryVisible = wide;
                    item.setBounds(left + widgetPadding, top2, sw, r2h);

                    left += sw;
                }
            } else {
                //height of the extra row
                int extra = count == 4 ? 0 : th2;

                //define horizontal distributions
                int xfactor = width / 3;
                int wi = width / this.columns;

                // The extra row is th2 high unless there are exactly four items. y1 is the top of
                // that row in portrait, and ygap centres the two grid rows in the space above it,
                // plus 7% of a row height.
                int y1 = height - extra + list.leftPad;
                int ygap = (y1 - list.leftPad - 2 * th1) / 2;
                ygap += (int)(th1 * 0.07f);

                // Landscape puts the extras in a column on the right: each gets a third of the
                // height, and the column is getMinHeight wide (0 with four items). The grid rows
                // take half the height each, and the two grid columns share the remaining width.
                if(wide) {
                    extra = height / 3;

                    xfactor = count == 4 ? 0: DetailMenuItem.getMinHeight(true, wide, width);
                    th1 = height / 2;

                    wi = (width - xfactor) / 2;
                }

                int xx = 0;
                int yy = 0;

                if(wide) {
                    xx = widgetPadding + 2 * wi;

                    //extra widgets in a column to the right
                    for(int i = 4; i < count; i++) {
                        DetailMenuItem item = getItem(i);

                        item.compact = true;
                        item.large = true;
                        item.secondaryVisible = true;
                        item.setBounds(xx, list.leftPad + widgetPadding + (i - 4) * extra, xfactor, extra);
                    }
                } else {
                    yy = y1;

                    int skip = 0;

                    //extra widgets in a row below the grid
                    for(int i = 4; i < count; i++) {
                        DetailMenuItem item = getItem(i);

                        item.compact = true;
                        item.large = true;
                        item.secondaryVisible = false;

                        // The middle extra widget, index 5, takes the width % 3 pixels left over
                        // by the thirds, in both its offset and its width.
                        int x = 0;

                        //handle uneven
                        if(i == 5)
                            x = width % 3;

                        item.setBounds(skip + x + widgetPadding, yy, xfactor + x, extra);
                        skip += xfactor + x;
                    }
                }

                int row = 0;
                int col = 0;

                //first four widgets in a grid
                for(int i = 0; i < 4; i++) {
                    DetailMenuItem item = getItem(i);
                    // Hidden widgets do not use up a cell, so later visible ones move up to fill
                    // it.
                    if(item.visible == false) continue;

                    item.compact = true;
                    item.secondaryVisible = wide;

                    // Cells fill left to right, then down: with two columns, visible cell 3 is row
                    // 1, column 1.
                    row = col / this.columns;

                    xx = widgetPadding + (col - row * this.columns) * wi;

                    int skip = 0;
                    if(wide) {
                        yy = list.leftPad + widgetPadding + row * th1;
                    } else {
                        yy = (list.leftPad + row * th1) + ygap;
                    }

                    col++;

                    item.setBounds(xx, yy, wi, th1);
                }
            }

            // Grid mode ignores t and returns the height plus the top pad.
            return height + list.leftPad;
        } else {
            int y = t;

            // List mode stacks the visible widgets one type-2 row high with a one-pixel gap, all
            // at x 0 and getInnerHeight wide; compact is cleared even on hidden ones.
            y += list.leftPad;
            int hh = list.getInnerHeight();
            int th = DetailMenuItem.getTypeHeight(2);
            int step = th + 1;

            int xx = 0;

            for(int i = 0; i < count; i++) {
                DetailMenuItem item = getItem(i);

                item.compact = false;
                if(item.visible == false) continue;

                item.setBounds(xx, y, hh, th);

                y += step;
            }

            // Removes the trailing gap: with t 0, leftPad 4, rows of 20 and three visible widgets,
            // y goes 4, 25, 46, 67, and 66 is returned.
            y--;

            return y;
        }
    }

    /**
     * Moves focus for an arrow key within a grid and returns true for any arrow, even when no
     * target exists, so the key is consumed; other keys, and list mode, return false. Indices
     * count visible widgets only, and current counts as index 0 when it is not among them.
     */
    public boolean navigate(DetailMenuItem current, int key, boolean moved) {
        if(gridMode && items.size() != 4) {
            Vector list = new Vector();
            int index = 0;
            for(int i = 0; i < items.size(); i++) {
                WidgetBase item = getItem(i);
                if(item.visible == false) continue;

                if(item == current)
                    index = list.size();

                list.addElement(item);
            }

            // Example: in the narrow table, visible index 2 goes to 4 with DOWN and stays at 2
            // with LEFT.
            int[][] keys = wide ? navWide : navNarrow;
            
            int next = -1;
            switch(key) {
                case Canvas.UP: {
                    next = keys[index][0];
                    break;
                } case Canvas.DOWN: {
                    next = keys[index][1];
                    break;
                } case Canvas.LEFT: {
                    next = keys[index][2];
                    break;
                } case Canvas.RIGHT: {
                    next = keys[index][3];
                    break;
                } default: {
                    return false;
                }
            }

            // Targets past the visible count are ignored. The target is passed to the owner's
            // removeWidget, and the owner is refreshed, told whether it is a BaseWindow.
            if(next != -1 && next < list.size()) {
                DetailMenuItem item = (DetailMenuItem)list.elementAt(next);
                current.owner.removeWidget(item);
                current.owner.refresh(current.owner instanceof BaseWindow);
            }

            return true;
        } else if(gridMode && items.size() == 4) {
            Vector list = new Vector();
            int index = 0;
            for(int i = 0; i < items.size(); i++) {
                WidgetBase item = getItem(i);
                if(item.visible == false) continue;

                if(item == current)
                    index = list.size();

                list.addElement(item);
            }

            // Two-column arithmetic: from index 1, LEFT gives 0, DOWN gives 3, and UP and RIGHT
            // have no target.
            int row = index / columns;
            int col = index - row * columns;

            int next = -1;
            switch(key) {
                case Canvas.UP: {
                    if(row > 0)
                        next = index - columns;

                    break;
                } case Canvas.RIGHT: {
                    if(col < columns - 1 && index < list.size() - 1)
                        next = index + 1;

                    break;
                } case Canvas.DOWN: {
                    next = index + columns;
                    if(next >= list.size())
                        next = -1;

                    break;
                } case Canvas.LEFT: {
                    if(col > 0)
                        next = index - 1;

                    break;
                } default: {
                    return false;
                }
            }

            if(next != -1) {
                DetailMenuItem item = (DetailMenuItem)list.elementAt(next);
                current.owner.removeWidget(item);
                current.owner.refresh(current.owner instanceof BaseWindow);
            }

            return true;
        }

        return false;
    }

    public void clear() {
        items.removeAllElements();
    }
}
