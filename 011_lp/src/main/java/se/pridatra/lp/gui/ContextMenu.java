/*
 * Builds and runs a popup menu from a mixed list of commands and "sep" markers, sized to its
 * widest entry and to the screen, and made scrollable when taller than the display allows. Each
 * command becomes a MenuItem stacked down the window, while separators are recorded as offsets and
 * drawn later by paintOverlay. At most one submenu is held; while it is open, keys go to it and a
 * chosen command is routed through this menu's handleEvent. handleEvent first closes the popup or
 * shows nextScreen, then runs the command itself, passes it to another screen or hands it to the
 * target callback.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Callback;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuItem;

public class ContextMenu
extends BaseWindow
{
	private Callback target = null;
	/**
	 * Room for two separator offsets plus the -1 end marker that paintOverlay stops at.
	 */
	private int[] separatorOffsets = new int[3];
	private int anchorY = -1;
	private int anchorX = -1;
	private ContextMenu submenu = null;
	
	
	public ContextMenu(Callback target, Vector items, int groupMode, int anchorX, int anchorY, boolean shouldAnimate)
	{
		super(items.size(), null);
		// An untitled window starts 3 px tall, so this leaves 1 and the first row sits at top 1.
		growHeight(-2);
		if(anchorX == -1)
			nextScreen = Lightpilot.returnWindow;
		this.target = target;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		scrollStep = 2;
		fillColor = Colors.palette[246];
		fillBackground = false;
		ListScreen sm = Lightpilot.currentScreen;
		// The starting width is the smaller of half the usable height and a third of the inner
		// height; it then widens to the widest command, plus the widest value column and 2 px.
		width = Math.min((sm.height - 26 - sm.rightPad) / 2, sm.getInnerHeight() / 3);
		int csw = 0;
		for(int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if(o instanceof MenuCommand)
			{
				MenuCommand mc = (MenuCommand)o;
				width = Math.max(width, MenuItem.getCommandWidth(mc));
				csw = Math.max(csw, MenuItem.getCommandValueWidth(mc));
			}
		}
		
		width += csw + 2;
		int sepIndex = 0;
		for(int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if(o instanceof MenuCommand)
				addItem((MenuCommand)o);
			else
			if(o.equals("sep"))
			{
				int padding = 1;
				// The separator line sits 2 px into a 5 px band, e.g. at height 40 it is drawn at
				// offset 42 and the next row starts at 45.
				separatorOffsets[sepIndex++] = height + (padding + 1);
				growHeight(padding * 2 + 3);
			}
		}
		
		// -1 marks the end of the separator list
		separatorOffsets[sepIndex] = -1;
		// Drops the 1 px gap left after the last row.
		growHeight(-1);
		int maxHeight = ((Displayable)Lightpilot.getDisplay()).getHeight() - 2 - 26 - Lightpilot.currentScreen.rightPad;
		// When too tall, the full height is kept as contentHeight for scrolling and the width
		// grows by a line height plus 1 for the scrollbar.
		if(height > maxHeight)
		{
			contentHeight = height;
			height = maxHeight;
			scrollable = true;
			width += ListScreen.lineHeight + 1;
		}
		// If the menu is now wider than the inner height, every item is narrowed by the excess and
		// the menu is clamped, e.g. width 250 against 240 takes 10 px off each item.
		int extraWidth = width - sm.getInnerHeight();
		if(extraWidth > 0)
		{
			for(int i = 0; i < getWidgetCount(); i++)
			{
				MenuItem widget = (MenuItem)getWidget(i);
				widget.width -= extraWidth;
			}
			width = sm.getInnerHeight();
		}
		// With no x anchor in the bottomPad layout, the menu is pinned 1 px from the right edge.
		if(anchorX == -1 && sm.bottomPad > 0)
			this.anchorX = sm.getInnerHeight() - width - 1;
		if(isBusy())
			setLeftLabel(Strings.texts[137]);
		else
			setCommands(Strings.texts[137], (short)0, null, (short)-1);
		if(groupMode != 0)
			setFocus(groupMode);
	}

	/**
	 * Stacks the item at the current height. Each row advances the height by its row height plus a 1
	 * px gap.
	 */
	private void addItem(MenuCommand mc)
	{
		int x = 0;
		int w = width - 1 - x;
		int h = MenuItem.getRowHeight();
		MenuItem item = new MenuItem(this, mc.iconName, mc.getLabel(), mc.description, mc.commandId, mc.enabled, mc.subCommands, mc.groupMode, Colors.defaultText);
		if(mc.hasSelection)
			item.setRadioChecked(mc.selected);
		item.setBounds(x, height, w, h);
		addWidget(item);
		growHeight(h + 1);
	}

	public void paint(Graphics g)
	{
		ListScreen sm = Lightpilot.currentScreen;
		// Position is recomputed on every paint from the anchors: the menu rests on the bottom
		// edge above the right pad unless anchorY is set, in which case it is centred on anchorY
		// and clamped between 30 and the bottom minus 4.
		x = anchorX == -1 ? 0 : Math.min(anchorX, sm.getInnerHeight() - width - 1);
		y = sm.height - height - sm.rightPad;
		if(anchorY != -1)
		{
			int maxY = sm.height - sm.rightPad - height - 4;
			int minY = 30;
			y = anchorY - height / 2;
			if(y > maxY)
				y = maxY;
			else
			if(y < minY)
				y = minY;
		}
		g.setColor(Colors.palette[246]);
		g.fillRect(x, y, width, height);
		g.setColor(Colors.palette[252]);
		// Anchored menus get a full border; unanchored ones get only a top and a right edge.
		if(anchorX != -1)
			g.drawRect(x - 1, y, width + 1, height);
		else
		{
			g.drawLine(x, y, x + width, y);
			g.drawLine(x + width, y, x + width, y + height - 1);
		}
		super.paint(g);
		if(submenu != null)
		{
			submenu.x = x + 8;
			submenu.paint(g);
		}
	}

	public void paintOverlay(Graphics g)
	{
		// Separator offsets are relative to the content, so the scroll offset is subtracted; lines
		// on or outside the window edges are skipped, and with a scrollbar the line stops short of
		// it.
		for(int i = 0; separatorOffsets[i] != -1; i++)
		{
			int ty = (y + separatorOffsets[i]) - scrollOffset;
			if(ty < y + height && ty > y)
			{
				g.setColor(Colors.palette[253]);
				g.drawLine(x + 6, ty, (x + width - 6) - (scrollable ? ListScreen.lineHeight + 2 : 0), ty);
			}
		}

	}

	public void openSubmenu(Vector items, int groupMode, String title, MenuItem item)
	{
		// The submenu is anchored 10 px inside this menu's right edge and centred vertically on
		// the chosen row, allowing for scrolling.
		submenu = new ContextMenu(target, items, groupMode, x + width - 10, y + (item.top - scrollOffset + item.height / 2), false);
		refresh(true);
	}

	public boolean handleKeyPress(int keyCode, boolean repeat)
	{
		if(submenu == null && keyCode == 2)
		{
			Lightpilot.closePopup();
			return true;
		}
		// While a submenu is open, keys 2, 268435204 and 268435205 close it on the first press
		// only, not on repeats, and keys 8 and 268435203 run the focused submenu command through
		// handleEvent.
		if(submenu != null)
			switch(keyCode)
			{
			case 2:
			case 268435204:
			case 268435205:
				if(!repeat)
				{
					submenu = null;
					refresh(false);
				}
				return false;

			case 8:
			case 268435203:
				short command = ((MenuItem)submenu.getFocused()).command;
				handleEvent(command, null);
				return false;

			default:
				return submenu.handleKeyPress(keyCode, repeat);
			}
		if(keyCode == 5)
		{
			// Key 5 acts as key 8 only on an item with sub items; otherwise nothing happens.
			if(((MenuItem)getFocused()).subItems != null)
				return super.handleKeyPress(8, repeat);
			else
				return false;
		}
		if(keyCode == 2)
			return false;
		else
			return super.handleKeyPress(keyCode, repeat);
	}

	public boolean onKey(int keyCode, boolean pointerEvent)
	{
		if(keyCode == 268435203 && !pointerEvent)
		{
			handleKeyPress(8, false);
			return false;
		}
		// Builds a one-character string from the key code and triggers each item whose value
		// matches it.
		String key = (new StringBuffer()).append("").append((char)UiUtil.identity(keyCode)).toString();
		for(int i = 0; i < getWidgetCount(); i++)
		{
			MenuItem mi = (MenuItem)getWidget(i);
			if(key.equals(mi.value))
			{
				removeWidget(mi);
				mi.handleKey(8, false);
			}
		}

		return super.onKey(keyCode, pointerEvent);
	}

	public boolean canClose()
	{
		// Closing is refused while a submenu is open.
		return submenu == null;
	}

	public void handleEvent(short type, Object arg)
	{
		if(type == 69)
		{
			refresh(true);
			return;
		}
		// Every command except 124 closes the popup, or shows nextScreen in its place, before it
		// runs; 124 keeps the menu open and acts as key 8 on it.
		if(type != 124)
		{
			if(nextScreen != null)
				Lightpilot.showPopup(nextScreen);
			else
				Lightpilot.closePopup();
		}
		// Commands 200 to 229 go to screen 19, the listed ones are handled here, and the rest
		// reach the target callback.
		if(type >= 200 && type < 230)
			Lightpilot.getScreen(19).handleEvent(type, null);
		else
			switch(type)
			{
			case 0:
				break;

			case 30:
				Lightpilot.showScreen(5, false);
				break;

			case 31:
				SettingsScreen.selectIcon(Lightpilot.getCurrentScreenId());
				break;

			case 36:
				Lightpilot.showStartScreen();
				break;

			case 37:
				Lightpilot.getScreen(0).handleEvent((short)37, null);
				break;

			case 65:
				UiUtil.openHelpPage();
				break;

			case 86:
			{
				Lightpilot.showMessage(Strings.texts[197], Strings.texts[406], null);
				Gps.setEnabled(false);
				break;
			}

			case 87:
				GpsSettingsForm.show(false, true);
				Lightpilot.getScreen(21).handleEvent((short)87, null);
				break;

			case 93:
				Lightpilot.showTextInput((MainScreen)Lightpilot.getScreen(0), (short)24, Strings.texts[176], ChoiceField.defaultMode, 20, Strings.texts[161], null, "");
				break;

			case 97:
				Lightpilot.session.state.setMode(1);
				break;

			case 98:
				Lightpilot.session.state.setMode(2);
				break;

			case 108:
				ServiceScreen.init();
				break;

			case 124:
			{
				handleKeyPress(8, false);
				break;
			}

			case 125:
				Lightpilot.showScreen(30, true);
				break;

			case 126:
				Lightpilot.showScreen(31, true);
				break;

			case 128:
				Lightpilot.showScreen(32, true);
				break;

			case 153:
				GpsSettingsForm.show(false, true);
				break;

			default:
				target.handleEvent(type, null);
				break;
			}
	}
}
