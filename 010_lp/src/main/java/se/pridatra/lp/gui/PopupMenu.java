/*
 * Shows MenuCommand entries as a popup dialog over the main list screen, with one ListItem2 row
 * per command and a thin rule for each "sep" marker. The constructor measures every entry to fix
 * one shared width, then stacks the rows by growing viewHeight, and caps the height with scrolling
 * when the rows do not fit the display. paint recomputes the position from the anchor each time
 * and draws a nested PopupMenu, opened by openSubmenu, on top. While that submenu exists,
 * dispatchKey routes keys to it. handleCommand first closes the popup for most ids, then runs
 * app-wide actions or forwards the id to the ActionHandler that opened the menu.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ListItem2;

public class PopupMenu extends DialogScreen
{
  /**
   * Gets each command id that handleCommand does not handle itself; a submenu is given the same
   * handler.
   */
  private ActionHandler source = null;

  /**
   * Y offsets of separator lines within the content, ended by -1. With room for three values,
   * commands can hold at most two "sep" markers.
   */
  private int[] separatorRows = new int[3];
  /**
   * -1 means no anchor point: with no Y the popup sits at the bottom, and with no X it starts at
   * the left edge unless the constructor right-aligns it.
   */
  private int anchorY = -1;
  private int anchorX = -1;
  /**
   * Non-null while a child menu is open; it receives keys and is painted over this popup.
   */
  private PopupMenu submenu = null;

  public PopupMenu(ActionHandler source, Vector commands, int x, int y, boolean animated)
  {
    super(commands.size(), null);

    // Only an unanchored (top-level) popup remembers the previous screen, so that handleCommand
    // can return to it instead of just closing the popup.
    if (x == -1) {
      returnScreen = Lightpilot.previousScreen;
    }

    this.source = source;

    this.anchorX = x;
    this.anchorY = y;

    inputMode = 2;

    super.backgroundColor = Colors.palette[237];
    super.filled = false;

    ListScreen list = Lightpilot.mainScreen;
    // Height left on the main screen after subtracting 26 and the bottom margin.
    int minHeight = list.viewHeight - 26 - list.bottomMargin;

    // The starting width is the smaller of half that height and a third of the content width; the
    // loop below can only widen it.
    width = Math.min(minHeight / 2, list.getContentWidth() / 3);

    int iconSpace = 0;

    // This first pass only measures, because addItem reads width, so the width must be final
    // before any row is built.
    for (int i = 0; i < commands.size(); i++) {
      Object command = commands.elementAt(i);

      if ((command instanceof MenuCommand)) {
        MenuCommand itemCmd = (MenuCommand)command;

        width = Math.max(width, ListItem2.measureTextWidth(itemCmd));
        iconSpace = Math.max(iconSpace, ListItem2.measureIconWidth(itemCmd));
      }

    }

    // The icon column and a 2-pixel border are added once, after the widest text is known.
    width += iconSpace + 2;

    int separatorIndex = 0;

    for (int i = 0; i < commands.size(); i++) {
      Object command = commands.elementAt(i);

      if ((command instanceof MenuCommand)) {
        addItem((MenuCommand)command);
      }
      else if (command.equals("sep"))
      {
        int height = 1;

        // A separator takes 2*1+3 = 5 pixels, and its line sits 2 pixels below the previous
        // bottom. For example, after rows ending at 60 the line is at 62 and the next row starts
        // at 65.
        this.separatorRows[(separatorIndex++)] = (this.viewHeight + height + 1);

        growHeight(2 * height + 3);
      }
    }

    // The terminator that paintExtra stops at.
    this.separatorRows[separatorIndex] = -1;

    growHeight(2);

    int maxHeight = ((Displayable)Lightpilot.getDisplayable()).getHeight() - 2 - 26 - Lightpilot.mainScreen.bottomMargin;

    // When the rows exceed the room, their full height moves to contentHeight and the visible
    // height is capped. For example, rows totalling 300 with maxHeight 200 give contentHeight 300,
    // viewHeight 200 and a scrollbar's width added.
    if (this.viewHeight > maxHeight)
    {
      this.contentHeight = this.viewHeight;
      this.viewHeight = maxHeight;

      this.scrollable = true;

      width += ListScreen.scrollbarWidth + 1;
    }

    // A popup wider than the content area narrows each row by the excess and is clamped. For
    // example, width 250 against a content width of 240 trims each row by 10.
    int hDiff = width - list.getContentWidth();

    if (hDiff > 0)
    {
      for (int i = 0; i < getWidgetCount(); i++) {
        ((ListItem2)getWidget(i)).width -= hDiff;
      }

      width = list.getContentWidth();
    }

    // An unanchored popup on a screen with a right margin is pinned to the right of the content
    // area, one pixel in.
    boolean alignRight = (x == -1) && (list.rightMargin > 0);

    if (alignRight)
    {
      this.anchorX = (list.getContentWidth() - width - 1);
    }

    // While keys are locked only the close soft key is offered, so nothing can be selected from
    // the soft keys.
    if (ListScreen.keyLocked)
      setSoftKeys("Sluiten", (short)0, null, (short)-1);
    else
      setSoftKeys("Sluiten", (short)0, "Selecteren", (short)124);
  }

  /**
   * Puts the row at the current bottom and then grows by its height, so rows stack in the order
   * they are added; each row is width - 2 wide.
   */
  private void addItem(MenuCommand command)
  {
    int itemWidth = 0 + width - 2;

    int itemHeight = ListItem2.getItemHeight();

    ListItem2 li = new ListItem2(this, command.iconName, command.getLabel(), command.hint, command.commandId, command.enabled, command.subItems, command.flags, Colors.defaultName);

    li.setBounds(0, viewHeight, itemWidth, itemHeight);

    addWidget(li);

    growHeight(itemHeight);
  }

  /**
   * The position is recomputed on every paint. By default the popup's bottom is flush with the
   * main list's bottom margin. With an anchor Y it is centred on that point and clamped between 31
   * and the bottom limit; for example, anchorY 100 and viewHeight 60 give top 70.
   */
  public void paint(Graphics g)
  {
    ListScreen list = Lightpilot.mainScreen;

    // An anchor X is clamped so that the right edge stays one pixel inside the content width.
    this.left = ((this.anchorX == -1) ? 0 : Math.min(this.anchorX, list.getContentWidth() - width - 1));
    this.top = (list.viewHeight - this.viewHeight - list.bottomMargin);

    if (this.anchorY != -1)
    {
      int maxY = list.viewHeight - list.bottomMargin - viewHeight - 5;
      int minY = 31;

      this.top = (this.anchorY - this.viewHeight / 2);

      if (this.top > maxY)
        this.top = maxY;
      else if (this.top < minY)
        this.top = minY;
    }

    g.setColor(Colors.palette[237]);
    g.fillRect(this.left, this.top, width, this.viewHeight);

    g.setColor(Colors.palette[243]);

    // An anchored popup gets a full frame; a bottom popup gets only a top and a right edge.
    if (this.anchorX != -1)
      g.drawRect(this.left - 1, this.top, this.width + 1, this.viewHeight);
    else {
      g.drawLine(this.left, this.top, this.left + width, this.top);
      g.drawLine(this.left + width, this.top, this.left + width, this.top + this.viewHeight - 1);
    }

    super.paint(g);

    // The submenu works out its own top in its paint; only its left is overridden, to 10 pixels
    // right of this popup's left.
    if (this.submenu != null) {
      this.submenu.left = (this.left + 10);
      this.submenu.paint(g);
    }
  }

  /**
   * Walks separatorRows up to the -1, shifts each line by the scroll offset and draws only lines
   * strictly inside the visible box, stopping short of the scrollbar when one is shown.
   */
  public void paintExtra(Graphics g)
  {
    for (int i = 0; this.separatorRows[i] != -1; i++) {
      int y = this.top + this.separatorRows[i] - this.scrollOffset;

      if ((y < this.top + this.viewHeight) && (y > this.top))
      {
        g.setColor(Colors.palette[244]);
        g.drawLine(this.left + 6, y, this.left + width - 6 - (this.scrollable ? ListScreen.scrollbarWidth + 2 : 0), y);
      }
    }
  }

  public void openSubmenu(Vector commands, String title, ListItem2 item)
  {
    // The child is anchored 10 pixels inside this popup's right edge, level with the scrolled
    // centre of the chosen row, and repainting shows it at once.
    this.submenu = new PopupMenu(this.source, commands, this.left + width - 10, this.top + (item.y - this.scrollOffset + item.height / 2), false);

    refresh(true);
  }

  /**
   * With no submenu, key 2 closes the popup. With a submenu open, key 2 and two other codes drop
   * the submenu unless the key is repeating. Key 8 and one other code run the submenu's focused id
   * through this popup's handleCommand, and all other keys go to the submenu.
   */
  public boolean dispatchKey(int key, boolean repeat)
  {
    if ((this.submenu == null) && (key == 2))
    {
      Lightpilot.closePopup();

      return true;
    }if (this.submenu != null) {
      switch (key) {
      case 2:
        if (!repeat)
        {
          this.submenu = null;
          refresh(false);
        }

        break;
      case 268435204:
      case 268435205:
        if (!repeat)
        {
          this.submenu = null;
          refresh(false);
        }

        return false;
      case 8:
      case 268435203:
        handleCommand(((ListItem2)this.submenu.getFocused()).commandId);

        return false;
      default:
        return this.submenu.dispatchKey(key, repeat);
      }
    }
    else if (key == 5) {
      if (((ListItem2)getFocused()).subItems != null) {
        return super.dispatchKey(8, repeat);
      }

      return false;
    }if (key == 2)
    {
      return false;
    }

    return super.dispatchKey(key, repeat);
  }

  /**
   * One key code without repeat becomes a select. Otherwise the key's character is matched against
   * each row's shortcut, and a matching row is focused and activated. The key is still passed to
   * the superclass afterwards.
   */
  public boolean handleKey(int key, boolean repeat)
  {
    if ((key == 268435203) && (!repeat)) {
      dispatchKey(8, false);

      return false;
    }

    String num = "" + (char)Formatter.getKeyCharacter(key);

    for (int i = 0; i < getWidgetCount(); i++) {
      ListItem2 item = (ListItem2)getWidget(i);

      if (num.equals(item.shortcut)) {
        setFocus(item);

        item.onKey(8, false);
      }
    }

    return super.handleKey(key, repeat);
  }

  /**
   * Scrolling stops while a submenu is open; dispatchKey hands its keys to the submenu.
   */
  public boolean isScrollable()
  {
    return this.submenu == null;
  }

  /**
   * Activates the first row whose id is 147, if there is one, and only when no submenu is open.
   */
  public void selectDefaultItem() {
    if (this.submenu == null)
      for (int i = 0; i < getWidgetCount(); i++) {
        ListItem2 item = (ListItem2)getWidget(i);

        if (item.commandId == 147) {
          setFocus(item);

          item.onKey(8, false);

          break;
        }
      }
  }

  /**
   * Id 69 only repaints, so the menu stays open. Every id except 69 and 124 first leaves the
   * popup, returning to returnScreen when the constructor saved one, so the action below runs with
   * the popup gone. Ids 200 to 229 go to screen 19, and ids the switch does not handle go to
   * source.
   */
  public void handleCommand(short cmd)
  {
    if (cmd == 69) {
      refresh(true);

      return;
    }

    if (cmd != 124)
    {
      if (returnScreen != null)
        Lightpilot.show(returnScreen);
      else
        Lightpilot.closePopup();
    }
    if ((cmd >= 200) && (cmd < 230)) {
      Lightpilot.getScreen(19).handleCommand(cmd);
    }
    else
    {
      switch (cmd) {
      case 0:
        break;
      case 30:
        Lightpilot.showScreen(5, false);

        break;
      case 31:
        SettingsPage.openSettingsSection(Lightpilot.getCurrentScreen());

        break;
      case 125:
        Lightpilot.showScreen(30, true);

        break;
      case 126:
        Lightpilot.showScreen(31, true);

        break;
      case 128:
        Lightpilot.showScreen(32, true);

        break;
      case 97:
        Lightpilot.session.display.setMode(1);

        break;
      case 98:
        Lightpilot.session.display.setMode(2);

        break;
      // This id keeps the popup open and selects the focused row, much like pressing the select
      // key.
      case 124:
        dispatchKey(8, false);

        break;
      case 108:
        Navigation.open();

        break;
      case 86:
        Lightpilot.showMessage("Reisrapport starten", "Er wordt een reisrapport gestart.", null);

        Gps.startTripReport(false);

        break;
      case 87:
        TripReportScreen.show(false, true);

        Lightpilot.getScreen(21).handleCommand((short)87);

        break;
      case 93:
        Lightpilot.showTextInput((MainMenu)Lightpilot.getScreen(0), (short)24, "Telefoonnummer opgeven", ChoiceBox.phoneMode, 20, "Opbellen", null, "");

        break;
      case 37:
        Lightpilot.getScreen(0).handleCommand((short)37);

        break;
      case 36:
        Lightpilot.exit();

        break;
      case 153:
        TripReportScreen.show(false, true);

        break;
      case 154:
        WebPortalPage.startLogin();

        break;
      case 106:
        Lightpilot.showMessage("Reisrapport onderbreken", "Het reisrapport is onderbroken.", null);

        Gps.pauseTripReport();

        break;
      case 107:
        Lightpilot.showMessage("Reisrapport hervatten", "Het reisrapport is hervat.", null);

        Gps.resumeTripReport();

        break;
      case 65:
        StringBuffer url = new StringBuffer();

        // The slot is -1 when the current screen has none; the con parameter is then left out.
        int index = BottomBarScreen.keyToSlot(Lightpilot.getCurrentScreen());

        // The query carries a language, a numeric version joined by "_" to the encoded platform
        // name, and optionally the slot.
        url.append("http://navigator.example/app/help.jsp");
        url.append("?lang=");
        url.append("nl");
        url.append("&version=");
        url.append(41);
        url.append("_");
        url.append(Formatter.encode(Lightpilot.platformName));

        if (index != -1) {
          url.append("&con=" + index);
        }
        Formatter.openUrl(url.toString());

        break;
      default:
        // Any other id belongs to the screen that opened the menu.
        this.source.handleCommand(cmd);

        break;
      }
    }
  }
}
