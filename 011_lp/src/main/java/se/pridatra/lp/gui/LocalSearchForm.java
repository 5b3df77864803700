/*
 * Lets the user pick a local search type, an optional subtype, a keyword and, in profile mode, a
 * profile, then sends the query and handles the reply. openForm configures the shared screen 8
 * instance through setMode, onTick fills the type lists from LocalSearch and replays events 801
 * and 800 with updating set, and handleEvent reacts to list changes and commands. isDirty lays the
 * visible widgets out from top to bottom and must run again whenever a widget's visibility
 * changes. Event 162 builds a SearchQuery from the selections and the mode, and onCallback
 * receives the ItemList reply through the Connection created with this form.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.localsearch.LocalSearch;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Profile;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;

/** Parameter form for local search queries. */
public class LocalSearchForm extends TitleBarScreen
{
   /**
    * Main list of search types, filled with LocalSearch entries from profileTypes or localTypes.
    */
   private ChoiceField placeList;
   /**
    * Subtypes of the selected main type, shown only when that type has subTypes; index 0 means no
    * subtype and falls back to the main type.
    */
   private ChoiceField subPlaceList;
   /**
    * Keyword input, visible when the chosen type or subtype needs a name.
    */
   private ChoiceField nameField;
   /**
    * setMode shows this field only in mode 2, where its selected item is read as a Profile.
    */
   private ChoiceField rangeField;
   /**
    * Hidden by the constructor and by event 801; when visible, its text and index become the
    * query's filter and radius.
    */
   private ChoiceField addressField;
   /**
    * True while onTick replays events 801 and 800, so they skip refocusing and the 800 relayout.
    */
   private boolean updating;
   /**
    * 0 searches near a place, 1 near the current position, 2 by profile, as handled in event 162;
    * mode 2 also makes onTick use profileTypes.
    */
   private int mode;
   /**
    * Place to search around in mode 0; null means the profile's current place.
    */
   private Place origin;
   /**
    * Laid out below the fields only when non-null.
    */
   private LabelItem hintLabel;
   /**
    * When null, a chosen type id is stored in Settings.localSearchId, otherwise in
    * Settings.typedSearchId.
    */
   private LocalSearch[] localSearchTypes = null;

   /** Shows the form with the specified mode and origin. */
   public static void openForm(int parentId, int mode, Place origin, LocalSearch[] types, String title)
   {
      // Screen 8 is the single shared instance of this form, so its mode, types and title are
      // reset before it is shown.
      LocalSearchForm form = (LocalSearchForm) Lightpilot.getScreen(8);
      // The parent id is kept so onCallback can pass it on to the result list or the opened item.
      form.setArgument(parentId);
      form.setMode(mode, origin);
      form.localSearchTypes = types;
      form.setTitle(title);
      Lightpilot.showScreen(8, false);
      FavouritesScreen.returnIfSearchIdle();
   }

   /** Sends a local search query with the specified type and current position. */
   public static void sendLocalSearch(int parentId, int searchId, String msg)
   {
      ((LocalSearchForm) Lightpilot.getScreen(8)).setArgument(parentId);
      // Searches around the GPS position (type 2) without opening the form; the connection is
      // bound to screen 8, so the reply still reaches onCallback with the parent id set above.
      SearchQuery query = new SearchQuery();
      query.searchId = searchId;
      query.searchType = 2;
      query.position = Lightpilot.gps.getPosition();
      Lightpilot.sendRequest(msg, Connection.create(query, Lightpilot.getScreen(8)));
   }

   public void onEnter()
   {
   }

   public LocalSearchForm(Display context)
   {
      super(context, 9, 8);
      scrollable = true;
      // Widgets are added in display order: range, main list, sub list, name, address; the sub
      // list and address start hidden.
      rangeField = new ChoiceField(this, Strings.texts[0], true);
      addWidget(rangeField);
      placeList = new ChoiceField(this, Strings.texts[452], true);
      addWidget(placeList);
      subPlaceList = new ChoiceField(this, Strings.texts[453], true);
      subPlaceList.visible = false;
      addWidget(subPlaceList);
      nameField = ChoiceField.create(this, Strings.texts[454], true, ChoiceField.STYLE_PLAIN);
      addressField = new ChoiceField(this, "-", true);
      addressField.visible = false;
      addWidget(nameField);
      addWidget(addressField);
      // Pairs command ids 0 and 18 with their labels; 18 starts the search.
      setCommands(Strings.texts[137], (short) 0, Strings.texts[145], (short) 18);
      setTitle("");
   }

