/*
 * Edit form for one destination (RouteItem). showEntry loads the item into the shared view 8 and
 * navigates there. loadEntry fills the fields and builds the folder choices from the favourites
 * store. The folder list always starts with "new folder" (index 0) and "main folder" (index 1,
 * stored as null), followed by existing folder names; getFolderName depends on that order. onCode
 * handles back, asking for confirmation when hasChanges reports edits, and save (8), which writes
 * the fields through applyFields. It also handles a folder change (95), which lays the form out
 * again.
 */
package se.pridatra.lp.gui;

public class DestinationEditScreen extends Page {
  private se.pridatra.lp.util.RouteItem selected = null;

  private se.pridatra.lp.widget.SelectBox nameField = null;
  private se.pridatra.lp.widget.SelectBox folderField = null;
  private se.pridatra.lp.widget.SelectBox newFolderField = null;
  private se.pridatra.lp.widget.SelectBox phoneField = null;
  private se.pridatra.lp.widget.SelectBox websiteField = null;
  private se.pridatra.lp.widget.SelectBox infoField = null;

  private se.pridatra.lp.widget.Button saveButton;

  /**
   * Create new screen.
   */
  public DestinationEditScreen(MainCanvas owner) {
    super(owner, 8, 8);
    scrolling = true;
    menuItems = new ActionCommand[2];
    menuItems[0] = ActionCommand.create("Selecteren", (short) 22, 1);

    nameField = se.pridatra.lp.widget.SelectBox.create(this, "Naam", true, se.pridatra.lp.widget.SelectBox.CAPS_WORD);
    newFolderField = se.pridatra.lp.widget.SelectBox.create(this, "Nieuwe map", true, se.pridatra.lp.widget.SelectBox.CAPS_WORD);
    phoneField = se.pridatra.lp.widget.SelectBox.create(this, "Telefoon", true, se.pridatra.lp.widget.SelectBox.PHONE_NUMBER);
    websiteField = se.pridatra.lp.widget.SelectBox.create(this, "Website", true, se.pridatra.lp.widget.SelectBox.CAPS_WORD);

    folderField = new se.pridatra.lp.widget.SelectBox(this, "Map", true);
    infoField = new se.pridatra.lp.widget.SelectBox(this, "Info", true, se.pridatra.lp.widget.SelectBox.CAPS_SENTENCE);

    addItem(nameField);
    addItem(folderField);
    addItem(newFolderField);
    addItem(phoneField);
    addItem(websiteField);
    addItem(infoField);

    saveButton = new se.pridatra.lp.widget.Button(this, "Opslaan", (short) 8);
    addItem(saveButton);
  }

  /**
   * Show entry.
   *
   * @param ent entry
   */
  public static void showEntry(se.pridatra.lp.util.RouteItem ent) {
    ((DestinationEditScreen)se.pridatra.lp.Lightpilot.getView(8)).loadEntry(ent);
    // The entry is loaded before navigating so the screen is already filled when it appears.
    se.pridatra.lp.Lightpilot.navigateTo(8, true);
  }
  
  /**
   * Show given entry.
   *
   * @param ent entry
   */
  private void loadEntry(se.pridatra.lp.util.RouteItem ent) {
    selected = ent;

    // setup name text field
    nameField.setValue(ent.getName());

    // setup phone text field
    phoneField.setValue(ent.comment == null ? "" : ent.comment);
    // setup website text field
    websiteField.setValue(ent.url == null ? "www." : ent.url);
    // setup info text field
    infoField.setValue(ent.shortText == null ? "" : ent.shortText);

    // list of all folders
    java.util.Vector folders = new java.util.Vector();
    // Index 1 is the main folder, used when the entry's folder is null or not found in the list.
    int initFolder = 1;

    folders.addElement("Nieuwe map");
    folders.addElement("Hoofdmap");

    // add all used folders
    se.pridatra.lp.Lightpilot.getView(2);
    DestinationStore store = FavouritesScreen.destinations;
    for (int i = 0, count = store.count(); i < count; i++) {
      String folder = store.getDestination(i).folder;
      // Received destinations are hidden and duplicates are skipped. For example, folders A, B, A
      // give [new, main, A, B], and an entry in B gets initFolder 3.
      if (folder != null && !folder.equals("@@received")) {
        if (!folders.contains(folder)) {
          folders.addElement(folder);
          if (folder.equals(ent.folder)) {
            initFolder = folders.size()-1;
          }
        }
      }
    }

    // Changing the selection sends command 95, handled in onCode.
    folderField.setItems(folders, initFolder, (short) 95);

    layout();
  }

  public void layout() {
    int x = 6;
    // Fields start below the 26-pixel header plus one label line. Each row then advances by field
    // height, label height and 3.
    int y = 26 + ListScreen.selectedStyle.lineHeight + 3;

    int h;
    int defaultH = ListScreen.lineHeight;

    int w = width-12;

    nameField.setBounds(x, y, w, defaultH);

    y += defaultH + ListScreen.selectedStyle.lineHeight + 3;
    folderField.setBounds(x, y, w, defaultH);

    y += defaultH + ListScreen.selectedStyle.lineHeight + 3;
    // The new-folder row is laid out only while index 0 is selected; otherwise the following
    // fields move up one row.
    newFolderField.visible = (folderField.list != null && folderField.getSelectedIndex() == 0);
    if (newFolderField.visible) {
      newFolderField.setBounds(x, y, w, defaultH);
      y += defaultH + ListScreen.selectedStyle.lineHeight + 3;
    }

    phoneField.setBounds(x, y, w, defaultH);

    y += defaultH + ListScreen.selectedStyle.lineHeight + 3;
    websiteField.setBounds(x, y, w, defaultH);

    y += defaultH + ListScreen.selectedStyle.lineHeight + 3;
    infoField.setBounds(x, y, w, defaultH);

    y += defaultH + 3;
    // For example, with width 240 and a label 90 pixels wide, 96 exceeds 80, so the button is 120
    // wide instead of 80.
    int buttonW = (ListScreen.scrollMetrics.measureWidth(saveButton.label) + 6 > width/3) ? width/2 : width/3;
    y += 3;

    h = ListScreen.spacing;

    saveButton.setBounds((width-buttonW)/2, y, buttonW, h);

    // contentHeight is set only when the button would fall below the visible height.
    if (y + h + 3 > height) {
      scrolling = true;
      contentHeight = y + h + 3;
    }
  }

