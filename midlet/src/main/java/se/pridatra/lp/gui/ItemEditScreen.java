/*
 * Form for adding a route item to the favourites or editing one that is already stored there.
 * showItem binds the item to the shared view 7 and navigates to it; bindItem fills the fields and
 * builds the group list from the folders of the stored destinations. Changes are written directly
 * into the bound item, or into a type 4 copy when a new item is of another type. onCode handles
 * cancel, group change and save, and uses isModified to decide whether a discard dialog is shown
 * or the stored list is saved. Group choice index 0 means a new group name, index 1 means no
 * group, and higher indexes are existing folder names.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.SeparatedTokenizer;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * The add/edit item screen
 *
 */
public class ItemEditScreen extends Page {

  private int mode;

  private RouteItem item = null;

  private SelectBox nameField = null,
                       listChoice = null,
                       newNameField = null,
                       groupsField = null,
                       urlField = null,
                       noteField = null;
  private Button infoPanel = null;


  /** Creates item edit screen */
  public ItemEditScreen(MainCanvas parent) {
    // Uses view id 7, the same id that showItem fetches and navigates to.
    super(parent, 8, 7);
    scrolling = true;

    // The order of the addItem calls below fixes the focus indexes, with newNameField at index 2
    // for setFocus in onCode.
    nameField = SelectBox.create(this, StringTable.strings[480], true, SelectBox.CAPS_WORD);
    newNameField =SelectBox.create(this, StringTable.strings[526], true, SelectBox.CAPS_WORD);
    groupsField = SelectBox.create(this, StringTable.strings[35], true, SelectBox.PHONE_NUMBER);
    urlField = SelectBox.create(this, StringTable.strings[40], true, SelectBox.CAPS_WORD);
    listChoice = new SelectBox(this, StringTable.strings[534], true);
    noteField = new SelectBox(this, StringTable.strings[41], true, SelectBox.CAPS_SENTENCE);

    addItem(nameField);
    addItem(listChoice);
    addItem(newNameField);
    addItem(groupsField);
    addItem(urlField);
    addItem(noteField);

    menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2), ActionCommand.create(StringTable.strings[154], (short) 8, 1) };
  }

  /** Edits an item via external request. It might be the case
      when the user adds an item to favourites, or the user
      edits an already existing item. The item is used
      directly, and not copied, so changes made to it
      will immediately be visible to outside as well.
  **/
  public static void showItem(RouteItem item, String title, int mode) {
    ((ItemEditScreen) Lightpilot.getView(7)).bindItem(item, title, mode);
    // bindItem has to run before navigation so the screen is already filled and laid out when it
    // is shown.
    Lightpilot.navigateTo(7, true);
  }

  public Vector getMenuItems() {
    Vector menuItems = new Vector();
    menuItems.addElement(new MenuCommand(StringTable.strings[154], (short) 8));
    return menuItems;
  }

  private void bindItem(RouteItem item, String title, int mode) {
    this.mode = mode;
    this.item = item;

    this.title = title;

    nameField.setValue(item.getName());
    // Only the first ';'-separated token of the comment is shown for editing.
    groupsField.setValue(item.comment == null?"":new SeparatedTokenizer(item.comment, ';').nextToken());
    urlField.setValue(item.url == null?"www.":item.url);
    noteField.setValue(item.shortText == null?"":item.shortText);

    Vector options = new Vector();
    int selected = 1;

     options.addElement(StringTable.strings[526]);
     options.addElement(StringTable.strings[527]);

     DestinationStore items = FavouritesScreen.destinations;
     int count = items.count();

     for (int i = 0; i<count; i++) {
       String group = items.getDestination(i).folder;

       if (group != null && !group.equals("@@received") && !options.contains(group)) {
         options.addElement(group);

         if (group.equals(item.folder)) {
           selected = options.size() - 1;
         }
       }
     }

     listChoice.setItems(options, selected, (short) 95);


    layout();
  }

  public void layout() {
    int w = width;
    // Each row is a label line followed by a field, and rowH tracks the running y position from
    // the 26 pixel top band downward.
    int rowH = 26 + (ListScreen.selectedStyle.lineHeight+8);

    nameField.setBounds(8, rowH, w-16, ListScreen.lineHeight);

    rowH += ListScreen.lineHeight + (ListScreen.selectedStyle.lineHeight+3+3);
    listChoice.setBounds(8, rowH, w-16, ListScreen.lineHeight);

    rowH += ListScreen.lineHeight + (ListScreen.selectedStyle.lineHeight+3+3);
    // The new-name row takes space only while "new group" is selected; otherwise the rows below
    // move up.
    newNameField.visible = listChoice.list != null && listChoice.getSelectedIndex() == 0;
    if (newNameField.visible) {
      newNameField.setBounds(8, rowH, w-16, ListScreen.lineHeight);
      rowH += ListScreen.lineHeight + (ListScreen.selectedStyle.lineHeight+3+3);
    }

    groupsField.setBounds(8, rowH , w-16, ListScreen.lineHeight);

    rowH += ListScreen.lineHeight + (ListScreen.selectedStyle.lineHeight+3+3);
    urlField.setBounds(8, rowH, w-16, ListScreen.lineHeight);

    rowH += ListScreen.lineHeight + (ListScreen.selectedStyle.lineHeight+3+3);
    noteField.setBounds(8, rowH, w-16, ListScreen.lineHeight);

    rowH += ListScreen.lineHeight + 4;

    if (infoPanel != null) {
      int infoW = Math.max(ListScreen.scrollMetrics.measureWidth(infoPanel.label) + 6, w/3);
      final int vmargin = 7;
      rowH += vmargin;
      infoPanel.setBounds((w-infoW)/2, rowH, infoW, ListScreen.spacing);
      rowH += ListScreen.spacing + vmargin + 1;
    }

    // contentHeight is set only when the rows overflow the screen height.
    if (rowH > height) {
      scrolling = true;
      contentHeight = rowH;
    }
  }

  /** @return custom name, or null for no group, or throws IllegalArgumentException if the new name is empty */
  private String getSelectedName() throws IllegalArgumentException {
    int selected = listChoice.getSelectedIndex();

    // Index 0 reads the typed name, index 1 gives null, and any higher index returns the chosen
    // folder text.
    if (selected == 0) { //--- create new
      String newGroup = newNameField.getText().trim();
      if (newGroup.length() == 0) throw new IllegalArgumentException();
      return newGroup;
    } else if (selected == 1) { //--- no group
      return null;
    } else {
      return listChoice.getText();
    }
  }

  private boolean isModified() {
    if (!nameField.getText().trim().equals(item.getName())) {
      return true;
    }

    // A new-group choice with an empty name makes getSelectedName throw, and that counts as a
    // change so the discard dialog is still offered.
    try {
      if (!NavigationUtils.isEqualOrBothNull(item.folder, getSelectedName())) {
        return true;
      }
    } catch (Exception e) {
      return true;
    }

    Object val;
    // The stored comment is compared with the value that joinLists builds from the typed text and
    // that comment, the same value applyChanges would store.
    val = SeparatedTokenizer.joinLists(groupsField.getText().trim(), item.comment, ';');
    if (!NavigationUtils.isEqualOrBothNull(val,item.comment)) return true;

    String url = urlField.getText().trim();
    val = url.length() == 0 || url.equals("www.")?null:url;
    if (!NavigationUtils.isEqualOrBothNull(val,item.url)) return true;

    String note = noteField.getText().trim();
    val = note.length() == 0?null:note;
    if (!NavigationUtils.isEqualOrBothNull(val, item.shortText)) return true;


    return false;
  }

  /** Handles cancel, save and group change events */
  public void onCode(short eventId) {
    FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getView(2);
    switch (eventId) {
    case 0: {
      // Back first closes an open on-screen keyboard. Only when none is open does it leave the
      // screen, asking first if there are unsaved edits.
      if (overlay != null) {
          //--- keyboard input on-screen
          overlay = null;
          updateDisplay(false);
      } else if (!isClosable()) {
        if (isModified()) {
          //--- discard dialog
          Lightpilot.showDialog(new DialogFrame(StringTable.strings[5], StringTable.strings[72],StringTable.strings[149],StringTable.strings[150], this, (short) 8, (short)105,(short)-1, null));
        } else {
          //--- discard
          Lightpilot.popHistory();
        }
      }
      break;
    }

    case 95: { //--- change group
      int selected = listChoice.getSelectedIndex();
      boolean showNew = selected == 0;
      // The screen is laid out again only when the new-name row must appear or disappear; choosing
      // between existing groups changes nothing on screen.
      if (newNameField.visible != showNew) {
        layout();
        if (showNew) {
          setFocus(2);
        }
        updateDisplay(false);
      }
      break;
    }

    case 8: {
      String msg;
      Object response = null;

      // hasCount separates stored items from new ones. A stored item is saved only when it
      // changed, but the confirmation and the return to the previous screen still happen either
      // way.
      if (item.hasCount()) {
        //--- editing existing item
        msg = StringTable.strings[384];

        if (isModified()) {
          // validateName runs before applyChanges so an invalid name is rejected before any field
          // of the item is overwritten.
          if (!validateName()) return;
          if (!applyChanges()) return;
          item.updateTimestamp();
          if (Lightpilot.getViewType() == 7) {
            DestinationScreen.replaceDestination(item);
          }
          favourites.saveDestinationList(); // updating
        }
      } else {
        //--- adding new
        msg = StringTable.strings[385];

        if (!applyChanges()) return;

        // Items that are not type 4 are copied as type 4, so the caller's object is left unchanged
        // and the copy is what gets added.
        if (item.iconType != 4) { //--- create copy to add
          item = new RouteItem(item, (byte) 4);
          if (Lightpilot.getViewType() == 7) {
            DestinationScreen.replaceDestination(item);
          }
        }

        favourites.addDestination(item);
        // When the previous screen is the map (view 3), the added item is selected there.
        if (Lightpilot.peekPreviousHistory() == 3) {
          ((MapScreen)Lightpilot.getView(3)).selectItem(item, false);
        }
      }

      // Mode 1 replaces the message with text 386 for both the add and the edit path.
      if (mode == 1) {
        msg = StringTable.strings[386];
      }
      Lightpilot.popHistory();
      // The confirmation message is scheduled with 5000 milliseconds.
      Lightpilot.showMessage(StringTable.strings[5], msg, null).scheduleAt(5000L);
      break;
    }

    case 105: { //--- discard dialog
      // Event 105 is one of the codes handed to the discard dialog, and it leaves the screen
      // without saving.
      Lightpilot.popHistory();
     break;
    }

    case 22: {
      // Event 22 is turned into key 8.
      dispatchKey(8, false);
      break;
     }

    default: {
       Lightpilot.log("eventId="+eventId);
       // Unhandled event ids are logged and then passed to the global command dispatcher.
       Lightpilot.dispatchCommand(eventId, null);
     }
    }
  }


  private boolean validateName() {
    // An empty name shows message 351, and an empty new-group name shows message 352.
    if (nameField.getText().trim().length() == 0) {
      Lightpilot.showMessage(StringTable.strings[5],StringTable.strings[351],null);
      return false;
    }

    try {
      getSelectedName();
    } catch (IllegalArgumentException e) {
      Lightpilot.showMessage(StringTable.strings[5],StringTable.strings[352],null);
      return false;
    }
    return true;
  }

  /** applies fields to item */
  private boolean applyChanges() {
    if (!validateName()) return false;

    String name = nameField.getText().trim();
    String group = getSelectedName();

    Object val;

    item.setName(name);
    // A null folder stores the item with no group.
    item.folder = group;

    val = SeparatedTokenizer.joinLists(groupsField.getText().trim(), item.comment, ';');
    item.comment = (String)val;

    String url = urlField.getText().trim();
    val = url.length() == 0 || url.equals("www.")?null:url;
    item.url = (String)val;

    String note = noteField.getText().trim();
    val = note.length() == 0?null:note;
    item.shortText = (String)val;

    return true;
  }

    public void paint(Graphics g) {
        // The soft keys are lcdui commands here, which take no focus mode from the focused widget.
        super.paint(g); 
    }
}
