/*
 * Edits one PlaceItem through a form of name, group, new-group, email, URL and note fields, then
 * writes the edits back into the item and the favourites list. showEdit fetches the shared screen
 * 7, fills it through populate and shows it. populate must run before any event is handled,
 * because isChanged, saveItem and the save event all read item. shouldRebuild stacks the fields
 * top to bottom and shows the new-group field only while the group choice is at index 0. The save
 * event (8) either updates an already saved item or turns an unsaved one into a new favourite,
 * then goes back and shows a timed notice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class DestinationEditScreen extends TitledScreen {
    /**
     * Mode passed to showEdit; a value of 1 replaces the notice text shown after saving.
     */
    private int mode6;
    private PlaceItem item;
    private ChoiceBox nameField;
    private ChoiceBox groupField;
    private ChoiceBox newGroupField;
    private ChoiceBox emailField;
    private ChoiceBox urlField;
    private ChoiceBox noteField;
    /**
     * Optional button, laid out centred below the note field only when it is non-null.
     */
    private Button listWidget;

    /**
     * Builds the six fields once, in on-screen order; the same screen instance serves every edit,
     * so populate resets their values each time. The two soft keys send events 0 and 8, which
     * handleEvent treats as back and save.
     */
    public DestinationEditScreen(Display2 display) {
        super(display, (short)8, (short)7);
        item = null;
        nameField = null;
        groupField = null;
        newGroupField = null;
        emailField = null;
        urlField = null;
        noteField = null;
        listWidget = null;
        smoothScroll = true;
        nameField = ChoiceBox.create(this, StringTable.strings[461], true, ChoiceBox.FLAG_ENABLED);
        newGroupField = ChoiceBox.create(this, StringTable.strings[496], true, ChoiceBox.FLAG_ENABLED);
        emailField = ChoiceBox.create(this, StringTable.strings[33], true, ChoiceBox.TYPE_LIST);
        urlField = ChoiceBox.create(this, StringTable.strings[38], true, ChoiceBox.FLAG_ENABLED);
        groupField = new ChoiceBox(this, StringTable.strings[504], true);
        noteField = new ChoiceBox(this, StringTable.strings[39], true, ChoiceBox.FLAG_FOCUSABLE);
        addItem(nameField);
        addItem(groupField);
        addItem(newGroupField);
        addItem(emailField);
        addItem(urlField);
        addItem(noteField);
        setSoftKeys(StringTable.strings[139], (short)0, StringTable.strings[146], (short)8);
    }

    /**
     * Static entry point: fills the shared edit screen with item, title and mode, then makes it
     * current.
     */
    public static void showEdit(PlaceItem item, String editTitle, int mode) {
        ((DestinationEditScreen)Lightpilot.getScreen(7)).populate(item, editTitle, mode);
        Lightpilot.showScreen(7, true);
    }

    /**
     * The menu offers only the save command, which raises the same event 8 as the soft key.
     */
    public Vector collectCommands() {
        Vector commands = new Vector();
        commands.addElement(new MenuCommand(StringTable.strings[146], (short)8));
        return commands;
    }

    private void populate(PlaceItem item, String editTitle, int mode) {
        mode6 = mode;
        this.item = item;
        setTitle(editTitle);
        nameField.setValue(item.getName());
        // Only the first ';'-separated token of extraInfo is shown as the email; saveItem writes
        // it back through Tokenizer.replaceFirstToken.
        emailField.setValue(item.extraInfo == null ? "" : new Tokenizer(item.extraInfo, ';').nextToken());
        urlField.setValue(item.url == null ? "www." : item.url);
        noteField.setValue(item.note == null ? "" : item.note);
        // Index 0 creates a new group, index 1 means no group
        Vector groupNames = new Vector();
        // Selection defaults to 1 (no group) and moves only if a listed group equals item.area, so
        // an area that no favourite uses falls back to no group.
        int selectedIndex = 1;
        groupNames.addElement(StringTable.strings[496]);
        groupNames.addElement(StringTable.strings[497]);
        DestinationList favourites = FavouritesScreen.getFavourites();
        int favouriteCount = favourites.count();
        for (int i = 0; i < favouriteCount; i++) {
            String area = favourites.getItem(i).area;
            // The received-items pseudo-group and repeats are skipped, so each name appears once;
            // for example, areas Home, Work, Home give the entries [new, none, Home, Work].
            if (area != null && !area.equals("@@received") && !groupNames.contains(area)) {
                groupNames.addElement(area);
                if (area.equals(item.area)) selectedIndex = groupNames.size() - 1;
            }
        }
        // Selection changes are reported as event 95, which handleEvent uses to show or hide the
        // new-group field.
        groupField.setItems(groupNames, selectedIndex, (short)95);
        shouldRebuild();
    }

    /**
     * Places every field at x 8 with 16 pixels of total side margin; each row moves y down by its
     * own height plus scrollMetrics.height plus 6. The group row uses lastKey as its height
     * instead of lineHeight. Always returns true.
     */
    public boolean shouldRebuild() {
        int width = getContentWidth();
        int y = leftInset + WidgetScreen.scrollMetrics.height + 8;
        int fieldWidth = width - 16;
        nameField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + 3 + 3;
        groupField.setBounds(8, y, fieldWidth, WidgetScreen.lastKey);
        y += WidgetScreen.lastKey + WidgetScreen.scrollMetrics.height + 3 + 3;
        // While hidden, the new-group field takes no vertical space, so every field below it moves
        // up.
        newGroupField.visible = groupField.popup != null && groupField.getSelectedIndex() == 0;
        if (newGroupField.visible) {
            newGroupField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
            y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + 3 + 3;
        }
        emailField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + 3 + 3;
        urlField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + 3 + 3;
        noteField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + 4;
        if (listWidget != null) {
            // The button is at least a third of the width, or wider when its bold label plus 6
            // pixels needs more, and is centred horizontally.
            int buttonWidth = Math.max(WidgetScreen.boldFont.stringWidth(listWidget.label) + 6, width / 3);
            y += 7;
            listWidget.setBounds((width - buttonWidth) / 2, y, buttonWidth, WidgetScreen.selectedLine);
            y += WidgetScreen.selectedLine + 8;
        }
        // contentHeight is updated only when the stack runs past the visible area; otherwise it
        // keeps its earlier value.
        if (y > height - rightInset) {
            smoothScroll = true;
            contentHeight = y;
        }
        return true;
    }

    /**
     * Maps the group choice to the area value stored in the item: index 0 gives the trimmed
     * new-group text, index 1 gives null (no group), and any other index gives the chosen name. A
     * blank new-group name throws IllegalArgumentException, which validateName turns into a
     * message and isChanged counts as a change.
     */
    private String getGroupName() throws IllegalArgumentException {
        int groupIndex = groupField.getSelectedIndex();
        if (groupIndex == 0) {
            String newGroup = newGroupField.getText().trim();
            if (newGroup.length() == 0) throw new IllegalArgumentException();
            return newGroup;
        }
        if (groupIndex == 1) return null;
        return groupField.getText();
    }

    private boolean isChanged() {
        if (!nameField.getText().trim().equals(item.getName())) return true;
        try {
            if (!MapUtil.equalsNullSafe(item.area, getGroupName())) return true;
        } catch (Exception e) {
            return true;
        }
        if (!MapUtil.equalsNullSafe(Tokenizer.replaceFirstToken(emailField.getText().trim(), item.extraInfo, ';'), item.extraInfo))
            return true;
        String url = urlField.getText().trim();
        if (!MapUtil.equalsNullSafe(url.length() != 0 && !url.equals("www.") ? url : null, item.url)) return true;
        String note = noteField.getText().trim();
        if (!MapUtil.equalsNullSafe(note.length() == 0 ? null : note, item.note)) return true;
        return false;
    }

    public void handleEvent(short eventId, Object eventData) {
        FavouritesScreen favouritesScreen;
        favouritesScreen = (FavouritesScreen) Lightpilot.getScreen(2);
        switch (eventId) {
            case 95: {
                // The layout is rebuilt only when the field's visibility has to flip, not on every
                // selection change.
                boolean showNewGroup = groupField.getSelectedIndex() == 0;
                if (newGroupField.visible != showNewGroup) {
                    shouldRebuild();
                    if (showNewGroup) removeItem(newGroupField);
                    refreshDisplay(false);
                }
                break;
            }
            case 22: {
                dispatchKey(8, false);
                break;
            }
            case 8: {
                Object followupLabel = null;
                String noticeMessage;
                if (item.isSaved()) {
                    noticeMessage = StringTable.strings[371];
                    if (isChanged()) {
                        // Validation runs before saveItem writes anything, so a blank name or
                        // blank new group leaves the item untouched and the screen open.
                        if (!validateName()) return;
                        if (!saveItem()) return;
                        item.updateTime();
                        // When the previous screen is the item pager (6), it is handed the updated
                        // item.
                        if (Lightpilot.getPreviousScreenId() == 6) {
                            ItemPagerScreen.replaceItem(item);
                        }
                        favouritesScreen.saveDestinationList(true);
                    }
                } else {
                    noticeMessage = StringTable.strings[372];
                    if (!saveItem()) return;
                    // An unsaved item of any type other than 4 is first copied as a type-4 item,
                    // and that copy is what gets added and passed to the pager.
                    if (item.type != 4) {
                        item = new PlaceItem(item, (byte)4);
                        if (Lightpilot.getPreviousScreenId() == 6) {
                            ItemPagerScreen.replaceItem(item);
                        }
                    }
                    favouritesScreen.addDestination(item);
                    if (Lightpilot.getMainScreenId() == 3) {
                        ((MapScreen)Lightpilot.getScreen(3)).selectPoint(item, false);
                    }
                }
                // Mode 1 overrides the notice for both the update and the add branch.
                if (mode6 == 1) noticeMessage = StringTable.strings[373];
                // Going back first means the message box opens over the previous screen; it closes
                // by itself after 5000 ms.
                Lightpilot.goBack();
                MessageBoxScreen messageBox = Lightpilot.showMessage(StringTable.strings[3], noticeMessage, null);
                messageBox.setTimeout(5000L);
                break;
            }
            case 0: {
                // Back closes an open modal widget first, then an open popup, and only then
                // leaves; with unsaved changes it asks first, and the dialog sends 8 to save or
                // 105 to discard.
                if (modalWidget != null) {
                    modalWidget = null;
                    refreshDisplay(false);
                } else if (dismissPopup()) {
                    break;
                } else if (isChanged()) {
                    Lightpilot.showDialog(new DialogScreen(StringTable.strings[3], StringTable.strings[70], StringTable.strings[141], StringTable.strings[142], this, (short)8, (short)105, (short)-1, null));
                } else {
                    Lightpilot.goBack();
                }
                break;
            }
            // Discard answer from the unsaved-changes dialog: leave without saving.
            case 105: {
                Lightpilot.goBack();
                break;
            }
            default: {
                // Event ids not handled here are logged and then passed to the parent screen.
                Lightpilot.log(new StringBuffer().append("eventId=").append(eventId).toString());
                super.handleEvent(eventId, eventData);
                break;
            }
        }
    }

    private boolean validateName() {
        if (nameField.getText().trim().length() == 0) {
            Lightpilot.showMessage(StringTable.strings[3], StringTable.strings[339], null);
            return false;
        }
        try {
            getGroupName();
        } catch (IllegalArgumentException e) {
            Lightpilot.showMessage(StringTable.strings[3], StringTable.strings[340], null);
            return false;
        }
        return true;
    }

    private boolean saveItem() {
        if (!validateName()) return false;
        String name = nameField.getText().trim();
        String group = getGroupName();
        item.setName(name);
        item.area = group;
        item.extraInfo = Tokenizer.replaceFirstToken(emailField.getText().trim(), item.extraInfo, ';');
        String urlValue = urlField.getText().trim();
        item.url = urlValue.length() != 0 && !urlValue.equals("www.") ? urlValue : null;
        String noteValue = noteField.getText().trim();
        item.note = noteValue.length() == 0 ? null : noteValue;
        return true;
    }

    public void paintItems(Graphics g) {
        // Copies the focused widget's mode to the screen before the parent paints.
        mode = getFocusItem().getMode();
        super.paintItems(g);
    }
}
