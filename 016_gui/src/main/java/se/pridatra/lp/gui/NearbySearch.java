package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Event;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchRequest;
import se.pridatra.lp.util.AlertList;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Choice;

/**
 * Screen for local search by category, either near a point or along the route. Fields: category,
 * an optional sub-category list ("Vad"), an optional name, and a place field.
 */
public class NearbySearch extends BaseScreen
{
  private Choice categoryField = null;
  private Choice wordField = null;
  private Choice nameField = null;
  private Choice placeField = null;
  private boolean suppressUpdates = false;
  private int searchType;
  private Destination origin = null;
  private Button searchButton;
  private SearchCategory[] searchCategories = null;
  
  /**
   * Reuses the single screen instance 8. setOrigin resets the category memory and focus before the
   * screen is shown. A null additional stores later category choices in lastCategory; otherwise
   * they go to lastRouteCategory.
   */
  public static void openSearch(int type, Destination dest, SearchCategory[] additional, String softKey)
  {
    NearbySearch search = (NearbySearch)Lightpilot.getScreen(8);
    search.setOrigin(type, dest);
    search.searchCategories = additional;
    search.setSoftKey(softKey, "findNearby");
    Lightpilot.showScreen(8, false);
    
    ScreenManager.updateScreens();
  }
  
  public NearbySearch(HostScreen host)
  {
    super(host, 9, 8);
    smoothScroll = true;

    categoryField = new Choice(this, "Kategori", true);
    addWidget(categoryField);

    wordField = new Choice(this, "Vad", true);
    wordField.enabled = false;
    addWidget(wordField);
    
    nameField = Choice.create(this, "Namn", true, Choice.TEXT_STYLE);
    placeField = new Choice(this, "-", true);
    placeField.enabled = false;
    addWidget(nameField);
    addWidget(placeField);
    
    searchButton = new Button(this, "Sök", (short) 18);
    addWidget(searchButton);
    setSoftKey("", "findNearby");
  }
  
  /**
   * The word and place fields take vertical space only when enabled. Any change to their enabled
   * flags therefore needs another layoutItems call, as commands 801 and 802 do.
   */
  public boolean layoutItems()
  {
    int width = getAvailableHeight();
    int wy = 0, wx, w = width;

    wy += leftMargin + 10;
    w -= 20;
    wx = 10;
    wy += WidgetListScreen.scrollMetrics.lineHeight;
    categoryField.setBounds(wx, wy, w, WidgetListScreen.displayHeight);
    
    if (wordField.enabled)
    {
      wy += WidgetListScreen.displayHeight + WidgetListScreen.scrollMetrics.lineHeight + 5 + 3;
      wordField.setBounds(wx, wy, w, WidgetListScreen.displayHeight);
    }
    wy += WidgetListScreen.displayHeight + WidgetListScreen.scrollMetrics.lineHeight + 5 + 3;
    nameField.setBounds(wx, wy, w, WidgetListScreen.screenWidth);
    
    if (placeField.enabled)
    {
      wy += WidgetListScreen.screenWidth + WidgetListScreen.scrollMetrics.lineHeight + 5 + 3;
      placeField.setBounds(wx, wy, w, WidgetListScreen.screenWidth);
    }

    w = searchButton.measureWidth(width / 3);
    int y = wy + WidgetListScreen.displayHeight + 10;

    // Position the button, below the center
    wy = Math.max(visibleHeight - footerHeight - (WidgetListScreen.gap + 50), y);

    searchButton.setBounds((width - w) / 2, wy, w, WidgetListScreen.gap);
    // contentHeight is always set here, and smooth scrolling is on only when the content reaches
    // past the area above the footer.
    contentHeight = wy + WidgetListScreen.gap + 10;
    smoothScroll = contentHeight > (visibleHeight - footerHeight);
    
    return true;
  }
  
  public Vector getCommands()
  {
    Vector  commands  = new Vector();
    
    commands.addElement(new MenuCommand("Sök",   (short) 18));
    commands.addElement(new MenuCommand("Rensa", (short) 19));
    return commands;
  }
    
  /**
   * Restores the previous category by id, falling back to index 0 when no id matches. With a null
   * category list, the name and place fields are disabled and nothing else changes.
   */
  public void populateCategories()
  {
    Vector categories = SearchCategory.categories;

    int selected = 0;
    int last_cat = Settings.lastCategory;
    
    if (categories != null)
    {
      // Find index for previously selected
      for (int i = 0; i < categories.size(); i++)
      {
        SearchCategory data = (SearchCategory)categories.elementAt(i);
        if (data.id == last_cat) { selected = i; break; }
      }
      
      categoryField.setItems(categories, selected, (short) 801, true);
      
      // While suppressUpdates is set, 801 still relays out on visibility changes but moves no
      // focus and does not refresh, and 800 does nothing.
      suppressUpdates = true;
      handleCommand((short) 801);
      handleCommand((short) 800);
      suppressUpdates = false;
    }
    else
    {
      nameField.enabled = false;
      placeField.enabled = false;
    }
  }