   /**
    * Recomputes widget bounds and always returns true: visible fields are stacked from the top,
    * each list taking layoutVersion in height and each text field screenCount, plus a label line
    * and 7 pixels of spacing, then contentHeight is set and scrolling is enabled only when the
    * content exceeds the visible height.
    */
   public boolean isDirty()
   {
      int innerWidth = getInnerHeight();
      int y = leftPad + 8;
      int x = 8;
      int width = innerWidth - 16;
      // Room for the first field's label.
      y += ListScreen.styleMetrics.lineHeight;
      if (rangeField.visible)
      {
         rangeField.setBounds(x, y, width, ListScreen.layoutVersion);
         y += ListScreen.layoutVersion + ListScreen.styleMetrics.lineHeight + 4 + 3;
      }
      // The main list is always placed; the sub list goes below it only when shown.
      placeList.setBounds(x, y, width, ListScreen.layoutVersion);
      if (subPlaceList.visible)
      {
         y += ListScreen.layoutVersion + ListScreen.styleMetrics.lineHeight + 4 + 3;
         subPlaceList.setBounds(x, y, width, ListScreen.layoutVersion);
      }
      y += ListScreen.layoutVersion + ListScreen.styleMetrics.lineHeight + 4 + 3;
      nameField.setBounds(x, y, width, ListScreen.screenCount);
      if (addressField.visible)
      {
         y += ListScreen.screenCount + ListScreen.styleMetrics.lineHeight + 4 + 3;
         addressField.setBounds(x, y, width, ListScreen.screenCount);
      }
      if (hintLabel != null)
      {
         int compactHint = hintLabel.getPreferredWidth(innerWidth / 3);
         // The hint sits near the bottom when the fields are short and just below them otherwise:
         // with height 320, rightPad 0 and gapWidth 20, minY is 260, so fields ending at y 150
         // with layoutVersion 30 give max(260, 188) = 260.
         int minY = height - rightPad - ListScreen.gapWidth - 40;
         y = Math.max(minY, y + ListScreen.layoutVersion + 8);
         hintLabel.setBounds((innerWidth - compactHint) / 2, y, compactHint, ListScreen.gapWidth);
         y += ListScreen.gapWidth + 8;
      }
      contentHeight = y;
      scrollable = contentHeight > height - rightPad;
      return true;
   }

   /**
    * The menu offers search (18) and clearing the name field (19).
    */
   public Vector collectMenuItems()
   {
      Vector items = new Vector();
      items.addElement(new MenuCommand(Strings.texts[145], (short) 18));
      items.addElement(new MenuCommand(Strings.texts[146], (short) 19));
      return items;
   }

   /**
    * Rebuilds the main list, preselecting the entry whose id matches Settings.localSearchId, or
    * the first entry when none matches.
    */
   public void onTick(int command)
   {
      int selectedIndex = -1;
      // Choose list to show
      Vector locals = mode == 2 ? LocalSearch.profileTypes : LocalSearch.localTypes;
      int sel = Settings.localSearchId;
      if (locals != null)
      {
         int idx = 0;
         for (int i = 0; i < locals.size(); i++)
         {
            if (((LocalSearch) locals.elementAt(i)).id == sel)
            {
               idx = i;
               break;
            }
         }
         placeList.setItems(locals, idx, (short) 801, true);
         // With updating set, events 801 and 800 update lists and visibility without moving focus
         // or refreshing; 800 then does nothing, while 801 still relays out when a visibility
         // changed.
         updating = true;
         handleEvent((short) 801, null);
         handleEvent((short) 800, null);
         updating = false;
      }
      else
      {
         // With no type list, only the text fields are hidden; the lists keep their contents.
         nameField.visible = false;
         addressField.visible = false;
      }
   }

   public void paint(Graphics context)
   {
      context.setColor(Colors.palette[3]);
      // The scroll step follows the focused widget's spacing and is re-read on each paint because
      // focus can change.
      scrollStep = getFocused().getSpacing();
      super.paint(context);
   }

