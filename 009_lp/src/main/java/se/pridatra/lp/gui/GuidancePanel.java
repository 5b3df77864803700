/*
 * Draws the turn-by-turn guidance screen. A map view fills either the upper area (portrait) or the
 * left area (landscape). A guidance area shows turn pictograms, headers, traffic warnings and
 * remaining distance and time figures. shouldRebuild works out the layout fields from the screen
 * shape and Settings.mapScale, and paintItems then either paints the bottom panel itself or hands
 * over to paintSidePanel, both reading the shared navigator. Keys and menu entries change
 * Settings.mapScale or send action ids back into handleEvent, and every scale change must be
 * followed by shouldRebuild before redraw so the map bounds match the new layout.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.RouteAdvisor;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.gui.m3d.RenderContext;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.TrafficMessage;

public class GuidancePanel extends BaseScreen {
  
  /**
   * Navigation source queried on every paint and event; taken from Lightpilot.navigation in the
   * constructor.
   */
  private Navigator navigator = null;
  
  /**
   * Lays out and paints the sign texts in drawRouteInfo: one column when the current screen is 180
   * pixels high or less, otherwise two.
   */
  private FlagLabel textLayout = new FlagLabel(); 
  /**
   * Map renderer whose bounds are reset by every shouldRebuild; its width also limits the headers
   * and the route info box.
   */
  private ImagePool mapView = null;
  
  private boolean sideLayout = false;             // Side or bottom placement?
  /**
   * In side layout this is set to the full height, so the bottom panel there has no height.
   */
  private int panelTop = 0;                       // Bottom guidance panel
  /**
   * Right edge of the map area in landscape; the side column begins at sideX + dividerSize.
   */
  private int sideX = 0;                          // Side route info area, excl. divider
  
  /**
   * The constructor sets this to 0, so with that value the divider branches in the paint code and
   * the extra 2-pixel layout offsets are all skipped.
   */
  private int dividerSize = 7;                    // Size of divider bar
  
  /**
   * Width returned by the last pictogram box draw, fed into the next measure and draw so
   * consecutive paints agree; resetScroll sets it back to 0.
   */
  private int scrollOffset2 = 0;                  // Scrolling routeboard offset
  /**
   * Index handed back by TrafficMessage.drawEntry and passed in again on the next paint; reset to
   * 0 whenever there is neither a traffic message nor a delay.
   */
  private int cursorIndex = 0;                    // Warnings view position
  /**
   * Top of the portrait header strip (icons plus one text line); when mapScale is 1 the panel is
   * raised to this line.
   */
  private int headerTop = 0;
  /**
   * In landscape, the x where the side figures column starts, used as sideX when mapScale is not
   * 0; in portrait it is simply set to the screen width.
   */
  private int guidanceY = 0;
  /**
   * Hit areas of the last paint; paintItems clears both to null first, so a box not drawn this
   * time leaves no stale bounds.
   */
  private Rect profileBounds = null;
  private Rect labelBounds = null;
  
  // ============================================================================
  public GuidancePanel(GameScreen d) {
    super(d,3,4);
    
    scrollbarVisible = false;
    layoutType = 1;
    contentTop = BaseScreen.screenCount;
    showGradient = false;
    
    navigator = Lightpilot.navigation;
    mapView = new RenderContext();
    
    dividerSize = 0;
    
    // The two commands carry action ids 32 and 8, which handleEvent turns into the quit
    // confirmation dialog and the main menu.
    setCommands(StringTable.strings[169],
      (short) 32, StringTable.strings[145], (short) 8);
  }

  // ============================================================================
  public static boolean isLandscape() {
    WidgetScreen s = Lightpilot.currentScreen;
    // Only very wide screens count: 320x120 gives true (320 > 240), while 320x240 gives false.
    return s.width > s.height * 2;
  }

  // ============================================================================
  public boolean shouldRebuild() {
    // Recomputed on each call, so rotating the screen or changing mapScale takes effect at the
    // next rebuild.
    sideLayout = isLandscape();
    
    if (sideLayout) {
      // Landscape mode layout
      Image headers = MapUtil.getCachedImage(
        Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
      
      // Example: width 400, sideBarWidth 40 and no divider give sideX 360; with a divider of 7 it
      // would be 351.
      sideX = (width - sideBarWidth) - (dividerSize > 0 ? dividerSize + 2 : 0);
      
      // The icon image is a strip of four icons side by side, so a quarter of its width is one
      // icon; the column is sized to the wider of that and a clock string.
      int textWidth = MapUtil.measureNumberText("88:88 am", 1);
      int iconWidth = Math.max(headers.getWidth()/4, textWidth);
      // Example: sideX 360 and iconWidth 50 give guidanceY 360 - 64 = 296.
      guidanceY = sideX - (iconWidth + 16 - 2);
      
      // At mapScale 0 the map runs all the way to sideX; any other scale narrows it to leave room
      // for the figures column.
      if (Settings.mapScale != 0) {
        sideX = guidanceY;
      }
      
      mapView.setBounds(0, contentTop, sideX, height - bottomBarHeight - contentTop);
      // Pushing panelTop and headerTop to the full height leaves no room for a bottom panel in
      // landscape.
      panelTop = height;
      headerTop = height;
    } else {
      // Portrait mode layout
      Image headers = guidanceHeaderImage();
      
      panelTop = height - bottomBarHeight;
      panelTop -= dividerSize;
      
      // Reserves one text line, the header image and 9 pixels of padding above the panel. Example:
      // panelTop 280, char height 12, header 20 gives headerTop 280 - 41 = 239.
      headerTop = panelTop - (MapUtil.getCharHeight(1) + headers.getHeight() + 4 + 4 + 1);
      
      // Scale 0 lets the map reach panelTop (2 pixels less with a divider); scale 1 stops it at
      // headerTop so the figures strip fits below; other values keep panelTop unchanged.
      switch (Settings.mapScale) {
        case 0: {
          if (dividerSize > 0) {
            panelTop -= 2;
          }
        } break;
        
        case 1: {
          panelTop = headerTop;
        } break;
        
        default:
          break;
      }
      
      mapView.setBounds(0, contentTop, getContentWidth(), panelTop - contentTop);
      guidanceY = width;
    }
    
    // Always reports true, so callers always see a layout change.
    return true;
  }

  // ============================================================================
  private Image guidanceHeaderImage() {
    // File name is built from the locale code plus a day or night suffix, so each language and
    // skin needs its own header image.
    return MapUtil.getCachedImage("/" + Settings.getLocale().code + 
      (Colors.nightMode ? "_guidanceHeaders_n.png" : "_guidanceHeaders.png"));   
  }

  // ============================================================================
  private void showMenu() {
    Lightpilot.showScreen(new ChoiceScreen(this, 
      StringTable.strings[144], buildMenuItems(), 0, false));
  }

  // ============================================================================
  public boolean handleKey(int key, boolean repeat) {
    // The key is normalised first; only cases 1 and 6 return true, and every other path falls
    // through to return false.
    key = MapUtil.passThrough(key);
    switch (key) {
      case 1: {
        // Raises the scale from 0 to 1 only; at higher scales the key is still consumed but does
        // nothing.
        if (Settings.mapScale == 0) {
          Settings.mapScale++;
          shouldRebuild();
          redraw(false);
        }
      } return true;
      
      case 2: {
        // Only acts in side layout; redraw runs in any case, so the key always repaints.
        if (sideLayout && Settings.mapScale == 0) {
          Settings.mapScale = 1;
          shouldRebuild();
          redraw(false);
        }
        redraw(false);
      } break;
      
      case 5: {
        // In side layout this drops any non-zero scale straight back to 0.
        if (sideLayout && Settings.mapScale != 0) {
          Settings.mapScale = 0;
          shouldRebuild();
          redraw(false);
        }
      } break;
      
      case 6: {
        // Portrait only: steps the scale down by one, so it never goes below 0.
        if (Settings.mapScale > 0 && !sideLayout) {
          Settings.mapScale--;
          shouldRebuild();
          redraw(false);
        }
      } return true;
      
      case 8: {
        showMenu();
      } break;
      
      case 48:
        // Same path as action 0: leaves the mode when navigation state is 5, otherwise asks for
        // confirmation.
        handleEvent((short) 0, null); 
        return false;
        
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57: {
        // Example: key 51 gives index 2, the third entry labelled "3". Entries with sub-commands
        // open a ChoiceScreen at their default index, others dispatch their action id directly;
        // the size check covers a list shortened by the optional service entry.
        int index = key - 49;
        Vector list = buildMenuItems();
        if (index < list.size()) {
          MenuCommand cmd = (MenuCommand) list.elementAt(index);
          if (cmd.subCommands != null) {
            Lightpilot.showScreen(new ChoiceScreen(this, 
              cmd.getLabel(), cmd.subCommands, cmd.defaultIndex, false));
          } else {                      
            handleEvent(cmd.actionId, null);
          }
        }
      } break;
      
      case 268435203: {
        showMenu();
      } break;
      
      case 268435204:
      case 268435205: {
        handleEvent((short) 0, null);
      } break;
    }
    return false;
  }
  
  // ============================================================================
  public Vector buildMenuItems() {
    // Rebuilt on every call so labels follow the current night mode, map mode and route; handleKey
    // rebuilds it too, so key numbers match the shown menu.
    Vector items = new Vector();
    Route r = Lightpilot.navigation.getRoute();
    
    String mapModeText = StringTable.strings[539];
    if (this.mapView.is3d) {
      mapModeText = StringTable.strings[538];
    }
    
    String skin = StringTable.strings[Colors.nightMode ? 525 : 524];
    
    Vector locationItems = buildLocationMenu();
    // Entries are numbered 1, 2, 3 and so on in insertion order; the optional service entry shifts
    // the number of the last entry.
    int i = 1;
    
    items.addElement(new MenuCommand(StringTable.strings[235], 
      (short) 18, "find_28x28", Integer.toString(i++), buildFindMenu(), 0));
    
    items.addElement(new MenuCommand(StringTable.strings[236], 
      (short) 13, Colors.iconEmpty, Integer.toString(i++), buildRouteMenu(), 0));
    
    // Enabled only when a route exists and it has a profile.
    items.addElement(new MenuCommand(StringTable.strings[198], 
      (short) 91, "listTraffic_28x28", Integer.toString(i++), 
        (r != null && r.hasProfile())));
    
    // Default index is the route type, with types 6 and above shifted down one. Example: type 7
    // gives index 6, the seventh zoom entry (616), which handleEvent maps back to type 7; type 3
    // stays 3.
    items.addElement(new MenuCommand(StringTable.strings[138], (short) 600, 
      Colors.iconList, Integer.toString(i++), buildZoomMenu(),
      r == null ? 0 : (r.getType() >= 6 ? r.getType() - 1 : r.getType())));
    
    items.addElement(new MenuCommand(skin, (short) 92, Colors.iconSkin, Integer.toString(i++)));
    items.addElement(new MenuCommand(mapModeText, (short) 67, Colors.iconEmpty, Integer.toString(i++)));
    items.addElement(new MenuCommand(StringTable.strings[423], (short) 153, Colors.iconEmpty, Integer.toString(i++)));
    
    // The service entry appears only when findService(11) returns an entry.
    ServiceInfo service = ServiceListForm.findService(11);
    if (service != null) {
      items.addElement(new MenuCommand(service.label, 
        (short) 174, Colors.iconEmpty, Integer.toString(i++)));
    }
    
    items.addElement(new MenuCommand(StringTable.strings[228], (short) 13, 
      Colors.iconEmpty, Integer.toString(i++), locationItems, 0));
    
    return items;
  }

  // ============================================================================
  private Vector buildRouteMenu() {
    // Three fixed entries whose ids 603, 149 and 604 open the route map, the shortcut list and
    // screen 38 in handleEvent.
    Vector items = new Vector();
    int i = 1;
    
    items.addElement(new MenuCommand(StringTable.strings[170], 
      (short) 603, Colors.iconEmpty, Integer.toString(i++)));
    
    items.addElement(new MenuCommand(StringTable.strings[233], 
      (short) 149, Colors.iconStar, Integer.toString(i++)));
    
    items.addElement(new MenuCommand(StringTable.strings[171], 
      (short) 604, "textDescription_28x28", Integer.toString(i++)));
    
    return items;
  }

  // ============================================================================
  private Vector buildZoomMenu() {
    // Entries are in id order 610 to 616; handleEvent maps 610 to 614 to types 0 to 4, 615 to 5
    // and 616 to 7, matching the index offset in buildMenuItems.
    Vector items = new Vector();
    
    items.addElement(new MenuCommand(StringTable.strings[273],  
      (short) 610, Colors.iconList, "1"));
    
    items.addElement(new MenuCommand(StringTable.strings[274],
      (short) 611, Colors.iconList, "2")); 
    
    items.addElement(new MenuCommand(StringTable.strings[275],
      (short) 612,  Colors.iconList, "3")); 
    
    items.addElement(new MenuCommand(StringTable.strings[276],
      (short) 613, Colors.iconList, "4"));
    
    items.addElement(new MenuCommand(StringTable.strings[277],
      (short) 614, Colors.iconList, "5"));
    
    items.addElement(new MenuCommand(StringTable.strings[278],
      (short) 615, Colors.iconList, "6"));
    
    items.addElement(new MenuCommand(StringTable.strings[279],
      (short) 616,  Colors.iconList, "7"));
    
    return items;
  }

  // ============================================================================
  public static Vector buildFindMenu() {
    // Static, so other screens can reuse it; the last entry borrows the sub-commands of
    // MenuCommand.buildFindMenu(4).
    Vector items = new Vector();
    MenuCommand cmd = MenuCommand.buildFindMenu(4);
    Vector locationItems = cmd.subCommands;
    
    // With offline data the first two entries use ids 160 and 161, otherwise 137 and 138; the
    // second label is the same either way.
    if (Lightpilot.navigation.hasOfflineData()) {
      items.addElement(new MenuCommand(StringTable.strings[123],
        (short) 160, "findNearby_40x40", "1"));
      
      items.addElement(new MenuCommand(StringTable.strings[122],
        (short) 161, "findNearby_40x40", "2"));
      
    } else {
      items.addElement(new MenuCommand(StringTable.strings[121], 
        (short) 137, "findNearby_40x40", "1"));
      
      items.addElement(new MenuCommand(StringTable.strings[122],
        (short) 138, "findNearby_40x40", "2"));
    }
    
    // A String element is mixed in with the MenuCommand entries, so code walking this vector
    // cannot cast every element to MenuCommand.
    items.addElement("sep");
    
    items.addElement(new MenuCommand(StringTable.strings[116], 
      (short) 136, "findNearby_40x40", "3"));
    
    items.addElement(new MenuCommand(StringTable.strings[117], 
      (short) 152, "findNearby_40x40", "4"));
    
    items.addElement(new MenuCommand(StringTable.strings[113], 
      (short) 158, "findNearby_40x40", "5"));
    
    items.addElement(new MenuCommand(StringTable.strings[228], (short) 13, 
      Colors.iconEmpty, "6", locationItems, 0));
    
    return items;
  }

  // ============================================================================
  private Vector buildLocationMenu() {
    Vector items = new Vector();
    GpsReceiver gps = Lightpilot.gpsReceiver;
    // The first entry is disabled while the fix state is 3.
    boolean cmdEnabled = gps.fix.state != 3;
    
    // The entry switches to the other source: with internal GPS it carries 602, which sets
    // useInternalGps false, otherwise 601, which sets it true.
    if (navigator.useInternalGps) {
      items.addElement(new MenuCommand(StringTable.strings[167],  
        (short) 602,  Colors.iconPhone, "1", cmdEnabled));
    }
    else { 
      items.addElement(new MenuCommand(StringTable.strings[166], 
        (short) 601, Colors.iconSatellite, "1", cmdEnabled));
    }
    
    items.addElement(new MenuCommand(StringTable.strings[172], 
      (short) 31, Colors.iconEmpty, "2", true));
    
    // The third entry exists only when the receiver can request a position; its id 16 calls
    // requestPosition.
    if (gps.canRequestPosition()) {
      items.addElement(new MenuCommand(StringTable.strings[154], 
        (short) 16, Colors.iconList, "3", true)); 
    }
    
    return items;
  }

  // ============================================================================
  public void handleState(int newState) {
    // State 3 closes an open DialogScreen; states 4 and 5 do their extra work only when
    // useInternalGps is false.
    switch (newState) {
      case 3:
        if (Lightpilot.currentDialog instanceof DialogScreen) {
          Lightpilot.closeDialog();
        }
        break;
      
      case 4: {
        if (!navigator.useInternalGps) {
          if (!Settings.showTrail) {
            String hdr = StringTable.strings[569];
            String text = StringTable.strings[570] + "\n" + 
              StringTable.strings[571];
            
            // Choosing this dialog's action sends 600, which recalculates the route with its
            // current vehicle type.
            Lightpilot.showScreen(new DialogScreen(hdr, 
              text,
              StringTable.strings[141], StringTable.strings[142], 
              this, (short) 600, 
              (short) -1, (short) -1, null));
          }
          if (!navigator.hasOfflineData()) {
            Lightpilot.deviceTimer.sendEvent(
              (byte) 48, (byte) 0);
          }
        }
      } break;
      
      case 5: {
        if (!navigator.useInternalGps) {
          Lightpilot.deviceTimer.sendEvent(
            (byte) 36, (byte) 0);
        }
        // The second flag is true only when the app is in mode 4.
        RouteInfoScreen.open(true, Lightpilot.getMode() == 4);
      } break;
      
      default:
        break;
    }
  }

  // ============================================================================
  public void refreshMap() {
    mapView.refresh();
  }

  // ============================================================================
  public void updateMap(boolean forceUpdate) {
    // The view is locked only while following in mode 4, and never while a modal dialog is
    // showing.
    boolean locked = false;
    if (navigator.isFollowing()) {
      locked = Lightpilot.getMode() == 4;
    }
    
    if (Lightpilot.currentDialog != null && Lightpilot.currentDialog.modal) {
      locked = false;
    }
    
    mapView.update(
      RouteAdvisor.getActiveGpsState(),
      locked, forceUpdate
    );
  }

  // ============================================================================
  private int drawHeader(Graphics g, String text, int fromX) {
    // This local width hides the screen width field; without a side bar it is reduced by the
    // default zoom value.
    int width = mapView.width;
    if (sideBarWidth == 0) {
      width -= MapUtil.getDefaultZoom();
    }
    
    // With fromX 0 the left margin comes from getMinimumZoom; otherwise the bar starts at fromX,
    // to the right of the pictogram box.
    int minZoom = (fromX == 0 ? MapUtil.getMinimumZoom() : fromX);
    int barHeight = WidgetScreen.boldFont.lineHeight + 4 - 1;
    // Example: width 240 and margin 60 let the text take up to 172 pixels, centred at x 150.
    text = WidgetScreen.boldFont.truncateText(text, (width - minZoom) - 8);
    
    g.setColor(Colors.palette[214]);
    g.fillRect(fromX, contentTop, mapView.width - fromX, barHeight);
    g.setColor(Colors.palette[212]);
    g.drawLine(fromX, contentTop + barHeight, mapView.width, contentTop + barHeight);
    g.setColor(Colors.palette[213]);
    WidgetScreen.boldFont.drawCentered(g, text, (width + minZoom)/2, contentTop + 4 - 1);
    // Returns the bar height plus one for the separator line, so callers can place content
    // directly below it.
    return barHeight + 1;
  }

  // ============================================================================
  private int drawRouteInfo(
    Graphics g, String header, String[] flags, int type, 
    TurnInstruction ti, String metric, TurnInstruction altTi, int routeLen) {
    
    // The pictogram box sits at the left with width boxWidth, and the remaining labelWidth holds
    // the sign texts or the header.
    int effectiveW = mapView.width - 8;
    int boxWidth = 0;
    
    // Type -1000 with no instruction means there is no pictogram, so the box width stays 0.
    if (!(ti == null && type == -1000)) {
      boxWidth = TurnInstruction.measureWidth(metric, scrollOffset2);
    }
    
    int labelWidth = effectiveW - boxWidth;
    
    int y = contentTop;
    int offsetY = contentTop;
    
    int errorHeight = MapUtil.getNoValue();
    if (flags != null) {
      int cols = Lightpilot.currentScreen.height <= 180 ? 1 : 2;
      textLayout.layout(flags, labelWidth, cols);
      // Sign texts are centred within the label area to the right of the box, and offsetY moves
      // below them.
      textLayout.paint(g,
        (boxWidth + 4) + labelWidth/2, y);
      
      offsetY += textLayout.height;
    } 
    
    else /* Header label */ {
      if (header != null && header.length() > 0) {
        // The header goes beside the box only if it fits, a box exists and errorHeight is not
        // positive; otherwise it spans the full width and y moves below it, pushing the pictogram
        // down.
        if (WidgetScreen.boldFont.measureWidth(header) <= labelWidth && boxWidth != 0 && errorHeight <= 0) {
          offsetY = drawHeader(g, header, boxWidth) + y;
        } else {
          y += drawHeader(g, header, 0);
          offsetY = y;
        }
      }
    }
    
    int borderOffset = 0;
    
    MapUtil.drawDataUsage(g, 24, (width-4), offsetY + 4, 
      navigator.getDataUsage());
    
    // borderOffset is used only when nothing moved y, that is when contentTop is 0 and no
    // full-width header was drawn.
    if (y == 0) {
      borderOffset = errorHeight;
    }
    
    // A direction code without an instruction draws the large pictogram for that code.
    if (ti == null && type != -1000) {
      TurnInstruction.drawLargePictogram(g, 0, y, borderOffset, type, metric, scrollOffset2);
    } else if (ti != null) {
      int[] size = ti.drawPictogramBox(g, 0, y, borderOffset, false, metric, scrollOffset2);
      // size[0] is kept as the width for the next paint, and size[1] advances y below the box.
      scrollOffset2 = size[0];
      y += size[1];
      
      // The second instruction is drawn 2 pixels overlapped, and only when it ends above routeLen.
      // Callers pass the top of the traffic entry there, or a large value when there is none.
      if (altTi != null && y + TurnInstruction.getBoxHeight() < routeLen) {
        y -= 2/* Overlap */;
        int[] size2 = altTi.drawPictogramBox(g, 0, y, 0, true, null, 0);
        y += size2[1];
      }
    }
    
    // Returns the bottom y of whatever was drawn.
    return y;
  }

  // ============================================================================
  public void paintItems(Graphics g) {
    int w = getContentWidth();
    GpsReceiver gps = Lightpilot.gpsReceiver;
    profileBounds = labelBounds = null;
    
    if (sideLayout) {
      paintSidePanel(g);
      return;
    }

    g.setColor(Colors.palette[131]);
    g.fillRect(0, panelTop, w, height - panelTop + 1);
    
    // The divider is drawn as two mirrored gradient halves with the toggle arrow centred on it.
    if (dividerSize > 0) {
      int half = dividerSize / 2;
      
      MapUtil.drawGradientBand(g, 
        0, panelTop, w, half, 133, 132);
      
      MapUtil.drawGradientBand(g, 
        0, panelTop + half, w, dividerSize - half, 132, 133);
      
      g.setColor(Colors.palette[134]);
      drawToggleIconAlt(g, w/2, panelTop + (dividerSize/2));
    }
    
     // No route
    Route r = navigator.getRoute();
    // Without a route only the background colour for the map's background index and the data usage
    // are drawn; the map itself is not painted.
    if (r == null) {
      g.setColor(Colors.palette[145 + mapView.getBackgroundIndex()]);
      g.fillRect(0, contentTop, w, panelTop - contentTop);
      
      MapUtil.drawDataUsage(g, 24, (w-4), contentTop + 4, 
        navigator.getDataUsage());
      
      return;
    }
    
    int metric = navigator.getDistanceToTurn();
    int cmd = navigator.getState();
    
    RouteStep step = navigator.getCurrentStep();

    GpsFix overlayFix = null;

    int labelBottom = height - bottomBarHeight;
    String distanceToNext = null;
    
    // Ferries get no distance text here; the state 2 and 4 branch formats one later if it needs
    // it.
    boolean ferry = r.isFerry(); 
    if (!ferry) {
      distanceToNext = MapUtil.formatDistance(metric);
    }
    
     // Paint the 3D map window
    boolean drawLabels = true;
    // While a modal dialog is up the last map frame is reused, and drawLabels stays true.
    if (Lightpilot.currentDialog != null && Lightpilot.currentDialog.modal) {
      mapView.paintFrozen(g);
    } else {
      drawLabels = mapView.paint(g, overlayFix);
    }
    
    if (Settings.mapScale == 1 && dividerSize == 0) {
      g.setColor(Colors.palette[136]);
      g.drawLine(0, panelTop - 1, w, panelTop - 1);
    }
    
    int warningSize = Math.max(22, WidgetScreen.scrollMetrics.lineHeight + 1);
    
    int warningTop = panelTop - warningSize - 4;
    
    if (cmd == 3 && Settings.showLabels) {
      labelBounds = WidgetScreen.scrollMetrics.drawCallout(g, navigator.getStreetName(), w/2, panelTop - 1, true, w - 16);
    }
    
    TrafficMessage status = r.getTrafficMessage();
    // Adds 30 then divides by 60, so rounding is to the nearest 60: a delay of 89 gives 1 and 29
    // gives 0.
    int minutesLate = 30 + navigator.getDelay();
    minutesLate /= 60;
    
    // Traffic warnings
    int boxWidth = 1000000;
    if (!(status == null && minutesLate <= 0)) {
      profileBounds = TrafficMessage.drawEntry(g,
        0, warningTop - 4 - 1, cursorIndex, status, minutesLate);
      
      cursorIndex = profileBounds.index;
      boxWidth = profileBounds.top;
    } else {
      cursorIndex = 0;
    }
    
    if (!ferry && Settings.showTraffic) {
      MapUtil.drawGuidanceBox(g, gps.fix.speed, mapView.width, warningTop - 4 - 1);
    }
    
    // States 0 and 1 cover the map area with a plain fill and return, so no figures strip or
    // overlay text is drawn.
    switch (cmd) {
      case 0:
      case 1: {
        g.setColor(Colors.palette[2]);
        g.fillRect(0, contentTop, w, panelTop - contentTop);
      } return;
      
      case 2:
      case 4: {
        GpsFix fix = gps.fix;
        // Under 10, the header shows a compass label plus the street name instead of a pictogram
        // and distance.
        if (metric < 10) {
          String dirText = MapUtil.getCompassLabel(navigator.getHeading());
          String street = navigator.getStreetName();
          if (street != null) {
            dirText += ": " + street;
          }
          drawHeader(g, dirText, 0);
        } else {
          int code = navigator.getDirection();
          if (distanceToNext == null) {
            distanceToNext = MapUtil.formatDistance(metric);
          }
          drawRouteInfo(g, 
            StringTable.strings[557], null, 
            code, null, distanceToNext, 
            null, boxWidth);
        }
      } break;
      
      case 3: {
        // Type -1000 makes drawRouteInfo use the turn instruction and sign texts rather than a
        // direction code.
        TurnInstruction ti = RouteAdvisor.getRoute();
        TurnInstruction altTi = RouteAdvisor.getPendingRoute();
        
        drawRouteInfo(g, 
          step.text, navigator.getSignTexts(),
          -1000, ti, distanceToNext, 
          altTi, boxWidth);
        
        GpsFix sourceFix;
        if (navigator.useInternalGps) {
          sourceFix = gps.fix;
        } else {
          sourceFix = navigator.getPosition();
        }
      } break;
      
      default:
        break;
    }
    
    // At a non-zero scale three columns at 1/6, 1/2 and 5/6 of the width show distance, duration
    // and clock under icons 3, 0 and 1. Example: w 240 gives x 40, 120 and 200.
    if (Settings.mapScale != 0) {
      Image headers = guidanceHeaderImage();
      int headerH = headers.getHeight();
      int headerW = headers.getWidth()/4;
      
      int col1 = w/6;
      int col2 = w/2;
      int col3 = (5*w)/6;
      
      int labelTop = labelBottom - MapUtil.getCharHeight(1);
      int imgY = (labelTop - headerH) - 4 - 1;
      
      MapUtil.drawImageStrip(g,
        headers, 3, headerW, 0, col1 - headerW/2, imgY, 0);
      
      MapUtil.drawImageStrip(g,
        headers, 0, headerW, 0, col2 - headerW/2, imgY, 0);
      
      MapUtil.drawImageStrip(g,
        headers, 1, headerW, 0, col3 - headerW/2, imgY, 0);
      
      int seconds = navigator.getRemainingTime();
      String p1 = MapUtil.formatDistance(navigator.getRemainingDistance());
      String p2 = MapUtil.getClockText(seconds);
      String p3 = MapUtil.formatDuration(seconds, true, 1);
      
      MapUtil.drawNumberText(g, p1, col1, labelTop, 1, true);
      MapUtil.drawNumberText(g, p3, col2, labelTop, 1, true);
      MapUtil.drawNumberText(g, p2, col3, labelTop, 1, true);
    }
    
    if (drawLabels) {
      String overlay = RouteAdvisor.getStatusText();
      if (overlay != null) {
        // The status text is centred on the middle of the map view, drawn only when the map paint
        // allowed labels.
        int labelY = contentTop + mapView.viewHeight/2;
        WidgetScreen.scrollMetrics.drawTextAligned(g, overlay, true, w/2, labelY, 158, 157);
      }
    }
  }

  // ============================================================================
  private void paintSidePanel(Graphics g) {
    // Mirrors the bottom-panel paint, but the callout and traffic entry stack upward from
    // labelBottom and the figures go in a right-hand column.
    Route r = navigator.getRoute();
    GpsReceiver gps = Lightpilot.gpsReceiver;
    
    // No route
    if (r == null) {
      g.setColor(Colors.palette[145 + mapView.getBackgroundIndex()]);
      g.fillRect(0, contentTop, width, panelTop - contentTop);
      
      MapUtil.drawDataUsage(g, 24, (width-4), contentTop + 4, 
        navigator.getDataUsage());
      
      return;
    }
    
    int metric = navigator.getDistanceToTurn();
    int cmd = navigator.getState();
    
    RouteStep step = navigator.getCurrentStep();

    GpsFix overlayFix = null;
    
    int labelBottom = height - bottomBarHeight;
    String distanceToNext = null;
    
    boolean ferry = r.isFerry();
    if (!ferry) {
      distanceToNext = MapUtil.formatDistance(metric);
    }
    
    // The map is always painted live here; there is no frozen frame for modal dialogs.
    boolean drawLabels = mapView.paint(g, overlayFix);
    
    if (cmd == 3 && Settings.showLabels) {
      String label = navigator.getStreetName();
      if (label != null && label.length() > 0) {
        Rect bounds = WidgetScreen.scrollMetrics.drawCallout(
          g, label, sideX/2, labelBottom, true, sideX-8);
        
        // labelBottom is raised by the callout height so the traffic entry sits above the street
        // name.
        labelBottom -= bounds != null ? bounds.height : 0; 
      }
    }
    
    TrafficMessage status = r.getTrafficMessage();
    int minutesLate = 30 + navigator.getDelay();
    minutesLate /= 60;
    
    //   Traffic warnings
    int boxWidth = 100000;
    if (status != null || minutesLate > 0) {
      profileBounds = TrafficMessage.drawEntry(g,
        0, labelBottom - 4 - 1, cursorIndex, status, minutesLate);
      
      cursorIndex = profileBounds.index;
      boxWidth = profileBounds.top;
    } else {
      cursorIndex = 0;
    }
    
    switch (cmd) {
      // States 0 and 1 return before the side column is drawn.
      case 0:
      case 1:
        return;
      
      case 2:
      case 4: {
        GpsFix fix = gps.fix;
        if (metric < 10) {
          String dirText = MapUtil.getCompassLabel(navigator.getHeading());
          String street = navigator.getStreetName();
          if (street != null) {
            dirText += ": " + street;
          }
          drawHeader(g, dirText, 0);
        } else {
          int code = navigator.getDirection();
          if (distanceToNext == null) {
            distanceToNext = MapUtil.formatDistance(metric);
          }
          drawRouteInfo(g, 
            StringTable.strings[557], null, 
            code, null, distanceToNext, 
            null, boxWidth);
        }
      } break;
      
      case 3: {
        TurnInstruction ti = RouteAdvisor.getRoute();
        TurnInstruction altTi = RouteAdvisor.getPendingRoute();
        
        drawRouteInfo(g, 
          step.text, navigator.getSignTexts(),
          -1000, ti, distanceToNext, 
          altTi, boxWidth);
        
        GpsFix sourceFix;
        if (navigator.useInternalGps) {
          sourceFix = gps.fix;
        } else {
          sourceFix = navigator.getPosition();
        }
      } break;
      
      default:
        break;
    }

    if (drawLabels) {
      String overlay = RouteAdvisor.getStatusText();
      if (overlay != null) {
        int labelY = contentTop + mapView.viewHeight/2;
        WidgetScreen.scrollMetrics.drawTextAligned(g, overlay, true, sideX/2, labelY, 158, 157);
      }
    }
    
    if (dividerSize > 0) {
      MapUtil.drawVerticalGlow(g, 
        sideX, 0, dividerSize, height, Colors.palette[133], Colors.palette[132]);
        
      g.setColor(Colors.palette[134]);
      drawToggleIcon(g, sideX + (dividerSize/2), height/2);
    }
    
    // Column width is what remains right of the map, excluding the side bar and the divider;
    // panelMid is its centre x.
    int panelWidth = width - sideX - sideBarWidth - dividerSize;
    int panelMid = sideX + dividerSize + panelWidth/2;
    
    g.setColor(Colors.palette[131]);
    g.fillRect(sideX + dividerSize, 0, panelWidth, height);

    // Pairs are stacked from the bottom up: speed under icon 2, distance under icon 3, clock under
    // icon 1, duration under icon 0. Each higher pair moves up by textH + 8 plus headerH + 4.
    if (Settings.mapScale != 0) {
      Image headers = MapUtil.getCachedImage(
        Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
        
      int headerH = headers.getHeight();
      int headerW = headers.getWidth()/4;
      int textH = MapUtil.getCharHeight(1);
      labelBottom = height - bottomBarHeight;

      int imgX = panelMid - headerW/2;
      String p4 = MapUtil.formatSpeed(navigator.getPosition().speed, 
        false, false);
      
      int y = (labelBottom) - (textH + 4);
      MapUtil.drawNumberText(g, p4, panelMid, y, 1, true);
      
      y -= headerH + 4;
      MapUtil.drawImageStrip(g,
        headers, 2, headerW, 0, imgX, y, 0);
      
      p4 = MapUtil.formatDistance(navigator.getRemainingDistance());
      // Only the number is kept: the text is cut at its first space, so "12.5 km" becomes "12.5".
      int spacePos = p4.indexOf(' ');
      if (spacePos != -1) {
        p4 = p4.substring(0, spacePos);
      }
      
      y -= (textH + 8);
      MapUtil.drawNumberText(g, p4, panelMid, y, 1, true);
      y -= headerH + 4;
      MapUtil.drawImageStrip(g,
        headers, 3, headerW, 0, imgX, y, 0);
      
      int eta = navigator.getRemainingTime();
      p4 = MapUtil.getClockText(eta);
      y -= (textH + 8);
      MapUtil.drawNumberText(g, p4, panelMid, y, 1, true);
      y -= headerH + 4;
      MapUtil.drawImageStrip(g,
        headers, 1, headerW, 0, imgX, y, 0);
      
      p4 = MapUtil.formatDuration(eta, true, 1);
      y -= (textH + 8);
      MapUtil.drawNumberText(g, p4, panelMid, y, 1, true);
      y -= headerH + 4;
      MapUtil.drawImageStrip(g,
        headers, 0, headerW, 0, imgX, y, 0);
    }
  }

  // ============================================================================
  public void paintOverlay(Graphics g) {
    g.setColor(Colors.palette[246]);
    int x, y; 
    
    // The arrow sits left of centre in the bottom bar, or below the middle of the side bar; with
    // neither bar nothing is drawn.
    if (bottomBarHeight > 0) {
      int headerW = MapUtil.getCachedImage(
        "/menuIcon_menu.png").getWidth();
      
      x = ((width - headerW)/2) - 8;
      y = height - bottomBarHeight/2;
    }
    else if (sideBarWidth > 0) {
      int headerH = MapUtil.getCachedImage(
        "/menuIcon_menu.png").getHeight();
      
      x = width - sideBarWidth/2;
      y = (height + headerH)/2 + 8;
    } else {
      return;
    }
    
    // Side layout uses the left/right arrow and portrait the up/down arrow, matching the keys that
    // change the scale in each layout.
    if (sideLayout) {
      drawToggleIcon(g, x, y);
    } else {
      drawToggleIconAlt(g, x, y);
    }
  }

  // ============================================================================
  private void drawToggleIcon(Graphics g, int x, int y) {
    // Three vertical strokes of length 1, 3 and 5 form a small triangle; at scale 0 it widens to
    // the right, otherwise to the left.
    if (Settings.mapScale == 0) {
      g.drawLine(x - 1, y, x - 1, y);
      g.drawLine(x, y - 1, x, y + 1);
      g.drawLine(x + 1, y - 2, x + 1, y + 2);
    } else {
      g.drawLine(x - 1, y - 2, x - 1, y + 2);
      g.drawLine(x, y - 1, x, y + 1);
      g.drawLine(x + 1, y, x + 1, y);
    }
  }

  // ============================================================================
  private void drawToggleIconAlt(Graphics g, int x, int y) {
    // Horizontal counterpart: strokes of width 1, 3 and 5 widen downward at scale 0 and upward
    // otherwise.
    if (Settings.mapScale == 0) {
      g.drawLine(x, y - 1, x, y - 1);
      g.drawLine(x - 1, y, x + 1, y);
      g.drawLine(x - 2, y + 1, x + 2, y + 1);
    } else {
      g.drawLine(x - 2, y - 1, x + 2, y - 1);
      g.drawLine(x - 1, y, x + 1, y);
      g.drawLine(x, y + 1, x, y + 1);
    }
  }

  // ============================================================================
  public void handleEvent(short cmd, Object data) {
    Route r = navigator.getRoute();
    // locations is null without a route, and the 610 to 616 cases pass it on even then.
    Vector locations = r != null ? r.getWaypoints() : null;
    
    switch (cmd) {
      case 0: {
        // In state 5 it leaves to mode 0; otherwise it shows the confirmation dialog, whose action
        // 113 ends navigation.
        if (navigator.getState() == 5) {
          Lightpilot.setMode(0);
        } else {
          handleEvent((short) 32, data);
        }
      } break;
      
      case 8: {
        showMenu();
      } break;
      
      case 13: {
        if (r != null) {
          ItemPagerScreen.showItems(r.getItems(), true, 2, 0);
        }
      } break;
      
      case 16: {
        GpsReceiver gps = Lightpilot.gpsReceiver;
        gps.requestPosition();
      } break;
      
      case 32: {
        Lightpilot.showScreen(new DialogScreen(StringTable.strings[168],
          StringTable.strings[327],
          StringTable.strings[141],
          StringTable.strings[142],
          this, (short) 113,
          (short) -1, (short) -1, null));
      } break;
      
      case 67: {
        mapView.toggleMode();
        redraw(false);
      } break;
      
      case 92: {
        Settings.toggleRunning();
        redraw(false);
        Lightpilot.gpsReceiver.refreshDisplay();
      } break;
      
      case 90: {
        ItemListScreen list = ((ItemListScreen) Lightpilot.getScreen(9));
        if (r != null) {
          CameraSite items = r.pathStyle;
          // An empty or missing list shows an alert instead of opening screen 9.
          if (items != null && items.size() > 0) {
            items.setMode(1);
            list.setSource(items, 0);
            
            Lightpilot.openScreen(9, true);
          } else {
            Lightpilot.showAlert(
              StringTable.strings[199], StringTable.strings[336], null);
          }
        }
      } break;
      
      case 91: {
        if (r != null) {
          TrafficInfo ti = r.profile;
          if (ti != null && ti.size() > 0) {
            
            // A single traffic item opens directly in the pager; two or more go to list screen 18.
            if (ti.size() == 1) {
              // Single traffic object is simply shown
              ItemPagerScreen.showPlace(ti.itemAt(0), true);
            } else {
              ItemListScreen list = ((ItemListScreen) 
                Lightpilot.getScreen(18));
              
              list.setSourceList(ti);
              Lightpilot.openScreen(
                18, true);
            }
          }
        }
      } break;
      
      case 113: {
        // With a route and recorded points the route info opens; otherwise recording stops if it
        // is active and the mode returns to 0. Either way the navigator is deactivated last.
        if ((r != null && GpsReceiver.getRecordedCount() > 0)) {
          RouteInfoScreen.open(false, true);
          Lightpilot.closeDialog();
        } else {
          if (Settings.connected && Settings.recording) {
            GpsReceiver.stopRecording();
          }
          Lightpilot.setMode(0);
          Lightpilot.closeDialog();
        }
        navigator.setActive(false);
      } break;

      case 174: {
        ServiceListForm.onItemSelected(
          ServiceListForm.findService(11));
      } break;
      
      case 158: {
        DestinationScreen.open(
          0, 0, null, null, StringTable.strings[101]);
      } break;
      
      case 153: {
        RouteListScreen.restore(false, true);
      } break;
      
      case 149: {
        ShortcutListScreen.open(true);
      } break;
      
      case 603: {
        ((MapScreen) Lightpilot.getScreen(3)).showRoute(r);
      } break;
      
      case 601: {
        navigator.useInternalGps = true;
        redraw(false);
      } break;
      
      case 31: {
        StoredPlacesScreen.show(display);
      } break;
      
      case 602: {
        navigator.useInternalGps = false;
        redraw(false);
      } break;
      
      case 604: {
        Lightpilot.openScreen(38, true);
      } break;
      
      case 900: {
        Lightpilot.setMode(0);
      } break;
      
      // Recalculates with the route's own vehicle type; this is also the action of the state 4
      // dialog.
      case 600: {
        if (r != null) {
          navigator.recalculate(
            locations, r.vehicleType, true);
        }
      } break;
      
      case 610: {
        navigator.recalculate(
          locations, 0, true);
      } break;
      case 611: {
        navigator.recalculate(
          locations, 1, true);
      } break;
      case 612: {
        navigator.recalculate(
          locations, 2, true);
      } break;
      case 613: {
        navigator.recalculate(
          locations, 3, true);
      } break;
      case 614: {
        navigator.recalculate(
          locations, 4, true);
      } break;
      // Ids 616 and 615 are listed out of order; 616 maps to type 7 and 615 to type 5.
      case 616: {
        navigator.recalculate(
          locations, 7, true);
      } break;
      case 615: {
        navigator.recalculate(
          locations, 5, true);
      } break;
      
      default: {
        // Any id not handled above goes to BaseScreen.
        super.handleEvent(cmd, data);
      } break;
    }
  }

  // ============================================================================
  public void resetScroll(int index, int selected) {
    // Both arguments are ignored; only the pictogram width carried between paints is cleared.
    scrollOffset2 = 0;
  }

  // ============================================================================
  public int getItemId() {
    return 0;
  }

  // ============================================================================
  public boolean tryActivate() {
    // The base activation still runs, but this screen always reports false.
    super.tryActivate();
    return false;
  }
}
