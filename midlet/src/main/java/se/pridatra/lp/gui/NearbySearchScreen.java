/*
 * Builds a search form with a category, an optional subcategory, a free-text name and an optional
 * extra field, and turns the choices into a local point-of-interest search request. startSearch
 * takes the shared instance from view slot 8, resets it through setOrigin and navigates to it.
 * onShow fills the category list and replays the selection commands with suppressUpdates set, so
 * visibility changes without moving focus. onCode dispatches everything: 801 and 802 decide which
 * boxes are visible, and 18 checks for a position before 162 runs doSearch. onData then shows the
 * server message, a single destination or a result list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class NearbySearchScreen extends Page
  {
  private SelectBox categoryBox, watBox, nameBox, extraBox;
  /**
   * True only while onShow replays commands 801 and 800, so the handlers update visibility and
   * layout but skip focus moves and repaints.
   */
  private boolean suppressUpdates;
  /**
   * Only 0 (around origin or current position) and 1 (along the route) are handled in doSearch;
   * any other value leaves the query index unset.
   */
  private int searchMode;
  /**
   * Null means the search is centred on the device's own position.
   */
  private RouteItem origin;
  private Button searchButton;
  /**
   * When non-null, the chosen category code goes to Settings.filteredSearchCategory, so
   * Settings.searchCategory, the normal saved choice, is left unchanged.
   */
  private SearchCategory[] fixedItems = null;

  /**
   * The screen is one shared instance, so origin, title and fixedItems from an earlier search are
   * overwritten here before navigating; setOrigin also clears the saved category.
   */
  public static void startSearch(int searchMode, RouteItem origin, SearchCategory[] fixedItems,
      String menuTitle)
    {
    NearbySearchScreen screen = (NearbySearchScreen)Lightpilot.getView(8);
    screen.setOrigin(searchMode, origin);
    screen.fixedItems = fixedItems;
    screen.title = menuTitle;
    Lightpilot.navigateTo(8, false);
    }

  /**
   * Items are added in the order category, subcategory, name, extra, button; the setFocus indexes
   * 1, 2 and 4 used in onCode follow that order.
   */
  public NearbySearchScreen(MainCanvas scrhost)
    {
    super(scrhost, 9, 8);
    scrolling = true;
    categoryBox = new SelectBox(this, "Categorie", true);
    addItem(categoryBox);
    //Subcategory box, only shown for categories with subcategories
    watBox = new SelectBox(this, "Wat", true);
    watBox.visible = false;
    addItem(watBox);
    nameBox = SelectBox.create(this, "Naam", true, SelectBox.MODE_COMPACT);
    extraBox = new SelectBox(this, "-", true);
    extraBox.visible = false;
    addItem(nameBox);
    addItem(extraBox);
    searchButton = new Button(this, "Zoeken", (short)18);
    addItem(searchButton);
    title = "";
    // Both soft-key commands go through onCode; "Zoeken" uses 18, the same code as the on-screen
    // button.
    menuItems = new ActionCommand[] { ActionCommand.create("Zoeken", (short)18, 1), ActionCommand.create("Wissen", (short)19, 2) };
    }

  /**
   * Stacks the visible boxes from the top, and a hidden box takes no space. Each further row adds
   * spacing plus one label line plus 8 px; with spacing 30 and lineHeight 16 that is 54 px per
   * row.
   */
  public void layout()
    {
    //Measure and layout screen content
    int w1 = width;
    //Top margin
    int y = 26 + 10;
    //Side margins
    int x = 10;
    int w = w1 - 20;
    
    //Category choicebox
    y += ListScreen.scrollMetrics.lineHeight;
    categoryBox.setBounds(x, y, w, ListScreen.spacing);
    
    //What choicebox
    if (watBox.visible)
      {
      y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
      watBox.setBounds(x, y, w, ListScreen.spacing);
      }
    
    //Query string
    y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
    nameBox.setBounds(x, y, w, ListScreen.spacing);
    
    //Extra field
    if (extraBox.visible)
      {
      y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
      extraBox.setBounds(x, y, w, ListScreen.spacing);
      }
    
    //Search button
    int bw = Math.max(ListScreen.scrollMetrics.measureWidth(searchButton.label) + 6, w1 / 3);
    // Puts the button 50 px above the bottom corner area, unless the boxes reach lower; the max
    // keeps it at least 10 px below the last box.
    y = Math.max(height - MainCanvas.getCornerHeight() - ListScreen.lineHeight - 50,
      y + ListScreen.spacing + 10);
    searchButton.setBounds((w1 - bw) / 2, y, bw, ListScreen.lineHeight);
    
    contentHeight = y + ListScreen.lineHeight + 10;
    // Scrolls only when the content is taller than the area above the corner strip.
    scrolling = (contentHeight > height - MainCanvas.getCornerHeight());
    }

  /**
   * The selected index starts at 0 and moves to the entry whose code matches the saved category,
   * so an unknown or reset code selects the first category.
   */
  public void onShow()
    {
    //Set vectors in categoryBox
    int k = -1;
    Vector items = SearchCategory.searchableCategories;
    int saved = Settings.searchCategory;
    if (items != null)
      {
      k = 0;
      for (int i = 0; i < items.size(); i++)
        if (((SearchCategory)items.elementAt(i)).code == saved)
          {
          k = i;
          break;
          }
      
      // The category box reports its changes with command 801, which is handled in onCode.
      categoryBox.setItemsSearchable(items, k, (short)801, true);
      
      //Update the dependent fields without moving the focus
      suppressUpdates = true;
      // Under suppressUpdates, 801 still sets visibility and relayouts when needed, and 800 is
      // skipped entirely.
      onCode((short)801);
      onCode((short)800);
      suppressUpdates = false;
      }
    else
      {
      //No tables loaded
      nameBox.visible = false;
      extraBox.visible = false;
      }
    }

  public void paint(Graphics g)
    {
    g.setColor(Skin.palette[3]);
    super.paint(g);
    }

  /**
   * Resets scrolling and sets the saved category to -1, so the next onShow falls back to the first
   * category unless one has code -1; then it focuses the category box and relayouts.
   */
  public void setOrigin(int mode, RouteItem origin)
    {
    this.searchMode = mode;
    this.origin = origin;
    scrollOffset = 0;
    
    //Reset selected category
    Settings.searchCategory = -1;
    onCode((short)800);
    
    setFocus(0);
    layout();
    }

  public void onCode(short cmd)
    {
    // Name-box visibility before any change, compared in 801 and 802 to decide whether a relayout
    // is needed.
    boolean nb = nameBox.visible;
    switch (cmd)
      {
      // Back first closes an open overlay; with none it leaves the screen, except when
      // isClosable() is true, where nothing happens here.
      case 0:
        if (overlay != null)
          {
          //Close the overlay if one is shown
          overlay = null;
          updateDisplay(false);
          }
        else
          if (isClosable())
            break;
          else
            Lightpilot.popHistory();
        break;
        
      case 1:
      case 803:
        break;
        
      case 18:
        // A search request is ignored while a category or subcategory list is open.
        if (overlay != null && (overlay == categoryBox.list || overlay == watBox.list))
          return;
        else if (origin != null || Lightpilot.locator.hasValidFix())
          onCode((short)162);
        else
          {
          //No position!
          ConfirmPopup cp = new ConfirmPopup("Informatie",
              "Geen GPS-positie beschikbaar.\n\nEr zal nabij uw laatst bekende positie worden gezocht.",
              "OK", "Annuleren", this, (short)162, (short)7, (short)7, null);
          // OK in this popup sends 162, so the search still runs without a fix; cancel sends 7.
          Lightpilot.showDialog(cp);
          }
        break;
        
      case 162:
        doSearch();
        break;
        
      case 134:
        //Load vectors in categoryBox
        onShow();
        break;
        
      case 135:
        Lightpilot.popHistory();
        break;
        
      case 19:
        //Clear user query string
        nameBox.setValue("");
        updateDisplay(false);
        break;
        
      case 800:
        if (!suppressUpdates)
          {
          layout();
          updateDisplay(false);
          }
        break;
        
      case 801:
        boolean vis1 = extraBox.visible;
        boolean vis2 = watBox.visible;
        // Stays 0 when the saved subcategory is not found, because the loop starts at index 1; a
        // saved code matching item 3 gives wat = 3.
        int wat = 0;
        SearchCategory category = (SearchCategory)categoryBox.getValue();
        if (category != null)
          {
          //Show name box if selected category provides free search
          nameBox.visible = category.isSelectable;
          if (category.subcategories != null)
            {
            //Fill subcategory box with items
            Vector items = category.subcategories;
            int id = Settings.searchSubcategory;
            for (int i = 1; i < items.size(); i++)
              if (((SearchCategory)items.elementAt(i)).code == id)
                {
                wat = i;
                break;
                }
            watBox.setItems(category.subcategories, wat, (short)802);
            watBox.visible = true;
            }
          else
            watBox.visible = false;
            
          //The relevant fields are now visible and we can set the label
          nameBox.title = isNameOnly() ? "Wat" : "Naam";
          
          //Set category id in search parameters
          int categoryId = category.code;
          if (fixedItems == null)
            Settings.searchCategory = categoryId;
          else
            Settings.filteredSearchCategory = categoryId;
          //Hide extra box
          extraBox.visible = false;
          
          //Only relayout if significant changes happened
          if (vis1 != extraBox.visible || nb != nameBox.visible || vis2 != watBox.visible)
            layout();
          //Suppress this effect if filling elements from code
          if (!suppressUpdates)
            {
            //Move focus to the first visible input
            if (watBox.visible)
              setFocus(1);
            else
              if (nameBox.visible)
                setFocus(2);
              else
                setFocus(4);
            updateDisplay(false);
            }
          }
        break;
        
      case 802:
        //Subcategory selected
        Settings.searchSubcategory = 0;
        if (watBox.getSelectedIndex() > 0)
          {
          SearchCategory sub = (SearchCategory)watBox.getValue();
          Settings.searchSubcategory = sub.code;
          nameBox.visible = sub.isSelectable;
          }
        else
          nameBox.visible = true;
        //Only relayout if the name box visibility changed
        if (nb != nameBox.visible)
          layout();
        if (!suppressUpdates)
          {
          if (nameBox.visible)
            setFocus(2);
          else
            setFocus(4);
          updateDisplay(false);
          }
        break;
        
      default:
        break;
      }
    }

  /**
   * True only for the first category with a visible name box and no subcategory box;
   * buildSearchTitle then uses the typed text as the category.
   */
  private boolean isNameOnly()
    {
    return nameBox.visible && categoryBox.getSelectedIndex() == 0 && !watBox.visible;
    }

  private String originName()
    {
    return (origin != null ? origin.getName() : "Mijn huidige locatie");
    }

  /**
   * Receives the query index as searchMode: 2 gives the along-route title, anything else the
   * near-origin title with both placeholders filled.
   */
  private String buildSearchTitle(int searchMode, String category, String origin)
    {
    //Special title if no category box shown
    if (isNameOnly())
      category = nameBox.getText();
    //Build title depending on search mode
    String title;
    if (searchMode == 2)
      title = NavigationUtils.fillFirstArg("Zoekt %1 langs route", category);
    else
      title = NavigationUtils.fillPlaceholders("Zoekt %1 nabij %2", category, origin);
    return title;
    }

  private void doSearch()
    {
    SearchQuery q = new SearchQuery();
    // A chosen subcategory (index above 0) takes precedence over the category; the item code is
    // sent as q.count.
    SearchCategory item = (SearchCategory)
      (watBox.visible && watBox.getSelectedIndex() > 0 ? watBox.getValue() : categoryBox.getValue());
    q.count = item.code;
    if (nameBox.visible)
      q.pattern = nameBox.getText();
    String name = null;
    switch (searchMode)
      {
      case 0:
        // Query index 1 marks a search around a point; origin's location is used when set, else
        // the locator's current position.
        q.index = 1;
        if (origin == null)
          {
          q.position = Lightpilot.locator.position;
          name = "Mijn huidige locatie";
          }
        else
          {
          q.target = origin;
          q.position = origin.location;
          name = origin.getName();
          }
        break;
        
      case 1:
        // Index 2 marks a search along the route from the current route node.
        q.index = 2;
        q.type = Lightpilot.navigation.getNodeIndex();
        name = "Langs route";
        break;
      }
    
    //Start searching if all the required elements have been entered 
    Lightpilot.saveSettings();
    // The request is sent only when isPlainText() accepts the query; otherwise a message asks for
    // a valid name.
    if (q.isPlainText())
      {
      //Set optional free search parameters
      if (extraBox.visible)
        {
        q.title = extraBox.getText();
        // The extra box's selected index is sent as the radius.
        q.radius = extraBox.getSelectedIndex();
        }
      //Make search for interest points
      ServerRequest rt = ServerRequest.createLocalSearchRequest(q, this);
      Lightpilot.showRequest(
          buildSearchTitle(q.index, item.toString(), name), rt);
      }
    else
      Lightpilot.showMessage("Informatie", "Geef een geldige merknaam op.", null);
    }

  /**
   * The result's sortLabel carries an optional server message, whose "#destName" placeholder is
   * replaced by the origin name. One result opens the destination directly and more open the list
   * in view 10. The flag passed to both is true only when no message was shown. With no results
   * and no message the dialog is cleared; with a message it stays.
   */
  public void onData(int event, Object data)
    {
    PoiGroup list = (PoiGroup)data;
    int size = list.size();
    String msg = list.sortLabel;
    if (msg != null)
      {
      msg = NavigationUtils.replaceFirst(msg, "#destName", originName());
      Lightpilot.showMessage("Informatie", msg, null);
      }
    if (size > 0)
      {
      ResultListScreen lp = (ResultListScreen)Lightpilot.getView(10);
      lp.showLocationList(list);
      if (size == 1)
        DestinationScreen.showDestination(list.getItem(0), msg == null);
      else Lightpilot.navigateTo(10, msg == null);
      }
    else
      if (msg == null)
        Lightpilot.clearDialog();
    }


  /**
   * Runs a route search without the form, with index 2 and the current route node; the results go
   * to view 8, this screen's onData.
   */
  public static void startRouteSearch(int itemCode, String menuTitle)
    {
    SearchQuery q = new SearchQuery();
    q.count = itemCode;
    q.index = 2;
    q.type = Lightpilot.navigation.getNodeIndex();
    ServerRequest rt = ServerRequest.createLocalSearchRequest(q,
        Lightpilot.getView(8));
    Lightpilot.showRequest(menuTitle, rt);
    }
  }