   /** Sets the operating mode and specifies an origin for the query. */
   public void setMode(int mode, Place origin)
   {
      this.mode = mode;
      this.origin = origin;
      scrollOffset = 0;
      rangeField.visible = mode == 2;
      // After this reset, the next onTick starts at the list's first entry unless an entry has id
      // -1.
      Settings.localSearchId = -1;
      // Event 800 is not suppressed here, so it relays out and refreshes.
      handleEvent((short) 800, null);
      focusWidget(nameField);
      isDirty();
   }

   public void handleEvent(short id, Object source)
   {
      // Name field visibility before this event, compared later to decide whether a relayout is
      // needed.
      boolean hadName = nameField.visible;
      switch (id)
      {
      // Back: closes an open popup first, then an open menu, and only then leaves the screen.
      case 0:
         if (popup != null)
         {
            popup = null;
            refresh(false);
         }
         else if (!closeMenu())
            Lightpilot.goBack();
         break;
      case 1:
      case 803:
         break;
      // Clears the keyword only; the type selection stays.
      case 19:
         nameField.setText("");
         refresh(false);
         break;
      case 18:
         // A search needs the main list non-empty, and the sub list too while it is shown;
         // otherwise this event does nothing.
         if (!placeList.isEmpty() && (!subPlaceList.visible || !subPlaceList.isEmpty()))
         {
            // Check destination for route search only
            if (mode != 2 && origin == null && !Lightpilot.profile.isReady())
            {
               // The dialog is given this form and command 162, the event that sends the search.
               Lightpilot.showDialog(new AlertDialog(Strings.texts[3], Strings.texts[401], Strings.texts[141],
                     Strings.texts[147], this, (short) 162, (short) 7, (short) 7, null));
               break;
            }
            // Sends at once when no check blocks it.
            handleEvent((short) 162, source);
         }
         break;
      // The range index is stored in settings and saved by the next search (event 162).
      case 26:
         int range = rangeField.getIndex();
         Settings.localSearchRange = range;
         break;
      // Rebuilds the lists.
      case 134:
         onTick(1);
         break;
      case 135:
         Lightpilot.goBack();
         break;
      case 162:
      {
         SearchQuery query = new SearchQuery();
         // Sub list index 0 means no subtype, so the main type's id is used.
         LocalSearch local = (LocalSearch) (subPlaceList.visible && subPlaceList.getIndex() > 0 ? subPlaceList.getSelected() : placeList.getSelected());
         query.searchId = local.id;
         if (nameField.visible)
            query.keyword = nameField.getText();
         String destName = null;
         switch (mode)
         {
         case 0: // Near a place
            query.searchType = 1;
            if (origin == null)
            {
               query.origin = Lightpilot.profile.currentPlace;
               destName = Lightpilot.profile.currentPlace.getAddress();
            }
            else
            {
               query.place = origin;
               query.origin = origin.coords;
               destName = origin.getName();
            }
            break;
         case 1: // Near current position
            query.searchType = 2;
            query.position = Lightpilot.gps.getPosition();
            destName = Strings.texts[456];
            break;
         case 2: // By profile
            // In mode 2 the range field's selection is the profile whose key is sent.
            Profile prof = (Profile) rangeField.getSelected();
            String key = prof.key;
            query.searchType = 4;
            query.profileKey = key;
            destName = prof.label;
            break;
         }
         // Settings, including the type ids stored by events 801 and 802, are saved whether or not
         // the query turns out valid.
         Lightpilot.saveSettings();
         if (query.isValid())
         {
            // Filter and radius are attached only after validation, so they play no part in
            // isValid.
            if (addressField.visible)
            {
               String filter = addressField.getText();
               query.filter = filter;
               query.radius = addressField.getIndex();
            }
            Connection conn = Connection.create(query, this);
            // The progress text names the chosen service, or the typed name (see
            // buildRequestText), and the destination.
            Lightpilot.sendRequest(buildRequestText(query.searchType, local.toString(), destName), conn);
         }
         else
            Lightpilot.showMessage(Strings.texts[3], Strings.texts[331], null);
         break;
      }
      // Relayout and redraw, skipped during onTick's replay.
      case 800:
         if (!updating)
         {
            isDirty();
            refresh(false);
         }
         break;
      case 801:
      {
         boolean oldAddress = addressField.visible;
         boolean oldSub = subPlaceList.visible;
         int subIndex = 0;
         LocalSearch type = (LocalSearch) placeList.getSelected();
         if (type != null)
         {
            // The chosen type decides whether a keyword is needed.
            nameField.visible = type.needsName;
            if (type.subTypes != null)
            {
               Vector subList = type.subTypes;
               subIndex = 0;
               // Starts at 1 so that index 0 stays the default when the stored subtype id is not
               // found.
               for (int i = 1; i < subList.size(); i++)
               {
                  if (((LocalSearch) subList.elementAt(i)).id == Settings.subLocalSearchId)
                  {
                     subIndex = i;
                     break;
                  }
               }
               // Choosing a subtype raises event 802.
               subPlaceList.setItems(type.subTypes, subIndex, (short) 802);
               subPlaceList.visible = true;
            }
            else
               subPlaceList.visible = false;
            // hasSelectedPlace reads the sub list visibility just set above.
            nameField.label = hasSelectedPlace() ? Strings.texts[453] : Strings.texts[454];
            int sel = type.id;
            if (localSearchTypes == null)
            {
               Settings.localSearchId = sel;
            }
            else
            {
               Settings.typedSearchId = sel;
            }
            addressField.visible = false;
            // Relayout only when a widget appeared or disappeared, since the bounds depend only on
            // visibility.
            if (oldAddress != addressField.visible || hadName != nameField.visible || oldSub != subPlaceList.visible)
               isDirty();
            if (!updating)
            {
               // Focus goes to the first input still to be filled.
               if (subPlaceList.visible)
                  focusWidget(subPlaceList);
               else if (nameField.visible)
                  focusWidget(nameField);
               else
                  focusWidget(hintLabel);
               refresh(false);
            }
         }
         break;
      }
      case 802:
         // 0 records no subtype; at index 0 the name field stays shown, and a real subtype decides
         // it by needsName.
         Settings.subLocalSearchId = 0;
         if (subPlaceList.getIndex() > 0)
         {
            LocalSearch type = (LocalSearch) subPlaceList.getSelected();
            Settings.subLocalSearchId = type.id;
            nameField.visible = type.needsName;
         }
         else
            nameField.visible = true;
         if (hadName != nameField.visible)
            isDirty();
         if (!updating)
         {
            if (nameField.visible)
               focusWidget(nameField);
            else
               focusWidget(hintLabel);
            refresh(false);
         }
         break;
      default:
         super.handleEvent(id, source);
      }
   }

