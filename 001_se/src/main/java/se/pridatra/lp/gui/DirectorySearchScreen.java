/*
 * Runs a directory search form with two text fields and a region choice, and turns the reply into
 * a result screen. open() fetches the screen stored at index 11, sets the query mode and navigates
 * to it. onIdle then fills the region list from Station.getStops and runs command 75, which takes
 * the selected station's Tile into overlay and uses it for field captions, hints and title-bar
 * drawing. Command 18 (or 162 directly) validates the input and sends a server request built from
 * a TrackedRoute. onEvent receives the reply and routes it to screen 12 or 9, depending on the
 * stops and the hit count.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.util.Tile;
import se.pridatra.lp.util.TrackedRoute;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextButton;

public class DirectorySearchScreen extends BaseScreen implements Runnable {

   /**
    * Query mode set by open(). A value of 0 selects toStop tiles and calls Station.getStops(true);
    * any other value selects fromStop tiles.
    */
   private int mode = -1;
   /**
    * Tile of the currently selected station, set by command 75/26. It supplies captions, hints,
    * title-bar overrides and the order value for the request, and stays null until a Station is
    * selected.
    */
   private Tile overlay = null;
   
   private ChoiceBox placeField = null;
   private ChoiceBox numberField = null;
   private ChoiceBox nameField = null;
   private boolean loading = false;
   private TextButton spinner = null;
   
   /**
    * Reuses the single screen instance at index 11 rather than creating one, so field contents
    * persist between visits. Stations are loaded only when none are visible yet.
    */
   public static void open(int menuId, int queryMode) {
      DirectorySearchScreen screen = (DirectorySearchScreen) Lightpilot.getScreen(11);
      screen.setMenuId(menuId);
      screen.mode = queryMode;
      Lightpilot.navigateTo(11, false);
      if (Station.visibleStations == null) {
         FavouritesScreen.loadStations();
      }
   }

   public static boolean isReady() {
      return Station.hasToStops;
   }
   
   public static boolean isLoaded() {
      return Station.hasFromStops;
   }

   /**
    * Widgets are added in the order number, name, place. placeField starts hidden until onIdle
    * finds more than one station.
    */
   public DirectorySearchScreen(GameView display) {
      super(display, 7, 11);
      
      numberField = ChoiceBox.create(this, TextTable.texts[492], true, ChoiceBox.STYLE_DEFAULT);
      // capitalizeNext only exists on MultiTapTextField, so it is set only when the factory
      // returned that subtype.
      if (numberField instanceof MultiTapTextField) {
         ((MultiTapTextField) numberField).capitalizeNext = true;
      }
      addWidget(numberField);

      nameField = ChoiceBox.create(this, TextTable.texts[492], true, ChoiceBox.STYLE_DEFAULT);
      addWidget(nameField);

      placeField = new ChoiceBox(this, TextTable.texts[0], true);
      placeField.visible = false;
      addWidget(placeField);

      setCaptionFlagged(TextTable.texts[157], false);
   }

   /**
    * Stacks the widgets top-down starting below the padding and caption. Each text field advances
    * y by fieldHeight + caption height + 5, plus one hint line when a hint is set. For example,
    * with fieldHeight 30, caption 12 and hint 10, a field with a hint takes 57 px.
    */
   public boolean layoutContent() {
      final int contentEnd = getContentEnd();
      int y = padding + 10 + Theme.captionFont.height;
      int w = contentEnd - 20;
      
      numberField.setBounds(10, y, w, Theme.fieldHeight);
      y += Theme.fieldHeight + Theme.captionFont.height + 5;
      if (numberField.hint != null) {
         y += Theme.hintFont.height;
      }

      nameField.setBounds(10, y, w, Theme.fieldHeight);
      y += Theme.fieldHeight + Theme.captionFont.height + 5;
      if (nameField.hint != null) {
         y += Theme.hintFont.height;
      }

      if (placeField.visible) {
         placeField.setBounds(10, y, w, Theme.choiceHeight);
         y += Theme.choiceHeight + 5;
      }
      
      if (spinner != null) {
         // The spinner sits 50 px above the bottom button area, but is never placed above the last
         // widget plus 5.
         y = Math.max(viewHeight - Theme.buttonHeight - 50 - bottomMargin, y + 5);
         w = spinner.getPreferredWidth(contentEnd / 3);
         spinner.setBounds((contentEnd - w) / 2, y, w, Theme.buttonHeight);
         y += Theme.buttonHeight + 10;
      }
      
      contentSize = y;
      scrollable = y > viewHeight - bottomMargin;
      return true;
   }
   
   public void onIdle(int reason) {
      populateNameField();
      
      Vector items = Station.getStops(mode == 0);
      if (items != null) {
         int defaultIndex = 0;
         for (int i = 0; i < items.size(); i++) {
            // There is no break, so the last matching station wins; when none matches, the first
            // entry stays selected.
            if (((Station) items.elementAt(i)).key.equals(Settings.directoryRegion)) {
               defaultIndex = i;
            }
         }
         
         // The choice is hidden when there is only one region, since there is nothing to pick.
         placeField.visible = items.size() > 1;
         placeField.setItems(items, defaultIndex, (short) 26);
      }

      // Command 75 applies the selected station's tile without repainting; only command 26
      // repaints.
      handleCommand((short) 75, null);

      // Reason 0 clears both text fields through command 19; other reasons, such as 1 from command
      // 134, keep the typed text.
      if (reason == 0) {
         handleCommand((short) 19, null);
      }
      
      selectWidget(numberField.visible ? numberField : placeField);
   }

   @SuppressWarnings("unchecked")
   private void populateNameField() {
      Object value = placeField.getValue();
      if (value != null && value instanceof Station) {
         Station place = (Station) value;
         Enumeration stored = place.recentSearches.elements();
         Vector items = new Vector();
         items.addElement(""); // Empty entry at top.
         items.addElement(TextTable.texts[64]);
          while (stored.hasMoreElements()) {
             items.addElement(stored.nextElement());
          }
         nameField.setItems(items, -1, (short) 1);
      }
   }

   /**
    * Overlay offsets of -1 keep the values passed in. offsetX overrides both height and
    * spaceFromRight, and the overlay image is drawn bottom-aligned just above the padding.
    */
   public void drawTitleBar(Graphics g, int height, int spaceFromRight, int bottomMargin, Image image) {
      if (overlay != null) {
         if (overlay.offsetX != -1) {
            height = overlay.offsetX;
            spaceFromRight = overlay.offsetX;
         }
         if (overlay.offsetY != -1) {
            bottomMargin = overlay.offsetY;
         }
         super.drawTitleBar(g, height, spaceFromRight, bottomMargin, overlay.icon != null ? overlay.icon : image);
         if (overlay.overlay != null) {
            g.drawImage(overlay.overlay, 10, padding - 5, Graphics.LEFT | Graphics.BOTTOM);
         }
      }
      else {
         super.drawTitleBar(g, height, spaceFromRight, bottomMargin, image);
      }
   }

   public void paintContent(Graphics g) {
      final int contentEnd = getContentEnd();
      // While nameField is hidden, an image fills the space below the region choice, shifted by
      // scrollOffset so it scrolls with the content.
      if (!nameField.visible) {
         int y = placeField.originY + placeField.height + 5 - scrollOffset;
         g.drawImage(DrawUtil.getImage("/telegate.png"), contentEnd / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      pendingScroll = getSelectedWidget().getItemType();
      super.paintContent(g);
   }

   /**
    * Null counts as wildcard-free. For example, "ab*" and "a?b" both return false.
    */
   private boolean hasNoWildcards(String s) {
      if (s != null) {
         return s.indexOf("*") == -1 && s.indexOf("?") == -1;
      }
      return true;
   }

   public void handleCommand(short cmd, Object param) {
      switch (cmd) {
      case 0:
         if (extraWidget != null) {
            extraWidget = null;
            repaint2(false);
         }
         else if (!goBack()) {
            Lightpilot.popHistory();
         }
         break;
      case 18:
         // A key press that closes an open popup is consumed and does not start a search.
         if (placeField.dismissPopup() || nameField.dismissPopup()) {
            return;
         }
         
         // On large screens, choosing the current-location entry first shows a MessageDialog that
         // carries command 162 back to this screen.
         if (!nameField.getText().equals(TextTable.texts[64]) || DrawUtil.isSmallScreen()) {
            handleCommand((short) 162, param);
         }
         else { 
            Lightpilot.setScreen(new MessageDialog(
                  TextTable.texts[5], TextTable.texts[430], 
                  TextTable.texts[161], TextTable.texts[167], this, (short) 162, 
                  (short) 7, (short) 7, null));
         }
         break;
      case 162:
         // This cast requires placeField to hold a Station.
         String key = ((Station) placeField.getValue()).key;
         String name = numberField.getText().trim();
         String number = nameField.getText().trim();
         // Only nameField's text is checked for * and ?. The current-location entry bypasses the
         // check.
         boolean isNameValid = hasNoWildcards(number);
         if (nameField.getText().equals(TextTable.texts[64])) {
            number = "__myCurrentLocation," + Lightpilot.locator.currentPosition.getX() + "," + Lightpilot.locator.currentPosition.getY();
            isNameValid = true;
         }
         // Replace the international prefix with a leading zero.
         if (name.startsWith("+4") && name.length() >= 3) {
            // For example, "+46812345" becomes "0812345": the first three characters are dropped.
            // A bare "+4" is left unchanged because of the length check.
            name = "0" + name.substring(3);
         }
         
         // An empty numberField is reported before the wildcard check, so it takes priority.
         if (name.length() == 0) {
            Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[360], null);
         }
         else if (!isNameValid) {
            Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[387], null);
         }
         else {
            // The TrackedRoute travels with the request; onEvent casts its param back to
            // TrackedRoute.
            ServerRequest request = ServerRequest.createYwpRequest(new TrackedRoute(key, name, number, mode, overlay.order), 0, this);
            Lightpilot.showFormDefault(mode == 0 ? TextTable.texts[274] : TextTable.texts[275], request);
         }
         break;
      case 19:
         numberField.setText("");
         nameField.setText("");
         repaint2(false);
         break;
      case 24:
         // Any exception from platformRequest is logged and swallowed, and the screen stays put.
         try {
            ((MIDlet) Lightpilot.instance).platformRequest("tel:118000");
         }
         catch (Exception e) {
            Lightpilot.logError("call", e);
         }
         break;
      case 43:
         Lightpilot.showPopup(numberField, (short) 43, 
               (short) 43, 
               TextTable.texts[197], 
               ChoiceBox.INPUT_CONSTRAINTS, 20, TextTable.texts[161], null, "");
         break;
      case 134:
         // Re-runs onIdle with reason 1, which refreshes the lists without clearing the typed
         // text.
         onIdle(1);
         repaint2(false);
         break;
      case 135:
         Lightpilot.popHistory();
         break;
      case 75:
      case 26:
         // mode 0 gives tab 1, which selects the station's toStop; any other mode selects
         // fromStop.
         int tab = mode == 0 ? 1 : 0;
         Object selected = placeField.getValue();
         if (selected != null && selected instanceof Station) {
            Station station = (Station) placeField.getValue();
            overlay = station == null ? null : (tab != 0 ? station.toStop : station.fromStop);
            // The region is saved only when it changes, so a refresh does not write settings
            // again.
            if (!Settings.directoryRegion.equals(station.key)) {
               Settings.directoryRegion = station.key;
               Lightpilot.saveSettings();
            }
            numberField.visible = true;
            numberField.caption = overlay.label;
            numberField.hint = overlay.tip;
            nameField.visible = true;
            nameField.caption = overlay.title;
            nameField.hint = overlay.description;

            populateNameField();
            nameField.selectIndex(0);
         }
         
         setTitle(mode == 0 ? TextTable.texts[123] : TextTable.texts[122]);
         
         if (overlay != null && overlay.overlay != null) {
            // Reserves room above the fields for the overlay image that drawTitleBar draws at
            // padding - 5.
            padding += overlay.overlay.getHeight() + 5;
         }
         
         layoutContent();
         if (cmd == 26) {
            repaint2(false);
         }
         break;
      default:
         super.handleCommand(cmd, param);
         break;
      }
   }
   
   /**
    * When the text fields are shown, the menu offers commands 18 and 19, plus 43 if the overlay is
    * enabled; otherwise it offers only command 24.
    */
   public Vector collectMenuItems() {
      Vector items = new Vector();
      
      if (numberField.visible) {
         items.addElement(new MenuCommand(TextTable.texts[165], (short) 18));
         items.addElement(new MenuCommand(TextTable.texts[166], (short) 19));
         if (overlay.enabled) {
            items.addElement(new MenuCommand(TextTable.texts[197], (short) 43));
         }
      }
      else {
         items.addElement(new MenuCommand(TextTable.texts[182], (short) 24));
      }

      return items;
   }

   public void run() {
   }
   
   /**
    * Aligns resultKind with the first hit's kind. A route with stops goes to screen 12, and no
    * hits shows a message chosen by resultKind. A single hit opens its details directly, while
    * several go to screen 9. A non-null route.code is shown as a message and navigates with false
    * instead of true.
    */
   public void onEvent(ServerRequest request, int code, Object param) {
      TrackedRoute route = (TrackedRoute) param;
      int hits = route.getCount();
      if (hits > 0 && route.getItem(0).kind != route.resultKind) {
         route.resultKind = route.getItem(0).kind;
      }
      if (route.stops != null) {
         SelectionScreen selection = (SelectionScreen) Lightpilot.getScreen(12);
         selection.showRoute(route);
         if (route.code != null) {
            Lightpilot.showMessage(TextTable.texts[5], route.code, null);
            Lightpilot.navigateTo(12, false);
         }
         else {
            Lightpilot.navigateTo(12, true);
         }
      }
      else if (hits == 0) {
         Lightpilot.showMessage(TextTable.texts[5], route.resultKind == 0 ? TextTable.texts[386] : TextTable.texts[385], null);
      }
      else {
         SelectionScreen selection = (SelectionScreen) Lightpilot.getScreen(9);
         selection.showResults(route, getMenuId());
         if (hits == 1) {
            route.getItem(0).showDetails(title, getMenuId(), false, null);
            if (route.code != null) {
               Lightpilot.showMessage(TextTable.texts[5], route.code, null);
            }
         }
         else if (route.code != null) {
            Lightpilot.showMessage(TextTable.texts[5], route.code, null);
            Lightpilot.navigateTo(9, false);
         }
         else {
            Lightpilot.navigateTo(9, true);
         }
      }
   }

   /**
    * Copies the item's links text into numberField.
    */
   public void fillFromRoute(MapItem origin) {
      numberField.setText(origin.links);
   }
   
   /**
    * Returns the selected station's key, or null when nothing is selected. A non-Station value
    * would fail the cast.
    */
   public String getTitle() {
      Object value = placeField.getValue();
      return value == null ? null : ((Station) value).key;
   }
}
