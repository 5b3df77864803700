/*
 * Arranges a list of ChoiceRow widgets on a WidgetPanel and moves focus among them with direction
 * keys. In grid mode, layoutItems places the first four visible items in a two-column grid. Any
 * further items go in a bottom row in portrait or a right-hand column in landscape, and seven
 * items in landscape are split four over three. Otherwise every visible item gets a full-width row
 * stacked downward. layoutItems records the landscape flag and column count that navigate later
 * reads, so layout must run before key navigation.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;

public class CellLayout {

  private boolean gridLayout = false;
  /**
   * ChoiceRow elements in insertion order; addItem makes this layout each row's listener before
   * storing it.
   */
  private Vector items = new Vector();
  private int columns = 0;
  /**
   * Recomputed by every layoutItems call and read by navigate to choose between the portrait and
   * landscape neighbour tables.
   */
  private boolean landscape = false;

  // +-+-+
  // |0|1|
  // |2|3|
  // +---+-+
  // |4|5|6|
  // +-+-+

  private final static int[][] portraitLayouts = {
      { 0, 2, 0, 1 }, { 1, 3, 0, 1 }, { 0, 4, 2, 3 }, { 1, 6, 2, 3 },
      { 2, 4, 4, 5 }, { 2, 5, 4, 6 }, { 3, 6, 5, 6 } };

  // +-----+-+
  // |0|1|2|3|
  // |4|5|6|
  // +-+-+-+

  private final static int[][] landscapeLayouts = {
      { 0, 4, 0, 1 }, { 1, 4, 0, 2 }, { 2, 6, 1, 3 }, { 3, 6, 2, 3 },
      { 1, 4, 4, 5 }, { 1, 5, 4, 6 }, { 2, 6, 5, 6 } };

  public CellLayout(boolean gridLayout) {
    this.gridLayout = gridLayout;
  }

  public void addItem(ChoiceRow item) {
    item.listener = this;
    items.addElement(item);
  }

  public int size() {
    return items.size();
  }

  public ChoiceRow getItem(int index) {
    return (ChoiceRow) items.elementAt(index);
  }

  public void addAllTo(WidgetPanel screen) {
    for (int i = 0; i < items.size(); i++) {
      screen.addWidget(getItem(i));
    }
  }

  /**
   * Sets bounds on items and returns the y coordinate at the bottom of the laid-out area;
   * itemsStartY is read only in the vertical-row mode.
   */
  public int layoutItems(WidgetPanel screen, int itemsStartY) {
    int cellHeight, cellWidth, startX, startY, itemIdx, remainingHeight;
    ChoiceRow item;
    int totalItems = items.size();
    // Landscape is chosen when the screen's content is taller than its view.
    landscape = screen.contentHeight > screen.viewHeight;

    if (gridLayout) {
      int columnPad = 4;

      // Usable width and height keep a 4 px pad on both sides.
      int itemsX = screen.getContentEnd() - (2 * columnPad);
      int itemsY = screen.getVisibleHeight() - (2 * columnPad);

      int rowHeight = ChoiceRow.getTotalWidth(false, landscape);
      int twoLineHeight = ChoiceRow.getTotalWidth(true, landscape);

      // columns is fixed at 2 here and is also read by the four-item branch of navigate.
      columns = 2;
      // This branch reads items 0 through 6, so it relies on the condition that exactly seven
      // items exist.
      if (landscape && (totalItems == 7)) {
        itemIdx = 0;
        startX = 0;
        startY = screen.padding + columnPad;

        // The top row gets the basic row height plus two thirds of the space left after one row
        // and one two-line row.
        cellHeight = rowHeight + ((itemsY - rowHeight - twoLineHeight) * 2 / 3);
        for (int i = 0; i < 4; i++) {
          item = getItem(itemIdx++);
          // Dividing what is left by the cells still to place pushes the rounding remainder onto
          // later cells: itemsX 202 gives widths 50, 50, 51 and 51, summing to 202.
          cellWidth = (itemsX - startX) / (4 - i);
          item.twoLine = true;
          item.hasAltText = landscape;
          item.setBounds(startX + columnPad, startY, cellWidth, cellHeight);
          startX += cellWidth;
        }
        startX = 0;
        startY = startY + cellHeight;
        // The bottom row takes all the height the top row left.
        cellHeight = itemsY - cellHeight;
        cellWidth = itemsX / 4;
        // Three quarter-width cells are centered: itemsX 202 gives width 50 and a left offset of
        // (202 - 150) / 2 = 26.
        startX += (itemsX - (cellWidth * 3)) / 2;
        for (int i = 0; i < 3; i++) {
          item = getItem(itemIdx++);
          item.twoLine = true;
          item.bold = true;
          item.hasAltText = landscape;
          item.setBounds(startX + columnPad, startY, cellWidth, cellHeight);
          startX += cellWidth;
        }
      } else {
        // With exactly four items there is no bottom row, so it gets no height.
        remainingHeight = (totalItems == 4 ? 0 : twoLineHeight);
        cellWidth = itemsX / 3;
        // Top of the bottom row, measured up from the bottom of the usable area.
        startY = itemsY - remainingHeight + screen.padding;
        int columnWidth = itemsX / columns;
        // Half the spare height above the two grid rows, plus 7% of a row, pushes the portrait
        // grid down toward the middle.
        int pad = (startY - screen.padding - (2 * rowHeight)) / 2
            + (int) (0.07F * rowHeight);
        
        if (landscape) {
          // Landscape moves the extra items to a right-hand column of cells one third of the
          // height tall, and the two grid columns shrink by its fitted width; with four items that
          // column has zero width.
          remainingHeight = itemsY / 3;
          cellWidth = totalItems == 4 ? 0 : ChoiceRow.getFittedWidth(true, landscape, itemsX);
          rowHeight = itemsY / 2;
          columnWidth = (itemsX - cellWidth) / 2;
        }

        if (landscape) {
          startX = 4 + 2 * columnWidth;
          // Items from index 4 on are stacked top to bottom in the right-hand column.
          for (int i = 4; i < totalItems; i++) {
            item = getItem(i);
            item.twoLine = true;
            item.bold = true;
            item.hasAltText = true;
            item.setBounds(startX, screen.padding + 4 + ((i - 4) * remainingHeight), 
                 cellWidth, remainingHeight);
          }
        } else {
          startX = 4;
          // Last row
          for (int i = 4; i < totalItems; i++) {
            item = getItem(i);
            item.twoLine = true;
            item.bold = true;
            item.hasAltText = false;
            int pad2 = 0;
            // The middle bottom cell (index 5) is shifted and widened by the remainder of itemsX /
            // 3: with itemsX 200 each cell is 66 wide and the remainder is 2.
            if (i == 5) {
              pad2 = (itemsX % 3);
            }
            item.setBounds(startX + pad2, startY, cellWidth + pad2,
                remainingHeight);
            startX = startX + pad2 + cellWidth;
          }
        }
        // Counts only visible items, so a hidden one leaves no gap; getItem for indexes 0 to 3
        // needs at least four items, as Vector.elementAt throws past the end.
        int visibleItems = 0;
        // First four items in a two column grid
        for (int i = 0; i < 4; i++) {
          item = getItem(i);
          if (item.visible) {
            item.twoLine = true;
            item.hasAltText = landscape;
            // Column is visibleItems modulo columns and row is visibleItems / columns, so the
            // third visible item (count 2) lands in column 0, row 1.
            startX = 4 + (((visibleItems) - ((visibleItems) / columns)
                * columns) * columnWidth);
            if (landscape) {
              startY = screen.padding + 4 + (((visibleItems) / columns) * rowHeight);
            } else {
              startY = screen.padding + (((visibleItems) / columns) * rowHeight)
                  + pad;
            }
            visibleItems ++;
            item.setBounds(startX, startY, columnWidth, rowHeight);
          }
        }
      }
      // Grid mode always reports the full usable height plus padding as its bottom.
      return itemsY + screen.padding;
    } else {
      // Vertical rows
      startX = 0;
      startY = screen.padding + itemsStartY;

      int componentWidth = screen.getContentEnd();

      // Rows are spaced one pixel apart; hidden items keep their old bounds and take no space.
      int rowHeight = ChoiceRow.getColumnWidth(2);
      int rowStep = rowHeight + 1;
      for (int i = 0; i < totalItems; i++) {
        item = getItem(i);
        item.twoLine = false;
        if (item.visible) {
          item.setBounds(startX, startY, componentWidth, rowHeight);
          startY = startY + rowStep;
        }
      }
      // Drops the trailing gap: padding 2, itemsStartY 10, row height 20 and two visible rows put
      // rows at 12 and 33 and return 53.
      return startY - 1;
    }
  }

  /**
   * Keys 1, 6, 2 and 5 move up, down, left and right, as the four-item branch shows. Returns true
   * for these keys in grid mode even if focus stays put, and false for other keys or outside grid
   * mode.
   */
  public boolean navigate(ChoiceRow focusedOn, int key, boolean firstPress) {
    int itemIdx;

    if (gridLayout && (items.size() != 4)) {
      Vector visibleRows = new Vector();
      // Position of the focused row among the visible rows; it stays 0 if the focused row is not
      // among them.
      int visibleIdx = 0; // Visible item
      for (int i = 0; i < items.size(); i++) {
        ChoiceRow item = getItem(i);
        if (item.visible) {
          if (item == focusedOn) {
            visibleIdx = visibleRows.size();
          }
          visibleRows.addElement(item);
        }
      }
      // Each table row belongs to one visible index and lists its neighbours for up, down, left
      // and right. Portrait row 0 {0, 2, 0, 1} keeps up and left on 0, sends down to 2 and right
      // to 1.
      int[][] layouts = landscape ? landscapeLayouts
          : portraitLayouts;

      switch (key) {
      case 1:
        itemIdx = layouts[visibleIdx][0];
        break;
      case 2:
        itemIdx = layouts[visibleIdx][2];
        break;
      case 5:
        itemIdx = layouts[visibleIdx][3];
        break;
      case 6:
        itemIdx = layouts[visibleIdx][1];
        break;
      default:
        return false;
      }
      // A target past the visible count is ignored, but the key still counts as handled.
      if (itemIdx != -1 && itemIdx < visibleRows.size()) {
        focusedOn.canvas.selectWidget((ChoiceRow) visibleRows.elementAt(itemIdx));
        focusedOn.canvas.repaint2(focusedOn.canvas instanceof TitledPanel);
      }

      return true;
    } else if (gridLayout && (items.size() == 4)) {
      Vector visibleRows = new Vector();
      int visibleIdx = 0; // Visible item
      for (int i = 0; i < items.size(); i++) {
        ChoiceRow item = getItem(i);
        if (item.visible) {
          if (item == focusedOn) {
            visibleIdx = visibleRows.size();
          }
          visibleRows.addElement(item);
        }
      }
      // columns is set only by layoutItems; before the first layout it is 0 and this division
      // would throw.
      int row = visibleIdx / columns;
      int column = visibleIdx - (row * columns);
      int buttonIdx = -1;

      switch (key) {
      case 1:
        if (row > 0) {
          buttonIdx = visibleIdx - columns;
        }
        break;
      case 6:
        buttonIdx = visibleIdx + columns;
        // Moving down from the last row is refused rather than clamped.
        if (buttonIdx >= visibleRows.size()) {
          buttonIdx = -1;
        }
        break;
      case 2:
        if (column > 0) {
          buttonIdx = visibleIdx - 1;
        }
        break;
      case 5:
        // Right is allowed only from the left column and only when a next visible item exists.
        if ((column < (columns - 1)) && (visibleIdx < (visibleRows.size() - 1))) {
          buttonIdx = visibleIdx + 1;
        }
        break;
      default:
        return false;
      }

      if (buttonIdx != -1) {
        focusedOn.canvas.selectWidget((ChoiceRow) visibleRows.elementAt(buttonIdx));
        focusedOn.canvas.repaint2(focusedOn.canvas instanceof TitledPanel);
      }
      return true;
    }
    return false;
  }

  /**
   * Only the items are dropped; the landscape flag and column count keep their last values.
   */
  public void clear() {
    items.removeAllElements();
  }
}
