/*
 * Each time the page is shown, onShow loads the current settings into six checkboxes, hides the
 * POI and speed camera boxes when their data is absent, and stacks the boxes in a column. Leaving
 * with command 0 or 8 first closes an open overlay; otherwise it compares the boxes with the
 * stored values, stores them, saves and confirms only when something changed, and then pops
 * history. The three traffic boxes are combined into one bit mask by buildFlags.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

/**
 * Settings screen for which symbols the map shows. The checkboxes mirror Settings.trafficFlags,
 * Settings.showFavourites and the map view's showRouteItems and showOverlays, and are
 * written back only when the user leaves the screen.
 */
public class MapSettingsScreen extends Page {

  private CheckBox trafficInfoItem;
  private CheckBox roadworksItem;
  private CheckBox trafficConditionsItem;
  private CheckBox favoritesItem;
  private CheckBox poiItem;
  private CheckBox speedCameraItem;
  private MapScreen mapData;

  public MapSettingsScreen(MainCanvas screenHost) {
    super(screenHost, 11, 32);

    scrolling = true;
    // Reads showRouteItems, showOverlays and routeItems from the view with id 3, which must be a
    // MapScreen or the cast fails.
    mapData = (MapScreen)Lightpilot.getView(3);

    // add menu items
    trafficInfoItem = new CheckBox(this, "Verkeersinformatie", false, width - 15);
    addItem(trafficInfoItem);

    roadworksItem = new CheckBox(this, "Wegwerkzaamheden", false, width - 15);
    addItem(roadworksItem);

    trafficConditionsItem = new CheckBox(this, "Verkeersomstandigheden", false, width - 15);
    addItem(trafficConditionsItem);

    favoritesItem = new CheckBox(this, "Favorieten", false, width - 15);
    addItem(favoritesItem);

    // The label is filled in by onShow from the POI group's type name.
    poiItem = new CheckBox(this, "", false, width - 15);
    addItem(poiItem);

    speedCameraItem = new CheckBox(this, "Flitslocaties", false, width - 15);
    addItem(speedCameraItem);

    // commands
    menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };

    // title
    title = "Kaartinstellingen";
  }

  public void onShow() {
    // The three masks cover all 16 low bits between them. Example: trafficFlags 0x12 leaves the
    // first box unchecked and checks the other two.
    trafficInfoItem.setChecked((Settings.trafficFlags & 0xffed) != 0);
    roadworksItem.setChecked((Settings.trafficFlags & 2) != 0);
    trafficConditionsItem.setChecked((Settings.trafficFlags & 0x10) != 0);

    if (favoritesItem != null) {
      favoritesItem.setChecked(Settings.showFavourites);
    }

    // The POI and speed camera boxes start hidden on every show and only become visible when their
    // data exists. layout must run afterwards so hidden boxes take no space.
    poiItem.visible = false;
    poiItem.setChecked(mapData.showRouteItems);

    PoiGroup poiList = mapData.routeItems;
    if (poiList != null) {
      if (poiList.size() > 0) {
        poiItem.setLabel(poiList.getTypeName());
        poiItem.visible = true;
      }
    }

    speedCameraItem.visible = false;
    speedCameraItem.setChecked(mapData.showOverlays);

    if (RouteNavigator.cameraPois != null) {
      speedCameraItem.visible = true;
    }

    layout();
  }

  public void layout() {
    // Boxes start at y 36 plus the heading's line height and sit 5 pixels apart; contentHeight
    // ends 5 pixels below the last visible box, so hidden boxes add nothing to the scroll range.
    int y = 26 + 10;
    y += ListScreen.titleStyle.lineHeight; // space for heading
    int w = width - 10 - 5;

    trafficInfoItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
    y += trafficInfoItem.height + 5;
    roadworksItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
    y += roadworksItem.height + 5;
    trafficConditionsItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
    y += trafficConditionsItem.height + 5;

    if (favoritesItem != null) {
      favoritesItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
      y += favoritesItem.height + 5;
    }

    if (poiItem.visible) {
      poiItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
      y += poiItem.height + 5;
    }

    if (speedCameraItem.visible) {
      speedCameraItem.setBounds(10, y, w, ListScreen.checkBoxHeight);
      y += speedCameraItem.height + 5;
    }

    contentHeight = y;
  }

  /**
   * The three values share no bits, so adding them acts as a bitwise OR; all three checked give
   * 65517 + 2 + 16 = 65535.
   */
  private int buildFlags() {
    int trafficFlags;
    trafficFlags = trafficInfoItem.isChecked() ? 65517 : 0;
    trafficFlags += roadworksItem.isChecked() ? 2 : 0;
    trafficFlags += trafficConditionsItem.isChecked() ? 16 : 0;
    return trafficFlags;
  }

  public boolean handleKey(int gameKey, boolean longClick) {
    switch (gameKey) {
      // This key saves and leaves through onCode(8) and is then reported as not consumed.
      case 268435203:
        onCode((short) 8);
        break;
      default:
        return super.handleKey(gameKey, longClick);
    }
    return false;
  }

  /**
   * Must run before the new values are stored in onCode, because afterwards every
   * comparison would be equal.
   */
  private boolean hasChanges() {
    int trafficFlags = buildFlags();
    boolean sig = false;
    sig |= Settings.trafficFlags != trafficFlags;

    if (poiItem != null) {
      sig |= mapData.showRouteItems != poiItem.isChecked();
    }

    if (speedCameraItem != null) {
      sig |= mapData.showOverlays != speedCameraItem.isChecked();
    }

    if (favoritesItem != null) {
      sig |= Settings.showFavourites != favoritesItem.isChecked();
    }
    return sig;
  }

  public void onCode(short commandId) {
    switch (commandId) {
      case 1:
        updateDisplay(false);
        break;
      case 0:
      case 8:
        // save traffic settings
        if (overlay != null) {
          overlay = null;
          updateDisplay(false);
        } else {
          boolean sig = hasChanges();

          // Recomputed after hasChanges, so the comparison above has already seen the old values.
          int trafficFlags = buildFlags();
          if (Settings.trafficFlags != trafficFlags) {
            Settings.trafficFlags = trafficFlags;
          }

          if (poiItem != null) {
            mapData.showRouteItems = poiItem.isChecked();
          }

          if (speedCameraItem != null) {
            if (mapData.showOverlays != speedCameraItem.isChecked()) {
              mapData.showOverlays = speedCameraItem.isChecked();
            }
          }

          if (favoritesItem != null) {
            if (Settings.showFavourites != favoritesItem.isChecked()) {
              Settings.showFavourites = favoritesItem.isChecked();
            }
          }

          // Settings are saved and confirmed only when something changed, but the page is left
          // either way.
          if (sig) {
            Lightpilot.saveSettings();
            Lightpilot.showMessage("Informatie", "Uw wijzigingen zijn opgeslagen.", null);
          }

          Lightpilot.popHistory();
        }
        break;
      case 22:
        // Sends game action 8, Canvas.FIRE, through the normal key path.
        dispatchKey(8, false);
        break;
    }
  }

  public void paint(Graphics g) {
    // draw normal stuff
    g.setColor(Colors.palette[4]);
    // Drawn at the y where layout starts, minus scrollOffset, so the heading scrolls with the
    // boxes.
    ListScreen.titleStyle.drawText(g, "Symbolen op kaart:", 5, 26 + 10 - scrollOffset);

    super.paint(g);
  }
}
