/*
 * Lets the user walk a tree of search categories and then sends a local search to the server.
 * showSearch, through setSource, fixes the search mode (0 routes, 1 places, 2 trails, matching the
 * category flags that showCategory filters on) and an optional origin item. showCategory then
 * rebuilds the widgets as the station header, the text field and one ChoiceRow per matching child.
 * Commands 1 and 18 lead to command 162, which fills a SearchQuery from the selected category, the
 * typed text and the mode, and sends it with this screen as listener. The reply returns to onEvent
 * as a RouteLeg.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Search for local places or routes.
 * Features a tree-like navigation in a root of categories and optional
 * subcategory, and a free-text search field. 
 */
public class LocalSearchScreen extends BaseScreen
{
   /**
    * Station picker. It is visible only in mode 2, where its selected Station supplies the query
    * hint and the search name.
    */
   private ChoiceBox headerField;
   /**
    * Free-text field. Its text is sent only for a category with hasMaps set, and it becomes the
    * title when the root entry is searched.
    */
   private ChoiceBox resultField;
   /**
    * Top of the category rows in content coordinates. layoutContent records it and paintContent
    * uses it for the shading.
    */
   private int listY;
   /**
    * Holds 0, 1 or 2. It selects the category flag that showCategory filters on and how command
    * 162 fills the query.
    */
   private int searchMode;
   // Origin of search (or null for "current location")
   private MapItem sourceItem = null;
   // Title shown at the root level
   private String title = null;
   // Index of the first category widget
   private int firstVisible;
   // Active sub-menu
   private SearchCategory currentSearch;


   /** Show empty search form for the given category. */
   public static void showSearch(int parent, int mode, MapItem from, String menuTitle, SearchCategory category)
   {
      // Reuses the screen registered as 8. setSource must run before showCategory, because the
      // category filter reads searchMode.
      LocalSearchScreen screen = (LocalSearchScreen)Lightpilot.getScreen(8);
      screen.setMenuId(parent);
      screen.setSource(mode, from);
      screen.title = menuTitle;
      screen.showCategory(category, false);
      screen.layoutContent();
      Lightpilot.navigateTo(8, false);

      FavouritesScreen.refreshIfIdle();
   }

   public static void showSearch(int parent, int mode, MapItem from, String menuTitle)
   {
      showSearch(parent, mode, from, menuTitle, null);
   }

   /** Send search message. */
   public static void sendSearchMessage(int menuId, int routes, String title)
   {
      // Sends a query shaped like mode 1 (two results at the navigation's search offset), with the
      // routes argument as its flags. The reply goes to onEvent of screen 8 because that screen is
      // the listener.
      LocalSearchScreen screen = (LocalSearchScreen)Lightpilot.getScreen(8);
      screen.setMenuId(menuId);

      SearchQuery request = new SearchQuery();
      request.flags = routes;
      request.maxResults = 2;
      request.offset = Lightpilot.navigation.getSearchOffset();
      Lightpilot.showFormDefault(title, ServerRequest.createLocalSearchRequest(request, Lightpilot.getScreen(8)));      
   }

   /**
    * Create new search form.
    */
   public LocalSearchScreen(GameView gameView)
   {
      super(gameView, 100, 8);
      scrollable = true;
      headerField = new ChoiceBox(this, TextTable.texts[0], true);
      resultField = ChoiceBox.create(this, TextTable.texts[492], false, ChoiceBox.STYLE_DEFAULT);
      resultField.anchor = 18;
   }

   /**
    * Show menu entries for selected level.
    * This method switches the current menu without adding to history. 
    * @param category    Category to show, or null for root 
    * @param remember    Remember active item
    */
   private void showCategory(SearchCategory category, boolean remember)
   {
      // With remember set, the previously open category is kept so its row can be selected again
      // in the new list. For example, going back from a subcategory to the root selects that
      // subcategory's row again.
      SearchCategory active = remember ? currentSearch : null;
      currentSearch = category;

      // The list is rebuilt from scratch. Indices 0 and 1 always hold the header and the text
      // field, and category rows start at firstVisible, which layoutContent relies on.
      clearWidgets();
      setTitle(category == null ? title : category.toString());

      addWidget(headerField);
      addWidget(resultField);
      firstVisible = 2;

      // Then fill category page(s)
      SearchCategory[] list = category == null ? SearchCategory.categories : category.children;
      if (list != null) {
         for (int i = 0; i < list.length; i++) {
            SearchCategory child = list[i];
            // The root entry is never listed as a row. It is only returned by getSelectedSearch at
            // the top level.
            if (child != SearchCategory.root) {
               // Only add categories used for search
               if (child.hasRoutes && searchMode == 0 ||
                   child.hasTrails && searchMode == 2 ||
                   child.hasPlaces && searchMode == 1) {
                  ChoiceRow del = new ChoiceRow(this, child);
                  addWidget(del);
                  if (child == active) {
                     selectWidget(del);
                  }
               }      
            }
         }
      }
   }

