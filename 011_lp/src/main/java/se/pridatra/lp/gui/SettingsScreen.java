/*
 * Shows a menu of settings categories whose command codes handleEvent maps to screen numbers. The
 * general and speed alert entries exist only when their checks pass, so positions vary and focus
 * is matched by command. selectIcon stores a command in pendingIcon before showing screen 29, and
 * onEnter consumes it once.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.widget.DetailMenuItem;
import se.pridatra.lp.widget.WidgetLayout;

public class SettingsScreen extends TitleBarScreen {

  /**
   * Holds the entries in the order added; isDirty lays them out and uses the returned height for
   * scrolling.
   */
  private WidgetLayout menuList = new WidgetLayout(false);
  
  // Command of the menu item to focus when the screen is entered.
  private int pendingIcon = -1;

  /**
   * Shows the settings screen with the menu item that belongs to
   * the given screen level focused.
   *
   * @param level The screen level whose menu item gets the focus.
   */
  public static void selectIcon(int level) {
    SettingsScreen screen = (SettingsScreen)Lightpilot.getScreen(29);
    int icon = -1;
    // Level 3 maps to command 128, which opens screen 32; levels 4 and 13 map to 126 for screen
    // 31; any other level leaves -1 and the default focus.
    switch (level) {
      
      case 3:
        icon = 128;
        break; 
      
      case 4:
      case 13:
        icon = 126;
        break;

      default:
        break;
    }
    // pendingIcon is cleared after onEnter, so later entries get the default focus.
    screen.pendingIcon = icon;
    Lightpilot.showScreen(29, false);
  }

  public void onEnter() {
    if (pendingIcon != -1) {
      // Matching by command works whatever entries are present; with no match the focus stays as
      // is and super.onEnter is skipped, and with repeats the last match wins.
      for (int i = 0; i < menuList.getItemCount(); i++) {
        if (menuList.getItem(i).command == pendingIcon) {
          setFocus(i);
        }
      }
      pendingIcon = -1;
    }
    else {
      super.onEnter();
    }
  }

  public SettingsScreen(Display parent) {
    super(parent, 10, 29);
    
    scrollable = true;

    setWrap(true);

    // These conditional entries shift the positions of all the entries added after them.
    if (SettingsScreen2.canEnter())
      menuList.addItem(new DetailMenuItem(this, "settingsGeneral_40x40", Strings.table[500], null, (short) 125, 2));

    if (SpeedAlertScreen.isSpeedAlertSupported())
      menuList.addItem(new DetailMenuItem(this, "settingsSpeedAlert_40x40", Strings.table[502], null, (short) 127, 2));

    menuList.addItem(new DetailMenuItem(this, "settingsNavigation_40x40", Strings.table[501], null, (short) 126, 2));
    menuList.addItem(new DetailMenuItem(this, "settingsMap_40x40", Strings.table[498], null, (short) 128, 2));
    menuList.addItem(new DetailMenuItem(this, "settingsGps_40x40", Strings.table[499], null, (short) 30, 2));

    menuList.addItem(new DetailMenuItem(this, "settingsLanguage_40x40", Strings.table[503], null, (short) 167, 2));

    // Widgets are added to the screen only once the list is complete.
    menuList.addAllTo(this);

    setLeftLabel(Strings.table[137]);
    setTitle(Strings.table[169]);
  }

  public boolean isDirty() {
    // Layout starts at y 0 and returns the total height, which sets how far the screen scrolls.
    contentHeight = menuList.layout(this, 0);
    return true;
  }

  public void handleEvent(short action, Object source) {
    switch (action) {

      case 0:
        Lightpilot.goBack();
        break;

      case 22:
        // Confirm is forwarded as key 8 to the focused entry.
        handleKeyPress(8, false);
        break;

      case 30:
        // The GPS entry's command 30 opens screen 5; each other command opens its own settings
        // screen.
        Lightpilot.showScreen(5, true);
        break;
        
      case 125:
        Lightpilot.showScreen(30, true);
        break;

      case 126:
        Lightpilot.showScreen(31, true);
        break;

      case 127:
        Lightpilot.showScreen(33, true);
        break;

      case 128:
        Lightpilot.showScreen(32, true);
        break;

      case 167:
        Lightpilot.showScreen(34, true);
        break;

      default:
        break;
    }
  }
}
