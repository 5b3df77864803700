/*
 * Shows a root widget above a bar of soft-key labels and turns keys and taps into runs of the
 * root's commands. Children sit at fixed indexes: root 0, bar 1, scrolling list of primary
 * commands 2, and submenu of one item's children 3. openMenu, showMenu and closeMenu move current
 * among 0, 2 and 3, and menuOpen records whether the list is up. mapKeyCode and pointerReleased
 * reach the same open, descend, run and close steps.
 */
package com.bridato.a.menu;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandList;
import com.bridato.ui.menu.MenuItemView;
import com.bridato.menu.ScrollContainer;

public class MenuScreen extends WidgetGroup implements MenuModel {
    private MenuScreen2 menuBar;
    private MenuScreen2 submenu;
    protected TitleBar bottomBar;
    /**
     * While false, mapKeyCode acts only on keys 9 and 10, then sets it back to true.
     */
    private boolean labelsVisible;
    private boolean menuOpen;
    private ScrollContainer scroller;

    public MenuScreen() {
        this.menuOpen = false;
        this.menuBar = new MenuScreen2(this);
        this.scroller = new ScrollContainer(this.menuBar);
        this.submenu = new MenuScreen2(new DefaultMenuModel());
        this.bottomBar = new TitleBar(this);
        this.labelsVisible = true;
        initChildren();
    }

    protected void initChildren() {
        setChild(1, this.bottomBar);
        setChild(2, this.scroller);
        setChild(3, this.submenu);
        this.bottomBar.setEnabledCondition(new EnabledCheck(this));
    }

    public void layoutChildren() {
        getChild(0).setLocation(0, 0);
        getChild(0).setSize(getWidth(), getHeight() - this.bottomBar.getHeight());
        getChild(1).setLocation(0, getHeight() - this.bottomBar.getHeight());
        getChild(1).setSize(getWidth(), this.bottomBar.getHeight());
    }

    final int barHeight() {
        return this.bottomBar.getHeight();
    }

    public final int getBarHeight() {
        return this.bottomBar.getHeight();
    }

    public final void setRootWidget(WidgetGroup widgetGroup) {
        setChild(0, widgetGroup);
        setCurrentIndex(0);
        layoutChildren();
    }

    /**
     * Returns 0 when the key is consumed. With labels visible, the branches are tried in order and
     * the first match wins. Key 9 closes an open list; on a closed one it runs the lone primary
     * command when hasSingle and opens the list when hasMultiple.
     */
    public int mapKeyCode(int keyCode) {
        if (this.labelsVisible) {
            if (this.menuOpen && isSoftKey(keyCode)) {
                return 0;
            } else if (this.menuOpen && keyCode == 9) {
                closeMenu();
                return 0;
            } else if (!this.menuOpen && keyCode == 9 && (currentMenu().hasMultiple() || currentMenu().hasSingle())) {
                if (currentMenu().hasSingle()) {
                    runCommand((Command2) currentMenu().filterPrimary().get(0));
                } else {
                    openMenu();
                }
                return 0;
            } else if (this.menuOpen && !this.submenu.isEnabled() && keyCode == 5) {
                Command2 currentItem = this.menuBar.currentItem();
                if (!currentItem.hasChildren() || this.submenu.isEnabled()) {
                    return super.mapKeyCode(keyCode);
                }
                showMenu(currentItem.getChildren());
                return 0;
            } else if (this.submenu.isEnabled() && keyCode == 2) {
                this.submenu.onHide();
                setCurrentIndex(2);
                return 0;
            } else if (this.menuOpen && keyCode == 8) {
                Command2 currentItem = this.menuBar.currentItem();
                if (currentItem.hasChildren() && !this.submenu.isEnabled()) {
                    showMenu(currentItem.getChildren());
                    return 0;
                } else if (this.submenu.isEnabled()) {
                    runCommand(this.submenu.currentItem());
                    closeMenu();
                    return 0;
                } else {
                    runCommand(currentItem);
                    closeMenu();
                    return 0;
                }
            } else {
                CommandList currentMenu = currentMenu();
                if (keyCode == 8) {
                    runCommand(currentMenu.findDefault());
                    return 0;
                } else if (!isSoftKey(keyCode)) {
                    return super.mapKeyCode(keyCode);
                } else {
                    if (currentMenu.findSpecial().isGroup()) {
                        runCommand(currentMenu.firstSelectable());
                    } else {
                        runCommand(currentMenu.findSpecial());
                    }
                    return 0;
                }
            }
        }
        // Labels hidden: only keys 9 and 10 act, running the same special-or-first-selectable
        // choice, and they make the labels visible again.
        if (!(keyCode == 9 || keyCode == 10)) {
            return super.mapKeyCode(keyCode);
        }
        CommandList currentMenu = currentMenu();
        if (currentMenu.findSpecial().isGroup()) {
            runCommand(currentMenu.firstSelectable());
        } else {
            runCommand(currentMenu.findSpecial());
        }
        this.labelsVisible = true;
        Logger.log("CommandLabelsVisible = " + this.labelsVisible);
        return 0;
    }