   /**
    * Return full search entry for selected item.
    */
   private SearchCategory getSelectedSearch()
   {
      Widget selection = getSelectedWidget();
      // When the header or the text field has focus there is no row to read, so the open category
      // is used, or the root entry at the top level. This lets a search run from the text field
      // alone.
      if (!(selection instanceof ChoiceRow)) {
         return currentSearch == null ? SearchCategory.root : currentSearch;
      }
      ChoiceRow item = (ChoiceRow)selection; 
      return item.searchResult;
   }

   /**
    * Layout categories.
    */
   public boolean layoutContent()
   {
      int headerHeight = getContentEnd();
      int x = 10;
      int y = padding + 10;
      int w = headerHeight - 2 * 10;

      // Layout non-list widgets
      if (headerField.visible) {
        // The header sits one scroll line below y to leave room above it. The advance that follows
        // covers its height, two scroll lines and an 8 pixel gap.
        headerField.setBounds(x, y + WidgetPanel.scrollStyle.lineHeight, w, WidgetPanel.screenHeight);
        y += WidgetPanel.screenHeight + 2 * WidgetPanel.scrollStyle.lineHeight + 5 + 3;
      }

      resultField.setBounds(x, y, w, WidgetPanel.screenWidth);
      // Without the station header, the text field is drawn expanded.
      resultField.expanded = !headerField.visible; 

      y += WidgetPanel.screenWidth + 10;

      listY = y;
      int length = getWidgetCount();
      // Every row gets the same height from ChoiceRow.getColumnWidth(4) and the full width
      // returned by getContentEnd.
      int itemHeight = ChoiceRow.getColumnWidth(4);

      // Only the first row draws a top border; the instanceof check guards the cast.
      if (length > firstVisible && getWidget(firstVisible) instanceof ChoiceRow) {
         // Render top border
         ((MenuItem)getWidget(firstVisible)).topBorder = true;
      }

      for (int i = firstVisible; i < length; i++) {
         Widget child = getWidget(i);
         child.setBounds(0, y, headerHeight, itemHeight);
         y += itemHeight;
      }

      contentSize = y;
      scrollable = (contentSize > viewHeight - bottomMargin);
      selectWidget(getSelectedWidget());
      return true;
   }

   /**
    * The menu offers two commands. 18 runs the search; 19 has no case in handleCommand, so its
    * default branch passes it to BaseScreen.
    */
   public Vector collectMenuItems()
   {
      Vector list = new Vector();
      list.addElement(new MenuCommand(TextTable.texts[165], (short) 18));
      list.addElement(new MenuCommand(TextTable.texts[166], (short) 19));
      return list;
   }

   /**
    * Clear search on new activation.
    */
   public void onIdle(int state)
   {
      if (state == 0) {
         resultField.setText("");
      }
   }

   /**
    * Paint form.
    */
   public void paintContent(Graphics g)
   {
      // caretHeight is where the category list starts on screen. The area from the padding down to
      // it is shaded behind the fixed fields, and shading is skipped once they have scrolled off
      // the top.
      int caretHeight = listY - scrollOffset;
      if (caretHeight > padding) {
         drawShade(g, 0, padding, getContentEnd(), caretHeight - padding);
      }
      // Set caption on active item
      Widget selection = getSelectedWidget();
      // Rows that open a subcategory use the plain caption. Leaf rows and the text field use the
      // flagged caption with true, and the station header uses false.
      if (selection instanceof ChoiceRow) {
         if (getSelectedSearch().children != null) {
            setCaption(TextTable.texts[157]);
         } else { 
            setCaptionFlagged(TextTable.texts[157], true);
         }
      } else if (selection == headerField) {
         setCaptionFlagged(TextTable.texts[157], false);
      } else { 
         setCaptionFlagged(TextTable.texts[157], true);
      }
      
      super.paintContent(g);
   }
   
   /**
    * Set search mode and origin.
    */
   public void setSource(int mode, MapItem item)
   {
      searchMode = mode;
      sourceItem = item;
      scrollOffset = 0;
      // The station header and the text field's caption are shown only in mode 2.
      headerField.visible = (mode == 2);
      resultField.showCaption = headerField.visible;

      // Focus, scroll and layout are all reset here, so the screen is ready to paint after
      // setSource alone.
      selectWidget(resultField);
      layoutContent();
   }