  public void paint(Graphics g)
  {
    g.setColor(Palette.colors[3]);
    scrollTarget = getFocusedWidget().getScrollY();
    super.paint(g);
  }

  public void setOrigin(int type, Destination dest)
  {
    searchType = type;
    origin = dest;
    
    scrollOffset = 0;
    // -1 makes the next populateCategories fall back to the first category, unless a category has
    // id -1.
    Settings.lastCategory = -1; // Start with any category
    handleCommand((short) 800);

    focusWidget(nameField);
    layoutItems();
  }

  public void handleCommand(short command)
  {
    // Captured before the switch so 801 and 802 can tell whether the name field's visibility
    // changed and a relayout is due.
    boolean nameWasEnabled = nameField.enabled;
    
    switch (command)
    {
      // These commands are consumed without action, so they never reach super.handleCommand.
      case 1: 
      case 803:
        break;
      case 0:
        // Check if there is a widget with a modal value editor opened
        if (modalWidget != null)
        {
          modalWidget = null;
          refreshDisplay(false);
        }
        // Otherwise treat as user aborting the operation
        else 
        {
          if (!isFullscreen()) Lightpilot.goBack();
        }
        break;
      case 19: 
        // Clear name field data
        nameField.setText("");
        refreshDisplay(false);
        break;
      case 18:
        // Search when some category and word is set
        if (categoryField.isEmpty() || wordField.isEmpty()) break;

        // With no origin and no GPS fix, ask first. The dialog is given command 162, the same
        // command run directly below when a position is available.
        if (origin == null && !Lightpilot.gps.hasFix)
        {
          ConfirmDialog dialog = new ConfirmDialog("Information", "Ingen GPS-position är tillgänglig.\n\nSökningen kommer göras i närheten av din senast kända position.", "Ok", "Avbryt", this, (short) 162, (short) 7, (short) 7, null);
          Lightpilot.showDialog(dialog);
          break;
        }
        
        handleCommand((short) 162);
        break;
      case 134:
        populateCategories();
        break;
      case 162:
      {
        String category_title = null;
        String place_title = null;
        SearchRequest request = new SearchRequest();
        
        // Use sub-category for search when it contains children, otherwise program category
        SearchCategory category = (SearchCategory)(wordField.enabled && wordField.size() > 0 ? wordField.getSelected() : categoryField.getSelected());
        request.category = category.id;
        
        if (nameField.enabled) request.name = nameField.getText();
        
        // searchType 1 searches along the navigator route; 0 searches near the origin or the last
        // GPS position. Any other value leaves the request's type and position unset.
        switch (searchType)
        {
          case 1:
          {
            request.type = 2;
            request.route = Lightpilot.navigator.getRoute();
            place_title = "Längs rutt";
          }
          break;
          case 0:
          {
            request.type = 1;
            // Select nearby position
            if (origin == null)
            {
              // Used even without a fix, as the dialog above warns.
              request.position = Lightpilot.gps.lastPosition;
              place_title = Lightpilot.gps.lastPosition.getDescription();
            }
            else
            {
              request.destination = origin;
              request.position = origin.position;              
              place_title = origin.getName();
            }
          }
          break;
          default:
            break;
        }
        
        // Any open popup is closed before either the error message or the progress popup is shown.
        Lightpilot.closePopup();
        
        if (!request.isValid()) 
        { 
          Lightpilot.showMessage("Information", "Ange ett giltigt söknamn.", null);
          break; 
        }

        // Extra place criteria
        if (placeField.enabled)
        {
          request.secondaryName = placeField.getText();
          request.secondaryId = placeField.size();
        }
        
        Event event = Event.createLocalSearch(request, this);
        
        // Show search progress popup
        category_title = category.toString();
        // For a name search, buildSearchTitle puts the typed name in place of the category title.
        String searchDescription = buildSearchTitle(request.type, category_title, place_title);
        
        Lightpilot.showProgress(searchDescription, event);
      }
      break;
      case 800:
        if (!suppressUpdates)
        {
          layoutItems();
          refreshDisplay(false);
        }
        break;
      case 801:
      {
        boolean placeWasEnabled = placeField.enabled;
        boolean wordWasEnabled = wordField.enabled;
        int selected = 0;  // default index in extended list
        
        SearchCategory category = (SearchCategory)categoryField.getSelected();
        if (category == null) break;
        
        nameField.enabled = category.allowsName;
        
        if (category.children != null)
        {
          // Do we have a stored value for the extended list previously?
          Vector children = category.children;
          // Starts at 1, so index 0 stays the default whenever the stored id is not found among
          // the later children.
          for (int i = 1; i < children.size(); i++)
          {
            SearchCategory data = (SearchCategory)children.elementAt(i);
            if (data.id == Settings.lastPlace)
            {
              selected = i;
              break;
            }
          }
          
          wordField.setItems(category.children, selected, (short) 802);          
          wordField.enabled = true;
        }
        else
        {
          wordField.enabled = false;
        }
                
        nameField.label = isNameSearch() ? "Vad" : "Namn";

        int id = category.id;
        // The last category is remembered separately for plain searches and for searches opened
        // with additional categories.
        if (searchCategories == null) Settings.lastCategory = id;
        else Settings.lastRouteCategory = id;
        
        placeField.enabled = false;
        // Relayout only when a field's visibility actually changed.
        if (placeWasEnabled != placeField.enabled || nameWasEnabled != nameField.enabled || 
            wordWasEnabled != wordField.enabled) layoutItems();
        if (!suppressUpdates)
        {
          // Focus moves to the first enabled field after the category.
          if (wordField.enabled) focusWidget(wordField); 
          else if (nameField.enabled) focusWidget(nameField); 
          else focusWidget(searchButton); 
          
          refreshDisplay(false);
        }
      }
      break;
      case 802:
        // Cleared first, so an empty sub-category list leaves 0 stored.
        Settings.lastPlace = 0; // Reset selection
        if (wordField.size() > 0)
        {
          SearchCategory sub_category = (SearchCategory)wordField.getSelected();
          Settings.lastPlace = sub_category.id;
          nameField.enabled = sub_category.allowsName;
        }
        else
        {
          // No sub categories available
          nameField.enabled = true;
        }
        
        if (nameWasEnabled != nameField.enabled) layoutItems();
        if (!suppressUpdates)
        {
          // Set focus to name field directly when enabled
          if (nameField.enabled) focusWidget(nameField); else focusWidget(searchButton);
          refreshDisplay(false);
        }
        break;
      case 135:
        Lightpilot.goBack();
        break;
      default:
        super.handleCommand(command);
        break;
    }    
  }
  
