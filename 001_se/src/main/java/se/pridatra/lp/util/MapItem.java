/*
 * A map place, such as a favourite, search result, received address or current position, told
 * apart by kind, that can be serialized, drawn, sorted, listed and acted on. The stream
 * constructor and writeTo share one field layout. runAction turns numeric command codes into
 * screens, dialogs or removal, and forwards codes it has no case for to the active screen.
 * Distance, sharing and geocoding read global state from Lightpilot, and stream reads add to
 * ServerRequest.bytesTransferred.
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
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.DestinationEditor;
import se.pridatra.lp.gui.Displayable;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.LocalSearchScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.gui.MenuScreen;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.ProgressScreen2;
import se.pridatra.lp.gui.RouteEditScreen;
import se.pridatra.lp.gui.ShareScreen;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

public class MapItem implements Orderable, ListItem2, CommListener, Sized {
	/**
	 * Zero marks a local item; a nonzero id makes isRemote true and adds the timestamp and three
	 * status flags to the stream layout.
	 */
	public int remoteId = 0;
	/**
	 * Selects the icon, menu entries and removal path; the default 4 is the favourite case in
	 * drawIcon.
	 */
	public byte kind = 4;
	public int timestamp = 0;
	public boolean deleted = false, dirty = false, enabled = true;
	public int rank = -1;
	
	public String key = null;
	public byte state = 1;
	protected String name = null;
	private byte flags = 0;
	public String links = null;
	public String url = null;
	public String category = null;
	
	public String description = null;
	
	public Address address = null;
	public GeoPoint location = null;
	
	public boolean selected = false;
	public int orderIndex = 0;
	
	public Image icon = null;
	
	public int count = 0;
	
	public String label = null;
	public String tag = null;
	
	public String title = null;
	
	public int rankOrder = -1;
	public int sortIndex = -1;

  /**
   * Default list returned by getTypes and checked by hasType. It contains "routeButtons" but
   * neither "noSave" nor "noShare", so a plain item gets route buttons and save and share entries
   * whenever their other conditions hold.
   */
  public static Vector buttonNames = createButtonNames();
  
  private static Vector createButtonNames() {
    final Vector result = new Vector();
    result.addElement("routeButtons"); result.addElement("address"); result.addElement("contact"); result.addElement("image"); result.addElement("info"); result.addElement("weather"); result.addElement("footer");
    return result;
  }
	
	public MapItem() {
	}
	
	/**
	 * Copies only display and position fields, sharing the same address, location and icon
	 * objects. remoteId, timestamp, flags and status flags keep their defaults, so the copy is
	 * always local.
	 */
	public MapItem(final MapItem source, final byte newKind) {
	  this.kind = newKind;
		name = source.getName();
		links = source.links;
		url = source.url;
		category = source.category;
		description = source.description;
		address = source.address;
		location = source.location;
		key = source.key;
		orderIndex = source.orderIndex;
		icon = source.icon;
		count = source.count;
	}
	
	public MapItem(final DataInputStream din, final StringIo io, final int timeBase, final int version) throws IOException { // Must match MapItem.writeTo
		// Tallies the fixed-width fields read straight from din; StringIo counts the strings
		// itself, and the total is added only when io.counting is set.
		int bytes = 13; 
		remoteId = din.readInt();
		if (remoteId != 0) {
			// Timestamps travel relative to timeBase, so the reader adds it back.
			timestamp = timeBase + din.readInt(); bytes += 4;
			deleted = din.readBoolean(); bytes ++;
			dirty = din.readBoolean(); bytes++;
			enabled = din.readBoolean(); bytes++;
		}

		name = io.readByteString(din);
		flags = din.readByte();
		links = io.readByteString(din);
		url = io.readByteString(din);
		// Streams below version 6 lack orderIndex and those below 7 lack category; both then keep
		// their defaults.
		if (version >= 6) {
		  orderIndex = din.readInt(); bytes += 4;
		}
		if (version >= 7) {
			category = io.readByteString(din);
		}
		description = io.readString(din);
		final boolean hasAddress = din.readBoolean();
		if (hasAddress) {
			address = new Address(din, io);
		}
		// Coordinates are always present, so an item written with no location comes back with a
		// GeoPoint at 0,0 instead of null.
		final int lat = din.readInt(), lon = din.readInt();
		location = new GeoPoint(lat, lon);
		if (io.counting) ServerRequest.bytesTransferred += bytes;
	}
	
	public MapItem(final byte kind, final String name, final Address address, final GeoPoint p) {
		this.kind = kind;
		this.name = name;
		this.address = address;
		this.location = p;
	}

	/**
	 * Always writes orderIndex and category, matching the reader's layout for version 7 and above.
	 * writeEnabled must be true for that reader to find the enabled flag on remote items.
	 */
	public void writeTo(final DataOutputStream dout, final int timeBase, final boolean writeEnabled) throws IOException { // Must match MapItem.MapItem
		dout.writeInt(remoteId);
		if (remoteId != 0) {
			// With timeBase 0 the absolute timestamp is written unchanged.
			final int timestamp = timeBase == 0 ? this.timestamp : Math.min(0, this.timestamp - timeBase);
			dout.writeInt(timestamp);
			dout.writeBoolean(deleted);
			dout.writeBoolean(dirty);
			if (writeEnabled) dout.writeBoolean(enabled);
		}
		StringIo.writeByteString(dout, getName());
		dout.writeByte(flags);
		StringIo.writeByteString(dout, links);
		StringIo.writeByteString(dout, url);
		dout.writeInt(orderIndex);
		StringIo.writeByteString(dout, category);
		StringIo.writeString(dout, description);
		final boolean hasAddress = address != null;
		dout.writeBoolean(hasAddress);
		if (hasAddress) address.write(dout);
		// A missing location is written as 0,0.
		dout.writeInt(location == null ? 0 : location.getLatitudeScaled());
		dout.writeInt(location == null ? 0 : location.getLongitudeScaled());
	}
	
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void touch() {
		// Seconds since the epoch, truncated to int.
		this.timestamp = (int) (System.currentTimeMillis() / 1000l);
	}
	
	public boolean isRemote() {
		return remoteId != 0;
	}
	
	public void drawIcon(final Graphics g, final int x, final int y, final int wantedSize) {
    String iconName = null;
	  // Kind 8 draws nothing. The other kinds map to named 26x26 icons, and received items (kind
	  // 6) pick the Unread variant when enabled is false.
	  switch (kind) {
	    case 4:
	      iconName = "favourite_26x26";
	      break;
	    case 5:
	      iconName = "addressSearch_26x26";
	      break;
	    case 6:
        iconName = enabled ? "addressReceived_26x26" : "addressReceivedUnread_26x26";
	      break;
	    case 8:
	      return;
	    case 9:
        iconName = "mapCar_26x26";
	      break;
	    default:
	      iconName = "address_26x26";
	  }
	  DrawUtil.drawNamedIcon(g, x, y, iconName, wantedSize);
	}

	public int getIconIndex() {
    // Mirrors drawIcon's cases: kind 4 gives 0, 5 gives 1, 6 gives 2 or 3 by enabled, 9 gives 4,
    // and every other kind, including 8, gives 5.
    switch (kind) {
      case 4:
        return 0;
      case 5:
        return 1;
      case 6:
        return enabled ? 2 : 3;
      case 9:
        return 4;
      default:
        return 5;
    }
	}
	
	public void drawAt(final Graphics g, final ClipCode mc) {
		// Passed as drawIcon's wantedSize: 3 normally and 33 for kind 3.
		int s = 3;
		if (kind == 3) s = 33;
	  drawIcon(g, mc.x, mc.y, s);
	}

	public void drawSelection(final Graphics g, final ClipCode mc) {
	}

	public boolean hasIcon() {
	  return false;
	}
	
	
  /**
   * Results come from subtraction or String.compareTo. Criterion 1 puts nearer items first and
   * items without a location last, through getDistance's 100000000 value. Criterion 2 uses size,
   * which is sortIndex. Any criterion other than 0, 1, 2 or 4 makes every pair compare equal.
   */
  public int compareItem(Object o, int criteria) {
    if (criteria == 0) {
      final MapItem wp = (MapItem) o;
      final String name = getSortKey(), reference = wp.getSortKey();
      return name.compareTo(reference);
    } else if (criteria == 1) {
      final MapItem wp = (MapItem) o;
      final int av = getDistance(), bv = wp.getDistance();
      return av - bv;
    } else if (criteria == 2) {
      final Sized wp = (Sized) o;
      return size() - wp.size();
    } else if (criteria == 4) {
      final MapItem wp = (MapItem) o;
      return getRank() - wp.getRank();
    }
    return 0;
  }

	private String getSortKey() {
	  // A category is joined to the name with a slash, so category "Food" and name "Pizza" give
	  // "food/pizza". Without a category the key is "/pizza", which sorts before categories
	  // starting with a letter or digit. A null name is appended as the text "null".
	  final String result = category != null ? new StringBuffer().append(category).append('/').append(getName()).toString() : new StringBuffer().append("/").append(getName()).toString();
	  return result.toLowerCase();
	}
	
	public GeoPoint getLocation() {
	  // Always null here, so getDistance measures from the locator's current position unless a
	  // subclass overrides this.
	  return null;
	}
	
	public int getRank() {
	  return rank;
	}
	
  public final int getDistance() {
    GeoPoint position = getLocation();
    if (position == null) position = Lightpilot.locator.position;
    // An item without a location gets 100000000, the value getAltText checks before showing a
    // distance.
    return location != null ? position.roundedDistanceTo(location) : 100000000;
  }
	
	
	public boolean equals(Object o) {
		if (o instanceof MapItem) {
			final MapItem mi = (MapItem) o;
			// Two different nonzero remote ids are never equal. If either id is 0, the ids are
			// ignored and name, address and location decide.
			if (mi.remoteId != 0 && remoteId != 0 && mi.remoteId != remoteId) return false;
			return DrawUtil.equalsNullSafe2(mi.getName(), getName()) && DrawUtil.equalsNullSafe2(mi.address, address) && DrawUtil.equalsNullSafe2(mi.location, location);
		} else {
			return false;
		}
	}
	
	public int getExtraWidth() {
		return MenuList.getPreferredHeight(true);
	}
	
	public void paintItem(final MenuList list, final Graphics g, final boolean selected, final int startX, final int y, final int width, final int height) {
	  list.paintItem(this, g, selected, true, startX, y, width, height);
	}
	
	public String toString() {
	  return getName();
	}
	
	public String getSecondaryText() {
	  if (title != null) {
	    return title;
	  } else if (address != null) {
	    final String name = getName();
	    // When the name already equals the address description, the address prefix is shown
	    // instead so the text is not repeated.
	    if (name != null && name.equals(address.getDescription())) {
	      return address.prefix;
	    } else {
	      return address.getDescription();
	    }
	  } else if (location != null) {
	    final StringBuffer buffer = new StringBuffer();
	    buffer.append(location.getLatitudeText());
	    buffer.append(", ");
	    buffer.append(location.getLongitudeText());
	    return buffer.toString();
	  } else {
	    return null;
	  }
	}
	
	public int getStyle() {
	  // Disabled items get style 1.
	  return enabled ? 0 : 1;
	}
	
	public int getItemType() {
	  return 2;
	}
	
	public short getCommand() {
	  return 13;
	}
	
  public void addEditActions(final Vector items) {
    // Offers command 8, which runAction handles by opening DestinationEditor. The entry appears
    // only for local items that are not favourites, have a location and lack the "noSave" type.
    if (!isRemote() && kind != 4 && location != null && !hasType("noSave")) {
      items.addElement(new MenuCommand(TextTable.texts[164], (short) 8, Colors.iconFavourite));
    }
  }

  public void addShareActions(final Vector items) {
    if (!hasType("noShare")) addShareItems(items, null);
  }
  
  private void addFavouriteActions(final Vector items) {
    // Command 23 has no case in runAction, so there it goes to the active screen's handleCommand.
    if (kind != 9 && isShareable()) items.addElement(new MenuCommand(TextTable.texts[176], (short) 23, Colors.iconAdd));

  }

  /**
   * Actions 3, 2 and 1 map to commands 3, 168 and 169. Commands 168 and 169 have no case in
   * runAction and reach the active screen. Any other action opens the detail screen with the
   * action passed on.
   */
  public void handleAction(final int list, final int action, final boolean longPress, final ServerRequest request) {
    if (action == 3) {
      runAction((short) 3, null);
    } else if (action == 2) {
      runAction((short) 168, null);
    } else if (action == 1) {
      runAction((short) 169, null);
    } else {
      ItemDetailScreen.showSingleItemAt(this, true, 0, action);
    }
  }
  
  public Vector buildMenu(final int listId, final int mode, final BaseScreen parent) {
    final Vector items = new Vector();
    // isRoute is true only when the menu is built for an ItemDetailScreen in mode 2; that branch
    // also fetches the route's waypoint count.
    final boolean haveButtons = hasType("routeButtons"), isFavourite = kind == 4, isSearchResult = kind == 5;
    final boolean isReceived = kind == 6, hasLocation = location != null;
    boolean isRoute = false;
    int waypointCount = 0;
    if (parent instanceof ItemDetailScreen) {
      waypointCount = RouteEditScreen.getWaypointCount();
      final ItemDetailScreen detail = (ItemDetailScreen) parent;
      isRoute = detail.getMode() == 2;
    }

    if (hasLocation) addEditActions(items);
    
    addShareActions(items);
    
    if (hasLocation && (isFavourite || isReceived)) {
      items.addElement(new MenuCommand(TextTable.texts[228], (short) 94, Colors.iconFind));
    }
    
    // A route with at least two waypoints gets one command 12 entry, and search results, received
    // items and favourites outside route mode get another; runAction handles command 12 with a
    // removal confirmation.
    if (isRoute && waypointCount > 1) {
      items.addElement(new MenuCommand(TextTable.texts[168], (short) 12, Colors.route));
    }
    
    if ((isSearchResult || isReceived || isFavourite) && !isRoute) {
      items.addElement(new MenuCommand(TextTable.texts[169], (short) 12, Colors.route));
    }

    // Command 20, which runAction turns into a local search around this item, is left out in mode
    // 4. Both it and the favourite entry need the "routeButtons" type.
    if (hasLocation && mode != 4 && haveButtons) {
      items.addElement(new MenuCommand(TextTable.texts[118], (short) 20, "findNearby_100x100"));
    }
    
    if (hasLocation && haveButtons) {
      addFavouriteActions(items);
    }
    
    return items;
  }

  /**
   * data must be an Address, and its label depends on the navigation screen's current speed. The
   * name is replaced only while it still equals text 33; any other name is kept.
   */
  public void onGeocoded(final ServerRequest request, final int status, final Object data) {
    address = (Address) data;
    final Displayable d = Lightpilot.currentDisplayable;
    NavigationScreen ns = (NavigationScreen) Lightpilot.getScreen(3);
    final float speed = ns.getSpeed();
    final String description = address.getLabel(speed);
    if (TextTable.texts[33].equals(getName())) {
      name = description;
    }
    if (d != null && d instanceof MenuScreen) {
      d.text = description;
    }
    Lightpilot.getCanvas().getOrCreateRequest(false, false);
  }

  public void onEvent(final ServerRequest request, final int status, final int eventCode, final Object data) {
  }

  public void runAction(final short command, final Object data) {
    switch (command) {
      case 2:
        ProgressScreen2.showItem(this, Settings.startMode, false);
        break;
      case 3:
        ((NavigationScreen) Lightpilot.getScreen(3)).showItem(this, true);
        break;
      case 150:
        // The close label depends on whether navigation is running. The dialog's choices issue
        // commands 185 and 186, which add this item as a waypoint with the last addWaypoint
        // argument false or true, and command 7.
        final String closeText = (Lightpilot.navigation.isNavigating() ? TextTable.texts[155] : 
          TextTable.texts[154]);
        Lightpilot.setScreen(new MessageDialog(closeText, TextTable.texts[446], 
            TextTable.texts[447], TextTable.texts[167], TextTable.texts[448],
            this, (short) 185, (short) 7, (short) 7, (short) 186, null));
        break;
      case 185:
        RouteEditScreen.addWaypoint(true, this, false);
        break;
      case 186:
        RouteEditScreen.addWaypoint(true, this, true);
        break;
      case 8:
        DestinationEditor.open(this, TextTable.texts[164], 0);
        break;
      case 94:
        DestinationEditor.open(this, TextTable.texts[228], 0);
        break;
      case 142:
      case 143:
      case 144:
      case 145:
      case 146:
        // links holds contacts separated by ';'. Command 142 dials the first and 146 the fifth, so
        // 144 dials the third; with fewer tokens nothing is dialled.
        final SeparatedTokenizer contacts = new SeparatedTokenizer(links, ';');
        int index = 0;
        while (contacts.hasMoreTokens()) {
          final String contact = contacts.nextToken();
          if (index == command - 142) {
            DrawUtil.dial(contact);
            break;
          }
          index++;
        }
        break;
      case 20:
        LocalSearchScreen.showSearch(-1, 0, this, TextTable.texts[118]);
        break;
      case 25:
        final String url = data != null ? (String) data : this.url;
        final String fullUrl = url.startsWith("http://") || url.startsWith("https://") ? url : new StringBuffer().append("http://").append(url).toString();
        DrawUtil.openUrl(fullUrl);
        break;
      case 140:
        ProgressScreen2.showItem(this, 7, false);
        break;
      case 148:
        ShareScreen.open(this, 0);
        break;
      case 179:
        ShareScreen.open(this, 1);
        break;
      case 193:
        ShareScreen.open(this, 3);
        break;
      case 180:
        ShareScreen.open(this, 2);
        break;
      case 13:
        ItemDetailScreen.showSingleItemAt(this, false, 0, Lightpilot.activeScreen.getMenuId());
        break;
      case 12:
        // Confirmation dialog whose first choice issues command 38, handled below.
        Lightpilot.setScreen(new MessageDialog(TextTable.texts[619], DrawUtil.formatText(620, getName()), 
            TextTable.texts[159], TextTable.texts[160], 
            this, (short) 38, (short) -1, (short) -1, null));
        break;
      case 38:
        try {
          NavigationScreen ns = (NavigationScreen) Lightpilot.getScreen(3);
          ns.removeItem(this);
          // Search results (kind 5) leave the favourites cache through removeCached, and every
          // other kind through removeFromCache.
          if (kind == 5) {
            FavouritesScreen.getFavourites().removeCached(this);
          } else {
            FavouritesScreen.getFavourites().removeFromCache(this);
          }
          
          // After removal, command 159 goes to the active screen and a message is posted with
          // postDelayed(5000L). Any exception in these steps is logged instead of thrown.
          Lightpilot.activeScreen.handleCommand((short) 159, null);
          
          Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[398], null).postDelayed(5000L);
        } catch (Exception e) {
          Lightpilot.logError("Remove", e);
        }
        break;
      default:
        // Codes without a case, including those from handleAction and addFavouriteActions, go to
        // the active screen.
        Lightpilot.activeScreen.handleCommand(command, null);
        break;
    }
  }
  
  /**
   * Does nothing without an address. A non-empty address title is added to Station's history and
   * settings are saved. A located, local item that is not received (kind 6) and lacks "noSave" is
   * added to the favourites cache of screen 2.
   */
  public void saveIfNeeded() {
    if (address != null) {
      if (address.title != null && address.title.length() > 0) {
        Station.addHistory(address.countryCode, address.title);
        Lightpilot.saveSettings();
      }
      if (location != null && kind != 6 && !isRemote() && !hasType("noSave")) {
        final FavouritesScreen favourites = (FavouritesScreen) Lightpilot.getScreen(2);
        favourites.addToCache(this);
      }
    }
  }
  
  public boolean isShareable() {
    final boolean hasLocation = location != null;
    final GpsPosition pos = Lightpilot.locator.position;
    final byte fixStatus = pos.fixStatus;
    // Fix status 1 or 2 counts as a fix, and sharing is refused while navigation is simulating.
    final boolean hasFix = fixStatus == 2 || fixStatus == 1;
    return hasFix && hasLocation && !Lightpilot.navigation.isSimulating();
  }
  
  public int getVariant() {
    return 0;
  }
  
  public boolean hasHtmlDescription() {
    return description != null && description.startsWith("<b>");
  }
  
  /**
   * Builds a kind 9 item named by the position's status text; its location is the locator's
   * position object itself, not a copy.
   */
  public static MapItem createHere() {
    final GpsPosition position = Lightpilot.locator.position;
    return new MapItem((byte) 9, position.getStatusText(), null, position);
  }
  
  /**
   * Returns sortIndex, which compareItem criterion 2 sorts on; it is -1 by default.
   */
  public int size() {
    return sortIndex;
  }
  
  public String getAltText() {
    // getDistance runs twice, once for the test and once for the text.
    if (getDistance() == 100000000) {
      return null;
    }
    return DrawUtil.formatDistanceUnits(getDistance(), false);
  }
  
  public ReviewRating getExtra() {
    return null;
  }
  
  public Vector getTypes() {
    // Subclasses replace this list, and hasType reads whatever it returns, so the type checks in
    // menus follow the override.
    return buttonNames;
  }
  
  public boolean hasType(final String item) {
    return getTypes().contains(item);
  }
  
  public String getNote() {
    return null;
  }
  
  /**
   * Wraps three share commands, 148, 179 and 180 (ShareScreen modes 0, 1 and 2 in runAction), in
   * one submenu entry with command -1 and the given label. Command 193 has a case in runAction but
   * no entry here.
   */
  public static void addShareItems(final Vector items, final String label) {
    final Vector subItems = new Vector(3);
    subItems.addElement(new MenuCommand(TextTable.texts[730], (short) 148, Colors.share));
    subItems.addElement(new MenuCommand(TextTable.texts[723], (short) 179, Colors.share));
    subItems.addElement(new MenuCommand(TextTable.texts[722], (short) 180, Colors.share));
    items.addElement(new MenuCommand(TextTable.texts[244], (short) -1, Colors.share, label, subItems, 0));
  }
}