   /**
    * Handle commands.
    */
   public void handleCommand(short command, Object argument)
   {
      SearchCategory child = null;
      switch (command) {
         case 0:
            if (extraWidget != null) {
               extraWidget = null;
               repaint2(false);
            } else if (!goBack()) {
               // Inside a subcategory, back returns to the root list with that subcategory's row
               // selected and starts timer 500. If the previous history entry is 19, the screen is
               // popped instead.
               if (currentSearch != null && Lightpilot.peekHistory() != 19) {
                  showCategory(null, true);
                  layoutContent();
                  startTimer(500);
                  repaint2(false);
               } else {
                  Lightpilot.popHistory();
               }
            }
            break;
         case 1:
            child = getSelectedSearch();
            // A row with children opens that level. A leaf row, or focus on a field even when the
            // open category has children, starts the search.
            if (child.children != null && getSelectedWidget() instanceof ChoiceRow) {
               // Open child menu
               showCategory(child, true);
               layoutContent();
               repaint2(false);
            } else {
               handleCommand((short) 18, null);
            }
            break;
         case 18:
            // Check if we can continue without obtaining a fix
            if (searchMode != 2 && sourceItem == null && !Lightpilot.locator.hasFix()) {
               Lightpilot.setScreen(new MessageDialog(TextTable.texts[5], TextTable.texts[430], 
                  TextTable.texts[161], TextTable.texts[167], this, (short) 162, (short) 7, (short) 7, null));
               break;
            }
            handleCommand((short) 162, argument);
            break;

         case 162:
            SearchQuery request = new SearchQuery();
            child = getSelectedSearch();
            // The category id becomes the query flags. The root entry supplies it when a field has
            // focus.
            request.flags = child.id;

            if (resultField.visible && child.hasMaps) {
               request.text = resultField.getText();
            }

            String name = null;

            switch (searchMode) {
               case 0: 
                  // Mode 0 asks for one result around the current position or the origin item. For
                  // an item, both its area and its location go into the query, and its name names
                  // the search.
                  request.maxResults = 1;
                  if (sourceItem == null) {
                     // Search by current location
                     request.position = Lightpilot.locator.position;
                     name = Lightpilot.locator.position.getName();
                  } else {
                     // Search by selected item
                     request.area = sourceItem;
                     request.position = sourceItem.location;
                     name = sourceItem.getName();
                  }
                  break;
               case 1:
                  request.maxResults = 2;
                  request.offset = Lightpilot.navigation.getSearchOffset();
                  name = TextTable.texts[494];
                  break;
               case 2:
                  // Mode 2 expects a Station selected in the header, cast without a check. Its key
                  // becomes the query hint and its label the search name.
                  Station station = (Station)headerField.getValue(); 
                  String code = station.key;
                  request.maxResults = 4;
                  request.hint = code;
                  name = station.label;
                  break;
            }

            Lightpilot.saveSettings();
            // A query that fails isPlainText shows message 359 and nothing is sent. Settings were
            // saved before this check either way.
            if (!request.isPlainText()) {
               Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[359], null);
            } else {
               ServerRequest query = ServerRequest.createLocalSearchRequest(request, this);
               // maxResults is passed as the mode to buildQueryText, so it decides the title
               // format.
               Lightpilot.showFormDefault(buildQueryText(request.maxResults, child, name), query);      
            }
            break;

         case 135:
            Lightpilot.popHistory();
            break;

         case 134:
            // Rebuilds the open level, keeping its current row selected, and lays it out again.
            showCategory(currentSearch, true);
            layoutContent();
            break;

         case 26:
            Settings.stationIndex = headerField.getSelectedIndex();
            break;

         default:
            super.handleCommand(command, argument);
            break;
      }
   }

   /**
    * Get name of highlighted item or home position.
    */
   private String getDestinationName()
   {
      if (sourceItem != null) {
         return sourceItem.getName();
      }
      return Lightpilot.locator.position.getName();
   }

   /**
    * Get search title for submitting.
    */
   private String buildQueryText(int mode, SearchCategory category, String source)
   {
      // For the root entry the title uses the typed text, otherwise the category name. A count of
      // 2 (mode 1 and sendSearchMessage) formats text 276 with that selection alone. Any other
      // count, 1 for mode 0 or 4 for mode 2, formats text 277 with the selection and the source
      // name.
      String selection = (category == SearchCategory.root) ? resultField.getText() : category.toString();
      if (mode == 2) {
         return DrawUtil.formatMessage(276, selection);
      }
      return DrawUtil.formatMessage2(277, selection, source);
   } 
   
   /**
    * Show result page.
    * A single result runs its action directly. With no results the
    * current form is closed unless a message is shown.
    */
   public void onEvent(ServerRequest from, int id, Object data)
   {
      int count;
      // data is cast to RouteLeg without a check.
      RouteLeg result = (RouteLeg)data;
      count = result.pointCount();

      String message = result.message;
      if (message != null) {
         // Insert destination name
         message = DrawUtil.replaceFirst(message, "#destName", getDestinationName());
         Lightpilot.showMessage(TextTable.texts[5], message, null);
      }
      // The selection screen is filled even for a single result. With exactly one, the form closes
      // and that point's action runs at once. Otherwise screen 9 is shown, with the flag true only
      // when no message was shown.
      if (count > 0) {
         SelectionScreen screen = (SelectionScreen)Lightpilot.getScreen(9);
         screen.showItems(result, getMenuId());
         if (count == 1) {
            Lightpilot.closeCurrentForm();
            result.getPoint(0).handleAction(cacheMode, getMenuId(), false, null);
         } else {
            Lightpilot.navigateTo(9, message == null);
         }
      } else if (message == null) {
         Lightpilot.closeCurrentForm();
      }
   }
}
