package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.SelectBox;

/**
 * Menu screen listing the available kinds of search. Chosen entries are
 * forwarded to the screen that opened this one.
 */
public class FindMenuScreen extends Page {
   private SelectBox queryField = null;
   private Vector menu = new Vector();
   private int returnScreen = 0;


   public FindMenuScreen(MainCanvas display) {
      super(display, 10, 36);
      scrolling = true;
      title = StringTable.strings[155];
      queryField = SelectBox.create(this, StringTable.strings[155], false, SelectBox.CAPS_WORD);
      menuItems = new ActionCommand[2];
      menuItems[0] = ActionCommand.create(StringTable.strings[147], (short) 0, 2);
      menuItems[1] = ActionCommand.create(StringTable.strings[155], (short) 18, 1);
   }

   /**
    * Screen 0 means no caller, which hides the favourites entry.
    */
   public static void openFrom(int screen) {
      ((FindMenuScreen) Lightpilot.getView(36)).returnScreen = screen;
      Lightpilot.navigateTo(36, true);
   }



   /**
    * Rebuilds the whole menu each time it is shown; the focused entry's command is captured first because
    * clearing drops the widgets.
    */
   public void onShow() {
      // Assumes the focused widget, if any besides the query field, is a menu row.
      Object foc = getFocusedItem();
      final short cmd = foc instanceof IconMenuItem ? ((IconMenuItem) foc).actionCode : (short) -1;
      menu.removeAllElements();
      clearItems();
      addItem(queryField);
      menu.addElement(new IconMenuItem(this, 1, StringTable.strings[121], null, (short) 158));
      // Person and company entries appear only where those searches are allowed.
      if (Country.getByRank(true).size() > 0) {
         menu.addElement(new IconMenuItem(this, 2, StringTable.strings[127], null, (short) 51));
      }
      if (Country.getByRank(false).size() > 0) {
         menu.addElement(new IconMenuItem(this, 3, StringTable.strings[126], null, (short) 52));
      }
      menu.addElement(new IconMenuItem(this, 0, StringTable.strings[118], null, (short) 49));
      menu.addElement(new IconMenuItem(this, -1, StringTable.strings[119], null, (short) 139));
      menu.addElement(new IconMenuItem(this, -1, StringTable.strings[128], null, (short) 48));

      if (returnScreen != 0) {
         menu.addElement(new IconMenuItem(this, 4, StringTable.strings[135], null, (short) 50));
      }
      layout();
      // keep the focus on the previously focused entry
      for (int i = 0; i < menu.size(); i++) {
         addItem((IconMenuItem) menu.elementAt(i));
         if (((IconMenuItem) menu.elementAt(i)).actionCode == cmd) {
            setFocus(i + 1);
         }
      }
   }

   public void layout() {
      int y = 28;
      queryField.setBounds(8, y, width - 16, ListScreen.lineHeight);
      y += ListScreen.lineHeight + 4;
      for (int i = 0; i < menu.size(); i++) {
         ((IconMenuItem) menu.elementAt(i)).setBounds(0, y, width - 4, IconMenuItem.getRowHeight());
         y += IconMenuItem.getRowHeight() + 1;
      }
      contentHeight = y;
   }

   public void onCode(short event) {
      switch (event) {
         case 0: // back
            Lightpilot.popHistory();
            break;
         case 18: {
            SearchQuery query = new SearchQuery();
            query.pattern = queryField.getText().trim();
            query.position = Lightpilot.locator.position;
            Lightpilot.showRequest(StringTable.strings[269], ServerRequest.createLocalSearchRequest(query, Lightpilot.getView(9)));
            break;
         }
         // Event 22 is replayed as key 8.
         case 22:
            dispatchKey(8, false);
            break;   
         // All other events, menu commands included, go to the calling screen.
         default:
            Lightpilot.getView(returnScreen).onCode(event);
            break;
      }
   }

}