   /**
    * True when the name field is shown, the first main entry is selected and no sub list is shown;
    * then the name field's label is text 453 and the typed name replaces the service name in the
    * request text.
    */
   private boolean hasSelectedPlace()
   {
      boolean ret = nameField.visible && placeList.getIndex() == 0 && !subPlaceList.visible;
      return ret;
   }

   /**
    * Destination used in server notices: the origin's name, or the current place's address when
    * there is no origin.
    */
   private String currentAddress()
   {
      return origin != null ? origin.getName() : Lightpilot.profile.currentPlace.getAddress();
   }

   /**
    * Search type 2 (current position) uses message 250 with the service only; the other types use
    * 251 with the service and the destination.
    */
   private String buildRequestText(int searchType, String serviceName, String destName)
   {
      if (hasSelectedPlace())
         serviceName = nameField.getText();
      if (searchType == 2)
      {
         return UiUtil.formatMessage1(250, serviceName);
      }
      else
      {
         return UiUtil.formatMessage2(251, serviceName, destName);
      }
   }

   /**
    * Shows any notice with #destName filled in, then opens the results: one hit goes straight to
    * the map and is opened there, several are shown on screen 9 (with a second argument true only
    * when no notice appeared), and with no hits and no notice the map is shown.
    */
   public void onCallback(Connection conn, int id, Object result)
   {
      ItemList results = (ItemList) result;
      int size = results.size();
      String alert = results.notice;
      if (alert != null)
      {
         alert = UiUtil.replaceToken(alert, "#destName", currentAddress());
         Lightpilot.showMessage(Strings.texts[3], alert, null);
      }
      if (size > 0)
      {
         ItemPickerScreen resultList = (ItemPickerScreen) Lightpilot.getScreen(9);
         resultList.show(results, getArgument());
         if (size == 1)
         {
            Lightpilot.showMap();
            results.get(0).open(context, getArgument(), false, null);
         }
         else
            Lightpilot.showScreen(9, alert == null);
      }
      else if (alert == null)
         Lightpilot.showMap();
   }
}
