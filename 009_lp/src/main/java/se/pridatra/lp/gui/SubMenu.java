/*
 * Builds a popup menu from a Vector of MenuCommand entries and "sep" marker strings. The
 * constructor widens the menu to its widest command and stacks one MenuItem per command downward,
 * growing height as it goes. It records separator offsets in an array ended by -1, then caps the
 * height (switching to scrolling) and the width to the screen. paintItems places the menu against
 * its anchor or the bottom of the screen, draws its frame and items, and then paints any open
 * nested submenu on top. While a submenu is open, keys go to it. handleEvent closes the menu for
 * every action except 69 and 124 before routing the action to screens, GPS calls or the listener.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MenuItem;

/**
 * Popup menu listing commands, with optional nested submenus.
 */
public class SubMenu extends PopupScreen {

    private ActionListener listener = null;
    /**
     * Separator y offsets measured from the menu top, ended by -1. The constructor reallocates the
     * array to menu.size() + 1, so the end marker always fits.
     */
    private int[] separatorOffsets = new int[3];
    /**
     * -1 means no anchor. anchorY -1 puts the menu at the bottom. anchorX -1 sets parentScreen and
     * places the menu at x 0, unless the constructor right-justifies it.
     */
    private int anchorY = -1;
    private int anchorX = -1;
    private SubMenu submenu = null;

    public SubMenu(ActionListener listener, Vector menu, int level, int anchorX, int anchorY, boolean forceScrolling) {
        super(menu.size(), null);
        // With no title the base height is 3, so items start at y 1 after this step.
        addHeight(-2);
        if(anchorX == -1) {
            parentScreen = Lightpilot.currentDialog;
        }
        this.listener = listener;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        mode = 2;
        backColor = Colors.palette[249];
        filled = false;
        WidgetScreen screen = Lightpilot.currentScreen;
        // The starting width is the smaller of half the usable height and a third of the content
        // width. It is then widened to the widest command and grown by the widest right label plus
        // 2. With height 320, rightInset 20 and content width 240, the start is min(137, 80) = 80;
        // a widest command of 110 and a label of 30 give 142.
        width = Math.min((screen.height - 26 - screen.rightInset) / 2, screen.getContentWidth() / 3);
        MenuCommand command;
        int maxRightWidth = 0;
        for(int index = 0; index < menu.size(); index++) {
            Object item = menu.elementAt(index);
            if(item instanceof MenuCommand) {
                command = (MenuCommand) item;
                width = Math.max(width, MenuItem.getCommandWidth(command));
                maxRightWidth = Math.max(maxRightWidth, MenuItem.getLabelWidth(command));
            }
        }
        width += maxRightWidth + 2;

        int offsetIndex = 0;
        separatorOffsets = new int[menu.size() + 1];
        for(int index = 0; index < menu.size(); index++) {
            Object item = menu.elementAt(index);
            if(item instanceof MenuCommand) {
                addItem((MenuCommand)item);
            }
            else if(item.equals("sep")) {
                int lineWeight = 1;
                separatorOffsets[offsetIndex++] = height + lineWeight + 1;
                addHeight(2 * lineWeight + 3);
            }
        }
        separatorOffsets[offsetIndex] = -1;
        // Removes the 1-pixel gap left after the last item.
        addHeight(-1);

        // limit the height to the display and scroll the rest
        int maxHeight = ((Displayable)Lightpilot.getDisplay()).getHeight() - 2 - 26 - Lightpilot.currentScreen.rightInset;
        // The full height is kept as contentHeight while the visible height is capped. The width
        // grows by bottomBarHeight + 1, the strip that paintExtras keeps separators clear of while
        // smoothScroll is on.
        if(height > maxHeight) {
            contentHeight = height;
            height = maxHeight;
            smoothScroll = true;
            width += WidgetScreen.bottomBarHeight + 1;
        }

        // handle horizontal overflow
        int overflow = width - screen.getContentWidth();
        if(overflow > 0) {
            // Each item is narrowed by the overflow, then the menu width is clamped to the content
            // width; a width of 260 on a 240-pixel screen makes every item 20 pixels narrower.
            for(int index = 0; index < itemCount(); index++) {
                ((MenuItem)itemAt(index)).width -= overflow;
            }
            width = screen.getContentWidth();
        }

        // The check uses the parameter, so parentScreen is already set. Storing a real anchorX
        // here means paintItems later draws the full outline for this menu.
        boolean rightJustify = anchorX == -1 && screen.bottomInset > 0;
        if(rightJustify) {
            this.anchorX = screen.getContentWidth() - width - 1;
        }
        if(isInteractive()) {
            setLeftCommand(StringTable.strings[139]);
        }
        else {
            setSoftKeys(StringTable.strings[139], (short) 0, null, (short) -1);
        }
        // A nonzero level preselects the item at that index.
        if(level != 0) {
            selectItem(level);
        }
    }

