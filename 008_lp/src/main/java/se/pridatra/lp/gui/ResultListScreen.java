/*
 * Shows a list of results one at a time, each either a Destination or a RowItem, with a title
 * header, a scrollable body and a bottom slider labelled "1 / n" for moving between them.
 * showResults puts a vector into the shared screen 11, arms needsFetch, fills the slider and
 * selects the first entry. selectItem does the main work: it sets the selection, picks and enables
 * the menu commands, may start one detail request through InfoClient, and rebuilds the header and
 * body text and the heights that paintDetail and handleKey use. handleAction, onDataChanged,
 * onSaved and updateRowText act on the selected result and then call selectItem again to refresh
 * what is shown. paintDetail only draws what selectItem laid out, and records the measured body
 * height for scrolling.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.InfoRequest;
import se.pridatra.lp.util.LinkLabel;
import se.pridatra.lp.util.RouteEntry;
import se.pridatra.lp.util.RowItem;
import se.pridatra.lp.util.ScreenWriter;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.Slider;
import se.pridatra.lp.widget.TextInputListener;

public class ResultListScreen extends BaseScreen implements TextInputListener {

  /**
   * Elements are Destination or RowItem; paintDetail and selectItem cast anything that is not a
   * Destination to RowItem.
   */
  private Vector results;
  /**
   * scrollOffset is how many pixels the body is scrolled up; selectItem resets it to 0.
   */
  private int selectedIndex, scrollOffset;

  private Slider itemList;
  private ScreenWriter headerText;
  private int headerY;

  private ScreenWriter bodyText;
  /**
   * contentHeight is measured while painting the body; headerHeight and viewHeight are computed in
   * selectItem.
   */
  private int contentHeight, headerHeight, viewHeight;

  /**
   * Filled in the constructor and indexed by the ACTION_ constants; for a Destination it becomes
   * menuCommands, and selectItem rewrites every enabled flag on each call.
   */
  private Command2 actions[] = new Command2[10];
  /**
   * Allows one detail request; it is cleared when a request starts and armed again by showResults
   * and onDataChanged.
   */
  private boolean needsFetch;

  private LinkLabel phoneLabel, urlLabel;

  private static final int ACTION_ROUTE = 0;
  private static final int ACTION_MAP = 1;
  private static final int ACTION_SCAN = 2;
  private static final int ACTION_GET_INFO = 3;
  private static final int ACTION_CALL = 4;
  private static final int ACTION_OPEN_URL = 5;
  private static final int ACTION_SET_START = 6;
  private static final int ACTION_SAVE = 7;
  private static final int ACTION_COORDS = 8;

  public ResultListScreen(MapCanvas canvas) {
    super(canvas, 6, 11);

    // The short values are the action ids that handleAction switches on.
    actions[0] = Command2.create("Hae reitti", (short) 2, 1);
    actions[1] = Command2.create("Näytä kartta", (short) 3, 2);
    actions[2] = Command2.create("Hae palvelu", (short) 20, 3);
    actions[3] = Command2.create("Hae osoite", (short) 29, 4);
    actions[4] = Command2.create("Soita", (short) 24, 4);
    actions[5] = Command2.create("Avaa web-osoite", (short) 25, 4);
    actions[6] = Command2.create("Aseta lähtöpiste", (short) 23, 4);
    actions[7] = Command2.create("Tallenna", (short) 8, 4);
    actions[8] = Command2.create("Koordinaatit", (short) 55, 4);

    itemList = new Slider(this);
    addWidget(itemList);
  }

  public void layout() {
    // The slider is one row high, inset 3 pixels at the sides and bottom.
    itemList.setBounds(3, height - 3 - FormBase.rowHeight, width - 6, FormBase.rowHeight);
  }

  /**
   * After showing the single result, a non-empty street is added to the recent list and settings
   * are saved. A destination with a coordinate that is not the current location is also added to
   * screen 3, with a Poi first copied into a plain Destination.
   */
  public static void showResult(Destination dest, boolean apply) {
    Vector results = new Vector();
    results.addElement(dest);

    showResults(results, apply);

    InfoRequest info = dest.address;
    if (info != null) {

      if (info.getStreet() != null && info.getStreet().length() > 0) {
        Settings.addRecent(info.getStreet());
        Lightpilot.saveSettings();
      }

      if (dest.coordinate != null && dest.isCurrentLocation() == false) {
        // store a plain destination copy instead of the POI instance
        if (dest instanceof Poi)
          dest = new Destination(dest);

        ((FavouritesScreen) Lightpilot.getScreen(3)).addDestination(dest);
      }
    }
  }

  public static void showResults(Vector results, boolean apply) {
    // Screen 11 is a single shared instance, so the new vector replaces whatever it showed before.
    ResultListScreen screen = (ResultListScreen) Lightpilot.getScreen(11);

    screen.results = results;
    screen.needsFetch = true;
    // The slider scrolls only with more than one result; with three results its items are "1 / 3",
    // "2 / 3" and "3 / 3".
    screen.itemList.scrollable = (results.size() > 1);

    Vector list = new Vector();

    for (int i = 0; i < results.size(); ++i) {
      list.addElement("" + (i + 1) + " / " + results.size());
    }
    screen.itemList.setItems(list);

    screen.itemList.select(0);

    Lightpilot.showScreen(11, apply);
  }

  public void handleAction(short id) {

    // Id 0 goes back and id 39 follows the slider selection; all other ids act on the selected
    // result, and for a RowItem only id 22 does anything.
    if (id == 0) {
      Lightpilot.goBack();
      return;
    }

    if (id == 39) {
      // The change is applied only when screen 11 is the screen currently shown.
      selectItem(itemList.getSelectedIndex(), Lightpilot.getCurrentScreenId() == 11);
      return;
    }


    Object obj = results.elementAt(selectedIndex);
    if (obj instanceof Destination) {
      Destination dest = (Destination) obj;

      switch (id) {
        case 2:
          RouteRequestScreen.openForRoute(dest);
          break;


        case 20:
          PoiSearchForm.openWithLocation(0, dest);
          break;

        case 22:
          handleKey(8, false);
          break;

        case 23:
          Coordinate setCoord = dest.coordinate;
          Lightpilot.navigator.setStartPosition(new GpsState(setCoord.latitude, setCoord.longitude, 0));

          // select the detail anyway so that the "set start" option will be disabled
          selectItem(selectedIndex, true);

          Lightpilot.showAlert("Aseta lähtöpiste", "Lähtöpistettä on muutettu", null).setTimeout(5000L);
          break;

        case 29:
          Lightpilot.showProgress("Tietoja haetaan", InfoClient.requestAddress(dest.coordinate, this));
          break;

        case 55:
          Lightpilot.showProgress("Tietoja haetaan", InfoClient.requestCoordinates(dest.coordinate, this));
          break;

        case 24:
          try {
            String num = dest.phone;
            // format number (remove all but numbers and optional "+" prefix)
            int len = num.length();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; ++i) {
              char c = num.charAt(i);
              if (Character.isDigit(c) || (buf.length() == 0 && c == '+'))
                buf.append(c);
            }
            ((MIDlet) Lightpilot.instance).platformRequest("tel:" + buf.toString());
          } catch (Throwable t) {
            Lightpilot.logError("Call", t);
          }
          break;

        case 25:
          String url = dest.url;
          if (url.startsWith("http://") == false && url.startsWith("https://") == false)
            url = "http://" + url;

          Formatter.openUrl(url);
          break;

        case 8:
          // Both text inputs report back through onSaved with their id; onSaved ignores id 44.
          Lightpilot.showTextInput(this, (short) 8, "Aseta määräpää", 0, 80, "OK", dest.getName());
          break;

        case 44:
          Lightpilot.showTextInput(this, (short) 44, "Puhelinnumero", 3, 80, "Lähetä", "");
          break;

        case 3:
          ((DestinationDatabase) Lightpilot.getScreen(4)).showOnMap(dest, true);
          break;

        default:
          break;
      }
    } else {
      if (id == 22)
        handleKey(8, false);
    }
  }

  /**
   * Id 4 carries coordinate text to show in an alert, id 3 carries address details for the
   * selected destination, and any other id refreshes the selection.
   */
  public void onDataChanged(int pointID, Object data) {
    if (pointID == 4)
      Lightpilot.showAlert("Koordinaatit", (String) data, null);
    else {
      if (pointID == 3) {

        // address details for the selected destination

        InfoRequest info = (InfoRequest) data;
        Destination dest = (Destination) results.elementAt(selectedIndex);
        dest.address = info;

        // The current location is kept by screen 3, so its destinations are saved to keep the new
        // address.
        if (dest.isCurrentLocation() == true)
          ((FavouritesScreen) Lightpilot.getScreen(3)).saveDestinations();

        selectItem(selectedIndex, true);

        Lightpilot.refreshScreen();
      } else {
        // other updates: refresh the detail and allow a new fetch

        selectItem(selectedIndex, true);

        // needsFetch is armed only after selectItem has run, so this refresh cannot start another
        // request; the next selection can.
        needsFetch = true;

        Lightpilot.refreshScreen();

        invalidate(false);
      }
    }
  }

  /**
   * Sets the name and info of the row item with the given id.
   */
  public void updateRowText(int id, String name, String info, boolean apply) {
    // Stops at the first RowItem with a matching id; if none matches, nothing changes but the
    // refresh below still runs when apply is set.
    for (int i = 0; i < results.size(); ++i) {
      Object obj = results.elementAt(i);

      if (obj instanceof RowItem) {
        RowItem ri = (RowItem) obj;

        if (ri.id == id) {
          ri.name = name;
          ri.info = info;
          break;
        }
      }
    }

    if (apply) {
      selectItem(selectedIndex, true);

      Lightpilot.refreshScreen();
    }
  }

  public void paintDetail(Graphics g) {
    // paint frame and seperator
    paintFrame(g, headerHeight - 1);

    // paint icon
    Object obj = results.elementAt(selectedIndex);
    if (obj instanceof Destination)
      ((Destination) obj).paintIcon(g, 3, 18, 0);
    else
      g.drawImage(((RowItem) obj).getIcon(), 3, 18, 0);

    // paint header text
    g.setColor(Skin.palette[3]);
    headerText.paint(g, 16 + 6, headerY);

    // The body is clipped to the band between header and slider, and is drawn shifted up by
    // scrollOffset.
    g.setClip(0, headerHeight, width, viewHeight);

    // paint body text
    contentHeight = 1 + bodyText.paint(g, 3, headerHeight - scrollOffset + 1);

    g.setClip(0, 0, width, height);

    if (contentHeight > viewHeight) {
      g.setColor(Skin.palette[41]);
      // display a scroll bar
      Formatter.drawScrollBar(g, width, headerHeight, scrollOffset, viewHeight, contentHeight);
    }


    // paint soft keys and commands
    super.paintDetail(g);
  }

  /**
   * Must run before paintDetail can draw a result, since it creates headerText and bodyText and
   * sets the heights. Fields left over from the previous result are replaced here, and index must
   * be valid in results.
   */
  private void selectItem(int index, boolean apply) {
    Object obj = results.elementAt(index);

    String title;

    selectedIndex = index;
    scrollOffset = 0;

    if (obj instanceof Destination) {
      Destination dest = (Destination) obj;

      Poi poi = null;

      if (dest instanceof Poi)
        poi = (Poi) dest;


      InfoRequest info = dest.address;
      Coordinate coord = dest.coordinate;

      // When applying, the base screen is checked, otherwise the current one; the map command is
      // disabled when that id is 4.
      int appState = (apply == true ? Lightpilot.getBaseScreenId() : Lightpilot.getCurrentScreenId());

      title = dest.getName();

      // enable the commands that apply to this destination
      Command2[] c2 = menuCommands = actions;

      c2[ACTION_ROUTE].enabled = coord != null;
      c2[ACTION_MAP].enabled = appState != 4 && coord != null;
      c2[ACTION_SCAN].enabled = coord != null;
      c2[ACTION_GET_INFO].enabled = info == null && coord != null;
      c2[ACTION_CALL].enabled = dest.phone != null;
      c2[ACTION_OPEN_URL].enabled = dest.url != null;
      // Setting the start is offered only when the tracker state is 2, there is a coordinate, and
      // the GPS is not tracking.
      c2[ACTION_SET_START].enabled = Lightpilot.navigator.tracker.state == 2 && coord != null && Lightpilot.gps.isTracking() == false;
      // saving is not offered for the current location
      c2[ACTION_SAVE].enabled = coord != null && dest.isCurrentLocation() == false;
      c2[ACTION_COORDS].enabled = coord != null;

      if (Lightpilot.getCurrentScreenId() == 11)
        menuUpdater.update();


      // drop the image once it has expired
      if (dest.image != null && dest.imageExpiry > 0 && (System.currentTimeMillis() / 1000) > dest.imageExpiry)
        dest.image = null;

      // fetch missing details once
      if (((dest.imageId != 0) && (dest.image == null)) ||
          (poi != null && poi.loaded == false) ||
          (dest instanceof TrafficMessage && dest.loaded == false)) {

        if (needsFetch == true) {
          needsFetch = false;

          Lightpilot.showProgress("Tietoja haetaan",
              InfoClient.requestDetails(dest, dest instanceof TrafficMessage ? width / 4 : width - 9, this));
        }
      }

      // Body lines wrap at width - 25, leaving room for the margin and the scroll bar.
      bodyText = new ScreenWriter(FormBase.boldFont, width - 6 - 19);

      if (poi != null) {
        // category in parentheses below the title
        PoiCategory sub = poi.getCategory();

        if (sub != null)
          bodyText.addStyledText("(" + sub.getName() + ")", FormBase.smallFont);
      }

      // traffic messages show their image first
      if (dest instanceof TrafficMessage && dest.image != null) {
        bodyText.addImage(dest.image);
        // add some spacing between image and text
        bodyText.addSpace(dest.image.getHeight() + 3);
        bodyText.addSpace(6);
      }

      String text;

      if (info != null) {

        bodyText.addImage(Skin.getImage(2));

        // The entry for the country code decides the street and number order, whether the city is
        // shown, and adds its label as a last row.
        RouteEntry entry = RouteEntry.forCode(info.getCountryCode());

        text = info.getTitle();
        if (text.length() > 0)
          bodyText.addText(text);

        // region
        text = info.getRegion();
        if (!text.equals("") && !text.equals(info.getStreet()) && !text.equals("-"))
          bodyText.addStyledText("(" + text + ")", FormBase.smallFont);

        String street = info.getStreet();
        // For street "Main" and number "5" this gives "Main 5" or "5 Main"; trim drops the space
        // when one part is empty.
        if (entry != null && entry.streetFirst)
          text = (street + " " + info.getNumber()).trim();
        else
          text = (info.getNumber() + " " + street).trim();

        if (text.length() > 0)
          bodyText.addText(text);
        if (entry == null || entry.hideCity == false) {
          text = info.getCity();
          // prevent second row from displaying the street name twice
          if (text.length() > 0 && !text.equals(street))
            bodyText.addStyledText(text, FormBase.smallFont);
        }

        if (entry != null)
          bodyText.addRow(entry.label);

      } else if (coord != null) {

        // coordinate as text
        bodyText.addImage(Skin.getImage(3));
        bodyText.addRow(coord.latitudeText());
        bodyText.addRow(coord.longitudeText());
      }

      // formatted value for the position of the destination
      String lookup = null;

      // The distance from the tracker's position to the destination, formatted as text.
      if (dest.coordinate != null)
        lookup = Formatter.formatDistance(Lightpilot.navigator.tracker.distanceTo(dest.coordinate), false);

      if (lookup != null) {
        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(8));
        bodyText.addText(lookup);
      }

      // phone number
      if (dest.phone != null) {
        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(5));
        bodyText.addText(dest.phone);
      } else
        phoneLabel = null;


      // web address
      if (dest.url != null) {
        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(4));
        bodyText.addText(dest.url);

      } else
        urlLabel = null;

      // other destinations show their image after the details
      if (dest instanceof TrafficMessage == false && dest.image != null) {
        bodyText.addSpace(6);
        bodyText.addImage(dest.image);
        // add some spacing between image and text
        bodyText.addSpace(dest.image.getHeight() + 3);
      }

      if (dest.notice != null) {
        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(4));
        bodyText.addStyledText(dest.notice, FormBase.smallFont);
      }

      // no position warning
      if (coord == null) {
        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(3));
        bodyText.addStyledText("Ei sijaintia", FormBase.smallFont);
      }

    } else {
      RowItem ri = (RowItem) obj;
      title = ri.getTitle();

      menuCommands = null;
      menuUpdater.update();

      bodyText = new ScreenWriter(FormBase.smallFont, width - 6 - 19);

      if (ri.name != null) {
        bodyText.addImage(Skin.getImage(2));

        bodyText.addText(ri.info);

        bodyText.addSpace(6);
        bodyText.addImage(Skin.getImage(4));
        bodyText.addText(ri.name);

        String distance = ri.getDistance();

        if (distance != null) {
          bodyText.addSpace(3);
          bodyText.addText(distance);
        }

      } else {
        // no info yet, fetch it from the server

        if (needsFetch == true) {
          needsFetch = false;
          Lightpilot.showProgress("Tietoja haetaan", InfoClient.requestRowInfo(results, this));
        }
      }
    }

    // layout the title header
    headerText = new ScreenWriter(title, FormBase.boldFont, width - 6 - 20);

    int headerLineCount = headerText.getHeight();
    // The header covers the 15-pixel status strip plus at least 22 pixels: a 30-pixel title gives
    // 49, a 12-pixel title gives 37.
    headerHeight = 15 + Math.max(22, headerLineCount + 4);

    // Centres the title between the status strip and the header bottom: header 49 and title 30
    // give y 17.
    headerY = (headerHeight + 15 + 1 - headerLineCount) / 2;

    // position link labels
    if (urlLabel != null)
      urlLabel.move(3, headerHeight + 1);
    if (phoneLabel != null)
      phoneLabel.move(3, headerHeight + 1);

    // The slider row plus 4 pixels is taken from the body only when there is more than one result.
    int listHeight = (results.size() > 1 ? FormBase.rowHeight + 3 + 1 : 0);
    viewHeight = height - headerHeight - listHeight;
  }

  /**
   * Keys 1 and 6 scroll the body by one small-font line when it is taller than the view, otherwise
   * they go to the base class. Key 8 opens the route menu for a destination with a coordinate.
   * Other keys go to the base class and the result follows the slider; only that case returns
   * false.
   */
  public boolean handleKey(int keyCode, boolean repeat) {

    int scroll = scrollOffset;

    switch (keyCode) {
      case 1:
        if (contentHeight > viewHeight) {
          scrollOffset = Math.max(0, scrollOffset - FormBase.smallFont.height);
          invalidate(false);
        } else
          super.handleKey(keyCode, repeat);
        break;

      case 6:
        if (contentHeight > viewHeight) {
          int lookFor = scrollOffset + FormBase.smallFont.height;
          // do not scroll past the end of the content
          lookFor = Math.min(lookFor, contentHeight - viewHeight);

          scrollOffset = lookFor;
          invalidate(false);
        } else
          super.handleKey(keyCode, repeat);
        break;

      case 8:
        if (results.elementAt(selectedIndex) instanceof Destination) {
          Destination dest = (Destination) results.elementAt(selectedIndex);

          int planType = Lightpilot.getBaseScreenId();

          if (dest.coordinate != null)
            Lightpilot.showPopup(new RouteMenuScreen(dest.getName(), planType != 4));
        }
        break;

      default:
        super.handleKey(keyCode, repeat);

        int listIndex = itemList.getSelectedIndex();

        // follow the slider selection
        if (listIndex != selectedIndex) {
          selectItem(listIndex, true);
          invalidate(false);
        }
        return false;
    }

    // Link labels move by the scroll change so they stay over their text.
    if (phoneLabel != null)
      phoneLabel.move(0, scroll - scrollOffset);

    if (urlLabel != null)
      urlLabel.move(0, scroll - scrollOffset);

    return true;
  }

  /**
   * Input id 44 is ignored. Otherwise the selected destination is renamed, a Poi is replaced in
   * results by a plain copy, saved as a favourite and shown again, and it is shown on the map when
   * the base screen is 4.
   */
  public void onSaved(short id, String name) {

    FavouritesScreen fav = (FavouritesScreen) Lightpilot.getScreen(3);
    Destination dest = (Destination) results.elementAt(selectedIndex);

    if (id != 44) {

      Lightpilot.showAlert("Tietoja", "Määräpää on tallennettu suosikkeihin.", null).setTimeout(5000L);

      dest.setName(name);


      // store a plain destination copy instead of the POI instance
      if (dest instanceof Poi)
        results.setElementAt(dest = new Destination(dest), selectedIndex);

      fav.saveFavourite(dest);
      selectItem(selectedIndex, true);
      invalidate(false);

      if (Lightpilot.getBaseScreenId() == 4) {
        ((DestinationDatabase) Lightpilot.getScreen(4)).showOnMap(dest, false);
      }
    }

  }
}
