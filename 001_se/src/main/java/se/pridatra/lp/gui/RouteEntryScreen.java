/*
 * Runs an address entry form with three text fields and a region choice, and resolves the input
 * through an address lookup request. Command 18 leads to requestRoute, which builds an Address
 * from the fields, or takes one from a given MapItem, and remembers a pending action. onEvent
 * handles the reply: a single point applies the pending action and shows details, while several
 * points open a selection list on screen 9. Region changes through command 26 are stored in
 * Settings.routeRegion and recorded with Station.addRecentQuery.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextButton;

public class RouteEntryScreen extends BaseScreen implements Runnable {

   private ChoiceBox placeField;
   private ChoiceBox destinationField;
   private ChoiceBox extraField;
   private ChoiceBox nameField;
   private ChoiceBox notesField;
   
   private boolean loading = false;
   private TextButton spinner;
   /**
    * One-shot flag, so that the first syncPlaceField call also fills the destination list.
    */
   private boolean placesLoaded = true;

   /**
    * Set by requestRoute and read in onEvent. A value of 1 runs action 2, 2 runs action 3, 3 adds
    * pendingRoute to favourites, and 0 does nothing.
    */
   private int pendingAction = 0;
   private MapItem pendingRoute = null;

   /**
    * Prefills the fields from the address when given, then shows the shared screen at index 1.
    */
   public static void open(int menuId, Address request) {
      RouteEntryScreen screen = (RouteEntryScreen) Lightpilot.getScreen(1);
      if (request != null) {
         screen.fillFromRequest(request);
      }
      screen.setMenuId(menuId);
      Lightpilot.navigateTo(1, true);
   }
   
   public RouteEntryScreen(GameView display) {
      super(display, 7, 1);
      scrollable = true;
      
      notesField = ChoiceBox.create(this, TextTable.texts[3], true, ChoiceBox.STYLE_DEFAULT);
      notesField.hint = TextTable.texts[502];
      addWidget(notesField);
      
      nameField = ChoiceBox.create(this, TextTable.texts[498], true, ChoiceBox.STYLE_DEFAULT);
      nameField.hint = TextTable.texts[501];
      addWidget(nameField);

      destinationField = ChoiceBox.create(this, TextTable.texts[497], true, ChoiceBox.STYLE_DEFAULT);
      destinationField.hint = TextTable.texts[499];
      addWidget(destinationField);

      placeField = new ChoiceBox(this, TextTable.texts[0], true);
      addWidget(placeField);

      setCaptionFlagged(TextTable.texts[157], false);
      setTitle(TextTable.texts[116]);
   }
   
   /**
    * Unlike the directory screen, every text field here always reserves a hint line. With
    * fieldHeight 30, caption 12 and hint 10, each field advances y by 57 px. notesField is skipped
    * when hidden.
    */
   public boolean layoutContent() {
      final int contentEnd = getContentEnd();
      
      int w = contentEnd - 20;
      int y = padding + Theme.captionFont.height + 10;
      if (notesField.visible) {
         notesField.setBounds(10, y, w, Theme.fieldHeight);
         y += Theme.fieldHeight + Theme.captionFont.height + Theme.hintFont.height + 5;
      }
      nameField.setBounds(10, y, w, Theme.fieldHeight);
      y += Theme.fieldHeight + Theme.captionFont.height + Theme.hintFont.height + 5;

      destinationField.setBounds(10, y, w, Theme.fieldHeight);
      y += Theme.fieldHeight + Theme.captionFont.height + Theme.hintFont.height + 5;

      if (placeField.visible) {
         placeField.setBounds(10, y, w, Theme.choiceHeight);
         y += Theme.choiceHeight + Theme.captionFont.height + 5;
      }
      
      if (spinner != null) {
         w = spinner.getPreferredWidth(contentEnd / 3);
         y = Math.max(viewHeight - bottomMargin - Theme.buttonHeight - 50, y);
         spinner.setBounds((contentEnd - w) / 2, y, w, Theme.buttonHeight);
         // y continues from the spinner's stored origin, which may lie below the last field.
         y = spinner.originY + Theme.buttonHeight + 10;
      }

      contentSize = y;
      scrollable = contentSize > viewHeight - bottomMargin;
      return true;
   }

   public Vector collectMenuItems() {
      Vector items = new Vector();
      
      items.addElement(new MenuCommand(TextTable.texts[165], (short) 18));
      items.addElement(new MenuCommand(TextTable.texts[166], (short) 19));
      
      return items;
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
         // A key press that closes an open popup is consumed and does not submit.
         if (placeField.dismissPopup() || destinationField.dismissPopup()) {
            return;
         }
         
         // On large screens, the current-location entry is confirmed through a MessageDialog that
         // carries command 162 back to this screen.
         if (!destinationField.getText().equals(TextTable.texts[64]) || DrawUtil.isSmallScreen()) {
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
         // Passing null builds the address from the fields, with no pending action.
         requestRoute(null, 0);
      	break;
      case 19:
         destinationField.setText("");
         nameField.setText("");
         notesField.setText("");
         if (extraField != null) {
            extraField.setText("");
         }
         repaint2(false);
         break;
      case 134:
         syncPlaceField();
         repaint2(false);
         break;
      case 135:
         Lightpilot.popHistory();
         break;
      case 166:
         // Command 166 comes from the destination list. Picking anything except the blank first
         // entry moves focus to nameField.
         if (destinationField.getSelectedIndex() >= 1) {
            selectWidget(nameField);
         }
         break;
      case 26:
         // The value is cast straight to Station. A changed region is saved, added to recent
         // queries, and the place list is refreshed.
         String name = ((Station) placeField.getValue()).key;
         if (!name.equals(Settings.routeRegion)) {
            Settings.routeRegion = name;
            Station.addRecentQuery(name);
            syncPlaceField();
            Lightpilot.saveSettings();
            repaint2(false);
         }
         // Recent searches are stored per station, so the destination list is rebuilt even when
         // the region is unchanged.
         populateDestinations();
         repaint2(false);
         break;
      default:
         super.handleCommand(cmd, param);
         break;
      }
   }
   
   public void requestRoute(MapItem origin, int action) {
      pendingRoute = origin;
      pendingAction = action;
      
      boolean skipValidation = false;
   	// When the origin carries an address, it is sent as is and the typed fields are ignored.
   	Address address = origin == null ? null : origin.address;
      if (address == null) {
      	address = new Address();
      	String value = destinationField.getText();
         // The current-location entry skips isValid and leaves countryCode unset; any other text
         // is tied to the saved region.
         if (value.equals(TextTable.texts[64])) {
         	skipValidation = true;
         	value = "__myCurrentLocation," + Lightpilot.locator.currentPosition.getX() + "," + Lightpilot.locator.currentPosition.getY();
         }
         else {
            address.countryCode = Settings.routeRegion;
         }
      	address.title = value;
      	address.firstName = nameField.getText().trim();
      	address.lastName = notesField.getText().trim();
      }
      
      // Title plus first name must be non-empty. For example, an empty destination with an empty
      // name shows texts[357] even when validation was skipped.
      if ((skipValidation || address.isValid()) && (address.title + address.firstName).length() > 0) {
      	ServerRequest request = ServerRequest.createAddressLookupRequest(address, false, null, this);
         Lightpilot.showFormDefault(TextTable.texts[272], request);
      }
      else {
         Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[357], null);
      }
   }

	public void run() {
	}
   
	public void onEvent(ServerRequest request, int code, Object param) {
      // param is an Object[] whose first element is the RouteLeg.
      Object[] response = (Object[]) param;
      RouteLeg route = (RouteLeg) response[0];
      // A nonzero status shows texts[364]. Otherwise a server error text is shown and ok becomes
      // false, which only affects navigation to screen 9.
      boolean ok = route.status == 0;
      if (!ok) {
      	String s = TextTable.texts[364];
      	Lightpilot.showMessage(TextTable.texts[5], s, null);
      }
      else if (route.errorText != null) {
      	Lightpilot.showMessage(TextTable.texts[5], route.errorText, null);
      	ok = false;
      }
      if (route.pointCount() == 1) {
      	MapItem place = route.getPoint(0);
      	if (pendingAction != 0 && pendingRoute != null) {
      		// The resolved address and location are copied into pendingRoute before the action
      		// runs, so the action uses the looked-up position.
      		pendingRoute.address = place.address;
      		pendingRoute.location = place.location;
      		MapItem item = pendingRoute;
      		if (pendingAction == 1) {
      			item.runAction((short) 2, null);
      		}
      		else if (pendingAction == 2) {
      			item.runAction((short) 3, null);
      		}
      		else if (pendingAction == 3) {
      			FavouritesScreen favourites = (FavouritesScreen) Lightpilot.getScreen(2);
      			favourites.addDestination(item);
      		}
      	}
      	// Details are shown for a single point even when the status was not ok.
      	route.getPoint(0).showDetails(title, getMenuId(), false, null);
      }
      else {
   		SelectionScreen selection = (SelectionScreen) Lightpilot.getScreen(9);
      	selection.showItems(route, getMenuId());
      	Lightpilot.navigateTo(9, ok);
      }
   }

   public void onIdle(int reason) {
      // Refreshes the place list only when stations are already visible, or when loadStations
      // returns false.
      if (Station.visibleStations != null || !FavouritesScreen.loadStations()) {
         syncPlaceField();
         if (hideAndCheck(notesField)) {
            layoutContent();
         }
      }
      populateDestinations();
      
      // Reason 0 clears every field and focuses the first focusable widget; other reasons keep the
      // input.
      if (reason == 0) {
         handleCommand((short) 19, null);
         selectFirstFocusable();
      }

      repaint2(false);
   }
   
   @SuppressWarnings("unchecked")
   private void populateDestinations() {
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
          destinationField.setItems(items, -1, (short) 166);
      }
   }

   private void syncPlaceField() {
      boolean oldVisibility = placeField.visible;
      Station.fillList(placeField);
      // Relayout runs only when fillList changed the choice's visibility.
      if (oldVisibility != placeField.visible) {
         layoutContent();
      }
      if (placesLoaded) {
         populateDestinations();
         placesLoaded = false;
      }
   }
   
   public void paintContent(Graphics g) {
      // Each paint re-applies hideAndCheck, but layout reruns only if notesField actually changed.
      if (hideAndCheck(notesField)) {
         layoutContent();
      }
      pendingScroll = getSelectedWidget().getItemType();
      super.paintContent(g);
   }
   
   public void fillFromRequest(Address address) {
   	// An empty or null country code keeps the current region.
   	if (address.countryCode != null && address.countryCode.length() > 0) {
   		Settings.routeRegion = address.countryCode;
   		Lightpilot.saveSettings();
   	}
   	
   	String s = address.title;
      // type wins only when it is longer than 3 characters. For example, "abcd" is used, while
      // "abc" falls back to title or "".
      destinationField.setText(address.type != null && address.type.length() > 3 ? address.type : (s != null ? s : ""));
   	s = address.firstName;
   	String s2 = address.lastName;
    // With firstName null and lastName "X", this yields " X".
    nameField.setText((s != null ? s : "") + (s2 != null ? (" " + s2) : ""));
   }

   /**
    * Destination takes the first non-null of title, alternateName and type; the name field gets
    * only the first name.
    */
   public void fillFromRoute(MapItem point) {
   	Address address = point.address;
   	String value = "";
   	if (address.title != null) {
   		value = address.title;
   	}
   	else if (address.alternateName != null) {
   		value = address.alternateName;
   	}
   	else if (address.type != null) {
   		value = address.type;
   	}
      destinationField.setText(value);
   	nameField.setText(address.firstName != null ? address.firstName : "");
   }
   
   public String getTitle() {
      Object value = placeField.getValue();
      return value == null || !(value instanceof Station) ? null : ((Station) value).key;
   }

   /**
    * Hides the field only while a Station is selected. It returns true only when the field was
    * visible before, which tells callers to relayout.
    */
   public boolean hideAndCheck(ChoiceBox field) {
      if (field != null && placeField != null) {
         Object value = placeField.getValue();
         if (value instanceof Station) {
            Station place = (Station) value;
            boolean oldVisibility = field.visible;
            field.visible = false;
            return oldVisibility != field.visible;
         }
      }
      return false;
   }
}