    private void addItem(MenuCommand command) {
        int posX = 0;
        int posY;
        int w;
        int h;
        posY = height;
        w = width - 1 - posX;
        h = MenuItem.getMinHeight();
        // Each command becomes a MenuItem at x 0 and the current height, width - 1 wide and of
        // minimum item height. The checked state comes from enabled only when the command is
        // marked modified. The height then grows by the item height plus a 1-pixel gap.
        MenuItem item = new MenuItem(this, command.imageName, command.getLabel(), command.hint,
                command.actionId, command.visible, command.subCommands, command.defaultIndex,
                Colors.emptyString);
        if(command.modified) {
            item.setChecked(command.enabled);
        }
        item.setBounds(posX, posY, w, h);
        addItem(item);
        addHeight(h + 1);
    }

    public void paintItems(Graphics g) {
        WidgetScreen screen = Lightpilot.currentScreen;
        // x is the anchor, or 0, held so the right edge stays one pixel inside the content. y is
        // bottom-aligned above rightInset. With an anchorY the menu is centred on it and kept
        // between 30 and 4 pixels above the bottom. On a 320-pixel screen with rightInset 20,
        // height 100 and anchorY 280, the centred top of 230 is cut to 196.
        screenX = anchorX == -1 ? 0 : Math.min(anchorX, screen.getContentWidth() - width - 1);
        screenY = screen.height - height - screen.rightInset;
        if(anchorY != -1) {
            int maxTop = screen.height - screen.rightInset - height - 4;
            int minTop = 30;
            screenY = anchorY - height / 2;
            if(screenY > maxTop) {
                screenY = maxTop;
            }
            else if(screenY < minTop) {
                screenY = minTop;
            }
        }
        g.setColor(Colors.palette[249]);
        g.fillRect(screenX, screenY, width, height);
        g.setColor(Colors.palette[255]);
        // An anchored menu gets a full outline; an unanchored one gets only its top and right
        // edges.
        if(anchorX != -1) {
            g.drawRect(screenX - 1, screenY, width + 1, height);
        }
        else {
            g.drawLine(screenX, screenY, screenX + width, screenY);
            g.drawLine(screenX + width, screenY, screenX + width, screenY + height - 1);
        }
        super.paintItems(g);
        // The open submenu is painted after this menu's items, so it appears on top of them.
        if(submenu != null) {
            submenu.screenX = screenX + 8;
            submenu.paintItems(g);
        }
    }

    public void paintExtras(Graphics g) {
        // Walks the offsets up to the -1 marker, shifting each by scrollOffset. A line is drawn
        // only when it falls strictly inside the menu, and it is inset 6 pixels on each side.
        for(int index = 0; separatorOffsets[index] != -1; index++) {
            int posY = screenY + separatorOffsets[index] - scrollOffset;
            if(posY < screenY + height && posY > screenY) {
                g.setColor(Colors.palette[256]);
                g.drawLine(screenX + 6, posY, screenX + width - 6 - (smoothScroll ? WidgetScreen.bottomBarHeight + 2 : 0), posY);
            }
        }
    }

    public void showSubmenu(Vector subMenu, int level, String title, MenuItem parentItem) {
        // The submenu is anchored 10 pixels inside this menu's right edge and, vertically, at the
        // screen y of the centre of the parent item after scrolling.
        submenu = new SubMenu(listener, subMenu, level, screenX + width - 10,
                screenY + (parentItem.posY - scrollOffset + (parentItem.height / 2)), false);
        refreshDisplay(true);
    }

