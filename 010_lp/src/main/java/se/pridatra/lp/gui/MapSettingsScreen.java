package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteHolder;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.CheckBox;

/**
 * Settings screen for which symbols the map shows. The checkboxes mirror Settings.mapSymbols,
 * Settings.showFavorites, Settings.showSpeedCameras and the navigation screen's showPoi, and are
 * written back only when the user leaves the screen.
 */
public class MapSettingsScreen extends BottomBarScreen {

  private CheckBox trafficInfoItem;
  private CheckBox roadworksItem;
  private CheckBox trafficConditionsItem;
  private CheckBox favoritesItem;
  private CheckBox poiItem;
  private CheckBox speedCameraItem;
  private NavigationScreen mapData;

  public MapSettingsScreen(ScreenHost screenHost) {
    super(screenHost, 11, 32);

    scrollable = true;
    mapData = (NavigationScreen)Lightpilot.getScreen(3);

    // add menu items
    trafficInfoItem = new CheckBox(this, "Verkeersinformatie", false);
    addItem(trafficInfoItem);

    roadworksItem = new CheckBox(this, "Wegwerkzaamheden", false);
    addItem(roadworksItem);

    trafficConditionsItem = new CheckBox(this, "Verkeersomstandigheden", false);
    addItem(trafficConditionsItem);

    favoritesItem = new CheckBox(this, "Favorieten", false);
    addItem(favoritesItem);

    poiItem = new CheckBox(this, "", false);
    addItem(poiItem);

    speedCameraItem = new CheckBox(this, "Flitslocaties", false);
    addItem(speedCameraItem);

    // commands
    setLeftCommand("Terug", (short) 0, null, (short) -1);

    // title
    setTitle("Kaartinstellingen", "settingsMap_28x28");
  }

  public void onShow() {
    // Traffic info counts as checked when any bit of 0xffed is set, so any stored bit other than 2
    // and 0x10 turns this box on.
    trafficInfoItem.setChecked((Settings.mapSymbols & 0xffed) != 0);
    roadworksItem.setChecked((Settings.mapSymbols & 2) != 0);
    trafficConditionsItem.setChecked((Settings.mapSymbols & 0x10) != 0);

    if (favoritesItem != null) {
      favoritesItem.setChecked(Settings.showFavorites);
    }

    // The POI and speed camera boxes start hidden on every show and only become visible when their
    // data exists. layoutContent must run afterwards so hidden boxes take no space.
    poiItem.visible = false;
    poiItem.setChecked(mapData.showPoi);

    ItemList poiList = mapData.poiCategories;
    if (poiList != null) {
      if (poiList.size() > 0) {
        poiItem.setLabel(poiList.getLabel());
        poiItem.visible = true;
      }
    }

    speedCameraItem.visible = false;
    speedCameraItem.setChecked(Settings.showSpeedCameras);

    if (RouteHolder.speedCameras != null) {
      speedCameraItem.visible = true;
    }

    layoutContent();
  }

  public boolean layoutContent() {
    int width = getContentWidth();
    // Starts at the same offset paint uses for the heading, followed by one text line for it.
    int y = topMargin + 10;
    y += font.lineHeight; // space for heading
    int w = width - 10 - 5;

    trafficInfoItem.setBounds(10, y, w, itemHeight);
    y += trafficInfoItem.height + 5;
    roadworksItem.setBounds(10, y, w, itemHeight);
    y += roadworksItem.height + 5;
    trafficConditionsItem.setBounds(10, y, w, itemHeight);
    y += trafficConditionsItem.height + 5;

    if (favoritesItem != null) {
      favoritesItem.setBounds(10, y, w, itemHeight);
      y += favoritesItem.height + 5;
    }

    if (poiItem.visible) {
      poiItem.setBounds(10, y, w, itemHeight);
      y += poiItem.height + 5;
    }

    if (speedCameraItem.visible) {
      speedCameraItem.setBounds(10, y, w, itemHeight);
      y += speedCameraItem.height + 5;
    }

    contentHeight = y;
    return true;
  }

  /**
   * 65517 is 0xffed, every low bit except 2 and 0x10, so all three boxes checked gives 0xffff.
   * Unchecking traffic info clears all of those bits at once.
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
      case 268435203:
        handleCommand((short) 8);
        break;
      default:
        return super.handleKey(gameKey, longClick);
    }
    return false;
  }

  /**
   * Must run before the new values are stored in handleCommand, because afterwards every
   * comparison would be equal.
   */
  private boolean hasChanges() {
    int trafficFlags = buildFlags();
    boolean sig = false;
    sig |= Settings.mapSymbols != trafficFlags;

    if (poiItem != null) {
      sig |= mapData.showPoi != poiItem.isChecked();
    }

    if (speedCameraItem != null) {
      sig |= Settings.showSpeedCameras != speedCameraItem.isChecked();
    }

    if (favoritesItem != null) {
      sig |= Settings.showFavorites != favoritesItem.isChecked();
    }
    return sig;
  }

  public void handleCommand(short commandId) {
    switch (commandId) {
      case 1:
        setBacklight(false);
        break;
      case 0:
      case 8:
        // save traffic settings
        if (overlay != null) {
          overlay = null;
          setBacklight(false);
        } else {
          boolean sig = hasChanges();

          int trafficFlags = buildFlags();
          if (Settings.mapSymbols != trafficFlags) {
            Settings.mapSymbols = trafficFlags;
          }

          if (poiItem != null) {
            mapData.showPoi = poiItem.isChecked();
          }

          if (speedCameraItem != null) {
            if (Settings.showSpeedCameras != speedCameraItem.isChecked()) {
              Settings.showSpeedCameras = speedCameraItem.isChecked();
            }
          }

          if (favoritesItem != null) {
            if (Settings.showFavorites != favoritesItem.isChecked()) {
              Settings.showFavorites = favoritesItem.isChecked();
            }
          }

          // Settings are saved and the confirmation is shown only when something differed. The
          // screen is left either way.
          if (sig) {
            Lightpilot.saveSettings();
            Lightpilot.showMessage("Informatie", "Uw wijzigingen zijn opgeslagen.", null);
          }

          Lightpilot.goBack();
        }
        break;
      case 22:
        // Sent through dispatchKey so an overlay or the focused item gets the key before
        // handleKey.
        dispatchKey(8, false);
        break;
    }
  }

  public void paint(Graphics g) {
    // draw normal stuff
    g.setColor(Colors.palette[4]);
    font.drawText(g, "Symbolen op kaart:", 5, topMargin + 10 - scrollY);

    super.paint(g);
  }
}