  /**
   * Returns null for the main folder and throws when "new folder" is chosen but its name is blank.
   */
  private String getFolderName() throws IllegalArgumentException {
    int i = folderField.getSelectedIndex();
    if (i == 0) {
      // new folder
      String newFolder = newFolderField.getText().trim();
      if (newFolder.length() == 0) {
        throw new IllegalArgumentException();
      }
      return newFolder;
    } else if (i == 1) {
      // root
      return null;
    } else {
      // existing folder
      return folderField.getText();
    }
  }

  private boolean hasChanges() {
    if (!nameField.getText().trim().equals(selected.getName())) {
      // name change
      return true;
    }

    try {
      if (!se.pridatra.lp.util.NavUtils.objectsEqual(selected.folder, getFolderName())) {
        // folder change
        return true;
      }
    } catch (Exception e) {
      // invalid folder name
      return true;
    }

    String n = phoneField.getText().trim();
    // A blank field matches a null stored value, so clearing an already empty field is not a
    // change.
    if (!se.pridatra.lp.util.NavUtils.objectsEqual(n.length() == 0 ? null : n, selected.comment)) {
      // phone number
      return true;
    }

    n = websiteField.getText().trim();
    if (!se.pridatra.lp.util.NavUtils.objectsEqual((n.length() == 0 || n.equals("www.")) ? null : n, selected.url)) {
      // website
      return true;
    }

    n = infoField.getText().trim();
    if (!se.pridatra.lp.util.NavUtils.objectsEqual(n.length() == 0 ? null : n, selected.shortText)) {
      // info
      return true;
    }

    return false;
  }

  public void onCode(short cmd) {
    switch (cmd) {
      case 0:
        // Back first dismisses an overlay, then stays if isClosable holds, and otherwise asks
        // before discarding edits, confirming with command 105.
        if (overlay != null) {
          overlay = null;
          updateDisplay(false);

        } else if (isClosable()) {
          return;

        } else if (hasChanges()) {
          se.pridatra.lp.Lightpilot.showDialog(new ConfirmDialog("Informatie", "U heeft uw wijzigingen nog niet opgeslagen.\n\nWilt u deze wijzigingen negeren en doorgaan?", "Ja", "Nee", this, (short) 105, (short) -1, (short) -1, null));
          return;
        } else {
          se.pridatra.lp.Lightpilot.popHistory();
          return;
        }
        break;

      case 105:
        // Confirmed discard: leaves without applying the fields.
        se.pridatra.lp.Lightpilot.popHistory();
        break;

      case 22:
        // activated selected item
        handleKey(8, false);
        break;

      case 8:
        // do the save
        if (selected.hasCount()) {
          if (hasChanges()) {
            // On a validation failure applyFields has shown a message; the screen stays open.
            if (!applyFields()) return;
            selected.updateTimestamp();
            DestinationScreen.replaceDestination(selected);
          }
        } else {
          if (!applyFields()) return;
          if (selected.iconType != 4) {
            selected = new se.pridatra.lp.util.RouteItem(selected, (byte) 4);
            DestinationScreen.replaceDestination(selected);
          }
          // add destination to favorites
          ((FavouritesScreen)se.pridatra.lp.Lightpilot.getView(2)).addDestination(selected);

          // refresh the destination on the device list screen when it is the current screen
          if (se.pridatra.lp.Lightpilot.getViewType() == 3) {
            ((MapScreen)se.pridatra.lp.Lightpilot.getView(3)).selectItem(selected, false);
          }
        }
        // show info about it
        se.pridatra.lp.Lightpilot.showMessage("Informatie", "De bestemming is opgeslagen bij de favorieten.", null).scheduleAt(5000L);

        se.pridatra.lp.Lightpilot.popHistory();
        break;

      case 95:
        // folder select
        boolean visible = (folderField.getSelectedIndex() == 0);
        if (newFolderField.visible != visible) {
          layout();
          if (visible) {
            // focus new name
            focusItem(newFolderField);
          }
          updateDisplay(false);
        }
        break;
    }
  }

  private boolean applyFields() {
    // title must be filled
    String newName = nameField.getText().trim();
    // Both checks run before any field of selected is assigned, so a rejected save leaves the item
    // unchanged.
    if (newName.length() == 0) {
      se.pridatra.lp.Lightpilot.showMessage("Informatie", "Geef een naam op.", null);
      return false;
    }

    // folder entered
    String newFolder = null;
    try {
      newFolder = getFolderName();
    } catch (IllegalArgumentException e) {
      se.pridatra.lp.Lightpilot.showMessage("Informatie", "Voer aub een map naam in.", null);
      return false;
    }

    selected.setName(newName);
    selected.folder = newFolder;

    String n = phoneField.getText().trim();
    selected.comment = (n.length() == 0) ? null : n;

    n = websiteField.getText().trim();
    selected.url = (n.length() == 0 || n.equals("www.")) ? null : n;

    n = infoField.getText().trim();
    selected.shortText = (n.length() == 0) ? null : n;

    return true;
  }
}
