package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;

/**
 * The new settings menu.
 */
public class SettingsScreen2 extends BaseScreen
{
  private int pendingAction = -1;

   private CellLayout settingsItems = new CellLayout(false);

   /**
    * Show et specific page of settings.
    */
   public static void requestSettingsPage(int action)
   {
      // Actions other than 3, 4 and 13 leave -1, so the screen opens with no item preselected.
      int page = -1;
      // Screen 29 must be a SettingsScreen2, or the cast throws.
      SettingsScreen2 screen = (SettingsScreen2)Lightpilot.getScreen(29);
      switch (action) {
         case 3:
            page = 128; 
            break;
         case 4:
         case 13:
            page = 126;
            break;
      }
      // Set before navigating so that the pending page is in place when the screen is laid out.
      screen.pendingAction = page;
      Lightpilot.navigateTo(29, false);
   }

   /**
    * Select the item of the pending page, if any.
    */
   public void refreshLayout()
   {
      // The pending page is not cleared here, so every refresh selects the same item again and
      // skips the base refresh.
      if (pendingAction != -1) {
         int length = settingsItems.size();
         for (int i = 0; i < length; i++) {
            ChoiceRow item = settingsItems.getItem(i);
            // Pages are matched by command id, not index, because optional items shift the
            // indices.
            if (item.commandId == pendingAction) {
              setSelectedIndex(i);
            }
         }
      } else {
         super.refreshLayout(); 
      }
   }

   /**
    * Create new settings root.
    * Adds a set of structured submenu items.
    */
   public SettingsScreen2(GameView gameView)
   {
      super(gameView, 0x0a, 29);

      scrollable = true;
      setWrapAround(true);

      // The general and speed alert entries are optional. All the others are always present, so
      // pages 126 and 128 always have a matching item.
      if (UnitsSettingsScreen.isAvailable()) {
         settingsItems.addItem(new ChoiceRow(this, "settingsGeneral_100x100", TextTable.texts[550], null, (short) 125, 2));
      }
      if (SpeedAlertScreen.isSupported()) {
         settingsItems.addItem(new ChoiceRow(this, "settingsSpeedAlert_100x100", TextTable.texts[552], null, (short) 127, 2));
        }
      settingsItems.addItem(new ChoiceRow(this, "settingsNavigation_100x100", TextTable.texts[551], null, (short) 126, 2));
      settingsItems.addItem(new ChoiceRow(this, "settingsMap_100x100", TextTable.texts[548], null, (short) 128, 2));
      settingsItems.addItem(new ChoiceRow(this, "settingsGps_100x100", TextTable.texts[549], null, (short) 30, 2));
      settingsItems.addItem(new ChoiceRow(this, "settingsLanguage_100x100", TextTable.texts[553], null, (short) 167, 2));
      settingsItems.addItem(new ChoiceRow(this, "settingsHybrid_100x100", TextTable.texts[721], null, (short) 183, 2));

      // Run after all items are added so every optional entry gets attached.
      settingsItems.addAllTo(this);

      setCaption(TextTable.texts[157]);
      setTitle(TextTable.texts[190]);
   }

   /**
    * Layout widgets.
    */
   public boolean layoutContent()
   {
      contentSize = settingsItems.layoutItems(this, 0);
      return true;
   }

   /**
    * Handle forwarding of commands to new screens.
    */
   public void handleCommand(short command, Object argument)
   {
      switch (command) {
         case 0:                   
            Lightpilot.popHistory();
            break;

         case 125:
            Lightpilot.navigateTo(30, true);
            break;

         case 30:
            Lightpilot.navigateTo(5, true);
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
             // Hybrid settings cannot be opened while navigating. A message is shown instead.
             if (Lightpilot.navigation.isNavigating()) {
                Lightpilot.showMessage(TextTable.texts[666], TextTable.texts[667], null);
            } else {
               Lightpilot.navigateTo(47, true);
            }
            break;

         case 22:
             // Command 22 is handled as key 8.
             handleKey(8, false);
             break;

         default:
            super.handleCommand(command, argument);
            break;
      }
   }
}