    /**
     * Logs and swallows any Exception, so the caller's next step, such as closeMenu, still runs.
     */
    private static void runCommand(Command2 command2) {
        try {
            command2.run();
        } catch (Exception e) {
            Logger.logError("Exception cuased in command: " + command2.getTitle(), e);
        }
    }

    /**
     * The model is replaced before onShow and measuring, so the size reflects the new list; x is
     * the scroller's width, right of the list.
     */
    private void showMenu(CommandList commandList) {
        this.submenu.menuModel = new GraphicsContext(this, commandList);
        this.submenu.onShow();
        this.submenu.setSize(this.submenu.getPreferredWidth(getHeight()), this.submenu.getPreferredHeight(getWidth()));
        // The height is the current item's absolute Y, cut to fit above the bar. Example: getHeight 300
        // and bar 20 leave 280. An item at 200 with a submenu getHeight of 100 gives 180.
        this.submenu.setLocation(this.scroller.getWidth(), this.menuBar.getCurrent().getAbsoluteY() + this.submenu.getHeight() > getHeight() - this.bottomBar.getHeight() ? (getHeight() - this.bottomBar.getHeight()) - this.submenu.getHeight() : this.menuBar.getCurrent().getAbsoluteY());
        setCurrentIndex(3);
    }

    public final void closeMenu() {
        setCurrentIndex(0);
        this.scroller.onHide();
        this.submenu.onHide();
        this.menuOpen = false;
        RepaintManager.getInstance().repaint();
    }

    private static boolean isSoftKey(int keyCode) {
        return keyCode == 11 || keyCode == 10;
    }

    static boolean isLabelsVisible(MenuScreen menuScreen) {
        return menuScreen.labelsVisible;
    }

    public final String getLeftLabel() {
        return labelFor(currentMenu());
    }

