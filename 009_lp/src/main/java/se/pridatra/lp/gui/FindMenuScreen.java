package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.MenuItem;

/**
 * The find menu screen is used for navigation of various means of finding a
 * location.
 */
public class FindMenuScreen extends BaseScreen {
    /** The text box for the position lookup fixcode. */
    private ChoiceBox codeField = null;
    /** The current menu items (retains focus when resetting). */
    private CellLayout menu = new CellLayout(false);
    /**
     * 0 hides the favourites row. Otherwise it is the id of the screen that receives the menu
     * commands.
     */
    private int targetScreenId = 0;

    /**
     * Creates a new find menu screen.
     * 
     * @param parent
     *            the parent screen.
     */
    public FindMenuScreen(GameScreen parent) {
        super(parent, 10, 36);

        this.smoothScroll = true;
        setWrapAround(true);

        setTitle(StringTable.strings[147]);
        codeField = ChoiceBox.create(this, StringTable.strings[147], false, ChoiceBox.FLAG_ENABLED);
        setLeftCommand(StringTable.strings[139]);
    }

    /**
     * Sets the screen that handles the menu commands and opens the find menu.
     * 
     * @param mode
     *            the screen that handles the menu commands; when not 0 the
     *            favourites item is shown too.
     */
    public static void showMode(int mode) {
        // Screen 36 must be a FindMenuScreen, or this cast fails.
        FindMenuScreen screen = (FindMenuScreen) Lightpilot
                .getScreen(36);
        screen.targetScreenId = mode;
        Lightpilot.openScreen(36, true);
    }

    public void onFrame(int renderTimeSafety) {
        // rebuild the menu, keeping the focused item
        MenuItem focusItem = (ChoiceRow) getFocusItem();
        // Focus is remembered by action code, not by index, because the optional rows shift
        // positions.
        short oldFocus = focusItem == null ? -1 : focusItem.actionCode;
        menu.clear();
        clearItems();

        menu.addItem(new ChoiceRow(this, "findNearby_40x40",
                StringTable.strings[113], null,
                (short) 158, 2));
        if (DirectorySearchScreen.isAvailable()) {
            menu.addItem(new ChoiceRow(this, "findPerson_40x40",
                    StringTable.strings[119], null,
                    (short) 51, 2));
        }
        if (DirectorySearchScreen.isActive2()) {
            menu.addItem(new ChoiceRow(this, "findCompany_40x40",
                    StringTable.strings[118], null,
                    (short) 52, 2));
        }
        menu.addItem(new ChoiceRow(this, "findAddress_40x40",
                StringTable.strings[110], null, (short) 49,
                2));
        menu.addItem(new ChoiceRow(this, "findIntersection_40x40",
                StringTable.strings[111], null,
                (short) 139, 2));
        menu.addItem(new ChoiceRow(this, "findPosition_40x40",
                StringTable.strings[120], null, (short) 48, 2));
        if (targetScreenId != 0) {
            menu.addItem(new ChoiceRow(this, "favourites_96x96",
                    StringTable.strings[127], null,
                    (short) 50, 2));
        }

        shouldRebuild();
        menu.addAllTo(this);
        // Restores focus to the row with the same action code. If that row is no longer shown,
        // selectItem is not called.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).actionCode == oldFocus) {
                selectItem(i);
            }
        }
    }

    public boolean shouldRebuild() {
        contentHeight = menu.layoutItems(this, 0);
        return true;
    }

    public void handleEvent(short command, Object source) {
        switch (command) {
        case 0:
            Lightpilot.goBack();
            break;
        case 22:
            // Replays key 8 for this command.
            dispatchKey(8, false);
            break;
        case 18:
            // Searches for the trimmed fix code near the current GPS fix; the result goes to
            // screen 8.
            ServerRequest request = ServerRequest.createFixSearchRequest(
                    codeField.getText().trim(), Lightpilot.gpsReceiver
                            .currentFix,
                    Lightpilot.getScreen(8));
            Lightpilot.startRequest(StringTable.strings[250], request);
            break;
        default:
            // Any other command goes to the target screen. While targetScreenId is still 0, that
            // is screen 0.
            Lightpilot.getScreen(targetScreenId).handleEvent(command, null);
            break;
        }
    }
}
