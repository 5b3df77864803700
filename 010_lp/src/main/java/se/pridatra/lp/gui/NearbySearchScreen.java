package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.localsearch.Category;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class NearbySearchScreen extends BottomBarScreen
  {
  private ChoiceBox categoryBox, watBox, nameBox, extraBox;
  private boolean suppressUpdates;
  private int searchMode;
  private Destination origin;
  private Button searchButton;
  private Category[] fixedItems = null;

  public static void startSearch(int searchMode, Destination origin, Category[] fixedItems,
      String menuTitle)
    {
    NearbySearchScreen screen = (NearbySearchScreen)Lightpilot.getScreen(8);
    screen.setOrigin(searchMode, origin);
    screen.fixedItems = fixedItems;
    screen.setTitle(menuTitle, "findNearby_28x28");
    Lightpilot.showScreen(8, false);
    Dispatcher.refresh();
    }

  public NearbySearchScreen(ScreenHost scrhost)
    {
    super(scrhost, 9, 8);
    scrollable = true;
    categoryBox = new ChoiceBox(this, "Categorie", true);
    addItem(categoryBox);
    //Subcategory box, only shown for categories with subcategories
    watBox = new ChoiceBox(this, "Wat", true);
    watBox.visible = false;
    addItem(watBox);
    nameBox = ChoiceBox.create(this, "Naam", true, ChoiceBox.TYPE_NAME);
    extraBox = new ChoiceBox(this, "-", true);
    extraBox.visible = false;
    addItem(nameBox);
    addItem(extraBox);
    searchButton = new Button(this, "Zoeken", (short)18);
    addItem(searchButton);
    setTitle("", "findNearby_28x28");
    }

  public boolean layoutContent()
    {
    //Measure and layout screen content
    int w1 = getContentWidth();
    //Top margin
    int y = topMargin + 10;
    //Side margins
    int x = 10;
    int w = w1 - 20;
    
    //Category choicebox
    y += ListScreen.scrollUnits.height;
    categoryBox.setBounds(x, y, w, ListScreen.softKeyHeight);
    
    //What choicebox
    if (watBox.visible)
      {
      y += ListScreen.softKeyHeight + ListScreen.scrollUnits.height + 5 + 3;
      watBox.setBounds(x, y, w, ListScreen.softKeyHeight);
      }
    
    //Query string
    y += ListScreen.softKeyHeight + ListScreen.scrollUnits.height + 5 + 3;
    nameBox.setBounds(x, y, w, ListScreen.statusBarHeight);
    
    //Extra field
    if (extraBox.visible)
      {
      y += ListScreen.statusBarHeight + ListScreen.scrollUnits.height + 5 + 3;
      extraBox.setBounds(x, y, w, ListScreen.statusBarHeight);
      }
    
    //Search button
    int bw = searchButton.getPreferredWidth(w1 / 3);
    y = Math.max(viewHeight - bottomMargin - ListScreen.headerHeight - 50,
      y + ListScreen.softKeyHeight + 10);
    searchButton.setBounds((w1 - bw) / 2, y, bw, ListScreen.headerHeight);
    
    contentHeight = y + ListScreen.headerHeight + 10;
    scrollable = (contentHeight > viewHeight - bottomMargin);
    return true;
    }

  public Vector getExtraCommands()
    {
    Vector vector = new Vector();
    vector.addElement(new MenuCommand("Zoeken", (short)18));
    vector.addElement(new MenuCommand("Wissen", (short)19));
    return vector;
    }


  public void onShow()
    {
    //Set vectors in categoryBox
    int k = -1;
    Vector items = Category.categories;
    int saved = Settings.searchCategory;
    if (items != null)
      {
      k = 0;
      for (int i = 0; i < items.size(); i++)
        if (((Category)items.elementAt(i)).id == saved)
          {
          k = i;
          break;
          }
      
      categoryBox.setItems(items, k, (short)801, true);
      
      //Update the dependent fields without moving the focus
      suppressUpdates = true;
      handleCommand((short)801);
      handleCommand((short)800);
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
    g.setColor(Colors.palette[3]);
    //Always scroll by an item
    scrollStep = getSelectedItem().getHeight();
    super.paint(g);
    }

  public void setOrigin(int mode, Destination origin)
    {
    this.searchMode = mode;
    this.origin = origin;
    scrollY = 0;
    
    //Reset selected category
    Settings.searchCategory = -1;
    handleCommand((short)800);
    
    focusItem(categoryBox);
    layoutContent();
    }

  public void handleCommand(short cmd)
    {
    boolean nb = nameBox.visible;
    switch (cmd)
      {
      case 0:
        if (overlay != null)
          {
          //Close the overlay if one is shown
          overlay = null;
          setBacklight(false);
          }
        else
          if (hasCustomMenu())
            break;
          else
            Lightpilot.goBack();
        break;
        
      case 1:
      case 803:
        break;
        
      case 18:
        if (categoryBox.isExpanded() || watBox.isExpanded())
          return;
        else if (origin != null || Lightpilot.gpsState.hasFix())
          handleCommand((short)162);
        else
          {
          //No position!
          ConfirmPopup cp = new ConfirmPopup("Informatie",
              "Geen GPS-positie beschikbaar.\n\nEr zal nabij uw laatst bekende positie worden gezocht.",
              "OK", "Annuleren", this, (short)162, (short)7, (short)7, null);
          Lightpilot.showPopup(cp);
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
        Lightpilot.goBack();
        break;
        
      case 19:
        //Clear user query string
        nameBox.setText("");
        setBacklight(false);
        break;
        
      case 800:
        if (!suppressUpdates)
          {
          layoutContent();
          setBacklight(false);
          }
        break;
        
      case 801:
        boolean vis1 = extraBox.visible;
        boolean vis2 = watBox.visible;
        int wat = 0;
        Category category = (Category)categoryBox.getSelectedValue();
        if (category != null)
          {
          //Show name box if selected category provides free search
          nameBox.visible = category.allowsName;
          if (category.subcategories != null)
            {
            //Fill subcategory box with items
            Vector items = category.subcategories;
            int id = Settings.searchSubcategory;
            for (int i = 1; i < items.size(); i++)
              if (((Category)items.elementAt(i)).id == id)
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
          nameBox.label = isNameOnly() ? "Wat" : "Naam";
          
          //Set category id in search parameters
          int categoryId = category.id;
          if (fixedItems == null)
            Settings.searchCategory = categoryId;
          else
            Settings.presetCategory = categoryId;
          //Hide extra box
          extraBox.visible = false;
          
          //Only relayout if significant changes happened
          if (vis1 != extraBox.visible || nb != nameBox.visible || vis2 != watBox.visible)
            layoutContent();
          //Suppress this effect if filling elements from code
          if (!suppressUpdates)
            {
            //Move focus to the first visible input
            if (watBox.visible)
              focusItem(watBox);
            else
              if (nameBox.visible)
                focusItem(nameBox);
              else
                focusItem(searchButton);
            setBacklight(false);
            }
          }
        break;
        
      case 802:
        //Subcategory selected
        Settings.searchSubcategory = 0;
        if (watBox.getSelectedIndex() > 0)
          {
          Category sub = (Category)watBox.getSelectedValue();
          Settings.searchSubcategory = sub.id;
          nameBox.visible = sub.allowsName;
          }
        else
          nameBox.visible = true;
        //Only relayout if the name box visibility changed
        if (nb != nameBox.visible)
          layoutContent();
        if (!suppressUpdates)
          {
          if (nameBox.visible)
            focusItem(nameBox);
          else
            focusItem(searchButton);
          setBacklight(false);
          }
        break;
        
      default:
        super.handleCommand(cmd);
        break;
      }
    }

  private boolean isNameOnly()
    {
    return nameBox.visible && categoryBox.getSelectedIndex() == 0 && !watBox.visible;
    }

  private String originName()
    {
    return (origin != null ? origin.getName() : Lightpilot.gpsState.lastPosition.getDescription());
    }

  private String buildSearchTitle(int searchMode, String category, String origin)
    {
    //Special title if no category box shown
    if (isNameOnly())
      category = nameBox.getText();
    //Build title depending on search mode
    String title;
    if (searchMode == 2)
      title = Formatter.format("Zoekt %1 langs route", category);
    else
      title = Formatter.format("Zoekt %1 nabij %2", category, origin);
    return title;
    }

  private void doSearch()
    {
    SearchQuery q = new SearchQuery();
    Category item = (Category)
      (watBox.visible && watBox.getSelectedIndex() > 0 ? watBox.getSelectedValue() : categoryBox.getSelectedValue());
    q.categoryId = item.id;
    if (nameBox.visible)
      q.name = nameBox.getText();
    String name = null;
    switch (searchMode)
      {
      case 0:
        q.mode = 1;
        if (origin == null)
          {
          q.position = Lightpilot.gpsState.lastPosition;
          name = Lightpilot.gpsState.lastPosition.getDescription();
          }
        else
          {
          q.destination = origin;
          q.position = origin.position;
          name = origin.getName();
          }
        break;
        
      case 1:
        q.mode = 2;
        q.route = Lightpilot.navigator.getRoute();
        name = "Langs route";
        break;
      }
    
    //Start searching if all the required elements have been entered 
    Lightpilot.saveSettings();
    if (q.isValid())
      {
      //Set optional free search parameters
      if (extraBox.visible)
        {
        q.extraText = extraBox.getText();
        q.extraIndex = extraBox.getSelectedIndex();
        }
      //Make search for interest points
      RequestTask rt = RequestTask.create(q, this);
      Lightpilot.runRequest(
          buildSearchTitle(q.mode, item.toString(), name), rt);
      }
    else
      Lightpilot.showMessage("Informatie", "Geef een geldige merknaam op.", null);
    }

  public void onEvent(RequestTask t, int event, Object data)
    {
    ItemList list = (ItemList)data;
    int size = list.size();
    String msg = list.message;
    if (msg != null)
      {
      msg = Formatter.replace(msg, "#destName", originName());
      Lightpilot.showMessage("Informatie", msg, null);
      }
    if (size > 0)
      {
      ListPage lp = (ListPage)Lightpilot.getScreen(9);
      lp.setList(list);
      if (size == 1)
        ItemDetailScreen.showSingleItem(list.getItem(0), msg == null, 0);
      else Lightpilot.showScreen(9, msg == null);
      }
    else
      if (msg == null)
        Lightpilot.showNoResults();
    }


  public static void startRouteSearch(int itemCode, String menuTitle)
    {
    SearchQuery q = new SearchQuery();
    q.categoryId = itemCode;
    q.mode = 2;
    q.route = Lightpilot.navigator.getRoute();
    RequestTask rt = RequestTask.create(q,
        Lightpilot.getScreen(8));
    Lightpilot.runRequest(menuTitle, rt);
    }
  }
