/*
 * Builds a popup menu from a Vector that mixes MenuCommand entries with "sep" markers. Each
 * command becomes an ActionButton stacked at the current viewHeight, and each marker records a y
 * offset for a separator line. When the stack is taller than the available height, the menu
 * becomes scrollable. Keys can close the menu, click an item or fire shortcuts. handleCommand
 * returns to the parent dialog or closes before it passes the command to the listener, and
 * submenus are new MenuScreen instances chained through parentScreen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.Selectable;

/**
 * Popup menu of action buttons.
 */
public class MenuScreen extends DialogScreen {

	private ActionHandler listener = null;

	/**
	 * Separator y offsets, ended by -1; the array holds two rows before the end marker.
	 */
	private int[] separatorRows = new int[3];
	private boolean closeOnLeft = false;

	// Request related to selected element
	public RequestTask pendingRequest = null;

	public MenuScreen(ActionHandler listener, String txt, String callback, Vector items, int selectedIndex, boolean closeOnLeft) {
		super(items.size(), txt);
		parentScreen = Lightpilot.currentDialog;
		this.title2 = callback;
		this.listener = listener;
		this.closeOnLeft = closeOnLeft;

		scrollStep = 2;

		backgroundColor = Colors.palette[45];

		// margVert is 0, so each separator adds 4 pixels and its line lies 1 pixel below the rows
		// above it. Entries that are neither a MenuCommand nor "sep" are skipped.
		int margVert = 0, sepIdx = 0;
		for (int i = 0; i < items.size(); ++i) {
			final Object o = items.elementAt(i);
			if (o instanceof MenuCommand) {
				addItem((MenuCommand) o);
			} else if (o.equals("sep")) {
				separatorRows[sepIdx++] = viewHeight + margVert + 1;
				growHeight(margVert * 2 + 4);
			}
		}
		separatorRows[sepIdx] = -1;

		growHeight(9);

		int h = DialogScreen.availableHeight();
		// contentHeight keeps the full stacked height so scrolling can reach every row.
		if (viewHeight > h) {
			contentHeight = viewHeight;
			viewHeight = h;
			scrollable = true;
		}

		if (selectedIndex != 0) {
			setSelectedIndex(selectedIndex);
		}

		// Under key lock, only the close command is offered and no select command.
		if (ListScreen.keyLocked) {
			setLeftCommand("Sluiten", (short) 0, null, (short) -1);
		} else {
			setLeftCommand("Sluiten", (short) 0, "Selecteren", (short) 124);
		}
	}

	/**
	 * Each button fills the width less the item inset, and each row adds a 1-pixel gap below the
	 * button.
	 */
	private void addItem(MenuCommand item) {

		int bw = width - ListScreen.itemInset, bh = ActionButton.heightFor(2);

		String icon = item.iconName;

		Selectable comp = new ActionButton(this, "action_28x28",
				((Command) item).getLabel(), item.hint, item.commandId,
				item.enabled, item.subItems, item.flags, Colors.NONE, 2);

		comp.setBounds(1, viewHeight, bw, bh);
		addWidget(comp);

		growHeight(bh + 1);
	}

	/**
	 * Separator rows follow scrollY. Lines below the visible bottom are skipped, and lines are
	 * shortened to clear the scrollbar when scrolling.
	 */
	public void paintExtra(Graphics g) {
		for (int i = 0; separatorRows[i] != -1; ++i) {
			final int ph = originY + separatorRows[i] - scrollY;
			if (ph < originY + viewHeight) {
				g.setColor(Colors.palette[58]);
				g.drawLine(originX + 6, ph, originX + width - 6
						- (scrollable ? scrollbarWidth + 2 : 0), ph);
			}
		}
	}

	/**
	 * Submenus pass closeOnLeft as true, so key 2 in them goes back to this menu through command
	 * 0.
	 */
	public void openSubmenu(Vector items, int selectedItem, String grouping,
			ListItem2 owner) {

		DialogScreen menu = new MenuScreen(listener, owner.label, grouping,
				items, selectedItem, true);
		menu.parentScreen = this;
		Lightpilot.showDialog(menu, false);
	}

	/**
	 * Key 5 is turned into key 8 only when the selected item has a target, and is otherwise left
	 * unhandled. Key 2 is left unhandled unless closeOnLeft is set.
	 */
	public boolean dispatchKey(int key, boolean repeated) {
		if (closeOnLeft && key == 2) {
			if (pendingRequest != null) {
				pendingRequest.cancel();
				pendingRequest = null;
			}
			handleCommand((short) 0);
			return true;
		} else if (key == 5) {
			ListItem2 item = (ListItem2) getSelectedItem();
			if (item.target != null) {
				return super.dispatchKey(8, repeated);
			}
			return false;
		} else if (key == 2) {
			return false;
		} else {
			return super.dispatchKey(key, repeated);
		}
	}

	/**
	 * An unrepeated key 268435203 dispatches key 8. For other keys, the key is converted to a
	 * character and every item whose shortcut equals it is focused and pressed, and the key still
	 * goes on to the superclass.
	 */
	public boolean handleKey(int key, boolean repeated) {
		if (key == 268435203 && !repeated) {
			dispatchKey(8, false);
			return false;

		}
		// Activate the items whose shortcut matches the key
		String num = ""
				+ (char) Formatter
						.keyToChar(key);

		for (int i = 0; i < getItemCount(); ++i) {
			ListItem2 item = (ListItem2) getItem(i);
			if (num.equals(item.shortcut)) {
				focusItem(item);
				item.keyPressed(8, false);
			}
		}
		return super.handleKey(key, repeated);
	}

	/**
	 * Command 69 only turns the backlight on and leaves the menu open. Any other command cancels
	 * the pending request first; command 0 with a parent reshows the parent, and anything else
	 * closes the dialog. Command 124 then dispatches key 8 to the selected item after the close,
	 * and other ids go to the listener.
	 */
	public void handleCommand(short commandId) {
		if (commandId == 69) {
			setBacklight(true);
			return;
		}
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}

		if (parentScreen != null && commandId == 0) {
			Lightpilot.showDialog(parentScreen, false);
		} else {
			Lightpilot.closeDialog();
		}

		switch (commandId) {

		case 0:
			break;

		case 124:
			// Click item
			dispatchKey(8, false);
			break;

		default:
			listener.onCommand(commandId);
			break;
		}
	}

}
