/*
 * Describes one menu entry as an LCDUI Command that also carries a numeric command id, an icon
 * name, an optional hint, an enabled flag, optional child entries and flags. All five public
 * constructors pass the same fixed type and priority to Command; only the static create factory
 * lets a caller choose them. searchMenu builds the search entry, whose child list depends on the
 * parent id, on whether a route is active and on which search kinds Contact enables. settingsMenu
 * builds a plain entry with no children.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;

public final class MenuCommand extends Command
{
  /**
   * PopupMenu copies this id into the ListItem2 it builds for the entry, and its handleCommand
   * switches on that id.
   */
  public short commandId = 0;
  public String iconName = Colors.defaultName;
  public String hint = null;
  public boolean enabled = true;
  /**
   * A non-null vector makes PopupMenu treat the row as one that opens a submenu, so key 5 selects
   * it; null marks an ordinary entry.
   */
  public Vector subItems = null;
  public int flags = 0;

  /**
   * This is the only way to reach the private constructor, so only here can the type and priority
   * differ from 8 and 2.
   */
  public static MenuCommand create(String title, short commandId, int priority, int type)
  {
    return new MenuCommand(title, commandId, priority, type);
  }

  public MenuCommand(String label, short commandId, String iconName, String hint, boolean enabled)
  {
    // The other public constructors pass the same type 8 and priority 2, so entries differ only in
    // the fields set below.
    super(label, 8, 2);

    this.commandId = commandId;
    this.iconName = iconName;
    this.hint = hint;
    this.enabled = enabled;
  }

  public MenuCommand(String label, short commandId, String iconName, String hint)
  {
    super(label, 8, 2);

    this.commandId = commandId;
    this.iconName = iconName;
    this.hint = hint;
  }

  public MenuCommand(String label, short commandId, String iconName)
  {
    super(label, 8, 2);

    this.commandId = commandId;
    this.iconName = iconName;
  }

  public MenuCommand(String label, short commandId, String iconName, String hint, Vector subItems, int flags)
  {
    super(label, 8, 2);

    this.commandId = commandId;
    this.iconName = iconName;
    this.hint = hint;
    this.subItems = subItems;
    this.flags = flags;
  }

  public MenuCommand(String label, short commandId)
  {
    super(label, 8, 2);

    this.commandId = commandId;
  }

  private MenuCommand(String label, short commandId, int priority, int type)
  {
    // Command takes type before priority, which is the reverse of this constructor's parameter
    // order.
    super(label, type, priority);

    this.commandId = commandId;
  }

  /**
   * With parentId 0 the entry gets null children. Otherwise children are added in a fixed order:
   * address first, then, unless parentId is 4, the two route entries when a route is active and
   * one nearby entry (id 20 for parent 3, else 158), then person and company when enabled, then
   * intersection, position and favourites. Example: parentId 3 with no route and both searches
   * enabled gives ids 49, 20, 51, 52, 139, 48, 50.
   */
  public static MenuCommand searchMenu(int parentId)
  {
    Vector children = null;

    if (parentId != 0)
    {
      children = new Vector();

      children.addElement(new MenuCommand("Adres", (short)49, "findAddress_28x28"));

      if (parentId != 4)
      {
        if (Lightpilot.router.getActiveRoute() != null)
        {
          children.addElement(new MenuCommand("Langs route", (short)136, "findNearby_28x28"));
          children.addElement(new MenuCommand("Nabij bestemming", (short)152, "findNearby_28x28"));
        }

        if (parentId == 3)
        {
          children.addElement(new MenuCommand("In de buurt", (short)20, "findNearby_28x28"));
        }
        else
        {
          children.addElement(new MenuCommand("In mijn nabijheid", (short)158, "findNearby_28x28"));
        }
      }

      if (SearchScreen.canSearchPerson()) children.addElement(new MenuCommand("Persoon", (short)51, "findPerson_28x28"));
      if (SearchScreen.canSearchCompany()) children.addElement(new MenuCommand("Bedrijf", (short)52, "findCompany_28x28"));

      children.addElement(new MenuCommand("Kruispunt zoeken", (short)139, "findIntersection_28x28"));

      children.addElement(new MenuCommand("Positie", (short)48, "findPosition_28x28"));

      if (parentId != 0)
      {
        children.addElement(new MenuCommand("Favorieten", (short)50, "favourites_28x28"));
      }
    }

    // The possibly null children vector becomes subItems, with flags 0.
    return new MenuCommand("Zoeken", (short)18, "find_28x28", null, children, 0);
  }

  public static MenuCommand settingsMenu()
  {
    return new MenuCommand("Instellingen", (short)31, "settings_28x28");
  }
}
