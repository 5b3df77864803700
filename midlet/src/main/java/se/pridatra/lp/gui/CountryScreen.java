package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.CheckBox;

/**
 * Screen that allows the user to activate the lists for the
 * various countries.
 */
public class CountryScreen extends Page {
  /** Item list. */
  private CheckBox [] items = null;
  
  /** Index of the first visible country, or -1 before the list is loaded. */
  private int firstVisibleIndex = -1;

  /** Country list. */
  private Country [] countries = null;
  
  /**
   * Creates a new <code>CountryScreen</code>.
   * 
   * @param owner the owner navigator
   */
  public CountryScreen(MainCanvas owner) {
    super(owner, 30, 14);
    
    title = "Landen kiezen";
    menuItems = new ActionCommand[2];
    menuItems[0] = ActionCommand.create("In- en uitschakelen", (short) 22, 1);
  }
  
  /**
   * Performs the layout of this screen before it is to be shown.
   */
  public void layout() {
    // The rows start at x = 3 and leave room on the right for the scrollbar.
    int elementWidth = width - 3 - ListScreen.stripeWidth;
    int h = height - 26 - 2 - ListScreen.checkBoxHeight;
    
    // The first row is subtracted from h and added back as the +1. For example, height 200 and
    // rowHeight 14 give h = 158, so 158 / 16 + 1 = 10 rows. The last row then ends at 28 + 16 * 9
    // + 14 = 186.
    int visibleItems = h / (ListScreen.checkBoxHeight + 2) + 1;
    
    items = new CheckBox[visibleItems];
    for (int i = 0; i < visibleItems; ++i) {
      CheckBox cb = new CheckBox(this, null, false, elementWidth);
      cb.setBounds(3, 28 + (ListScreen.checkBoxHeight + 2) * i, elementWidth, ListScreen.checkBoxHeight);
      addItem(cb);
      items[i] = cb;
    }
  }

  /**
   * Called just before this screen is to be shown.
   */
  public void onShow() {
    // The list is loaded only on the first show. Later shows keep the scroll position and the
    // unsaved checkbox states.
    if (firstVisibleIndex == -1) {
      countries = Country.listed;
      scrollTo(0);
    }
  }
  
  /**
   * Paints this screen.
   */
  public void paint(Graphics g) {
    g.setColor(Skin.palette[3]);
    
    int h = (items.length * (ListScreen.checkBoxHeight + 2) - 2);
    // The thumb length is the visible fraction of the track. For example, with h = 158, 10 rows
    // and 50 countries, the thumb is 31 px. Multiplying before dividing keeps integer precision.
    int indicatorHeight = h * items.length / countries.length;
    int indicatorOffset = 
      27 + h * firstVisibleIndex / countries.length + 1;
    
    int indicatorWidth = width - ListScreen.stripeWidth;

    NavUtils.drawSeparator(g, originY, height, indicatorWidth, 
        indicatorOffset, indicatorHeight, false);

    super.paint(g);
  }

  /**
   * Scrolls to the specified country.
   * 
   * @param i the index
   */
  private void scrollTo(int i) {
    // The index is clamped so that the window of items.length rows never runs past the last
    // country.
    if (i < countries.length - items.length) {
      firstVisibleIndex = i;
    } else {
      firstVisibleIndex = Math.max(0, countries.length - items.length);
    }

    for (int idx = 0; idx < items.length && firstVisibleIndex + idx < countries.length; ++idx) {
      Country country = countries[firstVisibleIndex + idx];
      // Entries that have a parent are indented by three spaces.
      items[idx].setLabel((country.parent == null ? "" : "   ") + country.name);
      items[idx].setChecked(country.selected);
    }
    
    updateDisplay(false);
  }

  /**
   * Handles commands.
   * 
   * @param id the command id
   */
  public void onCode(short id) {
    switch (id) {
    // BACK
    case 0:
      Country.saveSelections();

      Lightpilot.popHistory();
      break;

    case 22:
      dispatchKey(Canvas.FIRE, false);
      break;
      
    // Visible checkbox states are written back to the countries they show. scrollTo overwrites
    // every row from the countries, so this must happen before scrolling.
    case 40: {
      for (int i = 0; i < items.length && firstVisibleIndex + i < countries.length; ++i) {
        countries[firstVisibleIndex + i].selected = items[i].isChecked();
      }
      break;
    }
    
    default:
    }
  }

  /**
   * Handles keypresses.
   * 
   * @param keys the key code
   * @param repeated keypress occurred before
   */
  public boolean handleKey(int keys, boolean repeated) {
    boolean v = false;
    // The flag stays false when the key scrolled the list instead of moving focus, so the base
    // class never sees that key.
    boolean c = true;

    // Digit keys jump to a country by its first letter
    if (keys >= Canvas.KEY_NUM0 && keys <= Canvas.KEY_NUM9) {
      onDigit(keys);
      return false;
    }

    int k = keys;
    switch (k) {
    // Up
    case 1:
      if (getFocusIndex() == 0) {
        c = false;
        if (firstVisibleIndex > 0) {
          scrollTo(firstVisibleIndex - 1);
        }
      }
      v = true;
      break;

    // Down
    case 6:
      if (getFocusIndex() == items.length - 1) {
        c = false;
        if (firstVisibleIndex < countries.length - items.length) {
          scrollTo(firstVisibleIndex + 1);
        }
      }
      v = true;
      break;
      
    default:
    }

    // Handle the result
    if (c) {
      super.handleKey(keys, repeated);
    }
    return v;
  }

  /**
   * Handles digits.
   * 
   * @param key the digit
   */
  public void onDigit(int key) {
    // These are phone keypad letters: key 2 maps to 'a', key 7 to 'p', key 0 to 'z' and key 1 to
    // '0'.
    final char [] DIGIT_CHAR = 
      {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
    
    int i = key - 48;
    if (i < 0 || i > 9) {
      return;
    }
    
    char digit = DIGIT_CHAR[i];
    for (i = 0; i < countries.length; ++i) {
      Country country = countries[i];  
      char c = Character.toLowerCase(country.name.charAt(0));
      
      // Only top-level entries are matched. The first initial at or after the key's letter wins,
      // so key 4 jumps to the first "g" country or a later one. If no country matches, the view is
      // left unchanged.
      if (country.parent == null && c >= digit) {
        scrollTo(i);
        focusFirst();
        return;
      }
    }
  }
}
