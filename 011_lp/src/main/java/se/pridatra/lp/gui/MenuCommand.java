/*
 * Menu entries are LCDUI commands that carry a numeric id, an icon name, an optional description
 * and an optional submenu, plus flags for enabled state and radio-style selection. buildMenu
 * assembles the search submenu for a screen: it asks SearchScreen whether person and company
 * search are allowed and the GPS receiver whether a fix exists, then wraps the list in a parent
 * command with id 18. The public constructors all create ITEM commands at priority 2, and only
 * newCommand reaches the private constructor that takes an explicit type and priority.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;

public final class MenuCommand extends Command {
	
	/**
	 * Code the screens switch on when the entry is chosen, e.g. 18 and 19 in
	 * SearchScreen.handleEvent; it stays 0 unless a constructor sets it.
	 */
	public short id = 0;
  
	public String iconName = Colors.defaultIcon;

	public String description = null;
	
	public boolean enabled = true;
	
	/**
	 * Child entries; null for screen 0 in buildMenu and for every constructor that does not take a
	 * list.
	 */
	public Vector subMenu = null;

	public int groupMode = 0;
	
	/**
	 * Stays false until markSelected is first called, so an entry that was never marked can be
	 * told apart from one marked unselected.
	 */
	public boolean hasSelection = false;
	
	public boolean selected = false;

	/**
	 * Screen 0 gets a null submenu. Screen 4 skips the nearby group: 136 and 152 when a fix
	 * exists, then 20 on screen 3 or 158 elsewhere. Person and company entries follow the profile
	 * flags, and 49, 139, 48 and 50 always follow. E.g. screen 3 with a fix and both searches
	 * allowed yields 136, 152, 20, 51, 52, 49, 139, 48, 50.
	 */
	public static MenuCommand buildMenu(int screenId) {
		Vector commands = null;
		
		if (screenId != 0) {
			commands = new Vector();
			if (screenId != 4) {
				if (Lightpilot.gpsReceiver.getLastFix() != null) {
					commands.addElement(new MenuCommand(Strings.texts[114], (short) 136, "findNearby_40x40"));
					commands.addElement(new MenuCommand(Strings.texts[115], (short) 152, "findNearby_40x40"));
				}
				if (screenId == 3) {
					commands.addElement(new MenuCommand(Strings.texts[110], (short) 20, "findNearby_40x40"));
				} else {
					commands.addElement(new MenuCommand(Strings.texts[111], (short) 158, "findNearby_40x40"));
				}
			}
			if (SearchScreen.isPersonSearchAllowed())
				commands.addElement(new MenuCommand(Strings.texts[117], (short) 51, "findPerson_40x40"));
			if (SearchScreen.isCompanySearchAllowed())
				commands.addElement(new MenuCommand(Strings.texts[116], (short) 52, "findCompany_40x40"));
			commands.addElement(new MenuCommand(Strings.texts[108], (short) 49, "findAddress_40x40"));
			commands.addElement(new MenuCommand(Strings.texts[109], (short) 139, "findIntersection_40x40"));
			commands.addElement(new MenuCommand(Strings.texts[118], (short) 48, "findPosition_40x40"));
			if (screenId != 0)
				commands.addElement(new MenuCommand(Strings.texts[125], (short) 50, "favourites_40x40"));
		}
		// Only the parent title depends on screen 39; the id 18 and the icon are the same either
		// way.
		if (screenId == 39)
			return new MenuCommand(Strings.texts[232], (short) 18, "find_28x28", null, commands, 0);
		else
			return new MenuCommand(Strings.texts[145], (short) 18, "find_28x28", null, commands, 0);
	}
	
	/**
	 * This is the only way to get a type and priority other than ITEM and 2, because that
	 * constructor is private.
	 */
	public static MenuCommand newCommand(String title, short id, int priority, int type) {
		return new MenuCommand(title, id, priority, type);
	}

  public MenuCommand(String title, short id, String iconName, String description, boolean enabled) {
    super(title, Command.ITEM, 2);
    this.id = id;
    this.iconName = iconName;
    this.description = description;
    this.enabled = enabled;
  }

	public MenuCommand(String title, short id, String icon, String description) {
		super(title, Command.ITEM, 2);
		this.id = id;
		this.iconName = icon;
		this.description = description;
	}
  
	public MenuCommand(String title, short id, String icon) {
		super(title, Command.ITEM, 2);
		this.id = id;
		this.iconName = icon;
	}

	public MenuCommand(String title, short id, String icon, String description, Vector subMenu, int groupMode) {
		super(title, Command.ITEM, 2);
		this.id = id;
		this.iconName = icon;
		this.description = description;
		this.subMenu = subMenu;
		this.groupMode = groupMode;
	}

	public MenuCommand(String title, short id) {
		super(title, Command.ITEM, 2);
		this.id = id;
	}
		
	private MenuCommand(String title, short id, int priority, int type) {
		super(title, type, priority);
		this.id = id;
	}

	/**
	 * Also sets hasSelection, which nothing shown here ever resets to false.
	 */
	public void markSelected(boolean selected) {
		hasSelection = true;
		this.selected = selected;
	}

}
