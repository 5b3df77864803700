/*
 * Lets the user enter a search text and a destination, optionally under a selectable profile, and
 * sends them as one search request whose results it routes onward. open fills the shared screen-1
 * instance and shows it, and handleEvent turns the start command into performSearch, either
 * directly or after a warning dialog when the current-position entry is chosen without a recent
 * fix. performSearch stores the target place and follow-up action in fields that onCallback reads
 * when the Connection answers, so a new search overwrites a pending one. onTick and profile events
 * keep the profile selector and the search-field choices in step through saveProfile and
 * refreshProfiles.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.Annotation;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PositionUtil;
import se.pridatra.lp.util.Profile;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;

public class SearchScreen2 extends TitleBarScreen implements Runnable {

   private ChoiceField profileSelector;
   private ChoiceField searchField;
   private ChoiceField commentField;
   private ChoiceField destinationField;
   private ChoiceField labelField;
   private boolean busy3 = false;
   private LabelItem actionButton;

   /**
    * Starts true so that the first saveProfile call also rebuilds the search-field choices; later
    * rebuilds come from profile selection and ticks.
    */
   private boolean needsRefresh = true;
   /**
    * Follow-up chosen in performSearch and read in onCallback: 0 shows the result, 1 and 2 send
    * commands 2 and 3 to the place, and 3 adds it to the favourites screen.
    */
   private int targetAction = 0;
   /**
    * Place whose location and coordinates are replaced by a single search result; null for
    * searches started from the fields.
    */
   private Place currentItem = null;


   /**
    * Reuses the one instance registered as screen 1, so restored fields and the argument persist
    * until overwritten; with null data the previous field texts stay.
    */
   public static void open(int action, Annotation data) {
      SearchScreen2 ss = (SearchScreen2) Lightpilot.getScreen(1);
      if (data != null) {
         ss.restoreFields(data);
      }
      ss.setArgument(action);
      Lightpilot.openScreen(1, true);
   }

   public SearchScreen2(Display display) {
      super(display, 7, 1);
      scrollable = true;

      profileSelector = new ChoiceField(this, Strings.texts[0], true);
      addWidget(profileSelector);
      searchField = ChoiceField.create(this, Strings.texts[459], true, ChoiceField.textStyle);
      searchField.hint = Strings.texts[461];

      addWidget(searchField);
      destinationField = ChoiceField.create(this, Strings.texts[460], true, ChoiceField.textStyle);
      destinationField.hint = Strings.texts[462];
      addWidget(destinationField);

      // Only back (event 0) and start search (event 18) are soft commands; clearing the fields is
      // offered through collectMenuItems as event 19.
      setCommands(Strings.texts[137], (short) 0,
              Strings.texts[145], (short) 18);
      setTitle(Strings.texts[96]);
      setFocus(0);
   }

   /**
    * Lays out the widgets from top to bottom, sets contentHeight and always returns true. The
    * profile row takes space only while the selector is visible, which is why saveProfile calls
    * this when that visibility flips.
    */
   public boolean isDirty() {
      final int cw = this.getInnerHeight();
      final int fw = cw - 16;
      int y = topPad + UiUtil.labelStyle.lineHeight + 8;

      if (profileSelector.visible) {
         profileSelector.setBounds(8, y, fw, UiUtil.selectorHeight);
         y += UiUtil.selectorHeight + UiUtil.labelStyle.lineHeight + 4 + 3;
      }

      searchField.setBounds(8, y, fw, UiUtil.fieldHeight);
      y += UiUtil.fieldHeight + UiUtil.labelStyle.lineHeight
              + UiUtil.bodyStyle.lineHeight + 4 + 3;
      destinationField.setBounds(8, y, fw, UiUtil.fieldHeight);
      y += UiUtil.fieldHeight + UiUtil.bodyStyle.lineHeight + 4;

      if (actionButton != null) {
         final int w = actionButton.getPreferredWidth(cw / 3);

         final int min = y;
         // The action button sits 40 px above the bottom commands unless the fields already reach
         // lower: with height 300, bottomPad 20 and buttonHeight 30 it goes to y 210, but if y is
         // already 250 it goes to 250.
         final int max = Math.max(height - bottomPad - UiUtil.buttonHeight - 40, min);
         actionButton.setBounds((cw - w) / 2, max,
               w, UiUtil.buttonHeight);
         y = actionButton.top + UiUtil.buttonHeight + 8;
      }
      contentHeight = y;
      // Scrolling is enabled only when the content passes the area above the bottom bar.
      scrollable = contentHeight > height - bottomPad;
      return true;
   }

   public Vector collectMenuItems() {
      Vector v = new Vector();
      v.addElement(new MenuCommand(Strings.texts[145], (short) 18));
      v.addElement(new MenuCommand(Strings.texts[146], (short) 19));

      return v;
   }


   public void handleEvent(short event, Object command) {
      switch (event) {
         case 0: // back
            // A back press first closes an open popup; only when there is none does the screen try
            // to close or go back.
            if (popup != null) {
               popup = null;
               refresh(false);
            } else {
               if (!tryClose()) {
                  Lightpilot.goBack();
               }
            }
            break;

         case 18: // start search
            // Pending edits in the profile selector or the search field block the search until
            // they are finished.
            if (profileSelector.hasChanges() || searchField.hasChanges()) {
               return;
            }
            // Searching around the current position with a stale fix asks for confirmation; the
            // dialog is given event 162, the same event the direct path raises, which ends in
            // performSearch.
            if (searchField.getText().equals(Strings.texts[61])
                  && !PositionUtil.isRecentUpdate()) {
               Lightpilot.showDialog(new AlertDialog(Strings.texts[3],
                     Strings.texts[401],
                     Strings.texts[141],
                     Strings.texts[147], this, (short) 162,
                     (short) 7, (short) 7, null));
            } else {
               handleEvent((short) 162, command);
            }
            break;

         case 19: // clear fields
            searchField.setText("");
            destinationField.setText("");
            if (labelField != null) {
               labelField.setText("");
            }
            if (commentField != null) {
               commentField.setText("");
            }
            refresh(false);
            break;

         case 26: { // profile selected
            // A different profile updates and saves the global profile name before the search
            // choices are rebuilt; choosing the same profile only rebuilds them.
            final String sel = ((Profile) profileSelector.getSelected()).key;
            if (!sel.equals(Settings.profileName)) {
               Settings.profileName = sel;
               Profile.selectProfile(sel);
               saveProfile();
               Lightpilot.saveSettings();
               refresh(false);
            }
            refreshProfiles();
            refresh(false);
         }
         break;
        case 134:
            saveProfile();
            refresh(false);
            break;
        case 135:
            Lightpilot.goBack();
            break;
        case 166: // search field selection changed
            // Index 0 is the empty entry, so picking the current-position entry or any profile
            // entry takes the destination field off the screen.
            if (searchField.getSelectedIndex() >= 1) {
               removeWidget(destinationField);
            }
            break;
         case 162:
            performSearch(null, 0);
          break;
         
         default:
            super.handleEvent(event, command);
      }
   }

   /**
    * With a target whose location is set, that annotation is sent as it is; otherwise one is built
    * from the fields. Example: search text "" and destination " " trim to an empty string, so the
    * length test fails and an error message is shown instead of a request.
    */
   public void performSearch(Place target, int action) {
      this.currentItem = target;
      this.targetAction = action;

      Annotation a = (target == null ? null : target.location);
      boolean autoAccept = false;
      if (a == null) {
         a = new Annotation();
         String query = searchField.getText();
         // The current-position entry is replaced by a query that carries the GPS latitude and
         // longitude and skips isComplete; that annotation carries no profile.
         if (query.equals(Strings.texts[61])) {
            // search around the current GPS position
            query = "__myCurrentLocation" + "," + Lightpilot.gps.position.getLatitude()
                  + "," + Lightpilot.gps.position.getLongitude();
            autoAccept = true;
         } else {
            a.profile = Settings.profileName;
         }

         a.query = query;
         a.destination = destinationField.getText().trim();
      }
      if ((autoAccept || a.isComplete()) && (a.query + a.destination).length() > 0) {
         // This screen is passed as the callback, so the answer arrives in onCallback.
         Connection cb = Connection.createSearch(a, false, null, this);
         Lightpilot.startTask(Strings.texts[246], cb);
      } else {
         Lightpilot.showMessage(Strings.texts[3],
                  Strings.texts[329], null);
      }
   }

   public void run() {
   }

   public void onCallback(Connection sender, int type, Object data) {
      boolean ok = false;
      // The callback data is an array whose first element is the ItemList.
      ItemList items = (ItemList) ((Object[]) data)[0];

      // ok stays false after an error code or error message, yet the items are still routed below,
      // and ok is passed to showPlace or openScreen.
      if (items.errorCode != 0) {
         String s;
            s = Strings.texts[336];
         Lightpilot.showMessage(Strings.texts[3], s, null);
      } else {
         if (items.errorMessage != null) {
            Lightpilot.showMessage(Strings.texts[3],
                    items.errorMessage, null);
         } else {
            ok = true;
         }
      }
      // Exactly one result is used directly; zero or several results go to the picker on screen 9.
      if (items.getSize() == 1) {
         Place response = items.get(0);
         if ((this.targetAction != 0) && (this.currentItem != null)) {
            // Copying the location and coordinates onto the stored place lets the follow-up
            // command act on the resolved position.
            this.currentItem.location = response.location;
            this.currentItem.coords = response.coords;
            Place target = this.currentItem;
            if (this.targetAction == 1) {
               target.doCommand((short) 2, null);
            } else if (this.targetAction == 2) {
               target.doCommand((short) 3, null);
            } else if (this.targetAction == 3) {
               FavouritesScreen fs = (FavouritesScreen) Lightpilot.getScreen(2);
               fs.addDestination(target);
            }
         } else {
            Navigator.showPlace(response, ok, 0, this.getArgument());
         }
      } else {
         ItemPickerScreen sr = (ItemPickerScreen) Lightpilot.getScreen(9);
         sr.showList(items, getArgument());
         Lightpilot.openScreen(9, ok);
      }
   }

   public void onTick(int timestamp) {
      // Every tick rebuilds the search choices and repaints; saveProfile is skipped only when no
      // profile is current and returnIfSearchIdle returns true.
      if (Profile.current != null || !FavouritesScreen.returnIfSearchIdle()) {
         saveProfile();
      }
      refreshProfiles();
      refresh(false);
   }

   private void refreshProfiles() {
      Object obj = profileSelector.getSelected();
      // The choices are rebuilt from the selected profile: index 0 is empty, index 1 is the
      // current-position entry that handleEvent and performSearch test for, and the profile
      // entries follow. Nothing is preselected, and selection changes raise event 166.
      if (obj != null && obj instanceof Profile) {
         Profile p = (Profile) obj;
         Enumeration entries = p.entries.elements();
         final Vector items = new Vector();
         items.addElement("");
         items.addElement(Strings.texts[61]);
         while (entries.hasMoreElements()) {
            final Object o = entries.nextElement();
            items.addElement(o);
         }
         searchField.setItems(items, -1, (short) 166);
      }
      removeWidget(searchField);

   }

   private void saveProfile() {
      boolean hadChoices = profileSelector.visible;
      Profile.fillSelector(profileSelector);
      // A selector that appears or disappears changes the layout, so the positions are recomputed.
      if (hadChoices != profileSelector.visible) {
         isDirty();
      }
      if (needsRefresh) {
         refreshProfiles();
         needsRefresh = false;
      }
   }

   public void paint(Graphics g) {
      // spacing is taken from the focused widget on every paint, before the base class draws.
      spacing = getFocused().getSpacing();
      super.paint(g);
   }

   public void restoreFields(Annotation data) {
      if (data.profile != null && data.profile.length() > 0) {
         Settings.profileName = data.profile;
         Lightpilot.saveSettings();
      }

      final String query = data.query;
      // An address longer than 3 characters wins over the query: address "Main" is used, address
      // "A1" falls back to the query, and with both missing the text is "".
      searchField.setText(data.address != null && data.address.length() > 3 ?
         data.address : query != null ? query : "");
      final String dest = data.destination;
      final String postTarget = data.comment;
      // The comment is appended after a space: destination null and comment "x" give " x".
      destinationField.setText((dest != null ? dest : "") +
       (postTarget != null ? " " + postTarget : "")
       );
   }

   public void showItem(Place item) {
      Annotation a = item.location;
      String query = "";
      // The first non-null of query, note and address fills the search field.
      if (a.query != null) {
         query = a.query;
      } else if (a.note != null) {
         query = a.note;
      } else if (a.address != null) {
         query = a.address;
      }

      searchField.setText(query);
      destinationField.setText(a.destination != null ? a.destination : "");
   }

   public String getTitle() {
      Object selected = profileSelector.getSelected();
      // The title is the key of the selected profile, or null when nothing is selected.
      return selected == null ? null : ((Profile)selected).key;
   }
}