  /**
   * A name search requires the name field to be enabled, no categories, and the word field
   * disabled.
   */
  private boolean isNameSearch()
  {
    return (nameField.enabled && categoryField.size() == 0 && wordField.enabled == false);  
  }
  
  private String getDestinationName()
  {
    // Without an origin, Lightpilot.gps.lastPosition must be non-null here.
    if (origin != null) return origin.getName();
    else return Lightpilot.gps.lastPosition.getDescription();
  }
  
  private String buildSearchTitle(int type, String subtitle, String sub2)
  {
    if (isNameSearch()) subtitle = nameField.getText();
    
    if (type == 2)
    {
      return Format.format("Söker %1 längs rutt", subtitle);
    }
    else return Format.format("Söker %1 i närheten av %2", subtitle, sub2);
  }

  /**
   * Any message is shown first, with #destName filled in. A single result launches directly;
   * several open the result screen. Either way, activation happens only when there was no message.
   * With no results and no message, the empty-result notice is shown.
   */
  public void onResponse(Event e, int eventId, Object data)
  {
    AlertList alerts = (AlertList)data;
    int resultCount = alerts.count();
    String message = alerts.message;

    if (message != null)
    {
      // Replace variables
      message = Format.replace(message, "#destName", getDestinationName());
      // Show popup with search result message
      Lightpilot.showMessage("Information", message, null);
    }
    
    // Any points in the alert-list?
    if (resultCount > 0)
    {
      SearchResultScreen resultScreen = (SearchResultScreen)Lightpilot.getScreen(9);
      resultScreen.setResults(alerts);
      
      if (resultCount == 1)
      {
        Launcher.launch(alerts.get(0), message == null, 0);
      }
      else
      {
        // Activate the search result screen when there are multiple alerts to show,
        // don't activate it if an additional notice is available
        Lightpilot.showScreen(9, message == null);
      }
    }
    else if (message == null) Lightpilot.showEmptyResult();    
  }
  
  /**
   * Skips the form. Responses go to screen 8, so this class's onResponse handles them, and
   * #destName uses whatever origin was last set.
   */
  public static void searchAlongRoute(int category, String title)
  {
    SearchRequest request = new SearchRequest();        
    request.category = category;
    request.type = 2;
    request.route = Lightpilot.navigator.getRoute();
    
    Lightpilot.showProgress(title, Event.createLocalSearch(request, Lightpilot.getScreen(8)));
  }
}
