/*
 * Extends the MIDP Command with menu data: an action id, an image name, a hint, visibility,
 * enabled state and an optional vector of sub-commands with a default index. buildFindMenu builds
 * the Find menu for a given screen number as one parent command with action 18. Its sub-commands
 * depend on the screen, the navigation state and directory availability. The public constructors
 * all create ITEM commands with priority 2, and create is the only way to choose another type and
 * priority.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;

public final class MenuCommand extends Command {
	public short actionId = 0;
	public String imageName = Colors.defaultImageName;
	public String hint = null;
	public boolean visible = true;
	public Vector subCommands = null;
	public int defaultIndex = 0;
	/**
	 * Set to true by every setEnabled call, even when the value does not change.
	 */
	public boolean modified = false;
	public boolean enabled = false;

	public void setEnabled(boolean enabled) {
		modified = true;
		this.enabled = enabled;
	}

	public static MenuCommand buildFindMenu(int screenNo) {
		Vector commands = null;
		
		// Screen 0 gets a null sub-command vector, so the returned Find command has no children.
		if (screenNo != 0) {
			commands = new Vector();
		
			// Screen 4 skips this block; actions 136 and 152 appear only while navigation has a
			// current item.
			if (screenNo != 4) {
				if (Lightpilot.navigation.getCurrent() != null) {
					commands.addElement(new MenuCommand(StringTable.strings[116], (short)136, "findNearby_40x40"));
					commands.addElement(new MenuCommand(StringTable.strings[117], (short)152, "findNearby_40x40"));
				}
				// Screen 3 gets action 20 with label 112 here, every other screen gets action 158
				// with label 113.
				if (screenNo == 3) {
					commands.addElement(new MenuCommand(StringTable.strings[112], (short)20, "findNearby_40x40"));
				} else {
					commands.addElement(new MenuCommand(StringTable.strings[113], (short)158, "findNearby_40x40"));
				}
			}
				
			if (DirectorySearchScreen.isAvailable()) {
				commands.addElement(new MenuCommand(StringTable.strings[119], (short)51, "findPerson_40x40"));
			}
			
			if (DirectorySearchScreen.isCompanySearchAvailable()) {
				commands.addElement(new MenuCommand(StringTable.strings[118], (short)52, "findCompany_40x40"));
			}

			commands.addElement(new MenuCommand(StringTable.strings[110], (short)49, "findAddress_40x40"));
			commands.addElement(new MenuCommand(StringTable.strings[111], (short)139, "findIntersection_40x40"));
			commands.addElement(new MenuCommand(StringTable.strings[120], (short)48, "findPosition_40x40"));
			if (screenNo != 0) {
				commands.addElement(new MenuCommand(StringTable.strings[127], (short)50, "favourites_40x40"));
			}
		}
		
		// Screen 39 uses label 235 instead of 147; both use action 18 and default index 0.
		if (screenNo == 39) {
			return new MenuCommand(StringTable.strings[235], (short)18, "find_28x28", null, commands, 0);
		} else {
			return new MenuCommand(StringTable.strings[147], (short)18, "find_28x28", null, commands, 0);
		}		
	}

	/**
	 * The only route to the private constructor, letting callers choose both priority and command
	 * type.
	 */
	public static MenuCommand create(String label, short actionId2, int priority, int commandType) {
		return new MenuCommand(label, actionId2, priority, commandType);
	}
	
	/**
	 * Constructors that omit a field leave its initializer: the default image name, a null hint,
	 * visible true and no sub-commands.
	 */
	public MenuCommand(String label, short actionId2, String imageName2, String id, boolean visible2) {
		super(label, ITEM, 2);
		this.actionId = actionId2;
		this.imageName = imageName2;
		this.hint = id;
		this.visible = visible2;
	}
	

	public MenuCommand(String label, short actionId2, String imageName2, String id) {
		super(label, ITEM, 2);
		this.actionId = actionId2;
		this.imageName = imageName2;
		this.hint = id;
	}
	
	public MenuCommand(String label, short actionId2, String imageName2) {
		super(label, ITEM, 2);
		this.actionId = actionId2;
		this.imageName = imageName2;
	}

	public MenuCommand(String label, short actionId2, String imageName2, String id, Vector subCommands, int index) {		
		super(label, ITEM, 2); 
		this.actionId = actionId2;
		this.imageName = imageName2;
		this.hint = id;
		this.subCommands = subCommands;
		this.defaultIndex = index;
	}
	

	public MenuCommand(String label, short actionId2) {
		super(label, ITEM, 2);
		this.actionId = actionId2;
	}
	

	private MenuCommand(String label, short actionId2, int priority, int commandType) {
		super(label, commandType, priority);
		this.actionId = actionId2;
	}

	
}
