/*
 * Builds a popup menu dialog from a Vector that mixes MenuCommand entries with "sep" markers,
 * stacking each command as a widget row at the current visibleHeight and recording separator
 * offsets for paintSeparators. If the menu grows past Dialog.getMaxHeight, it becomes a
 * smooth-scrolling view. Key handling routes activation through key 8. openSubmenu stacks a child
 * menu whose returnScreen is this one. onCommand cancels any pending popup and leaves the menu
 * before it acts on the command or passes it to the listener.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.Event;
import se.pridatra.lp.com.EventListener;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.CommandWidget;
import se.pridatra.lp.widget.ListItemWidget;
import se.pridatra.lp.widget.Widget;

/** Displays a command menu popup with a defined menu title */
public class CommandMenuScreen extends Dialog {

	private EventListener listener = null;
	/**
	 * Content offsets of separator lines, ended by -1, which paintSeparators uses to stop.
	 */
	private int[] separators = new int[3];
	/**
	 * True for submenus: key 2 then closes back to returnScreen instead of being ignored.
	 */
	private boolean backOnCancel = false;
	public Event popup = null; /// pending popup to cancel when the menu closes

	public CommandMenuScreen(EventListener l, String title, String subTitle, Vector items, int defaultItem, boolean backOnCancel) {
		super(items.size(), title);
		returnScreen = Lightpilot.currentScreen;
		this.subtitle = subTitle;
		listener = l;
		this.backOnCancel = backOnCancel;
		scrollTarget = 2;
		background = Palette.colors[45];
		int s = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof MenuCommand) {
				addItem((MenuCommand) item);
			} else
			if (item.equals("sep")) {
				// With h at 0, a separator after content of height 40 is stored at 41 and followed
				// by a 4 pixel gap.
				int h = 0;
				// store position for separator line drawing
				separators[s++] = visibleHeight + h + 1;
				// add some space
				addSpacing(h * 2 + 4);
			}
		}
		separators[s] = -1;
		// add some margin below the items
		addSpacing(9);
		
		// set max height if menu is too long to fit on screen
		int max = Dialog.getMaxHeight();
		// For example, 300 pixels of content against a maximum of 200 keeps 300 as contentHeight,
		// shows 200 and enables scrolling.
		if (visibleHeight > max) {
			contentHeight = visibleHeight;
			visibleHeight = max;
			smoothScroll = true;
		}
		// A defaultItem of 0 leaves focus where the Dialog puts it.
		if (defaultItem != 0) {
			setFocusIndex(defaultItem);
		}
		// The soft keys send 0 (close) and 124 (select), which onCommand handles.
		setSoftKey("St\u00e4ng", (short)0, "V\u00e4lj", (short)124);
	}
	
	/** Add a menu command as a list item */
	private void addItem(MenuCommand cmd) {
		int width = screenHeight - WidgetListScreen.dividerHeight;
		int height = CommandWidget.rowHeight();
		String mn = cmd.methodName;
		Widget item = new CommandWidget(this, "action", cmd.getLabel(), cmd.parameter, cmd.eventId, cmd.visible, cmd.subCommands, cmd.flags, Palette.icons, 2);
		// The row starts at the current height, and the spacing after it reserves the row plus a 1
		// pixel gap for the next one.
		item.setBounds(1, visibleHeight, width, height);
		addWidget(item);
		addSpacing(height + 1);
	}
	
	public void paintSeparators(Graphics g) {
		int s = 0;
		while (separators[s] != -1) {
			// Converts the stored content offset to a screen y by subtracting the scroll offset,
			// and skips lines at or past the bottom of the visible area.
			int y = left + separators[s] - scrollOffset;
			if (y < left + visibleHeight) {
				g.setColor(Palette.colors[58]);
				// The line is inset 6 pixels at each end, and further on the right while a
				// scrollbar is shown.
				g.drawLine(top + 6, y, top + screenHeight - 6 - (smoothScroll ? WidgetListScreen.scrollBarOffset + 2 : 0), y);
			}
			s++;
		}
	}
	
	public void openSubmenu(Vector items, int selectedItem, String subTitle, ListItemWidget parent) {
		Dialog d = new CommandMenuScreen(listener, parent.label, subTitle, items, selectedItem, true);
		d.returnScreen = this;
		Lightpilot.showScreen(d, false);
	}
	
	public boolean onKey(int keyCode, boolean polling) {
		// Closing a submenu cancels its popup and sends command 0, which shows the parent menu
		// again.
		if (backOnCancel && keyCode == 2) {
			if (popup != null) {
				popup.cancel();
				popup = null;
			}
			onCommand((short)0);
			return true;
		}
		// Key 5 opens an item's submenu by sending it as the activation key 8, and is left
		// unhandled on plain items.
		if (keyCode == 5) {
			ListItemWidget item = (ListItemWidget) getFocusedWidget();
			if (item.submenu != null) {
				return super.onKey(8, polling);
			}
			return false;
		}
		if (keyCode == 2) return false;
		return super.onKey(keyCode, polling);
	}
	
	public boolean selectByChar(int keyCode, boolean polling) {
		if (keyCode == 268435203 && !polling) {
			onKey(8, false);
			return false;
		}
		// activate the items whose shortcut matches the pressed key
		String c = "" + (char) Format.keyToChar(keyCode);
		for (int i = 0; i < getWidgetCount(); i++) {
			ListItemWidget item = (ListItemWidget) getWidget(i);
			if (c.equals(item.shortcut)) {
				focusWidget(item);
				item.onKey(8, false);
			}
		}
		return super.selectByChar(keyCode, polling);
	}
	
	public void onCommand(short command) {
		
		// Command 69 only redraws, keeping the menu and its popup open.
		if (command == 69) {
			refreshDisplay(true);
			return;
		}
		
		// cancel pending popup
		if (popup != null) {
			popup.cancel();
			popup = null;
		}
		
		// return to the previous dialog or to the main screen
		if (returnScreen != null && command == 0)
			Lightpilot.showScreen(returnScreen, false);
		else {
			Lightpilot.returnToMain();
		}
		
		switch (command) {
			case 0:
				break;
			case 124:
				// Activates the focused item as if key 8 had been pressed.
				onKey(8, false);
				break;
			default:
				listener.onCommand(command);
				break;
		}
	}
	
}
