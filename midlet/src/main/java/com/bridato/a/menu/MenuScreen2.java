/*
 * Shows a pop-up menu whose rows are built from the model's commands on each show and dropped
 * again on hide. onShow enables the screen, adds one MenuItemView per enabled command, lays the
 * rows out from the bottom edge upward and selects the first row. onHide disables the screen and
 * clears the rows. Painting draws a tiled translucent background and a border before the rows. The
 * preferred size is derived from the rows, and moving past either end of the list wraps to the
 * other end.
 */
package com.bridato.a.menu;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandList;
import com.bridato.ui.command.EmptyCommand;
import com.bridato.ui.command.FalseCondition;
import com.bridato.ui.command.TrueCondition;
import com.bridato.ui.menu.MenuItemView;
import com.bridato.menu.LayoutContainer;
import com.bridato.ui.graphics.TiledFill;

public final class MenuScreen2 extends LayoutContainer {
	/**
	 * Read again on every onShow, so the rows always reflect the model's current commands.
	 */
	MenuModel menuModel;
	
	public MenuScreen2(MenuModel menuModel) {
		this.menuModel = menuModel;
		// Starts disabled; onShow and onHide switch the condition between true and false.
		setEnabledCondition(FalseCondition.getInstance());
	}
	
	// Stacks the children upwards from the bottom edge, each as wide as the menu.
	public final void layoutChildren() {
		int y = getHeight();
		for (int i = childCount() - 1; i >= 0; i--) {
			int spacing = getChild(i).getPreferredHeight(getWidth());
			// With a height of 100 and two children of preferred height 20, the last child sits at
			// y=80 and the first at y=60, leaving spare space at the top.
			y -= spacing;
			getChild(i).setLocation(0, y);
			getChild(i).setSize(getWidth(), spacing);
		}
	}
	
	public final void onShow() {
		setEnabledCondition(TrueCondition.getInstance());
		MenuItemView menuItemView = null;
		CommandList children = this.menuModel.getMenuItems();
		for (int i = 0; i < children.size(); i++) {
			Command2 item = children.getCommand(i);
			// Disabled commands get no row, so a row index need not equal the command's index in
			// the list.
			if (item.isEnabled()) {
				final MenuItemView childView = new MenuItemView(item);
				this.addChild(childView);
			}
		}
		// Layout and selection must follow the loop, because they act on the rows just added.
		this.layoutChildren();
		this.setCurrentIndex(0);
		show();
	}
	
	public final void onHide() {
		setEnabledCondition(FalseCondition.getInstance());
		// Clearing here lets the next onShow rebuild the rows without duplicating the old ones.
		removeAllChildren();
		hide();
	}

	public void paintChildren(PaintContext pc) {
		// The background and border are drawn first so the rows paint over them.
		TiledFill.fillTiled(pc, getWidth(), getHeight(),
			    AppProperties.getInt("menu.backgroundOpacity"),
			    ColorRegistry.getColor("menuBackground"));
		DrawUtils.drawRectWithColor(pc, 
									ColorRegistry.getColor("menuBorder"),
									0, 0, getWidth() - 1, getHeight() - 1);
		super.paintChildren(pc);
	}
	
	public final Command2 currentItem() {
		if (getCurrent().isEmpty()) {
			// Gives a shared empty command rather than null when no row is current.
			return EmptyCommand.getInstance();
		} else {
			return ((MenuItemView) getCurrent()).getItem();
		}
	}
	
	public final void addDetail(final Command2 command) {
		throw new RuntimeException();
	}
	
	public final int getPreferredWidth(final int x) {
		int indent = 0;
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).getPreferredWidth(x) > indent) {
				indent = getChild(i).getPreferredWidth(x);
			}
		}
		// Widest child plus 4; children 50 and 70 wide give 74.
		return indent + 4;
	}
	
	public final int getPreferredHeight(final int x) {
		int spacing = 0;
		for (int i = 0; i < childCount(); i++) {
			spacing += getChild(i).getPreferredHeight(x);
		}
		// Sum of child heights plus 4; two rows of 20 give 44.
		return spacing + 4;
	}
	
	// Moving up from the first item or down from the last one wraps around.
	public int mapKeyCode(int keyCode) {
		if (keyCode == 1 && currentIndex() == 0) {
			setCurrentIndex(childCount() - 1);
			return 0;
		} else if (keyCode == 6 && currentIndex() == childCount() - 1) {
			setCurrentIndex(0);
			return 0;
		} else {
			// Other keys, and moves that stay inside the list, use the base container's mapping.
			return super.mapKeyCode(keyCode);
		}
	}
	
	public final int getY() {
		return y;
	}
}
