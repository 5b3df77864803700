/*
 * Menu entries built on the LCDUI Command, each carrying a numeric id, an icon name, an optional
 * subtitle, a visibility flag, an optional submenu vector with its layout code and a check state.
 * buildMenu assembles the search submenu from the given context, the current route and navigation
 * state and the available country directories, then wraps that list in one parent command with id
 * 18. The public constructors give the ITEM type with priority 2, while create reaches a private
 * constructor that passes the caller's own type and priority. setChecked records both the new
 * value and the fact that it was changed.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.Country;

public final class MenuCommand extends Command {

    /**
     * Specific id of the command.
     */
    public short commandId = 0;
    /**
     * Name of the command icon.
     */
    public String iconName = Colors.noIcon;
    /**
     * Optional sub title of item.
     */
    public String subtitle = null;
    /**
     * If false, the menu doesn't offer this item.
     */
    public boolean visible = true;
    /**
     * Submenu items. Null means no submenu.
     */
    public Vector submenu = null;
    /**
     * Submenu layout code
     */
    public int layout = 0;
    /**
     * True if the check status has been modified from the default.
     */
    public boolean modified = false;
    /**
     * True if item is checked
     */
    public boolean checked = false;

    /**
     * Build the search menu command for the specified context, with its
     * submenu of search commands.
     */
    public static MenuCommand buildMenu(int context) {
        // For context 0 the list stays null, so the returned parent command has no submenu at all.
        Vector menuItems = null;
        if (context != 0) {
            menuItems = new Vector();
            // Context 4 skips the route shortcuts and the nearby entries, so its list starts with
            // the directory searches.
            if (context != 4) {
                if (Lightpilot.navigation.getRoute() != null) {
                    //
                    // Route-based search shortcuts.
                    //
                    if (!Lightpilot.navigation.isNavigating()) {
                        // Outside navigation the pair uses ids 160 and 161; while navigating it
                        // uses 137 and 138. In both cases the second entry reuses text 140.
                        menuItems.addElement(new MenuCommand(TextTable.texts[141], (short) 160, "findNearby_100x100"));
                        menuItems.addElement(new MenuCommand(TextTable.texts[140], (short) 161, "findNearby_100x100"));
                    }
                    else {
                        menuItems.addElement(new MenuCommand(TextTable.texts[139], (short) 137, "findNearby_100x100"));
                        menuItems.addElement(new MenuCommand(TextTable.texts[140], (short) 138, "findNearby_100x100"));
                    }
                    menuItems.addElement(new MenuCommand(TextTable.texts[134], (short) 136, "findNearby_100x100"));
                    menuItems.addElement(new MenuCommand(TextTable.texts[135], (short) 152, "findNearby_100x100"));
                }
                // Context 3 gets id 20 with text 130, and every other non-zero context except 4
                // gets id 158 with text 131.
                if (context == 3) {
                    menuItems.addElement(new MenuCommand(TextTable.texts[130], (short) 20, "findNearby_100x100"));
                }
                else {
                    menuItems.addElement(new MenuCommand(TextTable.texts[131], (short) 158, "findNearby_100x100"));
                }
            }
            // Added only when some country has a person directory (high rank); the next entry
            // depends on a company directory (low rank) instead.
            if (!Country.getByRank(true).isEmpty()) {
                menuItems.addElement(new MenuCommand(TextTable.texts[137], (short) 51, "findPerson_100x100"));
            }
            if (!Country.getByRank(false).isEmpty()) {
                menuItems.addElement(new MenuCommand(TextTable.texts[136], (short) 52, "findCompany_100x100"));
            }
            // Address search
            menuItems.addElement(new MenuCommand(TextTable.texts[128], (short) 49, "findAddress_100x100"));
            // Intersection search
            menuItems.addElement(new MenuCommand(TextTable.texts[129], (short) 139, "findIntersection_100x100"));
            // Position search
            menuItems.addElement(new MenuCommand(TextTable.texts[138], (short) 48, "findPosition_100x100"));
	    // Favourites is appended after position search, so for any non-zero context it is the last
	    // submenu entry.
	    if (context != 0) {
                //
                // Favourites
                //
                menuItems.addElement(new MenuCommand(TextTable.texts[145], (short) 50, "favourites_100x100"));
            }
        }
        // Context 39 picks text 254 for the parent label and any other context picks text 165. The
        // parent always has id 18, the submenu icon and layout 0.
        String menuLabel = (context == 39) ? TextTable.texts[254] : TextTable.texts[165];
        return new MenuCommand(menuLabel, (short) 18, Colors.iconSubMenu, null, menuItems, 0);
    }

    /**
     * The only way to reach the private constructor, letting callers choose the Command type and
     * priority instead of the fixed ITEM and 2.
     */
    public static MenuCommand create(String label, short shortcutCode, int priority, int groupType) {
	return new MenuCommand(label, shortcutCode, priority, groupType);
    }

    /**
     * visible comes from state; submenu, layout and the check fields keep their defaults.
     */
    public MenuCommand(String label, short iden, String icon, String subtitel, boolean state) {
        super(label, ITEM, 2);
        commandId = iden;
        iconName = icon;
        subtitle = subtitel;
        visible = state;
    }

    public MenuCommand(String label, short iden, String icon, String subtitel) {
        super(label, ITEM, 2);
        commandId = iden;
        iconName = icon;
        subtitle = subtitel;
    }

    public MenuCommand(String label, short iden, String icon) {
        super(label, ITEM, 2);
        commandId = iden;
        iconName = icon;
    }

    /**
     * The only public constructor that sets submenu and layout; buildMenu uses it for the parent
     * command.
     */
    public MenuCommand(String label, short iden, String icon, String subtitle, Vector submenu, int sublayout) {
        super(label, ITEM, 2);
        commandId = iden;
        iconName = icon;
        this.subtitle = subtitle;
        this.submenu = submenu;
        layout = sublayout;
    }

    public MenuCommand(String label, short iden) {
        super(label, ITEM, 2);
        commandId = iden;
    }
    
    private MenuCommand(String label, short shortcutCode, int priority, int groupType) {
    	super(label, groupType, priority);
    	commandId = shortcutCode;
    }

    /**
     * modified becomes true even when flag equals the current checked value.
     */
    public void setChecked(boolean flag) {
        modified = true;
        checked = flag;
    }
}
