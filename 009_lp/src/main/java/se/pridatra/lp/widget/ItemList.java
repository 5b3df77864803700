/*
 * Keeps a list of arbitrary objects with one optional selection, where selectedIndex -1 means
 * nothing is selected. Moving up or down stops at the ends unless wrapAround is set. Every
 * selection change goes through setSelectedIndex, which reports event 39 to the display.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.WidgetScreen;

abstract public class ItemList extends Widget {

  private Vector items = new Vector();
  private int selectedIndex = -1;
  protected Widget overlay = null;
  protected boolean wrapAround = false;

  public ItemList(WidgetScreen widgetScreen) {
    super(widgetScreen);
  }

  public void setOverlay(Widget overlay) {
    this.overlay = overlay;
  }

  /**
   * Stores the caller's Vector itself; a selection past the new end drops to the last index, or to
   * -1 when the new list is empty.
   */
  public void setItems(Vector menuItems) {
    // Keep selection index (but make sure it will be
    // in range of the list)
    selectedIndex = Math.min(selectedIndex, menuItems.size() - 1);

    items = menuItems;
  }

  public int getItemCount() {
    return items.size();
  }

  public void addItem(Object item) {
    items.addElement(item);
  }

  public void clear() {
    items.removeAllElements();
    selectedIndex = -1;
  }

  public boolean selectPrevious() {
    if (items.size() > 0) {
      // With nothing selected, moving up starts at the first item.
      if (selectedIndex == -1) {
        setSelectedIndex(0);
        return true;
      } else if (selectedIndex > 0) {
        setSelectedIndex(selectedIndex - 1);
        return true;
      } else if (wrapAround) {
        setSelectedIndex(items.size() - 1);
        return true;
      }
    }
    return false;
  }

  public boolean selectNext() {
    if (items.size() > 0) {
      // Also covers the no-selection case, since -1 is below any last index.
      if (selectedIndex < (items.size() - 1)) {
        setSelectedIndex(selectedIndex + 1);
        return true;
      } else if (wrapAround) {
        setSelectedIndex(0);
        return true;
      }
    }
    return false;
  }

  public void setSelectedIndex(int selectedIndex) {
    // Only the upper bound is clamped; a negative index is stored as given.
    if (selectedIndex < items.size()) {
      this.selectedIndex = selectedIndex;
    } else {
      this.selectedIndex = items.size() - 1;
    }
    display.handleEvent((short) 39, null);
  }

  public void selectElement(Object selectedItem) {
    int idx = items.indexOf(selectedItem);
    if (idx != -1) {
      setSelectedIndex(idx);
    }
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public Object getSelectedItem() {
    return ((selectedIndex != -1) && (items.size() > 0)) ? items
        .elementAt(selectedIndex) : null;
  }

  public Object getItem(int index) {
    return items.elementAt(index);
  }

  /**
   * Matches with equals and returns the stored element rather than the argument.
   */
  public Object findItem(Object item) {
    for (int i = 0; i < items.size(); i++) {
      Object tmp = items.elementAt(i);
      if (tmp.equals(item)) {
        return tmp;
      }
    }
    return null;
  }
}