    public boolean dispatchKey(int keyCode, boolean pressed) {
        // With no submenu open, key 2 leaves the menu straight away.
        if(submenu == null && keyCode == 2) {
            Lightpilot.goBack();
            return true;
        }
        if(submenu != null) {
            switch(keyCode) {
                // close submenu
                case 2:
                case 268435204:
                case 268435205:
                    if(!pressed) {
                        submenu = null;
                        refreshDisplay(false);
                    }
                    return false;
                // run the action of the submenu's focused item
                case 8:
                case 268435203:
                    MenuItem item = (MenuItem)submenu.getFocusItem();
                    handleEvent(item.actionCode, null);
                    return false;
                default:
                    return submenu.dispatchKey(keyCode, pressed);
            }
        }
        // Key 5 opens the focused item's submenu by sending key 8, but only when that item has
        // sub-items; otherwise the key is consumed.
        if(keyCode == 5) {
            MenuItem item = (MenuItem)getFocusItem();
            if(item.subItems != null) {
                return super.dispatchKey(8, pressed);
            }
            return false;
        }
        else if(keyCode == 2) {
            return false;
        }
        return super.dispatchKey(keyCode, pressed);
    }

    public boolean handleKey(int keyCode, boolean pressed) {
        // Releasing this key acts like key 8.
        if(keyCode == 268435203 && !pressed) {
            dispatchKey(8, false);
            return false;
        }
        // Shortcut keys: any item whose right text is exactly the pressed character is removed and
        // activated as if key 8 were released on it.
        int keyChar = MapUtil.passThrough(keyCode);
        String string = "" + (char)keyChar;
        for(int index = 0; index < itemCount(); index++) {
            MenuItem item = (MenuItem)itemAt(index);
            if(string.equals(item.rightText)) {
                removeItem(item);
                item.keyPressed(8, false);
            }
        }
        return super.handleKey(keyCode, pressed);
    }

    public boolean canGoBack() {
        return submenu == null;
    }

    public void handleEvent(short actionCode, Object source) {
        // Action 69 only repaints. Every action except 124 first closes the menu, returning to
        // parentScreen or going back, so the action runs after the popup is gone. Action 124 keeps
        // the menu open and sends key 8 to it.
        if(actionCode == 69) {
            refreshDisplay(true);
            return;
        }
        if(actionCode != 124) {
            if(parentScreen != null) {
                Lightpilot.showScreen(parentScreen);
            }
            else {
                Lightpilot.goBack();
            }
        }

        // Actions 200 to 229 are handed to screen 19 and go no further.
        if(actionCode >= 200 && actionCode < 230) {
            Lightpilot.getScreen(19).handleEvent(actionCode, null);
            return;
        }

        switch(actionCode) {
            case 0:
                break;
            case 30:
                Lightpilot.switchScreen(5, false);
                break;
            case 31:
                SettingsScreen.openSettingsTab(Lightpilot.getScreenType());
                break;
            case 36:
                Lightpilot.closeAll();
                break;
            case 37:
                Lightpilot.getScreen(0).handleEvent((short) 37, null);
                break;
            case 65:
                MapUtil.openHelpPage();
                break;
            case 86:
                // The notice is queued first, and GPS is disabled after it.
                Lightpilot.showNotice(StringTable.strings[200],
                        StringTable.strings[412], null);
                GpsReceiver.setEnabled(false);
                break;
            case 87:
                GpsScreen.setTracking(false, true);
                Lightpilot.getScreen(21).handleEvent((short) 87, null);
                break;
            case 93:
                Lightpilot.showMenu((HomeScreen)Lightpilot.getScreen(0),
                        (short) 24, StringTable.strings[179],
                        ChoiceBox.TYPE_LIST, 20, StringTable.strings[164], null, "");
                break;
            case 97:
                Lightpilot.gpsReceiver.tracker.setMode(1);
                break;
            case 98:
                Lightpilot.gpsReceiver.tracker.setMode(2);
                break;
            case 108:
                ServiceListForm.open();
                break;
            case 124:
                dispatchKey(8, false);
                break;
            case 125:
                Lightpilot.switchScreen(30, true);
                break;
            case 126:
                Lightpilot.switchScreen(31, true);
                break;
            case 128:
                Lightpilot.switchScreen(32, true);
                break;
            case 153:
                GpsScreen.setTracking(false, true);
                break;
            // call the listener for undefined actions.
            default:
                listener.handleEvent(actionCode, null);
        }
    }
}
