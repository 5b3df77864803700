package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.DelimitedList;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * The add/edit item screen
 *
 */
public class ItemEditScreen extends TitledScreen {

  /**
   * Only compared with 1; when it is 1, saving shows the alternative confirmation message in place
   * of the edit or add message.
   */
  private int mode;

  /**
   * Bound by reference in bindItem, so applyChanges writes straight into the caller's object; a
   * new item of a kind other than 4 is later replaced by a copy.
   */
  private PointOfInterest item = null;

  private ChoiceWidget nameField = null,
                       listChoice = null,
                       newNameField = null,
                       groupsField = null,
                       urlField = null,
                       noteField = null;
  private Button infoPanel = null;


  /** Creates item edit screen */
  public ItemEditScreen(Display parent) {
    // Variant 7 is non-zero, so paintBackground draws from the second picture set.
    super(parent, 8, 7);
    scrollable = true;

    nameField = ChoiceWidget.create(this, Strings.text[480], true, ChoiceWidget.TYPE_TEXT);
    newNameField =ChoiceWidget.create(this, Strings.text[526], true, ChoiceWidget.TYPE_TEXT);
    groupsField = ChoiceWidget.create(this, Strings.text[35], true, ChoiceWidget.TYPE_TAGS);
    urlField = ChoiceWidget.create(this, Strings.text[40], true, ChoiceWidget.TYPE_TEXT);
    listChoice = new ChoiceWidget(this, Strings.text[534], true);
    noteField = new ChoiceWidget(this, Strings.text[41], true, ChoiceWidget.TYPE_NOTE);

    add(nameField);
    add(listChoice);
    add(newNameField);
    add(groupsField);
    add(urlField);
    add(noteField);

    // Replaces the commands set by TitledScreen; the second command raises event 8, which saves.
    setCommands(Strings.text[147], (short) 0, Strings.text[154], (short) 8);
  }

  /** Edits an item via external request. It might be the case
      when the user adds an item to favourites, or the user
      edits an already existing item. The item is used
      directly, and not copied, so changes made to it
      will immediately be visible to outside as well.
  **/
  public static void showItem(PointOfInterest item, String title, int mode) {
    ((ItemEditScreen) Lightpilot.getScreen(7)).bindItem(item, title, mode);
    Lightpilot.showScreen(7, true);
  }

  public Vector getMenuItems() {
    Vector menuItems = new Vector();
    menuItems.addElement(new MenuCommand(Strings.text[154], (short) 8));
    return menuItems;
  }

  private void bindItem(PointOfInterest item, String title, int mode) {
    this.mode = mode;
    this.item = item;

    setTitle(title);

    nameField.setText(item.getTitle());
    groupsField.setText(item.tags == null?"":new DelimitedList(item.tags, ';').toText());
    urlField.setText(item.website == null?"www.":item.website);
    noteField.setText(item.description == null?"":item.description);

    Vector options = new Vector();
    // Option 0 creates a new group and option 1 means no group, so 1 stays selected when the
    // item's folder matches no listed group.
    int selected = 1;

     options.addElement(Strings.text[526]);
     options.addElement(Strings.text[527]);

     ItemList items = FavouritesScreen.getFavourites();
     int count = items.getCount();

     for (int i = 0; i<count; i++) {
       String group = items.getItem(i).folder;

       // Lists each favourites folder once, skipping items without a folder and "@@received";
       // because duplicates are skipped, the match below can fire only once.
       if (group != null && !group.equals("@@received") && !options.contains(group)) {
         options.addElement(group);

         if (group.equals(item.folder)) {
           selected = options.size() - 1;
         }
       }
     }

     // Choosing an option raises event 95, which shows or hides the new-name field.
     listChoice.setOptions(options, selected, (short) 95);


    // Lays out again so the new-name field follows the newly selected option.
    layout();
  }

  public boolean layout() {
    int w = getContentWidth();
    // Each row steps down by the field height plus a label gap of smallFont.height + 6, e.g. 30 +
    // 12 + 6 = 48.
    int rowH = headerHeight + (Theme.smallFont.height+8);

    nameField.setBounds(8, rowH, w-16, Theme.fieldHeight);

    rowH += Theme.fieldHeight + (Theme.smallFont.height+3+3);
    listChoice.setBounds(8, rowH, w-16, Theme.choiceHeight);

    rowH += Theme.choiceHeight + (Theme.smallFont.height+3+3);
    // Shown only while "create new" (index 0) is selected; options are null before the first bind.
    newNameField.visible = listChoice.options != null && listChoice.getSelectedIndex() == 0;
    if (newNameField.visible) {
      newNameField.setBounds(8, rowH, w-16, Theme.fieldHeight);
      rowH += Theme.fieldHeight + (Theme.smallFont.height+3+3);
    }

    groupsField.setBounds(8, rowH , w-16, Theme.fieldHeight);

    rowH += Theme.fieldHeight + (Theme.smallFont.height+3+3);
    urlField.setBounds(8, rowH, w-16, Theme.fieldHeight);

    rowH += Theme.fieldHeight + (Theme.smallFont.height+3+3);
    noteField.setBounds(8, rowH, w-16, Theme.fieldHeight);

    rowH += Theme.fieldHeight + 4;

    if (infoPanel != null) {
      // The button is at least a third of the width and centred, e.g. w=240 with a 50 px label
      // gives max(56, 80) = 80 at x=80.
      int infoW = Math.max(Theme.titleFont.stringWidth(infoPanel.label) + 6, w/3);
      final int vmargin = 7;
      rowH += vmargin;
      infoPanel.setBounds((w-infoW)/2, rowH, infoW, Theme.buttonHeight);
      rowH += Theme.buttonHeight + vmargin + 1;
    }

    // Content reaching past the area above the bottom bar sets the scroll extent to the full
    // content height.
    if (rowH > height - bottomBarHeight) {
      scrollable = true;
      virtualHeight = rowH;
    }

    // True makes setSize reset scrolling and focus.
    return true;
  }

