/*
 * Scrollable single-choice list with two modes. The popup mode comes from the one-argument
 * constructor: it fills a background, draws a border and sits one pixel inside its given bounds.
 * The embedded mode has rows of at least 20 pixels, wrap-around selection, and optional extra
 * space under the selected row for a subtext line. setSelectedIndex and paint share scrollOffset,
 * rowHeight, extraSpacing and markedIndex: the first moves scrollOffset to keep the selected row
 * in view, and the second lays out the rows from the same values. Fire goes to the child handler
 * if set, otherwise to the owner.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.NavigationUtils;

/**
 * These widgets can be placed anywhere within a ListScreen. They can be "popup"
 * style drop down lists or "menu" style single-select lists providing scrollable
 * single choice alternatives with a marker/cursor to show the active alternative.
 * A scrollbar is drawn when the content is taller than the widget.<br/><br/>
 *
 * A marked item in the list adds a separator between the list proper and the
 * marked item; a line will be displayed as well as some padding between the
 * marked item and the actual rows.
 */
public class ListBox extends SelectableListWidget {


  /**
   * Index of the row preceded by the 3-pixel separator, or -1 for none; markLast sets it to the
   * current count, so the next item added becomes the marked one.
   */
  private int markedIndex = -1;
  /**
   * Pixels the content is scrolled up; paint subtracts this from each row's y.
   */
  private int scrollOffset = 0;
  private int rowHeight = 0;
  /**
   * Extra pixels placed under the selected row in design style, used for its subtext line.
   */
  private int extraSpacing = 0;
  private int paddingTop = 2;
  private int textLeft = 3;
  private boolean isPopup = false;
  private TextPainter font = null;
  /**
   * Set this variable to draw a divider line between the item list and
   * the control below.
   */
  public boolean showBottomLine = false;
  /**
   * When true, digit keys pick items by first letter before normal navigation is tried.
   */
  public boolean typeAhead = false;
  /**
   * First index searched by type-ahead; when it is 0, the search stops before the marked item.
   */
  public int cursor = 0;

  /**
   * Vertical size of the full content area: items plus marked item
   * plus extra spacing
   */
  private int contentHeight = 0;
  private int scrollBarY = 0;
  private int scrollBarHeight = 0;

  /**
   * Type-ahead state: the same digit pressed again within 800 ms moves on to the next letter on
   * that key.
   */
  private long lastKeyTime = 0;
  private int lastKey = 0;
  private int keyRepeatCount = 0;


/**
   * Creates a pop-up style ListBox.
   *
   * @param owner  The ListScreen where the widget is to be added.
   */
  public ListBox(ListScreen owner) {
    super(owner);
    isPopup = true;
    font = ListScreen.titleStyle;
    rowHeight = font.lineHeight;
    extraSpacing = 0;
  }


  public ListBox(ListScreen owner, boolean designStyle) {
    super(owner);
    isPopup = false;
    font = ListScreen.titleStyle;
    rowHeight = font.lineHeight + 1;
    wrapAround = true;

    if (rowHeight < 20) {
      // Short fonts are padded to a 20-pixel row, and the text moves down by about half the
      // shortfall, at least 2. Example: lineHeight 12 gives rowHeight 13, then paddingTop 2 +
      // max(2, 1 + 8 / 2) = 7.
      paddingTop += Math.max(2, (1 + (20 - rowHeight+ 1) / 2));
      rowHeight = 20;
    }

    // Design style reserves room below the selected row for the title line plus one scroll-font
    // line, beyond the normal row height.
    extraSpacing = designStyle ? paddingTop + font.lineHeight + ListScreen.scrollMetrics.lineHeight - rowHeight : 0;
  }


  public void setBounds(int x, int y, int width, int height) {
    // When the widget grows, the offset shrinks by the growth: offset 30 with growth 20 leaves 10,
    // growth 40 leaves 0. The popup compares height minus 2 because its stored height excludes the
    // border.
    if ((isPopup ? height - 2 : height) > this.height && scrollOffset > 0) {
      int growth = (isPopup ? height - 2 : height) - this.height;
      scrollOffset = scrollOffset > growth ? scrollOffset - growth : 0;
    }

    if (isPopup) {
      super.setBounds(x + 1, y + 1, width - 2, height - 2);
    } else {
      super.setBounds(x, y, width, height);
    }
  }


  public int getPreferredHeight() {
    int showBounds = (markedIndex == -1 ? 0 : 3);
    // Rows, plus 2 for the popup border, 3 for the separator when an item is marked, and the
    // design spacing.
    return getCount() * rowHeight + (isPopup ? 2: 0) + showBounds + extraSpacing;
  }


