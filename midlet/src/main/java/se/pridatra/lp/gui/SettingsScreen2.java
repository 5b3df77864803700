/*
 * Root settings menu of icon items, each carrying an action code that onCode maps to the screen it
 * opens. The display and speed-alert entries are added only when their screens report support, so
 * positions vary and focus is found by action code. requestSettingsPage stores a pending code,
 * which onShow uses once to pick the focused item.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.widget.IconMenuItem;

/**
 * The new settings menu.
 */
public class SettingsScreen2 extends Page
{
  /**
   * Action code of the item to focus on the next show, or -1 for none.
   */
  private int pendingAction = -1;

   /**
    * Items in display order. The constructor, layout and onShow all walk this list, and the same
    * objects are added to the page.
    */
   private Vector settingsItems = new Vector();

   /**
    * Show et specific page of settings.
    */
   public static void requestSettingsPage(int action)
   {
      int page = -1;
      SettingsScreen2 screen = (SettingsScreen2)Lightpilot.getView(29);
      // Action 3 focuses code 128, and actions 4 and 13 focus code 126. Any other action leaves
      // -1, so onShow focuses the first item.
      switch (action) {
         case 3:
            page = 128; 
            break;
         case 4:
         case 13:
            page = 126;
            break;
      }
      screen.pendingAction = page;
      Lightpilot.navigateTo(29, false);
   }

   /**
    * Select the item of the pending page, if any.
    */
   public void onShow()
   {
      // The pending page is cleared after use, so later shows focus the first item. This
      // skips the base refresh.
      if (pendingAction != -1) {
         int length = settingsItems.size();
         // The loop checks every item, so the last matching item keeps focus. With no match,
         // setFocus is never called.
         for (int i = 0; i < length; i++) {
            IconMenuItem item = (IconMenuItem) settingsItems.elementAt(i);
            if (item.actionCode == pendingAction) {
              setFocus(i);
            }
         }
         pendingAction = -1;
      } else {
         focusFirst(); 
      }
   }

   /**
    * Create new settings root.
    * Adds a set of structured submenu items.
    */
   public SettingsScreen2(MainCanvas gameView)
   {
      super(gameView, 0x0a, 29);

      scrolling = true;

      if (DisplaySettingsScreen.isAvailable()) {
         settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[550], null, (short) 125));
      }
      if (SpeedAlertScreen.isSpeedAlertSupported()) {
         settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[552], null, (short) 127));
        }
      settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[551], null, (short) 126));
      settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[548], null, (short) 128));
      settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[549], null, (short) 30));
      settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[553], null, (short) 167));
      settingsItems.addElement(new IconMenuItem(this, -1, TextTable.texts[721], null, (short) 183));

      for (int i = 0; i < settingsItems.size(); i++) addItem((IconMenuItem) settingsItems.elementAt(i));

      menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[157], (short) 0, 1) };
      title = TextTable.texts[190];
   }

   /**
    * Layout widgets.
    */
   public void layout()
   {
      // Rows start 26 pixels down and are spaced one pixel apart. contentHeight ends one pixel
      // below the last row.
      int y = 26;
      for (int i = 0; i < settingsItems.size(); i++) {
         ((IconMenuItem) settingsItems.elementAt(i)).setBounds(0, y, width, IconMenuItem.getRowHeight());
         y += IconMenuItem.getRowHeight() + 1;
      }
      contentHeight = y;
   }

   /**
    * Handle forwarding of commands to new screens.
    */
   public void onCode(short command)
   {
      // Codes open screens by id: 125 to 30, 30 to 6, 128 to 32, 126 to 31, 127 to 33, 167 to 34
      // and 183 to 47.
      switch (command) {
         case 0:                   
            Lightpilot.popHistory();
            break;

         case 125:
            Lightpilot.navigateTo(30, true);
            break;

         case 30:
            Lightpilot.navigateTo(6, true);
            break;

         case 128:
           Lightpilot.navigateTo(32, true);
            break;

         case 126:
            Lightpilot.navigateTo(31, true);
            break;

         case 127:
            Lightpilot.navigateTo(33, true);
            break;

         case 167:
            Lightpilot.navigateTo(34, true);
            break;

         case 183:
             // While navigation is active, code 183 shows message 667 instead of opening its
             // screen.
             if (Lightpilot.navigation.isNavigating()) {
                Lightpilot.showMessage(TextTable.texts[666], TextTable.texts[667], null);
            } else {
               Lightpilot.navigateTo(47, true);
            }
            break;

         case 22:
             dispatchKey(8, false);
             break;

         default:
            break;
      }
   }
}