  /** @return custom name, or null for no group, or throws IllegalArgumentException if the new name is empty */
  private String getSelectedName() throws IllegalArgumentException {
    int selected = listChoice.getSelectedIndex();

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

  /**
   * Applies the same trimming and empty-to-null rules as applyChanges, so unedited fields compare
   * equal; an empty new group name counts as a change.
   */
  private boolean isModified() {
    if (!nameField.getText().trim().equals(item.getTitle())) {
      return true;
    }

    try {
      if (!TextUtil.equal(item.folder, getSelectedName())) {
        return true;
      }
    } catch (Exception e) {
      return true;
    }

    Object val;
    val = DelimitedList.parse(groupsField.getText().trim(), item.tags, ';');
    if (!TextUtil.equal(val,item.tags)) return true;

    String url = urlField.getText().trim();
    val = url.length() == 0 || url.equals("www.")?null:url;
    if (!TextUtil.equal(val,item.website)) return true;

    String note = noteField.getText().trim();
    val = note.length() == 0?null:note;
    if (!TextUtil.equal(val, item.description)) return true;


    return false;
  }

  /** Handles cancel, save and group change events */
  public void onEvent(short eventId, Object param) {
    FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getScreen(2);
    switch (eventId) {
    case 0: {
      // Back first closes the on-screen keyboard, then any overlay, and asks before discarding
      // only when something changed.
      if (keyboard != null) {
          //--- keyboard input on-screen
          keyboard = null;
          invalidate(false);
      } else if (!dismissOverlay()) {
        if (isModified()) {
          //--- discard dialog
          Lightpilot.showDialog(new DialogFrame(Strings.text[5], Strings.text[72],Strings.text[149],Strings.text[150], this, (short) 8, (short)105,(short)-1, null));
        } else {
          //--- discard
          Lightpilot.goBack();
        }
      }
      break;
    }

    case 95: { //--- change group
      int selected = listChoice.getSelectedIndex();
      boolean showNew = selected == 0;
      // Relays out only when the new-name field's visibility actually flips, and focuses the field
      // when it appears.
      if (newNameField.visible != showNew) {
        layout();
        if (showNew) {
          setFocus(newNameField);
        }
        invalidate(false);
      }
      break;
    }

    case 8: {
      String msg;
      Object response = null;

      // An unmodified existing item is left untouched and the screen is simply closed with the
      // message.
      if (item.isSaved()) {
        //--- editing existing item
        msg = Strings.text[384];

        if (isModified()) {
          if (!validateName()) return;
          if (!applyChanges()) return;
          item.markChanged();
          if (Lightpilot.getCurrentScreenId() == 6) {
            PlaceDetailScreen.replaceItem(item);
          }
          favourites.update(true); // updating
        }
      } else {
        //--- adding new
        msg = Strings.text[385];

        if (!applyChanges()) return;

        // applyChanges has already written the edits into the passed-in item; the kind-4 copy is
        // what gets stored.
        if (item.kind != 4) { //--- create copy to add
          item = new PointOfInterest(item, (byte) 4);
          if (Lightpilot.getCurrentScreenId() == 6) {
            PlaceDetailScreen.replaceItem(item);
          }
        }

        favourites.addItem(item);
        // Coming from screen 3, the new favourite is also handed to the navigation screen as the
        // destination.
        if (Lightpilot.getPreviousScreenId() == 3) {
          ((NavigationScreen)Lightpilot.getScreen(3)).setDestinationReached(item, false);
        }
      }

      if (mode == 1) {
        msg = Strings.text[386];
      }
      Lightpilot.goBack();
      Lightpilot.showMessage(Strings.text[5], msg, null).setTimeout(5000L);
      break;
    }

    case 105: { //--- discard dialog
      Lightpilot.goBack();
     break;
    }

    case 22: {
      handleKey(8, false);
      break;
     }

    default: {
       // Unhandled events are logged and passed on to TitledScreen.
       Lightpilot.log("eventId="+eventId);
       super.onEvent(eventId, param);
     }
    }
  }


  private boolean validateName() {
    if (nameField.getText().trim().length() == 0) {
      Lightpilot.showMessage(Strings.text[5],Strings.text[351],null);
      return false;
    }

    try {
      getSelectedName();
    } catch (IllegalArgumentException e) {
      Lightpilot.showMessage(Strings.text[5],Strings.text[352],null);
      return false;
    }
    return true;
  }

  /** applies fields to item */
  private boolean applyChanges() {
    // Validating first keeps getSelectedName below from throwing; on failure the item is left
    // unchanged.
    if (!validateName()) return false;

    String name = nameField.getText().trim();
    String group = getSelectedName();

    Object val;

    item.setTitle(name);
    item.folder = group;

    val = DelimitedList.parse(groupsField.getText().trim(), item.tags, ';');
    item.tags = (String)val;

    String url = urlField.getText().trim();
    val = url.length() == 0 || url.equals("www.")?null:url;
    item.website = (String)val;

    String note = noteField.getText().trim();
    val = note.length() == 0?null:note;
    item.description = (String)val;

    return true;
  }

    public void paint(Graphics g) {
        // Takes the focus mode from the focused widget before the frame is painted.
        focusMode = getFocus().getMode();
        super.paint(g); 
    }
}