  public int getPreferredWidth(boolean needScrollbar) {
    int width = 0;
    int count = getCount();
    for (int i = 0; i < count; ++i) {
      int m = font.measureWidth(getItem(i).toString());
      if (m > width) {
        width = m;
      }
    }

    return width + textLeft + (isPopup ? 2 : 0) + (needScrollbar ? 4 : 0);
  }


  public void markLast() {
    this.markedIndex = getCount();
  }


  public void clearItems() {
    super.clearItems();
    markedIndex = -1;
    scrollOffset = 0;
  }


  public boolean selectPrevious() {
    // With nothing selected, moving up first resets the scroll to the top.
    if (getCount() > 0 && getSelectedIndex() == -1) {
      scrollOffset = 0;
    }
    return super.selectPrevious();
  }


  /**
   * Maps key codes 48 to 57 (the digits) to the first letter on that key. Each quick repeat of the
   * same key adds 1, capped at 2, or at 3 for keys 7 and 9, and at 0 for keys 0 and 1. Example:
   * pressing 2 three times gives a, b, c, and a fourth press stays c. Returns 0 for any other
   * code.
   */
  private char keyToIndex(int code) {
    char index = 0;

    int keyIndex = code - 48;

    if (keyIndex >= 0 && keyIndex <= 9) {
      final char tmapchars[] = { 'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
      index = tmapchars[keyIndex];

      long time = System.currentTimeMillis();
      if (code != lastKey || time - lastKeyTime >= 800) {
        keyRepeatCount = 0;
      } else {
        int maxCount = 2;

        if (keyIndex == 0 || keyIndex == 1) {
          maxCount = 0;
        } else if (keyIndex == 7 || keyIndex == 9) {
          maxCount = 3;
        }

        keyRepeatCount = Math.min(keyRepeatCount + 1, maxCount);
        index += keyRepeatCount;
      }

      lastKeyTime = time;
      lastKey = code;
    }

    return index;
  }


  /**
   * Selects the first non-expandable item from cursor whose lowercased first character is at or
   * after the mapped letter. Each item's text must be non-empty because its first character is
   * read. Key 0 jumps straight to the marked item when there is one. Returns false only for
   * non-digit keys.
   */
  private boolean selectByKey(int code) {
    int end = 0;

    char keyIndex = keyToIndex(code);
    boolean isZero = code == '0';

    Object o;
    boolean expandable;
    char c;

    if (keyIndex == 0) {
      return false;
    }

    if (cursor == 0) {
      end = markedIndex == -1 ? getCount() : markedIndex;
    } else {
      end = getCount();
    }

    if (isZero && markedIndex != -1) {
      setSelectedIndex(markedIndex);
      refresh();
      return true;
    }

    for (int i = cursor; i < end; ++i) {
      o = getItem(i);
      expandable = false;
      c = Character.toLowerCase(o.toString().charAt(0));

      if (o instanceof ListItem) {
        expandable = ((ListItem) o).isExpandable();
      }

      if (!expandable && c >= keyIndex) {
        setSelectedIndex(i);
        refresh();
        return true;
      }
    }

    // With no match, the last row of the searched range is selected.
    setSelectedIndex(end - 1);
    refresh();
    return true;
  }


  public void setSelectedIndex(int index) {
    super.setSelectedIndex(index);

    // Scrolling is adjusted only once the widget has a height. A row above the view becomes the
    // top row, and a row below becomes the bottom row, 3 pixels lower when the separator lies
    // above it. Example: rowHeight 20, height 60 and index 5 give offset 6 * 20 - 60 = 60.
    if (height > 0) {
      final int label = getSelectedIndex();
      if (label * rowHeight < scrollOffset) {
        scrollOffset = label * rowHeight;
        if (markedIndex < label + 1 && markedIndex != -1) {
          scrollOffset += 3;
        }
      } else if ((label + 1) * rowHeight > scrollOffset + height - extraSpacing) {
        scrollOffset = (label + 1) * rowHeight - height;
        if (!isPopup) {
          // In embedded style, the selected row's extra spacing must also fit in view.
          scrollOffset += extraSpacing;
        }

        if (markedIndex < label + 1 && markedIndex != -1) {
          scrollOffset += 3;
        }
      }
    }
  }

  
  public boolean keyPressed(int key, boolean repeat) {
    boolean handled = true;
    
    // Type-ahead runs first, so it consumes digit keys before the switch sees them.
    if (typeAhead && selectByKey(key)) {
      return true;
    }

    switch (key) {
      case  Canvas.UP:
      case  Canvas.LEFT:
        handled = selectPrevious();
        refresh();
        break;

      case  Canvas.DOWN:
      case  Canvas.RIGHT:
        handled = selectNext();
        refresh();
        break;

      case  Canvas.FIRE:
        // Fire sends code 1 to the child handler, which SelectBox sets to itself, or else to the
        // owner.
        if (child != null) {
          child.onCode((short) 1);
        } else {
          owner.onCode((short) 1);
        }
        break;

      default:
        return false;
    }

    // A popup consumes all navigation keys; the embedded list returns whether the selection moved.
    return !isPopup ? handled : true;
  }


  public void paint(Graphics g, int x, int y) {
    int bound = getCount();
    int lastIx = getSelectedIndex();

    if (isPopup) {
      g.setColor(Skin.palette[43]);
      g.fillRect(x, y, width, height);
    }

    int innerWidth = width;

    // When the content is taller than the widget, the scrollbar takes stripeWidth + 2 pixels from
    // the text width, and its bar is sized in proportion. Example: height 100, contentHeight 400
    // and offset 100 give a 25-pixel bar at 25.
    contentHeight = bound * rowHeight + (markedIndex != -1 ? 3 : 0) + extraSpacing;
    if (contentHeight > height) {
      innerWidth -= ListScreen.stripeWidth + 2;

      scrollBarHeight = height * height / contentHeight;
      scrollBarY = height * scrollOffset / contentHeight;
      int scrollBarX = x + width - ListScreen.stripeWidth - 1;
      NavigationUtils.drawStripe(g, y, height, scrollBarX, scrollBarY, scrollBarHeight, false);
    } else if (!isPopup) {
      innerWidth--;
    }

    // Rows are clipped to the inner area; the clip is reset to the whole canvas after the loop.
    g.setClip(x, y, innerWidth, height);

    for (int i = 0; i < bound; ++i) {
      int iy = y + i * rowHeight - scrollOffset;
      // In embedded style, rows after the selected one move down by extraSpacing. Rows from the
      // marked index on move down 3, and the separator line is drawn 2 pixels above the marked
      // row.
      if (!isPopup && i > lastIx) {
        iy += extraSpacing;
      }

      if (i > markedIndex - 1 && markedIndex != -1) {
        iy += 3;

        if (i == markedIndex) {
          g.setColor(Skin.palette[3]);
          g.drawLine(x + 10, iy - 2, x + innerWidth - 10, iy - 2);
        }
      }

      if (i == lastIx) {
        if (isPopup) {
          g.setColor(Skin.palette[47]);
          g.fillRect(x, iy, innerWidth, rowHeight);
          g.setColor(Skin.palette[46]);
        } else {
          NavigationUtils.drawPanel(g, x, iy, innerWidth - 1, rowHeight + extraSpacing - 1);
          g.setColor(Skin.palette[38]);
        }
      } else {
        g.setColor(Skin.palette[isPopup ? 44 : 37]);
      }


      Object o = getItem(i);
      boolean itemIsObject = o instanceof ListItem;
      int textY = iy + paddingTop;
      int indent = x + textLeft;

      // In embedded style, ListItem rows leave 19 pixels for the icon the item paints itself, plus
      // 12 more when the item is expandable; highlighted items change the text colour.
      if (itemIsObject) {
        if (!isPopup) {
          indent += 19;
        }
        ListItem item = (ListItem) o;
        if (item.isExpandable()) {
          indent += 12;
        }
        if (item.isHighlighted()) {
          g.setColor(Skin.palette[41]);
        }
      }

      String text = font.truncateToWidth(o.toString(), width - indent - 1 + x);
      font.drawText(g, text, indent, textY);

      if (itemIsObject && !isPopup) {
        ListItem item = (ListItem) o;
        item.paint(g, x + textLeft, iy + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        // Only the selected row in design style shows the item's subtext, one title line below its
        // text.
        if (i == lastIx && extraSpacing > 0) {
          String subtext = ListScreen.scrollMetrics.truncateToWidth(item.getSubtext(), width - indent - 1 + x);
          ListScreen.scrollMetrics.drawText(g, subtext, indent, textY + font.lineHeight);
        }
      }
    }

    Displayable view = Lightpilot.currentCanvas();
    g.setClip(0, 0, view.getWidth(), view.getHeight());

    // The popup border is drawn in the one-pixel margin that setBounds left around the list.
    if (isPopup) {
      g.setColor(Skin.palette[45]);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
    } else if (showBottomLine) {
      g.setColor(Skin.palette[29]);
      g.drawLine(x, y + height + 1, x + width, y + height + 1);
    }
  }

}
