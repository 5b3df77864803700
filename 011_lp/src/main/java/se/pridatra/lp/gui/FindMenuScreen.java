package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.DetailMenuItem;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.WidgetLayout;

/**
 * Menu screen listing the available kinds of search. Chosen entries are
 * forwarded to the screen that opened this one.
 */
public class FindMenuScreen extends TitleBarScreen {
   private ChoiceField queryField = null;
   private WidgetLayout menu = new WidgetLayout(false);
   private int returnScreen = 0;


   public FindMenuScreen(Display display) {
      super(display, 10, 36);
      scrollable = true;
      setWrap(true);
      setTitle(Strings.texts[145]);
      setLeftLabel(Strings.texts[137]);
   }

   /**
    * Screen 0 means no caller, which hides the favourites entry.
    */
   public static void openFrom(int screen) {
      ((FindMenuScreen) Lightpilot.getScreen(36)).returnScreen = screen;
      Lightpilot.openScreen(36, true);
   }



   /**
    * Rebuilds the whole menu each tick; the focused entry's command is captured first because
    * clearing drops the widgets.
    */
   public void onTick(int timestamp) {
      // Assumes the focused widget, if any, is a DetailMenuItem.
      MenuItem foc = (DetailMenuItem) getFocused();
      final short cmd = foc == null ? (short) -1 : foc.command;
      menu.clear();
      clearWidgets();
      menu.addItem(new DetailMenuItem(this, "findNearby_40x40", Strings.texts[111], null, (short) 158, 2));
      // Person and company entries appear only where those searches are allowed.
      if (SearchScreen.isPersonSearchAllowed()) {
         menu.addItem(new DetailMenuItem(this, "findPerson_40x40", Strings.texts[117], null, (short) 51, 2));
      }
      if (SearchScreen.isCompanySearchAllowed()) {
         menu.addItem(new DetailMenuItem(this, "findCompany_40x40", Strings.texts[116], null, (short) 52, 2));
      }
      menu.addItem(new DetailMenuItem(this, "findAddress_40x40", Strings.texts[108], null, (short) 49, 2));
      menu.addItem(new DetailMenuItem(this, "findIntersection_40x40", Strings.texts[109], null, (short) 139, 2));
      menu.addItem(new DetailMenuItem(this, "findPosition_40x40", Strings.texts[118], null, (short) 48, 2));

      if (returnScreen != 0) {
         menu.addItem(new DetailMenuItem(this, "favourites_96x96", Strings.texts[125], null, (short) 50, 2));
      }
      isDirty();
      menu.addAllTo(this);
      // keep the focus on the previously focused entry
      for (int i = 0; i < menu.getItemCount(); i++) {
         if (menu.getItem(i).command == cmd) {
            setFocus(i);
         }
      }
   }

   public boolean isDirty() {
      contentHeight = menu.layout(this, 0);
      return true;
   }

   public void handleEvent(short event, Object command) {
      switch (event) {
         case 0: // back
            Lightpilot.goBack();
            break;
         case 18: {
            Connection cb = Connection.createFind(queryField.getText().trim(),
                  Lightpilot.gps.position, Lightpilot.getScreen(8));
            Lightpilot.startTask(Strings.texts[244], cb);
            break;
         }
         // Event 22 is replayed as key 8.
         case 22:
            handleKeyPress(8, false);
            break;   
         // All other events, menu commands included, go to the calling screen with a null command.
         default:
            Lightpilot.getScreen(returnScreen).handleEvent(event, null);
            break;
      }
   }

}
