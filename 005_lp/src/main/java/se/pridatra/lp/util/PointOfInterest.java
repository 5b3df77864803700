/*
 * Models a saved or found place and ties it into the app's menus, screens and network requests.
 * The stream constructor and write() use the same field order, so a written POI can be read back.
 * compareWith() orders lists either by a folder/title key or by distance. buildMenu() and
 * buildFullMenu() create MenuCommand entries whose command ids come back into onAction(), which
 * opens screens, dialogs or requests. Results of those requests return through onResult(),
 * onTextEntered() and onEvent(), and the shared context/useContext pair picks which route
 * controller the menu items consult.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteController;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.CommandTarget;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemEditScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.PlaceDetailScreen;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.ProgressFrame;
import se.pridatra.lp.gui.RouteDialog;
import se.pridatra.lp.gui.SearchScreen;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.Icon;

public class PointOfInterest implements ListItem, Icon, CommandTarget, ActionListener {
  // Section: Data
  // Persistent fields

  // 0 if the POI has no remote id
  public int remoteId = 0;

  // Kind of POI; selects the icon and the available menu items
  public byte kind = 4;

  // Time when the POI was saved, in seconds
  public int savedTime = 0;

  /**
   * Serialized only inside the remote-id block, so a POI with remoteId 0 loses these flags on a
   * write/read round trip.
   */
  public boolean locked = false;
  public boolean pinned = false;

  /**
   * Mapped by getVisibilityOrder() to 0 for visible and 1 for hidden; written only when write() is
   * called with useVisible set.
   */
  public boolean visible = true;

  /**
   * Most methods read this through getTitle(), so a subclass overriding getTitle() changes
   * equality, sort order, display and serialization; onResult() assigns it directly.
   */
  protected String title = null;
  public String label = null;
  public byte sortOrder = 1;

  /**
   * Kept as a single byte that is read from and written back to the stream unchanged.
   */
  private byte flags = 0;
  public String tags  = null; // ';'-separated list, shown as menu items
  public String website = null; // Optional web address
  public String folder = null; // Folder used as sort prefix

  public String description = null;
  public AddressData address = null;

  public Coordinate position = null;
  public boolean changed = false;
  public int extra = 0;



  // Transient fields

  public Image icon = null;
  public int iconIndex = 0;

  public String phone = null;

  public String subtitle = null;

  public String customLabel = null;

  public int listIndex = -1;

  /**
   * When useContext is true, addMainItems() asks context instead of the global route controller,
   * and addRouteItem() skips its open-screen check.
   */
  private RouteController context = null;
  private boolean useContext = false;

  //
  // Section: Plain accessors
  //

  public String getTitle() {
    return title;
  }

  public void setTitle(String t) {
    title = t;
  }

  public void updateSavedTime() {
    // Seconds since the epoch, narrowed to int to match the stream format.
    savedTime = (int)( System.currentTimeMillis() / 1000 );
  }

  //
  // Section: Methods and utilities
  //

  public PointOfInterest(){}

  /**
   * Copies descriptive data and icon, not remoteId, savedTime, locked, pinned, label or transient
   * list state, so the copy starts as an unsaved POI of the given kind; address and position are
   * shared references.
   */
  public PointOfInterest(PointOfInterest src, byte kind) {
    this.kind = kind;
    title = src.getTitle();
    tags = src.tags;
    website = src.website;
    folder = src.folder;
    description = src.description;
    address = src.address;
    position = src.position;
    extra = src.extra;
    icon = src.icon;
    iconIndex = src.iconIndex;
  }

  // Reads a POI from a stream; savedTime is stored relative to refTime.
  public PointOfInterest( DataInputStream in, DataReader reader, int refTime, int dataVersion ) throws IOException
  {
    // Counts the fixed-size bytes read here for the traffic counter: 7 more for the remote-id
    // block and 4 more for extra; strings go through reader.
    int len = 13; // total bytes read
    this.remoteId = in.readInt();
    // The field order must match write() exactly, since the stream carries no field tags.
    if (this.remoteId != 0) {
      this.savedTime = refTime + in.readInt();
      this.locked = in.readBoolean();
      this.pinned = in.readBoolean();
      this.visible = in.readBoolean();
      len += 7;
    }
    this.title = reader.readString(in);
    this.flags = in.readByte();
    this.tags = reader.readString(in);
    this.website = reader.readString(in);
    // Older data versions lack extra (before 6) and folder (before 7); those fields then keep
    // their defaults of 0 and null.
    if (dataVersion >= 6) {
      this.extra = in.readInt();
      len += 4;
    }
    if (dataVersion >= 7)
      this.folder = reader.readString(in);
    this.description = reader.readText(in);

    // A boolean presence flag precedes the optional address, the same flag write() emits.
    if (in.readBoolean())
      this.address = new AddressData(in, reader);

    int lat = in.readInt();
    int lng = in.readInt();
    this.position = new Coordinate( lat, lng );

    // Only counted when the reader is set to track traffic.
    if (reader.countTraffic)
      Request.trafficBytes += len;
  }

  public PointOfInterest(byte new_kind, String new_title, AddressData new_address, Coordinate new_position) {
    kind = new_kind;
    title = new_title;
    address = new_address;
    position = new_position;
  }

  // Writes the POI; a non-zero refTime makes savedTime relative to it.
  public void write(DataOutputStream out, int refTime, boolean useVisible) throws IOException {
    out.writeInt(remoteId);
    if (remoteId != 0) {
      // A zero refTime writes savedTime unchanged; otherwise the stored value is derived from
      // savedTime - refTime.
      int t = (refTime == 0)? savedTime : Math.min(0, savedTime - refTime);
      out.writeInt(t);
      out.writeBoolean(locked);
      out.writeBoolean(pinned);
      if (useVisible)
        out.writeBoolean(visible);
    }
    DataReader.writeString(out, getTitle());
    out.writeByte(flags);
    DataReader.writeString(out, tags);
    DataReader.writeString(out, website);
    // extra and folder are always written, so the output has the layout readers expect when
    // dataVersion is 7 or higher.
    out.writeInt(extra);
    DataReader.writeString(out, folder);

    DataReader.writeText(out, description);

    out.writeBoolean(address != null);
    if (address != null) {
      address.write( out );
    }

    // A missing position is written as latitude and longitude 0.
    out.writeInt( ( position == null ) ? 0 : position.getLatitude() );
    out.writeInt( ( position == null ) ? 0 : position.getLongitude() );
  }

  public boolean hasRemoteId() {
    return remoteId != 0;
  }

  // Icon implementation for small POI icons
  public void drawIcon(Graphics g, int x, int y, int scalePerc) {
    String id;

    // The kind picks the image id; kind 8 draws nothing and any kind not listed uses the generic
    // address image.
    switch (kind) {
      case 4:
        id = "favourite_22x22";
        break;
      case 5:
        id = "addressSearch_22x22";
        break;
      case 6:
        id = "addressReceived_22x22";
        break;
      case 8:
        // No icon for this kind
        return;
      case 9:
        id = "mapCar_22x22";
        break;
      default:
        id = "address_22x22";
        break;
    }

    TextUtil.drawImage(g, x, y, id, scalePerc);
  }

  public void drawAt(Graphics g, ScreenPoint pos) {
    // Map markers always use scale 3, independent of the caller.
    drawIcon(g, pos.x, pos.y, 3);
  }
  public void paintOverlay(Graphics g, ScreenPoint pos) {
    // Empty default implementation.
  }
  public boolean isSelectable() {
    return false;
  }

  // Mode 0 compares by folder and title, any other mode by distance.
  public int compareWith(Object o, int mode) {
    // The cast throws ClassCastException if the list mixes in non-POI items.
    PointOfInterest rhs = (PointOfInterest) o;
    if (mode == 0)
      return sortKey().compareTo(rhs.sortKey());
    else
      return distance() - rhs.distance();
  }

  // Sorting by folder, then by title.
  private String sortKey() {
    // For example folder "Work" and title "Office" give "work/office", and no folder gives
    // "/office"; because '/' sorts before digits and letters, unfiled POIs come ahead of folders
    // with such names.
    String key = (folder != null)? folder+'/'+getTitle() : "/"+getTitle();
    return key.toLowerCase();
  }


  public Coordinate findPosition() {
    // No varying origin for Favourites & other POIs.
    return null;
  }

  public final int distance() {
    // Distance from the origin given by findPosition(),
    // or from the current GPS position if there is none
    Coordinate pos = findPosition();
    if (pos == null)
      pos = Lightpilot.gps.lastFix;
    // POIs without a position get a fixed large distance, so distance sorting puts them last.
    return (position != null)? pos.distanceTo(position) : 100000000;
  }

  public boolean equals(Object other) {
    if (other instanceof PointOfInterest) {
      PointOfInterest p = (PointOfInterest)other;
      // Two POIs are equal when title, address and position all match through TextUtil.equal;
      // kind, remoteId and description are ignored.
      return TextUtil.equal(p.getTitle(), getTitle())
          && TextUtil.equal(p.address, this.address)
          && TextUtil.equal(p.position, this.position);
    } else {
      return false;
    }
  }

  public String toString() {
    return getTitle();
  }

  // Build a descriptive name from custom label, address or position
  public String getDisplayName() {

    // Precedence is custom label, then address, then formatted coordinates, else null.
    if (customLabel != null) {
      return customLabel;
    } else if (address != null) {
      // Use the short version if the title already shows the full address
      String a = getTitle();
      // If the title already equals the full address text, the shorter address form avoids showing
      // the same string twice.
      if (a != null && a.equals(address.getText())) {
        return address.shortText;
      } else {
        return address.getText();
      }
    } else if (position != null) {
      // Pick up coordinate
      StringBuffer sb = new StringBuffer();
      sb.append(position.formatLatitude());
      sb.append(", ");
      sb.append(position.formatLongitude());
      return sb.toString();
    } else {
      // No address, position, custom label? Then it cannot be shown
      return null;
    }
  }
  public String getDistanceText() {
    // Needs both a position and a current GPS fix, else no distance text is shown.
    if (position != null && Lightpilot.gps.hasFix()) {
      int dist = distance();
      return TextUtil.formatDistance(dist, false);
    }
    return null;
  }

  public int getVisibilityOrder() {
    return (visible)? 0 : 1;
  }

  public short getTypeCode() {
    return 13;
  }

  public boolean isShortText() {
    // Short means under 40 characters with no line break.
    return description != null && description.length() < 40 && description.indexOf('\n') == -1;
  }


  //
  // Section: ListItem implementation
  //

  /**
   * Builds a popup menu
   * @return A menu consisting of items performing common operations on this POI.
   */
  public Vector buildMenu(int editModeDummy) {
    // editModeDummy 3 is treated as hidden and 6 as received; kind 9 and search results in state 1
    // or 2 omit the main routing items.
    Vector items = new Vector();

    boolean isCar = kind == 9;
    boolean isHidden = editModeDummy == 3;
    boolean isReceived = editModeDummy == 6;

    SearchResult res = (this instanceof SearchResult)? (SearchResult)this : null;
    boolean isArrived = res != null && res.state == 1;
    boolean isPosting = res != null && res.state == 2;

    if (!isCar && !isArrived && !isPosting)
      addMainItems( items, false );

    if (!isHidden) {
      addRouteItem( items );
    }
    
    if (isHidden)
      addSaveItem( items );

    if (isHidden && isCar)
      addShareItem( items );

    // Command 13 opens the detail view; onMenuClick() skips the popup when this is the only item.
    if (!isReceived)
      items.addElement(new MenuCommand(Strings.text[230], (short) 13, Colors.details));

    if (isHidden && !isArrived && !isPosting) {
      addTrackItem( items );
    }
    return items;
  }

  // Add main items like Route from, Route to and Go here
  // @param forDetail selects the texts used for a detail menu
  private void addMainItems(Vector items, boolean forDetail) {
    // The controller decides whether to offer "add to route" (while navigating) or
    // start-navigation entries.
    RouteController nav;
    if (useContext)
      nav = context;
    else
      nav = Lightpilot.getRouteController();
    Route route = nav.getRoute();
    boolean inRoute = (route != null) && route.contains(this);

    if (position != null) {
      if (nav.isNavigating()) {
        if (!inRoute) {
          // While navigating, a POI not yet on the route gets command 150 (RouteDialog); route
          // type 7 uses another text and colour.
          if (nav.getRoute().getType() == 7)
            items.addElement(new MenuCommand(Strings.text[145], (short) 150, Colors.secondaryAction) );
          else
            items.addElement(new MenuCommand(Strings.text[144], (short) 150, Colors.primaryAction) );
        }
      } else {
        // Commands 2 and 140 are the same in both modes; only the label texts differ for a detail
        // menu.
        if (forDetail) {
          items.addElement(new MenuCommand(Strings.text[142], (short) 2, Colors.primaryAction));
          items.addElement(new MenuCommand(Strings.text[143], (short) 140, Colors.secondaryAction));
        } else {
          items.addElement(new MenuCommand(Strings.text[140], (short) 2, Colors.primaryAction));
          items.addElement(new MenuCommand(Strings.text[141], (short) 140, Colors.secondaryAction));
        }
      }
    }
  }

  public void onMenuClick(int editMode, int keyKind, boolean isPointer, Request req) {
    // Keys 1 to 3 are shortcuts: 3 sets this as destination, 2 and 1 send 168 and 169, which
    // onAction() forwards to the controller.
    if (keyKind == 3) {
      onAction((short) 3, null);
    } else if (keyKind == 2) {
      onAction((short) 168, null);
    } else if (keyKind == 1) {
      onAction((short) 169, null);
    } else {
      // editMode 8 always shows the detail screen directly instead of a popup.
      Vector items = buildMenu(editMode);

      // Open the menu unless its only item is the detail view; then show the details directly.
      if (editMode != 8 && (items.size() != 1
        || ((MenuCommand)items.elementAt(0)).commandId != 13))
      {
        openMenu(editMode, isPointer, req);
      }
      else {
        PlaceDetailScreen.showItem(this, false, 0, keyKind);
      }
    }
  }

  // Build a larger set of possible actions for the popup menu of a detail view.
  public Vector buildFullMenu( int menuId, int pageMode, TitledScreen titledScreen ) {
    // Unlike buildMenu(), the item set is chosen from kind, position and search-result state, plus
    // the titled screen for the weather entry.
    Vector items = new Vector();

    SearchResult res = (this instanceof SearchResult)? (SearchResult)this : null;
    boolean isArrived = res != null && res.state == 1;
    boolean isPosting = res != null && res.state == 2;

    boolean isFavourite = kind == 4;
    boolean isSearch = kind == 5;
    boolean isReceived = kind == 6;
    boolean positionKnown = position != null;
    boolean isCar = kind == 9;

    if (positionKnown) {
      Vector mainItems = new Vector();

      if (!isCar && !isArrived && !isPosting) {
        addMainItems(mainItems, true);

        // Two or more main items are grouped under one submenu entry with command -1; a single one
        // is added directly.
        if (mainItems.size() > 1)
          items.addElement( new MenuCommand(Strings.text[246],
            (short) -1, Colors.primaryAction, null, mainItems, 0) );
        else if (mainItems.size() == 1)
          // No hierarchy, flatten
          items.addElement(mainItems.elementAt(0));
      }

      addRouteItem( items );

      addSaveItem( items );
    }

    addShareItem( items );

    if (positionKnown && isFavourite) {
      items.addElement(new MenuCommand(Strings.text[218], (short) 94, "editInfo_28x28"));
    }

    // Delete
    if (isSearch || isReceived || isFavourite) {
      items.addElement( new MenuCommand(Strings.text[159], (short) 12, Colors.delete) );
    }

    // pageMode 4 leaves out "find nearby"; search results in state 1 or 2 leave out nearby and
    // weather.
    if (positionKnown && pageMode != 4
      && !isArrived && !isPosting )
      items.addElement(new MenuCommand(Strings.text[108], (short) 20, "findNearby_40x40") );

    // Add Weather entry
    if (positionKnown && !isArrived && !isPosting)
      addWeatherItem(items, menuId, titledScreen);

    if (website != null)
      items.addElement(new MenuCommand(Strings.text[184], (short) 25, Colors.website) );

    addTagItems(items, menuId, tags);

    if (!isArrived && !isPosting) {
      addTrackItem( items );
    }

    return items;
  }

  private void addRouteItem(Vector items) {

    // The && binds tighter than ||: a position is required, and then either useContext or neither
    // an open nor a current screen with id 3.
    if (position != null && (useContext
        || !Lightpilot.isScreenOpen(3) && Lightpilot.getCurrentScreenId() != 3)) {
      items.addElement( new MenuCommand(Strings.text[137], (short) 3, Colors.destination));
    }

  }

  private void addTagItems(Vector items, int menuId, String tags) {
    // Add saved tags; max 5...
    if (tags != null) {
      DelimitedList tagList = new DelimitedList(tags, ';');
      // At most five tags become items, with commands 142 to 146; onAction() maps cmd - 142 back
      // to the tag's index.
      for (int i = 0; tagList.hasMore() && i < 5; i++) {
        String txt = tagList.next();
        String title = TextUtil.format(173, txt);
        MenuCommand cmd = new MenuCommand(title, (short) (142+i), Colors.tag);
        items.addElement( cmd );
      }
    }
  }

  public void addWeatherItem( Vector items, int menuId, TitledScreen titledScreen ) {
    // Add a weather item unless the detail screen already shows the weather
    boolean hasWeather = false;
    if (titledScreen != null) {
      // Only a PlaceDetailScreen can report that it already shows weather; any other screen gets
      // the weather item.
      if (titledScreen instanceof PlaceDetailScreen) {
        hasWeather = ((PlaceDetailScreen)titledScreen).showsWeather();
      }
    }
    if (!hasWeather)
      items.addElement( new MenuCommand(Strings.text[226], (short) 110, "weather_40x40") );
  }

  public void addSaveItem(Vector items) {

    SearchResult s = (this instanceof SearchResult)? (SearchResult)this : null;
    boolean isArrived = s != null && s.state == 1;

    // Save is offered only for unsaved, non-favourite POIs with a position; for example a search
    // result in state 1 gets no save item.
    if (!hasRemoteId()
      && kind != 4 && position != null && !isArrived)
    {
      items.addElement(new MenuCommand(Strings.text[154], (short) 8, "save_28x28") );
    }

  }

  public void addShareItem(Vector items) {
    SearchResult s = (this instanceof SearchResult)? (SearchResult)this : null;
    boolean isArrived = s != null && s.state == 1;
    boolean isPosting = s != null && s.state == 2;
    if (!isArrived && !isPosting) {
      items.addElement(new MenuCommand(Strings.text[234], (short) 148, Colors.share) );
    }
  }

  private void addTrackItem(Vector items) {
    if (kind != 9) {
      if ( canRoute() ) {
        items.addElement(new MenuCommand(Strings.text[166], (short) 23, Colors.track));
      }
    }
  }

  // Open the popup menu for this item, or its detail screen if there is no menu.
  public void openMenu(int mode, boolean isKeyboard, Request req) {

    // Runs first so account values and the favourites cache are updated before the menu is shown.
    commitEdits();

    // Mode 6 opens a menu even without a position; otherwise a positionless POI goes straight to
    // the detail screen.
    if (position  != null || mode == 6) {
      Vector items = buildMenu( mode );
      PopupMenu menu = new PopupMenu(this, getTitle(), items, 0, false);
      menu.request = req;

      // Keyboard use without an address swaps in a reverse lookup; its result arrives in
      // onResult(), which fills address and retitles the menu.
      if (isKeyboard && address == null)
        menu.request = Request.createReverseLookup(position, this);

      // An empty item list falls back to the detail screen instead of showing an empty popup.
      if (items.size() > 0)
        Lightpilot.show(menu);
      else
        PlaceDetailScreen.showItem(this, false, 0, Lightpilot.controller.getMode());
    }
    else {
      PlaceDetailScreen.showItem(this, false, 0, Lightpilot.controller.getMode());
    }
  }

  public int getMenuMode() {
    int mode = Lightpilot.controller.getMode();
    // Controller modes 1, 2 and 3 always give menu mode 2; other modes give 1 only when a position
    // is known.
    if (mode == 2 || mode == 1 || mode == 3) {
      return 2;
    } else {
      return (position == null)? 2 : 1;
    }
  }

  //
  // Section: CommandTarget implementation
  //

  public void onResult(Request req, int cmd, Object result) {
    // The result is a five-element array: ok text, cancel text, given answer, expected answer and
    // an Integer ignore-case flag.
    if (cmd == 24) {
      Object[] fields = (Object[]) result;
      String okAnswer = (String)fields[0];
      String cancelAnswer = (String)fields[1];
      String answer = (String)fields[2];
      String expected = (String)fields[3];
      int ignoreCase = ((Integer)fields[4]).intValue();

      boolean isOk = true;
      if (expected != null)
        isOk = TextUtil.matches(expected, answer, ignoreCase);
      String msg = (isOk)? okAnswer : cancelAnswer;
      if (msg != null)
        Lightpilot.showMessage(Strings.text[5], msg, null);
      else
        Lightpilot.goBack();
    }
    else {
      // Any other command is treated as a reverse lookup result carrying an AddressData.
      address = (AddressData) result;
      BaseScreen focus = Lightpilot.currentScreen;
      NavigationScreen p = (NavigationScreen) Lightpilot.getScreen(3);
      float scale = p.getScale();
      String addDest = address.format(scale);
      // Only a title still equal to the placeholder text 33 is replaced by the formatted address;
      // user-given titles stay.
      if (Strings.text[33].equals(getTitle()))
        title = addDest;
      if (focus != null && focus instanceof PopupMenu) {
        focus.title = addDest;
      }

      Lightpilot.getMapView().refresh(false, false);
    }
  }

  public void onAction(short cmd, Object result) {
    if (cmd == 2) {
      // Routing uses the route mode from Settings; command 140 below uses route mode 7 instead.
      ProgressFrame.openItem(this, Settings.routeMode);
    }
    else if (cmd == 3) {
      NavigationScreen p = (NavigationScreen) Lightpilot.getScreen(3);
      p.setDestination(this, true);
    }
    else if (cmd == 8) {
      ItemEditScreen.showItem( this, Strings.text[154], 0 );
    }
    else if (cmd == 12) {
      // Ask for confirmation before removing
      Lightpilot.show(new ConfirmDialog(Strings.text[606], TextUtil.format(607, getTitle()),
        Strings.text[149], Strings.text[150], this, (short) 38, (short) -1, (short) -1, null));
    }
    else if (cmd == 13) {
      PlaceDetailScreen.showItem(this, false, 0, Lightpilot.controller.getMode());
    }
    else if (cmd == 20) {
      SearchScreen.openSearch(-1, 0, this, null, Strings.text[108]);
    }
    else if (cmd == 23) {
      // Set car position
      GpsFix carPos = new GpsFix(position.latitude, position.longitude, 0);
      // Treats this POI's position as a GPS fix with source value 4, so distance() and canRoute()
      // then see it as lastFix.
      Lightpilot.gps.setFix(carPos, 4);

      // 5 second dialog
      Lightpilot.showMessage(Strings.text[166], Strings.text[499], null).closeAfter(5000L);
    }
    else if (cmd == 25) {
      String uri = this.website;
      if (!uri.startsWith("http://") && !uri.startsWith("https://"))
        uri = "http://"+uri;
      TextUtil.openUrl(uri);
    }
    else if (cmd == 38) {
      try {
        NavigationScreen p = (NavigationScreen)Lightpilot.getScreen(3);
        // Reached from the confirmation dialog opened for command 12, which is given this object
        // and command 38; errors are logged, not rethrown.
        p.removePoint(this);

        if (kind == 5) {
          // Kind 5 entries live in the searched list, every other kind is removed from the
          // favourites.
          FavouritesScreen.getInstance().removeSearched(this);
        }
        else
          FavouritesScreen.getInstance().removeFavourite(this);
        // Notifies the controller with command 159 after removal, then shows a five-second notice.
        Lightpilot.controller.onAction((short) 159, null);
        Lightpilot.showMessage(Strings.text[5], Strings.text[388], null).closeAfter(5000L);
      }
      catch(Exception e) {
        Lightpilot.logError("Remove", e);
      }
    }
    else if (cmd == 94) {
      ItemEditScreen.showItem( this, Strings.text[218], 0 );
    }
    else if (cmd == 110) {
      // Weather needs the detail screen (id 6); it is opened first unless already current, then
      // asked to handle command 110.
      if (Lightpilot.getCurrentScreenId() != 6)
        PlaceDetailScreen.showItem(this, true, 1, 0);
      Lightpilot.getScreen(6).onAction((short) 110, null);
    }
    else if (cmd == 133) {
      // The input is tagged with command 148, so the entered text arrives in onTextEntered().
      Lightpilot.showTextInput(this, (short) 148, Strings.text[61],
        ChoiceWidget.INPUT_ANY, 80, Strings.text[201], null, "");
    }
    else if (cmd == 140) {
      ProgressFrame.openItem(this, 7);
    }
    else if (cmd >= 142 && cmd <= 146) {
      // A tag item; the command encodes the tag's index
      DelimitedList tagList = new DelimitedList(tags, ';');
      // For example tags "a;b;c" and cmd 143 walk to index 1 and open tag "b"; a command past the
      // last tag does nothing.
      int count = 0;
      while (tagList.hasMore()) {
        String tag = tagList.next();
        if (count == cmd-142) {
          TextUtil.openTag(tag);
          break;
        }
        count++;
      }
    }
    else if (cmd == 148) {
      // Sharing first asks for confirmation; the dialog is given command 133, which opens the text
      // input handled above.
      Lightpilot.show(new ConfirmDialog(Strings.text[234], Strings.text[422],
        Strings.text[149], Strings.text[150], this, (short) 133, (short) -1, (short) -1, null));
    }
    else if (cmd == 150) {
      RouteDialog.open( true, this );
    }
    else {
      // Unknown commands, including 168 and 169 from onMenuClick(), are passed on to the global
      // controller.
      Lightpilot.controller.onAction(cmd, null);
    }
  }


  public void onTextEntered(short cmd, String value) {
    // Empty or whitespace-only input starts no request.
    if (cmd == 148 && value != null && !value.trim().equals("")) {
      Request req = Request.createSearch(this, this, value, null, null, null);
      Lightpilot.startRequest(Strings.text[260], req);
    }
  }

  public void onEvent(Request req, int cmd, int subCmd, Object result) {
    // Only command 24 events are passed to the global result handler; others are ignored.
    if (cmd == 24) {
      Lightpilot.handleResult(subCmd, result);
    }
  }

  public boolean canRoute() {
    boolean hasPosition = position!=null;
    byte fixState = Lightpilot.gps.lastFix.fixState;
    // Fix states 1 and 2 count as standing; tracking is offered only then, with a position, and
    // while tracking is not active.
    boolean isStanding = fixState == 2 || fixState == 1;
    boolean canRoute = isStanding && hasPosition && !Lightpilot.tracking.isActive();
    return canRoute;
  }

  public void commitEdits() {
    if (address != null) {
      // A non-empty account value in the address is stored in Account and the settings saved right
      // away.
      if (address.accountValue != null && address.accountValue.length() > 0) {
        Account.set(address.accountKey, address.accountValue);
        Lightpilot.saveSettings();
      }

      if (position != null) {
        // Only POIs with an address and position, not received (kind 6) and without a remote id,
        // are added to the favourites screen's cache.
        if (kind != 6 && !hasRemoteId()) {
          FavouritesScreen fav = (FavouritesScreen) Lightpilot.getScreen(2);
          fav.addToCache( this );
        }
      }
    }
  }

  public int getPriority() {
    return 0;
  }

  public boolean isBold() {
    // Descriptions starting with the "<b>" marker are shown bold.
    return description != null && description.startsWith("<b>");
  }

  // A POI for the current GPS position
  public static PointOfInterest createDefault() {
    // Uses the last fix both as position and as source of the title, with kind 9 so menus treat it
    // as the car entry.
    GpsFix fix = Lightpilot.gps.lastFix;
    return new PointOfInterest((byte) 9, fix.getName(), null, fix);
  }
}
