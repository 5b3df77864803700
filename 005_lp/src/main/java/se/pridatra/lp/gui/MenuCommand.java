/*
 * Extends the MIDP Command with the data a custom menu needs: a numeric command id, an icon name,
 * an optional subtitle, a visibility flag, a child list for submenus and a checked state. The
 * static createMenu builds a search menu whose children depend on the screen id, on whether the
 * GPS has a position, and on the account state that TelegateScreen reports. Every public
 * constructor fixes the type to Command.ITEM with priority 2; only create reaches the private
 * constructor that takes a type and a priority.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;

public final class MenuCommand extends Command
{
	public short commandId = 0;
	public String iconName = Colors.defaultIcon;
	public String subtitle = null;
	public boolean visible = true;
	/**
	 * Submenu entries as MenuCommand objects, or null for a leaf; createMenu always pairs its list
	 * with a childIndex of 0.
	 */
	public Vector children = null;
	public int childIndex = 0;
	public boolean modified = false;
	public boolean checked = false;
	
	/**
	 * Screen 0 gives a menu with a null child list. Screen 4 skips the nearby entries and the
	 * 20/158 choice, and screen 3 takes command 20 where other screens take 158. Example: screen 4
	 * with no account and no login gives children 49, 139, 48, 50 in that order.
	 */
	public static MenuCommand createMenu(int screenId)
	{
		Vector children = null;
		
		if (screenId != 0)
		{
			children = new Vector();
			
			if (screenId != 4)
			{
				/* Nearby searches are only offered when a position is available. */
				if (Lightpilot.gps.getPosition() != null)
				{
					children.addElement(new MenuCommand(Strings.values[124], (short) 136, "findNearby_40x40"));
					children.addElement(new MenuCommand(Strings.values[125], (short) 152, "findNearby_40x40"));
				}
				
				if (screenId == 3)
				{
					children.addElement(new MenuCommand(Strings.values[120], (short) 20, "findNearby_40x40"));
				}
				else
				{
					children.addElement(new MenuCommand(Strings.values[121], (short) 158, "findNearby_40x40"));
				}
			}
			
			// The person search needs only an account, while the company search below needs an
			// active login.
			if (TelegateScreen.hasAccount())
			{
				children.addElement(new MenuCommand(Strings.values[127], (short) 51, "findPerson_40x40"));
			}
	
			if (TelegateScreen.isLoggedIn())
			{
				children.addElement(new MenuCommand(Strings.values[126], (short) 52, "findCompany_40x40"));
			}
			
			children.addElement(new MenuCommand(Strings.values[118], (short) 49, "findAddress_40x40"));  /* Search for an address. */
			children.addElement(new MenuCommand(Strings.values[119], (short) 139, "findIntersection_40x40"));
			children.addElement(new MenuCommand(Strings.values[128], (short) 48, "findPosition_40x40"));
			
			if (screenId != 0)
			{
				children.addElement(new MenuCommand(Strings.values[135], (short) 50, "favourites_40x40"));
			}
		}
		
		if (screenId == 39)
		{
			// Only the label differs for screen 39; id 18, the icon and the children are the same.
			return new MenuCommand(Strings.values[244], (short) 18, "find_28x28", null, children, 0);
		}
		
		return new MenuCommand(Strings.values[155], (short) 18, "find_28x28", null, children, 0);
	}

	/**
	 * Sole route to the private constructor, for commands that need a type and priority other than
	 * ITEM and 2.
	 */
	public static MenuCommand create(String text, short commandId, int priority, int type)
	{
		return new MenuCommand(text, commandId, priority, type);
	}	
	
	public MenuCommand(String text, short commandId, String icon, String subMenu, boolean show)
	{
		super(text, Command.ITEM, 2);
		this.commandId = commandId;
		iconName = icon;
		subtitle = subMenu;
		visible = show;
	}

	public MenuCommand(String text, short commandId, String icon, String subMenu)
	{
		super(text, Command.ITEM, 2);
		this.commandId = commandId;
		iconName = icon;
		subtitle = subMenu;
	}	
	
	public MenuCommand(String text, short commandId, String icon)
	{
		super(text, Command.ITEM, 2);
		this.commandId = commandId;
		iconName = icon;
	}	
	
	public MenuCommand(String text, short command, String iconName, String help, Vector children, int index)
	{
		super(text, Command.ITEM, 2);
		this.commandId = command;
		this.iconName = iconName;
		this.subtitle = help;
		this.children = children;
		this.childIndex = index;
	}

	public MenuCommand(String text, short command)
	{
		super(text, Command.ITEM, 2);
		this.commandId = command;
	}

	private MenuCommand(String label, short commandId, int priority, int type)
	{
		super(label, type, priority);
		this.commandId = commandId;
	}
	
	/**
	 * Sets modified on every call, even when the new state equals the old one.
	 */
	public void setChecked(boolean checked)
	{
		modified = true;
		this.checked = checked;
	}
}
