/*
 * Represents a named map place: a favourite, a search or received address, or the current
 * position. It carries contact details, a folder, a note, an address annotation and coordinates.
 * Places are read from and written to a binary stream whose optional fields depend on the saved
 * flag and the format version. They sort by folder and name or by distance from the GPS fix.
 * Places build context menus whose entries depend on the type, the routing session and local
 * search results; `doCommand` carries out the chosen entries and opens dialogs whose answers come
 * back as further commands.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.EventQueue;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Callback;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.gui.LocalSearchForm;
import se.pridatra.lp.gui.WaypointListScreen;
import se.pridatra.lp.gui.LoadingScreen;
import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.Dialog;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.Navigator;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.RouteScreen2;
import se.pridatra.lp.gui.Screens;
import se.pridatra.lp.gui.TitleBarScreen;
import se.pridatra.lp.localsearch.LocalSearchPlace;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.MenuHandler;

public class Place
  implements Sortable, ListItem, Callback, MenuHandler {
  /**
   * Non-zero marks the place as saved; only then are the saved time and the upload, change and
   * visibility flags stored in the stream.
   */
  public int saved;
  public byte type;
  /**
   * Seconds since the epoch, as set by `updateSavedTime`; in the stream it is stored relative to a
   * caller-supplied time base.
   */
  public int savedTime;
  public boolean uploaded;
  public boolean changed;
  public boolean visible;
  public String nameOverride;
  public byte category;
  protected String name;
  private byte flags;
  public String phoneNumbers;
  public String website;
  public String folder;
  public String note;
  public Annotation location;
  public Coordinate coords;
  public boolean selected;
  public int iconIndex;
  public Image icon;
  public int index;
  public String label;
  public String hint;
  public String displayName;
  /**
   * Starts at -1.
   */
  public int selectedIndex;
  /**
   * Routing session used by `addRouteItems` when `usesLocalSession` is set; otherwise the
   * application's active session is used.
   */
  private EventQueue session;
  private boolean usesLocalSession;
  public Place()
  {
    this.saved = 0;
    this.type = 4;
    this.savedTime = 0;
    this.uploaded = false;
    this.changed = false;
    this.visible = true;
    this.nameOverride = null;
    this.category = 1;
    this.name = null;
    this.flags = 0;
    this.phoneNumbers = null;
    this.website = null;
    this.folder = null;
    this.note = null;
    this.location = null;
    this.coords = null;
    this.selected = false;
    this.iconIndex = 0;
    this.icon = null;
    this.index = 0;
    this.label = null;
    this.hint = null;
    this.displayName = null;
    this.selectedIndex = -1;
    this.session = null;
    this.usesLocalSession = false;
  }

  /**
   * Copies content but not saved state: `saved`, `savedTime`, `flags`, `category` and
   * `displayName` keep the defaults from `this()`. The name comes through `getName()`, so a
   * subclass override of the source's name is what gets copied.
   */
  public Place(Place source, byte placeType)
  {
    this();
    this.type = placeType;
    this.name = source.getName();
    this.phoneNumbers = source.phoneNumbers;
    this.website = source.website;
    this.folder = source.folder;
    this.note = source.note;
    this.location = source.location;
    this.coords = source.coords;
    this.iconIndex = source.iconIndex;
    this.icon = source.icon;
    this.index = source.index;
  }

  public Place(DataInputStream stream, DataReader reader, int timeBase, int version) throws IOException {
    this();
    // The count grows by 7 for the saved block (one int and three booleans) and by 4 for the icon
    // index int; it is added to `Connection.bytesRead` only when the reader asks for counting.
    int byteCount = 13;
    this.saved = stream.readInt();
    if (this.saved != 0) {
      // Stored times are offsets, so the caller's time base is added back to get absolute seconds.
      this.savedTime = (timeBase + stream.readInt());
      this.uploaded = stream.readBoolean();
      this.changed = stream.readBoolean();
      this.visible = stream.readBoolean();
      byteCount += 7;
    }
    this.name = reader.readString(stream);
    this.flags = stream.readByte();
    this.phoneNumbers = reader.readString(stream);
    this.website = reader.readString(stream);
    // older formats lack the icon index and the folder
    if (version >= 6) {
      this.iconIndex = stream.readInt();
      byteCount += 4;
    }
    // Before version 7 the folder stays null, so the place sorts under the root key "/" in
    // `compareWith`.
    if (version >= 7) this.folder = reader.readString(stream);
    this.note = reader.readText(stream);
    if (stream.readBoolean()) this.location = new Annotation(stream, reader);
    int latitude = stream.readInt();
    int longitude = stream.readInt();
    // Coordinates are always present in the stream, even for places without an annotation.
    this.coords = new Coordinate(latitude, longitude);
    if (reader.countBytes) Connection.bytesRead += byteCount; 
  }

  public Place(byte placeType, String placeName, Annotation placeLocation, Coordinate placeCoords) {
    this();
    this.type = placeType;
    this.name = placeName;
    this.location = placeLocation;
    this.coords = placeCoords;
  }

  /**
   * Field order must match the reading constructor. The icon index and folder are always written,
   * so output follows the newest layout whatever version was read.
   */
  public void write(DataOutputStream stream, int timeBase, boolean writeVisibility) throws IOException {
    stream.writeInt(this.saved);
    if (this.saved != 0) {
      stream.writeInt(timeBase == 0 ? this.savedTime : Math.min(0, this.savedTime - timeBase));
      stream.writeBoolean(this.uploaded);
      stream.writeBoolean(this.changed);
      if (writeVisibility) stream.writeBoolean(this.visible); 
    }
    DataReader.writeString(stream, getName());
    stream.writeByte(this.flags);
    DataReader.writeString(stream, this.phoneNumbers);
    DataReader.writeString(stream, this.website);
    stream.writeInt(this.iconIndex);
    DataReader.writeString(stream, this.folder);
    DataReader.writeText(stream, this.note);
    stream.writeBoolean(this.location != null);
    if (this.location != null) this.location.write(stream);
    // A missing coordinate is written as 0,0, so it reads back as a real coordinate rather than
    // null.
    stream.writeInt(this.coords == null ? 0 : this.coords.getLatitude());
    stream.writeInt(this.coords == null ? 0 : this.coords.getLongitude());
  }

  public String getName() {
    return this.name;
  }

  public void setName(String newName) {
    this.name = newName;
  }

  public void updateSavedTime() {
    this.savedTime = ((int)(System.currentTimeMillis() / 1000L));
  }

  public boolean isSaved() {
    return this.saved != 0;
  }

  /**
   * The icon is chosen by type: 4, 5, 6 and 9 each have their own image, 8 draws nothing, and any
   * other type gets the plain address image.
   */
  public void drawIcon(Graphics graphics, int x, int y, int anchor) {
    String imageName;
    switch (this.type) {
      case 4:
        imageName = "favourite_22x22";
        break;
      case 5:
        imageName = "addressSearch_22x22";
        break;
      case 6:
        imageName = "addressReceived_22x22";
        break;
      case 9:
        imageName = "mapCar_22x22";
        break;
      case 8:
        return;
      default:
        imageName = "address_22x22";
    }
    UiUtil.drawImage(graphics, x, y, imageName, anchor);
  }

  public void drawAt(Graphics graphics, Point point) {
    // Anchor 3 is passed straight to `UiUtil.drawImage` with the point as position.
    drawIcon(graphics, point.x, point.y, 3);
  }

  public void drawHighlight(Graphics graphics, Point point)
  {
  }

  public boolean isMovable() {
    return false;
  }

  /**
   * Sort mode 0 compares folder/name keys; any other mode compares distances. Places without
   * coordinates have distance 100000000, so they sort after located ones.
   */
  public int compareWith(Object other, int sortMode)
  {
    Place otherPlace = (Place)other;
    if (sortMode == 0) {
      return getSortKey().compareTo(otherPlace.getSortKey());
    }
    return getDistance() - otherPlace.getDistance();
  }

  /**
   * Lower-cased "folder/name", or "/name" without a folder. For example "Work" and "Cafe" gives
   * "work/cafe", and no folder gives "/cafe"; '/' sorts below digits and letters, so folderless
   * places come before most foldered ones.
   */
  private String getSortKey() {
    String key = this.folder != null ? this.folder + '/' + getName() : "/" + getName();

    return key.toLowerCase();
  }

  /**
   * Returning null makes `getDistance` measure from the GPS position; subclasses may supply
   * another origin.
   */
  public Coordinate getPosition() {
    return null;
  }

  public final int getDistance() {
    Coordinate origin = getPosition();
    if (origin == null) origin = Lightpilot.gps.position;
    // 100000000 stands in when the place has no coordinates, so it counts as far away.
    return this.coords != null ? origin.distanceTo(this.coords) : 100000000;
  }

  /**
   * Equality uses only name, annotation and coordinates; type, folder and note are ignored.
   */
  public boolean equals(Object other)
  {
    if ((other instanceof Place)) {
      Place otherPlace = (Place)other;
      return (UiUtil.equal(otherPlace.getName(), getName())) && (UiUtil.equal(otherPlace.location, this.location)) && (UiUtil.equal(otherPlace.coords, this.coords));
    }
    return false;
  }

  public String toString() {
    return getName();
  }

  /**
   * Priority order: explicit display name, then the annotation title, then formatted "lat, lon",
   * else null. When the name already equals the annotation title, the annotation's subtitle is
   * shown so the two lines differ.
   */
  public String getSubtitle() {
    if (this.displayName != null) return this.displayName;
    if (this.location != null) {
      String placeName = getName();
      if ((placeName != null) && (placeName.equals(this.location.getTitle()))) return this.location.subtitle;
      return this.location.getTitle();
    }
    if (this.coords != null) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.coords.formatLatitude()).append(", ").append(this.coords.formatLongitude());
      return buffer.toString();
    }
    return null;
  }

  public String getDistanceText() {
    // Null without a GPS fix, since the distance would be measured from an unknown origin.
    return (this.coords != null) && (Lightpilot.gps.hasFix()) ? UiUtil.formatDistance(getDistance(), false) : null;
  }

  public int getVisibilityRank()
  {
    return this.visible ? 0 : 1;
  }

  public short getTypeCode()
  {
    return 13;
  }

  public boolean isShortNote() {
    // A note counts as short when it has fewer than 40 characters and no line feed (character 10).
    return (this.note != null) && (this.note.length() < 40) && (this.note.indexOf(10) == -1);
  }

  /**
   * Mode 3 is the route context, where save, navigate and send entries may appear and directions
   * do not. Mode 6 drops the show-on-map entry (command 13). Route entries are skipped for the
   * current position and for local search results of type 1 or 2.
   */
  public Vector buildMenu(int mode) {
    Vector items = new Vector();
    boolean isCurrentPosition = this.type == 9;
    boolean routeContext = mode == 3;
    int skipShowItem = mode == 6 ? 1 : 0;
    LocalSearchPlace searchPlace = (this instanceof LocalSearchPlace) ? (LocalSearchPlace)this : null;
    int searchResult = ((searchPlace != null) && (searchPlace.resultType == 1)) ? 1 : 0;
    int searchCategory = ((searchPlace != null) && (searchPlace.resultType == 2)) ? 1 : 0;

    if ((!isCurrentPosition) && (searchResult == 0) && (searchCategory == 0)) addRouteItems(items, false);
    if (!routeContext) addDirectionsItem(items);
    if (routeContext) addSaveItems(items);
    if ((routeContext) && (isCurrentPosition)) addNavigateItem(items);
    if (skipShowItem == 0) items.addElement(new MenuCommand(Strings.text[219], (short)13, Colors.mapIcon)); 
    if ((routeContext) && (searchResult == 0) && (searchCategory == 0)) addSendItem(items);

    return items;
  }

  public void addSaveItems(Vector items)
  {
    LocalSearchPlace searchPlace = (this instanceof LocalSearchPlace) ? (LocalSearchPlace)this : null;
    int searchResult = ((searchPlace != null) && (searchPlace.resultType == 1)) ? 1 : 0;

    // Offered only for unsaved places with coordinates that are not type 4 and not a type 1 search
    // result.
    if ((!isSaved()) && (this.type != 4) && (this.coords != null) && (searchResult == 0))
      items.addElement(new MenuCommand(Strings.text[144], (short)8, "save_28x28"));
  }

  public void addNavigateItem(Vector items)
  {
    LocalSearchPlace searchPlace = (this instanceof LocalSearchPlace) ? (LocalSearchPlace)this : null;
    int searchResult = ((searchPlace != null) && (searchPlace.resultType == 1)) ? 1 : 0;
    int searchCategory = ((searchPlace != null) && (searchPlace.resultType == 2)) ? 1 : 0;
    if ((searchResult == 0) && (searchCategory == 0)) items.addElement(new MenuCommand(Strings.text[223], (short)148, Colors.navigateIcon));
  }

  private void addSendItem(Vector items) {
    if ((this.type != 9) && (isShareable()))
      items.addElement(new MenuCommand(Strings.text[155], (short)23, Colors.sendIcon));
  }

  private void addRouteItems(Vector items, boolean extended)
  {
    // The route check and the routing state come from this place's own session when it has one,
    // otherwise from the application's active session.
    EventQueue activeSession = this.usesLocalSession ? this.session : Lightpilot.getActiveSession();
    Route route = activeSession.getRoute();
    boolean inRoute = (route != null) && (route.contains(this));

    if (this.coords != null)
      if (activeSession.isRouting()) {
        if (!inRoute)
          if (activeSession.getRoute().getState() == 7)
            items.addElement(new MenuCommand(Strings.text[135], (short)150, Colors.routeAltIcon));
          else
            items.addElement(new MenuCommand(Strings.text[134], (short)150, Colors.routeIcon));
      } else if (extended) {
        items.addElement(new MenuCommand(Strings.text[132], (short)2, Colors.routeIcon));
        items.addElement(new MenuCommand(Strings.text[133], (short)140, Colors.routeAltIcon));
      } else {
        items.addElement(new MenuCommand(Strings.text[130], (short)2, Colors.routeIcon));
        items.addElement(new MenuCommand(Strings.text[131], (short)140, Colors.routeAltIcon));
      }
  }

  /**
   * Actions 1 to 3 run a command directly. For other actions a dialog is shown unless mode is 8 or
   * the only menu entry would be show-on-map, in which case the map opens at once.
   */
  public void performAction(int mode, int action, boolean lookupAddress, Connection request)
  {
    if (action == 3) doCommand((short)3, null);
    else if (action == 2) doCommand((short)168, null);
    else if (action == 1) doCommand((short)169, null); else {
      Vector items = buildMenu(mode);
      if ((mode == 8) || ((items.size() == 1) && (((MenuCommand)items.elementAt(0)).command == 13)))
        Navigator.show(this, false, 0, action);
      else
        showMenu(mode, lookupAddress, request); 
    }
  }

  public Vector buildExtendedMenu(int mode, int context, TitleBarScreen screen) {
    Vector items = new Vector();
    LocalSearchPlace searchPlace = (this instanceof LocalSearchPlace) ? (LocalSearchPlace)this : null;
    int searchResult = ((searchPlace != null) && (searchPlace.resultType == 1)) ? 1 : 0;
    int searchCategory = ((searchPlace != null) && (searchPlace.resultType == 2)) ? 1 : 0;
    int isFavourite = this.type == 4 ? 1 : 0;
    int isSearchResult = this.type == 5 ? 1 : 0;
    int isReceived = this.type == 6 ? 1 : 0;
    int hasCoords = this.coords != null ? 1 : 0;
    int isCurrentPosition = this.type == 9 ? 1 : 0;

    if (hasCoords != 0) {
      Vector routeItems = new Vector();
      if ((isCurrentPosition == 0) && (searchResult == 0) && (searchCategory == 0)) {
        addRouteItems(routeItems, true);
        // Several route entries are grouped under one submenu entry with command -1; a single
        // entry is added flat.
        if (routeItems.size() > 1)
          items.addElement(new MenuCommand(Strings.text[234], (short)-1, Colors.routeIcon, null, routeItems, 0));
        else if (routeItems.size() == 1)
          items.addElement(routeItems.elementAt(0));
      }
      addDirectionsItem(items);
      addSaveItems(items);
    }
    addNavigateItem(items);
    // Editing (command 94) applies only to type 4 with coordinates; delete (command 12) applies to
    // types 4, 5 and 6.
    if ((hasCoords != 0) && (isFavourite != 0))
      items.addElement(new MenuCommand(Strings.text[207], (short)94, "editInfo_28x28"));
    if ((isSearchResult != 0) || (isReceived != 0) || (isFavourite != 0))
      items.addElement(new MenuCommand(Strings.text[148], (short)12, Colors.deleteIcon));
    if ((hasCoords != 0) && (context != 4) && (searchResult == 0) && (searchCategory == 0))
      items.addElement(new MenuCommand(Strings.text[98], (short)20, "findNearby_40x40"));
    if ((hasCoords != 0) && (searchResult == 0) && (searchCategory == 0)) {
      addWeatherItem(items, mode, screen);
    }

    if (this.website != null)
      items.addElement(new MenuCommand(Strings.text[173], (short)25, Colors.webIcon));
    addLinkItems(items, mode, this.phoneNumbers);
    if ((searchResult == 0) && (searchCategory == 0)) addSendItem(items);

    return items;
  }

  private void addDirectionsItem(Vector items) {
    // Directions are hidden while screen 3 is active or current, unless the place has its own
    // session.
    if ((this.coords != null) && ((this.usesLocalSession) || ((!Lightpilot.isScreenActive(3)) && (Lightpilot.getScreenId() != 3))))
      items.addElement(new MenuCommand(Strings.text[127], (short)3, Colors.directionsIcon));
  }

  // one call item per ';'-separated phone number, at most five
  private void addLinkItems(Vector items, int mode, String numbers)
  {
    if (numbers != null) {
      Tokenizer tokenizer = new Tokenizer(numbers, ';');
      for (int i = 0; (tokenizer.hasMoreTokens()) && (i < 5); i++) {
        // Commands 142 to 146 follow token order, so `doCommand` can recover the index as command
        // minus 142; a sixth number gets no entry.
        items.addElement(new MenuCommand(UiUtil.format(162, tokenizer.nextToken()), (short)(142 + i), Colors.phoneIcon));
      }
    }
  }

  public void addWeatherItem(Vector items, int mode, TitleBarScreen screen)
  {
    // The weather entry is left out only when the given screen is a Navigator already showing
    // weather.
    if ((screen == null) || (!(screen instanceof Navigator)) || (!((Navigator)screen).isShowingWeather()))
      items.addElement(new MenuCommand(Strings.text[215], (short)110, "weather_40x40"));
  }

  public void showMenu(int mode, boolean lookupAddress, Connection request)
  {
    // Records the annotation in the profile and the recents list before any menu is shown.
    prepareForUse();
    if ((this.coords != null) || (mode == 6)) {
      Vector items = buildMenu(mode);
      Dialog dialog = new Dialog(this, getName(), items, 0, false);
      dialog.request = request;
      // Without an annotation an address lookup starts; its result arrives in `onTaskDone` and
      // retitles the dialog.
      if ((lookupAddress) && (this.location == null)) dialog.request = Connection.requestAddress(this.coords, this);
      if (items.size() > 0) {
        Lightpilot.show(dialog);
        return;
      }
    }
    // With no coordinates (outside mode 6), or no menu entries, the place is shown on the map
    // instead.
    Navigator.show(this, false, 0, Lightpilot.mainScreen.getMode());
  }

  public int getSearchMode()
  {
    int mode = Lightpilot.mainScreen.getMode();
    // Main-screen modes 1, 2 and 3 always give 2; other modes give 1 only when the place has
    // coordinates.
    return (mode == 2) || (mode == 1) || (mode == 3) ? 2 : this.coords != null ? 1 : 2;
  }

  public void onTaskDone(Connection request, int taskType, Object result)
  {
    if (taskType == 24) {
      // Task 24 returns five values: two messages, two strings passed to `UiUtil.matches` with the
      // int, and that int. The first message is shown on a match or when there is nothing to
      // match; with no message to show, the app goes back.
      Object[] values = (Object[])(Object[])result;
      String str1 = (String)values[0];
      String str2 = (String)values[1];
      String str3 = (String)values[2];
      String str4 = (String)values[3];
      int number = ((Integer)values[4]).intValue();
      boolean matched = true;
      if (str4 != null) matched = UiUtil.matches(str4, str3, number);
      String message = matched ? str1 : str2;
      if (message != null)
        Lightpilot.showAlert(Strings.text[3], message, null);
      else
        Lightpilot.goBack();
    }
    else {
      // Any other task is taken to be the address lookup started in `showMenu`, so the result is
      // cast to an annotation.
      this.location = ((Annotation)result);

      ListScreen screen = Lightpilot.currentScreen;
      float zoom = ((RouteScreen2)Lightpilot.getScreen(3)).getZoom();
      String description = this.location.describe(zoom);
      // A place still named with string table entry 31 takes the looked-up description as its
      // name, described at the current zoom of screen 3.
      if (Strings.text[31].equals(getName())) this.name = description;
      if ((screen != null) && ((screen instanceof Dialog))) screen.title = description;
      Lightpilot.getCanvas().refresh(false, false);
    }
  }

  public void onTaskProgress(Connection request, int taskType, int progress, Object data)
  {
    if (taskType == 24)
      Lightpilot.showProgress(progress, data);
  }

  public void doCommand(short command, Object argument)
  {
    switch (command) {
    case 3:
      ((RouteScreen2)Lightpilot.getScreen(3)).setDestination(this, true);
      break;
    case 12:
      // The confirm button issues command 38, which performs the removal below.
      Lightpilot.show(new AlertDialog(Strings.text[569], UiUtil.format(570, getName()), Strings.text[139], Strings.text[140], this, (short)38, (short)-1, (short)-1, null));

      break;
    case 13:
      Navigator.show(this, false, 0, Lightpilot.mainScreen.getMode());
      break;
    case 8:
      Screens.openEditor(this, Strings.text[144], 0);
      break;
    case 2:
      LoadingScreen.startRoute(this, Settings.routeType);
      break;
    case 94:
      Screens.openEditor(this, Strings.text[207], 0);
      break;
    case 148:
      // Confirming issues command 133, which asks for text and returns it under command 148,
      // handled by `saveNote`.
      Lightpilot.show(new AlertDialog(Strings.text[223], Strings.text[403], Strings.text[139], Strings.text[140], this, (short)133, (short)-1, (short)-1, null));

      break;
    case 133:
      Lightpilot.showTextInput(this, (short)148, Strings.text[58], ChoiceField.INPUT_ANY, 80, Strings.text[190], null, "");

      break;
    case 38:
      try {
        ((RouteScreen2)Lightpilot.getScreen(3)).removePlace(this);
        // Type 5 places are removed from the search list; all other types from the favourites
        // list. The removal is also applied to the route screen first.
        if (this.type == 5)
          FavouritesScreen.getInstance().removeSearch(this);
        else
          FavouritesScreen.getInstance().removeFavourite(this);
        Lightpilot.mainScreen.doCommand((short)159, null);
        Lightpilot.showAlert(Strings.text[3], Strings.text[369], null).setTimeout(5000L);
      } catch (Exception e) {
        Lightpilot.logError("Remove", e);
      }
      break;
    case 150:
      WaypointListScreen.addWaypoint(true, this);
      break;
    case 140:
      LoadingScreen.startRoute(this, 7);
      break;
    case 110:
      if (Lightpilot.getScreenId() != 6)
        Navigator.show(this, true, 1, 0);
      Lightpilot.getScreen(6).doCommand((short)110, null);
      break;
    case 23:
      Lightpilot.gps.sendPosition(new GeoPosition(this.coords.lat, this.coords.lon, 0), 4);
      Lightpilot.showAlert(Strings.text[155], Strings.text[472], null).setTimeout(5000L);
      break;
    case 20:
      LocalSearchForm.open(-1, 0, this, null, Strings.text[98]);
      break;
    case 25:
      String url = this.website;
      if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
      UiUtil.openUrl(url);
      break;
    case 142:
    case 143:
    case 144:
    case 145:
    case 146:
      Tokenizer tokenizer = new Tokenizer(this.phoneNumbers, ';');
      int i = 0;
      while (tokenizer.hasMoreTokens()) {
        String number = tokenizer.nextToken();
        // Walks the tokens until the one whose index equals command minus 142; for example command
        // 143 on "111;222" dials "222". Fewer tokens means nothing is dialled.
        if (i == command - 142) {
          UiUtil.dial(number);
          break;
        }
        i++;
      }
      break;
    default:
      // Unhandled commands go to the main screen.
      Lightpilot.mainScreen.doCommand(command, null);
      break;
    }
  }

  public void saveNote(short command, String text)
  {
    // Only command 148 with non-blank text sends the place and the text as a request.
    if ((command == 148) && (text != null) && (!text.trim().equals(""))) {
      Connection request = Connection.sendPlace(this, this, text, null, null, null);

      Lightpilot.startRequest(Strings.text[244], request);
    }
  }

  public boolean isShareable() {
    int hasCoords = this.coords != null ? 1 : 0;
    byte quality = Lightpilot.gps.position.fixQuality;
    // Sharing needs fix quality 1 or 2, coordinates, and no active routing.
    return ((quality == 2) || (quality == 1)) && (hasCoords != 0) && (!Lightpilot.router.isRouting());
  }

  public void prepareForUse() {
    if (this.location != null) {
      // A non-empty annotation value is stored in the profile under its key, and the profile is
      // saved at once.
      if ((this.location.value != null) && (this.location.value.length() > 0)) {
        Profile.put(this.location.key, this.location.value);
        Lightpilot.saveProfile();
      }
      // Only places with an annotation reach this check; among those, unsaved places with
      // coordinates that are not type 6 go into the recents list of screen 2.
      if ((this.coords != null) && (this.type != 6) && (!isSaved()))
        ((FavouritesScreen)Lightpilot.getScreen(2)).addRecent(this);
    }
  }

  public int getSortWeight() {
    return 0;
  }

  public boolean isBold() {
    return (this.note != null) && (this.note.startsWith("<b>"));
  }

  public static Place fromCurrentPosition() {
    GeoPosition position = Lightpilot.gps.position;
    // The GPS position is used directly as the coordinates, so the place does not hold a snapshot
    // of its own.
    return new Place((byte)9, position.getDescription(), null, position);
  }
}
