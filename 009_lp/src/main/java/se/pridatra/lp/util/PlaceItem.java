/*
 * Holds one saved or transient place (name, address, coordinate, notes, links) and is used as a
 * list item, map icon and menu source. Data enters through a constructor, either from a stream,
 * from fields, or as a retyped copy, and `write` stores it again in the current layout. The
 * `build*Menu` methods turn the item's type, search-result kind and state into `MenuCommand`s
 * whose action ids come back to `runAction`. Multi-step flows such as delete, share and reverse
 * geocoding return through `runAction`, `onCommand` and `onResult`. The field `type` drives icons
 * and menu choices throughout.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.ChoiceScreen;
import se.pridatra.lp.gui.DestinationEditScreen;
import se.pridatra.lp.gui.DestinationScreen;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemPagerScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.ProgressScreen2;
import se.pridatra.lp.gui.RouteListScreen;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Item;

// ==================================================================================================================
// PlaceItem
// ==================================================================================================================

public class PlaceItem implements Sortable, Item, ActionListener, ActionHandler
{
   // ---- Persisted Data ----------------------------------------------------------------------
   public int     savedId = 0;
   /**
    * Item category used by the icon and menu logic: 4 favourite, 5 search result, 6 received, 8
    * draws no icon, 9 car position. Defaults to favourite.
    */
   public byte    type = 4;
   /**
    * Absolute time in seconds; the stream holds it relative to a base time that the reading
    * constructor adds back.
    */
   public int     savedTime = 0;       // Time (s)
   public boolean readOnly = false;
   public boolean pinned = false;
   public boolean visible = true;
   public String  label = null;
   public byte    priority = 1;

   protected String name = null;
   /**
    * Persisted and written back unchanged by `write`, but not otherwise read in this class.
    */
   private  byte   kind = 0;

   public String     extraInfo = null;
   public String     url = null;
   public String     area = null;
   public String     note = null;

   public Address    address = null;
   public GeoPoint   coordinate = null;
   /**
    * Runtime flags stored beside persisted fields; `write` does not emit `selected` or `icon`.
    */
   public boolean    selected = false;       // Not persisted
   public int        extraValue = 0;
   public Image      icon = null;            // Not persisted

   // ---- Runtime Data ------------------------------------------------------------------------
   public int        refCount = 0;
   public String     tag = null;
   public String     title = null;
   public String     customLabel = null;
   public int        sourceIndex = -1;

   /**
    * Only read when `fromMap` is true, where it replaces the global device as the source of the
    * current route.
    */
   private DeviceInfo owner = null;
   /**
    * When true, route actions use `owner` and the directions action is offered regardless of the
    * active tab.
    */
   private boolean    fromMap = false;

   // ========================================================================================================
   // PlaceItem - Constructor
   // ========================================================================================================

   public PlaceItem ()
   {
   }

   // ========================================================================================================
   // PlaceItem - Constructor
   // ========================================================================================================

   public PlaceItem (PlaceItem thisItem, byte newType)
   {
      // Copies content but not `savedId`, `savedTime` or the flags, so the copy is unsaved
      // (`isSaved()` false) under the new type. Address and coordinate objects are shared, not
      // duplicated.
      type = newType;
      name = thisItem.getName();
      extraInfo = thisItem.extraInfo;
      url = thisItem.url;
      area = thisItem.area;
      note = thisItem.note;
      address = thisItem.address;
      coordinate = thisItem.coordinate;
      extraValue = thisItem.extraValue;
      icon = thisItem.icon;
      refCount = thisItem.refCount;
   }

   // ========================================================================================================
   // PlaceItem - Constructor
   // ========================================================================================================

   public PlaceItem (DataInputStream stream, StringIo dataReader, int baseTime, int dbVersion) throws IOException
   {
      // Counts the fixed-width fields read here. It starts at the always-present size and grows by
      // 7 for the saved header and by 4 for `extraValue`; string bytes are not added by this
      // method.
      int bytesRead = 13;
      savedId = stream.readInt();
      // A zero id marks an unsaved item, whose record has no time or flag block; `write` uses the
      // same rule.
      if (savedId != 0)
      {
         // Stored time is relative; adding `baseTime` restores absolute seconds.
         savedTime = stream.readInt() + baseTime;
         readOnly = stream.readBoolean();
         pinned = stream.readBoolean();
         visible = stream.readBoolean();
         bytesRead += 7;
      }

      name = dataReader.readByteString(stream);
      kind = stream.readByte();
      extraInfo = dataReader.readByteString(stream);
      url = dataReader.readByteString(stream);
      // Older database versions lack these fields, so they keep their defaults (0 and null) when
      // reading version 5 or 6 data.
      if (dbVersion >= 6)
      {
         extraValue = stream.readInt();
         bytesRead += 4;
      }
      if (dbVersion >= 7)
         area = dataReader.readByteString(stream);

      note = dataReader.readString(stream);

      // A boolean marks whether an address record follows; an absent address stays null.
      boolean hasAddres = stream.readBoolean();
      if (hasAddres)
         address = new Address(stream, dataReader);
      // Coordinates are stored as degrees times 100000. A coordinate object is always created
      // here, so stream-read items never have a null coordinate.
      int latE5 = stream.readInt();
      int lonE5 = stream.readInt();

      coordinate = new GeoPoint(latE5, lonE5);

      // Adds this record's fixed-width bytes to the global transfer counter only while the reader
      // is counting, as for network data.
      if (dataReader.counting)
         ServerRequest.bytesTransferred += bytesRead;
   }

   // ========================================================================================================
   // PlaceItem - Constructor
   // ========================================================================================================

   public PlaceItem (byte newType, String newName, Address newAddress, GeoPoint newPos)
   {
      type = newType;
      name = newName;
      address = newAddress;
      coordinate = newPos;
   }

   // ========================================================================================================
   // PlaceItem - Write
   // ========================================================================================================

   public void write (DataOutputStream stream, int baseTime, boolean extended) throws IOException
   {
      // Emits the newest layout: `extraValue` and `area` are always written, matching a reader
      // with dbVersion 7 or higher. `visible` is written only when `extended` is set, so the
      // reader must be told which form was used.
      stream.writeInt(savedId);
      if (savedId != 0)
      {
         // With a zero base time the absolute value is written as is.
         stream.writeInt(baseTime == 0 ? savedTime : Math.min(0, savedTime - baseTime)); // NOTE: Relative time !!!
         stream.writeBoolean(readOnly);
         stream.writeBoolean(pinned);
         if (extended)
            stream.writeBoolean(visible);
      }

      // Order must match the reading constructor field for field, or every later field is misread.
      StringIo.writeByteString(stream, getName());
      stream.writeByte(kind);
      StringIo.writeByteString(stream, extraInfo);
      StringIo.writeByteString(stream, url);
      stream.writeInt(extraValue);
      StringIo.writeByteString(stream, area);
      StringIo.writeString(stream, note);

      stream.writeBoolean(address != null);
      if (address != null)
         address.write(stream);
      // A missing coordinate is written as 0,0, and reading it back yields a coordinate at 0,0
      // rather than null.
      stream.writeInt(coordinate == null ? 0 : coordinate.latitudeE5());
      stream.writeInt(coordinate == null ? 0 : coordinate.longitudeE5());
   }

   // ========================================================================================================
   // PlaceItem - getName
   // ========================================================================================================

   public String getName ()
   {
      return name;
   }

   // ========================================================================================================
   // PlaceItem - setName
   // ========================================================================================================

   public void setName (String newName)
   {
      name = newName;
   }

   // ========================================================================================================
   // PlaceItem - updateTime
   // ========================================================================================================

   public void updateTime ()
   {
      // Seconds since the epoch, truncated to int, in the same absolute form `savedTime` holds
      // after reading.
      int timeS = (int)(System.currentTimeMillis()/1000);
      savedTime = timeS;
   }

   // ========================================================================================================
   // PlaceItem - isSaved
   // ========================================================================================================

   public boolean isSaved ()
   {
      // Items with id 0 are treated as not yet stored; `write` and the reader skip the saved-data
      // block for them.
      return savedId != 0;
   }

   // ========================================================================================================
   // PlaceItem - drawIcon
   // ========================================================================================================

   public void drawIcon (Graphics g, int x, int y, int anchor)
   {
      String imageName;
      // Picks a 22x22 icon by type. Type 8 draws nothing, and types without a case fall back to
      // the generic address icon.
      switch (type)
      {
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
            break;
      }
      MapUtil.drawIconPlain(g, x, y, imageName, anchor);
   }

   // ========================================================================================================
   // PlaceItem - draw
   // ========================================================================================================

   public void draw (Graphics g, ClipPoint pos)
   {
      // Map drawing centres the type icon on the clipped screen position.
      drawIcon(g, pos.x, pos.y, Graphics.HCENTER | Graphics.VCENTER);
   }

   // ========================================================================================================
   // PlaceItem - paintSelection
   // ========================================================================================================

   public void paintSelection (Graphics g, ClipPoint pos)
   {
   }

   // ========================================================================================================
   // PlaceItem - isSelectable
   // ========================================================================================================

   public boolean isSelectable ()
   {
      // Map icons of places cannot be selected, so `paintSelection` is left empty.
      return false;
   }

   // ========================================================================================================
   // PlaceItem - compareByKey
   // ========================================================================================================

   public int compareByKey (Object obj2, int keyIndex)
   {
      // Key 0 sorts by area and name alphabetically, and any other key by distance. Items without
      // a coordinate get distance 100000000 and so sort after located ones.
      PlaceItem pi2 = (PlaceItem)obj2;
      if (keyIndex == 0)
      {
         String key = getSortKey();
         String otherKey = pi2.getSortKey();
         return key.compareTo(otherKey);
      }
      else
         return getDistance() - pi2.getDistance();
   }

   // ========================================================================================================
   // PlaceItem - getSortKey
   // ========================================================================================================

   private String getSortKey ()
   {
      // Example: area "North", name "Pier" gives "north/pier"; no area gives "/pier". Items
      // without an area therefore sort before those with one, since '/' precedes letters.
      String key;
      if (area != null)
         key = area + '/' + getName();
      else
         key = "/" + getName();
      return key.toLowerCase();
   }

   // ========================================================================================================
   // PlaceItem - getReferencePos
   // ========================================================================================================

   public GeoPoint getReferencePosition ()
   {
      // Null means distances are measured from the current GPS fix; subclasses may supply another
      // point.
      return null;
   }

   // ========================================================================================================
   // PlaceItem - getDistance
   // ========================================================================================================

   public final int getDistance ()
   {
      // Returns metres from the reference position, or 100000000 as a far-away sentinel when the
      // item has no coordinate.
      GeoPoint referencePos = getReferencePosition();
      if (referencePos == null)
         referencePos = Lightpilot.positioning.currentFix;

      return coordinate != null ? referencePos.distanceMeters(coordinate) : 100000000;
   }

   // ========================================================================================================
   // PlaceItem - equals
   // ========================================================================================================

   public boolean equals (Object obj)
   {
      // Two places are equal when name, address and coordinate all match through
      // `MapUtil.sameValue`. Type, id, note and links are ignored.
      if (obj instanceof PlaceItem)
      {
         PlaceItem pi = (PlaceItem)obj;
         return MapUtil.sameValue(pi.getName(), getName()) &&
                MapUtil.sameValue(pi.address, address) &&
                MapUtil.sameValue(pi.coordinate, coordinate);
      }
      return false;
   }

   // ========================================================================================================
   // PlaceItem - toString
   // ========================================================================================================

   public String toString ()
   {
      return getName();
   }

   // ========================================================================================================
   // PlaceItem - getDisplayText
   // ========================================================================================================

   public String getDisplayText ()
   {
      // Priority: custom label, then address text, then formatted coordinates such as "lat, lon",
      // else null.
      if (customLabel != null)
         return customLabel;
      else if (address != null)
      {
         String displayText;
         String itemName = getName();
         // When the item's name equals the address label, the list would show the same text twice,
         // so the shorter address name is used instead.
         boolean withAddressText = !(itemName != null && itemName.equals(address.displayLabel())); // Short name if the item is named like its address
         if (!withAddressText)
            displayText = address.shortName;
         else
            displayText = address.displayLabel();
         return displayText;
      }
      else
      if (coordinate != null)
      {
         String text = "";
         text += coordinate.formatLatitude();
         text += ", ";
         text += coordinate.formatLongitude();
         return text;
      }
      return null;
   }

   // ========================================================================================================
   // PlaceItem - getDistanceText
   // ========================================================================================================

   public String getDistanceText ()
   {
      // Distance text needs both a coordinate and a current GPS fix; otherwise no distance is
      // shown.
      if (coordinate != null && Lightpilot.positioning.hasFix())
         return MapUtil.formatDistanceShort(getDistance(), false);
      return null;
   }

   // ========================================================================================================
   // PlaceItem - getVisibilityIndex
   // ========================================================================================================

   public int getVisibilityIndex ()
   {
      // Index 0 for visible and 1 for hidden, used to pick a visibility choice.
      return visible ? 0 : 1;
   }

   // ========================================================================================================
   // PlaceItem - getIconCode
   // ========================================================================================================

   public short getIconCode ()
   {
      return 13;
   }

   // ========================================================================================================
   // PlaceItem - hasShortText
   // ========================================================================================================

   public boolean hasShortText ()
   {
      // A note counts as short when it has fewer than 40 characters and no newline. For example
      // "Gate B" qualifies, but a two-line note does not.
      return note != null && note.length() < 40 && note.indexOf('\n') == -1;
   }

   // ========================================================================================================
   // PlaceItem - buildMenu
   // ========================================================================================================

   public Vector buildMenu (int menuMode)
   {
      // Mode 3 means opened from search and mode 6 from a feature list. Example: a car position
      // (type 9) from search gets no route or directions actions, but gets save if allowed, share,
      // info, and no navigate action.
      Vector menuItems = new Vector();
      boolean isCarPosition = type == 9;
      boolean isFromSearch = menuMode == 3;
      boolean isFromFeatureList = menuMode == 6;
      SearchResult sr = this instanceof SearchResult ? (SearchResult)this : null;

      boolean isFollowResult = sr != null && sr.resultType == 1;
      boolean isRouteResult = sr != null && sr.resultType == 2;


      // Car positions and follow or route search results cannot become route stops or
      // destinations.
      if (!(isCarPosition || isFollowResult || isRouteResult))
         addRouteActions(menuItems, false);

      if (!isFromSearch)
         addDirectionsAction(menuItems);

      if (isFromSearch)
         addSaveAction(menuItems);

      if (isFromSearch && isCarPosition)
         addShareAction(menuItems);

      // Action 13 opens the item page; `performAction` checks for a menu holding only this
      // command.
      if (!isFromFeatureList)
         menuItems.addElement(new MenuCommand(StringTable.strings[222], (short)13, Colors.showInfo));

      if (isFromSearch && !isFollowResult && !isRouteResult)
         addNavigateAction(menuItems);

      return menuItems;
   }

   // ========================================================================================================
   // PlaceItem - addSaveAction
   // ========================================================================================================

   public void addSaveAction (Vector menuItems)
   {
      SearchResult sr = this instanceof SearchResult ? (SearchResult)this : null;
      boolean isFollowResult = sr != null && sr.resultType == 1;

      // Save is offered only for unsaved, non-favourite items with a position, and never for
      // follow results.
      if (!isSaved() && type != 4 && coordinate != null && !isFollowResult)
         menuItems.addElement(new MenuCommand(StringTable.strings[146], (short)8, "save_28x28"));
   }

   // ========================================================================================================
   // PlaceItem - addShareAction
   // ========================================================================================================

   public void addShareAction (Vector menuItems)
   {
      SearchResult sr = this instanceof SearchResult ? (SearchResult)this : null;
      boolean isFollowResult = sr != null && sr.resultType == 1;
      boolean isRouteResult = sr != null && sr.resultType == 2;

      // Follow and route search results describe live data rather than a fixed place, so they get
      // no share action.
      if (!(isFollowResult || isRouteResult))
         menuItems.addElement(new MenuCommand(StringTable.strings[226], (short)148, Colors.share));
   }

   // ========================================================================================================
   // PlaceItem - addNavigateAction
   // ========================================================================================================

   private void addNavigateAction (Vector menuItems)
   {
      boolean isCarPosition = type == 9;
      // Navigation additionally needs a usable GPS fix and no active navigation; see
      // `canNavigate`.
      if (!isCarPosition && canNavigate())
         menuItems.addElement(new MenuCommand(StringTable.strings[158], (short)23, Colors.navigate));
   }

   // ========================================================================================================
   // PlaceItem - addRouteActions
   // ========================================================================================================

   private void addRouteActions (Vector menuItems, boolean expanded)
   {
      // Uses the map owner's device when the item came from the map, otherwise the local device.
      DeviceInfo device = fromMap ? owner : Lightpilot.getDevice();
      Route myRoute = device.getRoute();
      // An item already in the route gets no route action, which avoids adding the same stop
      // twice.
      boolean isInRoute = myRoute != null && myRoute.contains(this);

      if (coordinate != null)
      {
         if (device.hasRoute())
         {
            if (!isInRoute)
            {
               // With an existing route, a single add-stop command (action 150) is offered. Route
               // type 7 is labelled as a destination and other types as a route stop.
               if (device.getRoute().getType() == 7)
                  menuItems.addElement(new MenuCommand(StringTable.strings[137], (short)150, Colors.destination));
               else
                  menuItems.addElement(new MenuCommand(StringTable.strings[136], (short)150, Colors.route));
            }
         }
         else
         {
            // Without a route, two commands are offered: start route (action 2) and start with
            // route type 7 (action 140). `expanded` only changes the labels, for the longer list
            // menu.
            if (expanded)
            {
               menuItems.addElement(new MenuCommand(StringTable.strings[134], (short)2, Colors.route));
               menuItems.addElement(new MenuCommand(StringTable.strings[135], (short)140, Colors.destination));
            }
            else
            {
               menuItems.addElement(new MenuCommand(StringTable.strings[132], (short)2, Colors.route));
               menuItems.addElement(new MenuCommand(StringTable.strings[133], (short)140, Colors.destination));
            }
         }
      }
   }

   // ========================================================================================================
   // PlaceItem - performAction
   // ========================================================================================================

   public void performAction (int method, int tabType, boolean startRequest, ServerRequest newRR)
   {
      // Tab types 3, 2 and 1 each map straight to one action; other tabs build the menu to choose
      // between showing it and the item page.
      if (tabType == 3)
         runAction((short)3, null);
      else if (tabType == 2)
         runAction((short)168, null);
      else if (tabType == 1)
         runAction((short)169, null);
      else
      {
         Vector menuItems = buildMenu(method);
         // A menu whose only entry is the info action (13) would add a needless step, so the item
         // page opens directly. Mode 8 always opens the item page.
         boolean noActions = menuItems.size() == 1 && ((MenuCommand)menuItems.elementAt(0)).actionId == 13;
         if (method != 8 && !noActions)
            showActions(method, startRequest, newRR);
         else
         {
            // Nothing but the info action: show the item directly
            ItemPagerScreen.showItem(this, false, 0, tabType);
         }
      }
   }

   // ========================================================================================================
   // PlaceItem - buildListMenu
   // ========================================================================================================

   public Vector buildListMenu (int menuMode, int parentTabType, BaseScreen parentScr)
   {
      // Richer menu used from lists; unlike `buildMenu`, it also holds edit, delete, nearby,
      // weather, web and phone actions.
      Vector menuItems = new Vector();
      SearchResult sr = this instanceof SearchResult ? (SearchResult)this : null;
      boolean isFollowResult = sr != null && sr.resultType == 1;
      boolean isRouteResult = sr != null && sr.resultType == 2;
      boolean isFavourite = type == 4;
      boolean isSearchResult = type == 5;
      boolean isCallHistory = type == 6;
      boolean hasCoordinate = coordinate != null;
      boolean isCarPosition = type == 9;

      if (hasCoordinate)
      {
         Vector routeItems = new Vector();

         if (!(isCarPosition || isFollowResult || isRouteResult))
         {
            addRouteActions(routeItems, true);
            // Two or more route actions are grouped under one submenu command (action -1); a
            // single one is added directly.
            if (routeItems.size() > 1)
               menuItems.addElement(new MenuCommand(StringTable.strings[237], (short)-1, Colors.route, null, routeItems, 0));
            else
            if (routeItems.size() == 1)
               menuItems.addElement(routeItems.elementAt(0));
         }

         addDirectionsAction(menuItems);
         addSaveAction(menuItems);
      }

      // Share is added even without a coordinate, unlike the actions above.
      addShareAction(menuItems);

      // Only favourites with a position can be edited; delete applies to search results, received
      // places and favourites.
      if (hasCoordinate && isFavourite)
         menuItems.addElement(new MenuCommand(StringTable.strings[210], (short)94, "editInfo_28x28"));

      if (isSearchResult || isCallHistory || isFavourite)
         menuItems.addElement(new MenuCommand(StringTable.strings[151], (short)12, Colors.delete));

      // Find-nearby is left out when the parent tab is type 4.
      if (hasCoordinate && parentTabType != 4 && (!isFollowResult && !isRouteResult))
         menuItems.addElement(new MenuCommand(StringTable.strings[100], (short)20, "findNearby_40x40"));

      if (hasCoordinate && !isFollowResult && !isRouteResult)
          addWeatherAction(menuItems, menuMode, parentScr);

      if (url != null)
         menuItems.addElement(new MenuCommand(StringTable.strings[176], (short)25, Colors.web));

      // Each `;`-separated token in `extraInfo` becomes a call action; see `addExtraLinks`.
      addExtraLinks(menuItems, menuMode, extraInfo);

      if (!(isFollowResult || isRouteResult))
         addNavigateAction(menuItems);

      return menuItems;
   }

   // ========================================================================================================
   // PlaceItem - addDirectionsAction
   // ========================================================================================================

   private void addDirectionsAction (Vector menuItems)
   {
      if (coordinate != null)
      {
          // The directions action is offered from the map, or when tab 3 is neither active nor the
          // current tab.
          if (fromMap || !(Lightpilot.isTabActive(3) || Lightpilot.getActiveTab() == 3))
             menuItems.addElement(new MenuCommand(StringTable.strings[129], (short)3, Colors.directions));
      }
   }

   // ========================================================================================================
   // PlaceItem - addExtraLinks
   // ========================================================================================================

   private void addExtraLinks (Vector menuItems, int menuMode, String extraInfo)
   {
      if (extraInfo != null)
      {
         Tokenizer tokenizer = new Tokenizer(extraInfo, ';');
         int count = 0;
         // At most five tokens are used, giving action ids 142 to 146, the same range `runAction`
         // handles. Example: "111;222" yields 142 for "111" and 143 for "222".
         while (tokenizer.hasMoreTokens() && count < 5)
         {
            String displayText = MapUtil.formatLocalized(165, tokenizer.nextToken());
            menuItems.addElement(new MenuCommand(displayText, (short)(142 + count), Colors.phone));
            count++;
         }
      }
   }

   // ========================================================================================================
   // PlaceItem - addWeatherAction
   // ========================================================================================================

   public void addWeatherAction (Vector menuItems, int menuMode, BaseScreen parentScr)
   {
      // The weather action is left out when the parent is an item pager that already shows an
      // image; the empty statement makes that branch do nothing.
      if (parentScr != null && (parentScr instanceof ItemPagerScreen) && ((ItemPagerScreen)parentScr).hasImage())
         ;
      else
         menuItems.addElement(new MenuCommand(StringTable.strings[218], (short)110, "weather_40x40"));
   }

   // ========================================================================================================
   // PlaceItem - showActions
   // ========================================================================================================

   public void showActions (int menuMode, boolean startRR, ServerRequest parentRR)
   {
      // Called first so the address and unsaved item are registered even if the menu does not
      // show.
      prepareSave();

      // A menu is shown only for located items or feature-list mode 6, and only if it has entries;
      // otherwise the item page opens.
      if (coordinate != null || menuMode == 6)
      {
         Vector menuItems = buildMenu(menuMode);
         ChoiceScreen act = new ChoiceScreen(this, getName(), menuItems, 0, false);
         act.parentRequest = parentRR;
         // Without an address, a position request is attached with this item as listener, so
         // `onResult` can later fill in the address and retitle the menu.
         if (startRR && address == null)
            act.parentRequest = ServerRequest.createPositionRequest(coordinate, this);

         if (menuItems.size() > 0)
         {
            Lightpilot.showScreen(act);
            return;
         }
      }

      ItemPagerScreen.showItem(this, false, 0, Lightpilot.mainScreen.getTabType());
   }

   // ========================================================================================================
   // PlaceItem - getMenuMode
   // ========================================================================================================

   public int getMenuMode ()
   {
      // Tab types 1, 2 and 3 all give mode 2. Any other tab gives 1 for located items and 2 for
      // items without a coordinate.
      int menuMode = Lightpilot.mainScreen.getTabType();
      if (menuMode == 2 || menuMode == 1 || menuMode == 3)
         menuMode = 2;
      else
         menuMode = coordinate == null ? 2 : 1;
      return menuMode;
   }

   // ========================================================================================================
   // PlaceItem - onResult
   // ========================================================================================================

   public void onResult (ServerRequest rr, int dataType, Object value)
   {
      // Data type 24 carries a five-element array: sent text, error text, phone number, name,
      // device id. An SMS is sent only when a name is present, and without one success is assumed.
      if (dataType == 24)
      {
         Object[] resultData = (Object[])value;
         String sentText = (String)resultData[0];
         String errorText = (String)resultData[1];
         String phoneNum = (String)resultData[2];
         String name = (String)resultData[3];
         int deviceId = ((Integer)resultData[4]).intValue();
         boolean success = true;
         if (name != null)
            success = MapUtil.sendSms(name, phoneNum, deviceId);
         String statusText = success ? sentText : errorText;
         // A null status text hides the current message instead of showing an empty one.
         if (statusText != null)
            Lightpilot.showMessage(StringTable.strings[3], statusText, null);
         else
            Lightpilot.hideMessage();
      }
      else
      {
         // Any other result is taken as the reverse-geocoded address for this item's position.
         address = (Address)value;
         WidgetScreen scr = Lightpilot.currentDialog;
         MapScreen mapScr = (MapScreen)Lightpilot.getScreen(3);
         // The address label is chosen for the map's current zoom scale, so the same address may
         // read shorter or longer.
         float scale = mapScr.getScale();
         String posName = address.labelForZoom(scale);
         // Only an item still carrying the placeholder name from string 31 is renamed; user-given
         // names are kept.
         if (StringTable.strings[31].equals(getName()))
         {
            name = posName;
         }
         // An open action menu for this item is retitled with the new place name.
         if (scr != null && (scr instanceof ChoiceScreen))
            scr.title = posName;
         Lightpilot.getCanvas().refresh(false, false);
      }
   }

   // ========================================================================================================
   // PlaceItem - runAction
   // ========================================================================================================

   public void runAction (short action, Object info)
   {
      switch (action)
      {
         case 150:
            RouteListScreen.addStop(true, this);
            break;

         case 25:
            // Addresses without an http or https prefix are opened as plain HTTP.
            String webAddress = url;
            if (!webAddress.startsWith("http://") && !webAddress.startsWith("https://"))  // If no protocol, assume HTTP
               webAddress = "http://" + webAddress;
            MapUtil.openUrl(webAddress);
            break;

         // Reached after the delete confirmation of action 12. Search results and favourites are
         // removed from different lists, and the item is also passed to the map.
         case 38:
            try
            {
               ((MapScreen)Lightpilot.getScreen(3)).addPoint(this);
               if (type == 5)
                  FavouritesScreen.getInstance().removeSearchResult(this);
               else
                  FavouritesScreen.getInstance().removeFavourite(this);
               Lightpilot.mainScreen.runAction((short)159, null);
               Lightpilot.showMessage(StringTable.strings[3], StringTable.strings[375], null).closeAfter(5000L);
            }
            catch (Exception ex)
            {
               // Any failure during removal is logged and the menu action ends without a message.
               Lightpilot.logError("Remove", ex); 
            }
            break;
            
         case 94:
            DestinationEditScreen.showEdit(this, StringTable.strings[210], 0);
            break;

         // Sharing is a chain: this dialog confirms with action 133, which opens text input whose
         // result returns as action 148 to onCommand.
         case 148:
            Lightpilot.showScreen(new DialogScreen(StringTable.strings[226], StringTable.strings[409], StringTable.strings[141], StringTable.strings[142], this, (short)133, (short)-1, (short)-1, null));
            break;

         case 23:
            // Sets the device position to this place as a fix, and the message then confirms it.
            // `canNavigate` only offers this for items with a coordinate.
            GpsFix fix = new GpsFix(coordinate.latitude, coordinate.longitude, 0);
            Lightpilot.positioning.setPosition(fix, 4);
            Lightpilot.showMessage(StringTable.strings[158], StringTable.strings[479], null).closeAfter(5000L);
            break;

         case 20:
            String prefix = StringTable.strings[100];
            DestinationScreen.open(-1, 0, this, null, prefix);
            break;

         case 13:
            ItemPagerScreen.showItem(this, false, 0, Lightpilot.mainScreen.getTabType());
            break;

         case 3:
            ((MapScreen)Lightpilot.getScreen(3)).selectPoint(this, true);
            break;

         case 110:
            // Opens the item pager on page 1 unless tab 6 is already active, then lets screen 6
            // run the weather action.
            if (Lightpilot.getActiveTab() != 6)
               ItemPagerScreen.showItem(this, true, 1, 0);
            WidgetScreen activeScr = Lightpilot.getScreen(6);
            activeScr.runAction((short)110, null);
            break;

         // Second step of sharing: asks for the recipient text, up to 80 characters; the answer
         // returns as action 148 to `onCommand`.
         case 133:
            String hint = StringTable.strings[193];
            Lightpilot.showTextInput(this, (short)148, StringTable.strings[59], ChoiceBox.TYPE_LIST, 80, hint, null, "");
            break;

         case 2:
            ProgressScreen2.startRoute(this, Settings.volume);
             break;

         // Deletion asks first; confirming sends action 38 back here.
         case 12:
            Lightpilot.showScreen(new DialogScreen(StringTable.strings[576], MapUtil.formatLocalized(577, getName()), StringTable.strings[141], StringTable.strings[142], this, (short)38, (short)-1, (short)-1, null));
            break;

         case 8:
            DestinationEditScreen.showEdit(this, StringTable.strings[146], 0);
            break;

         case 140:
            ProgressScreen2.startRoute(this, 7);
            break;

         case 142:
         case 143:
         case 144:
         case 145:
         case 146:
            // The inner `break` only leaves the loop. The token at index `action - 142` is
            // dialled, matching the numbering built in `addExtraLinks`; example: 143 dials the
            // second token.
            Tokenizer tokenizer = new Tokenizer(extraInfo, ';');
            int i = 0;
            while (tokenizer.hasMoreTokens())
            {
               String number = tokenizer.nextToken();
               if (i == action - 142)
               {
                  MapUtil.dialNumber(number);
                  break;
               }
               i++;
            }
            break;
            
      default:
         // Actions this item does not handle are passed to the main screen.
         Lightpilot.mainScreen.runAction(action, null);
      }
   }

   // ========================================================================================================
   // PlaceItem - onCommand
   // ========================================================================================================

   public void onCommand (short actionId, String text)
   {
      if (actionId == 148)
      {
         // Blank or whitespace-only input is ignored and no request is sent.
         if (text != null && !text.trim().equals(""))
         {
            // This item is both the place sent and the listener, so the SMS result of data type 24
            // comes back to `onResult`.
            ServerRequest rr = ServerRequest.createTransferDestSendRequest(this, this, text, null, null, null);
            Lightpilot.startRequest(StringTable.strings[250], rr);
         }
      }
   }

   // ========================================================================================================
   // PlaceItem - onEvent
   // ========================================================================================================

   public void onEvent (ServerRequest r, int dataType, int eventCode, Object value)
   {
      // Only SMS-transfer events are forwarded to the global dispatcher; others are dropped.
      if (dataType == 24)
      {
         Lightpilot.dispatchEvent(eventCode, value);
      }
   }

   // ========================================================================================================
   // PlaceItem - canNavigate
   // ========================================================================================================

   public boolean canNavigate ()
   {
      boolean isPositioned = coordinate != null;
      byte gpsStatus = Lightpilot.positioning.currentFix.status;
      // Navigation needs a GPS status of 1 or 2, a coordinate, and no navigation already running.
      if ((gpsStatus == 2 || gpsStatus == 1) && isPositioned && !Lightpilot.navigation.isActive())
         return true;
      else
         return false;
   }

   // ========================================================================================================
   // PlaceItem - prepareSave
   // ========================================================================================================

   public void prepareSave ()
   {
      // Stores the address's place name as an alias for its country, then saves app data.
      if (address != null)
      {
         if (address.name != null && address.name.length() > 0)
         {
            Country.addAlias(address.countryCode, address.name);
            Lightpilot.saveData();
         }

         // Unsaved, located items other than received ones (type 6) are added to the favourites
         // screen cache.
         if (coordinate!= null && type != 6 && !isSaved())
         {
            FavouritesScreen favScr = (FavouritesScreen)Lightpilot.getScreen(2);
            favScr.addToCache(this);
         }
      }
   }

   // ========================================================================================================
   // PlaceItem - getSubtype
   // ========================================================================================================

   public int getSubtype ()
   {
      return 0;
   }

   // ========================================================================================================
   // PlaceItem - hasHtmlNote
   // ========================================================================================================

   public boolean hasHtmlNote ()
   {
      // Notes that begin with `<b>` are treated as HTML.
      return note != null && note.startsWith("<b>");
   }

   // ========================================================================================================
   // PlaceItem - createFromCurrent
   // ========================================================================================================

   public static PlaceItem createFromCurrent ()
   {
      // Builds a car-position item (type 9) named by the fix's status text. The fix itself serves
      // as its coordinate and there is no address.
      GpsFix fix = Lightpilot.positioning.currentFix;
      return new PlaceItem((byte)9, fix.statusText(), null, fix);
   }

}
