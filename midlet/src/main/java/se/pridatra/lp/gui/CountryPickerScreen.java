/*
 * Shows the countries in Country.listed as a scrolling list of checkboxes. layout builds a fixed
 * pool of CheckBox rows sized to the page height, so it must run before onShow. scrollTo then
 * copies a window of countries into those rows and indents entries that have a parent by three
 * spaces. Code 40 writes the checkbox states of the visible window back to the countries, and code
 * 0 saves all selections and leaves the screen. Up and down keys on the edge rows move the window
 * by one, and digit keys jump by initial letter.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.CheckBox;

/**
 * Screen used for selecting countries.
 */
public class CountryPickerScreen extends Page {
  /**
   * Row widgets are created once in layout and reused; scrolling only replaces their labels and
   * checked states.
   */
  private CheckBox[] rows = null;
  /**
   * Stays -1 until the first onShow, which loads the list once, so later shows keep the scroll
   * position and selections.
   */
  private int firstVisibleIndex = -1;
  private Country[] countries = null;

  public CountryPickerScreen(MainCanvas owner) {
    super(owner, 30, 14);

    title = "V\u00e4lj l\u00e4nder";

    // Menu items:
    menuItems = new ActionCommand[2];
    menuItems[0] = ActionCommand.create("Byt", (short) 22, 1);
  }


  public void layout() {
    int scrollWidth = ListScreen.stripeWidth;
    int availableHeight = height - 26 - 1 - 1 - ListScreen.checkBoxHeight;
    int itemHeight = ListScreen.checkBoxHeight + 2;
    // One extra row is added beyond the whole rows that fit. Example: height 200, checkBoxHeight 12
    // gives 160 / 14 = 11, so there are 12 rows.
    int visibleItems = availableHeight / itemHeight + 1;
    int labelWidth = width - 3 - scrollWidth;
    rows = new CheckBox[visibleItems];
    for (int i = 0; i < visibleItems; i++) {
      rows[i] = new CheckBox(this, null, false, labelWidth);
      rows[i].setBounds(3, 28 + itemHeight * i, labelWidth, ListScreen.checkBoxHeight);

      addItem(rows[i]);
    }
  }


  public void onShow() {
    if (firstVisibleIndex == -1) {
      countries = Country.listed;
      scrollTo(0);
    }
  }


  /**
   * Draws the scroll bar and then the child widgets.
   */
  public void paint(Graphics g) {
    // Draw scroller
    g.setColor(Skin.palette[3]);
    // The stripe is sized in proportion to rows over countries. Example: 12 rows with
    // checkBoxHeight 12 gives 166; with 60 countries the stripe is 166*12/60 = 33 high, and at
    // firstVisibleIndex 30 it starts at 27+83+1 = 111.
    int availableHeight = rows.length * (ListScreen.checkBoxHeight + 2) - 1 - 1;
    int stripeHeight = (availableHeight * rows.length) / countries.length;
    int stripeY = 27 + (availableHeight * firstVisibleIndex) / countries.length + 1;
    int stripeX = width - ListScreen.stripeWidth;
    NavigationUtils.drawStripe(g, originY, height, stripeX, stripeY, stripeHeight, false);

    super.paint(g);
  }


  /**
   * Scrolls the list so that the given country is on the top row, as far as the list allows.
   */
  private void scrollTo(int pos) {
    // A position past the last full window is clamped so the last country sits on the bottom row.
    // Example: 60 countries, 12 rows, scrollTo(55) gives 48; with fewer countries than rows it
    // gives 0.
    if (pos < countries.length - rows.length) {
      firstVisibleIndex = pos;
    } else {
      firstVisibleIndex = Math.max(0, countries.length - rows.length);
    }
    // Stops at the end of the array, so rows past the last country keep whatever they held before.
    for (int i = 0; i < rows.length && firstVisibleIndex + i < countries.length; i++) {
      Country poi = countries[firstVisibleIndex + i];
      rows[i].setLabel((poi.parent != null ? "   " : "") + poi.name);
      rows[i].setChecked(poi.selected);
    }

    updateDisplay(false);
  }


  public void onCode(short code) {
    switch (code) {
      case 0:     // Applies the changes and returns
        Country.saveSelections();
        Lightpilot.popHistory();
        return;

      case 22:     // Simulates a fire key press.
        dispatchKey(Canvas.FIRE, false);
        break;

      case 40: // Stores the checkbox states
        // Uses the same window as scrollTo, so row i always maps to country firstVisibleIndex + i.
        for (int i = 0; i < rows.length && firstVisibleIndex + i < countries.length; i++) {
          countries[firstVisibleIndex + i].selected = rows[i].isChecked();
        }
        break;
    }
  }


  /**
   * Handles scrolling with the up/down keys and jumping with the number keys.
   */
  public boolean handleKey(int key, boolean multiTap) {
    boolean handled = false;
    boolean callSuper = true;

    // Digit keys return before the switch, so the parent class never sees them.
    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
      selectByDigit(key);
      return false;
    }

    switch (key) {
      case Canvas.UP:
        // On the top row UP scrolls instead of moving focus, and the parent is skipped so focus
        // stays on row 0.
        if (getFocusIndex() == 0) {
          callSuper = false;
          if (firstVisibleIndex > 0) {
            scrollTo(firstVisibleIndex - 1);
          }
        }
        handled = true;
        break;

      case Canvas.DOWN:
        if (getFocusIndex() == rows.length - 1) {
          callSuper = false;
          if (firstVisibleIndex < countries.length - rows.length) {
            scrollTo(firstVisibleIndex + 1);
          }
        }
        handled = true;
        break;
    }

    if (callSuper) {
      super.handleKey(key, multiTap);
    }

    return handled;
  }


  public void selectByDigit(int numericKey) {
    // Each digit maps to a letter. Example: KEY_NUM5 gives digit 5 and 'j', so the list scrolls to
    // the first top-level country whose lowercased initial is 'j' or later.
    char[] letters = {'z','0','a','d','g','j','m','p','t','w'};
    int digit = numericKey - Canvas.KEY_NUM0;
    if (digit >= 0 && digit <= 9) {
      char key = letters[digit];
      char initial;
      for (int i = 0; i < countries.length; i++) {
        Country c = countries[i];
        initial = Character.toLowerCase(c.name.charAt(0));
        // Entries with a parent are never jump targets. If no initial is at or after the letter,
        // nothing happens.
        if (c.parent == null && initial >= key) {
          scrollTo(i);
          focusFirst();
          return;
        }
      }
    }
  }
}
