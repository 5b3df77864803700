/*
 * Searches for points of interest by category, either near a position or along the active route.
 * openSearch sets up the single view 8 instance with a search type, an optional origin and a
 * title, then navigates to it. populateCategories (command 134) fills the category box and replays
 * command 801 with focus and repaint suppressed. Choosing a category (801) decides whether the
 * subcategory and name fields show, choosing a subcategory (802) may change the name field again,
 * and layout repositions the visible fields. Command 18 leads to 162, which builds and sends a
 * SearchQuery; onData then reports the results.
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

public class NearbySearch extends Page
{
  private SelectBox categoryField = null;
  private SelectBox wordField = null;
  private SelectBox nameField = null;
  private SelectBox placeField = null;
  /**
   * Set while populateCategories replays commands, so 801 and 802 skip focus changes and repaints,
   * and 800 does nothing.
   */
  private boolean suppressUpdates = false;
  /**
   * 0 searches near the origin or the current position, and 1 searches along the route; case 162
   * branches on it.
   */
  private int searchType;
  /**
   * Null means the search centres on the locator's current position, which is labelled "Nuvarande
   * position".
   */
  private RouteItem origin = null;
  private Button searchButton;
  /**
   * Only checked for null, to choose which Settings field stores the chosen category.
   */
  private SearchCategory[] searchCategories = null;
  
  public static void openSearch(int type, RouteItem dest, SearchCategory[] additional, String softKey)
  {
    // The same view 8 instance is reused for every search, so its origin, categories and title are
    // overwritten on each call.
    NearbySearch search = (NearbySearch)Lightpilot.getView(8);
    search.setOrigin(type, dest);
    search.searchCategories = additional;
    search.title = softKey;
    Lightpilot.navigateTo(8, false);
  }
  
  public NearbySearch(MainCanvas host)
  {
    super(host, 9, 8);
    scrolling = true;

    categoryField = new SelectBox(this, "Kategori", true);
    addItem(categoryField);

    wordField = new SelectBox(this, "Vad", true);
    wordField.visible = false;
    addItem(wordField);
    
    nameField = SelectBox.create(this, "Namn", true, SelectBox.MODE_COMPACT);
    placeField = new SelectBox(this, "-", true);
    placeField.visible = false;
    addItem(nameField);
    // The order of the items gives the focus indices used later: 0 category, 1 subcategory, 2
    // name, 3 place, 4 search button.
    addItem(placeField);
    
    searchButton = new Button(this, "Sök", (short) 18);
    addItem(searchButton);
    title = "";
  }
  
  public void layout()
  {
    int width = this.width;
    int wy = 0, wx, w = width;

    wy += 26 + 10;
    w -= 20;
    wx = 10;
    wy += ListScreen.scrollMetrics.lineHeight;
    categoryField.setBounds(wx, wy, w, ListScreen.spacing);
    
    if (wordField.visible)
    {
      wy += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
      wordField.setBounds(wx, wy, w, ListScreen.spacing);
    }
    // Each visible field moves down by the spacing, one line height and 8 px, and hidden fields
    // take no room.
    wy += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
    nameField.setBounds(wx, wy, w, ListScreen.spacing);
    
    if (placeField.visible)
    {
      wy += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
      placeField.setBounds(wx, wy, w, ListScreen.spacing);
    }

    w = Math.max(ListScreen.scrollMetrics.measureWidth(searchButton.label) + 6, width / 3);
    int y = wy + ListScreen.spacing + 10;

    // Position the button, below the center
    wy = Math.max(height - MainCanvas.getCornerHeight() - (ListScreen.lineHeight + 50), y);

    // The button sits at the lower of two positions: 10 px below the last field, or line height
    // plus 50 above the bottom corner area. With height 300, corner 20 and line height 20, it is
    // placed at 210 unless the fields end lower.
    searchButton.setBounds((width - w) / 2, wy, w, ListScreen.lineHeight);
    contentHeight = wy + ListScreen.lineHeight + 10;
    // The content height includes the button plus a 10 px margin.
    scrolling = contentHeight > (height - MainCanvas.getCornerHeight());
  }
  
  public Vector getCommands()
  {
    Vector  commands  = new Vector();
    
    commands.addElement(ActionCommand.create("Sök",   (short) 18, 1));
    commands.addElement(ActionCommand.create("Rensa", (short) 19, 2));
    return commands;
  }
    
  public void populateCategories()
  {
    Vector categories = SearchCategory.searchableCategories;

    int selected = 0;
    int last_cat = Settings.searchCategory;
    
    if (categories != null)
    {
      // Find index for previously selected
      for (int i = 0; i < categories.size(); i++)
      {
        // If no stored code matches, the first category (index 0) stays selected.
        SearchCategory data = (SearchCategory)categories.elementAt(i);
        if (data.code == last_cat) { selected = i; break; }
      }
      
      categoryField.setItemsSearchable(categories, selected, (short) 801, true);
      
      // While suppressed, command 801 still updates which fields show and relayouts if that
      // changed, but it neither moves focus nor repaints.
      suppressUpdates = true;
      onCode((short) 801);
      onCode((short) 800);
      suppressUpdates = false;
    }
    else
    {
      // Without any categories, only the category box and the button remain visible.
      nameField.visible = false;
      placeField.visible = false;
    }
  }

  public void paint(Graphics g)
  {
    g.setColor(Skin.palette[3]);
    super.paint(g);
  }

  public void setOrigin(int type, RouteItem dest)
  {
    searchType = type;
    origin = dest;
    
    scrollOffset = 0;
    // After this reset, populateCategories matches no stored category unless one has code -1, so
    // it selects index 0.
    Settings.searchCategory = -1; // Start with any category
    onCode((short) 800);

    // Focus goes to the name field (index 2).
    setFocus(2);
    layout();
  }

  public void onCode(short command)
  {
    // Captured before the switch so that 801 and 802 can tell whether the name field's visibility
    // changed and a relayout is needed.
    boolean nameWasEnabled = nameField.visible;
    
    switch (command)
    {
      // These commands are consumed without action, so they never reach the default case.
      case 1: 
      case 803:
        break;
      case 0:
        // Check if there is a widget with a modal value editor opened
        if (overlay != null)
        {
          overlay = null;
          updateDisplay(false);
        }
        // Otherwise treat as user aborting the operation
        else 
        {
          if (!Lightpilot.isFullScreen()) Lightpilot.popHistory();
        }
        break;
      case 19: 
        // Clear name field data
        nameField.setValue("");
        updateDisplay(false);
        break;
      case 18:
        // Search when some category and word is set
        if (categoryField.getValue() == null || wordField.visible && wordField.getValue() == null) break;

        // This is reached only with a category selected and, when the subcategory box shows, a
        // subcategory chosen. Without an origin or a valid fix, a confirm dialog built with
        // commands 162 and 7 asks first; otherwise 162 runs at once.
        if (origin == null && !Lightpilot.locator.hasValidFix())
        {
          ConfirmDialog dialog = new ConfirmDialog("Information", "Ingen GPS-position är tillgänglig.\n\nSökningen kommer göras i närheten av din senast kända position.", "Ok", "Avbryt", this, (short) 162, (short) 7, (short) 7, null);
          Lightpilot.showDialog(dialog);
          break;
        }
        
        onCode((short) 162);
        break;
      case 134:
        populateCategories();
        break;
      case 162:
      {
        String category_title = null;
        String place_title = null;
        SearchQuery request = new SearchQuery();
        
        // Use sub-category for search when it contains children, otherwise program category
        SearchCategory category = (SearchCategory)(wordField.visible && wordField.getItemCount() > 0 ? wordField.getValue() : categoryField.getValue());
        // count carries the category code. index is 2 for route search, with type holding the
        // navigation node index, or 1 for a nearby search.
        request.count = category.code;
        
        if (nameField.visible) request.pattern = nameField.getText();
        
        switch (searchType)
        {
          case 1:
          {
            request.index = 2;
            request.type = Lightpilot.navigation.getNodeIndex();
            place_title = "Längs rutt";
          }
          break;
          case 0:
          {
            request.index = 1;
            // Select nearby position
            if (origin == null)
            {
              request.position = Lightpilot.locator.position;
              place_title = "Nuvarande position";
            }
            else
            {
              // With an origin set, the search centres on its location and uses the origin as the
              // target.
              request.target = origin;
              request.position = origin.location;              
              place_title = origin.getName();
            }
          }
          break;
          default:
            break;
        }
        
        // Clears any current dialog, such as the confirm dialog from command 18, before a message
        // or the progress popup appears.
        Lightpilot.clearDialog();
        
        // Invalid text shows a message and sends no request.
        if (!request.isPlainText()) 
        { 
          Lightpilot.showMessage("Information", "Ange ett giltigt söknamn.", null);
          break; 
        }

        // Extra place criteria
        if (placeField.visible)
        {
          request.title = placeField.getText();
          request.radius = placeField.getItemCount();
        }
        
        ServerRequest event = ServerRequest.createLocalSearchRequest(request, this);
        
        // Show search progress popup
        category_title = category.toString();
        // For a name search, the typed name replaces the category title in the description.
        String searchDescription = buildSearchTitle(request.index, category_title, place_title);
        
        Lightpilot.showRequest(searchDescription, event);
      }
      break;
      case 800:
        if (!suppressUpdates)
        {
          layout();
          updateDisplay(false);
        }
        break;
      case 801:
      {
        boolean placeWasEnabled = placeField.visible;
        boolean wordWasEnabled = wordField.visible;
        // Index 0 of the subcategory list is used when no stored subcategory matches.
        int selected = 0;  // default index in extended list
        
        SearchCategory category = (SearchCategory)categoryField.getValue();
        if (category == null) break;
        
        // Categories that are not selectable hide the name field.
        nameField.visible = category.isSelectable;
        
        if (category.subcategories != null)
        {
          // Do we have a stored value for the extended list previously?
          Vector children = category.subcategories;
          // The loop starts at 1, so a match on element 0 leaves the default index 0 unchanged.
          for (int i = 1; i < children.size(); i++)
          {
            SearchCategory data = (SearchCategory)children.elementAt(i);
            if (data.code == Settings.searchSubcategory)
            {
              selected = i;
              break;
            }
          }
          
          wordField.setItems(category.subcategories, selected, (short) 802);          
          wordField.visible = true;
        }
        else
        {
          wordField.visible = false;
        }
                
        // When the name field is the only criterion, it is labelled "Vad" instead of "Namn".
        nameField.title = isNameSearch() ? "Vad" : "Namn";

        int id = category.code;
        // Filtered searches opened with extra categories keep their own stored category, separate
        // from the plain search.
        if (searchCategories == null) Settings.searchCategory = id;
        else Settings.filteredSearchCategory = id;
        
        placeField.visible = false;
        if (placeWasEnabled != placeField.visible || nameWasEnabled != nameField.visible || 
            wordWasEnabled != wordField.visible) layout();
        if (!suppressUpdates)
        {
          // Focus moves to the first input that is showing: subcategory (1), name (2) or, if
          // neither shows, the search button (4).
          if (wordField.visible) setFocus(1); 
          else if (nameField.visible) setFocus(2); 
          else setFocus(4); 
          
          updateDisplay(false);
        }
      }
      break;
      case 802:
        // Reset first, so an empty subcategory list leaves 0 stored.
        Settings.searchSubcategory = 0; // Reset selection
        if (wordField.getItemCount() > 0)
        {
          SearchCategory sub_category = (SearchCategory)wordField.getValue();
          Settings.searchSubcategory = sub_category.code;
          nameField.visible = sub_category.isSelectable;
        }
        else
        {
          // No sub categories available
          nameField.visible = true;
        }
        
        if (nameWasEnabled != nameField.visible) layout();
        if (!suppressUpdates)
        {
          // Set focus to name field directly when enabled
          if (nameField.visible) setFocus(2); else setFocus(4);
          updateDisplay(false);
        }
        break;
      case 135:
        Lightpilot.popHistory();
        break;
      default:
        break;
    }    
  }
  
  private boolean isNameSearch()
  {
    // True only when the name field shows, the category box is empty and no subcategory box is
    // visible.
    return (nameField.visible && categoryField.getItemCount() == 0 && wordField.visible == false);  
  }
  
  private String getDestinationName()
  {
    if (origin != null) return origin.getName();
    else return "Nuvarande position";
  }
  
  private String buildSearchTitle(int type, String subtitle, String sub2)
  {
    if (isNameSearch()) subtitle = nameField.getText();
    
    // Type 2 is route search, which has no place to name, so only the subtitle fills the template.
    if (type == 2)
    {
      return NavigationUtils.fillFirstArg("Söker %1 längs rutt", subtitle);
    }
    else return NavigationUtils.fillPlaceholders("Söker %1 i närheten av %2", subtitle, sub2);
  }

  public void onData(int eventId, Object data)
  {
    // The sort label carries the server's notice text, if there is one.
    PoiGroup alerts = (PoiGroup)data;
    int resultCount = alerts.size();
    String message = alerts.sortLabel;

    if (message != null)
    {
      // Replace variables
      message = NavigationUtils.replaceFirst(message, "#destName", getDestinationName());
      // Show popup with search result message
      Lightpilot.showMessage("Information", message, null);
    }
    
    // Any points in the alert-list?
    if (resultCount > 0)
    {
      // The result list is filled whether there is one result or many.
      ResultListScreen resultScreen = (ResultListScreen)Lightpilot.getView(10);
      resultScreen.showLocationList(alerts);
      
      if (resultCount == 1)
      {
        DestinationScreen.showDestination(alerts.getItem(0), message == null);
      }
      else
      {
        // Activate the search result screen when there are multiple alerts to show,
        // don't activate it if an additional notice is available
        Lightpilot.navigateTo(10, message == null);
      }
    }
    else if (message == null)
    {
      // With no results and no notice, the progress dialog is cleared and a "no hits" message is
      // shown instead.
      Lightpilot.clearDialog();
      Lightpilot.showMessage("Information", "Inga träffar hittades.", null);
    }
  }
  
  /**
   * Sends a route search for a category code directly, without the form. View 8 receives the
   * results, so they flow through its onData.
   */
  public static void searchAlongRoute(int category, String title)
  {
    SearchQuery request = new SearchQuery();        
    request.count = category;
    request.index = 2;
    request.type = Lightpilot.navigation.getNodeIndex();
    
    Lightpilot.showRequest(title, ServerRequest.createLocalSearchRequest(request, Lightpilot.getView(8)));
  }
}