    public final String getCenterLabel() {
        String label;
        CommandList currentMenu = currentMenu();
        if (this.menuOpen) {
            label = Localisation.translate("command.select");
        } else {
            label = currentMenu.findDefault().getTitle();
        }
        TextFont textFont = this.bottomBar.font;
        // Room is the width left after both side labels. Example: width 240 with labels of 60 and
        // 50 px leaves 130, and the label loses its last character until it fits. At 0 or less it
        // is returned whole.
        int room = (getWidth() - textFont.getStringWidth(labelFor(currentMenu))) - textFont.getStringWidth(labelOfCenter(currentMenu));
        if (room <= 0) {
            return label;
        }
        int i = room;
        while (textFont.getStringWidth(label) > i) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    /**
     * Gives command.close while open, command.options for several primary commands, the lone
     * primary's title for one, else an empty string.
     */
    private String labelFor(CommandList commandList) {
        if (this.menuOpen) {
            return Localisation.translate("command.close");
        }
        if (commandList.hasMultiple()) {
            return Localisation.translate("command.options");
        }
        if (commandList.hasSingle()) {
            return ((Command2) commandList.filterPrimary().get(0)).getTitle();
        }
        return "";
    }

    /**
     * Empty while open; otherwise names what a closed-menu soft key runs: the special command, or
     * the first selectable one.
     */
    private String labelOfCenter(CommandList commandList) {
        if (this.menuOpen) {
            return "";
        }
        if (commandList.findSpecial().isGroup()) {
            return commandList.firstSelectable().getTitle();
        }
        return commandList.findSpecial().getTitle();
    }

    public final String getRightLabel() {
        return labelOfCenter(currentMenu());
    }

    /**
     * Cleans the list from the root's getDetails in place on each call, so labels and keys follow
     * the root's present commands.
     */
    private CommandList currentMenu() {
        CommandList details = getChild(0).getDetails();
        details.removeDisabled();
        details.removeDuplicates();
        details.sort();
        return details;
    }

    public final CommandList getMenuItems() {
        return currentMenu().filterPrimary();
    }

    /**
     * Scroll is reset before measuring, and the list's bottom edge is placed on the top of the
     * bar.
     */
    private void openMenu() {
        setCurrentIndex(2);
        this.menuOpen = true;
        this.scroller.onShow();
        this.scroller.resetScroll();
        int spacing = this.scroller.getPreferredHeight(getWidth());
        int indent = this.scroller.getPreferredWidth(getHeight());
        // Clamped so the list starts no lower than the top of the bar and no further in than the
        // screen. Example: spacing 400 with getHeight 320 and bar 20 becomes 300, which gives height 0.
        if (spacing > getHeight() - this.bottomBar.getHeight()) {
            spacing = getHeight() - this.bottomBar.getHeight();
        }
        if (indent > getWidth()) {
            indent = getWidth();
        }
        this.scroller.setSize(indent, spacing);
        this.scroller.setLocation(0, (getHeight() - spacing) - this.bottomBar.getHeight());
        RepaintManager.getInstance().repaint();
    }

    /**
     * True only below the bar's top edge. Example: height 320 and bar 20 give true from y 301.
     */
    private boolean isNearBottom(int i) {
        return i > getHeight() - this.bottomBar.getHeight();
    }

    /**
     * Coordinates are made local to the current list or submenu before selectAt. Items with
     * children open a submenu instead of running.
     */
    public void onTap(int x, int y) {
        Widget target = ((WidgetGroup) getCurrent()).selectAt(x - getCurrent().getX(), y - getCurrent().getY());
        if (!target.isEmpty() && (target instanceof MenuItemView)) {
            if (((MenuItemView) target).getItem().hasChildren()) {
                showMenu(((MenuItemView) target).getItem().getChildren());
                return;
            }
            runCommand(((MenuItemView) target).getItem());
            closeMenu();
        }
    }

    public final boolean isPointerInside(int x, int y) {
        return this.menuOpen || isNearBottom(y);
    }

    /**
     * Open: a tap on an item goes to onTap, and any other tap closes the list. Closed, on the bar
     * at width 240: x 81 to 159 runs the default, and x above 160 runs the special or first
     * selectable. Other bar taps, including x 80 and 160, open the list if findSecond is not a
     * group.
     */
    public final void pointerReleased(int x, int y) {
        if (this.menuOpen) {
            Widget target = ((WidgetGroup) getCurrent()).selectAt(x - getCurrent().getX(), y - getCurrent().getY());
            if (!target.isEmpty() && (target instanceof MenuItemView)) {
                onTap(x, y);
                return;
            }
            closeMenu();
        } else if (isNearBottom(y) && x > getWidth() / 3 && x < (getWidth() << 1) / 3) {
            runCommand(currentMenu().findDefault());
            closeMenu();
        } else if (isNearBottom(y) && x > (getWidth() << 1) / 3 && !currentMenu().findSpecial().isGroup()) {
            closeMenu();
            runCommand(currentMenu().findSpecial());
        } else if (isNearBottom(y) && x > (getWidth() << 1) / 3 && !currentMenu().firstSelectable().isGroup()) {
            closeMenu();
            runCommand(currentMenu().firstSelectable());
        } else if (isNearBottom(y) && !currentMenu().findSecond().isGroup()) {
            openMenu();
        }
    }
}
